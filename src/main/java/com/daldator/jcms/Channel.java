package com.daldator.jcms;
import com.daldator.io.FileDateComparator;
import com.daldator.io.IOUtil;
import com.daldator.io.Signature;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.ajax.AjaxManager;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.alert.AlertListener;
import com.daldator.jcms.alert.AlertManager;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.agent.WriteReportAgent;
import com.daldator.jcms.analytics.metric.AccessReportMetric;
import com.daldator.jcms.analytics.metric.AccountReportMetric;
import com.daldator.jcms.analytics.metric.AdminReportMetric;
import com.daldator.jcms.analytics.metric.SearchReportMetric;
import com.daldator.jcms.analytics.metric.TechnicalReportMetric;
import com.daldator.jcms.analytics.metric.WriteReportMetric;
import com.daldator.jcms.application.ApplicationManager;
import com.daldator.jcms.application.DefaultApplicationChannelListener;
import com.daldator.jcms.application.DefaultApplicationRightPolicyFilter;
import com.daldator.jcms.application.WorkspaceApplicationShortcutPolicyFilter;
import com.daldator.jcms.archive.ArchiveManager;
import com.daldator.jcms.archive.ArchivedPublication;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.jcms.authentication.cookie.AuthenticationCookie;
import com.daldator.jcms.authentication.cookie.AuthenticationCookieMemberListener;
import com.daldator.jcms.authentication.cookie.AuthenticationCookiePurgeAlarmListener;
import com.daldator.jcms.authentication.events.AuthenticationEventManager;
import com.daldator.jcms.authentication.events.LoginEvent;
import com.daldator.jcms.authentication.handlers.DelegationAuthenticationHandler;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.connection.ConnectionEvent;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.db.CacheDBListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.DBDataRevisionManager;
import com.daldator.jcms.db.DBEventLog;
import com.daldator.jcms.db.DBListener;
import com.daldator.jcms.db.DerbyManager;
import com.daldator.jcms.db.HibernateManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.db.SchemaUpdater;
import com.daldator.jcms.db.SchemaVersion;
import com.daldator.jcms.db.Transaction;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.dbmember.WorkspaceDBMemberListener;
import com.daldator.jcms.extradbdata.ExtraDBData;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessingInfo;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessingLog;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessorManager;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.jportal.JPortalListener;
import com.daldator.jcms.jportal.JPortalStructure;
import com.daldator.jcms.jportal.JPortalStructureDataController;
import com.daldator.jcms.l10n.DataLocalizationManager;
import com.daldator.jcms.ldap.LdapManager;
import com.daldator.jcms.mail.MailManager;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.mail.MailMessageDataController;
import com.daldator.jcms.mashup.ExportManager;
import com.daldator.jcms.mashup.ImportManager;
import com.daldator.jcms.media.MediaProgression;
import com.daldator.jcms.media.MediaProgressionDataController;
import com.daldator.jcms.media.MediaQueryFilter;
import com.daldator.jcms.media.MediaTracksSearchEnginePolicyFilter;
import com.daldator.jcms.member.MemberDeleteRequest;
import com.daldator.jcms.member.MemberSecurityEnforcer;
import com.daldator.jcms.memberpreference.MemberPreference;
import com.daldator.jcms.memberpreference.MemberPreferenceManager;
import com.daldator.jcms.mention.MentionController;
import com.daldator.jcms.monitoring.MonitoringManager;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.policy.ConditionTemplatePolicyFilter;
import com.daldator.jcms.policy.WizardPolicyFilter;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.portlet.PortletJspDataController;
import com.daldator.jcms.portlet.PortletQueryForeachDataController;
import com.daldator.jcms.property.PropertyManager;
import com.daldator.jcms.publicationfollower.PublicationFollower;
import com.daldator.jcms.publicationfollower.PublicationFollowerManager;
import com.daldator.jcms.publiclink.PublicDownload;
import com.daldator.jcms.publiclink.PublicLink;
import com.daldator.jcms.push.PushNotificationManager;
import com.daldator.jcms.quota.QuotaDataController;
import com.daldator.jcms.quota.QuotaManager;
import com.daldator.jcms.recenthistory.RecentHistoryDataController;
import com.daldator.jcms.recommendation.Recommendation;
import com.daldator.jcms.recommendation.RecommendationController;
import com.daldator.jcms.replicamessage.ReplicaMessage;
import com.daldator.jcms.replicamessage.ReplicaMessageManager;
import com.daldator.jcms.rest.RestManager;
import com.daldator.jcms.rss.RssTracker;
import com.daldator.jcms.search.CategorySearchEngineListener;
import com.daldator.jcms.search.LuceneMemberSearchEngine;
import com.daldator.jcms.search.LuceneSearchEnginePolicyManager;
import com.daldator.jcms.search.PublicationSearchEngineListener;
import com.daldator.jcms.security.BCryptUtil;
import com.daldator.jcms.security.ParentReadRightPolicyFilter;
import com.daldator.jcms.security.SecurityAlertMemberDataController;
import com.daldator.jcms.service.ServiceManager;
import com.daldator.jcms.shortcut.ShortcutManager;
import com.daldator.jcms.shortcut.ShortcutPolicyManager;
import com.daldator.jcms.stat.StatManager;
import com.daldator.jcms.stat.StatReportListener;
import com.daldator.jcms.thumbnail.ThumbnailPolicyManager;
import com.daldator.jcms.tools.CssPacker;
import com.daldator.jcms.tools.JsPacker;
import com.daldator.jcms.tools.PackerUtils;
import com.daldator.jcms.tracking.ReaderTracker;
import com.daldator.jcms.trash.TrashManager;
import com.daldator.jcms.unifiedinsert.UnifiedInsertManager;
import com.daldator.jcms.upload.QuotaPolicyFilter;
import com.daldator.jcms.upload.UnzipDataController;
import com.daldator.jcms.upload.UnzipRightPolicyFilter;
import com.daldator.jcms.vote.Vote;
import com.daldator.jcms.vote.VoteDataController;
import com.daldator.jcms.vote.VoteListener;
import com.daldator.jcms.webdav.cat.CatWebdavContext;
import com.daldator.jcms.widget.WidgetUtil;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.WSTypeEntry;
import com.daldator.jcms.workspace.WSTypeEntryListener;
import com.daldator.jcms.workspace.WizardPolicyManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceListener;
import com.daldator.jcms.workspace.WorkspaceManager;
import com.daldator.jcms.wysiwyg.WysiwygManager;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;
import com.daldator.jstore.BasicStorable;
import com.daldator.jstore.CleanFilter;
import com.daldator.jstore.LoadReport;
import com.daldator.jstore.LogException;
import com.daldator.jstore.Storable;
import com.daldator.jstore.Store;
import com.daldator.jstore.StoreListener;
import com.daldator.jstore.StoreUtil;
import com.daldator.jstore.jsync.JSyncListener;
import com.daldator.jstore.jsync.JSyncPreviousReplicaManager;
import com.daldator.jstore.jsync.JSyncReplica;
import com.daldator.jstore.jsync.JSyncUtil;
import com.daldator.ldap.LDAPConfiguration;
import com.daldator.util.Browser;
import com.daldator.util.DBUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.HtmlUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.MailUtil;
import com.daldator.util.ReverseComparator;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;
import com.daldator.util.mail.EmailValidator;
import generated.FaqEntry;
import generated.GlossaryEntry;
import generated.JPortal;

import java.beans.Introspector;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.mail.internet.InternetAddress;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.collections.iterators.IteratorChain;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.hibernate.Session;
import org.hibernate.TransactionException;

/**
 * The Channel is the access point for 
 * - The default Admin user
 * - The default Group
 * - Locales
 * - To the store
 * 
 * Keeps track of the global information about the current channel: name, url, store, languages,
 * reverse and forward proxy settings, limit controller, JSync replication, etc.
 * <p>
 * <code>Channel</code> represents the running JCMS instance: access to data,
 * properties, context (thread-local holders), listeners and store backups.
 */
public class Channel implements JcmsConstants, JPropertiesListener {

  /**
   * Created when the instance is constructed. deleteOnExit() in the constructor only removes it at
   * JVM exit if it is empty by then.
   */
  final File channelTempDir = Files.createTempDirectory("daldator-").toFile();

  /**
   * Each value is paired with a flag that records whether the value has been set, so false is not
   * confused with unset.
   */
  private boolean collaborativeSpacePluginActive = false;
  private boolean collaborativeSpacePluginActiveSet = false;

  private boolean collaborativeSpaceGuestEnabled = false;
  private boolean collaborativeSpaceGuestEnabledSet = false;
  private Group guestGroup = null;

  public static final String REVISION = "$Revision: 136255 $";
  
  /** Logger */
  private static final Logger logger = Logger.getLogger(Channel.class);
  
  private static final String JCMS_JVM_MINIMUM_REQUIREMENT = "11";

  static final String HTTP_HEADER_PROP_PREFIX = "channel.http-header.";

  static final String HTTP_HEADER_EXCLUDED_PROP = "channel.http-header-excluded";

  static final String GLOBAL_HTTP_HEADER_PROP_PREFIX = "channel.global-http-header.";

  static final String GLOBAL_HTTP_HEADER_EXCLUDED_PROP = "channel.global-http-header-excluded";

  static final String CHANNEL_LISTENER_PREFIX_PROP = "channel.channel-listener";

  /**
   * A single compiler instance shared by all channels.
   */
  private static PatternCompiler perl5Compiler = new Perl5Compiler();

  /** The Servlet context. */
  protected ServletContext context;
  protected String storeFilePath;
  protected ClassLoader classLoader;
  protected JcmsInfo jcmsInfo;

  /** The channel name. */
  protected String name;
  /** The application server info. */
  protected AppServerInfo appServerInfo;
  protected boolean isAvailable = false;
  /** The channel urid. */
  protected String urid; // Store urid
  /** The client side channel url. */
  protected String url; // Channel url
  /** The client side channel secured url. */
  protected String securedUrl;
  protected String uri;
  /** The Store or database */
  protected Store store;

  /** The default language. */
  protected String language;
  /** The default language in properties. */
  protected String defaultLanguage;
  /**
   * Default country of this channel
   */
  protected String country;
  /** The default locale. */
  protected Locale locale;
  /** The zone id of the timezone to be used. */
  protected ZoneId zoneId;
  /** Caching flag for the property 'is timezone enabled' */
  protected Boolean isTimeZoneEnabled = null;
  /** The date-time format */
  protected SimpleDateFormat dateTimeFormat;
  /** The default date format */
  protected SimpleDateFormat dateFormat;

  //
  // Default Group & Member
  //

  /** The default visitor Group */
  protected Group defaultGroup;
  /** The organization root group */
  protected Group organizationRootGroup;
  /** The default backward compatibility mode for FlowChart. */
  protected Boolean isFlowChartBackwardCompatibilityEnabled;
  /** The default admin */
  protected Member defaultAdmin;
  /** The default workspace */
  protected Workspace defaultWorkspace;
  /** The default send-to email */
  protected String defaultEmail;
  /**
   * Stays -1 until the constructor computes it.
   */
  protected int realPathLength = -1;
  protected File webappDir;

  //
  // Property Management
  // 
  /** The property manager. */
  protected PropertyManager propMgr;
  
  //
  // Alarm Management
  //
  protected Map<String, AlarmManager> alarmManagerMap;

  /** Keeps the alarms of the scheduled stat reports, created once the store is loaded. */
  protected StatReportListener statReportListener;
  protected CacheManager cacheManager;
  
  //
  // Type procesor
  //
  protected TypeProcessor typeProcessor;

  //
  // Security
  //
  /** The admin IP address pattern. */
  protected Pattern adminIpPattern;
  /** There is no admin.authorized.ip */
  protected boolean adminIpNoPattern = false;
  /** The workspace IP address pattern. */
  protected Pattern workspacesIpPattern;
  /** There is no workspace.authorized.ip */
  protected boolean workspacesIpNoPattern = false;

  /**
   * The *Computed flags record whether the value beside them is already known.
   */
  protected boolean isDataWriteEnabled = false;
  /** To know is the data are writable or not */
  protected boolean isDataWriteEnabledComputed = false;
  /** Set by disableDataWrite and cleared by enableDataWrite */
  private boolean dataWriteDisabled = false;
  
  protected boolean isAttachWSEnabled = false;
  /** To know is the attachment folder is in writable mode or not */
  protected boolean isAttachWSEnabledComputed = false;

  protected boolean isWebdavEnable = false;
  /** To know if the webdav is in writable mode or not */
  protected boolean isWebdavEnableComputed = false;
  
  protected boolean isGzipCompressionEnabled = false;
  
  /** To know if deploy manager is enabled or not */
  protected boolean isDeployManagerEnabled = false;
  
  /** The detected Webdav encoding. */
  protected String webdavEncoding = null;
  

  /**
   * One request and response per thread, so concurrent requests do not see each other's objects.
   */
  protected ThreadLocal<HttpServletRequest> currentServletRequest = new ThreadLocal<HttpServletRequest>();
  protected ThreadLocal<HttpServletResponse> currentServletResponse = new ThreadLocal<HttpServletResponse>();

  //
  // Newsletters
  //
  protected AlarmEntry nlAlarmEntry;
  
  // Store backups
  boolean isStoreBackupEnabled;
  protected File storeBackupDir;
  protected int storeBackupMax;

  /** The current special HTTP Header (secured) */
  protected Map<String, String> httpHeaderMap;
  /** The current special HTTP Header (excluded) */
  protected Set<String> httpHeaderExcludedSet;
  /** The current special HTTP Header for every uri */
  protected Map<String, String> globalHttpHeaderMap;
  /** The excluded HTTP Header for every uri */
  protected Set<String> globalHttpHeaderExcludedSet;

  // Reverse proxy handling
  /** Is the reverse proxy support enabled */
  protected boolean isReverseProxyEnabled = false;
  
  /** for reverse proxy: ip to conf name */
  protected HashMap<String, String> ipToReverseProxyConfNameMap = new HashMap<String, String>();
  /** for reverse proxy: conf to context path */
  protected HashMap<String, String> reverseProxyContextPath = new HashMap<String, String>();
  /** for reverse proxy: conf to base url */
  protected HashMap<String, String> reverseProxyBaseURL = new HashMap<String, String>();
  /** for reverse proxy: conf to base url (forcing https) */
  protected HashMap<String, String> reverseProxySSLBaseURL = new HashMap<String, String>();

  // Authentication handling
  protected AuthenticationManager authMgr;

  // Notification Manager
  protected NotificationManager notificationManager = null;

  protected boolean isNotificationEnabled = true;

  protected boolean isIncomingMailEnabled = false;

  protected static boolean isSSLenabled;
  protected static int SSLport;

  //
  // Resource consumption limits
  //
  /** The LimitController object */
  protected LimitController limitController;

  //
  // Replication
  //  
  /** The JSync replica */
  protected JSyncReplica jsyncReplica;
  /** If jsync is enabled */
  protected boolean jsyncEnabled;
  /** The Jsync replica url */
  protected String jsyncReplicaUrl;
  /** The jsync leader url */
  protected String jsyncLeaderUrl;
  /** True if a leader url is configured */
  protected boolean jsyncHasLeader;
  /** The jsync update mode */
  protected String jsyncUpdateMode;
  /** The delay between two stabilizations */
  protected long jsyncStabDelay;
  /** update mode equals auto? */
  protected boolean jsyncAutoUpdate;
  /** jsync sync-files enabled */
  protected boolean jsyncSyncFiles;
  /** The interval between two download */
  protected long jsyncDownloadInterval;
  /** The Jsync pattern */
  protected Pattern jsyncIpPattern;
  /** The Previous Replica Manager */
  protected JSyncPreviousReplicaManager jsyncPreviousReplicaManager;
  /** Is this replica trying to join when instanciated */
  protected boolean jsyncSuggestJoin;
  /** String of previous replica separates by comma */
  protected String jsyncExplicitReplicaList;

  //
  // Link index manager
  //
  protected LinkIndexManager lim;

  //
  // File index manager
  //
  protected FileIndexManager fim;

  protected DataListener dataListener;
  /** {@link PublicationListener} */
  protected PublicationListener pubListener;
  /**
   * Ordered and deduplicated by ChannelListener's compareTo. Listeners that compare equal collapse
   * into one entry.
   */
  protected TreeSet<ChannelListener> channelListenerSet = new TreeSet<>();

  /** {@link HibernateManager} */
  private HibernateManager hibernateMgr;

  /**
   * Set to true when a replica with a leader URL and JSync enabled has no shared secret. While
   * true, initAlertManager skips its work.
   */
  private boolean failSafeMode = false; // Fail-safe mode is disabled by default

  //
  // Store data & associated categories
  //
  /** Mapping between classes objects and their instances
   * Instances in this Map are DataSets
   */
  protected Map<Class<? extends Data>, Set<Data>> class2dataSet = new HashMap<Class<? extends Data>, Set<Data>>();

  protected Category rootCategory;
  /** The tag cloud root */
  protected Category tagRoot;
  protected Set<Category> rootCategoryAsSet;
  protected Set<Category> searchRootSet;
  protected Set<Category> refineRootSet;
  protected Set<Category> advRefineRootSet;
  
  /** The cached list of core types */
  protected ArrayList<Class<? extends Publication>> coreTypeList;

  /** Map from a language to the list of all Publication types sorted by their label in that language */
  protected Map<String, List<Class<? extends Publication>>> publicationTypeMap;
  
  /** The default query-form types */
  protected String[] defaultQueryTypes;
  /** The default query-form types-off */
  protected String[] defaultQueryTypesOff;

  /** The {@link CategoryRight} with the Jcms root as unique root */
  protected CategoryRight rootCategoryRight;
  /** The {@link CategoryRight} with an empty root list, may be assigned to {@link Member} which can only publish content without any category */
  protected CategoryRight noCategoryRight;

  /**
   * Wrapped so that single calls on the set are synchronized. Iterating over it still needs the
   * caller to lock the set.
   */
  protected Set<Publication> pubWithoutCategories = Collections.synchronizedSet(new HashSet<Publication>());

  /** The virtual ID Map (<String <code>dataID</code>s, <code>Set</code> of <String <code>virtualID</code>s>)*/
  protected HashMap<String, Set<String>> virtualIDMap = new HashMap<String, Set<String>>();

  // TypeFieldEntry caches
  // Class -> TypeFieldEntry Map
  protected HashMap<Class<?>, Map<String, TypeFieldEntry>> allTypeFieldEntriesCacheMap = new HashMap<Class<?>, Map<String, TypeFieldEntry>>();
  protected HashMap<Class<?>, Map<String, TypeFieldEntry>> exactTypeFieldEntriesCacheMap = new HashMap<Class<?>, Map<String, TypeFieldEntry>>();

  // Data controllers
  protected HashMap<Class<?>, Set<DataController>> dataControllerMap = new HashMap<Class<?>, Set<DataController>>();
  protected TreeMap<Data, ControllerStatus> dataIntegrityReport = null;
  protected Date dataIntegrityReportDate = null;

  //
  // Query manager
  //
  protected QueryManager queryMgr;
  
  // Member search engine
  protected LuceneMemberSearchEngine mbrSearchEngine;
  
  // Clean filter list
  protected List<CustomCleanFilter> cleanFilterList = new ArrayList<CustomCleanFilter>();

  protected Class<?>[] publicationSuperTypes;

  private HashMap<String, Class<?>> classNameToClassMap = new HashMap<String, Class<?>>();
  private Set<String> notFoundClassSet = new HashSet<String>();
 
  /**
   * for I18N
   */
  protected boolean isUsingAdvancedI18N = true;
  /** Set of language (iso alpha 2 lowercase) that are writen from right to left */
  protected HashSet<String> rightToLeftLanguageSet = new HashSet<String>(Arrays.asList(Util.split("ar,he", ",")));
  
  private Channel(ServletContext context, String storeFilePath, String prop, String propDir, ClassLoader loader) throws Exception {
    channelTempDir.deleteOnExit();
    logger.debug("Channel's temporary directory : " + channelTempDir);
    // Published before construction finishes, so code called from this constructor can reach the
    // instance through getChannel(); initExternalDataSources reads properties through the static
    // field. initialize() later assigns the same object again.
    channel = this;

    //
    // Interesting information for history
    //
    logger.info("******************************************");
    logger.info("Start at " + new Date());
    logger.info("Operating System: " + System.getProperty("os.name") + ", " + System.getProperty("os.version") + ", " + System.getProperty("os.arch"));
    logger.info("Java Runtime Environment: " + System.getProperty("java.version") + ", " + System.getProperty("java.vendor"));
    logger.info("Java VM: " + System.getProperty("java.vm.name") + ", " + System.getProperty("java.vm.version") + ", " + System.getProperty("java.vm.vendor"));

    // Sanity check
    if(System.getProperty("java.version").compareTo(JCMS_JVM_MINIMUM_REQUIREMENT) < 0) {
      throw new Exception("Java version does not meet JCMS requirements (" + JCMS_JVM_MINIMUM_REQUIREMENT + " or above)");
    }
    
    if(logger.isDebugEnabled()) {
      logger.debug("java.home:" + System.getProperty("java.home"));
    }
    
    //
    // Check availability of java compiler
    //
    checkToolsJar();
    
    //
    // Record servlet context
    //
    this.context = context;
    this.storeFilePath = storeFilePath;
    this.classLoader = loader;

    //
    // Read the properties file
    //
    propMgr = PropertyManager.getInstance();
    propMgr.prepare(this, propDir, prop);
    PluginManager.getInstance(); // Before reading properties
    PluginManager.getInstance().init(this); // Before reading properties
    PluginManager.getInstance().initPlugins();
    initPolicyManager();
    // Runs after plugins are initialised and the template policy filter is registered.
    propMgr.loadProperties();

    //
    // Service manager : Init available service
    //
    ServiceManager.getInstance();
    
    // Needs the properties loaded above.
    this.initChannelListenerFromProperties();

    this.initExternalDataSources();

    ThumbnailPolicyManager.getInstance();
    PluginManager.getInstance().registerPolicyFilter();

    String userAgentRegexp = getProperty("analytics.regexp.userAgent");
    if (userAgentRegexp == null) {
      logger.warn("Robot regexp undefined (analytics.regexp.userAgent)");
    } else {
      // The first character of the property value is dropped before it is passed on. An empty
      // value makes substring(1) throw and aborts startup.
      Browser.init(userAgentRegexp.substring(1));
    }
    
    name = getProperty("channel.name");
    jcmsInfo = new JcmsInfo();

    if (logger.isInfoEnabled()) {
      logger.info("Version: " + jcmsInfo.getVersion());
      logger.info("Name: " + getName());
      logger.info("URL: " + getUrl());
    }

    // An empty URID is replaced by a generated one for this run only, with a warning. A URID that
    // is present but malformed stops startup.
    urid = getProperty("channel.urid", null);
    if (Util.isEmpty(urid)) {
      urid = StoreUtil.generateUrid();
      logger.warn("URID is empty. Use a generated urid: '" + urid + "'");
    } else if (!JcmsUtil.checkUrid(urid)) {
      String msg = JcmsUtil.glp("en", "msg.bad-urid", urid);
      logger.error(msg);
      throw new Exception(msg);
    } else {
      logger.info("URID: " + urid);
    }
    
    // Check upload directory permission
    checkUploadDirectoryPermission();
    // Check that the site has not already been started
    checkMultipleLaunch();
   
    PluginManager.getInstance().setupPlugins();
    
    // Get the type preprocessor
    typeProcessor = TypeProcessor.getInstance();
    
    // Types are processed before the store is opened in initStore.
    typeProcessor.processTypes();
    
    // Init store
    logger.info("Init the Store");
    initStore(this.storeFilePath, classLoader);

    // Listeners are registered after the store exists.
    initListeners();

    // Query Manager
    queryMgr = QueryManager.getQueryManager();
    LuceneSearchEnginePolicyManager.getInstance().addPolicyFilter(new MediaTracksSearchEnginePolicyFilter());
    mbrSearchEngine = LuceneMemberSearchEngine.getInstance();

    // Length of the webapp path with one trailing separator, e.g. "/opt/site" becomes "/opt/site/"
    // and gives 12. The character appended is always "/", even where the separator is "\".
    String realPathPrefix = getWebappPath();
    if (!realPathPrefix.endsWith(File.separatorChar + "")) {
      realPathPrefix = realPathPrefix + "/";
    }
    realPathLength = realPathPrefix.length();

    webappDir = new File(getWebappPath());
    
    PluginManager.getInstance().signPlugins();

    //
    // Ajax Manager : Init available ajax procedure
    //
    AjaxManager.getInstance();
    
    //
    // Clean jsp2file trash
    //
    JcmsUtil.jsp2FileCleanTrash();
    
    try {
      // The custom filter is optional. A missing class, a failing constructor or a class that is
      // not a WizardPolicyFilter is caught as Throwable and only logged.
      WizardPolicyManager.getInstance().addPolicyFilter((WizardPolicyFilter) getClass("custom.CustomWizardPolicyFilter").getDeclaredConstructor().newInstance());
    } catch (Throwable e) {
      logger.warn("Cannot init CustomWizardPolicyFilter: " + e.getMessage(), e);
    }
    
  }

  /**
   * Only warns. Startup continues without the compiler class.
   */
  private void checkToolsJar() {
    String javaCompilerClassName = "com.sun.tools.javac.Main";
    try {
      Class.forName(javaCompilerClassName);
    } catch (ClassNotFoundException cnfe) {
      logger.warn("Compiler class '" + javaCompilerClassName +
                  "' cannot be found, check that tools.jar is present in current classpath.");
    }
  }
  
  /**
   * Creating and deleting a temporary file proves the directory is writable. Any failure,
   * including mkdirs not being able to create the directory, stops startup with a permission
   * message.
   */
  private void checkUploadDirectoryPermission() throws Exception {
    String uploadPath = getUploadPath("");
    File directory = new File(uploadPath);
    try {
      directory.mkdirs();
      File.createTempFile("testUploadPermission", ".tmp", directory).delete();
    } catch (Exception e) {
      throw new Exception("Upload directory \"" + uploadPath + "\" must have write permission for JCMS to run"); 
    }
  }
  
  private void checkMultipleLaunch() throws Exception {
    // The key is per webapp path, and the lock lives in JVM system properties. A second webapp
    // with the same path in the same JVM will find it.
    multipleLaunchLockKey = "com.daldator.jcms.lock." + getWebappPath();
    String lock = System.getProperty(multipleLaunchLockKey);
    
    String currentPath = context.getResource("/").getPath(); 
    if(lock != null) {
      // A lock already held by this JVM is accepted only if the restart file was modified in the
      // last 60 s (60*1000 = 60000 ms), which counts as a restart. Otherwise startup is refused. A
      // missing restart file has lastModified() 0 and is always refused.
      if (new File(getRealPath(getAppServerInfo().restartFile)).lastModified() < (System.currentTimeMillis() - 60*1000)) {
        throw new Exception("Cannot start site at \"" + currentPath + "\", site has already been started at \"" + lock + "\"");
      }
    } else { 
      System.setProperty(multipleLaunchLockKey, currentPath);
    }
  }
  
  /**
   * Static so removeMultipleLaunchCheck() still works after the channel reference has been
   * cleared. It stays null if checkMultipleLaunch() never ran, and then nothing is removed.
   */
  private static String multipleLaunchLockKey = null;
  
  public static void removeMultipleLaunchCheck() {
    if(multipleLaunchLockKey != null) {
      Properties props = System.getProperties();
      props.remove(multipleLaunchLockKey);
    }
  }

  public void reloadLanguageProperties() throws IOException {
    propMgr.reloadLanguageProperties();
  }

  public void reloadProperties() {
    propMgr.reloadProperties();
  } 

  public String getCustomPropFilePath() {
    return propMgr.getCustomPropFilePath();
  }

  /**
   * initSignature and initJSync read properties through this static field, so it must already be
   * assigned when they run.
   */
  protected static Channel channel = null;

  public static Channel getChannel() {
    return channel;
  }

  protected static void initialize(ServletContext sc, String storeFilePath, String prop, String propDir, ClassLoader loader) throws Exception {
    channel = new Channel(sc, storeFilePath, prop, propDir, loader);
  }

  /**
   * Listeners are finalized before the static reference is cleared. Calling this with no channel
   * only clears the field.
   */
  protected static void destroy() {
    if (channel != null) {
      channel.fireChannelFinalize();
    }  
    channel = null;
  }

  /**
   * May also run when the object is collected, in addition to destroy().
   */
  @Override
  protected void finalize() throws Throwable {
    logger.info("*** STOPPING " + getName() + " *** " + getName() + " start finalization *** ");
    fireChannelFinalize();
    super.finalize();
    logger.info("*** STOPPING " + getName() + " *** " + getName() + " is finalized *** ");
  }
  
  /**
   * Iterates over a copy so a listener may change channelListenerSet during finalization. Order
   * follows the listeners' compareTo. One failing listener is logged and the rest still run, and
   * Channel's own handleFinalize runs last.
   */
  public void fireChannelFinalize() {
    for(ChannelListener channelListener: new TreeSet<ChannelListener>(this.channelListenerSet)) {
      try {
        if (logger.isDebugEnabled()) {
          logger.debug("Calling " + channelListener.getClass().getName() + ".handleFinalize();");
        }
        channelListener.handleFinalize();
      } catch (Exception ex) {
        logger.warn("An exception occured while finalizing channel listener " + channelListener.getClass().getName(), ex);
      }
    }
    
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Calling Channel.handleFinalize();");
      }
      handleFinalize();
    } catch (Exception ex) {
      logger.warn("An exception occured while finalizing Channel", ex);
    }
  }
  
  /**
   * Alarms, the replica and the store are closed before log4j is shut down, so their log output is
   * still written. Log calls made after LogManager.shutdown() produce nothing.
   */
  public void handleFinalize() {
    removeMultipleLaunchCheck();
    
    Iterator<Map.Entry<String, AlarmManager>> iter;
    if (alarmManagerMap != null) {
      iter = alarmManagerMap.entrySet().iterator();
	    Map.Entry<String, AlarmManager> entry;
	    while (iter.hasNext()) {
	      entry = iter.next();
	      logger.info("*** STOPPING " + getName() + " *** Remove alarms for " + entry.getKey());
	      entry.getValue().removeAllAlarms();
	      // Removing through the iterator keeps the loop clear of ConcurrentModificationException.
	      iter.remove();
	    }
    }
    
    if (jsyncReplica != null) {
      jsyncReplica.close();
    }

    // Managers cleanup and nullify references
    if (store != null) {
      store.close();
    }
    LogManager.shutdown();
    // Drops bean info cached for this webapp's classes.
    Introspector.flushCaches();
    QuotaManager.getInstance().shutdownThreads();

    // References are nulled so the instance no longer holds servlet, class loader and data
    // objects. The Channel is unusable after this.
    context = null;
    classLoader = null;
    typeProcessor = null;
    currentServletRequest = null;
    currentServletResponse = null;
  
    if(classNameToClassMap != null) {
      classNameToClassMap.clear();
      classNameToClassMap = null;
    }
    if(allTypeFieldEntriesCacheMap != null) {
      allTypeFieldEntriesCacheMap.clear();
      allTypeFieldEntriesCacheMap = null;
    }
    if(exactTypeFieldEntriesCacheMap != null) {
      exactTypeFieldEntriesCacheMap.clear();
      exactTypeFieldEntriesCacheMap = null;
    }
    
    adminIpPattern = null;
    workspacesIpPattern = null;
    
    advRefineRootSet = null;
    alarmManagerMap = null;
    appServerInfo = null;
    authMgr = null;
    cacheManager = null;
    channelListenerSet = null;
    class2dataSet = null;
    classLoader = null;
    classNameToClassMap = null;
    cleanFilterList = null;
    context = null;
    coreTypeList = null;
    dataControllerMap = null;
    dataIntegrityReport = null;
    dataIntegrityReportDate = null;
    dataListener = null;
    dateFormat = null;
    dateTimeFormat = null;
    defaultAdmin = null;
    defaultEmail = null;
    defaultGroup = null;
    organizationRootGroup = null;
    isFlowChartBackwardCompatibilityEnabled = null;
    defaultQueryTypes = null;
    defaultQueryTypesOff = null;
    defaultWorkspace = null;
    fim = null;
    ipToReverseProxyConfNameMap = null;
    jcmsInfo = null;
    jsyncIpPattern = null;
    jsyncLeaderUrl = null;
    jsyncReplica = null;
    jsyncReplicaUrl = null;
    jsyncUpdateMode = null;
    language = null;
    defaultLanguage = null;
    lim = null;
    limitController = null;
    locale = null;
    storeFilePath = null;
    name = null;
    nlAlarmEntry = null;
    noCategoryRight = null;
    notificationManager = null;
    publicationTypeMap = null;
    pubListener = null;
    pubWithoutCategories = null;
    queryMgr = null;
    mbrSearchEngine = null;
    refineRootSet = null;
    reverseProxyBaseURL = null;
    reverseProxyContextPath = null;
    reverseProxySSLBaseURL = null;
    rightToLeftLanguageSet = null;
    rootCategory = null;
    rootCategoryAsSet = null;
    rootCategoryRight = null;
    searchRootSet = null;
    securedUrl = null;
    store = null;
    typeProcessor = null;
    uri = null;
    urid = null;
    url = null;
    webappDir = null;
    webdavEncoding = null;
  }

  private void initStore(String path, ClassLoader loader) throws Exception {
    // NIO is on unless channel.store.nio is set to false.
    boolean useNIO = getBooleanProperty("channel.store.nio", true);
    if (useNIO) {
      logger.info("Use NIO");
    } else {
      logger.info("Do not use NIO");
    }
    store = new Store(path, true, urid, useNIO);
    store.setClassLoader(loader);
    
    // Each tag name is bound to the class the store uses for it.
    store.addClassTag("group", Group.class);
    store.addClassTag("member", Member.class);
    store.addClassTag("category", Category.class);
    store.addClassTag("dataRight", DataRight.class);
    store.addClassTag("categoryRight", CategoryRight.class);
    store.addClassTag("fileDocument", FileDocument.class);
    store.addClassTag("workspace", Workspace.class);
    store.addClassTag("wkrole", WKRole.class);
    store.addClassTag("acl", AccessControlList.class);

    store.addExtraDeleteAttribute("opAuthor");
    store.addExtraDeleteAttribute("opDelegate");
  }

  private void initListeners() {
    dataListener = new DataListener();
    pubListener = new PublicationListener();
    MemberListener memberListener = new MemberListener();

    addStoreListener(dataListener, Data.class, true);
    
    addStoreListener(new GroupListener(), Group.class, true);
    addStoreListener(memberListener, Member.class, true);
    addStoreListener(new CategoryListener(), Category.class, true);
    addStoreListener(pubListener, Publication.class, true);
    addStoreListener(new WorkspaceListener(), Workspace.class, true);
    addStoreListener(new WKRoleListener(), WKRole.class, true);
    // Registered with false, unlike the other listeners.
    addStoreListener(new AuthenticationCookieMemberListener(), Member.class, false);
    addStoreListener(new JPortalListener(), JPortal.class, true);

    lim = new LinkIndexManager();
    fim = new FileIndexManager();
  }

  private void initPolicyManager() {
    TemplatePolicyManager.getInstance().addPolicyFilter(new ConditionTemplatePolicyFilter());
  }
  
  private void initExternalDataSources() {
    Set<String> dsSet = Util.getHashSet(getStringArrayProperty("channel.external-datasources", null));
    
    /* 
     * Remove primary datasource from external datasources set,
     * with and without the "java:comp/env/" prefix
     */
    String primaryDS = channel.getProperty("hibernate.cfg." + channel.getProperty("channel.jcmsdb") + ".prop.hibernate.connection.datasource", null);
    if (Util.notEmpty(primaryDS)) {
      dsSet.remove(primaryDS);
      if (primaryDS.startsWith("java:comp/env/")) {
        dsSet.remove(primaryDS.substring("java:comp/env/".length()));
      }
    }
    
    DBUtil.initDataSourceMap(dsSet);
  }

  private void initDerby() throws Exception {
    logger.info("initDerby");
    DerbyManager.getInstance();
  }

  /**
   * @see HibernateManager
   */
  protected void initHibernate() throws Exception {
    logger.info("initHibernate");
    hibernateMgr = HibernateManager.getInstance();

    hibernateMgr.addClass(WFNote.class);
    hibernateMgr.addClass(ReaderTracker.class);
    hibernateMgr.addClass(ExtraDBData.class);
    hibernateMgr.addClass(DBMember.class);
    hibernateMgr.addClass(DBFileDocument.class);
    hibernateMgr.addClass(DBFileDocumentRevision.class);
    hibernateMgr.addClass(ArchivedPublication.class);
    hibernateMgr.addClass(DBEventLog.class);
    hibernateMgr.addClass(StrongLock.class);
    hibernateMgr.addClass(RssTracker.class);
    hibernateMgr.addClass(PublicationFollower.class);
    hibernateMgr.addClass(FileProcessingLog.class);
    hibernateMgr.addClass(FileProcessingInfo.class);
    hibernateMgr.addClass(Vote.class);
    hibernateMgr.addClass(Alert.class);
    hibernateMgr.addClass(Recommendation.class);
    hibernateMgr.addClass(MemberPreference.class);
    hibernateMgr.addClass(ReplicaMessage.class);
    hibernateMgr.addClass(JPortalStructure.class);
    hibernateMgr.addClass(AuthenticationCookie.class);
    hibernateMgr.addClass(LoginEvent.class);
    hibernateMgr.addClass(ConnectionEvent.class);
    hibernateMgr.addClass(PublicLink.class);
    hibernateMgr.addClass(PublicDownload.class);
    hibernateMgr.addClass(MediaProgression.class);
    hibernateMgr.addClass(SchemaVersion.class);
    hibernateMgr.addClass(MemberDeleteRequest.class);

    // Add analytics reports
    hibernateMgr.addClass(AccessReportMetric.class);
    hibernateMgr.addClass(SearchReportMetric.class);
    hibernateMgr.addClass(WriteReportMetric.class);
    hibernateMgr.addClass(AdminReportMetric.class);
    hibernateMgr.addClass(TechnicalReportMetric.class);
    hibernateMgr.addClass(AccountReportMetric.class);

    // from hbm list
    for (Class c : typeProcessor.getHbmList()) {
      hibernateMgr.addClass(c);
    }

    // Mapping from plugins
    PluginManager.getPluginManager().registerHibernateMapping();

    // Some Hibernate specific listeners are added here
    hibernateMgr.addDBListener(new PublicationSearchEngineListener(), Publication.class);
    hibernateMgr.addDBListener(new DBContentListener(), Content.class);
    hibernateMgr.addDBListener(new MemberSearchEngineListener(), DBMember.class);
    hibernateMgr.addDBListener(new WorkspaceDBMemberListener(), DBMember.class);
    hibernateMgr.addDBListener(new MemberListener(), DBMember.class);
    hibernateMgr.addDBListener(new AlertListener(), Alert.class);
    hibernateMgr.addDBListener(new VoteListener(), Vote.class);
    hibernateMgr.addDBListener(new ReviewListener(), AbstractReview.class);
    hibernateMgr.addDBListener(new AuthenticationCookieMemberListener(), DBMember.class);
    hibernateMgr.addDBListener(new PublicationFollowerListener(), PublicationFollower.class);
    hibernateMgr.addDBListener(new CacheDBListener(), Data.class);

    for (ChannelListener listener : new TreeSet<>(channelListenerSet)) {
      listener.initBeforeHibernateFactoryBuild();
    }

    // Build the session factory once all classes and listeners are registered
    hibernateMgr.buildSessionFactory();

    if (hibernateMgr.isJDBCConnection()) {
      String connectionPool = hibernateMgr.getConnectionPool();
      logger.info("Connection pooling for Hibernate using C3P0 is " + (Util.notEmpty(connectionPool) ? "enabled"
          : "disabled"));
    }
    logger.info("Second level cache is " + (hibernateMgr.isSecondLevelCacheEnabled() ? "enabled" : "disabled"));
    logger.info("Query cache is " + (hibernateMgr.isQueryCacheEnabled() ? "enabled" : "disabled"));

    // Check the configuration
    hibernateMgr.checkConfiguration();

    logger.info("initHibernate: Hibernate has been successfully set up.");

    HibernateUtil.detectDatabaseFeatures();
    SchemaUpdater.getInstance().doSchemaUpdate();
  }

  /**
   * Initialization Before Store Loading.
   */
  protected void initBeforeLoad() throws Exception {

    initHeadless();
    initEmailValidator();
    LdapManager.getInstance().initLDAP();
    initAuthenticationManager();
    ImportManager.getInstance().init();
    FileProcessorManager.getInstance().init();

    AccessControlManager.getInstance().init();

    ComparatorManager.getInstance();

    addStoreListener(new WSTypeEntryListener(), Workspace.class, true);
    addStoreListener(new FileDocumentVersionListener(), FileDocument.class, true);

    // Register plugin templates, store listeners, handlers and filters
    PluginManager manager = PluginManager.getInstance();
    manager.registerTemplates();
    manager.registerStoreListener(true);
    manager.registerAuthenticationHandler();
    manager.registerQueryFilter();
    manager.registerChannelListener();
    manager.registerAlertChannel();

    WorkflowManager.getInstance().initWorkflow();

    for (ChannelListener listener : new TreeSet<>(channelListenerSet)) {
      listener.initBeforeStoreLoad();
    }
  }

  /**
   * Loads the store.
   */
  protected void loadStore() throws LogException {
    store.load();
  }

  /**
   * Intilization after Store Loading
   */
  protected void initAfterLoad() throws Exception {
    // Updates all the categories with their publications
    Category.updateAllPublicationSetForAllCategories();

    Member.refreshLoginIndex();

    initVirtualIDMap();

    initStoreBackup();

    initDerby();

    // Initialize JSync
    initJSync();

    initMessageCipher();

    try {
      initHibernate();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      logger.error("Switching to failsafe mode");
      failSafeMode = true;
      disableDataWrite("Failsafe mode activated");
    }

    // Initialize Alerts
    initAlertManager();

    initArchiveManagement();

    initMonitoring();

    initAnalyticsManager();

    WorkflowManager.getInstance().initWorkflowAlarms();

    initDevAdmin();

    initAdvancedLanguageProperties();

    // Initialize the session tracking system
    initJcmsSessionTracker();

    initBCryptProperties();

    initSSL();

    initCacheManager();

    initMail();

    WorkspaceManager.initIncomingMails();

    initAppServer();

    // Initializes reverse proxy settings
    initReverseProxy();

    // Initializes forward proxy settings
    initForwardProxy();

    // Initializes the notification manager
    initNotificationManager();

    initGzipCompression();

    initFriendlyURLManager();

    DescriptiveURLs.init();

    initCollaborativeSpace();

    AuthenticationCookiePurgeAlarmListener.getInstance();

    if (!failSafeMode) {
      initWeakLinkManager();
    }

    // Initialize signature
    initSignature();

    initDeployManager();

    AudienceRights.getInstance();
    ExportManager.getInstance().init();
    RestManager.getInstance().init();
    PublicationFollowerManager.getInstance();
    UnifiedInsertManager.getInstance();
    MemberPreferenceManager.getInstance();

    // Init the member index just after the DB
    MemberIndexManager.getInstance().initAfterDB();

    addStoreListener(new FileDocumentListener(), FileDocument.class, true);
    addStoreListener(new PublicationSearchEngineListener(), Publication.class, true);
    addStoreListener(new CategorySearchEngineListener(), Category.class, true);
    addStoreListener(AudienceRights.getInstance(), Data.class, true);
    addStoreListener(new MemberSearchEngineListener(), Member.class, true);
    statReportListener = new StatReportListener();
    addStoreListener(statReportListener, Publication.class, true);

    context.setAttribute("jtaglib.locale", getLocale());
    context.setAttribute("jtaglib.zoneid", getZoneId());

    // The channel is now available
    isAvailable = true;

    addDataController(new PortletQueryForeachDataController(), channel.getClass("generated.PortletQueryForeach"));
    addDataController(new PortletJspDataController(), channel.getClass("generated.PortletJsp"));
    addDataController(new PortletJspDataController(), channel.getClass("generated.PortletJspCollection"));
    addDataController(new PortletJspDataController(), channel.getClass("generated.PortalJspCollection"));
    addDataController(new UnzipDataController(), FileDocument.class);
    addDataController(new QuotaDataController(), FileDocument.class);
    addDataController(new RecommendationController(), Data.class);
    addDataController(new RecentHistoryDataController(), Content.class);
    addDataController(new RecentHistoryDataController(), UserContent.class);
    addDataController(new MailMessageDataController(), MailMessage.class);
    addDataController(new VoteDataController(), Content.class);
    addDataController(new VoteDataController(), UserContent.class);
    addDataController(new VoteDataController(), Member.class);
    addDataController(new MentionController(), Content.class);
    addDataController(new MentionController(), Form.class);
    addDataController(new MentionController(), UserContent.class);
    addDataController(new JPortalStructureDataController(), JPortalStructure.class);
    addDataController(new WFDataController(), Publication.class);
    addDataController(new SecurityAlertMemberDataController(), Member.class);
    addDataController(new MediaProgressionDataController(), FileDocument.class);

    addQueryFilter(new MediaQueryFilter());

    addChannelListener(new DefaultApplicationChannelListener());

    // ---------------------------------------------------------------------
    // Register default core policy filters
    // ---------------------------------------------------------------------
    RightPolicyManager.getInstance().addPolicyFilter(new DefaultApplicationRightPolicyFilter());
    // Register default shortcut policy filters
    ShortcutPolicyManager.getInstance().addPolicyFilter(new WorkspaceApplicationShortcutPolicyFilter());
    RightPolicyManager.getInstance().addPolicyFilter(new UnzipRightPolicyFilter());
    RightPolicyManager.getInstance().addPolicyFilter(new QuotaPolicyFilter());
    // Faq Entries and Glossary Entries rights are based on their parent
    RightPolicyManager.getInstance().addPolicyFilter(new ParentReadRightPolicyFilter(FaqEntry.class));
    RightPolicyManager.getInstance().addPolicyFilter(new ParentReadRightPolicyFilter(GlossaryEntry.class));
    RightPolicyManager.getInstance().addPolicyFilter(new FileDocumentReferrerRightPolicyFilter());
    // Register default Form policy filter
    RightPolicyManager.getInstance().addPolicyFilter(new FormRightPolicyFilter());

    // Initialize all plugins
    PluginManager pluginMgr = PluginManager.getPluginManager();
    // Register listener plugins
    pluginMgr.registerStoreListener(false);
    // Register DBListener plugins
    pluginMgr.registerDBListener();
    // register Data controller
    pluginMgr.registerDataController();
    // register Alarm listeners
    pluginMgr.registerAlarmListener();
    // register Clean Action
    pluginMgr.registerCleanFilter();
    // register REST resources
    pluginMgr.registerRestResource();
    // register JSync listeners
    pluginMgr.registerJSyncListener();
    // Initialize the main plugin
    pluginMgr.initMainPlugin();

    if (!failSafeMode) {
      for (ChannelListener listener : new TreeSet<>(channelListenerSet)) {
        try {
          HibernateUtil.executeTransaction(new Transaction<Void>() {
            @Override
            public Void execute(Session session) {
              try {
                listener.initAfterStoreLoad();

              } catch (Throwable e) {
                throw new TransactionException(e.getMessage(), e);
              }
              return null;
            }
          });
        } catch (TransactionException e) {
          Throwable cause = e.getCause();
          if (cause instanceof Exception) {
            throw (Exception) cause;
          } else {
            throw new Exception(cause);
          }
        }
      }
      HibernateUtil.beginTransaction();
      initLimitManager();
      logger.info("Data count: Data: " + getDataCount(Data.class) + ", Workspace: " + getDataCount(Workspace.class)
          + ", Group: " + getDataCount(Group.class) + ", Member: " + getDataCount(Member.class) + ", Category: "
          + getDataCount(Category.class) + ", Content: " + getDataCount(Content.class) + ", FileDocument: "
          + getDataCount(FileDocument.class) + ", DBFileDocument: " + getDataCount(DBFileDocument.class)
          + ", UserContent: " + getDataCount(UserContent.class));
      HibernateUtil.commitTransaction();
    } else {
      initLimitManager();
    }

    AuthenticationEventManager.migrateLastLoginDateFromExtraDBDataToLoginEvent();

    ResourceHelper.getInstance().compileLESS(getBooleanProperty("channel.less-compile.startup", true));

    if (PackerUtils.isCssPackerEnabled() && getBooleanProperty("channel.minify-css.startup", true)) {
      CssPacker.minifyCSS(getBooleanProperty("channel.minify-css.startup-force", false));
    }

    if (PackerUtils.isJsPackerEnabled() && getBooleanProperty("channel.minify-js.startup", true)) {
      JsPacker.minifyJS(getBooleanProperty("channel.minify-js.startup-force", false));
    }

    WysiwygManager.getInstance();

    // init analytics alarms
    AnalyticsManager.getInstance().initAlarms();
    // init trash manager
    TrashManager.getInstance();
    // init the raw export cleaning and the install count alarms
    StatManager.getInstance();
    ApplicationManager.getInstance();

    // Once the complete initialization is over.
    // Perform the JSync join operation
    if (!failSafeMode) {
      performJSyncJoin();
    }

    if (!isFailSafeMode()) {
      PropertyManager.getInstance().initReplicaMessageListener();
      PluginManager.getInstance().initReplicaMessageListener();
      WorkflowManager.getInstance().initReplicaMessageListener();
      PushNotificationManager.getInstance().initReplicaMessageListener();
      ReplicaMessageManager.getInstance().processNewMessages(null);

      // Localization initialization within a transaction
      HibernateUtil.beginTransaction();
      DataLocalizationManager.getInstance();
      HibernateUtil.commitTransaction();
    }
  }

  /**
   * Initialization after startup.
   */
  protected void initAfterStartup() {
    ShortcutManager.getInstance();
    MemberSecurityEnforcer.initAfterStartup();
    for (ChannelListener listener : new TreeSet<>(channelListenerSet)) {
      HibernateUtil.executeTransaction(new Transaction<Void>() {

        @Override
        public Void execute(Session session) {
          try {
            listener.initAfterStartup();
          } catch (Throwable e) {
            logger.warn("Unexpected exception on initAfterStartup call for " + listener.getClass().getName(), e);
          }
          return null;
        }
      });
    }
  }

  private void initMessageCipher() {
    // Enable/disable cipher feature
    if (!channel.getBooleanProperty("channel.security.message-encryption-options.enabled", true)) {
      JcmsUtil.logSecurityIssue(logger, Level.INFO,
          "Cipher key is disabled (property: channel.security.message-encryption-options.enabled).");
      return;
    }

    boolean generateKey = // Do not generate any other key if defined.
        Util.isEmpty(channel.getProperty("channel.security.message-encryption-options.key", ""));

    if (generateKey) {
      // Do not generate key on a replica
      generateKey = !isJSyncEnabled() || Util.isEmpty(channel.getProperty("jsync.leader-url"));
      if (generateKey) {
        String property = channel.getProperty("channel.security.message-encryption-options.transformation",
            "AES/ECB/PKCS5Padding");
        String algorithm = StringUtils.substringBefore(property, "/");
        if (Util.notEmpty(algorithm)) {
          KeyGenerator keyGen;
          try {

            // AES by default
            keyGen = KeyGenerator.getInstance(algorithm);
            SecretKey secretKey = keyGen.generateKey();
            if (Util.notEmpty(secretKey)) {
              String generatedKeyBase64 = Base64.getEncoder().encodeToString(secretKey.getEncoded());
              if (Util.notEmpty(generatedKeyBase64)) {
                JProperties p = new JProperties();
                String propertyKey = "channel.security.message-encryption-options.key";
                p.put(propertyKey, generatedKeyBase64);
                p.put("channel.security.message-encryption-options.transformation", property);
                channel.updateAndSaveProperties(p, false);
              } else {
                JcmsUtil.logSecurityIssue(logger, Level.WARN, "Cipher: generated key is undefined.");
              }
            } else {
              JcmsUtil.logSecurityIssue(logger, Level.WARN, "Cipher: secret key is undefined.");
            }
          } catch (NoSuchAlgorithmException e) {
            JcmsUtil.logSecurityIssue(logger, Level.WARN, "Cipher: key generation failed. Cause: " + e);
          }
        } else {
          JcmsUtil.logSecurityIssue(logger, Level.WARN, "Cipher: algorithm is undefined.");
        }
      } else if (isJSyncEnabled()) {
        JcmsUtil.logSecurityIssue(logger, Level.WARN, "Cipher: key is missing on this replica.");
      }
    }
  }

  public void propertiesChange(JProperties prop) {

    // clear cache variables
    url = null;
    // Cleared so that getUrl recomputes it; initJSyncProperties later uses getUrl as the default
    // replica URL.
    securedUrl = null;

    name = getProperty("channel.name");

    // When channel.urid is absent, a fresh urid is generated on every properties change and pushed
    // to the store.
    urid = getProperty("channel.urid", StoreUtil.generateUrid());
    store.setUrid(urid);

    // Reset language cache
    //
    String oldLanguages = Util.join(getLanguageListOrdered(), ",");
    language = null;
    // oldLanguages was captured before these resets, while the previous configuration was still
    // cached, so it can be compared with the recomputed list below.
    defaultLanguage = null;
    locale = null;
    // The property manager's language list is reset before getLanguageListOrdered is called again
    // for the comparison.
    propMgr.resetLanguageList();

    //
    dateTimeFormat = null;
    dateFormat = null;

    // Re-compute properties if language configuration changes
    //
    boolean hasLanguageChanged = !oldLanguages.equals(Util.join(getLanguageListOrdered(), ","));
    // The joined ordered list is compared, so a change in language order alone also triggers the
    // reload.
    if (hasLanguageChanged) {
      reloadTypesAndWorkflowLanguageProperties();
    }

    // Reset cached properties
    zoneId = null;
    isTimeZoneEnabled = null;
    defaultGroup = null;
    organizationRootGroup = null;
    isFlowChartBackwardCompatibilityEnabled = null;
    defaultAdmin = null;
    defaultWorkspace = null;
    tagRoot = null;
    defaultEmail = null;

    // Reset language cache
    initAdvancedLanguageProperties();

    // Reinit Session Tracker
    //
    initJcmsSessionTracker();

    // Init Brcypt Properties for password encryption
    initBCryptProperties();

    // SSL
    initSSL();

    // Secure the headers
    httpHeaderMap = null;
    httpHeaderExcludedSet = null;

    globalHttpHeaderMap = null;
    globalHttpHeaderExcludedSet = null;

    // LDAP
    LdapManager.getInstance().initLDAP();

    // Init the authenticationManager
    initAuthenticationManager();

    // Invalidate the login index
    Member.refreshLoginIndex();

    // Invalidate the cache manager
    initCacheManager();

    // Flush JS properties cache
    getCacheManager().removeEntry("js_properties");

    // Invalidate search and refine root set caches
    invalidateSearchAndRefineRootSet();

    // Reload query-form default types to exclude
    defaultQueryTypes = getStringArrayProperty("query.default.types", null);
    // Both arrays are null when their property is absent.
    defaultQueryTypesOff = getStringArrayProperty("query.default.types-off", null);

    // Init Mail
    initMail();
    initEmailValidator();
    WorkspaceManager.initIncomingMails();

    // Reverse Proxy
    initReverseProxy();
    initForwardProxy();

    // These resets make the lazily computed IP patterns and write and WebDAV flags be recomputed
    // on next use.
    adminIpPattern = null;
    adminIpNoPattern = false;
    workspacesIpPattern = null;
    workspacesIpNoPattern = false;
    isDataWriteEnabledComputed = false;
    isWebdavEnableComputed = false;
    webdavEncoding = null;
    isAttachWSEnabledComputed = false;

    // Restart automatic BKP
    initStoreBackupProperties();

    // Restart Jsync
    initJSyncProperties();

    initNotificationManager();

    initGzipCompression();

    // Update CATWebdav properties
    CatWebdavContext.updateProperties();

    // Update PortletManager properties
    PortalManager.updateProperties();

    // Reload AudiencRights properties
    AudienceRights.getInstance().reloadProperties();

    // Reload import and export managers
    ImportManager.getInstance().init();
    ExportManager.getInstance().init();

    // Reload REST config
    RestManager.getInstance().init();

    // Reload virtualID Map
    initVirtualIDMap();

    // Update properties of Workspaces with Collaborative Space and Channel
    initCollaborativeSpace();
  }

  // ~~~~~~~~~~~~~~~~~~~~~~~~ Server related methods ~~~~~~~~~~~~~~~~~~~~~~~~

  /** Init the app server info. */
  private void initAppServer() {
    if (logger.isInfoEnabled()) {
      logger.info("App. Server: " + getAppServerInfo());
    }
  }

  /** Get the app. server info. */
  public AppServerInfo getAppServerInfo() {
    if (appServerInfo == null) {
      // The app server info is created lazily once and then reused.
      appServerInfo = AppServerInfo.getInstance(context);
    }
    return appServerInfo;
  }

  /** Init platform. */
  private void initHeadless() {
    // The headless flag is only ever set here, never cleared, and it applies to the whole JVM.
    if (Util.toBoolean(getProperty("channel.headless"), false)) {
      try {
        System.setProperty("java.awt.headless", "true");
        logger.info("Using Java AWT headless mode (java.awt.headless=true)");
      } catch (Exception ex) {
        logger.warn("Could not set awt headless mode", ex);
      }
    }
  }

  /** Initialize Forward proxy properties */
  private void initForwardProxy() {
    // Check if Forward Proxy should be enabled
    boolean isForwardProxyEnabled = getBooleanProperty("http.proxy.enabled", Util.notEmpty(getProperty("http.proxyHost",
                                                                                                       "")));
    // If http.proxy.enabled is not set, the proxy is enabled whenever http.proxyHost is non-empty.
    // An explicit value overrides that default.
    if (isForwardProxyEnabled) {
      // These are JVM-wide system properties, so they affect every java.net connection in the
      // process. Missing values are set to an empty string rather than left unset.
      java.lang.System.setProperty("http.nonProxyHosts", getProperty("http.nonProxyHosts", ""));
      java.lang.System.setProperty("http.proxyHost", getProperty("http.proxyHost", ""));
      java.lang.System.setProperty("http.proxyPort", getProperty("http.proxyPort", ""));
      java.lang.System.setProperty("http.proxy.login", getProperty("http.proxy.login", ""));
      java.lang.System.setProperty("http.proxy.password", Util.reveal(getProperty("http.proxy.password", "")));

      java.lang.System.setProperty("https.proxyHost", getProperty("https.proxyHost", ""));
      java.lang.System.setProperty("https.proxyPort", getProperty("https.proxyPort", ""));
      java.lang.System.setProperty("https.proxy.login", getProperty("https.proxy.login", ""));
      java.lang.System.setProperty("https.proxy.password", Util.reveal(getProperty("https.proxy.password", "")));

      // The default Authenticator is global to the JVM and is replaced on every properties change.
      // Its properties are read at each request, so it follows the current configuration.
      java.net.Authenticator.setDefault(new java.net.Authenticator() {
        protected java.net.PasswordAuthentication getPasswordAuthentication() {
          if (logger.isDebugEnabled()) {
            logger.debug("Requested password authentication for " + getRequestingSite() + ":" + getRequestingPort());
          }
          // Authentication requests that do not come from a proxy are delegated to the base class.
          if (getRequestorType() != Authenticator.RequestorType.PROXY) {
            return super.getPasswordAuthentication();
          }

          String host = getProperty("http.proxyHost", "");
          int port = Util.toInt(getProperty("http.proxyPort", ""), 80);
          String login = getProperty("http.proxy.login", "");

          // The HTTP proxy is tried first, then the HTTPS proxy. Host (case-insensitive) and port
          // must both match; unparsable ports default to 80 and 443.
          if (Util.notEmpty(host) && Util.notEmpty(login) && getRequestingHost().equalsIgnoreCase(host)
              && getRequestingPort() == port) {
            return new PasswordAuthentication(login, Util.reveal(getProperty("http.proxy.password")).toCharArray());
          }

          host = getProperty("https.proxyHost", "");
          port = Util.toInt(getProperty("https.proxyPort", ""), 443);
          login = getProperty("https.proxy.login", "");

          if (Util.notEmpty(host) && Util.notEmpty(login) && getRequestingHost().equalsIgnoreCase(host)
              && getRequestingPort() == port) {
            return new PasswordAuthentication(login, Util.reveal(getProperty("https.proxy.password")).toCharArray());
          }

          return super.getPasswordAuthentication();
        }
      });
    } else {
      // When the proxy is disabled, every property set above is removed and the authenticator is
      // dropped, so a previously enabled configuration does not linger.
      java.lang.System.clearProperty("http.nonProxyHosts");
      java.lang.System.clearProperty("http.proxyHost");
      java.lang.System.clearProperty("http.proxyPort");
      java.lang.System.clearProperty("http.proxy.login");
      java.lang.System.clearProperty("http.proxy.password");

      java.lang.System.clearProperty("https.proxyHost");
      java.lang.System.clearProperty("https.proxyPort");
      java.lang.System.clearProperty("https.proxy.login");
      java.lang.System.clearProperty("https.proxy.password");

      java.net.Authenticator.setDefault(null);
    }
  }

  /** ReverseProxy Process */
  private void initReverseProxy() {
    isReverseProxyEnabled = getBooleanProperty("channel.reverse-proxy.enabled", false);
    logger.info("ReverseProxy " + (isReverseProxyEnabled ? "enabled" : "disabled"));

    // New maps are created instead of clearing the old ones, so maps already returned by the
    // getters keep their earlier content. When the proxy is disabled, the maps stay empty.
    ipToReverseProxyConfNameMap = new HashMap<>();
    reverseProxyContextPath = new HashMap<>();
    reverseProxyBaseURL = new HashMap<>();
    reverseProxySSLBaseURL = new HashMap<>();

    if (!isReverseProxyEnabled) {
      return;
    }

    LangProperties conf = getProperties("channel.reverse-proxy.conf");
    for (String key : (Set<String>) (Set) conf.keySet()) {
      int idx = key.indexOf(".ip-addresses");
      if (idx == -1) {
        continue;
      }

      // Keys have the form channel.reverse-proxy.<name>.ip-addresses. For example,
      // "channel.reverse-proxy.front1.ip-addresses" yields the name "front1".
      String rpName = key.substring("channel.reverse-proxy.".length(), idx);

      String ipAddresses = conf.getProperty("channel.reverse-proxy." + rpName + ".ip-addresses");
      String contextPath = conf.getProperty("channel.reverse-proxy." + rpName + ".context-path");
      String baseURL = conf.getProperty("channel.reverse-proxy." + rpName + ".base-url");
      String sslBaseURL = conf.getProperty("channel.reverse-proxy." + rpName + ".ssl-base-url");

      // Configurations without IP addresses or a base URL are skipped. The context path and SSL
      // base URL may be null.
      if (Util.isEmpty(ipAddresses) || Util.isEmpty(baseURL)) {
        continue;
      }

      ArrayList<String> ipAddressList = Util.splitToList(ipAddresses, ", ");
      if (ipAddressList.isEmpty()) {
        continue;
      }

      // An IP address listed under several configurations maps to the one stored last.
      for (String ipAddress : ipAddressList) {
        ipToReverseProxyConfNameMap.put(ipAddress, rpName);
      }

      reverseProxyContextPath.put(rpName, contextPath);
      reverseProxyBaseURL.put(rpName, baseURL);
      reverseProxySSLBaseURL.put(rpName, sslBaseURL);

      logger.info("ReverseProxy " + rpName + " [ip-addresses: " + Util.join(ipAddressList, ",") + "] [context-path: '"
                  + contextPath + "'] [base-url: '" + baseURL + "'] [ssl-base-url: '" + sslBaseURL + "']");

    }

  }

  /** Is ReverseProxy enabled? */
  public boolean isReverseProxyEnabled() {
    return isReverseProxyEnabled;
  }

  /** Get Reverse Proxy Base URL */
  public HashMap<String, String> getReverseProxyBaseURLMap() {
    return reverseProxyBaseURL;
  }

  /** Get Reverse Proxy SSL Base URL */
  public HashMap<String, String> getReverseProxySSLBaseURL() {
    return reverseProxySSLBaseURL;
  }

  /** Get Reverse Proxy context path */
  public HashMap<String, String> getReverseProxyContextPathMap() {
    return reverseProxyContextPath;
  }

  /** Attempts to set contextPath and baseUrl */
  public boolean processReverseProxyRequest(ServletRequest req) {
    if (!isReverseProxyEnabled) {
      return false;
    }

    String ipAddress = req.getRemoteAddr();
    // The remote address must exactly equal one of the configured entries.
    String rpName = ipToReverseProxyConfNameMap.get(ipAddress);

    if (rpName == null) {
      return false;
    }

    String contextPath = this.reverseProxyContextPath.get(rpName);
    String baseURL = this.reverseProxyBaseURL.get(rpName);
    String sslBaseURL = this.reverseProxySSLBaseURL.get(rpName);

    // Attach contextPath, baseUrl and securedBaseUrl
    req.setAttribute("contextPath", contextPath);
    // The base URL is chosen by the scheme of the incoming request. If no ssl-base-url is
    // configured, HTTPS requests get a null baseUrl.
    req.setAttribute("baseUrl", "https".equals(req.getScheme()) ? sslBaseURL : baseURL);
    req.setAttribute("securedBaseUrl", sslBaseURL);
    return true;
  }

  /** When the client is a configured reverse proxy, prefixes a relative redirect URL with the scheme and host
   * of the request base URL. Other URLs are returned unchanged. */
  public String processReverseProxyRedirect(ServletRequest req, String url) {
    if (!isReverseProxyEnabled || url == null) {
      return url;
    }

    String ipAddress = req.getRemoteAddr();
    // Checking if client is in ReverseProxy list
    if (!ipToReverseProxyConfNameMap.containsKey(ipAddress) || url.startsWith("http") || !url.startsWith("/")) {
      return url;
    }

    String reverseProxyUrl = ServletUtil.getBaseUrl((HttpServletRequest)req);
    int idx = reverseProxyUrl.indexOf('/', 9);
    if (idx == -1) {
      return url;
    }

    // prepend scheme and host to url
    return reverseProxyUrl.substring(0, idx) + url;
  }

  /** Init signature line delimiter settings */
  private void initSignature() {
    Signature.setLineDelimiterIgnoredFileExtensions(channel.getProperty("channel.signature.ignore-line-delimiter-extension",
                                                                        ""));
    logger.info("Line delimiters ignored for signatures of '" + Signature.getLineDelimiterIgnoredFileExtensions()
                + "'");
  }

  /** Init Deploy Manager */
  private void initDeployManager() {
    isDeployManagerEnabled = getBooleanProperty("deploy-mgr.enabled", false);
  }

  /**
   * Is Deploy Manager enabled.
   * 
   * @return true if the deploy-mgr.enabled property is true
   */
  public boolean isDeployManagerEnabled() {
    return isDeployManagerEnabled;
  }

  private void initAlertManager() {
    // The expiration setup runs inside its own Hibernate transaction.
    if (!failSafeMode) {
      HibernateUtil.beginTransaction();
      AlertManager.getInstance().initExpirations();
      HibernateUtil.commitTransaction();
    }
  }

  private void initArchiveManagement() throws Exception {
    ArchiveManager.init();
  }

  /**
   * Creates the limit controller, checks all the limits and registers the limit controller listener.
   * 
   * @throws Exception if some of the limits are broken
   */
  private void initLimitManager() throws Exception {
    // initialize the limit controller
    limitController = new LimitController();
    // Startup fails by throwing when any limit is broken. The listener is registered only after
    // all limits pass.
    ControllerStatus status = limitController.checkAllLimits();

    // The server startup must fail if some of the limits are broken
    if (status.hasFailed()) {
      throw new Exception(status.toString());
    } else {
      logger.info("All the JCMS limits are respected.");
    }

    limitController.registerLimitControllerListener();
  }

  public LimitController getLimitController() {
    return limitController;
  }

  private void initJSync() {
    initJSyncProperties();

    // Checking stamps. In that case, the stamp corruption doesn't prevent the
    // StartUp, only the jsync
    if (!store.verifyLastStampIndex() || !store.verifyStampLineMap()) {
      logger.error("Stamp indices are corrupted in store.xml. JSync has been disabled to avoid store inconsistency.");
      jsyncEnabled = false;
    }

    // SharedSecret
    String sharedSecret = channel.getProperty("jsync.shared-secret");
    // Without a leader URL, a random secret is generated and saved to the properties so it
    // persists. With a leader URL and JSync enabled, the channel switches to fail-safe mode and
    // the empty secret is still passed to the replica. With a leader URL and JSync disabled,
    // nothing happens.
    if (Util.isEmpty(sharedSecret)) {
      if (Util.isEmpty(channel.getProperty("jsync.leader-url"))) {
        // If no leaderUrl is provided, generate a random shared secret
        sharedSecret = UUID.randomUUID().toString();
        JProperties props = new JProperties();
        props.put("jsync.shared-secret", sharedSecret);
        channel.updateAndSaveProperties(props, false);
      } else if (this.jsyncEnabled) {
        // If a leaderUrl is provided, then the secret should be configured manually (copy/paste from leader)
        logger.error("Shared Secret is missing on this replica.");
        this.failSafeMode = true;
      }
    }

    // Jsync Replica
    boolean canBeJoined = getBooleanProperty("jsync.can-be-joined", true);
    boolean canLeaderJoin = getBooleanProperty("jsync.can-leader-join", false);
    // The replica, the previous-replica manager and the listeners are created even when JSync is
    // disabled; only the final logging depends on jsyncEnabled.
    jsyncReplica = JSyncReplica.getInstance(getStore(), jsyncReplicaUrl, jsyncSyncFiles, canBeJoined, canLeaderJoin,
                                            jsyncAutoUpdate, new File(getDataPath("jsynclog")),
                                            new File(getUploadPath("/")), new File(getDataPath("jsyncDownload")),
                                            jsyncDownloadInterval, jsyncLeaderUrl, sharedSecret);
    // At most 5000 operations per update unless jsync.max-op says otherwise.
    jsyncReplica.setMaxOpPerUpdate(getIntegerProperty("jsync.max-op", 5000));
    jsyncPreviousReplicaManager = JSyncPreviousReplicaManager.getInstance(jsyncSuggestJoin, jsyncExplicitReplicaList,
                                                                          new File(channel.getJcmsWorkPath("previousReplica.jsync")),
                                                                          jsyncReplica);

    // JSync Listeners
    addStoreListener(new JSyncDataListener(getIntegerProperty("jsync.max-delay", 10)), false);
    addJSyncListener(new JcmsJSyncListener());

    if (!jsyncEnabled) {
      logger.info("[JSync] disabled");
      return;
    }

    if (logger.isInfoEnabled()) {
      logger.info("[JSync] enabled");
      logger.info("[JSync] replica URL: " + jsyncReplicaUrl);
      logger.info("[JSync] File Replication: " + (jsyncSyncFiles ? "enabled" : "disabled"));
    }
  }

  private void performJSyncJoin() {
    // Sanity Check : JSync disabled
    if (!jsyncEnabled) {
      return;
    }

    // 1. Join on startup
    final long joinOnStartupDelay = getLongProperty("jsync.startup-join", 0L);
    // The delay is in seconds, and zero or a negative value disables this step. For example, 30
    // schedules the join 30000 ms from now. A leader URL is also required.
    if (joinOnStartupDelay > 0L && Util.notEmpty(jsyncLeaderUrl)) {
      if (logger.isInfoEnabled()) {
        logger.info("[JSync] join on startup: will join " + jsyncLeaderUrl + " in " + joinOnStartupDelay + " s.");
      }

      AlarmListener startAlarmListener = new AlarmListener() {
        // Define the Action to execute
        public void handleAlarm(AlarmEntry e) {
          // Any status other than 1200 is reported as a failure. The warning is only emitted when
          // INFO logging is enabled.
          int status = jsyncReplica.join();
          if (status == 1200) {
            logger.info("[JSync] join on startup succeeded");
          } else if (logger.isInfoEnabled()) {
            logger.warn("[JSync] join on startup fails. status: " + JSyncUtil.getStatusPhrase(status));
          }
        }
      };

      // When ?
      Date joinDate = new Date(System.currentTimeMillis() + (joinOnStartupDelay * 1000));
      try {
        getCommonAlarmManager().addAlarm(joinDate, startAlarmListener);
      } catch (PastDateException pde) {
        logger.warn("[JSync] PastDateException when setting the join alarm");
      }
    }

    // 2. Automatic join
    final long automaticJoinOnStartupDelay = getLongProperty("jsync.replica-startup-join", 0L);
    // The suggested join also requires that the replica can be joined.
    if (automaticJoinOnStartupDelay > 0L && jsyncReplica.isCanBeJoined()) {
      if (logger.isInfoEnabled()) {
        logger.info("[JSync] suggest join on startup: in " + automaticJoinOnStartupDelay + " s.");
      }

      AlarmListener startAlarmListener = new AlarmListener() {
        // Define the Action to execute
        public void handleAlarm(AlarmEntry e) {
          jsyncReplica.globalSuggestJoin(jsyncPreviousReplicaManager);
          logger.info("[JSync] suggest join on startup done");
        }
      };

      // When ?
      Date joinDate = new Date(System.currentTimeMillis() + (automaticJoinOnStartupDelay * 1000));
      try {
        getCommonAlarmManager().addAlarm(joinDate, startAlarmListener);
      } catch (PastDateException pde) {
        logger.warn("[JSync] PastDateException when setting the suggest join alarm");
      }
    }
  }

  /** Reinitialize the jsync properties and update the jsyncReplica if change. */
  private void initJSyncProperties() {
    jsyncEnabled = getBooleanProperty("jsync.enabled", false);
    // The value is converted from seconds to milliseconds in long arithmetic; the default of 5
    // gives 5000.
    jsyncStabDelay = getIntegerProperty("jsync.stab-delay", 5) * 1000L;

    // The jsync.replica-url property is optional and defaults to the channel url
    jsyncReplicaUrl = getProperty("jsync.replica-url", getUrl());
    jsyncLeaderUrl = getProperty("jsync.leader-url", "");
    jsyncHasLeader = Util.notEmpty(jsyncLeaderUrl);
    jsyncUpdateMode = getProperty("jsync.update-mode");
    // Only the exact, case-sensitive value "auto" enables automatic updates.
    jsyncAutoUpdate = jsyncUpdateMode.equals("auto");
    jsyncSyncFiles = getBooleanProperty("jsync.sync-files", false);
    jsyncDownloadInterval = getIntegerProperty("jsync.download-interval", 60) * 1000L;
    // On a properties reload, the existing replica is updated in place. On first init it is still
    // null, and initJSync passes these values to getInstance.
    if (jsyncReplica != null) {
      jsyncReplica.setUrl(jsyncReplicaUrl);
      jsyncReplica.setSyncFiles(jsyncSyncFiles);
      jsyncReplica.setAutoUpdate(jsyncAutoUpdate);
      jsyncReplica.setLeaderUrl(jsyncLeaderUrl);
    }
    try {
      // The pattern is reset first, so a removed property leaves it null rather than stale. An
      // invalid pattern is logged and also leaves it null.
      jsyncIpPattern = null;
      String ipProp = getProperty("jsync.ip", "");
      if (Util.notEmpty(ipProp)) {
        jsyncIpPattern = perl5Compiler.compile(ipProp);
      }
    } catch (Exception ex) {
      logger.warn("Exception occured while reading jsync.ip property", ex);
    }

    // Previous Replica property
    jsyncSuggestJoin = getLongProperty("jsync.replica-startup-join", 0) > 0 && getBooleanProperty("jsync.can-be-joined", true);
    jsyncExplicitReplicaList = getProperty("jsync.explicit-replica-list", "");
    if (jsyncPreviousReplicaManager != null) {
      jsyncPreviousReplicaManager.setSuggestJoin(jsyncSuggestJoin);
      jsyncPreviousReplicaManager.setExplicitReplicaList(jsyncExplicitReplicaList);
    }
  }

  /** Is JSync enabled */
  public boolean isJSyncEnabled() {
    return jsyncEnabled;
  }

  /** Am I the Main Leader */
  public boolean isMainLeader() {
    // A channel with JSync disabled, with no replica yet, or with no leader URL counts as the main
    // leader.
    if (!jsyncEnabled || jsyncReplica == null || !jsyncHasLeader) { // not in replica mode
      return true;
    }

    return false;
  }

  /** Get the JSync replica */
  public JSyncReplica getJSyncReplica() {
    return jsyncReplica;
  }

  /** Get the JSync previous replica manager */
  public JSyncPreviousReplicaManager getJSyncPreviousReplicaManager() {
    return jsyncPreviousReplicaManager;
  }

  /** Return the jsync replica url */
  public String getJSyncReplicaUrl() {
    return jsyncReplicaUrl;
  }

  /*
   * Jsync
   */

  public String getJSyncLeaderUrl() {
    return jsyncLeaderUrl;
  }

  public boolean isJSyncAutoUpdate() {
    return jsyncAutoUpdate;
  }

  public long getJSyncStabDelay() {
    return jsyncStabDelay;
  }

  public Pattern getJSyncIpPattern() {
    return jsyncIpPattern;
  }

  /*
   * Initialize Gzip Compression
   */

  private void initGzipCompression() {
    // The value is read through the static channel instance, not this.
    isGzipCompressionEnabled = channel.getBooleanProperty("channel.gzip-filter.enabled", false);
  }

  public boolean isGzipCompressionEnabled() {
    return isGzipCompressionEnabled;
  }

  /******************************************************************
   * *** FRIENDLY URL
   */

  private void initFriendlyURLManager() {
    FriendlyURLManager.getInstance().initAfterStoreLoad();
  }

  /******************************************************************
   * *** WEAK LINKS
   */

  private void initWeakLinkManager() {
    WeakLinkManager.getInstance().init();
  }

  /******************************************************************
   * *** Advanced language properties
   */
  private void initAdvancedLanguageProperties() {
    // The current value is the default, so an absent property keeps the previous setting, which
    // starts as true.
    isUsingAdvancedI18N = getBooleanProperty("channel.lang.use-advanced-i18n", isUsingAdvancedI18N);
    String str = getProperty("channel.lang.rtl-languages");
    // An empty or absent property falls back to "ar,he", the same set used as the field's initial
    // value.
    str = Util.getString(str, "ar,he");
    rightToLeftLanguageSet = new HashSet<>(Arrays.asList(Util.split(str, ",")));
  }

  private void reloadTypesAndWorkflowLanguageProperties() {
    logger.info("Reload types and workflow I18N strings with updated languages");

    logger.debug("Reload types I18N strings ...");
    for (Class type : channel.getPublicationTypeList()) {
      TypeEntry type_entry = channel.getTypeEntry(type);
      // Extension type entries are skipped. Their fields are reached through the base type's full
      // field list below.
      if (type_entry != null && !type_entry.isExtension()) {
        type_entry.reloadI18N();

        // Fields at this level and not inherited
        for (TypeFieldEntry field_entry : typeProcessor.getTypeFieldEntries(type)) {
          // Super field entries are skipped in both loops.
          if (!field_entry.isSuper()) {
            field_entry.reloadI18N();
          }
        }
        // Fields not at this level but inherited through extension(s)
        for (TypeFieldEntry field_entry : typeProcessor.getAllTypeFieldEntries(type)) {
          if (!field_entry.isSuper()) {
            field_entry.reloadI18N();
          }
        }

      }
    }

    logger.debug("Reload workflows I18N strings ...");
    Set<Workflow> wfs = WorkflowManager.getInstance().getWorkflowSet();
    for (Workflow wf : wfs) {
      wf.reloadI18N();
    }

    // This runs only after every workflow has reloaded its I18N strings.
    WorkflowManager.getInstance().revertAllWorkflows();

  }

  /******************************************************************
   * *** ANALYTICS
   */

  private void initAnalyticsManager() {
    // Once failSafeMode is set, the requirements check and the data migration are both skipped.
    // initMonitoring and initCacheManager read the same flag, so they only see it if this ran
    // first.
    if (!failSafeMode) {
      if (!AnalyticsManager.getInstance().checkRequirements()) {
        logger.error("Switching to failsafe mode");
        failSafeMode = true;
        // Data writes are disabled only when the analytics requirements fail. The migration runs
        // only when they pass.
        disableDataWrite("Failsafe mode activated");
      } else {
        // Migrate analytics data once the requirements have been checked
        WriteReportAgent.migrateData_10SP6();
      }
    }
  }

  /******************************************************************
   * *** MONITORING
   */

  private void initMonitoring() {
    if (!failSafeMode) {
      MonitoringManager.getMonitoringManager();
    }
  }

  /******************************************************************
   * *** NOTIFICATION
   */

  private void initNotificationManager() {
    isNotificationEnabled = channel.getBooleanProperty("notification.enabled", false);
    // The NotificationManager is created once and kept across calls. Only the enabled flag is
    // reread from properties.
    if (notificationManager == null) {
      notificationManager = new NotificationManager();
    }
    logger.info("Notification " + (isNotificationEnabled() ? "enabled" : "disabled"));
  }

  public boolean isNotificationEnabled() {
    return isNotificationEnabled;
  }

  public NotificationManager getNotificationManager() {
    return notificationManager;
  }

  /******************************************************************
   * *** SMTP
   */

  private void initMail() {
    // data from channel properties
    String host = getProperty("mail.smtp.host", "");
    String port = getProperty("mail.smtp.port", "25");
    String login = getProperty("mail.smtp.login", "");
    String pwd = Util.reveal(getProperty("mail.smtp.password", ""));

    Properties props = new Properties();
    LangProperties lp = channel.getProperties("mail.smtp.");
    if (lp != null) {
      // Every "mail.smtp." property is handed over as configuration, except the password.
      props.putAll(lp);
      // The password is passed separately
      props.remove("mail.smtp.password");
    }

    // configure mail util
    MailUtil.configure(host, port, login, pwd, props);
    logger.info("Mails are " + (isMailEnabled() ? "enabled" : "disabled"));
    if (isMailEnabled()) {
      MailUtil.enable();
    } else {
      MailUtil.disable();
    }

    // incoming mail
    isIncomingMailEnabled = getBooleanProperty("mail.incoming.enabled", false);
    logger.info("Incoming mail are " + (isIncomingMailEnabled() ? "enabled" : "disabled"));

    MailManager.getInstance().init();
  }

  private void initEmailValidator() {
    String className = getProperty("mail.validator.class", null);
    try {
      if (Util.notEmpty(className)) {
        Class clazz = getClass(className);
        // The class needs a public no-argument constructor. Any failure, including a class that is
        // not an EmailValidator, is only logged and setEmailValidator is not called.
        EmailValidator validator = (EmailValidator) clazz.newInstance();
        logger.info("EmailValidator is: " + clazz);
        MailUtil.setEmailValidator(validator);
      }
    } catch (Exception e) {
      // Doubled single quotes are MessageFormat's escape for a literal quote around the property
      // name.
      String pattern = "An exception occured while initializing EmailValidator. "
          + "Check property ''{0}'': {1}";
      logger.warn(MessageFormat.format(pattern, "mail.validator.class", e.getMessage()), e);
    }
  }

  public boolean isMailEnabled() {
    // The fallback value passed is true, so mail counts as enabled when mail.enabled is absent or
    // empty.
    return Util.toBoolean(getProperty("mail.enabled", ""), true);
  }

  public boolean isIncomingMailEnabled() {
    return isIncomingMailEnabled;
  }

  /******************************************************************
   * *** LINK
   */

  public LinkIndexManager getLinkIndexManager() {
    return lim;
  }

  public <T> TreeSet<T> getLinkIndexedDataSet(Data d, Class<T> cl) {
    return lim.getIndexedDataSet(d, cl);
  }

  public <T> TreeSet<T> getLinkIndexedDataSet(Data d, Class<T> cl, String site) {
    return lim.getIndexedDataSet(d, cl, site);
  }

  public int getLinkCount(Data d) {
    return lim.getLinkCount(d);
  }

  /******************************************************************
   * *** FILE UTILS
   */

  /**
   * Returns the {@link com.daldator.jcms.FileIndexManager} associated to this
   * {@link com.daldator.jcms.Channel}
   */
  public FileIndexManager getFileIndexManager() {
    return fim;
  }

  /**
   * Returns the given filename, URL-decoded and normalized, relative to the real path of the
   * application, with '/' as separator.
   * 
   * @param filename
   *          the filename to normalize which should be URL-encoded String
   * @return a normalized filename relative to the application real path.
   */
  public String getCleanFilename(String filename) {
    filename = ServletUtil.decodeURL(filename);
    File f = new File(getRealPath(filename));
    String path = f.toString().replace(File.separatorChar, '/');
    // realPathLength must already hold the length of the real path prefix. At its initial -1 this
    // substring throws. Example: with a prefix of length 9, "/opt/app/upload/a.png" becomes
    // "upload/a.png".
    return path.substring(realPathLength);
  }

  /**
   * Gets the {@link Data} bound to a given filename. The returned {@link java.util.TreeSet} is
   * null if an {@link Exception} occurs.
   * 
   * @param filename
   *          the filename to which {@link Data} should be retrieved
   */
  public TreeSet<Data> getFileIndexedDataSet(String filename) {
    try {
      // Any exception is logged and turned into null. Callers treat null like an empty set through
      // Util.isEmpty.
      return fim.getIndexedDataSet(filename, true);
    } catch (Exception e) {
      logger.warn("An exception occured while retrieving data bound to a given filename", e);
    }
    return null;
  }

  /**
   * Returns true if the given member is allowed to access a file located on the JCMS App server
   * disk. Administrators can access any file; for other members, access is granted unless
   * {@link #checkMemberAccessFile(String, Member, Set)} forbids it.
   * 
   * @param filename
   *          the filename to check
   * @param member
   *          the member to check
   */
  public boolean canMemberAccessFile(String filename, Member member) {
    if (member != null && member.isAdmin()) {
      return true;
    }
    // Returns true for both public (0) and private (1) access. Only forbidden (2) denies. A null
    // member that is not admin goes through the full check.
    return checkMemberAccessFile(filename, member, null) != 2;
  }

  private static final Logger FILE_ACCESS_LOG = Logger.getLogger("com.daldator.jcms.Channel.checkMemberAccessFile");

  /**
   * Checks the access of a member to a file.
   * 
   * @return 0 for a public access, 1 for a private access, 2 for a forbidden access
   */
  public int checkMemberAccessFile(String filename, Member member, Set<String> sessionAuthorizedFilenames) {
    if (FILE_ACCESS_LOG.isTraceEnabled()) {
      if (member != null) {
        FILE_ACCESS_LOG.trace("checkMemberAccessFile: filename='" + filename + "', member='"
            + member.getFullName() + "' (" + member.getId() + "), authorizedFilenames="
            + sessionAuthorizedFilenames);
      } else {
        FILE_ACCESS_LOG.trace("checkMemberAccessFile: filename='" + filename
            + "', member=null, authorizedFilenames=" + sessionAuthorizedFilenames);
      }
    }

    // A null filename is always forbidden.
    if (filename == null) {
      return 2; // forbidden
    }

    // All favicons and thumbnails can be read
    String baseFilename = getCleanFilename(filename);
    if (baseFilename.startsWith("upload/favicons") || baseFilename.startsWith("upload/thumbnails")) {
      return 0; // public
    }
    // Base file of an associated file should be used
    File file = AssociatedFilesManager.getInstance().getOriginatedFile(
        new File(channel.getRealPath(baseFilename)));
    if (file != null && file.exists()) {
      baseFilename = IOUtil.getRelativePath(webappDir, file);
    }

    // Member avatar can be read
    if (baseFilename.startsWith("upload/photos/")) {
      // An avatar is readable only when its owner is found and readable by the given member. An
      // unknown photo is forbidden.
      Member mbr = Member.getMemberFromPhoto(baseFilename);
      if (mbr != null && mbr.canBeReadBy(member)) {
        return 0;
      }
      return 2;
    }

    if (baseFilename.startsWith("archives/")) {
      ArchivedPublication arcPub = ArchiveManager.getArchivedPubFromArchivePath(baseFilename);
      if (arcPub != null) {
        if (FILE_ACCESS_LOG.isTraceEnabled()) {
          FILE_ACCESS_LOG.trace("checkMemberAccessFile: File linked to ArchivedPub '"
              + arcPub.getTitle() + "'(" + arcPub.getRowId() + ") "
              + (arcPub.hasAnyReadRights() ? "with" : "without") + " readrights. ");
          FILE_ACCESS_LOG.trace("==> "
              + (arcPub.hasAnyReadRights() ? "PRIVATE_FILE_ACCESS" : "PUBLIC_FILE_ACCESS"));
        }
        // Archived files are decided by the archived publication's read rights alone. The member
        // is not consulted here.
        return arcPub.hasAnyReadRights() ? 1 : 0;
      } else {
        if (FILE_ACCESS_LOG.isTraceEnabled()) {
          FILE_ACCESS_LOG.trace("checkMemberAccessFile: File is in archive directory but is not linked to any ArchivedPublication.");
          FILE_ACCESS_LOG.trace("==> FORBIDDEN_FILE_ACCESS");
        }
        return 2;
      }
    }

    // Only admin can access stats files
    if ((baseFilename + "/").startsWith("upload/stats/")
        && (member == null || !member.isAdmin())) {
      if (FILE_ACCESS_LOG.isTraceEnabled()) {
        FILE_ACCESS_LOG.trace("checkMemberAccessFile: File is in stat directory but member is not admin.");
        FILE_ACCESS_LOG.trace("==> FORBIDDEN_FILE_ACCESS");
      }
      return 2;
    }

    boolean isDocFile = baseFilename.startsWith("upload/docs/");

    TreeSet<Data> lset = getFileIndexedDataSet(baseFilename);

    // 1-Case the File is not directly linked from any Publications
    if (Util.isEmpty(lset)) {
      if (FILE_ACCESS_LOG.isTraceEnabled()) {
        FILE_ACCESS_LOG.trace("checkMemberAccessFile: No data bound to file");
      }
      // If the file is the session authorized filenames list
      if (sessionAuthorizedFilenames != null && sessionAuthorizedFilenames.contains(baseFilename)) {
        JcmsUtil.logSecurityIssue(FILE_ACCESS_LOG, Level.DEBUG, "checkMemberAccessFile: File '" + baseFilename
            + "' is in session authorized filenames");
        return 0;
      }

      // If the file is not a document file
      if (!isDocFile) {
        if (FILE_ACCESS_LOG.isTraceEnabled()) {
          FILE_ACCESS_LOG.trace("checkMemberAccessFile: File is not in doc directory");
          FILE_ACCESS_LOG.trace("==> PUBLIC_FILE_ACCESS");
        }
        return 0;
      }
      // lset is replaced by the data bound to the thumbnail's source file. The loop below then
      // judges the thumbnail by that file's publications.
      file = FileDocument.getFileFromThumbnail(new File(channel.getRealPath(baseFilename)));
      lset = file == null ? null : getFileIndexedDataSet(getRelativePath(file));
      if (Util.isEmpty(lset)) {
        if (FILE_ACCESS_LOG.isTraceEnabled()) {
          FILE_ACCESS_LOG.trace("checkMemberAccessFile: File is not a thumbnail");
          FILE_ACCESS_LOG.trace("==> FORBIDDEN_FILE_ACCESS");
        }
        return 2;
      }
    }

    boolean somePubAlreadySeen = false;

    // 2-There are some linked Publication(s)
    if (lset != null) {
      // Only Publications count. Other Data in the set neither grants nor denies access, and
      // leaves somePubAlreadySeen false.
      for (Data data : lset) {
        if (!(data instanceof Publication)) {
          continue;
        }
        somePubAlreadySeen = true;

        Publication publi = (Publication) data;

        if (FILE_ACCESS_LOG.isTraceEnabled()) {
          FILE_ACCESS_LOG.trace("checkMemberAccessFile: File linked to Publication "
              + JcmsUtil.dataToString(publi));
        }

        //
        // Case 1: Private site, public path and public publication
        //
        if (channel.isAuthenticationRequired() // Authreqd = true
            && ResourceHelper.isPublicPath(filename) // It's a public path
            && publi.isPublic()) // Publication IS public
        {
          if (FILE_ACCESS_LOG.isTraceEnabled()) {
            FILE_ACCESS_LOG.trace("checkMemberAccessFile: site is private AND Publication IS a public path AND Publication IS public");
            FILE_ACCESS_LOG.trace("==> PUBLIC_FILE_ACCESS");
          }
          return 0;
        }

        //
        // Case 2: All cases, we can see the publication
        //
        RightInfo rinfo = new RightInfo();
        // The first publication the member can read decides. Access is private (1) when that
        // publication has read rights and public (0) otherwise.
        if (publi.canBeReadBy(member, true, rinfo)) {
          if (FILE_ACCESS_LOG.isTraceEnabled()) {
            FILE_ACCESS_LOG.trace("checkMemberAccessFile: Publication CAN be read by member and publication "
                + (publi.hasAnyReadRights() ? "has" : "does not have") + " readrights. ");
            FILE_ACCESS_LOG.trace("==> "
                + (publi.hasAnyReadRights() ? "PRIVATE_FILE_ACCESS" : "PUBLIC_FILE_ACCESS"));
          }
          return publi.hasAnyReadRights() ? 1 : 0;
        }

        if (FILE_ACCESS_LOG.isTraceEnabled()) {
          FILE_ACCESS_LOG.trace("checkMemberAccessFile: Publication CANNOT be read by member : "
              + HtmlUtil.html2text(rinfo.getExplanationMessage("en", Locale.ENGLISH, publi,
                  member)));
        }
      }
    }

    // If the file is not linked from any Publication and is not a document file
    if (!somePubAlreadySeen && !isDocFile) {
      if (FILE_ACCESS_LOG.isTraceEnabled()) {
        FILE_ACCESS_LOG.trace("checkMemberAccessFile: no read rights found");
        FILE_ACCESS_LOG.trace("==> PUBLIC_FILE_ACCESS");
      }
      return 0;
    }

    if (FILE_ACCESS_LOG.isTraceEnabled()) {
      if (somePubAlreadySeen) {
        FILE_ACCESS_LOG.trace("checkMemberAccessFile: File is linked to some publication and acces has not been allowed");
      }
      if (isDocFile) {
        FILE_ACCESS_LOG.trace("checkMemberAccessFile: File is in document directory");
      }
      FILE_ACCESS_LOG.trace("==> FORBIDDEN_FILE_ACCESS");
    }

    // This covers two cases: linked publications that none grant access, and a document file with
    // no linked publication.
    return 2;
  }

  /**
   * Returns a list of files stored in the upload directory that are not bound to any
   * {@link Data}. Thumbnails and generated PDF files are excluded.
   */
  public List<File> getOrphanFiles() {
    return getOrphanFiles(null, false);
  }

  public List<File> getOrphanFiles(boolean includeAll) {
    return getOrphanFiles(null, includeAll);
  }

  /**
   * Returns a list of files accepted by the given filter, stored in the upload directory and
   * not bound to any {@link Data}. Thumbnails and generated PDF files are excluded.
   */
  public List<File> getOrphanFiles(FileFilter filter) {
    return getOrphanFiles(filter, false);
  }

  public List<File> getOrphanFiles(FileFilter filter, boolean includeAll) {
    File up = new File(getUploadPath("/"));
    File upp = new File(getUploadParentPath());

    List<File> flist = IOUtil.deepListFiles(up, filter, false);

    List<File> orphanList = new ArrayList<>();

    for (File f : flist) {
      // deepListFiles may return directories, so only regular files are kept.
      if (!f.isFile()) {
        continue;
      }

      // Ignore thumbnails
      if (FileDocument.isThumbnail(f)) {
        continue;
      }

      // The name is relative to the upload parent path, which is the form passed to the file index
      // below.
      String filename = IOUtil.getRelativePath(upp, f);

      // Ignore if bound to a data
      if (Util.notEmpty(fim.getIndexedDataSet(filename, includeAll))) {
        continue;
      }

      // Ignore generated PDF files
      if (FileDocument.isGeneratedPDF(filename)) {
        continue;
      }

      // Orphan
      orphanList.add(f);
    }

    return orphanList;
  }

  /******************************************************************
   * *** DEV ADMIN
   */

  private void initDevAdmin() {
    String email = getProperty("channel.devadmin", "");
    Member mbr = getMember(email);
    // Without a member matching the configured email, the enabled flag is never read.
    if (mbr == null) {
      logger.info("initDevAdmin: no dev admin");
      return;
    }

    boolean state = getBooleanProperty("channel.devadmin.enabled", false);
    String pass = getProperty("channel.devadmin.pwd", crypt("devadmin"));

    Member tmbr = (Member) mbr.getUpdateInstance();
    // The member is updated only when its disabled state differs from the property. When it
    // already matches, nothing is written.
    if (!state && !mbr.isDisabled()) {
      logger.info("initDevAdmin: disable dev admin");
      tmbr.disable();
      tmbr.performUpdate(null);
    } else if (state && mbr.isDisabled()) {
      logger.info("initDevAdmin: enable dev admin");
      // Enabling sets the configured password, or the crypted default when channel.devadmin.pwd is
      // absent.
      tmbr.setPassword(pass);
      tmbr.performUpdate(null);
    } else {
      logger.info("initDevAdmin: dev admin is uptodate");
    }
  }

  /******************************************************************
   * *** TRACKER
   */

  private void initJcmsSessionTracker() {
    // 0 is passed when the property is absent.
    JcmsSessionTracker.setMaxTraceNbr(channel.getIntegerProperty("session-tracker.max-trace-nbr", 0));
  }

  /******************************************************************
   * *** SSL
   */

  void initSSL() {
    // These fields are static, so the values from the last call are shared by every Channel
    // instance.
    isSSLenabled = channel.getBooleanProperty("channel.ssl.enabled", false);
    // The port defaults to 443 when the property is absent.
    SSLport = channel.getIntegerProperty("channel.ssl.port", 443);
    if (isSSLenabled()) {
      logger.info("SSL enabled on port " + SSLport);
    }
  }

  public final boolean isSSLenabled() {
    return isSSLenabled;
  }

  public final int getSSLport() {
    return SSLport;
  }

  /**
   * Get the secure URL of the instance. The URL stored in the request ("securedBaseUrl" if SSL
   * is enabled, "baseUrl" otherwise) is returned when present. Otherwise the URL is built from
   * the request, using HTTPS and the SSL port when SSL is enabled and the request is not secure.
   */
  public final String getSecuredBaseUrl(HttpServletRequest request) {
    // The attribute value may be null if the request attributes have not been initialized
    String secureUrl = (String) request.getAttribute(isSSLenabled ? "securedBaseUrl" : "baseUrl");
    // A non-empty request attribute wins over anything built from the request.
    if (Util.notEmpty(secureUrl)) {
      return secureUrl;
    }

    String scheme;
    int serverPort;
    // A secure request keeps its own scheme and port. A non-secure one is upgraded to https on the
    // SSL port only when SSL is enabled.
    if (request.isSecure()) {
      scheme = request.getScheme();
      serverPort = request.getServerPort();
    } else {
      scheme = isSSLenabled ? "https" : request.getScheme();
      serverPort = isSSLenabled ? getSSLport() : request.getServerPort();
    }

    StringBuffer sb = new StringBuffer(256);
    sb.append(scheme);
    sb.append("://");
    sb.append(request.getServerName());
    if (serverPort != 80 && serverPort != 443) {
      sb.append(':');
      sb.append(serverPort);
    }
    sb.append(request.getContextPath());
    sb.append("/");
    secureUrl = sb.toString();
    return secureUrl;
  }

  /******************************************************************
   * *** LDAP
   */

  public LDAPConfiguration getLDAPConfiguration() {
    return LdapManager.getInstance().getLDAPConfiguration();
  }

  public boolean isLdapEnabled() {
    return LdapManager.getInstance().isLdapEnabled();
  }

  public LDAPConfiguration getLDAPConfigurationFromLogin(String login) {
    return LdapManager.getInstance().getLDAPConfigurationFromLogin(login);
  }

  public LDAPConfiguration getLDAPConfigurationFromDomain(String domainName) {
    return LdapManager.getInstance().getLDAPConfigurationFromDomain(domainName);
  }

  /**
   * Returns the {@link LDAPConfiguration} in which the given dn can be found
   * 
   * @param dn
   *          the dn to lookup in every {@link LDAPConfiguration}
   * @return a {@link LDAPConfiguration} in which this dn can be found, null otherwise
   */
  public LDAPConfiguration getLDAPConfigurationFromDN(String dn) {
    return LdapManager.getInstance().getLDAPConfigurationFromDN(dn);
  }

  /******************************************************************
   * *** AUTHENTICATION
   */

  private void initAuthenticationManager() {
    authMgr = AuthenticationManager.getInstance();
    authMgr.init();
  }

  public AuthenticationManager getAuthMgr() {
    return authMgr;
  }

  public boolean isAuthenticationRequired() {
    return authMgr.isAuthenticationRequired();
  }

  public boolean isLoginCaseSensitive() {
    return authMgr.isLoginCaseSensitive();
  }

  public boolean isLoginAccentSensitive() {
    return authMgr.isLoginAccentSensitive();
  }

  /******************************************************************
   * *** CACHE UTILS
   */

  /** CacheManager initialization. */
  private void initCacheManager() {
    // In failsafe mode the dedicated failsafe instance replaces any existing cache manager.
    if (failSafeMode) {
      cacheManager = CacheManager.getFailSafeModeInstance();
    } else {
      // First time, create a new instance
      if (cacheManager == null) {
        cacheManager = new CacheManager();
      }
      // Next times, reinitialize the cache manager
      else {
        cacheManager.reinitialize();
      }
    }
    logger.info("CacheManager " + (cacheManager.isDisabled() ? "disabled" : "enabled"));
  }

  /**
   * Returns this Daldator JCMS instance's {@link CacheManager}
   */
  public CacheManager getCacheManager() {
    return cacheManager;
  }

  /******************************************************************
   * *** DALDATOR DAEMON
   */

  public AlarmManager getAlarmManager(String name) {
    // One AlarmManager per name, created on first request and reused afterwards.
    // getAllAlarmManager returns null until this has run once.
    if (null == alarmManagerMap) {
      alarmManagerMap = new HashMap<>();
    }

    AlarmManager alam = alarmManagerMap.get(name);
    if (null == alam) {
      alam = new AlarmManager(true, name);
      alarmManagerMap.put(name, alam);
    }
    return alam;
  }

  public AlarmManager getCommonAlarmManager() {
    return getAlarmManager("JCMS AlarmManager Common");
  }

  public Map<String, AlarmManager> getAllAlarmManager() {
    return alarmManagerMap;
  }

  public StatReportListener getStatReportListener() {
    return statReportListener;
  }

  /******************************************************************
   * *** SERVLET CONTEXT
   */

  /**
   * Returns the {@link ServletContext} of the Daldator JCMS application.
   */
  public ServletContext getServletContext() {
    return context;
  }

  /******************************************************************
   * *** REAL PATHS
   */

  /**
   * Read once at class load. It defaults to true, and any value other than "true"
   * (case-insensitive) switches to the app server's getRealPath.
   */
  private static final boolean USE_CUSTOM_REALPATH = Boolean.valueOf(System.getProperty(
      "com.daldator.jcms.Channel.USE_CUSTOM_REALPATH", "true")).booleanValue();

  /**
   * Returns the path of file relative to the application path.
   * 
   * @param file
   *          a file relative to the application dir.
   * @return the real path of the file.
   */
  public String getRealPath(String file) {
    // The file is resolved against the application root "/".
    return getRealPath("/", file);
  }
  /**
   * Helper for computing the real path of an URI, constrained to lie in the
   * specified directory.
   * @param constraintDirectory the directory the result must belong to.
   * @param uri relative to the root of the application (starts with a slash).
   * @return the real path, or null if it is outside the constraint directory
   */
  public String getRealPath(String constraintDirectory, String uri) {

    // A null constraint is treated as an empty path instead of failing later.
    constraintDirectory = Util.getString(constraintDirectory, "");

    if (uri == null) {
      return null;
    }
    // Call app server real path method
    String realPath;
    if(USE_CUSTOM_REALPATH){
      realPath = getRealPathFromWebAppRoot(uri);
    } else {
      realPath = getRealPathFromAppServer(uri);
    }
    
    // A null real path, from the app server or from normalization, skips the containment check and
    // is returned as null.
    if (realPath != null) {
      // Force ending '/' if the one in the given uri matches ending '/' in the
      // result (both must be consistent)
      if (uri.endsWith("/") && (! realPath.endsWith(File.separator))) {
        realPath += File.separator;
      }
      else if (! uri.endsWith("/") &&  (realPath.endsWith(File.separator))) {
        realPath = realPath.substring(0, realPath.length() - 1);
      }

      // Paranoid check: ensure result is in constraintDirectory
      // Note: this check is done depending on IOUtil.belongsToDirectory
      //       implementation.
      String constraintRealPath;
      // The constraint is resolved with the same strategy as the URI so both sides of the
      // comparison share one form.
      if(USE_CUSTOM_REALPATH){
        constraintRealPath= getRealPathFromWebAppRoot(constraintDirectory);
      } else {
        constraintRealPath= getRealPathFromAppServer(constraintDirectory);
      }
      
      
      // In webapp-root mode both paths are already normalized, so ".." segments are collapsed
      // before this test. For example, getUploadPath("../WEB-INF/x") becomes <webapp>/WEB-INF/x,
      // falls outside <webapp>/upload and yields null.
      if (!IOUtil.belongsToDirectory(new File(constraintRealPath), new File(realPath))) {
        if (logger.isTraceEnabled()) {
          logger.trace("getRealPath(constraintDirectory='" + constraintDirectory + "', uri='" + uri + "'), specified URI is outside constraint directory => return null");
        }
        return null;
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace("getRealPath('" + uri + "') => '" + realPath + "'");
    }
    return realPath;
  }


  
  /**
   * Retrieve the real path from webapp root.
   * It is used in getRealPath(String, String) which ensures that the result belongs to
   * the directory passed as argument.
   * @param path the relative path
   * @return the real path from webapp root
   */
  private String getRealPathFromWebAppRoot(String path) {
    logger.trace("getRealPathFromWebAppRoot()");
    if(path == null) return null;
    // File(parent, child) resolves the child under the parent even when it starts with "/", so
    // "/WEB-INF/" lands inside the webapp root. normalizeNoEndSeparator collapses "." and ".." and
    // strips any trailing separator. It returns null when ".." climbs above the filesystem root.
    return FilenameUtils.normalizeNoEndSeparator(new File(context.getRealPath("/"), path).getAbsolutePath());
  }

  /**
   * Retrieve real path using app server implementation.
   *
   * @param path the relative path
   * @return the real path
   */
  private String getRealPathFromAppServer(String path) {
    logger.trace("getRealPathFromAppServer()");
    if(path == null) return null;
    // ServletContext.getRealPath expects a path starting with "/".
    if(!path.startsWith("/")) {
        path = "/" + path;
    }
    return context.getRealPath(path);
  }
  
  
  /**
   * Webapp path. See {@link Channel#getRealPath(String)} for more details.
   *
   * @return the webapp real path
   * @see Channel#getRealPath(String)
   */
  public String getWebappPath() {
    return getRealPath("/");
  }

  /**
   * WEB-INF path. See {@link Channel#getRealPath(String)} for more details.
   * @return the web-inf real path
   * @see Channel#getRealPath(String)
   */
  public String getWebInfPath(String relativePath) {
    if (relativePath == null) return null;
    // The constraint and the URI share the same root, so relativePath can only reach files under
    // that root; anything resolving elsewhere gives null.
    return getRealPath("/WEB-INF/",  "/WEB-INF/" + relativePath);
  }

  /**
   * Daldator data path. See {@link Channel#getRealPath(String)} for more details.
   * @return the daldator data real path
   * @see Channel#getRealPath(String)
   */
  public String getDataPath(String relativePath) {
    if (relativePath == null) return null;
    return getRealPath("/WEB-INF/data/", "/WEB-INF/data/" + relativePath);
  }

  /**
   * Daldator Lucene index path. See {@link Channel#getRealPath(String)} for more details.
   * @return the daldator lucene real path
   * @see Channel#getRealPath(String)
   */
  public String getLucenePath(String relativePath) {
    if (relativePath == null) return null;
    // The daldator.junit system property switches to a separate index directory, which then also
    // serves as the constraint.
    String luceneIndexPath = Util.toBoolean(System.getProperty("daldator.junit"), false) ? "/WEB-INF/data/lucene-junit/" : "/WEB-INF/data/lucene/";
    return getRealPath(luceneIndexPath, luceneIndexPath + Util.getString(relativePath, ""));
  }
  
  /**
   * JCMS internal data path. See {@link Channel#getRealPath(String)} for more details.
   * @return the jcms internal data real path
   * @see Channel#getRealPath(String)
   */
  public String getDaldatorPath(String relativePath) {
    if (relativePath == null) return null;
    return getRealPath("/WEB-INF/daldator/", "/WEB-INF/daldator/" + relativePath);
  }

  /**
   * JCMS work path. See {@link Channel#getRealPath(String)} for more details.
   * @return the jcms work real path
   * @see Channel#getRealPath(String)
   */
  public String getJcmsWorkPath(String relativePath) {
    if (relativePath == null) return null;
    return getRealPath("/WEB-INF/jcmswork/", "/WEB-INF/jcmswork/" + relativePath);
  }
  
  /**
   * File upload directory. See {@link Channel#getRealPath(String)} for more details.
   * @return the jcms file upload directory
   * @see Channel#getRealPath(String)
   */
  public String getUploadPath(String relativePath) {
    if (relativePath == null) return null;
    return getRealPath("/upload/", "/upload/" + relativePath);
  }
  
  /**
   * @return jcms file upload parent directory
   * @see Channel#getWebappPath()
   */
  public String getUploadParentPath() {
    return getWebappPath();
  }

  public String getRelativePath(File f) {
    return IOUtil.getRelativePath(webappDir, f);
  }

  /**
   * Returns the Channel temporary directory
   * @return the Channel temporary directory
   */
  public File getTempDir() {
    return channelTempDir;
  } // NOSONAR
  
  // bcrypt
  /**
   * The default bcrypt log2rounds value from channel.properties.
   */
  int bcryptLogRounds;
  /**
   * The minimum accepted bcrypt log2rounds value.
   */
  int bcryptLogRoundsMin;
  /**
   * The max accepted bcrypt log2rounds value.
   */
  int bcryptLogRoundsMax;

  /**
   * Initialize BCrypt config log rounds
   */
  void initBCryptProperties() {
    // Rounds must be read first because min and max default around it. With log2rounds=10 and no
    // bounds set, min is 8 and max is 11. A configured min of 12 is clamped down to 10, so the
    // accepted range always contains the rounds crypt uses. A missing property gives rounds -1,
    // min -3 and max 0.
    this.bcryptLogRounds = Util.toInt(channel.getProperty("channel.bcrypt.log2rounds", ""), -1);
    this.bcryptLogRoundsMin = Math.min(bcryptLogRounds, Util.toInt(channel.getProperty("channel.bcrypt.log2rounds.min", ""),  bcryptLogRounds - 2));
    this.bcryptLogRoundsMax = Math.max(bcryptLogRounds, Util.toInt(channel.getProperty("channel.bcrypt.log2rounds.max", ""), bcryptLogRounds + 1));
  }

  public int getBcryptLogRoundsMin() {
    return bcryptLogRoundsMin;
  }

  public int getBcryptLogRoundsMax() {
    return bcryptLogRoundsMax;
  }

  /**
   * Crypt a password
   *
   * @param pwd the password
   * @return the crypted password
   */
  public String crypt(String pwd) {
    return BCryptUtil.crypt(pwd, bcryptLogRounds);
  }

  /**
   * Check crypt. the check is done according to configured bcrypt min/max log2rounds.
   *
   * @param pwd   the password
   * @param crypt the bcrypt hash
   * @return true if the password matches the bcrypt hash
   * @see BCryptUtil#checkBCrypt(String, String, int, int)
   */
  public boolean checkCrypt(String pwd, String crypt) {
    return BCryptUtil.checkBCrypt(pwd, crypt, bcryptLogRoundsMin, bcryptLogRoundsMax);
  }

  /**
   * Helper method to retrieve default Group
   * @return the default group
   */
  public Group getDefaultGroup() {
    // A null lookup is not cached, so a missing group is searched again on every call.
    if (defaultGroup == null) {
      defaultGroup = getGroup(getProperty("channel.default-group", "j_36"));
    }
    return defaultGroup;
  }

  /**
   * Helper method to retrieve super admin
   * @return the super admin, null if not an admin
   */
  public Member getDefaultAdmin() {
    // Only an admin is cached. A missing or non-admin member is looked up again on every call.
    if (defaultAdmin == null) {
      defaultAdmin = getMember(getProperty("channel.default-admin", "j_2"));
      if (defaultAdmin != null && defaultAdmin.isAdmin()) {
        return defaultAdmin;
      }
      // do not cache a member which is not an admin
      defaultAdmin = null;
      return null;
    }
    return defaultAdmin;
  }

  /**
   * Helper method to retrieve initial default workspace
   *
   * @return the initial default workspace
   *
   * @see Workspace#getDefaultWorkspace()
   */
  public Workspace getDefaultWorkspace() {
    // A null lookup is not cached, so a missing workspace is searched again on every call.
    if (defaultWorkspace == null) {
      defaultWorkspace = getWorkspace(getProperty("channel.default-workspace", "j_4"));
    }
    return defaultWorkspace;
  }

  /**
   * Helper method to retrieve the global default email address
   */
  public String getDefaultEmail() {
    // The default is non-null, so the property is read once and then kept.
    if (defaultEmail == null) {
      defaultEmail = getProperty("channel.default-email", "");
    }
    return defaultEmail;
  }

  /**
   * Helper method to retrieve the default query types value (it might return <code>null</code> if
   * no <code>query.default.types</code> was set in JCMS configuration).
   */
  public String[] getDefaultQueryTypes() {
    // A missing property leaves the field null, so the property is read again on each call.
    if (defaultQueryTypes == null) {
      defaultQueryTypes = getStringArrayProperty("query.default.types", null);
    }
    return defaultQueryTypes;
  }

  /**
   * Helper method to retrieve the default query types off value (it might return <code>null</code> if
   * no types-off was set in JCMS configuration).
   */
  public String[] getDefaultQueryTypesOff() {
    if (defaultQueryTypesOff == null) {
      defaultQueryTypesOff = getStringArrayProperty("query.default.types-off", null);
    }
    return defaultQueryTypesOff;
  }

  /**
   * Retrieve the root of users Organization
   * @return the root Organization group
   */
  public Group getOrganizationRootGroup() {
    if (organizationRootGroup == null) {
      organizationRootGroup = getGroup("$channel.organization-root-group");
    }
    return organizationRootGroup;
  }

  /**
   * Check if JCMS support backward compatibility with previous flow chart administration
   *
   * @return true if the previous flow chart administration is enabled
   */
  public boolean supportFlowChartBackwardCompatibility() {
    // Boolean rather than boolean, so null can mean not read yet.
    if(isFlowChartBackwardCompatibilityEnabled == null) {
      isFlowChartBackwardCompatibilityEnabled = getBooleanProperty("channel.flow-chart-backward-compatibility.enabled", true);
    }
    return isFlowChartBackwardCompatibilityEnabled;
  }
  private Category csTypologyRootCat;

  /**
   * Get the data source label for the specified category root parent id and
   * the specified language. Return the id as default value.
   *
   * @param categoryRootParentId the root parent category id of a data source
   * @param lang the language code
   * @return the data source label or the id
   */
  public String getDataSourceLabel(String categoryRootParentId, String lang) {
    // Null or empty ids are returned unchanged.
    if (Util.isEmpty(categoryRootParentId)) {
      return categoryRootParentId;
    }

    String displayName = JcmsUtil.glp(lang, "data-source." + categoryRootParentId);
    // A result equal to the key itself is taken as a missing translation.
    if (displayName.equals("data-source." + categoryRootParentId)) {
      // default value when no display name has been found
      return categoryRootParentId;
    }

    return displayName;
  }

  protected void initCollaborativeSpacePluginState() {
    Plugin collaborativeSpacePlugin = PluginManager.getPluginManager().getPlugin("CollaborativeSpacePlugin");
    collaborativeSpacePluginActive  = collaborativeSpacePlugin != null && collaborativeSpacePlugin.isActive();
    collaborativeSpacePluginActiveSet = true;
  }

  protected boolean isCollaborativeSpacePluginActive() {
    if (!collaborativeSpacePluginActiveSet) {
      initCollaborativeSpacePluginState();
    }
    return collaborativeSpacePluginActive;
  }

  public boolean isGuestAccountsEnabled() {
    if (!isCollaborativeSpacePluginActive()) {
      return false;
    }
    if (collaborativeSpaceGuestEnabledSet) {
      return collaborativeSpaceGuestEnabled;
    }

    // Reflection keeps this class free of a compile-time dependency on the plugin. The result is
    // cached and never recomputed: every failure path, including any exception, records false.
    try {
      Class guestAccountManagerClass = channel.getClass("com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager");
      if (guestAccountManagerClass == null) {
        collaborativeSpaceGuestEnabled = false;
        collaborativeSpaceGuestEnabledSet = true;
        return false;
      }

      Method getInstanceMethod = guestAccountManagerClass.getDeclaredMethod("getInstance", (Class[]) null);
      if (getInstanceMethod == null) {
        collaborativeSpaceGuestEnabled = false;
        collaborativeSpaceGuestEnabledSet = true;
        return false;
      }

      Object instance = getInstanceMethod.invoke(guestAccountManagerClass, (Object[]) null);
      if (instance == null) {
        collaborativeSpaceGuestEnabled = false;
        collaborativeSpaceGuestEnabledSet = true;
        return false;
      }

      Method isGuestAccountsEnabledMethod = guestAccountManagerClass.getDeclaredMethod("isGuestAccountsEnabled", (Class[]) null);
      if (isGuestAccountsEnabledMethod == null) {
        collaborativeSpaceGuestEnabled = false;
        collaborativeSpaceGuestEnabledSet = true;
        return false;
      }

      // A null result fails the unboxing and lands in the catch below, recording false.
      collaborativeSpaceGuestEnabled = (Boolean) isGuestAccountsEnabledMethod.invoke(instance, (Object[]) null);
      collaborativeSpaceGuestEnabledSet = true;
    } catch (Exception e) {
      collaborativeSpaceGuestEnabled = false;
      collaborativeSpaceGuestEnabledSet = true;
    }

    return collaborativeSpaceGuestEnabled;
  }

  public Group getGuestGroup() {
    return guestGroup;
  }

  /**
   * Get the status ids considered as visible for guests and anonymous members
   * @return int[] the status ids
   */
  public int[] getVisiblePstatus() {
    return WorkflowManager.getInstance().getVisiblePstatus();
  }

  /**
   * Test if access to admin/ is allowed for this client IP
   * according to the <code>channel.admin-ip</code> property
   */
  public boolean isValidAdminIP(ServletRequest srq) {
    return isValidAdminIP(srq.getRemoteAddr());
  }

  /**
   * Test if access to admin/ is allowed for this IP address
   * according to the <code>channel.admin-ip</code> property
   */
  public boolean isValidAdminIP(String userIP){
    // The pattern is compiled on first use and kept. When the property is empty or fails to
    // compile, the flag short-circuits every later call and the property is not read again.
    if (adminIpNoPattern) {
      return true;
    }
    if (adminIpPattern == null) {
      adminIpPattern = initializeIpPattern("channel.admin-ip");
      adminIpNoPattern = adminIpPattern == null;
    }
    return isValidIP(userIP, adminIpPattern, "admin access");
  }

  /**
   * Test if access to workspaces is allowed for this IP address
   * according to the <code>channel.workspaces-ip</code> property
   */
  public boolean isValidWorkspacesIP(ServletRequest srq) {
    if (workspacesIpNoPattern) {
      return true;
    }
    if (workspacesIpPattern == null) {
      workspacesIpPattern = initializeIpPattern("channel.workspaces-ip");
      workspacesIpNoPattern = workspacesIpPattern == null;
    }

    return isValidIP(srq.getRemoteAddr(), workspacesIpPattern, "workspace access");
  }

  /**
   * Initialize the pattern for a property name containing an IP pattern
   *
   * @param propertyName name of the property with IP address pattern
   *
   * @return the compiled Pattern, or null if the property is not set or invalid
   */
  private static Pattern initializeIpPattern(String propertyName) {
    String ipPatternProperty = channel.getProperty(propertyName, "");

    if (Util.isEmpty(ipPatternProperty)) {
      return null;
    }

    try {
      return new Perl5Compiler().compile(ipPatternProperty);
    } catch (Exception e) {
      logger.warn("An exception occured while compiling "+ propertyName +" perl5 pattern: "+ipPatternProperty, e);
    }

    return null;
  }

  /**
   * Check if the IP address is valid
   *
   * @param remoteIP the IP address to check
   * @param ipPattern the pattern to check the IP address against (null = OK)
   * @param accessType the access type condition to log in case of invalid IP address
   *
   * @return true if the IP address could be valid
   */
  private static boolean isValidIP(String remoteIP, Pattern ipPattern, String accessType) {
    // The IPv4 loopback address is accepted before any pattern check.
    if ("127.0.0.1".equals(remoteIP)) {
      return true;
    }

    if (ipPattern == null) {
      return true;
    }
    PatternMatcher matcher = new Perl5Matcher();
    boolean isOk = matcher.matches(remoteIP, ipPattern);
    if (!isOk) {
      JcmsUtil.logSecurityIssue(logger, "reject " + accessType + " for " + remoteIP + " (invalid IP address)");
    }
    return isOk;
  }

  public Category getRootCategory() {
    if (rootCategory == null) {
      rootCategory = getCategory(getProperty("$channel.root-category", "j_3"));
    }
    return rootCategory;
  }

  /**
   * Returns a set containing the root category.
   *
   * @return a TreeSet instance containing the root category.
   */
  public Set<Category> getRootCategoryAsSet() {
    if( rootCategoryAsSet == null ) {
      rootCategoryAsSet = new TreeSet<>();
      rootCategoryAsSet.add(getRootCategory());
    }
    return rootCategoryAsSet;
  }

  /**
   * Get the roots in which to add searchable categories.
   *
   * @return a set containing the categories used in the search form.
   */
  public Set<Category> getSearchRootSet() {
    if (searchRootSet == null) {
      // Ids that resolve to no category are dropped. Without the property, the children of the
      // root category are used.
      String[] rs = getStringArrayProperty("query.search-roots", null);
      if (rs != null) {
        searchRootSet = new TreeSet<>();
        for (int i = 0; i < rs.length; i++) {
          Category cat = getCategory(rs[i]);
          if (cat != null) {
            searchRootSet.add(cat);
          }
        }
      } else {
        searchRootSet = getRootCategory().getChildrenSet();
      }
    }
    return searchRootSet;
  }

  /**
   * Get the roots from which to add searchable categories in the refine box.
   *
   * @return a set containing the categories present in the refine box.
   */
  public Set<Category> getRefineRootSet() {
    if (refineRootSet == null) {
      String[] rs = getStringArrayProperty("query.refine-roots", null);
      if (rs != null) {
        refineRootSet = new TreeSet<>();
        for (int i = 0; i < rs.length; i++) {
          Category cat = getCategory(rs[i]);
          if (cat != null) {
            refineRootSet.add(cat);
          }
        }
      } else {
        // Without its own property, the refine box reuses the search set object, and the advanced
        // box in turn reuses the refine set.
        refineRootSet = getSearchRootSet();
      }
    }
    return refineRootSet;
  }

  public Category getTagRoot() {
    if (tagRoot == null) {
      tagRoot =  channel.getCategory("$channel.tag-root");
    }
    return tagRoot;
  }

  /**
   * Returns the TagRoot to use in a specified workspace context.
   * <p>
   * If the specified workspace or its tag root is null, then, this method returns the
   * default Channel Tag Root.
   * </p>
   *
   * @param workspace the current workspace to use for retrieving the tag root
   *          properties (may be null).
   * @return the tag root to use to manage tags in the specified workspace.
   */
  public Category getTagRoot(Workspace workspace) {
    if (workspace == null) {
      return getTagRoot();
    }
    Category workspaceRoot = workspace.getTagRoot();
    // A workspace tag root overrides the channel one.
    if (workspaceRoot != null) {
      return workspaceRoot;
    }
    return getTagRoot();
  }

  /**
   * Get the roots from which to add searchable categories in the advanced refine box.
   * <p>By default, this set is the same as the one returned by {@link #getRefineRootSet()}.
   *
   * @return a set containing the categories present in the advanced refine box.
   */
  public Set<Category> getAdvRefineRootSet() {
    if (advRefineRootSet == null) {
      String[] rs = getStringArrayProperty("query.adv-refine-roots", null);
      if (rs != null) {
        advRefineRootSet = new TreeSet<>();
        for (int i = 0; i < rs.length; i++) {
          Category cat = getCategory(rs[i]);
          if (cat != null) {
            advRefineRootSet.add(cat);
          }
        }
      } else {
        advRefineRootSet = getRefineRootSet();
      }
    }
    return advRefineRootSet;
  }

  /**
   * Invalidate cached data for search and refine categories built from
   * Search/Refine root property
   */
  public void invalidateSearchAndRefineRootSet() {
    // All three are cleared together because the refine sets may be the search set itself.
    searchRootSet = null;
    refineRootSet = null;
    advRefineRootSet = null;
  }

  /**
   * Retrieve MetaDataExtractor
   *
   * @param fileExt the extension
   * @return the instance of the MetaDataExtractor if available
   */
  public MetaDataExtractor getMetaDataExtractor(String fileExt) {
    // The class name comes from a per-extension property such as "file-document.mde.pdf". Any
    // failure to load or instantiate gives null, and a new instance is made on each call.
    String extClass = getProperty("file-document.mde." + fileExt, null);
    if (extClass == null) {
      return null;
    }
    try {
      Class clazz = getClass(extClass);
      return (MetaDataExtractor) clazz.getDeclaredConstructor().newInstance();
    } catch (Exception ex) {
      return null;
    }
  }

  public String getSenderFullEmail() {
    if (Util.notEmpty(getDefaultEmail())) {
      try {
        // Builds "Name <email>" with the channel name as the personal part. If the address cannot
        // be built, the same form is assembled by hand with an escaped name.
        return new InternetAddress(getDefaultEmail(), getName()).toUnicodeString();
      } catch (Exception ex) {
        return JcmsUtil.getEscapedEmailName(getName()) + " <" + getDefaultEmail() + ">";
      }
    }
    // Without a default email, the default admin's address is used.
    return getDefaultAdmin().getFullEmail();
  }

  /*
   * The following methods ignore their arguments and return the default sender email
   */
  public String getSenderFullEmail(Workspace ws, String language) {
    return getSenderFullEmail();
  }

  public String getSenderFullEmail(Publication pub, String language) {
    return getSenderFullEmail();
  }

  public String getSenderFullEmail(Workspace ws, Publication pub, String language) {
    return getSenderFullEmail();
  }

  /**
   * Check if a Data exists
   *
   * @param data the Data or IdObject data to check
   * @return true if the Data exists
   */
  public boolean isRegistered(Data data) {
    return store.isRegistered(data);
  }

  /**
   * Check if a Storable with the specified ID exists
   *
   * @param jcmsId the Storable ID to check
   * @return true if the Storable with the specified ID exists
   */
  public boolean isRegistered(String jcmsId) {
    return store.isRegistered(jcmsId);
  }

  /**
   * Initialize the virtual ID map
   */
  public void initVirtualIDMap() {
    logger.debug("initVirtualIDMap");
    // The new map replaces the old one only once complete, so entries not rebuilt here are
    // dropped.
    HashMap<String, Set<String>> vidMap = new HashMap<>();
    // Every property whose key starts with "$" is a virtual ID, and its value is the data ID.
    Enumeration<?> enuVid = getProperties("$").keys();
    while (enuVid.hasMoreElements()) {
      String virtualID = (String) enuVid.nextElement();
      String dataID = getProperty(virtualID);
      Storable data = channel.getStorable(dataID);
      // Ids matching neither a stored object nor a DB id are logged and left out of the map.
      if (data == null && !HibernateUtil.isDBDataJcmsId(dataID)) {
        if (Util.notEmpty(dataID)) {
          boolean invalidVirtualId = true;
          boolean isJSP = virtualID.endsWith(".jsp");
          boolean pointsToJSP = dataID.endsWith(".jsp");
          if (isJSP && pointsToJSP) {
            // For jsp: only mark as invalid if bean id is not found
            // Ex: channel.jspTest.jsp & channel.jspTest = cms.admin.autocompleteList.jsp
            invalidVirtualId = getProperty(virtualID.substring(0, virtualID.length() - 4)) == null;
          }
          if (invalidVirtualId) {
            logger.warn("Invalid data bound to virtual ID '" + virtualID + "' : '" + dataID + "'");
          }
        } else {
          // An empty binding is only reported when the key has no property editor or its short
          // property is missing.
          boolean noDataForProp = Util.isEmpty(WidgetUtil.getPropertyEditor(virtualID))
              || getProperty(WidgetUtil.getShortProperty(virtualID)) == null;
          if (noDataForProp) {
            logger.info("No data bound to virtual ID '" + virtualID + "'");
          }
        }
        continue;
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Add virtual ID '" + virtualID + "' for data '" + dataID + "'" + (data != null ? " '" + data
            + "')" : ""));
      }

      // One data ID can carry several virtual IDs.
      Set<String> ids = vidMap.get(dataID);
      if (ids == null) {
        ids = new HashSet<>();
        vidMap.put(dataID, ids);
      }
      ids.add(virtualID);
    }
    virtualIDMap = vidMap;
  }

  /**
   * Get all virtual IDs associated to a Data
   *
   * @param data the Data
   * @return the set of all virtual ID associated to <code>data</code>
   */
  public Set<String> getVirtualIDSet(Data data) {
    if (data == null) {
      return null;
    }
    // Data without a virtual ID gives null, not an empty set.
    return virtualIDMap.get(data.getId());
  }

  /**
   * Return the Storable object with the specified DaldaTor db ID
   * or virtual id (starting with $)
   *
   * @param jcmsObjID the DaldaTor db ID
   * @return the Storable object or <code>null</code> if the db ID is invalid
   */
  public Storable getStorable(String jcmsObjID) {
    if (jcmsObjID == null || jcmsObjID.length() < 1) {
      return null;
    }

    // A "$" prefix marks a virtual ID, resolved through the property of that name.
    if (jcmsObjID.charAt(0) == '$') {
      // JCMS virtual id
       return store.getStorable(channel.getProperty(jcmsObjID));
    }
    return store.getStorable(jcmsObjID);
  }

  /**
   * Return the Data object (or type) with the specified DaldaTor ID
   *
   * @param jcmsObjID the DaldaTor ID or Virtual ID
   * @return the Data object or <code>null</code> if the specified id is invalid
   */
  public Data getData(String jcmsObjID) {
    if (Util.isEmpty(jcmsObjID)) {
      return null;
    }

    // Lookup order is virtual ID resolution, DB-backed ids, the "loggedMember" keyword, the store,
    // then ChannelPolicyManager for anything left.
    if (jcmsObjID.charAt(0) == '$') {
      // JCMS virtual id
      jcmsObjID = channel.getProperty(jcmsObjID);
    }

    // Data stored in the DB
    if (HibernateUtil.isDBDataJcmsId(jcmsObjID)) {
      return HibernateUtil.getData(jcmsObjID);
    }

    if ("loggedMember".equals(jcmsObjID)) {
      return getCurrentLoggedMember();
    }

    try {
      // A stored object that is not a Data falls through to the policy manager lookup.
      Data data = (Data) getStorable(jcmsObjID);
      if (data != null) {
        return data;
      }
    } catch (ClassCastException e) {
      // will assume this is a type instead
    }

    return ChannelPolicyManager.getInstance().getData(jcmsObjID);
  }

  /**
   * Retrieve a Data of a specific type
   *
   * @param clazz the Data type
   * @param jcmsObjId the jcms object id
   * @return the Data object if it is of the given type, otherwise null
   */
  public <T extends Data> T getData(Class<T> clazz, String jcmsObjId) {
    Data data = getData(jcmsObjId);
    // isInstance is false for null, so a missing id also gives null.
    if (!clazz.isInstance(data)) {
      return null;
    }
    return clazz.cast(data);
  }

  /**
   * Return the Workspace object (or type) with the specified DaldaTor db ID
   * @param wsID the DaldaTor db ID or Virtual id
   * @return the workspace object or <code>null</code> if the db ID is invalid
   */
  public Workspace getWorkspace(String wsID) {
    try {
      // An id resolving to another type gives null instead of throwing.
      return (Workspace) getData(wsID);
    } catch (ClassCastException ex) {
      return null;
    }
  }

  /**
   * Return the Category object (or type) with the specified DaldaTor db ID
   * @param catID the DaldaTor db ID or Virtual id
   * @return the category object or <code>null</code> if the db ID is invalid
   */
  public Category getCategory(String catID) {
    try {
      return (Category) getData(catID);
    } catch (ClassCastException ex) {
      return null;
    }
  }

  /**
   * Return the Publication object (or type) with the specified DaldaTor db ID
   * @param pubID the DaldaTor db ID or Virtual id
   * @return the publication object or <code>null</code> if the db ID is invalid
   */
  public Publication getPublication(String pubID) {
    try {
      return (Publication) getData(pubID);
    } catch (ClassCastException ex) {
      return null;
    }
  }

  /**
   * Return the Group object (or type) with the specified DaldaTor db ID
   *
   * @param grpID the DaldaTor db ID or Virtual id
   * @return the group object or <code>null</code> if the db ID is invalid
   */
  public Group getGroup(String grpID) {
    try {
      return (Group) getData(grpID);
    } catch (ClassCastException ex) {
      return null;
    }
  }

  /**
   * Returns the {@link Group} with the specified {@code groupDn}.
   *
   * @param groupDn the <em>distinguished name</em> (<acronym>DN</acronym>) of the group you&rsquor;re looking for.
   *
   * @return the group matching the specified {@code groupDn}, or {@code null} if:
   *           <ul>
   *             <li>there is no group with the specified {@code groupDn}</li>
   *             <li>the specified {@code groupDn} is not a <em>distinguished name</em> (<acronym>DN</acronym>).</li>
   *           </ul>
   */
  public Group getGroupFromDN(String groupDn) {
    return GroupListener.getGroupFromDN(groupDn);
  }

  /**
   * Return the Member object (or type) with the specified DaldaTor db ID
   * @param memberID the DaldaTor db ID or Virtual id
   * @return the user object or <code>null</code> if the db ID is invalid
   */
  public Member getMember(String memberID) {
    try {
      return getData(Member.class, memberID);
    } catch (ClassCastException ex) {
      return null;
    }
  }

  /**
   * Retrieve a Member from its login.
   * Search is done ignore case.
   * @param login the login
   * @return the retrieved member or null
   */
  public Member getMemberFromLogin(String login) {
    return getMemberFromLogin(login, false);
  }

  /**
   * Retrieve a Member from its login
   * @param login the member login to retrieve
   * @param matchCase if true match is case sensitive, else not
   * @return the member if found or null
   */
  public Member getMemberFromLogin(String login, boolean matchCase) {
    // Store members are searched before database members.
    Member memberFromLogin = Member.getMemberFromLogin(login, matchCase);
    if (memberFromLogin == null) {
      memberFromLogin = DBMember.getMemberFromLogin(login, matchCase);
    }
    return memberFromLogin;
  }

  /**
   * Retrive a member from its email
   * @param email the email to search
   * @return the member or null
   */
  public Member getMemberFromEmail(String email) {
    if (Util.isEmpty(email)) {
      return null;
    }

    // First look in the store members:
    for (Member member : getDataSet(Member.class)) {
      String memberEmail = member.getEmail();
      if (Util.isEmpty(memberEmail) || !memberEmail.equalsIgnoreCase(email)) {
        continue;
      }

      return member;
    }

    // Not found in the store, now search in the database.
    return DBMember.getMemberFromEmail(email, false);
  }

  /**
   * Get the version list for the specified Data
   *
   * @param data the data for which to retrieve versions
   * @return the list of versions
   * @throws LogException
   */
  public List<? extends Storable> getVersionList(Data data) throws LogException {
    // Null data or a null id gives null, not an empty list.
    if (data == null || data.getId() == null) {
      return null;
    }
    return getVersionList(data.getId());
  }
  
  public List<? extends Storable> getVersionList(String jcmsId) throws LogException {
    if (jcmsId == null) {
      return null;
    }
    List<? extends Storable> list = null;
    // Ids recognised as database data read their revisions from the revision manager; other ids
    // read the store's version list.
    if(HibernateUtil.isDBDataJcmsId(jcmsId)) {
      list = DBDataRevisionManager.getInstance().getRevisionDataList(jcmsId);
    } else {
      list = store.getVersionList(jcmsId);
    }
    updateMinorVersion(list);
    return list == null ? null : Collections.unmodifiableList(list);
  }
  
  /**
   * Numbers minor versions in list order and restarts at 0 whenever the major version changes, so
   * the list must be grouped by major version. For example majors 1,1,2,2,2 give minors 0,1,0,1,2.
   * Only the first element is type-checked; the cast assumes every element is a Publication. The
   * objects themselves are changed.
   */
  private void updateMinorVersion(List<?> pubList){
    if(pubList == null || pubList.size() == 0 || !(pubList.get(0) instanceof Publication)){
      return;
    }
    int currentMajorVersion = 0;
    int minorVersion = -1;
    for(Publication pub: (List<Publication>)pubList){
      if(pub.getMajorVersion() != currentMajorVersion){
        minorVersion = 0;
        currentMajorVersion = pub.getMajorVersion();
      }
      pub.setMinorVersion(minorVersion);
      minorVersion++;
    }
  }

  public TreeSet<? extends Storable> getDeletedSet(Class<? extends Storable> c) throws LogException {
    // Returns null for a null class or one that is not Storable.
    if (c == null || !Storable.class.isAssignableFrom(c)) {
      return null;
    }
    return store.getDeletedSet(c);
  }

  /**
   *  Get the super classes used to populate the treeView which lists types <br/>
   *  {@link Content} (leaf, store and DBData) <br/>
   *  {@link UserContent}  (leaf, store and DBData) <br/>
   *  {@link PortalElement}  (leaf and store) <br/>
   *  {@link Form} (leaf and store) <br/>
   *  
   *  @return an array of 4 class descendants of {@link Publication}
   */
  public Class<?>[] getPublicationSuperTypes() {
    // The same array is returned on every call; callers share it.
    if (publicationSuperTypes == null) {
      publicationSuperTypes = new Class<?>[] { Content.class, UserContent.class, PortalElement.class, Form.class };
    }
    return publicationSuperTypes;
  }

  /**
   * Get the list of known publication types
   * This method returns a list which contains all publications classes of
   * the application for the current language
   * @return a list of Class
   */
  public List<Class<? extends Publication>> getPublicationTypeList() {
    return getPublicationTypeList(null);
  }

  /**
   * Get the list of known publication types.
   * This method returns a list which contains all publications classes of
   * the application for the given language. If called with a language which
   * is not part of getLanguageList() it will return the publication type
   * list for the current language.
   * @param the language for the type list
   * @return a list of Class
   */
  public List<Class<? extends Publication>> getPublicationTypeList(final String lang) {
    // The map is built once for every language in getLanguageList and is then reused; later type
    // changes are not reflected.
    if (publicationTypeMap == null) {
      publicationTypeMap = new HashMap<String, List<Class<? extends Publication>>>();
      for (String curLang : getLanguageList()) {
        List<Class<? extends Publication>> curList = new ArrayList<Class<? extends Publication>>();
        curList.addAll(getCustomTypeList());
        curList.addAll(getCoreTypeList());
        Collections.sort(curList, new TypeLabelComparator(curLang));
        publicationTypeMap.put(curLang, curList);
      }
    }
    String mylang = lang;
    if (lang == null) {
      mylang = getLanguage();
    }
    // A language with no entry falls back to the list of the current language.
    List<Class<? extends Publication>> list = publicationTypeMap.get(mylang);
    if (list != null) {
      return list;
    }
    return publicationTypeMap.get(getLanguage());

  }

  public class TypeLabelComparator implements Comparator {
    String lang;

    public TypeLabelComparator(String l) {
      lang = l;
    }

    public int compare(Object o1, Object o2) {
      Class t1 = (Class) o1;
      Class t2 = (Class) o2;
      String label1 = getTypeLabel(t1, lang);
      String label2 = getTypeLabel(t2, lang);
      // When either label is missing, the two types are ordered by class name instead.
      if (label1 == null || label2 == null) {
        return t1.getName().compareTo(t2.getName());
      }
      return label1.compareTo(label2);
    }
  }

  public TypeLabelComparator getTypeLabelComparator(String lang) {
    return new TypeLabelComparator(lang);
  }

  /**
   * This method returns a list which contains all core publication classes of
   * the application.
   * @return an ArrayList of Class
   */
  public ArrayList<Class<? extends Publication>> getCoreTypeList() {
    // Built once and returned directly; changes made by a caller affect every later call.
    if (coreTypeList == null) {
      coreTypeList = new ArrayList<Class<? extends Publication>>();
      coreTypeList.add(FileDocument.class);
      coreTypeList.add(DBFileDocument.class);
    }
    return coreTypeList;
  }

  /**
   * This method returns a list which contains all publication classes which
   * are sub classes of the given class, for instance you may call
   * getSubTypeList(FileDocument.class) to retreive all FileDocument sub classes
   * It will call getSubTypeList(Class, String) with a null lang
   */
  public <T> List<Class<? extends T>> getSubTypeList(Class<T> clazz) {
    return getSubTypeList(clazz, null);
  }
  
  /**
   * This method returns a list which contains all publication classes which are
   * sub classes of the given class, for instance you may call
   * getSubTypeList(FileDocument.class) to retreive all FileDocument sub classes
   * 
   */
  public <T> List<Class<? extends T>> getSubTypeList(Class<T> clazz, String lang) {
    List<Class<? extends T>> subList = new ArrayList<Class<? extends T>>();
    for (Class<? extends Publication> curClass : getPublicationTypeList(lang)) {
      // Only active types are kept, and clazz itself is included when it is a listed publication
      // type. The order follows the label order of the type list.
      if (clazz.isAssignableFrom(curClass) && getTypeEntry(curClass).isActive()) {
        subList.add((Class<? extends T>) curClass);
      }
    }
    return subList;
  }

  public <T> ArrayList<Class<? extends T>> getPublishableSubTypeList(Class<T> clazz, Member currentMember) {
    List<Class<? extends T>> list = getSubTypeList(clazz);
    ArrayList<Class<? extends T>> publishableList = new ArrayList<Class<? extends T>>();
    // A null member can publish nothing, so the result is empty.
    if (currentMember == null) {
      return publishableList;
    }
    for (Class<? extends T> l : list) {
      TypeEntry entry = getTypeEntry(l);
      if(entry.isActive() && !entry.isAbstract() && currentMember.canPublish(l)) {
        publishableList.add(l);
      }
    }
    return publishableList;
  }

  /**
   * Get the {@link DataRight Data rights} matching the given right characteristics, eventually create a new one if none of the existing {@link DataRight} matches parameters
   * 
   * @param publishable          whether the member should be able to publish content
   * @param updateable           whether the member should be able to updatable content (from other members)
   * @param deletable            whether the member should be able to deletable content (from other members)
   * @param create               whether a new {@link DataRight} is created when none matches
   * @return                     the {@link DataRight} stored in the cje matching the given parameters, null if no such {@link DataRight} exists
   */
  public DataRight getDataRight(final boolean publishable,
                                       final boolean updateable,
                                       final boolean deletable,
                                       final boolean create) {
    // Newest first, so when several rights match the flags the most recently created one is
    // returned.
    TreeSet<DataRight> rightSet = new TreeSet<DataRight>(new ReverseComparator(Data.getCdateComparator()));
    rightSet.addAll(getRightSet(DataRight.class));
    TreeSet<CategoryRight> catRightSet = getDataSet(CategoryRight.class);
    if (Util.notEmpty(catRightSet)) {
      // The DataRight set also holds instances filed under subclasses; removing the CategoryRight
      // set keeps category rights out of the match.
      rightSet.removeAll(catRightSet);
    }
    for (DataRight right : rightSet) {
      // Flags are tested with a null member, so only the right's own settings are compared.
      if (    right.canPublish(null) == publishable
           && right.canUpdateOther(null) == updateable
           && right.canDeleteOther(null) == deletable ) {
        return right;
      }
    }
    if(create) {
      DataRight right = new DataRight(publishable, updateable, deletable, getDefaultAdmin(), null);
      right.performCreate(null);
      return right;
    } else {
      return null;
    }
  }

  /**
   * The stored rights of the class: an empty set while the store holds none (getDataSet gives
   * null then).
   */
  private <T extends DataRight> TreeSet<T> getRightSet(Class<T> clazz) {
    TreeSet<T> set = getDataSet(clazz);
    return set != null ? set : new TreeSet<T>();
  }

  /**
   * Get the Right that has no root {@link Category Categories}.
   * Create the Right if no Right was found.
   */
  public CategoryRight getNoCategoryRight() {
    // Search one CategoryRight that has no Category
    if (noCategoryRight == null) {
      // Create and search in sorted Set (most recent first)
      TreeSet<CategoryRight> rightSet = new TreeSet<CategoryRight>(new ReverseComparator(Data.getCdateComparator()));
      // Newest first, so the most recently created right with no root category is chosen. The
      // result is cached, including a right created below.
      rightSet.addAll(getRightSet(CategoryRight.class));
      for (CategoryRight right : rightSet) {
        if (Util.isEmpty(right.getRoots())) {
          noCategoryRight = right;
          break;
        }
      }
    }
    
    // Reached only when no stored right has empty roots; the new right is created by the default
    // admin and cached.
    if (noCategoryRight == null) {
      noCategoryRight = new CategoryRight(new HashSet<Category>(), 0, false, false, false, getDefaultAdmin(), null);
      noCategoryRight.performCreate(null);
    }
    
    return noCategoryRight;
  }

  /**
   * Get the publishing Right whose roots contain the {@link Category#getRootCategory() root}
   * {@link Category}. Return null if no Right was found.
   */
  public CategoryRight getRootCategoryRight() {
    // Only a found right is cached; while none exists, every call scans the rights again and
    // returns null.
    if (rootCategoryRight == null) {
      // Create and search in sorted Set (most recent first)
      TreeSet<CategoryRight> rightSet = new TreeSet<CategoryRight>(new ReverseComparator(Data.getCdateComparator()));
      rightSet.addAll(getRightSet(CategoryRight.class));
      for (CategoryRight right : rightSet) {
        if (    right.canPublish(null) 
         && right.getRoots().contains(getRootCategory())) {
          rootCategoryRight = right;
          break;
        }
      }
    }
    
    return rootCategoryRight;
  }
  
  public CategoryRight getCategoryRight(final HashSet<Category> roots, final int mode, final boolean create) {
    for (CategoryRight right : getRightSet(CategoryRight.class)) {
      // Roots are compared as sets, by equal size plus containment, and the mode must match
      // exactly. Unlike the other lookups, this one does not prefer the newest right. roots must
      // not be null.
      if (right.getRoots() != null && roots.size() == right.getRoots().size() && roots.containsAll(right.getRoots()) && right.getMode() == mode) {
        return right;
      }
    }
    if(create) {
      CategoryRight right = new CategoryRight(roots, mode, true, true, true, getDefaultAdmin(), null);
      right.performCreate(null);
      return right;
    }
    return null;
  }

  /**
   * Get the {@link Data} stored in the Channel matching the given class
   *
   * @param clazz    the class of the object requested
   * @return         the corresponding Set of {@link Data}, null if none found for a non DB class
   */
  public <T> TreeSet<T> getDataSet(Class<T> clazz) {
    // DBData classes are loaded and copied into a new TreeSet using the elements' natural
    // ordering. Other classes return the shared set from class2dataSet, which may be null and must
    // not be modified by callers.
    if(DBData.class.isAssignableFrom(clazz)) {
      List<T> list = getDBDataList(clazz);
      if (list != null) {
        return new TreeSet<T>(list);
      } else {
        return Util.emptyTreeSet();
      }
    } else {
      return (TreeSet<T>) class2dataSet.get(clazz);
    }
  }
  
  /**
   * Get the number of objects from channel memory and from database (if present)
   *
   * @param clazz    the class of the object requested
   * @return         the number of objects of the given class
   */
  public long getDataCount(Class<? extends Data> clazz) {
    if(clazz == null) {
      throw new IllegalArgumentException("clazz argument must not be null.");
    }
    long resultDB = 0;
    // Core types are counted in the database and in the store and the two counts are added; other
    // DBData classes are counted in the database only; any other class is counted in the store
    // only. If the database count fails, 0 is returned, even for core types.
    boolean isCoreType = clazz == Publication.class || clazz == Content.class || clazz == UserContent.class || clazz == Form.class || clazz == Data.class;
    if(isCoreType || DBData.class.isAssignableFrom(clazz)) {
      try {
        resultDB = HibernateUtil.queryCount(clazz);
      } catch (Exception e) {
        logger.warn("An exception occured while counting " + clazz);
        return 0;
      }
      // Hibernate Types may are not include in store
      if(!isCoreType) {
        return resultDB;
      }
    }
    // Util.getSize is used because getDataSet can return null for a class with no data in the
    // store.
    long resultStore = Util.getSize(channel.getDataSet(clazz));
    return isCoreType ? resultDB + resultStore : resultStore;
  }

  /**
   * @param clazz   The class of the object requested
   * @return        The list of objects requested
   *
   * @see HibernateUtil#getDBDataList(Class)
   *
   */
  public <T> List<T> getDBDataList(Class<T> clazz) {
    return HibernateUtil.getDBDataList(clazz);
  }

  /**
   * Get DB Objects query between first and first + count.
   * @param clazz   The class of the object requested
   * @param first   first param in the query
   * @param count   count param in the query
   * @return        The list of objects requested
   *
   * @see HibernateUtil#getDBDataList(Class, int, int)
   *
   */
  public <T> List<T> getDBDataList(Class<T> clazz, int first, int count) {
    return HibernateUtil.getDBDataList(clazz, first, count);
  }

  /**
   * Get one DB Object by id.
   * @param clazz   the class of the object requested
   * @param id      id of the data to retrieve
   * @return        the DBData
   *
   * @see HibernateUtil#getObject(Class, Long)
   *
   */
  public DBData getDBData(Class<?> clazz, Long id) {
    return (DBData) HibernateUtil.getObject(clazz, id);
  }

  /**
   * @param clazz   The class of the object requested
   * @return        An iterator of the objects requested, null if none found
   *
   * @see HibernateUtil#getDBDataIterator(Class)
   *
   */
  public <T> Iterator<T> getDBDataIterator(Class<T> clazz) {
    return HibernateUtil.getDBDataIterator(clazz);
  }

  /**
   * @param clazz   The class of the object requested
   * @return        An iterator over the objects requested from memory and database
   *
   * @see HibernateUtil#getDBDataIterator(Class)
   * @see #getDataSet(Class)
   *
   */
  public <T> Iterator<T> getDataAndDBDataIterator(Class<T> clazz) {
    // Data from memory are returned before data from the database. Either source may be missing;
    // null is returned only when both are.
    Iterator<T> dbDataIterator = getDBDataIterator(clazz);
    Set<T> dataSet = getDataSet(clazz);
    if(dataSet == null) {
      return dbDataIterator;
    }
    Iterator<T> dataIterator = dataSet.iterator();
    if(dbDataIterator == null) {
      return dataIterator;
    }
    return new IteratorChain(dataIterator, dbDataIterator);
  }

  /**
   * @param criteria   A criteria on publications filtering
   * @return        A PageResult containing results
   *
   * @see HibernateUtil#queryPublication(PublicationCriteria)
   * @see PublicationCriteria
   */
  public PageResult<Publication> getDBPublicationList(PublicationCriteria criteria) {
    return HibernateUtil.queryPublication(criteria);
  }

  /**
   * @param criteria   A criteria on publications filtering
   * @return        A PageResult containing results
   *
   * @see HibernateUtil#queryPublication(PublicationCriteria)
   * @see PublicationCriteria
   */
  public PageResult<Publication> getVisibleDBPublicationList(PublicationCriteria criteria) {
    // The caller's criteria object is changed: its status array is replaced by the visible
    // statuses.
    criteria.setPstatusArray(getVisiblePstatus());
    criteria.setIncludePstatus(true);
    return HibernateUtil.queryPublication(criteria);
  }

  /**
   * @param criteria   A criteria on publications filtering
   * @return        A PageResult containing results
   *
   * @see HibernateUtil#queryPublication(PublicationCriteria)
   * @see PublicationCriteria
   */
  public PageResult<Publication> getNotVisibleDBPublicationList(PublicationCriteria criteria) {
    // Same status array as the visible query, but excluded instead of included.
    criteria.setPstatusArray(getVisiblePstatus());
    criteria.setIncludePstatus(false);
    return HibernateUtil.queryPublication(criteria);
  }

  public List<Class<? extends Publication>> getDBPublicationClassList() {
    return hibernateMgr == null ? new ArrayList<Class<? extends Publication>>() : hibernateMgr.getDBPublicationClassList();
  }

  //------------------------------------------------------------
  //              Publication Management
  //------------------------------------------------------------

  protected synchronized void updateClass2DataSet(Data data, boolean add) {
    // Walks from the concrete class up through every superclass until Data's own superclass, so
    // one Data is filed in the set of its class, of each ancestor and of Data itself. A lookup by
    // a parent class therefore already includes subclass instances.
    Class<?> uclass = Data.class.getSuperclass(); // Object Class
    Class clazz = data.getClass(); // Class through the different object

    while (true) {
      if (clazz == uclass) {
        break;
      }

      Set<Data> dataSet = class2dataSet.get(clazz);

      if (dataSet == null) {
        dataSet = new TreeSet<Data>(Data.getCdateComparator());
      }
      else if(channel.isAvailable()) {
        dataSet = new TreeSet<Data>((SortedSet<Data>) dataSet);
      }

      if (add) {
        dataSet.add(data);
      } else {
        dataSet.remove(data);
      }
      class2dataSet.put(clazz, dataSet);

      clazz = clazz.getSuperclass();
    }
  }

  public <T> TreeSet<T> getAllDataSet(Class<T> clazz) {
    List<T> data = new ArrayList<T>();
    TreeSet<T> dataSet = getDataSet( clazz);
    if (dataSet != null) {
      data.addAll(dataSet);
    }

    // The set for clazz already holds subclass instances; adding each subtype's set again only
    // adds duplicates, which the TreeSet absorbs.
    for (Class<? extends T> curClass : getSubTypeList(clazz)) {
      TreeSet<? extends T> subDataSet = getDataSet( curClass);
      if (subDataSet != null) {
        data.addAll(subDataSet);
      }
    }

    TreeSet<T> result = new TreeSet(new BasicStorable.CdateComparator());
    result.addAll(data);

    return result;
  }
  /**
   * Return a TreeSet that contains only the Data available in the jcms internal store.
   *
   * @return   a TreeSet of Data
   */
  public TreeSet<Data> getAllDataSet() {
    // Each Data sits in several class sets, once per class level; the TreeSet keeps one copy.
    TreeSet<Data> dataSet = new TreeSet<Data>();
    for (Collection<?> t : class2dataSet.values()) {
      dataSet.addAll((TreeSet<Data>) t);
    }
    return dataSet;
  }

  /**
   * Get a TreeSet of {@link Data} from an array of their JcmsIds.
   * Restrict to Data of the given class if clazz is specified.
   * If isElementRequired is false, return null if not any Data match,
   * otherwise return a non null TreeSet
   * @param jcmsIdArray  an array of JcmsId
   * @param clazz        the class of the data which should be returned
   * @param isElementRequired if true a non null TreeSet is always returned
   * @return             the TreeSet of Data
   */
  public <T> TreeSet<T> getDataSet(String[] jcmsIdArray, Class<? extends T> clazz, boolean isElementRequired) {
    // A null array gives an empty set when isElementRequired is true, otherwise null. Without
    // isElementRequired, an empty result is also returned as null.
    TreeSet<T> dataSet = new TreeSet<T>();
    if (jcmsIdArray == null) {
      return isElementRequired ? dataSet : null;
    }
    for (int i = 0; i < jcmsIdArray.length; i++) {
      Data data = getData(jcmsIdArray[i]);
      if (data != null && (clazz == null || clazz.isInstance(data))) {
        dataSet.add((T)data);
      }
    }
    if (isElementRequired) {
      return dataSet;
    }
    if (dataSet.isEmpty()) {
      return null;
    }

    return dataSet;
  }

  /**
   * equivalent to getDataSet(jcmsIdArray, null, true)<br>
   *
   * @return   a TreeSet of Data or an empty TreeSet
   */
  public TreeSet<?> getDataSet(String[] jcmsIdArray) {
    return getDataSet(jcmsIdArray, null, true);
  }

  /**
   * equivalent to getDataList(jcmsIdArray, true, null). <br/>
   *
   * @return   an ArrayList of Data or an empty ArrayList
   * @see      #getDataList(String[], boolean, Class)
   */
  public ArrayList<Data> getDataList(String[] jcmsIdArray) {
    return getDataList(jcmsIdArray, true, null);
  }

  /**
   * Get an ArrayList of Data from an array of their JcmsId. <br/>
   * If specified, only data that can be assigned to target class will be present in output
   * If isDataRequired is <code>false</code> then missing data (<code>null</code> elements) will also be in output,
   * except at the end of the list.
   *
   * @param jcmsIdArray       an array of JcmsId
   * @param isDataRequired    if false put null if there is no data
   * @param clazz             limit to the corresponding class, null is authorized
   * @return                  the ArrayList of Data
   */
  public <T extends Data> ArrayList<T> getDataList(String[] jcmsIdArray, boolean isDataRequired, Class<T> clazz) {
    ArrayList<T> arrayList = new ArrayList<T>();
    if (Util.isEmpty(jcmsIdArray)) {
      return arrayList;
    }

    // Walks from the end so that ids with no data at the tail are dropped until a first data is
    // found; after that a missing id becomes a null entry when isDataRequired is false. For
    // example ids a, missing, b, missing give a, null, b. The list is reversed back to input order
    // at the end.
    for (int i = jcmsIdArray.length - 1; i >= 0; i--) {
      Data data = getData(jcmsIdArray[i]);
      boolean isProcessingListTail = data != null || !arrayList.isEmpty(); // we add data at first after retrieving at least one data different from null
      if (isProcessingListTail) {
        boolean addElement = false;
        if (data == null) {
          addElement = !isDataRequired;
        } else if (clazz == null || clazz.isInstance(data)) {
          addElement = true;
        }
        if (addElement) {
          arrayList.add((T) data);
        }
      }
    }
    Collections.reverse(arrayList);
    return arrayList;
  }

  /**
   * @see #getAllPublicationSet(Class, Member, boolean)
   */
  public <T extends Publication> TreeSet<T> getAllPublicationSet(Class<T> clazz, Member currentMember) {
    return getAllPublicationSet(clazz, currentMember, true);
  }

  /**
   * Get the Set of all {@link Publication} matching the given clazz and member
   * @param clazz              the class of the {@link Publication} object requested
   * @param currentMember      the {@link Member}
   * @param isExceptionRequired if true publications which are not in a visible state are removed
   * @return           the corresponding Set of {@link Publication}
   *
   * @see Publication
   */
  public <T extends Publication> TreeSet<T> getAllPublicationSet(Class<T> clazz, Member currentMember, boolean isExceptionRequired) {
    TreeSet<T> copy = new TreeSet<T>();
    List<Class<? extends T>> list = channel.getSubTypeList(clazz);
    for (int i = 0; i < list.size(); i++) {
      copy.addAll(getPublicationSet((Class<T>) list.get(i), currentMember, isExceptionRequired));
    }
    return copy;
  }

  /**
   * @see #getPublicationSet(Class, Member, boolean)
   */
  public <T extends Publication> TreeSet<T> getPublicationSet(Class<T> clazz, Member currentMember) {
    return getPublicationSet(clazz, currentMember, true);
  }

  /**
   * Get the Set of all {@link Publication} matching the given clazz and member
   * @param clazz              the class of the {@link Publication} object requested
   * @param currentMember      the {@link Member}
   * @param isExceptionRequired if true publications which are not in a visible state are removed
   * @return           the corresponding Set of {@link Publication}
   *
   * @see Publication
   */
  public <T extends Publication> TreeSet<T> getPublicationSet(Class<T> clazz, 
                                                                     Member currentMember, 
                                                                     boolean isExceptionRequired) {
    return getPublicationSet(clazz, currentMember, isExceptionRequired, null);
  }

  /**
   * Get the Set of all {@link Publication} matching the given clazz and member
   * @param clazz              the class of the {@link Publication} object requested
   * @param currentMember      the {@link Member}
   * @param isExceptionRequired if true publications which are not in a visible state are removed
   * @param workspace          the wks in which searching or null if not special wks search has to be done
   * @return           the corresponding Set of {@link Publication}
   *
   * @see Publication
   */
  public <T extends Publication> TreeSet<T> getPublicationSet(final Class<T> clazz, 
                                                                     final Member currentMember, 
                                                                     final boolean isExceptionRequired, 
                                                                     final Workspace workspace) {
    return getPublicationSet(clazz, currentMember, isExceptionRequired, workspace, false);
  }

  /**
   * Get the Set of all {@link Publication} matching the given clazz and Member.
   * @param clazz              the class of the {@link Publication} object requested
   * @param currentMember      the {@link Member}
   * @param isExceptionRequired if true publications which are not in a visible state are removed
   * @param workspace          the wks in which searching or null if not special wks search has to be done
   * @param fromDB             fetch also Publication from database
   * @return           the corresponding Set of {@link Publication}
   *
   * @see Publication
   */
  public <T extends Publication> TreeSet<T> getPublicationSet(final Class<T> clazz,
                                                                     final Member currentMember, 
                                                                     final boolean isExceptionRequired, 
                                                                     final Workspace workspace,
                                                                     final boolean fromDB) {
    if (clazz == null || !Publication.class.isAssignableFrom(clazz)) {
      return Util.emptyTreeSet();
    }

    Set<T> list = Util.emptyTreeSet();
    if (workspace == null) {
      list = getDataSet(clazz);
    } else {
      list = (TreeSet<T>) workspace.getPublicationSet(clazz);
    }
    if (list == null) {
      return Util.emptyTreeSet();
    }
    
    int[] pstatus = getVisiblePstatus();
    
    // Filtering works on a copy so that the shared set returned by getDataSet or by the workspace
    // is never changed.
    TreeSet<T> copy = new TreeSet<T>(list); // Create a defensive copy of the list
    Iterator<T> iter = copy.iterator();
    while (iter.hasNext()) {
      T pub = iter.next();

      // Remove all data that are not readable by currentMember
      if (!pub.canBeReadBy(currentMember)) {
        iter.remove();
        continue;
      }

      // If the publication is visible, do not need to check its status
      if (pub.isInVisibleState()) {
        continue;
      }

      // If isExceptionRequired = true, then we simply remove non visible publication from the list
      // Otherwise, we need to check if the data should be displayed given
      // member rights, status, etc
      if (isExceptionRequired) {
        // Without isExceptionRequired, a publication that is not visible is kept only if its
        // workspace is one the member can read.
        iter.remove();
      } else {
        // Retrieve all readable wks by the member
        Set<Workspace> wksSet = Workspace.getAllWorkspaceSet(currentMember);
        // Verify if the publication wks is readable by the member
        if (!wksSet.contains(pub.getWorkspace())) {
          iter.remove();
        }
      }
    }
    // Database results are added after the read-rights filtering above and are not passed through
    // canBeReadBy. When isExceptionRequired is false, no status array is given to the criteria.
    if(fromDB) {
      Class<? extends T> dbClass = clazz;      
      PublicationCriteria criteria = new PublicationCriteria(dbClass).setWorkspace(workspace).setPstatusArray(isExceptionRequired ? pstatus : null).setIncludePstatus(true);
      //noinspection unchecked
      PageResult<T> results = (PageResult<T>) HibernateUtil.queryPublication(criteria);
      if(results.getResultList() != null) {
        copy.addAll(results.getResultList());
      }
    }
    return copy;
  }

  /**
   *
   * @param list        the list to filter
   * @param wantSpecial if true only special publication will be retrieved
   * @return a new list filtered by state
   */
  public <T extends Publication> Set<T> getPublicationSet(Set<T> list, boolean wantSpecial) {
    Set<T> filteredSet = new TreeSet<T>();
    for (T publication : list) {
      // Keeps publications whose workflow state is special when wantSpecial is true, and the
      // others when it is false.
      if (wantSpecial == publication.getWFState().isSpecialState()) {
        filteredSet.add(publication);
      }
    }
    return filteredSet;
  }

  /**
   * Filter list according to the given workflow
   * @param list  the {@link Collection} of {@link Publication} to filter
   * @param wf    the {@link Workflow} to use
   * @return the fiiltered list
   */
  public Set<Publication> getPublicationSet(Set<Publication> list, Workflow wf) {
    Set<Publication> filteredSet = new TreeSet<Publication>();
    // A null workflow matches nothing. Otherwise a publication is kept when its workflow is the
    // same object or equal to it.
    if (wf == null) {
      return filteredSet;
    }
    for (Publication publication : list) {
      Workflow publicationWorkflow = publication.getWorkflow();
      if (wf == publicationWorkflow || wf.equals(publicationWorkflow)) {
        filteredSet.add(publication);
      }
    }
    return filteredSet;
  }

  /**
   * Return all pubs matching the given title in it + DB
   * <p><b>Comparison is case insensitive.</b></p>
   * <p><b>Check both in channel memory & DB with {@link QueryHandler#setTextSearch(boolean)}}</b></p>
   * @param title
   * @return a (non null) Set of {@link Publication} matching the given title
   * @see #getPublicationSetFromTitle(Class, String)
   */
  public Set<Publication> getPublicationSetFromTitle(String title) {
    return getPublicationSetFromTitle(title, true);
  }
  
  /**
   * Return all pubs matching the given title in both memory and DB.
   * <p><b>Comparison is case insensitive.</b></p>
   * @param title the title to search, an empty Set is returned if it is null or <code>""</code>
   * @param searchInDb search in DB
   * @return a (non null) Set of {@link Publication} matching the given title
   * @see #getPublicationSetFromTitle(Class, String)
   */
  public Set<Publication> getPublicationSetFromTitle(String title, boolean searchInDb) {
    if (Util.isEmpty(title)) {
      return Collections.emptySet();
    }
    
    // A non-empty result from the publication listener is returned as is, without the search
    // below. The listener receives the title before lowercasing.
    HashSet<Publication> pubSet = pubListener.getPublicationSetFromTitle(title);
    if (Util.notEmpty(pubSet)) {
      return pubSet;
    }

    title = title.toLowerCase();

    JcmsContext jcmsContext = channel.getCurrentJcmsContext();
    Member member = jcmsContext == null ? null : jcmsContext.getLoggedMember();
    
    // Query
    QueryHandler qh = new QueryHandler();
    qh.setLoggedMember(member);
    // The title is escaped and quoted as a phrase on the title field. Phrase matching can return
    // near matches, hence the exact comparison below.
    qh.setText("title:\"" + Util.escapeLuceneQuery(title) + "\"");
    qh.setTextSearch(true);
    qh.setMode("advanced");
    qh.setTypes(Publication.class.getCanonicalName());
    qh.setSearchInDB(searchInDb);
    
    // Post filtering to rule out non-exact matches
    QueryResultSet result = qh.getResultSet();
    if (result == null) {
      return Collections.emptySet();
    }
    
    Iterator<Publication> it = result.iterator();
    while (it.hasNext()) {
      Publication jcmsData = it.next();
      if (jcmsData == null) {
        it.remove();
        continue;
      }
      // Keeps only publications whose whole title equals the searched title, ignoring case.
      if (!title.equals(jcmsData.getTitle().toLowerCase())) {
        it.remove();
      }
    }

    return result;
  }
  
  /**
   * Return the first publication from the ones founded by getPublicationSetFromTitle
   * @see #getPublicationSetFromTitle(String)
   * @param title
   */
  public Publication getFirstPublicationFromTitle(String title){
    Set<Publication> set = getPublicationSetFromTitle(title);
    if(Util.isEmpty(set)) return null;
    Iterator<Publication> it = set.iterator();
    if (it.hasNext()) {
      return it.next();
    }
    return null;
  }

  
  /**
   * Return all publication matching the given title, class (or its subclass) in it + DB
   * <p><b>Comparison is case insensitive.</b></p>
   * @param clazz
   * @param title
   */
  public <T> Set<T> getPublicationSetFromTitle(Class<T> clazz, String title) {
    if (clazz == null || title == null) {
      return Collections.emptySet();
    } 
    
    Set<Publication> set = getPublicationSetFromTitle(title);
    if (Util.isEmpty(set)) {
      return Collections.emptySet();
    }
    
    // Returned as a HashSet, so the iteration order is not defined.
    Set<T> filteredSet = new HashSet<T>();
    for (Publication publication : set) {
      if (publication == null || !clazz.isInstance(publication)) {
        continue;
      }
      //noinspection unchecked
      filteredSet.add((T)publication);
    }
    
    return filteredSet;
  }
  
  /**
   * Return the first publication from the ones matching from getPublicationSetFromTitle
   * @see #getPublicationSetFromTitle(Class, String)
   * @param clazz
   * @param title
   * @return the first one
   */
  public <T> T getFirstPublicationSetFromTitle(Class<T> clazz, String title){
    Set<T> set = getPublicationSetFromTitle(clazz, title);
    if(Util.isEmpty(set)) return null;
    // The set is a HashSet, so which matching publication comes first is not defined.
    return set.iterator().next();
  }

  /**
   * Return a set of all pubs without categories
   * @return a set of pubs without categories
   */
  public HashSet<Publication> getPublicationWithoutCategories() {
    // Iterating a synchronized set needs the set's own lock; the copy is taken under it so callers
    // can iterate without locking.
    synchronized (pubWithoutCategories) {
      return new HashSet<Publication>(pubWithoutCategories);
    }
  }

  public boolean isWebdavEnabled() {
    // Read once from the properties and then cached; later property changes are not seen.
    if (!isWebdavEnableComputed) {
      isWebdavEnable = getBooleanProperty("channel.webdav.enabled", false);
      isWebdavEnableComputed = true;
    }
    return isWebdavEnable;
  }
  
  /**
   * Sets datawrite state to false and logs a security issue.
   * Switch to true with {@link Channel#enableDataWrite()}.
   * @see #enableDataWrite()
   * @see #handleDataWriteState(boolean, String, boolean) 
   * @param reason reason of disabling datawrite, empty string if not set.
   */
  public void disableDataWrite(String reason) {
    isDataWriteEnabled = false;
    dataWriteDisabled = true;
    
    String msg = "Disable data write";
    if (Util.notEmpty(reason)) {
      msg += ": " + reason;
    }
    // The reason is stored HTML-encoded in the status property. Only the in-memory flag changes
    // here; the enabled property is written by handleDataWriteState.
    setProperty("channel.data-write.status", HttpUtil.encodeForHTML(reason));
    JcmsUtil.logSecurityIssue(logger, Level.INFO, msg);
  }

  /**
   * Sets datawrite state to true and logs a security issue.
   * You must use this method after having disabled datawrite with {@link Channel#disableDataWrite(String)}
   * @see #disableDataWrite(String)
   * @see #handleDataWriteState(boolean, String, boolean) 
   */
  public void enableDataWrite() {
    // The status property set by disableDataWrite is left unchanged.
    dataWriteDisabled = false;
    isDataWriteEnabled = true;
    
    JcmsUtil.logSecurityIssue(logger, Level.INFO, "Enable data write");
  }

  /**
   * Handles datawrite switch state.
   * Always use this method instead of {@link Channel#enableDataWrite()} and 
   * {@link Channel#disableDataWrite(String)}.
   * Logs a sucurity issue.
   * @param disable true to disable data write, false to enable it
   * @param status string status when state is true, null or empty string for undefined reason
   * @param updateChannelProperties if true the new state is saved in the channel properties
   */
  public void handleDataWriteState(boolean disable, String status, boolean updateChannelProperties) {
    
    if (disable) {
      channel.disableDataWrite(status);
    } else {
      channel.enableDataWrite();
    }

    // The enabled state is read from this property the first time isDataWriteEnabled runs, so
    // saving keeps the stored state in line with the flag.
    if (updateChannelProperties) {
      JProperties props = new JProperties();
      props.setProperty("channel.data-write.status", HttpUtil.encodeForHTML(status));
      props.setProperty("channel.data-write.enabled", ""+(!disable));
      
      channel.updateAndSaveProperties(props);;
    }
  }
  
  public boolean isDataWriteEnabled() {
    if (!isDataWriteEnabledComputed) {
      // Defaults to enabled when the property is absent.
      isDataWriteEnabled = !dataWriteDisabled && getBooleanProperty("channel.data-write.enabled", true);
      
      isDataWriteEnabledComputed = true;
    }
    
    return isDataWriteEnabled;
  }

  /**
   * Appends one line per rejected operation to rejectedWrite.txt under the data path. The data id
   * is left out for "create", and toString is cut to 40 characters. An IOException is only logged,
   * never rethrown.
   */
  private void addRejectedDataWrite(String actionName, Data data, Member author, Member delegate) {
    try {
      FileOutputStream stream = new FileOutputStream(getDataPath("rejectedWrite.txt"), true);
      PrintStream out = new PrintStream(stream, false, "UTF-8");
      SimpleDateFormat dateFormatter = getDateTimeFormat("en");
      String date = dateFormatter.format(new Date());
      String caller = '[' + getName() + "] [" + getUrid() + ']';
      caller += " [" + date + "]";
      caller += " [op: " + actionName + "]";
      caller += " [opAuthor: " + author + "] [opDelegate: " + delegate + "]";
      caller += " [data class: " + data.getClass().getName() + ("create".equals(actionName) ? "" : "] [data id:" + data.getId()) + "]";
      caller += " [data toString: " + Util.truncate(data.toString(), 40, "...") + "]";
      out.println(caller);
      out.close();
    } catch (IOException e) {
      logger.warn("An exception occured while logging rejected data write", e);
    }
  }

  /**
   * The property is read only on the first call. Later calls return the cached value until
   * isAttachWSEnabledComputed is reset. The default is true.
   */
  public boolean isWSAttachmentEnabled() {
    if (!isAttachWSEnabledComputed) {
      isAttachWSEnabled = getBooleanProperty("publication.attach-ws.enabled", true);
      isAttachWSEnabledComputed = true;
    }
    return isAttachWSEnabled;
  }

  /**
   * Writes are disabled before the alert goes out, so any later create, update or delete is only
   * appended to rejectedWrite.txt. Nothing in this class re-enables writes.
   */
  public void handleStoreError(String msg, Throwable t) {
    disableDataWrite("Store Fatal Error");
    sendStoreOrJcmsDBErrorAlert(msg, t, "store-error");
  }

  public void handleJcmsDBError(String msg, Throwable t) {
    disableDataWrite("JcmsDB Fatal Error");
    sendStoreOrJcmsDBErrorAlert(msg, t, "jcmsdb-error");
  }

  private void sendStoreOrJcmsDBErrorAlert(String msg, Throwable t, String alertName) {
    logger.fatal(msg, t);
    final String errorMsg;
    // The throwable may be null. Even when it is not, getMessage() can return null and that value
    // is put into the alert params.
    if (t == null) {
      errorMsg = "The exception is null";
    } else {
      errorMsg = t.getMessage();
    }
    logger.info("To avoid data inconsistency, from now on, all data writes are disabled. An alert is sent to all the administrators.");
    new AlertBuilder(Alert.Level.WARNING, "admin", alertName) {
      @Override
      protected void addParams(Member recipient, Map<String, String> params, String markup) {
        params.put("channel", Channel.this.getName());
        params.put("urid", Channel.this.getUrid());
        params.put("error", errorMsg);
      }

      // The alert is not persisted, since data writes have just been disabled.
      @Override
      public boolean canBeSaved() {
        return false;
      }

    }.sendAlert(getAdminSet());

  }

  public Set<Member> getAdminSet() {
    DataSelector selector = new DataSelector() {
      @Override
      public boolean isSelected(Data d) {
        return (((Member) d).isAdmin());
      }
    };
    // Reads the members through the static channel instance, not this one. Returns only members
    // whose isAdmin() is true.
    return JcmsUtil.select(channel.getDataSet(Member.class), selector, null);
  }

  // Create data and store it in the Store

  public void createData(Data data, Member opAuthor) {
    Member opDelegate = getCurrentDelegateMember();
    if (!isDataWriteEnabled()) {
      addRejectedDataWrite("create", data, opAuthor, opDelegate);
      return;
    }
    if (opAuthor != null) {
      data.setOpAuthor(opAuthor);
    }
    // On create, a null delegate leaves the field untouched. Update and delete instead always
    // overwrite it, so a null delegate clears any earlier value.
    if (opDelegate != null) {
      data.setOpDelegate(opDelegate);
    }
    // DBData goes through Hibernate and never reaches the store. The IOException handling below
    // therefore applies only to store data.
    if (data instanceof DBData) {
      // JCMSDB
      HibernateUtil.save(data);
    } else {
      // JCMS Store
      try {
        store.create(data);
      } catch (IOException e) {
        handleStoreError("An exception occured while storing a create operation for " + data.getClass().getName() + " (" + data + ").", e);
      }
    }
  }

  // Update data and store it in the Store

  public void updateData(Data data, Member opAuthor) {
    Member opDelegate = getCurrentDelegateMember();
    if (!isDataWriteEnabled()) {
      addRejectedDataWrite("update", data, opAuthor, opDelegate);
      return;
    }
    if (opAuthor != null) {
      data.setOpAuthor(opAuthor);
    }
    data.setOpDelegate(opDelegate);

    if (data instanceof DBData) {
      // JCMSDB
      HibernateUtil.save(data);
    } else {
      // JCMS Store
      Data ancestor = channel.getData(data.getId());

      try {
        store.update(ancestor, data);
      } catch (com.daldator.jstore.NoUpdateException e) {
        logger.error("Could not update Data " + ancestor.getClass().getName() + " " + ancestor.getId() + " (" + ancestor + ").", e);
      } catch (IOException e) {
        handleStoreError("The following exception occured while storing an update operation for " + ancestor.getClass().getName() + " ("
            + ancestor + ").", e);
      }
    }
  }

  // Delete data and store it in the Store

  public void deleteData(Data data, Member opAuthor) {
    Member opDelegate = getCurrentDelegateMember();
    if (!isDataWriteEnabled()) {
      addRejectedDataWrite("delete", data, opAuthor, opDelegate);
      return;
    }
    if (opAuthor != null) {
      data.setOpAuthor(opAuthor);
    }
    data.setOpDelegate(opDelegate);

    if (data instanceof DBData) {
      // JCMSDB
      HibernateUtil.delete((DBData) data);
    } else {
      // JCMS Store
      try {
        store.delete(data);
      } catch (IOException e) {
        handleStoreError("The following exception occured while storing a delete operation for " + data.getClass().getName() + " (" + data
            + ").", e);
      }
    }
  }

  public <T> TreeSet<T> select(Collection<? extends T> dataSet, DataSelector selector, Comparator c) {
    return JcmsUtil.select(dataSet, selector, c);
  }

  public QueryManager getQueryManager() {
    return this.queryMgr;
  }

  public QueryResultSet query(QueryHandler handler, ServletRequest request, Set<? extends Publication> pubSet) {
    return this.queryMgr.query(handler, request, pubSet);
  }

  public LuceneMemberSearchEngine getMemberSearchEngine() {
    return mbrSearchEngine;
  }

  public WSTypeEntry getWSTypeEntry(Class type, Workspace ws) {
    // Without a workspace, a new entry with no workspace is built on every call.
    return ws == null ? new WSTypeEntry(type, null) : ws.getWSTypeEntry(type);
  }

  public WSTypeEntry getWSTypeEntry(String type, Workspace ws) {
    return ws == null ? new WSTypeEntry(type, null) : ws.getWSTypeEntry(type);
  }

  // TypeEntry accessors

  public TypeEntry getTypeEntry(Class<?> clazz) {
    return typeProcessor.getTypeEntry(clazz);
  }

  public TypeEntry getTypeEntry(String className) {
    return typeProcessor.getTypeEntry(className);
  }

  /**
   * Returns the first abstract entry in declaration order, or null when there is none.
   */
  public TypeFieldEntry getTypeAbstractFieldEntry(Class<?> clazz) {
    TypeFieldEntry[] entries = getAllTypeFieldEntries(clazz);
    for (int i = 0; i < entries.length; i++) {
      if (entries[i].isAbstract()) {
        return entries[i];
      }
    }
    return null;
  }

  public TypeFieldEntry getTypeFieldEntry(Class<?> clazz, String fieldName, boolean allEntries) {
    if (clazz == null || Util.isEmpty(fieldName)) {
      return null;
    }
    // Two independent caches: "all" includes fields held inside abstract field entries, "exact"
    // does not. For example, asking for "title" with allEntries true fills only
    // allTypeFieldEntriesCacheMap.
    HashMap<Class<?>, Map<String, TypeFieldEntry>> cacheMap = allEntries ? allTypeFieldEntriesCacheMap : exactTypeFieldEntriesCacheMap;
    Map<String, TypeFieldEntry> fieldMap = cacheMap.get(clazz);
    if (fieldMap == null) {
      fieldMap = new HashMap<String, TypeFieldEntry>();
      cacheMap.put(clazz, fieldMap);
      if (logger.isTraceEnabled()) {
        logger.trace("[TFE] Initialize '" + (allEntries ? "ALL" : "EXACT") + "' TypeFieldEntry map for " + clazz);
      }
    }
    // containsKey is tested separately from get because a field that does not exist is cached as
    // null. Without this check, every lookup of a missing field would rescan the entries.
    boolean isAlreadyComputed = fieldMap.containsKey(fieldName);
    TypeFieldEntry fieldEntry = fieldMap.get(fieldName);
    if (!isAlreadyComputed) {
      TypeFieldEntry[] entries = allEntries ? getAllTypeFieldEntries(clazz) : getTypeFieldEntries(clazz);
      for (int i = 0; i < entries.length; i++) {
        if (fieldName.equals(entries[i].getName())) {
          fieldEntry = entries[i];
          break;
        }
      }
      fieldMap.put(fieldName, fieldEntry);
      if (logger.isTraceEnabled()) {
        logger.trace("[TFE] - Add field " + clazz + "." + fieldName);
      }
    }
    return fieldEntry;
  }

  public TypeFieldEntry getTypeFieldEntry(Class<?> clazz, String fieldName) {
    // Return the field whatever contained in an abstract field entry or not
    return getTypeFieldEntry(clazz, fieldName, true);
  }

  public String getTypeFieldLabel(Class<?> clazz, String fieldName, String userLang) {
    TypeFieldEntry entry = getTypeFieldEntry(clazz, fieldName);
    // Falls back to the raw field name when the field is unknown.
    return entry != null ? entry.getLabel(userLang) : fieldName;
  }

  public String getTypeFieldLabel(Class<?> clazz, String fieldName) {
    return getTypeFieldLabel(clazz, fieldName, getCurrentUserLang());
  }

  public String getTypeFieldLabel(Data data, String fieldName, String userLang) {
    return getTypeFieldLabel(data.getClass(), fieldName, userLang);
  }

  public String getTypeFieldLabel(Data data, String fieldName) {
    return getTypeFieldLabel(data, fieldName, getCurrentUserLang());
  }

  public TypeFieldEntry[] getTypeFieldEntries(Class<?> clazz) {
    return typeProcessor.getTypeFieldEntries(clazz);
  }

  public TypeFieldEntry[] getTypeFieldEntries(String className) {
    return typeProcessor.getTypeFieldEntries(className);
  }

  /**
   * @return the complete list of field including the fields of the abstractTypeFieldEntries
   */
  public TypeFieldEntry[] getAllTypeFieldEntries(Class<?> clazz) {
    return typeProcessor.getAllTypeFieldEntries(clazz);
  }

  /**
   * @return the complete list of field including the fields of the abstractTypeFieldEntries
   */
  public TypeFieldEntry[] getAllTypeFieldEntries(String className) {
    return typeProcessor.getAllTypeFieldEntries(className);
  }

  // Type labels and descriptions, optionally overridden by a workspace

  public String getTypeLabel(Class<?> type, String lang) {
    return typeProcessor.getTypeLabel(type, lang);
  }

  public String getTypeLabel(Class<?> type, Workspace ws, String lang) {
    if (type == null) {
      return null;
    }
    // The workspace label wins, and the channel label is used only when the workspace has none.
    if (ws != null) {
      String label = ws.getTypeLabel(type, lang);
      if (label != null) {
        return label;
      }
    }
    return getTypeLabel(type, lang);
  }

  public String getTypeDescription(Class clazz, String lang) {
    return typeProcessor.getTypeDescription(clazz, lang);
  }

  public String getTypeDescription(Class clazz, Workspace ws, String lang) {
    // Unlike getTypeLabel, there is no fallback here: with a workspace, its result is returned
    // even when it is null.
    return (ws == null) ? getTypeDescription(clazz, lang) : ws.getTypeDescription(clazz, lang);
  }

  // Restart the webapp by touching the app server's restart file

  public void restart() {
    // Availability is turned off and the multiple-launch check removed before the restart file is
    // touched, so both are already done when the webapp restarts.
    File restartFile = new File(getRealPath(getAppServerInfo().getRestartFile()));
    logger.info("Restart the site: touch file " + restartFile);
    isAvailable = false;
    removeMultipleLaunchCheck();
    JcmsUtil.restartWebapp(restartFile);
  }

  // Channel is running normally

  public boolean isAvailable() {
    return isAvailable;
  }

  // Set whether the channel is available

  public void setAvailable(boolean isAvailable) {
    this.isAvailable = isAvailable;
  }

  // Retourne le ClassLoader utilise par ce JCMS

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  /**
   * Null or empty input gives an empty array. Names that cannot be resolved leave null at their
   * index, so the result always has the same length as the input.
   */
  public Class[] getClass(String[] className) {
    if (Util.isEmpty(className)) {
      return new Class[0];
    }
    Class[] classes = new Class[className.length];
    for (int i = 0; i < className.length; i++) {
      try {
        classes[i] = getClass(className[i]);
      } catch (ClassNotFoundException e) {
        logger.warn("An exception occured while retrieving class from class name \"" + className[i] + "\"", e);
      }
    }
    return classes;
  }

  /**
   * Any exception, including the IllegalStateException for generated classes, becomes null.
   */
  public Class getClassOrNull(String className) {
    try {
      return getClass(className);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Lookup order is the positive cache, then the negative cache, then a real search. A name that
   * missed once is kept in notFoundClassSet, and nothing in this class clears it. From then on it
   * throws ClassNotFoundException without searching again, even if the class becomes loadable
   * later.
   */
  public Class getClass(String className) throws ClassNotFoundException {
    if (className == null) {
      return null;
    }
    // First, check in the cache
    {
      Class<?> c = classNameToClassMap.get(className);
      if (c != null) {
        return c;
      }
    }
    // Second, check in the "not found class set"
    if (!notFoundClassSet.contains(className)) {
      // If not found, then search it
      Class<?> res = getClassInternal(className);
      if (res != null) {
        classNameToClassMap.put(className, res);
        return res;
      }
      notFoundClassSet.add(className);
    }
    // Else, fail
    throw new ClassNotFoundException(className);
  }

  /**
   * Resolves a name in this order: as a fully qualified name, then under each package prefix below
   * in turn. Returns null when nothing matches. Before TypeProcessor compilation, a name starting
   * with "generated." throws IllegalStateException, and so does an unqualified capitalised name
   * that is not found. That exception is unchecked, so it passes through getClass and
   * getClass(String[]); getClassOrNull turns it into null.
   */
  private Class getClassInternal(String className) {
    // Are we done with generated objects?
    boolean isCompilationDone = typeProcessor != null && typeProcessor.isCompilationDone();

    if (!isCompilationDone && className.startsWith("generated.")) {
      String mess = "getClassInternal() must not be called for generated classes before TypeProcessor's compilation step (className=" + className + ")";
      logger.warn(mess);
      throw new IllegalStateException(mess);
    }

    // indexOf must be greater than 0, so a name with a leading dot such as ".Foo" is not treated
    // as fully qualified.
    boolean containsDot = className.indexOf(".") > 0 ? true : false;

    if (containsDot) {
      // className is FQN
      // Try to find the class directly
      try {
        if (classLoader == null) {
          return Class.forName(className);
        } else {
          return Class.forName(className, true, classLoader);
        }
      } catch (ClassNotFoundException ignore) {
      }
    }

    // Then, try to find it in different packages
    String[] packageArray = { "generated.", "com.daldator.jcms.", "com.daldator.jcms.workspace.",
        "com.daldator.jcms.portlet.", "java.lang." };
    for (String classPrefix : packageArray) {
      // The generated package is skipped before compilation so that lookup cannot load generated
      // classes too early. Such a miss still ends up in notFoundClassSet.
      if (!isCompilationDone && "generated.".equals(classPrefix)) {
        continue;
      }
      try {
        if (classLoader == null) {
          return Class.forName(classPrefix + className);
        } else {
          return classLoader.loadClass(classPrefix + className);
        }
      } catch (ClassNotFoundException ignore) {
      }
    }

    // Finally, if class has not been found and it does not contain the package, we are maybe looking for a generated object
    if (!isCompilationDone && !containsDot) {
      // This check is active only when class name is not FQN
      boolean isClassNameUpperCase = Character.isUpperCase(className.charAt(0));
      if (isClassNameUpperCase) {
        String mess = "getClassInternal() must not be called for generated classes before TypeProcessor's compilation step (className=" + className + ")";
        logger.warn(mess);
        throw new IllegalStateException(mess);
      }
    }
    return null;
  }

  public List getCustomTypeList() {
    return typeProcessor.getCustomTypeList();
  }

  // List of the Custom Class extensions

  public Map<String, Class<?>> getCustomExtensionMap() {
    return typeProcessor.getCustomExtensionMap();
  }

  public Collection<Class<?>> getCustomExtensionCollection() {
    return getCustomExtensionMap().values();
  }

  public String getUrl() {
    // Read on first use only. If the property is absent, url stays null and the property is read
    // again on each call.
    if (url == null) {
      url = getProperty("channel.url", null);
    }
    return url;
  }

  public String getName() {
    // Falls back to "JCMS" when no name is set.
    return name != null ? name : "JCMS";
  }

  // Get channel's URID

  public String getUrid() {
    return urid;
  }

  public String toString() {
    return getName();
  }

  // JCMS information

  public JcmsInfo getJcmsInfo() {
    return jcmsInfo;
  }

  public int getHierarchicalWorkspaceLimit() {
    // Defaults to 20 when the property is not set.
    return getIntegerProperty("hierarchical-ws.menu-limit", 20);
  }

  /**
   * channelListenerSet is a TreeSet: listeners must be comparable, and ones that compare equal are
   * not added twice.
   */
  public void addChannelListener(ChannelListener listener) {
    channelListenerSet.add(listener);
  }

  public void removeChannelListener(ChannelListener listener) {
    channelListenerSet.remove(listener);
  }

  public void addStoreListener(StoreListener listener, Class<?> clazz, boolean includedGeneratedChild) {
    store.addStoreListener(listener, clazz, includedGeneratedChild);
  }

  public void addStoreListener(StoreListener listener, boolean weak) {
    store.addStoreListener(listener, weak);
  }

  public void removeStoreListener(StoreListener listener, Class<?> clazz) {
    store.removeStoreListener(listener, clazz);
  }

  public void removeStoreListener(StoreListener listener) {
    store.removeStoreListener(listener);
  }

  public Set<StoreListener> getStoreListenerSet() {
    return store.getStoreListeners(false);
  }

  public Map<Class<?>, Set<StoreListener>> getStoreListenerClassMap() {
    return store.getStoreClassListeners(false);
  }

  public void addDBListener(DBListener listener) {
    // DB listeners are silently ignored when no HibernateManager is present.
    if (hibernateMgr == null) {
      return;
    }
    hibernateMgr.addDBListener(listener);
  }

  public void addDBListener(DBListener listener, Class<?> clazz) {
    if (hibernateMgr == null) {
      return;
    }
    hibernateMgr.addDBListener(listener, clazz);
  }

  public void removeDBListener(DBListener listener) {
    if (hibernateMgr == null) {
      return;
    }
    hibernateMgr.removeDBListener(listener);
  }

  public void removeDBListener(DBListener listener, Class<?> clazz) {
    if (hibernateMgr == null) {
      return;
    }
    hibernateMgr.removeDBListener(listener, clazz);
  }

  public void addJSyncListener(JSyncListener listener) {
    jsyncReplica.addListener(listener);
  }

  public void removeJSyncListener(JSyncListener listener) {
    jsyncReplica.removeListener(listener);
  }

  /**
   * Controllers are kept in a TreeSet, so they must be comparable. Two controllers that compare
   * equal count as one.
   */
  public void addDataController(DataController controller, Class<?> clazz) {
    Set<DataController> l = dataControllerMap.get(clazz);
    if (l == null) {
      l = new TreeSet<DataController>();
      dataControllerMap.put(clazz, l);
    }
    l.add(controller);
  }

  public void removeDataController(DataController controller, Class<?> clazz) {
    Set<DataController> l = dataControllerMap.get(clazz);
    if (l == null) {
      return;
    }
    l.remove(controller);
  }

  /**
   * Returns null, not an empty set, for a class with no controllers.
   */
  public Set<DataController> getDataControllerSet(Class<?> clazz) {
    return dataControllerMap.get(clazz);
  }

  public Map<Class<?>, Set<DataController>> getDataControllerMap() {
    return dataControllerMap;
  }

  public void addQueryFilter(QueryFilter filter) {
    queryMgr.addQueryFilter(filter);
  }

  public void removeQueryFilter(QueryFilter filter) {
    queryMgr.removeQueryFilter(filter);
  }

  public void addAuthenticationHandler(AuthenticationHandler handler) {
    authMgr.addAuthenticationHandler(handler);
  }

  public void removeAuthenticationHandler(AuthenticationHandler handler) {
    authMgr.removeAuthenticationHandler(handler);
  }

  /**
   * Rebuilds only when forced or when no report has been built yet. Otherwise it returns the
   * earlier map unchanged. Every data item is checked, but only those whose status has failed are
   * kept.
   */
  public Map<Data, ControllerStatus> getDataIntegrityReport(boolean forceUpdate) {
    if (forceUpdate || dataIntegrityReportDate == null) {
      logger.debug("Update data integrity report");
      dataIntegrityReport = new TreeMap<Data, ControllerStatus>();
      for (Data d : channel.getAllDataSet()) {
        ControllerStatus status = d.checkIntegrity();
        if (status.hasFailed()) {
          dataIntegrityReport.put(d, status);
        }
      }
      dataIntegrityReportDate = new Date();
    }
    return dataIntegrityReport;
  }

  /**
   * Précise la date de la dernière mise à jour de l'intégrité des données
   */
  public Date getDataIntegrityReportDate() {
    return dataIntegrityReportDate;
  }

  /**
   * The log is regenerated into a new file named after the current log with a dated ".backup-"
   * suffix.
   */
  public void generateLogFromMemory() {
    try {
      store.generateLogFromMemory(store.getLogFilename() + ".backup-" + DateUtil.formatNoSpaceDate(new Date()));
    } catch (IOException e) {
      handleStoreError("An exception occured while cleaning the store", e);
    }
  }

  /**
   * Data writes are disabled before cleaning and stay disabled afterwards. Custom filters are
   * initialised before the cleaner runs. The backup name is the log file name plus ".backup-" and
   * a date with no spaces.
   */
  public void cleanStore(CleanFilter filter, JcmsContext desc) {
    try {
      disableDataWrite("Clean the store");
      initCleanFilters(desc);
      String backupName = store.getLogFilename() + ".backup-" + DateUtil.formatNoSpaceDate(new Date());
      store.getLogCleaner().clean(backupName, filter);
    } catch (IOException e) {
      handleStoreError("An exception occured while compacting the store", e);
    }
  }

  private void initCleanFilters(JcmsContext desc) {
    for (CustomCleanFilter filter : this.cleanFilterList) {
      filter.init(desc);
    }
  }

  public void addCleanFilter(CustomCleanFilter processor) {
    cleanFilterList.add(processor);
  }

  public void removeCleanFilter(CustomCleanFilter processor) {
    cleanFilterList.remove(processor);
  }

  public List<CustomCleanFilter> getCleanFilterList() {
    return cleanFilterList;
  }

  public void appendMilestone(String milestoneName) {
    try {
      store.appendMilestone(milestoneName);
      logger.info("appendMilestone: " + milestoneName);
    } catch (IOException e) {
      handleStoreError("An exception occured while appending a milestone", e);
    }
  }

  public LoadReport getStoreLoadReport() {
    return store.getLoadReport();
  }

  public int getStoreSize() {
    return store.getSize();
  }

  public int getStoreCreateCount() {
    return dataListener.getStoreCreateCount();
  }

  public int getStoreUpdateCount() {
    return dataListener.getStoreUpdateCount();
  }

  public int getStoreDeleteCount() {
    return dataListener.getStoreDeleteCount();
  }

  public Store getStore() {
    return store;
  }

  private void initStoreBackupProperties() {
    isStoreBackupEnabled = Util
        .toBoolean(getProperty("store.backup.enabled"), false);
    // The number of backup files kept defaults to 10.
    storeBackupMax = Util.toInt(getProperty("store.backup.max"), 10);
    logger.debug("Store backup maxBackup: " + storeBackupMax);

    // The default directory is "backups" under the data path. It is created even when backups are
    // disabled.
    storeBackupDir = new File(
        getProperty("store.backup.dir", getDataPath("backups")));
    storeBackupDir.mkdirs();
    logger.debug("Store backup dir: " + storeBackupDir);
    if (!isStoreBackupEnabled) {
      logger.info("Store backup is disabled");
    } else {
      logger.info("Store backup is enabled");
    }
  }

  private void initStoreBackup() {
    initStoreBackupProperties();
    String schedule = getProperty("store.backup.schedule", null);
    // Without a schedule, no alarm is registered and backups never run automatically, whatever
    // store.backup.enabled says.
    if (Util.isEmpty(schedule)) {
      logger.warn("No store.backup.schedule");
      return;
    }
    try {
      AlarmEntry ae = new AlarmEntry(schedule, new AlarmListener() {
        @Override
        public void handleAlarm(AlarmEntry ae2) {
          // The flag is checked on each alarm rather than before scheduling, so the alarm stays
          // registered while backups are disabled and simply does nothing.
          if (isStoreBackupEnabled) {
            // This goes through the static channel instance, not the instance that scheduled the
            // alarm.
            Channel.getChannel().performStoreBackup();
          }
        }
      });
      logger.debug("Store backup schedule: " + ae);
      getCommonAlarmManager().addAlarm(ae);
    } catch (Exception e) {
      // Any failure to parse or register the schedule leaves backups unscheduled, and startup
      // continues.
      logger.warn(
          "An exception occured while scheduling store backup. Store backup is disabled.",
          e);
    }
  }

  public void performStoreBackup() {
    logger.info("Start store backup...");
    // The file name is "store.xml.backup-" followed by the current date without spaces, so each
    // run gets its own file.
    String storeBackupName = "store.xml.backup-"
        + DateUtil.formatNoSpaceDate(new Date());

    boolean ret;
    File backupStore;

    File storeBackupFile = new File(storeBackupDir, storeBackupName);
    ret = store.backupStore(storeBackupFile);
    // Both checks are needed: the call may report success without a file existing, or a file may
    // exist after a reported failure. Either way, old backups are not pruned.
    if (!ret || !storeBackupFile.exists()) {
      logger.warn("Store backup failed");
      return;
    }
    backupStore = storeBackupFile;

    logger.info("Store backup done (" + backupStore + ").");
    // keep only last "max backups"
    File[] allBackups = storeBackupDir.listFiles();
    if (allBackups != null && allBackups.length > storeBackupMax) {
      // A TreeSet keeps one element per comparator-equal group, so files that FileDateComparator
      // ranks as equal appear only once here.
      TreeSet<File> t = new TreeSet<>(new FileDateComparator());
      t.addAll(Arrays.asList(allBackups));
      // Entries are deleted from the end of the FileDateComparator order until storeBackupMax
      // files remain. Every file in storeBackupDir counts, not only files named
      // "store.xml.backup-...".
      while (t.size() > storeBackupMax) {
        File backup = t.last();
        logger.info("Remove old backup file " + backup);
        backup.delete();
        t.remove(backup);
      }
    }
  }

  /**
   * @return the lock timeout
   */
  public long getLockTimeout() {
    return WeakLockManager.getInstance().getLockTimeout();
  }

  void setLockTimeout(long timeout) {
    WeakLockManager.getInstance().setLockTimeout(timeout);
  }

  /**
   * Get the default locale
   * 
   * @return default configured locale
   */
  public Locale getLocale() {
    // Built lazily from the cached language and country and kept for the life of the channel.
    if (null == locale) {
      locale = I18nUtil.getLocale(getLanguage(), getCountry());
      if (logger.isDebugEnabled()) {
        logger.debug("Locale: " + locale);
      }
    }

    return locale;
  }

  public boolean isTimeZoneEnabled() {
    // Cached on first call; later changes to channel.timezone.enabled are not seen while the field
    // is non-null.
    if (isTimeZoneEnabled == null) {
      isTimeZoneEnabled = getBooleanProperty("channel.timezone.enabled", false);
    }
    return isTimeZoneEnabled;
  }

  public ZoneId getZoneId() {
    if (null == zoneId) {
      // This reads through the static channel rather than this instance. An empty property means
      // the system default zone.
      String zoneIdStr = Util
          .getString(channel.getProperty("channel.default-timezone", ""), "");
      if (Util.notEmpty(zoneIdStr)) {
        try {
          zoneId = ZoneId.of(zoneIdStr);
        } catch (DateTimeException e) {
          logger.warn(
              "Invalid time zone ID specified in property channel.default-timezone: "
                  + zoneIdStr,
              e);
          // The result is cached, so an invalid ID is warned about once and the system default is
          // used until the field is reset.
          zoneId = ZoneId.systemDefault();
        }
      } else {
        zoneId = ZoneId.systemDefault();
      }
    }

    return zoneId;
  }

  /**
   * Creates a DateFormat for display.
   */
  public SimpleDateFormat getDateTimeFormat(String lang) {
    // A new SimpleDateFormat is built on every call because that class is not thread-safe and must
    // not be shared between threads.
    return new SimpleDateFormat(JcmsUtil.glp(lang, "date-time-format"),
        I18nUtil.getLocale(lang));
  }

  public SimpleDateFormat getDateFormat(String lang) {
    return new SimpleDateFormat(JcmsUtil.glp(lang, "date-format"),
        I18nUtil.getLocale(lang));
  }

  public DateTimeFormatter getDateTimeFormatter(String lang) {
    return DateTimeFormatter.ofPattern(JcmsUtil.glp(lang, "date-time-format"),
        I18nUtil.getLocale(lang));
  }

  public DateTimeFormatter getDateFormatter(String lang) {
    return DateTimeFormatter.ofPattern(JcmsUtil.glp(lang, "date-format"),
        I18nUtil.getLocale(lang));
  }

  /**
   * Retrieve a language dependant field
   */
  public Object getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      Object mainVal, HashMap translatedVals, String preferedLang) {
    // A null translation map gives null for any language other than the main one.
    Object ret = isMainLanguage(lang)
        ? mainVal
        : (translatedVals != null ? translatedVals.get(lang) : null);
    // Fallback order: first the channel's data default language (only when a translation map
    // exists), then preferedLang or else the channel language. For example, with main language
    // "en", lang "fr", map {fr:"", de:"Hallo"} and default-lang-for-data "de", the result is
    // "Hallo".
    if (Util.isEmpty(ret) && useDefaultLangIfNotDefined) {
      // Try 1 : defaultLangForData
      if (translatedVals != null) {
        String defLang4data = channel.getDefaultLanguage();
        if (Util.notEmpty(defLang4data)) {
          Object val = isMainLanguage(defLang4data)
              ? mainVal
              : translatedVals.get(defLang4data);
          if (Util.notEmpty(val)) {
            return val;
          }
        }
      }

      // Try 2 : preferedLang else Channel's default language
      String defaultLang = preferedLang != null
          ? preferedLang
          : channel.getLanguage();
      // The Try 2 value is returned as is, even if it is also empty.
      if (isMainLanguage(defaultLang)) {
        ret = mainVal;
      } else if (Util.notEmpty(translatedVals)) {
        ret = translatedVals.get(defaultLang);
      } else {
        ret = mainVal;
      }
    }
    return ret;
  }

  /**
   * Retrieve a language dependant field See
   * {@link #getLangValue(String, boolean, Object, HashMap, String)}
   */
  public Object getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      Object mainVal, HashMap translatedVals) {
    return getLangValue(lang, useDefaultLangIfNotDefined, mainVal,
        translatedVals, null);
  }

  /**
   * Retrieve a language dependant field
   * 
   * @see #getLangValue(String, boolean, Object, HashMap, String)
   */
  public String getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      String mainVal, HashMap translatedVals, String preferedLang) {
    // Map values must be Strings, otherwise this cast throws ClassCastException. A null result
    // becomes "".
    String ret = (String) getLangValue(lang, useDefaultLangIfNotDefined,
        (Object) mainVal, translatedVals, preferedLang);
    return ret != null ? ret : "";
  }

  /**
   * Retrieve a language dependant string
   */
  public String getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      String mainVal, HashMap translatedVals) {
    String ret = getLangValue(lang, useDefaultLangIfNotDefined, mainVal,
        translatedVals, null);
    return ret != null ? ret : "";
  }

  /**
   * Retrieve a language dependant field
   * 
   * @see #getLangValue(String, boolean, Object, HashMap, String)
   */
  public Object[] getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      Object[] mainVal, HashMap translatedValsMap, String preferedLang) {
    Object[] ret = isMainLanguage(lang)
        ? mainVal
        : (translatedValsMap != null
            ? (Object[]) translatedValsMap.get(lang)
            : null);
    if (Util.isEmpty(ret) && useDefaultLangIfNotDefined) {
      // Try 1 : defaultLangForData
      if (translatedValsMap != null) {
        String defLang4data = channel.getDefaultLanguage();
        if (Util.notEmpty(defLang4data)) {
          Object[] val = isMainLanguage(defLang4data)
              ? mainVal
              : (Object[]) translatedValsMap.get(defLang4data);
          if (Util.notEmpty(val)) {
            return val;
          }
        }
      }

      // Try 2 : preferedLang else Channel's default language
      String defaultLang = preferedLang != null
          ? preferedLang
          : channel.getLanguage();
      if (isMainLanguage(defaultLang)) {
        ret = mainVal;
      } else if (Util.notEmpty(translatedValsMap)) {
        ret = (Object[]) translatedValsMap.get(defaultLang);
      } else {
        ret = mainVal;
      }
    }
    return ret;
  }

  /**
   * Retrieve a language dependant field See
   * {@link #getLangValue(String, boolean, Object[], HashMap, String)}
   */
  public Object[] getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      Object[] mainVal, HashMap translatedValsMap) {
    return getLangValue(lang, useDefaultLangIfNotDefined, mainVal,
        translatedValsMap, null);
  }

  /**
   * Retrieve a language dependant field
   * 
   * @see #getLangValue(String, boolean, Object, HashMap, String)
   */
  public String[] getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      String[] mainVal, HashMap translatedValsMap, String preferedLang) {
    // This cast succeeds only if the chosen value is really a String[]. Map values stored as plain
    // Object[] throw ClassCastException.
    return (String[]) getLangValue(lang, useDefaultLangIfNotDefined,
        (Object[]) mainVal, translatedValsMap, preferedLang);
  }

  /**
   * Retrieve a language dependant string array
   */
  public String[] getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      String[] mainVal, HashMap translatedValsMap) {
    return getLangValue(lang, useDefaultLangIfNotDefined, mainVal,
        translatedValsMap, null);
  }

  /**
   * Multilingual channel?
   * 
   * @return <code>true</code> if more than 1 language is supported by this
   *         channel
   */
  public boolean isMultilingual() {
    // A single configured language, or none, means the channel is not multilingual.
    return getLanguageList().size() > 1;
  }

  /**
   * Specify if the language is the main (channel's default) language
   * 
   * @return boolean
   */
  public boolean isMainLanguage(String lang) {
    // A null language is never the main language.
    if (lang == null) {
      return false;
    }
    return lang.equals(getLanguage());
  }

  public boolean isUsingAdvancedI18N() {
    return isUsingAdvancedI18N;
  }

  public String getLanguageDirection(String language) {
    // Only "ar" and "he" are right-to-left; any other value, null included, gives "ltr".
    if (rightToLeftLanguageSet.contains(language)) {
      return "rtl";
    }
    return "ltr";
  }
  
  public String getUsedLanguage(Data data, String field, String preferredLang) {
    // With no data or field, the channel language is used.
    if (data != null && field != null) {
      // Try 1 : preferedLang else channel's default language
      String prefLang = preferredLang != null ? preferredLang
          : channel.getLanguage();
      Object val = null;
      try {
        // A missing field is logged and treated like an empty value, so the fallback language is
        // returned.
        val = data.getFieldValue(field, prefLang, false);
      } catch (NoSuchFieldException e) {
        logger.warn("getUsedLanguage(" + data.getId() + ", " + field + ", "
            + prefLang + ")", e);
      }
      // If Publication, fall back to its main language instead of the
      // channel's default language
      if (data instanceof Publication) {
        return Util.notEmpty(val) ? prefLang
            : ((Publication) data).getMainLanguage();
      }
      return Util.notEmpty(val) ? prefLang : channel.getLanguage();
    }
    return channel.getLanguage();
  }

  /**
   * @return Returns the languageList.
   */
  public List<String> getLanguageList() {
    return propMgr.getLanguageList();
  }

  /**
   * @return Returns the ordered languageList.
   */
  public List<String> getLanguageListOrdered() {
    return propMgr.getLanguageListOrdered();
  }

  /**
   * @return Returns the otherlanguageList.
   */
  public List<String> getOtherLanguageList() {
    return propMgr.getOtherLanguageList();
  }

  /**
   * @return Returns the localized languageList.
   */
  public List<String> getLocalizedLanguageList() {
    return propMgr.getLocalizedLanguageList();
  }

  /**
   * @return Returns the jcms languageList, that is all languages usable by JCMS
   *         interface.
   */
  public List<String> getJcmsLanguageList() {
    return propMgr.getJcmsLanguageList();
  }

  /**
   * @return Returns the language.
   */
  public String getLanguage() {
    if (language == null) {
      language = Util
          .getString(propMgr.getProperty("channel.default-lang"), "en");
      // An unlisted default language is forced to "en", even if "en" itself is not in the
      // localized list.
      if (!propMgr.getLocalizedLanguageList().contains(language)) {
        // Force default language to english
        language = "en";
      }
    }
    return language;
  }

  public String getDefaultLanguage() {
    if (defaultLanguage == null) {
      // The special property channel.default-lang-for-data force the default
      // value of the data translation location, if relevant
      defaultLanguage = Util.getString(
          propMgr.getProperty("channel.default-lang-for-data"), "");
      // An empty string, not null, marks "no data default language". It is also used when the
      // configured value is not a localized language.
      if (Util.notEmpty(defaultLanguage)
          && !propMgr.getLocalizedLanguageList().contains(defaultLanguage)) {
        defaultLanguage = "";
      }
    }
    return defaultLanguage;
  }

  /**
   * @return Returns the country.
   */
  public String getCountry() {
    if (country == null) {
      // The country defaults to "FR" and is cached after the first read.
      country = Util
          .getString(propMgr.getProperty("channel.default-country"), "FR");
    }
    return country;
  }

  /**
   * Update properties and save them
   * 
   * @param props
   *          properties to update
   */
  public void updateAndSaveProperties(JProperties props) {
    propMgr.updateAndSaveProperties(props);
  }

  public void updateAndSaveProperties(JProperties props, boolean removeKeysMap) {
    propMgr.updateAndSaveProperties(props, removeKeysMap);
  }

  /**
   * Does the properties contains the property
   * 
   * @param key
   * @return <code>true</code> if the property exists
   */
  public boolean containsProperty(String key) {
    return propMgr.containsProperty(key);
  }

  /**
   * Get the channel property value
   * 
   * @param key
   *          property key
   * @return property value or <code>null</code>
   */
  public String getProperty(String key) {
    return propMgr.getProperty(key);
  }

  /**
   * Get the channel property value or default value
   * 
   * @param key
   *          property key
   * @param defaultValue
   *          default property value
   * @return property value or default value
   */
  public String getProperty(String key, String defaultValue) {
    return propMgr.getProperty(key, defaultValue);
  }

  public boolean getBooleanProperty(String key, boolean defaultValue) {
    return propMgr.getBooleanProperty(key, defaultValue);
  }

  public int getIntegerProperty(String key, int defaultValue) {
    return propMgr.getIntegerProperty(key, defaultValue);
  }

  public long getLongProperty(String key, long defaultValue) {
    return propMgr.getLongProperty(key, defaultValue);
  }

  public float getFloatProperty(String key, float defaultValue) {
    return propMgr.getFloatProperty(key, defaultValue);
  }

  public double getDoubleProperty(String key, double defaultValue) {
    return propMgr.getDoubleProperty(key, defaultValue);
  }

  public String[] getStringArrayProperty(String key, String[] defaultValue) {
    return propMgr.getStringArrayProperty(key, defaultValue);
  }

  public int[] getIntArrayProperty(String key, int[] defaultValue) {
    return propMgr.getIntArrayProperty(key, defaultValue);
  }

  /**
   * Get the channel properties
   * 
   * @return a <code>JProperties</code> object
   */
  public JProperties getChannelProperties() {
    return propMgr.getChannelProperties();
  }

  /**
   * Get the language properties
   * 
   * @return a <code>LangProperties</code> object
   */
  public LangProperties getLanguageProperties() {
    return propMgr.getLanguageProperties();
  }

  public LangProperties getProperties(String prefix) {
    return propMgr.getProperties(prefix);
  }

  public Map<String, String> getSortedProperties(String prefix) {
    return propMgr.getSortedProperties(prefix);
  }

  public Map<String, String> getSortedProperties(String prefix,
      boolean withPrefix) {
    return propMgr.getSortedProperties(prefix, withPrefix);
  }

  public Map<String, Object> getSubProperties(String prefix) {
    return propMgr.getSubProperties(prefix);
  }

  /**
   * Set the channel property value
   * 
   * @param key
   *          property key
   * @param value
   *          property value
   */
  public void setProperty(String key, String value) {
    propMgr.setProperty(key, value);
  }

  /**
   * Add a listener for channel properties
   * 
   * @param propsListener
   */
  public void addPropertiesListener(JPropertiesListener propsListener) {
    propMgr.addPropertiesListener(propsListener);
  }

  /**
   * Remove a listener for channel properties
   * 
   * @param propsListener
   */
  public void removePropertiesListener(JPropertiesListener propsListener) {
    propMgr.removePropertiesListener(propsListener);
  }

  public void addHttpHeaders(HttpServletResponse response) {
    // The map and the excluded set are built once, on the first call. Later property changes are
    // not seen while the map is non-null.
    Map<String, String> headerMap = httpHeaderMap;
    if (headerMap == null) {
      headerMap = new HashMap<>();
      LangProperties props = getProperties(HTTP_HEADER_PROP_PREFIX);
      if (props != null) {
        // Prefix stripping example: "channel.http-header.X-Frame-Options" becomes the header
        // "X-Frame-Options" (prefix length 20). A key equal to the prefix gives an empty name and
        // is dropped.
        final int length = HTTP_HEADER_PROP_PREFIX.length();
        for (Map.Entry<?, ?> entry : props.entrySet()) {
          final String headerName = ((String) entry.getKey()).substring(length);
          // Empty values are kept here, unlike in addGlobalHttpHeaders.
          if (Util.notEmpty(headerName)) {
            headerMap.put(headerName, (String) entry.getValue());
          }
        }
      }

      ArrayList<String> httpHeaderExcludedList = Util
          .splitToList(getProperty(HTTP_HEADER_EXCLUDED_PROP), " ,\t");
      Set<String> newHttpHeaderExcludedSet = new HashSet<>();
      newHttpHeaderExcludedSet.addAll(httpHeaderExcludedList);
      httpHeaderExcludedSet = newHttpHeaderExcludedSet;
      httpHeaderMap = headerMap;
    }

    String requestJsp = ServletUtil.getJsp(getCurrentServletRequest());
    // Exclusion is matched against the JSP of the thread's current request, not against the
    // response passed in.
    if (httpHeaderExcludedSet != null
        && httpHeaderExcludedSet.contains(requestJsp)) {
      return;
    }

    for (Map.Entry<String, String> entry : headerMap.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      // A header is skipped only when the exact value is already present. A different value under
      // the same name is added as a second header, not replaced.
      if (response.getHeaders(key).contains(value)) {
        continue;
      }
      response.addHeader(key, value);
    }
  }

  public void addGlobalHttpHeaders(HttpServletRequest request,
      HttpServletResponse response) {
    if (globalHttpHeaderMap == null) {
      // Both collections are filled in locals and assigned only when complete, so other threads
      // never see a partly filled map.
      Map<String, String> newGlobalHttpHeaderMap = new HashMap<>();
      LangProperties props = getProperties(GLOBAL_HTTP_HEADER_PROP_PREFIX);
      if (props != null) {
        final int length = GLOBAL_HTTP_HEADER_PROP_PREFIX.length();
        for (Map.Entry<?, ?> entry : props.entrySet()) {
          final String headerName = ((String) entry.getKey()).substring(length);
          final String headerValue = (String) entry.getValue();

          // Headers with an empty name or an empty value are ignored. The prefix
          // "channel.global-http-header." is 27 characters long.
          if (Util.notEmpty(headerName) && Util.notEmpty(headerValue)) {
            newGlobalHttpHeaderMap.put(headerName, headerValue);
          }
        }
      }

      globalHttpHeaderMap = newGlobalHttpHeaderMap;

      // Exclusion uses the servlet path of the given request, and names may be separated by space,
      // comma or tab.
      ArrayList<String> globalHttpHeaderExcludedList = Util
          .splitToList(getProperty(GLOBAL_HTTP_HEADER_EXCLUDED_PROP), " ,\t");
      Set<String> newGlobalHttpHeaderExcludedSet = new HashSet<>();
      newGlobalHttpHeaderExcludedSet.addAll(globalHttpHeaderExcludedList);

      globalHttpHeaderExcludedSet = newGlobalHttpHeaderExcludedSet;
    }

    // do not use JSP but servlet path
    String servletPath = ServletUtil.getServletPath(request);
    // The null check covers a caller that sees the map already assigned but not yet the excluded
    // set.
    if (globalHttpHeaderExcludedSet != null
        && globalHttpHeaderExcludedSet.contains(servletPath)) {
      return;
    }

    for (Map.Entry<String, String> entry : globalHttpHeaderMap.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      if (response.getHeaders(key).contains(value)) {
        continue;
      }
      response.addHeader(key, value);
    }
  }

  /**
   * Return a list of common group (Group with no Workspace)
   */
  public Set<Group> getCommonGroupSet() {
    // The TreeSet relies on Group's natural ordering, so the result is sorted and free of
    // duplicates.
    Set<Group> ret = new TreeSet<>();
    for (Group group : getDataSet(Group.class)) {
      if (group.getWorkspace() == null) {
        ret.add(group);
      }
    }
    return ret;
  }

  /**
   * Get the set of Workspaces for a given workflow
   */
  public Set<Workspace> getWorkspaceSet(Workflow wf) {
    Set<Workspace> ret = new TreeSet<>();
    for (Workspace w : getDataSet(Workspace.class)) {
      // A workspace is included when any of its type mappings points to this workflow's ID. wf
      // must not be null.
      if (!w.getTypeMap().containsValue(wf.getId())) {
        continue;
      }
      ret.add(w);
    }
    return ret;
  }

  /**
   * Save the current servlet request in a thread local variable
   */
  public void setCurrentServletRequest(HttpServletRequest request) {
    currentServletRequest.set(request);
  }

  public void clearCurrentServletRequest() {
    if (currentServletRequest == null) {
      return;
    }
    // remove() drops this thread's entry entirely, so a pooled thread does not keep a previous
    // request.
    currentServletRequest.remove();
  }

  /**
   * Retrieve the current servlet request. Can be null if no request was set
   * for this thread.
   */
  public HttpServletRequest getCurrentServletRequest() {
    return currentServletRequest.get();
  }

  /**
   * Save the current servlet response in a thread local variable
   */
  public void setCurrentServletResponse(HttpServletResponse response) {
    currentServletResponse.set(response);
  }

  public void clearCurrentServletResponse() {
    if (currentServletResponse == null) {
      return;
    }
    currentServletResponse.remove();
  }

  /**
   * Retrieve the current servlet response. Can be null if no response was set
   * for this thread.
   */
  public HttpServletResponse getCurrentServletResponse() {
    return currentServletResponse.get();
  }

  /**
   * Useful method to retrieve an attribute from the current request
   */
  public Object getCurrentRequestAttribute(String name) {
    ServletRequest req = getCurrentServletRequest();
    // Without a request bound to this thread, reads return null and writes are silently ignored.
    if (req == null) {
      return null;
    }
    return req.getAttribute(name);
  }

  /**
   * Useful method to store an attribute in the current request
   */
  public void setCurrentRequestAttribute(String name, Object val) {
    ServletRequest req = getCurrentServletRequest();
    if (req == null) {
      return;
    }
    req.setAttribute(name, val);
  }

  public JcmsContext getCurrentJcmsContext() {
    return (JcmsContext) getCurrentRequestAttribute("jcmsContext");
  }

  /**
   * @return Current UserLang, or else the default channel language
   */
  public String getCurrentUserLang() {
    ServletRequest req = getCurrentServletRequest();
    if (req == null) {
      return getLanguage();
    }
    // Falls back to the channel language when the request has no "userLang" attribute.
    return Util.getString(req.getAttribute("userLang"), getLanguage());
  }

  /**
   * @return Current UserLocale, or else the default channel locale
   */
  public Locale getCurrentUserLocale() {
    ServletRequest req = getCurrentServletRequest();
    if (req == null) {
      return getLocale();
    }
    Locale locale = (Locale) req.getAttribute("userLocale");
    return (locale != null ? locale : getLocale());
  }

  public ZoneId getCurrentUserZoneId() {
    ServletRequest req = getCurrentServletRequest();
    if (req == null) {
      return getZoneId();
    }
    ZoneId zoneId = (ZoneId) req.getAttribute("userZoneId");
    return (zoneId != null ? zoneId : getZoneId());
  }

  public Member getCurrentLoggedMember() {
    return (Member) getCurrentRequestAttribute("loggedMember");
  }

  public Member getCurrentDelegateMember() {
    HttpServletRequest req = getCurrentServletRequest();
    if (req == null) {
      return null;
    }
    List suHistory = DelegationAuthenticationHandler.getSuHistory(req);
    // Null when there is no current request or the delegation history is empty; otherwise the
    // first history entry.
    return Util.notEmpty(suHistory) ? (Member) suHistory.get(0) : null;
  }

  public boolean isFailSafeMode() {
    return failSafeMode;
  }

  private void initChannelListenerFromProperties() {
    // add listener
    getSubProperties(CHANNEL_LISTENER_PREFIX_PROP).forEach(
        (key, object) -> {
          if (object instanceof JProperties) {
            // We have a valid entry iff the property end with
            // "class"
            JProperties channelListenerProperties = (JProperties) object;
            for (Map.Entry<?, ?> p : channelListenerProperties
                .entrySet()) {
              // Only entries whose key ends with "class" name a listener; other entries under the
              // same key are ignored.
              if (!((String) p.getKey()).endsWith("class")) {
                continue;
              }
              String listenerClass = (String) p.getValue();

              // No class defined
              if (Util.isEmpty(listenerClass)) {
                logger.warn("Can not instantiate the listener '" + key
                    + "' from an empty class.");
                // Returning here ends only this lambda call for the current sub-property key, so
                // the remaining "class" entries under that same key are skipped, while later keys
                // are still processed.
                return;
              }

              ChannelListener listener;
              try {
                // The listener class needs a no-argument constructor. Reflection failures are
                // logged and that listener is skipped without stopping the others.
                listener = (ChannelListener) Class.forName(listenerClass)
                    .getDeclaredConstructor().newInstance();

                if (logger.isDebugEnabled()) {
                  logger.debug(MessageFormat.format("Add listener {0} -> {1}",
                      key, listenerClass));
                }
                addChannelListener(listener);
              } catch (InstantiationException | IllegalAccessException
                  | ClassNotFoundException | IllegalArgumentException
                  | InvocationTargetException | NoSuchMethodException
                  | SecurityException e) {
                logger.warn("Can not instantiate : " + listenerClass, e);
              }
            }
          }
        });
  }

  private void initCollaborativeSpace() {
    // Both flags are reset to false on every initialization.
    collaborativeSpacePluginActiveSet = false;
    collaborativeSpaceGuestEnabledSet = false;

    // The guest group is looked up only when authentication is required; otherwise it is cleared.
    if (isAuthenticationRequired()) {
      guestGroup = getGroup(
          "$id.jcmsplugin.collaborativespace.guestaccounts.group");
    } else {
      guestGroup = null;
    }

    csTypologyRootCat = getCategory(
        "$id.jcmsplugin.collaborativespace.typology-root");
  }

  public Category getCsTypologyRootCat() {
    return csTypologyRootCat;
  }

}
