package com.daldator.jcms;
import com.daldator.io.Signature;
import com.daldator.jcms.alert.AlertManager;
import com.daldator.jcms.archive.ArchiveManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.ldap.LdapManager;
import com.daldator.jcms.mashup.ExportManager;
import com.daldator.jcms.mashup.ImportManager;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.property.PropertyManager;
import com.daldator.jcms.rest.RestManager;
import com.daldator.jcms.webdav.cat.CatWebdavContext;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceManager;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.jdring.PastDateException;
import com.daldator.jstore.Store;
import com.daldator.jstore.StoreUtil;
import com.daldator.jstore.jsync.JSyncPreviousReplicaManager;
import com.daldator.jstore.jsync.JSyncReplica;
import com.daldator.jstore.jsync.JSyncUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;
import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;

/**
 * Keeps track of the global information about the current channel: name, url, store, languages,
 * reverse and forward proxy settings, limit controller, JSync replication, etc.
 */
public class Channel implements JcmsConstants, JPropertiesListener {

  /** Logger */
  private static final Logger            logger           = Logger.getLogger(Channel.class);

  /** Perl5 pattern compiler */
  private static PatternCompiler         perl5Compiler    = new Perl5Compiler();

  // ~~~~~~~~~~~~~~~~~~~~~~~~ Instance Variables ~~~~~~~~~~~~~~~~~~~~~~~~

  /** The Servlet context. */
  protected ServletContext               context;

  /** The channel name. */
  protected String                       name;

  /** The application server info. */
  protected AppServerInfo                appServerInfo;

  /** The channel urid. */
  protected String                       urid;

  /** The client side channel url. */
  protected String                       url;

  /** The client side channel secured url. */
  protected String                       securedUrl;

  /** The Store or database */
  protected Store                        store;

  /** The default language. */
  protected String                       language;

  /** The default language in properties. */
  protected String                       defaultLanguage;

  /** The default locale. */
  protected Locale                       locale;

  /** The zone id of the timezone to be used. */
  protected ZoneId                       zoneId;

  /** Caching flag for the property 'is timezone enabled' */
  protected Boolean                      isTimeZoneEnabled      = null;

  /** The date-time format */
  protected SimpleDateFormat             dateTimeFormat;

  /** The default date format */
  protected SimpleDateFormat             dateFormat;

  /** The default visitor Group */
  protected Group                        defaultGroup;

  /** The organization root group */
  protected Group                        organizationRootGroup;

  /** The default backward compatibility mode for FlowChart. */
  protected Boolean                      isFlowChartBackwardCompatibilityEnabled;

  /** The default admin */
  protected Member                       defaultAdmin;

  /** The default workspace */
  protected Workspace                    defaultWorkspace;

  /** The default send-to email */
  protected String                       defaultEmail;

  /** The property manager. */
  protected PropertyManager              propMgr;

  /** The admin IP address pattern. */
  protected Pattern                      adminIpPattern;

  /** There is no admin.authorized.ip */
  protected boolean                      adminIpNoPattern       = false;

  /** The workspace IP address pattern. */
  protected Pattern                      workspacesIpPattern;

  /** There is no workspace.authorized.ip */
  protected boolean                      workspacesIpNoPattern  = false;

  /** To know is the data are writable or not */
  protected boolean                      isDataWriteEnabledComputed = false;

  /** To know is the attachment folder is in writable mode or not */
  protected boolean                      isAttachWSEnabledComputed = false;

  /** To know if the webdav is in writable mode or not */
  protected boolean                      isWebdavEnableComputed = false;

  /** To know if deploy manager is enabled or not */
  protected boolean                      isDeployManagerEnabled = false;

  /** The detected Webdav encoding. */
  protected String                       webdavEncoding         = null;

  /** The current special HTTP Header (secured) */
  protected Map<String, String>          httpHeaderMap;

  /** The current special HTTP Header (excluded) */
  protected Set<String>                  httpHeaderExcludedSet;

  /** The current special HTTP Header for every uri */
  protected Map<String, String>          globalHttpHeaderMap;

  /** The excluded HTTP Header for every uri */
  protected Set<String>                  globalHttpHeaderExcludedSet;

  /** Is the reverse proxy support enabled */
  protected boolean                      isReverseProxyEnabled            = false;

  /** for reverse proxy: ip to conf name */
  protected HashMap<String, String>      ipToReverseProxyConfNameMap      = new HashMap<>();

  /** for reverse proxy: conf to context path */
  protected HashMap<String, String>      reverseProxyContextPath          = new HashMap<>();

  /** for reverse proxy: conf to base url */
  protected HashMap<String, String>      reverseProxyBaseURL              = new HashMap<>();

  /** for reverse proxy: conf to base url (forcing https) */
  protected HashMap<String, String>      reverseProxySSLBaseURL           = new HashMap<>();

  /** The LimitController object */
  protected LimitController              limitController;

  /** The JSync replica */
  protected JSyncReplica                 jsyncReplica;

  /** If jsync is enabled */
  protected boolean                      jsyncEnabled;

  /** The Jsync replica url */
  protected String                       jsyncReplicaUrl;

  /** The jsync leader url */
  protected String                       jsyncLeaderUrl;

  /** True if a leader url is configured */
  protected boolean                      jsyncHasLeader;

  /** The jsync update mode */
  protected String                       jsyncUpdateMode;

  /** The delay between two stabilizations */
  protected long                         jsyncStabDelay;

  /** update mode equals auto? */
  protected boolean                      jsyncAutoUpdate;

  /** jsync sync-files enabled */
  protected boolean                      jsyncSyncFiles;

  /** The interval between two download */
  protected long                         jsyncDownloadInterval;

  /** The Jsync pattern */
  protected Pattern                      jsyncIpPattern;

  /** The Previous Replica Manager */
  protected JSyncPreviousReplicaManager  jsyncPreviousReplicaManager;

  /** Is this replica trying to join when instanciated */
  protected boolean                      jsyncSuggestJoin;

  /** String of previous replica separates by comma */
  protected String                       jsyncExplicitReplicaList;

  /**
   * Set to true when a replica with a leader URL and JSync enabled has no shared secret. While
   * true, initAlertManager skips its work.
   */
  private boolean                        failSafeMode           = false;

  /** The tag cloud root */
  protected Category                     tagRoot;

  /** The default query-form types */
  protected String[]                     defaultQueryTypes;

  /** The default query-form types-off */
  protected String[]                     defaultQueryTypesOff;

  /**
   * initSignature and initJSync read properties through this static field, so it must already be
   * assigned when they run.
   */
  protected static Channel               channel                = null;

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
    if (!store.verifyLastStampIndex() && !store.verifyStampLineMap()) {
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

} // /~ End Class Channel
