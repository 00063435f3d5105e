package com.daldator.jcms;

import com.daldator.util.DaldatorConstants;

/**
 * Common constants for 'com.daldator.jcms' package and others
 */
public interface JcmsConstants extends DaldatorConstants {

  /** The Constant REVISION. */
  String REVISION = "$Revision: 136229 $";

  // Properties values:

  /** Models the LOG_FILE resource */
  String LOG_FILE = "WEB-INF/data/logs/jcms.log";

  /** Models the SECURITY_LOG_FILE resource */
  String SECURITY_LOG_FILE = "WEB-INF/data/logs/jcms-security.log";

  /** Models the LOGGER_XMLPROP resource */
  String LOGGER_XMLPROP = "WEB-INF/data/log4j.xml";

  /** Models the LOGGER_PROP resource */
  String LOGGER_PROP = "WEB-INF/data/log4j.properties";
  
  /** Topic used for security logging */
  String LOG_TOPIC_SECURITY = "[SECURITY]";

  /** Models the STORE_XML resource */
  String STORE_XML = "WEB-INF/data/store.xml";

  /** Models the WORKFLOW_XML resource */
  String WORKFLOW_XML = "WEB-INF/data/workflow.xml";

  /** Models the CUSTOM_PROP resource */
  String CUSTOM_PROP = "WEB-INF/data/custom.prop";

  /** Models the WEBAPP_PROP resource */
  String WEBAPP_PROP = "WEB-INF/data/webapp.prop";

  /** Models the STATUS_PROP resource */
  String STATUS_PROP = "WEB-INF/data/status.prop";

  /** Models the admin notes resource */
  String ADMIN_NOTES_PROP = "WEB-INF/data/admin-notes.prop";

  /** Models the MONITOR_XML resource */
  String MONITOR_XML = "WEB-INF/data/monitor.xml";

  // VALID SEARCHES:

  int CDATE_SEARCH = 0;
  /**
   * Search kinds are consecutive codes following CDATE_SEARCH = 0.
   */
  int MDATE_SEARCH = 1;
  int PDATE_SEARCH = 2;
  int EDATE_SEARCH = 3;
  int SDATE_SEARCH = 4;
  int ADATE_SEARCH = 5;
  int UDATE_SEARCH = 6;

  // ALARMS NAMES

  String COMMON_ALARM = "JCMS AlarmManager Common";
  /**
   * Alarm manager names. They are distinct strings, each prefixed "JCMS AlarmManager".
   */
  String JSYNC_SYNC_ALARM = "JCMS AlarmManager JSync Sync";
  String WFEXPRESS_ALARM = "JCMS AlarmManager WFExpress";
  String WFREMINDER_ALARM = "JCMS AlarmManager WFReminder";
  String SEARCHENGINE_ALARM = "JCMS AlarmManager SearchEngine";

  // FILES ACCESS CONSTANTS

  /**
   * files under the upload directory is public
   */
  int PUBLIC_FILE_ACCESS = 0;

  /**
   * files under the upload directory is private
   */
  int PRIVATE_FILE_ACCESS = 1;

  /**
   * files under the upload directory is forbidden
   */
  int FORBIDDEN_FILE_ACCESS = 2;

  // ENTRY TYPE

  int OP_CREATE = 0;
  /**
   * Operation codes run consecutively from OP_CREATE = 0 to OP_MERGE = 5.
   */
  int OP_UPDATE = 1;
  int OP_DELETE = 2;
  int OP_DEEP_DELETE = 3;
  int OP_DEEP_COPY = 4;
  int OP_MERGE = 5;

  /**
   * Each string matches the name of its int constant. For example, OP_DELETE (2) pairs with
   * "OP_DELETE".
   */
  String OP_CREATE_STR = "OP_CREATE";
  String OP_UPDATE_STR = "OP_UPDATE";
  String OP_DELETE_STR = "OP_DELETE";
  String OP_DEEP_DELETE_STR = "OP_DEEP_DELETE";
  String OP_DEEP_COPY_STR = "OP_DEEP_COPY";
  String OP_MERGE_STR = "OP_MERGE";

  /**
   * Control topic codes, consecutive from 0.
   */
  int CTRL_TOPIC_WRITE = 0;
  int CTRL_TOPIC_VALUE = 1;
  int CTRL_TOPIC_REF = 2;
  int CTRL_TOPIC_INTERNAL = 3;

  /**
   * number of char on the right side of the logo
   */
  int ASCII_WIDTH = 70;

  /**
   * cookies age
   */
  int COOKIE_MAX_AGE = 30 * 24 * 3600; // 30 days

  /**
   * caddy cookie name
   */
  String JCMS_CADDY = "JCMS_CADDY";

  /**
   * FORBIDDEN PAGE PATH
   */
  String FORBIDDEN_REDIRECT = "front/forbidden.jsp";

  /**
   * regular expression for an email
   */
  String EMAIL_REGEXP = "([-0-9a-zA-Z_\\.']+@[-0-9a-zA-Z_\\.]+)?";

  /**
   * regular expression for an URL
   */
  String URL_REGEXP = "^((http)|(https)|(ftp)|(mailto)):.*";

  /**
   * print view in FO
   */
  String PRINT_VIEW = "printView";

  /**
   * paths
   */
  String UPLOAD_DIR = "upload";

  /**
   * Paths derived from UPLOAD_DIR with a trailing slash, so file names can be appended directly.
   * For example, DOCS_DIR is "upload/docs/".
   */
  String DOCS_DIR = UPLOAD_DIR + "/docs/";
  String STATS_REPORT_DIR = UPLOAD_DIR + "/stats/";
  String PHOTO_DIR = UPLOAD_DIR + "/photos/";
  /**
   * Member photos share PHOTO_DIR, "upload/photos/". ARCHIVES_DIR is not under UPLOAD_DIR.
   */
  String MBR_PHOTO_DIR = UPLOAD_DIR + "/photos/";
  String ARCHIVES_DIR = "archives/";

  /**
   * jsync download directory
   */
  String JSYNC_DOWNLOAD_DIR = "jsyncDownload";

  /**
   * Property key prefixes. The full key is completed by appending a suffix.
   */
  String UPLOAD_PERMISSION_SIZE_PROP_PREFIX = "upload.permission.size.";
  String UPLOAD_PERMISSION_COUNT_PROP_PREFIX = "upload.permission.count.";

  String ORGANIZATION_ROOT_GROUP_PROP = "$channel.organization-root-group";

  /**
   * icons properties
   */
  String ICON_PREFIX_PROP = "icon.";

  /**
   * The sprite icon prefix.
   */
  String SPRITE_ICON_PREFIX = "sprite:";

  /**
   * The glyph icon prefix.
   */
  String GLYPH_ICON_PREFIX = "glyph:";
  
  /**
   * The icon icon prefix.
   */
  String ICON_ICON_PREFIX = "icon:";
  
  /**
   * The svg icon prefix.
   */
  String SVG_ICON_PREFIX = "svg:";  
  
  /**
   * The svg inline icon prefix.
   */
  String SVGINLINE_ICON_PREFIX = "svg-inline:";
  
  /**
   * The raw content icon prefix.
   */
  String RAW_CONTENT_ICON_PREFIX = "raw:";
  
  /**
   * The trailing space lets a further class token be appended directly.
   */
  @Deprecated
  String LANG_SPRITE = "sprite:iso639flag "; 
  
  @Deprecated
  String COUNTRY_SPRITE = "sprite:iso3166flag "; 
  
  String ICON_ARCHIVE = "archive";
  
  String ICON_LOCK = "lock";
  
  String ICON_LOCK_STRONG = "lock-strong";
  
  String ICON_WARN = "warning";
  
  String ICON_WH_BOOK_OPEN = "book-open";
  
  String ICON_WH_BOOK_CLOSED = "book-closed";
  
  /**
   * -1 lies outside the tab indexes below, which start at CONTENT_TAB = 0.
   */
  int PREVIOUS_TAB = -1;

  int CONTENT_TAB = 0;
  int CATEGORY_TAB = 1;
  int READ_RIGHT_TAB = 2;
  /**
   * Read and update rights share tab index 2.
   */
  int UPDATE_RIGHT_TAB = 2;
  int TEMPLATE_TAB = 3;
  int WORKFLOW_TAB = 4;
  int ADVANCED_TAB = 5;

  /**
   * INFORMATION PHOTO
   */
  int THUMBNAIL_LARGE_WIDTH = 180;
  int THUMBNAIL_LARGE_HEIGHT = 210;
  int THUMBNAIL_SMALL_WIDTH = 80;
  int THUMBNAIL_SMALL_HEIGHT = 70;

  // MEMBER
  
  String DEFAULT_PHOTO_PROP = "memberphoto.default";
  
  /**
   * Photo format codes are PHOTO_TINY 0, SMALL 1, NORMAL 2, LARGE 3 and ICON 4. Each has its own
   * width, height and property prefix.
   */
  int PHOTO_ICON = 4;

  /**
   * Icon photos are 16 by 16 pixels.
   */
  int PHOTO_ICON_WIDTH = 16;
  int PHOTO_ICON_HEIGHT = 16;
  
  String PHOTO_ICON_PROP_PREFIX = "memberphoto.icon";

  int PHOTO_TINY = 0;

  int PHOTO_TINY_WIDTH = 35;
  int PHOTO_TINY_HEIGHT = 45;
  
  String PHOTO_TINY_PROP_PREFIX = "memberphoto.tiny";

  int PHOTO_SMALL = 1;

  int PHOTO_SMALL_WIDTH = 70;
  int PHOTO_SMALL_HEIGHT = 90;
  
  String PHOTO_SMALL_PROP_PREFIX = "memberphoto.small";

  int PHOTO_NORMAL = 2;

  int PHOTO_NORMAL_WIDTH = 130;
  int PHOTO_NORMAL_HEIGHT = 150;
  
  String PHOTO_NORMAL_PROP_PREFIX = "memberphoto.normal";

  int PHOTO_LARGE = 3;

  int PHOTO_LARGE_WIDTH = 140;
  int PHOTO_LARGE_HEIGHT = 180;
  
  String PHOTO_LARGE_PROP_PREFIX = "memberphoto.large";

  /**
   * PREVIEW
   */
  int TTCARD_MEDIA_WIDTH = 120;
  int TTCARD_MEDIA_HEIGHT = 120;

  /**
   * POPUP DOCUMENT CHOOSER
   */
  int DOCCHOOSER_WIDTH = 800;
  int DOCCHOOSER_HEIGHT = 640;

  /**
   * Type properties
   */
  String TYPES_PREFIX_PROP = "types.";
  /**
   * Suffixes used with TYPES_PREFIX_PROP to build type property keys.
   */
  String TYPES_ICON_SUFFIX_PROP = ".icon";
  String TYPES_THUMB_SUFFIX_PROP = ".thumb";
  String TYPES_ICON_ALT_PROP = ".alt";
  String TYPES_ICON_TITLE_PROP = ".title";

  String DALDATOR_JUNIT_PROP = "daldator.junit";

  String FORCE_REDIRECT = "forceRedirect";

  /**
   * Message Kind
   */

  @Deprecated
  String SUCCESS_MSG = "successMsg";
  /**
   * Deprecated message kinds. The message list and toastr collection attributes below are the
   * other message attributes.
   */
  @Deprecated
  String INFORMATION_MSG = "infoMsg";
  @Deprecated
  String WARNING_MSG = "warningMsg";
  @Deprecated
  String ERROR_MSG = "errorMsg";

  String JCMS_MSG_LIST = "jcmsMsgList";
  String JCMS_TOASTR_COLLECTION = "jcmsToastrCollection";

  /**
   * The fully qualified class-based name keeps this session attribute key apart from other
   * attribute names.
   */
  String SESSION_AUTHORIZED_FILENAMES_SET = "com.daldator.jcms.servlet.RestrictedFileFilter.SESSION_AUTHORIZED_FILENAMES_SET";

  String AJAX_MODE_ATTR = "jcms.mode.ajax";

  String VID_LOGGED_MEMBER = "loggedMember";

  String IS_IN_FRONT_OFFICE = "inFO";

  /**
   * Property name to retrieve the class name of a given Jcms type.<br>
   * E.g.:
   * <pre>
   * $type-daldator-Document.class=com.daldator.jcms.Document
   * $type-daldator-Member.class=com.daldator.jcms.Member
   * </pre>
   */
  String CLASS_PROPERTY = "class";

  /**
   * Id for the CS typology reference category
   */
  String CS_TYPOLOGY_ROOT_CAT_VID = "$id.jcmsplugin.collaborativespace.typology-root";
}
