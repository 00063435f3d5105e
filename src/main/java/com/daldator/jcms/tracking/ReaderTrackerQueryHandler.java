package com.daldator.jcms.tracking;

import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * This class provide input and behavior to get
 * the reader tracker set associated to a certain publication.
 */
public class ReaderTrackerQueryHandler extends JcmsFormHandler {

  private static final Logger LOGGER = Logger.getLogger(ReaderTrackerQueryHandler.class);
  private static final ReaderTrackerManager RT_MGR = ReaderTrackerManager.getInstance();
  /**
   * Access type that getQueryString omits.
   */
  private static final int DEFAULT_ACCESS_TYPE = 0;

  public static final String ACCESS_TYPE_PARAM = "accessType";
  public static final String EXCLUDE_GROUP_PARAM = "excludeGroups";
  public static final String INCLUDE_GROUP_PARAM = "includeGroups";
  public static final String ORDERBY_PARAM = "orderBy";
  public static final String READACK_ACKED = "read-acked";
  public static final String READACK_NOT_ACKED = "read-not-acked";
  public static final String READACK_PARAM = "readAck";
  public static final String REVERSE_PARAM = "reverse";
  public static final String TRACKED_PUB_PARAM = "trackedPubId";

  private Publication trackedPub;
  private Date afterDate;
  private Collection<Member> recipients;
  private boolean recipientsIsSet;
  private Set<Group> includeGroupSet;
  private Set<Group> excludeGroupSet;
  private boolean onlyAcked;
  private boolean onlyNotAcked;

  private int accessType;
  private String orderBy;
  private boolean reverse = false;

  private boolean isQueryDone;
  private Set<ReaderTracker> readTrackerSet; // Query result
  private Set<ReaderTrackerEntry> readerTrackerEntrySet; // Derived query result

  @Override
  public String getFormStepHiddenFields() {
    StringBuilder sb = new StringBuilder();
    sb.append(super.getFormStepHiddenFields());
    if (getTrackedPub() != null) {
      // Carries the tracked publication id across form steps so it survives each submit.
      sb.append(getHiddenField(TRACKED_PUB_PARAM, JcmsUtil.getId(getTrackedPub())));
    }

    return sb.toString();
  }
  
  /**
   * Get the query string built from the current filter parameters.
   * Parameters holding their default values are left out.
   *
   * @return the query string
   */
  public String getQueryString(){
    StringBuilder sb = new StringBuilder();
    if (getTrackedPub() != null) {
      // The first pair has no separator. Without a tracked publication the string starts with
      // "&amp;". Separators are HTML-escaped, so the string is meant to be embedded in markup.
      sb.append(MessageFormat.format("{0}{1}{2}{3}", "","trackedPubId" , "=" , getTrackedPub().getId()));
    }
   
    // Group ids are appended as they are. Only orderBy goes through URL encoding.
    getAvailableIncludeGroupSet().forEach(g -> sb.append(MessageFormat.format("{0}{1}{2}{3}", "&amp;", INCLUDE_GROUP_PARAM, "=", g.getId())));
    getAvailableExcludeGroupSet().forEach(g -> sb.append(MessageFormat.format("{0}{1}{2}{3}", "&amp;", EXCLUDE_GROUP_PARAM, "=", g.getId())));
    if (isOnlyAcked()) {
      sb.append(MessageFormat.format("{0}{1}{2}{3}", "&amp;", READACK_PARAM, "=",READACK_ACKED));
    } else if (isOnlyNotAcked()) {
      sb.append(MessageFormat.format("{0}{1}{2}{3}", "&amp;", READACK_PARAM, "=",READACK_NOT_ACKED));
    }
    // The default access type (0) is left out, and readers of the string fall back to it.
    if (getAccessType() != DEFAULT_ACCESS_TYPE) {
      sb.append(MessageFormat.format("{0}{1}{2}{3}", "&amp;",  ACCESS_TYPE_PARAM, "=",getAccessType()));
    }
    if (Util.notEmpty(getOrderBy())) {
      sb.append(MessageFormat.format("{0}{1}{2}{3}", "&amp;",  ORDERBY_PARAM, "=",encodeParam(getOrderBy())));
    }
    // Appended only when true, as "reverse=true".
    if (getReverse()) {
      sb.append(MessageFormat.format("{0}{1}{2}{3}", "&amp;",  REVERSE_PARAM, "=",getReverse()));
    }
    return sb.toString();
  }

  private static String encodeParam(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported by the JVM. If this branch were reached, the orderBy value would
      // be emitted empty.
      return "";
    }
  }

  /**
   * Execute the query, taking <b>all</b> parameters into consideration. The
   * result is kept until a setter resets isQueryDone to false; it is run on
   * demand by {@link #getReaderTrackerSet()}.
   */
  private void query() {
    if (isQueryDone) {
      return;
    }

    // Prefix the logs to be able to track the query in debug/trace
    final String logPrefix = MessageFormat.format("query: [{0}] ", hashCode());
    try {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("{0}start: {1}", logPrefix, toString()));
      }
      // 1. Init variables
      readTrackerSet = new HashSet<>();
      if (trackedPub == null) {
        return;
      }
      // The manager may return a null list or null items, and both are turned into an empty stream
      // or filtered out.
      Set<ReaderTracker> allTrackerSet =
          // Tracker
          Optional.ofNullable(RT_MGR.getReaderTrackerList (trackedPub, getOrderBy(), getReverse(), getAccessType()))
          // list to stream
          .map(Collection::stream)
          .orElseGet(Stream::empty)
          // Item is nullable!
          .filter((ReaderTracker rt) -> rt != null)
          // stream to Set
          .collect(Collectors.toSet());

      Collection<ReaderTracker> trackerSet = allTrackerSet;

      // Filter by date, if needed
      // **************************
      trackerSet = filterByDate(trackerSet);

      // Filter on recipients, if they were set
      // **************************
      if (recipientsIsSet) {
        // Once recipients were set, a null or empty collection keeps no tracker at all.
        trackerSet = (Collection<ReaderTracker>)trackerSet.stream().filter((ReaderTracker rt) -> {
          // Anonymous trackers never match a recipient
          if(null == rt.getAuthor()) {
            return false;
          }
          return Util.notEmpty(recipients) && recipients.contains(rt.getAuthor());
        }).collect(Collectors.toSet());
      }

      // Filter on available groups, if needed
      // **************************
      for(Group group : getAvailableIncludeGroupSet()) {
        trackerSet = filterRecipientsByGroup(true, trackerSet, group);
      }

      // Exclusion drops authors in any listed group. Authorless trackers are also dropped here,
      // because validateRecipientGroup returns false for a null member.
      for(Group group : getAvailableExcludeGroupSet()) {
        trackerSet = filterRecipientsByGroup(false, trackerSet, group);
      }

      // Filter on ack, if needed
      // **************************
      Collection<ReaderTracker> filterReadAckTrackerSet = filterReadAck(trackerSet);
      if(Util.notEmpty(filterReadAckTrackerSet)) {
        for (ReaderTracker rt : filterReadAckTrackerSet) {
          Member author = rt.getAuthor();
          // Only the first tracker met for each author is kept, and authorless trackers are always
          // added. Because the input is a HashSet, which of an author's trackers survives depends
          // on iteration order.
          if (author == null || !RT_MGR.getAuthorSet(readTrackerSet).contains(author)) {
            readTrackerSet.add(rt);
          }

        }
      }
    } catch (Exception e) {
      LOGGER.error("An exception occured during query: " + e.getMessage(), e);
    } finally {
      // Marked done even when an exception was thrown, so a partial or empty result is served
      // until a setter resets the flag.
      isQueryDone = true;
      if (readTrackerSet == null) {
        readTrackerSet = Collections.<ReaderTracker>emptySet();
      }
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("{0}end: {1}", logPrefix, toString()));
      }

    }
  }

  /**
   * Get ReaderTracker collection taking all filters set by with setters into
   * consideration
   * 
   * @see com.daldator.jcms.tracking.ReaderTrackerManager.getReaderTrackerList(pub, orderBy, reverse, accessType)
   * @see #getAccessType()
   * @return the readerTrackerSet filtered by all this instance filters.
   */
  public Set<ReaderTracker> getReaderTrackerSet() {
    // Trigger query, if needed
    query();
    return readTrackerSet;
  }
  
  /**
   * Convert the {@link ReaderTracker} collection come from the query into a {@link ReaderTrackerEntry} collection
   * This way the conversion is not repeated across several calls
   * 
   * @return The {@link ReaderTrackerEntry} Set
   */
  public Set<ReaderTrackerEntry> getReaderTrackerEntrySet() {
    // Computed once and never cleared by the setters, so all filters must be set before the first
    // call or later changes will not show here.
    if(null == readerTrackerEntrySet) {
      readerTrackerEntrySet = RT_MGR.getMergedReaderTrackerSet(getReaderTrackerSet(), ReaderTrackerEntry.Sort.getFromKey(getOrderBy()), getReverse());
    }
    return readerTrackerEntrySet;
  }
  
  /**
   * Getter for the access type filter.
   * 
   * @return the access type filter
   */
  public int getAccessType() {
    return accessType;
  }

  /**
   * Used as a filter for the reader tracker collection
   * 
   * @param accessType
   *          the access type to filter on
   */
  public void setAccessType(int accessType) {
    // Every filter setter clears isQueryDone so the next getReaderTrackerSet() reruns the query.
    isQueryDone = false;
    this.accessType = accessType;
  }

  /**
   * Used as a filter for the reader tracker collection. Replaces the groups
   * whose members are kept.
   * 
   * @param Array
   *          the ids of the groups to include
   */
  public void setIncludeGroups(String[] Array) {
    isQueryDone = false;
    // Replaces any previous include set rather than adding to it.
    includeGroupSet = channel.getDataSet(Array, Group.class, true);
  }

  public Set<Group> getAvailableIncludeGroupSet() {
    // Lazily replaced by an immutable empty set so the query loops and the query string never meet
    // null.
    if (includeGroupSet == null) {
      includeGroupSet = Collections.emptySet();
    }
    return includeGroupSet;
  }
  /**
   * Used as a filter for the reader tracker collection. Replaces the groups
   * whose members are left out.
   * 
   * @param Array
   *          the ids of the groups to exclude
   */
  public void setExcludeGroups(String[] Array) {
    isQueryDone = false;
    excludeGroupSet = channel.getDataSet(Array, Group.class, true);
  }

  public Set<Group> getAvailableExcludeGroupSet() {
    if (excludeGroupSet == null) {
      excludeGroupSet = Collections.emptySet();
    }
    return excludeGroupSet;
  }
  
  public void setReadAck(String readAck) {
    isQueryDone = false;
    // An unknown or null value changes nothing, so a previously chosen ack mode is kept.
    if(Util.getString(readAck, "").equals(READACK_ACKED)) {
      setOnlyAcked(true);
    } else if(Util.getString(readAck, "").equals(READACK_NOT_ACKED)) {
      setOnlyNotAcked(true);
    }
  }
  
  public String getAvailableReadAck() {
    if (isOnlyAcked()) {
      return READACK_ACKED;
    } else if (isOnlyNotAcked()) {
      return READACK_NOT_ACKED;
    }
    return null;
  }

  /**
   * Setting one ack mode clears the other, so at most one is active. Setting false leaves the
   * other untouched.
   */
  private void setOnlyAcked(boolean onlyAcked) {
    isQueryDone = false;
    this.onlyAcked = onlyAcked;
    if(onlyAcked) {
      onlyNotAcked = false;
    }
  }

  private void setOnlyNotAcked(boolean onlyNotAcked) {
    isQueryDone = false;
    this.onlyNotAcked = onlyNotAcked;
    if(onlyNotAcked) {
      onlyAcked = false;
    }
  }
  
  /**
   * @return true if only read and ack tracker should be handled
   */
  public boolean isOnlyAcked() {
    return onlyAcked;
  }

  public boolean isOnlyNotAcked() {
    return onlyNotAcked;
  }

  /**
   * Sets the selected recipients.
   * 
   * @param recipients
   *          the selected recipients
   */
  public void setRecipients(Collection<Member> recipients) {
    isQueryDone = false;
    // The flag stays true even for a null collection, which turns the recipient filter into "keep
    // nothing".
    recipientsIsSet = true;
    this.recipients = recipients;
  }

  public Collection<Member> getRecipients() {
    return recipients;
  }

  /**
   * Getter of the publication tracked by this instance
   * 
   * @return the trackedPub
   */
  public Publication getTrackedPub() {
    return trackedPub;
  }

  /**
   * Setter of the target publication to get tracker from in this instance
   * 
   * @param trackedPubId
   */
  public void setTrackedPubId(String trackedPubId) {
    isQueryDone = false;
    // An unknown id leaves trackedPub null, which makes the query return an empty set.
    this.trackedPub = channel.getPublication(trackedPubId);
  }

  /**
   * @return the afterDate filter
   */
  public Date getAfter() {
    return afterDate;
  }

  /**
   * Only get reader tracker with a modification date after that after date.
   * 
   * @param afterDate
   *          the filter date
   */
  public void setAfter(Date afterDate) {
    isQueryDone = false;
    this.afterDate = afterDate;
  }

  /**
   * @return the orderBy parameter
   */
  public String getOrderBy() {
    return orderBy;
  }

  /**
   * Setter of the ordering parameter
   * 
   * @param orderBy
   *          the orderBy to set
   * @see com.daldator.jcms.tracking.ReaderTrackerEntry.Sort
   * 
   */
  public void setOrderBy(String orderBy) {
    isQueryDone = false;
    this.orderBy = orderBy;
  }

  /**
   * @return the reverse sort or not parameter
   */
  public boolean getReverse() {
    return reverse;
  }

  /**
   * @param reverse
   *          the reverse sort or not parameter to set
   * @see #getOrderBy()
   */
  public void setReverse(boolean reverse) {
    isQueryDone = false;
    this.reverse = reverse;
  }

  /**
   * Filter the reader tracker collection by read acknowledge
   * 
   * @param readerTrackerSet
   *          the set to filter on
   * @return the filtered Set of reader tracker
   */
  private Collection<ReaderTracker> filterReadAck(
      Collection<ReaderTracker> readerTrackerSet) {
    if (!onlyAcked && !onlyNotAcked) {
      return readerTrackerSet;
    }

    Set<ReaderTracker> filteredReaderTrackerSet = new HashSet<>();

    int userIndex = 0;
    for (ReaderTracker rt : readerTrackerSet) {
      Member author = rt.getAuthor();
      // userIndex stays 0, so every tracker without an author is dropped whenever an ack filter is
      // active.
      if (userIndex == 0 && author == null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(
              "Skip tracker for non matching readAck: no author: " + JcmsUtil.dataToString(rt));
        }
        continue;
      }

      boolean hasAckBeenAck = hasValidAck(rt);
      if ((onlyAcked && !hasAckBeenAck) || (onlyNotAcked && hasAckBeenAck)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Skip tracker for non matching readAck: " + JcmsUtil.dataToString(rt));
        }
        continue;
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Keep tracker for matching readAck: " + JcmsUtil.dataToString(rt));
      }
      filteredReaderTrackerSet.add(rt);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("Final readAck matching trackers ({0}): {1}",
            Util.getSize(filteredReaderTrackerSet), filteredReaderTrackerSet));
      }

    }

    return filteredReaderTrackerSet;
  }

  private boolean hasValidAck(ReaderTracker rt) {

    // trackedPub is non-null here because query() returns early without one. Both the publication
    // and the tracker must report the ack.
    if (rt != null && trackedPub.hasBeenReadAckBy(rt.getAuthor())) {
      boolean hasAckBeenAck = rt.hasBeenAck();

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("hasValidAck: has been acked? {0}", hasAckBeenAck));
      }

      if (hasAckBeenAck) {
        Date ackDate = rt.getAckDate();

        // A missing ack date, or no afterDate, leaves the ack counted as valid. Otherwise the ack
        // must be strictly later than afterDate.
        if (ackDate != null && afterDate != null) {

          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format(
                "hasValidAck: compare ackDate ({0}) and afterDate ({1})", ackDate, afterDate));
          }

          Calendar afterDateCal = Calendar.getInstance();
          afterDateCal.setTime(afterDate);

          Calendar ackDateCal = Calendar.getInstance();
          ackDateCal.setTime(ackDate);
          hasAckBeenAck = ackDateCal.after(afterDateCal);
        }
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("hasValidAck: {0}: {1}", hasAckBeenAck,
            JcmsUtil.dataToString(rt)));
      }

      return hasAckBeenAck;
    } else {
      return false;
    }
  }

  private Collection<ReaderTracker> filterByDate(Collection<ReaderTracker> readerTrackerSet){
    if (afterDate == null) {
      return readerTrackerSet;
    }

    Calendar afterDateCal = Calendar.getInstance();
    afterDateCal.setTime(afterDate);

    Collection<ReaderTracker> filteredReaderTrackerSet = new HashSet<>();
    for (ReaderTracker rt : readerTrackerSet) {
      Date rtMdate = rt.getMdate();
      Calendar rtMdateCal = Calendar.getInstance();
      rtMdateCal.setTime(rtMdate);
      // Strictly after: a tracker modified exactly at afterDate, to the millisecond, is dropped.
      if (rtMdateCal.after(afterDateCal)) {
        filteredReaderTrackerSet.add(rt);
      }
    }
    return filteredReaderTrackerSet;
  }

  private Set<ReaderTracker> filterRecipientsByGroup(boolean includeRecipient,
      Collection<ReaderTracker> readerTrackerSet, Group group) {

    Set<ReaderTracker> filteredReaderTrackerSet = new HashSet<>();

    for (ReaderTracker rt : readerTrackerSet) {
      boolean keep = validateRecipientGroup(includeRecipient, group, rt.getAuthor());
      if (!keep || filteredReaderTrackerSet.contains(rt)) {
        continue;
      }
      filteredReaderTrackerSet.add(rt);
    }

    return filteredReaderTrackerSet;
  }
  
  private static boolean validateRecipientGroup(boolean include, Group g, Member m) {
    // False also applies in exclude mode, so a null member or group removes the tracker instead of
    // keeping it.
    if(m == null || g == null) {
      return false;
    }
    boolean belongsToGroup = m.belongsToGroup(g);
    if(include) {
      return belongsToGroup;
    } else {
      return !belongsToGroup;
    }
  }

  @Override
  public String toString() {
    ReflectionToStringBuilder tsb = new ReflectionToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE);
    // Reflection stops at the runtime class, so superclass fields are left out of the dump.
    tsb.setUpToClass(this.getClass());
    return tsb.toString();
  }
}
