package com.daldator.jcms;
import com.daldator.jcms.dataicon.DataIconPolicyManager;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.member.MemberPolicyManager;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.log4j.Logger;

/**
 * This class represents the default class for managing members in JCMS.
 */
public class Member extends Data implements EditableData {

  private static final Logger     logger                      = Logger.getLogger(Member.class);

  private static final MemberIndexManager indexMgr            = MemberIndexManager.getInstance();

  protected boolean isAdmin = false;

  protected transient Group[]     groups;

  protected transient boolean     canPublishContent         = false;
  protected transient boolean     canUpdateDeleteContent                = false;

  protected transient boolean     canEditCategories           = false;

  /**
   * Starts true so that the first canPublishContent or canUpdateDeleteContent call triggers a
   * refresh.
   */
  protected transient boolean     canManageContentStaled      = true;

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

}
