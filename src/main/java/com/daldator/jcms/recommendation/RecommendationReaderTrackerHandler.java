/*
 * Works out, once per handler instance, which of a recommendation's recipients have read its
 * publication and which have not, and serves the result through the result getters. Inputs come in
 * through setRecommendationId, setIncludeGroups and setReadAck. The first call to any result
 * getter runs query, which gets read trackers from a ReaderTrackerQueryHandler and then takes as
 * unread the recipients who have no tracker, kept only if they belong to every include group. The
 * results stay cached in fields, so all inputs must be set before the first result getter is
 * called, since later changes are never picked up.
 */
package com.daldator.jcms.recommendation;

import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.tracking.ReaderTracker;
import com.daldator.jcms.tracking.ReaderTrackerQueryHandler;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * Handler for tracker and unread members for a recommendation
 *
 */
public class RecommendationReaderTrackerHandler extends JcmsFormHandler {
  
  private static final Logger LOGGER  = Logger.getLogger(RecommendationReaderTrackerHandler.class);
  
  public static final String RECOMMENDATION_READERTRACKER_FILTER_INCLUDE_GROUP_PARAM   = "includeGroups";
  /**
   * Request parameter name whose two accepted values follow; setReadAck matches them exactly and
   * query passes the chosen one on to ReaderTrackerQueryHandler.setReadAck.
   */
  public static final String RECOMMENDATION_READERTRACKER_FILTER_READACK_PARAM         = "readAck";
  public static final String RECOMMENDATION_READERTRACKER_FILTER_READACK_ACKED         = "read-acked";
  public static final String RECOMMENDATION_READERTRACKER_FILTER_READACK_NOT_ACKED     = "read-not-acked";

  // input params
  private Recommendation recommendation;
  /**
   * Null until setIncludeGroups, getAvailableIncludeGroupSet or the end of query replaces it;
   * empty means no group restriction.
   */
  private Set<Group>     includeGroupSet;
  /**
   * At most one of these two flags is true, because each private setter clears the other.
   */
  private boolean        filterOnlyAcked;
  private boolean        filterOnlyNotAcked;
  
  // Result variables
  private boolean             isQueryDone;
  private Set<ReaderTracker>  readerTrackerSet;
  private Set<Member>         unreadMemberSet;
  /**
   * readCount is the size of the tracker set, not a count of distinct authors, while unreadCount
   * counts members.
   */
  private int                 readCount;
  private int                 unreadCount;
  private int                 readAndUnreadCount;
  
  private void query() {
    if (isQueryDone) {
      return;
    }
    // The hash code tags each trace line, so output from handler instances running at the same
    // time can be told apart.
    final String logPrefix = MessageFormat.format("query: [{0}] ", this.hashCode());
    try {
      // Define default values
      this.readerTrackerSet    = new HashSet<>();
      this.unreadMemberSet     = new HashSet<>();
      this.readCount           = 0;
      this.unreadCount         = 0;
      this.readAndUnreadCount  = 0;
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("{0}start: {1}", logPrefix, this.toString()));
      }
      
      // Stopping conditions
      if (this.recommendation == null) {
        return;
      }
      final Publication data = (Publication) this.recommendation.getData();
      if (data == null) {
        return;
      }
      
      // Pre-calculation
      final Set<Member> recipients = Collections.unmodifiableSet(this.recommendation.getRecipientAndGroupMemberSet());
      
      //
      // = Tracker query =
      // Get recipient read trackers
      //
      final ReaderTrackerQueryHandler readerTrackerQueryHandler = new ReaderTrackerQueryHandler();
      readerTrackerQueryHandler.setPageContext(this.getPageContext());
      
      readerTrackerQueryHandler.setTrackedPubId(data.getId());
      readerTrackerQueryHandler.setAfter(this.recommendation.getCdate());
      readerTrackerQueryHandler.setRecipients(recipients);
      // Only the ids of the include groups are passed, as a String array.
      readerTrackerQueryHandler.setIncludeGroups(JcmsUtil.dataCollectionToIdList(this.includeGroupSet).toArray(new String[0]));
      
      if (this.isOnlyAcked()) {
        readerTrackerQueryHandler.setReadAck(RECOMMENDATION_READERTRACKER_FILTER_READACK_ACKED);
      } else if (this.isOnlyNotAcked()) {
        readerTrackerQueryHandler.setReadAck(RECOMMENDATION_READERTRACKER_FILTER_READACK_NOT_ACKED);
      }
      // Define firstly the reader tracker set
      this.readerTrackerSet = readerTrackerQueryHandler.getReaderTrackerSet();
  
      // Filter the unread user list if we are in the "all mode" only (e.g., for ACKED recipients we are not concerned by this unread user set)
      if (this.isOnlyAcked() || this.isOnlyNotAcked()) {
        // With either ack filter set, no unread members are computed, so unreadCount is 0 and
        // readAndUnreadCount equals readCount.
        this.unreadMemberSet = Collections.emptySet();
      } else {
        // So remove "readers" from the recipient set
        this.unreadMemberSet = Util.subSet(recipients, readerTrackerSetToAuthorSet(this.readerTrackerSet));
        // Then filter by only authorized recipient groups if needed
        this.unreadMemberSet = this.unreadMemberSet.stream()
            .filter(recipient -> validateRecipientGroup(recipient, this.includeGroupSet))
            .collect(Collectors.toSet());
      }
  
      // At least, we set the good values from the two set sizes
      this.readCount          = Util.getSize(this.readerTrackerSet);
      this.unreadCount        = Util.getSize(this.unreadMemberSet);
      // Example: 5 trackers and 3 remaining unread members give 8.
      this.readAndUnreadCount = this.readCount + this.unreadCount;

      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("{0}recipients: {1}={2}", logPrefix, Util.getSize(recipients), recipients));
        LOGGER.trace(MessageFormat.format("{0}readerTrackerSet: {1}", logPrefix, Util.getSize(this.readerTrackerSet)));
        this.readerTrackerSet.forEach(tracker -> LOGGER.trace(MessageFormat.format("{0}\t{1}", logPrefix, tracker.toString())));
        LOGGER.trace(MessageFormat.format("{0}unreadMemberSet: {1}={2}", logPrefix, Util.getSize(this.unreadMemberSet), this.unreadMemberSet));
        LOGGER.trace(MessageFormat.format("{0}readCount: {1}", logPrefix, this.readCount));
        LOGGER.trace(MessageFormat.format("{0}unreadCount: {1}", logPrefix, this.unreadCount));
        LOGGER.trace(MessageFormat.format("{0}readAndUnreadCount: {1}", logPrefix, this.readAndUnreadCount));
      }
    } catch (Exception e) {
      // The exception is swallowed, so getters then return whatever values were assigned before
      // the failure.
      LOGGER.error("An exception occured during query: " + e.getMessage(), e);
    } finally {
      // Set even after an early return or an exception, so a failed query is never retried on this
      // instance.
      this.isQueryDone = true;
      // Replaces a null tracker set, for example one returned by the query handler, so
      // getReaderTrackerSet does not hand null to callers.
      if (this.readerTrackerSet == null) {
        this.readerTrackerSet = Collections.emptySet();
      }
      if (this.includeGroupSet == null) {
        this.includeGroupSet = Collections.emptySet();
      }
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("{0}end: {1}", logPrefix, this.toString()));
      }
    }
  }
  
  //
  // = Result methods =
  //
  
  public int getReadAndUnreadCount() {
    // Each result getter triggers the one-time query before reading its cached field.
    this.query();
    return this.readAndUnreadCount;
  }
  
  public int getReadCount() {
    this.query();
    return this.readCount;
  }
  
  public int getUnreadCount() {
    this.query();
    return this.unreadCount;
  }

  public Set<ReaderTracker> getReaderTrackerSet() {
    this.query();
    return this.readerTrackerSet;
  }

  public Set<Member> getUnreadMemberSet() {
    this.query();
    return this.unreadMemberSet;
  }

  //
  // = Recommendation =
  //
    
  public Recommendation getRecommendation() {
    return this.recommendation;
  }
  
  public void setRecommendationId(String recommendationId) {
      this.recommendation = channel.getData(Recommendation.class, recommendationId);
  }

  //
  // = Readers groups =
  //
  
  /**
   * Sets the groups every listed recipient must belong to.
   * @see #getAvailableIncludeGroupSet()
   */
  public void setIncludeGroups(String[] includeGroups) {
    // Replaces any previous group selection entirely rather than adding to it.
    this.includeGroupSet = channel.getDataSet(includeGroups, Group.class, true);
  }

  /**
   * @return the selected include groups, empty if none were set.
   */
  public Set<Group> getAvailableIncludeGroupSet() {
    // Never returns null, because a null selection is replaced once by an empty set and kept.
    if (this.includeGroupSet != null) {
      return this.includeGroupSet;
    }

    if (this.includeGroupSet == null) {
      this.includeGroupSet = Collections.emptySet();
    }
    return this.includeGroupSet;
  }
  
  //
  //= Filter by acknowledged =
  //
  
  public void setReadAck(String readAck) {
    // Only the two exact constant values change a flag; any other value, including null, leaves
    // both flags as they were.
    if (Util.getString(readAck, "").equals(RECOMMENDATION_READERTRACKER_FILTER_READACK_ACKED)) {
      this.setOnlyAcked(true);
    } else if (Util.getString(readAck, "").equals(RECOMMENDATION_READERTRACKER_FILTER_READACK_NOT_ACKED)) {
      this.setOnlyNotAcked(true);
    }
  }

  private void setOnlyAcked(boolean onlyAcked) {
    this.filterOnlyAcked = onlyAcked; 
    if (onlyAcked) {
      this.filterOnlyNotAcked = false;
    }
  }
  private void setOnlyNotAcked(boolean onlyNotAcked) {
    this.filterOnlyNotAcked = onlyNotAcked; 
    if (onlyNotAcked) {
      this.filterOnlyAcked = false;
    }
  }
  
  public boolean isOnlyAcked() {
    return this.filterOnlyAcked; 
  }
  public boolean isOnlyNotAcked() {
    return this.filterOnlyNotAcked;
  }
  //
  // Utility
  //
  
  private static boolean validateRecipientGroup(Member recipient, Collection<Group> includeGroupSet) {
    // A null recipient or no include groups passes every recipient.
    if (recipient == null || Util.isEmpty(includeGroupSet)) {
      return true;
    }
    
    // First check filter including group
    for (final Group group : includeGroupSet) {
      // Requires membership in all include groups, not just one: with groups A and B, a member of
      // A only is rejected.
      if (!recipient.belongsToGroup(group)) {
        return false;
      }
    }

    return true;
  }
  
  /**
   * Trackers without an author are dropped, and several trackers by one author collapse to a
   * single member, so subtracting this set from the recipients removes each reader exactly once.
   */
  private static Set<Member> readerTrackerSetToAuthorSet(Set<ReaderTracker> trackerSet) {
    return trackerSet.stream()
               .map(ReaderTracker::getAuthor)
               .filter(Objects::nonNull)
               .collect(Collectors.toSet());
  }
  
  @Override
  public String toString() {
    // Reads fields directly rather than through the getters, so the trace calls inside query do
    // not re-enter it; setUpToClass with the runtime class leaves out fields declared in
    // superclasses.
    ReflectionToStringBuilder reflectionToStringBuilder = new ReflectionToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE);
    reflectionToStringBuilder.setUpToClass(this.getClass());
    return reflectionToStringBuilder.toString();
  }

}
