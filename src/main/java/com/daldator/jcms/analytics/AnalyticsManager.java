package com.daldator.jcms.analytics;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.analytics.period.AbstractPeriod;
import com.daldator.jcms.analytics.period.Day;
import com.daldator.jcms.analytics.storage.AbstractEventDataProvider;
import com.daldator.jcms.analytics.storage.AbstractStorageHandler;
import com.daldator.jcms.analytics.storage.StorageException;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.chart.ChartUtil;
import com.daldator.jcms.chart.series.RatioSeries;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;
import com.daldator.util.Browser;
import com.daldator.util.DateUtil;
import com.daldator.util.Interval;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.ObjectDoubleTreeMap;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonFilter;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;

/**
 * Analytics manager class. This class is responsible to:
 * <ul>
 * <li>Store traces collected by jCMS in various {@link com.daldator.jcms.analytics.storage.AbstractStorageHandler}.
 * <li>Instanciate and configure analytics storage handler to be used
 * </ul>
 */
public final class AnalyticsManager implements JPropertiesListener {

    /**
     * Analytics are enabled by default
     */
    private static final boolean JCMS_ANALYTICS_ENABLED_DEFAULT = true;

    // //////////////////////////////////////
    //
    // ATTRIBUTES
    //
    // //////////////////////////////////////

    /** The Constant logger. */
    private static Logger logger = Logger.getLogger(AnalyticsManager.class);

    /** The current jCMS channel. */
    private Channel channel;

    /** List of available statistic agent nodes. */
    private SortedSet<AbstractStatisticAgent> agentList;

    /** List of available storage handlers nodes. */
    private List<AbstractStorageHandler> storageHandlerList;

    /**
     * A custom context map concerning current event. This is a thread local attribute so eventually you can add your custom context values
     * in this Map.
     */
    private ThreadLocal<Map<String, String>> ctxMapTL;

    /**
     * A custom context map concerning current request only. You can get a map for the current requests, or add your custom context values
     * in this Map.
     */
    public static final String ANALYTICS_CONTEXT_MAP = "com.daldator.jcms.analytics.ctxMap";

    /** The name of the alarm manager used by JDring to run the stats manager */
    public static final String JCMS_ANALYTICS_ALARM_MANAGER = "jcms.analytics";

    /** ExecutorService used to run AnalyzeJob */
    private ExecutorService analyzeExecutorService;

    /** List of actually running Analyze */
    private List<AnalyzeListener> currentAnalyzeList;

    /** Enable analytics collection and analysis */
    private boolean enableAnalytics;

    /**
     * Data provider used for analysis
     */
    private AbstractStorageHandler analysisProvider;

    /**
     * Property prefix used for configuring the various storage handlers.
     */
    public static final String STORAGE_HANDLER_PROP_PREFIX = "jcms.analytics.storage-handler";

    /**
     * Properties for the bot, OS and browser filters
     */
    private static final String JCMS_ANALYTICS_FILTER_BOT_PROP = "jcms.analytics.regexp.bot";

    private static final String JCMS_ANALYTICS_FILTER_OS_PROP = "jcms.analytics.filter.os";

    private static final String JCMS_ANALYTICS_FILTER_BROWSER_PROP = "jcms.analytics.filter.browser";

    /**
     * Property for the analyze executor Service size
     */
    private static final String JCMS_ANALYTICS_ANALYSE_THREAD_POOL_SIZE_PROP = "jcms.analytics.analyze.thread-pool-size";

    /**
     * Property disabling analytics, used when {@link #JCMS_ANALYTICS_ENABLED_PROP} is not set.
     */
    private static final String JCMS_ANALYTICS_DISABLED_PROP = "jcms.analytics.disable";

    /**
     * Property enabling analytics : jcms.analytics.enable=true|false.
     */
    private static final String JCMS_ANALYTICS_ENABLED_PROP = "jcms.analytics.enable";

    /**
     * The first day, in yyyyMMdd form, that analyses may cover. Earlier days are never analysed.
     */
    private static final String JCMS_ANALYTICS_IGNORE_BEFORE_DATE_PROP = "jcms.analytics.ignore-before-date";

    /** Resolve remote ip to hostname */
    public static final String ANALYTICS_RESOLVEHOST_PROP = "jcms.analytics.resolvehost";

    /**
     * Browser filters definition constants.
     */
    public static final String SAFARI = "Safari";

    public static final String CHROME = "Chrome";

    public static final String DOWNLOAD = "Download";

    /**
     * Values for context map
     */
    public static final String IPADDRESS = "ip";

    public static final String METHODE = "method";

    public static final String REFERER = "referer";

    public static final String SCHEME = "scheme";

    public static final String SERVERNAME = "serverName";

    public static final String URI = "uri";

    public static final String CONTEXT_PATH = "contextPath";

    public static final String APP_URI = "appUri";

    public static final String QUERYSTRING = "qs";

    public static final String SESSIONID = "sessionId";

    public static final String USERAGENT = "userAgent";

    public static final String ZONE = "zone";

    public static final String MEMO = "memo";

    public static final String NAME = "name";

    public static final String SERVERPORT = "port";

    public static final String LOCALE = "locale";

    public static final String DATESTART = "startDate";

    public static final String DATEEND = "endDate";

    public static final String DATA = "id";

    public static final String DATA_TYPE = "type";

    public static final String MEMBER = "mid";

    public static final String GROUPS = "gids";

    public static final String PORTAL = "portal";

    public static final String PORTAL_TITLE = "portal_title";

    public static final String WORKSPACE = "workspace";

    public static final String CURRENTCAT = "ccat";

    public static final String PORTALCAT = "pcat";

    public static final String CTXTCAT = "ctxtcat";

    public static final String PUBLICATION = "pub";

    public static final String BELONGS_TO_WORKSPACE = "belongsToWorkspace";

    public static final String BROWSER = "browser";

    public static final String OS = "os";

    public static final String COUNTRY = "country";

    public static final String LANGUAGE = "lang";

    public static final String SEARCH_MODE = "mode_s";

    public static final String SEARCH_FULLTEXT = "text_s";

    public static final String SEARCH_CATEGORY = "cids_s";

    public static final String SEARCH_GROUPS = "gids_s";

    public static final String SEARCH_MEMBERS = "mids_s";

    public static final String SEARCH_TYPES = "types_s";

    public static final String SEARCH_SORT = "sort_s";

    public static final String SEARCH_HIST = "hist_s";

    public static final String URID = "urid";

    public static final String AUDIENCEMENT = "audiencement";

    public static final String XFORWARD = "X-Forwarded-For";

    public static final String PRINT_VIEW = "PrintView";

    public static final String AUTHENTICATION_HANDLER = "authHdlr";

    public static final String IS_BOT = "isBot";
    
	/**
	 * Workspaces of the Data corresponding to this event. The format of this
	 * context is {@code ws1,ws2,ws3,...}
	 */
    public static final String DATA_WORKSPACES = "data-ws";
    
    /**
     * Old workspaces of the Data corresponding to this event. The format is the same as {@link #DATA_WORKSPACES}.
     * 
     * @see #DATA_WORKSPACES
     */
    public static final String OLD_DATA_WORKSPACES = "old-data-ws";
    /**
     * Status (id) of the corresponding workflow timeline. Added for Content only
     */
    public static final String WF_ID = "wfId";
    /**
     * Status (id) of the corresponding Content in the workflow timeline. Added for Content only
     */
    public static final String PSTATUS = "pstatus";

    /**
     * Old status (id) of the corresponding workflow timeline. Added for Content only
     */
    public static final String OLD_WF_ID = "old-wfId";

    /**
     * Old status (id) of the corresponding Content in the workflow timeline. Added for Content only
     */
    public static final String OLD_PSTATUS = "old-pstatus";
    
    public static final int PATTERN_NOT_PROCESSED = 0;
    
    public static final int PATTERN_PROCESSED_TRUE = 1;
    
    public static final int PATTERN_PROCESSED_FALSE = 2;

    /**
     * Browsers to filter
     */
    public static String BROWSERS_PROP;

    public static String OS_PROP;

    public static String BOT_PROP;

    public static final Pattern PATTERN_BOT;

    public static final Pattern PATTERN_BROWSER;

    public static final Pattern PATTERN_OS;

    /**
     * Event types
     */
    public static final String CORE = "core";

    public static final String ACCESS = "access";

    public static final String OPENAPI = "OPENAPI";

    @Deprecated
    public static final String AC_SEARCH = "AC_SEARCH";

    /**
     * Search type context values
     */
    public static final String SEARCH_TYPE_KEY = "searchType";

    public static final String AC_SEARCH_TYPE = "instant";

    public static final String NORMAL_SEARCH_TYPE = "normal";

    public static final String NONE_SEARCH_TYPE = "none";

    public static final String CSRF_ERROR = "CSRF_ERROR";

    public static final String AUTH_FAIL = "AUTH_FAIL";

    public static final String OPENAPI_UNAVAILABLE = "OPENAPI_UNAVAILABLE";

    public static final String OPENAPI_DISABLED = "OPENAPI_DISABLED";

    public static final String OPENAPI_ERROR = "OPENAPI_ERROR";

    public static final String OPENAPI_READ_ACCESS_DISABLED = "OPENAPI_READ_ACCESS_DISABLED";

    public static final String OPENAPI_READ_ACCESS_FORBIDDEN = "OPENAPI_READ_ACCESS_FORBIDDEN";

    public static final String OPENAPI_WRITE_ACCESS_DISABLED = "OPENAPI_WRITE_ACCESS_DISABLED";

    public static final String OPENAPI_WRITE_ACCESS_FORBIDDEN = "OPENAPI_WRITE_ACCESS_FORBIDDEN";

    public static final String OPENAPI_GLOBAL_DATA_WRITE_DISABLED = "OPENAPI_GLOBAL_DATA_WRITE_DISABLED";

    public static final String OPENAPI_OK = "OPENAPI_OK";

    static {
        // The filter properties are read only once, at class load. Because the three patterns are
        // static final, a later property change does not recompile them.
        Channel chn = Channel.getChannel();
        if (chn != null) {
            BROWSERS_PROP = chn.getProperty(JCMS_ANALYTICS_FILTER_BROWSER_PROP);
            OS_PROP = chn.getProperty(JCMS_ANALYTICS_FILTER_OS_PROP);
            BOT_PROP = chn.getProperty(JCMS_ANALYTICS_FILTER_BOT_PROP);
        } else {
            BROWSERS_PROP = "";
            OS_PROP = "";
            BOT_PROP = "";
        }

        // The results are staged in an array so that each static final field is assigned exactly
        // once. If compilation throws partway, the slots not yet filled stay null.
        Pattern[] patterns = new Pattern[3];
        Perl5Compiler compiler = new Perl5Compiler();

        try {
            patterns[0] = compiler.compile(BROWSERS_PROP, Perl5Compiler.CASE_INSENSITIVE_MASK);
            patterns[1] = compiler.compile(OS_PROP, Perl5Compiler.CASE_INSENSITIVE_MASK);
            patterns[2] = compiler.compile(BOT_PROP, Perl5Compiler.CASE_INSENSITIVE_MASK);
        } catch (Exception e) {
            logger.warn("An exception occured while compiling Browser and OS perl5 pattern for StatEntry", e);
        }

        PATTERN_BROWSER = patterns[0];
        PATTERN_OS = patterns[1];
        PATTERN_BOT = patterns[2];
    }

    /**
     * The singleton instance of this manager.
     */
    private static AnalyticsManager singleton = new AnalyticsManager();

    /**
     * The JSON mapper
     */
    private ObjectMapper mapper = null;

    /**
     * @return the singleton instance of the AnalyticsManager
     */
    public static AnalyticsManager getInstance() {
        return AnalyticsManager.singleton;
    }

    /**
     * @return <code>true</code> if the analytics is desable, <code>false<code> otherwise
     */
    public boolean isDisable() {
        return !enableAnalytics;
    }

    // //////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    // //////////////////////////////////////

    /**
     * The one and only constructor of the manager.
     */
    private AnalyticsManager() {
        channel = null;
        agentList = new TreeSet<>();
        storageHandlerList = new ArrayList<>();

        ctxMapTL = new ThreadLocal<>();

        analyzeExecutorService = null;
        currentAnalyzeList = new ArrayList<>();
        enableAnalytics = JCMS_ANALYTICS_ENABLED_DEFAULT;
        analysisProvider = null;

        init();
    }

    // //////////////////////////////////////
    //
    // Init Methods
    //
    // //////////////////////////////////////

    private void init() {
        channel = Channel.getChannel();

        String sizeString = channel == null ? null : channel.getProperty(JCMS_ANALYTICS_ANALYSE_THREAD_POOL_SIZE_PROP, "10"); // Default
                                                                                                                              // :
                                                                                                                              // 10
                                                                                                                              // threads
        int poolSize = Util.toInt(sizeString, 10);

        // Core size is 0, so idle threads expire after 10 seconds. The queue is unbounded, so
        // submit never rejects a job.
        analyzeExecutorService = new ThreadPoolExecutor(0, poolSize, 10L, TimeUnit.SECONDS,
                                                        new LinkedBlockingQueue<Runnable>());
        // Runs the same configuration path as a live property change. The argument is not read.
        propertiesChange(null);

        if (channel != null) {
            channel.addPropertiesListener(this);
        }
    }

    // //////////////////////////////////////
    //
    // JPropertiesListener Methods
    //
    // //////////////////////////////////////

    /**
     * {@inheritDoc}
     * @see com.daldator.util.JPropertiesListener#propertiesChange(com.daldator.util.JProperties)
     */
    @Override
    public void propertiesChange(JProperties pp) {
        // An explicit "enable" property wins. When it is absent, the negation of the "disable"
        // property is used. Without a channel, analytics are off.
        enableAnalytics = channel == null ? false
                                          : channel.getBooleanProperty(JCMS_ANALYTICS_ENABLED_PROP,
                                                                       !channel.getBooleanProperty(JCMS_ANALYTICS_DISABLED_PROP, false));

        // Handlers are rebuilt on every property change, before they are enabled or disabled. This
        // way the flag always applies to the new list.
        initStorageHandlers();
        if (!isDisable()) {
            enableStorageHandlers();
            initStatisticsAgentList();
        } else {
            disableStorageHandlers();

        }
    }

    /**
     * Returns false only when analytics are enabled and no storage handler could be loaded.
     */
    public boolean checkRequirements() {
        boolean isOk = true;

        if (!isDisable()) {
            if (storageHandlerList.isEmpty()) {
                logger.error("No analytics storage handler available !!");
                isOk = false;
            }
        }

        return isOk;
    }

    private void disableStorageHandlers() {
        if (Util.notEmpty(storageHandlerList)) {
            for (AbstractStorageHandler storageHandler : storageHandlerList) {
                storageHandler.setEnabled(false);
            }
        }
    }

    private void enableStorageHandlers() {
        if (Util.notEmpty(storageHandlerList)) {
            for (AbstractStorageHandler storageHandler : storageHandlerList) {
                storageHandler.setEnabled(true);
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void initStorageHandlers() throws IllegalStateException {
        // /////////////////////////////////////////
        // Create StorageHandlers Instances if found in properties
        if (channel != null) {
            // /////////////////////////////////////////
            JProperties p = channel == null ? new JProperties() : channel.getProperties(STORAGE_HANDLER_PROP_PREFIX);

            // /////////////////////////////////////////
            // DEFAULT STORAGE HANDLER CONFIGURATION
            // /////////////////////////////////////////
            if (p.isEmpty()) {
                // When no storage handler is configured, a file system handler is written into the
                // channel properties and saved. It is then re-read through the same prefix so that
                // the loop below handles it like any other handler.
                JProperties pDefault = new JProperties();
                // default is file system storage
                pDefault.put("jcms.analytics.storage-handler.1.classname",
                             "com.daldator.jcms.analytics.storage.impl.FileSystemStorage");
                pDefault.put("jcms.analytics.storage-handler.1.directory", "$DATA_DIR/analytics");
                pDefault.put("jcms.analytics.storage-handler.1.isAnalysisProvider", "true");
                channel.updateAndSaveProperties(pDefault);
                p = channel.getProperties(STORAGE_HANDLER_PROP_PREFIX);
            }
            // /////////////////////////////////////////
            // DEFAULT STORAGE HANDLER CONFIGURATION
            // /////////////////////////////////////////
            storageHandlerList = new ArrayList<>();
            Set<String> iter = (Set<String>) (Set) p.keySet();

            for (String key : iter) {
                // Each handler is declared by a key ending in ".classname". For
                // "jcms.analytics.storage-handler.1.classname", the prefix is
                // "jcms.analytics.storage-handler.1" and the default name is "1".
                if (key.endsWith(".classname")) {
                    // ok, eventually I've found one
                    String sClass = p.get(key);
                    if (Util.isEmpty(sClass)) {
                        continue;
                    }
                    String prefix = key.replaceAll(".classname", "");
                    String defaultName = prefix.replaceFirst(STORAGE_HANDLER_PROP_PREFIX + ".", "");
                    try {
                        AbstractStorageHandler storageHandler = (AbstractStorageHandler) Class.forName(sClass)
                                                                                              .getDeclaredConstructor()
                                                                                              .newInstance();
                        // A property set on the bare prefix overrides the default name.
                        storageHandler.setName(Util.toString(p.get(prefix), defaultName));
                        // Each handler receives only the sub-properties found under its own
                        // prefix.
                        storageHandler.init(prefix, (JProperties) channel.getSubProperties(prefix).get(""));
                        storageHandlerList.add(storageHandler);
                    } catch (Exception e) {
                        logger.warn("Cannot instanciate analytics storage handler '" + prefix + "' : "
                                    + e.getClass().getName() + " " + e.getMessage());
                    }
                }
            }
        }

        if (storageHandlerList.isEmpty()) {
            logger.error("No analytics storage handler available !!");
        } else {
            boolean isProvider = false;
            for (AbstractStorageHandler storageHandler : storageHandlerList) {
                // This checks the enabled state as it stands right after the handler's init.
                // enableStorageHandlers or disableStorageHandlers runs only after this method
                // returns.
                if (storageHandler != null && storageHandler.isAnalysisProvider() && storageHandler.isEnabled()) {
                    if (!isProvider) {
                        analysisProvider = storageHandler;
                        isProvider = true;
                    } else {
                        // At most one enabled handler may be the analysis provider. A second one
                        // aborts the property change with this exception.
                        throw new IllegalStateException("Only one storage handler should be configured as analysis provider");
                    }
                }
            }

            if (!isProvider) {
                logger.warn("no storage handler are available for analysis, analysis will be disabled");
            }
        }
    }

    private void initStatisticsAgentList() {
        // /////////////////////////////////////////
        // Create Agents Instances if found in properties
        agentList = new TreeSet<>();
        // Agents are declared under "jcms.analytics.day-agent-list" with the same ".classname"
        // pattern. An absent ".order" becomes 0.
        JProperties p = channel == null ? new JProperties() : channel.getProperties("jcms.analytics.day-agent-list");

        if (p.isEmpty()) {
            logger.info("No analytics day agent to run !!");
        }

        Set<Entry<String, String>> iter = p.entrySet();

        for (Entry<String, String> entry : iter) {
            String key = entry.getKey();
            if (key.endsWith(".classname")) {
                // ok, eventually I've found one
                String sClass = entry.getValue();
                if (Util.isEmpty(sClass)) {
                    continue;
                }
                String prefix = key.replaceAll(".classname", "");
                try {
                    AbstractStatisticAgent agent = (AbstractStatisticAgent) Class.forName(sClass)
                                                                                 .getDeclaredConstructor()
                                                                                 .newInstance();
                    // The JSP stays null when ".display-jsp" is not configured.
                    agent.setDisplayJSP(p.get(prefix + ".display-jsp"));
                    agent.setOrder(Util.toInt(p.get(prefix + ".order"), 0));
                    // agentList is a TreeSet, so iteration order and duplicate handling follow the
                    // agents' natural ordering.
                    agentList.add(agent);
                } catch (Exception e) {
                    logger.warn("Cannot instanciate analytics day agent '" + key + "' for run : " + e.getClass().getName()
                                + " " + e.getMessage());
                }
            }
        }

    }

    // //////////////////////////////////////
    //
    // Agent Methods
    //
    // //////////////////////////////////////

    /**
     * Serialize a <code>EventData</code> in JSON format.
     * 
     * @param data
     *            The EventData to be serialized in JSON.
     * @return
     *         A JSON formated String of the served EventData.
     * @throws IOException
     */
    public String serializeEvent(EventData data) throws IOException {
        StringWriter writer = new StringWriter();
        getObjectMapper().getJsonFactory().createJsonGenerator(writer).writeObject(data);
        return writer.toString();
    }

    /**
     * Get the Object mapper to be used for the Analytics. This cannot be new ObjectMapper() everywhere, or we would have the json because
     * we use mixInAnnotation
     * 
     * @return
     *         The Object mapper for the Analytics Event serialization
     */
    public synchronized ObjectMapper getObjectMapper() {
        // The mapper is built once and cached. Every call after the first returns the same
        // instance with the same filters, mix-ins and date format.
        if (mapper != null) {
            return mapper;
        }

        mapper = new ObjectMapper();
        // Null fields are left out of the JSON instead of being written as null.
        mapper.setSerializationConfig(mapper.getSerializationConfig()
                                            .withSerializationInclusion(JsonSerialize.Inclusion.NON_NULL));

        DateFormat df = getDateFormat();

        mapper.setSerializationConfig(mapper.getSerializationConfig().withDateFormat(df));
        mapper.setDeserializationConfig(mapper.getDeserializationConfig().withDateFormat(df));

        SimpleFilterProvider simpleFilterProvider = new SimpleFilterProvider();
        // Member and Data are written with only their "id" property. The filter names registered
        // here must match the @JsonFilter ids on the mix-in classes below.
        SimpleBeanPropertyFilter beanPropertyFilter = SimpleBeanPropertyFilter.filterOutAllExcept(new String[] { "id" });
        simpleFilterProvider.addFilter("memberFilter", beanPropertyFilter);
        simpleFilterProvider.addFilter("dataFilter", beanPropertyFilter);
        mapper.setSerializationConfig(mapper.getSerializationConfig().withFilters(simpleFilterProvider));

        // getSerializationConfig or we have the json because we have a mixInAnnotation
        mapper.getSerializationConfig().addMixInAnnotations(Member.class, MemberMixInFilter.class);
        mapper.getSerializationConfig().addMixInAnnotations(Data.class, DataMixInFilter.class);

        // Deserialize Member and Data only with id !!!
        SimpleModule memberModule = new SimpleModule("MemberModule", new Version(1, 0, 0, null));
        memberModule.addDeserializer(Member.class, new MemberDeserializer());
        mapper.withModule(memberModule);

        SimpleModule dataModule = new SimpleModule("DataModule", new Version(1, 0, 0, null));
        dataModule.addDeserializer(Data.class, new DataDeserializer());
        mapper.withModule(dataModule);

        return mapper;
    }

    /**
     * This id must match the name given to addFilter in getObjectMapper, or the filter is not
     * applied to Member.
     */
    @JsonFilter("memberFilter")
    public class MemberMixInFilter {
    }

    /**
     * This id must match the "dataFilter" name registered in getObjectMapper.
     */
    @JsonFilter("dataFilter")
    public class DataMixInFilter {
    }

    /**
     * Add a StatisticAgent to the AgentList.
     * 
     * @param agent
     *            The StatisticAgent to add.
     */
    public void addAgent(AbstractStatisticAgent agent) {
        if (agent == null) {
            return;
        }

        agentList.add(agent);
    }

    /**
     * Remove the served agent from the AgentList.
     * 
     * @param agent
     *            The StatisticAgent to remove.
     */
    public void removeAgent(AbstractStatisticAgent agent) {
        if (agent == null) {
            return;
        }
        agentList.remove(agent);
    }

    /**
     * Return a list of all available StatisticAgent in the current Channel
     * 
     * @return All available StatisticAgent.
     */
    public List<AbstractStatisticAgent> getAgents() {
        // Returns a copy, so callers can iterate while agents are added or removed. The agent
        // objects themselves are shared.
        return new ArrayList<>(agentList);
    }

    /**
     * Get the custom context map for the environment of the current request. This can be empty but it never equals to null: you can add
     * your own context values
     * 
     * @param request
     *            The request which custom context Map is to be returned.
     * @return
     *         The Environment Map to be used for storing the custom env values.
     */
    public Map<String, String> getRequestCustomContextMap(HttpServletRequest request) {
        // A fresh map is returned for a null request and is not stored anywhere, so values put
        // into it are dropped.
        if (request == null) {
            return new HashMap<>();
        }

        @SuppressWarnings("unchecked")
        Map<String, String> ctxMap = (Map<String, String>) request.getAttribute(ANALYTICS_CONTEXT_MAP);
        if (ctxMap == null) {
            ctxMap = new HashMap<>();
            request.setAttribute(ANALYTICS_CONTEXT_MAP, ctxMap);
        }
        return ctxMap;
    }

    /**
     * Get the custom context map for the environment of the current thread. This can be empty but it never equals to null: you can add your
     * own context values
     * 
     * @return
     *         The Environment Map to be used for storing the custom env values.
     */
    public Map<String, String> getThreadLocalCustomContextMap() {
        // Nothing in this class clears this map. Entries stay for every later event on the same
        // thread until a caller removes them.
        Map<String, String> ctxMap = ctxMapTL.get();
        if (ctxMap == null) {
            ctxMap = new HashMap<>();
            ctxMapTL.set(ctxMap);
        }
        return ctxMap;
    }

	/**
	 * Add the specified {@link EventData} to the various analytics storage handler.
	 * @param data
	 *            The EventData to store.
	 */
    public static void appendEventData(EventData data) throws IOException {
        appendEventData(data, null);
    }

    /**
     * Add the specified {@link EventData} to the various analytics storage handlers.
     * 
     * @param data
     *            The EventData to store.
     * @param request
     *            The current request, can be null
     */
    public static void appendEventData(EventData data, HttpServletRequest request) throws IOException {
        if (getInstance().isDisable()) {
            return;
        }

        if (data == null) {
            return;
        }
        // FIXME: if there is an existing context map, or leave it to be deleted ?
        // TODO check if it's better to instanciate the HashMap everytime ?
        Map<String, String> ctxMap = data.getContext();
        ctxMap.putAll(getInstance().getRequestCustomContextMap(request));
        ctxMap.putAll(getInstance().getThreadLocalCustomContextMap());
        data.setContext(ctxMap);
        getInstance().writeEvent(data);
    }

	/**
	 * Helper method for writing a simple page access.
	 * This method will generate a EventData with specified data & Environment.
	 * Warning, this method is quite oldschool
	 * 
	 * @param request
	 *            The HttpServletRequest to log.
	 * @param duration
	 *            The duration for serving the request.
	 */
    public static void appendPageEvent(HttpServletRequest request, long duration) throws IOException {
    	// Start and end are both set to the call time. The serving time is carried only by
    	// duration.
    	appendPageEvent(request, duration, System.currentTimeMillis(), System.currentTimeMillis()); // warning quite oldschool
    }

    /**
     * Helper method for writing a simple page access.
     * This method will generate a EventData with specified data & Environment.
     * 
     * @param request
     *            The HttpServletRequest to log.
     * @param duration
     *            The duration for serving the request.
     * @param startDate
     *            The startDate of the event.
     * @param endDate
     *            The endDate of the event.
     */
    protected static void appendPageEvent(HttpServletRequest request, long duration, long startDate, long endDate) throws IOException {
        if (getInstance().isDisable()) {
            return;
        }

        // The request must not be null, because it is read directly here. The event's Data comes
        // from the "id" request parameter.
        Member m = (Member) request.getAttribute("loggedMember");

        Data data = HttpUtil.getDataParameter(request, DATA);

        EventData eventData = new EventData(ACCESS, m, null, data, request, duration, startDate, endDate);

        Map<String, String> env = generateAccessContextMap(request, eventData);

        // Access-context values are copied in first. Custom request and thread values added by
        // appendEventData can still override them.
        eventData.getContext().putAll(env);

        appendEventData(eventData, request);
    }

    /**
     * Store the specified {@link EventData} into the enabled jCMS storage handlers.
     * 
     * @param data
     *            The {@link EventData} to be stored into jCMS.
     */
    private void writeEvent(EventData data) {
        if (getInstance().isDisable()) {
            return;
        }

        if (Util.isEmpty(storageHandlerList)) {
            return;
        }
        boolean writeInDb = false;
        // Every enabled handler receives the event. A StorageException in one handler is logged
        // and does not stop the others.
        for (AbstractStorageHandler storageHandler : storageHandlerList) {
            if (storageHandler != null && storageHandler.isEnabled()) {
                try {
					storageHandler.writeEvent(data);
					writeInDb = true;
                } catch (StorageException e) {
                    logger.warn("The storage handler " + storageHandler.getName() + " cannot write event" + e);
                }
            }
        }

        // The "lost" warning is logged only when no handler accepted the event, not when just some
        // of them failed.
        if (!writeInDb) {
            logger.warn("No storage handlers are enabled, the eventData is lost");
        }

    }

    /**
     * Generates a basic environment map for the specified request and the eventData fetch.
     * This Map will contains the following keys
     * <ul>
     * <li>method : request.getMethod()
     * <li>lang : request.getAttribute("userLang")
     * <li>country, locale : computed from request.getLocale()
     * <li>referer : request.getHeader("REFERER")
     * <li>scheme : request.getScheme()
     * <li>serverName : request.getServerName()
     * <li>port : request.getServerPort()
     * <li>sessionId : request.getSession(false) != null ? request.getSession(false).getId() : ""
     * <li>userAgent : request.getHeader("USER-AGENT")
     * <li>ip : request.getRemoteAddr()
     * <li>zone : request.getAttribute("zone")
     * <li>memo : request.getAttribute("memo")
     * <li>name : request.getAttribute("title")
     * <li>pub : Publication id if any
     * <li>audiencement : The list of the logged member's read categories if available
     * </ul>
     * 
     * When a jcmsContext is available, the following keys are also set :
     * <ul>
     * <li>ccat : jcmsContext.getCurrentCategory()
     * <li>portal : jcmsContext.getPortal()
     * <li>portal_title : jcmsContext.getPortal().getTitle(lang)
     * <li>pcat : jcmsContext.getPortalCategory() : the category directly containing the portal
     * <li>ctxtcat : jcmsContext.getCtxCategories() : the main portal categories
     * <li>pub : jcmsContext.getPublication()
     * </ul>
     * 
     * @param request
     *            The request served by jCMS.
     * @param data
     *            The current EventData to be enriched with additionnal environment values.
     * @return The basic map for the <code>Environment</code> object.
     */
    public static Map<String, String> generateAccessContextMap(HttpServletRequest request, EventData data) {
        Map<String, String> map = new HashMap<>();
        
        map.put(METHODE, Util.getString(request.getMethod(), "").toUpperCase());
        
        String lang = (String)request.getAttribute("userLang");
        map.put(LANGUAGE, lang);
        // The country part gets a leading underscore. With lang "fr" and request locale fr_FR,
        // COUNTRY is "_FR" and LOCALE is "fr_FR". A locale without a country falls back to
        // I18nUtil.getLanguageKey.
        String countryLang = "";
        Locale locale = request.getLocale();
        if (locale != null) {
        	countryLang = "_" + (Util.notEmpty(locale.getCountry()) ? locale.getCountry() : I18nUtil.getLanguageKey(locale));
        }
        map.put(COUNTRY, countryLang);
        map.put(LOCALE, lang + countryLang);
        
        String userAgent = Util.getString(request.getHeader("USER-AGENT"), "");
        map.put(USERAGENT, userAgent);
        String remoteAddr = request.getRemoteAddr();
        String xForward = HttpUtil.getXForwardedFor(request);

        // Reverse lookups only happen when the property is true. If a lookup fails, the values
        // already resolved keep their host names and the rest stay raw addresses.
        if (Channel.getChannel().getBooleanProperty(ANALYTICS_RESOLVEHOST_PROP, false)) {
            try {
                InetAddress remoteAddrInet = InetAddress.getByName(remoteAddr);
                remoteAddr = remoteAddrInet.getHostName();

                if (Util.notEmpty(xForward)) {
                    InetAddress xForwardInet = InetAddress.getByName(xForward);
                    xForward = xForwardInet.getHostName();
                }
            } catch (UnknownHostException e) {
                logger.warn(e.getMessage(), e);
            }
        }
        map.put(IPADDRESS, remoteAddr);
        map.put(XFORWARD, xForward);

        map.put(REFERER, Util.getString(request.getHeader("REFERER"), ""));
        map.put(SCHEME, Util.getString(request.getScheme(), ""));
        map.put(SERVERNAME, Util.getString(request.getServerName(), ""));
        map.put(SERVERPORT, Integer.toString(request.getServerPort()));

        HttpSession session = request.getSession(false);
        map.put(SESSIONID, Util.getString(session == null ? "" : session.getId(), ""));

        Member member = (Member) request.getAttribute("loggedMember");

        JcmsJspContext jcmsContext = (JcmsJspContext) request.getAttribute("jcmsContext");
        Browser browser = null;
        if (jcmsContext != null) {
            Workspace workspace = jcmsContext.getWorkspace();
            // This workspace is provisional. It is replaced below when the request carries a
            // publication that has a workspace.
            map.put(WORKSPACE, workspace == null ? null : workspace.getId());
            if (workspace != null && member != null) {
                map.put(BELONGS_TO_WORKSPACE, Boolean.toString(member.belongsToWorkspace(workspace)));
            }

            browser = jcmsContext.getBrowser();
        }

        // Without a context Browser, browser and OS come from the configured regexes. IS_BOT is
        // only set from the Browser, and isBot() falls back to the bot regex when it is absent.
        if (browser == null) {
            SortedSet<String> browserNames = getBrowsers(userAgent);
            map.put(BROWSER, Util.join(browserNames.toArray(new String[browserNames.size()]), ","));

            SortedSet<String> oss = new TreeSet<>();

            if (Util.notEmpty(userAgent)) {
                PatternMatcher matcher = new Perl5Matcher();

                // search os
                if (matcher.matches(userAgent, PATTERN_OS)) {
                    // Perl5Matcher.matches requires the whole user agent to match the pattern. The
                    // OS regex must therefore span the entire header and capture the OS name in
                    // group 1.
                    oss.add(matcher.getMatch().group(1).toLowerCase());
                }
            }

            map.put(OS, Util.join(oss.toArray(new String[oss.size()]), ","));
        } else {
            map.put(BROWSER, browser.getBrowserName());
            map.put(OS, browser.getPlatform());
            map.put(IS_BOT, Boolean.toString(browser.isRobot()));
        }

        Group[] groups = member == null ? null : member.getGroups();
        if (Util.notEmpty(groups)) {
            map.put(GROUPS, dataToString(groups));
        }
        Publication pub = (Publication) request.getAttribute("publication");

        Workspace workspace = pub == null ? null : pub.getWorkspace();

        // The event's Data is filled from the request's "publication" attribute only when it was
        // not set already. This happens before pub is replaced from the jcms context.
        if (data.getData() == null) {
            data.setData(pub);
        }

        if (workspace != null) {
            map.put(WORKSPACE, workspace.getId());
        }

        if (jcmsContext != null) {
            PortalElement portal = (PortalElement) jcmsContext.getPortal();
            map.put(PORTAL, dataToString(portal));
            if (portal != null) {
                map.put(PORTAL_TITLE, portal.getTitle(lang));
            }
            map.put(CURRENTCAT, dataToString(jcmsContext.getCurrentCategory()));
            map.put(PORTALCAT, dataToString(jcmsContext.getPortalCategory()));
            // When a jcms context exists, its publication decides the PUBLICATION key, even if
            // that publication is null.
            pub = jcmsContext.getPublication();
            map.put(CTXTCAT, dataToString(jcmsContext.getCtxCategories()));
        }

        if (pub != null) {
            map.put(PUBLICATION, pub.getId());
        }

        Set<Category> readCats = member == null ? null : member.getReadCategorySet();
        // The ids of the member's read categories are joined with "|". Anonymous requests get "".
        map.put(AUDIENCEMENT, dataToString(readCats == null ? null : readCats.toArray(new Category[0])));

        String uri = Util.getString(request.getRequestURI(), "");
        map.put(URI, uri);
        String ctxPath = request.getContextPath();
        map.put(CONTEXT_PATH, ctxPath);
        int ctxPathLength = ctxPath.length();

        // The context path and the slash after it are dropped. URI "/ctx/jcms/a.jsp" with context
        // "/ctx" gives "jcms/a.jsp". With the root context "", "/a.jsp" gives "a.jsp".
        if (uri.length() > ctxPathLength) {
            map.put(APP_URI, uri.substring(ctxPathLength + 1));
        }

        map.put(ZONE, Util.getString(request.getAttribute("zone"), ""));

        map.put(MEMO, Util.getString(request.getAttribute("memo"), ""));

        map.put(PRINT_VIEW, Util.getString(request.getAttribute("PrintView"), ""));

        map.put(NAME, Util.getString(request.getAttribute("title"), JcmsUtil.glpd("ui.analytics.lbl.notitle")));

        // Authentication Handler
        Class<?> authHandler = AuthenticationContext.getAuthenticationHandlerClass(request);
        if (authHandler != null) {
            map.put(AUTHENTICATION_HANDLER, authHandler.getName());
        }

        // We need to check if we should keep the query String
        String queryString = Util.join(Util.getString(ServletUtil.getQueryString(request, false), "").split("&"), "&");
        boolean isSearchQuery = isSearchRequest(uri, queryString);

        boolean isGetRequest = "get".equalsIgnoreCase(request.getMethod());

        // The query string is kept for GET requests and for recognised searches of any method.
        if (queryString != null && (isGetRequest || isSearchQuery)) {
            map.put(QUERYSTRING, queryString);
        }

        // Let's try to fetch analytics search context
        processQueries(map);

        if (!map.containsKey(SEARCH_TYPE_KEY)) {
            // "normal" marks a request recognised by isSearchRequest; every other request gets
            // "none".
            if (isSearchQuery) {
                map.put(SEARCH_TYPE_KEY, NORMAL_SEARCH_TYPE);
            } else {
                map.put(SEARCH_TYPE_KEY, NONE_SEARCH_TYPE);
            }
        }

        return map;
    }

    /**
     * Return a SortedSet of Browser(s) for a specified HTTP user-agent header.
     * 
     * @param userAgent
     *            An HTTP user-agent.
     * @return
     *         The associated Browsers.
     */
    public static SortedSet<String> getBrowsers(String userAgent) {
        SortedSet<String> browsers = new TreeSet<>();

        if (Util.notEmpty(userAgent)) {
            PatternMatcher matcher = new Perl5Matcher();
            // search browser
            if (matcher.matches(userAgent, PATTERN_BROWSER)) {
                String browser = matcher.getMatch().group(1);
                // A Chrome user agent also contains "Safari". A Safari match that has "Chrome"
                // after the start of the header is reported as Chrome instead.
                if (SAFARI.equals(browser)) {
                    // check if is Chrome
                    if (userAgent.indexOf(CHROME) > 0) {
                        browser = CHROME;
                    }
                }
                // The result always holds zero or one name, in lower case.
                browsers.add(browser.toLowerCase());
            }
        }

        return browsers;
    }

    public static SortedSet<String> getBots(String userAgent) {
        SortedSet<String> bots = new TreeSet<>();
        if (Util.notEmpty(userAgent)) {
            PatternMatcher matcher = new Perl5Matcher();
            // search bot
            if (matcher.matches(userAgent, PATTERN_BOT)) {
                String bot = matcher.getMatch().group(1);
                bots.add(bot.toLowerCase());
            }
        }

        return bots;
    }

    /**
     * Process Query fetch from EnvironnementMap
     * Currently it will parse the Query in the following keys:
     * <ul>
     * <li>text: fulltext</li>
     * <li>cids : Category ids</li>
     * <li>gids : Group ids</li>
     * <li>mids : Member ids</li>
     * <li>types : Types regular</li>
     * <li>sort</li>
     * <li>hist</li>
     * <li>mode</li>
     * </ul>
     * 
     * @param envMap
     */
    public static void processQueries(Map<String, String> envMap) {
        String query = envMap.get(QUERYSTRING);

        // An absent or empty query blanks every search key so that stored events always have them.
        // SEARCH_MODE is not set in this case.
        if (Util.isEmpty(query)) {
            envMap.put(QUERYSTRING, "");
            envMap.put(SEARCH_FULLTEXT, "");
            envMap.put(SEARCH_CATEGORY, "");
            envMap.put(SEARCH_GROUPS, "");
            envMap.put(SEARCH_MEMBERS, "");
            envMap.put(SEARCH_TYPES, "");
            envMap.put(SEARCH_SORT, "");
            envMap.put(SEARCH_HIST, "");

            return;
        }
        try {
            QueryHandler qh = new QueryHandler(query);
            boolean isExactMode = qh.isModeExact();

            // Add query Handler Mode
            envMap.put(SEARCH_MODE, qh.getMode());

            String text = Util.getString(qh.getText(), "");

            String[] terms = Util.split(text, " ");

            // Handle two different cases among removing every term that as a term whose length is lower than 3 or skip it
            if (isExactMode) {
                // Term length filtering will be handled by the search engine
                envMap.put(SEARCH_FULLTEXT, text);
            } else {
                SortedSet<String> termSet = new TreeSet<>();

                for (int j = 0; j < terms.length; ++j) {
                    if (terms[j].length() >= 3) {
                        termSet.add(terms[j]);
                    }
                }
                envMap.put(SEARCH_FULLTEXT, Util.join(termSet, " "));
            }

            envMap.put(SEARCH_CATEGORY, Util.join(qh.getCids(), " "));
            envMap.put(SEARCH_GROUPS, Util.join(qh.getGids(), " "));
            envMap.put(SEARCH_MEMBERS, Util.join(qh.getMids(), " "));
            Set<String> s = new TreeSet<>();
            if (Util.notEmpty(qh.getTypes())) {
                for (int i = 0; i < qh.getTypes().length; i++) {
                    // Only the short class names are stored, sorted and deduplicated.
                    s.add(Util.getClassShortName(qh.getTypes()[i]));
                }
            }
            envMap.put(SEARCH_TYPES, Util.join(s, " "));
            // Just convert to String
            s = new HashSet<>();
            s.add(qh.getSort());
            envMap.put(SEARCH_SORT, Util.join(s, "&"));
            // Convert to YES/NO rather to array of boolean
            s = new HashSet<>();
            // Only the presence of a history value is stored, as "YES" or "NO".
            s.add(Util.isEmpty(qh.getHist()) ? "NO" : "YES");
            envMap.put(SEARCH_HIST, Util.join(s, " "));
        } catch (Exception e) {
            // A parsing failure is logged. Keys already written before the failure stay in the
            // map.
            logger.warn("An exception occured while building QueryHandler: " + e.getMessage() + " on queryString: " + query, e);
        }
    }

    // Query strings and URIs identifying a search request; without a channel there is no query resource
    private static final String QUERY_RESOURCE = Channel.getChannel() == null ? "" : ResourceHelper.getQuery();

    public static String[] SEARCH_ALLOWED_QS = {"jsp=front%2Fquery.jsp",
                                                "jsp=" + ServletUtil.encodeURL(QUERY_RESOURCE)};

    /**
     * The URIs and the encoded "jsp=" query values that mark a search. Query strings are compared
     * in their raw encoded form, hence "%2F" for "/".
     */
    public static String[] SEARCH_ALLOWED_URI = {"query.jsp", QUERY_RESOURCE};

    public static boolean isSearchRequest(String uri, String queryString) {
        if (Util.isEmpty(uri)) {
            return false;
        }

        // A search URI with an empty query string is not counted as a search.
        if (Util.isEmpty(queryString)) {
            return false;
        }

        boolean isSearch = false;

        // Any single URI or query string match is enough.
        for (int i = 0; i < SEARCH_ALLOWED_URI.length; i++) {
            if (uri.indexOf(SEARCH_ALLOWED_URI[i]) != -1) {
                isSearch = true;
            }
        }

        for (int i = 0; i < SEARCH_ALLOWED_QS.length; i++) {
            if (queryString.indexOf(SEARCH_ALLOWED_QS[i]) != -1) {
                isSearch = true;
            }
        }

        return isSearch;
    }

    /**
     * Convert an Data Array to a String formatted list of id to store into MDB Environment.
     * 
     * @param arr
     *            An data array to convert.
     * @return A formatted String of Data ids.
     */
    private static String dataToString(final Data[] arr) {
        // Null entries are skipped and ids are joined with "|". [a, null, b] gives "a|b", and an
        // empty array gives "".
        if (arr == null) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        int cpt = 0;

        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null) {
                if (cpt > 0) {
                    result.append("|");
                }
                result.append(arr[i].getId());

                cpt++;
            }
        }

        return result.toString();
    }

    /**
     * Returns the data id (maximumally backward compatible way).
     * 
     * @param data
     *            data to convert.
     * @return A formatted String.
     */
    private static String dataToString(Data data) {
        if (data == null) {
            return "";
        }

        return data.getId();
    }

    public void runDayAgent(Date startDate, Date endDate, Workspace workspace, String urid, final boolean isScheduled,
                            final boolean defaultContext) {
    	runDayAgent(startDate, endDate, workspace, urid, isScheduled, defaultContext, null);
    }
    public void runDayAgent(Date startDate, Date endDate, Workspace workspace, String urid, final boolean isScheduled,
            final boolean defaultContext, Date ignoreBeforeDate) {

		Set<Workspace> workspaceSet = new HashSet<>();
		if (workspace != null) {
			workspaceSet.add(workspace);
		}
		// A null workspace is passed on as a null set, which later means "every compatible
		// workspace".
		runDayAgent(startDate, endDate, (workspace == null ? null : workspaceSet), urid, this.agentList, isScheduled,
				defaultContext, ignoreBeforeDate);
    }

    /**
     * Helper method for quick running day based analytics agent
     * 
     * @param startDate
     *            of agent
     * @param endDate
     *            of agent
     * @param workspaceSet
     *            to be analyzed
     * @param urid
     *            if any
     */
    public void runDayAgent(Date startDate, Date endDate, Set<Workspace> workspaceSet, String urid,
            final Set<AbstractStatisticAgent> agentList, final boolean isScheduled, final boolean defaultContext) {
    	runDayAgent(startDate, endDate, workspaceSet, urid, agentList, isScheduled, defaultContext, null);
    }
    public void runDayAgent(Date startDate, Date endDate, Set<Workspace> workspaceSet, String urid,
            final Set<AbstractStatisticAgent> agentList, final boolean isScheduled, final boolean defaultContext, Date ignoreBeforeDate) {

        runPeriodAgent(startDate, endDate, new Day(), workspaceSet, urid, agentList, isScheduled, defaultContext, ignoreBeforeDate);
    }
    
    /**
     * Return the Set of Workspace to analyse. If the workspaceSet is empty then return all the Workspaces
     * @param workspaceSet
     * @return
     */
    private Set<Workspace> getRealWorkspaceSet(Set<Workspace> workspaceSet) {
    	// We should, if the agent is workspace aware and if workspace is null, agregate all datas        
    	Set<Workspace> realWorkspaceSet = new HashSet<>(); 
        // An empty or null set stands for every non-model workspace (see getCompatibleWorkspaceSet
        // with no member).
        if (Util.isEmpty(workspaceSet)) {
                realWorkspaceSet.addAll(AnalyticsManager.getCompatibleWorkspaceSet());
            }
        else {
        		realWorkspaceSet.addAll(workspaceSet);  
		}
		return realWorkspaceSet;
    }

    /**
     * Helper method for quick running period based analytics agent
     * 
     * @param startDate
     *            of agent
     * @param endDate
     *            of agent
     * @param period
     *            period type (day, week, month, year)
     * @param workspaceSet
     *            to be analyzed
     * @param urid
     *            if any
     */
    public void runPeriodAgent2(Date startDate, Date endDate, AbstractPeriod period, Set<Workspace> workspaceSet, String urid,
            final Set<AbstractStatisticAgent> agentList, final boolean isScheduled, final boolean defaultContext) {
    	runPeriodAgent(startDate, endDate, period, workspaceSet, urid, agentList, isScheduled, defaultContext, null);
    }
    /**
     * Splits the range into consecutive periods and submits one job per period to the executor.
     * The method returns without waiting for the jobs.
     */
    public void runPeriodAgent(Date startDate, Date endDate, AbstractPeriod period, Set<Workspace> workspaceSet, String urid,
            final Set<AbstractStatisticAgent> agentList, final boolean isScheduled, final boolean defaultContext,
            Date ignoreBeforeDate) {

        // A missing period or bound makes this a no-op. So do an empty agent set and an analysis
        // provider that is absent or disabled.
        if (period == null || startDate == null || endDate == null) {
            return;
        }

        if (Util.isEmpty(agentList)) {
            logger.warn("No agent are available for analysis");
            return;
        }

        if (analysisProvider == null || !analysisProvider.isEnabled()) {
            logger.warn("No storage handlers are available for analysis");
            return;
        }
        
        Set<Workspace> realWorkspaceSet = getRealWorkspaceSet(workspaceSet);

        // Consider that this date is is the jcmsLanguage
        Locale l = channel.getCurrentUserLocale();

        // Prepate Startdate and endDate
        Date currentStartDate = DateUtil.getDayStartDate(startDate, l);
        // The start is moved to the start of ignoreBeforeDate's day when it would come earlier.
        if (ignoreBeforeDate != null) {
        	Date minDate = DateUtil.getDayStartDate(ignoreBeforeDate, l);
        	if (currentStartDate.before(minDate)) {
        		currentStartDate = minDate;
        	}
        }
        Date currentEndDate = DateUtil.getDayEndDate(endDate, l);
        Date nowEndDate = DateUtil.getDayEndDate(new Date(), l);
        
      
        // Correct currentEndDate if we consider agregation for a day in the futur
        if (currentEndDate.getTime() > nowEndDate.getTime()) {
            currentEndDate = nowEndDate;
        }

        // Create Range interval
        Interval rangeInterval = new Interval(currentStartDate, currentEndDate, null);
        // The first period is the one containing the clamped start. A Day starting mid-range
        // therefore covers the whole calendar day.
        Interval interval = period.getInterval(currentStartDate, l);

        while (interval.overlapWith(rangeInterval)) {

            StatisticContext statContext = new StatisticContext();
            // Handle up to date agregation data
            statContext.setAllAnalyzedWorkspaceSet(Util.isEmpty(workspaceSet) ? null : realWorkspaceSet);
            statContext.setUrid(urid);
            statContext.setScheduled(isScheduled);
            statContext.setGlobalAnalyze(defaultContext);

            statContext.setStartDate(interval.getStartDate());
            statContext.setEndDate(interval.getEndDate());

            // test if there is already an analyze running that include this one

            if (Util.notEmpty(currentAnalyzeList)) {
                boolean stop = false;
                for (AnalyzeListener listener : currentAnalyzeList) {
                    // A period is skipped, not queued again, when a running analysis has a
                    // compatible context.
                    if (listener.isRunning() && listener.getContext().isCompatible(statContext)) {

                        DateFormat df = SimpleDateFormat.getDateInstance();
                        logger.info(String.format("An analysis with compatible context (startDate : %s, endDate : %s) is running, or in queue. discard the current analysis launch",
                                                  df.format(statContext.getStartDate()), df.format(statContext.getEndDate())));
                        stop = true;
                        break;
                    }
                }
                if (stop) {
                    interval = period.getNextInterval(interval, l);
                    continue;

                }
            }
            
			// Get the right agent list
            List<AbstractStatisticAgent> realAgentList = createRealAgentList(agentList, defaultContext, realWorkspaceSet,
                            statContext);
            AnalyzeListener listener = new AnalyzeListener(statContext, buildNewListenerId());
            // The listener is registered before the job is submitted. It leaves the list only
            // through deleteAnalyze.
            currentAnalyzeList.add(listener);

            // Day periods are analysed from the interval's start date. Every other period type
            // passes the whole interval.
            if (period instanceof Day) {
                analyzeExecutorService.submit(new AnalyzeJob(interval.getStartDate(), statContext, realAgentList, listener));
            } else {
                analyzeExecutorService.submit(new PeriodAnalyzeJob(interval, statContext, realAgentList, listener));
            }

            interval = period.getNextInterval(interval, l);

        }

    }

    
	/**
	 * Return the agents list to compute. The {@link StatisticContext} global or workspace related
	 * has the corresponding {@link StatisticContext#setAnalyzedWorkspace(Workspace)} set.
	 * 
	 * @param agentList
	 * @param defaultContext
	 * @param workspaceSet
	 * @param statContext
	 * @return the agent list with a {@link StatisticContext} for each Workspace and another one for the global aggregation (analyzed workspace == null)
	 */
    private List<AbstractStatisticAgent> createRealAgentList(final Set<AbstractStatisticAgent> agentList, boolean defaultContext, Set<Workspace> workspaceSet,
		    StatisticContext statContext) {
	// Each registered agent is cloned per context, so per-workspace state is never shared. With 3
	// registered agents, 2 workspaces and defaultContext true, this gives 9 agents.
	List<AbstractStatisticAgent> realAgentList = new ArrayList<>();

		    if (defaultContext) {
			// Aggregation of all the data whatever the Workspace or not
			StatisticContext sc = new StatisticContext(statContext);
		    // A null analyzed workspace marks the global aggregation over all data.
		    sc.setAnalyzedWorkspace(null);
		    for (AbstractStatisticAgent originalAgent : AnalyticsManager.getInstance().getAgents()) {
				try {
				    AbstractStatisticAgent agent = originalAgent.clone();
					agent.init(sc);
					realAgentList.add(agent);
				} catch (CloneNotSupportedException e) {
					logger.warn("Cannot add agent " + originalAgent.getClass().getName(), e);
				}
			}

		    }
    		// a StatisticContext with a corresponding Workspace
		    if (Util.notEmpty(workspaceSet)) {

		    for (Workspace ws : workspaceSet) {
			    StatisticContext sc = new StatisticContext(statContext);
			    sc.setAnalyzedWorkspace(ws);
			    for (AbstractStatisticAgent originalAgent : AnalyticsManager.getInstance().getAgents()) {
					try {
					    AbstractStatisticAgent agent = originalAgent.clone();
						agent.init(sc);
						realAgentList.add(agent);
					} catch (CloneNotSupportedException e) {
						logger.warn("Cannot add agent " + originalAgent.getClass().getName(), e);
					}
				}

    		}
		    }

    	    return realAgentList;
		}

    private String buildNewListenerId() {
	return UUID.randomUUID().toString();
    }

    public List<AnalyzeListener> getCurrentAnalyzeListener() {
        return currentAnalyzeList;
    }

    public void deleteAnalyze(AnalyzeListener listener) {
        currentAnalyzeList.remove(listener);
    }

    /**
     * init an alarm to call launch agents
     */
    public void initAlarms() {
        // /////////////////////////
        // Day Analysis alarm
        // /////////////////////////
        try {
            logger.debug("Registering analytics day alarm");
            AlarmManager alarmManager = channel.getAlarmManager(JCMS_ANALYTICS_ALARM_MANAGER);
            // This default schedule applies when the property is unset. An unparsable or past
            // schedule is logged and no alarm is registered.
            String alarmTime = channel.getProperty("jcms.analytics.day.schedule", "30 0 * * * *");
            alarmManager.addAlarm(new AlarmEntry(alarmTime, new DayAnalyticsAlarmListener()));
        } catch (PastDateException pde) {
            logger.warn(pde.getMessage(), pde);
        } catch (ParseException pe) {
            logger.warn(pe.getMessage(), pe);
        }
    }

    /**
     * Reinit current alarms
     */
    public void reinitAlarms() {
        // Every alarm of this manager is removed first, so calling this again does not register
        // the day alarm twice.
        Channel.getChannel().getAlarmManager(JCMS_ANALYTICS_ALARM_MANAGER).removeAllAlarms();
        initAlarms();
    }

    private class DayAnalyticsAlarmListener extends TransactionalAlarmListener {

        /**
         * {@inheritDoc}
         * @see com.daldator.jcms.db.TransactionalAlarmListener#handleTransactionalAlarm(com.daldator.jdring.AlarmEntry)
         */
        @Override
        public void handleTransactionalAlarm(AlarmEntry alarmEntry) {
            runDayAgentFromAlarm();
        }
    }

    public void runDayAgentFromAlarm() {
    	// Alarm runs are flagged as scheduled. Both the alarm path and the manual path aggregate
    	// globally.
    	runDayAgent(true, true);
    }

    public void runDayAgent() {
        runDayAgent(false, true);
    }
    
    public Date getIgnoreBeforeDate() {
		// The property holds a date in the basic ISO form yyyyMMdd. A malformed value makes
		// LocalDate.parse throw DateTimeParseException.
		String propValue = channel.getProperty(JCMS_ANALYTICS_IGNORE_BEFORE_DATE_PROP, null);
		if (Util.isEmpty(propValue)) {
			return null;
		}
		// The property holds a date only (yyyyMMdd), taken at the start of the day
		ZonedDateTime zdt = LocalDate.parse(propValue, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(ZoneId.systemDefault());
		if (zdt == null) {
			return null;
		}
		return Date.from(zdt.toInstant());
    }

    /**
     * Run the generator for the last day achievable, like same day yesterday for the newest day.
     * @param isScheduled If this agent URID (so recommendation) are will only concern schedule's data. This will normally set to false, but to true for AnalyticAlarm scheduler
     * @param defaultContext True if the Workspace will be null and the result will be the aggregation of every workspace
     */
	private void runDayAgent(boolean isScheduled, boolean defaultContext) {
		// The range ends yesterday. It starts the day after the earliest latest-analyze date
		// across agents, so every agent catches up. If agents last ran on days D-5 and D-3, the
		// range is D-4 to D-1.
		Date ignoreBeforeDate = getIgnoreBeforeDate();
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(new Date(System.currentTimeMillis() - 86400000L)); // Yesterday

        startCal.setTimeInMillis(endCal.getTimeInMillis()); // Same Day by default
        List<AbstractStatisticAgent> alist = getAgents();

        if (Util.notEmpty(alist)) {
        	long startDate = Long.MAX_VALUE;
        	for (AbstractStatisticAgent agent : alist) {
        		Date d = agent.getLatestAnalyzeDate();
        		if (d != null) {
        			long time = d.getTime();
        			if (startDate > time) {
        				startDate = time;
        			}
        		}
        	}
        	// No agent has analysed anything yet, so the start falls back to the oldest date
        	// stored by the handlers.
        	if (startDate == Long.MAX_VALUE) {
        		startDate = getOlderAnalyticsDataDate().toEpochMilli();
        	} else {
        		startDate = startDate + 86400000L;
        	}
        	// The start never moves later than yesterday.
        	if (startCal.getTimeInMillis() > startDate) {
        		startCal.setTimeInMillis(startDate);
        	}
        	// The start never moves earlier than the ignore-before date.
        	if (ignoreBeforeDate != null && startCal.getTimeInMillis() < ignoreBeforeDate.getTime()) {
        		startCal.setTimeInMillis(ignoreBeforeDate.getTime());
        	}
        }


        // This is the current channel, fetched again; it shadows the field of the same name.
        Channel channel = Channel.getChannel();

        // Prepare Startdate and endDate for the current User's locale
        Locale currentLocale = channel.getCurrentUserLocale();

        Date startDate = DateUtil.getDayStartDate(startCal.getTime(), currentLocale);
        Date endDate = DateUtil.getDayEndDate(endCal.getTime(), currentLocale);

        AnalyticsManager.getInstance().runDayAgent(startDate, endDate, null, channel.getUrid(), isScheduled, defaultContext, ignoreBeforeDate);
    }
    
    
	/**
	 * @return the oldest analytics data date of all the storage handlers
	 */
	private Instant getOlderAnalyticsDataDate() {
		if (Util.isEmpty(storageHandlerList)) {
			// With no handlers, the furthest representable instant is returned. runDayAgent then
			// keeps yesterday as the start, because that value is never earlier.
			return Instant.ofEpochMilli(Long.MAX_VALUE);
		}

		Instant result = null;
		for (AbstractStorageHandler agent : storageHandlerList) {
			Instant date = agent.getOlderAnalyticsDataDate();
			// Keeps the earliest date reported by any handler.
			if (result == null || result.isAfter(date)) {
				result = date;
			}
		}

		return result;
	}
    
    /**
     * Shifts the date by the default time zone's offset at that instant, daylight saving included.
     * The locale does not choose the zone; it only configures the Calendar.
     */
    public static Calendar getUtcTime(Date startDate, Locale locale) {
        Calendar cal = Calendar.getInstance(locale);
        cal.setTime(startDate);
        TimeZone tz = cal.getTimeZone();
        int offset = tz.getRawOffset();
        if (tz.inDaylightTime(startDate)) {
            offset = offset + tz.getDSTSavings();
        }
        // Java's % keeps the sign of the dividend, so negative offsets split cleanly. For example,
        // -12600000 ms gives -3 hours and -30 minutes, and +5400000 ms gives +1 hour and +30
        // minutes.
        int hourOffset = offset / 1000 / 60 / 60;
        int minuteOffset = (offset / 1000 / 60) % 60;
        cal.add(Calendar.HOUR_OF_DAY, hourOffset);
        cal.add(Calendar.MINUTE, minuteOffset);
        return cal;
    }

    public static void completeMetricObjectSet(Set<AbstractReportMetric> metricSet, Date startDate, Date endDate, Locale locale, Class<? extends AbstractReportMetric> metricClass) throws ReflectiveOperationException  {

        // Walks one day at a time from startDate while before endDate, and adds a metric of
        // metricClass for every missing day except today. metricClass needs a no-argument
        // constructor.
        Calendar startCal = Calendar.getInstance(locale);
        startCal.setTime(startDate);
        List<AbstractReportMetric> metricList = new ArrayList<>();

        while (startCal.getTimeInMillis() < endDate.getTime()) {
            boolean exist = false;
            Date currentDate = startCal.getTime();
            if (DateUtil.isSameDay(new Date(), currentDate)) {
                // not on today, we don't want to have ExternalInteractions or other DailyReportMetrics
                // empty otherwise we would miss the fact that ExternalInteraction will possibly fill
                // that day's aggregations
                // This one could be eventually needed by the AbstractReportMetric.checkAbsoluteMetrics(dependance)
                // but I can't think out of the top of my head.
            } else {
                for (AbstractReportMetric nextMetric : metricSet) {
                    if (DateUtil.isSameDay(currentDate, nextMetric.getStartDate())) {
                        exist = true;
                        // checkAbsoluteMetrics receives the metrics of the earlier days in
                        // chronological order. The order of this list must be kept.
                        nextMetric.checkAbsoluteMetrics(metricList);
                        metricList.add(nextMetric);
                        break;
                    }
                }

                if (!exist) {
					AbstractReportMetric metric = metricClass.getDeclaredConstructor().newInstance();
                    metric.setStartDate(startCal.getTime());
                    // A created metric spans from the walk position to the end of that day.
                    metric.setEndDate(DateUtil.getDayEndDate(startCal.getTime(), locale));
                    metricSet.add(metric);
                    metric.checkAbsoluteMetrics(metricList);
                    metricList.add(metric);
                }

            }

            // Increment day
            DateUtil.rollAndAdd(startCal, Calendar.DAY_OF_YEAR, 1);
        }

    }

    public static Set<AbstractReportMetric> aggregateAllUrid(Set<AbstractReportMetric> metricSet, Class<? extends AbstractReportMetric> metricClass) throws ReflectiveOperationException  {
        Set<AbstractReportMetric> aggregatedMetricSet = new TreeSet<>(new AbstractStatisticAgent.AbstractReportMetricComparator());
        if (Util.isEmpty(metricSet)) {
            return aggregatedMetricSet;
        }

        // Metrics with equal start, end and workspace and with compatible classes are summed into
        // one fresh instance. The result is ordered by AbstractReportMetricComparator.
        for (AbstractReportMetric metric : metricSet) {
            AbstractReportMetric existingMetric = getSameMetric(aggregatedMetricSet, metric);
            if (existingMetric != null) { // agregate
                existingMetric.aggregateUridData(metric);
            } else { // new metric to add
				AbstractReportMetric newMetric = metricClass.getDeclaredConstructor().newInstance();
                newMetric.setReportDate(metric.getReportDate());
                newMetric.setStartDate(metric.getStartDate());
                newMetric.setEndDate(metric.getEndDate());
                newMetric.setWorkspaceId(metric.getWorkspaceId());
                newMetric.aggregateUridData(metric);
                aggregatedMetricSet.add(newMetric);
            }
        }
        return aggregatedMetricSet;
    }

    private static AbstractReportMetric getSameMetric(Set<AbstractReportMetric> metricSet, AbstractReportMetric metric) {
        if (Util.isEmpty(metricSet) || Util.isEmpty(metric)) {
            return null;
        }
        AbstractReportMetric res = null;
        for (AbstractReportMetric aux : metricSet) {
            if (isCompatible(aux, metric)) {
                res = aux;
                break;
            }
        }

        return res;
    }

    private static boolean isCompatible(AbstractReportMetric metric1, AbstractReportMetric metric2) {
        if (metric1 == null) {
            return false;
        }

        // define if the metrics could be aggregated
        if (metric1.getStartDate() != null && metric1.getStartDate().compareTo(metric2.getStartDate()) != 0) {
            return false;
        } else if (metric1.getStartDate() == null && metric2.getStartDate() != null) {
            return false;
        }

        if (metric1.getEndDate() != null && metric1.getEndDate().compareTo(metric2.getEndDate()) != 0) {
            return false;
        } else if (metric1.getEndDate() == null && metric2.getEndDate() != null) {
            return false;
        }

        // metric1 must be of metric2's class or a subclass of it.
        if (!metric2.getClass().isAssignableFrom(metric1.getClass())) {
            return false;
        }

        // Workspace ids must both be null or be equal.
        if ((metric1.getWorkspaceId() == null && metric2.getWorkspaceId() != null)
            || (metric1.getWorkspaceId() != null && metric1.getWorkspaceId().compareTo(metric2.getWorkspaceId()) != 0)) {
            return false;
        }
        return true;
    }

    /***
     * Aggregate source Map into target Map. Source Map and target Map are key - Integer values
     * 
     * @param target
     *            Integer Map
     * @param source
     *            Integer Map
     */
    public static void aggregateKeyIntegerMap(Map<String, Integer> target, Map<String, Integer> source) {
        // nothing to do
        if (Util.isEmpty(source)) {
            return;
        }
        if (target == null) {
            return;
        }
        // When the target is empty, the source is copied as is, including null values. The merge
        // loop below turns nulls into 0. For example, target {a=2} and source {a=3, b=null} give
        // {a=5, b=0}.
        if (Util.isEmpty(target) && Util.notEmpty(source)) {
            target.putAll(source);
            return;
        }

        // get target entry set and browse it
        Iterator<Entry<String, Integer>> sourceIterator = source.entrySet().iterator();
        while (sourceIterator.hasNext()) {
            Entry<String, Integer> sourceNode = sourceIterator.next();
            String key = sourceNode.getKey();
            Integer sourceValue = sourceNode.getValue();
            if (sourceValue == null) {
                sourceValue = 0;
            }

            if (target.containsKey(key)) {
                // only increase the value
                Integer targetValue = target.get(key);
                if (targetValue == null) {
                    targetValue = 0;
                }
                target.put(key, sourceValue + targetValue);
            } else {
                target.put(key, sourceValue);
            }
        }
    }

    /***
     * Aggregate source Map into target Map. Source Map and target Map are key - Long values
     * 
     * @param target
     *            Long Map
     * @param source
     *            Long Map
     */
    public static void aggregateKeyLongMap(Map<String, Long> target, Map<String, Long> source) {
        // nothing to do
        if (Util.isEmpty(source)) {
            return;
        }
        if (target == null) {
            return;
        }

        // Same rules as aggregateKeyIntegerMap, with Long sums.
        if (Util.isEmpty(target) && Util.notEmpty(source)) {
            target.putAll(source);
            return;
        }

        // get target entry set and browse it
        Iterator<Entry<String, Long>> sourceIterator = source.entrySet().iterator();
        while (sourceIterator.hasNext()) {
            Entry<String, Long> sourceNode = sourceIterator.next();
            String key = sourceNode.getKey();
            Long sourceValue = sourceNode.getValue();
            if (sourceValue == null) {
                sourceValue = 0L;
            }

            if (target.containsKey(key)) {
                // only increase the value
                Long targetValue = target.get(key);
                if (targetValue == null) {
                    targetValue = 0L;
                }
                target.put(key, sourceValue + targetValue);
            } else {
                target.put(key, sourceValue);
            }
        }
    }

    /***
     * Aggregate source Map into target Map. Source Map and target Map are key-data Double values
     * 
     * @param target
     *            key - Double Map
     * @param source
     *            key - Double Map
     */
    public static void aggregateDateKeyDoubleMap(Map<Date, Double> target, Map<Date, Double> source) {
        // nothing to do
        if (Util.isEmpty(source)) {
            return;
        }
        if (target == null) {
            return;
        }

        // Same rules as aggregateKeyIntegerMap, with Double sums keyed by date.
        if (Util.isEmpty(target) && Util.notEmpty(source)) {
            target.putAll(source);
            return;
        }

        // get target entry set and browse it
        Iterator<Entry<Date, Double>> sourceIterator = source.entrySet().iterator();
        while (sourceIterator.hasNext()) {

            Entry<Date, Double> sourceNode = sourceIterator.next();
            Date key = sourceNode.getKey();
            Double sourceValue = sourceNode.getValue();
            if (sourceValue == null) {
                sourceValue = 0d;
            }

            if (target.containsKey(key)) {
                // only increase the value
                Double targetValue = target.get(key);
                if (targetValue == null) {
                    targetValue = 0d;
                }
                target.put(key, sourceValue + targetValue);
            } else {
                target.put(key, sourceValue);
            }
        }
    }

    /**
     * Return a Map of the top entries of a Map<String,Integer>, sorted according to their values.
     * 
     * @param sourceMap
     *            The source MAp to sort
     * @param limit
     *            The maximum number of entries to keep
     * @return
     *         The sorted map
     */
    public SortedMap<String, Integer> getSortedTopMap(Map<String, Integer> sourceMap, int limit) {
        if (Util.isEmpty(sourceMap)) {
            return new TreeMap<>();
        }

        // Keys are ordered by descending value. The comparator never returns 0, so keys with equal
        // values are all kept.
        SortedMap<String, Integer> tempResult = new TreeMap<>(new TopMapComparator(sourceMap));
        tempResult.putAll(sourceMap);

        // then keep only the top "limit" results

        int sizeLimit = limit;

        // A limit of 0 or less yields an empty map for any non-empty source. {a=5, b=9, c=5} with
        // limit 2 keeps b and one of a or c.
        if (tempResult.size() <= sizeLimit) {
            return tempResult;
        }
        // else
        SortedMap<String, Integer> result = new TreeMap<>(new TopMapComparator(sourceMap));

        int cpt = 0;
        Iterator<Entry<String, Integer>> iterator = tempResult.entrySet().iterator();
        while (iterator.hasNext() && cpt < sizeLimit) {
            Entry<String, Integer> nextEntry = iterator.next();
            result.put(nextEntry.getKey(), nextEntry.getValue());
            cpt++;
        }

        return result;
    }

    /**
     * Return a Map of the top entries of a Map<String,Double>, sorted according to their double values.
     * 
     * @param sourceMap
     *            The source MAp to sort
     * @param limit
     *            The maximum number of entries to keep
     * @return
     *         The sorted map
     */
    public SortedMap<String, Double> getSortedTopDoubleMap(Map<String, Double> sourceMap, int limit) {
        if (Util.isEmpty(sourceMap)) {
            return new TreeMap<>();
        }

        // Same ordering and limit rules as getSortedTopMap, applied to Double values.
        SortedMap<String, Double> tempResult = new TreeMap<>(new TopDoubleMapComparator(sourceMap));
        tempResult.putAll(sourceMap);

        // then keep only the top "limit" results

        int sizeLimit = limit;

        if (tempResult.size() <= sizeLimit) {
            return tempResult;
        }
        // else
        SortedMap<String, Double> result = new TreeMap<>(new TopDoubleMapComparator(sourceMap));

        int cpt = 0;
        Iterator<Entry<String, Double>> iterator = tempResult.entrySet().iterator();
        while (iterator.hasNext() && cpt < sizeLimit) {
            Entry<String, Double> nextEntry = iterator.next();
            result.put(nextEntry.getKey(), nextEntry.getValue());
            cpt++;
        }

        return result;
    }

    /**
     * Deserialize a Map of JSON Strings into a Map of ContentTopValue
     * 
     * @param source
     * @return
     */
    public static Map<String, ContentTopValue> getDeserializedContentTopMap(Map<String, String> source) {
        Map<String, ContentTopValue> res = new HashMap<>();
        if (Util.isEmpty(source)) {
            return res;
        }

        Iterator<Entry<String, String>> iterator = source.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, String> nextEntry = iterator.next();
            res.put(nextEntry.getKey(), nextEntry.getValue() == null ? null : ContentTopValue.fromJSON(nextEntry.getValue()));
        }
        return res;
    }

    /**
     * Serialized a map of ContentTopValue into String to be saved using JSON
     * 
     * @param source
     */
    public static Map<String, String> getSerializedContentTopMap(Map<String, ContentTopValue> source) {
        Map<String, String> res = new HashMap<>();
        if (Util.isEmpty(source)) {
            return res;
        }
        Iterator<Entry<String, ContentTopValue>> iterator = source.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, ContentTopValue> nextEntry = iterator.next();
            res.put(nextEntry.getKey(), nextEntry.getValue() == null ? null : nextEntry.getValue().toJSON());
        }
        return res;

    }

    /**
     * Aggregate source Map into target Map, adding the request counts of ContentTopValue
     * 
     * @param target
     *            ContentTopValue Map
     * @param source
     *            ContentTopValue Map
     */
    public static void aggregateKeyContentTopMap(Map<String, ContentTopValue> target, Map<String, ContentTopValue> source) {
        // nothing to do
        if (Util.isEmpty(source)) {
            return;
        }
        if (target == null) {
            return;
        }

        if (Util.isEmpty(target) && Util.notEmpty(source)) {
            // In this path and in the absent-key path below, the target holds the very
            // ContentTopValue objects of the source. Later add() calls on the target change them
            // in the source as well.
            target.putAll(source);
            return;
        }

        // get target entry set and browse it
        Iterator<Entry<String, ContentTopValue>> sourceIterator = source.entrySet().iterator();
        while (sourceIterator.hasNext()) {
            Entry<String, ContentTopValue> sourceNode = sourceIterator.next();

            String key = sourceNode.getKey();
            ContentTopValue sourceValue = sourceNode.getValue();

            if (sourceValue == null) {
                sourceValue = new ContentTopValue("", 0);
            }

            if (target.containsKey(key)) {
                ContentTopValue targetValue = target.get(key);
                if (targetValue == null) {
                    targetValue = new ContentTopValue("", 0);
                }

                // Only the request count is merged. The existing target value keeps its other
                // fields.
                targetValue.add(sourceValue.getRequestCount());
                target.put(key, targetValue);
            } else {
                target.put(key, sourceValue);
            }
        }

    }

    /**
     * Return the top entries of a ContentTopValue Map, sorted by request count
     * 
     * @param tempResult
     *            The source MAp to sort
     * @param limit
     *            The maximum number of entries to keep
     * @return
     *         The sorted map
     */
    public static SortedMap<String, ContentTopValue> getSortedContentTopMap(Map<String, ContentTopValue> tempResult, int limit) {
        if (Util.isEmpty(tempResult)) {
            return new TreeMap<>();
        }

        // Same ordering and limit rules as getSortedTopMap, by request count.
        SortedMap<String, ContentTopValue> result = new TreeMap<>(new ContentTopMapComparator(tempResult));
        result.putAll(tempResult);

        // then keep only the top "limit" results

        int sizeLimit = limit;

        if (result.size() <= sizeLimit) {
            return result;
        }
        // else
        SortedMap<String, ContentTopValue> res = new TreeMap<>(new ContentTopMapComparator(tempResult));

        int cpt = 0;
        Iterator<Entry<String, ContentTopValue>> iterator = result.entrySet().iterator();
        while (iterator.hasNext() && cpt < sizeLimit) {
            Entry<String, ContentTopValue> nextEntry = iterator.next();
            res.put(nextEntry.getKey(), nextEntry.getValue());
            cpt++;
        }

        return res;

    }

    /**
     * Class used to compare keys in a sorted map according to their integer value
     */
    public class TopMapComparator implements Comparator<String> {

        Map<String, Integer> base;

        public TopMapComparator(Map<String, Integer> base) {
            this.base = base;
        }

        @Override
        public int compare(String a, String b) {
            // Every compared key must be in base with a non-null value, because the values are
            // unboxed here.
            if (base.get(a) >= base.get(b)) {
                return -1;
            } else {
                return 1;
            } // returning 0 would merge keys
        }
    }

    /**
     * Class used to compare keys in a sorted map according to their double value
     */
    public class TopDoubleMapComparator implements Comparator<String> {

        Map<String, Double> base;

        public TopDoubleMapComparator(Map<String, Double> base) {
            this.base = base;
        }

        @Override
        public int compare(String a, String b) {
            if (base.get(a) >= base.get(b)) {
                return -1;
            } else {
                return 1;
            } // returning 0 would merge keys
        }
    }

    /**
     * Class used to compare keys in a sorted map according to their double value
     */
    public class DoubleMapComparator implements Comparator<String> {

        Map<String, Double> base;

        public DoubleMapComparator(Map<String, Double> base) {
            this.base = base;
        }

        @Override
        public int compare(String a, String b) {
            if (base.get(a) >= base.get(b)) {
                return -1;
            } else {
                return 1;
            } // returning 0 would merge keys
        }
    }

    /**
     * Class used to compare Entries according to their double value, in descending order
     */
    public class DoubleEntryComparator implements Comparator<Entry<? extends Comparable<?>, Double>> {

        @Override
        @SuppressWarnings("unchecked")
        public int compare(Entry<? extends Comparable<?>, Double> entry, Entry<? extends Comparable<?>, Double> entry2) {
            // descendant order
            Double value = entry.getValue();

            Double value2 = entry2.getValue();

            // Values are sorted in descending order and ties fall back to ascending key order. The
            // keys must be mutually comparable.
            int result = value2.compareTo(value);
            if (result == 0) {
                Comparable<Object> key = (Comparable<Object>) entry.getKey();
                return key.compareTo(entry2.getKey());
            }
            return result;

        }
    }

    /***
     * Compare Map of ContentTopValue entries according to the request count stored
     */
    public static class ContentTopMapComparator implements Comparator<String> {

        Map<String, ContentTopValue> base;

        public ContentTopMapComparator(Map<String, ContentTopValue> base) {
            this.base = base;
        }

        @Override
        public int compare(String a, String b) {
            ContentTopValue valA = base.get(a);
            ContentTopValue valB = base.get(b);
            // A missing or null ContentTopValue counts as a request count of 0.
            int countA = valA == null ? 0 : valA.getRequestCount();
            int countB = valB == null ? 0 : valB.getRequestCount();

            if (countA >= countB) {
                return -1;
            } else {
                return 1;
            } // returning 0 would merge keys
        }
    }

    /**
     * Return the String value representing an action
     * 
     * @param op
     * @return
     */
    public static String getActionFromOp(int op) {
        // Maps codes 0 to 5 to action names. Any other code gives "".
        switch (op) {
        case 0:
            return "OP_CREATE";
        case 1:
            return "OP_UPDATE";
        case 2:
            return "OP_DELETE";
        case 3:
            return "OP_DEEP_DELETE";
        case 4:
            return "OP_DEEP_COPY";
        case 5:
            return "OP_MERGE";
        default:
            return "";
        }
    }

    /**
     * Do i'm a valid operation action
     * 
     * @param toTest
     * @return
     */
    public static boolean isValidOperationAction(String toTest) {
        // Accepts exactly the names returned by getActionFromOp.
        return Util.arrayContains(new String[] { "OP_CREATE", "OP_UPDATE", "OP_DELETE", "OP_DEEP_DELETE",
                                                 "OP_DEEP_COPY", "OP_MERGE" },
                                  toTest);
    }

    /**
     * Get a substring from beginning of the queryString for a specified maximum length. It is important to keep the beginning parts of the
     * queryString and not the rest
     * 
     * @param queryString
     * @param maxLength
     * @return
     */
    public static String getUrlSubString(String queryString, int maxLength) {
        // Whole trailing "&" parameters are dropped until the string fits. "a=1&b=22&c=3" with max
        // 8 gives "a=1&b=22". A string that has no "&" and is too long gives "". A max of 0 or
        // less returns the input unchanged.
        if (Util.isEmpty(queryString) || queryString.length() <= maxLength || maxLength <= 0) {
            return queryString;
        }

        String result = queryString;

        boolean restart = true;
        while (restart) {
            int index = result.lastIndexOf("&");

            if (index == -1) {
                result = "";
                break;
            }
            if (index == 0) {
                result = "";
                break;
            }
            result = result.substring(0, index);

            restart = (result.length() > maxLength);

        }

        return result;
    }

    /**
     * Convert an Object to JSON using the analytics Object mapper.
     * 
     * @param o
     *            The Object to convert
     * @return The JSON String, or null if the conversion failed
     */
    public static String toJSON(Object o) {
        try {
            // Any serialization failure is logged and yields null, so callers must handle a null
            // result.
            return getInstance().getObjectMapper().writeValueAsString(o);
        } catch (Exception e) {
            logger.warn("An exception occurred while converting Object '" + (o == null ? null : o.toString()) + "' to JSON", e);
            return null;
        }
    }

    public static void removeToDayMetric(Set<AbstractReportMetric> metricSet) {
        if (Util.isEmpty(metricSet)) {
            return;
        }

        Date now = new Date();

        Set<AbstractReportMetric> toDelete = new HashSet<>();

        for (AbstractReportMetric reportMetric : metricSet) {
            // Removes metrics that start today, because today's aggregation is still incomplete.
            if (reportMetric != null && DateUtil.isSameDay(now, reportMetric.getStartDate())) {
                toDelete.add(reportMetric);
            }
        }

        if (Util.notEmpty(toDelete)) {
            metricSet.removeAll(toDelete);
        }

    }

    /**
     * @param ed
     * @return {@code true} if this EventData is identified as Bot,
     *         {@code false} otherwise
     */
    public static boolean isBot(EventData ed) {
        // The stored IS_BOT flag wins. Otherwise the whole user agent is matched against the bot
        // regex.
        if (Util.toBoolean(ed.getContext().get(IS_BOT), false)) {
            return true;
        }

        String userAgent = ed.getContext().get(USERAGENT);
        if (Util.isEmpty(userAgent)) {
            return false;
        }

        PatternMatcher matcher = new Perl5Matcher();
        return matcher.matches(userAgent, PATTERN_BOT);
    }
    
    public AbstractEventDataProvider getEventDataProvider(StatisticContext sc) {
    	if (AnalyticsManager.getInstance().isDisable()) {
    		return null;
    	}
    	
    	if (Util.isEmpty(storageHandlerList)) {
    		return null;
    	}
    	AbstractEventDataProvider provider = null;

    	// Null is returned when analytics are disabled, when there are no handlers, when the
    	// provider is absent or disabled, and when the provider throws.
    	if (analysisProvider != null && analysisProvider.isEnabled()) {
    		try {
				provider = analysisProvider.getEventDataProvider(sc);
			} catch (StorageException e) {
                logger.warn("The storage handler " + analysisProvider.getName() + " cannot generate eventDataProvider instance :" + e);
			}
    	}
    	
    	return provider;
    }
    
    public static Set<Workspace> getCompatibleWorkspaceSet() {
    	return getCompatibleWorkspaceSet(null);
    }

	/**
	 * @param member
	 * @return a Set of compatible workspaces (not model) and with ACL
	 *         'admin/reporting/analytics' or 'admin-ws/reporting/analytics'.
	 *         If member is null, all the non-model Workspaces. The WorkspaceSet
	 *         is sorted by Name
	 */
    public static Set<Workspace> getCompatibleWorkspaceSet(Member member) {
        // Model workspaces are always excluded. With a null member every other workspace is kept.
        // Otherwise either analytics ACL is enough. The result is sorted by name in the current
        // user's language.
        Set<Workspace> workspaces = Channel.getChannel().getDataSet(Workspace.class);
        Set<Workspace> validWs = new TreeSet<>(Workspace.getNameComparator(Channel.getChannel().getCurrentUserLang()));
        if (Util.isEmpty(workspaces)) {
            return validWs;
        }

		for (Iterator<Workspace> iterator = workspaces.iterator(); iterator.hasNext();) {
            Workspace ws = iterator.next();
			if (ws.isModel()) {
				continue;
			}

			AccessControlManager acm = AccessControlManager.getInstance();
            Map<String, Object> context = AccessControlUtil.getContext(ws);
            if (member == null || acm.checkAccess(member, "admin/reporting/analytics", context)
                || acm.checkAccess(member, "admin-ws/reporting/analytics", context)) {
                validWs.add(ws);
            }

        }
        return validWs;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Map<String, Map<Date, Double>> normalizeMap(Map<String, Map<Date, Double>> map) {

        Map<String, Map<Date, Double>> normalized = new HashMap<>();
        if (Util.isEmpty(map)) {
            return normalized;
        }

        ObjectDoubleTreeMap totals = new ObjectDoubleTreeMap();
        // sum by date
        for (Map<Date, Double> dMap : map.values()) {
            if (Util.isEmpty(dMap)) {
                continue;
            }
            for (Map.Entry<Date, Double> dEntry : dMap.entrySet()) {
                Double value = dEntry.getValue();
                totals.inc(dEntry.getKey(), value == null ? 0 : value.doubleValue());
            }
        }

        for (Map.Entry<String, Map<Date, Double>> mapEntry : map.entrySet()) {
            String domain = mapEntry.getKey();
            Map<Date, Double> normalizedDMap = new HashMap<>();
            normalized.put(domain, normalizedDMap);

            Map<Date, Double> dMap = mapEntry.getValue();
            for (Map.Entry<Date, Double> dMapEntry : dMap.entrySet()) {
                Date day = dMapEntry.getKey();
                Double value = dMapEntry.getValue();
                Double total = totals.getDouble(day, 0d);
                Double normal;
                // Each value becomes a percentage of that day's total across all keys. On a day
                // with a=30 and b=10, a becomes 75 and b becomes 25. A zero total gives 0.
                if (total == 0d) {
                    normal = new Double(0d);
                } else { // Normalize all value, in % of the day total
                    normal = 100 * value / total;
                }
                normalizedDMap.put(day, normal);
            }
        }

        return normalized;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Map<String, Map<Date, Double>> keptBest(Map<String, Map<Date, Double>> sourceMap, int keptEntrySet,
                                                          String otherKey) {

        // Keys are ranked by their total over all dates.
        ObjectDoubleTreeMap total = new ObjectDoubleTreeMap();
        for (Map.Entry<String, Map<Date, Double>> entry : sourceMap.entrySet()) {
            for (Double nextValue : entry.getValue().values()) {
                total.inc(entry.getKey(), nextValue);
            }
        }

        SortedMap<String, Double> sortedTotal = new TreeMap<>();
        for (Object obj : total.keySet()) {
            String key = (String) obj;
            sortedTotal.put(key, total.getDouble(obj, 0d));
        }

        Map<String, Double> topMap = new TreeMap<>();
        // The 9 largest keys are kept as they are. All the others are summed per date under
        // otherKey, so 12 keys give 9 kept entries plus otherKey. With 9 keys or fewer, otherKey
        // is never added.
        topMap.putAll(AnalyticsManager.getInstance().getSortedTopDoubleMap(sortedTotal, 9));

        Map<String, Map<Date, Double>> result = new HashMap<>();

        // add each entry to the new bookmarkMap
        for (Map.Entry<String, Map<Date, Double>> entry : sourceMap.entrySet()) {
            if (topMap.containsKey(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            } else {
                if (!result.containsKey(otherKey)) {
                    result.put(otherKey, new HashMap<Date, Double>());
                }
                aggregateDateKeyDoubleMap(result.get(otherKey), entry.getValue());
            }
        }

        return result;
    }

    private static DateFormat getDateFormat() {
        // Dates are written in GMT with a literal 'Z' and no milliseconds. The same format is used
        // for reading.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));

        return df;
    }

    /**
     * Read by getAjaxDisplayMinimumPeriod.
     */
    private static final String JCMS_ANALYTICS_AJAX_DISPLAY_MINIMUM_PERIOD = "jcms.analytics.ajax-display-minimum-period";
    
    public long getAjaxDisplayMinimumPeriod() {
        // This default applies when the property is unset.
        return channel.getLongProperty(JCMS_ANALYTICS_AJAX_DISPLAY_MINIMUM_PERIOD, 8303040000L);
    }

    
    public static RatioSeries createRatioSeries(Map<String, Integer> analysisMap, String keyLabelPrefix, String keyLabelGroup) {
		return ChartUtil.createRatioSeries(analysisMap, key -> {
        		if (keyLabelPrefix == null) {
        			return key;
        		} 
        		String label = JcmsUtil.glp(keyLabelGroup, keyLabelPrefix + key);
        		// A label that still starts with "ui." is treated as having no translation, and
        		// the raw key is shown instead.
        		if (label.startsWith("ui.")) {
        				label = key;
        		}
        		return label;
        	});
    } 


}
