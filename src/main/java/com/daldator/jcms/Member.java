package com.daldator.jcms;
import com.daldator.jcms.alert.AlertRule;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.log4j.Logger;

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
   * The synchronized wrapper guards only single calls. Iterating over it requires holding the
   * map's own lock.
   */
  private static Map<String, Member> mbrLoginMap = Collections.synchronizedMap(new HashMap<>());

  private static final MemberIndexManager indexMgr = MemberIndexManager.getInstance();

  /**
   * 0 is USAGE_ACCOUNT.
   */
  protected int usage = 0;

  // The user login
  protected String login = "";

  // The user password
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

  protected String photo;

  protected Group[] declaredGroups;

  // indicates whether the member is administrator or not
  protected boolean isAdmin = false;

  // The assistant
  protected Member assistant;

  // The VID of the assistant object of this member
  protected String assistantDBID;

  // The Member instance of the manager of this member
  protected Member declaredManager;

  // The VID of the manager object of this member
  protected String declaredManagerDBID;

  protected boolean ldapSync = true;

  protected Date lastLdapSynchro;

  protected HashMap<String, DataRight> rightFromClassMap;

  /**
   * 0 is USE_CATEGORY_GROUP_AND_MEMBER.
   */
  protected int useCategoryMode = 0;

  protected String language;

  protected Notification notification;

  protected boolean webdavAccess;

  protected TreeSet<Category> useCategorySet;

  protected TreeSet<Category> readCategorySet;

  protected TreeSet<Member> delegateMemberSet;

  protected HashSet<String> delegateMemberSetDBID;

  protected String encodedAlertRules;

  /**
   * The transient fields below are not serialized. Apart from locale, the copy constructor does
   * not carry them over.
   */
  protected transient Group[] groups;

  protected transient boolean canPublishContent = false;

  protected transient boolean canUpdateDeleteContent = false;

  protected transient boolean canEditCategories = false;

  protected transient boolean canManageContentStaled = true;

  protected transient String fullName;

  protected transient String fullEmail;

  protected transient Locale locale;

  protected transient boolean isWorkspaceSetUpToDate;

  /**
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

}
