/*
 * Models a user group: its rights, its members, its place in a parent/child hierarchy, its roles,
 * and the checks run before it is written or deleted. It also renders group trees and option lists
 * as HTML. Hierarchy and membership queries (children, descendants, ancestors, members, manager)
 * go through the shared GroupIndexManager singleton. Parents, rights, categories, manager and
 * assistants live in the group's own fields. checkWrite, checkIntegrity, checkMember and
 * checkDelete each return the first failing ControllerStatus, and performDelete strips the group
 * from category and publication rights before the base delete. Static comparators and selectors
 * sort and filter group sets, and the print methods walk root groups recursively with a memo
 * object holding their shared output state.
 */
package com.daldator.jcms;

import com.daldator.jcms.accesscontrol.AccessControlConstants;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.comparator.BasicComparator;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.WSTypeEntry;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.BasicStorable;
import com.daldator.util.DateComparator;
import com.daldator.util.DateUtil;
import com.daldator.util.LangProperty;
import com.daldator.util.ReverseComparator;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

/**
 * Fields such as channel, id, cdate, mdate and author are used here without being declared, so
 * they come from Data or the implemented interfaces.
 */
@SuppressWarnings("deprecation")
public class Group extends Data implements EditableData, AccessControlConstants {
  public static final String REVISION = "$Revision: 136123 $";
  private static final Logger LOGGER = Logger.getLogger(Group.class);

  // Constants
  public static final int VISIBILITY_DEFAULT = 0;
  /**
   * Visibility levels read by internalCanBeReadBy. VISIBILITY_MEMBERS limits reading to members of
   * the group, and VISIBILITY_ADMINS to administrators. Any value outside the three constants
   * makes the group unreadable to non-administrators.
   */
  public static final int VISIBILITY_MEMBERS = 1;
  public static final int VISIBILITY_ADMINS = 2;

  /**
   * Shared index behind getChildrenSet, getDescendantSet, getAncestorSet, the member sets, the
   * manager cache and the sets of publications and categories authorized for a group.
   */
  private static final GroupIndexManager indexMgr = GroupIndexManager.getInstance();

  // Properties

  protected String name;
  protected HashMap<String, String> nameML;
  protected String description;
  protected int order;
  protected int visibility;
  /**
   * getRight looks up a class and then its superclasses, so one entry can cover a whole branch of
   * data types. Null means the group holds no rights at all.
   */
  protected HashMap<String, DataRight> rightFromClassMap; // right map by right class FQ name
  /**
   * Zero or less means no group-specific value, and getCookieMaxAgeResolved then falls back to the
   * channel's cookie.max-age property.
   */
  protected int cookieMaxAge = 0;
  protected TreeSet<Category> useCategorySet;
  protected Workspace workspace;
  protected Notification notification;
  protected boolean webdavAccess;
  /**
   * Direct parents only. setParentSet drops null entries and groups that are already descendants,
   * and hasParentCycle walks this set to detect loops.
   */
  protected HashSet<Group> parentSet;
  protected AccessControlList accessControlList = null;

  // Role management
  protected Member declaredManager;
  /**
   * Through the setters, at most one of declaredManager and declaredManagerDBID is non-empty:
   * setDeclaredManager keeps a database-backed member by id only and clears the reference.
   */
  protected String declaredManagerDBID;
  @Deprecated
  protected Member assistant;
  @Deprecated
  protected String assistantDBID;
  /**
   * getAssistantSet merges assistantSet with the members looked up from assistantSetDBID, and
   * splitHybridCollections derives assistantSetDBID from assistantSet.
   */
  protected TreeSet<Member> assistantSet;
  protected HashSet<String> assistantSetDBID;

  protected PortalInterface teamPortal;

  // LDAP related information, updated only if group has been retrieved from LDAP universe
  protected String ldapDN;
  protected boolean ldapSync = true;
  /**
   * isLdapGroup requires this date to be non-null together with a non-empty ldapDN, and
   * LastLdapSyncComparator sorts on it.
   */
  protected Date lastLdapSynchro;

  // Transient
  protected transient int cookieMaxAgeResolved = -1;
  /**
   * typeReferrerCount, like cookieMaxAgeResolved, uses -1 to mean "not computed yet".
   * getTypeReferrerCount fills it and typeReferrer together, and refreshTypeReferrerCount resets
   * it. Being transient, these caches are skipped by Java serialization.
   */
  protected transient int typeReferrerCount = -1;
  protected transient String typeReferrer = "";

  public Group() {
    super();
    visibility = VISIBILITY_DEFAULT;
  }

  /**
   * Only rightFromClassMap is cloned, and only as a shallow HashMap clone. nameML, useCategorySet,
   * parentSet, assistantSet and the other references are shared with grp, so changing them in
   * place shows on both instances.
   */
  public Group(Group grp) {
    super(grp);
    this.name = grp.name;
    this.nameML = grp.nameML;
    this.description = grp.description;
    this.order = grp.order;
    this.cookieMaxAge = grp.cookieMaxAge;
    this.rightFromClassMap = grp.rightFromClassMap != null ? (HashMap<String, DataRight>) grp.rightFromClassMap.clone() : null;
    this.useCategorySet = grp.useCategorySet;
    this.notification = grp.notification;
    this.workspace = grp.workspace;
    this.webdavAccess = grp.webdavAccess;
    this.parentSet = grp.parentSet;
    this.accessControlList = grp.accessControlList;
    this.visibility = grp.visibility;
    this.declaredManager = grp.declaredManager;
    this.declaredManagerDBID = grp.declaredManagerDBID;
    this.assistant = grp.assistant;
    this.assistantDBID = grp.assistantDBID;
    this.assistantSet = grp.assistantSet;
    this.assistantSetDBID = grp.assistantSetDBID;
    this.teamPortal = grp.teamPortal;
    this.ldapSync = grp.ldapSync;
  }

  // /////////////////////////////////////////////////////////////////////
  // 
  // RIGHT
  //
  // /////////////////////////////////////////////////////////////////////

  @Deprecated
  public boolean canRead(Category dataCat) {
    return dataCat.canBeReadBy(this, true);
  }

  @Deprecated
  public boolean canRead(Publication pub) {
    return pub.canBeReadBy(this);
  }

  /**
   * True when a right exists for Category or, through getRight's superclass walk, for one of
   * Category's superclasses below Data.
   */
  public boolean canEditCategories() {
    return getRight(Category.class) != null;
  }

  /**
   * Returns the right for dataClass or for its nearest superclass that has an entry. Example: for
   * a subclass of Publication with no entry of its own but an entry under Publication's name, the
   * loop checks the subclass, then Publication, and returns that right. dataClass must extend
   * Data, since the walk stops only on reaching Data.
   */
  public DataRight getRight(Class<?> dataClass) {
    if (rightFromClassMap == null) {
      return null;
    }

    // Data itself is never looked up, so passing Data.class returns null at once.
    for (Class<?> c = dataClass; c != Data.class; c = c.getSuperclass()) {
      DataRight right = rightFromClassMap.get(c.getName());
      if (right != null) {
        return right;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * memberCheck and rInfo are not used. The local verdict from internalCanBeReadBy goes to
   * RightPolicyManager, which returns the final answer. Because the method is final, subclasses
   * change reading rules through internalCanBeReadBy.
   */
  @Override
  public final boolean canBeReadBy(Member mbr, boolean memberCheck, RightInfo rInfo) {
    boolean res = internalCanBeReadBy(mbr);
    return RightPolicyManager.getInstance().canBeReadBy(res, this, mbr);
  }

  /**
   * A null member can read only global groups with default visibility. Any form of group
   * administration grants reading. Otherwise visibility decides: default lets members of the
   * workspace read (anyone, for a global group), members-only requires belonging to this group,
   * and admins-only refuses.
   */
  protected boolean internalCanBeReadBy(Member mbr) {
    if (mbr == null) {
      return visibility == VISIBILITY_DEFAULT && workspace == null;
    }

    // Admin
    Map ctx = AccessControlUtil.getContext(workspace);
    // Four ways to count as administrator: global admin, admin of this group's workspace, the
    // admin/users/group access in the workspace context, or workspace membership plus
    // admin-ws/users/group.
    if (mbr.isAdmin() //
        || mbr.isAdmin(workspace) //
        || AccessControlManager.getInstance().checkAccess(mbr, "admin/users/group", ctx) //
        || mbr.belongsToWorkspace(workspace) && AccessControlManager.getInstance().checkAccess(mbr, "admin-ws/users/group", ctx)) {
      return true;
    }

    // Otherwise
    switch (visibility) {
      case VISIBILITY_DEFAULT: // Workspace + same group
        return workspace == null || mbr.belongsToWorkspace(workspace);

      case VISIBILITY_MEMBERS: // member of group
        return mbr.belongsToGroup(this);

      case VISIBILITY_ADMINS: // only administrator
        return false;
    }
    return false;
  }

  /**
   * Computed once and cached in the transient field; setCookieMaxAge does not reset this cache.
   * Example: cookieMaxAge 0 with no channel property gives 30 * 24 * 3600 = 2592000, while
   * cookieMaxAge 3600 gives 3600.
   */
  public int getCookieMaxAgeResolved() {
    if (cookieMaxAgeResolved < 0) {
      if (cookieMaxAge > 0) {
        cookieMaxAgeResolved = cookieMaxAge;
      } else {
        // 30 Days
        cookieMaxAgeResolved = channel.getIntegerProperty("cookie.max-age", 30 * 24 * 3600);
      }
    }
    return cookieMaxAgeResolved;
  }

  // CSV Export

  @Override
  public String toCSV(String lang) {
    // The multiplication uses 1000L, so the product is a long and cannot overflow int. The
    // duration is rendered in the channel locale, not in lang.
    String life = DateUtil.formatDuration(getCookieMaxAgeResolved() * 1000L, channel.getLocale());
    final char sep = ';'; // Always use ; rather than CSV default separator

    StringBuilder sb = new StringBuilder();
    // Column order must match getCSVHeader exactly: name, description, parents, workspace,
    // declared manager, assistant, order, visibility, cookie life, member count, webdav flag,
    // creation and modification dates, author and id. For each related item, the false call writes
    // the column under the plain label and the true call writes the column under the "-id" label.
    sb.append(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(name))).append(sep).append(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(description))).append(sep).append(
        JcmsUtil.convertToCSV(lang, parentSet, false)).append(sep).append(JcmsUtil.convertToCSV(lang, parentSet, true)).append(sep).append(JcmsUtil.convertToCSV(lang, workspace, false)).append(
        sep).append(JcmsUtil.convertToCSV(lang, workspace, true)).append(sep).append(JcmsUtil.convertToCSV(lang, getDeclaredManager(), false)).append(sep).append(
        JcmsUtil.convertToCSV(lang, getDeclaredManager(), true)).append(sep).append(JcmsUtil.convertToCSV(lang, getAssistant(), false)).append(sep).append(JcmsUtil.convertToCSV(lang, getAssistant(),
        true)).append(sep).append(order).append(sep).append(visibility).append(sep).append(JcmsUtil.convertToCSV(lang, life)).append(sep).append(getMemberSet().size()).append(sep).append(
        JcmsUtil.convertToCSV(lang, webdavAccess)).append(sep).append(JcmsUtil.convertToCSV(lang, cdate)).append(sep).append(JcmsUtil.convertToCSV(lang, mdate)).append(sep).append(
        JcmsUtil.convertToCSV(lang, author, false)).append(sep).append(JcmsUtil.convertToCSV(lang, author, true)).append(sep).append(JcmsUtil.convertToCSV(lang, id));

    return sb.toString();
  }

  public static String getCSVHeader(String lang) {
    final char sep = ';'; // Always use ; rather than CSV default separator
    // Each label is wrapped in the (char) 34 character and followed by ';'. Labels joined with '-'
    // head the id columns that follow each related-item column in toCSV.
    return (char) 34 + JcmsUtil.glp(lang, "ui.com.lbl.name") + (char) 34 + sep + (char) 34 + JcmsUtil.glp(lang, "ui.com.lbl.description") + (char) 34 + sep + (char) 34
        + JcmsUtil.glp(lang, "ui.com.lbl.parent-grp") + (char) 34 + sep + (char) 34 + JcmsUtil.glp(lang, "ui.com.lbl.parent-grp") + "-" + JcmsUtil.glp(lang, "ui.com.lbl.id") + (char) 34 + sep
        + (char) 34 + JcmsUtil.glp(lang, "ui.com.lbl.workspace") + (char) 34 + sep + (char) 34 + JcmsUtil.glp(lang, "ui.com.lbl.workspace") + "-" + JcmsUtil.glp(lang, "ui.com.lbl.id")
        + (char) 34 + sep + (char) 34 + JcmsUtil.glp(lang, "ui.com.lbl.manager") + (char) 34 + sep + (char) 34 + JcmsUtil.glp(lang, "ui.com.lbl.manager") + "-" + JcmsUtil.glp(lang, "ui.com.lbl.id")
        + (char) 34 + sep + (char) 34 + JcmsUtil.glp(lang, "ui.com.lbl.assistant") + (char) 34 + sep + (char) 34 + JcmsUtil.glp(lang, "ui.com.lbl.assistant") + "-"
        + JcmsUtil.glp(lang, "ui.com.lbl.id") + (char) 34 + sep + (char) 34 + JcmsUtil.glp(lang, "ui.adm.grp-list.lbl.order") + (char) 34 + sep + (char) 34
        + JcmsUtil.glp(lang, "ui.adm.grp-list.lbl.visibility") + (char) 34 + sep + (char) 34 + JcmsUtil.glp(lang, "ui.adm.grp-list.lbl.max-age") + (char) 34 + sep + (char) 34
        + JcmsUtil.glp(lang, "ui.adm.grp-list.lbl.mbr-cnt") + (char) 34 + sep + (char) 34 + JcmsUtil.glp(lang, "ui.com.lbl.webdav-access") + (char) 34 + sep + (char) 34
        + JcmsUtil.glp(lang, "ui.com.lbl.cdate") + (char) 34 + sep + (char) 34 + JcmsUtil.glp(lang, "ui.com.lbl.mdate") + (char) 34 + sep + (char) 34 + JcmsUtil.glp(lang, "ui.com.lbl.author")
        + (char) 34 + sep + (char) 34 + JcmsUtil.glp(lang, "ui.com.lbl.author") + "-" + JcmsUtil.glp(lang, "ui.com.lbl.id") + (char) 34 + sep + (char) 34 + JcmsUtil.glp(lang, "ui.com.lbl.id")
        + (char) 34;
  }

  // ////////////////////////////////////////////////////////////////////
  //
  // XML Export
  //
  // ////////////////////////////////////////////////////////////////////

  // XML Exportable
  @Override
  public void fillExportXmlFieldAttributes(StringBuffer sb) {
    // ldapDN becomes an attribute only when it is set, and passes through XmlUtil.normalize before
    // being placed between single quotes.
    super.fillExportXmlFieldAttributes(sb);
    if (Util.notEmpty(ldapDN)) {
      sb.append(" ldapDN='").append(XmlUtil.normalize(ldapDN)).append('\'');
    }
  }

  // XML Exportable
  @Override
  public void exportXmlField(StringBuffer sb, int tab) {
    // declaredManager and assistant are exported through their getters. The exported values may
    // therefore come from a database id or from the flowchart extra data rather than the raw
    // fields.
    super.exportXmlField(sb, tab);
    sb.append(ExportUtil.exportField(tab, "name", getName()));
    sb.append(ExportUtil.exportField(tab, "description", getDescription()));
    sb.append(ExportUtil.exportField(tab, "order", getOrder()));
    sb.append(ExportUtil.exportField(tab, "visibility", getVisibility()));
    sb.append(ExportUtil.exportField(tab, "cookieMaxAge", getCookieMaxAge()));
    sb.append(ExportUtil.exportField(tab, "nameML", getNameML()));
    sb.append(ExportUtil.exportField(tab, "workspace", getWorkspace())); // RelatedExportable
    sb.append(ExportUtil.exportField(tab, "webdavAccess", getWebdavAccess()));
    sb.append(ExportUtil.exportField(tab, "parentSet", getParentSet())); // RelatedExportable
    sb.append(ExportUtil.exportField(tab, "ldapDN", getLdapDN()));
    sb.append(ExportUtil.exportField(tab, "ldapSync", getLdapSync()));
    sb.append(ExportUtil.exportField(tab, "lastLdapSynchro", getLastLdapSynchro()));
    sb.append(ExportUtil.exportField(tab, "declaredManager", getDeclaredManager())); // RelatedExportable
    sb.append(ExportUtil.exportField(tab, "assistant", getAssistant())); // RelatedExportable
    sb.append(ExportUtil.exportField(tab, "accessControlList", getAccessControlList())); // RelatedExportable
  }

  // XML Exportable
  @Override
  protected void exportXmlRelated(StringBuffer sb, String fieldName, int tab) {
    super.exportXmlRelated(sb, fieldName, tab);
    // Only the "manager" field adds output here. It exports getManager's computed manager, which
    // can be inherited from an ancestor group rather than declared on this one.
    if (fieldName.equals("manager")) {
      sb.append(ExportUtil.exportRelated(tab, fieldName, getManager()));
    }
  }

  /**
   * Without a right for cl or one of its superclasses the group cannot publish. Otherwise the
   * DataRight decides, called with a null argument.
   */
  public boolean canPublish(Class<? extends Publication> cl) {
    DataRight right = getRight(cl);
    if (right == null) {
      return false;
    }
    return right.canPublish(null);
  }

  public boolean canUpdateOther(Class<? extends Publication> cl) {
    DataRight right = getRight(cl);
    if (right == null) {
      return false;
    }
    return right.canUpdateOther(null);
  }

  public boolean canDeleteOther(Class<? extends Publication> cl) {
    DataRight right = getRight(cl);
    if (right == null) {
      return false;
    }
    return right.canDeleteOther(null);
  }

  // end-user documentation
  // method_description: Test whether this group can use a given category
  // method_description:
  // method_description: @return boolean true if the given category is in the useable category set
  // of this
  // method_description: group
  // method_param: cat Category the category to test
  // end-user-documentation
  @Deprecated
  public boolean canUseCategory(Category cat) {
    // A null or unreadable category is never usable. Otherwise the category is usable when it is
    // one of the use categories or lies below one. Example: with use set {A}, a category A/B/C
    // passes because hasAncestor(A) is true, while a sibling of A fails.
    if (cat == null) {
      return false;
    }

    if (!canRead(cat)) {
      return false;
    }

    Iterator<Category> iter = getUseCategorySet().iterator();
    while (iter.hasNext()) {
      Category cat1 = iter.next();
      if ((cat == cat1) || cat.hasAncestor(cat1)) {
        return true;
      }
    }

    return false;
  }

  ///////////////////////////////////////////////////////////////////////
  //
  // Check Write
  //
  ///////////////////////////////////////////////////////////////////////

  // mode 0: creation, mode 1: update
  @Override
  public ControllerStatus checkWrite(int mode, Member mbr, boolean checkIntegrity, Map context) {
    // Checks run in this order and the first failure is returned: base checks, closed workspace
    // (the edited one, then the stored one), category scope, and finally parent rights for
    // non-admin members.
    ControllerStatus cs = super.checkWrite(mode, mbr, checkIntegrity, context);
    if (cs.hasFailed()) {
      return cs;
    }

    // No write in a closed workspace
    if (workspace != null && workspace.isClosed()) {
      cs = new ControllerStatus(CTRL_TOPIC_WRITE);
      cs.setProp("ui.wrkspc-edit.closed-workspace.ctrl-status-msg");
      return cs;
    }
    Group grp = null;
    Workspace workspace2 = null;

    // On update, the workspace of the stored group must not be closed either
    if (mode == OP_UPDATE) {
      // For updates, the stored group is fetched by id so the edited state can be compared with
      // it. grp stays null on create, or when nothing is stored under this id.
      grp = channel.getGroup(id);
    }

    if (mode == OP_UPDATE) {
      workspace2 = grp != null ? grp.getWorkspace() : null;
      if (workspace2 != null && workspace2.isClosed()) {
        cs = new ControllerStatus(CTRL_TOPIC_WRITE);
        cs.setProp("ui.wrkspc-edit.closed-workspace.ctrl-status-msg");
        return cs;
      }
    }

    // The category checks apply only to OP_CREATE and OP_UPDATE. Other modes go straight to the
    // parent check.
    if (mode == OP_CREATE || mode == OP_UPDATE) {
      // wsChanged forces both category checks below even when no category changed, because the
      // allowed scope depends on the workspace.
      boolean wsChanged = mode == OP_UPDATE && !JcmsUtil.isSameId(getWorkspace(), grp != null ? grp.getWorkspace() : null);
      Set<Category> workspaceCatSet = null;
      // The allowed scope is the workspace's categories. For a global group it is only the root
      // category, and only for an administrator or a holder of admin/users/group; for anyone else
      // the scope is empty.
      if (getWorkspace() != null) {
        workspaceCatSet = getWorkspace().getCatSet();
      } else { // null workspace, consider only admin rootCat for global group rights 
        workspaceCatSet = new TreeSet<>();
        if (mbr != null && (mbr.isAdmin() || mbr.checkAccess("admin/users/group", null))) {
          workspaceCatSet.add(channel.getRootCategory());
        }
      }

      Set<Category> oldCatSet = grp != null ? grp.getUseCategorySet() : new TreeSet<Category>();
      // newSet holds use categories added since the stored version, and oldSet those removed.
      // Example: stored {A, B} and edited {B, C} give newSet {C} and oldSet {A}, so the scope
      // check runs.
      Set<Category> newSet = Util.subSet(useCategorySet, oldCatSet);
      Set<Category> oldSet = Util.subSet(oldCatSet, useCategorySet);

      if (Util.notEmpty(newSet) || Util.notEmpty(oldSet) || wsChanged) {
        // A non-null result is a use category that fails the relation check against the allowed
        // scope, and it is named in the error message.
        Category c = Category.getFirstNotRelatives(useCategorySet, workspaceCatSet);
        if (c != null) {
          cs = new ControllerStatus(CTRL_TOPIC_WRITE);
          cs.setProp("msg.group-editor.category-not-allowed", c);
          return cs;
        }
      }

      // Get old and new category roots
      DataRight oldRight = grp != null && grp.getRightFromClassMap() != null ? grp.getRightFromClassMap().get(Category.class.getName()) : null;
      // The stored Category entry counts only when it is a CategoryRight. Anything else is treated
      // as having no roots.
      CategoryRight oldCatRight = oldRight instanceof CategoryRight ? (CategoryRight) oldRight : null;
      AbstractSet<Category> oldCategoryRootSet = oldCatRight != null ? oldCatRight.getRoots() : new TreeSet<Category>();

      DataRight newRight = rightFromClassMap != null ? rightFromClassMap.get(Category.class.getName()) : null;
      CategoryRight newCatRight = newRight instanceof CategoryRight ? (CategoryRight) newRight : null;
      AbstractSet<Category> newCategoryRootSet = newCatRight != null ? newCatRight.getRoots() : new TreeSet<Category>();
      // The same added/removed comparison, applied to the roots of the Category right instead of
      // the use categories.
      Set<Category> categoryRootSetToAdd = Util.subSet(newCategoryRootSet, oldCategoryRootSet);
      Set<Category> categoryRootSetToRemove = Util.subSet(oldCategoryRootSet, newCategoryRootSet);
      if (Util.notEmpty(categoryRootSetToAdd) || Util.notEmpty(categoryRootSetToRemove) || wsChanged) {
        Category c = Category.getFirstNotRelatives(newCategoryRootSet, workspaceCatSet);
        if (c != null) {
          cs = new ControllerStatus(CTRL_TOPIC_WRITE);
          cs.setProp("msg.group-editor.category-not-allowed", c);
          return cs;
        }
      }
    }

    // Check rights on added or removed parents and their ancestors
    Set<Group> parentSetToCheck = new HashSet<>();
    // On create, every declared parent is checked. On update, only parents added or removed
    // relative to the stored group are checked. When grp is this very instance, both parent sets
    // are the same object and nothing is checked.
    if (mode == OP_CREATE) {
      parentSetToCheck = this.parentSet;
    } else if (mode == OP_UPDATE && grp != null && grp != this) {
      Set<Group> added = Util.subSet(this.parentSet, grp.parentSet);
      Set<Group> removed = Util.subSet(grp.parentSet, this.parentSet);
      if (added != null) {
        parentSetToCheck.addAll(added);
      }
      if (removed != null) {
        parentSetToCheck.addAll(removed);
      }
    }
    // Global administrators skip both parent checks, and so does a null member.
    if (mbr != null && !mbr.isAdmin() && Util.notEmpty(parentSetToCheck)) {
      // AdminGROUP
      boolean isAdminGroup = mbr.checkAccess("admin/users/group", null);
      // First check: a global parent requires the admin/users/group access. Workspace parents pass
      // here and are covered by the ancestor check that follows.
      Optional<Group> badParent = //
          parentSetToCheck.stream().filter(Objects::nonNull).filter(parent -> {
            if (parent.getWorkspace() == null) {
              // A global parent requires the global group admin right
              return !isAdminGroup;
            }
            return false;
          }).findFirst();
      if (badParent.isPresent()) {
        cs = new ControllerStatus(CTRL_TOPIC_WRITE);
        String lang = Channel.getChannel().getCurrentUserLang();
        cs.setProp("msg.group-editor.bad-parent", badParent.get().getName(lang));
        return cs;
      }

      // check ancestor        
      Optional<Group> badAncestor = //
          parentSetToCheck.stream().filter(Objects::nonNull) // skip null parents
              .flatMap(parent -> parent.getAncestorSet(true).stream())
              .filter(Objects::nonNull). // skip null ancestors
              filter(currentGrp -> {
                // Each parent and each of its ancestors (the parent itself included through
                // getAncestorSet(true)) must pass two tests. A workspace group needs workspace
                // admin or group admin rights. A group with an ACL needs membership or, for a
                // workspace group, the global group admin right.
                if (currentGrp.getWorkspace() != null) {
                  // Group in workspace require rights on group
                  boolean isAdminWorkspace = currentGrp.getWorkspace().isAdmin(mbr) || mbr.checkAccess("admin-ws/users/group", AccessControlUtil.getContext(currentGrp.getWorkspace()));
                  if (!isAdminWorkspace && !isAdminGroup) {
                    return true;
                  }
                }
                if (currentGrp.getAccessControlList() != null) {
                  // Group with ACL requires membership or admin right
                  boolean inLinkGrp = mbr.belongsToGroup(currentGrp);
                  // hasAdminRight can only be true for workspace groups, so a global group with an
                  // ACL always requires membership of that group.
                  boolean hasAdminRight = currentGrp.getWorkspace() != null && isAdminGroup;
                  if (!inLinkGrp && !hasAdminRight) {
                    return true;
                  }
                }
                return false;
              }).findFirst();
      if (badAncestor.isPresent()) {
        cs = new ControllerStatus(CTRL_TOPIC_WRITE);
        String lang = Channel.getChannel().getCurrentUserLang();
        cs.setProp("msg.group-editor.bad-parent", badAncestor.get().getName(lang));
        return cs;
      }

    }
    return ControllerStatus.OK;
  }

  ///////////////////////////////////////////////////////////////////////
  //
  // Generique methods on group
  //
  ///////////////////////////////////////////////////////////////////////
  public WKRole belongsToRole() {
    // Returns the first role, in the iteration order of the channel's WKRole set, whose group list
    // contains this group. Returns null when no role matches or the set is null.
    Set<WKRole> roleSet = (Set<WKRole>) channel.getDataSet(WKRole.class);
    if (roleSet == null) {
      return null;
    }

    for (WKRole role : roleSet) {
      if (role == null) {
        continue;
      }

      if (this.belongsToRole(role)) {
        return role;
      }
    }

    return null;
  }

  public boolean belongsToRole(WKRole role) {
    if (role == null) {
      return false;
    }

    List<Group> roleGrpList = role.getGroupList();
    if (roleGrpList.contains(this)) {
      return true;
    }

    return false;
  }

  @Deprecated
  public boolean canReceiveMail(boolean onlyOwned, boolean childGrp) {
    // childGrp is not used; the call forwards only onlyOwned.
    return this.canReceiveMail(onlyOwned);
  }

  /**
   * True as soon as one member has a valid email for onlyOwned. An empty or null member set gives
   * false.
   */
  public boolean canReceiveMail(boolean onlyOwned) {
    Set<Member> mbrSet = getMemberSet();
    if (Util.isEmpty(mbrSet)) {
      return false;
    }

    for (Member mbr : mbrSet) {
      if (mbr.isEmailValid(onlyOwned)) {
        return true;
      }
    }

    return false;
  }

  public boolean isGlobalGroup() {
    return workspace == null;
  }

  public Set<Group> getChildrenSet() {
    return indexMgr.getChildrenSet(this);
  }

  public boolean hasChildren() {
    return Util.notEmpty(this.getChildrenSet());
  }

  public boolean isSubGroup() {
    return Util.notEmpty(parentSet);
  }

  public boolean hasMultipleParent() {
    return parentSet != null && parentSet.size() > 1;
  }

  /**
   * Creates parentSet lazily. Unlike setParentSet, it does not drop descendants, so a loop added
   * here is caught later by checkIntegrity's cycle check.
   */
  public void addParent(Group src) {
    if (parentSet == null) {
      parentSet = new HashSet<>();
    }
    parentSet.add(src);
  }

  public void removeParent(Group src) {
    if (parentSet == null) {
      return;
    }
    parentSet.remove(src);
  }

  /**
   * Depth-first walk up parentSet starting from this group.
   */
  boolean hasParentCycle() {
    Set<Group> visited = new HashSet<>();
    return hasParentCycleVisitor(this, visited);
  }

  /**
   * visited holds only the groups on the current path, because each parent is removed after its
   * branch is explored. A group reached through two parents is therefore not a cycle. Example: A
   * with parents B and C, both under D, visits A, B, D, backtracks to {A}, then visits A, C, D and
   * reports no cycle.
   */
  private boolean hasParentCycleVisitor(Group current, Set<Group> visited) {
    // Cycle detected between current instance and this
    if (visited.contains(current)) {
      return true;
    }

    // Object is visited
    visited.add(current);

    if (current.getParentSet() == null) {
      return false;
    }

    for (Group src : current.getParentSet()) {
      if (hasParentCycleVisitor(src, visited)) {
        return true;
      }

      visited.remove(src);
    }

    return false;
  }

  public boolean isDescendant(Group grp) {
    return this.getDescendantSet().contains(grp);
  }

  public Set<Group> getDescendantSet() {
    return indexMgr.getDescendantSet(this);
  }

  public boolean isAncestor(Group grp) {
    return this.getAncestorSet(true).contains(grp);
  }

  /**
   * includeSelf true adds this group itself. isAncestor and the ancestor check in checkWrite rely
   * on that.
   */
  public Set<Group> getAncestorSet(boolean includeSelf) {
    if (!includeSelf) {
      return indexMgr.getAncestorSet(this);
    } else {
      return indexMgr.getAncestorAndMeSet(this);
    }
  }

  @Override
  public String getDataIcon() {
    return getIcon();
  }

  public String getIcon() {
    return getIcon(channel.getLanguage(), false);
  }

  /**
   * The icon depends on whether the group has children and whether it is an ldap group. The title
   * shown with the icon names the workspace, or the global-group label.
   */
  public String getIcon(String lang, boolean withTitle) {
    String icon;
    if (this.hasChildren()) {
      icon = isLdapGroup() ? ResourceHelper.getGroupLdapParentIcon() : ResourceHelper.getGroupParentIcon();
    } else {
      icon = isLdapGroup() ? ResourceHelper.getGroupLdapDefaultIcon() : ResourceHelper.getGroupDefaultIcon();
    }
    if (!withTitle) {
      return icon;
    }
    String desc = "";
    if (getWorkspace() != null) {
      desc = getWorkspace().getTitle(lang);
    } else {
      desc = JcmsUtil.glp(lang, "ui.adm.grp-list.lbl.grpglobal");
    }
    String title = desc;

    return IconManager.getInstance().getHtmlIcon(icon, "Grp", title, null);
  }

  @Override
  public String getDataName(String lang) {
    return getName(lang);
  }

  public String getName(String lang) {
    return channel.getLangValue(lang, true, name, nameML);
  }

  public String getName(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, name, nameML);
  }

  /**
   * Never returns null: an unset name reads as the empty string.
   */
  public String getName() {
    return name != null ? name : "";
  }

  public void setName(String val) {
    name = val;
  }

  public HashMap<String, String> getNameML() {
    return nameML;
  }

  public void setNameML(HashMap<String, String> val) {
    nameML = val;
  }

  /**
   * The channel's main language writes the plain name field; any other language goes into nameML.
   */
  public void setName(String lang, String val) {
    if (channel.getLanguage().equals(lang)) {
      name = val;
      return;
    }

    // A missing map is created. The copy branch applies only when this instance is not the one the
    // channel holds under its id.
    if (nameML == null) {
      nameML = new HashMap<>();
    } else if (this != channel.getData(id)) {
      // Storable clone() is shallow copy.
      // Ensure copy this.
      nameML = new HashMap<>(nameML);
    }
    nameML.put(lang, val);
  }

  public String getDescription() {
    return description != null ? description : "";
  }

  public void setDescription(String val) {
    description = val;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int val) {
    order = val;
  }

  public boolean getWebdavAccess() {
    return webdavAccess;
  }

  public void setWebdavAccess(boolean val) {
    webdavAccess = val;
  }

  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace val) {
    workspace = val;
  }

  public int getCookieMaxAge() {
    return cookieMaxAge;
  }

  public void setCookieMaxAge(int val) {
    cookieMaxAge = val;
  }

  public int getVisibility() {
    return visibility;
  }

  public void setVisibility(int val) {
    visibility = val;
  }

  public HashMap<String, DataRight> getRightFromClassMap() {
    return rightFromClassMap;
  }

  public void setRightFromClassMap(HashMap<String, DataRight> val) {
    rightFromClassMap = val;
  }

  public HashSet<Group> getParentSet() {
    return parentSet;
  }

  /**
   * The given set is kept and filtered in place, so the caller's set loses null entries and any
   * group that is already a descendant of this one. Example: if X is a child of this group,
   * setting parents {X, Y} keeps only {Y}, because X as a parent would close a loop.
   */
  public void setParentSet(HashSet<Group> parentSet) {
    this.parentSet = parentSet;

    // Remove null parents and parents that are descendants (cycles)
    if (parentSet != null) {
      Iterator<Group> iter = parentSet.iterator();
      while (iter.hasNext()) {
        Group grp = iter.next();
        if (grp == null || this.getDescendantSet().contains(grp)) {
          iter.remove();
        }
      }
    }
  }

  public Set<Member> getMemberSet() {
    return indexMgr.getMemberSet(this);
  }

  /**
   * With fromDB false this is the index set. With fromDB true, members found in the database for
   * this group are loaded and the index members are added to them. When the database yields no
   * members, the index set itself is returned.
   */
  public Set<Member> getMemberSet(boolean fromDB) {
    if (!fromDB) {
      return getMemberSet();
    }
    DBMemberQueryHandler query = new DBMemberQueryHandler();
    query.setGroupSet(Util.getHashSet(new Group[] { this }));

    Set<Member> mbrSet = (Set<Member>) (Set<? extends Member>) JcmsUtil.idCollectionToDataSet(query.getIdResultList(), DBMember.class);
    if (Util.isEmpty(mbrSet)) {
      return getMemberSet();
    }

    // Union with memory member
    Set<Member> memberSet = getMemberSet();
    if (memberSet == null) {
      return mbrSet;
    }

    // The union is built inside the database result set, so the index set is left unchanged.
    mbrSet.addAll(memberSet);
    return mbrSet;
  }

  /**
   * Return the number of member of this group in DB.
   * 
   * @return the number of DB members of this group
   */
  public int getDBMemberCount() {
    // Test workspace
    int count = 0;
    // Two early zero returns avoid the query: a workspace with no database members, and a count of
    // zero or less for DBMember rows with usage 0.
    if (workspace != null && !workspace.hasDBMember()) {
      return count;
    }

    // Test if count is needed
    if (HibernateUtil.queryCount(DBMember.class, "usage", Integer.valueOf(0)) <= 0) {
      return count;
    }

    // Otherwise the database is counted by gid equal to this group's id.
    return new DBMemberQueryHandler("gid=" + getId()).getCount();
  }

  public Set<Member> getDeclaredMemberSet() {
    return indexMgr.getDeclaredMemberSet(this);
  }

  /**
   * Add/Remove a member from the list of member belonging to this group.
   * 
   * @param isNew
   *          <code>true</code> to add a member, <code>false</code> to remove a member from the list.
   */
  public void updateMemberSet(Member mbr, boolean isNew) {
    // Adding always indexes the member. The member is also indexed as declared only when this
    // group appears in mbr.getDeclaredGroups().
    if (isNew) {
      indexMgr.addMember(this, mbr);
      if (Util.arrayContains(mbr.getDeclaredGroups(), this)) {
        indexMgr.addDeclaredMember(this, mbr);
      }
      return;
    }

    // Delete
    indexMgr.removeMember(this, mbr);
    // Removal clears both indexes, whichever way the member belonged.
    indexMgr.removeDeclaredMember(this, mbr);
  }

  /**
   * Keeps the index of publications authorized for this group up to date; checkDelete reads that
   * index through getAuthGroupPublicationSet.
   */
  public void updateAuthGroupPublication(Publication publi, boolean isNew) {
    if (isNew) {
      indexMgr.addAuthGroupPublication(this, publi);
      return;
    }

    // Delete
    indexMgr.removeAuthGroupPublication(this, publi);
  }

  /**
   * Add/Remove a set of member belonging to this group.
   * 
   * @param isNew
   *          <code>true</code> to add all given member, <code>false</code> to remove the members.
   */
  public void updateMemberSet(Set<Member> mbrSet, boolean isNew) {
    if (isNew) {
      indexMgr.addMembers(this, mbrSet);

      // DeclaredMember
      Set<Member> declaredMbrSet = new LinkedHashSet<>();
      // Every entry is passed to addMembers, but null members and members that do not declare this
      // group are left out of the declared-member index.
      for (Member mbr : mbrSet) {
        if (mbr == null || !Util.arrayContains(mbr.getDeclaredGroups(), this)) {
          continue;
        }
        declaredMbrSet.add(mbr);
      }
      indexMgr.addDeclaredMembers(this, declaredMbrSet);
      return;
    }

    // Delete
    indexMgr.removeMembers(this, mbrSet);
    indexMgr.removeDeclaredMembers(this, mbrSet);
  }

  /**
   * Never returns null: a missing set is created and kept, so callers can add to it directly.
   */
  public TreeSet<Category> getUseCategorySet() {
    if (useCategorySet == null) {
      useCategorySet = new TreeSet<>();
    }
    return useCategorySet;
  }

  public void setUseCategorySet(TreeSet<Category> val) {
    // Null is stored as an empty set.
    useCategorySet = val != null ? val : new TreeSet<Category>();
  }

  /**
   * Union of the publications of all current index members, collected in a TreeSet; null members
   * are skipped.
   */
  public Set<Publication> getPublicationSet() {
    Set<Publication> set = new TreeSet<>();
    for (Member mbr : getMemberSet()) {
      if (mbr == null) {
        continue;
      }

      set.addAll(mbr.getPublicationSet());
    }

    return set;
  }

  public Notification getNotification() {
    return notification;
  }

  public void setNotification(Notification val) {
    notification = val;
  }

  // ///////////////////////////////////////////////////////////////////
  //
  // Comparator
  //
  // ///////////////////////////////////////////////////////////////////

  public static class NotificationPeriodSelector implements DataSelector {
    /**
     * Period type to match against each notification criterion's getPeriodType().
     */
    protected int period;

    public NotificationPeriodSelector(int period) {
      this.period = period;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Group)) {
        return false;
      }

      Group grp = (Group) data;
      // A group is selected as soon as any non-null criterion of its notification has this period.
      // Groups without a notification or without criteria are not selected.
      if ((grp.getNotification() != null) && (grp.getNotification().getCriteria() != null)) {
        for (int i = 0; i < Util.getSize(grp.getNotification().getCriteria()); i++) {
          if ((grp.getNotification().getCriteria()[i] != null) && (grp.getNotification().getCriteria()[i].getPeriodType() == period)) {
            return true;
          }
        }
      } else {
        return false;
      }

      return false;
    }
  }

  public static <T extends Group> Comparator<T> getOrderComparator() {
    return new OrderComparator<T>();
  }

  public static <T extends Group> Comparator<T> getNameComparator() {
    return new NameComparator<T>();
  }

  public static <T extends Group> Comparator<T> getNameComparator(String lang) {
    return new NameComparator<T>(lang);
  }

  public static <T extends Group> Comparator<T> getMemberCountComparator() {
    return new MemberCountComparator<T>();
  }

  public static <T extends Group> Comparator<T> getWorkspaceComparator() {
    return new WorkspaceComparator<T>();
  }

  public static <T extends Group> Comparator<T> getLastLdapSyncComparator() {
    return new LastLdapSyncComparator<T>();
  }

  public static <T extends Group> Comparator<T> getAclComparator() {
    return new AclComparator<T>();
  }

  /**
   * Maps a sort key to a comparator. name, order, size, workspace, lastLdapSync and acl are
   * group-specific; any other key goes to Data.getComparator. A null key returns null, and reverse
   * wraps the result in ReverseComparator.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static Comparator<Group> getComparator(String criteria, boolean reverse) {
    Comparator o = null;

    if (criteria == null) {
      return null;
    }

    if (criteria.equals("name")) {
      o = Group.getNameComparator();
    } else if (criteria.equals("order")) {
      o = Group.getOrderComparator();
    } else if (criteria.equals("size")) {
      o = Group.getMemberCountComparator();
    } else if (criteria.equals("workspace")) {
      o = Group.getWorkspaceComparator();
    } else if (criteria.equals("lastLdapSync")) {
      o = Group.getLastLdapSyncComparator();
    } else if (criteria.equals("acl")) {
      o = Group.getAclComparator();
    } else {
      o = Data.getComparator(criteria, false);
    }

    if (reverse && o != null) {
      o = new ReverseComparator(o);
    }

    return o;
  }

  /**
   * The selector is built from the string "global", so its kind stays GLOBAL and it keeps groups
   * with no workspace. If the channel resolves "global" to a workspace, the selector also keeps
   * that workspace's groups.
   */
  public static TreeSet<Group> getGlobalGroupSet() {
    Set<Group> grpSet = Data.channel.getDataSet(Group.class);
    return JcmsUtil.select(grpSet, new WorkspaceSelector("global"), null);
  }

  public static class MemberSelector implements DataSelector {
    private Member mbr;

    public MemberSelector(Member m) {
      mbr = m;
    }

    /**
     * The cast is unchecked, so only Group data may be passed; a null entry is not selected.
     */
    @Override
    public boolean isSelected(Data data) {
      Group grp = (Group) data;
      return (grp != null) && grp.canBeReadBy(mbr);
    }
  }

  public static class ParentSelector implements DataSelector {
    protected Set<Group> childrenSet = new TreeSet<>();

    /**
     * With a null group the set stays empty and nothing is selected. Otherwise exactly the direct
     * children of grp are selected.
     */
    public ParentSelector(Group grp) {
      if (grp == null) {
        return;
      }

      childrenSet = grp.getChildrenSet();
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Group)) {
        return false;
      }

      Group grp = (Group) data;
      return childrenSet.contains(grp);
    }
  }

  public static class NameSelector implements DataSelector {
    protected String text = null;
    protected String lang = null;

    public NameSelector(String text) {
      this(text, null);
    }

    /**
     * The search text is normalized once here. isSelected applies the same lower-casing and accent
     * removal to each name, giving a case- and accent-insensitive substring match. Example:
     * "sales" matches "Regional Sales". Empty text is stored as null, which selects nothing.
     */
    public NameSelector(String text, String lang) {
      if (Util.isEmpty(text)) {
        this.text = null;
      } else {
        this.text = Util.trimEnd(Util.unaccentuate(text.toLowerCase()));
      }

      this.lang = lang;
      // A missing lang falls back to the channel's main language.
      if (Util.isEmpty(lang)) {
        this.lang = channel.getLanguage();
      }
    }

    @Override
    public boolean isSelected(Data data) {
      if (text == null) {
        return false;
      }

      if (!(data instanceof Group)) {
        return false;
      }
      Group grp = (Group) data;

      // When the localized name is null, the plain name is tried instead.
      String groupName = grp.getName(lang);
      if (groupName == null) {
        groupName = grp.getName();
        if (groupName == null) {
          return false;
        }
      }

      return (Util.unaccentuate(groupName.toLowerCase())).indexOf(text) != -1;
    }
  }

  /**
   * Unchecked cast; a group is selected as a leaf when its index descendant set is empty.
   */
  public static class LeafSelector implements DataSelector {
    @Override
    public boolean isSelected(Data data) {
      Group grp = (Group) data;
      return grp != null && Util.isEmpty(grp.getDescendantSet());
    }
  }

  /**
   * Filters groups by workspace scope; kind starts as GLOBAL.
   */
  public static class WorkspaceSelector implements DataSelector {
    public static final int GLOBAL = 0;
    public static final int LOCAL = 1;
    public static final int ALL = 2;
    public static final int WS = 3;
    protected int kind = GLOBAL;
    protected Workspace ws;

    /**
     * An empty param selects every group, "local" selects workspace groups, and any other text
     * selects global groups. If param also resolves to a workspace, kind becomes WS.
     */
    public WorkspaceSelector(String param) {
      if (Util.isEmpty(param)) {
        kind = ALL;
      } else if (param.equals("local")) {
        kind = LOCAL;
      }

      ws = Channel.getChannel().getWorkspace(param);
      if (ws != null) {
        kind = WS;
      }
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Group)) {
        return false;
      }

      if (ALL == kind) {
        return true;
      }

      Group grp = (Group) data;

      // A group of the resolved workspace matches whatever the kind. With WS kind, no other group
      // matches.
      if (ws != null && grp.getWorkspace() == ws) {
        return true;
      }
      if (GLOBAL == kind && grp.isGlobalGroup()) {
        return true;
      }
      if (LOCAL == kind && !grp.isGlobalGroup()) {
        return true;
      }
      return false;
    }
  }

  /**
   * Null groups sort first. Then groups sort by ascending order value and by name within the same
   * order. Example: orders 3 and 5 give 3 - 5 = -2, so the first group comes first.
   */
  public static class OrderComparator<T extends Group> extends NameComparator<T> {
    @Override
    public int compare(T o1, T o2) {
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      if (o2 == null) {
        return 1;
      }
      int order = o1.order - o2.order;

      if (order != 0) {
        return order;
      }

      return super.compare(o1, o2);
    }
  }

  /**
   * Null groups sort first. Localized names are compared with compareString, and equal names fall
   * back to BasicComparator's own compare.
   */
  public static class NameComparator<T extends Group> extends BasicComparator<T> {

    String lang;

    public NameComparator() {
      // The no-argument form uses the inherited language field as its language.
      lang = language;
    }

    public NameComparator(String lang) {
      this.lang = lang;
    }

    @Override
    public int compare(T o1, T o2) {
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      if (o2 == null) {
        return 1;
      }
      int name = compareString(o1.getName(lang), o2.getName(lang));

      if (name != 0) {
        return name;
      }

      return super.compare(o1, o2);
    }
  }

  /**
   * Groups with fewer index members come first; equal counts fall back to the CdateComparator
   * ordering.
   */
  public static class MemberCountComparator<T extends Group> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T o1, T o2) {
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      if (o2 == null) {
        return 1;
      }
      Set<Member> mbrSet1 = o1.getMemberSet();
      Set<Member> mbrSet2 = o2.getMemberSet();
      int size = mbrSet1.size() - mbrSet2.size();
      if (size != 0) {
        return size;
      }
      return super.compare(o1, o2);
    }
  }

  /**
   * Groups of the preferred workspace come before all others. Remaining pairs, including two
   * groups from the same workspace, are ordered by name. With a null preferred workspace it
   * behaves like NameComparator.
   */
  public static class PreferredWorkspaceComparator<T extends Group> extends NameComparator<T> {
    private Workspace preferredWS;

    public PreferredWorkspaceComparator(Workspace ws) {
      this(ws, null);
    }

    public PreferredWorkspaceComparator(Workspace ws, String lang) {
      super();

      // An empty lang keeps the inherited default language.
      this.lang = Util.notEmpty(lang) ? lang : language;
      preferredWS = ws;
    }

    @Override
    public int compare(T o1, T o2) {
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      if (o2 == null) {
        return 1;
      }
      Workspace ws1 = o1.getWorkspace();
      Workspace ws2 = o2.getWorkspace();
      if (ws1 != ws2 && preferredWS != null) {
        if (ws1 == preferredWS) {
          return -1;
        }
        if (ws2 == preferredWS) {
          return 1;
        }
      }

      return super.compare(o1, o2);
    }
  }

  /**
   * Global groups come first. Workspace groups follow in their Workspace's natural ordering, with
   * the name breaking ties inside a workspace and between two global groups.
   */
  public static class WorkspaceComparator<T extends Group> extends NameComparator<T> {
    @Override
    public int compare(T o1, T o2) {
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      if (o2 == null) {
        return 1;
      }
      Workspace ws1 = o1.getWorkspace();
      Workspace ws2 = o2.getWorkspace();
      if (ws1 == null && ws2 == null) {
        return super.compare(o1, o2); // Sort on Name
      } else if (ws1 == null) {
        return -1;
      } else {
        if (ws2 == null) {
          return 1;
        }
      }

      int comp = ws1.compareTo(ws2);

      if (comp != 0) {
        return comp;
      }
      return super.compare(o1, o2); // Sort on Name
    }
  }

  /**
   * Orders by last synchronization date via DateComparator.compareDate, then by storable id; null
   * groups sort first.
   */
  public static class LastLdapSyncComparator<T extends Group> implements Comparator<T> {
    @Override
    public int compare(T o1, T o2) {
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      if (o2 == null) {
        return 1;
      }
      int comp = DateComparator.compareDate(o1.getLastLdapSynchro(), o2.getLastLdapSynchro());

      if (comp != 0) {
        return comp;
      }
      return BasicStorable.IdComparator.compareStorableId(o1, o2);
    }
  }

  /**
   * A group without a right map sorts before the other group. Otherwise the group with fewer right
   * entries comes first, and ties fall back to storable id. getComparator never returns this
   * comparator.
   */
  public static class DataRightComparator<T extends Group> implements Comparator<T> {
    @Override
    public int compare(T o1, T o2) {
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      if (o2 == null) {
        return 1;
      }

      if (o1.getRightFromClassMap() == null) {
        return -1;
      } else if (o2.getRightFromClassMap() == null) {
        return 1;
      } // else compare Size

      int size1 = Util.getSize(o1.getRightFromClassMap());
      int size2 = Util.getSize(o2.getRightFromClassMap());
      if (size1 > size2) {
        return 1;
      }
      if (size1 < size2) {
        return -1;
      }

      return BasicStorable.IdComparator.compareStorableId(o1, o2);
    }
  }

  /**
   * Groups with an ACL are ordered by ACL name, ignoring case, then by CdateComparator. Groups
   * without an ACL are ordered among themselves by CdateComparator. An ACL with a null name sorts
   * before named ones.
   */
  public static class AclComparator<T extends Group> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T o1, T o2) {
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      if (o2 == null) {
        return 1;
      }

      // Groups without ACL come last
      if (o1.getAccessControlList() == null) {
        return o2.getAccessControlList() == null ? super.compare(o1, o2) : 1;
      } else if (o2.getAccessControlList() == null) {
        return -1;
      }

      String aclName1 = o1.getAccessControlList().getName();
      String aclName2 = o2.getAccessControlList().getName();
      if (aclName1 == null) {
        return aclName2 == null ? 0 : -1;
      } else if (aclName2 == null) {
        return 1;
      }

      int org = aclName1.compareToIgnoreCase(aclName2);
      if (org != 0) {
        return org;
      }
      return super.compare(o1, o2);
    }
  }

  ///////////////////////////////////////////////////////////////////////
  //
  // Validation
  //
  ///////////////////////////////////////////////////////////////////////

  @Override
  public ControllerStatus checkIntegrity() {
    // Checks run in this order and the first failure is returned: name present, name unique within
    // the workspace, workspace stored, use categories stored and unrelated, category right roots
    // unrelated, no parent cycle, ldapDN unique, and an ACL kind matching the group's scope.
    ControllerStatus cs = super.checkIntegrity();
    if (cs.hasFailed()) {
      return cs;
    }

    // No empty name
    if (Util.isEmpty(name)) {
      cs = new ControllerStatus();
      cs.setProp("msg.group-editor.empty-name");
      return cs;
    }

    // No multiple group in the same workspace and with the same name
    Iterator<Group> iter = channel.getDataSet(Group.class).iterator();

    // Workspaces are compared by reference and names exactly, case included. This group is skipped
    // by id, so re-saving it keeps its own name.
    while (iter.hasNext()) {
      Group grp = iter.next();

      if (grp.getId().equals(id)) {
        continue;
      }

      if (grp.getWorkspace() != this.getWorkspace()) {
        continue;
      }

      String grpName = grp.getName();
      if (grpName != null && name.equals(grpName)) {
        cs = new ControllerStatus();
        cs.setProp("msg.group-editor.name-used", name, grp.getId());
        return cs;
      }
    }

    if (workspace != null && !workspace.isStored()) {
      cs = new ControllerStatus();
      cs.setProp("msg.group-editor.bad-ws");
      return cs;
    }

    if (Util.notEmpty(useCategorySet)) {
      Iterator<Category> iter2 = useCategorySet.iterator();
      while (iter2.hasNext()) {
        Category cat = iter2.next();
        // Every use category must be stored; the first one that is not fails the check.
        if (!JcmsUtil.isStored(cat)) {
          cs = new ControllerStatus();
          cs.setProp("msg.group-editor.null-use-cat");
          return cs;
        }
      }

      // No use categories with ancestor/descendant relations
      Category[] cats = Category.getFirstRelatives(useCategorySet);
      // A non-null result is a pair of use categories, one an ancestor of the other, and both are
      // named in the message. Example: the use set {A, A/B} fails, naming A and A/B.
      if (cats != null) {
        cs = new ControllerStatus();
        cs.setProp("msg.group-editor.category-descendants", cats[0], cats[1]);
        return cs;
      }
    }

    // Categories with ancestor/descendant relations
    DataRight right = rightFromClassMap != null ? rightFromClassMap.get(Category.class.getName()) : null;
    // Only a CategoryRight entry has roots to check; any other right type for Category is skipped
    // here.
    CategoryRight caRight = right instanceof CategoryRight ? (CategoryRight) right : null;
    HashSet<Category> rootCatSet = caRight != null ? caRight.getRoots() : null;
    if (Util.notEmpty(rootCatSet)) {
      Category[] cats = Category.getFirstRelatives(rootCatSet);
      if (cats != null) {
        cs = new ControllerStatus();
        cs.setProp("msg.group-editor.category-descendants", cats[0], cats[1]);
        return cs;
      }
    }

    // Parent cycle detection
    if (hasParentCycle()) {
      cs = new ControllerStatus();
      cs.setProp("msg.group-editor.parent-cycle");
      return cs;
    }

    // LDAP DN reference uniqueness
    if (Util.notEmpty(this.getLdapDN())) {
      // Another group already mapped to the same ldapDN fails the check; a match on this group
      // itself is allowed.
      Group g = channel.getGroupFromDN(this.getLdapDN());
      if (g != null && !g.getId().equals(this.getId())) {
        cs = new ControllerStatus();
        cs.setProp("msg.group-editor.ldapdn-used", this.getLdapDN(), g.getId());
        return cs;
      }
    }

    // Group ACL
    if (this.getAccessControlList() != null) {
      // WS group with non WS ACL
      if (this.getWorkspace() != null && !this.getAccessControlList().isWorkspaceACL()) {
        cs = new ControllerStatus();
        cs.setProp("msg.group-editor.acl.ws", this.getAccessControlList().getName(), this.getAccessControlList().getId());
        return cs;
      }
      // Global group with WS ACL
      if (this.getWorkspace() == null && this.getAccessControlList().isWorkspaceACL()) {
        cs = new ControllerStatus();
        cs.setProp("msg.group-editor.acl.nonws", this.getAccessControlList().getName(), this.getAccessControlList().getId());
        return cs;
      }
    }

    return ControllerStatus.OK;
  }

  /**
   * Check access is done in this order:
   * <ol>
   * <li>FORBIDDEN if no member,</li>
   * <li>Check rights on each resource of a newly set ACL,</li>
   * <li>OK if member has global or workspace group admin rights,</li>
   * <li>Otherwise member must be admin (global group) or workspace admin.</li>
   * </ol>
   */
  @Override
  public ControllerStatus checkMember(int mode, Member mbr, Map context) {
    ControllerStatus cs = super.checkMember(mode, mbr, context);
    if (cs.hasFailed()) {
      return cs;
    }
    if (mbr == null) {
      return ControllerStatus.FORBIDDEN;
    }

    // ACL
    Group source = channel.getGroup(getId());
    // The ACL check runs only when the ACL differs by reference from the stored group's. Re-saving
    // a group with an unchanged ACL therefore needs no rights on its resources.
    AccessControlList sourceACL = source != null ? source.getAccessControlList() : null;
    if (accessControlList != null && accessControlList != sourceACL) {
      Map accessContext = AccessControlUtil.getContext(workspace, "data", this);
      // Each resource the new ACL explicitly authorizes must be accessible to mbr in this group's
      // workspace context. The first resource that fails is named in the message.
      for (String aclRsrcName : accessControlList.getExplicitResourceToAuthorizationMap().keySet()) {
        if (!mbr.checkAccess(aclRsrcName, accessContext)) {
          cs = new ControllerStatus();
          cs.setProp("msg.group-editor.acl.notenoughright", getAccessControlList().getName(), getAccessControlList().getId(), new LangProperty("acl.resource." + aclRsrcName), aclRsrcName);
          return cs;
        }
      }
    }

    // GLOBAL GROUP RIGHTS
    Map accessContext = AccessControlUtil.getContext(null, "data", this);
    // The global context (null workspace) is checked first, so a holder of the global right passes
    // for groups of any workspace.
    if (mbr.checkAccess("admin/users/group", accessContext)) {
      // GLOBAL ADMIN + WS
      return ControllerStatus.OK;
    }

    // WS MEMBER RIGHTS
    if (mbr.checkAccess("admin-ws/users/group", AccessControlUtil.getContext(workspace, "data", this))) {
      return ControllerStatus.OK;
    }

    // ADMIN RIGHTS
    if ((workspace == null && !mbr.isAdmin()) || (workspace != null && !workspace.isAdmin(mbr))) {
      // Fallback: a global group needs a global admin, and a workspace group needs an admin of
      // that workspace.
      return ControllerStatus.FORBIDDEN;
    }

    return ControllerStatus.OK;
  }

  @Override
  public ControllerStatus checkDelete(Member mbr, Map context) {
    // Deletion is refused, with the first failing reason, while the group is a default group, has
    // children or members, is used by a workspace role, is linked, is referenced by a type or a
    // workspace type entry, or still grants read rights on publications or categories.
    ControllerStatus cs = super.checkDelete(mbr, context);
    if (cs.hasFailed()) {
      return cs;
    }

    String lang = channel.getCurrentUserLang();

    // Check default groups
    if (this == channel.getDefaultGroup()) {
      cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("msg.group-editor.delete.default-group");
      return cs;
    }

    if (workspace != null && this == workspace.getDefaultGroup()) {
      cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("msg.group-editor.delete.default-group-ws", workspace.getTitle(lang));
      return cs;
    }

    if (Util.notEmpty(getChildrenSet())) {
      cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("msg.group-editor.delete.has-children", name, id, new Integer(getChildrenSet().size()), Util.join(getChildrenSet(), ", "));
      return cs;
    }
    if (Util.notEmpty(getMemberSet())) {
      cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("msg.group-editor.delete.group-not-empty", name, id, new Integer(getMemberSet().size()));
      return cs;
    }

    // Only a role attached to a workspace blocks deletion, and belongsToRole returns just the
    // first matching role.
    WKRole role = belongsToRole();
    if (role != null && role.getWorkspace() != null) {
      cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("msg.group-editor.delete.group-link-role", name, id, role.getName(lang), role.getWorkflowLabel(lang), role.getWorkspace().getTitle(mbr.getLanguage()));
      return cs;
    }

    int linkCount = channel.getLinkCount(this);
    if (linkCount > 0) {
      cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("msg.group-editor.delete.group-link-pub", name, id, "" + linkCount);
      return cs;
    }

    // getTypeReferrerCount also fills typeReferrer, which the message reads right after, so the
    // call must come first.
    if (getTypeReferrerCount() > 0) {
      cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("msg.group-editor.delete.used-by-type", name, Integer.valueOf(typeReferrerCount), typeReferrer);
      return cs;
    }

    Set<WSTypeEntry> workflowEntrySet = getWSTypeEntryReferrerSet();
    if (Util.notEmpty(workflowEntrySet)) {
      StringBuilder stb = new StringBuilder();
      boolean first = true;
      // Builds entries of the form "workspace (type label)", separated by ", ".
      for (WSTypeEntry workflowEntry : workflowEntrySet) {
        Workspace ws = workflowEntry.getWorkspace();
        String typeLabel = channel.getTypeLabel(workflowEntry.getType(), ws, lang);
        stb.append(first ? "" : ", ");
        stb.append(ws + " (" + typeLabel + ")");
        first = false;
      }

      cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("msg.group-editor.delete.used-by-ws", name, stb);
      return cs;
    }

    // The channel property can turn the referrer checks off, or a call can skip them with
    // isDeleteForced in its context. A null context, or a missing isDeleteForced entry, counts as
    // not forced.
    if (channel.getBooleanProperty("channel.group.check-delete.check-referrer", true)) {
      if (!(context != null ? Util.toBoolean(context.get("isDeleteForced"), false) : false)) {
        Locale loc = channel.getCurrentUserLocale();

        // Check publications authorized to this group
        MemberReferrerHelper<Publication> pubGrpStatus = new PublicationReferrerHelper(mbr, loc, indexMgr.getAuthGroupPublicationSet(this));
        // With an empty authorized set, getStatus returns OK. Otherwise it returns a new status
        // carrying one of the helper's three messages.
        if (pubGrpStatus.getStatus().hasFailed()) {
          return pubGrpStatus.getStatus();
        }

        // Check Category
        MemberReferrerHelper<Category> catStatus = new CategoryReferrerHelper(mbr, loc, indexMgr.getAuthGroupCategorySet(this));
        if (catStatus.getStatus().hasFailed()) {
          return catStatus.getStatus();
        }
      }
    }

    return ControllerStatus.OK;
  }

  /**
   * Counts publication and custom extension types whose TypeEntry lists this group, each type at
   * most once thanks to the break. typeReferrer collects their labels joined with ", ". Example:
   * two matching types give a count of 2 and "Label1, Label2". The result stays cached until
   * refreshTypeReferrerCount.
   */
  public int getTypeReferrerCount() {

    if (typeReferrerCount != -1) {
      return typeReferrerCount;
    }
    typeReferrerCount = 0;
    typeReferrer = "";

    ArrayList<Class<?>> typeCollection = new ArrayList<>();
    typeCollection.addAll(channel.getPublicationTypeList());
    typeCollection.addAll(channel.getCustomExtensionCollection());

    for (Class<?> c : typeCollection) {
      TypeEntry te = channel.getTypeEntry(c);
      if (te == null) {
        continue;
      }

      String[] groups = te.getGroups();
      if (groups != null) {
        for (int i = 0; i < groups.length; i++) {
          Group grp = channel.getGroup(groups[i]);

          if (grp != null) {

            String grpId = grp.getId();

            // Ids are compared after resolving each entry through channel.getGroup, so entries
            // naming no existing group never match.
            if (id.equals(grpId)) {
              typeReferrerCount++;

              if (typeReferrerCount > 1) {
                typeReferrer = typeReferrer + ", ";
              }
              typeReferrer = typeReferrer + channel.getTypeLabel(c, channel.getLanguage());
              break;
            }
          }
        }
      }
    }

    return typeReferrerCount;
  }

  public void refreshTypeReferrerCount() {
    typeReferrerCount = -1;
  }

  /**
   * Returns null when the channel holds no WSTypeEntry at all. Otherwise returns a possibly empty
   * set of entries whose groups include this one.
   */
  public Set<WSTypeEntry> getWSTypeEntryReferrerSet() {
    Set<WSTypeEntry> entrySet = (Set<WSTypeEntry>) channel.getDataSet(WSTypeEntry.class);
    if (Util.isEmpty(entrySet)) {
      return null;
    }

    Set<WSTypeEntry> result = new HashSet<>();
    for (WSTypeEntry entry : entrySet) {
      if (Util.isEmpty(entry.getGroups())) {
        continue;
      }

      Set<Group> grpSet = channel.getDataSet(entry.getGroups(), Group.class, true);
      if (grpSet == null) {
        continue;
      }

      if (grpSet.contains(this)) {
        result.add(entry);
      }
    }

    return result;
  }

  ///////////////////////////////////////////////////////////////////////
  //
  // Persistence
  //
  ///////////////////////////////////////////////////////////////////////
  @Override
  public void performDelete(Member mbr, Map ctx) {
    // Order: the notification is deleted first, then every category and publication drops this
    // group from its rights, and only then does the base class delete the group.
    if (notification != null) {
      notification.performDelete(mbr, ctx);
    }
    updateRights(mbr, ctx);
    super.performDelete(mbr, ctx);
  }

  void updateRights(Member m, Map context) {
    // For each category, one update instance gathers every removal, so the category is updated at
    // most once.
    for (Category currentCategory : channel.getAllDataSet(Category.class)) {
      Category newCat = null;

      // remove group from authorized groups
      Set<Group> groups = currentCategory.getAuthorizedGroupSet();
      if (Util.notEmpty(groups) && groups.contains(this)) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(MessageFormat.format("updateRights: remove {0} from authorizedGroupSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(currentCategory)));
        }
        newCat = (Category) currentCategory.getUpdateInstance();
        newCat.removeAuthorizedGroup(this);
      }

      // remove group from use groups
      groups = currentCategory.getUseGroupSet();
      if (Util.notEmpty(groups) && groups.contains(this)) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(MessageFormat.format("updateRights: remove {0} from useGroupSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(currentCategory)));
        }
        if (newCat == null) {
          newCat = (Category) currentCategory.getUpdateInstance();
        }
        // The group set is copied before removal, so the current category's set is left as is and
        // only the update instance receives the new set.
        HashSet<Group> tmp = new HashSet<>(groups);
        tmp.remove(this);
        newCat.setUseGroupSet(tmp);
      }

      // remove group from manager groups
      groups = currentCategory.getManagerGroupSet();
      if (Util.notEmpty(groups) && groups.contains(this)) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(MessageFormat.format("updateRights: remove {0} from managerGroupSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(currentCategory)));
        }
        if (newCat == null) {
          newCat = (Category) currentCategory.getUpdateInstance();
        }
        HashSet<Group> tmp = new HashSet<>(groups);
        tmp.remove(this);
        newCat.setManagerGroupSet(tmp);
      }

      // performUpdate runs only for categories that referenced this group.
      if (newCat != null) {
        newCat.performUpdate(m, context);
      }
    }

    // Publications get the same single-update treatment for their authorized and update groups.
    for (Publication currentPub : channel.getDataSet(Publication.class)) {
      Publication newPub = null;

      // remove group from authorized groups
      if (Util.notEmpty(currentPub.getAuthorizedGroupSet()) && currentPub.getAuthorizedGroupSet().contains(this)) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(MessageFormat.format("updateRights: remove {0} from authorizedGroupSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(currentPub)));
        }
        newPub = (Publication) currentPub.getUpdateInstance();
        newPub.removeAuthorizedGroup(this);
      }

      // remove group from update groups
      if (Util.notEmpty(currentPub.getUpdateGroupSet()) && currentPub.getUpdateGroupSet().contains(this)) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(MessageFormat.format("updateRights: remove {0} from updateGroupSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(currentPub)));
        }
        if (newPub == null) {
          newPub = (Publication) currentPub.getUpdateInstance();
        }
        TreeSet<Group> tmp = new TreeSet<>(currentPub.getUpdateGroupSet());
        tmp.remove(this);
        newPub.setUpdateGroupSet(tmp);
      }
      if (newPub != null) {
        newPub.performUpdate(m, context);
      }
    }
  }

  /**
   * Returns the roots of a workspace's tree, or of the global tree when ws is null, sorted by
   * name. A root is a group of that scope with no ancestor in the same scope. Example: a workspace
   * group whose only parent is global is a root of its workspace, while a global group under
   * another global group is not a global root.
   */
  public static Set<Group> getRootGroupSet(Workspace ws) {
    Set<Group> res = new TreeSet<>(new NameComparator<Group>());
    for (Group grp : Channel.getChannel().getDataSet(Group.class)) {
      // Skips groups outside the scope: workspace groups when ws is null, and groups of any other
      // workspace (global ones included) otherwise.
      if (ws == null && !grp.isGlobalGroup() || ws != null && grp.getWorkspace() != ws) {
        continue;
      }

      // It's subgroup else check parents to be sure they are not in same workspace
      if (grp.isSubGroup()) {
        boolean isRoot = true;
        for (Group parent : grp.getAncestorSet(false)) {
          if (parent.getWorkspace() == ws) {
            isRoot = false;
            break;
          }
        }
        if (!isRoot) {
          continue;
        }
      }
      res.add(grp);
    }
    return res;
  }

  /**
   * Rendering state shared by the recursive tree printers. isHighlighted is set when any printed
   * group is the selected one or lies below it, and the caller reads it after each tree.
   */
  private static class TreeGroupMemo {
    public Workspace ws;
    public Group selectedGrp;
    public String paramName;
    public JspWriter out;
    public String userLang;
    public JcmsJspContext context;
    public boolean isHighlighted;

    public TreeGroupMemo(Workspace ws, Group selectedGrp, String paramName, JspWriter out, String userLang, JcmsJspContext context) {
      this.ws = ws;
      this.out = out;
      this.userLang = userLang;
      this.selectedGrp = selectedGrp;
      this.paramName = paramName;
      this.context = context;
    }
  }

  /**
   * The selected group comes from the paramName request parameter, and each link sets that same
   * parameter. With ws, only that workspace's tree is printed. Otherwise the global tree comes
   * first, followed by one collapsible tree per workspace, and queued JavaScript opens the trees
   * that contain the selection.
   */
  public static void printTreeGroup(Workspace ws, String paramName, JspWriter out, String userLang, JcmsJspContext context) throws IOException {
    String selectedGrpId = context.getRequest().getParameter(paramName);
    Group selectedGrp = Channel.getChannel().getGroup(selectedGrpId);
    out.println("<div id='WSTreeGroup' class='WSTreeGroup'>");

    // Tree for group in his workspace
    if (ws != null) {
      out.println("<div class='tree'>");

      TreeGroupMemo memo = new TreeGroupMemo(ws, selectedGrp, paramName, out, userLang, context);
      printTreeGroup(getRootGroupSet(ws), memo);

      out.println("</div>"); // end of div.tree

      out.println("</div>"); // end of div#WSTreeGroup
      // This branch returns early, so it closes the outer div and queues the init script itself.
      context.addJavaScriptCode("TreeGroup.init();");
      return;
    }

    // Tree for group in global workspace
    Set<String> highlightedSet = new HashSet<>();

    // Ids of the form treegroup_global and treegroup_<workspace id> tie each title to its tree,
    // both for TreeGroup.toggle and for the show calls queued at the end.
    String id = "treegroup_global";
    out.println("<div class='title' id='" + id + "_title' onclick=\"TreeGroup.toggle(this, $('" + id + "')); return false;\">");
    out.println(JcmsUtil.glp(userLang, "ui.adm.grp-list.lbl.grpglobal"));
    out.println("</div>");
    out.println("<div class='tree' id='" + id + "' >");

    TreeGroupMemo memo = new TreeGroupMemo(null, selectedGrp, paramName, out, userLang, context);
    printTreeGroup(getRootGroupSet(null), memo);
    if (memo.isHighlighted) {
      // Remember global tree to highlight
      highlightedSet.add(id);
    }
    out.println("</div>"); // end of div global

    // Display tree per workspace
    TreeSet<Workspace> wsSet = new TreeSet<>(Workspace.getOrderComparator(userLang));
    // Workspaces are sorted with Workspace.getOrderComparator for userLang before their trees are
    // printed.
    wsSet.addAll(Workspace.getAllWorkspaceSet());
    for (Workspace current : wsSet) {
      id = "treegroup_" + current.getId();
      out.println("<div class='title' id='" + id + "_title' onclick=\"TreeGroup.toggle(this, $('" + id + "')); return false;\">");
      out.println(HttpUtil.encodeForHTMLAttribute(Util.truncate(current.getTitle(userLang), 30, "..."), true));
      out.println("</div>");
      // Workspace trees start hidden; only those recorded in highlightedSet are shown by the
      // script queued at the end.
      out.println("<div class='tree' id='" + id + "' style='display: none;'>");

      // A new memo per workspace resets isHighlighted, so each tree reports only its own
      // selection.
      memo = new TreeGroupMemo(current, selectedGrp, paramName, out, userLang, context);
      printTreeGroup(getRootGroupSet(current), memo);

      if (memo.isHighlighted) {
        // Remember workspace to highlight
        highlightedSet.add(id);
      }
      out.println("</div>"); // end of div workspace
    }

    out.println("</div>"); // end of div#WSTreeGroup

    if (highlightedSet.isEmpty()) {
      // If no tree is to highlight -> Open Global Workspace by default.
      highlightedSet.add("treegroup_global");
    }
    context.addJavaScriptCode("TreeGroup.init();");
    for (String treeId : highlightedSet) {
      context.addJavaScriptCode("$('" + treeId + "').show();");
      context.addJavaScriptCode("$('" + treeId + "_title').addClassName('open');");
    }
  }

  private static void printTreeGroup(Set<Group> grpSet, TreeGroupMemo memo) throws IOException {
    memo.out.println("<ul class='TreeGroup'>");
    for (Group grp : grpSet) {
      printTreeGroup(grp, memo);
    }
    memo.out.println("</ul>");
  }

  /**
   * Prints one li for the group, then its children recursively, sorted by name. isDescendant is
   * true when the selected group is an ancestor of this one, so the "descendant" class marks
   * groups below the selection. "external" marks groups outside the tree's workspace, and
   * "transversal" marks groups with several parents.
   */
  private static void printTreeGroup(Group currentGrp, TreeGroupMemo memo) throws IOException {
    // Detect if group have transverse relation or can be in external group
    boolean isTransverse = currentGrp.hasMultipleParent();
    boolean isSelected = memo.selectedGrp == currentGrp;
    boolean isDescendant = !isSelected && memo.selectedGrp != null && currentGrp.isAncestor(memo.selectedGrp);
    boolean isExternal = currentGrp.getWorkspace() != memo.ws;
    if (isSelected || isDescendant) {
      memo.isHighlighted = true;
    }

    memo.out.println("<li>");
    memo.out.println(currentGrp.getIcon(memo.userLang, true));
    // The link reuses the current request and sets paramName to this group's id.
    memo.out.print(" <a href='" + ServletUtil.getUrlWithUpdatedParam(memo.context.getRequest(), memo.paramName, currentGrp.getId()) + "'>");

    // Add class to group for external,selected or transverse.
    StringBuffer sbClass = new StringBuffer(1024);
    if (isTransverse) {
      sbClass.append("transversal ");
    }
    if (isExternal) {
      sbClass.append("external ");
    }
    if (isSelected) {
      sbClass.append("highlight ");
    }
    if (isDescendant) {
      sbClass.append("descendant ");
    }
    if (sbClass.length() > 0) {
      memo.out.print("<span class='" + sbClass + "'>");
    }
    memo.out.print(HttpUtil.encodeForHTMLAttribute(Util.truncate(currentGrp.getName(memo.userLang), 30, "..."), true));
    if (sbClass.length() > 0) {
      memo.out.print("</span>");
    }
    memo.out.println("</a>");

    // Printed all child
    TreeSet<Group> childSet = new TreeSet<>(Group.getNameComparator());
    childSet.addAll(currentGrp.getChildrenSet());
    // A child's ul is hidden unless this group is the selected one, lies below it, or has the
    // selected group among its descendants. The tree is thus expanded only along the path to the
    // selection and beneath it. Each child gets its own ul.
    for (Group child : childSet) {
      // hide child
      String display = (!isSelected && !isDescendant && //
          (memo.selectedGrp == null || //
              !(currentGrp.getDescendantSet()).contains(memo.selectedGrp)) ? //
              " style='display: none'" : "");
      memo.out.println("<ul" + display + ">");
      printTreeGroup(child, memo);
      memo.out.println("</ul>");
    }
    memo.out.println("</li>");
  }

  /**
   * Rendering state for the option printers. level is the current depth: it is raised before a
   * group's children are printed and lowered afterwards.
   */
  private static class OptionGroupMemo {
    public Workspace ws;
    public Group selectedGrp;
    public Set<Group> selectedSet;
    public JspWriter out;
    public String userLang;
    public Member mbr;
    public int level;

    public OptionGroupMemo(Workspace ws, Set<Group> selectedSet, JspWriter out, String userLang, Member mbr) {
      this.ws = ws;
      this.out = out;
      this.userLang = userLang;
      this.mbr = mbr;
      // A null selection becomes an empty set, so contains needs no null check.
      if (selectedSet != null) {
        this.selectedSet = selectedSet;
      } else {
        this.selectedSet = Util.emptyTreeSet();
      }
      level = 0;
    }
  }

  /**
   * Status of the referrers of this group.
   */
  interface ReferrerStatus<D extends Data> {
    ControllerStatus getStatus();
  }

  public static void printOptionGroup(Group selectedGrp, JspWriter out, String userLang, Member mbr) throws IOException {
    Group.printOptionGroup((Workspace) null, selectedGrp, out, userLang, mbr);
  }

  public static void printOptionGroup(Set<Group> selectedGrp, JspWriter out, String userLang, Member mbr) throws IOException {
    Group.printOptionGroup((Workspace) null, selectedGrp, out, userLang, mbr);
  }

  /**
   * A single selected group becomes a one-element set, or an empty set when null, before
   * delegating.
   */
  public static void printOptionGroup(Workspace ws, Group selectedGrp, JspWriter out, String userLang, Member mbr) throws IOException {
    Set<Group> selectedSet = new HashSet<>();
    if (selectedGrp != null) {
      selectedSet.add(selectedGrp);
    }
    Group.printOptionGroup(ws, selectedSet, out, userLang, mbr);
  }

  /**
   * With ws, prints that workspace's groups and then the global groups. Without ws, prints the
   * global groups and then every workspace the member administers or belongs to, each in its own
   * optgroup.
   */
  public static void printOptionGroup(Workspace ws, Set<Group> selectedSet, JspWriter out, String userLang, Member mbr) throws IOException {
    if (ws != null) {
      out.print("<optgroup label=\"");
      out.print(HttpUtil.encodeForHTMLAttribute(ws.getTitle(userLang), true));
      out.println("\">");
      printOptionGroup(getRootGroupSet(ws), new OptionGroupMemo(ws, selectedSet, out, userLang, mbr));
      out.println("</optgroup>");
    }

    out.print("<optgroup label=\"");
    out.print(HttpUtil.encodeForHTMLAttribute(JcmsUtil.glp(userLang, "ui.adm.grp-list.lbl.grpglobal")));
    out.println("\">");
    printOptionGroup(getRootGroupSet(null), new OptionGroupMemo(null, selectedSet, out, userLang, mbr));
    out.println("</optgroup>");

    if (ws != null) {
      return;
    }

    TreeSet<Workspace> wsSet = new TreeSet<>(Workspace.getOrderComparator(userLang));
    wsSet.addAll(Workspace.getAllWorkspaceSet());
    for (Workspace current : wsSet) {
      // Only workspace administrator or member
      if (!current.isAdmin(mbr) && !current.isMember(mbr)) {
        continue;
      }
      out.print("<optgroup label=\"");
      out.print(HttpUtil.encodeForHTMLAttribute(current.getTitle(userLang)));
      out.println("\">");

      printOptionGroup(getRootGroupSet(current), new OptionGroupMemo(current, selectedSet, out, userLang, mbr));
      out.println("</optgroup>");
    }
  }

  private static void printOptionGroup(Set<Group> grpSet, OptionGroupMemo memo) throws IOException {
    for (Group grp : grpSet) {
      printOptionGroup(grp, memo);
    }
  }

  /**
   * An unreadable group is skipped together with its whole subtree, since the return comes before
   * the children loop. Example: at level 2 the label gets eight &nbsp; entities and "- " in front;
   * top-level groups get no prefix.
   */
  private static void printOptionGroup(Group currentGrp, OptionGroupMemo memo) throws IOException {
    // Permission check.
    if (!currentGrp.canBeReadBy(memo.mbr)) {
      return;
    }
    boolean isSelected = memo.selectedSet.contains(currentGrp);

    memo.out.print("<option value=\"");
    memo.out.print(currentGrp.getId());
    memo.out.print("\" ");
    memo.out.print(isSelected ? "selected" : "");
    memo.out.print(">");

    for (int i = 0; i < memo.level; i++) {
      memo.out.print("&nbsp;&nbsp;&nbsp;&nbsp;");
    }

    if (memo.level > 0) {
      memo.out.print("- ");
    }
    memo.out.print(HttpUtil.encodeForHTMLAttribute(currentGrp.getName(memo.userLang), true));
    memo.out.println("</option>");

    // Children are printed in getChildrenSet order, whereas the tree view sorts them by name.
    memo.level++;
    // Printed all child
    for (Group child : currentGrp.getChildrenSet()) {
      printOptionGroup(child, memo);
    }
    memo.level--;
  }

  /**
   * A group counts as an ldap group only with both a last synchronization date and a non-empty
   * ldapDN.
   */
  public boolean isLdapGroup() {
    return lastLdapSynchro != null && Util.notEmpty(getLdapDN());
  }

  public Date getLastLdapSynchro() {
    return lastLdapSynchro;
  }

  public void setLastLdapSynchro(Date lastLdapSynchro) {
    this.lastLdapSynchro = lastLdapSynchro;
  }

  public String getLdapDN() {
    return ldapDN;
  }

  public void setLdapDN(String ldapDN) {
    this.ldapDN = ldapDN;
  }

  public boolean getLdapSync() {
    return ldapSync;
  }

  public void setLdapSync(boolean ldapSync) {
    this.ldapSync = ldapSync;
  }

  public AccessControlList getAccessControlList() {
    return accessControlList;
  }

  public void setAccessControlList(AccessControlList accessControlList) {
    this.accessControlList = accessControlList;
  }

  public Member getDeclaredManager() {
    return getDeclaredManager(true);
  }

  /**
   * Lookup order: first the in-memory manager. Next, when backward compatibility is on and no
   * database id is set, a member named in the extra data, cached through setDeclaredManager. Last,
   * when fromDBOk is true, the member for declaredManagerDBID.
   */
  public Member getDeclaredManager(boolean fromDBOk) {
    if (this.declaredManager != null) {
      return this.declaredManager;
    }

    // Backward compatibility
    if (channel.supportFlowChartBackwardCompatibility() && Util.isEmpty(this.declaredManagerDBID)) {
      Member mbr = channel.getMember(getExtraData("extra.Group.flowchart.manager1"));
      if (mbr != null) {
        // If the found member is database data, setDeclaredManager keeps only its id. A later call
        // with fromDBOk false then returns null.
        setDeclaredManager(mbr);
        return mbr;
      }
    }

    if (fromDBOk && Util.notEmpty(this.declaredManagerDBID)) {
      return channel.getMember(declaredManagerDBID);
    }
    return null;
  }

  public void setDeclaredManager(Member declaredManager) {
    // A database-backed member is kept by id only and the reference is cleared. Any other member
    // is kept by reference and the id is cleared.
    if (declaredManager instanceof DBData) {
      setDeclaredManagerDBID(declaredManager.getId());
      this.declaredManager = null;
    } else {
      this.declaredManager = declaredManager;
      this.declaredManagerDBID = null;
    }
  }

  public String getDeclaredManagerDBID() {
    return declaredManagerDBID;
  }

  public void setDeclaredManagerDBID(String val) {
    declaredManagerDBID = val;
    // A non-empty id replaces any in-memory manager; an empty one leaves the in-memory manager in
    // place.
    if (Util.notEmpty(declaredManagerDBID)) {
      declaredManager = null;
    }
  }

  public boolean isManagedBy(Member mbr) {
    if (mbr == null) {
      return false;
    }
    // Compares ids with the computed manager, which can be inherited from an ancestor rather than
    // declared here.
    return JcmsUtil.isSameId(mbr, getManager());
  }

  /**
   * Manager resolution needs an organization root group; without one, every group has no manager.
   */
  public Member getManager() {
    Group organizationRootGroup = channel.getOrganizationRootGroup();
    if (organizationRootGroup == null) {
      return null;
    }

    // Use index if available
    Optional<String> indexValue = GroupIndexManager.getInstance().getManager(this);
    // The index answer has three states: null means not indexed yet, an empty Optional means
    // indexed as having no manager, and a present value is the manager's member id.
    if (indexValue != null) {
      if (!indexValue.isPresent()) {
        return null; // indexed as having no manager
      }
      return channel.getMember(indexValue.get());
    }

    // Not indexed yet: compute the manager and index it
    Member managerComputed = getManagerShallowVisitor(Util.getArrayList(new Group[] { this }), 0, organizationRootGroup);
    // The computed result, including the absence of a manager, is written back so later calls read
    // the index.
    if (managerComputed != null) {
      // Update index
      GroupIndexManager.getInstance().setManager(this, managerComputed.getId());
    } else {
      // Update index
      GroupIndexManager.getInstance().setNoManager(this);
    }
    return managerComputed;
  }

  /**
   * Breadth-first search over a list that grows while it is read. Each call tests one group's
   * declared manager, then appends its parents that are the top group or lie below it, skipping
   * duplicates. Example: G without a manager, with parents P1 and P2, gives the list [G, P1, P2].
   * P1's manager is returned if set, otherwise P2's, before any grandparent is tested.
   */
  private Member getManagerShallowVisitor(List<Group> parentToCheckList, int parentIndex, Group topGrp) {
    // Returns null once every queued group has been tested.
    if (parentToCheckList.isEmpty() || parentToCheckList.size() <= parentIndex) {
      return null; // end of recursion without value
    }
    Group currentGrp = parentToCheckList.get(parentIndex);

    // Test the current group
    Member currentMgr = currentGrp.getDeclaredManager();
    if (currentMgr != null) {
      return currentMgr; // end of recursion with a value
    }

    // Add parent not already into the list
    HashSet<Group> parentSet = currentGrp.getParentSet();
    if (parentSet != null) {
      for (Group parent : parentSet) {
        // Parents outside the organization tree rooted at topGrp are never queued.
        if ((parent == topGrp || parent.isAncestor(topGrp)) && !parentToCheckList.contains(parent)) {
          parentToCheckList.add(parent);
        }
      }
    }

    // Recursive call with next list iteration
    return getManagerShallowVisitor(parentToCheckList, parentIndex + 1, topGrp);
  }

  @Deprecated
  public Member getAssistant() {
    return getAssistant(true);
  }

  @Deprecated
  public Member getAssistant(boolean fromDBOk) {
    // Returns the first element of getAssistantSet, in that set's iteration order.
    return (Member) Util.getFirst(getAssistantSet(fromDBOk));
  }

  @Deprecated
  public void setAssistant(Member assistant) {
    // Both single-assistant fields are cleared and the assistant is stored as a one-element set.
    this.assistant = null;
    this.assistantDBID = null;

    setAssistantSet(Util.getTreeSet(new Member[] { assistant }));
  }

  @Deprecated
  public String getAssistantDBID() {
    return this.assistantDBID;
  }

  @Deprecated
  public void setAssistantDBID(String val) {
    // The id becomes a one-element assistantSetDBID, replacing any ids held before.
    this.assistant = null;
    this.assistantDBID = null;

    setAssistantSetDBID(Util.getHashSet(new String[] { val }));
  }

  public Set<Member> getAssistantSet() {
    return getAssistantSet(true);
  }

  public Set<Member> getAssistantSet(boolean fromDBOk) {
    // Starts from the in-memory set; when fromDBOk is false, stored ids are not looked up.
    Set<Member> memberSet = this.assistantSet;

    // Lazy loading db member
    if (fromDBOk && !Util.isEmpty(assistantSetDBID)) {
      // The database members are merged into a clone, so the assistantSet field itself is left
      // unchanged.
      memberSet = mergeHybridLink(Member.class, this.assistantSet != null ? (TreeSet<Member>) this.assistantSet.clone() : new TreeSet<Member>(), assistantSetDBID);
    }

    // Backward compatibility
    if (Util.isEmpty(memberSet) && channel.supportFlowChartBackwardCompatibility()) {
      String flowChartAssistantExtraData = getExtraData("extra.Group.flowchart.manager2");
      // Used only when the result is still empty. A value that looks like a database id is looked
      // up only when fromDBOk is true; other values are always looked up.
      if (Util.notEmpty(flowChartAssistantExtraData) && (!HibernateUtil.isDBDataJcmsId(flowChartAssistantExtraData) || fromDBOk)) {
        Member assistant = channel.getMember(flowChartAssistantExtraData);
        if (assistant != null) {
          if(LOGGER.isDebugEnabled()) {        
            LOGGER.debug(MessageFormat.format("getAssistantSet({0}): returns flowchart assistant extraData(={1}): {2}", JcmsUtil.dataToString(this), flowChartAssistantExtraData, JcmsUtil.dataToString(assistant)));
          }
          memberSet = Util.getHashSet(new Member[] { assistant });
        }
      }
    }

    return memberSet;
  }

  public void setAssistantSet(TreeSet<Member> assistantSet) {
    this.assistantSet = assistantSet;
  }

  @Override
  protected void splitHybridCollections(Data src) {
    super.splitHybridCollections(src);

    // Hybrid collection with source selection
    Group oldGroup = (Group) src;
    // assistantSetDBID is recomputed from assistantSet only when there is no source or the set
    // instance differs from the source's; an unchanged instance keeps the ids already stored.
    if (oldGroup == null || oldGroup.assistantSet != this.assistantSet) {
      this.assistantSetDBID = computeDBIDSet(assistantSet);
    }
  }

  @Override
  protected void cleanHybridCollections() {
    super.cleanHybridCollections();

    // Hybrid collection
    cleanHybridCollection(assistantSet);
  }

  public HashSet<String> getAssistantSetDBID() {
    return assistantSetDBID;
  }

  public void setAssistantSetDBID(HashSet<String> assistantSetDBID) {
    this.assistantSetDBID = assistantSetDBID;
  }

  public boolean isAssistedBy(Member mbr) {
    if (mbr == null) {
      return false;
    }

    // Only the first assistant from getAssistant is compared, by reference; other members of the
    // assistant set are not considered.
    return mbr == getAssistant();
  }

  public PortalInterface getTeamPortal() {
    return teamPortal;
  }

  public void setTeamPortal(PortalInterface teamPortal) {
    this.teamPortal = teamPortal;
  }

  /**
   * Allows to filter group's referrers by their read accessibility with a given member.
   */
  private abstract class ReferrerHelper<D extends Data> implements ReferrerStatus<D> {
    /**
     * Subclasses fill both sets: the referrers the member can read, and the rest.
     */
    protected Set<D> readableReferrerSet;
    protected Set<D> nonReadableReferrerSet;

    /**
     * True only when at least one referrer is readable and none is unreadable; two empty sets give
     * false.
     */
    boolean allReadable() {
      return Util.notEmpty(readableReferrerSet) && Util.isEmpty(nonReadableReferrerSet);
    }

    boolean anyReadableReferrer() {
      return Util.notEmpty(readableReferrerSet);
    }

    boolean anyNonReadableReferrer() {
      return Util.notEmpty(nonReadableReferrerSet);
    }

    /**
     * Return referrers readable by the given member.
     */
    public Set<D> getReadableReferrerSet() {
      // A null set reads as the shared empty set.
      if (readableReferrerSet != null) {
        return readableReferrerSet;
      }
      return Util.EMPTY_TREESET;
    }

    /**
     * Return referrers that cannot be read by the given member.
     */
    public Set<D> getNonReadableReferrerSet() {
      if (nonReadableReferrerSet != null) {
        return nonReadableReferrerSet;
      }
      return Util.EMPTY_TREESET;
    }

    /**
     * Return an HTML list of all the given {@code Data} existing in the readable referrer set.
     */
    protected String getReadableReferrerSetHtml(Locale userLocale) {
      // Expects readableReferrerSet to be non-null; getStatus calls it only after allReadable or
      // anyReadableReferrer has confirmed that.
      StringBuilder list = new StringBuilder();

      list.append("<ol>");
      readableReferrerSet.stream().forEach(data -> {
        list.append("<li>");
        list.append(data.getDataIconHtml(userLocale.getLanguage()));
        list.append(" ");
        list.append(data.getDisplayLink(userLocale));
        list.append("</li>");
      });
      list.append("</ol>");

      return list.toString();
    }
  }

  /**
   * Helper class that stores the referrers visible to the given member and those that cannot be read by him.
   * 
   * <p>
   * Based on {@link ReferrerHelper} for referrer and read access.
   */
  abstract class MemberReferrerHelper<D extends Data> extends ReferrerHelper<D> {
    Member member;
    Set<D> readRightDataSet;
    Locale userLocale;
    ControllerStatus status;

    /**
     * Splits readRightDataSet once, at construction, using canBeReadBy(member). With a null or
     * empty set, both parts stay null.
     */
    MemberReferrerHelper(Member member, Locale userLocale, Set<D> readRightDataSet) {
      this.member = member;
      this.userLocale = userLocale;
      this.readRightDataSet = readRightDataSet;
      if (Util.notEmpty(readRightDataSet)) {
        this.readableReferrerSet = readRightDataSet.stream().filter(data -> data.canBeReadBy(member)).collect(Collectors.toSet());
        // The unreadable part is the full set minus the readable part.
        this.nonReadableReferrerSet = Util.subSet(readRightDataSet, this.readableReferrerSet);
      }
    }

    /**
     * Returns OK when nothing is in the set. Otherwise it builds a fresh internal status carrying
     * one of three messages. Example: 3 publications of which 1 is readable give the mixed
     * message, with {1} = 1, {2} = 2 and an HTML list of the readable one.
     */
    @Override
    public ControllerStatus getStatus() {
      if (Util.isEmpty(readRightDataSet)) {
        return ControllerStatus.OK;
      }

      // re-init status to keep a consistent ControllerStatus state
      status = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      Set<D> readableReferrerList = getReadableReferrerSet();
      Set<D> nonReadableReferrerList = getNonReadableReferrerSet();
      StringBuilder readableRefs = new StringBuilder();

      if (allReadable()) {
        readableRefs.append(getReadableReferrerSetHtml(userLocale));
        status.setProp(getAllReadableStatusProp(), // 
            name, // {0}
            Util.getSize(readableReferrerList), // {1}
            readableRefs); // {2}
        // This member can read references, but there are non-readable references
      } else if (anyReadableReferrer() && anyNonReadableReferrer()) {
        readableRefs.append(getReadableReferrerSetHtml(userLocale));
        status.setProp(getMixedReadableStatusProp(), // 
            name, // {0}
            Util.getSize(readableReferrerList), // {1}
            Util.getSize(nonReadableReferrerList), // {2}
            readableRefs); // {3}
        // This member can't read any references and there are non-readable references
      } else if (anyNonReadableReferrer()) {
        status.setProp(getAllNonReadableStatusProp(), // 
            name, // {0}
            Util.getSize(nonReadableReferrerList)); // {1}
      }

      return status;
    }

    /**
     * Each subclass supplies the message keys for its own kind of data.
     */
    abstract String getAllReadableStatusProp();

    abstract String getMixedReadableStatusProp();

    abstract String getAllNonReadableStatusProp();
  }

  private class PublicationReferrerHelper extends MemberReferrerHelper<Publication> {
    PublicationReferrerHelper(Member member, Locale userLocale, Set<Publication> readRightDataSet) {
      super(member, userLocale, readRightDataSet);
    }

    @Override
    String getAllReadableStatusProp() {
      return "msg.group-editor.delete.read-rights-pub";
    }

    @Override
    String getMixedReadableStatusProp() {
      return "msg.group-editor.delete.read-rights-pub2";
    }

    @Override
    String getAllNonReadableStatusProp() {
      return "msg.group-editor.delete.read-rights-pub3";
    }
  }

  private class CategoryReferrerHelper extends MemberReferrerHelper<Category> {
    CategoryReferrerHelper(Member member, Locale userLocale, Set<Category> readRightDataSet) {
      super(member, userLocale, readRightDataSet);
    }

    @Override
    String getAllReadableStatusProp() {
      return "msg.group-editor.delete.read-rights-cat";
    }

    @Override
    String getMixedReadableStatusProp() {
      return "msg.group-editor.delete.read-rights-cat2";
    }

    @Override
    String getAllNonReadableStatusProp() {
      return "msg.group-editor.delete.read-rights-cat3";
    }
  }
}
