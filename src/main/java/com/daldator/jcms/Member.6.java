package com.daldator.jcms;

import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.ldap.LdapManager;
import com.daldator.jcms.media.MediaQueryFilter;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.LangProperty;
import com.daldator.util.Util;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.log4j.Logger;

/**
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

  private static final Logger logger = Logger.getLogger(Member.class);

  /*
   * Names and Logins
   */

  protected String name;

  protected String email = "";

  // MUST BE protected : only use isAdmin method
  protected boolean isAdmin = false;

  // ==========================================================================
  //                               Categories
  // ==========================================================================
  protected TreeSet<Category> useCategorySet, readCategorySet;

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
  public ControllerStatus checkWrite(int operation, Member logged, boolean migrating, Map ctxt) {
    Member previous = null;
    // Previous data provided by the context
    previous = ctxt != null ? (Member) ctxt.get("Data.previous") : null;
    // Fallback when no previous data is provided
    if (previous == null && operation == 1) {
      previous = isDBData() ? (Member) HibernateUtil.getCurrentData(id) : channel.getMember(id);
    }
    if (operation == 1) {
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
    ControllerStatus status = super.checkWrite(operation, logged, migrating, ctxt);
    if (status.hasFailed()) {
      return status;
    }

    // Login unicity
    if (operation != 2) {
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
    if (operation != 1) {
      return status;
    }

    // Default administrator cannot be disabled
    if (isDisabled() && id.equals(channel.getDefaultAdmin().getId())) {
      ControllerStatus cs = new ControllerStatus(3);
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
      ControllerStatus cs = new ControllerStatus(3);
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
          ControllerStatus cs = new ControllerStatus(2);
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
      ControllerStatus cs = new ControllerStatus(3);
      cs.setProp("msg.member-editor.delete.default-admin");
      return cs;
    }

    // Warn if it administrates one or several workspace(s)
    Set<Workspace> workSet = getAdministratedWorkspaceSet();
    if (Util.notEmpty(workSet)) {
      ControllerStatus cs = new ControllerStatus(2);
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
        ControllerStatus cs = new ControllerStatus(2);
        cs.setProp("msg.member-editor.delete.pub-not-empty", name, id, pubCount);
        return cs;
      }
    }
    
    // Warn if is involved in WKrole
    if (!isDeleteForced) {
      WKRole wkRole = belongsToRole(false);
      if (wkRole != null) {
        ControllerStatus cs = new ControllerStatus(2);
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
        ControllerStatus cs = new ControllerStatus(2);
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
        ControllerStatus cs = new ControllerStatus(3);
        cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.login"));
        return cs;
      } else if (isSameMemberEdit && isExternalFieldBlocked) {
        ControllerStatus cs = new ControllerStatus(3);
        cs.setProp("ui.adm.mbr-edit.msg.field-op.external-field", new LangProperty("ui.adm.mbr-edit.lbl.login"));
        return cs;
      } else if (isSameMemberEdit && isMemberDelegation) {
        ControllerStatus cs = new ControllerStatus(3);
        cs.setProp("ui.adm.mbr-edit.msg.field-op.delegated-login");
        return cs;
      }

      // Changing someone else's login without member rights is always refused; a member's own
      // login may change unless member.rights.allow-login-change is false.
      if (isSameMemberEdit) {
        // Members may modify their own login unless forbidden by configuration
        if (!channel.getBooleanProperty("member.rights.allow-login-change", true)) {
          ControllerStatus cs = new ControllerStatus(3);
          cs.setProp("ui.adm.mbr-edit.msg.field-op.login");
          return cs;
        }
      } else {
        ControllerStatus cs = new ControllerStatus(3);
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
       ControllerStatus cs = new ControllerStatus(3);
       cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.pwd"));
       return cs;
      } else if (isSameMemberEdit && isExternalAuth) {
       ControllerStatus cs = new ControllerStatus(3);
       cs.setProp("ui.adm.mbr-edit.msg.field-op.external-field",new LangProperty("ui.adm.mbr-edit.lbl.pwd"));
       return cs;
      } else if (isSameMemberEdit && isMemberDelegation) {
        ControllerStatus cs = new ControllerStatus(3);
        cs.setProp("ui.adm.mbr-edit.msg.field-op.delegated-password");
        return cs;
      }

      if (isSameMemberEdit) {
        // nothing to do
      } else {
        ControllerStatus cs = new ControllerStatus(3);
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
      ControllerStatus cs = new ControllerStatus(3);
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
      ControllerStatus cs = new ControllerStatus(3);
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
      ControllerStatus cs = new ControllerStatus(3);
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
      ControllerStatus cs = new ControllerStatus(3);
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
        ControllerStatus cs = new ControllerStatus(3);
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
        ControllerStatus cs = new ControllerStatus(3);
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
        ControllerStatus cs = new ControllerStatus(3);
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
      ControllerStatus cs = new ControllerStatus(3);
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
      ControllerStatus cs = new ControllerStatus(3);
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
      ControllerStatus cs = new ControllerStatus(3);
      cs.setProp("ui.adm.mbr-edit.msg.field-op.mail");
      return cs;
    }

    return ControllerStatus.OK;
  }

}
