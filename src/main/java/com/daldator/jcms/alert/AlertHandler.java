package com.daldator.jcms.alert;

import com.daldator.jcms.Member;
import com.daldator.jcms.alert.AlertQueryBuilder.ReadMode;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;

/**
 * Base of the handlers listing the alerts received by the logged member (the alert application and
 * the topbar menu).
 * <p>
 * It reads the filters (levels, read mode, start and end dates, workspace, author) and the pager
 * (start, page size, pager all, sort, reverse) from the request, and queries the alerts with an
 * {@link AlertQueryBuilder}. The "more" loading gives the date of the last alert displayed, and
 * the next request lists the alerts before it (after it in ascending order).
 * <p>
 * The operations "opRead" and "opUnread" mark the alerts given by the "alerts" parameter as read
 * or unread, and "opReadAll" marks all the unread alerts of the member as read.
 */
@SuppressWarnings("serial")
public class AlertHandler extends JcmsFormHandler {

  private static final Logger LOGGER = Logger.getLogger(AlertHandler.class);

  /** Default number of alerts per page. */
  protected static final int DEFAULT_PAGE_SIZE = 20;

  /** Default sort of the alerts: their creation date. */
  protected static final String DEFAULT_SORT = "cdate";

  /** Read mode used when none is asked: the unread alerts. */
  protected static final ReadMode DEFAULT_READ_MODE = ReadMode.NOT_READ;

  /** Request parameter of the date of the last alert already displayed. */
  public static final String PARAM_ALERT_MORE_DATE = "alertMoreDate";

  // Filters
  protected List<Alert.Level> alertLevelList = new ArrayList<>();
  protected ReadMode alertReadMode;
  protected Date alertStartDate;
  protected Date alertEndDate;
  protected Workspace alertWorkspace;
  protected Member alertAuthor;

  // Pager
  protected int start = 0;
  protected int pageSize = DEFAULT_PAGE_SIZE;
  protected boolean pagerAll = false;
  protected String sort = DEFAULT_SORT;
  protected Boolean reverse;

  /** Date of the last alert displayed: the next alerts are those before (or after) it. */
  protected Date moreDate;

  // Operations
  protected boolean opRead;
  protected boolean opUnread;
  protected boolean opReadAll;
  protected String[] alertIds;

  private AlertQueryBuilder queryBuilder;
  private MemberAlertSettings memberAlertSettings;

  // ---------------------------------------------------------------------------------------------
  // Action
  // ---------------------------------------------------------------------------------------------

  /**
   * Performs the read and unread operations for the logged member. Never redirects.
   */
  @Override
  public boolean processAction() throws IOException {
    if (!validateMember() || !channel.isDataWriteEnabled()) {
      return false;
    }
    AlertManager alertMgr = AlertManager.getInstance();
    if (opReadAll) {
      alertMgr.markAllUnreadAsRead(getLoggedMember());
    } else if ((opRead || opUnread) && Util.notEmpty(alertIds)) {
      for (String id : alertIds) {
        Alert alert = channel.getData(Alert.class, id);
        if (opRead) {
          alertMgr.markAsRead(alert, getLoggedMember());
        } else {
          alertMgr.markAsUnread(alert, getLoggedMember());
        }
      }
    }
    return false;
  }

  /**
   * @return true if a member is logged: only the alerts of the logged member are listed
   */
  protected boolean validateMember() {
    return getLoggedMember() != null;
  }

  public void setOpRead(String value) {
    this.opRead = true;
  }

  public void setOpUnread(String value) {
    this.opUnread = true;
  }

  public void setOpReadAll(String value) {
    this.opReadAll = true;
  }

  /**
   * @param ids the ids of the alerts to mark as read or unread
   */
  public void setAlerts(String[] ids) {
    this.alertIds = ids;
  }

  // ---------------------------------------------------------------------------------------------
  // Filters
  // ---------------------------------------------------------------------------------------------

  /**
   * @param values the levels, by value ("1") or by key ("info")
   */
  public void setAlertLevel(String[] values) {
    alertLevelList = new ArrayList<>();
    if (values == null) {
      return;
    }
    for (String value : values) {
      Alert.Level level = null;
      int intValue = Util.toInt(value, -1);
      for (Alert.Level l : Alert.Level.values()) {
        if (l.getValue() == intValue) {
          level = l;
        }
      }
      if (level == null) {
        level = Alert.Level.getFromKey(value);
      }
      if (level != null && !alertLevelList.contains(level)) {
        alertLevelList.add(level);
      }
    }
  }

  public List<Alert.Level> getAvailableAlertLevelList() {
    return alertLevelList;
  }

  /**
   * @return the levels asked, null when none is asked (every level)
   */
  public Alert.Level[] getAvailableAlertLevels() {
    return Util.isEmpty(alertLevelList) ? null : alertLevelList.toArray(new Alert.Level[alertLevelList.size()]);
  }

  /**
   * @return the values of the levels asked, the values of the level control
   */
  public List<Integer> getAvailableAlertLevelListValues() {
    List<Integer> values = new ArrayList<>();
    for (Alert.Level level : alertLevelList) {
      values.add(level.getValue());
    }
    return values;
  }

  public void setAlertReadMode(String value) {
    this.alertReadMode = ReadMode.getFromKey(value);
  }

  /**
   * @return the read mode asked, the unread alerts by default
   */
  public ReadMode getAvailableAlertReadMode() {
    return alertReadMode != null ? alertReadMode : DEFAULT_READ_MODE;
  }

  public boolean isReadModeUnread() {
    return ReadMode.NOT_READ == getAvailableAlertReadMode();
  }

  public boolean isReadModeRead() {
    return ReadMode.READ == getAvailableAlertReadMode();
  }

  public boolean isReadAllMode() {
    return ReadMode.ALL == getAvailableAlertReadMode();
  }

  /**
   * @param value a date in the date format of the user language; empty clears the date
   */
  public void setAlertStartDate(String value) {
    this.alertStartDate = parseDate(value);
  }

  public Date getAvailableAlertStartDate() {
    return alertStartDate;
  }

  /**
   * @param value a date in the date format of the user language; empty clears the date
   */
  public void setAlertEndDate(String value) {
    this.alertEndDate = parseDate(value);
  }

  public Date getAvailableAlertEndDate() {
    return alertEndDate;
  }

  private Date parseDate(String value) {
    if (Util.isEmpty(value)) {
      return null;
    }
    try {
      return channel.getDateFormat(Util.getString(getUserLang(), channel.getLanguage())).parse(value);
    } catch (ParseException e) {
      LOGGER.debug("Invalid alert filter date: " + value);
      return null;
    }
  }

  public void setAlertWorkspace(String id) {
    this.alertWorkspace = channel.getData(Workspace.class, id);
  }

  public Workspace getAvailableAlertWorkspace() {
    return alertWorkspace;
  }

  public void setAlertAuthor(String id) {
    this.alertAuthor = channel.getMember(id);
  }

  public Member getAvailableAlertAuthor() {
    return alertAuthor;
  }

  // ---------------------------------------------------------------------------------------------
  // Pager
  // ---------------------------------------------------------------------------------------------

  public void setStart(int start) {
    this.start = Math.max(0, start);
  }

  public int getStart() {
    return start;
  }

  public void setPageSize(int pageSize) {
    if (pageSize > 0) {
      this.pageSize = pageSize;
    }
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setPagerAll(boolean pagerAll) {
    this.pagerAll = pagerAll;
  }

  public boolean isPagerAll() {
    return pagerAll;
  }

  public void setSort(String sort) {
    if (Util.notEmpty(sort)) {
      this.sort = sort;
    }
  }

  public String getSort() {
    return sort;
  }

  public void setReverse(boolean reverse) {
    this.reverse = reverse;
  }

  /**
   * @return the order asked, else the one saved in the alert settings of the member (most recent
   *         first by default)
   */
  public boolean isReverse() {
    if (reverse != null) {
      return reverse.booleanValue();
    }
    MemberAlertSettings settings = getMemberAlertSettings();
    Boolean saved = settings == null ? null : settings.getReverse();
    return saved != null ? saved.booleanValue() : MemberAlertSettings.ALERT_LIST_DEFAULT_REVERSE;
  }

  /**
   * @return the alert settings of the logged member, or null without logged member
   */
  public MemberAlertSettings getMemberAlertSettings() {
    if (memberAlertSettings == null && getLoggedMember() != null) {
      memberAlertSettings = AlertManager.getInstance().getMemberAlertSettings(getLoggedMember());
    }
    return memberAlertSettings;
  }

  // ---------------------------------------------------------------------------------------------
  // "More" loading
  // ---------------------------------------------------------------------------------------------

  /**
   * @param time the date, in milliseconds, of the last alert already displayed
   */
  public void setAlertMoreDate(String time) {
    long value = Util.toLong(time, 0);
    if (value > 0) {
      this.moreDate = new Date(value);
    }
  }

  /**
   * @return the restriction keeping the alerts after the last one already displayed, in the
   *         order of the list; null on a first load
   */
  protected SimpleExpression getMoreDateRestriction() {
    if (moreDate == null) {
      return null;
    }
    return isReverse() ? Restrictions.lt("cdate", moreDate) : Restrictions.gt("cdate", moreDate);
  }

  /**
   * @return the date of the last alert of the current page, from which the next page starts
   */
  protected Date getMoreDate() {
    PageResult<Alert> result = getAlertsPageResult();
    if (result != null && Util.notEmpty(result.getResultList())) {
      this.moreDate = ((Alert) Util.getLast(result.getResultList())).getCdate();
    }
    return this.moreDate;
  }

  /**
   * @return true if alerts remain after the current page
   */
  public boolean hasMore() {
    PageResult<Alert> result = getAlertsPageResult();
    return result != null && result.getTotalSize() > getPageSize();
  }

  /**
   * @return the request parameters of the next "more" load: {"params": {...}}
   */
  protected Map<String, Map<String, ?>> getMoreAlertParamsMap() {
    Map<String, Object> params = new HashMap<>();
    params.put("alertReadMode", getAvailableAlertReadMode().getValue());
    if (Util.notEmpty(alertLevelList)) {
      params.put("alertLevel", getAvailableAlertLevelListValues());
    }
    if (alertWorkspace != null) {
      params.put("alertWorkspace", alertWorkspace.getId());
    }
    if (alertAuthor != null) {
      params.put("alertAuthor", alertAuthor.getId());
    }
    String lang = Util.getString(getUserLang(), channel.getLanguage());
    if (alertStartDate != null) {
      params.put("alertStartDate", channel.getDateFormat(lang).format(alertStartDate));
    }
    if (alertEndDate != null) {
      params.put("alertEndDate", channel.getDateFormat(lang).format(alertEndDate));
    }
    params.put("pageSize", getPageSize());
    params.put("reverse", isReverse());
    Date date = getMoreDate();
    if (date != null) {
      params.put(PARAM_ALERT_MORE_DATE, String.valueOf(date.getTime()));
    }
    Map<String, Map<String, ?>> map = new HashMap<>();
    map.put("params", params);
    return map;
  }

  /**
   * @return the JSON of {@link #getMoreAlertParamsMap()}, null if it cannot be written
   */
  public String getMoreAlertParams() {
    try {
      return new ObjectMapper().writeValueAsString(getMoreAlertParamsMap());
    } catch (IOException e) {
      LOGGER.warn("Couldn't write the parameters of the next alerts", e);
      return null;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Results
  // ---------------------------------------------------------------------------------------------

  /**
   * @return the query of the alerts of the logged member, built once with the filters and the
   *         pager of the request
   */
  protected AlertQueryBuilder getAlertQueryBuilder() {
    if (queryBuilder == null) {
      queryBuilder = new AlertQueryBuilder();
      queryBuilder.recipient(getLoggedMember());
      queryBuilder.author(getAvailableAlertAuthor());
      queryBuilder.levels(getAvailableAlertLevels());
      queryBuilder.read(getAvailableAlertReadMode());
      queryBuilder.startDate(getAvailableAlertStartDate());
      queryBuilder.endDate(getAvailableAlertEndDate());
      SimpleExpression moreDateRestriction = getMoreDateRestriction();
      if (moreDateRestriction != null) {
        queryBuilder.setDateCriterion(moreDateRestriction);
      }
      queryBuilder.workspace(getAvailableAlertWorkspace());
      queryBuilder.sort(getSort());
      queryBuilder.reverse(isReverse());
      queryBuilder.start(getStart());
      queryBuilder.pagerAll(isPagerAll());
      queryBuilder.pageSize(getPageSize());
    }
    return queryBuilder;
  }

  /**
   * @return the current page of the alerts of the logged member; an empty result without logged
   *         member
   */
  public PageResult<Alert> getAlertsPageResult() {
    if (!validateMember()) {
      return new PageResult<>();
    }
    return getAlertQueryBuilder().getResults();
  }

  /**
   * @return the number of alerts matching the filters
   */
  public int getResultsCount() {
    if (!validateMember()) {
      return 0;
    }
    return getAlertQueryBuilder().getResultsCount();
  }

  /**
   * @return true if the result list is displayed: a member is logged
   */
  public boolean showResultList() {
    return validateMember();
  }

}
