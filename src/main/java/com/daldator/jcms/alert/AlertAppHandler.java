/*
 * Serves the alert app's page: a tab, chosen by the "alertTab" parameter, switches between showing
 * the member's alerts, whose queries the parent alert handler runs, and recommendations, which
 * come from a lazily built query builder fed with the same filters. Most getters branch on that
 * tab, so in recommendation display the read-mode checks are false and the author or recipient is
 * forced to the logged member, depending on the send mode. processAction turns away members that
 * fail validation, then runs an alert-rules update through an injected member handler when one was
 * asked for, then stores the member's reverse-order choice. The settings builders turn the current
 * filter values into form control settings, most of them tagged to refresh the page by ajax on
 * change.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert.Level;
import com.daldator.jcms.alert.AlertQueryBuilder.ReadMode;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.handler.EditMemberHandler;
import com.daldator.jcms.recommendation.Recommendation;
import com.daldator.jcms.recommendation.RecommendationQueryBuilder;
import com.daldator.jcms.recommendation.RecommendationQueryBuilder.SendMode;
import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.impl.DateSettings;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcms.taglib.settings.impl.MemberSettings;
import com.daldator.jcms.taglib.settings.impl.MemberSettings.MemberFilter;
import com.daldator.jcms.taglib.settings.impl.WorkspaceSettings;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.criterion.SimpleExpression;

@SuppressWarnings("serial")
public class AlertAppHandler extends AlertHandler {
  
  public static final String REVISION = "$Revision: 130843 $";
  
  /** The Log4j logger */
  private static final Logger LOGGER = Logger.getLogger(AlertAppHandler.class);
  
  /** {@value} */
  public static final String PARAM_ALERT_VIEW_MODE = "alertViewMode";
  
  /**
   * Used by getAvailableAlertViewMode whenever setAlertViewMode was not called or was given null.
   */
  protected static final ViewMode DEFAULT_VIEW_MODE = ViewMode.LIST;

  /** {@value} */
  public static final String PARAM_ALERT_TAB = "alertTab";
  
  /**
   * getAvailableUITab falls back to this when setAlertTab got a key that matches no tab or was
   * never called, so the page opens on alerts.
   */
  protected static final UITab DEFAULT_APP_TAB = UITab.ALERT;
  
  /** {@value} */
  public static final String PARAM_RECO_RECIPIENT = "recoRecipient";
  
  /** {@value} */
  public static final String PARAM_RECO_SEND_MODE = "recoSendMode";
  
  /**
   * Because RECEIVED is the fallback, a recommendation page with no send mode parameter lists what
   * the logged member received, with the recipient fixed to that member.
   */
  protected static final SendMode DEFAULT_RECO_SEND_MODE = SendMode.RECEIVED;
  
  /** {@value} */
  public static final String PARAM_PAGER_PEFIX = "alertAppPager_";
  
  /**
   * {@value}
   * 
   * @see #getAppJsp()
   */
  protected static final String APP_JSP = "jcore/alert/app/alertApp.jsp";
  
  /**
   * {@value}
   * 
   * @see #getAppInnerJsp()
   */
  protected static final String APP_INNER_JSP = "jcore/alert/app/doAlertAppInner.jsp";
  
  /** {@value} */
  public static final String PARAM_ALERTS = "alerts";
  
  /** {@value} */
  public static final String OP_READ = "opRead";
  
  /** {@value} */
  public static final String OP_UNREAD = "opUnread";

  /** {@value} */
  protected static final String APP_DEFAULT_NO_RESULTS_ICON = "app.no-result";
  
  // <editor-fold defaultstate="collapsed" desc="EditMemberHandler">
  private EditMemberHandler memberH;
  
  /**
   * Set an editMemberHandler
   * 
   * @param memberH
   *          an editMemberHandler
   */
  public void setEditMemberHandler(EditMemberHandler memberH) {
    this.memberH = memberH;
  }

  /**
   * Return the editMemberHandler associated to this handler
   * 
   * @return EditMemberHandler
   */
  public EditMemberHandler getEditMemberHandler() {
    return this.memberH;
  }
  
  /**
   * Read from the request parameter; when true the rules editor is shown and showResultList hides
   * the result list.
   */
  private boolean isEditAlertRules;
  
  /** {@value} */
  public static final String EDIT_ALERT_RULES_PARAM = "editAlertRules";
  
  /**
   * Enables the alert rules editor when the `editAlertRules` param is set
   */
  public void setEditAlertRules(String value) {
    // The parameter text is converted by Util.toBoolean, with false as the default.
    isEditAlertRules = Util.toBoolean(value, false);
  }
  
  /**
   * Show custom alert rules user interface
   */
  public boolean showCutomizeAlertRules() {
    // The customize-rules UI follows the channel's data write flag, so it is hidden whenever
    // writes are disabled.
    return channel.isDataWriteEnabled();
  }
  
  public boolean showAlertRulesEditor() {
    return isEditAlertRules;
  }
  
  /**
   * Only whether the parameter was sent matters, since the setter below ignores its value.
   */
  private boolean opUpdateAlertRules;
  
  public void setOpUpdateAlertRules(String value) {
    // Any value, even an empty one, turns the flag on.
    this.opUpdateAlertRules = true;
  }
  
  /**
   * Holds the member handler's validate() result; it stays false unless processAction ran the
   * rules update in this request.
   */
  protected boolean isEditAlertRulesValidated = false;
  
  @Override
  public boolean processAction() throws IOException {
    // The parent's action processing runs first, before the member check below.
    super.processAction();
    if (!validateMember()) {
      // Returns true once the forbidden response has been sent; every other path returns false.
      sendForbidden();
      return true;
    }
    // The rules update runs only when a member handler was injected and the update parameter was
    // present.
    if (validateEditMember()) {
      isEditAlertRulesValidated = performEditMember();
    }
    // Runs on every accepted request, whether or not alert rules were updated.
    checkAndUpdateAlertListReversePreference();
    return false;
  }
  
  private boolean performEditMember() throws IOException {
    // Marks the member handler's request as an update, passing the string "true", before its
    // validation runs.
    this.memberH.setOpUpdate(String.valueOf(Boolean.TRUE));
    return this.memberH.validate();
  }
  
  private boolean validateEditMember() {
    if (this.memberH == null) {
      return false;
    }
    
    /* Return true when user asks to update alert rules */
    return opUpdateAlertRules;
  }
  
  public boolean isEditAlertRulesValidated() {
    return this.isEditAlertRulesValidated;
  }
  // </editor-fold>
  
  public String getAlertAppStatusResponse() {
    // Anonymous visitors get null rather than a JSON body.
    if (getLoggedMember() == null) {
      return null;
    }
    // The count is the total size of the alert page result, not the size of one page: a total of 4
    // is written as {"count":4}. If Jackson fails, the warning is logged and an empty string is
    // returned.
    PageResult alertsPageResult = getAlertsPageResult();
    HashMap<String, Number> map = new HashMap<>();
    map.put("count", alertsPageResult.getTotalSize());
    ObjectMapper mapper = new ObjectMapper();
    String json = "";
    try {
      json = mapper.writeValueAsString(map);
    } catch (IOException e) {
      LOGGER.warn("Couldn't parse alert status", e);
    }
    return json;
  }
  
  @Override
  public int getResultsCount() {
    // Recommendations are counted by their own builder; alert counts stay with the parent handler.
    if (isRecommendationDisplay()) {
      return getRecommendationsQueryBuilder().getResultsCount(); 
    }
    return super.getResultsCount();
  }
  
  /**
   * Built once per handler instance on first use, so filters are read at that moment and later
   * setter calls do not change it.
   */
  protected RecommendationQueryBuilder rqb = null;

  public PageResult<Recommendation> getRecommendationsPageResult() {
    return getRecommendationsQueryBuilder().getResults();
  }
  
  /**
   * Copies every current filter, sort and pager value into a new builder; the author and recipient
   * already reflect the send mode through the overridden getters.
   */
  private RecommendationQueryBuilder getRecommendationsQueryBuilder() {
    if (rqb == null) {
      rqb = new RecommendationQueryBuilder();
      rqb.author(getAvailableAlertAuthor());
      rqb.recipient(getAvailableRecoRecipient());
      rqb.sendMode(getAvailableRecoSendMode());
      rqb.levels(getAvailableAlertLevels());
      rqb.startDate(getAvailableAlertStartDate());
      rqb.endDate(getAvailableAlertEndDate());
      // The parent's extra date restriction is applied only when it exists; otherwise the builder
      // keeps its start and end date bounds alone.
      SimpleExpression moreDateRestriction = getMoreDateRestriction();
      if (moreDateRestriction != null) {
        rqb.setDateCriterion(moreDateRestriction);
      }
      rqb.workspace(getAvailableAlertWorkspace());
      rqb.sort(getSort());
      rqb.reverse(isReverse());
      rqb.start(getStart());
      rqb.pagerAll(isPagerAll());
      rqb.pageSize(getPageSize());
    }
    return rqb;
  }
  
  // <editor-fold defaultstate="collapsed" desc="Filter utils">
  /**
   * Common abstract class for a UI filter
   */
  protected static class AbstractUIFilter<E> {

    private String labelProp;
    private E filter;
    
    public AbstractUIFilter(E filter, String labelProp) {
      this.filter = filter;
      this.labelProp = labelProp;
    }

    /**
     * @return the labelProp
     */
    public String getLabelProp() {
      return this.labelProp;
    }
    
    public String getLabel(String defaultLabel) {
      // The given default label is used when the property key resolves to nothing.
      return JcmsUtil.glp(defaultLabel, getLabelProp());
    }

    /**
     * @return the filter
     */
    public E getFilter() {
      return this.filter;
    }
  }
  // </editor-fold>
  
  // <editor-fold defaultstate="collapsed" desc="Author settings">
  public ControlSettings<?> getAlertAuthorSettings() {
    // A single-member picker limited to accounts; it names "alertAuthor" and refreshes the page by
    // ajax on change.
    MemberSettings settings = new MemberSettings();
    settings.name("alertAuthor");
    settings.placeholder("alert-app.filter-author");
    settings.value(getAvailableAlertAuthor());
    settings.filter(MemberFilter.ACCOUNT);
    settings.dataAttribute("daldator-event", "change");
    settings.aria("label", glp("ui.com.lbl.author"));
    // With no author selected there is nothing to clear, so the clear button is hidden.
    if (getAvailableAlertAuthor() == null) {
      settings.addOption("hideClearButton", Boolean.TRUE);
    }
    settings.dataAttribute("daldator-action", "ajax-refresh");
    return settings;
  }

  /**
   * Get available alert author. In case of recommandation sent displays, getLoggedMember is returned
   */
  @Override
  public Member getAvailableAlertAuthor() {
    // When viewing sent recommendations the author is always the logged member, so the list only
    // holds what that member sent.
    if (isRecommendationDisplay() && isSentSendMode()) {
      return getLoggedMember();
    } else {
      return super.getAvailableAlertAuthor();
    }
  }
  // </editor-fold>
  
  // <editor-fold defaultstate="collapsed" desc="Date settings">
  public DateSettings getAlertStartSettings() {
    DateSettings settings = new DateSettings();
    settings.name("alertStartDate");
    settings.value(getAvailableAlertStartDate());
    // Hide the clear button when no date is set
    if (getAvailableAlertStartDate() == null) {
      settings.addOption("hideClearButton", Boolean.TRUE);
    }
    // Alert as recommendation are sharing the same date filters
    if (isRecommendationDisplay() && isSentSendMode()) {
      // Sent and received views differ only in the ".snt" or ".rcv" suffix of the placeholder and
      // aria label keys.
      settings.placeholder("alert-app.filter-startDate.snt")
            .aria("label", glp("alert-app.filter-startDate.snt"));
    } else {
      settings.placeholder("alert-app.filter-startDate.rcv")
          .aria("label", glp("alert-app.filter-startDate.rcv"));
    }
    settings.onChange("ajax-refresh");
    return settings;
  }

  public DateSettings getAlertEndSettings() {
    DateSettings settings = new DateSettings();
    settings.name("alertEndDate");
    settings.value(getAvailableAlertEndDate());
    // Hide the clear button when no date is set
    if (getAvailableAlertEndDate() == null) {
      settings.addOption("hideClearButton", Boolean.TRUE);
    }
    // Alert as recommendation are sharing the same date filters
    if (isRecommendationDisplay() && isSentSendMode()) {
      // Same suffix choice as for the start date, so the two date fields always carry the same
      // wording.
      settings.placeholder("alert-app.filter-endDate.snt")
            .aria("label", glp("alert-app.filter-endDate.snt"));
    } else {
      settings.placeholder("alert-app.filter-endDate.rcv")
            .aria("label", glp("alert-app.filter-endDate.rcv"));      
    }
    settings.onChange("ajax-refresh");
    return settings;
  }
  // </editor-fold>
  
  // <editor-fold defaultstate="collapsed" desc="Workspace settings">
  public ControlSettings<?> getAlertWorkspaceSettings() {
    // Workspace picker bound to the parent's workspace filter; the clear button is hidden while no
    // workspace is chosen.
    WorkspaceSettings settings = new WorkspaceSettings();
    settings.name("alertWorkspace");
    settings.placeholder("alert-app.filter-space");
    settings.value(getAvailableAlertWorkspace());
    // Hide the clear button when no workspace is set
    if (getAvailableAlertWorkspace() == null) {
      settings.addOption("hideClearButton", Boolean.TRUE);
    }
    settings.dataAttribute("daldator-event", "change");
    settings.dataAttribute("daldator-action", "ajax-refresh");
    settings.aria("label", glp("ui.com.lbl.workspace"));
    
    return settings;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Read mode">
  public ControlSettings<?> getReadModeSettings(ReadMode mode, String defaultLabel) {
    // Builds one radio option for the given mode; with a null mode no option is added, but the
    // name and the selected value are still set.
    EnumerateSettings settings = new EnumerateSettings();
    settings.radio();
    if (mode != null) {
      settings.enumValues(mode.getValue());
      
      String label = mode.getLabel(defaultLabel);
      String labelAppend = "";
      
      // When filtering by "Not read", display the following unread alert count
      if(mode == ReadMode.NOT_READ) {
        int totalSize;
        // When the list already shows unread alerts, its total is reused instead of running a
        // second count through AlertManager.
        if(isReadModeUnread()) {
          totalSize = getAlertsPageResult().getTotalSize();
        } else {
          totalSize = AlertManager.getInstance().getUnreadAlertCount(getLoggedMember());
        }
        
        labelAppend = "<span class='app-alerts-sidebar-read-mode-suffix'";
        // With a count of zero or less the suffix is still written but hidden. A count of 4
        // renders as "&nbsp;(4)" with the number in its own span.
        if(totalSize <= 0){
          labelAppend += " style='display: none'";
        }
        labelAppend += ">&nbsp;" + "(" + "<span class='app-alerts-sidebar-unread-count'>" + totalSize + "</span>" + ")</span>";
      }
      
      settings.enumLabels(label);
      settings.enumLabelAppends(labelAppend);
    }
    settings.name("alertReadMode");
    settings.value(getAvailableAlertReadMode().getValue());
    settings.dataAttribute("daldator-action", "ajax-refresh");
    return settings;
  }
  
  /**
   * The order of this list is the order in which the read-mode radios are offered: not read, read,
   * all.
   */
  public Collection<ReadModeFilter> getReadModeFilters() {
    List<ReadModeFilter> list = new ArrayList<>();
    list.add(new ReadModeFilter(ReadMode.NOT_READ, "alert.list.lbl.read-mode.not-read"));
    list.add(new ReadModeFilter(ReadMode.READ, "alert.list.lbl.read-mode.read"));
    list.add(new ReadModeFilter(ReadMode.ALL, "alert.list.lbl.read-mode.all"));
    return list;
  }
  
  public boolean isActive(ReadModeFilter filter) {
    if (filter == null) {
      return false;
    }
    // Modes are matched by their value, not by identity.
    return getAvailableAlertReadMode() != null && getAvailableAlertReadMode().getValue().equals(filter.getFilter().getValue());
  }
  
  public static class ReadModeFilter extends AbstractUIFilter<ReadMode> {
    public ReadModeFilter(ReadMode mode, String labelProp) {
      super(mode, labelProp);
    }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Levels">
  public ControlSettings<?> getAlertLevelSettings(Level level, String defaultLabel) {
    // One checkbox per level; the value is the full list of selected levels, so several boxes can
    // be checked at once.
    EnumerateSettings settings = new EnumerateSettings();
    settings.checkbox();
    if (level != null) {
      settings.enumValues(level.getValue());
      settings.enumLabels(level.getLabel(defaultLabel));
    }

    settings.name("alertLevel");
    settings.value(getAvailableAlertLevelListValues());
    settings.dataAttribute("daldator-action", "ajax-refresh");
    return settings;
  }
  
  /**
   * Levels are offered as info, action, warning, in that order.
   */
  public Collection<AlertLevelFilter> getLevelFilters() {
    List<AlertLevelFilter> list = new ArrayList<>();
    list.add(new AlertLevelFilter(Level.INFO, "alert.level.info"));
    list.add(new AlertLevelFilter(Level.ACTION, "alert.level.action"));
    list.add(new AlertLevelFilter(Level.WARNING, "alert.level.warning"));
    return list;
  }
 
  public boolean isActive(AlertLevelFilter filter) {
    // With no level selected, no level filter is reported active.
    if (filter == null || Util.isEmpty(getAvailableAlertLevelList())) {
      return false;
    }
    
    // A level filter is active when its level appears anywhere in the selected level list.
    for (Level level : getAvailableAlertLevelList()) {
      if (filter.getFilter().getValue() == level.getValue()) {
        return true;
      }
    }
    return false;
  }

  public static class AlertLevelFilter extends AbstractUIFilter<Level> {
    public AlertLevelFilter(Level level, String labelProp) {
      super(level, labelProp);
    }
  }
  // </editor-fold>
  
  /*
   * Hide the result list while the alert rules editor is shown
   */
  @Override
  public boolean showResultList() {
    // The result list is hidden while the alert rules editor is open, whatever the parent decides.
    if (showAlertRulesEditor()) {
      return false;
    }
    return super.showResultList();
  }
  
  // <editor-fold defaultstate="collapsed" desc="Recommendation Send mode settings">
  protected RecommendationQueryBuilder.SendMode recoSendMode;

  public void setRecoSendMode(String sendModeKey) {
    // Unknown or missing keys are not rejected here; getAvailableRecoSendMode replaces a null mode
    // with RECEIVED.
    recoSendMode = RecommendationQueryBuilder.SendMode.getFromKey(sendModeKey);
    if(LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("setRecoSendMode(\"{0}\") => \"{1}\"", sendModeKey, recoSendMode));
    }
  }

  public RecommendationQueryBuilder.SendMode getAvailableRecoSendMode() {
    return this.recoSendMode != null ? recoSendMode : DEFAULT_RECO_SEND_MODE;
  }
  
  public boolean isSentSendMode() {
    return SendMode.SENT == getAvailableRecoSendMode();
  }
  
  public boolean isReceivedSendMode() {
    return SendMode.RECEIVED == getAvailableRecoSendMode();
  }

  /**
   * One radio option per mode, named with PARAM_RECO_SEND_MODE so that the submitted value comes
   * back through setRecoSendMode.
   */
  public ControlSettings<?> getRecoSendModeSettings(SendMode mode, String defaultLabel) {
    EnumerateSettings settings = new EnumerateSettings();
    settings.radio();
    if (mode != null) {
      settings.enumValues(mode.getValue());
      settings.enumLabels(mode.getLabel(defaultLabel));
    }
    settings.name(PARAM_RECO_SEND_MODE);
    settings.value(getAvailableRecoSendMode().getValue());
    settings.dataAttribute("daldator-action", "ajax-refresh");
    return settings;
  }

  /**
   * Received is listed before sent.
   */
  public Collection<SendModeFilter> getSendModeFilters() {
    List<SendModeFilter> list = new ArrayList<>();
    list.add(new SendModeFilter(SendMode.RECEIVED));
    list.add(new SendModeFilter(SendMode.SENT));
    return list;
  }

  public boolean isActive(SendModeFilter filter) {
    if (filter == null || filter.getFilter() == null) {
      return false;
    }
    
    SendMode availableRecoSendMode = getAvailableRecoSendMode();
    if (availableRecoSendMode == null) {
      return false;
    }
    
    return availableRecoSendMode.getValue().equals(filter.getFilter().getValue());
  }

  public static class SendModeFilter extends AbstractUIFilter<SendMode> {
    public SendModeFilter(SendMode sendMode) {
      // The label key comes from the send mode itself.
      super(sendMode, sendMode.getLabelProp());
    }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Recommendation Recipient settings">
  protected Member recoRecipient;
  
  public void setRecoRecipient(String value) {
    // The raw parameter is resolved through the channel into a member.
    recoRecipient = channel.getMember(value);
  }
  
  public Member getAvailableRecoRecipient() {
    // In received mode the recipient is always the logged member; otherwise the member chosen by
    // setRecoRecipient is used, which may be null.
    if (isRecommendationDisplay() && isReceivedSendMode()) {
      return getLoggedMember();
    }
    return recoRecipient;
  }
  
  /**
   * The clear button is hidden while no recipient is chosen, as with the other member pickers.
   */
  public ControlSettings<?> getRecoRecipientSettings() {
    MemberSettings settings = new MemberSettings();
    settings.name(PARAM_RECO_RECIPIENT);
    settings.value(getAvailableRecoRecipient());
    settings.placeholder("alert-app.reco.filter-recipient");
    settings.filter(MemberFilter.ACCOUNT);
    settings.dataAttribute("daldator-event", "change");
    settings.aria("labelledby", "recommendation-author-filter");
    if (getAvailableRecoRecipient() == null) {
      settings.addOption("hideClearButton", Boolean.TRUE);
    }
    settings.dataAttribute("daldator-action", "ajax-refresh");
    return settings;
  }
  // </editor-fold>

  @Override
  public boolean hasMore() {
    // Alerts use the parent's rule; recommendations use their own builder below.
    if (isAlertDisplay()) {
      return super.hasMore();
    }
    
    // Recommendations are counted from their own query builder
    
    return rqb != null ? rqb.getResults().getTotalSize() > getPageSize() : false;
  }
  
  @Override
  protected Date getMoreDate() {
    // Outside recommendation display the parent's date is returned unchanged.
    if (!isRecommendationDisplay()) {
      return super.getMoreDate();
    }
    
    // Use the creation date of the last displayed recommendation
    if (Util.notEmpty(getRecommendationsPageResult().getResultList())) {
      // The next page starts from the creation date of the last shown recommendation; with an
      // empty list the previously stored moreDate is returned.
      this.moreDate = ((Recommendation) Util.getLast(getRecommendationsPageResult().getResultList())).getCdate();
    } 
    return this.moreDate;
  }

  @Override
  protected Map<String, Map<String, ?>> getMoreAlertParamsMap() {
    // The parent's "params" entry is changed in place, so the returned map carries these changes.
    @SuppressWarnings("unchecked")
    Map<String, Map<String, ?>> moreAlertParamsMap = super.getMoreAlertParamsMap();
    @SuppressWarnings("unchecked")
    Map<String, Object> map = (Map<String, Object>) moreAlertParamsMap.get("params");

    // Read mode has no meaning for recommendations, so it is dropped, and the send mode and the
    // recipient id are added so that the next page keeps the same filters.
    if (isRecommendationDisplay()) {
      // Remove alertReadMode
      map.remove("alertReadMode");
      
      // Add Recommendation request param
      if (Util.notEmpty(getAvailableRecoSendMode())) {
        map.put(PARAM_RECO_SEND_MODE, getAvailableRecoSendMode().getValue());
      }
      if (Util.notEmpty(getAvailableRecoRecipient())) {
        map.put(PARAM_RECO_RECIPIENT, getAvailableRecoRecipient().getId());
      }
    }
    
    // Keep the current tab
    if (getAvailableUITab() != null) {
      // getAvailableUITab never returns null, so the tab is always added and the next page stays
      // on the same tab.
      map.put(PARAM_ALERT_TAB, getAvailableUITab().getValue());
    }
    
    return moreAlertParamsMap;
  }
  
  public static String getAppJsp() {
    return APP_JSP;
  }
  
  public static String getAppInnerJsp() {
    return APP_INNER_JSP;
  }
  
  public String getAppHeaderTitle(String defaultTitle) {
    // The header title, the body JSP and the sidebar JSP all come from the active tab.
    return getAvailableUITab().getAppHeaderTitle(defaultTitle);
  }
  
  public String getAppBodyJsp() {
    return getAvailableUITab().getAppBodyJsp();
  }
  
  public String getAppSidebarJsp() {
    return getAvailableUITab().getAppSidebarJsp();
  }
  
  public String getNoResultsIcon() {
    // Show "allread" icon instead of "no result" icon when all alerts are read
    if (isAlertDisplay() && isReadModeUnread()) {
      if (isQueryFiltered()) {
        return APP_DEFAULT_NO_RESULTS_ICON;
      } 
      return "alert-allread";
    }
    return APP_DEFAULT_NO_RESULTS_ICON;
  }
  
  public String getNoResultsMessage() {
    // Picked by tab, then read mode, then filtering: an unfiltered empty unread list gives
    // "alert-app.alert.unread.no-results", and a filtered one gives the "-filtered" key.
    boolean queryFiltered = isQueryFiltered();
    
    if (isRecommendationDisplay()) {
      if (queryFiltered) {
        return glp("ui.topbar.workspace.recommendation.no-result-filtered");    
      } else {
        return glp("ui.topbar.workspace.recommendation.no-result");    
      }
    }
    
    boolean readModeRead = isReadModeRead();
    boolean readModeUnread = isReadModeUnread();

    if (readModeRead) {
      if (queryFiltered) {
        return glp("alert-app.alert.read.no-results-filtered");
      } else {
        return glp("alert-app.alert.read.no-results");
      }
    } else if (readModeUnread) {
      if (queryFiltered) {
        return glp("alert-app.alert.unread.no-results-filtered");
      } else {
        return glp("alert-app.alert.unread.no-results");
      }
    } else {
      return glp("ui.topbar.workspace.alert.no-result");
    }
  }
  
  /**
   * Helper method to check if a query is filtered
   */
  private boolean isQueryFiltered() {
    // Define if there is filter
    boolean isLevelSet = Util.notEmpty(getAvailableAlertLevels());
    // Any level, workspace or date filter makes the query count as filtered, so the author checks
    // below are skipped.
    boolean isWorkspaceSet = Util.notEmpty(getAvailableAlertWorkspace());
    boolean isStartDateSet = Util.notEmpty(getAvailableAlertStartDate());
    boolean isEndDateSet = Util.notEmpty(getAvailableAlertEndDate());
    
    if (isLevelSet || isWorkspaceSet || isStartDateSet || isEndDateSet) {
      return true;
    } 
    
    // Retrieve author only if filter not already set
    boolean isAuthorSet = Util.notEmpty(getAvailableAlertAuthor());
    // In sent mode the author is forced to the logged member and would always count as set, so the
    // recipient is checked instead.
    if (isRecommendationDisplay()) {
      if (isReceivedSendMode()) {
        // In received mode, the author filter applies
        return isAuthorSet;
      } else if (isSentSendMode()) {
        // In sent mode, the recipient filter applies
        return Util.notEmpty(getAvailableRecoRecipient());
      }
    } 
    
    // Alert display, or a send mode that is neither received nor sent, falls back to the author
    // filter.
    return isAuthorSet;
  }

  // <editor-fold defaultstate="collapsed" desc="Card or list view mode">
  public enum ViewMode {
    
    LIST("list"),
    CARD("card");
    
    private String value;

    private ViewMode(String value) {
      this.value = value;
    }

    public String getValue() {
      return this.value;
    }
    
    /**
     * The value is compared ignoring case; a null argument gives false.
     */
    public boolean equalsIgnoreCase(String value) {
      return (getValue().equalsIgnoreCase(value));
    }
  }
  
  protected ViewMode alertViewMode;
  
  public void setAlertViewMode(ViewMode mode) {
    this.alertViewMode = mode;
  }
  
  public ViewMode getAvailableAlertViewMode() {
    if (this.alertViewMode != null) {
      return this.alertViewMode;
    }
    
    return DEFAULT_VIEW_MODE;
  }
  
  public boolean isListView() {
    // Compares against the fallback view mode, so with no mode set the list view is active.
    return ViewMode.LIST.equals(getAvailableAlertViewMode());
  }
  
  public boolean isCardView() {
    return ViewMode.CARD.equals(getAvailableAlertViewMode());
  }
  // </editor-fold>

  
  // <editor-fold defaultstate="collapsed" desc="Save member preference">
 /**
  * When switching reverse order and reloading page, we want to persist this setting
  * but only in the "unread" mode
  */
  private void checkAndUpdateAlertListReversePreference() {
    // The preference is saved only in unread mode, and never in recommendation display, where
    // isReadModeUnread is always false.
    if (!isReadModeUnread()) {
      return;
    }
    
    boolean isReverse = isReverse();
    MemberAlertSettings memberAlertSettings = getMemberAlertSettings();
    // Nothing is saved when the member has no alert settings, or when the stored value already
    // matches, which avoids a write on every request.
    if (memberAlertSettings == null) {
      return;
    }
    if (memberAlertSettings.getReverse() == isReverse) {
      return;
    }
    
    // Persist reverse settings selection
    memberAlertSettings.setReverse(isReverse);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("Saving member preference on Alert list''s reverse order: {0}", isReverse));
    }
    // Saved for the logged member through AlertManager.
    AlertManager.getInstance().saveMemberAlertSettings(getLoggedMember(), memberAlertSettings);
  }
  // </editor-fold>
  
  /**
   * Never in "unread" mode when displaying recommendations
   */
  @Override
  public boolean isReadModeUnread() {
    // Recommendations have no read state, so all three read-mode checks are false on that tab.
    return (isRecommendationDisplay() ? false : super.isReadModeUnread());
  }

  /**
   * Never in "read" mode when displaying recommendations
   */
  @Override
  public boolean isReadModeRead() {
    return (isRecommendationDisplay() ? false : super.isReadModeRead());
  }
  
  /**
   * Never in "all" read mode when displaying recommendations
   */
  @Override
  public boolean isReadAllMode() {
    return (isRecommendationDisplay() ? false : super.isReadAllMode());
  }

  /**
   * Each tab carries its parameter value, its label key, its body JSP, its sidebar JSP and its
   * header title key.
   */
  public enum UITab {
    ALERT("alert", "alert-app.tab.alert", "/jcore/alert/app/alerts/doAlerts.jsp", "jcore/alert/app/alerts/doAppSidebar.jsp", "alert-app.title.alert"), 
    RECOMMENDATION("recommendation", "alert-app.tab.recommendation", "/jcore/alert/app/recommendations/doRecommendations.jsp", "jcore/alert/app/recommendations/doAppSidebar.jsp", "alert-app.title.recommendation");
    
    private String value;
    private String labelProp;
    private String appBodyJsp;
    private String appSidebarJsp;
    private String appHeaderTitleProp;

    UITab(String value, String labelProp, String appBodyJsp, String appSidebarJsp, String appHeaderTitleProp) {
      this.value = value;
      this.labelProp = labelProp;
      this.appBodyJsp = appBodyJsp;
      this.appSidebarJsp = appSidebarJsp;
      this.appHeaderTitleProp = appHeaderTitleProp;
    }
    
    /**
     * @return the title
     */
    public String getAppHeaderTitle(String defaultTitle) {
      // The default title is used when the title key resolves to nothing.
      return JcmsUtil.glp(defaultTitle, this.appHeaderTitleProp);
    }

    private String getLabelProp() {
      return labelProp;
    }

    public String getValue() {
      return this.value;
    }

    public String getLabel(String defaultLabel) {
      return JcmsUtil.glp(defaultLabel, getLabelProp());
    }
    
    protected String getParamName() {
      return PARAM_ALERT_TAB;
    }
    
    /**
     * Matching ignores case; no match returns null, which getAvailableUITab replaces with the
     * alert tab.
     */
    public static UITab getFromKey(String key) {
      for (UITab app : UITab.values()) {
        if (app.getValue().equalsIgnoreCase(key)) {
          return app;
        }
      }
      return null;
    }
    
    /**
     * Returns the navigation URL for this tab
     */
    public String getNavigationUrl() {
      // RECOMMENDATION gives "jcore/alert/app/alertApp.jsp?alertTab=recommendation".
      StringBuilder sb = new StringBuilder();
      sb.append(APP_JSP);
      sb.append("?");
      sb.append(getParamName());
      sb.append("=");
      sb.append(getValue());
      return sb.toString();
    }
    
    /**
     * @return the appBodyJsp
     */
    public String getAppBodyJsp() {
    return this.appBodyJsp;
    }

    /**
     * @return the appSidebarJsp
     */
    public String getAppSidebarJsp() {
    return this.appSidebarJsp;
    }

  }
  
  protected UITab uiTab;

  public void setAlertTab(String value) {
    // Goes through getFromKey, so an unknown key leaves the tab unset.
    this.uiTab = UITab.getFromKey(value);
  }

  public UITab getAvailableUITab() {
    return (this.uiTab != null) ? this.uiTab : DEFAULT_APP_TAB;
  }

  /**
   * Alerts come first, then recommendations.
   */
  public Collection<UITab> getTabs() {
    List<UITab> col = new ArrayList<>();
    col.add(UITab.ALERT);
    col.add(UITab.RECOMMENDATION);
    return col;
  }
  
  public boolean isAlertDisplay() {
    return isActive(UITab.ALERT);
  }
  
  public boolean isRecommendationDisplay() {
    return isActive(UITab.RECOMMENDATION);
  }
  
  public boolean isActive(UITab tab) {
    if (tab == null) {
      return false;
    }
    // Tabs are matched by value against the effective tab, so the fallback alert tab counts as
    // active.
    return getAvailableUITab().getValue().equals(tab.getValue());
  }

  /**
   * A hidden radio, using the "hide" CSS class, that carries the current tab so that it is
   * submitted with the filter form.
   */
  public ControlSettings<?> getUITabSettings(UITab tab) { 
    EnumerateSettings settings = new EnumerateSettings();
    settings.radio();
    if (tab != null) {
      settings.enumValues(tab.getValue());
    }
    settings.name(PARAM_ALERT_TAB);
    settings.value(getAvailableUITab().getValue());
    settings.css("hide");
    return settings;
  }
}
