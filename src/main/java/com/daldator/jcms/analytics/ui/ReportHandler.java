/*
 * Works out the period for an analytics report and marks the report as processed once that period
 * is valid. The period comes either from begin and end dates typed in the channel's date format or
 * from one of the predefined periods. The setters fill the date fields first.
 * validateAnalyticsReport may then overwrite those fields from the predefinedPeriod parameter,
 * defaults a missing end date to now, and checks the order of the two dates.
 * getSelectedPredefinedPeriodFromDates works the other way and finds which predefined period the
 * current dates match. Both calculations start from yesterday at midnight in the current user's
 * locale.
 */
package com.daldator.jcms.analytics.ui;

import static com.daldator.jcms.context.JcmsMessage.Level.WARN;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportHandler extends JcmsFormHandler {
  
  public static final String ALL_WORKSPACE = "ALL_WORKSPACE";
  
  /**
   * Each constant pairs the id sent as the predefinedPeriod request value with a property key for
   * its label; toString returns that key.
   */
  public static enum PredefinedPeriod {

    LAST_7_DAYS    ("last7days", "ui.analytics.report.predefined-period.last-7-days"),
    LAST_30_DAYS   ("last30days", "ui.analytics.report.predefined-period.last-30-days"),
    LAST_3_MONTHS  ("last3months", "ui.analytics.report.predefined-period.last-3-months"),
    LAST_12_MONTHS ("last12months", "ui.analytics.report.predefined-period.last-12-months"),
    LAST_YEAR      ("lastYear", "ui.analytics.report.predefined-period.last-year"),
    CURRENT_YEAR   ("currentYear", "ui.analytics.report.predefined-period.current-year");
    
    private String label;
    private String id;
    
    PredefinedPeriod(String id, String label) {
      this.label = label;
      this.id = id;
    }

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public String getLabel() {
      return label;
    }

    public void setLabel(String label) {
      this.label = label;
    }
    
    
    /**
     * A linear search by id, so an unknown or null id yields null, which
     * setDatesFromPredefinedPeriod treats as no change.
     */
    public static PredefinedPeriod getFromId(String id) {
      for (PredefinedPeriod period : values()) {
        if (period.id.equals(id)) {
          return period;
        }
      }
      return null;
    }
    
    @Override
    public String toString() {
      return label;
    }
  }
  
  /**
   * @return the ids of the predefined periods
   */
  public static String[] getPredefinedPeriodIds() {
    // Supplies, in declaration order, the values accepted for the predefinedPeriod parameter in
    // validateAnalyticsReport.
    List<String> ids = new ArrayList<>();
    for (PredefinedPeriod period : PredefinedPeriod.values()) {
      ids.add(period.getId());
    }
    return ids.toArray(new String[ids.size()]);
  }

  private Date beginDate = null;
  private Date endDate = null;

  private boolean isBeginDateValidated = true;
  private boolean isEndDateValidated = true;
  
  /**
   * Set only by processAnalyticsReport, so it stays false when validation fails or access is
   * refused.
   */
  private boolean isReportProcessed = false;
  
  private Workspace workspace = null;

  public void setAnalyticsWS(String wsId) {
    workspace = channel.getData(Workspace.class, wsId);
  }

  public String getAnalyticsWS() {
    return workspace == null ? null : workspace.getId();
  }
  
  public Date getAvailableBeginDate() {
    return beginDate;
  }
  
  public Date getAvailableEndDate() {
    return endDate;
  }
  
  public void setBeginDate(String dateStr) {
    try {
      SimpleDateFormat formater = channel.getDateFormat(userLang);
      beginDate = formater.parse(dateStr.trim());
    } catch (ParseException e) {
      isBeginDateValidated = false;
      beginDate = null;
      StringBuilder errMsg = new StringBuilder();
      errMsg.append(glp("ui.analytics.reportHandler.invalidParameter", glp("ui.analytics.reportHandler.beginDate")));
      errMsg.append(":").append(e.getLocalizedMessage());
      addMsg(request, new JcmsMessage("beginDate", WARN, errMsg.toString()));
    }
  }

  public void setEndDate(String dateStr) {
    try {
      SimpleDateFormat formater = channel.getDateFormat(userLang);
      endDate = formater.parse(dateStr.trim());
    } catch (ParseException e) {
      // Unlike setBeginDate, an unparseable end date adds no warning: endDate stays null and
      // validateAnalyticsReport replaces it with the current time.
      isEndDateValidated = false;
      endDate = null;
    }
  }

  @Override
  public boolean processAction() throws IOException {
    if (!checkAccess("admin/reporting/analytics") && !checkAccess("admin-ws/reporting/analytics")) {
      sendForbidden(request, response);
      return true;
    }
    else if (validateAnalyticsReport()) {
      return processAnalyticsReport(); 
    }
    return false;
  }
  

  
  private boolean validateAnalyticsReport() {
    
    String predefinedPeriodParam = HttpUtil.getStringEnumParameter(request, "predefinedPeriod", null, ReportHandler.getPredefinedPeriodIds());
    String opSubmit = HttpUtil.getUntrustedStringParameter(request, "opSubmit", null);
    
    // Without opSubmit, a request with no dates and no period gets the last 7 days and is
    // processed; one carrying any of them is not processed.
    if(Util.isEmpty(opSubmit)) {
      // If no dates are set yet, set default values for dates.
      if(beginDate == null && endDate == null && Util.isEmpty(predefinedPeriodParam)) {
        // Initially display the last 7 days.
        setDatesFromPredefinedPeriod(PredefinedPeriod.LAST_7_DAYS.getId());
        return true;
      }
      return false;
    }
    
    // A chosen period overrides both dates set by the setters.
    if (Util.notEmpty(predefinedPeriodParam)) {
      // If a predefined period is set, compute the corresponding dates.
      setDatesFromPredefinedPeriod(predefinedPeriodParam);
    }
    
    boolean error = false;
    
    // When isBeginDateValidated is false, setBeginDate has already posted a detailed warning, so
    // no second one is added.
    if (beginDate == null) {
      if (isBeginDateValidated) {
        addMsg(request, new JcmsMessage("beginDate", WARN, glp("ui.analytics.reportHandler.invalidParameter", glp("ui.analytics.reportHandler.beginDate"))));
      }
      error = true;
    }

    // Use a default value for the end date if not set.
    if (endDate == null) {
      // A missing or unparseable end date never causes an error; the period then runs up to the
      // current moment.
      endDate = new Date();
    }

    if (error) {
      return false;
    }
    // Equal dates pass, which allows a single-day period.
    if (beginDate.getTime() > endDate.getTime()) {
      StringBuilder errMsg = new StringBuilder();
      errMsg.append(glp("ui.analytics.reportHandler.beginDateAfterEndDateError"));
      addMsg(request, new JcmsMessage("endDate", WARN, errMsg.toString()));
      return false;
    }

    return true;

  }
  
  /**
   * For predefined period: set the dates according to the predefined value.
   * The end date is at most yesterday.
   */
  private void setDatesFromPredefinedPeriod(String predefinedPeriodParam) {
    PredefinedPeriod predefinedPeriod = PredefinedPeriod.getFromId(predefinedPeriodParam);
    if (predefinedPeriod == null) {
      return;
    }
    
    Calendar tmp = Calendar.getInstance(channel.getCurrentUserLocale());
    
    // These steps build yesterday at midnight as the common anchor. For example, at 10:42 on 15
    // March, tmp becomes 14 March 00:00:00.000.
    tmp.set(Calendar.HOUR_OF_DAY, 0);
    tmp.getTime(); // WARNING: force time field recomputation
    tmp.set(Calendar.MINUTE, 0);
    tmp.getTime(); // WARNING: force time field recomputation
    tmp.set(Calendar.SECOND, 0);
    tmp.getTime(); // WARNING: force time field recomputation
    tmp.set(Calendar.MILLISECOND, 0);
    DateUtil.rollAndAdd(tmp, Calendar.DAY_OF_YEAR, -1);
    // With yesterday 14 March, LAST_7_DAYS stores endDate 14 March and beginDate 7 March.
    if (PredefinedPeriod.LAST_7_DAYS.equals(predefinedPeriod)) {
      endDate = tmp.getTime();
      DateUtil.rollAndAdd(tmp, Calendar.DAY_OF_YEAR, -7);
      beginDate = tmp.getTime();
    }
    else if (PredefinedPeriod.LAST_30_DAYS.equals(predefinedPeriod)) {
      endDate = tmp.getTime();
      DateUtil.rollAndAdd(tmp, Calendar.DAY_OF_YEAR, -30);
      beginDate = tmp.getTime();
    }
    else if (PredefinedPeriod.LAST_3_MONTHS.equals(predefinedPeriod)) {
      endDate = tmp.getTime();
      DateUtil.rollAndAdd(tmp, Calendar.MONTH, -3);
      beginDate = tmp.getTime();
    }
    else if (PredefinedPeriod.LAST_12_MONTHS.equals(predefinedPeriod)) {
      // Both ends fall on the first of a month. With yesterday 14 March, endDate is 1 March and
      // beginDate is 1 March a year earlier.
      tmp.set(Calendar.DAY_OF_MONTH, 1);
      endDate = tmp.getTime();
      DateUtil.rollAndAdd(tmp, Calendar.MONTH, -12);
      beginDate = tmp.getTime();
    }
    else if (PredefinedPeriod.LAST_YEAR.equals(predefinedPeriod)) {
      // From yesterday 14 March of year Y, going 12 months back gives 14 March of Y-1 and then 1
      // January of Y-1 as beginDate. One year forward and one day back then gives 31 December of
      // Y-1 as endDate.
      DateUtil.rollAndAdd(tmp, Calendar.MONTH, -12); // go 12 months before now.
      tmp.set(Calendar.DAY_OF_MONTH, 1);
      tmp.set(Calendar.MONTH, 0); // set january
      beginDate = tmp.getTime();
      DateUtil.rollAndAdd(tmp, Calendar.YEAR, 1); // go to next year
      DateUtil.rollAndAdd(tmp, Calendar.DAY_OF_YEAR, -1); // this is the last day of previous year
      endDate = tmp.getTime();
    }
    else if (PredefinedPeriod.CURRENT_YEAR.equals(predefinedPeriod)) {
      // Spans 1 January of yesterday's year to yesterday, so on 1 January it covers the whole
      // previous year.
      endDate = tmp.getTime();
      tmp.set(Calendar.DAY_OF_MONTH, 1);
      tmp.set(Calendar.MONTH, 0); // set january
      beginDate = tmp.getTime();
    }
  }
  
  public PredefinedPeriod getSelectedPredefinedPeriodFromDates() {
    
    // Both dates are needed before any period can match.
    if (beginDate == null || endDate == null) {
      return null;
    }
    
    Calendar tmp = Calendar.getInstance(channel.getCurrentUserLocale());
    
    // Yesterday at midnight
    tmp.set(Calendar.HOUR_OF_DAY, 0);
    tmp.getTime(); // WARNING: force time field recomputation
    tmp.set(Calendar.MINUTE, 0);
    tmp.getTime(); // WARNING: force time field recomputation
    tmp.set(Calendar.SECOND, 0);
    tmp.getTime(); // WARNING: force time field recomputation
    tmp.set(Calendar.MILLISECOND, 0);
    DateUtil.rollAndAdd(tmp, Calendar.DAY_OF_YEAR, -1);
    
    // the last day is the same for predefined periods, so copy it for future checks.
    Calendar lastDay = (Calendar) tmp.clone();
    
    // determine test period that corresponds to last year
    DateUtil.rollAndAdd(tmp, Calendar.MONTH, -12); // go 12 months before now.
    tmp.set(Calendar.DAY_OF_MONTH, 1);
    tmp.set(Calendar.MONTH, 0); // set january
    Date lastYearBeginDate = tmp.getTime();
    DateUtil.rollAndAdd(tmp, Calendar.YEAR, 1); // go to next year
    DateUtil.rollAndAdd(tmp, Calendar.DAY_OF_YEAR, -1); // this is the last day of previous year
    Date lastYearEndDate = tmp.getTime();
    // Comparisons go by day through isSameDay, so the time parts of beginDate and endDate are not
    // compared.
    if (DateUtil.isSameDay(lastYearBeginDate, beginDate) && DateUtil.isSameDay(lastYearEndDate, endDate)) {
      return PredefinedPeriod.LAST_YEAR;
    }
    
    // determine test period that corresponds to last 12 months
    Calendar last12MonthBeginDate = (Calendar) lastDay.clone();
    last12MonthBeginDate.set(Calendar.DAY_OF_MONTH, 1);
    // This period ends on the first of yesterday's month, the same end date
    // setDatesFromPredefinedPeriod stores for LAST_12_MONTHS.
    Date last12MonthEndDate = last12MonthBeginDate.getTime();
    DateUtil.rollAndAdd(last12MonthBeginDate, Calendar.MONTH, -12);
    if (DateUtil.isSameDay(last12MonthBeginDate.getTime(), beginDate) && DateUtil.isSameDay(last12MonthEndDate, endDate)) {
      return PredefinedPeriod.LAST_12_MONTHS;
    }
    
    // determine if current year corresponds to the period
    Calendar currentYearBeginDate = (Calendar) lastDay.clone();
    currentYearBeginDate.set(Calendar.DAY_OF_MONTH, 1);
    currentYearBeginDate.set(Calendar.MONTH, 0);
    // Periods are tried in a fixed order and the first match wins. When yesterday is 8 January,
    // CURRENT_YEAR and LAST_7_DAYS both span 1 to 8 January, and CURRENT_YEAR is returned because
    // it is tested earlier.
    if (DateUtil.isSameDay(currentYearBeginDate.getTime(), beginDate) && DateUtil.isSameDay(lastDay.getTime(), endDate)) {
      return PredefinedPeriod.CURRENT_YEAR;
    }
    
    // the remaining periods all end on the last day
    // if not then no period corresponds
    Calendar lastDayClone = (Calendar) lastDay.clone();
    if (!DateUtil.isSameDay(lastDayClone.getTime(), endDate)) {
      return null; 
    }
    
    // test 7 last days
    Calendar last7DaysBeginDate = (Calendar) lastDay.clone();
    DateUtil.rollAndAdd(last7DaysBeginDate, Calendar.DAY_OF_YEAR, -7);
    if (DateUtil.isSameDay(last7DaysBeginDate.getTime(), beginDate)) {
      return PredefinedPeriod.LAST_7_DAYS;
    }
    
    // test last 30 days
    DateUtil.rollAndAdd(last7DaysBeginDate, Calendar.DAY_OF_YEAR, -30 + 7);
    if (DateUtil.isSameDay(last7DaysBeginDate.getTime(), beginDate)) {
      return PredefinedPeriod.LAST_30_DAYS;
    }
    
    // test last 3 months
    Calendar last3MonthsBegindate = (Calendar) lastDay.clone();
    // Begins three months before yesterday, for example 14 December when yesterday is 14 March.
    DateUtil.rollAndAdd(last3MonthsBegindate, Calendar.MONTH, -3);
    if (DateUtil.isSameDay(last3MonthsBegindate.getTime(), beginDate)) {
      return PredefinedPeriod.LAST_3_MONTHS;
    }
    
    // Dates that match none of the periods, such as arbitrary typed ranges, give null.
    return null;
  }

  /**
   * Only records success, which isReportProcessed exposes, while the dates stay readable through
   * the getters.
   */
  private boolean processAnalyticsReport() {
    isReportProcessed = true;
    return true;
  }

  public boolean isReportProcessed() {
    return isReportProcessed;
  }

}
