package com.daldator.jcms;
import com.daldator.io.IOUtil;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertManager;
import com.daldator.jcms.alert.AlertRule;
import com.daldator.jcms.authentication.events.AuthenticationEventManager;
import com.daldator.jcms.authentication.events.LoginEvent;
import com.daldator.jcms.calendar.AbstractCalendarEvent;
import com.daldator.jcms.calendar.CalendarEventInterface;
import com.daldator.jcms.comparator.BasicComparator;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.dataicon.DataIconPolicyManager;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.dbmember.DBMemberQueryUtil;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.i18n.PhoneNumber;
import com.daldator.jcms.i18n.PhoneNumberUtil;
import com.daldator.jcms.ldap.LdapManager;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.media.MediaQueryFilter;
import com.daldator.jcms.member.MemberDeleteManager;
import com.daldator.jcms.member.MemberPolicyManager;
import com.daldator.jcms.member.MemberSecurityEnforcer;
import com.daldator.jcms.memberpreference.MemberPreferenceManager;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.publicationfollower.PublicationFollowerManager;
import com.daldator.jcms.search.LuceneMemberSearchEngine;
import com.daldator.jcms.security.BCryptUtil;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.TTCardManager;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.BasicStorable;
import com.daldator.util.DateComparator;
import com.daldator.util.DateDescendingComparator;
import com.daldator.util.DateUtil;
import com.daldator.util.LangProperty;
import com.daldator.util.MailUtil;
import com.daldator.util.ReverseComparator;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import java.io.File;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;

/**
 * Model a jcms user
 * <p>
 * CMS User Account. This class represents the default class for managing members in JCMS.
 * </p>
 * <p>
 *  Member class represents the entity attached to a user.
 * </p>
 *
 * <p>
 *  Members can be <i>persisted</i> (external DataBase) using the {@link DBMember} subclass.
 * </p>
 *
 */
public class Member extends Data implements EditableData {

  public static final String REVISION = "$Revision: 136120 $";

  private static final Logger LOGGER = Logger.getLogger(Member.class);

  public static final int USE_CATEGORY_GROUP_AND_MEMBER = 0;
  public static final int USE_CATEGORY_MEMBER_ONLY      = 1;
  public static final int USE_CATEGORY_GROUP_ONLY       = 2;

  public static final int USAGE_ACCOUNT = 0;
  public static final int USAGE_CONTACT = 1;

  public static final int UGC_COUNT_LIMIT_THREAD = 1000;

  /**** CONTEXT KEY MEMBER ****/
  public static final String CTX_SKIP_ACTIVITY = "jcmsplugin.esn.activity.skip";
  public static final String FEATURE_CADDY_ACL = "feature/caddy";
  /**
   * These single-character values are stored in the password field in place of a real password.
   */
  public static final String DISABLED_PASSWORD = "x";
  public static final String EXTERNAL_PASSWORD = "*";

  public static final String GUEST_GROUP_VID = "$id.jcmsplugin.collaborativespace.guestaccounts.group"; // VID of the ESN guest accounts group
  public static final String DO_NOT_REASSIGN_PUBLICATION = "DO_NOT_REASSIGN_PUBLICATION";
  /** Skip duplicate login check when saving member */
  public static final String CTX_SKIP_DUPLICATE_LOGIN_CHECK = "skip-duplicate-login-check";
  /** Skip duplicate email check when saving member */
  public static final String CTX_SKIP_DUPLICATE_EMAIL_CHECK = "skip-duplicate-email-check";

  private static final Logger logger = Logger.getLogger(Member.class);

  /**
   * Map of all indexed login.
   * The synchronized wrapper guards only single calls. Iterating over it requires holding the
   * map's own lock.
   */
  private static Map<String, Member> mbrLoginMap = Collections.synchronizedMap(new HashMap<>());

  /**
   * Publication and content sets live in the shared index manager rather than on the member, so
   * reads and updates below go through it.
   */
  private static final MemberIndexManager indexMgr = MemberIndexManager.getInstance();

  /**
   * Member kind. 0 selects accounts (AccountSelector) and 1 selects contacts (ContactSelector).
   * 0 is USAGE_ACCOUNT.
   */
  protected int usage = 0;

  /*
   * Names and Logins
   */

  // The user login
  // login used for authentification
  protected String login = "";

  // The user password
  // password used for authentification
  protected String password;

  // The user name
  protected String name;

  // The user firstname
  protected String firstName;

  // The user salutation
  protected String salutation;

  protected String organization;

  protected String department;

  protected String jobTitle;

  protected String email = "";

  /**
   * This is read from the channel each time a member is constructed and defaults to true. The copy
   * constructor then overwrites it with the source's value.
   */
  protected boolean isEmailVisible = channel != null ? channel.getBooleanProperty("member.email.visible", true) : true;

  protected String phone;

  protected String mobile;

  protected String street;

  protected String postalCode;

  protected String poBox;

  protected String region;

  protected String locality;

  protected String country;

  protected ZoneId zoneId;

  protected String address;

  protected String info = "";

  // filename of picture associated to this member
  protected String photo;

  protected Group[] declaredGroups;

  // indicates whether the member is administrator or not
  // MUST BE protected : only use isAdmin method
  protected boolean isAdmin = false;

  // The assistant
  // In-memory reference to the member's assistant (if any).
  // For DB members only the id of the assistant is kept, in assistantDBID.
  protected Member assistant;

  // The VID of the assistant object of this member
  protected String assistantDBID;

  // The Member instance of the manager of this member
  // Info: use getter and setter.
  protected Member declaredManager;

  // The VID of the manager object of this member
  protected String declaredManagerDBID;

  protected boolean ldapSync = true;

  protected Date lastLdapSynchro;

  protected HashMap<String, DataRight> rightFromClassMap;

  /**
   * 0 is USE_CATEGORY_GROUP_AND_MEMBER.
   * Logiquement 0, 1 ou 2
   */
  protected int useCategoryMode = 0;

  protected String language;

  protected Notification notification;

  protected boolean webdavAccess;

  // ==========================================================================
  //                               Categories
  // ==========================================================================
  protected TreeSet<Category> useCategorySet;

  protected TreeSet<Category> readCategorySet;

  // Delegation
  protected TreeSet<Member> delegateMemberSet;

  protected HashSet<String> delegateMemberSetDBID;

  protected String encodedAlertRules;

  /**
   * The transient fields below are not serialized. Apart from locale, the copy constructor does
   * not carry them over.
   * <p>
   * groups is the transient cache of the declared groups plus their ancestors, filled lazily by
   * getGroups.
   */
  protected transient Group[] groups;

  protected transient boolean canPublishContent = false;

  protected transient boolean canUpdateDeleteContent = false;

  protected transient boolean canEditCategories = false;

  /**
   * Starts true so that the first canPublishContent or canUpdateDeleteContent call triggers a
   * refresh.
   */
  protected transient boolean canManageContentStaled = true;

  /**
   * Cache for getFullName
   */
  protected transient String fullName;

  /**
   * Cached full email, reset when the email changes
   */
  protected transient String fullEmail;

  // Non persistent Locale reference. Lazy built from language/country.
  protected transient Locale locale;

  protected transient boolean isWorkspaceSetUpToDate;

  /**
   * Set of Alert Rule.
   * This starts as the immutable empty set, so adding rules to it throws. A new set must be
   * assigned instead.
   */
  protected transient Set<AlertRule> alertRuleSet = Collections.EMPTY_SET;

  protected transient Set<String> delegateMbrIdSet = null;

  /**
   * This flag tells an uncomputed delegateMbrIdSet apart from one that was computed as null.
   */
  protected transient boolean delegateMbrIdSetInit = false;

  public static final int MEMBER_STATUS_OFFLINE = 0;

  public static final int MEMBER_STATUS_ONLINE = 1;

  public static final int MEMBER_STATUS_AWAY = 2;

  public static final int MEMBER_STATUS_DND = 3;

  public static final String ASYNC_DELETE = "Member.ASYNC_DELETE";

  /**
   * Create a blank member;
   */
  public Member() {
    // empty
  }

  /**
   * Create a member with the content of an other.
   * 
   * @param source
   *          the source member
   */
  public Member(Member source) {
    // Most references are shared with the source rather than copied: the groups array, the
    // category and delegate sets, the notification and the alert rule set all point at the same
    // objects. Only rightFromClassMap gets its own HashMap, and that is a shallow clone. Replace
    // these fields rather than mutating them, or the source changes too.
    super(source);
    this.login = source.login;
    this.password = source.password;
    this.name = source.name;
    this.firstName = source.firstName;
    this.salutation = source.salutation;
    this.organization = source.organization;
    this.department = source.department;
    this.declaredManager = source.declaredManager;
    this.declaredManagerDBID = source.declaredManagerDBID;
    this.jobTitle = source.jobTitle;
    this.assistant = source.assistant;
    this.assistantDBID = source.assistantDBID;
    this.email = source.email;
    this.isEmailVisible = source.isEmailVisible;
    this.phone = source.phone;
    this.mobile = source.mobile;
    this.street = source.street;
    this.postalCode = source.postalCode;
    this.poBox = source.poBox;
    this.region = source.region;
    this.locality = source.locality;
    this.address = source.address;
    this.info = source.info;
    this.photo = source.photo;
    this.locale = source.locale;
    this.declaredGroups = source.declaredGroups;
    this.isAdmin = source.isAdmin;
    this.ldapSync = source.ldapSync;
    this.lastLdapSynchro = source.lastLdapSynchro;
    this.rightFromClassMap = source.rightFromClassMap != null ? (HashMap<String, DataRight>) source.rightFromClassMap.clone()
        : null;
    this.useCategorySet = source.useCategorySet;
    this.useCategoryMode = source.useCategoryMode;
    this.usage = source.usage;
    this.notification = source.notification;
    // Language and country are copied through their setters, not by plain assignment.
    this.setLanguage(source.getLanguage());
    this.setCountry(source.getCountry());
    this.extension = source.extension;
    this.webdavAccess = source.webdavAccess;
    this.readCategorySet = source.readCategorySet;
    this.delegateMemberSet = source.delegateMemberSet;
    this.delegateMemberSetDBID = source.delegateMemberSetDBID;
    this.encodedAlertRules = source.encodedAlertRules;
    this.alertRuleSet = source.alertRuleSet;
  }

  @Override
  public Data getUpdateInstance() {
    // The update instance is a copy built by the copy constructor, so edits to its scalar fields
    // leave this member untouched. Its shared collections are still the same objects as this
    // member's.
    return new Member(this);
  }

  @Override
  public Object getFieldValue(String fieldName, String lang, boolean useDefault) throws NoSuchFieldException {
    // A null field name, or one not listed here, is resolved by Data.
    if (fieldName != null) {
      switch (fieldName) {
        case "login":
          return getLogin();
        case "name":
          return getName();
        case "firstName":
          return getFirstName();
        case "salutation":
          return getSalutation();
        case "organization":
          return getOrganization();
        case "department":
          return getDepartment();
        case "jobTitle":
          return getJobTitle();
        case "email":
          return getEmail();
        case "phone":
          return getPhone();
        case "mobile":
          return getMobile();
        case "street":
          return getStreet();
        case "photo":
          return getPhoto();
        case "postalCode":
          return getPostalCode();
        case "poBox":
          return getPoBox();
        case "locality":
          return getLocality();
        case "info":
          return getInfo();
        default:
          break;
      }
    }
    return super.getFieldValue(fieldName, lang, useDefault);
  }

  @Override
  public void setFieldValue(String fieldName, Object value, String lang) throws NoSuchFieldException {
    // Each listed field expects a String, so any other value type throws ClassCastException. A
    // null field name, or one not listed here, is handled by Data.
    if (fieldName != null) {
      switch (fieldName) {
        case "login":
          setLogin((String) value);
          return;
        case "name":
          setName((String) value);
          return;
        case "firstName":
          setFirstName((String) value);
          return;
        case "salutation":
          setSalutation((String) value);
          return;
        case "organization":
          setOrganization((String) value);
          return;
        case "department":
          setDepartment((String) value);
          return;
        case "jobTitle":
          setJobTitle((String) value);
          return;
        case "email":
          setEmail((String) value);
          return;
        case "phone":
          setPhone((String) value);
          return;
        case "mobile":
          setMobile((String) value);
          return;
        case "street":
          setStreet((String) value);
          return;
        case "photo":
          setPhoto((String) value);
          return;
        case "postalCode":
          setPostalCode((String) value);
          return;
        case "poBox":
          setPoBox((String) value);
          return;
        case "locality":
          setLocality((String) value);
          return;
        case "info":
          setInfo((String) value);
          return;
        default:
          break;
      }
    }
    super.setFieldValue(fieldName, value, lang);
  }

  @Override
  public String toString() {
    // This can be the empty string when the member has neither a first name nor a name.
    return getFullName();
  }

  /**
   * Formated string of the Member including all this access
   */
  @Override
  public String toFullString() {
    return "[login: " + login + "] " + "[password: " + password + "] " + "[name: " + name
        + "] " + "[firstName: " + firstName + "] " + "[declaredGroups: "
        + Util.join(getDeclaredGroups(), ", ") + "] " + "[groups: "
        + Util.join(getGroups(), ", ") + "] " + "[email: " + email + "] "
        + "[isEmailVisible: " + isEmailVisible + "] " + "[info: " + info + "] "
        + "[photo: " + photo + "] " + "[isAdmin: " + isAdmin + "] "
        + "[rightFromClassMap: " + rightFromClassMap + "] " + "[language: " + language
        + "] " + "[country: " + country + "] " + "[notification: " + notification + "] "
        + "[webdavAccess: " + webdavAccess + "] " + "[declaredManager: "
        + (declaredManager != null ? declaredManager.getId() : declaredManagerDBID) + "] "
        + "[assistant: " + (assistant != null ? assistant.getId() : assistantDBID)
        + "] " + super.toFullString();
  }

  @Override
  public String toCSV(String lang) {
    Collection<Workspace> workspaceSet = getWorkspaceSet();
    // Workspaces are copied into a set ordered by name, so the export order does not depend on the
    // order getWorkspaceSet returns. A null or empty result gives an empty set.
    Collection<Workspace> workspaces = new TreeSet<>(ComparatorManager.getComparator(Workspace.class, "name"));
    if (Util.notEmpty(workspaceSet)) {
      workspaces.addAll(workspaceSet);
    }

    Group[] groupsArray = this.getGroups();
    TreeSet<Group> groupSet = Util.getTreeSet(groupsArray);
    // Groups from getGroups are re-sorted by name for the same reason as the workspaces.
    Collection<Group> groups = new TreeSet<>(ComparatorManager.getComparator(Group.class, "name"));
    if (Util.notEmpty(groupSet)) {
      groups.addAll(groupSet);
    }

    // This list must stay in the same order and length as getCSVHeader: 42 columns each. Manager,
    // assistant, workspaces, read categories, groups and author each take two adjacent columns.
    // The call with true lines up with the header column ending in "-id".
    Collection<String> lines = new ArrayList<>();
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getSalutation())));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getFirstName())));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getLastName())));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getOrganization())));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getDepartment())));
    lines.add(JcmsUtil.convertToCSV(lang, this.getDeclaredManager(), false));
    lines.add(JcmsUtil.convertToCSV(lang, this.getDeclaredManager(), true));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getJobTitle())));
    lines.add(JcmsUtil.convertToCSV(lang, this.getAssistant(), false));
    lines.add(JcmsUtil.convertToCSV(lang, this.getAssistant(), true));
    lines.add(JcmsUtil.convertToCSV(lang, workspaces, false));
    lines.add(JcmsUtil.convertToCSV(lang, workspaces, true));
    lines.add(JcmsUtil.convertToCSV(lang, this.getReadCategorySet(), false));
    lines.add(JcmsUtil.convertToCSV(lang, this.getReadCategorySet(), true));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getLogin())));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getEmail())));
    lines.add(JcmsUtil.convertToCSV(lang, this.isEmailVisible()));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getPhone())));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getMobile())));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getStreet())));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getPostalCode())));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getPoBox())));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getRegion())));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getLocality())));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getAddress())));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getInfo())));
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(this.getLanguage())));
    lines.add(JcmsUtil.convertToCSV(lang, this.getCountry()));
    lines.add(JcmsUtil.convertToCSV(lang, groups, false));
    lines.add(JcmsUtil.convertToCSV(lang, groups, true));
    lines.add(JcmsUtil.convertToCSV(lang, this.isAdmin()));
    // The usage is shown as a localized label whose key ends with the numeric usage, for example
    // "ui.adm.mbr-edit.usage.0" for USAGE_ACCOUNT.
    lines.add(JcmsUtil.convertToCSV(lang, JcmsUtil.glp(lang, "ui.adm.mbr-edit.usage." + this.getUsage())));
    lines.add(JcmsUtil.convertToCSV(lang, this.getLastLoginDate()));
    lines.add(JcmsUtil.convertToCSV(lang, this.isDisabled()));
    lines.add(JcmsUtil.convertToCSV(lang, this.getLdapSync()));
    lines.add(JcmsUtil.convertToCSV(lang, this.getLastLdapSynchro()));
    lines.add(JcmsUtil.convertToCSV(lang, this.getWebdavAccess()));
    lines.add(JcmsUtil.convertToCSV(lang, this.getCdate()));
    lines.add(JcmsUtil.convertToCSV(lang, this.getMdate()));
    lines.add(JcmsUtil.convertToCSV(lang, this.getAuthor(), false));
    lines.add(JcmsUtil.convertToCSV(lang, this.getAuthor(), true));
    lines.add(JcmsUtil.convertToCSV(lang, this.getId()));

    StringBuilder c = new StringBuilder();

    // Columns are joined with ";" and no separator follows the last one. Each value is passed
    // through JcmsUtil.convertToCSV first.
    for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
      String item = it.next();
      c.append(item);
      if (it.hasNext()) {
        c.append(";");
      }
    }

    return c.toString();
  }

  public static String getCSVHeader(String lang) {
    String id = JcmsUtil.glp(lang, "ui.com.lbl.id");
    Collection<String> lines = new ArrayList<>();
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.salut"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.f-name"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.name"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.organization"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.department"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.manager"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.manager") + "-" + id);
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.job-title"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.assistant"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.assistant") + "-" + id);
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.workspace"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.workspace") + "-" + id);
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.pub-read-r.title"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.pub-read-r.title") + "-" + id);
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.login"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.email"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.mail-vis"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.phone"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.mobile"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.street"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.postalCode"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.poBox"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.region"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.locality"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.addr"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.info"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.language"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.country"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.groups"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.groups") + "-" + id);
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.admin"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.usage"));
    lines.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.last-login-date"));
    lines.add(JcmsUtil.glp(lang, "ui.com.txt.disabled"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.ldap-sync"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.ldap-sync-date"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.webdav-access"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.cdate"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.mdate"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.author"));
    lines.add(JcmsUtil.glp(lang, "ui.com.lbl.author") + "-" + id);
    lines.add(id);

    StringBuilder c = new StringBuilder();

    for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
      String item = it.next();
      // Each header label is wrapped in double quotes. The header has the same 42 columns as
      // toCSV, in the same order.
      c.append('"').append(item).append('"');
      if (it.hasNext()) {
        c.append(";");
      }
    }

    return c.toString();
  }

  @Override
  public void fillExportXmlFieldAttributes(StringBuffer sb) {
    super.fillExportXmlFieldAttributes(sb);
    // The login attribute is added only when the logged member may read this member. It is
    // normalized because it is written inside single quotes.
    if (canBeReadBy(channel.getCurrentLoggedMember())) {
      sb.append(" login='").append(XmlUtil.normalize(getLogin())).append('\'');
    }
  }

  @Override
  public void exportXmlField(StringBuffer sb, int level) {
    super.exportXmlField(sb, level);
    sb.append(ExportUtil.exportField(level, "login", getLogin()))
        .append(ExportUtil.exportField(level, "name", name))
        .append(ExportUtil.exportField(level, "firstName", firstName))
        .append(ExportUtil.exportField(level, "salutation", salutation))
        .append(ExportUtil.exportField(level, "organization", organization))
        .append(ExportUtil.exportField(level, "department", department))
        .append(ExportUtil.exportField(level, "declaredManager", getDeclaredManager()))
        .append(ExportUtil.exportField(level, "jobTitle", jobTitle))
        .append(ExportUtil.exportField(level, "assistant", getAssistant()));

    Member currentLoggedMember = channel.getCurrentLoggedMember();
    // The email is written only when it is visible, or when the logged member is this member or an
    // admin. With no logged member, it is written only when it is visible.
    if (isEmailVisible
        || (currentLoggedMember != null
            && (JcmsUtil.isSameId(this, currentLoggedMember) || currentLoggedMember.isAdmin()))) {
      sb.append(ExportUtil.exportField(level, "email", email));
    }

    sb.append(ExportUtil.exportField(level, "isEmailVisible", isEmailVisible))
        .append(ExportUtil.exportField(level, "phone", phone))
        .append(ExportUtil.exportField(level, "mobile", mobile))
        .append(ExportUtil.exportField(level, "street", street))
        .append(ExportUtil.exportField(level, "photo", photo))
        .append(ExportUtil.exportField(level, "postalCode", postalCode))
        .append(ExportUtil.exportField(level, "postOfficeBox", poBox))
        .append(ExportUtil.exportField(level, "region", region))
        .append(ExportUtil.exportField(level, "locality", locality))
        .append(ExportUtil.exportField(level, "address", address))
        .append(ExportUtil.exportField(level, "info", info))
        .append(ExportUtil.exportField(level, "declaredGroups", declaredGroups))
        .append(ExportUtil.exportField(level, "isAdmin", isAdmin))
        .append(ExportUtil.exportField(level, "ldapSync", ldapSync))
        .append(ExportUtil.exportField(level, "lastLdapSynchro", lastLdapSynchro))
        .append(ExportUtil.exportField(level, "useCategoryMode", useCategoryMode))
        .append(ExportUtil.exportField(level, "usage", usage))
        .append(ExportUtil.exportField(level, "language", Util.getString(getLanguage(), channel.getLanguage())))
        .append(ExportUtil.exportField(level, "country", Util.getString(getCountry(), channel.getCountry())))
        .append(ExportUtil.exportField(level, "webdavAccess", webdavAccess))
        .append(ExportUtil.exportField(level, "useCategorySet", useCategorySet))
        .append(ExportUtil.exportField(level, "readCategorySet", readCategorySet))
        .append(ExportUtil.exportField(level, "delegateMemberSet", getDelegateMemberSet()))
        .append(ExportUtil.exportField(level, "encodedAlertRules", encodedAlertRules));
  }

  /****
   * Gets the fullName attribute of the Member object
   * 
   * @return The fullName attribute
   */
  public String getFullName() {
    // The full name is built once and kept in the transient fullName field until that field is set
    // back to null. With a first name but no name, the result keeps a trailing space, for example
    // "Ann ". With neither, it is the empty string.
    if (fullName == null) {
      StringBuffer sb = new StringBuffer();
      if (Util.notEmpty(firstName)) {
        sb.append(firstName).append(" ");
      }
      if (Util.notEmpty(name)) {
        sb.append(name);
      }
      fullName = sb.toString();
    }

    return fullName;
  }

  public String getIcon() {
    return getDataIcon();
  }

  @Override
  public String getDataIcon() {
    // An icon supplied by the policy manager takes precedence. The built-in member icon is used
    // only when it returns an empty value.
    String icon = DataIconPolicyManager.getInstance().getDataIcon(this, "");
    if (Util.notEmpty(icon)) {
      return icon;
    }

    return getIcon(null);
  }

  public String getIcon(final Workspace workspace) {
    String[] params = getIconParameter(workspace, null);
    return params[0];
  }

  @Override
  public String getDataIconHtml(String lang) {
    String iconHtml = DataIconPolicyManager.getInstance().getDataIconHtml(this, "", lang);
    if (Util.notEmpty(iconHtml)) {
      return iconHtml;
    }

    return getHtmlIcon(null, lang);
  }

  public String getHtmlIcon(final String lang) {
    return getHtmlIcon(null, lang);
  }

  public String getHtmlIcon(final Workspace workspace, final String lang) {
    String[] params = getIconParameter(workspace, lang);
    return IconManager.getInstance().getHtmlIcon(params[0], null, params[1], null);
  }

  /**
   * Returns {icon, label}. The first matching case wins: contact, admin, workspace admin, worker,
   * DBMember, then default. The generic member label is always set, and the specific labels
   * replace it only when lang is not empty.
   */
  protected String[] getIconParameter(final Workspace workspace, final String lang) {
    String[] res = new String[2];

    res[1] = JcmsUtil.glp(lang, "ui.com.lbl.member");

    if (isContact()) {
      res[0] = ResourceHelper.getMemberContactIcon();
      if (Util.notEmpty(lang)) {
        res[1] = JcmsUtil.glp(lang, "ui.com.lbl.contact");
      }
    } else if (isAdmin) {
      res[0] = isLdapAccount() ? ResourceHelper.getMemberLdapAdminIcon()
          : ResourceHelper.getMemberAdminIcon();
      if (Util.notEmpty(lang)) {
        res[1] = JcmsUtil.glp(lang, "ui.com.lbl.administrator");
      }
    } else if ((workspace == null && isWorkAdmin())
        || (workspace != null && isAdmin(workspace))) {
      res[0] = isLdapAccount() ? ResourceHelper.getMemberLdapWsAdminIcon()
          : ResourceHelper.getMemberWsAdminIcon();
      if (Util.notEmpty(lang)) {
        res[1] = JcmsUtil.glp(lang, "ui.com.lbl.wsadministrator");
      }
    } else if (isWorker(workspace)) {
      res[0] = isLdapAccount() ? ResourceHelper.getMemberLdapWriterIcon()
          : ResourceHelper.getMemberWriterIcon();
      if (Util.notEmpty(lang)) {
        res[1] = JcmsUtil.glp(lang, "ui.com.lbl.writer");
      }
    } else if (this instanceof DBMember) {
      res[0] = isLdapAccount() ? ResourceHelper.getDBMemberLdapDefaultIcon()
          : ResourceHelper.getDBMemberDefaultIcon();
      if (Util.notEmpty(lang)) {
        res[1] = JcmsUtil.glp(lang, "ui.com.lbl.dbmember");
      }
    } else {
      res[0] = isLdapAccount() ? ResourceHelper.getMemberLdapDefaultIcon()
          : ResourceHelper.getMemberDefaultIcon();
      if (Util.notEmpty(lang)) {
        res[1] = JcmsUtil.glp(lang, "ui.com.lbl.member");
      }
    }
    return res;
  }

  /**
   * The base status is 0, or 1 when the member has a tracked session. The policy manager may
   * return a different value.
   */
  public int getStatus() {
    int status = 0;
    if (JcmsSessionTracker.isLogged(this)) {
      status = 1;
    }

    return MemberPolicyManager.getInstance().getStatus(this, status);
  }

  public boolean canRead(Group g) {
    // A null group is never readable.
    if (g == null) {
      return false;
    } else {
      return g.canBeReadBy(this);
    }
  }

  public boolean canRead(Category c, final boolean recursive, final boolean readMode) {
    return c.canBeReadBy(this, recursive, readMode);
  }

  public boolean canRead(Publication pub, boolean admin) {
    return pub.canBeReadBy(this, admin);
  }

  /**
   * Rebuilds the cached content rights from scratch. The flags and the index maps are cleared
   * first, and only true entries are put back, so a workspace that grants nothing has no map entry
   * at all. The final step clears canManageContentStaled, so this runs again only after
   * invalidateCanManageContent().
   */
  void refreshCanManageContent() {
    canPublishContent = false;
    canUpdateDeleteContent = false;
    indexMgr.clearCanPublishContentMap(this);
    indexMgr.clearCanUpdateDeleteContentMap(this);
    indexMgr.clearIsWorker(this);
    for (Workspace ws : getWorkspaceSet()) {
      boolean can = false;
      boolean canUpdOrDel = false;
      for (Class typeClass : ws.getTypeSet()) {
        if (typeClass == null) {
          continue;
        }
        // doesn't handle superUserData
        if (Publication.isUserContentType(typeClass)) {
          continue;
        }
        // forms are not considered
        if (!Form.class.isAssignableFrom(typeClass)) {
          if (canPublish(typeClass, ws)) {
            can = true;
            canPublishContent = true;
            indexMgr.putCanPublishContent(this, ws, true);
          }
        }
        // Update or Delete Content
        if (canUpdateOther(typeClass, ws) || canDeleteOther(typeClass, ws)) {
          canUpdOrDel = true;
          canUpdateDeleteContent = true;
          indexMgr.putCanUpdateDeleteContent(this, ws, true);
        }
        // Once both rights are found for this workspace, its remaining types cannot change
        // anything, so the scan moves on to the next workspace.
        if (can && canUpdOrDel) {
          break;
        }
      }
    }
    canEditCategories = !getCategoryRootSet().isEmpty();

    canManageContentStaled = false;
  }

  public boolean canPublishContent() {
    return canPublishContent((Workspace) null);
  }

  /**
   * The admin check comes before the closed check, so an admin gets true even for a closed
   * workspace. A null workspace asks whether the member can publish in any of its workspaces.
   */
  public boolean canPublishContent(Workspace ws) {
    if (this.isAdmin) {
      return true;
    }
    if (ws != null) {
      if (ws.isClosed()) {
        return false;
      }
    }

    // Admins return before this point, so an admin never triggers a refresh. The refresh has to
    // happen before the field or map is read, or a stale value would be returned.
    if (canManageContentStaled) {
      refreshCanManageContent();
    }
    if (ws == null) {
      return canPublishContent;
    }

    Map<Workspace, Boolean> map = indexMgr.getCanPublishContentMap(this);
    // A missing key means false, because the refresh only stores true entries. This check also
    // avoids unboxing a null.
    if (!map.containsKey(ws)) {
      return false;
    }
    return map.get(ws);
  }

  public boolean canUpdateDeleteContent() {
    return canUpdateDeleteContent((Workspace) null);
  }

  /**
   * Unlike canPublishContent, a closed workspace returns false here even for an admin.
   */
  public boolean canUpdateDeleteContent(Workspace ws) {
    if (ws == null) {
      if (this.isAdmin) {
        return true;
      }
    } else {
      if (ws.isClosed()) {
        return false;
      }
      if (this.isAdmin) {
        return true;
      }
    }

    if (canManageContentStaled) {
      refreshCanManageContent();
    }
    if (ws == null) {
      return canUpdateDeleteContent;
    }

    Map<Workspace, Boolean> map = indexMgr.getCanUpdateDeleteContentMap(this);
    if (!map.containsKey(ws)) {
      return false;
    }
    return map.get(ws);
  }

  public void invalidateCanManageContent() {
    canManageContentStaled = true;
  }

  /**
   * True if c or any of its subtypes can be published.
   */
  public boolean canPublishSome(Class<?> c) {
    if (canPublish(c)) {
      return true;
    }
    for (Iterator it = channel.getSubTypeList(c).iterator(); it.hasNext();) {
      Class subType = (Class) it.next();
      if (canPublish(subType)) {
        return true;
      }
    }
    return false;
  }

  public boolean canPublishSome(Class<?> c, Workspace ws) {
    return canPublishSome(c, ws, null);
  }

  public boolean canPublishSome(Class<?> c, Workspace ws, Map<String, ?> p) {
    if (canPublish(c, ws, p)) {
      return true;
    }
    for (Iterator it = channel.getSubTypeList(c).iterator(); it.hasNext();) {
      Class subType = (Class) it.next();
      if (canPublish(subType, ws, p)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True only if c and every one of its subtypes can be published.
   */
  public boolean canPublishAll(Class<?> c) {
    if (!canPublish(c)) {
      return false;
    }

    for (Iterator it = channel.getSubTypeList(c).iterator(); it.hasNext();) {
      Class subType = (Class) it.next();
      if (!canPublish(subType)) {
        return false;
      }
    }

    return true;
  }

  public boolean canPublish(Class<?> c) {
    return canPublish(c, getWorkspaceSet());
  }

  public boolean canPublish(Class<?> c, Workspace wks) {
    return canPublish(c, wks, null);
  }

  public boolean canPublish(Class<?> c, Workspace wks, Map<String, ?> p) {
    // A null workspace gives an empty set, so only an admin gets true from internalCanPublish.
    Set<Workspace> set = new TreeSet<Workspace>();
    if (wks != null) {
      set.add(wks);
    }
    return canPublish(c, set, p);
  }

  public boolean canPublish(Class c, Set<? extends Workspace> workspaceSet) {
    return canPublish(c, workspaceSet, null);
  }

  public boolean canPublish(Class c, Set<? extends Workspace> workspaceSet, Map<String, ?> p) {
    boolean bCan = internalCanPublish(c, workspaceSet);

    // The policy manager receives the computed result and has the final say.
    return RightPolicyManager.getInstance().canPublish(bCan, this, c, workspaceSet, p);
  }

  /**
   * Admins may publish with a null or empty workspace set. Everyone else needs at least one open,
   * non-null workspace whose type set contains c.
   */
  protected boolean internalCanPublish(Class<?> c, Set<? extends Workspace> workspaceSet) {
    // special case, admin is the only guy who can publish without any workspace associated
    if (isAdmin() && Util.isEmpty(workspaceSet)) {
      return true;
    }

    if (c == null) {
      return false;
    }

    Set<Workspace> wSet = new HashSet<Workspace>();
    if (workspaceSet != null) {        
      for (Workspace ws : workspaceSet) {
        if (ws == null || ws.isClosed()) {
          continue;
        }

        wSet.add(ws);
      }
    }

    if (Util.isEmpty(wSet)) {
      return false;
    }

    boolean isAvailableInSelectedWorkspaces = false;

    for (Workspace workspace : wSet) {
      if (workspace != null && workspace.getTypeSet().contains(c)) {
        isAvailableInSelectedWorkspaces = true;
        break;
      }
    }

    if (!isAvailableInSelectedWorkspaces) {
      return false;
    } else if (isAdmin()) {
      return true;
    }

    // user content types and forms are granted once available in a selected workspace
    if (Publication.isUserContentType(c) || Form.class.isAssignableFrom(c)) {
      return true;
    }

    DataRight right = getRight(c, true);
    boolean bCan = right != null && right.canPublish(null);

    // Non-publication types depend only on the member's type-level right, whatever the workspaces.
    if (!Publication.class.isAssignableFrom(c)) {
      return bCan;
    }

    // if it's a publication, then we need to check against the workspaces the member belongs to
    for (Workspace workspace : wSet) {
      if (belongsToWorkspace(workspace)) {
        if (workspace.isAdmin(this) && workspace.canPublish(c)) {
          return true;
        } else if (bCan) {
          return true;
        } else {
          DataRight wksRight = getRight(c, true, workspace);
          if (wksRight != null && wksRight.canPublish(null)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public boolean canPublish(Data data) {
    if (data == null) {
      return false;
    } else {
      return canPublish(data.getClass());
    }
  }

  public boolean canArchive(Publication pub) {
    if (pub == null) {
      return false;
    }

    if (pub.getWorkspace() != null && pub.getWorkspace().isClosed()) {
      return false;
    }

    if (this.isAdmin) {
      return true;
    }

    Workflow wf = pub.getWorkflow();
    if (wf == null) {
      return false;
    }

    // Anyone concerned with a content in the default workflow can archive it
    if (wf == WorkflowManager.DEFAULT_WORKFLOW && canWorkOn(pub)) {
      return true;
    }

    // Outside the default workflow, archiving requires involvement in a workspace role tied to a
    // transition leading into workflow state 20.
    for (Iterator it = wf.getIncomingTransitionSet(wf.getState(20)).iterator(); it.hasNext();) {
      WFTransition t = (WFTransition) it.next();
      for (Iterator roleit = t.getRoleSet().iterator(); roleit.hasNext();) {
        WFRole role = (WFRole) roleit.next();
        WKRole wrole = pub.getWorkspace().getRole(role);
        if (wrole != null && wrole.isInvolved(this, true)) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean canUpdateOther(Class<?> c) {
    DataRight right = getRight(c, true);
    if (right == null) {
      return false;
    }
    return right.canUpdateOther(null);
  }

  /**
   * With no workspace, only the type-level right applies. With a workspace, it must be open and
   * the member must belong to it. Workspace admins pass, otherwise the type-level right is tried
   * first and then the workspace-scoped right.
   */
  protected boolean internalCanUpdateDeleteOtherCommon(Class<?> c, Workspace wks, boolean updating) {
    if (wks == null) {
      if (updating) {
        return canUpdateOther(c);
      } else {
        return canDeleteOther(c);
      }
    }

    if (wks.isClosed() || !belongsToWorkspace(wks)) {
      return false;
    } else if (wks.isAdmin(this)) {
      return true;
    } else {
      DataRight right = getRight(c, true);
      if (right != null) {
        if (updating && right.canUpdateOther(null)) {
          return true;
        }
        if (!updating && right.canDeleteOther(null)) {
          return true;
        }
      }

      DataRight wksRight = getRight(c, true, wks);
      if (wksRight == null) {
        return false;
      }
      if (updating) {
        return wksRight.canUpdateOther(null);
      } else {
        return wksRight.canDeleteOther(null);
      }
    }

  }

  /**
   * The computed result is passed to the policy manager, which decides the final answer for both
   * update and delete.
   */
  private boolean canUpdateDeleteOtherCommon(Class c, Workspace wks, boolean updating, Map<String, ?> p) {
    boolean b = internalCanUpdateDeleteOtherCommon(c, wks, updating);
    if (updating) {
      return RightPolicyManager.getInstance().canUpdateOther(b, this, c, wks, p);
    } else {
      return RightPolicyManager.getInstance().canDeleteOther(b, this, c, wks, p);
    }
  }

  public boolean canUpdateOther(Class<?> c, Workspace wks) {
    return canUpdateOther(c, wks, null);
  }

  public boolean canUpdateOther(Class<?> c, Workspace wks, Map<String, ?> p) {
    return canUpdateDeleteOtherCommon(c, wks, true, p);
  }

  public boolean canUpdateOther(Data data) {
    return canUpdateOther(data, new RightInfo());
  }

  public boolean canUpdateOther(Data data, RightInfo info) {
    boolean b = internalCanUpdateOther(data, info);
    if (!b) {
      JcmsUtil.logRightInfo("canUpdateOther", data, this, info, logger);
    }
    return RightPolicyManager.getInstance().canUpdateOther(b, this, data, info);
  }

  protected boolean internalCanUpdateOther(Data data, RightInfo info) {
    boolean b = false;
    // Every refusing path must leave b false, and every granting path must set b before returning,
    // because the finally block logs whenever b is false.
    try {
      if (data == null) {
        info.setExplanation(RightInfo.Explanation.NO_DATA);
        return b;
      }

      if (!channel.isDataWriteEnabled()) {
        info.setExplanation(RightInfo.Explanation.DATA_WRITES_DISABLED);
        return b;
      }

      if (isAdmin()) {
        b = true;
        return b;
      }

      if (data instanceof Workspace) {
        return ((Workspace) data).isAdmin(this);
      }

      if (data instanceof Group) {
        Workspace workspace = ((Group) data).getWorkspace();
        return workspace != null && !workspace.isClosed() && workspace.isAdmin(this);
      }

      if (data instanceof Publication) {
        Publication pub = (Publication) data;
        if (!pub.canBeReadBy(this, true, info)) {
          return b;
        }

        Workspace workspace = pub.getWorkspace();
        if (workspace.isClosed()) {
          info.setExplanation(RightInfo.Explanation.WORKSPACE_CLOSED);
          return b;
        }

        if (workspace.isAdmin(this)) {
          b = true;
          return b;
        }
        
        if (!(pub instanceof UserContent) && !belongsToWorkspace(workspace)) {
          info.setExplanation(RightInfo.Explanation.DO_NOT_BELONG_TO_WORKSPACE);
          return b;
        }

        // An explicit update member or group list grants update rights before any type-level right
        // is consulted.
        Set memberSet = pub.getUpdateMemberSet();
        if (memberSet != null && memberSet.contains(this)) {
          b = true;
          return b;
        }

        Set groupSet = pub.getUpdateGroupSet();
        if (Util.notEmpty(groupSet)) {
          Group[] groupArray = getGroups();
          if (groupArray != null) {
            for (int i = 0; i < groupArray.length; i++) {
              if (groupSet.contains(groupArray[i])) {
                b = true;
                return b;
              }
            }
          }
        }

        // A manager involved in the current workflow state of the publication can update it
        if (checkManagerInRole(pub)) {
          b = true;
          return b;
        }

        // Authors of user content may always update their own content.
        if (pub instanceof UserContent && JcmsUtil.isSameId(data.getAuthor(), this)) {
          b = true;
          return b;
        }

        boolean isAuthor = JcmsUtil.isSameId(data.getAuthor(), this);
        DataRight right = getRight(data);
        if (right != null) {
          if (isAuthor && right.canPublish(data)) {
            b = true;
            return b;
          } else {
            // If the publication restricts update rights and has an explicit member or group list,
            // the type-level update-other right is ignored. Members in those lists were already
            // granted above.
            boolean restrict = pub.getRestrictUpdateRights() && (Util.notEmpty(pub.getUpdateMemberSet()) || Util.notEmpty(pub.getUpdateGroupSet())) ;
            if (!restrict && right.canUpdateOther(data)) {
              b = true;
              return b;
            } else if (restrict) {
              info.setExplanation(RightInfo.Explanation.PUBLICATION_MBR_GRP_UPDATE_RIGHTS);
              return b;
            }
          }
        }

        // Default
        info.setExplanation(isAuthor ? RightInfo.Explanation.CANNOT_PUBLISH : RightInfo.Explanation.CANNOT_UPDATE_OTHER);
      }
      
      return b;
    } finally {
      if (!b) {
        JcmsUtil.logRightInfo("internalCanUpdateOther", data, this, info, logger);
      }
    }
  }

  /**
   * Check if the member has the manager role in the workflow state of the publication
   */
  public boolean checkManagerInRole(final Publication pub) {
    if (pub == null) {
      return false;
    }
    final WFState wfState = pub.getWFState();
    if (wfState == null) {
      return false;
    }
    final Set<WFRole> roles = wfState.getRoleSet();
    if (roles == null) {
      return false;
    }
    final Workspace ws = pub.getWorkspace();
    for (WFRole role : roles) {
      final WKRole wkRole = ws.getRole(role.getId());
      // The manager test does not depend on the role, so this is true only when some role of the
      // current state is a manager role in the workspace and this member is the publication's
      // workflow manager.
      if (wkRole != null && wkRole.isInvolvedManager() && JcmsUtil.isSameId(this, WorkflowManager.getInstance().getManager(pub))) {
        return true;
      }
    }
    return false;
  }

  public boolean canDeleteOther(Data data) {
    return canDeleteOther(data, new RightInfo());
  }

  public boolean canDeleteOther(Data data, RightInfo info) {
    boolean b = internalCanDeleteOther(data, info);
    return RightPolicyManager.getInstance().canDeleteOther(b, this, data, info);
  }

  protected boolean internalCanDeleteOther(Data data, RightInfo info) {
    if (data == null) {
      info.setExplanation(RightInfo.Explanation.NO_DATA);
      return false;
    } else if (!channel.isDataWriteEnabled()) {
      info.setExplanation(RightInfo.Explanation.DATA_WRITES_DISABLED);
      return  false;
    } else if (data instanceof Workspace && (data == channel.getDefaultWorkspace() || ((Workspace) data).isClosed())) {
      // cannot delete default workspace and closed workspace
      return false;
    } else if (isAdmin()) {
      return true;
    } else if (data instanceof Group) {
      Group g = (Group) data;
      return g.getWorkspace() != null && !g.getWorkspace().isClosed() && g.getWorkspace().isAdmin(this);
    } else if (data instanceof Category) {
      Category cat = (Category) data;
      return canManageCategory(cat) && cat.checkDelete(this).isOK();
    } else if (data instanceof Publication) {
      Publication pub = (Publication) data;
      Workspace workspace = pub.getWorkspace();
      if (workspace.isClosed()) {
        info.setExplanation(RightInfo.Explanation.WORKSPACE_CLOSED);
        return false;
      } if (workspace.isAdmin(this)) {
        return true;
      }
      if (!(pub instanceof UserContent) && !belongsToWorkspace(workspace)) {
        info.setExplanation(RightInfo.Explanation.DO_NOT_BELONG_TO_WORKSPACE);
        return  false;
      }
      if (!pub.checkStrongLockMember(this)) {
        info.setExplanation(RightInfo.Explanation.PUBLICATION_LOCKED);
        return false;
      }
      if (data instanceof UserContent && JcmsUtil.isSameId(data.getAuthor(), this)) {
        return true;
      }
      // The workflow-state check is skipped only when the publication is trashed and this member
      // performed that operation.
      if (!pub.isTrashed() || !JcmsUtil.isSameId(pub.getOpAuthor(), this)) {
        Workflow workflow = pub.getWorkflow();
        if (workflow != null && !workflow.isEmpty()) {
          WFState state = workflow.getState(pub.getPstatus());
          if (state != null && !workflow.canWorkInState(pub, this, state)) {
            info.setExplanation(RightInfo.Explanation.CANNOT_WORK_IN_STATE);
            return false;
          }
        }
      }
    }

    // Data types without an earlier return fall through to here. Authors who can publish the data
    // may delete it; anyone else needs the delete-other right.
    boolean isAuthor = JcmsUtil.isSameId(data.getAuthor(), this);
    DataRight right = getRight(data);
    if (right != null) {
      if (isAuthor && right.canPublish(data)) {
        return true;
      } else if (right.canDeleteOther(data)) {
        return true;
      }
    }
    
    info.setExplanation(isAuthor ? RightInfo.Explanation.CANNOT_PUBLISH : RightInfo.Explanation.CANNOT_DELETE_OTHER);
    
    return false;
  }

  public boolean canDeleteOther(Class<?> c) {
    DataRight right = getRight(c, true);
    if (right == null) {
      return false;
    } else {
      return right.canDeleteOther(null);
    }
  }

  public boolean canDeleteOther(Class<?> c, Workspace wks) {
    return canDeleteOther(c, wks, null);
  }

  public boolean canDeleteOther(Class<?> c, Workspace wks, Map<String, ?> p) {
    return canUpdateDeleteOtherCommon(c, wks, false, p);
  }

  // Note that we search for the right, with the workspaces
  public DataRight getRight(Data data) {
    if (data == null) {
      return null;
    }
    Workspace ws = null;
    if (data instanceof Publication) {
      ws = ((Publication) data).getWorkspace();
    }
    return getRight(data.getClass(), true, ws);
  }

  public DataRight getRight(Class<?> c, boolean inherit) {
    return getRight(c, inherit, null);
  }

  /**
   * A right declared on the member itself wins outright; group rights are consulted only when the
   * member has none for that class, and are never merged with it.
   */
  public DataRight getRight(Class<?> underClass, boolean searchInGroupsIfNeeded, Workspace workspace) {
    if (rightFromClassMap != null) {
      DataRight dr = rightFromClassMap.get(underClass.getName());
      if (dr != null) {
        return dr;
      }
    }

    if (searchInGroupsIfNeeded) {
      DataRight dr = this.getRightSearchInGroups(underClass, workspace);
      if (dr != null) {
        return dr;
      }
    }
    return null;
  }

  private DataRight getRightSearchInGroups(Class<?> underClass, Workspace workspace) {
    Group[] gtb = getGroups();
    if (gtb != null) {
      // Rights are gathered in a TreeSet, so rights that compare equal count once. A single right
      // is returned as is; several are merged by unionRightSet.
      TreeSet<DataRight> ts = new TreeSet<>();
      for (int i = 0; i < gtb.length; i++) {
        Group g = gtb[i];
        // Only groups bound to no workspace, or to this very workspace instance, contribute;
        // groups of other workspaces are ignored.
        if (g.getWorkspace() == null || workspace == g.getWorkspace()) {
          DataRight g_dr = g.getRight(underClass);
          if (g_dr != null) {
            ts.add(g_dr);
          }
        }
      }

      if (ts.isEmpty()) {
        return null;
      }

      if (ts.size() == 1) {
        return ts.first();
      }

      return DataRight.unionRightSet(ts);
    }
    return null;
  }

  /**
   * Return <code>true</code> if the current member could create or update or
   * delete on the given publication.
   *
   * @param pub the publication to be checked.
   * @return <code>true</code> or <code>false</code>
   */
  public boolean canWorkOn(Publication pub) {
    // The explanation of a refusal is discarded here; use the two-argument form to read it.
    return canWorkOn(pub, new RightInfo());
  }

  /**
   * Return <code>true</code> if the current member could create or update or
   * delete on the given publication. If <code>false</code> is returned, the
   * given RightInfo holds the explanation.
   *
   * @param pub the publication to be checked.
   * @param info the RightInfo of the operation.
   * @return <code>true</code> or <code>false</code>
   */
  public boolean canWorkOn(Publication pub, RightInfo info) {
    boolean canWorkOn = internalCanWorkOn(pub, info);
    // The right policy manager gets the final say and may overturn the computed result in either
    // direction.
    return RightPolicyManager.getInstance().canWorkOn(canWorkOn, pub, this, info);
  }

  /**
   * The order of checks decides which explanation is reported. Every early return leaves canWorkOn
   * false, so the finally block logs exactly the refusals. The workspace of the publication must
   * not be null.
   */
  boolean internalCanWorkOn(Publication pub, RightInfo info) {
    boolean canWorkOn = false;

    // PRE TEST
    if (pub == null) {
      info.setExplanation(RightInfo.Explanation.NO_DATA);
      return canWorkOn;
    }

    try {

      if (!channel.isDataWriteEnabled()) {
        info.setExplanation(RightInfo.Explanation.DATA_WRITES_DISABLED);
        return canWorkOn;
      }

      Workspace w = pub.getWorkspace();
      // A closed workspace blocks everyone but its own administrators, including global
      // administrators, and the check runs before the disabled-account test.
      if (!w.isAdmin(this) && w.isClosed()) {
        info.setExplanation(RightInfo.Explanation.WORKSPACE_CLOSED);
        return canWorkOn;
      }

      // Disabled account
      if (isDisabled()) {
        info.setExplanation(RightInfo.Explanation.ACCOUNT_DISABLED);
        return canWorkOn;
      }

      // Administrators can always work on the publication
      if (this.isAdmin() || w.isAdmin(this)) {
        canWorkOn = true;
        return canWorkOn;
      }

      // Check update/delete data by other user
      if (!canUpdateOther(pub, info)) {
        // Keep any finer explanation already set by canUpdateOther; fall back to the generic one
        // only when none was given.
        if (info.getExplanation() == null) {
          info.setExplanation(RightInfo.Explanation.CANNOT_UPDATE_OTHER);
        }
        return canWorkOn;
      }

      // Check StrongLock
      if (!pub.checkStrongLockMember(this)) {
        info.setExplanation(RightInfo.Explanation.PUBLICATION_LOCKED);
        return canWorkOn;
      }

      // Workflow test
      Workflow workflow = pub.getWorkflow();
      if (workflow == null || workflow.isEmpty()) {
        canWorkOn = true;
        return canWorkOn;
      }

      // A status with no matching state in the workflow is not restricted, so the member is
      // allowed.
      WFState stateObj = workflow.getState(pub.getPstatus());
      if (stateObj != null) {
        // Member has the right if the state is undefined
        if (!workflow.canWorkInState(pub, this, stateObj)) {
          info.setExplanation(RightInfo.Explanation.CANNOT_WORK_IN_STATE);
          return canWorkOn;
        }
      }

      // Well done
      canWorkOn = true;
      return canWorkOn;
    } finally {
      if (!canWorkOn) {
        // Trace info
        JcmsUtil.logRightInfo("internalCanWorkOn", pub, this, info, logger);
      }
    }
  }

  /**
   * Return <code>true</code> if the member has any kind of administration
   * rights: data edition rights, workspace administration rights, etc ...
   */
  public boolean isWorker() {
    // The raw result is cached per member with a null workspace key. The policy is applied after
    // the cache on every call, so its answer is never cached.
    Boolean isWorker = indexMgr.getIsWorker(this, null);

    boolean ret;
    if (isWorker == null) {
      ret = internalIsWorker();
      indexMgr.putIsWorker(this, null, ret);
    } else {
      ret = isWorker.booleanValue();
    }

    return RightPolicyManager.getInstance().isWorker(ret, this, null);
  }

  /**
   * Return <code>true</code> if the member has any kind of administration
   * rights: datas edition rights, workspace administration rights, etc ...
   */
  protected boolean internalIsWorker() {
    // Administrators are always workers
    if (isAdmin) {
      return true;
    }

    if (isWorkAdmin()) {
      return true;
    }

    // Try to find if the member belongs to a group having
    // explicit right for work admin
    Group[] groups = this.getGroups();
    for (Group group : groups) {
      AccessControlList acl = group.getAccessControlList();

      if (acl != null && acl.isWorker()) {
        return true;
      }
    }

    if (canPublishContent()) {
      return true;
    }

    if (canUpdateDeleteContent()) {
      return true;
    }

    if (canEditCategories()) {
      return true;
    }

    return false;
  }

  /**
   * Return <code>true</code> if the member has any kind of administration
   * rights on a given workspace: datas edition rights, workspace administration
   * rights, etc ...
   */
  public boolean isWorker(Workspace w) {
    Boolean isWorker = indexMgr.getIsWorker(this, w);

    boolean ret;
    if (isWorker == null) {
      ret = internalIsWorker(w);
      indexMgr.putIsWorker(this, w, ret);
    } else {
      ret = isWorker.booleanValue();
    }

    return RightPolicyManager.getInstance().isWorker(ret, this, w);
  }

  protected boolean internalIsWorker(Workspace w) {

    // Workspace is null, call the official isWorker method
    if (w == null) {
      // A null workspace delegates to the global check, which already applies the cache and the
      // policy.
      return isWorker();
    }

    // Administrators are always workers
    if (isAdmin(w)) {
      return true;
    }

    // User does not belongs to the given workspace
    if (!belongsToWorkspace(w)) {
      return false;
    }

    // Try to find if the member belongs to a group having
    // explicit right for work admin
    Group[] groups = this.getGroups();
    for (Group group : groups) {
      // Group ACLs count here only for groups whose workspace has the same id as the given one.
      if (JcmsUtil.isSameId(group.getWorkspace(), w)) {
        AccessControlList acl = group.getAccessControlList();
        if (acl != null && acl.isWorker()) {
          return true;
        }
      }
    }

    if (w.isAdmin(this)) {
      return true;
    }

    if (canPublishContent(w)) {
      return true;
    }

    if (canUpdateDeleteContent(w)) {
      return true;
    }

    if (canEditCategories(w)) {
      return true;
    }

    return false;
  }

  /**
   * Falls back to mode 2 when the member declares no category right. The entry for Category is
   * assumed to be a CategoryRight.
   */
  public int getEditCategoryMode() {
    if (rightFromClassMap != null) {
      CategoryRight cr = (CategoryRight) rightFromClassMap.get(Category.class.getName());

      if (cr != null) {
        return cr.getMode();
      }
    }

    return 2;
  }

  public boolean isAdmin(Workspace w) {
    if (w == null) {
      return this.isAdmin();
    }

    // An unstored workspace never grants administration, not even to a global administrator.
    if (!w.isStored()) {
      return false;
    }

    return w.isAdmin(this);
  }

  /**
   * Return <code>true</code> if the member has explicit rights on data (either
   * to access categories or to get the workflow rights).
   * <ul>
   * <li> Administrators and work administrators [true].</li>
   * <li> Used categories declared for the member [true].</li>
   * <li> A category right, not restricted to groups, with roots and a publish,
   * update or delete right [true].</li>
   * <li> Any other right on a concrete data class [true].</li>
   * <li> [false]</li>
   * </ul>
   */
  public boolean hasExplicitRights() {

    if (this.isAdmin()) {
      return true;
    }

    if (this.isWorkAdmin()) {
      return true;
    }

    // A use category set counts only when the mode is not 2.
    if (this.useCategoryMode != USE_CATEGORY_GROUP_ONLY && !Util.isEmpty(useCategorySet)) {
      return true;
    }

    if (Util.isEmpty(this.getRightFromClassMap())) {
      return false;
    }

    // Check category explicit rights. Don't care if the member can see the
    // data.
    DataRight dr = this.getRightFromClassMap().get(Category.class.getName());
    if (dr instanceof CategoryRight) {
      CategoryRight cr = (CategoryRight) dr;

      // A category right grants explicit rights only when it is not group-only, has roots, and
      // allows publish, update-other or delete-other.
      if (!cr.isGroupOnly() && !Util.isEmpty(cr.getRoots())) {
        if (cr.getPublish() || cr.getUpdateOther() || cr.getDeleteOther()) {
          return true;
        }
      }
    }

    // Search now if the right map contains other rights on data.
    HashMap<String, DataRight> rightMap = Util.getHashMap(this.getRightFromClassMap());
    Iterator<Map.Entry<String, DataRight>> it = rightMap.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, DataRight> e = it.next();

      String dataClassName = e.getKey();

      dr = e.getValue();
      // Category rights were judged above and are dropped here. The remaining entries are also
      // dropped when their class cannot be resolved or is abstract, and any survivor proves an
      // explicit data right.
      if (dr instanceof CategoryRight) {
        it.remove();
      }

      // No data rights can exist on abstract classes. Just ignore it.
      try {
        Class<?> dataClass = channel.getClass(dataClassName);
        if (dataClass == null || Modifier.isAbstract(dataClass.getModifiers())) {
          it.remove();
        }
      } catch (ClassNotFoundException ex) {
        it.remove();
      }
    }

    if (!Util.isEmpty(rightMap)) {
      return true;
    }

    return false;
  }

  public boolean hasWebdavAccess() {
    // WebDAV switched off on the channel refuses everyone, administrators included. Otherwise the
    // member flag is checked first, then any of its groups.
    if (!channel.isWebdavEnabled()) {
      return false;
    }

    if (this.isAdmin()) {
      return true;
    }

    // Member rights 
    if (webdavAccess) {
      return true;
    }

    // Group rights
    Group[] gtb = this.getGroups();
    if (Util.isEmpty(gtb)) {
      return false;
    }

    for (int i = 0; i < gtb.length; i++) {
      Group g = gtb[i];
      if (g != null && g.getWebdavAccess()) {
        return true;
      }
    }

    return false;
  }

  public boolean canUseCaddy() {
    return checkAccessIfAclExists("feature/caddy", null);
  }

  /**
   * Only accounts can be disabled; the marker value is the one written by disable.
   */
  public boolean isDisabled() {
    return this.isAccount() && "x".equals(this.password);
  }

  public void disable() {
    this.password = "x";
  }

  public boolean isLdapAccount() {
    return lastLdapSynchro != null;
  }

  /**
   * Only accounts can be guests; without a configured guest group nobody is.
   */
  public boolean isGuest() {
    if (!isAccount()) {
      return false;
    }
    Group guestGroup = channel.getGuestGroup();
    if (guestGroup == null) {
      return false;
    }
    return this.belongsToGroup(guestGroup);
  }

  // --------------------------------------------------------------------
  // GETTER/SETTER
  // --------------------------------------------------------------------
  
  public Date getLastLdapSynchro() {
    return this.lastLdapSynchro;
  }

  public void setLastLdapSynchro(Date lastLdapSynchro) {
    this.lastLdapSynchro = lastLdapSynchro;
  }

  /**
   * If true, this member is synchronized with LDAP.
   */
  public boolean getLdapSync() {
    return this.ldapSync;
  }

  public void setLdapSync(boolean ldapSync) {
    this.ldapSync = ldapSync;
  }

  public boolean getWebdavAccess() {
    return this.webdavAccess;
  }

  public void setWebdavAccess(boolean webdavAccess) {
    this.webdavAccess = webdavAccess;
  }

  public boolean isEmailVisible() {
    return this.isEmailVisible;
  }

  public void setEmailVisible(boolean isEmailVisible) {
    this.isEmailVisible = isEmailVisible;
  }

  public boolean belongsToGroup(Group group) {
    if (group == null) {
      return false;
    }
    // The write-in-progress flag, an unstored member or a copy that is not the instance held by
    // the channel all make the test use the declared groups and their parents, recomputed now.
    // Only the stored, current instance relies on the group's own member set.
    final boolean hasNoExtraInfo = !Util.toBoolean(getExtraInfo("com.daldator.jcms.data.WRITE_IN_PROGRESS_EXTRA_INFO"), false);

    if (!hasNoExtraInfo || !isStored() || channel.getData(id) != this) {
      return getGroupSet().contains(group);
    }

    // Reached only for the stored, current instance. With no resolved groups it answers false
    // without asking the group.
    if (getGroups() == null || getGroups().length == 0) {
      return false;
    }

    return group.getMemberSet().contains(this);
  }

  /**
   * Indicates whether this member belongs to one of the groups.
   */
  public boolean belongsToGroup(Group[] gtb) {
    if (gtb == null) {
      return false;
    }

    for (int i = 0; i < gtb.length; i++) {
      Group g = gtb[i];
      if (belongsToGroup(g)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Return the shortest time before the cookie expiration date. return 0 if
   * never expired
   * 
   * @return int
   */
  public int getCookieMaxAge() {
    Group[] gtb = getGroups();
    if (Util.isEmpty(gtb)) {
      return 0;
    }
    int res = Integer.MAX_VALUE;
    for (int j = 0; j < gtb.length; j++) {
      Group g = gtb[j];
      if (g != null && g.getCookieMaxAge() != 0) {
        res = Math.min(res, g.getCookieMaxAge());
      }
    }
    // Groups with 0 have no limit and are skipped; the smallest other value wins. For example
    // 3600, 0 and 600 give 600. If all are 0, MAX_VALUE is mapped back to 0.
    return res == Integer.MAX_VALUE ? 0 : res;
  }

  /**
   * The resolved groups are cached in the transient field until refreshGroups clears it. No
   * declared groups caches an empty array, never null.
   */
  public Group[] getGroups() {
    if (this.groups != null) {
      return this.groups;
    }
    if (declaredGroups == null) {
      groups = new Group[0];
      return groups;
    }

    // Collect the declared groups together with their ancestors
    HashSet<Group> set = new HashSet<>();
    for (int i = 0; i < declaredGroups.length; i++) {
      Group g = declaredGroups[i];
      if (g != null) {
        set.addAll(g.getAncestorSet(true));
      }
    }

    groups = set.toArray(new Group[set.size()]);
    return groups;
  }

  /**
   * Unlike getGroups, this is rebuilt on every call and never cached, so it reflects the declared
   * groups as they are now.
   */
  private Set<Group> getGroupSet() {
    long t0 = 0;
    if (logger.isTraceEnabled()) {
      t0 = System.currentTimeMillis();
      logger.trace(MessageFormat.format("getGroupSet({0}): start", JcmsUtil.dataToString(this)));
    }

    Set<Group> groupSet = new HashSet<>();

    if (getDeclaredGroups() != null) {
      for (Group g : getDeclaredGroups()) {
        // add the declared group and its parent groups
        if (g != null) {
          groupSet.add(g);
          fillParentGroups(groupSet, g);
        }
      }
    }

    if (logger.isTraceEnabled()) {
      long t1 = System.currentTimeMillis();
      String timeDiff = t1 - t0 > 1000 ? DateUtil.formatDuration(t1 - t0) : (t1 - t0) + "ms";
      logger.trace(MessageFormat.format("getGroupSet({0}): end (took {1})", JcmsUtil.dataToString(this), timeDiff));
    }
    return groupSet;
  }

  /**
   * Recursion adds the ancestors of each parent before the direct parents themselves; a null group
   * or parent set stops the walk.
   */
  private static void fillParentGroups(Set<Group> allGroup, Group g) {
    if (g != null && g.parentSet != null) {
      for (Group g2 : g.parentSet) {
        fillParentGroups(allGroup, g2);
      }
      // add parent group after children groups in allGroup set
      allGroup.addAll(g.parentSet);
    }
  }

  public Set<Group> getGroupSet(Workspace workspace) {
    if (workspace == null) {
      return null;
    }
    return Util.interSet(Util.getHashSet(this.getGroups()), workspace.getGroupSet());
  }

  public boolean isDeclaredGroup(Group desiredGroup) {
    if (desiredGroup == null || declaredGroups == null) {
      return false;
    }
    for (int i = 0; i < declaredGroups.length; i++) {
      if (desiredGroup == declaredGroups[i]) {
        return true;
      }
    }
    return false;
  }

  public void refreshGroups() {
    this.groups = null;
    this.isWorkspaceSetUpToDate = false;
  }

  public Group[] getDeclaredGroups() {
    return declaredGroups;
  }

  public Set<Group> getDeclaredGroupSet() {
    return this.getDeclaredGroupSet(null);
  }

  /**
   * Return the set of declared groups sorted using the given comparator.
   * 
   * @return a TreeSet containing the member's declared groups sorted
   *         accordingly to the comparator
   */
  public Set<Group> getDeclaredGroupSet(Comparator<Group> comparator) {
    // With no declared groups an empty set is returned and must not be modified. The TreeSet keeps
    // only one of several groups that compare equal, such as groups with the same name under the
    // default comparator.
    Set<Group> declaredGroupSet = Collections.emptySet();
    Group[] groupArray = this.getDeclaredGroups();
    if (Util.notEmpty(groupArray)) {
      Comparator<Group> groupComparator;
      if (comparator != null) {
        groupComparator = comparator;
      } else {
        groupComparator = (Comparator<Group>) ComparatorManager.getComparator(Group.class, "name");
      }

      declaredGroupSet = new TreeSet<>(groupComparator);
      Util.addAll(groupArray, declaredGroupSet);
    }

    return declaredGroupSet;
  }

  public void setDeclaredGroups(Group[] groups) {
    // refreshGroups must follow any change of declared groups so the cached resolved groups and
    // the workspace set are rebuilt.
    this.declaredGroups = (Group[]) Util.cleanObjectArray(groups);
    this.refreshGroups();
  }

  public void addGroup(Group g) {
    if (g == null) {
      return;
    }

    if (Util.isEmpty(this.declaredGroups)) {
      this.declaredGroups = new Group[1];
      this.declaredGroups[0] = g;
      this.refreshGroups();
      return;
    }

    List<Group> al = new ArrayList<>(Arrays.asList(this.declaredGroups));
    // A group already declared, by equals, is not added twice. A new array replaces the old one,
    // so arrays already handed out by getDeclaredGroups stay unchanged.
    if (al.contains(g)) {
      return;
    }

    al.add(g);
    this.declaredGroups = al.toArray(new Group[al.size()]);
    this.refreshGroups();
  }

  public void removeGroup(Group g) {
    if (g == null || this.declaredGroups == null) {
      return;
    }

    // A single remaining group is matched by id and clears the array to null; in other cases the
    // group is matched by equals.
    if (this.declaredGroups.length == 1 && JcmsUtil.isSameId(this.declaredGroups[0], g)) {
      this.declaredGroups = null;
      this.refreshGroups();
      return;
    }

    List<Group> al = new ArrayList<>(Arrays.asList(this.declaredGroups));
    if (al.remove(g)) {
      this.declaredGroups = al.toArray(new Group[al.size()]);
    }
    this.refreshGroups();
  }

  public boolean hasRead(Publication pub) {
    return pub.hasBeenReadBy(this);
  }

  public Notification getNotification() {
    return notification;
  }

  public void setNotification(Notification notification) {
    this.notification = notification;
  }

  public boolean canEditCategories() {
    // The cached flags are recomputed only when marked stale; the default of true forces a refresh
    // on first use.
    if (canManageContentStaled) {
      refreshCanManageContent();
    }
    if (this.canEditCategories) {
      return true;
    }
    // Being a declared category manager, directly or through a group, is enough even without an
    // edition right.
    return this.canManageCategories();
  }

  /**
   * Indicates whether a member has been declared category manager.
   * 
   * @see "CategoryManageRightsIndexManager"
   */
  private boolean canManageCategories() {
    CategoryManageRightsIndexManager catProtocol = CategoryManageRightsIndexManager.getInstance();
    Set<Category> set = catProtocol.getCategorySet(this);
    if (Util.notEmpty(set)) {
      return true;
    }

    Group[] groups = getGroups();
    if (groups != null) {
      for (Group g : groups) {
        set = catProtocol.getCategorySet(g);
        if (Util.notEmpty(set)) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean canEditCategories(Workspace w) {
    if (isAdmin || isAdmin(w)) {
      return true;
    }

    // The workspace must be non-null here unless the member is a global administrator. A category
    // counts when it equals, contains or lies under one of the member's roots in that workspace.
    Set<Category> catSet = w.getCatSet();
    for (Category cat : catSet) {
      for (Category refCat : this.getCategoryRootSet(w)) {
        if (cat == refCat) {
          return true;
        }

        if (cat.containsDescendant(refCat) || refCat.containsDescendant(cat)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Return the union of all the category branches in which this member is a
   * manager. These branches are computed from the declared categories: the
   * channel root categories, channel + workspace special categories, category
   * manage checkbox (+ category.addChild method => category is added to the
   * member right list), member right, group right.
   * <p>
   * This is an expansive operation: one should use it with care.
   * <p>
   * In certain case, you can instead evaluate directly if a category could be
   * browsed by the member (@see #CanManageCategory(Category))
   * 
   * @see #canManageCategory(Category)
   * @see #getCategoryRootSet(Workspace)
   * 
   * @return A hashset containing the declared category roots.
   */
  public Set<Category> getAllCategoryRootSet() {
    Set<Category> allSet = getCategoryRootSet();

    // evaluate also category manage checkbox
    for (Category cat : channel.getDataSet(Category.class)) {
      if (cat.isDeclaredManager(this, false)) {
        allSet.add(cat);
      }
    }

    return allSet;
  }

  /**
   * Return the union of all the category branches in which this member is a
   * manager. These brances are computed from the declared categories: the
   * channel root categories, workspaces if the member is an administrator,
   * member right, group right, special categories (channel, workspaces,
   * categories managers checkbox, etc....).
   * <p>
   * This is an expansive operation: one should use it with care. Only the
   * categories in the server cache (collection, datas) are collected. In
   * certain case, you may instead evaluate directly if a category could be
   * browsed (@see #CanManageCategory(Category))
   * 
   * <p>
   * This method does not consider special rights: category manages checkbox on
   * category, special right managers.
   * 
   * @see #canManageCategory(Category)
   * @see #getAllCategoryRootSet()
   * 
   * @return A hashset containing the declared category roots.
   */
  public Set<Category> getCategoryRootSet() {
    return getCategoryRootSet(null);
  }

  /**
   * Return the union of all the category branches in which this member is a
   * manager in the given workspace. These brances are computed from the
   * declared categories the channel root categories: the channel root
   * categories, workspaces if the member is an administrator, member right,
   * group right, special categories (channel, workspaces, categories managers
   * checkbox, etc....).
   * <p>
   * This is an expansive operation: one should use it with care. Only the
   * categories in the server cache (collection, data) are collected. In certain
   * case, you may instead evaluate directly if a category could be browsed (@see
   * #CanManageCategory(Category))
   * 
   * <p>
   * This method does not consider special rights: category manages checkbox on
   * category, special right managers.
   * 
   * @see #canManageCategory(Category)
   * @see #getAllCategoryRootSet()
   * 
   * @param w the workspace whose right considered. <code>null</code> to search
   *          also outside the workspace.
   * @return A hashset containing the declared category roots.
   */
  public Set<Category> getCategoryRootSet(Workspace w) {
    return getCategoryRootSet(w, true);
  }

  /**
   * Administrators and members with the workspace creation right get all root categories at once.
   * Otherwise the roots come from administered workspaces, the manager checkboxes of the member
   * and its groups, then the member and group category rights.
   */
  private Set<Category> getCategoryRootSet(Workspace w, boolean searchForGroups) {
    // Administrators manage all the root categories
    if (isAdmin) {
      return channel.getRootCategoryAsSet();
    }

    if (checkAccess("admin/work/workspace", null)) {
      return channel.getRootCategoryAsSet();
    }

    Set<Workspace> wkSet = getWorkspaceSet();
    TreeSet<Category> catRootSet = new TreeSet<>();

    // With a workspace given, only that workspace counts; with null, every workspace of the member
    // where it is administrator contributes.
    if (w != null) {
      if (w.isAdmin(this)) {
        catRootSet.addAll(w.getCatSet());
      }
    } else if (Util.notEmpty(wkSet)) {
      for (Workspace localW : wkSet) {
        if (localW.isAdmin(this)) {
          catRootSet.addAll(localW.getCatSet());
        }
      }
    }

    // manager on category checkbox himself
    CategoryManageRightsIndexManager catProtocol = CategoryManageRightsIndexManager.getInstance();
    catRootSet.addAll(catProtocol.getCategorySet(this));

    // manager on category checkbox though own group
    Group[] groups = getGroups();
    if (groups != null) {
      for (Group g : groups) {
        catRootSet.addAll(catProtocol.getCategorySet(g));
      }
    }

    // Member's right
    Set<Category> memberCatRootSet = Collections.emptySet();
    CategoryRight mcr = null;
    if (rightFromClassMap != null) {
      mcr = (CategoryRight) rightFromClassMap.get(Category.class.getName());
      if (mcr != null) {
        memberCatRootSet = mcr.getRoots();
      }
    }

    // A member-only right ignores group category rights entirely.
    if (mcr != null && mcr.isMemberOnly()) {
      TreeSet<Category> retSet = Category.getHighestLevelCategorySet((TreeSet<Category>) Util.unionSet(catRootSet,
          memberCatRootSet));
      return Category.getReadableCatSet(retSet, this);
    }

    // Group's rights
    Set<Category> grpCatRootSet = Collections.emptySet();
    if (searchForGroups && groups != null) {
      TreeSet<DataRight> ts = new TreeSet<>();
      for (int i = 0; i < groups.length; i++) {
        Group g = groups[i];
        // With a null workspace every group right counts; otherwise only global groups and groups
        // of that workspace.
        if (g.getWorkspace() == null || w == null || w == g.getWorkspace()) {
          DataRight g_dr = g.getRight(Category.class);

          if (g_dr != null) {
            ts.add(g_dr);
          }
        }
      }

      DataRight gcr = null;
      if (!ts.isEmpty()) {
        gcr = DataRight.unionRightSet(ts);
        if (gcr != null) {
          grpCatRootSet = ((CategoryRight) gcr).getRoots();
        }
      }
    }

    // A group-only right drops the member's own roots but keeps workspace and checkbox roots.
    if (mcr != null && mcr.isGroupOnly()) {
      TreeSet<Category> retSet = Category.getHighestLevelCategorySet((TreeSet<Category>) Util.unionSet(catRootSet,
          grpCatRootSet));
      return Category.getReadableCatSet(retSet, this);
    }

    // The union is reduced to its highest-level categories and then filtered to those the member
    // can read.
    TreeSet<Category> retSet = Category.getHighestLevelCategorySet((TreeSet<Category>) Util.unionSet(catRootSet,
        memberCatRootSet, grpCatRootSet));
    return Category.getReadableCatSet(retSet, this);
  }

  /**
   * Return <code>true</code> is the member is able to manage the given category
   * (either the member has the particular right to manage this category, or an
   * ascendant, or is manager checkbox is checked, etc ...)
   * <p>
   * The call <code>member.canManageCategory(cat)</code> is quicker than
   * <code>member.getAllCategoryRootSet().contains(cat)</code>
   */
  public boolean canManageCategory(Category cat) {
    return canManageCategory(cat, true, true);
  }

  /**
   * Return <code>true</code> is the member is able to manage the given category
   * (either the member has the particular right to manage this category, or an
   * ascendant, or is manager checkbox is checked, etc ...). The exploration
   * field is given by the two parameters: 'searchForGroups' and
   * 'searchForAncestor'.
   * <p>
   * The call <code>member.canManageCategory(cat)</code> is quicker than
   * <code>member.getAllCategoryRootSet().contains(cat)</code>
   * 
   * @param cat                 the category
   * @param searchForGroups     finds also in account groups
   * @param searchForAncestor   whether the exploration field should also
   *                            consider the ancestor categories (i.e the member
   *                            has the right to manage a category containing the
   *                            given
   *                            category).
   * @return true if the <code>cat</code> is managed by the member.
   */
  public boolean canManageCategory(Category cat, boolean searchForGroups, boolean searchForAncestor) {
    boolean canManageCategory = internalCanManageCategory(cat, searchForGroups, searchForAncestor);
    return RightPolicyManager.getInstance().canManageCategory(canManageCategory, this,  cat, searchForGroups, searchForAncestor);
  }

  protected boolean internalCanManageCategory(Category cat, boolean searchForGroups, boolean searchForAncestor) {
    if (cat == null) {
      return false;
    }

    if (isAdmin) {
      return true;
    }

    // Category must be readable for the member
    // (including interesection with channel, workspace as well)
    if (!canRead(cat, searchForGroups, searchForAncestor)) {
      return false;
    }

    // the category has declared managers
    if (cat.hasDeclaredManagers()) {
      return cat.isDeclaredManager(this);
    }

    // readable + no manager declared ==> try to find if declared managed categories
    // are the cat or one of its ancestor
    Set<Category> catSet = this.getCategoryRootSet(null, searchForGroups);
    for (Category testCat : catSet) {
      if (JcmsUtil.isSameId(cat, testCat)) {
        return true;
      }

      // Without the ancestor search, only an exact id match with a root grants management.
      if (searchForAncestor && cat.hasAncestor(testCat)) {
        return true;
      }
    }

    return false;
  }

  public boolean canCreateWorkspace() {
    return canCreateWorkspace(null);
  }

  public boolean canCreateWorkspace(Workspace w) {
    boolean canCreateWorkspace = internalCanCreateWorkspace(w);
    return RightPolicyManager.getInstance().canCreateWorkspace(canCreateWorkspace, this, w);
  }

  protected boolean internalCanCreateWorkspace(Workspace w) {
    return this.isAdmin() || this.checkAccess("admin/work/workspace", null);
  }

  public boolean canCreateContact() {
    // Contact creation is allowed by default; only the right policy can refuse it.
    return RightPolicyManager.getInstance().canCreateContact(true, this);
  }

  /**
   * Indifferent version of {@link #getExpandedUseCategorySet(boolean)} (
   * <code> searchInGroupsIfNeeded </code> set to <code>true</code>)
   */
  public TreeSet<Category> getExpandedUseCategorySet() {
    return getExpandedUseCategorySet(true);
  }

  public int getUsage() {
    return usage;
  }

  public void setUsage(int usage) {
    this.usage = usage;
  }

  /**
   * Return the label of the usage according the language passed as parameter.
   * 
   * @param language
   *          The language
   * @return The label
   */
  public String getUsageName(String language) {
    return JcmsUtil.glp(language, "ui.adm.mbr-edit.usage." + usage);
  }

  public boolean isAccount() {
    return usage == 0;
  }

  /**
   * A BCrypt hash means a local password is stored. For an enabled account this and
   * isExternalAuthentication are mutually exclusive, and both are false for contacts and disabled
   * members.
   */
  public boolean isAllAuthentication() {
    return isAccount() && !isDisabled() && BCryptUtil.isBCryptHash(getPassword());
  }

  public boolean isExternalAuthentication() {
    return isAccount() && !isDisabled() && !BCryptUtil.isBCryptHash(getPassword());
  }

  public boolean isContact() {
    return usage == 1;
  }

  public boolean isValidAccount() {
    return isAccount() && !isDisabled();
  }

  /**
   * Computes the categories this member may use, cached per request under a key built from the
   * member id and useGroups, so both variants are cached separately. The cached set is returned as
   * is, so callers must not modify it.
   */
  private TreeSet<Category> getExpandedUseCategorySet(boolean useGroups) {

    HttpServletRequest request = channel.getCurrentServletRequest();
    if (request != null) {
      String key = id + ".getExpandedUseCategorySet-" + useGroups;
      TreeSet<Category> cats = (TreeSet<Category>) request.getAttribute(key);
      if (cats != null) {
        return cats;
      }
    }

    TreeSet<Category> return_ = new TreeSet<Category>();

    // An administrator gets only the root category, which covers every descendant when callers
    // check ancestors.
    if (isAdmin) {
      return_.add(channel.getRootCategory());
      return return_;
    }

    // Ajouter les categories des espaces administres par le membre
    Set<Workspace> workspaceSet = getWorkspaceSet();
    if (Util.notEmpty(workspaceSet)) {
      for (Workspace wkp : workspaceSet) {
        if (!wkp.isAdmin(this)) {
          continue;
        }
        return_.addAll(wkp.getCatSet());
      }
    }

    // Ajouter les categories gerees
    CategoryUseRightsIndexManager idxMgr = CategoryUseRightsIndexManager.getInstance();

    // ajout des categories directes
    return_.addAll(idxMgr.getCategorySet(this));

    // ajout des categories heritees des groupes
    Group[] groups = getGroups();
    if (groups != null) {
      for (Group grp : groups) {
        return_.addAll(idxMgr.getCategorySet(grp));
      }
    }

    // useCategoryMode 2 ignores the member's own use categories and mode 1 ignores those inherited
    // from groups. Mode 0 keeps both.
    if ((useCategoryMode != USE_CATEGORY_GROUP_ONLY) && (useCategorySet != null)) {
      return_.addAll(useCategorySet);
    }

    if (useGroups && (useCategoryMode != USE_CATEGORY_MEMBER_ONLY) && (groups != null)) {
      for (int i = 0; i < groups.length; i++) {
        if ((groups[i] == null) || (groups[i].getUseCategorySet() == null)) {
          continue;
        }
        return_.addAll(groups[i].getUseCategorySet());
      }
    }

    return_.addAll(getCategoryRootSet());

    // The collected set is reduced to its highest-level categories and then to those this member
    // can read, so the cache holds the filtered result.
    return_ = (TreeSet<Category>) Category.getReadableCatSet(Category.getHighestLevelCategorySet(return_), this);

    if (request != null) {
      String key = id + ".getExpandedUseCategorySet-" + useGroups;
      request.setAttribute(key, return_);
    }

    return return_;
  }

  public boolean canUseCategory(final Category cat) {
    return canUseCategory(cat, true, true);
  }

  public boolean canUseCategory(final Category cat, boolean useGroups, boolean useAncestors) {
    // The raw result is passed to the right policies, which have the final say and may grant or
    // deny regardless of it.
    boolean canUseCategory = internalCanUseCategory(cat, useGroups, useAncestors);
    RightPolicyManager rightMgr = RightPolicyManager.getInstance();
    return rightMgr.canUseCategory(canUseCategory, this, cat, useGroups, useAncestors);
  }

  /**
   * internal canUseCategory(cat, useGroups, useAncestors), before the right policies are applied.
   */
  protected boolean internalCanUseCategory(final Category cat, boolean useGroups, boolean useAncestors) {
    if (cat == null) {
      return false;
    }

    if (isAdmin) {
      return true;
    }

    final Predicate<Category> predicate = new Predicate<Category>() {
      @Override
      public boolean test(Category category) {
        return category.isSelectable();
      }
    };

    if (!predicate.test(cat)) { // Exclude non-selectable category
      return false;
    }

    // Le membre doit pouvoir lire la categorie
    if (!canRead(cat, useGroups, useAncestors)) {
      return false;
    }

    for (Category catkey : getExpandedUseCategorySet(useGroups)) {
      if (!predicate.test(catkey)) {
        continue;
      }
      if (cat == catkey) {
        return true;
      } else if (useAncestors && cat.hasAncestor(catkey)) {
        return true;
      }
    }

    if (canManageCategory(cat, useGroups, useAncestors)) {
      return true;
    }

    return false;
  }

  /**
   * Can this member use one of the descendant categories of <code>category</code>.
   * 
   * @param category
   * @param withSelf
   * @return true if this member can use one of the descendant categories, or the category itself if <code>withSelf</code>
   *         is <code>true</code>
   */
  public boolean canUseDescendantCategories(Category category, boolean withSelf) {
    if (category == null) {
      return false;
    }
    if (withSelf && canUseCategory(category)) {
      return true;
    }
    for (Category catkey : category.getDescendantSet()) {
      if (canUseCategory(catkey)) {
        return true;
      }
    }
    return false;
  }

  public TreeSet<Category> getUseCategorySet() {
    return useCategorySet;
  }

  public void setUseCategorySet(TreeSet<Category> useCategorySet) {
    this.useCategorySet = useCategorySet;
  }

  public int getUseCategoryMode() {
    return useCategoryMode;
  }

  public void setUseCategoryMode(int useCategoryMode) {
    this.useCategoryMode = useCategoryMode;
  }

  public TreeSet<Category> getReadCategorySet() {
    return readCategorySet;
  }

  public void setReadCategorySet(TreeSet<Category> read) {
    this.readCategorySet = read;
  }

  public TreeSet<Member> getDelegateMemberSet() {
    return getDelegateMemberSet(true);
  }

  /**
   * For DB members, the delegates are resolved once from the stored ids on the first call. For
   * other members with merge set, delegates held as DB ids are merged into a clone, so the stored
   * set is left unchanged.
   */
  public TreeSet<Member> getDelegateMemberSet(boolean merge) {
    // DB members resolve their delegates lazily from the stored ids
    if (isDBData() && !delegateMbrIdSetInit) {
      setDelegateMemberSet(JcmsUtil.idCollectionToDataTreeSet(delegateMbrIdSet, Member.class));
      delegateMbrIdSetInit = true;
    }
    if (merge && !isDBData() && !Util.isEmpty(delegateMemberSetDBID)) {
      return (TreeSet<Member>) mergeHybridLink(Member.class, (TreeSet<Member>) delegateMemberSet.clone(), delegateMemberSetDBID);
    }
    return delegateMemberSet;
  }

  public void setDelegateMemberSet(TreeSet<Member> delegateMemberSet) {
    this.delegateMemberSet = delegateMemberSet;
  }

  public HashSet<String> getDelegateMemberSetDBID() {
    return delegateMemberSetDBID;
  }

  public void setDelegateMemberSetDBID(HashSet<String> delegateMemberSetDBID) {
    this.delegateMemberSetDBID = delegateMemberSetDBID;
  }

  public void updateDelegationHolderSet(Member delegate, boolean add) {
    if (add) {
      indexMgr.addDelegate(this, delegate);
    } else {
      indexMgr.removeDelegate(this, delegate);
    }
  }

  public Set<Member> getDelegationHolderSet() {
    return indexMgr.getDelegateSet(this);
  }

  @Override
  protected void splitHybridCollections(Data data) {
    super.splitHybridCollections(data);
    if (!isDBData()) {
      Member mbr = (Member) data;
      // The DB id set is recomputed only when there is no previous data or the delegate collection
      // was replaced. The same set object means the ids are still valid.
      if (mbr == null || mbr.delegateMemberSet != delegateMemberSet) {
        delegateMemberSetDBID = computeDBIDSet(delegateMemberSet);
      }
    }
  }

  @Override
  protected void cleanHybridCollections() {
    super.cleanHybridCollections();
    if (!isDBData()) {
      cleanHybridCollection(delegateMemberSet);
    }
  }

  public String getEncodedAlertRules() {
    return AlertRule.toJSON(alertRuleSet);
  }

  public void setEncodedAlertRules(String alertRules) {
    setAlertRuleSet(AlertRule.getAlertRuleSet(alertRules));
  }

  public Set<AlertRule> getAlertRuleSet() {
    return alertRuleSet;
  }

  public void setAlertRuleSet(Set<AlertRule> alertRuleSet) {
    this.alertRuleSet = alertRuleSet;
  }

  /**
   * A null rule set stays null. An empty set is replaced by the default rules only when
   * userDefault is true.
   */
  public Set<AlertRule> getAlertRuleSet(boolean userDefault) {
    if (alertRuleSet == null) {
      return null;
    } else if (userDefault && Util.isEmpty(alertRuleSet)) {
      return AlertManager.getInstance().getDefaultAlertRuleSet();
    }
    return alertRuleSet;
  }

  public List<Alert> getAlertList() {
    return AlertManager.getInstance().getAlertList(this);
  }

  public List<Alert> getAlertList(Alert.Level level, Boolean allLevel) {
    return AlertManager.getInstance().getAlertList(this, level, allLevel);
  }

  public String getLangSalutation(String cuLang) {
    // The key is built from the language and the salutation code, for example
    // "en.ui.com.lbl.salut.1". An unknown key gives an empty string.
    return channel.getProperty(cuLang + ".ui.com.lbl.salut." + salutation, "");
  }

  public String getLanguage() {
    // A member without its own language follows the channel language.
    if (language == null) {
      return channel.getLanguage();
    }
    return language;
  }

  /**
   * Set the language of this member.
   * 
   * @see I18nUtil#getValidLanguageKey(String)
   */
  public void setLanguage(String language) {
    this.language = I18nUtil.getValidLanguageKey(language);
    // The cached locale depends on language and country, so it is reset here and must be rebuilt
    // on the next read.
    this.locale = null;
  }

  public String getCountry() {
    if (country == null) {
      return channel.getCountry();
    }
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
    this.locale = null;
  }

  /** COLLABORATIF - Retourne true si le membre peut créer une copie de travail */
  public boolean canCreateWorkCopy(Publication pub) {
    if (pub == null) {
      return false;
    }
    return pub.canCreateWorkCopy(this);
  }

  /** COLLABORATIF - Retourne true si le membre peut fusionner une copie de travail */
  public boolean canMergeWorkCopy(Publication pub) {
    if (pub == null) {
      return false;
    }
    return pub.canMergeWorkCopy(this);
  }

  public Set<Workspace> getWorkspaceSet() {
    if (!isWorkspaceSetUpToDate) {
      reallyRefreshWorkspaceSet();
    }

    return indexMgr.getWorkspaceSet(this);
  }

  public void refreshWorkspaceSet() {
    // While the channel is unavailable, the index is only cleared and marked stale, so the first
    // getWorkspaceSet call after startup rebuilds it.
    if (!channel.isAvailable()) {
      indexMgr.clearWorkspaceSet(this);
      isWorkspaceSetUpToDate = false;
    } else {
      reallyRefreshWorkspaceSet();
    }
  }

  /**
   * Rebuilds the workspace index from scratch: workspaces of the member's groups, then those it
   * administers, then the right policy filter. It clears the index first, so entries from a
   * previous run never survive.
   */
  private void reallyRefreshWorkspaceSet() {
    indexMgr.clearWorkspaceSet(this);

    // Add groups' workspace.
    Group[] mgs = getGroups();
    // With no groups array, the method returns before administered workspaces are added and before
    // the up-to-date flag is set. The next getWorkspaceSet call will therefore rebuild again.
    if (mgs == null) {
      return;
    }
    for (Group grp : mgs) {
      if ((grp != null) && (grp.getWorkspace() != null)) {
        indexMgr.addWorkspace(this, grp.getWorkspace());
      }
    }

    // And workspaces administrated by this member
    Set wkpSet = channel.getDataSet(Workspace.class);
    if (wkpSet != null) {
      for (Iterator itWkp = wkpSet.iterator(); itWkp.hasNext();) {
        Workspace wkp = (Workspace) itWkp.next();
        if (wkp == null) {
          continue;
        }
        List admins = wkp.getAdministrators(false);
        if (admins == null) {
          continue;
        }
        for (Iterator it = admins.iterator(); it.hasNext();) {
          Member admin = (Member) it.next();
          if (JcmsUtil.isSameId(admin, this)) {
            indexMgr.addWorkspace(this, wkp);
          }
        }
      }
    }

    // Apply workspace policies
    Set wksSet = indexMgr.getWorkspaceSet(this);
    Set filteredWsp = RightPolicyManager.getInstance().getWorkspaceSet(wksSet, this);
    // The policy result is compared by identity. A different set object means the policy changed
    // it, and only then is the index replaced with a sorted copy.
    if (filteredWsp != wksSet) {
      indexMgr.setWorkspaceSet(this, new TreeSet<Workspace>(filteredWsp));
    }

    isWorkspaceSetUpToDate = true;
  }

  /**
   * Applies the change to the stored instance of this member, not to this object, because the
   * workspace index is kept for that instance.
   */
  public void updateWorkspaceSet(Workspace wkp, boolean add) {
    if (wkp == null) {
      return;
    }

    Member me = channel.getMember(this.id);
    if (me == null) {
      return;
    }

    if (!channel.isAvailable()) {
      indexMgr.clearWorkspaceSet(me);
      me.isWorkspaceSetUpToDate = false;
    } else {
      // A stale index is left alone, because the next read rebuilds it completely. A current one
      // is rebuilt first and then given the add or remove.
      if (me.isWorkspaceSetUpToDate) {
        me.reallyRefreshWorkspaceSet();
      }

      if (add) {
        indexMgr.addWorkspace(me, wkp);
      } else {
        indexMgr.removeWorkspace(me, wkp);
      }
    }

    invalidateCanManageContent();
  }

  /** COLLABORATIF - Retourne true si le membre appartient au collaboratif wkp */
  public boolean belongsToWorkspace(Workspace wkp) {
    if (wkp == null) {
      return false;
    }
    // Only the stored instance has a maintained workspace index. Any other instance, such as one
    // being edited, is checked from its own groups and from the workspace administrators.
    if (isPersisted() && (channel.getData(this.id) == this)) {
      // member is the stored instance
      Set<Workspace> wkpSet = getWorkspaceSet();
      return wkpSet.contains(wkp);
    } else {
      // member is not the stored instance: check its groups
      Set<Group> grpSet = getGroupSet();
      Iterator<Group> iter = grpSet.iterator();
      while (iter.hasNext()) {
        Group grp = iter.next();
        if (grp == null || grp.getWorkspace() == null) {
          continue;
        }
        Workspace workspace = grp.getWorkspace();
        if (JcmsUtil.isSameId(wkp, workspace)) {
          return true;
        }
      }
      // Administrator case
      List<Member> admins = wkp.getAdministrators();
      for (Member admin : admins) {
        if (JcmsUtil.isSameId(this, admin)) {
          return true;
        }
      }
      return false; // Member does not belong to the workspace
    }
  }

  public Set<Publication> getWorkspacePublicationSet() {
    Comparator<? super Publication> comp = Data.getCdateComparator();
    Set<Publication> wksPubSet = new TreeSet<Publication>(comp);
    Set<Workspace> wksSet = getWorkspaceSet();
    for (Workspace cuWks : wksSet) {
      wksPubSet.addAll(cuWks.getPubSet());
    }
    return wksPubSet;
  }

  /**
   * Tests whether the member belongs to a role, and returns explicit role if so
   * 
   * @return the explicit role to which this member belongs, <code>null</code> otherwise
   */
  public WKRole belongsToRole() {
    return belongsToRole(true);
  }

  public WKRole belongsToRole(boolean checkRBAC) {
    Set<WKRole> roles = channel.getDataSet(WKRole.class);
    if (roles == null) {
      return null;
    }

    for (WKRole role : roles) {
      if (role == null) {
        continue;
      }
      if (belongsToRole(role, checkRBAC)) {
        return role;
      }
    }
    return null;
  }

  /**
   * Tests whether the member belongs to a role
   * 
   * @param role
   * @return true if the member does belong to the specified role.
   */
  public boolean belongsToRole(WKRole role) {
    return belongsToRole(role, true);
  }

  public boolean belongsToRole(WKRole role, boolean checkRBAC) {
    if (role == null) {
      return false;
    }

    return role.isExplicitInvolved(null, this, checkRBAC);
  }

  /**
   * Returns the set of administrated workspaces that this user belongs to
   */
  public SortedSet<Workspace> getAdministratedWorkspaceSet() {
    SortedSet<Workspace> wksSet = new TreeSet<Workspace>();
    for (Workspace wks : getWorkspaceSet()) {
      if (wks.isAdmin(this)) {
        wksSet.add(wks);
      }
    }
    return wksSet;
  }

  /** Returns true if it administrates any of its workspaces */
  public boolean isWorkAdmin() {
    for (Workspace cuWks : getWorkspaceSet()) {
      if (cuWks.isAdmin(this)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns <code>curr</code> if this member is a worker there and can publish <code>class_</code> in it, else the first
   * administrated workspace, else the first workspace where it is a worker and can publish <code>class_</code>.
   * Default workspace will be taken if nothing matches. (<code>class_</code> may be <code>null</code>.)
   */
  public Workspace getFavoriteWorkspace(Workspace curr, Class<?> class_) {
    if ((curr != null) && (isWorker(curr))) {
      if ((class_ == null) || canPublish(class_, curr)) {
        return curr;
      }
    }

    // Return first administrated workspace
    for (Workspace cuWks : getWorkspaceSet()) {
      if (cuWks.isAdmin(this)) {
        return cuWks;
      }
    }

    // Return first workspace where the class can be published
    for (Workspace cuWks : getWorkspaceSet()) {
      if (isWorker(cuWks)) {
        if (class_ == null) {
          return cuWks;
        } else {
          if (canPublish(class_, cuWks)) {
            return cuWks;
          }
        }
      }
    }

    return channel.getDefaultWorkspace();
  }

  /**
   * @return Find the team portal of the user. Groups are parsed per deep level (proximity). Return null if no portal found
   */
  public PortalInterface getTeamPortal() {
    // The search is breadth-first. All direct groups are tried before their parents, so the
    // closest group with a team portal wins.
    Set<Group> groupSet = getOrganizationGroupSet();
    if (groupSet == null) {
      return null;
    }
    List<Group> groupList = new ArrayList<>(groupSet);
    PortalInterface team = null;
    while (!groupList.isEmpty()) {
      Group grp = groupList.remove(0);
      team = grp.getTeamPortal();
      if (team != null) {
        return team;
      }
      // Then look in the parent groups
      if (grp.getParentSet() != null) {
        groupList.addAll(grp.getParentSet());
      }
    }
    return null;
  }

  public boolean isEmailValid(boolean ignoredIfDisabled) {
    if (Util.isEmpty(email)) {
      return false;
    }

    if (ignoredIfDisabled && isDisabled()) {
      return false;
    }

    return true;
  }

  public String getFullEmail() {
    if (Util.isEmpty(getEmail())) {
      return "";
    }
    // Cached until the first or last name changes. If the address cannot be built, the bare email
    // is used instead.
    if (fullEmail == null) {
      String fullName = JcmsUtil.unescapeHtml(getFullName());
      try {
        InternetAddress adr = new InternetAddress(getEmail(), fullName);
        fullEmail = adr.toUnicodeString();
      } catch (Exception e) {
        fullEmail = getEmail();
      }
    }
    return fullEmail;
  }

  public String getFriendlyName() {
    if (Util.notEmpty(firstName)) {
      return firstName;
    } else {
      return getFullName();
    }
  }

  /**
   * The signup key encrypts the id, the login and the creation time, so the confirmation step must
   * rebuild the same value. Changing the login invalidates links already sent.
   */
  public String getSignupConfirmationUrl(String passwd) {
    String password1 = channel.crypt(passwd);
    String signupKey = channel.crypt(this.id + this.login + this.cdate.getTime());

    return channel.getUrl() + ResourceHelper.getSignUpV() + "?password1=" + ServletUtil.encodeURL(password1) + "&signupKey="
        + ServletUtil.encodeURL(signupKey) + "&mid=" + this.id;
  }

  /**
   * Alert the configured members of the sign-up, then send this member a confirmation email (if
   * <code>doneWithConfirmation</code> is <code>true</code>) or a welcome email (if <code>goodPassword</code> is
   * <code>true</code>).
   * 
   * @return true if no message had to be sent to this member or it has been successfully sent
   */
  public boolean alertSignup(String passwd, boolean doneWithConfirmation, boolean goodPassword) {

    // Members to alert of the sign-up
    String[] alertMemberList = channel.getStringArrayProperty("channel.sign-up.alert.members", null);
    StringBuffer recipients = new StringBuffer();

    for (int i = 0; (alertMemberList != null) && (i < alertMemberList.length); i++) {
      Member toMbr = channel.getMember(alertMemberList[i]);
      if ((toMbr != null) && Util.notEmpty(toMbr.getEmail()) && MailUtil.checkEmail(toMbr.getEmail())) {
        // Recipients are joined with commas and keep a trailing comma. Members without an email
        // address, or with one that fails the check, are skipped.
        recipients.append(toMbr.getEmail()).append(",");
      }
    }
    try {
      if (recipients.length() > 0) {
        MailMessage mm = new MailMessage("sign-up.alert");
        mm.setTo(recipients.toString());
        mm.setSubject(JcmsUtil.glp(this.getLanguage(), "msg.sign-up.alert.subject", channel.getName()));
        mm.setContentText(JcmsUtil.glp(this.getLanguage(), "msg.sign-up.alert", this.getFullName(), channel.getName()));

        mm.send();
      }
    } catch (Exception e) {
      logger.warn("An exception occured while sending mail alert to member", e);
    }

    String templateName = null;
    String subjectMsg = null;
    String contentMsg = null;
    // With confirmation, the mail carries the confirmation link, and also the clear password when
    // goodPassword is true. Without confirmation, a welcome mail with the password is sent only
    // when goodPassword is true.
    if (doneWithConfirmation) {
      // Remind member about confirmation
      templateName = "sign-up.confirmation";

      String confirmationUrl = getSignupConfirmationUrl(passwd);

      // mail subject
      subjectMsg = JcmsUtil.glp(this.getLanguage(), "msg.sign-up.confirmation-subject", channel.getName());

      // mail body
      contentMsg = goodPassword
          ? JcmsUtil.glp(this.getLanguage(), "msg.sign-up.confirmation2", this.getFullName(), channel.getName(),
              confirmationUrl, passwd)
          : JcmsUtil.glp(this.getLanguage(), "msg.sign-up.confirmation", this.getFullName(), channel.getName(), confirmationUrl);
    } else if (goodPassword) {
      // Reminder with password
      templateName = "sign-up.account-created";

      // mail subject
      subjectMsg = JcmsUtil.glp(this.getLanguage(), "ui.fo.mail.account-created.subject", channel.getName());

      // mail body
      contentMsg = JcmsUtil.glp(this.getLanguage(), "ui.fo.mail.account-created.content", getFriendlyName(), channel.getName(),
          getLogin(), passwd, channel.getUrl()) + "\n"
          + JcmsUtil.glp(this.getLanguage(), "ui.adm.mail.signature", channel.getName(), channel.getUrl());
    } else {
      // Nothing to send to this member counts as success.
      return true;
    }

    try {
      MailMessage mm = new MailMessage(templateName);
      mm.setTo(this);
      mm.setSubject(subjectMsg);
      mm.setContentText(contentMsg);

      mm.send();
    } catch (Exception e) {
      logger.warn("An exception occured while sending confirmation email", e);
      return false;
    }
    return true;
  }

  public boolean hasPhoto() {
    return Util.notEmpty(photo);
  }

  public boolean canUploadPhoto() {
    if (isAdmin()) {
      return true;
    }
    // check channel property
    if (Util.toBoolean(channel.getProperty("member.photo.upload", null), false)) {
      return true;
    }
    Map<String, Object> map = new HashMap<String, Object>();
    return (checkAccess("admin/users/member", map)
        || checkAccess("admin/users/dbmember", map));
  }

  /**
   * The checks run from the broadest to the most specific: portal feature, workspace feature,
   * workspace state and local part, then the member's rights.
   */
  public boolean canSendMail(Workspace wks) {
    // Check portal incoming feature first
    if (!channel.isIncomingMailEnabled()) {
      return false;
    }

    // Check workspace incoming feature.
    if ((wks == null) || !wks.isIncomingMailEnabled()) {
      return false;
    }

    // Check workspace status and valid local part
    if (wks.isClosed() || wks.isModel() || !MailUtil.checkEmailLocalPart(wks.getIncomingMailLocalPart())) {
      return false;
    }

    // Check workspace admin right
    if (isAdmin(wks)) {
      return true;
    }

    // Check publication rights on file documents and mail messages
    try {
      // The mail message type is looked up by name. If that class is absent, the error is logged
      // and the result is false.
      return canPublish(DBFileDocument.class, wks) && canPublish(channel.getClass("generated.DBMailMessage"), wks);
    } catch (ClassNotFoundException ex) {
      logger.warn(ex, ex);
    }

    return false;
  }

  /*
   * --------------------------------------------------------------------------------
   * EditableData management
   * --------------------------------------------------------------------------------
   */
  /**
   * Name of the member
   */
  @Override
  public String getDataName(String lang) {
    return Util.getString(getFullName(), "");
  }

  /**
   * Link to the member photo
   */
  @Override
  public String getDataImage() {
    return getPhoto();
  }

  /**
   * Link to the member photo
   */
  @Override
  public String getDataImage(String lang, boolean defaultImage) {
    return getDataImage();
  }

  /*
   * --------------------------------------------------------------------------------
   * Member mutators management
   * --------------------------------------------------------------------------------
   */

  public String getLastName() {
    return getName();
  }

  public void setLastName(String name) {
    setName(name);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    // The full name and full email are derived from the name, so both caches are reset.
    this.fullName = null;
    this.fullEmail = null;
    this.name = name;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.fullName = null;
    this.fullEmail = null;
    this.firstName = firstName;
  }

  public boolean isAdmin() {
    return isAdmin;
  }

  public void setAdmin(boolean isAdmin) {
    this.isAdmin = isAdmin;
  }

  public String getSalutation() {
    return salutation;
  }

  public void setSalutation(String salutation) {
    this.salutation = salutation;
  }

  public String getOrganization() {
    return this.organization;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
  }

  public String getDepartment() {
    return this.department;
  }

  public void setDepartment(String department) {
    this.department = department;
  }

  /**
   * Returns the organization and the department, separated by " - " when both are set.
   */
  public String getOrganizationAndDepartment() {
    StringBuilder values = new StringBuilder();
    boolean hasNext = false;
    if (Util.notEmpty(this.organization)) {
      values.append(this.organization);
      hasNext = true;
    }
    if (Util.notEmpty(this.department)) {
      if (hasNext) {
        values.append(" - ");
      }
      values.append(this.department);
    }
    return values.toString();
  }

  /**
   * Returns the job title
   */
  public String getJobTitle() {
    return jobTitle;
  }

  /**
   * Sets the job title
   * @param jobTitle the job title to set
   */
  public void setJobTitle(String jobTitle) {
    this.jobTitle = jobTitle;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  /**
   * Return the parsed member phone number
   * 
   * @return {@link PhoneNumber}
   */
  public PhoneNumber getPhoneNumber() {
    // The number is parsed using the member's country, so changing the country can change the
    // result for the same phone string.
    return PhoneNumberUtil.parseNumber(getPhone(), getCountry());
  }

  public String getMobile() {
    return mobile;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  /**
   * Return the parsed member mobile phone number
   * 
   * @return {@link PhoneNumber}
   */
  public PhoneNumber getMobilePhoneNumber() {
    // Parsed with the member's country, like getPhoneNumber.
    return PhoneNumberUtil.parseNumber(getMobile(), getCountry());
  }

  public String getStreet() {
    return street;
  }

  public void setStreet(String street) {
    this.street = street;
  }

  public String getPostalCode() {
    return postalCode;
  }

  public void setPostalCode(String postalCode) {
    this.postalCode = postalCode;
  }

  public String getPoBox() {
    return poBox;
  }

  public void setPoBox(String poBox) {
    this.poBox = poBox;
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public String getLocality() {
    return locality;
  }

  public void setLocality(String locality) {
    this.locality = locality;
  }

  public String getAddress() {
    return address;
  }

  public boolean hasAnyAddress() {
    return hasStructuredAddress() || Util.notEmpty(getAddress());
  }

  public boolean hasStructuredAddress() {
    return Util.notEmpty(getStreet())
        || Util.notEmpty(getLocality())
        || Util.notEmpty(getRegion())
        || Util.notEmpty(getPoBox())
        || Util.notEmpty(getPostalCode());
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
    // fullEmail is cached from the email, so it is dropped here and rebuilt on next use.
    fullEmail = null;
  }

  public String getInfo() {
    return info;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  public String getPhoto() {
    return photo;
  }

  public void setPhoto(String photo) {
    this.photo = photo;
  }

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
  
  public java.util.HashMap<String, DataRight> getRightFromClassMap() {
    return rightFromClassMap;
  }

  public void setRightFromClassMap(java.util.HashMap<String, DataRight> rightFromClassMap) {
    this.rightFromClassMap = rightFromClassMap;
  }
  
  public Set<Publication> getPublicationSet() {
    return indexMgr.getPublicationSet(this);
  }

  /**
   * add true indexes the publication for this member; false removes it.
   */
  public void updatePublicationSet(Publication pub, boolean add) {
    if (add) {
      indexMgr.addPublication(this, pub);
    }
    else {
      indexMgr.removePublication(this, pub);
    }
  }

  public Set<Content> getContentSet() {
    return indexMgr.getContentSet(this);
  }

  public void updateContentSet(Content c, boolean add) {
    if (add) {
      indexMgr.addContent(this, c);
    }
    else {
      indexMgr.removeContent(this, c);
    }
  }
  
  public static Comparator<Member> getNameComparator() {
    return new NameComparator<Member>();
  }

  public static Comparator<Member> getFirstNameComparator() {
    return new FirstNameComparator<Member>();
  }

  public static Comparator<Member> getLoginComparator() {
    return new LoginComparator<Member>();
  }

  public static Comparator<Member> getGroupComparator(Comparator<Group> groupComparator) {
    return new GroupComparator<Member>(groupComparator);
  }

  public static Comparator<Member> getPublicationCountComparator() {
    return new PublicationCountComparator<Member>();
  }

  public static Comparator<Member> getRightComparator() {
    return new RightComparator<Member>();
  }

  public static Comparator<Member> getLdapComparator() {
    return new LdapAccountComparator<Member>();
  }
  
  public static Comparator<Member> getLastLdapSyncComparator() {
    return new LastLdapSyncComparator<Member>();
  }
  
  public static Comparator<Member> getLangComparator() {
    return new LangComparator<Member>();
  }

  public static Comparator<Member> getWebdavComparator() {
    return new WebdavComparator<Member>();
  }

  public static Comparator<Member> getSessionComparator() {
    return new SessionComparator<Member>();
  }

  public static Comparator<Member> getLastLoginDateComparator() {
    return new LastLoginDateComparator<Member>();
  }

  /**
   * An empty or unknown filter falls back to the Data comparator, which is always requested
   * unreversed. Reversal is applied once at the end, and a null comparator is returned unwrapped.
   */
  public static Comparator getComparator(String filter, boolean reverse) {

    Comparator comparator; 
    
    if (Util.isEmpty(filter)) {
      comparator = Data.getComparator(filter, false);
    }
    else {
      if (filter.equals("name")) {
        comparator = getNameComparator();
      }
      else if (filter.equals("login")) {
        comparator = getLoginComparator();
      }
      else if (filter.equals("group")) {
        comparator = getGroupComparator(Group.getOrderComparator());
      }
      else if (filter.equals("pubCount")) {
        comparator = getPublicationCountComparator();
      }
      else if (filter.equals("right")) {
        comparator = getRightComparator();
      }
      else if (filter.equals("ldap")) {
        comparator = getLdapComparator();
      }
      else if (filter.equals("lang")) {
        comparator = getLangComparator();
      }
      else if (filter.equals("session")) {
        comparator = getSessionComparator();
      }
      else if (filter.equals("webdav")) {
        comparator = getWebdavComparator();
      }
      else if (filter.equals("lastLdapSync")) {
        comparator = getLastLdapSyncComparator();
      }
      else if (filter.equals("lastLoginDate")) {
        comparator = getLastLoginDateComparator();
      }
      else {
        comparator = Data.getComparator(filter, false);
      }
    }
    
    if (reverse && comparator != null) {
      comparator = new ReverseComparator(comparator);
    }
    
    return comparator;
  }

  /**
   * Compare 2 members depending on their name and firstname (ascending)
   */
  public static class NameComparator<T extends Member> extends BasicComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      // Null members sort before non-null ones, and two nulls are equal. The comparators below
      // follow the same rule except where noted.
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      int cmp1 = compareString(mb1.getName(), mb2.getName());
      if (cmp1 != 0) return cmp1;
      int cmp2 = compareString(mb1.getFirstName(), mb2.getFirstName());
      if (cmp2 != 0) return cmp2;
      return super.compare(mb1, mb2);
    }
  }
  
  /**
   * Compare 2 members depending on their first name and lastname (ascending)
   */
  public static class FirstNameComparator<T extends Member> extends BasicComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      
      String fname1 = mb1.getFirstName();
      String fname2 = mb2.getFirstName();
      // Here a missing first name sorts after a present one, unlike null members. When both first
      // names are null, the name alone decides.
      if(fname1 == null && fname2 != null) return 1;
      if(fname2 == null && fname1 != null) return -1;
      
      if(fname1 != null) {
        int cmp2 = compareString(mb1.getFirstName(), mb2.getFirstName());
       if (cmp2 != 0) return cmp2;
      }
      int cmp1 = compareString(mb1.getName(), mb2.getName());
      if (cmp1 != 0) return cmp1;
      return super.compare(mb1, mb2);
    }
  }

  /**
   * Compare 2 members depending on their login (ascending)
   */
  public static class LoginComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      // Logins are compared ignoring case and must be non-null, or compareToIgnoreCase throws
      // NullPointerException.
      int cmp = mb1.getLogin().compareToIgnoreCase(mb2.getLogin());
      if (cmp != 0) return cmp;
      return super.compare(mb1, mb2);
    }
  }

  /**
   * Compare 2 members depending on their group (ascending)
   */
  public static class GroupComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    Comparator<Group> groupComparator;

    public GroupComparator() {
      this(Group.getOrderComparator());
    }

    public GroupComparator(Comparator<Group> groupComparator) {
      this.groupComparator = groupComparator;
    }
    
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      Group []grps1 = mb1.getGroups();
      Group []grps2 = mb2.getGroups();
      boolean nogrp1 = Util.isEmpty(grps1);
      boolean nogrp2 = Util.isEmpty(grps2);
      // Members with no groups sort after members with groups. Only the first group of each member
      // is compared.
      if (nogrp1 && nogrp2) return super.compare(mb1, mb2);
      if (!nogrp1 && nogrp2) return -1;
      if (nogrp1 && !nogrp2) return 1;
      int cmp = groupComparator.compare(grps1[0], grps2[0]);
      if (cmp != 0) return cmp;
      return super.compare(mb1, mb2);
    }
  }

  /**
   * Compare 2 members depending on their publication number (descending)
   */
  public static class PublicationCountComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      Set pubSet1 = mb1.getPublicationSet();
      Set pubSet2 = mb2.getPublicationSet();
      // Subtracting the sizes gives descending order: 5 and 2 publications give 2 - 5 = -3, so the
      // member with 5 comes first. Sizes are non-negative, so the difference cannot overflow.
      int cmp = pubSet2.size() - pubSet1.size();
      if (cmp != 0) return cmp;
      return super.compare(mb1, mb2);
    }
  }

  /**
   * Compare 2 members depending on their right profile (administrator, ...)
   */
  public static class RightComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      Map rmap1 = mb1.getRightFromClassMap();
      Map rmap2 = mb2.getRightFromClassMap();
      // Ranking is administrator, then work administrator, then members with any class rights. A
      // null rights map and an empty one rank the same.
      if (mb1.isAdmin() && !mb2.isAdmin()) return -1;
      if (mb2.isAdmin() && !mb1.isAdmin()) return 1;
      if (mb1.isWorkAdmin() && !mb2.isWorkAdmin()) return -1;
      if (mb2.isWorkAdmin() && !mb1.isWorkAdmin()) return 1;
      if (rmap1 != null && !rmap1.isEmpty() && 
        (rmap2 == null || rmap2.isEmpty())) return -1;
      if (rmap2 != null && !rmap2.isEmpty() && 
        (rmap1 == null || rmap1.isEmpty())) return 1;
      return super.compare(mb1, mb2);
    }
  }

  
  /**
   * Compare 2 members depending on their ldap account (ldap accounts first)
   */
  public static class LdapAccountComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      if (mb1.isLdapAccount() && !mb2.isLdapAccount()) return -1;
      if (mb2.isLdapAccount() && !mb1.isLdapAccount()) return 1;
      return super.compare(mb1, mb2);
    }
  }
    
  /**
   * Compare 2 members depending on their last synchronization with the LDAP
   * directory
   */
  public static class LastLdapSyncComparator<T extends Member> implements Comparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      // Ties are broken by id rather than creation date, since this comparator does not extend the
      // creation-date comparator.
      int cmp = DateComparator.compareDate(mb1.getLastLdapSynchro(), mb2.getLastLdapSynchro());
      if (cmp != 0) return cmp;
      return BasicStorable.IdComparator.compareStorableId(mb1, mb2);
    }
  }

  /**
   * Compare 2 members depending on their language (ascending)
   */
  public static class LangComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      // getLanguage must be non-null for both members, or compareTo throws NullPointerException.
      int cmp = mb1.getLanguage().compareTo(mb2.getLanguage());
      if (cmp != 0) return cmp;
      return super.compare(mb1, mb2);
    }
  }

  /**
   * Compare 2 members depending on their webdav access (members without access first)
   */
  public static class WebdavComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      // Members with webdav access sort after those without.
      if (mb1.hasWebdavAccess() && !mb2.hasWebdavAccess())return 1;
      if (!mb1.hasWebdavAccess() && mb2.hasWebdavAccess())return -1;
      return super.compare(mb1, mb2);
    }
  }

  /**
   * Compare 2 members depending on their number of sessions (descending)
   */
  public static class SessionComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      int nbSessionMb1 = JcmsSessionTracker.getMemberSessionCount(mb1);
      int nbSessionMb2 = JcmsSessionTracker.getMemberSessionCount(mb2);
      // Descending by session count, for the same reason as the publication count: 3 and 1
      // sessions give -2, so the busier member comes first.
      int cmp = nbSessionMb2 - nbSessionMb1;
      if (cmp != 0) return cmp;
      return super.compare(mb1, mb2);
    }
  }
  
  /**
   * Compare 2 members depending on their last login date
   */
  public static class LastLoginDateComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      // Two null members are passed to the creation-date comparison instead of returning 0
      // directly.
      if (mb1 == null) return (mb2 == null) ? super.compare(mb1, mb2) : -1;
      if (mb2 == null) return 1;
      int cmp = DateComparator.compareDate(mb1.getLastLoginDate(), mb2.getLastLoginDate());
      if (cmp != 0) return cmp;
      return super.compare(mb1, mb2);
    }
  }

  /**
   * Selector that selects members that have this usage
   */
  public static class UsageSelector implements DataSelector {
    final int usage;
    public UsageSelector(int usage) { this.usage = usage; }
    public boolean isSelected(Data d) {
      if (!(d instanceof Member)) {
        return false;
      }
      return ((Member) d).getUsage() == usage;
    } 
  }
  
  /**
   * Selector that selects members that are accounts
   */
  public static class AccountSelector extends UsageSelector {
    public AccountSelector() { super(0); }
  }
  
  /**
   * Selector that selects members that are contacts
   */
  public static class ContactSelector extends UsageSelector {
    public ContactSelector() { super(1); }
  }
  
  /**
   * The cast is unchecked, so only Member data may be passed; anything else throws
   * ClassCastException. GroupSelector, DisabledSelector and EnabledSelector share this rule.
   */
  public static class GuestSelector implements DataSelector {
    public boolean isSelected(Data d) {
      return ((Member) d).isGuest();
    }
  } 

  public static class GroupSelector implements DataSelector {
    protected Group grp;
    public GroupSelector(Group grp) {
      this.grp = grp;
    }
    public boolean isSelected(Data d) {
      return ((Member) d).belongsToGroup(grp);
    }
  }

  public static class DisabledSelector implements DataSelector {
    public boolean isSelected(Data d) {
      return ((Member) d).isAccount() && ((Member) d).isDisabled();
    }
  }
  
  public static class EnabledSelector extends DisabledSelector {
    @Override
    public boolean isSelected(Data d) {
      // Contacts are never selected, whether disabled or not.
      return ((Member) d).isAccount() && !super.isSelected(d);
    }
  }
  
  /**
   * Selector that selects members depending on the content of a String that
   * must be present in their name or email or login or organization or
   * department (without taking into account upper/lower case)
   */
  public static class TextSelector implements DataSelector {
    protected String text;
    public TextSelector(String inputText) {
      text = null;
      // An empty query keeps text null, and isSelected then returns false for every member.
      if (Util.isEmpty(inputText)) {
        text = null;
      }
      else {
        // The query is lowercased, unaccented and trimmed at the end. With field values folded the
        // same way, matching is a case- and accent-insensitive substring test.
        text = inputText.toLowerCase();
        text = Util.unaccentuate(text);
        text = Util.trimEnd(text);
      }
    }
    @Override
    public boolean isSelected(Data d) {
      if (text == null) return false;
      if (!(d instanceof Member)) {
        return false;
      }
      Member m = (Member) d;
      // Fields are tried in order: full name, email, login, organization, department. The first
      // match returns true, and null fields are skipped.
      String s = m.getFullName();
      if (s != null) {
        s = Util.unaccentuate(s);
        s = s.toLowerCase();
        if (s.indexOf(text) != -1) return true; 
      }
      s = m.getEmail();
      if (s != null) {
        s = Util.unaccentuate(s);
        s = s.toLowerCase();
        if (s.indexOf(text) != -1) return true;
      }
      s = m.getLogin();
      if (s != null) {
        s = Util.unaccentuate(s);
        s = s.toLowerCase();
        if (s.indexOf(text) != -1) return true;
      }
      s = m.getOrganization();
      if (s != null) {
        s = Util.unaccentuate(s);
        s = s.toLowerCase();
        if (s.indexOf(text) != -1) return true;
      }      
      s = m.getDepartment();
      if (s != null) {
        s = Util.unaccentuate(s);
        s = s.toLowerCase();
        return s.indexOf(text) != -1;
      }
      return false;
    }
  }

  /**
   * Valid email selector - filter members whose email is not empty
   */
  public static class ValidEmailSelector implements DataSelector {
    public ValidEmailSelector() {
      super();
    }
    public boolean isSelected(Data d) {
      if (!(d instanceof Member)) {
        return false;
      }
      Member m = (Member) d;
      // A null or empty email means the member is not selected; the email format is not checked.
      if (Util.isEmpty(m.getEmail())) {
        return false;
      }
      return true;
    }
  }

  
  public static class WorkerSelector implements DataSelector {
    public boolean isSelected(Data d) {      
      if (!(d instanceof Member)) {
        return false;
      }
      Member m = (Member) d;

      return m.isWorker();
    }
  }

  public static class AdministratorSelector implements DataSelector {
    public boolean isSelected(Data d) {
      if (!(d instanceof Member)) {
        return false;
      }
      Member m = (Member) d;

      return m.isAdmin();
    }
  }
  
  /**
   * Selects the members whose notification has a criteria running at the given period.
   */
  public static class NotificationPeriodSelector implements DataSelector {

    int period;
    
    public NotificationPeriodSelector(int period) {
      this.period = period;
    }
    
    @Override
    public boolean isSelected(Data d) {
      if (!(d instanceof Member)) {
        return false;
      }
      
      Member m = (Member) d;
      
      if (m.getNotification() == null || m.getNotification().getCriteria()==null) {
        return false;
      }
      
      // Skip if selection criteria mode is neither 0 nor 1
      if (m.getNotification().getSelectionCriteriaMode() != 0 && 
          m.getNotification().getSelectionCriteriaMode() != 1) {
        return false;
      }

      for (int i=0; i<Util.getSize(m.getNotification().getCriteria()); i++) {
        // Null criteria are skipped. One criterion with a matching period type is enough to select
        // the member.
        if (m.getNotification().getCriteria()[i]!=null && m.getNotification().getCriteria()[i].getPeriodType()==period) {
          return true;
        }
      }
 
      return false;
    }
  }
  
  public static class AllAuthenticationSelector implements DataSelector {
    public boolean isSelected(Data d) {
      if (!(d instanceof Member)) {
        return false;
      }
      Member m = (Member) d;

      return m.isAllAuthentication();
    }
  }

  public static class ExternalAuthenticationSelector implements DataSelector {
    public boolean isSelected(Data d) {
      if (!(d instanceof Member)) {
        return false;
      }
      Member m = (Member) d;

      return m.isExternalAuthentication();
    }
  }
    
  @Override
  public ControllerStatus checkIntegrity(Map context) {
    // Checks run in a fixed order, starting with the parent checks, and the first failure wins.
    // Each later failure returns a new status carrying a single message key.
    ControllerStatus cs = super.checkIntegrity(context);

    if (cs.hasFailed()) {
      return cs;
    }
    
    // A member with a pending deletion is rejected before any field is checked.
    if (MemberDeleteManager.getInstance().hasPendingDeletion(this)) {
      cs = new ControllerStatus();
      cs.setProp("msg.member-editor.pending-delete");
      return cs;
    }
    
    // A login is required only for accounts, but a name is required for every member, contacts
    // included.
    if (isAccount() && Util.isEmpty(login)) {
      cs = new ControllerStatus();
      cs.setProp("msg.member-editor.empty-login"); 
      return cs;
    }

    if (Util.isEmpty(name)) {
      cs = new ControllerStatus();
      cs.setProp("msg.member-editor.empty-name"); 
      return cs;
    }
    
    // An empty email passes. A non-empty one is validated unless "mbr.validate-email" is set to
    // false; it defaults to true.
    if (Util.notEmpty(getEmail()) && channel.getBooleanProperty("mbr.validate-email", true) && !Util.isValidEmail(getEmail())) {
      cs = new ControllerStatus();
      cs.setProp("msg.member-editor.invalid-email"); 
      return cs;
    }

    if (Util.notEmpty(useCategorySet)) {
      for (Category cat : useCategorySet) {
        // Every use category must be stored. One unstored category fails the whole check.
        if (!JcmsUtil.isStored(cat)) {
          cs = new ControllerStatus();
          cs.setProp("msg.member-editor.null-use-cat");
          return cs;
        }
      }
    }

    // Check read categories axes mapping
    AudienceRights audienceSystem = AudienceRights.getInstance();
    // When audience rights are enabled and read categories are set, every audience axis needs at
    // least one read category below it. An empty read category set skips this check.
    if (audienceSystem.isEnabled() && Util.notEmpty(readCategorySet)) {
      boolean check = true;
      // Check that each mandatory axe is filled
      for (Category axe : audienceSystem.getCategoriesAxesList()) {
        boolean found = false;
        for (Category readCat : readCategorySet) {
          if (readCat.hasAncestor(axe)) {
            found = true;
            break;
          }
        }
        if (!found) {
          // No read category found for this axe
          check = false;
          break;
        }
      }
      if (!check) {
        cs = new ControllerStatus();
        cs.setProp("msg.member-editor.missing-read-cat-axe");
        return cs;
      }
    }

    return ControllerStatus.OK;
  }

  /**
   * Login uniqueness check. Setting "skip-duplicate-login-check" to true in the context skips it
   * entirely. Otherwise the login is compared against every other member in the channel and then,
   * outside batch operations, against the database. The login must be non-null when case or accent
   * folding applies.
   */
  private ControllerStatus checkLoginUnicity(Map context) {
    // Check if we have to skip the duplicate login check
    boolean skipCheck = context != null && Util.toBoolean(context.get("skip-duplicate-login-check"), false);
    if (skipCheck) {
      return ControllerStatus.OK;
    }
    
    // Check for duplicate: both case/accent sensitive or not
    boolean isCaseSensitive = Channel.getChannel().isLoginCaseSensitive();
    boolean isAccentSensitive = Channel.getChannel().isLoginAccentSensitive();
    ControllerStatus crtCS;
    // Both sides are normalised the same way, first case and then accents. With case-insensitive
    // logins, "JDoe" and "jdoe" give the same key and are reported as a duplicate.
    String key = isCaseSensitive ? login : login.toLowerCase();
    key = isAccentSensitive ? key : Util.unaccentuate(key);
    
    for (Member m : channel.<Member>getDataSet(Member.class)) {
      // Ignore edited member
      if (m.getId().equals(id)) {
        continue;
      }
      
      String tmpKey = m.getLogin();
      tmpKey = isCaseSensitive ? tmpKey : tmpKey.toLowerCase();
      tmpKey = isAccentSensitive ? tmpKey : Util.unaccentuate(tmpKey);
      
      if(key.equals(tmpKey)) {
        crtCS = new ControllerStatus();
        crtCS.setProp("msg.member-editor.login-used", login);
        return crtCS;
      }
    }

    // In batch operations only the in-memory members are compared; the database lookup is skipped.
    boolean isBatchOperation = context != null && Util.toBoolean(context.get("isBatchOperation"), false);
    // In batch operations the database is not checked for duplicates
    if (!isBatchOperation) {
      // Search for duplicates in the database
      DBMember existingMember = DBMember.getMemberFromLogin(getLogin(), false);
      // A database hit on the same id is this member itself and is not a conflict.
      if (existingMember != null && !existingMember.getId().equals(id)) {
        crtCS = new ControllerStatus();
        crtCS.setProp("msg.member-editor.login-used", login);
        return crtCS;
      }
    }

    return ControllerStatus.OK;
  }

  //
  // Checks
  //

  private ControllerStatus checkEmailUnicity(Map ctxt) {
    // nothing to check without email or when the check is disabled
    if (Util.isEmpty(email)  || !channel.getBooleanProperty("mbr.check-duplicate-email", true)) {
      return ControllerStatus.OK;
    }

    // skip check if requested by the application
    if (ctxt != null && Util.toBoolean(ctxt.get("skip-duplicate-email-check"), false)) {
      return ControllerStatus.OK;
    }
    // Compared case-insensitively with every channel member except the one with this id; members
    // without email never match.
    for (Member entity : channel.getDataSet(Member.class)) {
      if (entity.getId().equals(id)) {
        continue;
      }
      String existingMail = entity.getEmail();
      if (!Util.isEmpty(existingMail) && existingMail.equalsIgnoreCase(email)) {
        ControllerStatus cs = new ControllerStatus();
        cs.setProp("msg.member-editor.email-used");
        return cs;
      }
    }
    // if import of members, terminate the check here
    boolean isBatchOperation = ctxt != null && Util.toBoolean(ctxt.get("isBatchOperation"), false);
    if (isBatchOperation) {
      return ControllerStatus.OK;
    }
    // if a persisted member with the same email exists
    // then throw a controller status
    DBMember member = DBMember.getMemberFromEmail(getEmail(), false);
    if (member != null && !member.getId().equals(this.id)) {
      ControllerStatus cs = new ControllerStatus();
      cs.setProp("msg.member-editor.email-used");
      return cs;
    }
    return ControllerStatus.OK;
  }

  @Override
  public ControllerStatus checkMember(int operation, Member logged, Map ctxt) {
    ControllerStatus status = internalCheckMember(operation, logged, ctxt);
    // The right policy manager receives the internal status and may return a different one, so its
    // result is the final answer.
    return RightPolicyManager.getInstance().canWorkOn(status, operation, this, logged);
  }
  /**
   * Order matters: guests are refused, root is allowed, own entry passes for operation 1, then
   * admin entries are protected before any access right is tested, so member-edit rights never
   * reach another admin's entry.
   */
  protected ControllerStatus internalCheckMember(int operation, Member logged, Map ctxt) {
    ControllerStatus status = super.checkMember(operation, logged, ctxt);
    if (status.hasFailed()) {
      return status;
    }

    // guest cannot see, read, write, create or delete any member
    if (logged == null) {
      return ControllerStatus.FORBIDDEN;
    }

    // Root member can do all
    if (logged.isAdmin()) {
      return ControllerStatus.OK;
    }

    // Own entry
    if (operation == 1 && JcmsUtil.isSameId(this, logged)) {
      return ControllerStatus.OK;
    }

    // An administrator cannot see, write, create or delete another administrator
    if (isAdmin() && !logged.isAdmin()) {
      return ControllerStatus.FORBIDDEN;
    }

    // Members with member administration rights
    Workspace ws = ctxt != null ? (Workspace) ctxt.get("ACL_WORKSPACE") : null;
    Map accessContext = AccessControlUtil.getContext(ws, "data", this);
    if (logged.checkAccess("admin/users/member", accessContext)) {
      return ControllerStatus.OK;
    }
    if (this instanceof DBMember && logged.checkAccess("admin/users/dbmember", accessContext)) {
      return ControllerStatus.OK;
    }

    // Workspace administrator
    if (logged.checkAccess("admin-ws/member-edit", accessContext)) {
      return ControllerStatus.OK;
    }

    return ControllerStatus.FORBIDDEN;
  }

  @Override
  public ControllerStatus checkCreate(Member logged, Map ctxt) {
    // Check rights
    ControllerStatus status = super.checkCreate(logged, ctxt);
    if (status.hasFailed()) {
      return status;
    }

    // Check account count limit
    status = checkLimit();
    if (status.hasFailed()) {
      return status;
    }

    // Check fields check
    status = checkFieldModification(0, logged, ctxt);
    if (status.hasFailed()) {
      return status;
    }

    return ControllerStatus.OK;
  }

  @Override
  public ControllerStatus checkWrite(int operation, Member logged, boolean checkIntegrity, Map ctxt) {
    Member previous = null;
    // Previous data provided by the context
    previous = ctxt != null ? (Member) ctxt.get("Data.previous") : null;
    // Fallback when no previous data is provided
    if (previous == null && operation == OP_UPDATE) {
      previous = isDBData() ? (Member) HibernateUtil.getCurrentData(id) : channel.getMember(id);
    }
    if (operation == OP_UPDATE) {
      // These flags are written into the caller's context before the unicity checks below, so an
      // update that keeps the stored login or email skips the duplicate check for it.
      if (ctxt != null && previous != null && Util.isSameContent(previous.getLogin(), this.getLogin())) {
        ctxt.put("skip-duplicate-login-check", Boolean.TRUE);
      }
      if (ctxt != null && previous != null && Util.isSameContent(previous.getEmail(), this.getEmail())) {
        ctxt.put("skip-duplicate-email-check", Boolean.TRUE);
      }
    }

    // Check rights
    ControllerStatus status = super.checkWrite(operation, logged, checkIntegrity, ctxt);
    if (status.hasFailed()) {
      return status;
    }

    // Login unicity
    if (operation != OP_DELETE) {
      if (isAccount()) {
        status = checkLoginUnicity(ctxt);
        if (status.hasFailed()) {
          return status;
        }
      }

      // Email unicity
      status = checkEmailUnicity(ctxt);
      if (status.hasFailed()) {
        return status;
      }
    }

    // Everything below applies to operation 1 only, the one case where previous is looked up.
    if (operation != OP_UPDATE) {
      return status;
    }

    // Default administrator cannot be disabled
    if (isDisabled() && id.equals(channel.getDefaultAdmin().getId())) {
      ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("msg.member-editor.disable.default-admin");
      return cs;
    }

    // Forbid to demote administrators and keeping at least one
    if (previous != null && previous.isAdmin() && (!isAdmin || !isAccount())) {
      DataSelector adminSelector = new DataSelector() {
        @Override
        public boolean isSelected(Data data) {
          Member curMember = (Member) data;
          if (!curMember.isAdmin() || !curMember.isAccount()) {
            return false;
          }
          return true;
        }
      };
      // Refused when fewer than two members of the channel set are admin accounts; with 1 such
      // member the change is blocked, with 2 it passes.
      if (channel.select(channel.getDataSet(Member.class), adminSelector, null).size() < 2) {
        ControllerStatus cs = new ControllerStatus();
        // A member that is neither admin nor account gets the last-admin message; the usage
        // message only applies when it stays admin but is no longer an account.
        if (!isAdmin) {
          cs.setProp("msg.member-editor.last-admin");
        } else if (!isAccount()) {
          cs.setProp("msg.member-editor.last-admin.usage");
        }
        return cs;
      }
    }

    // Default administrator cannot be demoted
    if (!isAdmin && id.equals(channel.getDefaultAdmin().getId())) {
      ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("msg.member-editor.bad-default-admin", getFullName());
      return cs;
    }

    // Warn if a workspace will be left administrator-free by disabling the member
    if (isDisabled()) {
      // A workspace is a problem when every other administrator in its full list, disabled ones
      // included, is disabled; the warning lists all such workspaces.
      Set<Workspace> workSet = getAdministratedWorkspaceSet();
      if (Util.notEmpty(workSet)) {
        Set<Workspace> problemWorkspaceSet = new HashSet<Workspace>();

        for (Workspace w : workSet) {
          // get a list of administrator, no matter what, are the administrators disabled or not
          List<Member> administratorList = new ArrayList<Member>();
          ArrayList<Member> alist = w.getAdministrators(true);
          if (Util.notEmpty(alist)) {
            administratorList.addAll(alist);
          }

          boolean hasAtLeastOneNonDisabledAdministrator = false;
          for (Member m : administratorList) {
            if (JcmsUtil.isSameId(m, this)) {
              // skip the current one
            } else if (!m.isDisabled()) {
              hasAtLeastOneNonDisabledAdministrator = true;
              break;
            }
          }

          if (!hasAtLeastOneNonDisabledAdministrator) {
            problemWorkspaceSet.add(w);
          }
        }

        int problemWorkspaceCount = Util.getSize(problemWorkspaceSet);
        if (problemWorkspaceCount > 0) {
          ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_REF);
          cs.setProp("msg.member-editor.disable.last-work-admin", getFullName(), problemWorkspaceCount, Util.join(problemWorkspaceSet, ", "));
          return cs;
        }
      }
    }

    // Login/Password reserved fields
    status = checkFieldModification(1, logged, ctxt);
    if (status.hasFailed()) {
      // Notes that this follows Data rights check to allow overwrite
      return status;
    }

    // Limit check (only if activating a Member account)
    if (previous != null && isAccount() && !isDisabled() && (previous.isDisabled() || previous.isContact() || previous.isGuest())) {
      status = checkLimit();
      if (status.hasFailed()) {
        return status;
      }
    }

    return ControllerStatus.OK;
  }

  @Override
  public ControllerStatus checkDelete(Member logged, Map ctxt) {
    ControllerStatus status = super.checkDelete(logged, ctxt);
    if (status.hasFailed()) {
      return status;
    }

    // A missing isDeleteForced entry means not forced; the null test avoids unboxing null.
    boolean isDeleteForced = false;
    if (ctxt != null) {
      Boolean isDeleteForcedParam = (Boolean) ctxt.get("isDeleteForced");
      if(isDeleteForcedParam != null) {
        isDeleteForced = isDeleteForcedParam;
      }
    }

    // Default administrator cannot be deleted
    if (id.equals(channel.getDefaultAdmin().getId())) {
      ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("msg.member-editor.delete.default-admin");
      return cs;
    }

    // Warn if it administrates one or several workspace(s)
    Set<Workspace> workSet = getAdministratedWorkspaceSet();
    if (Util.notEmpty(workSet)) {
      ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_REF);
      cs.setProp("msg.member-editor.delete.work-admin", getFullName(), workSet.size(), Util.join(workSet, ", "));
      return cs;
    }

    if(!isDeleteForced) {
      // Warn if it is the author of at least one publication
      QueryHandler qh = new QueryHandler();
      qh.setMids(id);
      qh.setCheckPstatus(false);
      qh.getQueryFilterContext().put(MediaQueryFilter.CTXT_SHOW_ALL_MEDIA, true);
      qh.setIgnoreDefaultTypes(true);
      qh.setSearchInDB(true);
      qh.setSearchInTrash(true);
      qh.setLoggedMember(this);

      int pubCount = Util.getSize(qh.getResultSet());
      if (pubCount > 0) {
        ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_REF);
        cs.setProp("msg.member-editor.delete.pub-not-empty", name, id, pubCount);
        return cs;
      }
    }
    
    // Warn if is involved in WKrole
    if (!isDeleteForced) {
      WKRole wkRole = belongsToRole(false);
      if (wkRole != null) {
        ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_REF);
        cs.setProp("msg.member-editor.delete.member-link-role", name, id, wkRole.getWorkspace().getTitle());
        return cs;
      }
    } else {
      // unregister member from all WKRole instance, if the deletion is forced
      logger.warn(String.format("Member '%s (%s)(' is deleted by force but it's involved in WKRole, "
          + "So unregister it from all WKrole instance. ", getFullName(), getId()));
      // Forced deletion unregisters the member from every workflow role here, inside the check,
      // and logs the warning whether or not it had a role.
      WorkflowManager.getInstance().removeMemberFromAllWKRole(this);
    }

    // Warn if it is referenced by at least one link
    if (!isDeleteForced) {
      int linkCountMember = channel.getLinkCount(this);
      if (linkCountMember > 0) {
        ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_REF);
        cs.setProp("msg.member-editor.delete.member-link-pub", name, id, "" + linkCountMember);
        return cs;
      }
    }

    return ControllerStatus.OK;
  }

  // ==========================================================================
  //                     Login/Password Utility method
  // ==========================================================================
  //

  /*
   * Controls the edition of some member fields (login, password, usage, manager,
   * admin flag, delegates, groups, categories, rights, LDAP fields, email)
   * and returns a failed status explaining which field could not be modified.
   */
  private ControllerStatus checkFieldModification(int operation, Member logged, Map ctxt) {
    // Root administrators can do any modifications
    if (logged.isAdmin()) {
      return ControllerStatus.OK;
    }

    //
    // Resources for rights' check
    //

    // Rights on Member objects
    Map accessContext = AccessControlUtil.getContext(null, "data", this);
    boolean canEditMember = logged.checkAccess("admin/users/member", accessContext);
    boolean canEditDBMember = logged.checkAccess("admin/users/dbmember", accessContext);
    // && binds tighter than ||, so the DB-member right only counts when this member is a DBMember,
    // while the member right alone covers every kind of member.
    boolean hasMemberUserCreationRight = canEditMember || (canEditDBMember) && (this instanceof DBMember);

    // Common for every checks
    boolean isSameMemberEdit = JcmsUtil.isSameId(this, logged);
    // Fields are LDAP locked only for an LDAP account with sync on, LDAP enabled and
    // ldap.authorize-ldap-field-modification false, its default.
    boolean isLDAPLocked = isLdapAccount() && getLdapSync() && LdapManager.getInstance().isLdapEnabled() && !channel.getBooleanProperty("ldap.authorize-ldap-field-modification", false);
    // an administrator cannot change a Member is the current member is delegated.
    boolean isMemberDelegation = channel.getCurrentDelegateMember() != null;
    
    //
    // Field check
    //

    // Login modification
    Member previous = this;
    // For operation 0, which checkCreate passes, previous stays this, so previous-vs-this
    // comparisons never see a change and creation tests whether the new value is set instead. For
    // operation 1 the stored member is reloaded, ignoring any Data.previous in the context, and
    // must exist or the calls on it throw NullPointerException.
    if (operation == 1) {
      if (this instanceof DBMember) {
        previous = (Member) HibernateUtil.getCurrentData(this.getId());
      } else {
        previous = channel.getMember(getId());
      }
    }
    // On operation 1 the stored authentication mode decides, so switching it in the same edit does
    // not lift the restriction.
    boolean isExternalAuth = operation == 1 ? previous.isExternalAuthentication() : isExternalAuthentication();
    boolean isExternalFieldBlocked = isExternalAuth && !channel.getBooleanProperty("member.rights.allow-external-login-change", false);
    // A stored null login is never treated as modified.
    boolean isLoginModified = operation == 1 ? previous.getLogin() != null && !previous.getLogin().equals(this.getLogin()) : false;

    // Login modification
    if (isLoginModified && !hasMemberUserCreationRight) {
      // For self-edits, LDAP lock, then external authentication, then delegation decide which
      // refusal message is shown.
      if (isSameMemberEdit && isLDAPLocked) {
        ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.login"));
        return cs;
      } else if (isSameMemberEdit && isExternalFieldBlocked) {
        ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        cs.setProp("ui.adm.mbr-edit.msg.field-op.external-field", new LangProperty("ui.adm.mbr-edit.lbl.login"));
        return cs;
      } else if (isSameMemberEdit && isMemberDelegation) {
        ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        cs.setProp("ui.adm.mbr-edit.msg.field-op.delegated-login");
        return cs;
      }

      // Changing someone else's login without member rights is always refused; a member's own
      // login may change unless member.rights.allow-login-change is false.
      if (isSameMemberEdit) {
        // Members may modify their own login unless forbidden by configuration
        if (!channel.getBooleanProperty("member.rights.allow-login-change", true)) {
          ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
          cs.setProp("ui.adm.mbr-edit.msg.field-op.login");
          return cs;
        }
      } else {
        ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        cs.setProp("ui.adm.mbr-edit.msg.field-op.login");
        return cs;
      }

    }
    
    // Password modification
    boolean isPasswordModified = false;
    
    if (operation == 1) {
      isPasswordModified = previous.getPassword() != null && !previous.getPassword().equals(this.getPassword());
    }

    if (isPasswordModified && !hasMemberUserCreationRight) {
      if (isSameMemberEdit && isLDAPLocked) {
       ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
       cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.pwd"));
       return cs;
      } else if (isSameMemberEdit && isExternalAuth) {
       ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
       cs.setProp("ui.adm.mbr-edit.msg.field-op.external-field",new LangProperty("ui.adm.mbr-edit.lbl.pwd"));
       return cs;
      } else if (isSameMemberEdit && isMemberDelegation) {
        ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        cs.setProp("ui.adm.mbr-edit.msg.field-op.delegated-password");
        return cs;
      }

      if (isSameMemberEdit) {
        // nothing to do
      } else {
        ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        cs.setProp("ui.adm.mbr-edit.msg.field-op.password");
        return cs;
      }
    }
    

    // Usage modification
    boolean isUsageModified = false;
    if (operation == 1) {
      isUsageModified = previous.getUsage() != this.getUsage();
    }
    if (isUsageModified && !hasMemberUserCreationRight) {
      ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("ui.adm.mbr-edit.msg.field-op.usage");
      return cs;
    }

    // MemberManagerId modification
    boolean isManagerModified = false;
    if (operation == 0) {
      isManagerModified = Util.notEmpty(getDeclaredManager());
    }
    if (operation == 1) {
      isManagerModified = previous.getDeclaredManager() != this.getDeclaredManager();
    }
    if (isManagerModified && !hasMemberUserCreationRight) {
      ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("ui.adm.mbr-edit.msg.field-op.manager");
      return cs;
    }
    
    // Admin modification
    boolean isAdminModified = false;
    if (operation == 0) {
      isAdminModified = isAdmin();
    } else if(operation == 1) {
      isAdminModified = previous.isAdmin() != this.isAdmin();
    }
    // No right exempts this: only root administrators, who returned at the top, may set or change
    // the admin flag, and creating an admin counts as a change.
    if (isAdminModified) {
      ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("ui.adm.mbr-edit.msg.field-op.admin");
      return cs;
    }
    
    // Delegation modification
    boolean isDelegationSetModified = false;
    if (operation == 0) {
      isDelegationSetModified = Util.notEmpty(getDelegateMemberSet());
    } else if (operation == 1) {
      String str1 = JcmsUtil.dataListToString(previous.getDelegateMemberSet(), "");
      String str2 = JcmsUtil.dataListToString(this.getDelegateMemberSet(), "");
      isDelegationSetModified = !str1.equals(str2);
    }
    // Members may change their own delegates without member rights.
    if (isDelegationSetModified && !hasMemberUserCreationRight && !isSameMemberEdit) {
      ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("ui.adm.mbr-edit.msg.field-op.delegate");
      return cs;
    }
    
    //
    // Groups: every added or removed group is checked
    //
    Set<Group> addedOrRemovedGroups = new TreeSet<Group>();
    Set addedOrRemovedDeclaredGroups = new TreeSet();
    // Group modification
    if (operation == 0) {
      Util.addAll(getGroups(), addedOrRemovedGroups);
      Util.addAll(getDeclaredGroups(), addedOrRemovedDeclaredGroups);
    } else if (operation == 1) {
      Set<Group> oldGroups = previous.getGroupSet();
      Set<Group> newGroups = this.getGroupSet();
      Set interGroups = Util.interSet(oldGroups, newGroups);
      Set removedGroups = Util.subSet(oldGroups, interGroups);
      Set addedGroups = Util.subSet(newGroups, interGroups);
      if(removedGroups != null) {
        addedOrRemovedGroups.addAll(removedGroups);
      }
      if(addedGroups != null) {
        addedOrRemovedGroups.addAll(addedGroups);
      }
      
      Set<Group> oldDeclaredGroups = previous.getDeclaredGroupSet();
      Set<Group> newDeclaredGroups = this.getDeclaredGroupSet();
      interGroups = Util.interSet(oldDeclaredGroups, newDeclaredGroups);
      removedGroups = Util.subSet(oldDeclaredGroups, interGroups);
      addedGroups = Util.subSet(newDeclaredGroups, interGroups);
      if(removedGroups != null) {
        addedOrRemovedDeclaredGroups.addAll(removedGroups);
      }
      if(addedGroups != null) {
        addedOrRemovedDeclaredGroups.addAll(addedGroups);
      }
    }
    // Each group in the symmetric difference is checked, flagged when it is also among the changed
    // declared groups; old {A,B} and new {B,C} check A and C.
    for (Group g : addedOrRemovedGroups) {
      ControllerStatus cs = checkMemberGroupModification(logged, g, addedOrRemovedDeclaredGroups.contains(g), this, false);
      if (cs.hasFailed()) {
        return cs;
      }
    }

    // Read categories cannot be changed by non super-users
    if (!hasMemberUserCreationRight) {
      Set removedOrAddedCategories = new TreeSet();

      if (operation == 0) {
        if (this.getReadCategorySet() != null) {
          removedOrAddedCategories.addAll(this.getReadCategorySet());
        }
      } else if (operation == 1) {
        // The same set instance on both sides means no change; otherwise only added and removed
        // categories are reported. On creation any read category is refused without member rights.
        if (previous.getReadCategorySet() != this.getReadCategorySet()) {
          TreeSet<Category> oldCats = previous.getReadCategorySet();
          TreeSet<Category> newCats = this.getReadCategorySet();
          Set interCat = Util.interSet(oldCats, newCats);
          Set removedCat = Util.subSet(oldCats, interCat);
          Set addedCat = Util.subSet(newCats, interCat);
          if (removedCat != null) {
            removedOrAddedCategories.addAll(removedCat);
          }
          if (addedCat != null) {
            removedOrAddedCategories.addAll(addedCat);
          }
        }
      }
      if (Util.notEmpty(removedOrAddedCategories)) {
        ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        // The message lists the offending category names in the logged member's language.
        cs.setProp("ui.adm.mbr-edit.msg.field-op.read-cat", (Object[]) JcmsUtil.dataArrayToNameArray((Category[]) removedOrAddedCategories.toArray(new Category[removedOrAddedCategories.size()]),
                                                                             logged.getLanguage()));
        return cs;
      }

      // Use categories cannot be changed by non super-users
      removedOrAddedCategories = new TreeSet();

      if (operation == 0) {
        if (this.getUseCategorySet() != null) {
          removedOrAddedCategories.addAll(this.getUseCategorySet());
        }
      } else if (operation == 1) {
        if (previous.getUseCategorySet() != this.getUseCategorySet()) {
          TreeSet<Category> oldCats = previous.getUseCategorySet();
          TreeSet<Category> newCats = this.getUseCategorySet();
          Set interCat = Util.interSet(oldCats, newCats);
          Set removedCat = Util.subSet(oldCats, interCat);
          Set addedCat = Util.subSet(newCats, interCat);
          if (removedCat != null) {
            removedOrAddedCategories.addAll(removedCat);
          }
          if (addedCat != null) {
            removedOrAddedCategories.addAll(addedCat);
          }
        }
      }
      if (Util.notEmpty(removedOrAddedCategories)) {
        ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        cs.setProp("ui.adm.mbr-edit.msg.field-op.use-cat", (Object[]) JcmsUtil.dataArrayToNameArray((Category[]) removedOrAddedCategories.toArray(new Category[removedOrAddedCategories.size()]),
                                                                             logged.getLanguage()));
        return cs;
      }
    }

    // Member Specific Rights cannot be changed by non super-users 
    if (!hasMemberUserCreationRight) {
      boolean isRightModified = false;
      if (operation == 0) {
        isRightModified = Util.notEmpty(getRightFromClassMap());
      } else if (operation == 1) {
        // Rights maps are compared by signature, so a different map with the same content is not a
        // change.
        if (previous.getRightFromClassMap() != this.getRightFromClassMap()) {
          String oldRightsSignature = getRightsSignature(previous.getRightFromClassMap());
          String newRightsSignature = getRightsSignature(this.getRightFromClassMap());
          isRightModified = !oldRightsSignature.equals(newRightsSignature);
        }
      }
      if (isRightModified) {
        ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        cs.setProp("ui.adm.mbr-edit.msg.field-op.rights");
        return cs;
      }
    }
    
    // LDAP sync and lastLDAPsync cannot be changed by any simple user
    boolean isLdapSyncModified = false;
    if (operation == 0) {
      // On creation a member with LDAP sync off counts as a modified field, so only members with
      // member rights can create one that way.
      isLdapSyncModified = !getLdapSync();
    } else if (operation == 1) {
      isLdapSyncModified = previous.getLdapSync() != this.getLdapSync();
    }
    if (isLdapSyncModified && !hasMemberUserCreationRight) {
      ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("ui.adm.mbr-edit.msg.field-op.ldapsync");
      return cs;
    }
    
    boolean isLastLdapSyncModified = false;
    if (operation == 0) {
      isLastLdapSyncModified = getLastLdapSynchro() != null;
    } else if (operation == 1) {
      isLastLdapSyncModified = !HibernateUtil.dateEquals(previous.getLastLdapSynchro(), this.getLastLdapSynchro());
    }
    if (isLastLdapSyncModified && !hasMemberUserCreationRight) {
      ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("ui.adm.mbr-edit.msg.field-op.lastldapsync");
      return cs;
    }

    //
    // Field that are forbidden to update when LDAP fields are locked
    //
    if (operation == 1 && isLDAPLocked) {
      boolean allow = hasMemberUserCreationRight;

      // A member who can edit members of one of this member's workspaces
      // may modify LDAP fields.
      if (!allow) {
        // Under the LDAP lock, the member-edit right in any one of this member's workspaces is
        // enough to lift it.
        for (Workspace w : this.getWorkspaceSet()) {
          Map ctx = AccessControlUtil.getContext(w);
          if (logged.checkAccess("admin-ws/member-edit", ctx)) {
            allow = true;
                break;
          }
        }
      }

      if (!allow) {
        ControllerStatus cs = forbidLDAPFieldsUpdate(previous);
        if (cs.hasFailed()) {
          return cs;
        }
      }
    }

    //
    // Email modification
    //
    boolean canManageWorkspace = logged.checkAccess("admin-ws/member-edit", accessContext);
    boolean allowMemberMailEdition = channel.getBooleanProperty("member.rights.allow-mail-change", true);

    // Null and empty emails compare equal, so going from null to empty is not a change.
    boolean isMailChanged = (operation == 1 && !Util.isSameContent(Util.getString(previous.getEmail(), ""), Util.getString(this.getEmail(), "")));

    // Refused only when neither member rights, the workspace member-edit right nor
    // member.rights.allow-mail-change (default true) permit it.
    if (isMailChanged && !hasMemberUserCreationRight && !canManageWorkspace && !allowMemberMailEdition) {
      ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("ui.adm.mbr-edit.msg.field-op.mail");
      return cs;
    }

    return ControllerStatus.OK;
  }

    /**
     * Check the license limit matching the kind of this account (guest, DB member or member).
     */
    private ControllerStatus checkLimit() {
        ControllerStatus status = ControllerStatus.OK;
        // Only active accounts (account and not disabled) count against a limit. Any other member
        // returns OK.
        if (isAccount() && !isDisabled()) {
            String msgProp;
            // Guest is tested first, so a guest that is also DB data is counted against the guest
            // limit.
            if (isGuest()) {
                status = channel.getLimitController().checkGuestLimit(true);
                msgProp = "msg.limit.guest";
            } else if (isDBData()) {
                status = channel.getLimitController().checkDBMemberLimit(true);
                msgProp = "msg.limit.dbmbr";
            } else {
                status = channel.getLimitController().checkMemberLimit(true);
                msgProp = "msg.limit.mbr";
            }
            if (status.hasFailed()) {
                // The limit controller's own status is replaced, so the message names the account
                // kind and the version instead.
                status = new ControllerStatus(CTRL_TOPIC_INTERNAL);
                status.setProp(msgProp, channel.getJcmsInfo().getVersion());
            }
        }
        return status;
    }

    /**
     * Return an error status if a field mapped from LDAP differs between the given member and this member.
     */
    private ControllerStatus forbidLDAPFieldsUpdate(Member member) {
        // A field is locked when its ldap.mapping property is non-empty. Null values compare as
        // empty, so null and "" count as unchanged.
        if (Util.notEmpty(channel.getProperty("ldap.mapping.organization", ""))
                && !Util.isSameContent(Util.getString(member.getOrganization(), ""), Util.getString(getOrganization(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.organization"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.mail", ""))
                && !Util.isSameContent(Util.getString(member.getEmail(), ""), Util.getString(getEmail(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.mail"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.address", ""))
                && !Util.isSameContent(Util.getString(member.getAddress(), ""), Util.getString(getAddress(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.addr"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.locality", ""))
                && !Util.isSameContent(Util.getString(member.getLocality(), ""), Util.getString(getLocality(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.locality"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.f-name", ""))
                && !Util.isSameContent(Util.getString(member.getFirstName(), ""), Util.getString(getFirstName(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.f-name"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.postalCode", ""))
                && !Util.isSameContent(Util.getString(member.getPostalCode(), ""), Util.getString(getPostalCode(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.postalCode"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.info", ""))
                && !Util.isSameContent(Util.getString(member.getInfo(), ""), Util.getString(getInfo(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.info"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.salut", ""))
                && !Util.isSameContent(Util.getString(member.getSalutation(), ""), Util.getString(getSalutation(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.salut"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.job", ""))
                && !Util.isSameContent(Util.getString(member.getJobTitle(), ""), Util.getString(getJobTitle(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.job"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.mobile", ""))
                && !Util.isSameContent(Util.getString(member.getMobile(), ""), Util.getString(getMobile(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.mobile"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.name", ""))
                && !Util.isSameContent(Util.getString(member.getName(), ""), Util.getString(getName(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.name"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.department", ""))
                && !Util.isSameContent(Util.getString(member.getDepartment(), ""), Util.getString(getDepartment(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.department"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.phone", ""))
                && !Util.isSameContent(Util.getString(member.getPhone(), ""), Util.getString(getPhone(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.phone"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.postOfficeBox", ""))
                && !Util.isSameContent(Util.getString(member.getPoBox(), ""), Util.getString(getPoBox(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.poBox"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.street", ""))
                && !Util.isSameContent(Util.getString(member.getStreet(), ""), Util.getString(getStreet(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.street"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.region", ""))
                && !Util.isSameContent(Util.getString(member.getRegion(), ""), Util.getString(getRegion(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.region"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.country", ""))
                && !Util.isSameContent(Util.getString(member.getCountry(), ""), Util.getString(getCountry(), ""))) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.com.lbl.country"));
            return cs;
        }
        // Only the first changed locked field is reported, in the order checked here.
        return ControllerStatus.OK;
    }

    //=================================================
    //
    // Static Methods
    //
    //=================================================

    /**
     * Return {@code ControllerStatus#OK} if current member
     * can reference this group into the member rights definition. Check
     * current member accessibility to that group or if current member has
     * the ACL on ws/group workspace. Otherwise, return an errors status.
     *
     * @param member the current member
     * @param group  the group to test
     * @param model  the member model
     * @param checkConflict enable the conflict check
     */
    public static ControllerStatus checkMemberGroupModification(Member member,
                                                                Group group,
                                                                Member model,
                                                                boolean checkConflict) {
        // Public callers always require the group itself to be readable by the member.
        return checkMemberGroupModification(member, group, true, model, checkConflict);
    }

    /**
     * Return {@code ControllerStatus#OK} if current member
     * can reference this group into the member rights definition. Check
     * current member accessibility to that group. If current member is global
     * admin then allow. If current member is in workgroup admin then allow too.
     * Otherwise, return an errors status.
     *
     * @param member       the current member
     * @param group        the group to test
     * @param mustReadable the group must be readable by the member
     * @param model  the member model
     * @param checkConflict enable the conflict check
     */
    private static ControllerStatus checkMemberGroupModification(Member member,
                                                                Group group,
                                                                boolean mustReadable,
                                                                Member model,
                                                                boolean checkConflict) {
        // A null member is refused. Past the admin check, group must not be null.
        if (member == null) {
            return ControllerStatus.FORBIDDEN;
        }
        // global admin has right on anything
        if (member.isAdmin()) {
            return ControllerStatus.OK;
        }

        // Check if the member has access to this group
        if (mustReadable && !group.canBeReadBy(member)) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.group-read");
            return cs;
        }

        Map<String, Object> context = AccessControlUtil.getContext(null, "data", model);
        boolean hasUserEditRight = member.checkAccess("admin/users/member", context);
        boolean hasDbmbrEditRight = member.checkAccess("admin/users/dbmember", context);
        // Despite its name, this flag means "has user-edit rights on the model". The dbmember
        // right counts only when the model is a DBMember.
        boolean isGlobalAdmin = hasUserEditRight || (hasDbmbrEditRight && (model instanceof DBMember));

        // Check group acl ? Cannot handle group that exist out of workgroup or which are external (acl only)
        if (isGlobalAdmin && group.getWorkspace() == null && group.getAccessControlList() != null && group.getAccessControlList().isAdminOnly()) {
            ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.group-acl", group.getName(member.getLanguage()));
            return cs;
        }

        // If current member is not global admin, check for admin-ws/member-edit or admin-ws/users/member
        // on workspace or workspace acl
        // Do not allow to manage group that are not part of a workspace (external acl...)

        if (!isGlobalAdmin) {
            if (group.getWorkspace() != null) {
                context = AccessControlUtil.getContext(group.getWorkspace());
                boolean hasWorkspaceMemberAdmin = member.isAdmin(group.getWorkspace()) || member.checkAccess("admin-ws/member-edit", context) || member.checkAccess("admin-ws/users/member", context);

                // Check group acl ?
                if (group.getAccessControlList() != null) {
                    // With or without a group ACL, a member lacking workspace member rights is
                    // refused. Only the message differs.
                    if (!hasWorkspaceMemberAdmin) {
                        ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
                        cs.setProp("ui.adm.mbr-edit.msg.field-op.group-acl", group.getName(member.getLanguage()));
                        return cs;
                    }
                } else if (!hasWorkspaceMemberAdmin) {
                    // Cannot reference a group of a workspace we do not have admin rights
                    ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
                    cs.setProp("ui.adm.mbr-edit.msg.field-op.group-ws", group.getName(member.getLanguage()), group.getWorkspace().getTitle(member.getLanguage()));
                    return cs;
                }
            } else {
                // Check to allow member having only member-edit without being global admin to reference global group is allowed by preference member.rights.allow-global-group-wsadmin

                if (!channel.getBooleanProperty("member.rights.allow-global-group-wsadmin", true)) {
                    ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
                    cs.setProp("ui.adm.mbr-edit.msg.field-op.group-global", group.getName(member.getLanguage()));
                    return cs;
                } else if (group.getAccessControlList() != null && group.getAccessControlList().isAdminOnly()) {
                    ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
                    cs.setProp("ui.adm.mbr-edit.msg.field-op.group-acl", group.getName(member.getLanguage()));
                    return cs;
                } else if (mustReadable && !JcmsUtil.isSameId(channel.getGuestGroup(), group)) {
                    // Only the guest group may be referenced directly as a global group
                    ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
                    cs.setProp("ui.adm.mbr-edit.msg.field-op.group-global", group.getName(member.getLanguage()));
                    return cs;
                } else {
                    // Check here if current member admin at least on one workspace
                    boolean hasAnyMemberEdit = member.isWorkAdmin();
                    if (!hasAnyMemberEdit) {
                        Iterator<Workspace> itWS = member.getWorkspaceSet().iterator();
                        while (itWS.hasNext()) {
                            Workspace ws = itWS.next();
                            context = AccessControlUtil.getContext(ws);
                            if (member.checkAccess("admin-ws/member-edit", context) || member.checkAccess("admin-ws/users/member", context)) {
                                hasAnyMemberEdit = true;
                                break;
                            }
                        }
                    }
                    if (!hasAnyMemberEdit) {
                        ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
                        cs.setProp("ui.adm.mbr-edit.msg.field-op.group-global", group.getName(member.getLanguage()));
                        return cs;
                    }
                }

            }
        }

        if (checkConflict) {
            // Also check ancestors

            // Only check new created group and not already existing group
            Set<Group> setAncestorToCheck = new TreeSet<Group>();
            Set<Group> setAncestor = group.getAncestorSet(false);

            // A member with no model or no id has no existing groups yet, so every ancestor is new
            // to it and must be checked.
            if (model == null || model.getId() == null) {
                // new member: all ancestors must be checked
                setAncestorToCheck.addAll(setAncestor);
            } else {
                // Check model group
                // Check if model has the group in rights or if the
                // group is already an ancestor
                if (Util.arrayContains(model.getDeclaredGroups(), group)) {
                    // Need to compare old group declared and new group declared

                    Member clone = (model instanceof DBMember) ? new DBMember(model) : new Member(model);
                    clone.removeGroup(group);
                    clone.getGroupSet(); // Init temporaire pour faire le get note sur le set
                    // The clone is a temporary copy and is evicted so the session does not keep
                    // it. Its group set is read before eviction.
                    HibernateUtil.evict(clone);

                    Set<Group> subSet = Util.subSet(model.getGroupSet(), clone.getGroupSet());
                    // A null result adds nothing, which leaves no ancestor to check.
                    if (subSet != null) {
                        setAncestorToCheck.addAll(subSet);
                    }
                } else {
                    // If model does not have a rights on the workspace, in
                    // must check with the ancestor that model may have
                    // already
                    Set<Group> subSet = Util.subSet(setAncestor, model.getGroupSet());
                    if (subSet != null) {
                        setAncestorToCheck.addAll(subSet);
                    }
                }
            }

            Iterator<Group> itAnc = setAncestorToCheck.iterator();
            while (itAnc.hasNext()) {
                Group anc = itAnc.next();
                // Ancestors are checked with mustReadable false and checkConflict false. An
                // ancestor is not required to be readable, and this check does not recurse into
                // the ancestor's own ancestors.
                ControllerStatus cs = checkMemberGroupModification(member, anc, false, model, false);
                if (cs.hasFailed()) {
                    // Return the first failure
                    return cs;
                }
            }
        }

        return ControllerStatus.OK;
    }

    /**
     * The signature is the same whatever the HashMap iteration order, because entries are sorted.
     * For example, {b=R2, a=R1} gives "a: R1, b: R2", using each value's toString. A null map
     * gives "", and each value must be non-null.
     */
    static String getRightsSignature(HashMap<String, DataRight> h) {
        String sign;
        if (h == null) {
            sign = "";
        } else {
            Set<String> set = new TreeSet<String>();
            for (Map.Entry<String, DataRight> entry : h.entrySet()) {
                set.add(entry.getKey() + ": " + entry.getValue().toString());
            }
            sign = Util.join(set, ", ");
        }
        return sign;
    }

    @Override
    protected void performBeforeWrite(int op, Member author, Map params) {
        super.performBeforeWrite(op, author, params);
        // For write codes 0 and 1, a contact never keeps a declared manager.
        if ((op == OP_CREATE || op == OP_UPDATE) && isContact() && getDeclaredManager() != null) {
            setDeclaredManager(null);
        }

        // A "*" password is replaced by a generated external password only when the enforcer
        // allows it. Otherwise "*" is written as is.
        if ("*".equals(getPassword()) && MemberSecurityEnforcer.canGenerateExternalPassword()) {
            setPassword(MemberSecurityEnforcer.newRandomExternalPassword());
        }

    }

    @Override
    public void performUpdate(Member author, Map params) {
        // The initials color is reset before the update is written.
        MemberInitialsManager.getInstance().resetInitialsColor(this);
        super.performUpdate(author, params);
    }

    /**
     * Delete this member. If the {@link MemberDeleteManager#isAsyncDeleteEnabled()
     * asynchronous delete of member data is enabled}, the deletion is requested from the
     * {@link MemberDeleteManager}. Otherwise it is deleted synchronously.
     */
    public CompletableFuture<Void> performDeleteAsync(Member author, Map<String, ?> params) {
        if (MemberDeleteManager.getInstance().isAsyncDeleteEnabled()) {
            // In this branch performDelete is never called here. The manager decides how the
            // deletion runs, and the returned future completes on its schedule.
            return MemberDeleteManager.getInstance().requestMemberDeletion(author, this, params);
        }
        // synchronous delete
        performDelete(author, params);
        // The delete has already finished by this point, so callers get a future that is already
        // complete. Any exception from performDelete reaches the caller directly rather than
        // through the future.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * This uses the MemberDeleteManager logger category, so enabling that category also shows
     * these wait messages.
     */
    private static final Logger MBR_DELETE_MGR_LOGGER = Logger.getLogger(MemberDeleteManager.class);

    /**
     * If {@link MemberDeleteManager#isAsyncDeleteEnabled()}, the Member is deleted asynchronously,
     * so we have to wait for completion of the delete.
     */
    private void performDeleteAsyncAndWait(Member writer, Map params) {
        CompletableFuture<Void> deleteFuture = performDeleteAsync(writer, params);

        long awaitDeletionMaxTimeoutMillis = MemberDeleteManager.getInstance().getAsyncDeleteMaxTimeout();

        try {
            // A timeout of zero or less means wait without limit. For example, a timeout of 5000
            // waits at most five seconds.
            if (awaitDeletionMaxTimeoutMillis <= 0) {
                if (MBR_DELETE_MGR_LOGGER.isTraceEnabled()) {
                    MBR_DELETE_MGR_LOGGER.trace("Wait indefinitely for completion of asynchronous delete of Member " + JcmsUtil.dataToString(this) + " requested by " + JcmsUtil.dataToString(writer));
                }
                deleteFuture.get();
            } else {
                if (MBR_DELETE_MGR_LOGGER.isTraceEnabled()) {
                    MBR_DELETE_MGR_LOGGER.trace("Wait " + awaitDeletionMaxTimeoutMillis + "ms for completion of asynchronous delete of Member " + JcmsUtil.dataToString(this) + " requested by " + JcmsUtil.dataToString(writer));
                }
                deleteFuture.get(awaitDeletionMaxTimeoutMillis, TimeUnit.MILLISECONDS);
            }
            if (MBR_DELETE_MGR_LOGGER.isTraceEnabled()) {
                MBR_DELETE_MGR_LOGGER.trace("Wait is over. Member " + JcmsUtil.dataToString(this) + " was deleted following request of " + JcmsUtil.dataToString(writer));
            }
        } catch (TimeoutException | CancellationException | ExecutionException | InterruptedException e) {
            MBR_DELETE_MGR_LOGGER.debug("Exception occured while waiting for result of asynchronous delete of Member " + JcmsUtil.dataToString(this) + " requested by " + JcmsUtil.dataToString(writer), e);
        }
    }

    public static final String EXTRADBDATA_LAST_LOGIN_TIME = "jcms.last-login-time";

    @Override
    public void performDelete(Member author, Map params) {
        // The "Member.ASYNC_DELETE" parameter can only turn asynchronous delete off. It is ignored
        // when the manager has async delete disabled, and it falls back to the manager's setting
        // when it is absent or when params is null.
        if (MemberDeleteManager.getInstance().isAsyncDeleteEnabled()
                && (params != null ? Util.toBoolean(params.get("Member.ASYNC_DELETE"), MemberDeleteManager.getInstance().isAsyncDeleteEnabled()) : MemberDeleteManager.getInstance().isAsyncDeleteEnabled())) {
            // asynchronously delete of member
            performDeleteAsyncAndWait(author, params);
            return;
        }

        // else: synchronously delete member

        // delete reader tracks and preferences associated with this member
        deleteMemberData(author, params);
        // Each cleanup step is committed and its session closed before the next one begins. A
        // failure in a later step therefore cannot roll back earlier steps, and the member record
        // is only removed after every reference to it has been handled.
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        // Remove attendee from all attended calendar events
        removeMemberAttendeeCalendarEvent(author, params);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        JcmsSessionTracker.removeMemberFromSessionTracker(this);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        // remove user content of this member

        handleDeleteMemberUserContent(getId());

        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        // reassign publications of this member
        reassignMemberPubs(author, params);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        // Update rights referencing this member
        updateRights(author, params);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        // Delete photo of the member
        removeAllPhotos(true);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        removeFromAllDelegation(author, params);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        // The member record itself is deleted last, after all references to it have been cleaned.
        super.performDelete(author, params);
    }

    /**
     * Remove this member from all calendar event where this member is attendee.
     */
    protected void removeMemberAttendeeCalendarEvent(Member writer, Map params) {
        // Only events where this member is an attendee are selected.
        Iterator it = channel.select(channel.getAllDataSet(CalendarEventInterface.class), AbstractCalendarEvent.getCalendarEventAttendeeSelector(this, false), null).iterator();
        while (it.hasNext()) {
            CalendarEventInterface ce = (CalendarEventInterface) it.next();
            CalendarEventInterface ceUpd = (CalendarEventInterface) ((Data) ce).getUpdateInstance();
            // An event with no update instance is skipped and keeps this member as attendee.
            if (ceUpd != null) {
                ceUpd.removeAttendee(this);
                ((Data) ceUpd).performUpdate(writer, params);
            }
        }
    }

    /**
     * Clean up the data associated with this member.
     */
    protected void deleteMemberData(Member writer, Map params) {
        // Delete reader tracker of this member
        ReaderTrackerManager.getInstance().removeAllReaderTracker(this, true);

        // Delete member Preferences
        MemberPreferenceManager.getInstance().removeAllPreferences(this);

        // Remove Subscription of this member
        if (notification != null) {
            // A member with no notification has no subscription to delete.
            notification.performDelete(writer, params);
        }
    }

    /**
     * Reassign all Publications of this member to a Workspace Administrator
     * (or to the default admin when none is available).
     * 
     * @param respMbr
     *            the member performing the updates
     * @param context
     *            context of deletion
     */
    protected void reassignMemberPubs(Member respMbr, Map context) {
      // Avoid erasing state when handler already perform this task
      if (context != null && Util.notEmpty(context.get("dbmember.convertToMember"))) {
         // When the conversion handler runs this, neither store nor DB publications are
         // reassigned.
         return;
      }
      final Member theMember = this;
      DataSelector reassignSelector = new DataSelector() {

        @Override
        public boolean isSelected(Data data) {
          if (!(data instanceof Content) && !(data instanceof Portlet)) {
            return false;
          }
          
          // Only Content and Portlet data authored by this member are selected.
          if (JcmsUtil.isSameId(data.getAuthor(), theMember)) {
            return true;
          }
          
          return false;
        }
      };
      
      final Member defaultAdmin = channel.getDefaultAdmin();

      // Chooses the new author for a workspace: its first administrator, or the default admin
      Function<Workspace,Member> aheadAdmin = new Function<Workspace,Member>() {

        @Override
        public Member apply(Workspace w) {
          // A null workspace (non-Publication data) falls back to the default admin. So does a
          // workspace whose first administrator is this member being deleted.
          Member newAuthor = w != null ? Util.getFirst(w.getAdministrators()) : null;
          
          // Fallback for workspaces without another administrator, or global Content authored by this Member
          if (newAuthor == null || newAuthor == theMember) {
            newAuthor = defaultAdmin;
          }

          return newAuthor;
        }
      };
      
      // get all JStore & Portlets authored by this Member and apply the reassign
      Set<Data> data = channel.select(channel.getAllDataSet(), reassignSelector, null);
            
      if (logger.isTraceEnabled() && Util.notEmpty(data)) {
        logger.trace(MessageFormat.format("Reassign {0} JStore Publications of Member ''{1}''", Util.getSize(data), JcmsUtil.getId(this)));
      }
            
      for (Data pub : data) {
        // Publications whose extra info flags this as true keep this member as author. A missing
        // value counts as false.
        if (Util.toBoolean(pub.getExtraInfo("DO_NOT_REASSIGN_PUBLICATION"), false)) {
          continue;
        }

        // The update is made on a clone, so the stored instance changes only through
        // performUpdate.
        Data workingCopy = (Data) pub.clone();
        Member newAuthor = aheadAdmin.apply(pub instanceof Publication ? ((Publication) pub).getWorkspace() : null);
        workingCopy.setAuthor(newAuthor);
        workingCopy.performUpdate(respMbr, context);
      }
      
      try {
        // Replace the author of all DBPublications authored by this member (HQL update query)

        final String sql = "update from " + Content.class.getName() + " pub" +
                " set " +
                "  pub." + "authorId" + " = :newAuthorId " +  
                " where " + 
                "  pub." + "authorId" + " = :authorId" +
                " and " + 
                "  pub." + "workspaceId" + " = :wsId";

        // update for each WS since the newAuthor changes depending on the
        // workspace
        Set<Workspace> wss = theMember.getWorkspaceSet();
        // Only the member's own workspaces get their first administrator. For each one, the update
        // matches on both the old author and the workspace.
        for (Workspace w : wss) {
          Member newAuthor = aheadAdmin.apply(w);
          
          Query query = HibernateUtil.getSession().createQuery(sql);
          query.setParameter("authorId", theMember.getId());
          query.setParameter("newAuthorId", newAuthor.getId());
          query.setParameter("wsId", w.getId());

          if (logger.isTraceEnabled()) {
            logger.trace(
                MessageFormat.format("Reassign DBPublications of Member ''{0}'' to ''{1}'' (in ws ''{3}'') using query: {2}", theMember.getId(),
                    JcmsUtil.getId(newAuthor), query.getQueryString(), JcmsUtil.getId(w)));
          }

          query.executeUpdate();
        }
        
        // run a second request for remaining DBPublication attributed to this member
        // Fallback to the channel defaultAdmin
        final String sql2 = "update from " + Content.class.getName() + " pub" +
                " set " +
                "  pub." + "authorId" + " = :newAuthorId " +  
                " where " + 
                "  pub." + "authorId" + " = :authorId";
        
        // This must run after the per-workspace updates. Run first, it would move every DB content
        // to the default admin. Here it catches DB contents in workspaces this member does not
        // belong to, or with no workspace.
        Query query = HibernateUtil.getSession().createQuery(sql2);
        query.setParameter("authorId", theMember.getId());
        query.setParameter("newAuthorId", defaultAdmin.getId());

        if (logger.isTraceEnabled()) {
          logger.trace(
              MessageFormat.format("Reassign remaining DBPublications of Member ''{0}'' to ''{1}'' using query: {2}", theMember.getId(),
                  JcmsUtil.getId(defaultAdmin), query.getQueryString()));
        }

        query.executeUpdate();
      } catch(Exception e) {
        // The HQL failure is logged and not propagated. Store publications reassigned above stay
        // reassigned.
        HibernateUtil.handleTimeoutException(e);
        logger.warn("An exception occured while reassigning publication of member " + getId() + " being deleted ", e);
      }
    }

    /**
     * Delete all user contents (see {@link UserContent}) of the given member.
     * 
     * @param mbrId
     *            The id of the Member to delete
     */
    protected void handleDeleteMemberUserContent(String mbrId) {
        if (channel.getMember(mbrId) == null) {
            return;
        }

        // Many contents are deleted in a separate thread
        if (HibernateUtil.queryCount(UserContent.class, "authorId", mbrId) > UGC_COUNT_LIMIT_THREAD) {
            DeleteMemberUGCThread thread = new DeleteMemberUGCThread(mbrId);
            thread.setMbrId(mbrId);
            thread.start();
        } else {
            deleteMemberUserContent(mbrId);
        }
    }

    /**
     * Delete all user contents (see {@link UserContent}) of the given member. (does the real job)
     * 
     * @param mbrId
     *            The id of the Member to delete
     *            
     * @see DeleteMemberUGCThread
     */
    protected static void deleteMemberUserContent(String mbrId) {
        // The member's existence is checked again because this also runs from the background
        // thread.
        Member m = channel.getMember(mbrId);
        if (m == null) {
            return;
        }
        // Store and DB results are merged. The set drops any content found by both.
        Set<UserContent> ucSet = new HashSet<UserContent>();  
        TreeSet<UserContent> memUc = JcmsUtil.select(channel.getDataSet(UserContent.class), Publication.getAuthorSelector(m), null);
        if (Util.notEmpty(memUc)) {
            ucSet.addAll(memUc);
        }

        List<UserContent> byAuthorIdPub = HibernateUtil.query(UserContent.class, "authorId", mbrId);
        if (Util.notEmpty(byAuthorIdPub)) {
            ucSet.addAll(byAuthorIdPub);
        }

        if (Util.isEmpty(ucSet)) {
            return;
        }

        // Search for 'real' top level items
        Set<UserContent> topLvlSet = new HashSet<>();
        // Only the roots of each subtree within the set are deleted directly. If A is the parent
        // of B and both belong to the member, only A is passed to performDelete. A content whose
        // parent belongs to someone else is a root.
        for (UserContent uc : ucSet) {
          if (uc.getTreeParent() == null) {
            topLvlSet.add(uc);
          } else {
            // test if the direct parent of elem is in set or not
            if (!ucSet.contains(uc.getTreeParent())) {
              topLvlSet.add(uc);
            }
          }
        }

        for (UserContent uc : topLvlSet) {
            try {
                // Skip ESN activity and publication follower notification
                Map<String, Object> contextMap = new HashMap<>();
                contextMap.put("jcmsplugin.esn.activity.skip", true);
                contextMap.put("publication-follower.notify", false);
                
                // Deletions are performed as the default admin. A failure is logged and the loop
                // moves on to the next content.
                uc.performDelete(channel.getDefaultAdmin(), contextMap);
            } catch (Exception e) {
                logger.warn("Could not delete UserContent '" + uc.getId() + "' of member + " + mbrId, e);
            }
        }
    }
    
    
    /**
     * Removes this member from the delegate member set of all its delegation holders.
     */
    private void removeFromAllDelegation(Member toDelete, Map context) {
        for (Member currentMember : getDelegationHolderSet()) {
          if (Util.isEmpty(currentMember.getDelegateMemberSet())) {
              continue;
          }
          
          Member alteredMember = (Member) currentMember.getUpdateInstance();
          // The delegate set is copied so the stored holder's set is not changed before
          // performUpdate.
          TreeSet<Member> delegateMemberSet = new TreeSet<>(currentMember.getDelegateMemberSet());
          delegateMemberSet.remove(this);
          alteredMember.setDelegateMemberSet(delegateMemberSet);
          
          // The update is performed with the member being deleted as the acting member.
          alteredMember.performUpdate(toDelete);
      }
    }
    

    
    /**
     * Removes this member from the authorized, use and manager sets of every category and from the
     * authorized and update sets of every publication. At most one update is performed per altered
     * data.
     */
    protected void updateRights(Member toDelete, Map context) {
      
        // Category
        Set<Category> allCategorySet = channel.getAllDataSet(Category.class);
        for (Category cat : allCategorySet) {
          
            Category alteredCat = null;
              
            // - authorizedMemberSet
            Set<Member> mbrSet = cat.getAuthorizedMemberSet();
            if (Util.notEmpty(mbrSet) && mbrSet.contains(this)) {
                alteredCat = (Category) cat.getUpdateInstance();
                
                alteredCat.removeAuthorizedMember(this);
                
                if (logger.isTraceEnabled()) {
                    logger.trace(MessageFormat.format("updateRights: remove {0} from authorizedMemberSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(
                        cat)));
                }
                
                // Keep the category restricted: the default admin becomes the only authorized member
                if (Util.isEmpty(alteredCat.getAuthorizedMemberSet()) && Util.isEmpty(alteredCat.getAuthorizedGroupSet())) {
                    alteredCat.addAuthorizedMember(channel.getDefaultAdmin());
                    logger.info(MessageFormat.format("Category read right of ''{1}'' reassigned to ''{2}'', as previous ''{0}'' is being deleted and was the only member authorized (no other member or group specified)", JcmsUtil.dataToString(this), JcmsUtil.dataToString(cat), JcmsUtil.dataToString(channel.getDefaultAdmin())));
                }
            }

            // - useMemberSet
            mbrSet = cat.getUseMemberSet();
            if (Util.notEmpty(mbrSet) && mbrSet.contains(this)) {
                if (logger.isTraceEnabled()) {
                    logger.trace(MessageFormat.format("updateRights: remove {0} from useMemberSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(cat)));
                }
                
                // The same update instance is reused so a category changed in several sets is
                // updated once.
                if (alteredCat == null) {
                    alteredCat = (Category) cat.getUpdateInstance();
                }
                // copy the set before removing element
                HashSet<Member> newMbrSet = new HashSet<>(mbrSet);
                newMbrSet.remove(this);
                alteredCat.setUseMemberSet(newMbrSet);
            }
              
            // - managerMemberSet
            mbrSet = cat.getManagerMemberSet();
            if (Util.notEmpty(mbrSet) && mbrSet.contains(this)) {
                          
                if (logger.isTraceEnabled()) {
                    logger.trace(MessageFormat.format("updateRights: remove {0} from managerMemberSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(cat)));
                }
                
                if (alteredCat == null) {
                    alteredCat = (Category) cat.getUpdateInstance();
                }
                // copy the set before removing element
                HashSet<Member> newMbrSet = new HashSet<>(mbrSet);
                newMbrSet.remove(this);
                alteredCat.setManagerMemberSet(newMbrSet);
            }
            
            // perform eventual update of altered category
            if (alteredCat != null) {
                alteredCat.performUpdate(toDelete, context);
            }
        }
        
        // Drop rights on Publications
        for (Publication p : channel.getDataSet(Publication.class)) {
            
            Publication alteredPub = null;
            
            if (Util.notEmpty(p.getAuthorizedMemberSet()) && p.getAuthorizedMemberSet().contains(this)) {
                if (logger.isTraceEnabled()) {
                    logger.trace(MessageFormat.format("updateRights: remove {0} from authorizedMemberSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(p)));
                }
                
                alteredPub = (Publication) p.getUpdateInstance(); 
                alteredPub.removeAuthorizedMember(this);
            }
            
            if (Util.notEmpty(p.getUpdateMemberSet()) && p.getUpdateMemberSet().contains(this)) {
                
                if (logger.isTraceEnabled()) {
                    logger.trace(MessageFormat.format("updateRights: remove {0} from updateMemberSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(p)));
                }
                
                if (alteredPub == null) {
                    alteredPub = (Publication) p.clone(); 
                }
                
                // The set is copied so the stored publication's set is not changed before
                // performUpdate.
                TreeSet<Member> newUpdateSet = new TreeSet<>(p.getUpdateMemberSet());
                newUpdateSet.remove(this);
                alteredPub.setUpdateMemberSet(newUpdateSet);
            }
            
            if (alteredPub != null) {
                alteredPub.performUpdate(toDelete, context);
            }
        }
    }
    
    
    //--------------------- [Login indexing methods] --------------------------

    // Return the associated member
    // Return null if there is no member associated to the given login 
    public static Member getMemberFromLogin(String login, boolean checkDisabled) {
        if (Util.isEmpty(login)) {
            return null;
        }

        // The login must be normalized exactly as in indexLogin and unindexLogin, or the lookup
        // misses. For example, when logins are not case sensitive, "JDoe" is looked up as "jdoe".
        String lower = Channel.getChannel().isLoginCaseSensitive() ? login : login.toLowerCase();
        String unaccentuate = Channel.getChannel().isLoginAccentSensitive() ? lower : Util.unaccentuate(lower);

        Member member = mbrLoginMap.get(unaccentuate);
        if (member == null) {
            return null;
        }
        if (checkDisabled && member.isDisabled()) {
            return null;
        } else {
            return member;
        }
    }

    // Refresh the login index
    public static void refreshLoginIndex() {
        // Collections.synchronizedMap locks on the map itself, so holding that lock makes clear
        // and rebuild one step. Concurrent lookups wait instead of seeing a half-filled index.
        synchronized (mbrLoginMap) {
            mbrLoginMap.clear();
            // Newest members are indexed first
            Set<Member> sortedDataset = new TreeSet<Member>(new ReverseComparator(Data.getCdateComparator()));
            TreeSet<Member> dataset = Channel.getChannel().getDataSet(Member.class);
            if (dataset != null) {
                sortedDataset.addAll(dataset);
                for (Member member : sortedDataset) {
                    Member.indexLogin(member);
                }
            }
        }
    }

    // Index the given login
    public static void indexLogin(Member member) {

        if (member == null || Util.isEmpty(member.getLogin())) {
            return;
        }
        
        String lower = Channel.getChannel().isLoginCaseSensitive() ? member.getLogin() : member.getLogin().toLowerCase();
        String login = Channel.getChannel().isLoginAccentSensitive() ? lower : Util.unaccentuate(lower);
        
        // A login equal to '*' is never indexed
        if ("*".equals(login)) {
            return;
        }
        
        Member other = mbrLoginMap.get(login);
        // The first member indexed for a login keeps it. Indexing the same instance again just
        // overwrites the entry with itself.
        if (other != null && other != member) {
            logger.info("Do not index login '" + login + "' for member " + member.getId() + " (" + member + ") since this login is already indexed for member " + other.getId() + " (" + other + ")");
            return;
        } else {
            mbrLoginMap.put(login, member);
        }
    }

    // Unindex the given login
    public static void unindexLogin(Member member) {

        if (member == null || Util.isEmpty(member.getLogin())) {
            return;
        }
        String lower = Channel.getChannel().isLoginCaseSensitive() ? member.getLogin() : member.getLogin().toLowerCase();
        String login = Channel.getChannel().isLoginAccentSensitive() ? lower : Util.unaccentuate(lower);
        
        // A login equal to '*' is never indexed
        if ("*".equals(login)) {
            return;
        }
        
        Member other = mbrLoginMap.get(login);
        // The entry is removed only when it belongs to this member, either as the same instance or
        // by the same id, since an update instance is a different object with the same id. When no
        // entry exists, the removal does nothing.
        if (other != null && member != other && (!Util.isSameContent(member.getId(), other.getId()))) {
            logger.info("Do not unindex login '" + login + "' for member " + member.getId() + " (" + member + ") since this login is indexed for member " + (other == null ? "null": other.getId()) + " (" + other + ").");
            return;
        } else {
            mbrLoginMap.remove(login);
        }
    }
    
    /**
     * Returns the locale of the member (extracted from the language and
     * contry).
     */
    public Locale getLocale() {
      // The locale is built once and cached in a transient field. setLocale(null) forces a rebuild
      // from language and country.
      if (locale == null) {
        locale = I18nUtil.getLocale(getLanguage(), getCountry());
      }

      return locale;
    }
    
    /**
     * Sets the locale of the member.
     */
    public void setLocale(Locale locale) {
      this.locale = locale;
    }

    
    public static int MAX_LAST_LOGIN_DATE_HISTORY = -1;

    public ZoneId getZoneId() {
      // Returns null when there is no channel or time zones are disabled.
      if (channel != null && channel.isTimeZoneEnabled()) {
        // Without an explicit zone, an empty country or the channel's own country uses the channel
        // zone. Another country, such as "de", reads property "country.de.default-timezone", which
        // is parsed on every call and not cached.
        if (zoneId == null) {
          String memberCountry = getCountry();
          if (Util.notEmpty(getCountry()) && !memberCountry.equals(channel.getCountry())) {
            String propertyZoneId = channel.getProperty("country." + memberCountry + ".default-timezone", "");
            if (Util.isEmpty(propertyZoneId)) {
              // No timezone set for the country: use the channel timezone
              logger.warn("No time zone ID specified in property 'country." + memberCountry + ".default-timezone'. Property was read to guess timezone from country, for member '" + getFullName() + "', id=" + JcmsUtil.getId(this));
              return channel.getZoneId();
            }
            try {
              return ZoneId.of(propertyZoneId);
            } catch (DateTimeException e) {
              logger.warn("Invalid time zone ID specified in property 'country." + memberCountry + ".default-timezone: " + propertyZoneId + "'. Property was read to guess timezone from country, for member '" + getFullName() + "', id=" + JcmsUtil.getId(this), e);
              // Uses the channel time zone
              return channel.getZoneId();
            }
          }
          return channel.getZoneId();
        }
        return zoneId;
      } else {
        return null;
      }
    }

    public void setZoneId(ZoneId zoneId) {
      this.zoneId = zoneId;
    }

    public String buildPhotoFilename(String newExt) {
    	// The name ends with "mbr_" + id + "." + extension: id "j_42" with "jpg" gives
    	// "mbr_j_42.jpg". getMemberFromPhoto reverses this.
    	return JcmsUtil.getNewDirectory(new File(channel.getUploadParentPath()), "upload/photos/") + "mbr_" + id + "." + newExt;
    }

	  public static Member getMemberFromPhoto(String photo) {
	      // Only paths under "upload/photos/" are resolved. The id is read up to the first dot
	      // after "mbr_", so it round-trips only for ids without a dot.
	      if (photo != null && photo.startsWith("upload/photos/")) {
	          String filename = new File(channel.getRealPath(photo)).getName();
	          String memberId = StringUtils.substringBetween(filename, "mbr_", ".");
	          return channel.getMember(memberId);
	      } else {
	          return null;
	      }
	  }

	  // Deletes the thumbnails of the photo, and also the photo with its associated files if asked
	  public void removeAllPhotos(boolean deleteFile) {
	      // Thumbnails are always deleted. The photo file and its associated directory are deleted
	      // only when deleteFile is true.
	      if (Util.isEmpty(photo)) {
	          return;
	      }
	      File file = new File(channel.getRealPath(photo));
	      FileDocument.deleteThumbnails(file);

	      if (deleteFile) {
	          // delete associated directory
	          File thumbDir = AssociatedFilesManager.getInstance().getAssociatedDirectory(file, false);
	          if (thumbDir != null) {
	            IOUtil.deepDelete(thumbDir);
	          }

	          // delete the photo
	          file.delete();
	      }
	  }

    public static final String IGNORE_LOGIN_DATE = "Member.IGNORE_LOGIN_DATE";
    
    /**
     * Return the set of login date. Last date is first in returned set
     */
    public SortedSet<Date> getLastLoginDateSet() {
      // Dates are kept newest first. Two events with the same date collapse into one entry.
      List<LoginEvent> loginEventList = AuthenticationEventManager.getAllLoginEvents(this);
      SortedSet<Date> sortedSet = new TreeSet<>(new DateDescendingComparator());
      for (LoginEvent loginEvent : loginEventList) {
        sortedSet.add(loginEvent.getCdate());
      }
      return sortedSet;
    }

    /**
     * Returns the member last login date of null if not known
     */
    public Date getLastLoginDate() {
      Date lastLoginDate = null;
      LoginEvent lastLoginEvent = AuthenticationEventManager.getLastLoginEvent(this);
      if (lastLoginEvent != null) {
        lastLoginDate = lastLoginEvent.getCdate();
      }
      return lastLoginDate;
    }

    /**
     * Set the member last login date
     */
    public final void setLastLoginDate(Date lastLoginDate) {
        try {
            HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
            // A request attribute set to true stops this login from being recorded.
            if (request != null && Util.toBoolean(request.getAttribute(IGNORE_LOGIN_DATE), false)) {
                return;
            }
            // Any exception is logged, never thrown, so a failure here does not fail the login.
            internalSetLastLoginDate(lastLoginDate);
        } catch (Exception e) {
            logger.warn("An exception occured while setting the last login date for " + this, e);
        }
    }

    protected void internalSetLastLoginDate(Date lastLoginDate) {
        // Delete the oldest login events so that the maximum is kept once the new one is created
        int nb_login_date_max = Math.max(1, channel.getIntegerProperty("member.max-last-login-date", 10));
        AuthenticationEventManager.deleteOldestLoginEvents(this, nb_login_date_max - 1);
        // The caller's open transaction is committed here, so its pending work is committed too.
        // The new event then gets a transaction of its own, the session is closed, and a fresh
        // transaction is opened, so the caller still holds an open transaction on return.
        HibernateUtil.commitTransaction();
        
        HibernateUtil.beginTransaction();
        AuthenticationEventManager.createLoginEvent(this, lastLoginDate);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();
    }

    @Override
    protected void exportXmlRelated(StringBuffer sb, String prop, int indent) {
        // The parent's related properties are exported first, then the workspace set and manager
        // for their own property names.
        super.exportXmlRelated(sb, prop, indent) ;
        if (prop.equals("workspaceSet")) {
            sb.append(ExportUtil.exportRelated(indent, prop, getWorkspaceSet()));
        }
        if (prop.equals("manager")) {
            sb.append(ExportUtil.exportRelated(indent, prop, getManager()));
        }
    }
    
    public Date getIndexingDate() {
      LuceneMemberSearchEngine memberSearchEngine = channel.getMemberSearchEngine();
      // Returns null when no member search engine is available.
      return memberSearchEngine != null ? memberSearchEngine.getIndexingDate(this) : null;
    }

    public List<Publication> getFollowedPublicationList() {
      PublicationFollowerManager publicationFollowerManager = PublicationFollowerManager.getInstance();
      return publicationFollowerManager.getFollowedPublicationList(this);
    }
    
    public boolean checkAccess(String subpath, Map<String, Object> context) {
        return AccessControlManager.getInstance().checkAccess(this, subpath, context);
    }
    
    public boolean checkAccessIfAclExists(String subpath, Map<String, Object> context) {
        return AccessControlManager.getInstance().checkAccessIfAclExists(this, subpath, context);
    }
    
     /**
      * Checks the ACL of all the groups of the member.
      * 
      * @return true if there is an acl defined for one of the groups of the member
      */
     public boolean hasAcl() {
         Group[] ga = getGroups();
         // Returns true at the first group that has an access control list.
         for (Group g: ga) {
             if (g.getAccessControlList() != null) {
                 return true;
             }
         }
         return false;
    }
    
    /**
     * Return the selector to use to retrieve all
     * {@link Member}s that are member of a {@link Workspace} <strong>or one of
     * the Workspace Child</strong>
     */
    public static DataSelector getBelongsToWorkspaceSelector(Workspace ws) {
        return new BelongsToWorkspaceOrChildSelector(ws);
    }
    
    /**
     * Data Selector that check if a Member Belongs to a Workspace Or One of its
     * Child
     */
    public static class BelongsToWorkspaceOrChildSelector implements DataSelector {

        Workspace workspace;
        
        public BelongsToWorkspaceOrChildSelector(Workspace ws) {
            workspace = ws;
        }
        
        @Override
        public boolean isSelected(Data data) {
            // A null workspace selects no data, and non-Member data is never selected.
            if ((data instanceof Member) && workspace != null) {
                return ((Member) data).belongsToWorkspace(workspace);
            }
            else {
                return false;
            }
        }
    }
    
    /** 
     * Check the ability of the member to request for unlock a StrongLocked Data
     * 
     * @see com.daldator.jcms.StrongLockManager#canRequestUnlock(Data, Member)
     */
    public boolean canRequestUnlock(Data data) {
        return StrongLockManager.getInstance().canRequestUnlock(data, this);
    }
    
    /** 
     * Check the ability of the member to unlock a StrongLocked Data
     * 
     * @see com.daldator.jcms.StrongLockManager#canUnlock(Data, Member)
     */
    public boolean canUnlock(Data data) {
        return StrongLockManager.getInstance().canUnlock(data, this);
    }
    
    /**
     * Check the ability of the user to export member sets for a given workspace or group.
     */
    public boolean canExportMembers(Workspace workspace, Group group) {
        // When a group is given, the group's workspace decides, and the workspace argument is not
        // used.
        Workspace groupWorkspace = group != null ? group.getWorkspace() : null;
        boolean authorized = false;
        
        // Global context
        if (workspace == null && group == null) {
            // With neither workspace nor group, only the global member administration access
            // counts.
            authorized = this.checkAccess("admin/users/member", null);
        }
        
        // Group of Global Context only needs the access of the global Context
        else if (group != null && groupWorkspace == null) {
            authorized = this.checkAccess("admin/users/member", null);
        }
        
        // Group of a Workspace needs the access of the global Context or of the group's Workspace
        else if (group != null && groupWorkspace != null) {
            Map<String, Object> wscontext = AccessControlUtil.getContext(groupWorkspace);
            // Workspace access is checked both with and without the trailing slash.
            authorized = this.checkAccess("admin/users/member", null) 
                      || this.checkAccess("admin-ws/users/member/", wscontext)
                      || this.checkAccess("admin-ws/users/member", wscontext);
        } 
        
        // Workspace context => needs the access of the global Context or of the Workspace
        else if (workspace != null) {
            Map<String, Object> wscontext = AccessControlUtil.getContext(workspace);
            authorized = this.checkAccess("admin/users/member", null) 
                      || this.checkAccess("admin-ws/users/member/", wscontext)
                      || this.checkAccess("admin-ws/users/member", wscontext);
        }
        
        return authorized;
    }
    
    /**
     * Check the ability of the user to export group sets for a given workspace.
     */
    public boolean canExportGroups(Workspace workspace) {
        boolean authorized = false;
        
        // Without a workspace, only global group administration access counts. Otherwise a
        // workspace administrator is also allowed.
        if (workspace == null) {
            authorized = this.checkAccess("admin/users/group", null);
        } else {
            authorized = this.checkAccess("admin/users/group", null) 
                      || workspace.isAdmin(this)
                      || this.checkAccess("admin-ws/users/group", AccessControlUtil.getContext(workspace));
        }
        
        return authorized;
    }
    
    // Return the assistant of this member
    public Member getAssistant() {
      return getAssistant(true);
    }

    public Member getAssistant(boolean reloadFromDisk) {
      // return the non-null in-memory instance if any.
      if (assistant != null) {
        return assistant;
      }
      
      // Load instance from DB id if asked to do so.
      if (reloadFromDisk && Util.notEmpty(assistantDBID)) {
        return channel.getMember(assistantDBID);
      }
      
      return null;
    }
    
    public void setAssistant(Member assistant) {
      // A DB assistant is kept only by id. Any other value, including null, replaces the in-memory
      // reference and clears the id, so setAssistant(null) clears both.
      if (assistant instanceof DBData) {
        setAssistantDBID(assistant.getId());
        this.assistant = null;
      } else {
        this.assistant = assistant;
        this.assistantDBID = null;
      }
    }
    
    public String getAssistantDBID() {
      return assistantDBID;
    }

    public void setAssistantDBID(String assistantDBID) {
      this.assistantDBID = assistantDBID;
      // An empty id leaves any in-memory assistant in place.
      if (Util.notEmpty(this.assistantDBID)) {
        this.assistant = null;
      }
    }

    public boolean                    isAssistedBy(Member memb) {
        if (memb == null) {
            return false;
        }
        // Identity comparison, so a different instance with the same id is not considered the
        // assistant.
        return memb == getAssistant();
    }

    /**
     * Returns the declared manager of this member. Equivalent to
     * <code>getDeclaredManager(true)</code>.
     * 
     * @see #getDeclaredManager(boolean)
     * @see #getManager()
     */
    public Member getDeclaredManager() {
        return getDeclaredManager(true);
    }
    
    /**
     * Precedence is the in-memory manager, then the DB id, then the legacy extra-data value.
     */
    public String getDeclaredManagerId() {
        if (declaredManager != null) {
            return declaredManager.getId();
        } else if (Util.notEmpty(declaredManagerDBID)) {
            return declaredManagerDBID;
        } else if (channel.supportFlowChartBackwardCompatibility()) {
            return getExtraData("extra.Member.flowchart.manager");
        } else {
            return null;
        }
    }

    /**
     * The declared manager is the manager explicitly declared with
     * {@link #setDeclaredManager(Member)} or
     * {@link #setDeclaredManagerDBID(String)}.<br>
     * It automatically opens the explicit manager
     * when there is a declaredManagerDBID set.<br>
     * <br>
     * You usually prefer to call {@link #getManager()} for getting the current
     * manager of the member, knowing that in JCMS, the manager can automatically
     * be computed based on member's group if the declared manager is not set.
     * 
     * @param isDBIDEnabled
     *            if true, it allows this getter to open and instantiate DBData
     *            manager object.
     * @return the {@link Member} object being the declared manager
     * @see #getDeclaredManager()
     * @see #getManager()
     */
    public Member getDeclaredManager(boolean isDBIDEnabled) {
        if (declaredManager != null) {
            return declaredManager;
        }

        // The legacy extra-data manager is read only when no DB id is set. A hit is stored through
        // setDeclaredManager, so later calls return early.
        if (channel.supportFlowChartBackwardCompatibility() && Util.isEmpty(declaredManagerDBID)) {
            Member manager = channel.getMember(getExtraData("extra.Member.flowchart.manager"));
            if (manager != null) {
                setDeclaredManager(manager);
                return manager;
            }
        }

        // With isDBIDEnabled false, a manager known only by DB id yields null.
        if (isDBIDEnabled && Util.notEmpty(declaredManagerDBID)) {
            return channel.getMember(declaredManagerDBID);
        }
        return null;
    }

    /**
     * A DB member is never held as an object, only by id. Setting a non-DB manager leaves any
     * stored DB id in place, but the object field is read first by the getters.
     */
    public void setDeclaredManager(Member manager) {
        if (manager == null) { // reset
            declaredManager = null;
            declaredManagerDBID = null;
        } else if (manager instanceof DBData) {
            // DB managers are kept by id only
            setDeclaredManagerDBID(manager.getId());
        } else {
            declaredManager = manager;
        }
    }

    public String getDeclaredManagerDBID() {
        return declaredManagerDBID;
    }

    public void setDeclaredManagerDBID(String declaredManagerDBID) {
        this.declaredManagerDBID = declaredManagerDBID;
        // An empty or null id leaves an existing in-memory manager untouched.
        if (Util.notEmpty(this.declaredManagerDBID)) {
            this.declaredManager = null;
        }
    }

    /**
     * Returns the current manager of this member, equivalent to
     * <code>getManager(null)</code>.
     * 
     * @see #getManager(DataSelector)
     * @see #getDeclaredManager()
     */
    public Member getManager() {
        return getManager(null);
    }

    /**
     * Returns the 1st manager found for a member, the 1st found using the
     * {@link #getDeclaredManager()} if not null, if not says the 1st found
     * manager returned by {@link Group#getDeclaredManager()} for the 1st group
     * which has a manager. To be more accurate, the 1st group found which has a
     * manager which is not the same member as this member.
     * 
     * @param selector
     *            a selector with a
     *            {@link DataSelector#isSelected(com.daldator.jcms.Data)} filter
     *            accepting managers. If not null the selector filter method
     *            will be called on each potential manager and the 1st one being
     *            selected will be returned (if any).
     */
    public Member getManager(DataSelector selector) {

        //
        // Check declared manager of that member
        //
        if (declaredManager != null || Util.notEmpty(declaredManagerDBID)) {
            // If the selector rejects the declared manager, the search continues through the
            // groups instead of returning null.
            Member manager = getDeclaredManager();
            if (selector == null || selector.isSelected(manager)) {
                return manager;
            }
        }

        //
        // Compute set of groups
        // This covers the use case where no explicit manager has been set to the
        // member.
        // From the declared groups: we go UP in organization to find the first
        // manager
        //
        HashSet<Group> setOfGroup = Util.getHashSet(getDeclaredGroups());

        Member result = findManager(channel.getOrganizationRootGroup(), setOfGroup, selector);

        return result;
    }

    /**
     * Tries to find the manager among the (declared) membership list. Recursive
     * algorithm to access all ancestor: if necessary finds a manager among all
     * ancestor set of other declared groups.
     */
    private Member findManager(Group groupRoot, Set<Group> setOfGroups, DataSelector selector) {
        if (groupRoot == null) {
            return null;
        }

        if (Util.isEmpty(setOfGroups)) {
            return null;
        }

        Set<Group> setOfParent = new HashSet<Group>();
        for (Group currentGroup : setOfGroups) {
            // Groups outside the organization subtree are neither checked nor climbed from.
            if (!currentGroup.isAncestor(groupRoot)) {
                // do not scan if not in sub-tree of groupRoot
                continue;
            }
            Member manager = currentGroup.getDeclaredManager();
            // A group whose manager is this member is skipped. A manager of their own group
            // therefore gets the manager of a parent group instead.
            if (manager != null && !JcmsUtil.isSameId(manager, this) && (selector == null || selector.isSelected(manager))) {
                return manager;
            }

            // Current group does not have the awaiting manager
            // Adds is parent(s) to the set of groups to scan later
            if (currentGroup.getParentSet() != null) {
                setOfParent.addAll(currentGroup.getParentSet());
            }
        }

        // Climbs one level per call, so managers of nearer ancestors win over farther ones.
        // Recursion stops when no parent is left to scan, which is the empty-set check above.
        Member mgr = findManager(groupRoot, setOfParent, selector);
        if (mgr != null) {
            return mgr;
        }

        // Manager not found
        return null;
    }

    /**
     * Checks if this member is an explicit manager of a group, of a member or
     * of a DB member.
     * 
     * @return true if it is a manager
     * @see #getManager()
     * @see #getDeclaredManager()
     * @see #getManagedMemberSet()
     */
    @JsonIgnore
    public boolean isAManager() {

        //
        // Filter standard "group" manager definition (to avoid instantiation of
        // other indexes)
        //
        if (GroupIndexManager.getInstance().isExplicitGroupManager(this)) {
            return true;
        }

        //
        // Filter for "member" manager which has been explicitly declared
        //
        if (indexMgr.isExplicitMemberManager(this)) {
            return true;
        }

        //
        // Filter for "dbMember" manager which has been explicitly declared
        //
        if (indexMgr.isExplicitDBMemberManager(this)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true when this member can be considered as a manager of a group.
     * 
     * @return false when the group is null or when this member is not a
     *         manager, otherwise returns the result of
     *         {@link Group#isManagedBy(Member)}
     * @see Group#isManagedBy(Member)
     */
    public boolean isManagerOf(Group group) {
        if (group == null) {
            return false;
        }
        // The index-based isAManager check runs before the group lookup and lets non-managers
        // return early.
        if (!isAManager()) {
            return false;
        }
        return group.isManagedBy(this);
    }

    /*************************************************************
     * Managed Members
     *************************************************************/
    static final Set<String> MANAGED_MEMBER_SET_EMPTY = Collections.unmodifiableSet(new HashSet<>());

    /**
     * Returns the list of accessible members through <b>this</b> manager. Those
     * member are active valid accounts.
     * 
     * @return if null it means the managed members set cannot be resolved since
     *         the organization group set is not defined. So a value of
     *         <code>null</code> cannot be considered as the same as an empty
     *         collection.
     */
    public Set<Member> getManagedMemberSet() {
        return getManagedMemberSet(true);
    }

    public Set<Member> getManagedMemberSet(boolean includeDBMember) {

        // Optimization: if the organization groups haven't been defined, it
        // makes no sense to look for managed members
        Group organizationRoot = channel.getOrganizationRootGroup();
        // Null signals an undefined organization and must not be treated as an empty set.
        if (organizationRoot == null) {
            return null;
        }

        //
        // Optimization: skip computation when the member is not a manager
        //
        if (!isAManager()) {
            // Non-managers get an empty set without reading or writing the managed-member cache.
            return Util.emptyTreeSet();
        }

        //
        // Check if managed member set is already defined
        //
        Set<String> managedIdMemberSet = includeDBMember ? indexMgr.getManagedMemberSet(this) : indexMgr
                .getManagedMemberSet_NoDBMember(this);
        // An empty result is cached as this exact shared instance, so it is compared by identity.
        // A null or other empty set means nothing is cached yet and falls through to a full
        // recomputation.
        if (managedIdMemberSet == MANAGED_MEMBER_SET_EMPTY) {
            return Util.emptyTreeSet();
        } else if (Util.notEmpty(managedIdMemberSet)) {
            return JcmsUtil.idCollectionToDataSet(managedIdMemberSet, Member.class);
        }

        // Sorted by name. Members that the comparator ranks as equal are kept only once.
        Set<Member> result = new TreeSet<Member>(getNameComparator());
        getManagedMemberSetVisitor(result, organizationRoot, includeDBMember);

        //
        // Adds explicit managed members
        //
        Set<Member> explicitMemberSet = indexMgr.getExplicitelyManagedMemberSet(this);
        if (explicitMemberSet != null) {
            result.addAll(explicitMemberSet);
        }

        if (includeDBMember) {
            // DB members whose declared manager id is this member are added regardless of their
            // groups.
            result.addAll(HibernateUtil.query(DBMember.class, "declaredManagerId", getId()));
        }

        // Self
        result.remove(this);

        // Results are cached separately with and without DB members. An empty result is stored as
        // MANAGED_MEMBER_SET_EMPTY, so a non-manager with nobody to manage is not recomputed on
        // the next call.
        Set<String> idResult = JcmsUtil.dataCollectionToIdSet(result);
        if (Util.notEmpty(idResult)) {
            if (includeDBMember) {
                indexMgr.setManagedMemberSet(this, idResult);
            } else {
                indexMgr.setManagedMemberSet_NoDBMember(this, idResult);
            }
        } else {
            if (includeDBMember) {
                indexMgr.setManagedMemberSet(this, MANAGED_MEMBER_SET_EMPTY);
            } else {
                indexMgr.setManagedMemberSet_NoDBMember(this, MANAGED_MEMBER_SET_EMPTY);
            }
        }

        return result;
    }

    private void getManagedMemberSetVisitor(Set<Member> managedMemberSet, Group group, boolean includeDBMember) {

        if (group == null) {
            return;
        }

        // A managed group contributes its valid declared members that have no declared manager or
        // have this member as manager. Members explicitly assigned to someone else are excluded.
        if (isManagerOf(group)) {
            //
            // Add the valid declared members of this group which have no
            // other declared manager
            //
            group.getDeclaredMemberSet().stream()
                    .filter(m -> m.isValidAccount())
                    .filter(m -> m.getDeclaredManager() == null || JcmsUtil.isSameId(m.getDeclaredManager(), this))
                    .forEach(m -> managedMemberSet.add(m));

            if (includeDBMember) {

                Criteria criteria = HibernateUtil.getSession().createCriteria(DBMember.class);

                criteria.add(DBMemberQueryUtil.getUsageCriterion(0));
                criteria.add(DBMemberQueryUtil.getEnabledCriterion(true));
                criteria.add(DBMemberQueryUtil.getGroupCriterion(Util.getHashSet(new Group[]{group}), false));
                // The DB-side equivalent of the member filter above: enabled DB members of this
                // group without a declared manager or managed by this member.
                criteria.add(Restrictions.or(DBMemberQueryUtil.getHasDeclaredManagerCriterion(false),
                        DBMemberQueryUtil.getDeclaredManagerCriterion(this)));

                managedMemberSet.addAll(criteria.list());
            }
        } else {
            //
            // Not managed by me: add explicit manager if it's directly managed
            // by this member
            //
            Member manager = group.getDeclaredManager();
            // From a group this member does not manage, only that group's manager is added, and
            // only when that manager's own resolved manager is this member.
            if (manager != null && JcmsUtil.isSameId(manager.getManager(), this)) {
                managedMemberSet.add(manager);
            }
        }

        Set<Group> children = group.getChildrenSet();
        if (children == null) {
            return;
        }

        for (Group child : children) {
            // Every descendant is visited. A group reachable through several parents is visited
            // again, and the set absorbs the duplicates.
            getManagedMemberSetVisitor(managedMemberSet, child, includeDBMember);
        }
    }

    /**
     * Null means the member has no groups. Without an organization root the result is an empty
     * set.
     */
    public Set<Group> getOrganizationGroupSet() {
        if (Util.isEmpty(getGroups())) {
            return null;
        }
        Group organizationRoot = channel.getOrganizationRootGroup();
        Set<Group> groupSet = new HashSet<Group>();
        if (organizationRoot != null) {
            Set<Group> descendantSet = organizationRoot.getDescendantSet();
            if (descendantSet != null) {
                groupSet.addAll(descendantSet);
            }
            // Don't forget organizationRoot group
            groupSet.add(organizationRoot);
        }

        // Only declared groups count, and only those inside the organization tree, root included.
        return Arrays.stream(getDeclaredGroups())
                     .filter(gr -> groupSet.contains(gr))
                     .collect(Collectors.toSet());
    }

    public String getPreference(String key) {
        return MemberPreferenceManager.getInstance().getPreference(this, key);
    }

    public String getPreference(String key, boolean returnSharedIfEmpty) {
        return MemberPreferenceManager.getInstance().getPreference(this, key, returnSharedIfEmpty);
    }

    public void savePreference(String key, String value) {
        MemberPreferenceManager.getInstance().savePreference(this, key, value);
    }

    /**
     * Checks run from cheapest to broadest. The right policy is consulted only when no earlier
     * rule grants reading.
     */
    @Override
    public boolean canBeReadBy(Member mb, boolean memberCheck, RightInfo rightInfo) {

        //
        // Every member is readable when MemberReadRightEnabled is disabled
        //
        if (!RightPolicyManager.getInstance().isMemberReadRightEnabled()) {
            // With member read rights disabled, every member is readable, even for a null reader.
            return true;
        }

        //
        // Member can read its own data
        //
        if (JcmsUtil.isSameId(this, mb)) {
            return true;
        }

        // Administrator can read every member
        if (mb != null && mb.isAdmin()) {
            return true;
        }

        //
        // A user with access to admin/users/member (or admin/users/dbmember
        // for a DBMember) can view this member
        //
        if (mb != null) {
            // Access rights are evaluated with this member as the data in context.
            final Map<String, Object> context = AccessControlUtil.getContext(null, "data", this);
            if (mb.checkAccess("admin/users/member", context)) {
                return true;
            }
            // A DB member can also be read through the separate DB-member admin right.
            if (this instanceof DBMember && mb.checkAccess("admin/users/dbmember", context)) {
                return true;
            }
        }

        // Reached for a null reader as well, since only the self check precedes it without a null
        // guard.
        return RightPolicyManager.getInstance().canBeReadBy(true, this, mb, rightInfo);
    }

    @Override
    public StringBuilder updateDisplayLinkCss(StringBuilder css) {
        // The tooltip-card class is added only when the logged-in member may open this member's
        // card.
        if (TTCardManager.getInstance().canAccessTTCard(channel.getCurrentLoggedMember(), this)) {
            css.append(" ctxTooltipCard");
        }
        return super.updateDisplayLinkCss(css);
    }

    @Override
    public DataAttribute updateDisplayLinkDataAttribute(DataAttribute dataAttribute) {
        dataAttribute.addData("daldator-id", getId());
        return super.updateDisplayLinkDataAttribute(dataAttribute);
    }

    public String getInitials() {
        return MemberInitialsManager.getInstance().getInitials(this, getLocale());
    }

    public String getInitialsColor() {
        return MemberInitialsManager.getInstance().getInitialsColor(this);
    }

}
