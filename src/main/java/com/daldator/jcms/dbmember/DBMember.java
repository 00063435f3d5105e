/*
 * Represents a member whose data lives in the database through Hibernate, on top of the inherited
 * Member model. Setters cut strings to fixed lengths, and paired accessors turn object references
 * into stored strings and back: gids, declaredManagerId, assistantId and lastLoginTimes. Group and
 * workspace sets are computed lazily and thrown away when the GroupListener counters move. The
 * class also writes CSV and XML, finds members by login or email, and converts itself into a plain
 * Member through a series of committed transactions. Many rights-related overrides call nyi and
 * return a fixed default.
 */
package com.daldator.jcms.dbmember;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataRight;
import com.daldator.jcms.Group;
import com.daldator.jcms.GroupListener;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Notification;
import com.daldator.jcms.Publication;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.test.NotImplementedException;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DateDescendingComparator;
import com.daldator.util.Util;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.GenericJDBCException;

/**
 * Member persisted in the database (DBMember mode).
 **/
public class DBMember extends Member implements DBData, DBConstants {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 1L;

  public static final String REVISION = "$Revision: 135814 $";

  /**
   * Shared by nyi for its messages and by getMemberFromEmail for query failures.
   */
  private static final Logger logger = Logger.getLogger(DBMember.class);

  /**
   * Extra-info keys for the cached internalIsWorker result and the time it was computed;
   * isInternalIsWorkerExtraDataStaled compares that time against the member and group modification
   * dates.
   */
  private static final String INTERNAL_IS_WORKER_STAMP_EXTRAINFO = "internalIsWorkerStamp";
  private static final String INTERNAL_IS_WORKER_EXTRAINFO = "internalIsWorker";

  // Index of hibernate mapping columns
  // Please update the mapping file if you add a column
  public static final int HIBERNATE_MAPPING_USAGE = 3;
  /**
   * Indexes run one apart from 3 to 32 and follow the same order as the names in Fields.
   */
  public static final int HIBERNATE_MAPPING_LOGIN = 4;
  public static final int HIBERNATE_MAPPING_PASSWORD = 5;
  public static final int HIBERNATE_MAPPING_SALUTATION = 6;
  public static final int HIBERNATE_MAPPING_LASTNAME = 7;
  public static final int HIBERNATE_MAPPING_FIRSTNAME = 8;
  public static final int HIBERNATE_MAPPING_ORGANIZATION = 9;
  public static final int HIBERNATE_MAPPING_DEPARTMENT = 10;
  public static final int HIBERNATE_MAPPING_JOBTITLE = 11;
  public static final int HIBERNATE_MAPPING_PHONE = 12;
  public static final int HIBERNATE_MAPPING_MOBILE = 13;
  public static final int HIBERNATE_MAPPING_ADDRESS = 14;
  public static final int HIBERNATE_MAPPING_LOCALE = 15;
  public static final int HIBERNATE_MAPPING_PHOTO = 16;
  public static final int HIBERNATE_MAPPING_EMAIL = 17;
  public static final int HIBERNATE_MAPPING_EMAILPUBLIC = 18;
  public static final int HIBERNATE_MAPPING_GIDS = 19;
  public static final int HIBERNATE_MAPPING_LASTLOGINTIMES = 20;
  public static final int HIBERNATE_MAPPING_ENCODEDALERTRULES = 21;
  public static final int HIBERNATE_MAPPING_STREET = 22;
  public static final int HIBERNATE_MAPPING_POSTALCODE = 23;
  public static final int HIBERNATE_MAPPING_POBOX = 24;
  public static final int HIBERNATE_MAPPING_REGION = 25;
  public static final int HIBERNATE_MAPPING_LOCALITY = 26;
  public static final int HIBERNATE_MAPPING_DECLAREDMANAGERID = 27;
  public static final int HIBERNATE_MAPPING_ASSISTANTID = 28;
  public static final int HIBERNATE_MAPPING_LDAPSYNCHRO = 29;
  public static final int HIBERNATE_MAPPING_LASTLDAPSYNCHRO = 30;
  public static final int HIBERNATE_MAPPING_ZONEID = 31;
  public static final int HIBERNATE_MAPPING_OPAUTHORID = 32;

  /**
   * Hibernate property names used in queries and export: LOGIN_COLUMN in getMemberFromLogin,
   * EMAIL_COLUMN in getMemberFromEmail, LASTNAME_COLUMN and LOCALE_COLUMN in exportXmlField.
   */
  public static final class Fields {

    public static final String USAGE_COLUMN = "usage";
    public static final String LOGIN_COLUMN = "login";
    public static final String PASSWORD_COLUMN = "password";
    public static final String SALUTATION_COLUMN = "salutation";
    public static final String LASTNAME_COLUMN = "lastName";
    public static final String FIRSTNAME_COLUMN = "firstName";
    public static final String ORGANIZATION_COLUMN = "organization";
    public static final String DEPARTMENT_COLUMN = "department";
    public static final String JOBTITLE_COLUMN = "jobTitle";
    public static final String PHONE_COLUMN = "phone";
    public static final String MOBILE_COLUMN = "mobile";
    public static final String ADDRESS_COLUMN = "address";
    public static final String LOCALE_COLUMN = "locale";
    public static final String PHOTO_COLUMN = "photo";
    public static final String EMAIL_COLUMN = "email";
    public static final String EMAIL_PUBLIC_COLUMN = "emailPublic";
    public static final String GIDS_COLUMN = "gids";
    public static final String LASTLOGINTIMES_COLUMN = "lastLoginTimes";
    public static final String ENCODED_ALERT_RULES_COLUMN = "encodedAlertRules";
    public static final String STREET_COLUMN = "street";
    public static final String POSTALCODE_COLUMN = "postalCode";
    public static final String POSTOFFICEBOX_COLUMN = "postOfficeBox";
    public static final String REGION_COLUMN = "region";
    public static final String LOCALITY_COLUMN = "locality";
    public static final String DECLARED_MANAGER_ID_COLUMN = "declaredManagerId";
    public static final String ASSISTANT_ID_COLUMN = "assistantId";
    public static final String LDAP_SYNCHRO_COLUMN = "ldapSynchro";
    public static final String LAST_LDAP_SYNCHRO_COLUMN = "lastLdapSynchro";
    public static final String ZONEID_COLUMN = "zoneId";
    public static final String OPAUTHORID_COLUMN = "opAuthorId";
  }

  /**
   * Static, so it applies to every instance: when true, each nyi call throws
   * NotImplementedException after logging instead of letting the caller return its default.
   */
  private static boolean THROW_NYI_EXCEPTION = false;

  /**
   * Passes a null level, which the two-argument form turns into DEBUG.
   */
  private void nyi(String msg) {
    nyi(msg, null);
  }

  /**
   * The log line is built only when the logger accepts the level, so the stack walk below costs
   * nothing when debug logging is off.
   */
  private void nyi(String msg, Level logLevel) {
    if (logLevel == null) {
      logLevel = Level.DEBUG;
    }
    if (logger.isEnabledFor(logLevel)) {
      // Index 3 skips the getStackTrace frame, this method and the one-argument nyi, which lands
      // on the overridden method that called nyi(msg); a direct call to this two-argument form
      // would instead report that method's caller.
      String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
      logger.log(logLevel, "[DBMember." + methodName + "] - " + msg + " not yet implemented");
    }
    if (THROW_NYI_EXCEPTION) {
      throw new NotImplementedException("DBMember " + msg);
    }
  }

  public DBMember() {
    super();
  }

  /**
   * Copies through this class's setters rather than assigning fields, so the copied values get the
   * same truncation, login normalisation and gids reset as any later edit.
   */
  public DBMember(Member member) {
    super(member);
    setLogin(member.getLogin());
    setPassword(member.getPassword());
    setLastName(member.getLastName());
    setFirstName(member.getFirstName());
    setSalutation(member.getSalutation());
    setEmail(member.getEmail());
    setEmailPublic(member.isEmailVisible());
    setDeclaredManager(member.getDeclaredManager());
    setAssistant(member.getAssistant());
    setPhone(member.getPhone());
    setMobile(member.getMobile());
    setStreet(member.getStreet());
    setPostalCode(member.getPostalCode());
    setPoBox(member.getPoBox());
    setRegion(member.getRegion());
    setLocality(member.getLocality());
    setAddress(member.getAddress());
    setDeclaredGroups(member.getDeclaredGroups());
  }

  /**
   * The instance itself is returned, so callers that do getUpdateInstance then performUpdate
   * change this object directly, not a copy.
   */
  @Override
  public Data getUpdateInstance() {
    return this;
  }

  @Override
  public String toFullString() {
    // Calls getGroups, so building this string can trigger the group refresh check described at
    // getGroups.
    String s =
            "[login: " + login + "] [password: " + password + "] [name: " + name + "] [firstName: " + firstName + "] [declaredGroups: " + Util.join(getDeclaredGroups(), ", ") + "]"
                    + " [groups: " + Util.join(getGroups(), ", ") + "] [email: " + email + "] [isEmailVisible: " + isEmailVisible + "]" + " [info: " + info + "] [photo: " + photo
                    + "] [language: " + language + "] [country: " + country + "] ";
    return s + super.toFullString();
  }

  /**
   * Builds one semicolon-separated row of 37 values whose order must match getCSVHeader column for
   * column; adding or moving a value here requires the same change there.
   */
  @Override
  public String toCSV(String lang) {
    // associative values
    Set<Workspace> workspaces = getWorkspaceSet();
    // Workspaces are sorted by name so the cell lists them in a fixed order from one export to the
    // next; a null or empty set leaves the sorted set empty.
    SortedSet<Workspace> sortedWorkspaces = new TreeSet(ComparatorManager.getComparator(Workspace.class, "name"));
    if (Util.notEmpty(workspaces)) {
      sortedWorkspaces.addAll(workspaces);
    }

    // Groups go through getGroups, which may refresh them, then are re-sorted by name for the same
    // reason as the workspaces.
    Set<Group> groups = Util.getTreeSet(getGroups());
    TreeSet<Group> sortedGroups = new TreeSet(ComparatorManager.getComparator(Group.class, "name"));
    if (Util.notEmpty(groups)) {
      sortedGroups.addAll(groups);
    }

    // Value Creation
    Collection<String> valueList = new ArrayList<String>();

    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getSalutation())));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getFirstName())));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getLastName())));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getOrganization())));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getDepartment())));
    // Each reference column is written twice, first with false and then with true, which matches
    // the header pair such as manager and manager-ID.
    valueList.add(JcmsUtil.convertToCSV(lang, getDeclaredManager(), false));
    valueList.add(JcmsUtil.convertToCSV(lang, getDeclaredManager(), true));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getJobTitle())));
    valueList.add(JcmsUtil.convertToCSV(lang, getAssistant(), false));
    valueList.add(JcmsUtil.convertToCSV(lang, getAssistant(), true));
    valueList.add(JcmsUtil.convertToCSV(lang, sortedWorkspaces, false));
    valueList.add(JcmsUtil.convertToCSV(lang, sortedWorkspaces, true));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getLogin())));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getEmail())));
    valueList.add(JcmsUtil.convertToCSV(lang, isEmailVisible()));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getPhone())));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getMobile())));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getStreet())));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getPostalCode())));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getPoBox())));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getRegion())));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getLocality())));
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getAddress())));
    valueList.add(JcmsUtil.convertToCSV(lang, getLanguage()));
    valueList.add(JcmsUtil.convertToCSV(lang, getCountry()));
    valueList.add(JcmsUtil.convertToCSV(lang, sortedGroups, false));
    valueList.add(JcmsUtil.convertToCSV(lang, sortedGroups, true)); // group IDs
    // Usage is shown as a localised label looked up under the usage value, so a usage of 0 reads
    // the key ui.adm.mbr-edit.usage.0.
    valueList.add(JcmsUtil.convertToCSV(lang, JcmsUtil.glp(lang, "ui.adm.mbr-edit.usage." + getUsage())));
    valueList.add(JcmsUtil.convertToCSV(lang, getLastLoginDate()));
    valueList.add(JcmsUtil.convertToCSV(lang, isDisabled()));
    valueList.add(JcmsUtil.convertToCSV(lang, getLdapSync()));
    valueList.add(JcmsUtil.convertToCSV(lang, getLastLdapSynchro()));
    valueList.add(JcmsUtil.convertToCSV(lang, getCdate()));
    valueList.add(JcmsUtil.convertToCSV(lang, getMdate()));
    valueList.add(JcmsUtil.convertToCSV(lang, getAuthor(), false));
    valueList.add(JcmsUtil.convertToCSV(lang, getAuthor(), true)); // author ID
    valueList.add(JcmsUtil.convertToCSV(lang, getId()));
    
    // Separators go only between values, so three values a, b and c give "a;b;c" with no trailing
    // semicolon.
    StringBuilder valueBuilder = new StringBuilder();
    Iterator<String> iter = valueList.iterator();
    while (iter.hasNext()) {
      String value = iter.next();
      valueBuilder.append(value);
      if (iter.hasNext()) {
        valueBuilder.append(";");
      }
    }

    return valueBuilder.toString();
  }

  /**
   * Header labels are the localised texts, each wrapped in double quotes and joined by semicolons,
   * for example "Login";"Email".
   */
  public static String getCSVHeader(String lang) {
    // The id label is also reused as a suffix: with labels Manager and ID the paired column reads
    // Manager-ID.
    String ID = JcmsUtil.glp(lang, "ui.com.lbl.id");
    Collection<String> headerList = new ArrayList<String>();
    // associative values
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.salut"));
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.f-name"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.name"));
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.organization"));
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.department"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.manager"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.manager") + "-" + ID); // manager
                                                                         // id
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.job-title"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.assistant"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.assistant") + "-" + ID); // assistantID
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.workspace"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.workspace") + "-" + ID); // workspace
                                                                           // id:
                                                                           // internalID
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.login"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.email"));
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.mail-vis"));
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.phone"));
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.mobile"));
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.street"));
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.postalCode"));
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.poBox"));
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.region"));
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.locality"));
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.addr"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.language"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.country"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.groups"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.groups") + "-" + ID); // list
                                                                        // internal
                                                                        // group
                                                                        // IDs
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.usage"));
    headerList.add(JcmsUtil.glp(lang, "ui.adm.mbr-edit.last-login-date"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.txt.disabled"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.ldap-sync"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.ldap-sync-date"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.cdate"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.mdate"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.author"));
    headerList.add(JcmsUtil.glp(lang, "ui.com.lbl.author") + "-" + ID); // authorID
    headerList.add(ID); // object ID

    StringBuilder headerBuilder = new StringBuilder();
    Iterator<String> iter = headerList.iterator();
    while (iter.hasNext()) {
      String value = iter.next();
      headerBuilder.append('"');
      headerBuilder.append(value);
      headerBuilder.append('"');
      if (iter.hasNext()) {
        headerBuilder.append(";");
      }
    }

    return headerBuilder.toString();
  }

  // BATCH method
  public static void exportCSV(Collection<String> dbmemberIdList, String lang, Writer writer) {
    // An empty id list or a null writer returns before anything is written, header included.
    if (Util.isEmpty(dbmemberIdList) || writer == null) {
      return;
    }
    // The PrintWriter wraps the caller's writer and is neither flushed nor closed here; the caller
    // keeps ownership of the writer.
    PrintWriter pw = new PrintWriter(writer);
    pw.println(getCSVHeader(lang));

    // Ids are split into batches; each batch is loaded in one call and written in the iteration
    // order the load returns.
    Set<Set<Long>> dbidSetList = HibernateUtil.getRowIdBatchSet(dbmemberIdList, -1);
    for (Set<Long> dbmemberIdSet : dbidSetList) {
      for (Iterator<DBMember> iter = HibernateUtil.getDBDataList(DBMember.class, dbmemberIdSet).iterator(); iter.hasNext();) {
        DBMember dbmember = iter.next();
        pw.println(dbmember.toCSV(lang));
      }
      // Committing and reopening after every batch ends the caller's current transaction, so the
      // caller must have one open on entry and gets a fresh one back.
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
    }
  }

  @Override
  public void exportXmlField(StringBuffer xml, int indentLevel) {
    super.exportXmlField(xml, indentLevel);
    xml.append(ExportUtil.exportField(indentLevel, Fields.LASTNAME_COLUMN, getLastName()))
            .append(ExportUtil.exportField(indentLevel, Fields.LOCALE_COLUMN, getLocale()));
  }

  @Override
  protected boolean internalIsWorker() {
    if (isInternalIsWorkerExtraDataStaled()) {
      boolean isInternalWorker = super.internalIsWorker();
      setExtraInfo(INTERNAL_IS_WORKER_EXTRAINFO, isInternalWorker);
      setExtraInfo(INTERNAL_IS_WORKER_STAMP_EXTRAINFO, new Date());
      return isInternalWorker;
    }
    // Reached only when a stamp exists and nothing is newer, and the stamp is always written
    // together with the boolean, so the cast reads a value put there by the branch above.
    return (Boolean) getExtraInfo(INTERNAL_IS_WORKER_EXTRAINFO);
  }

  /**
   * Stale when there is no stamp, when the member was modified after the stamp, or when any
   * declared group was. For example, a stamp at 10:00 and a group modified at 10:05 returns true.
   */
  private boolean isInternalIsWorkerExtraDataStaled() {
    Date stamp = (Date) getExtraInfo(INTERNAL_IS_WORKER_STAMP_EXTRAINFO);
    if (stamp == null) {
      return true;
    }
    if (stamp.before(getMdate())) {
      return true;
    }
    Group groups[] = getDeclaredGroups();
    if (groups != null) {
      for (Group g : groups) {
        if (stamp.before(g.getMdate())) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean canPublishContent(Workspace ws) {
    canManageContentStaled = true;
    return super.canPublishContent(ws);
  }

  @Override
  public boolean hasExplicitRights() {
    nyi("Explicit Rights");
    return false;
  }

  // DBMember field
  public Boolean getLdapSynchro() {
    return getLdapSync();
  }

  // DBMember field
  public void setLdapSynchro(Boolean ldapSync) {
    setLdapSync(ldapSync != null ? ldapSync : true);
  }

  @Override
  public boolean getWebdavAccess() {
    nyi("WebDAV acces");
    return false;
  }

  @Override
  public void setWebdavAccess(boolean acces) {
    nyi("WebDAV acces");
  }

  @Override
  public boolean hasWebdavAccess() {
    nyi("WebDAV acces");
    return false;
  }

  // DBMember field
  public Boolean getEmailPublic() {
    return isEmailVisible();
  }

  // DBMember field
  public void setEmailPublic(Boolean emailPublic) {
    setEmailVisible(emailPublic != null ? emailPublic : false);
  }

  // DBMember field
  public String getGids() {
    // Value set by setGids, reset when declared groups change
    if (gids != null) {
      return gids;
    }
    String gidsArray = Util.join(JcmsUtil.dataArrayToStringArray(declaredGroups), ",");
    if (Util.isEmpty(gidsArray)) {
      return null;
    }
    return "," + gidsArray + ",";
  }

  /**
   * Keeps the raw string and parses it into Group objects. It assigns declaredGroups directly
   * rather than through setDeclaredGroups, so the gids just stored is not cleared.
   */
  void setGids(String gids) {
    this.gids = gids;
    List<Group> groupList = JcmsUtil.stringToDataList(gids, ",", Group.class);
    this.declaredGroups = groupList.toArray(new Group[groupList.size()]);
  }

  /**
   * Transient cache of the persisted group id string; every group-changing override sets it back
   * to null.
   */
  protected transient String gids;

  @Override
  public void setDeclaredGroups(Group[] declaredGroups) {
    super.setDeclaredGroups(declaredGroups);
    this.gids = null;
  }

  @Override
  public void addGroup(Group group) {
    super.addGroup(group);
    this.gids = null;
  }

  @Override
  public void removeGroup(Group group) {
    super.removeGroup(group);
    this.gids = null;
  }

  @Override
  public boolean belongsToGroup(Group group) {
    return Util.arrayContains(getGroups(), group);
  }

  // Model object is in another transaction
  // we deal with invalidation group events
  private transient long groupsVersion = -1;

  @Override
  public Group[] getGroups() {
    refreshGroupsIfNeeded();
    if (groups == null) {
      groupsVersion = GroupListener.groupsInvalidationCounter;
    }
    return super.getGroups();
  }

  private void refreshGroupsIfNeeded() {
    if (groupsVersion != -1 && groupsVersion != GroupListener.groupsInvalidationCounter) {
      refreshGroups();
    }
  }

  @Override
  public Notification getNotification() {
    nyi("Notification");
    return null;
  }

  @Override
  public void setNotification(Notification notification) {
    nyi("Notification");
  }

  @Override
  public void setUseCategorySet(TreeSet<Category> useCategorySet) {
    nyi("Category use right");
  }

  @Override
  public void setUseCategoryMode(int useCategoryMode) {
    nyi("Category use right");
  }

  @Override
  public boolean canCreateWorkspace() {
    nyi("Workspace edit right");
    return false;
  }

  @Override
  public boolean canCreateWorkspace(Workspace sample) {
    nyi("Workspace edit right");
    return false;
  }

  @Override
  public TreeSet<Category> getReadCategorySet() {
    nyi("Read Category set (Audience right)");
    return Util.emptyTreeSet();
  }

  @Override
  public void setReadCategorySet(TreeSet<Category> readCategorySet) {
    nyi("Read Category set (Audience right)");
  }

  @Override
  public TreeSet<Member> getDelegateMemberSet() {
    nyi("Delegation");
    return Util.emptyTreeSet();
  }

  @Override
  public TreeSet<Member> getDelegateMemberSet(boolean useCache) {
    nyi("Delegation");
    return Util.emptyTreeSet();
  }

  @Override
  public void setDelegateMemberSet(TreeSet<Member> delegateMemberSet) {
    nyi("Delegation");
  }

  @Override
  public HashSet<String> getDelegateMemberSetDBID() {
    nyi("Delegation");
    return new HashSet();
  }

  @Override
  public void setDelegateMemberSetDBID(HashSet<String> delegateMemberSetDBID) {
    nyi("Delegation");
  }

  @Override
  public String getLanguage() {
    return locale == null ? channel.getLanguage() : I18nUtil.getLanguageKey(locale);
  }

  @Override
  public void setLanguage(String language) {
    locale = I18nUtil.getLocale(I18nUtil.getValidLanguageKey(language), getCountry());
  }

  @Override
  public String getCountry() {
    // A locale with an empty country also falls back to the channel country.
    return locale == null || Util.isEmpty(locale.getCountry()) ? channel.getCountry() : locale.getCountry();
  }

  @Override
  public void setCountry(String country) {
    // Keeps the current language, which may come from the channel, and turns a null country into
    // an empty string.
    locale = I18nUtil.getLocale(getLanguage(), Util.getString(country, ""));
  }

  @Override
  public boolean canCreateWorkCopy(Publication pub) {
    nyi("WorkCopy");
    return false;
  }

  @Override
  public boolean canMergeWorkCopy(Publication pub) {
    nyi("WorkCopy");
    return false;
  }

  // Workspace Related
  // Stored Object (never stored in DB)
  private transient Set<Workspace> workspaceSet = null;
  // This object is initiated in a current transaction
  // for Invalidation we use an other object in another transaction
  // we need to store the version of this stored object while it is created
  private transient long workspaceSetVersion = -1;

  @Override
  public Set<Workspace> getWorkspaceSet() {
    refreshWorkspaceSetIfNeeded();
    if (workspaceSet != null) {
      return workspaceSet;
    }
    // groups
    Set<Workspace> workspaceSet = new HashSet();
    // The counter is captured before the set is computed, so an invalidation that happens during
    // the computation still leads to a recompute on the next call.
    workspaceSetVersion = GroupListener.workspaceInvalidationCounter;
    Group[] g = getGroups();
    if (g != null) {
      for (Group gr : g) {
        Workspace ws = gr.getWorkspace();
        if (ws != null) {
          workspaceSet.add(ws);
        }
      }
    }
    // Workspace administrators
    Set<Workspace> allWs = channel.getDataSet(Workspace.class);
    if (allWs != null) {
      for (Workspace ws : allWs) {
        if (ws == null) {
          continue;
        }
        List<String> administratorDBIDs = ws.getAdministratorsDBID();
        if (administratorDBIDs != null) {
          for (String administratorDBID : administratorDBIDs) {
            if (administratorDBID != null && administratorDBID.equals(getId())) {
              workspaceSet.add(ws);
              // One matching administrator id is enough for a workspace, so the inner loop stops
              // there.
              break;
            }
          }
        }
      }
    }
    this.workspaceSet = Collections.unmodifiableSet(RightPolicyManager.getInstance().getWorkspaceSet(workspaceSet, this));
    return this.workspaceSet;
  }

  /**
   * Groups are checked first because refreshGroups also clears the workspace set; then the
   * workspace counter gets its own check.
   */
  private void refreshWorkspaceSetIfNeeded() {
    refreshGroupsIfNeeded();
    if (workspaceSetVersion != -1 && workspaceSetVersion != GroupListener.workspaceInvalidationCounter) {
      refreshWorkspaceSet();
    }
  }

  @Override
  public void refreshWorkspaceSet() {
    workspaceSet = null;
    workspaceSetVersion = -1;
  }

  @Override
  public void updateWorkspaceSet(Workspace ws, boolean poster) {
    refreshWorkspaceSet();
  }

  @Override
  public void refreshGroups() {
    super.refreshGroups();
    refreshWorkspaceSet();
  }

  @Override
  public Set<Publication> getWorkspacePublicationSet() {
    nyi("Workspace");
    return Collections.emptySet();
  }

  @Override
  public WKRole belongsToRole() {
    nyi("Workspace");
    return null;
  }

  @Override
  public WKRole belongsToRole(boolean ignoreGroup) {
    nyi("Workspace");
    return null;
  }

  @Override
  public boolean belongsToRole(WKRole role) {
    nyi("Workspace");
    return false;
  }

  @Override
  public boolean belongsToRole(WKRole role, boolean includeParents) {
    nyi("Workspace");
    return false;
  }

  @Override
  public void setName(String name) {
    super.setName(Util.truncate(name, 255));
  }

  @Override
  public void setFirstName(String firstName) {
    super.setFirstName(Util.truncate(firstName, 255));
  }

  @Override
  public boolean isAdmin() {
    // Admin is not a DBMember right
    return false;
  }

  @Override
  public void setAdmin(boolean admin) {
    nyi("Admin");
  }

  @Override
  public void setSalutation(String salutation) {
    this.salutation = Util.truncate(salutation, 8);
  }

  @Override
  public void setOrganization(String organization) {
    this.organization = Util.truncate(organization, 255);
  }

  @Override
  public void setDepartment(String department) {
    this.department = Util.truncate(department, 255);
  }

  @Override
  public void setJobTitle(String jobTitle) {
    this.jobTitle = Util.truncate(jobTitle, 255);
  }

  @Override
  public void setPhone(String phone) {
    this.phone = Util.truncate(phone, 32);
  }

  @Override
  public void setMobile(String mobile) {
    this.mobile = Util.truncate(mobile, 32);
  }

  @Override
  public void setStreet(String street) {
    this.street = Util.truncate(street, 255);
  }

  @Override
  public void setPostalCode(String postalCode) {
    this.postalCode = Util.truncate(postalCode, 32);
  }

  @Override
  public void setPoBox(String poBox) {
    this.poBox = Util.truncate(poBox, 32);
  }

  @Override
  public void setRegion(String region) {
    this.region = Util.truncate(region, 255);
  }

  @Override
  public void setLocality(String locality) {
    this.locality = Util.truncate(locality, 255);
  }

  @Override
  public void setAddress(String address) {
    this.address = Util.truncate(address, 255);
  }

  @Override
  public void setEmail(String email) {
    super.setEmail(Util.truncate(email, 255));
  }

  @Override
  public String getInfo() {
    nyi("Field : Info");
    return "";
  }

  @Override
  public void setInfo(String info) {
    nyi("Field : Info");
  }

  @Override
  public void setLogin(String loginNew) {
    boolean xcs = Channel.getChannel() != null && Channel.getChannel().isLoginCaseSensitive();
    boolean xas = Channel.getChannel() != null && Channel.getChannel().isLoginAccentSensitive();
    loginNew = xcs ? loginNew : loginNew.toLowerCase();
    loginNew = xas ? loginNew : Util.unaccentuate(loginNew);
    login = Util.truncate(loginNew, 255);
  }

  @Override
  public void setPassword(String password) {
    super.setPassword(Util.truncate(password, 255));
  }

  @Override
  public HashMap<String, DataRight> getRightFromClassMap() {
    nyi("RightFromClassMap");
    return null;
  }

  @Override
  public void setRightFromClassMap(HashMap<String, DataRight> rightFromClassMap) {
    nyi("RightFromClassMap");
  }

  @Override
  public Set<Publication> getPublicationSet() {
    nyi("PublicationSet");
    return Collections.emptySet();
  }

  @Override
  public void updatePublicationSet(Publication pub, boolean published) {
    nyi("PublicationSet");
  }

  @Override
  public Set<Content> getContentSet() {
    nyi("ContentSet");
    return Collections.emptySet();
  }

  @Override
  public void updateContentSet(Content content, boolean added) {
    nyi("ContentSet");
  }

  /**
   * Gets the member from login.
   *
   * @param login the login
   * @param excludeDisabledMember the exclude disabled member
   * @return the member from login
   */
  public static DBMember getMemberFromLogin(String login, boolean excludeDisabledMember) {
    // An empty login returns null before any query.
    if (Util.isEmpty(login)) {
      return null;
    }
    // We can not filter on case and accent sensitive login with hql
    // Let's do it by hand
    boolean xcs = Channel.getChannel().isLoginCaseSensitive();
    boolean xas = Channel.getChannel().isLoginAccentSensitive();
    String currentLogin = xcs ? login : login.toLowerCase();
    currentLogin = xas ? currentLogin : Util.unaccentuate(currentLogin);
    // The query uses the normalised key, and each candidate's stored login is normalised again
    // before comparing. The first equal candidate wins, and a disabled match is dropped only when
    // excludeDisabledMember is set.
    List<DBMember> allLike = HibernateUtil.query(DBMember.class, DBMember.Fields.LOGIN_COLUMN, currentLogin);
    DBMember lastResult = null;
    if (allLike != null) {
      for (DBMember current : allLike) {
        if (current == null) {
          continue;
        }
        String currentStoredLogin = Util.toString(current.getLogin(), "");
        currentStoredLogin = xcs ? currentStoredLogin : current.getLogin().toLowerCase();
        currentStoredLogin = xas ? currentStoredLogin : Util.unaccentuate(currentStoredLogin);
        if (currentLogin.equals(currentStoredLogin)) {
          lastResult = current;
          break;
        }
      }
    }
    if (lastResult == null) {
      return null;
    }
    if (excludeDisabledMember && lastResult.isDisabled()) {
      return null;
    }
    return lastResult;
  }

  /**
   * An empty email, or a channel in fail-safe mode, returns null without touching the database.
   */
  public static DBMember getMemberFromEmail(String email, boolean excludeDisabledMember) {
    if (Util.isEmpty(email)) {
      return null;
    }
    if (Channel.getChannel().isFailSafeMode()) {
      return null;
    }
    DBMember returnDBM = null;
    try {
      // ilike with MatchMode.EXACT compares the whole address without regard to case, and the
      // query is marked cacheable. When several members share an address, the first row returned
      // is used.
      List<DBMember> resultList = HibernateUtil.getSession().createCriteria(DBMember.class)
              .add(Restrictions.ilike(DBMember.Fields.EMAIL_COLUMN, email, MatchMode.EXACT)).setCacheable(true).list();
      returnDBM = (DBMember) Util.getFirst(resultList);
    } catch (GenericJDBCException e) {
      HibernateUtil.handleTimeoutException(e);
      logger.warn("An exception occured while querying JcmsDB: ", e);
    }
    if (returnDBM == null) {
      return null;
    }
    if (excludeDisabledMember && returnDBM.isDisabled()) {
      return null;
    }
    return returnDBM;
  }

  // declaredManager may also be read from extra DB data, see getDeclaredManager()

  protected transient SortedSet<Date> lastLoginDateSet = null;

  /**
   * Raw ids from the database; getDeclaredManagerId and getAssistantId return them when no Member
   * object is set.
   */
  protected transient String declaredManagerId;

  protected transient String assistantId;

  /**
   * Serialises the date set for the lastLoginTimes column, cut to 255 characters; an empty result
   * is stored as null.
   */
  public String getLastLoginTimes() {
    String dateStr = JcmsUtil.dateSetToString(lastLoginDateSet);
    return Util.isEmpty(dateStr) ? null : Util.truncate(dateStr, 255);
  }

  /**
   * Replaces the whole set with the parsed dates.
   */
  public void setLastLoginTimes(String lastLoginTimes) {
    lastLoginDateSet = JcmsUtil.stringToDateSet(lastLoginTimes);
  }

  @Override
  public SortedSet<Date> getLastLoginDateSet() {
    if (lastLoginDateSet == null) {
      lastLoginDateSet = new TreeSet(new DateDescendingComparator());
    }
    return lastLoginDateSet;
  }

  @Override
  public Date getLastLoginDate() {
    return Util.getFirst(getLastLoginDateSet());
  }

  @Override
  protected void internalSetLastLoginDate(Date date) {
    lastLoginDateSet = getLastLoginDateSet();
    lastLoginDateSet.add(date != null ? date : new Date());
    int maxSize = Math.max(1, channel.getIntegerProperty("member.max-last-login-date", 10));
    while (lastLoginDateSet.size() > maxSize) {
      lastLoginDateSet.remove(lastLoginDateSet.last());
    }
  }

  /**
   * Convert this DBMember to a Member holding the same information.<br />
   * 
   * The new Member is created in target. Data authored by this DBMember
   * (in JStore and in the database) is reassigned to the new Member,
   * administrated workspaces are updated and the photo is moved.
   * <p/>
   * When all references are updated, the DBData instance of this DBMember
   * is deleted.
   * 
   * @param target the member performing the operations
   * @return the new Member
   */
  public Member convertToMember(Member target) {
    // Detaching this instance from the Hibernate session keeps the copy and the later updates from
    // writing to the DBMember row through it.
    HibernateUtil.evict(this);

    Member member = new Member(this);
    // The context entry carries this DBMember's id, so listeners can tell that the create is part
    // of a conversion.
    member.performCreate(target, Util.getHashMap("dbmember.convertToMember", getId()));

    // Every phase ends with commit, close and begin. A failure in a later phase therefore leaves
    // the earlier phases committed.
    HibernateUtil.commitTransaction();
    HibernateUtil.closeSession();
    HibernateUtil.beginTransaction();

    // Reassign data authored by this DBMember stored in JStore
    Set<Data> authorsDataSet = JcmsUtil.select(channel.getAllDataSet(), new Data.AuthorSelector(this), null);
    if (authorsDataSet != null) {
      for (Data d : authorsDataSet) {
        if (logger.isTraceEnabled()) {
          logger.trace(MessageFormat.format("[DBMember.convertToMember()] Reassign JStoreData ''{0}'' of DBMember ''{1}'' to Member ''{2}''", JcmsUtil.dataToString(d), getId(), JcmsUtil.getId(member)));
        }
        Data dUpdate = d.getUpdateInstance();
        // Remove previous DBMember
        dUpdate.setAuthorDBID(null);
        // Set to new Member
        dUpdate.setAuthor(member);
        Map context = new HashMap();
        context.put("dbmember.convertToMember", getId());
        // Each reassignment is marked as a silent write and tagged with the conversion id.
        context.put("isSilentWrite", Boolean.TRUE);
        dUpdate.performUpdate(target, context);
      }
    }
    HibernateUtil.commitTransaction();
    HibernateUtil.closeSession();
    HibernateUtil.beginTransaction();
    // Reassign data authored by this DBMember stored in the database
    List<Data> dataList = HibernateUtil.query(Data.class, "authorId", getId());
    if (dataList != null) {
      for (Data d : dataList) {
        if (logger.isTraceEnabled()) {
          logger.trace(MessageFormat.format("[DBMember.convertToMember()] Reassign DBData ''{0}'' of DBMember ''{1}'' to new Member ''{2}''", JcmsUtil.dataToString(d), getId(), JcmsUtil.getId(member)));
        }
        Data dUpdate = d.getUpdateInstance();
        // Remove previous DBMember
        dUpdate.setAuthorDBID(null);
        // Set the new Author
        dUpdate.setAuthor(member);
        Map context = new HashMap();
        context.put("dbmember.convertToMember", getId());
        context.put("isSilentWrite", Boolean.TRUE);
        dUpdate.performUpdate(target, context);
      }
    }
    HibernateUtil.commitTransaction();
    HibernateUtil.closeSession();
    HibernateUtil.beginTransaction();
    // Replace this DBMember in administrated workspaces
    Set<Workspace> wkSet = getAdministratedWorkspaceSet();
    for (Workspace ws : wkSet) {
      if (logger.isTraceEnabled()) {
        logger.trace(MessageFormat.format("[DBMember.convertToMember()] Replace administrator Workspace ''{0}'' from DBMember ''{1}'' to new Member ''{2}''", JcmsUtil.dataToString(ws), getId(), JcmsUtil.getId(member)));
      }
      Workspace wsUpdate = (Workspace) ws.getUpdateInstance();
      // Remove current DBMember administrator and replace with new Member instance
      ArrayList<Member> newWSAdministrators = new ArrayList(ws.getAdministrators());
      newWSAdministrators.remove(this);
      newWSAdministrators.add(member);
      wsUpdate.setAdministrators(newWSAdministrators);
      wsUpdate.performUpdate(target, Util.getHashMap("dbmember.convertToMember", getId()));
    }
    HibernateUtil.commitTransaction();
    HibernateUtil.closeSession();
    HibernateUtil.beginTransaction();

    HibernateUtil.getSession().flush();

    if (hasPhoto()) {
      // Build the photo filename of the new Member
      String newFilePath = member.buildPhotoFilename(IOUtil.getExtension(getPhoto()));
      if (logger.isTraceEnabled()) {
        logger.trace(MessageFormat.format("[DBMember.convertToMember()] Move photo of DBMember ''{0}'' (''{1}'') to new Member ''{2}'' (''{3}'')", getId(), getPhoto(), JcmsUtil.getId(member), newFilePath));
      }
      // Move the Photo file
      IOUtil.moveFile(new File(channel.getRealPath(getPhoto())), new File(channel.getRealPath(newFilePath)));
      // Update the Member instance with the new photo
      Member memberUpdate = (Member) member.getUpdateInstance();
      memberUpdate.setPhoto(newFilePath);
      memberUpdate.performUpdate(target, Util.getHashMap("dbmember.convertToMember", getId()));
    }
    HibernateUtil.commitTransaction();
    HibernateUtil.closeSession();
    HibernateUtil.beginTransaction();
    // DBMember instance could be removed
    Data dbData = HibernateUtil.getCurrentData(this.getId());
    dbData.performDelete(target, Util.getHashMap("dbmember.convertToMember", member.getId()));

    HibernateUtil.commitTransaction();
    HibernateUtil.closeSession();
    HibernateUtil.beginTransaction();

    return member;
  }

  @Override
  public Member getDeclaredManager() {
    if (declaredManager != null) {
      return declaredManager;
    }
    if (channel.supportFlowChartBackwardCompatibility()) {
      // Backward compatibility: manager stored in extra DB data
      declaredManager = channel.getMember(getExtraDBData("extradb.DBMember.flowchart.manager"));
    }
    return declaredManager;
  }

  @Override
  public void setDeclaredManager(Member declaredManager) {
    declaredManagerId = null;
    this.declaredManager = declaredManager;
  }

  @Override
  public String getDeclaredManagerId() {
    if (declaredManager != null) {
      return declaredManager.getId();
    }
    if (Util.notEmpty(declaredManagerId)) {
      return declaredManagerId;
    }
    if (channel.supportFlowChartBackwardCompatibility()) {
      // Backward compatibility: manager stored in extra DB data
      return getExtraDBData("extradb.DBMember.flowchart.manager");
    }
    return null;
  }

  public void setDeclaredManagerId(String declaredManagerId) {
    // Keeps the raw id even when the channel finds no member for it, so getDeclaredManagerId still
    // returns that id while getDeclaredManager may not resolve it.
    this.declaredManagerId = declaredManagerId;
    declaredManager = channel.getMember(declaredManagerId);
  }

  @Override
  public Member getAssistant() {
    return this.assistant;
  }

  @Override
  public void setAssistant(Member assistant) {
    assistantId = null;
    this.assistant = assistant;
  }

  public String getAssistantId() {
    // The object's id takes precedence; the raw id is used only when no assistant object is set.
    return this.assistant == null ? this.assistantId : this.assistant.getId();
  }

  public void setAssistantId(String assistantId) {
    // Same lookup as setDeclaredManagerId: an id the channel does not resolve is still kept and
    // returned by getAssistantId.
    this.assistantId = assistantId;
    this.assistant = channel.getMember(this.assistantId);
  }
}
