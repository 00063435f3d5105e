package com.daldator.jcms;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.ajax.AjaxManager;
import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.jcms.authentication.cookie.AuthenticationCookieMemberListener;
import com.daldator.jcms.db.HibernateManager;
import com.daldator.jcms.jportal.JPortalListener;
import com.daldator.jcms.media.MediaTracksSearchEnginePolicyFilter;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.policy.ConditionTemplatePolicyFilter;
import com.daldator.jcms.policy.WizardPolicyFilter;
import com.daldator.jcms.property.PropertyManager;
import com.daldator.jcms.quota.QuotaManager;
import com.daldator.jcms.search.LuceneMemberSearchEngine;
import com.daldator.jcms.search.LuceneSearchEnginePolicyManager;
import com.daldator.jcms.service.ServiceManager;
import com.daldator.jcms.thumbnail.ThumbnailPolicyManager;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.WizardPolicyManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceListener;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.jstore.Store;
import com.daldator.jstore.StoreUtil;
import com.daldator.jstore.jsync.JSyncPreviousReplicaManager;
import com.daldator.jstore.jsync.JSyncReplica;
import com.daldator.util.Browser;
import com.daldator.util.DBUtil;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;
import generated.JPortal;

import java.beans.Introspector;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;

/**
 * The Channel is the access point for 
 * - The default Admin user
 * - The default Group
 * - Locales
 * - To the store
 * 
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

  protected ServletContext context;
  protected String storeFilePath;
  protected ClassLoader classLoader;
  protected JcmsInfo jcmsInfo;

  protected String name;
  protected AppServerInfo appServerInfo;
  protected boolean isAvailable = false;
  protected String urid; // Store urid
  protected String url; // Channel url
  protected String securedUrl;
  protected String uri;
  protected Store store;

  protected String language;
  protected String defaultLanguage;
  protected String country;
  protected Locale locale;
  protected ZoneId zoneId;
  protected Boolean isTimeZoneEnabled = null;
  protected SimpleDateFormat dateTimeFormat;
  protected SimpleDateFormat dateFormat;

  //
  // Default Group & Member
  //

  protected Group defaultGroup;
  protected Group organizationRootGroup;
  protected Boolean isFlowChartBackwardCompatibilityEnabled;
  protected Member defaultAdmin;
  protected Workspace defaultWorkspace;
  protected String defaultEmail;
  /**
   * Stays -1 until the constructor computes it.
   */
  protected int realPathLength = -1;
  protected File webappDir;

  //
  // Property Management
  // 
  protected PropertyManager propMgr;
  
  //
  // Alarm Management
  //
  protected Map<String, AlarmManager> alarmManagerMap;
  protected CacheManager cacheManager;
  
  //
  // Type procesor
  //
  protected TypeProcessor typeProcessor;

  //
  // Security
  //
  protected Pattern adminIpPattern;
  protected boolean adminIpNoPattern = false;
  protected Pattern workspacesIpPattern;
  protected boolean workspacesIpNoPattern = false;

  /**
   * The *Computed flags record whether the value beside them is already known.
   */
  protected boolean isDataWriteEnabled = false;
  protected boolean isDataWriteEnabledComputed = false;
  
  protected boolean isAttachWSEnabled = false;
  protected boolean isAttachWSEnabledComputed = false;

  protected boolean isWebdavEnable = false;
  protected boolean isWebdavEnableComputed = false;
  
  protected boolean isGzipCompressionEnabled = false;
  
  protected boolean isDeployManagerEnabled = false;
  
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

  protected Map<String, String> httpHeaderMap;
  protected Set<String> httpHeaderExcludedSet;
  protected Map<String, String> globalHttpHeaderMap;
  protected Set<String> globalHttpHeaderExcludedSet;

  // Reverse proxy handling
  protected boolean isReverseProxyEnabled = false;
  
  protected HashMap<String, String> ipToReverseProxyConfNameMap = new HashMap<String, String>();
  protected HashMap<String, String> reverseProxyContextPath = new HashMap<String, String>();
  protected HashMap<String, String> reverseProxyBaseURL = new HashMap<String, String>();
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
  protected LimitController limitController;

  //
  // Replication
  //  
  protected JSyncReplica jsyncReplica;
  protected boolean jsyncEnabled;
  protected String jsyncReplicaUrl;
  protected String jsyncLeaderUrl;
  protected boolean jsyncHasLeader;
  protected String jsyncUpdateMode;
  protected long jsyncStabDelay;
  protected boolean jsyncAutoUpdate;
  protected boolean jsyncSyncFiles;
  protected long jsyncDownloadInterval;
  protected Pattern jsyncIpPattern;
  protected JSyncPreviousReplicaManager jsyncPreviousReplicaManager;
  protected boolean jsyncSuggestJoin;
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
  protected PublicationListener pubListener;
  /**
   * Ordered and deduplicated by ChannelListener's compareTo. Listeners that compare equal collapse
   * into one entry.
   */
  protected TreeSet<ChannelListener> channelListenerSet = new TreeSet<>();

  private HibernateManager hibernateMgr;

  private boolean failSafeMode = false; // Fail-safe mode is disabled by default

  //
  // Store data & associated categories
  //
  protected Map<Class<? extends Data>, Set<Data>> class2dataSet = new HashMap<Class<? extends Data>, Set<Data>>();

  protected Category rootCategory;
  protected Category tagRoot;
  protected Set<Category> rootCategoryAsSet;
  protected Set<Category> searchRootSet;
  protected Set<Category> refineRootSet;
  protected Set<Category> advRefineRootSet;
  
  protected ArrayList<Class<? extends Publication>> coreTypeList;

  protected Map<String, List<Class<? extends Publication>>> publicationTypeMap;
  
  protected String[] defaultQueryTypes;
  protected String[] defaultQueryTypesOff;

  protected CategoryRight rootCategoryRight;
  protected CategoryRight noCategoryRight;

  /**
   * Wrapped so that single calls on the set are synchronized. Iterating over it still needs the
   * caller to lock the set.
   */
  protected Set<Publication> pubWithoutCategories = Collections.synchronizedSet(new HashSet<Publication>());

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


}
