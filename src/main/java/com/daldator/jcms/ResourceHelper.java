/*
 * Resolves JSP, icon and header resources from Channel properties and decides which request paths
 * may be served, count as public, or run outside a transaction. Most getters are static one-line
 * lookups with an empty-string default, while the path checks and the JSP override map work from
 * static caches built from property prefixes. One lazily created instance registers itself as a
 * Channel properties listener, and each property change clears the lazily rebuilt caches and
 * rebuilds the override map at once. The instance also holds the HTTP header, CSS, JS and LESS
 * maps and drives LESS compilation, which can start a daemon thread that watches the LESS sources.
 */
package com.daldator.jcms;

import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.lessCompiler.LessCompilerResult;
import com.daldator.jcms.lessCompiler.LessCssCompiler;
import com.daldator.jcms.lessCompiler.LessFileWatcher;
import com.daldator.jcms.lessCompiler.LoggingMessage;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * This helper class provides methods to ease access to resources defined in Jcms.prop with prefix jcms.resource. Makes
 * code (this is the intention) and jsp easier to read and maintain. Moreover, gives the ability to skin a subset of
 * JSPs (API, etc.)
 */
public class ResourceHelper implements JPropertiesListener {

  public static final String REVISION = "$Revision: 135899 $";

  // List of resource (properties with the prefix 'jcms.resource.')
  public static final String LOGIN_PROP = "jcms.resource.login";

  public static final String FORBIDDEN_PROP = "jcms.resource.forbidden";

  public static final String MAIL_PASSWORD_PROP = "jcms.resource.mail-password";

  public static final String PRIVATE_LOGIN_PROP = "jcms.resource.private-login";

  public static final String PRIVATE_MAIL_PASSWORD_PROP = "jcms.resource.private-mail-password";

  public static final String LOGOUT_PROP = "jcms.resource.logout";

  public static final String WORKSPACE_WIZARD_PROP = "jcms.resource.workspace-wizard";

  public static final String WORKSPACES_LIST_PROP = "jcms.resource.workspaces-list";

  public static final String DEFAULT_SKIN_PROP = "jcms.resource.default-skin";

  public static final String DEFAULT_TEMPLATE_PROP = "jcms.resource.default-template";

  public static final String TOPBAR = "jcms.resource.topbar";

  public static final String SITE_TOPBAR = "jcms.resource.topbar.site";

  public static final String WORK_TOPBAR = "jcms.resource.topbar.work";

  public static final String ADMIN_TOPBAR = "jcms.resource.topbar.admin";

  public static final String PUBLICATION_ACTION = "jcms.resource.publication.action";

  public static final String SIDEBAR = "jcms.resource.sidebar";

  public static final String SIGNUP_PROP = "jcms.resource.signup";

  public static final String SIGNUPV_PROP = "jcms.resource.signupv";

  public static final String SEARCH_PROP = "jcms.resource.search";

  public static final String SEARCHWORK_PROP = "jcms.resource.search-work";

  public static final String REFINE_PROP = "jcms.resource.refine";

  public static final String QUERY_PROP = "jcms.resource.query";

  public static final String QUERYXML_PROP = "jcms.resource.query-xml";

  public static final String QUERYCSV_PROP = "jcms.resource.query-csv";

  public static final String QUERYWORK_PROP = "jcms.resource.query-work";

  public static final String MEMBER_DISPLAY_PROP = "jcms.resource.member-display";

  public static final String MEMBER_PROFILE_PROP = "jcms.resource.member-profile";

  public static final String MEMBER_PROFILE_EDITOR_PROP = "jcms.resource.member-profile-editor";

  public static final String ICON_MEMBER_ADMIN = "icon.mbr-admin";

  public static final String ICON_MEMBER_WSADMIN = "icon.mbr-wsadmin";

  public static final String ICON_MEMBER_WRITER = "icon.mbr-writer";

  public static final String ICON_MEMBER_DEFAULT = "icon.mbr-default";

  public static final String ICON_MEMBER_LDAP_ADMIN = "icon.mbr-ldap-admin";

  public static final String ICON_MEMBER_LDAP_WSADMIN = "icon.mbr-ldap-wsadmin";

  public static final String ICON_MEMBER_LDAP_WRITER = "icon.mbr-ldap-writer";

  public static final String ICON_MEMBER_LDAP_DEFAULT = "icon.mbr-ldap-default";

  public static final String ICON_LOGIN = "icon.login";

  public static final String ICON_LOGOUT = "icon.logout";

  public static final String ICON_LOGBACK = "icon.logback";

  public static final String ICON_DBMEMBER_DEFAULT = "icon.dbmbr-default";

  public static final String ICON_DBMEMBER_LDAP_DEFAULT = "icon.dbmbr-ldap-default";

  public static final String ICON_MEMBER_CONTACT = "icon.mbr-contact";

  public static final String ICON_GROUP_DEFAULT = "icon.grp-default";

  public static final String ICON_GROUP_PARENT = "icon.grp-parent";

  public static final String ICON_GROUP_LDAP_DEFAULT = "icon.grp-ldap-default";

  public static final String ICON_GROUP_LDAP_PARENT = "icon.grp-ldap-parent";

  public static final String NOTIFICATION_EMAIL_HTML_JSP = "notification.email.html";

  public static final String ICON_TOOLTIP = "icon.tooltip";

  public static final String MEMBER_PHOTO = "jcms.resource.member-photo";

  public static final String CHANNEL_PUBLIC_PATH_PREFIX = "channel.public-path.";

  public static final String FIREBASE_ACCOUNT_PATH = "jcms.resource.firebase-account";

  public static final String FIREBASE_WEB_ACCOUNT_PATH = "jcms.resource.firebase-web-account";

  public static final String CHANNEL_NON_TRANSACTIONAL_PATH_PREFIX = "channel.non-transactional-path.";

  // Methods to override a jsp by another one
  public static final String JSP_OVERRIDE_PREFIX = "jsp.override.";

  public static final String JSP_OVERRIDE_CANCELLED = "jsp.override.cancelled";

  /**
   * Captured once at class initialization; the plain getters read it on every call, while the
   * cached maps reflect it only until propertiesChange clears them.
   */
  private static Channel channel = Channel.getChannel();

  public static final String PREVENT_ACCESS_TO_OVERRIDEN_JSP = "jcms.resource.prevent-access-to-overriden-jsp";

  /**
   * Maps each resource path declared in jcms.prop, normalized to start with "/", back to its
   * jcms.resource key; built by the first canBeAccessed call that reaches it. When two keys
   * declare the same path, the entry put last wins.
   */
  private static HashMap<String, String> resourcePathToResourceKeyMap = null;

  /**
   * Determines whether the <code>path</code> jsp can be accessed.<br>
   * We check if the jsp has not been overridden. If it has been overridden, we check if the overriding jsp is the same
   * as the <code>path</code> jsp (indeed, we are able to override a jsp with by itself and then we can access it).<br>
   * In other words, <code>path</code> can be accessed if it has not been overridden or if it overrides itself.<br>
   * <br>
   * <strong>Important:</strong><br>
   * If the jsp <code>path</code> B is declared in jcms.prop by a resource property <i>K</i> (prefix
   * <code>jcms.resource.</code>) and the Channel now maps <i>K</i> to another jsp A, the default behavior will be to
   * forbid the access to the jsp B UNLESS the property <code><i>K</i>.authorize-original-jsp-access</code> is set to
   * <code>true</code>.
   */
  public static boolean canBeAccessed(String path, JcmsJspContext jcmsContext) {
    if (path == null) {
      // Always allow access to the JSP by default
      return true;
    }

    // Is overriding detection deactivated?
    if (!channel.getBooleanProperty(PREVENT_ACCESS_TO_OVERRIDEN_JSP, true)) {
      return true;
    }

    // Normalizes to a leading slash so "jcms/login.jsp" and "/jcms/login.jsp" hit the same map
    // entry; the map keys and the override value below are normalized the same way.
    String sanitizedPath = path.startsWith("/") ? path : "/" + path;

    // The map comes from the jcms.prop file rather than from the Channel, so it records the
    // declared paths, while the lookup at the end reads the current Channel value for the same
    // key; a difference between the two is what marks an override.
    if (resourcePathToResourceKeyMap == null) {
      HashMap<String, String> resources = new HashMap<>();

      try {
        // Read the resource properties directly from the jcms.prop file
        JProperties properties = new JProperties();
        properties.load(new File(channel.getDaldatorPath("jcms.prop")));
        for (Map.Entry<String, String> resourceEntry : properties.getProperties("jcms.resource.")
            .entrySet()) {
          String resourceKey = resourceEntry.getKey();
          String resourcePath = resourceEntry.getValue();
          resources.put(resourcePath.startsWith("/") ? resourcePath : "/" + resourcePath, resourceKey);
        }
      } catch (IOException ex) {
        logger.error("Could not read jcms.prop to check access to overridden JSPs", ex);
        // While overriding detection is on, an unreadable jcms.prop makes the check deny every
        // non-null path, not only resource JSPs.
        return false;
      }
      // A failed read is logged and leaves the field unset, so a later call reads the file again.
      // Nothing in this class resets the field, so it is built once and later property
      // changes never reach it.
      resourcePathToResourceKeyMap = resources;
    }

    // A path that no resource key declares cannot have been overridden, so it is allowed.
    String resourceKey = resourcePathToResourceKeyMap.get(sanitizedPath);
    if (resourceKey == null) {
      return true;
    }

    // Defaults to the path itself, so a key missing from the Channel counts as not overridden.
    // Example: jcms.prop declares jcms.resource.login=jcms/login.jsp and the Channel now maps that
    // key to custom/login.jsp; a check of "/jcms/login.jsp" finds the key, gets
    // "/custom/login.jsp", sees a difference and falls through to
    // jcms.resource.login.authorize-original-jsp-access, false by default.
    String jspOverride = channel.getProperty(resourceKey, sanitizedPath);
    jspOverride = jspOverride.startsWith("/") ? jspOverride : "/" + jspOverride;
    // If the jsp has not been overridden, then we allow its access
    if (sanitizedPath.equals(jspOverride)) {
      return true;
    }

    // If the original jsp access has to be allowed and the jsp has been overridden, then we allow its access
    return channel.getBooleanProperty(resourceKey + ".authorize-original-jsp-access", false);
  }

  /**
   * @see jcms.resource.login
   */
  public static String getLogin() {
    // Each getter below returns the current Channel value for its key, or an empty string when the
    // key is unset; none of them caches.
    return channel.getProperty(LOGIN_PROP, "");
  }

  /**
   * @see jcms.resource.forbidden
   */
  public static String getForbidden() {
    return channel.getProperty(FORBIDDEN_PROP, "");
  }

  /**
   * @see jcms.resource.mail-password
   */
  public static String getMailPassword() {
    return channel.getProperty(MAIL_PASSWORD_PROP, "");
  }

  /**
   * @see jcms.resource.private-login
   */
  public static String getPrivateLogin() {
    return channel.getProperty(PRIVATE_LOGIN_PROP, "");
  }

  /**
   * @see jcms.resource.private-mail-password
   */
  public static String getPrivateMailPassword() {
    return channel.getProperty(PRIVATE_MAIL_PASSWORD_PROP, "");
  }

  /**
   * @see jcms.resource.logout
   */
  public static String getLogout() {
    return channel.getProperty(LOGOUT_PROP, "");
  }

  /**
   * @see jcms.resource.workspace-wizard
   */
  public static String getWorkspaceWizard() {
    return channel.getProperty(WORKSPACE_WIZARD_PROP, "");
  }

  /**
   * @see jcms.resource.workspaces-list
   */
  public static String getWorkspacesList() {
    return channel.getProperty(WORKSPACES_LIST_PROP, "");
  }

  /**
   * @see jcms.resource.default-skin
   */
  public static String getDefaultSkin() {
    return channel.getProperty(DEFAULT_SKIN_PROP, "");
  }

  /**
   * @see jcms.resource.default-template
   */
  public static String getDefaultTemplate(String path) {
    // Looks up a per-path variant first: for path "foo" it reads
    // jcms.resource.default-template.foo, then jcms.resource.default-template, then "". A null
    // path skips the variant. The general value is read even when the variant exists, because it
    // is evaluated as the argument default.
    String suffix = (path != null ? "." + path : "");
    return channel.getProperty(DEFAULT_TEMPLATE_PROP + suffix, channel.getProperty(DEFAULT_TEMPLATE_PROP, ""));
  }

  /**
   * @see jcms.resource.topbar
   */
  public static String getTopbar() {
    return channel.getProperty(TOPBAR, "");
  }

  /**
   * @see jcms.resource.topbar.site
   */
  public static String getSiteTopbar() {
    return channel.getProperty(SITE_TOPBAR, "");
  }

  /**
   * @see jcms.resource.topbar.work
   */
  public static String getWorkTopbar() {
    return channel.getProperty(WORK_TOPBAR, "");
  }

  /**
   * @see jcms.resource.topbar.admin
   */
  public static String getAdminTopbar() {
    return channel.getProperty(ADMIN_TOPBAR, "");
  }

  /**
   * @see jcms.resource.publication.action
   */
  public static String getPublicationAction() {
    return channel.getProperty(PUBLICATION_ACTION, "");
  }

  /**
   * @see jcms.resource.sidebar
   */
  public static String getSidebar() {
    return channel.getProperty(SIDEBAR, "");
  }

  /**
   * @see jcms.resource.signup
   */
  public static String getSignUp() {
    return channel.getProperty(SIGNUP_PROP, "");
  }

  /**
   * @see jcms.resource.signupv
   */
  public static String getSignUpV() {
    return channel.getProperty(SIGNUPV_PROP, "");
  }

  /**
   * @see jcms.resource.search
   */
  public static String getSearch() {
    return channel.getProperty(SEARCH_PROP, "");
  }

  /**
   * @see jcms.resource.search-work
   */
  public static String getSearchWork() {
    return channel.getProperty(SEARCHWORK_PROP, "");
  }

  /**
   * @see jcms.resource.refine
   */
  public static String getRefine() {
    return channel.getProperty(REFINE_PROP, "");
  }

  /**
   * @see jcms.resource.query
   */
  public static String getQuery() {
    return channel.getProperty(QUERY_PROP, "");
  }

  /**
   * @see jcms.resource.member-display
   */
  public static String getMemberDisplay() {
    return channel.getProperty(MEMBER_DISPLAY_PROP, "");
  }

  /**
   * @see jcms.resource.member-profile
   */
  public static String getMemberProfile() {
    return channel.getProperty(MEMBER_PROFILE_PROP, "");
  }

  /**
   * @see jcms.resource.member-profile-editor
   */
  public static String getMemberProfileEditor() {
    return channel.getProperty(MEMBER_PROFILE_EDITOR_PROP, "");
  }

  /**
   * @see jcms.resource.query-xml
   */
  public static String getQueryXml() {
    return channel.getProperty(QUERYXML_PROP, "");
  }

  /**
   * @see jcms.resource.query-csv
   */
  public static String getQueryCsv() {
    return channel.getProperty(QUERYCSV_PROP, "");
  }

  /**
   * @see jcms.resource.query-work
   */
  public static String getQueryWork() {
    return channel.getProperty(QUERYWORK_PROP, "");
  }

  /**
   * @see icon.mbr-admin
   */
  public static String getMemberAdminIcon() {
    return channel.getProperty(ICON_MEMBER_ADMIN, "");
  }

  /**
   * @see icon.mbr-wsadmin
   */
  public static String getMemberWsAdminIcon() {
    return channel.getProperty(ICON_MEMBER_WSADMIN, "");
  }

  /**
   * @see icon.mbr-writer
   */
  public static String getMemberWriterIcon() {
    return channel.getProperty(ICON_MEMBER_WRITER, "");
  }

  /**
   * @see icon.mbr-default
   */
  public static String getMemberDefaultIcon() {
    return channel.getProperty(ICON_MEMBER_DEFAULT, "");
  }

  /**
   * @see icon.mbr-ldap-admin
   */
  public static String getMemberLdapAdminIcon() {
    return channel.getProperty(ICON_MEMBER_LDAP_ADMIN, "");
  }

  /**
   * @see icon.mbr-ldap-wsadmin
   */
  public static String getMemberLdapWsAdminIcon() {
    return channel.getProperty(ICON_MEMBER_LDAP_WSADMIN, "");
  }

  /**
   * @see icon.mbr-ldap-writer
   */
  public static String getMemberLdapWriterIcon() {
    return channel.getProperty(ICON_MEMBER_LDAP_WRITER, "");
  }

  /**
   * @see icon.mbr-ldap-default
   */
  public static String getMemberLdapDefaultIcon() {
    return channel.getProperty(ICON_MEMBER_LDAP_DEFAULT, "");
  }

  /**
   * @see icon.login
   */
  public static String getLoginIcon() {
    return channel.getProperty(ICON_LOGIN, "");
  }

  /**
   * @see icon.logout
   */
  public static String getLogoutIcon() {
    return channel.getProperty(ICON_LOGOUT, "");
  }

  /**
   * @see icon.logback
   */
  public static String getLogbackIcon() {
    return channel.getProperty(ICON_LOGBACK, "");
  }

  /**
   * @see icon.mbr-contact
   */
  public static String getMemberContactIcon() {
    return channel.getProperty(ICON_MEMBER_CONTACT, "");
  }

  /**
   * @see icon.dbmbr-default
   */
  public static String getDBMemberDefaultIcon() {
    return channel.getProperty(ICON_DBMEMBER_DEFAULT, "");
  }

  /**
   * @see icon.dbmbr-ldap-default
   */
  public static String getDBMemberLdapDefaultIcon() {
    return channel.getProperty(ICON_DBMEMBER_LDAP_DEFAULT, "");
  }

  /**
   * @see icon.grp-default
   */
  public static String getGroupDefaultIcon() {
    return channel.getProperty(ICON_GROUP_DEFAULT, "");
  }

  /**
   * @see icon.grp-parent
   */
  public static String getGroupParentIcon() {
    return channel.getProperty(ICON_GROUP_PARENT, "");
  }

  /**
   * @see icon.grp-ldap-default
   */
  public static String getGroupLdapDefaultIcon() {
    return channel.getProperty(ICON_GROUP_LDAP_DEFAULT, "");
  }

  /**
   * @see icon.grp-ldap-parent
   */
  public static String getGroupLdapParentIcon() {
    return channel.getProperty(ICON_GROUP_LDAP_PARENT, "");
  }

  /**
   * @see notification.email.html
   */
  public static String getNotificationEmailHtml() {
    return channel.getProperty(NOTIFICATION_EMAIL_HTML_JSP, "");
  }

  /**
   * @see icon.tooltip
   */
  public static String getTooltipIcon() {
    return channel.getProperty(ICON_TOOLTIP, "");
  }

  /**
   * @see jcms.resource.firebase-account
   */
  public static String getFirebaseAccount() {
    return channel.getProperty(FIREBASE_ACCOUNT_PATH, "");
  }

  /**
   * @see jcms.resource.firebase-web-account
   */
  public static String getFirebaseWebAccount() {
    return channel.getProperty(FIREBASE_WEB_ACCOUNT_PATH, "");
  }

  // Specific jsp for editing
  public static String getSpecificEdit(Class<?> cl) {
    // Publications get a path built from the class short name, so a class whose short name is
    // Article gives "types/Article/editArticle.jsp". The other branches compare with ==, so
    // subclasses of Workspace, Group, Member, Category or AccessControlList fall through to null,
    // unlike the Data overload below. cl must not be null, since isAssignableFrom throws
    // NullPointerException on it.
    if (Publication.class.isAssignableFrom(cl)) {
      String className = Util.getClassShortName(cl);
      return "types/" + className + "/edit" + className + ".jsp";
    } else if (cl == Workspace.class) {
      return "work/workspace/editWorkspace.jsp";
    } else if (cl == Group.class) {
      return "admin/editGroup.jsp";
    } else if (cl == Member.class) {
      return "admin/editMember.jsp";
    } else if (cl == Category.class) {
      return "work/editCat.jsp";
    } else if (cl == AccessControlList.class) {
      return "admin/editAcl.jsp";
    }
    return null;
  }

  /**
   * Dispatches on the runtime type with instanceof, so subclasses match and the first matching
   * branch wins; a publication supplies its own edit template path, and null or any other data
   * yields null.
   */
  public static String getSpecificEdit(Data data) {
    if (data instanceof Publication) {
      return ((Publication) data).getTemplatePath("edit", true);
    } else if (data instanceof Workspace) {
      return "work/workspace/editWorkspace.jsp";
    } else if (data instanceof Group) {
      return "admin/editGroup.jsp";
    } else if (data instanceof Member) {
      return "admin/editMember.jsp";
    } else if (data instanceof Category) {
      return "work/editCat.jsp";
    } else if (data instanceof AccessControlList) {
      return "admin/editAcl.jsp";
    }
    return null;
  }

  private static final org.apache.log4j.Logger logger = Logger.getLogger(ResourceHelper.class);

  /**
   * Fills the override map before registering as a listener, so overrides are available as soon as
   * the instance exists; later changes arrive through propertiesChange.
   */
  private ResourceHelper() {
    propertiesChange(null);
    channel.addPropertiesListener(this);
  }

  private static ResourceHelper singleton;

  /**
   * Build instance of ResourceHelper
   */
  public static ResourceHelper getInstance() {
    // The first call creates the instance, which also performs the initial property load and
    // listener registration; every later call returns that same instance.
    if (singleton == null) {
      singleton = new ResourceHelper();
    } else {
      return singleton;
    }
    return singleton;
  }

  @Override
  public void propertiesChange(JProperties props) {
    // Sets the instance header and LESS caches and the static public-path and
    // non-transactional-path caches back to null so the next getter rereads the Channel. The JSP
    // override map is rebuilt at once instead: each jsp.override.* entry with a non-empty value is
    // stored under its name minus the prefix, so jsp.override.foo=bar.jsp becomes foo mapped to
    // bar.jsp. The props argument is ignored, which is why the constructor can pass null.
    mapHTTPEquiv = null;
    mapHTTPName = null;
    mapCSSHeader = null;
    mapJSHeader = null;
    mapLESS = null;
    publicPathRegexList = null;
    nonTransactionalPathSet = null;

    if (channel == null) {
      // Was that method called before the Channel is instantiated ?
      return;
    }

    // Refresh Cache
    jspOverrideMap = channel.getProperties(JSP_OVERRIDE_PREFIX)
        .entrySet()
        .stream()
        .filter(e -> Util.notEmpty(e.getValue()))
        .collect(Collectors.toConcurrentMap(e -> e.getKey().substring(JSP_OVERRIDE_PREFIX.length()), e -> e.getValue()));
  }

  /**
   * Cache of the channel.httpequiv.* properties; null means not loaded yet, and propertiesChange
   * sets it back to null. The httpname, CSS, JS and LESS maps below follow the same pattern.
   */
  protected Map<String, String> mapHTTPEquiv = null;

  public Map<String, String> getHTTPEquivHeaderMap() {
    if (mapHTTPEquiv == null) {
      mapHTTPEquiv = channel.getSortedProperties("channel.httpequiv.", true);
    }
    return mapHTTPEquiv;
  }

  protected Map<String, String> mapHTTPName = null;

  public Map<String, String> getHTTPNameHeaderMap() {
    if (mapHTTPName == null) {
      mapHTTPName = channel.getSortedProperties("channel.httpname.", true);
    }
    return mapHTTPName;
  }

  protected Map<String, String> mapCSSHeader = null;

  public Map<String, String> getHTTPCSSHeaderMap() {
    if (mapCSSHeader == null) {
      mapCSSHeader = channel.getSortedProperties("channel.css.");
    }
    return mapCSSHeader;
  }

  protected Map<String, String> mapJSHeader = null;

  public Map<String, String> getHTTPJSHeaderMap() {
    if (mapJSHeader == null) {
      mapJSHeader = channel.getSortedProperties("channel.js.");
    }
    return mapJSHeader;
  }

  /**
   * Keys keep the full "channel.less." prefix and name the CSS output, values name the LESS
   * source; unlike the header maps it is read with getProperties, not getSortedProperties.
   */
  protected Map<String, String> mapLESS = null;

  public Map<String, String> getLESSMap() {
    if (mapLESS == null) {
      mapLESS = channel.getProperties("channel.less.");
    }
    return mapLESS;
  }

  /**
   * Created by the first compileLESS call and kept for the life of the instance; it is started
   * only if autocompile is enabled during that first call.
   */
  private LessFileWatcher lessFileWatcher = null;

  public void compileLESS(boolean force) {
    // An environment variable JCMS_IGNORE_LESS_COMPILER set to a true value skips compilation
    // entirely, before any map is read or watcher created.
    if (Util.toBoolean(System.getenv().get("JCMS_IGNORE_LESS_COMPILER"), false)) {
      return;
    }
    Map<String, String> map = getLESSMap();
    if (Util.isEmpty(map)) {
      return;
    }

    Channel channel = Channel.getChannel();

    int compilationDoneCount = 0;
    long beginTime = System.currentTimeMillis();
    logger.info("Compiling LESS files...");

    // This compiler applies the caller's force flag to the pass below, while the watcher gets its
    // own compiler built with force set to true.
    LessCssCompiler lessCssCompiler = getLessCssCompiler(force);
    boolean doAutoCompile = channel.getBooleanProperty("channel.less-compile.autocompile", false);

    boolean addListener = false;
    // Only the call that creates the watcher sets addListener, so file registration and thread
    // start happen at most once; later calls, including after property changes, recompile but add
    // no watched files. The Channel finalize listener stops the thread on shutdown.
    if (lessFileWatcher == null) {
      lessFileWatcher = new LessFileWatcher(getLessCssCompiler(true));
      lessFileWatcher.setDaemon(true);
      lessFileWatcher.setName("LessFileWatcher");
      channel.addChannelListener(new ChannelListener() {
        @Override
        public void handleFinalize() {
          logger.info("Stop LessFileWatcher");
          lessFileWatcher.stopThread();
        }
      });
      addListener = true;
    }
    for (Map.Entry<String, String> e : map.entrySet()) {
      // strip the leading "channel.less." prefix to get the css path
      String cssPathProp = e.getKey().substring(13);
      String lessPathProp = e.getValue();
      String lessPath = channel.getRealPath(lessPathProp);
      String cssPath = channel.getRealPath(cssPathProp);
      File srcFile = new File(lessPath);
      File dstFile = new File(cssPath);
      LessCompilerResult compilationResult = lessCssCompiler.compile(srcFile, dstFile);
      displayMsgList(compilationResult.getMsgList());
      // Only results that report isCompiled are counted, so the logged total can be smaller than
      // the number of map entries.
      if (compilationResult.isCompiled()) {
        compilationDoneCount++;
      }
      // Watching is set up only when this call created the watcher and
      // channel.less-compile.autocompile is true; every source and target pair is registered
      // before the thread starts below.
      if (addListener && doAutoCompile) {
        lessFileWatcher.registerFileWatchingInfos(srcFile.toPath(), dstFile.toPath());
      }
    }
    // Starting after the loop means the thread begins with the full set of registered files.
    if (addListener && doAutoCompile) {
      lessFileWatcher.start();
    }
    long elapsedTime = System.currentTimeMillis() - beginTime;
    logger.info(compilationDoneCount + " LESS files compiled in " + DateUtil.formatDuration(elapsedTime));
  }

  private static LessCssCompiler getLessCssCompiler(boolean force) {
    // A fresh compiler per call, configured from the force argument and
    // channel.less-compile.sourcemap, which is read at each call and defaults to false.
    LessCssCompiler lessCssCompiler = new LessCssCompiler();
    lessCssCompiler.setForce(force);
    boolean sourceMap = channel.getBooleanProperty("channel.less-compile.sourcemap", false);
    lessCssCompiler.setSourceMap(sourceMap);
    return lessCssCompiler;
  }

  private static void displayMsgList(List<LoggingMessage> msgList) {
    if (Util.isEmpty(msgList)) {
      return;
    }

    for (LoggingMessage msg : msgList) {
      if (msg.getException() != null) {
        // Messages carrying an exception are logged with it so the stack trace appears; each keeps
        // the level the compiler assigned.
        logger.log(msg.getLevel(), msg.getMessage(), msg.getException());
      } else {
        logger.log(msg.getLevel(), msg.getMessage());
      }
    }
  }

  /**
   * Regex list built from the values of the channel.public-path.* properties, with their keys
   * discarded; cleared by propertiesChange and rebuilt on the next getPublicPaths call.
   */
  private static List<String> publicPathRegexList = null;

  protected static Collection<String> getPublicPaths() {
    if (publicPathRegexList == null) {
      LangProperties props = channel.getProperties(CHANNEL_PUBLIC_PATH_PREFIX);
      publicPathRegexList = new LinkedList<>(props.values());
    }
    return publicPathRegexList;
  }

  public static boolean isPublicPath(String path) {
    // An empty path and the private login and private mail-password pages are always public, so
    // they stay reachable without any channel.public-path entry.
    if (Util.isEmpty(path) || path.equals(getPrivateLogin()) || path.equals(getPrivateMailPassword())) {
      return true;
    }
    for (String p : getPublicPaths()) {
      // String.matches requires the whole path to match: the pattern /jcms/.* matches
      // /jcms/login.jsp, but jcms/.* does not, because of the leading slash. An invalid pattern
      // throws PatternSyntaxException here, at match time.
      if (path.matches(p)) {
        return true;
      }
    }
    return false;
  }

  private static Set<String> nonTransactionalPathSet = null;

  protected static Set<String> getNonTransactionalPaths() {
    // The set is built only once the Channel and its properties exist; until then this returns
    // null and the next call tries again. Values are compared exactly, not as patterns.
    if (nonTransactionalPathSet == null && channel != null && channel.getChannelProperties() != null) {
      LangProperties props = channel.getProperties(CHANNEL_NON_TRANSACTIONAL_PATH_PREFIX);
      nonTransactionalPathSet = new HashSet<>(props.values());
    }
    return nonTransactionalPathSet;
  }

  public static boolean isNonTransactionalPath(String path) {
    if (Util.isEmpty(path)) {
      return false;
    }
    Set<String> nTPS = getNonTransactionalPaths();
    // A null set, before the Channel properties are loaded, and any path not listed exactly both
    // give false.
    if (nTPS != null && nTPS.contains(path)) {
      return true;
    }
    return false;
  }

  // JSP OVERRIDE
  protected static Map<String, String> jspOverrideMap = new ConcurrentHashMap<>();

  public static String getJspOverride(String prop) {
    if (Util.isEmpty(prop)) {
      return null;
    }
    // Returns null for an empty key and for any key without a non-empty override. Example: with
    // jsp.override.jcms/login.jsp=custom/login.jsp set, getJspOverride("jcms/login.jsp") returns
    // "custom/login.jsp".
    return jspOverrideMap.getOrDefault(prop, null);
  }
}
