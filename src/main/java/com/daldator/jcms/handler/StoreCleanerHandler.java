package com.daldator.jcms.handler;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsCleanFilter;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.InnerLogEntry;
import com.daldator.jstore.Stamp;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Provides methods for triggering store cleaning from a JSP admin page
 *
 */
public class StoreCleanerHandler extends JcmsFormHandler {

  /**
   * Each scope constant is the value of a begin or end mode; getFilter maps it to a bound, and
   * SCOPE_STORE or an undefined mode sets no bound on that side.
   */
  public static final String REVISION = "$Revision: 73087 $";

  private static final Logger logger = Logger.getLogger(StoreCleanerHandler.class);

  // -- Cleaner scopes --------------------------------------------------------

  /** Default Scope (not defined) */
  public static final int SCOPE_UNDEFINED    = -1;

  /** Store cleaner Scope */
  public static final int SCOPE_STORE        = 0;

  /** Date cleaner Scope */
  public static final int SCOPE_DATE         = 1;

  /** Milestone cleaner Scope */
  public static final int SCOPE_MILESTONE    = 2;

  /** Stamp cleaner Scope */
  public static final int SCOPE_STAMP        = 3;

  /** Sync cleaner Scope */
  public static final int SCOPE_SYNC         = 4;

  // -- Cleaner Filter options (selected in the UI) ---------------------------

  // Operation
  boolean          opClean;

  // Begin Filter
  int              beginMode      = SCOPE_UNDEFINED;
  String           __beginDateStr = null;
  Date             beginDate;
  Stamp            beginStamp;
  Stamp            beginMilestone;

  // End Filter
  int              endMode        = SCOPE_UNDEFINED;
  String           __endDateStr   = null;
  Date             endDate;
  Stamp            endStamp;
  Stamp            endMilestone;

  // Which object to remove
  boolean          mergeMinorUpdate;
  boolean          mergeMajorUpdate;
  boolean          removeDeleted;
  boolean          removeMilestone;
  boolean          mergeMetadataUpdate;

  // Workspace filter
  HashSet<Workspace> workspaceSet = new HashSet<Workspace>();

  // Restriction
  String[]         urids;

  // Warning booleans (fields since the set* methods does not return anything)
  boolean isBeginDateValidated     = true;
  boolean isEndDateValidated       = true;
  boolean isBeginStampValidated    = true;
  boolean isEndStampValidated      = true;
  boolean isBeginMilestoneValidated = true;
  boolean isEndMilestoneValidated   = true;

  @Override
  public boolean processAction() throws IOException {
    if (!checkAccess("admin/dev/store-cleaner")) {
      sendForbidden(request, response);
      // Returning true stops form processing once the forbidden response is sent.
      return true; // Quit now !!
    }
    if (validateClean()) {
      return performClean();
    }
    return false; // show error
  }

  boolean validateClean() {
    if (!opClean) {
      return false;
    }
    if (beginMode == SCOPE_UNDEFINED) {
      setWarningMsg(glp("msg.adm.cleaner.begin-scope"));
      return false;
    }

    if (endMode == SCOPE_UNDEFINED) {
      setWarningMsg(glp("msg.adm.cleaner.end-scope"));
      return false;
    }

    // The raw string is null only when setBeginDate was never called; an empty or unparsable value
    // instead clears isBeginDateValidated.
    if (beginMode == SCOPE_DATE && __beginDateStr == null) {
      setWarningMsg(glp("msg.edit.empty-field", glp("msg.adm.cleaner.b-date")));
      return false;
    }

    if (beginMode == SCOPE_DATE && !isBeginDateValidated) {
      setWarningMsg(glp("msg.edit.bad-date-value", glp("msg.adm.cleaner.b-date"), HttpUtil.encodeForHTML(__beginDateStr)));
      return false;
    }

    if (endMode == SCOPE_DATE && __endDateStr == null) {
      setWarningMsg(glp("msg.edit.empty-field", glp("msg.adm.cleaner.e-date")));
      return false;
    }

    if (endMode == SCOPE_DATE && !isEndDateValidated) {
      setWarningMsg(glp("msg.edit.bad-date-value", glp("msg.adm.cleaner.e-date"), HttpUtil.encodeForHTML(__endDateStr)));
      return false;
    }

    // Dates are compared whatever the modes are. Equal dates pass because only after() is
    // rejected, while equal stamps below are rejected.
    if (beginDate != null && endDate != null && beginDate.after(endDate)) {
      setWarningMsg(glp("msg.adm.cleaner.b-e-date"));
      return false;
    }

    // The "bad" check comes before the null check because a malformed milestone is also nulled by
    // its setter, and it should get the bad-value message rather than the empty-field one.
    if (beginMode == SCOPE_MILESTONE && !isBeginMilestoneValidated) {
      setWarningMsg(glp("msg.adm.cleaner.bad-b-ms"));
      return false;
    }

    if (beginMode == SCOPE_MILESTONE && beginMilestone == null) {
      setWarningMsg(glp("msg.edit.empty-field", glp("msg.adm.cleaner.b-ms")));
      return false;
    }

    if (endMode == SCOPE_MILESTONE && !isEndMilestoneValidated) {
      setWarningMsg(glp("msg.adm.cleaner.bad-e-ms"));
      return false;
    }

    if (endMode == SCOPE_MILESTONE && endMilestone == null) {
      setWarningMsg(glp("msg.edit.empty-field", glp("msg.adm.cleaner.e-ms")));
      return false;
    }

    if (beginMode == SCOPE_STAMP && !isBeginStampValidated) {
      setWarningMsg(glp("msg.adm.cleaner.bad-b-stamp"));
      return false;
    }

    if (beginMode == SCOPE_STAMP && beginStamp == null) {
      setWarningMsg(glp("msg.edit.empty-field", glp("msg.adm.cleaner.b-stamp")));
      return false;
    }

    if (endMode == SCOPE_STAMP && !isEndStampValidated) {
      setWarningMsg(glp("msg.adm.cleaner.bad-e-stamp"));
      return false;
    }

    if (endMode == SCOPE_STAMP && endStamp == null) {
      setWarningMsg(glp("msg.edit.empty-field", glp("msg.adm.cleaner.e-stamp")));
      return false;
    }

    // Check if bounds are in the correct order
    if ((beginStamp != null && endStamp != null && beginStamp.compareTo(endStamp) >= 0)
        || (beginStamp != null && endMilestone != null && beginStamp.compareTo(endMilestone) >= 0)
        || (beginMilestone != null && endStamp != null && beginMilestone.compareTo(endStamp) >= 0)
        || (beginMilestone != null && endMilestone != null && beginMilestone.compareTo(endMilestone) >= 0)
        || beginMode == SCOPE_SYNC && endMode == SCOPE_SYNC) {
      setWarningMsg(glp("msg.adm.cleaner.bad-scope"));
      return false;
    }

    return true;
  }

  boolean performClean() throws IOException {
    JcmsCleanFilter filter = getFilter();
    logger.info("Start store cleaner with filter: " + filter);
    // The handler is passed along with the filter. Returning false keeps the page and its info
    // message instead of redirecting.
    channel.cleanStore(filter, this);
    setInfoMsg(glp("msg.adm.cleaner.restart"));
    return false; // No redirect allowed
  }

  /**
   * Call only after validateClean has passed; otherwise a date mode may meet a null beginDate or
   * endDate here.
   */
  JcmsCleanFilter getFilter() {
    Set                     set    = null;
    // The urid set stays null when no urid was given; otherwise repeated urids collapse into one
    // entry.
    if (Util.notEmpty(urids)) {
      set = new HashSet();
      for (int i = 0; i < urids.length; i++) {
        set.add(urids[i]);
      }
    }
    JcmsCleanFilter filter = new JcmsCleanFilter();
    switch (beginMode) {
      case SCOPE_DATE:
        filter.setBeginTime(beginDate.getTime());
        break;
      case SCOPE_MILESTONE:
        filter.setBeginStamp(beginMilestone);
        break;
      case SCOPE_STAMP:
        filter.setBeginStamp(beginStamp);
        break;
      case SCOPE_SYNC:
        // The sync bound is read from the store when the filter is built, not when the form was
        // filled in.
        filter.setBeginStamp(channel.getStore().getSyncManager().getLastSync().getStamp());
        break;
      default: // do nothing
    }

    switch (endMode) {
      case SCOPE_DATE:
        filter.setEndTime(endDate.getTime());
        break;
      case SCOPE_MILESTONE:
        filter.setEndStamp(endMilestone);
        break;
      case SCOPE_STAMP:
        filter.setEndStamp(endStamp);
        break;
      case SCOPE_SYNC:
        filter.setEndStamp(channel.getStore().getSyncManager().getLastSync().getStamp());
        break;
      default: // do nothing
    }
    filter.setUridSet(set);
    filter.setMergeMinorUpdate(mergeMinorUpdate);
    filter.setMergeMajorUpdate(mergeMajorUpdate);
    filter.setRemoveDeleted(removeDeleted);
    filter.setRemoveMilestone(removeMilestone);
    filter.setMergeMetadataUpdate(mergeMetadataUpdate);
    filter.setWorkspaceSet(workspaceSet);

    return filter;
  }

  // -- [BEGIN->END] Milestones selectors -------------------------------------

  List<String>    msLabelList;
  List<String>    msStampList;

  /**
   * Builds two parallel lists: index i of the label list describes the stamp at index i of the
   * stamp list. A label is the milestone date, " - ", and its text run through Util.truncate with
   * 15 and "...".
   */
  void computeMilestoneList() {
    // get Milestone list from store
    msLabelList = new ArrayList<String>();
    msStampList = new ArrayList<String>();
    List<InnerLogEntry> all = (List<InnerLogEntry>) (List) channel.getStore().getMilestoneList();
    String              date;
    String              text;
    for (InnerLogEntry entry : all) {
      date = entry.getAttributes().get("date");
      text = entry.getAttributes().get("text");
      msLabelList.add(date + " - " + Util.truncate(text, 15, "..."));
      msStampList.add(entry.getStamp().toString());

    }
  }

  /**
   * @return a List of Milestones as label
   */
  public List<String> getMilestoneLabelList() {
    // Either getter fills both lists, once per handler instance.
    if (msLabelList == null) {
      computeMilestoneList();
    }
    return msLabelList;
  }

  /**
   * @return a List of Milestones as stamps
   */
  public List<String> getMilestoneValueList() {
    if (msStampList == null) {
      computeMilestoneList();
    }
    return msStampList;
  }

  Date lastSyncDate;

  /**
   * Get last sync date
   * @return last sync Date from store
   */
  public Date getLastSyncDate() {
    // Cached after the first non-null result; a null from the sync manager is fetched again on the
    // next call.
    if (lastSyncDate == null) {
      lastSyncDate = channel.getStore().getSyncManager().getLastSyncDate();
    }
    return lastSyncDate;
  }

  // -- Setters ---------------------------------------------------------------

  /**
   * Start store cleaner
   * @param opClean
   */
  public void setOpClean(boolean opClean) {
    this.opClean = true;
  }

  /**
   * Set begin scope type
   * @param beginMode the begin scope
   */
  public void setBeginMode(int beginMode) {
    this.beginMode = beginMode;
  }

  /**
   * @return the beginMode set by user
   */
  public int getAvailableBeginMode() {
    return beginMode;
  }

  /**
   * @return available begin date set by user
   */
  public Date getAvailableBeginDate() {
    if (isFieldMissing("beginDate")) {
      return null;
    }
    return beginDate;
  }

  /**
   * Set begin scope date
   * @param beginDate the date to set from input field
   */
  public void setBeginDate(String beginDate) {
    try {
      __beginDateStr = beginDate.trim();
      // The channel's format is cloned before setLenient, so the shared instance is not changed
      // and is not used from several requests at once. Non-lenient parsing rejects values such as
      // a 13th month instead of rolling them over.
      DateFormat dFormat = (DateFormat) channel.getDateTimeFormat(userLang).clone();
      dFormat.setLenient(false);
      this.beginDate = dFormat.parse(__beginDateStr);
    }
    catch (ParseException iex) {
      isBeginDateValidated = false;
    }
  }

  /**
   * @return the available begin stamp set by user
   */
  public Stamp getAvailableBeginStamp() {
    if (isFieldMissing("beginStamp")) {
      return null;
    }
    return beginStamp;
  }

  /**
   * set the begin stamp filter
   * @param beginStamp
   */
  public void setBeginStamp(String beginStamp) {
    // A stamp whose time is not positive is treated as malformed: the flag is cleared and the
    // field nulled.
    this.beginStamp = new Stamp(beginStamp.trim());
    isBeginStampValidated = this.beginStamp.getTime() > 0;
    if (!isBeginStampValidated) {
      this.beginStamp = null;
    }
  }

  /**
   * Set end scope type
   * @param endMode the end scope
   */
  public void setEndMode(int endMode) {
    this.endMode = endMode;
  }

  /**
   * @return the endMode set by user
   */
  public int getAvailableEndMode() {
    return endMode;
  }

  /**
   * @return available end date set by user
   */
  public Date getAvailableEndDate() {
    if (isFieldMissing("endDate")) {
      return null;
    }
    return endDate;
  }

  /**
   * Set end scope date
   * @param endDate the date to set from input field
   */
  public void setEndDate(String endDate) {
    try {
      __endDateStr = endDate.trim();
      DateFormat dFormat = (DateFormat) channel.getDateTimeFormat(userLang).clone();
      dFormat.setLenient(false);
      this.endDate = dFormat.parse(__endDateStr);
    }
    catch (ParseException iex) {
      isEndDateValidated = false;
    }
  }

  /**
   * @return the available end stamp set by user
   */
  public Stamp getAvailableEndStamp() {
    if (isFieldMissing("endStamp")) {
      return null;
    }
    return endStamp;
  }

  /**
   * set the end stamp filter
   * @param endStamp
   */
  public void setEndStamp(String endStamp) {
    this.endStamp = new Stamp(endStamp.trim());
    isEndStampValidated = this.endStamp.getTime() > 0;
    if (!isEndStampValidated) {
      this.endStamp = null;
    }
  }

  /**
   * @return true if the 'merge minor update' filter is enabled
   */
  public boolean isMergeMinorUpdate() {
    return mergeMinorUpdate;
  }

  /**
   * Enable or disable 'merge minor update' filter
   * @param mergeMinorUpdate boolean value
   */
  public void setMergeMinorUpdate(boolean mergeMinorUpdate) {
    this.mergeMinorUpdate = mergeMinorUpdate;
  }

  /**
   * @return true if the 'merge major update' filter is enabled
   */
  public boolean isMergeMajorUpdate() {
    return mergeMajorUpdate;
  }

  /**
   * Enable or disable 'merge major update' filter
   * @param mergeMajorUpdate boolean value
   */
  public void setMergeMajorUpdate(boolean mergeMajorUpdate) {
    this.mergeMajorUpdate = mergeMajorUpdate;
  }

  /**
   * @return true if the 'remove deleted objects' filter is enabled
   */
  public boolean isRemoveDeleted() {
    return removeDeleted;
  }

  /**
   * Enable or disable 'remove deleted objects' filter
   * @param removeDeleted boolean value
   */
  public void setRemoveDeleted(boolean removeDeleted) {
    this.removeDeleted = removeDeleted;
  }

  /**
   * @return true if the 'remove milestone objects' filter is enabled
   */
  public boolean isRemoveMilestone() {
    return removeMilestone;
  }

  /**
   * Enable or disable 'remove milestone objects' filter
   * @param removeMilestone boolean value
   */
  public void setRemoveMilestone(boolean removeMilestone) {
    this.removeMilestone = removeMilestone;
  }

  /**
   * @return true if the 'merge metadata update' filter is enabled
   */
  public boolean isMergeMetadataUpdate() {
    return mergeMetadataUpdate;
  }

  /**
   * Enable or disable 'merge metadata update' filter
   * @param mergeMetadataUpdate boolean value
   */
  public void setMergeMetadataUpdate(boolean mergeMetadataUpdate) {
    this.mergeMetadataUpdate = mergeMetadataUpdate;
  }

  /**
   * @return the begin scope milestone set by user
   */
  public Stamp getAvailableBeginMilestone() {
    if (isFieldMissing("beginMilestone")) {
      return null;
    }
    return beginMilestone;
  }

  /**
   * Set begin scope milestone
   * @param beginMilestone the milestone to set from input field
   */
  public void setBeginMilestone(String beginMilestone) {
    this.beginMilestone = new Stamp(beginMilestone.trim());
    isBeginMilestoneValidated = this.beginMilestone.getTime() > 0;
    if (!isBeginMilestoneValidated) {
      this.beginMilestone = null;
    }
  }

  /**
   * @return the end scope milestone set by user
   */
  public Stamp getAvailableEndMilestone() {
    if (isFieldMissing("endMilestone")) {
      return null;
    }
    return endMilestone;
  }

  /**
   * Set end scope milestone
   * @param endMilestone the milestone to set from input field
   */
  public void setEndMilestone(String endMilestone) {
    this.endMilestone = new Stamp(endMilestone.trim());
    isEndMilestoneValidated = this.endMilestone.getTime() > 0;
    if (!isEndMilestoneValidated) {
      this.endMilestone = null;
    }
  }

  /**
   * @return urids ids set by user
   */
  public String[] getAvailableUrids() {
    return urids;
  }

  /**
   * Set urids limitation
   * @param value
   *          the urids to set from input field
   */
  public void setUrids(String value) {
    // urids are separated by spaces in the input field.
    this.urids = Util.split(value, " ");
  }

  /**
   * @return the Workspace set to clean
   */
  public Set<Workspace> getAvailableWorkspaceSet() {
    return workspaceSet;
  }

  public void setWsids(String[] sids) {
    // Unknown workspace ids are skipped silently. The set accumulates across calls, and duplicates
    // collapse.
    for (int i = 0; i < sids.length; i++) {
      Workspace ws = channel.getWorkspace(sids[i]);
      if (ws != null) {
        workspaceSet.add(ws);
      }
    }
  }
}
