package com.daldator.jcms.stat;

import com.daldator.io.IOUtil;
import com.daldator.io.MonitoredInputStream;
import com.daldator.io.MultiInputStream;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.policy.StatPolicyManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.ReadWriteAccessController;
import com.daldator.util.ReverseComparator;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * The StatManager is a singleton manager used to support all the Statreport
 * feature. It's role is to handle and manage the whole lifecycle
 */
public class StatManager implements JcmsConstants, JPropertiesListener {
    
  public static final String REVISION = "$Revision: 52696 $";

  private static final Logger logger = Logger.getLogger(StatManager.class);

  /** Name pattern of the daldator stats file */
  public final static String STAT_FILE_PATTERN = "'daldatorStats_'yyyy_MM_dd'.xml'";

  /** Name pattern of a stat report file */
  public final static String STAT_REPORT_PATTERN = "yyyy_MM_dd_HH";

  /**
   * Session timeout (Time to add to the request time to start a new session in
   * milliseconds)
   */
  public static long SESSION_TIMEOUT;

  /**
   * Requed timeout (Time to add to the response time to get the real current
   * time in milliseconds)
   */
  public static long REQUEST_TIMEOUT;

  /**
   * Longest duration for a request to be served before a warning is logged
   */
  public static long MAX_REQUEST_DURATION;

  /**
   * Used for the alarmEntry of the common AlarmManager. Necessary to remove the
   * entry if needed
   */
  private AlarmEntry alarmEntry = null;

  /** Cronstring to schedule the cleaning */
  private String schedule;

  /**
   * The number of days to keep the exported files before cleaning
   */
  private int retentionPeriod = 0;
  
  /**
   * Array of compiled patterns of the stat entries to ignore
   */
  protected static Pattern[][] STAT_IGNORE_PATTERN = null;

  /**
   * {@link ReadWriteAccessController} of the stat files
   */
  public static final ReadWriteAccessController statrwac = new ReadWriteAccessController();

  private static int currDay = -1;

  private static BufferedWriter currWriter = null;

  static {
    Channel channel = Channel.getChannel();
    if (channel != null) {
      SESSION_TIMEOUT = channel.getLongProperty("statreporter.filter.sessiontimeout", 30 * 60 * 1000);
      REQUEST_TIMEOUT = channel.getLongProperty("statreporter.filter.requesttimeout", 30 * 1000);
      MAX_REQUEST_DURATION = channel.getLongProperty("statreporter.max-request-duration", 10 * 60 * 1000);
    } else {
      SESSION_TIMEOUT = 30 * 60 * 1000;
      REQUEST_TIMEOUT = 30 * 1000;
      // Without a channel there is no duration limit, so checkRequestDuration never warns.
      MAX_REQUEST_DURATION = Long.MAX_VALUE;
    }
  }

  /**
   * This is declared after the static block and the static fields, so the timeouts, writer and day
   * are already set when the constructor runs.
   */
  private static StatManager SINGLETON = new StatManager();

  /**
   * Return the StatManager singleton.
   * 
   * @return StatManager
   */
  public static StatManager getInstance() {
    return SINGLETON;
  }

  /**
   * Instantiate the unique StatManager instance.
   */
  private StatManager() {
    
    
    init();
  }
  
  /**
   * Init the StatManager: create the raw export directory, load the properties
   * and schedule the cleaning alarm
   */
  public void init() {
    (new File(Channel.getChannel().getJcmsWorkPath(StatExporter.RAW_EXPORT_DIR))).mkdirs();
    initProperties();
    scheduleAlarm();
  }
  

  /** Init properties from {@link Channel#getProperty(String)} */
  private void initProperties() {
    Channel channel = Channel.getChannel();
    schedule = channel.getProperty("exportRawData.clean-schedule");
    // A missing or non-numeric retention period throws NumberFormatException. When this happens
    // inside the constructor, creating the singleton fails.
    retentionPeriod = Integer.parseInt(channel.getProperty("exportRawData.retention-period"));
    channel.addPropertiesListener(this);
  }

  /**
   * Schedule an alarm using a {@link CleaningAlarmListener}. Before re-scheduling an
   * alarm, if an alarm was already scheduled, this later is removed.
   */
  public void scheduleAlarm() {
    try {
      AlarmManager alarmManager = Channel.getChannel().getCommonAlarmManager();
      // Remove the old scheduled alarm
      if (alarmEntry != null) {
        // The previous entry is removed first so a change of schedule or retention leaves only one
        // cleaning alarm.
        alarmManager.removeAlarm(alarmEntry);
      }
      try {
        // AlarmEntry throws PastDateException when the next time computed from the schedule is
        // already past. One retry after two seconds handles a schedule falling on the current
        // instant.
        alarmEntry = new AlarmEntry(schedule, new CleaningAlarmListener(retentionPeriod));
      } catch (PastDateException e) {
        logger.info(e.getLocalizedMessage());
        logger.info("trying to sleep 2 second and re-register this alarm ...");
        try {
          Thread.sleep(2000L);
        } catch (InterruptedException e1) {
          // nothing to do
        }
        // If the retry also fails, the outer catch logs it and no cleaning alarm is registered.
        // The previous one has already been removed.
        alarmEntry = new AlarmEntry(schedule, new CleaningAlarmListener(retentionPeriod));
      }   
      alarmManager.addAlarm(alarmEntry);
    } catch (PastDateException e) {
      logger.error(e.getLocalizedMessage(), e);
    } catch (ParseException e) {
      logger.error(e.getLocalizedMessage(), e);
    }
  }

  public void propertiesChange(JProperties jProperties) {
    // Reload properties   
    initProperties();
    // Re-schedule the alarm
    scheduleAlarm();   
  }

  /**
   * Logs a message if the request duration exceed the
   * {@link #MAX_REQUEST_DURATION}
   * 
   * @param request
   * @param startDate
   * @see #MAX_REQUEST_DURATION
   */
  public static void checkRequestDuration(HttpServletRequest request, long startDate) {
    long endDate = System.currentTimeMillis();
    // The warning fires only when the duration is strictly greater than the limit.
    if (endDate - startDate > MAX_REQUEST_DURATION) {
      logger.warn("Request duration (" + (endDate - startDate) + "ms) exceed " + MAX_REQUEST_DURATION + "ms for URL: " + ServletUtil.getUrl(request));
    }
  }

  /**
   * Append a stat entry to the stat file if stats are enabled and the
   * "DALDATOR_STATTHISPAGE" request attribute is set to true
   * 
   * This method uses the current system time as the request end time.
   * @param request The request to record as a stat entry
   * @param startDate The start Date of the Request (Time of the Beginning)
   * @throws IOException If a problem occurs while writing into the stat file
   * @see #appendStatEntry(HttpServletRequest, long, long)
   */
  public static void appendStatEntry(HttpServletRequest request, long startDate) throws IOException {
    appendStatEntry(request, startDate, System.currentTimeMillis());
  }

  /**
   * Append a stat entry to the stat file if stats are enabled and the
   * "DALDATOR_STATTHISPAGE" request attribute is set to true
   * 
   * @param request The request to record as a stat entry
   * @param startDate The start Date of the Request (Time of the Beginning)
   * @param endDate The end Date of the Request (Time of the Ending)
   * @throws IOException If a problem occurs while writing into the stat file
   */
  public static void appendStatEntry(HttpServletRequest request, long startDate, long endDate) throws IOException {
    // The attribute is read before the enabled check, but an entry is written only when
    // statreporter.enabled is true and this attribute is true.
    boolean toStat = Util.toBoolean(request.getAttribute("DALDATOR_STATTHISPAGE"), false);

    if (logger.isTraceEnabled()) {
      logger.trace("appendStatEntry(): " + ServletUtil.getUrl(request));
    }

    if (!canStat()) {
      return;
    }

    // DALDATOR_STATTHISPAGE attribute
    if (!toStat) {
      return;
    }

    // Write access
    statrwac.getWriteAccess();
    try {
      checkStatFile(startDate);
      String statEntry = getStatEntry(request, startDate, endDate);
      if (statEntry != null) {
        currWriter.write(statEntry);
        // Each entry is flushed right away so the file always ends with complete lines for
        // getStatStream readers.
        currWriter.flush();
      }
    } catch (IOException e) {
      // IOExceptions are logged and not rethrown, including a failed host lookup in getStatEntry.
      // The entry is dropped and the request goes on.
      logger.warn("An exception occured while writing access in stat file: ", e);
    } finally {
      statrwac.releaseWriteAccess();
    }
  }

  private static String getStatEntry(HttpServletRequest request, long startDate, long endDate) throws IOException {
    Channel channel = Channel.getChannel();
    String method = Util.getString(request.getMethod(), "");
    // Only GET requests are recorded; any other method yields no entry.
    if (!"GET".equals(method.toUpperCase())) {
      return null;
    }
    JcmsJspContext jcmsJspContext = (JcmsJspContext) request.getAttribute("jcmsContext");

    // Data
    Data data = HttpUtil.getDataParameter(request, "id");
    String userLang = (String) request.getAttribute("userLang");
    Member loggedMember = (Member) request.getAttribute("loggedMember");
    Group[] memberGroups = loggedMember == null ? null : loggedMember.getGroups();
   
    Set readCategorySet = loggedMember == null ? null : loggedMember.getReadCategorySet();
    Publication pub = (Publication) request.getAttribute("publication");
    Workspace workspace = pub == null ? null : pub.getWorkspace();
    if (data == null) {
      // The "id" request parameter takes priority. The publication request attribute is used only
      // when no data is found from it.
      data = pub;
    }
    PortalElement portal = null;
    Category category = null;
    Category portalCategory = null;
    Category[] currentCategory = null;
    if (jcmsJspContext != null) {
      portal = (PortalElement) jcmsJspContext.getPortal();
      category = jcmsJspContext.getCurrentCategory();
      portalCategory = jcmsJspContext.getPortalCategory();
      // Values from the JSP context replace the publication and workspace found above. The data
      // chosen earlier is kept as it is.
      pub = jcmsJspContext.getPublication();
      workspace = jcmsJspContext.getWorkspace();
      currentCategory = jcmsJspContext.getCtxCategories();
    }

    Category[] audiencementArray = readCategorySet == null ? null : (Category[]) readCategorySet.toArray(new Category[0]);
    
    // Client
    String remoteAddr = request.getRemoteAddr();
    String xForwardedFor = Util.getString(request.getHeader("X-Forwarded-For"), "");
    // A "X-Forwarded-For" request attribute overrides the header of the same name.
    xForwardedFor = Util.getString(request.getAttribute("X-Forwarded-For"), xForwardedFor);
    if (canResolveHost()) {
      remoteAddr = InetAddress.getByName(remoteAddr).getHostName();
      if (Util.notEmpty(xForwardedFor)) {
        // Each comma-separated address of the header is resolved as a host name.
        String[] forwardedHosts = Util.split(xForwardedFor, ",");
        for (int i = 0; i < forwardedHosts.length; i++) {
          if (Util.notEmpty(forwardedHosts[i].trim())) {
            forwardedHosts[i] = InetAddress.getByName(forwardedHosts[i].trim()).getHostName();
          }
        }
        xForwardedFor = Util.join(forwardedHosts, ", ");
      }
    }

    // HttpSession
    long sessionStartDate = startDate;
    String referer = Util.getString(request.getHeader("REFERER"), "");
    String scheme = Util.getString(request.getScheme(), "");
    String serverName = Util.getString(request.getServerName(), "");
    int port = request.getServerPort();
    String uri = Util.getString(request.getRequestURI(), "");
    String queryString = Util.getString(ServletUtil.getQueryString(request, false), "");
    // getSession(true) means recording a stat creates a session when the request has none.
    String sessionId = Util.getString(request.getSession(true).getId(), "");
    String suffixLocale = "";
    Locale locale = request.getLocale();
    if (locale != null) {
      suffixLocale = "_" + (Util.notEmpty(locale.getCountry()) ? locale.getCountry() : I18nUtil.getLanguageKey(locale));
    }
    // The suffix is the locale country, or the language key when there is no country.
    userLang += suffixLocale;

    // HttpRequest
    String userAgent = Util.getString(request.getHeader("USER-AGENT"), "");
    String zone = Util.getString(request.getAttribute("zone"), "");
    String memo = Util.getString(request.getAttribute("memo"), "");
    String title = Util.getString(request.getAttribute("title"), JcmsUtil.glpd("ui.statreport.lbl.notitle"));

    // Custom stat parameters, if any
    Map sessionStats = (Map) request.getAttribute("custom");

    // Truncate the Fields if necessary
    String[] referers = referer.split("&");
    String[] parts = queryString.split("&");
    // The loop starts at 1, so the first piece of the referer, the URL up to its first "&", is
    // kept whole. Each following parameter is cut to 60 characters.
    for (int i = 1; i < referers.length; i++) {
      referers[i] = Util.truncate(referers[i], 60, "");
    }
    // Every query-string parameter, including the first, is cut to 60 characters.
    for (int index = 0; index < parts.length; index++) {
      parts[index] = Util.truncate(parts[index], 60, "");
    }
    referer = Util.join(referers, "&");
    queryString = Util.join(parts, "&");

    // Write Entry
    StringBuffer entry = new StringBuffer(1024);
    entry.append("<").append("stat");

    if (Util.notEmpty(remoteAddr)) {
      entry.append(" ").append("ip").append("=\"").append(XmlUtil.normalize(remoteAddr)).append("\"");
    }
    entry.append(" ").append("startDate").append("=\"").append(sessionStartDate).append("\"");
    entry.append(" ").append("endDate").append("=\"").append(endDate).append("\"");
    entry.append(" ").append("port").append("=\"").append(port).append("\"");
    entry.append(" ").append("urid").append("=\"").append((channel.getUrid())).append("\"");
    if (Util.notEmpty(method)) {
      entry.append(" ").append("method").append("=\"").append(XmlUtil.normalize(method)).append("\"");
    }
    if (Util.notEmpty(referer)) {
      entry.append(" ").append("referer").append("=\"").append(XmlUtil.normalize(referer)).append("\"");
    }
    if (Util.notEmpty(scheme)) {
      entry.append(" ").append("scheme").append("=\"").append(XmlUtil.normalize(scheme)).append("\"");
    }
    if (Util.notEmpty(serverName)) {
      entry.append(" ").append("serverName").append("=\"").append(XmlUtil.normalize(serverName)).append("\"");
    }
    if (Util.notEmpty(uri)) {
      entry.append(" ").append("uri").append("=\"").append(XmlUtil.normalize(uri)).append("\"");
    }
    if (Util.notEmpty(queryString)) {
      entry.append(" ").append("qs").append("=\"").append(XmlUtil.normalize(queryString)).append("\"");
    }
    if (Util.notEmpty(sessionId)) {
      entry.append(" ").append("sessionId").append("=\"").append(XmlUtil.normalize(sessionId)).append("\"");
    }
    if (Util.notEmpty(userLang)) {
      entry.append(" ").append("locale").append("=\"").append(XmlUtil.normalize(userLang)).append("\"");
    }

    if (Util.notEmpty(userAgent)) {
      entry.append(" ").append("userAgent").append("=\"").append(XmlUtil.normalize(userAgent)).append("\"");
    }
    if (data != null) {
      entry.append(" ").append("id").append("=\"").append(XmlUtil.normalize(dataToString(data))).append("\"");
    }
    if (data != null) {
      entry.append(" ").append("type").append("=\"").append(XmlUtil.normalize(data.getClass().getName())).append("\"");
    }

    if (pub != null) {
      entry.append(" ").append("pub").append("=\"").append(XmlUtil.normalize(dataToString(pub))).append("\"");
    }
    
    if (loggedMember != null) {
      entry.append(" ").append("mid").append("=\"").append(XmlUtil.normalize(dataToString(loggedMember))).append("\"");
    }
    
    if (workspace != null) {
      entry.append(" ").append("workspace").append("=\"").append(XmlUtil.normalize(dataToString(workspace))).append("\"");
    }
    if (Util.notEmpty(memberGroups)) {
      entry.append(" ").append("gids").append("=\"").append(XmlUtil.normalize(dataToString(memberGroups))).append("\"");
    }
    if (category != null) {
      entry.append(" ").append("ccat").append("=\"").append(XmlUtil.normalize(dataToString(category))).append("\"");
    }
    if (portalCategory != null) {
      entry.append(" ").append("pcat").append("=\"").append(XmlUtil.normalize(dataToString(portalCategory))).append("\"");
    }
    if (Util.notEmpty(audiencementArray)) {
      entry.append(" ").append("audiencement").append("=\"").append(XmlUtil.normalize(dataToString(audiencementArray))).append("\"");
    }
    if (Util.notEmpty(currentCategory)) {
      entry.append(" ").append("ctxtcat").append("=\"").append(XmlUtil.normalize(dataToString(currentCategory))).append("\"");
    }
    if (portal != null) {
      entry.append(" ").append("portal").append("=\"").append(XmlUtil.normalize(dataToString(portal))).append("\"");
    }
    
    if (Util.notEmpty(zone)) {
      entry.append(" ").append("zone").append("=\"").append(XmlUtil.normalize(zone)).append("\"");
    }
    if (Util.notEmpty(memo)) {
      entry.append(" ").append("memo").append("=\"").append(XmlUtil.normalize(memo)).append("\"");
    }
    if (Util.notEmpty(title)) {
      entry.append(" ").append("name").append("=\"").append(XmlUtil.normalize(title)).append("\"");
    }
    if (Util.notEmpty(xForwardedFor)) {
      entry.append(" ").append("X-Forwarded-For").append("=\"").append(XmlUtil.normalize(xForwardedFor)).append("\"");
    }
    if (Util.notEmpty(sessionStats)) {
      Iterator entrySetIt = sessionStats.entrySet().iterator();
      while (entrySetIt.hasNext()) {
        Map.Entry entry2 = (Map.Entry) entrySetIt.next();
        if (Util.notEmpty(entry2.getValue())) {
          // Each custom map key becomes an XML attribute name. Entries with an empty value are
          // left out, and values must be Strings.
          entry.append(" ").append(XmlUtil.normalize((String) entry2.getKey())).append("=\"").append(XmlUtil.normalize((String) entry2.getValue())).append("\"");
        }
      }
    }

    entry.append("/>\n");
    return entry.toString();
  }

  /**
   * If null return the empty string otherwise, return data.getId();
   */
  protected static String dataToString(Data data) {
    if (data == null) {
      return "";
    } else {
      return data.getId();
    }
  }

  /**
   * If null return the empty string otherwise, return data.getId() separated by
   * "|"
   */
  protected static String dataToString(Data[] datas) {
    if (datas == null) {
      return "";
    }
    StringBuffer buffer = new StringBuffer();
    int i = 0;
    // Null elements are skipped and "|" is only put between written ids. For example, {a, null, b}
    // gives "a|b".
    for (int j = 0; j < datas.length; j++) {
      if (datas[j] == null) {
        continue;
      }
      if (i > 0) {
        buffer.append("|");
      }
      buffer.append(datas[j].getId());
      i++;
    }
    return buffer.toString();
  }

  /**
   * Return the STAT_IGNORE_PATTERN, compiling it on the first call
   */
  public static Pattern[][] getIgnorePattern(Channel channel) {
    synchronized (StatManager.class) {
      // The patterns are compiled once and then cached for the life of the class. Later changes to
      // the statreporter.regexp.* properties have no effect while STAT_IGNORE_PATTERN is non-null.
      if (null == STAT_IGNORE_PATTERN) {
        PatternCompiler compiler = new Perl5Compiler();
        // Row i holds the patterns for StatEntry.STAT_FIELDS[i]. A field with no property keeps a
        // null row.
        STAT_IGNORE_PATTERN = new Pattern[StatEntry.STAT_FIELDS.length][];

        for (int i = 0; i < StatEntry.STAT_FIELDS.length; i++) {
          String expression = channel.getProperty("statreporter.regexp." + StatEntry.STAT_FIELDS[i]);
          if (Util.isEmpty(expression)) {
            continue;
          }
          // The first character of the property value is the separator for the rest. For example,
          // a value starting with "|" is split on "|". Empty pieces are skipped and leave a null
          // slot in the array.
          String[] expressions = Util.split(expression, "" + expression.charAt(0));
          STAT_IGNORE_PATTERN[i] = new Pattern[expressions.length];
          for (int j = 0; j < expressions.length; j++) {
            if (Util.isEmpty(expressions[j])) {
              continue;
            }
            try {
              STAT_IGNORE_PATTERN[i][j] = compiler.compile(expressions[j], Perl5Compiler.CASE_INSENSITIVE_MASK);
            } catch (Exception e) {
              logger.warn("An exception occured while compiling ignore pattern", e);
            }
          }
        }
      }
    }
    return STAT_IGNORE_PATTERN;
  }

  /**
   * Return true if the provided statEntry match at least one pattern of the
   * ignore pattern array
   */
  public static boolean matchPattern(StatEntry statEntry) {
    // matchPattern caches the result on the entry: 0 means not computed yet, 1 means matched, 2
    // means no match. Setting 2 before the scan means a later call returns false at once without
    // running the patterns again.
    if (statEntry.matchPattern != 0) {
      return statEntry.matchPattern == 1;
    }
    statEntry.matchPattern = 2;

    // Get the current pattern array
    Channel channel = Channel.getChannel();
    Pattern[][] patterns = getIgnorePattern(channel);
    Perl5Matcher matcher = new Perl5Matcher();
    for (int i = 0; i < patterns.length; i++) {
      if (Util.isEmpty(patterns[i])) {
        continue;
      }
      String statValue = statEntry.getStatValue(StatEntry.STAT_FIELDS[i]);
      if (Util.isEmpty(statValue)) {
        continue;
      }
      for (int j = 0; j < patterns[i].length; j++) {
        if (patterns[i][j] == null) {
          continue;
        }
        if (matcher.matches(statValue, patterns[i][j])) {
          statEntry.matchPattern = 1;
          return true;
        }
      }
    }

    return false;
  }

  protected static final Map analyseMap = new HashMap();

  /**
   * Get the StatAnalyser thread assigned to the passed StatReport. The entry
   * is removed if removeEntry is true and the analyser is no longer working.
   * 
   * @return StatAnalyser The analyser associate with the StatReport or null if
   *         no StatAnalyser is currently associate with this report
   */
  public static synchronized StatAnalyser getStatAnalyser(StatReport report, boolean removeEntry) {
    // analyseMap is a plain HashMap. Every access goes through methods synchronized on the class.
    StatAnalyser analyser = (StatAnalyser) analyseMap.get(report);
    if (analyser == null) {
      return null;
    }
    // A finished analyser is removed only when asked. It is still returned once so the caller can
    // read its result.
    if (!analyser.isWorking() && removeEntry) {
      analyseMap.remove(report);
    }
    return analyser;
  }

  /**
   * Start a StatAnalyser if all can be done in regards to the User and also to
   * the StatHandler (Report, analyticsDate...)
   */
  public static StatHandler analyse(StatReport report, Member loggedMember, boolean synchBool) throws Exception {
    if (report.getStartingDate() == null) {
      logger.warn("Missing starting date");
      return null;
    } else if (report.getEndingDate() == null) {
      logger.warn("Missing ending date");
      return null;
    }
    
    return analyse(report, loggedMember, synchBool, report.getStartingDate().getTime(), report.getEndingDate().getTime());
  }
  
  public static StatHandler analyse(StatReport report, Member loggedMember, boolean synchBool, long analyseStart, long analyseEnd) throws Exception {
    if (!canAnalyze(report, loggedMember)) {
      return null;
    } else if (analyseStart > analyseEnd) {
      logger.warn("Starting date after Ending date");
      return null;
    }
          
    StatAnalyser analyser = new StatAnalyser(analyseStart, analyseEnd, report, loggedMember, false);

    analyser.start();
    // In synchronous mode the caller blocks until the analyser thread ends and gets its handler.
    // Otherwise null is returned at once, so null does not mean failure here.
    if (synchBool) {
      analyser.join();
      return analyser.getStatHandler();
    } else {
      return null;
    }
  }

  /**
   * Start a statAnalyser on the report's starting and ending dates if the
   * StatReport and the member are granted. The created StatHandler will be
   * rendered at the end of it's computation.
   * 
   * @param report The report to analyze
   * @param loggedMember The member on which the report's render will be
   *          restreint
   * @throws Exception If a problem occurs while instantiating the StatHandler
   *           and StatAnalyser
   * @see #analyseAndRender(StatReport, Member, long, long)
   * @see StatManager#analyseMap
   */
  public static void analyseAndRender(StatReport report, Member loggedMember) throws Exception {
    if (report.getStartingDate() == null) {
      logger.warn("Missing starting date");
      return;
    } else if (report.getEndingDate() == null) {
      logger.warn("Missing ending date");
      return;
    }
    analyseAndRender(report, loggedMember, report.getStartingDate().getTime(), report.getEndingDate().getTime());
  }

  /**
   * Start a statAnalyser if the StatReport and the member are granted. The
   * created StatHandler will be rendered at the end of it's computation.
   * 
   * 
   * @param report The report to analyze
   * @param loggedMember The member on which the report's render will be
   *          restreint
   * @param _startingDate The date the analysis starts from
   * @param _endingDate The date the analysis ends at
   * @throws Exception If a problem occurs while instantiating the StatHandler
   *           and StatAnalyser
   * @see StatManager#analyseMap
   */
  public static void analyseAndRender(StatReport report, Member loggedMember, long _startingDate, long _endingDate) throws Exception {

    if (!canAnalyze(report, loggedMember)) {
      return;
    }
    if (logger.isDebugEnabled()) {
      SimpleDateFormat dateFormat = Channel.getChannel().getDateTimeFormat("en");
      logger.debug(report + ": " + dateFormat.format(new Date(_startingDate)) + " to " + dateFormat.format(new Date(_endingDate)));
      
    }
    StatAnalyser analyser = new StatAnalyser(_startingDate, _endingDate, report, loggedMember, true);
    analyser.start();
  }

  /**
   * Register a StatAnalyser for a specified report if entryLock is true.
   */
  public static synchronized void lockAnalyse(boolean entryLock, StatReport report, StatAnalyser analyser) {
    if (entryLock) {
      // Registering a report replaces any earlier analyser for it. Only a false entryLock leaves
      // the map unchanged.
      analyseMap.put(report, analyser);
    }
  }

  /**
   * A shortcut method
   * 
   * @see StatManager#canAnalyze(StatReport, Member, StatHandler)
   */
  public static synchronized boolean canAnalyze(StatReport report, Member loggedMember) {
    return canAnalyze(report, loggedMember, null);
  }

  /**
   * Return true if the report can be analyzed by the member. If the report's
   * analyser is still working, only its own StatHandler (reportToAccept) is
   * accepted.
   */
  public static synchronized boolean canAnalyze(StatReport report, Member loggedMember, StatHandler reportToAccept) {
    // canAnalyse property
    if (!canAnalyze()) {
      return false;
    }

    // A null report or member is refused before the cast to Publication.
    if (report == null || loggedMember == null) {
      return false;
    }

    // Check permissions
    Publication statPub = (Publication) report;
    if (!statPub.canBeReadBy(loggedMember)) {
      return false;
    }

    // Reports that are readable but not in a visible state are still refused.
    if (!statPub.isInVisibleState()) {
      return false;
    }

    if (analyseMap.containsKey(report)) {
      StatAnalyser analyser = (StatAnalyser) analyseMap.get(report);
      // A key mapped to null also blocks analysis.
      if (analyser == null) {
        return false;
      }
      if (analyser.isWorking()) {
        if (reportToAccept == null) {
          return false;
        }
        // While an analyser is still working, only its own StatHandler is accepted. This lets the
        // running analyser render its result while any new analysis of the same report is refused.
        if (analyser.getStatHandler() != reportToAccept) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Render an HTML report of the provided handler.
   * 
   * @param statHandler A full statHandler that will be rendered using the
   *          provided template
   * @param portletStat The portal element given to the template
   */
  protected static void renderPortlet(StatHandler statHandler, PortalElement portletStat, Member loggedMember, String access, String boxFileName, String relTemplatePath, String htmlFileName, Workspace filterWorkspace) throws Exception {

    HashMap moduleParam = new HashMap();
    moduleParam.put("PortalElement", portletStat);

    HashMap rqParam = new HashMap();
    rqParam.put("StatHandler", statHandler);
    rqParam.put("StatDirectory", access);
    
    if (filterWorkspace != null) {
      rqParam.put("workspace", filterWorkspace.getId());
    } else {
      // Without a filter workspace, the default workspace id is passed and "allWorkspace" is set,
      // so the template covers every workspace.
      rqParam.put("workspace", Channel.getChannel().getDefaultWorkspace().getId());
      rqParam.put("allWorkspace", "true");
    }

    rqParam.put("generating", "true");
    rqParam.put("TemplateName", boxFileName);

    // Render the JSP here
    logger.info("Rendering: /" + relTemplatePath + " file: " + access + boxFileName + htmlFileName);
    JcmsUtil.jsp2File("/" + relTemplatePath, access + boxFileName + htmlFileName, null, moduleParam, rqParam, null, null, loggedMember);
    // The HTML path is the directory, then the box prefix, then the report file name. The default
    // box key is "", which gives upload/stats/<workspace>/<pid>/report-….html.
    IOUtil.removeBlankLines(Channel.getChannel().getRealPath(access + boxFileName + htmlFileName), true);
  }

  /**
   * Render the StatReport into portlet files containing some HTML
   * representation of the stat report
   * 
   * @param statHandler the statHandler to render
   * @param statReport The statReport marking the portletStat containing the
   *          parameters
   */
  public static void render(StatHandler statHandler, StatReport statReport, Member loggedMember) {
    if (statHandler == null || statReport == null) {
      return;
    }

    Channel c = Channel.getChannel();
    Portlet portletStat = (Portlet) statReport;
    Set workspaceSet = getWorkspaceSet(statReport);
    Workspace workspace;
    Map boxFileNames = new HashMap();
    boxFileNames.put("", portletStat.getTemplatePath("box", true));
    // Check if the generation is needed
    StatPolicyManager.getInstance().checkGeneratedReports(boxFileNames, statReport, loggedMember);
    // This is checked again after the policy call, passing statHandler, so the analyser that
    // produced it is allowed through while it is still working.
    if (!canAnalyze(statReport, loggedMember, statHandler)) {
      return;
    }
    
    
    try {
      // If necessary, we render, if the statReport is global we need to render
      // n Times(One time per
      // Workspace) + One Time for global
      for (Iterator iter = workspaceSet.iterator(); iter.hasNext();) {
        workspace = (Workspace) iter.next();
        String access = getStatReportDirectory(workspace.getId(), portletStat.getId());
        // The name has hour precision. A render in the same hour for the same workspace and report
        // writes to the same file again.
        String fileName = getStatReportFile(System.currentTimeMillis());
        // Create the path if necessary
        (new File(c.getRealPath(access))).mkdirs();
        for (Iterator fileNamesIt = boxFileNames.entrySet().iterator(); fileNamesIt.hasNext();) {
          Map.Entry fileNamesEntry = (Map.Entry) fileNamesIt.next();
          renderPortlet(statHandler, portletStat, loggedMember, access, (String) fileNamesEntry.getKey(), (String) fileNamesEntry.getValue(), fileName, workspace);
        }
      }

      // A global report is rendered once per workspace and once more under "ALL_WORKSPACE" with no
      // workspace filter.
      if (isGlobalReport(statReport)) {
        String access = getStatReportDirectory("ALL_WORKSPACE", portletStat.getId());
        String fileName = getStatReportFile(System.currentTimeMillis());
        (new File(c.getRealPath(access))).mkdirs();
        for (Iterator fileNamesIt = boxFileNames.entrySet().iterator(); fileNamesIt.hasNext();) {
          Map.Entry fileNamesEntry = (Map.Entry) fileNamesIt.next();
          renderPortlet(statHandler, portletStat, loggedMember, access, (String) fileNamesEntry.getKey(), (String) fileNamesEntry.getValue(), fileName, null);
        }
      }

    } catch (Exception e) {
      logger.warn("An exception occured while rendering the statsReport.jsp to an HTMLFile", e);
    }
  }

  /**
   * Returns a new instance of {@link StatHandler} with one {@link StatListener}
   * per {@link PortletStat} found in the tree children of the provided element
   * 
   * @return a StatHandler without listeners if {@link #canAnalyze()} returns
   *         false, null if no listener was added
   */
  protected static StatHandler buildStatHandler(long start, long end, PortalElement stat) throws Exception {
    StatHandler statHandler = new StatHandler(start, end);
    // With analysis disabled, the handler is returned with no listeners. Callers cannot tell this
    // case from a full handler by null alone.
    statHandler.setAnalyseTime(0);
    if (!canAnalyze()) {
      return statHandler;
    }

    // Set the filterWorkspace only if we are not in the case of a global report
    if (!isGlobalReport((StatReport) stat)) {
      statHandler.setFilterWorkspace(stat.getWorkspace());
    }

    PortletStat currPortletStat = null;
    Set portletStatSet = getStatPortletSet(stat);
    for (Iterator pit = portletStatSet.iterator(); pit.hasNext();) {
      currPortletStat = (PortletStat) pit.next();
      // Create a StatListener for each PortletStat
      statHandler.addStatListener(createStatListener(currPortletStat, stat));
    }
    // if none of the stat listener could be instantiated then it's deemed not
    // analyzable
    if (statHandler.getStatListenerCount() == 0) {
      // Returning null marks the report as not analyzable when no PortletStat child produced a
      // listener.
      statHandler = null;
    }
    return statHandler;
  }

  /**
   * Returns the report access path for the specified parameters:
   * upload/stats/<i>workspaceId</i>/<i>pid</i>/
   */
  public static String getStatReportDirectory(String workspaceId, String _pid) {
    return "upload/stats/" + workspaceId + "/" + _pid + "/";
  }

  /**
   * Returns the file name of the stat report with the provided date. The usual
   * name is: report-yyyy_MM_dd_HH.html
   */
  public static String getStatReportFile(long time) {
    SimpleDateFormat sdf = new SimpleDateFormat(STAT_REPORT_PATTERN);
    String date = sdf.format(new Date(time));
    return "report-" + date + ".html";
  }

  /**
   * Returns the stat report date from the provided filename.
   */
  public static Date getReportDate(String fileName) {
    Date date = null;

    if (fileName == null) {
      return date;
    }

    try {
      // Characters 7 to 20 are the 13-character "yyyy_MM_dd_HH" part after the 7-character
      // "report-" prefix. A shorter name throws StringIndexOutOfBoundsException, which is not
      // caught here; only ParseException is.
      date = (new SimpleDateFormat(STAT_REPORT_PATTERN)).parse(fileName.substring(7, 20));
    } catch (ParseException e) {
      logger.warn("An exception occured while parsing report date from " + fileName, e);
    }
    return date;
  }

  /**
   * Returns all report files for the specified workspace and report
   */
  public static Set getAllReport(Workspace workspace, StatReport report) {
    if (workspace == null) {
      // A null workspace or report gives the shared empty set, which callers should not modify.
      return Util.EMPTY_TREESET;
    }
    if (report == null) {
      return Util.EMPTY_TREESET;
    }
    Channel channel = Channel.getChannel();
    File fileAccess = new File(channel.getRealPath("upload/stats/" + workspace.getId() + "/" + ((Data) report).getId()));
    return getFileSet(fileAccess, false);
  }

  /**
   * Returns the report files of the specified workspace, keyed by report
   * directory name, or null if the workspace is null
   */
  public static Map getAllReport(Workspace workspace) {
    if (workspace == null) {
      // Unlike the other overloads, a null workspace gives null here, not an empty collection.
      return null;
    }
    Channel channel = Channel.getChannel();
    Map result = new TreeMap();

    // All reports
    File fileAccess = new File(channel.getRealPath("upload/stats/" + workspace.getId()));
    Set reportSet = getFileSet(fileAccess, true);
    for (Iterator it = reportSet.iterator(); it.hasNext();) {
      File currReport = (File) it.next();
      Set currFileSet = getFileSet(currReport, false);
      // Report directories with no files are left out of the map.
      if (Util.isEmpty(currFileSet)) {
        continue;
      }
      result.put(currReport.getName(), currFileSet);
    }

    return result;
  }

  /**
   * Returns all report files, keyed by workspace directory name then by report
   * directory name. Returns an empty map if the stats directory does not exist
   */
  public static Map getAllReport() {
    Channel channel = Channel.getChannel();
    Map allReport = new HashMap();

    // Make sure the base reports exist
    File reportExist = new File(channel.getRealPath("upload/stats/"));
    // With no stats directory, an empty map is returned instead of null.
    if (!reportExist.exists()) {
      return allReport;
    }

    // Get the dirs in the stats dir
    Set workspaceSet = getFileSet(reportExist, true);
    for (Iterator wit = workspaceSet.iterator(); wit.hasNext();) {
      File currWorkspace = (File) wit.next();
      Set portletSet = getFileSet(currWorkspace, true);
      Map currPortletMap = new HashMap();
      for (Iterator pit = portletSet.iterator(); pit.hasNext();) {
        File currPortlet = (File) pit.next();
        Set reportSet = getFileSet(currPortlet, false);
        currPortletMap.put(currPortlet.getName(), reportSet);
      }
      allReport.put(currWorkspace.getName(), currPortletMap);
    }

    return allReport;
  }

  private static Set getFileSet(File parentFile, boolean dir) {
    // Reverse order puts the names in descending order. For "report-yyyy_MM_dd_HH.html" names this
    // means the newest report comes first.
    Set result = new TreeSet(new ReverseComparator());
    if (parentFile == null || !parentFile.exists()) {
      return result;
    }
    File[] fileArray = parentFile.listFiles();
    if (Util.isEmpty(fileArray)) {
      return result;
    }
    for (int index = 0; index < fileArray.length; index++) {
      if (fileArray[index] == null) {
        continue;
      }
      // Entries are kept only when their directory status equals dir: directories when dir is
      // true, plain files otherwise.
      if (!fileArray[index].isDirectory() == dir) {
        continue;
      }
      result.add(fileArray[index]);
    }

    return result;
  }

  /**
   * Create the {@link StatListener} of the provided {@link PortletStat}, from
   * the policy manager if it provides one, otherwise from the class named by
   * the PortletStat
   * 
   * @return the initialized {@link StatListener} instance
   */
  public static StatListener createStatListener(PortletStat portletStat, PortalElement stat) {
    Channel channel = Channel.getChannel();
    // A listener supplied by the policy manager is used as it is and skips
    // checkCreateStatListener.
    StatListener statListener = StatPolicyManager.getInstance().createStatListener(portletStat, stat, null);
    if (statListener != null) {
      statListener.init(portletStat, stat);
      return statListener;
    }
    statListener = createStatListener(portletStat, stat, portletStat.getStatListener());
    // The policy manager may replace the listener created from the class name before init.
    statListener = StatPolicyManager.getInstance().checkCreateStatListener(portletStat, stat, statListener);
    statListener.init(portletStat, stat);
    return statListener;
  }

  /**
   * Load the statListener class and a new instance
   */
  public static StatListener createStatListener(PortletStat portletStat, PortalElement stat, String className) {
    if (Util.notEmpty(className)) {
      try {
        Channel channel = Channel.getChannel();
        // The listener class is loaded through the channel and needs a public no-argument
        // constructor. Any failure is logged and gives null.
        return (StatListener) channel.getClass(className).newInstance();
      } catch (Exception e) {
        logger.warn("An exception occured while creating stat listener", e);
        return null;
      }
    }

    return null;
  }

  /**
   * Get a concatenated stream of all the daldatorStats_ files found in the
   * specified date interval
   */
  public static MonitoredInputStream getStatStream(long startDate, long endDate) {
    Set files = getExistingStatFiles(startDate, endDate);
    // Two extra slots are kept: one for the XML header with the opening root tag, and one for the
    // closing tag. Together they wrap the daily fragments into one document.
    InputStream[] streams = new InputStream[files.size() + 2];
    streams[0] = new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?><root>".getBytes());
    streams[streams.length - 1] = new ByteArrayInputStream("</root>".getBytes());
    long inputStreamSize = 0;
    int i_name = 1;
    // Files are read in date order because of the StatFileComparator set, so entries appear in
    // time order.
    for (Iterator fit = files.iterator(); fit.hasNext(); i_name++) {
      File currFile = (File) fit.next();
      if (logger.isDebugEnabled()) {
        logger.debug("getStatStream(): " + currFile.getName());
      }
      try {
        streams[i_name] = new FileInputStream(currFile);
        // The size counts only the stat files, not the header and footer bytes.
        inputStreamSize += currFile.length();
      } catch (FileNotFoundException e) {
        logger.warn("An exception occured while reading stat file " + currFile, e);
      }
    }
    return new MonitoredInputStream(new MultiInputStream(streams), 1024 * 1024, inputStreamSize);
  }

  /**
   * This method changes the shared static writer and day, so callers must hold the write access of
   * statrwac.
   */
  private static void checkStatFile(long startDate) throws IOException {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(startDate);
    int day = calendar.get(Calendar.DAY_OF_YEAR);
    // Only the day of year is compared. The file is switched on the first entry whose start falls
    // on a different day than the previous entry's.
    if (day == currDay) {
      return;
    }
    if (currWriter != null) {
      currWriter.flush();
      currWriter.close();
    }
    Channel channel = Channel.getChannel();
    SimpleDateFormat sdf = new SimpleDateFormat("'daldatorStats_'yyyy_MM_dd'.xml'");
    (new File(channel.getDataPath("stats/"))).mkdirs();
    // The file name is built from the request start time, not the current time. A request that
    // spans midnight is therefore written into the file of the day it started.
    File currFile = new File(channel.getDataPath("stats/" + sdf.format(new Date(startDate))));
    // The file is opened in append mode, so reopening an existing day's file after a restart keeps
    // its earlier entries.
    currWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currFile, true), "UTF-8"));
    currDay = day;
  }

  /**
   * Return the daldatorStats_XXXX_XX_XX.xml files found in the specified date
   * interval
   */
  public static Set getExistingStatFiles(long startDate, long endDate) {
    TreeSet files = new TreeSet();
    File baseRep = new File(Channel.getChannel().getDataPath("stats"));
    if (!baseRep.exists()) {
      return files;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(startDate);
    // 11, 12, 13 and 14 are Calendar.HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. The start is
    // moved back to midnight of its day, because daily file names parse to midnight. A start in
    // the middle of a day must still include that day's file.
    calendar.set(11, 0);
    // getTime() forces the Calendar to recompute its fields between the successive set() calls.
    calendar.getTime();
    calendar.set(12, 0);
    calendar.getTime();
    calendar.set(13, 0);
    calendar.getTime();
    calendar.set(14, 0);
    startDate = calendar.getTimeInMillis();

    calendar.setTimeInMillis(endDate);
    // The end is moved forward to 23:59:59.000 of its day, so the file for the last day is
    // included even when endDate is that day's midnight.
    calendar.set(11, 23);
    calendar.getTime();
    calendar.set(12, 59);
    calendar.getTime();
    calendar.set(13, 59);
    calendar.getTime();
    calendar.set(14, 0);
    endDate = calendar.getTimeInMillis();

    SimpleDateFormat sdf = new SimpleDateFormat("'daldatorStats_'yyyy_MM_dd'.xml'");
    StatFileComparator comparator = new StatFileComparator(sdf);

    Set statFileSet = new TreeSet(comparator);
    File[] filesArray = baseRep.listFiles();
    if (Util.isEmpty(filesArray)) {
      // The empty fallbacks differ: a missing directory gives a TreeSet with natural order, and an
      // empty directory gives one ordered by date.
      return statFileSet;
    }
    for (int i = 0; i < filesArray.length; i++) {
      // Plain files whose names do not match the daily pattern are logged and skipped by the
      // ParseException handler.
      if (filesArray[i].isDirectory()) {
        continue;
      }
      try {
        long currTime = sdf.parse(filesArray[i].getName()).getTime();
        if (startDate <= currTime && currTime <= endDate) {
          statFileSet.add(filesArray[i]);
          if (logger.isDebugEnabled()) {
            SimpleDateFormat dateFormat = Channel.getChannel().getDateTimeFormat("en");
            logger.debug(dateFormat.format(new Date(startDate)) + " <= " + dateFormat.format(new Date(currTime)) + " <= " + dateFormat.format(new Date(endDate)));

          }
        }
      } catch (ParseException e) {
        logger.warn("An exception occured while parsing date from filename " + filesArray[i], e);
      }
    }
    return statFileSet;
  }

  public static class StatFileComparator implements Comparator {

    SimpleDateFormat statSdf = null;

    public StatFileComparator(SimpleDateFormat sdf) {
      statSdf = sdf;
    }

    public int compare(Object o1, Object o2) {
      File f1 = (File) o1;
      File f2 = (File) o2;
      try {
        // This comparison never returns 0, so two files parsing to the same date are both kept in
        // the set instead of one replacing the other. A name that cannot be parsed sorts as
        // greater.
        return statSdf.parse(f1.getName()).getTime() > statSdf.parse(f2.getName()).getTime() ? 1 : -1;
      } catch (ParseException e) {
        logger.warn("An exception occured while parsing date in filenames (" + f1 + ", " + f2 + ")", e);
        return 1;
      }
    }
  }

  /**
   * Return the {@link PortletStat} found among the tree children of the
   * provided PortalElement
   */
  public static Set getStatPortletSet(PortalElement stat) {

    if (stat == null) {
      return Util.EMPTY_TREESET;
    }

    Collection ownPortlet = stat.getAllTreeChildren();
    TreeSet result = Channel.getChannel().getAllDataSet(PortletStat.class);

    Set ownPortletSet = new TreeSet();
    ownPortletSet.addAll(ownPortlet);

    // Keep only the PortletStat that are children of this PortalElement
    return Util.interSet(result, ownPortletSet);
  }

  /**
   * Return the concerned workspace holded in the stat report. If the report is
   * a globalReport, this method will return all the workspace.
   */
  public static Set getWorkspaceSet(StatReport report) {
    Set workspaceSet = new TreeSet();
    // The report's own workspace is always included. For a global report all non-model workspaces
    // are added, and the TreeSet removes duplicates.
    workspaceSet.add(((Publication) report).getWorkspace());
    if (isGlobalReport(report)) {
      workspaceSet.addAll(Workspace.getAllWorkspaceSetWithoutModel());
    }
    return workspaceSet;
  }

  /**
   * Return true if the provided statReport is holded in the global Report
   * property
   */
  public static boolean isGlobalReport(StatReport statReport) {
    if (statReport == null) {
      return false;
    }
    Channel channel = Channel.getChannel();
    // "statreporter.report" is a space-separated list of data ids. A report is global only when it
    // appears in that list.
    return channel.getDataList(Util.split(channel.getProperty("statreporter.report"), " ")).contains(statReport);
  }

  /**
   * Returns SESSION_TIMEOUT
   */
  public static long getSessionTimeOut() {
    return SESSION_TIMEOUT;
  }

  /**
   * Returns REQUEST_TIMEOUT
   */
  public static long getRequestTimeOut() {
    return REQUEST_TIMEOUT;
  }

  public static boolean canAnalyze() {
    return Channel.getChannel().getBooleanProperty("statreporter.analysis", false);
  }

  public static boolean canStat() {
    return Channel.getChannel().getBooleanProperty("statreporter.enabled", false);
  }

  public static boolean canResolveHost() {
    return Channel.getChannel().getBooleanProperty("statreporter.resolvehost", false);
  }

}
