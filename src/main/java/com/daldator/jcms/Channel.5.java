package com.daldator.jcms;
import com.daldator.io.IOUtil;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.security.BCryptUtil;
import com.daldator.jcms.widget.WidgetUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.LogException;
import com.daldator.jstore.Storable;
import com.daldator.jstore.Store;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.mail.internet.InternetAddress;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class Channel implements JcmsConstants, JPropertiesListener {

  private static final Logger     logger  = Logger.getLogger( Channel.class);

  protected ServletContext context;
  protected Store store;
  protected Group defaultGroup;
  protected Group organizationRootGroup;

  protected Boolean isFlowChartBackwardCompatibilityEnabled;

  // access points
  protected Member defaultAdmin;
  protected Workspace defaultWorkspace;
  protected String defaultEmail;
  protected File webappDir;
  protected Pattern adminIpPattern;
  protected boolean adminIpNoPattern = false;
  protected Pattern workspacesIpPattern;
  protected boolean workspacesIpNoPattern = false;

  // categories roots
  protected Category rootCategory;
  protected Category tagRoot;
  protected Set<Category> rootCategoryAsSet;
  protected Set<Category> searchRootSet;
  protected Set<Category> refineRootSet;
  protected Set<Category> advRefineRootSet;

  // default query types
  protected String[] defaultQueryTypes;
  protected String[] defaultQueryTypesOff;

  /** The virtual ID Map (<String <code>dataID</code>s, <code>Set</code> of <String <code>virtualID</code>s>)*/
  protected HashMap<String, Set<String>> virtualIDMap = new HashMap<>();

  protected static Channel channel = null;

  /**
   * Read once at class load. It defaults to true, and any value other than "true"
   * (case-insensitive) switches to the app server's getRealPath.
   */
  private static final boolean USE_CUSTOM_REALPATH = Boolean.valueOf(System.getProperty("com.daldator.jcms.Channel.USE_CUSTOM_REALPATH", "true"));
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
  }
  
  /**
   * Created once per Channel instance at construction, under the system temp directory with the
   * prefix "daldator-".
   */
  final File channelTempDir = Files.createTempDirectory("daldator-").toFile(); // NOSONAR
  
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

  // Guest account managment
  private boolean collaborativeSpacePluginActive;
  private boolean collaborativeSpacePluginActiveSet;
  private boolean collaborativeSpaceGuestEnabled;
  private boolean collaborativeSpaceGuestEnabledSet;
  private Group guestGroup;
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
}
