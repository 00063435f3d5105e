package com.daldator.jcms;
import com.daldator.io.IOUtil;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.agent.WriteReportAgent;
import com.daldator.jcms.archive.ArchiveManager;
import com.daldator.jcms.archive.ArchivedPublication;
import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.jcms.ldap.LdapManager;
import com.daldator.jcms.mail.MailManager;
import com.daldator.jcms.monitoring.MonitoringManager;
import com.daldator.jdring.AlarmManager;
import com.daldator.ldap.LDAPConfiguration;
import com.daldator.util.HtmlUtil;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.MailUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;
import com.daldator.util.mail.EmailValidator;
import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.oro.text.regex.Pattern;

public class Channel implements JcmsConstants, JPropertiesListener {

  /*
   * Variables.
   */

  private static final Logger logger = Logger.getLogger(Channel.class);

  protected ServletContext context;    // The servlet context
  /**
   * This stays -1 until set, and getCleanFilename depends on it.
   */
  protected int realPathLength = -1;   // Length of the real path prefix
  protected File webappDir;            // File for jcms root directory

  /*
   * Daldator DAEMON.
   */

  // Alarm for scheduling
  protected Map<String, AlarmManager> alarmManagerMap;

  // Cache Manager
  protected CacheManager cacheManager;

  // TypeProcessor management.
  protected TypeProcessor typeProcessor;

  // Compression
  protected boolean isGzipCompressionEnabled = false;

  // Authentication
  protected AuthenticationManager authMgr;

  // Notification
  protected NotificationManager notificationManager = null;
  protected boolean isNotificationEnabled = true;

  // Mail
  protected boolean isIncomingMailEnabled = false;

  // SSL
  protected static boolean isSSLenabled;
  protected static int SSLport;

  // JSync
  protected String jsyncLeaderUrl;
  protected long jsyncStabDelay;
  protected boolean jsyncAutoUpdate;
  protected Pattern jsyncIpPattern;

  // Link and file index
  protected LinkIndexManager lim;
  protected FileIndexManager fim;

  // Failsafe mode
  private boolean failSafeMode = false;

  // Advanced I18N
  protected boolean isUsingAdvancedI18N = true;
  protected HashSet<String> rightToLeftLanguageSet = new HashSet<>(Arrays.asList(Util.split("ar,he", ",")));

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

  /**********************************************************************
   * Instance management
   */

  /** The singleton instance of the channel */
  protected static Channel channel = null;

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
    if (filename.startsWith("upload/favicons") || filename.startsWith("upload/thumbnails")) {
      return 0; // public
    }

    String baseFilename = getCleanFilename(filename);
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

}
