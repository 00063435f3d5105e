/*
 * Builds five time charts (memory, requests, sessions, object counts, threads) for the monitoring
 * admin page from events logged by MonitoringManager. The date setters parse user-entered text
 * with the channel's strict date-time format. processAction then checks access and settles the
 * date range in computeDates, using defaults, the predefined period and the span the log actually
 * covers. buildCharts reads the events in that range, thins them, and turns them into series held
 * in a ChartDataWrapper before assembling the charts. The chart getters return null until
 * processAction has passed the access check.
 */
package com.daldator.jcms.monitoring;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.chart.TimeChart;
import com.daldator.jcms.chart.series.Series;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MonitoringChartHandler extends JcmsFormHandler {

  /**
   * Point budget per chart: filtering starts once the event list reaches this size, and the
   * selected range is split into this many time slots.
   */
  private static final int    NB_EVENT_TO_DISPLAY = 150;

  /**
   * Filled once per request by buildCharts and then shared by the five build*Chart methods, so it
   * must be set before any of them runs.
   */
  private ChartDataWrapper    chartDataWrapper;

  private TimeChart           memoryChart;
  private TimeChart           requestChart;
  private TimeChart           sessionChart;
  private TimeChart           objectChart;
  private TimeChart           threadsChart;

  public TimeChart getMemoryChart()   { return memoryChart;   }
  public TimeChart getRequestChart()  { return requestChart;  }
  public TimeChart getSessionChart()  { return sessionChart;  }
  public TimeChart getObjectChart()   { return objectChart;   }
  public TimeChart getThreadsChart()  { return threadsChart;  }

  /**
   * Start and end date
   */
  
  /*--------------------------------------------------------------------------
   * StartDate
   --------------------------------------------------------------------------*/
  protected String __startDateStr       = "";
  /**
   * Set to false when parsing fails, which makes computeDates replace startDate with its two-hour
   * default.
   */
  protected boolean isStartDateValidated = true;
  protected Date startDate;

  public void setStartDate(String value) {
    try {
      // The channel's format is cloned because setLenient and parse change a SimpleDateFormat's
      // state, and the shared instance must not be altered. The handler's own language is used if
      // set, otherwise the current user's.
      SimpleDateFormat format = (SimpleDateFormat) channel
          .getDateTimeFormat((userLang != null) ? userLang : channel.getCurrentUserLang()).clone();

      // Non-lenient parsing rejects impossible dates such as the 31st of February instead of
      // rolling them over. On failure startDate keeps its previous value, which is null on a fresh
      // handler.
      format.setLenient(false);
      __startDateStr = value.trim();
      startDate = format.parse(__startDateStr);
    } catch (ParseException e) {
      isStartDateValidated = false;
    }
  }

  /**
   * After processAction this is the adjusted start used for reading events; before that it is the
   * parsed value or null.
   */
  public Date getAvailableStartDate() {
    return startDate;
  }

  /*--------------------------------------------------------------------------
   * EndDate
   --------------------------------------------------------------------------*/
  protected String __endDateStr         = "";
  /**
   * Set to false when parsing fails, which makes computeDates fall back to the latest logged event
   * date.
   */
  protected boolean isEndDateValidated   = true;
  protected Date endDate;

  public void setEndDate(String value) {
    try {
      SimpleDateFormat format = (SimpleDateFormat) channel
          .getDateTimeFormat((userLang != null) ? userLang : channel.getCurrentUserLang()).clone();
      format.setLenient(false);
      __endDateStr = value.trim();
      endDate = format.parse(__endDateStr);
    } catch (ParseException e) {
      isEndDateValidated = false;
    }
  }

  public Date getAvailableEndDate() {
    return endDate;
  }

  /*--------------------------------------------------------------------------
   * preDefiniedPeriod
   --------------------------------------------------------------------------*/
  private String preDefinedPeriod = null;

  public String getPreDefinedPeriod() {
    return preDefinedPeriod;
  }

  /**
   * Expected to hold one of the keys of getPredefinedPeriodMap: an hour count, "week", "all" or
   * "custom".
   */
  public void setPreDefinedPeriod(String preDefinedPeriod) {
    this.preDefinedPeriod = preDefinedPeriod;
  }

  /** Helper for building the select options */
  public Map<String, String> getPredefinedPeriodMap() {
    // A LinkedHashMap keeps the options in insertion order. The keys are the values posted back
    // into preDefinedPeriod, and computeDates reads the numeric ones as hours.
    Map<String, String> map = new LinkedHashMap<>();
    map.put("2", glp("ui.adm.ch-status.mem.select-opt", 2));
    map.put("4", glp("ui.adm.ch-status.mem.select-opt", 4));
    map.put("12", glp("ui.adm.ch-status.mem.select-opt", 12));
    map.put("24", glp("ui.adm.ch-status.mem.select-opt", 24));
    map.put("week", glp("ui.adm.ch-status.mem.select-week"));
    map.put("all", glp("ui.adm.ch-status.mem.select-all"));
    map.put("custom", glp("ui.adm.ch-status.mem.select-custom"));
    return map;
  }

  @Override
  public boolean processAction() throws IOException {

    // On refusal nothing is computed, so every chart getter stays null.
    if (!checkAccess("admin/monitoring/monitoring")) {
      sendForbidden();
      return true;
    }

    MonitoringManager monitoringManager = MonitoringManager.getMonitoringManager();

    // Dates must be settled first, because buildCharts reads its range through the
    // getAvailable*Date getters.
    computeDates(monitoringManager);
    buildCharts(monitoringManager);

    return true;
  }

  /**
   * Compute MonitoringChartHandler's startDate and endDate if necessary.
   *
   * @param manager
   *          The Monitoring manager
   */
  private void computeDates(MonitoringManager manager) {
    channel.getDateTimeFormat((userLang != null) ? userLang : channel.getCurrentUserLang());
    // The predefined period overrides the typed dates only when the request carries
    // periodChangeTrigger=true.
    boolean periodChangeTrigger = HttpUtil.getBooleanParameter(getRequest(), "periodChangeTrigger", false);

    /* set default start date */
    if (!isStartDateValidated || startDate == null) {
      // For example, a request at 14:00 with no valid start gets 12:00.
      startDate = Date.from(Instant.now().minus(2, ChronoUnit.HOURS));
    }

    /* set default end date */
    Date latestEventDate = manager.getLatestEventDate();
    if (!isEndDateValidated || endDate == null) {
      // The latest event date is cached by MonitoringManager, so this normally needs no file read.
      endDate = latestEventDate;
    }

    /* set last period values */
    Date oldestEventDate = manager.getOldestEventDate();
    if (periodChangeTrigger) {
      String preDefinedPeriodStr = getPreDefinedPeriod();

      // With a period change the end is always now. "week" goes back 7 days, "all" starts at the
      // oldest logged event, and "custom" keeps the start from the form.
      endDate = Date.from(Instant.now());
      if ("week".equals(preDefinedPeriodStr)) {
        startDate = Date.from(Instant.now().minus(7, ChronoUnit.DAYS));
      } else if ("all".equals(preDefinedPeriodStr)) {
        startDate = oldestEventDate;
      } else if (!"custom".equals(preDefinedPeriodStr)) {
        // Any other value must be a decimal hour count, like the numeric map keys. For example,
        // "12" at 14:00 gives a start of 02:00.
        int nbHours = Integer.parseInt(preDefinedPeriodStr);
        startDate = Date.from(Instant.now().minus(nbHours, ChronoUnit.HOURS));
      }
    }

    /* reset when the start (end) date is before (after) the oldest (latest) event date of log file */
    startDate = oldestEventDate != null && startDate.before(oldestEventDate) ? oldestEventDate : startDate;
    endDate = latestEventDate != null && endDate.after(latestEventDate) ? latestEventDate : endDate;
  }

  /**
   * Builds the five Mon Instance Status charts.
   *
   * @param manager
   *          The Monitoring manager
   */
  private void buildCharts(MonitoringManager manager) {

    // Returns events in file order, with both bounds inclusive, or an empty modifiable list on
    // read errors.
    List<Event> eventList = manager.readEvents(getAvailableStartDate(), getAvailableEndDate());
    filterEventsList(eventList);
    // When nothing, or only a restart, falls in the range, a Measure built from the manager is
    // appended so every chart has at least one point.
    if (Util.isEmpty(eventList) || (eventList.size() == 1 && eventList.get(0) instanceof RestartEvent)) {
      eventList.add(new Measure(manager));
    }
    chartDataWrapper = computeDataWrapper(I18nUtil.getLanguageKey(channel.getCurrentUserLocale()),
        eventList);

    buildMemoryChart();
    buildRequestChart();
    buildSessionChart();
    buildObjectChart();
    buildThreadsChart();
  }

  /**
   * Filters the event list if its size is bigger than {@value #NB_EVENT_TO_DISPLAY} events,
   * keeping at most one measure per time slot. Restart events are always kept.
   *
   * @param eventList
   *          The list of events to filter.
   */
  private void filterEventsList(List<Event> eventList) {
    // Lists shorter than the budget are left untouched.
    if (Util.getSize(eventList) < NB_EVENT_TO_DISPLAY) {
      return;
    }
    // Slot width in milliseconds. For example, a 150-minute range gives 9,000,000 / 150 = 60,000
    // ms.
    long date = ((getAvailableEndDate().getTime() - getAvailableStartDate().getTime()) / NB_EVENT_TO_DISPLAY);
    long tmp = Long.MIN_VALUE;

    for (Iterator<Event> iterator = eventList.iterator(); iterator.hasNext();) {
      Event event = iterator.next();
      if (event instanceof RestartEvent) {
        continue;
      }
      long d = event.getTime();

      // Long.MIN_VALUE means no measure has been kept yet, so the first non-restart event is
      // always kept.
      if (tmp == Long.MIN_VALUE) {
        tmp = d;
        continue;
      }
      // The gap is measured from the last kept event, not the last one seen. A run of events each
      // 20 s apart therefore keeps only every third one under a 60 s slot. Removing through the
      // iterator avoids a ConcurrentModificationException.
      if (d - tmp <= date) {
        iterator.remove();
        continue;
      }
      tmp = d;
    }
  }

  /**
   * Computes the {@link #chartDataWrapper} entity based on the event list.
   *
   * @param languageKey
   *          The language key.
   * @param eventList
   *          The list of event.
   * @return The computed {@link #chartDataWrapper} wrapper object.
   */
  private ChartDataWrapper computeDataWrapper(final String languageKey, final List<Event> eventList) {

    // initialize chartDataWrapper
    ChartDataWrapper dataWrapper = new ChartDataWrapper(languageKey);

    // fill chartDataWrapper with computed values
    for (Event e : eventList) {
      // Restart events go only into their own list, which later becomes vertical lines; they add
      // no point to any series.
      if (e instanceof RestartEvent) {
        dataWrapper.restartEventList.add((RestartEvent) e);
        continue;
      }
      if (e instanceof Measure) {
        Measure m = (Measure) e;

        // Converts bytes to MiB, truncating. For example, total 536,870,912 and free 134,217,728
        // gives 384 MiB used.
        final long memUsed = (m.memTotal - m.memFree) / (1024 * 1024);
        dataWrapper.memUsedSeries.add(e.time, memUsed);
        final long memTotal = m.memTotal / (1024 * 1024);
        dataWrapper.memTotalSeries.add(e.time, memTotal);
        final long memMax = m.memMax / (1024 * 1024);
        dataWrapper.memMaxSeries.add(e.time, memMax);

        // Object counts are added only when positive. A zero leaves a gap instead of a point,
        // which matters because the object chart's logarithmic axis cannot show zero.
        if (m.dataNbr > 0)
          dataWrapper.dataNbrSeries.add(e.time, m.dataNbr);
        if (m.dbDataNbr > 0)
          dataWrapper.dbDataNbrSeries.add(e.time, m.dbDataNbr);
        if (m.docNbr > 0)
          dataWrapper.docNbrSeries.add(e.time, m.docNbr);
        final long objectOther = m.dataNbr - (m.contentNbr + m.mbrNbr);

        // Each Measure's request count covers only the time since the previous saved measure,
        // because MonitoringManager resets its counter after every save.
        dataWrapper.requestNbrSeries.add(e.time, m.requestNbr);
        // The total session count is the sum of the logged, guest and robot counts of the same
        // measure.
        dataWrapper.allSesSeries.add(e.time, m.loggedSessionNbr + m.guestSessionNbr + m.robotSessionNbr);
        dataWrapper.loggedSesSeries.add(e.time, m.loggedSessionNbr);
        dataWrapper.guestSesSeries.add(e.time, m.guestSessionNbr);
        dataWrapper.robotSesSeries.add(e.time, m.robotSessionNbr);
        dataWrapper.threadsNbrColl.add(e.time, m.threadsNbr);
      }
    }
    return dataWrapper;
  }

  private void buildMemoryChart() {
    // make series improvement: remove points and smoothing
    chartDataWrapper.getMemMaxSeries().setPointStyle(Series.PointStyle.NONE).disableSmoothing();
    // Total and used memory are drawn filled, while the maximum stays a plain line.
    chartDataWrapper.getMemTotalSeries().fill().setPointStyle(Series.PointStyle.NONE).disableSmoothing();
    chartDataWrapper.getMemUsedSeries().fill().setPointStyle(Series.PointStyle.NONE).disableSmoothing();

    // Chart Memory
    memoryChart = new TimeChart("").hideTitle().hideLegend().displayTimeInTooltip().addSeries(
        chartDataWrapper.getMemUsedSeries(), chartDataWrapper.getMemTotalSeries(),
        chartDataWrapper.getMemMaxSeries());


    // Each restart becomes a vertical line at its timestamp. Every chart builder repeats this so
    // restarts line up across all five charts.
    for (RestartEvent m : chartDataWrapper.getRestartEventList()) {
      memoryChart.addVLine(m.getTime(), "#BABABA", "");
    }
  }

  private void buildRequestChart() {
    // make series improvement: remove points and smoothing
    chartDataWrapper.getRequestNbrSeries().setPointStyle(Series.PointStyle.NONE).disableSmoothing();

    // Chart Request
    requestChart = new TimeChart("").hideTitle().hideLegend().displayTimeInTooltip().addSeries(
        chartDataWrapper.getRequestNbrSeries());

    for (RestartEvent m : chartDataWrapper.getRestartEventList()) {
      requestChart.addVLine(m.getTime(), "#BABABA", "");
    }
  }

  private void buildSessionChart() {
    // make series improvement: remove points and smoothing
    chartDataWrapper.getAllSesSeries().setPointStyle(Series.PointStyle.NONE).disableSmoothing();
    chartDataWrapper.getLoggedSesSeries().setPointStyle(Series.PointStyle.NONE).disableSmoothing();
    chartDataWrapper.getGuestSesSeries().setPointStyle(Series.PointStyle.NONE).disableSmoothing();
    chartDataWrapper.getRobotSesSeries().setPointStyle(Series.PointStyle.NONE).disableSmoothing();

    // Chart Sessions
    sessionChart = new TimeChart("").hideTitle().hideLegend().displayTimeInTooltip().addSeries(
        chartDataWrapper.getAllSesSeries(), chartDataWrapper.getRobotSesSeries(),
        chartDataWrapper.getGuestSesSeries(), chartDataWrapper.getLoggedSesSeries());

    for (RestartEvent m : chartDataWrapper.getRestartEventList()) {
      sessionChart.addVLine(m.getTime(), "#BABABA", "");
    }
  }

  private void buildObjectChart() {
    // make series improvement: remove points and smoothing
    chartDataWrapper.getDataNbrSeries().setPointStyle(Series.PointStyle.NONE).disableSmoothing();
    chartDataWrapper.getDbDataNbrSeries().setPointStyle(Series.PointStyle.NONE).disableSmoothing();
    chartDataWrapper.getDocNbrSeries().setPointStyle(Series.PointStyle.NONE).disableSmoothing();

    // Chart Objects
    objectChart = new TimeChart("").hideTitle().hideLegend().logarithmicYAxes().displayTimeInTooltip()
        .addSeries(chartDataWrapper.getDataNbrSeries(), chartDataWrapper.getDbDataNbrSeries(),
        chartDataWrapper.getDocNbrSeries());

    for (RestartEvent m : chartDataWrapper.getRestartEventList()) {
      objectChart.addVLine(m.getTime(), "#BABABA", "");
    }
  }

  private void buildThreadsChart() {
    // make series improvement: remove points and smoothing
    chartDataWrapper.getThreadsNbrColl().setPointStyle(Series.PointStyle.NONE).disableSmoothing();

    // Chart Threads
    threadsChart = new TimeChart("").hideTitle().hideLegend().displayTimeInTooltip().addSeries(
        chartDataWrapper.getThreadsNbrColl());

    for (RestartEvent m : chartDataWrapper.getRestartEventList()) {
      threadsChart.addVLine(m.getTime(), "#BABABA", "");
    }
  }
}
