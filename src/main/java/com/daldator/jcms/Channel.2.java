package com.daldator.jcms;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertListener;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.metric.AccessReportMetric;
import com.daldator.jcms.analytics.metric.AccountReportMetric;
import com.daldator.jcms.analytics.metric.AdminReportMetric;
import com.daldator.jcms.analytics.metric.SearchReportMetric;
import com.daldator.jcms.analytics.metric.TechnicalReportMetric;
import com.daldator.jcms.analytics.metric.WriteReportMetric;
import com.daldator.jcms.application.DefaultApplicationChannelListener;
import com.daldator.jcms.application.DefaultApplicationRightPolicyFilter;
import com.daldator.jcms.application.WorkspaceApplicationShortcutPolicyFilter;
import com.daldator.jcms.archive.ArchivedPublication;
import com.daldator.jcms.authentication.cookie.AuthenticationCookie;
import com.daldator.jcms.authentication.cookie.AuthenticationCookieMemberListener;
import com.daldator.jcms.authentication.cookie.AuthenticationCookiePurgeAlarmListener;
import com.daldator.jcms.authentication.events.AuthenticationEventManager;
import com.daldator.jcms.authentication.events.LoginEvent;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.connection.ConnectionEvent;
import com.daldator.jcms.db.CacheDBListener;
import com.daldator.jcms.db.DBEventLog;
import com.daldator.jcms.db.DerbyManager;
import com.daldator.jcms.db.HibernateManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.SchemaUpdater;
import com.daldator.jcms.db.SchemaVersion;
import com.daldator.jcms.db.Transaction;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.dbmember.WorkspaceDBMemberListener;
import com.daldator.jcms.extradbdata.ExtraDBData;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessingInfo;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessingLog;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessorManager;
import com.daldator.jcms.jportal.JPortalStructure;
import com.daldator.jcms.jportal.JPortalStructureDataController;
import com.daldator.jcms.l10n.DataLocalizationManager;
import com.daldator.jcms.ldap.LdapManager;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.mail.MailMessageDataController;
import com.daldator.jcms.mashup.ExportManager;
import com.daldator.jcms.mashup.ImportManager;
import com.daldator.jcms.media.MediaProgression;
import com.daldator.jcms.media.MediaProgressionDataController;
import com.daldator.jcms.media.MediaQueryFilter;
import com.daldator.jcms.member.MemberDeleteRequest;
import com.daldator.jcms.member.MemberSecurityEnforcer;
import com.daldator.jcms.memberpreference.MemberPreference;
import com.daldator.jcms.memberpreference.MemberPreferenceManager;
import com.daldator.jcms.mention.MentionController;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.portlet.PortletJspDataController;
import com.daldator.jcms.portlet.PortletQueryForeachDataController;
import com.daldator.jcms.property.PropertyManager;
import com.daldator.jcms.publicationfollower.PublicationFollower;
import com.daldator.jcms.publicationfollower.PublicationFollowerManager;
import com.daldator.jcms.publiclink.PublicDownload;
import com.daldator.jcms.publiclink.PublicLink;
import com.daldator.jcms.push.PushNotificationManager;
import com.daldator.jcms.quota.QuotaDataController;
import com.daldator.jcms.recenthistory.RecentHistoryDataController;
import com.daldator.jcms.recommendation.Recommendation;
import com.daldator.jcms.recommendation.RecommendationController;
import com.daldator.jcms.replicamessage.ReplicaMessage;
import com.daldator.jcms.replicamessage.ReplicaMessageManager;
import com.daldator.jcms.rest.RestManager;
import com.daldator.jcms.rss.RssTracker;
import com.daldator.jcms.search.CategorySearchEngineListener;
import com.daldator.jcms.search.PublicationSearchEngineListener;
import com.daldator.jcms.security.ParentReadRightPolicyFilter;
import com.daldator.jcms.security.SecurityAlertMemberDataController;
import com.daldator.jcms.shortcut.ShortcutManager;
import com.daldator.jcms.shortcut.ShortcutPolicyManager;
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
import com.daldator.jcms.workspace.WSTypeEntryListener;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceManager;
import com.daldator.jcms.wysiwyg.WysiwygManager;
import com.daldator.jstore.LogException;
import com.daldator.jstore.Store;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import generated.FaqEntry;
import generated.GlossaryEntry;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.TreeSet;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.servlet.ServletContext;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.TransactionException;

public class Channel implements JcmsConstants, JPropertiesListener {

  private static final Logger        logger                  = Logger.getLogger(Channel.class);

  // ----------------------------------------------------------
  // Indicates if the channel is fully initialized.
  // ----------------------------------------------------------
  protected boolean          isAvailable             = false;

  // ----------------------------------------------------------
  // References to the ServletContext, and the store
  // ----------------------------------------------------------
  protected ServletContext   context;

  protected Store            store;

  // ----------------------------------------------------------
  // Type processor, provides the hbm list of the types
  // ----------------------------------------------------------
  protected TypeProcessor    typeProcessor;

  // ----------------------------------------------------------
  // The set of ChannelListeners to be notified of
  // application stages.
  // ----------------------------------------------------------
  protected TreeSet<ChannelListener> channelListenerSet    = new TreeSet<>();

  // ---------------------------------------------------------
  // Singleton
  // ---------------------------------------------------------
  protected static Channel   channel                 = null;

  // ---------------------------------------------------------
  // Hibernate manager
  // ---------------------------------------------------------
  private HibernateManager   hibernateMgr;

  private boolean            failSafeMode            = false;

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

}
