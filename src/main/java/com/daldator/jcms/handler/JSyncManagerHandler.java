/*
 * Runs the JSync administration page for the channel's replica and builds its log statistics.
 * processAction checks access, loads the replica and leader URL, and runs the first operation
 * whose validate method passes. Each setOp* setter raises the shared op flag plus one operation
 * flag, so form binding must finish before processAction runs. Join, disjoin, suggest, update and
 * remove operations call the replica and redirect back to the JSP, while the two refresh
 * operations only pick a tab and return false. getLogList reads the log entries of the last
 * duration hours; computeStatDataMap folds them into per-day time series and ratio series, and
 * exportCSVJSyncLog writes the same entries as semicolon-separated CSV.
 */
package com.daldator.jcms.handler;

import com.daldator.io.MultiInputStream;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.chart.series.RatioSeries;
import com.daldator.jcms.chart.series.TimeChartSeries;
import com.daldator.jstore.jsync.JSyncEvent;
import com.daldator.jstore.jsync.JSyncReplica;
import com.daldator.jstore.jsync.JSyncUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Form handler whose fields are filled by the setters from request parameters and whose chart
 * series are read back by the page through the getters.
 */
public class JSyncManagerHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 102972 $";

  private static final Logger logger = Logger.getLogger(JSyncManagerHandler.class);

  /**
   * Values for openTab. performRefreshLog selects LOG_TAB, performRefreshStats selects STATS_TAB,
   * and STATUS_TAB is the default.
   */
  protected static final int STATUS_TAB = 0;
  protected static final int LOG_TAB    = 1;
  protected static final int STATS_TAB  = 2;

  protected static final String JSYNC_JSP = "admin/jsync/jsync.jsp";

  /**
   * Set by every setOp* setter; while it is false, processAction only loads the replica and
   * returns false.
   */
  protected boolean op;
  protected boolean opJoin;
  protected boolean opDisjoin;
  protected boolean opSuggestJoin;
  protected boolean opGlobalSuggestJoin;
  protected boolean opUpdateLeader;
  protected boolean opUpdateGroup;
  protected boolean opRemoveReplica;
  protected boolean opRefreshLog;
  protected boolean opRefreshStats;

  /**
   * Replica id removed by the remove operation; validateRemoveReplica rejects an empty value.
   */
  protected String urid;
  /**
   * Size of the log window in hours, counted back from now in getLogList; the default of 1 gives a
   * window of 3,600,000 ms.
   */
  protected long   duration = 1L;

  /**
   * Both are set in processAction after the access check and before any validate or perform method
   * runs, so those methods rely on processAction having been called first.
   */
  protected JSyncReplica replica;
  protected String       leaderUrl;

  /**
   * Tab the page opens on; it changes only through setOpenTab.
   */
  protected int openTab = STATUS_TAB;

  // Replica where suggest Join is called for
  protected String replicaUrl;

  /**
   * Filled by computeStatDataMap, which adds entries to these series without clearing them first.
   */
  protected RatioSeries     typeRatioSeries      = new RatioSeries();
  protected RatioSeries     actionInRatioSeries  = new RatioSeries();
  protected RatioSeries     actionOutRatioSeries = new RatioSeries();
  /**
   * Each pair array holds the In series at index 0 and the Out series at index 1, matching
   * inOrOutId in computeStatDataMap. The arrays keep the objects created here, and the statistics
   * are written through the arrays, so replacing one series with its setter does not change the
   * array.
   */
  private RatioSeries[]     actionRatioSeries    = new RatioSeries[] { actionInRatioSeries, actionOutRatioSeries };
  protected RatioSeries     uridInRatioSeries    = new RatioSeries();
  protected RatioSeries     uridOutRatioSeries   = new RatioSeries();
  private RatioSeries[]     uridRatioSeries      = new RatioSeries[] { uridInRatioSeries, uridOutRatioSeries };
  protected TimeChartSeries syncInSeries         = new TimeChartSeries("syncInSeries");
  protected TimeChartSeries syncOutSeries        = new TimeChartSeries("syncOutSeries");
  private TimeChartSeries[] syncSeries           = new TimeChartSeries[] { syncInSeries, syncOutSeries };
  protected TimeChartSeries mergeInSeries        = new TimeChartSeries("mergeInSeries");
  protected TimeChartSeries mergeOutSeries       = new TimeChartSeries("mergeOutSeries");
  private TimeChartSeries[] mergeSeries          = new TimeChartSeries[] { mergeInSeries, mergeOutSeries };
  protected TimeChartSeries partialSyncInSeries  = new TimeChartSeries("partialSyncInSeries");
  protected TimeChartSeries partialSyncOutSeries = new TimeChartSeries("partialSyncOutSeries");
  private TimeChartSeries[] partialSyncSeries    = new TimeChartSeries[] { partialSyncInSeries, partialSyncOutSeries };
  protected TimeChartSeries opInSeries           = new TimeChartSeries("opInSeries");
  protected TimeChartSeries opOutSeries          = new TimeChartSeries("opOutSeries");
  private TimeChartSeries[] opSeries             = new TimeChartSeries[] { opInSeries, opOutSeries };
  protected TimeChartSeries conflictInSeries     = new TimeChartSeries("conflictInSeries");
  protected TimeChartSeries conflictOutSeries    = new TimeChartSeries("conflictOutSeries");
  private TimeChartSeries[] conflictSeries       = new TimeChartSeries[] { conflictInSeries, conflictOutSeries };
  protected TimeChartSeries durationInSeries     = new TimeChartSeries("durationInSeries");
  protected TimeChartSeries durationOutSeries    = new TimeChartSeries("durationOutSeries");
  private TimeChartSeries[] durationSeries       = new TimeChartSeries[] { durationInSeries, durationOutSeries };

  @Override
  public boolean processAction() throws IOException {

    // A denied request returns true, counting as handled, after the forbidden response is sent; no
    // operation flag is examined.
    if (!checkAccess("admin/operation/jsync")) {
      sendForbidden();
      return true;
    }

    // Loaded before the op check so the getters also work when the page is only displayed.
    replica   = channel.getJSyncReplica();
    leaderUrl = channel.getJSyncLeaderUrl();

    if (!op) {
      return false;
    }

    // Checks run in a fixed order and the first validator that passes decides the result. If
    // several flags are set, join wins over suggest join, which wins over global suggest join, and
    // so on down to refresh stats.
    if (validateJoin()) {
      return performJoin();
    }

    if (validateSuggestJoin()) {
      return performSuggestJoin();
    }

    if (validateGlobalSuggestJoin()) {
      return performGlobalSuggestJoin();
    }

    if (validateDisjoin()) {
      return performDisjoin();
    }

    if (validateUpdateLeader()) {
      return performUpdateLeader();
    }

    if (validateUpdateGroup()) {
      return performUpdateGroup();
    }

    if (validateRemoveReplica()) {
      return performRemoveReplica();
    }

    if (validateRefreshLog()) {
      return performRefreshLog();
    }

    if (validateRefreshStats()) {
      return performRefreshStats();
    }

    // Reached when op is set but no validator passes, for example remove replica with an empty
    // urid.
    return false;
  }

  public boolean validateJoin() throws IOException {
    if (!opJoin) {
      return false;
    }

    // Joining needs a configured leader URL on the channel.
    if (Util.isEmpty(leaderUrl)) {
      return false;
    }

    return true;
  }

  /**
   * Join JSync group
   *
   * @return true if an action has been performed
   *
   * @throws IOException
   */
  public boolean performJoin() throws IOException {
    // Status code 1200 counts as success. Any other code is only logged as a warning, and the
    // redirect to the JSP happens in both cases.
    int sc = replica.join();
    if (sc == 1200) {
      if (logger.isInfoEnabled()) {
        logger.info("join " + leaderUrl);
      }
    }
    else {
      logger.warn("Cannot join " + leaderUrl + ". sc: " + sc);
    }

    sendRedirect(JSYNC_JSP);
    return true;
  }

  public boolean validateDisjoin() throws IOException {
    if (!opDisjoin) {
      return false;
    }

    // Only a replica that is already joined can disjoin.
    if (!replica.isJoined()) {
      return false;
    }

    return true;
  }

  /**
   * Disjoin a JSync leader
   *
   * @return true if an action has been performed
   *
   * @throws IOException
   */
  public boolean performDisjoin() throws IOException {
    int sc = replica.disjoin();
    if (sc == 1200) {
      if (logger.isInfoEnabled()) {
        logger.info("disjoin");
      }
    }
    else {
      logger.warn("Cannot disjoin " + leaderUrl + ". sc: " + sc);
    }

    sendRedirect(JSYNC_JSP);
    return true;
  }

  public boolean validateSuggestJoin() throws IOException {
    if (!opSuggestJoin) {
      return false;
    }

    // The replica to suggest must come from the replicaUrl request parameter.
    if (Util.isEmpty(replicaUrl)) {
      return false;
    }

    return true;
  }

  /**
   * Suggest a replica to join the JSync group
   *
   * @return true if an action has been performed
   *
   * @throws IOException
   */
  public boolean performSuggestJoin() throws IOException {
    // replicaUrl is URL-decoded before it is passed to the replica and again for the log message.
    replica.suggestJoin(ServletUtil.decodeURL(replicaUrl));
    if (logger.isInfoEnabled()) {
      logger.info("suggest join " + ServletUtil.decodeURL(replicaUrl));
    }
    sendRedirect(JSYNC_JSP);
    return true;
  }

  public void setReplicaUrl(String replicaUrl) {
    this.replicaUrl = replicaUrl;
  }

  public boolean validateGlobalSuggestJoin() throws IOException {
    if (!opGlobalSuggestJoin) {
      return false;
    }

    // Needs nothing beyond its flag, so it runs whenever the flags checked before it have failed.
    return true;
  }

  /**
   * Global Suggest Join
   *
   * @return true if an action has been performed
   *
   * @throws IOException
   */
  public boolean performGlobalSuggestJoin() throws IOException {
    // Passes the channel's previous replica manager; replicaUrl is not validated for this
    // operation and appears only in the log line.
    replica.globalSuggestJoin(channel.getJSyncPreviousReplicaManager());
    if (logger.isInfoEnabled()) {
      logger.info("global suggest join " + replicaUrl);
    }
    sendRedirect(JSYNC_JSP);
    return true;
  }

  public boolean validateUpdateLeader() throws IOException {
    if (!opUpdateLeader) {
      return false;
    }

    // Updating the leader is only offered to a joined replica.
    if (!replica.isJoined()) {
      return false;
    }

    return true;
  }

  /**
   * Update the JSync leader
   *
   * @return true if an action has been performed
   *
   * @throws IOException
   */
  public boolean performUpdateLeader() throws IOException {
    // Same 1200 success convention as performJoin; failures are logged and the page still
    // redirects.
    int sc = replica.updateLeader();
    if (sc == 1200) {
      if (logger.isInfoEnabled()) {
        logger.info("update leader");
      }
    }
    else {
      logger.warn("Cannot upade leader " + leaderUrl + ". sc: " + sc);
    }

    sendRedirect(JSYNC_JSP);
    return true;
  }

  public boolean validateUpdateGroup() throws IOException {
    if (!opUpdateGroup) {
      return false;
    }

    // Group updates are restricted to the replica that is the leader.
    if (!replica.isLeader()) {
      return false;
    }

    return true;
  }

  /**
   * Perform an update group
   *
   * @return true if an action has been performed
   *
   * @throws IOException
   */
  public boolean performUpdateGroup() throws IOException {
    // Same 1200 success convention as performJoin; failures are logged and the page still
    // redirects.
    int sc = replica.updateGroup();
    if (sc == 1200) {
      if (logger.isInfoEnabled()) {
        logger.info("update group");
      }
    }
    else {
      logger.warn("Cannot update group. sc: " + sc);
    }

    sendRedirect(JSYNC_JSP);
    return true;
  }

  public boolean validateRemoveReplica() throws IOException {
    if (!opRemoveReplica) {
      return false;
    }

    if (Util.isEmpty(urid)) {
      return false;
    }

    // Removal requires both a non-empty urid and this replica being the leader.
    if (!replica.isLeader()) {
      return false;
    }

    return true;
  }

  /**
   * Remove a replica
   *
   * @return true if an action has been performed
   *
   * @throws IOException
   */
  public boolean performRemoveReplica() throws IOException {
    // Redirects whatever the removal outcome is; nothing from the call is checked here.
    replica.removeReplica(urid);
    sendRedirect(JSYNC_JSP);
    return true;
  }

  public boolean validateRefreshLog() throws IOException {
    if (!opRefreshLog) {
      return false;
    }

    return true;
  }

  public boolean performRefreshLog() throws IOException {
    // Returns false without redirecting, like processAction with no operation, so the page is
    // shown with the log tab selected.
    setOpenTab(LOG_TAB);
    return false;
  }

  public boolean validateRefreshStats() throws IOException {
    if (!opRefreshStats) {
      return false;
    }

    return true;
  }

  public boolean performRefreshStats() throws IOException {
    // Series are filled before the tab switch so the stats tab has data when the page renders in
    // the same request.
    computeStatDataMap();
    setOpenTab(STATS_TAB);
    return false;
  }

  /**
   * Aggregates the JSync log entries into daily time series and ratio series.
   */
  protected void computeStatDataMap() {
    // Occurrence counters keyed by attribute value. typeMap counts every entry, including types
    // other than in and out, while the action and urid maps count only in or out entries on their
    // own side.
    ObjectIntTreeMap typeMap         = new ObjectIntTreeMap();
    ObjectIntTreeMap strInActionMap  = new ObjectIntTreeMap();
    ObjectIntTreeMap strOutActionMap = new ObjectIntTreeMap();
    ObjectIntTreeMap uridInMap       = new ObjectIntTreeMap();
    ObjectIntTreeMap uridOutMap      = new ObjectIntTreeMap();

    // Per-day accumulators with index 0 for in and 1 for out. They are written to the series and
    // reset when an entry's day differs from the previous entry's day. Entries dated A, A, B flush
    // day A once when B appears, and the flush after the loop writes day B.
    Date    lastDate         = null;
    double[] syncStats       = new double[] { 0, 0 };
    double[] mergeStats      = new double[] { 0, 0 };
    double[] partialSyncStats      = new double[] { 0, 0 };
    double[] opStats      = new double[] { 0, 0 };
    double[]  conflictStats  = new double[] { 0, 0 };
    long[]  durationsStats = new long[] { 0, 0 };
    for (Element el : getLogList()) {
      // A missing or unparsable date becomes 0, the epoch.
      Date currentDate = new Date(Util.toLong(el.getAttributeValue("date"), 0));
      if (lastDate != null && !DateUtil.isSameDay(currentDate, lastDate)) {
        putInAllStatSeries(lastDate, durationsStats, syncStats, opStats, mergeStats, partialSyncStats, conflictStats);
        syncStats        = new double[] { 0, 0 };
        mergeStats       = new double[] { 0, 0 };
        partialSyncStats = new double[] { 0, 0 };
        opStats          = new double[] { 0, 0 };
        conflictStats    = new double[] { 0, 0 };
        durationsStats   = new long[] { 0, 0 };
      }

      String type = el.getAttributeValue("type");
      typeMap.inc(type);

      String  action    = el.getAttributeValue("action");
      String  urid      = el.getAttributeValue("urid");
      // Types other than "in" and "out" stay INTERNAL and are counted only in typeMap.
      int     syncType  = JSyncEvent.INTERNAL;
      int     inOrOutId = 0;
      if ("in".equals(type)) {
        syncType  = JSyncEvent.IN;
        inOrOutId = 0;
      }
      else if ("out".equals(type)) {
        syncType  = JSyncEvent.OUT;
        inOrOutId = 1;
      }

      if (syncType != JSyncEvent.INTERNAL) {
        if (syncType == JSyncEvent.IN) {
          strInActionMap.inc(action);
          uridInMap.inc(urid);
        }
        else {
          strOutActionMap.inc(action);
          uridOutMap.inc(urid);
        }

        // Only "update" actions add to the daily statistics; other actions are counted only in the
        // action and urid maps.
        if ("update".equals(action)) {
          syncStats[inOrOutId]       += 1;
          // Raw durations are summed here and divided by the sync count in putInAllStatSeries to
          // give a daily average.
          durationsStats[inOrOutId]  += Util.toLong(el.getAttributeValue("duration"), 0);
          opStats[inOrOutId]         += Util.toInt(el.getAttributeValue("nbOps"), 0);
          mergeStats[inOrOutId]      += Util.toBoolean(el.getAttributeValue("merge"), false) ? 1 : 0;
          partialSyncStats[inOrOutId]      += Util.toBoolean(el.getAttributeValue("partial"), false) ? 1 : 0;
          // The conflict total is the sum of the four counters; nbUU=2 and nbDD=1 with the others
          // missing give 3.
          int confs = Util.toInt(el.getAttributeValue("nbUU"), 0) +
                      Util.toInt(el.getAttributeValue("nbUD"), 0) +
                      Util.toInt(el.getAttributeValue("nbDU"), 0) +
                      Util.toInt(el.getAttributeValue("nbDD"), 0);
          conflictStats[inOrOutId]   += confs;
        }
      }
      lastDate = currentDate;
    }
    // Flushes the last day. For an empty log list lastDate is still null, and putInAllStatSeries
    // returns without adding points.
    putInAllStatSeries(lastDate, durationsStats, syncStats, opStats, mergeStats, partialSyncStats, conflictStats);

    // Copies each counter map into its ratio series, one entry per distinct key with its count.
    for(Object key: typeMap.keySet()) {
      typeRatioSeries.add((String)key, typeMap.getInt(key, 0));
    }
    for(Object key: strInActionMap.keySet()) {
      actionInRatioSeries.add((String)key, strInActionMap.getInt(key, 0));
    }
    for(Object key: strOutActionMap.keySet()) {
      actionOutRatioSeries.add((String)key, strOutActionMap.getInt(key, 0));
    }
    for(Object key: uridInMap.keySet()) {
      uridInRatioSeries.add((String)key, uridInMap.getInt(key, 0));
    }
    for(Object key: uridOutMap.keySet()) {
      uridOutRatioSeries.add((String)key, uridOutMap.getInt(key, 0));
    }
  }

  private void putInAllStatSeries(Date lastDate, long[] durationsStats, double[] syncStats, double[] opStats, double[] mergeStats, double[] partialSyncStats,
                                  double[] conflictStats) {

    // Guards the empty-list case of the final flush in computeStatDataMap.
    if(lastDate == null) {
      return;
    }
    // The point's timestamp is the start of lastDate's day in userLocale, converted by
    // AnalyticsManager.getUtcTime, so every entry of one day maps to the same point.
    Date startDate = AnalyticsManager.getUtcTime(DateUtil.getDayStartDate(lastDate, userLocale), userLocale).getTime();

    // i = 0 writes the In series and i = 1 the Out series of each pair.
    for (int i = 0; i < 2; i++) {
      // The sums come from parsed counts and flags, so these checks pass unless a parsed attribute
      // was negative.
      if (syncStats[i] >= 0) {
        putInStatSeries(syncSeries, i, startDate, syncStats[i]);
      }
      if (mergeStats[i] >= 0) {
        putInStatSeries(mergeSeries, i, startDate, mergeStats[i]);
      }
      if (partialSyncStats[i] >= 0) {
        putInStatSeries(partialSyncSeries, i, startDate, partialSyncStats[i]);
      }
      if (opStats[i] >= 0) {
        putInStatSeries(opSeries, i, startDate, opStats[i]);
      }
      if (conflictStats[i] >= 0) {
        putInStatSeries(conflictSeries, i, startDate, conflictStats[i]);
      }
      if (syncStats[i] > 0) {
        // Average duration per sync for the day: 3 syncs with durations summing to 900 give 300. A
        // day with no syncs gets a 0 point.
        double lastDuration = durationsStats[i] / syncStats[i];
        putInStatSeries(durationSeries, i, startDate, lastDuration);
      }
      else if (syncStats[i] == 0) {
        putInStatSeries(durationSeries, i, startDate, 0);
      }
    }
  }

  private void putInStatSeries(TimeChartSeries series[], int index, Date currDate, double value) {
    // index selects In (0) or Out (1) within the pair array.
    series[index].add(currDate, value);
  }

  public JSyncReplica getReplica() {
    return replica;
  }

  public String getLeaderUrl() {
    return leaderUrl;
  }

  public void setOpenTab(int openTab) {
    this.openTab = openTab;
  }

  public int getOpenTab() {
    return openTab;
  }

  public String getReplicaStatus() {
    return replica.getStatus();
  }

  public List<Element> getLogList() {
    List<Element> logs = new ArrayList<>();
    // Without the jsynclog data directory the result is an empty list and no files are read.
    if (!new File(channel.getDataPath("jsynclog")).exists()) {
      return logs;
    }
    // Lower bound is duration hours back; it is used both to choose files and to filter individual
    // entries.
    Date old          = new Date(System.currentTimeMillis() - duration * 3600 * 1000);
    // Upper bound for file selection is one hour ahead of now.
    Date now          = new Date(System.currentTimeMillis() + 3600 * 1000);
    List files = replica.getLogger().getLogFileList(old, now);

    try {
      for (Iterator it = files.iterator(); it.hasNext();) {
        File           file   = (File) it.next();
        FileInputStream     fis    = new FileInputStream(file);
        try {
        BufferedInputStream bis    = new BufferedInputStream(fis, 4096);
        // Each file is wrapped in a jsynclog start and end tag so that its top-level elements
        // parse as children of a single root.
        ByteArrayInputStream  prolog = new ByteArrayInputStream(Util.getBytesUtf8("<jsynclog>"));
        ByteArrayInputStream  epilog = new ByteArrayInputStream(Util.getBytesUtf8("</jsynclog>"));
        MultiInputStream mfIS   = new MultiInputStream(new InputStream[] { prolog, bis, epilog });
        SAXBuilder     builder = new SAXBuilder(SAXParser.class.getName());
        Document       doc     = builder.build(mfIS);

        Element root  = doc.getRootElement();
        List    items = root.getChildren();
        for (Iterator itItem = items.iterator(); itItem.hasNext();) {
          Element item = (Element) itItem.next();
          Date date = new Date(Util.toLong(item.getAttributeValue("date"), 0));
          // The files returned can hold entries older than the window, so each entry is checked
          // against old by its own date.
          if (date.after(old)) {
            logs.add(item);
          }
        }
        }
        finally {
          // Only the file stream is closed; the buffered and combined streams read from it and
          // hold no other resource.
          fis.close();
        }
      }
    }
    catch (IOException e) {
      logger.warn("An exception occured while retrieving JSync log list", e);
    }
    catch (JDOMException e) {
      logger.warn("An exception occured while retrieving JSync log list", e);
    }

    // Returns the entries in the reverse of the order in which files and items were read.
    Collections.reverse(logs);

    return logs;
  }

  public void exportCSVJSyncLog(String pLang, Writer writer) {

    // A null writer produces no output.
    if (writer == null) {
      return;
    }

    PrintWriter out = new PrintWriter(writer);

    // Header row of 18 semicolon-separated columns; the first six labels are localized for pLang
    // and the rest are fixed attribute names. Every line, including this one, ends with a
    // semicolon.
    out.print(JcmsUtil.convertToCSV(pLang, JcmsUtil.glp(pLang, "ui.com.lbl.date")));
    out.print(";");
    out.print(JcmsUtil.convertToCSV(pLang, JcmsUtil.glp(pLang, "ui.com.lbl.urid")));
    out.print(";");
    out.print(JcmsUtil.convertToCSV(pLang, JcmsUtil.glp(pLang, "ui.com.lbl.type")));
    out.print(";");
    out.print(JcmsUtil.convertToCSV(pLang, JcmsUtil.glp(pLang, "ui.adm.jsync.log.action")));
    out.print(";");
    out.print(JcmsUtil.convertToCSV(pLang, JcmsUtil.glp(pLang, "ui.com.lbl.status")));
    out.print(";");
    out.print(JcmsUtil.convertToCSV(pLang, JcmsUtil.glp(pLang, "ui.work.report.lbl.duration")));
    out.print(";");
    out.print("nbOps");
    out.print(";");
    out.print("nbFiles");
    out.print(";");
    out.print("merge");
    out.print(";");
    out.print("partial");
    out.print(";");
    out.print("nbConflicts");
    out.print(";");
    out.print("nbUU");
    out.print(";");
    out.print("nbUD");
    out.print(";");
    out.print("nbDU");
    out.print(";");
    out.print("nbDD");
    out.print(";");
    out.print("Error");
    out.println(";");

    List logsList = getLogList();
    for (Iterator iter = logsList.iterator(); iter.hasNext();) {
      Element e = (Element) iter.next();
      // The raw sc attribute, defaulting to 0, is normalized by JSyncUtil.cleanStatusCode. The
      // result is written in the status column and compared with 1200 for the Error column.
      int scCode = JSyncUtil.cleanStatusCode(Util.toInt(e.getAttributeValue("sc"), 0));
      int nbUU = Util.toInt(e.getAttributeValue("nbUU"), 0);
      int nbUD = Util.toInt(e.getAttributeValue("nbUD"), 0);
      int nbDU = Util.toInt(e.getAttributeValue("nbDU"), 0);
      int nbDD = Util.toInt(e.getAttributeValue("nbDD"), 0);

      // Row columns follow the header order. Missing numeric attributes are written as 0 and
      // missing flags as false.
      out.print(JcmsUtil.convertToCSV(pLang, new Date(Util.toLong(e.getAttributeValue("date"), 0))));
      out.print(";");
      out.print(JcmsUtil.convertToCSV(pLang, e.getAttributeValue("urid")));
      out.print(";");
      out.print(JcmsUtil.convertToCSV(pLang, e.getAttributeValue("type")));
      out.print(";");
      out.print(JcmsUtil.convertToCSV(pLang, e.getAttributeValue("action")));
      out.print(";");
      out.print(JcmsUtil.convertToCSV(pLang, String.valueOf(scCode)));
      out.print(";");
      out.print(JcmsUtil.convertToCSV(pLang, String.valueOf(Util.toLong(e.getAttributeValue("duration"), 0))));
      out.print(";");
      out.print(JcmsUtil.convertToCSV(pLang, String.valueOf(Util.toInt(e.getAttributeValue("nbOps"), 0))));
      out.print(";");
      out.print(JcmsUtil.convertToCSV(pLang, String.valueOf(Util.toInt(e.getAttributeValue("nbFiles"), 0))));
      out.print(";");
      out.print(JcmsUtil.convertToCSV(pLang, Util.toBoolean(e.getAttributeValue("merge"), false)));
      out.print(";");
      out.print(JcmsUtil.convertToCSV(pLang, Util.toBoolean(e.getAttributeValue("partial"), false)));
      out.print(";");
      // nbConflicts is the sum of the four counters written in the next columns.
      out.print(JcmsUtil.convertToCSV(pLang, String.valueOf(nbUU + nbUD + nbDU + nbDD)));
      out.print(";");
      out.print(JcmsUtil.convertToCSV(pLang, String.valueOf(nbUU)));
      out.print(";");
      out.print(JcmsUtil.convertToCSV(pLang, String.valueOf(nbUD)));
      out.print(";");
      out.print(JcmsUtil.convertToCSV(pLang, String.valueOf(nbDU)));
      out.print(";");
      out.print(JcmsUtil.convertToCSV(pLang, String.valueOf(nbDD)));
      out.print(";");
      // Error is true for any cleaned status code other than 1200.
      out.print(JcmsUtil.convertToCSV(pLang, scCode != 1200));
      out.println(";");
    }
  }

  /**
   * The parameter value is ignored; any call sets op and this operation's flag. The same holds for
   * the other setOp* setters.
   */
  public void setOpJoin(String s) {
    op = true;
    opJoin = true;
  }

  public void setOpSuggestJoin(String s) {
    op = true;
    opSuggestJoin = true;
  }

  public void setOpGlobalSuggestJoin(String s) {
    op = true;
    opGlobalSuggestJoin = true;
  }

  public void setOpDisjoin(String s) {
    op = true;
    opDisjoin = true;
  }

  public void setOpUpdateLeader(String s) {
    op = true;
    opUpdateLeader = true;
  }

  public void setOpUpdateGroup(String s) {
    op = true;
    opUpdateGroup = true;
  }

  public void setOpRemoveReplica(String s) {
    op = true;
    opRemoveReplica = true;
  }

  public void setOpRefreshLog(String s) {
    op = true;
    opRefreshLog = true;
  }

  public void setOpRefreshStats(String s) {
    op = true;
    opRefreshStats = true;
  }

  public void setUrid(String urid) {
    this.urid = urid;
  }

  /**
   * Hours of log history read by getLogList, which both computeStatDataMap and exportCSVJSyncLog
   * use.
   */
  public void setDuration(long duration) {
    this.duration = duration;
  }

  public long getDuration() {
    return duration;
  }

  public TimeChartSeries getSyncInSeries() {
    return syncInSeries;
  }

  /**
   * Replaces only this field; syncSeries still holds the earlier object, and the statistics are
   * written through that array.
   */
  public void setSyncInSeries(TimeChartSeries syncInSeries) {
    this.syncInSeries = syncInSeries;
  }

  public TimeChartSeries getSyncOutSeries() {
    return syncOutSeries;
  }

  public void setSyncOutSeries(TimeChartSeries syncOutSeries) {
    this.syncOutSeries = syncOutSeries;
  }

  public TimeChartSeries getMergeInSeries() {
    return mergeInSeries;
  }

  public void setMergeInSeries(TimeChartSeries mergeInSeries) {
    this.mergeInSeries = mergeInSeries;
  }

  public TimeChartSeries getMergeOutSeries() {
    return mergeOutSeries;
  }

  public void setMergeOutSeries(TimeChartSeries mergeOutSeries) {
    this.mergeOutSeries = mergeOutSeries;
  }

  public TimeChartSeries getPartialSyncInSeries() {
    return partialSyncInSeries;
  }

  public void setPartialSyncInSeries(TimeChartSeries partialSyncInSeries) {
    this.partialSyncInSeries = partialSyncInSeries;
  }

  public TimeChartSeries getPartialSyncOutSeries() {
    return partialSyncOutSeries;
  }

  public void setPartialSyncOutSeries(TimeChartSeries partialSyncOutSeries) {
    this.partialSyncOutSeries = partialSyncOutSeries;
  }

  public TimeChartSeries getOpInSeries() {
    return opInSeries;
  }

  public void setOpInSeries(TimeChartSeries opInSeries) {
    this.opInSeries = opInSeries;
  }

  public TimeChartSeries getOpOutSeries() {
    return opOutSeries;
  }

  public void setOpOutSeries(TimeChartSeries opOutSeries) {
    this.opOutSeries = opOutSeries;
  }

  public TimeChartSeries getConflictInSeries() {
    return conflictInSeries;
  }

  public void setConflictInSeries(TimeChartSeries conflictInSeries) {
    this.conflictInSeries = conflictInSeries;
  }

  public TimeChartSeries getConflictOutSeries() {
    return conflictOutSeries;
  }

  public void setConflictOutSeries(TimeChartSeries conflictOutSeries) {
    this.conflictOutSeries = conflictOutSeries;
  }

  public TimeChartSeries getDurationInSeries() {
    return durationInSeries;
  }

  public void setDurationInSeries(TimeChartSeries durationInSeries) {
    this.durationInSeries = durationInSeries;
  }

  public TimeChartSeries getDurationOutSeries() {
    return durationOutSeries;
  }

  public void setDurationOutSeries(TimeChartSeries durationOutSeries) {
    this.durationOutSeries = durationOutSeries;
  }

  public TimeChartSeries[] getSyncSeries() {
    return syncSeries;
  }

  /**
   * Replacing the array does not update syncInSeries or syncOutSeries, so their getters may return
   * series the statistics no longer fill.
   */
  public void setSyncSeries(TimeChartSeries[] syncSeries) {
    this.syncSeries = syncSeries;
  }

  public TimeChartSeries[] getMergeSeries() {
    return mergeSeries;
  }

  public void setMergeSeries(TimeChartSeries[] mergeSeries) {
    this.mergeSeries = mergeSeries;
  }

  public TimeChartSeries[] getPartialSyncSeries() {
    return partialSyncSeries;
  }

  public void setPartialSyncSeries(TimeChartSeries[] partialSyncSeries) {
    this.partialSyncSeries = partialSyncSeries;
  }

  public TimeChartSeries[] getOpSeries() {
    return opSeries;
  }

  public void setOpSeries(TimeChartSeries[] opSeries) {
    this.opSeries = opSeries;
  }

  public TimeChartSeries[] getConflictSeries() {
    return conflictSeries;
  }

  public void setConflictSeries(TimeChartSeries[] conflictSeries) {
    this.conflictSeries = conflictSeries;
  }

  public TimeChartSeries[] getDurationSeries() {
    return durationSeries;
  }

  public void setDurationSeries(TimeChartSeries[] durationSeries) {
    this.durationSeries = durationSeries;
  }

  public RatioSeries getTypeRatioSeries() {
    return typeRatioSeries;
  }

  public void setTypeRatioSeries(RatioSeries typeRatioSeries) {
    this.typeRatioSeries = typeRatioSeries;
  }

  public RatioSeries getActionInRatioSeries() {
    return actionInRatioSeries;
  }

  public void setActionInRatioSeries(RatioSeries actionInRatioSeries) {
    this.actionInRatioSeries = actionInRatioSeries;
  }

  public RatioSeries getActionOutRatioSeries() {
    return actionOutRatioSeries;
  }

  public void setActionOutRatioSeries(RatioSeries actionOutRatioSeries) {
    this.actionOutRatioSeries = actionOutRatioSeries;
  }

  public RatioSeries[] getActionRatioSeries() {
    return actionRatioSeries;
  }

  public void setActionRatioSeries(RatioSeries[] actionRatioSeries) {
    this.actionRatioSeries = actionRatioSeries;
  }

  public RatioSeries getUridInRatioSeries() {
    return uridInRatioSeries;
  }

  public void setUridInRatioSeries(RatioSeries uridInRatioSeries) {
    this.uridInRatioSeries = uridInRatioSeries;
  }

  public RatioSeries getUridOutRatioSeries() {
    return uridOutRatioSeries;
  }

  public void setUridOutRatioSeries(RatioSeries uridOutRatioSeries) {
    this.uridOutRatioSeries = uridOutRatioSeries;
  }

  public RatioSeries[] getUridRatioSeries() {
    return uridRatioSeries;
  }

  public void setUridRatioSeries(RatioSeries[] uridRatioSeries) {
    this.uridRatioSeries = uridRatioSeries;
  }
}
