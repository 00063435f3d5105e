/*
 * Validates and applies member actions sent by a form: creation, update, profile update, disable,
 * delete, conversion of a DB member, LDAP detachment, self-signup and signup confirmation, each
 * picked by an op flag. Request setters fill the handler fields. The getAvailable* getters return
 * the edited member's stored value when the request lacked the field, and otherwise the submitted
 * value. processAction runs the inherited checks, then the access check, then tries each
 * validate/perform pair in a fixed order and runs the first one that validates. Validation builds
 * workingMember (a new Member or DBMember, or an update instance of member) and fills it through
 * setFields; the perform step stores it and redirects.
 */
package com.daldator.jcms.handler;

import com.google.common.base.Enums;
import com.daldator.io.IOUtil;
import com.daldator.io.ImageFormat;
import com.daldator.io.ImageUtil;
import com.daldator.jcms.Category;
import com.daldator.jcms.CategoryRight;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataRight;
import com.daldator.jcms.Form;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Notification;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertChannel;
import com.daldator.jcms.alert.AlertManager;
import com.daldator.jcms.alert.AlertRule;
import com.daldator.jcms.alert.MemberAlertSettingsHandler;
import com.daldator.jcms.authentication.handlers.CookieAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.DelegationAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.HttpDigestAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.SessionAuthenticationHandler;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * <code>JcmsFormHandler</code> which handles Member creation and edition.
 */
public class EditMemberHandler extends EditDataHandler {

  public static final String REVISION = "$Revision: 136013 $";

  private static final Logger logger = Logger.getLogger(EditMemberHandler.class);

  /**
   * Marker value inside the alertChannels parameter array that opens a new alert rule.
   * setAlertChannels counts these marks to give each following channel name the index of its rule.
   */
  public static final String NEWALERTRULE_MARK = "newalertrule";

  /**
   * Parameter name that validateSignup strips from the redisplay URL, together with password, so
   * following that redirect neither sets the signup op again nor carries the password.
   */
  public static final String OP_SIGNUP_PARAM = "opSignup";

  /**
   * Op flags raised by the setOpXxx setters. processAction reads them, along with the inherited
   * op, opCreate, opUpdate and opDelete, to choose the action.
   */
  protected boolean opSignup;
  protected boolean opUpdateProfile;
  protected boolean opDisable;
  protected boolean opAddItem;
  protected boolean opConfirmSignup;
  protected boolean opConvertToMember;
  protected boolean opDetachFromLDAP;

  /**
   * Authentication choice of the form. ALL stores a crypted password from password1. EXTERNAL
   * stores the placeholder "*" unless the member already uses external authentication. DISABLED
   * disables the member. setAuthType and validateCommonCreateSignup map unknown names to ALL.
   */
  public enum AuthType {
    ALL, EXTERNAL, DISABLED
  }

  // Available fields
  protected int usage = 0;
  /**
   * The text setters store these values trimmed and HTML-escaped. The getters prefer them over the
   * member's values only when the request carried the field, or when no member is being edited.
   */
  protected String login = "";
  protected AuthType authType = AuthType.ALL;
  /**
   * password0 is the current password, required when members change their own password; password1
   * is the new password and password2 its confirmation. These are stored as sent, without trimming
   * or escaping.
   */
  protected String password0 = "", password1 = "", password2 = "";
  protected String name = "", firstName = "", salutation = "";
  protected String organization = "", department = "", jobTitle = "";
  protected String email = "", phone = "", mobile = "";

  /**
   * Unlike the fields above, these start as null, so a creation form that omits them passes null
   * to setFields.
   */
  protected String street, postalCode, poBox, region, locality;
  /**
   * photo holds the relative path that validatePhoto builds after a valid upload. setFields
   * applies it only when removePhoto is false.
   */
  protected String address = "", photo = null, info = "";
  protected String[] groupRight;
  /**
   * Key from the confirmation link. validateConfirmSignup checks it against the member id, login
   * and creation time.
   */
  protected String signupKey;
  protected String language, country;
  protected ZoneId zoneId;
  /**
   * The charter flags are raised just by the presence of their parameters. showCharter is raised
   * by validateConfirmSignup when the charter must be accepted before confirmation can go on.
   */
  protected boolean isCharterAccepted, isCharterRefused, showCharter;
  /**
   * When true, setFields leaves the admin flag, groups, author, rights, categories, WebDAV access
   * and LDAP sync unchanged.
   */
  protected boolean profileEditor = false;

  protected boolean removePhoto = false;
  /**
   * Raised by setFields when an uploaded photo path is applied. performUpdate then removes the
   * member's existing photos.
   */
  protected boolean newPhoto = false;
  /**
   * Used only when the request carried ldapSync or no member is edited. Otherwise the member's own
   * setting is kept.
   */
  protected boolean ldapSync = true;
  // Member being edited
  protected Member member, workingMember;
  /**
   * Notification created or updated through notificationFormHandler during signup, creation and
   * update.
   */
  protected Notification notification;
  /**
   * Groups resolved by setGids, with duplicates removed and unknown ids dropped. Stays null until
   * gids are sent, and getGroups then falls back to the member or the default group.
   */
  protected Group[] groups;

  /**
   * Stays true for creation, so setFields always stores password1. validateCommonUpdate resets it
   * to whether password1 was filled in.
   */
  protected boolean passwordHasChanged = true; /*
                                                * default value when processing creation forms
                                                */

  // Available as current view parameters
  protected boolean isEmailVisible = channel.getBooleanProperty("member.email.visible", true);
  protected boolean webdavAccess = false;
  protected boolean admin = false;
  /**
   * Short class names whose rights come from groups. getAvailableRightFromClassMap writes no entry
   * for them.
   */
  protected HashSet groupRightSet = new HashSet();

  /**
   * Short class names ticked for publish, update and delete rights, and the root categories chosen
   * for category rights. Each setter that fills them also raises rightsProvided.
   */
  protected HashSet publishSet = new HashSet();
  protected HashSet updateSet = new HashSet();
  protected HashSet deleteSet = new HashSet();
  protected HashSet rootSet = new HashSet();

  /**
   * The value -1 means the mode was not sent, and the getters then fall back to the member's mode
   * or 0. setUseCatMode and setEditCatMode map mbr to 1, grpmbr to 0 and any other value to 2.
   */
  protected int useCatMode = -1, editCatMode = -1;

  /**
   * Raised when editCatMode is neither mbr nor grpmbr. getAvailableRightFromClassMap then adds no
   * category root rights.
   */
  protected boolean isGroupEditCat = false;

  protected TreeSet useCategorySet = new TreeSet();

  /**
   * Nested handler for notification settings. processAction validates it first, and it is
   * performed during creation, update and signup.
   */
  protected EditNotificationHandler notificationFormHandler;

  /**
   * When false and a member is edited, getAvailableRightFromClassMap returns the member's current
   * rights map unchanged. Any rights setter flips it to true.
   */
  protected boolean rightsProvided = false;

  protected TreeSet readCategorySet = new TreeSet();

  /**
   * Delegates resolved from delegateMbrIds, with unknown ids skipped. setFields removes the edited
   * member from the set before storing it.
   */
  protected TreeSet<Member> delegateMemberSet = new TreeSet<>();

  protected Member declaredManager;

  protected Member assistant;

  /**
   * Parallel arrays from the alert form: alertLevels[i] and alertDomainNames[i] describe rule i,
   * and alertChannelMap holds that rule's channels under the same index.
   */
  String[] alertLevels;

  String[] alertDomainNames;

  String[] alertChannels;

  /**
   * Keyed by rule index by setAlertChannels. Channel names sent before the first newalertrule mark
   * land under key -1, which the loop in buildAlertRuleSet (starting at 0) does not read.
   */
  SortedMap<Integer, Set<AlertChannel>> alertChannelMap;

  /**
   * Nested alert settings handler. validateUpdate and validateUpdateProfile mark it as updated,
   * and performUpdate validates it.
   */
  private MemberAlertSettingsHandler memberAlertSettingsHandler;

  /**
   * Set by setOpSignup or setAnonymousOpOnly. processAction then handles only signup or signup
   * confirmation and never runs validateMember.
   */
  protected boolean anonymousOpOnly = false;

  /**
   * When true, creation, signup and update skip every password check, including the rules in
   * validatePasswordsRules.
   */
  protected boolean skipPasswordVerification = false;

  /**
   * Default constructor
   */
  public EditMemberHandler() {
  }

  /**
   * Returns false when no action completed, so the page shows the form again, and true once an
   * action has redirected. Order matters: the access check, the notification handler and the
   * extension add check come first, then LDAP detach, then create, update, delete, cancel,
   * disable, add item, refresh, profile update and conversion. The first action that validates
   * wins. releaseDBWorkingMember is called between groups to evict a DBMember that a failed
   * validation may have built.
   */
  @Override
  public boolean processAction() throws IOException {
    // If the inherited checks fail, nothing member-specific runs.
    if (!super.processAction()) {
      return false;
    }

    // Method for anonymous actions
    if (anonymousOpOnly) {
      if (opSignup) {
        if (validateSignup()) {
          return performSignup();
        } else {
          // validateCommonCreateSignup may already have built a DBMember before failing, so it is
          // evicted before the redirect, which ends the request (its messages are in the session).
          releaseDBWorkingMember();
          // On failure, validateSignup has normally set redirect to the current form page without
          // the opSignup and password parameters, so this goes back to the signup form.
          sendRedirect();
          return true;
        }
      } else if (opConfirmSignup) {
        if (validateConfirmSignup()) {
          return performConfirmSignup();
        } else {
          // Returning false lets the page show the charter, or the messages validateConfirmSignup
          // set.
          return false;
        }
      } else {
        return false;
      }
    }

    // validateMember has already sent the forbidden response when it returns false.
    if (!validateMember()) {
      return false;
    }

    if (notificationFormHandler != null) {
      if (!notificationFormHandler.validate()) {
        return false;
      }
    }

    // check for pending extended form handler op
    if (extFormHandler != null) {
      // A pending add on the extension handler keeps the form displayed without running any member
      // action.
      if (extFormHandler.validateAdd()) {
        return false;
      }
    }

    // LDAP detach is checked before the op test and before every other action, so a request
    // carrying it only detaches.
    if (validateDetachFromLDAP()) {
      return performDetachFromLDAP();
    }

    // Plain form display without an action. A disabled member gets an info message whose text
    // differs for LDAP accounts.
    if (!op) {
      if (member != null && member.isDisabled()) {
        String msg;
        if (member.isLdapAccount()) {
          msg = JcmsUtil.glp(userLang, "ui.adm.mbr-list.disabled-ldap.hlp");
        } else {
          msg = JcmsUtil.glp(userLang, "ui.adm.mbr-list.disabled.hlp");
        }

        setInfoMsgSession(msg);
      }
      // No operation to perform
      return false;
    }

    if (validateCreate()) {
      return performCreate();
    }

    if (validateUpdate()) {
      return performUpdate();
    }

    // release dbmember for garbage collection
    releaseDBWorkingMember();

    if (validateDelete()) {
      return performDelete();
    }

    // release dbmember for garbage collection
    releaseDBWorkingMember();

    if (validateCancel()) {
      return performCancel();
    }

    if (validateDisable()) {
      return performDisable();
    }

    // release dbmember for garbage collection
    releaseDBWorkingMember();

    // An add-item request ends here with false, so the form is shown again with the submitted
    // values.
    if (validateAddItem()) {
      return false;
    }

    if (validateRefresh()) {
      return performRefresh();
    }

    // Profile update reuses performUpdate, because validateUpdateProfile prepares workingMember
    // the same way validateUpdate does.
    if (validateUpdateProfile()) {
      return performUpdate();
    }

    // release dbmember for garbage collection
    releaseDBWorkingMember();

    if (validateConvertToMember()) {
      return performConvertToMember();
    }

    // No op flag matched any action.
    return false;
  }


  /**
   * Decides whether loggedMember may edit member, and sends forbidden before returning false.
   * Anyone logged in passes for a new member, a non-account member or their own record, and full
   * admins always pass. Otherwise an admin member is refused. A partial admin passes with the
   * member or dbmember admin right matching where the member is stored, or with the workspace
   * member-edit right when both members belong to the current workspace.
   */
  public boolean validateMember() throws IOException {
    if (loggedMember == null) {
      sendForbidden();
      return false;
    }
    if (member == null || !member.isAccount() || JcmsUtil.isSameId(member, loggedMember)) {
      return true;
    }
    if (isAdmin()) {
      return true;
    }
    // From this point, only partial admin can pass validation
    if (member.isAdmin()) {
      sendForbidden();
      return false;
    }
    if (member.isStored() && checkAccess("admin/users/member", contextMap)) {
      return true;
    }
    if (member.isDBData() && checkAccess("admin/users/dbmember", contextMap)) {
      return true;
    }
    // If member does not belongs to workspace then partial admin cannot edit
    if (checkAccess("admin-ws/member-edit", contextMap)
        && loggedMember.belongsToWorkspace(workspace) && member.belongsToWorkspace(workspace)) {
      return true;
    }

    sendForbidden();
    return false;
  }

  public boolean validateAddItem() {
    if (opAddItem) {
      return true;
    }
    return false;
  }

  /**
   * Uses the logged member for rights checks. Signup calls the overload with the signup author
   * instead.
   */
  protected boolean validateCommonCreateSignup() throws IOException {
    return validateCommonCreateSignup(loggedMember);
  }

  /**
   * Shared validation for creation and signup. It checks passwords and root category overlap,
   * builds workingMember as a Member or DBMember, fills it with setFields, then runs checkCreate
   * and the extension check. Warnings go to the session. On failure workingMember may already be
   * built, which is why callers evict it.
   */
  protected boolean validateCommonCreateSignup(Member memberForRightsChecks) throws IOException {
    // Passwords are required only when usage resolves to 0 and the auth type to ALL; a form sent
    // with authType EXTERNAL, for example, skips them. Enums.getIfPresent is absent for a name
    // outside the enum, and .or turns that into ALL.
    boolean passwordCheck = getAvailableUsage() == 0
        && AuthType.ALL == Enums.getIfPresent(AuthType.class, getAvailableAuthType())
            .or(AuthType.ALL);

    if (passwordCheck && !skipPasswordVerification) {
      if (Util.isEmpty(password1)) {
        setWarningMsgSession(glp("msg.member-editor.empty-password"));
        return false;
      } else if (Util.isEmpty(password2) || !password2.equals(password1)) {
        setWarningMsgSession(glp("msg.member-editor.password-error"));
        return false;
      }
      if (!validatePasswordsRules(this, login, password1)) {
        return false;
      }
    }
    // Rejects root categories where one is an ancestor of another, such as a category chosen
    // together with its child. Each pair is tested both ways, and the identity test keeps a
    // category from being compared with itself.
    if (!rootSet.isEmpty()) {
      for (Iterator it = rootSet.iterator(); it.hasNext();) {
        Category cat1 = (Category) it.next();
        for (Iterator it2 = rootSet.iterator(); it2.hasNext();) {
          Category cat2 = (Category) it2.next();
          if (cat1 != cat2 && (cat1.hasAncestor(cat2) || cat2.hasAncestor(cat1))) {
            setWarningMsgSession(
                glp("msg.group-editor.category-descendants", cat1.getName(), cat2.getName()));
            return false;
          }
        }
      }
    }

    boolean isDBData = HttpUtil.getBooleanParameter(request, "db", false);
    // For signup, the channel property (default true) decides whether a DBMember is created,
    // overriding the db request parameter.
    if (opSignup) {
      isDBData = channel.getBooleanProperty("channel.sign-up-create-dbmember", true);
    }

    // The type chosen here also steers getDataClass and sendRedirect, which both test
    // workingMember.
    workingMember = isDBData ? new DBMember() : new Member();

    setFields(workingMember);
    // checkCreate runs with the given member as the rights holder. When it fails, the messages
    // listed for the request are read just below.
    if (!processStatus(workingMember.checkCreate(memberForRightsChecks, getControllerContext()))) {
      List returnList = getMsgList(request);

      // Keep the check messages in session
      if (opSignup && Util.notEmpty(returnList)) {
        // Messages are copied to the session because a failed signup ends with a redirect, and
        // request messages would not reach the next page. A failed creation shows the form again
        // with the request messages.
        returnList.stream().forEach((msg) -> this.addMsgSession((JcmsMessage) msg));
      }
      return false;
    }

    if (!validateCreateExtension(workingMember)) {
      return false;
    }

    return true;
  }

  /**
   * Evicts workingMember from the Hibernate session when it is a DBMember, so a member built or
   * loaded for a failed validation is not kept there. A null or plain Member is left alone, so
   * repeated calls from processAction do nothing more.
   */
  protected void releaseDBWorkingMember() {
    if (workingMember == null) {
      return;
    }

    if (workingMember instanceof DBMember) {
      HibernateUtil.evict(workingMember);
    }
  }

  @Override
  public Class<? extends Data> getDataClass() {
    // DBMember is chosen when the edited member, the working member or the db request parameter
    // points to it; otherwise Member.
    boolean isMemberDB = member instanceof DBMember
        || workingMember instanceof DBMember
        || HttpUtil.getBooleanParameter(request, "db", false);

    if (isMemberDB) {
      return DBMember.class;
    }
    return Member.class;
  }

  /**
   * Copies every resolved form value into mbr, for new members and update instances alike. Account
   * fields are set only when the resolved usage makes mbr an account. Admin-only fields are set
   * only outside profile and anonymous editing. Signup finally forces the channel's default group.
   */
  protected void setFields(Member mbr) {
    super.setFields(mbr);
    // Read before setUsage, so that a member leaving account usage gets its password replaced
    // below.
    boolean previousIsAccount = mbr.isAccount();

    mbr.setUsage(getAvailableUsage());
    if (mbr.isAccount()) {
      mbr.setLogin(getAvailableLogin());
      // password does not have to be empty if
      // password has not changed or the user has been
      // moved from non account usage to account usage
      if (authType == AuthType.ALL) {
        // On update, passwordHasChanged is false when password1 was left empty, which keeps the
        // stored password. When it changes, the crypted password and the digest HA1 from the clear
        // password are stored together.
        if (passwordHasChanged) {
          mbr.setPassword(channel.crypt(password1));
          HttpDigestAuthenticationHandler.putHA1InMemberExtraData(mbr, password1);
        }
      } else if (authType == AuthType.EXTERNAL) {
        if (!mbr.isExternalAuthentication()) {
          mbr.setPassword("*"); // Set the password due to validation
        }
      } else if (authType == AuthType.DISABLED) {
        mbr.disable();
      }
    } else if (previousIsAccount) {
      // If the member was previously an account member unset the password
      mbr.setPassword("*"); // Cannot use setLogin to null because
      // an empty login is reserved for non
      // account members
    }

    mbr.setName(getAvailableName());
    mbr.setFirstName(getAvailableFirstName());
    mbr.setSalutation(getAvailableSalutation());
    mbr.setOrganization(getAvailableOrganization());
    mbr.setDepartment(getAvailableDepartment());
    mbr.setJobTitle(getAvailableJobTitle());
    mbr.setDeclaredManager(getAvailableDeclaredManager());
    mbr.setAssistant(getAvailableAssistant());
    // With flow chart backward compatibility on, the legacy manager field is removed after
    // setDeclaredManager: from the DB extra data for a DBMember, and from the extra data
    // otherwise.
    if (channel.supportFlowChartBackwardCompatibility()) {
      if (mbr instanceof DBMember) {
        mbr.removeExtraDBData("extradb.DBMember.flowchart.manager");
      } else {
        mbr.removeExtraData("extra.Member.flowchart.manager");
      }
    }
    mbr.setEmail(getAvailableEmail());
    mbr.setEmailVisible(getAvailableEmailVisible());
    mbr.setPhone(getAvailablePhone());
    mbr.setMobile(getAvailableMobile());

    mbr.setStreet(getAvailableStreet());
    mbr.setPostalCode(getAvailablePostalCode());
    mbr.setPoBox(getAvailablePoBox());
    mbr.setRegion(getAvailableRegion());
    mbr.setLocality(getAvailableLocality());

    mbr.setAddress(getAvailableAddress());
    mbr.setInfo(getAvailableInfo());

    mbr.setLanguage(getAvailableLanguage());
    mbr.setCountry(getAvailableCountry());
    mbr.setZoneId(getAvailableZoneId());
    // When isDefaultAlertRuleSet holds, the member stores an empty set rather than a copy of the
    // default rules.
    if (isDefaultAlertRuleSet()) {
      mbr.setAlertRuleSet(Collections.emptySet());
    } else {
      Set alertRuleSet = getAvailableAlertRuleSet();
      mbr.setAlertRuleSet(alertRuleSet);
    }

    if (!this.anonymousOpOnly && !profileEditor) {
      mbr.setAdmin(getAvailableAdmin());

      mbr.setDeclaredGroups(getAvailableGroups());
      // The author is set only when creating; updates keep the original author.
      if (!opUpdate) {
        mbr.setAuthor(loggedMember);
      }
      mbr.setRightFromClassMap(getAvailableRightFromClassMap());
      mbr.setUseCategorySet(getAvailableUseCategorySet());
      mbr.setUseCategoryMode(getAvailableUseCatMode());
      mbr.setWebdavAccess(getAvailableWebdavAccess());
      mbr.setReadCategorySet(getAvailableReadCategorySet());
      mbr.setLdapSync(getAvailableLdapSync());
    }
    if (getAvailableDelegateMemberSet() != null) {
      getAvailableDelegateMemberSet().remove(mbr); // avoid self delegation
    }
    mbr.setDelegateMemberSet(getAvailableDelegateMemberSet());

    // removePhoto wins over an uploaded photo. newPhoto is raised only when the uploaded path is
    // applied.
    if (removePhoto) {
      mbr.setPhoto(null);
    } else if (photo != null) {
      mbr.setPhoto(photo);
      newPhoto = true;
    }
    // Signup replaces the declared groups with the channel's default group, whatever gids were
    // sent.
    if (opSignup) {
      mbr.setDeclaredGroups(new Group[] {channel.getDefaultGroup()});
    }
  }

  /**
   * Builds the per-class rights map stored on the member, keyed by full class name. For an edited
   * member with no rights parameters it returns the member's own map, and with no ticks at all it
   * returns null. Otherwise each publication type, plus Content, PortalElement and Form, gets a
   * DataRight from the three tick sets, except types in groupRightSet. For example, a type ticked
   * only for publish gets getDataRight(true, false, false, true).
   */
  HashMap<String, DataRight> getAvailableRightFromClassMap() {
    // keep the member rights if set explicitly
    if (member != null && !rightsProvided) {
      return member.getRightFromClassMap();
    }
    if (publishSet.isEmpty() && updateSet.isEmpty() && deleteSet.isEmpty() && rootSet.isEmpty()
        && groupRightSet.isEmpty()) {
      return null;
    }

    HashMap map = new HashMap();

    // Insert only data classes
    List publicationTypeList = new ArrayList(channel.getPublicationTypeList());
    publicationTypeList.add(Content.class);
    publicationTypeList.add(PortalElement.class);
    publicationTypeList.add(Form.class);

    for (Iterator iter = publicationTypeList.iterator(); iter.hasNext();) {
      Class type = (Class) iter.next();
      String cls = Util.getClassShortName(type);
      if (!groupRightSet.contains(cls)) {
        map.put(type.getName(), channel.getDataRight(publishSet.contains(cls),
            updateSet.contains(cls), deleteSet.contains(cls),
            /* canCreate */ true));
      }
    }

    // Category root rights are added only when roots were chosen and the edit mode is not the one
    // that raises isGroupEditCat.
    if (!isGroupEditCat && !rootSet.isEmpty()) {
      CategoryRight rootRights =
          channel.getCategoryRight(rootSet, editCatMode, /* canCreate */ true);

      map.put(Category.class.getName(), rootRights);
    }

    return map;
  }

  /**
   * Falls back to the member list or DB member list page when no redirect was set. The DB page is
   * chosen from workingMember or the db request parameter.
   */
  @Override
  protected void sendRedirect() throws IOException {
    boolean isDBData = workingMember instanceof DBMember
        || HttpUtil.getBooleanParameter(request, "db", false);
    if (Util.isEmpty(redirect)) {
      redirect = isDBData ? "admin/dbmemberList.jsp" : "admin/memberList.jsp";
    }
    super.sendRedirect(redirect);
  }

  /**
   * Author used for signup rights checks and for creation: the member named by
   * channel.sign-up-author, or the default admin when that property is empty.
   */
  protected Member signUpOpAuthor = null;

  /**
   * Checks that signup is enabled and an email is given, then runs the common checks with
   * signUpOpAuthor. After the enable check, any failure makes the finally block point redirect
   * back at the current page. That URL keeps its parameters but drops opSignup and password, and
   * sets jsp to the resource path.
   */
  protected boolean validateSignup() throws IOException {
    if (!opSignup) {
      return false;
    }
    // Signup disabled: the request is sent to the home page with no validation.
    if (!channel.getBooleanProperty("channel.sign-up", false)) {
      sendRedirect("index.jsp");
      return false;
    }

    boolean validateSuccess = false;

    String channelAuthor = channel.getProperty("channel.sign-up-author", null);
    signUpOpAuthor = Util.notEmpty(channelAuthor) ? channel.getMember(channelAuthor)
        : channel.getDefaultAdmin();

    try {
      if (!Util.notEmpty(getAvailableEmail())) {
        validateSuccess = false;
        setWarningMsgSession(glp("ui.fo.signup.msg.empty-email"));
      } else {
        validateSuccess = validateCommonCreateSignup(signUpOpAuthor);
      }
    } finally {
      if (!validateSuccess) {
        setRedirect(JcmsUtil.getDisplayUrlWithUpdatedParams(
            (getPortal() instanceof Data) ? (Data) getPortal() : null, userLocale, request,
            new String[] {"jsp"}, new String[] {ServletUtil.getResourcePath(request)},
            new String[] {OP_SIGNUP_PARAM, "password"}, false));
        return false;
      }
    }
    return true;
  }

  /**
   * Completes signup. It stores the extension and notification, and disables the member when email
   * validation is required. It then creates the member as signUpOpAuthor, and alertSignup either
   * logs the member in with a cookie or points redirect at the validation page.
   */
  protected boolean performSignup() throws IOException {
    workingMember.setExtension(performCreateExtension());

    if (notificationFormHandler != null) {
      notification = notificationFormHandler.performCreate();
      workingMember.setNotification(notification);
    }

    boolean sendJMail = channel.getBooleanProperty("channel.sign-up-validation-required", false);
    if (sendJMail) {
      workingMember.disable(); // user stays disabled until the signup is validated
    }

    workingMember.performCreate(signUpOpAuthor, getControllerContext());
    // setId reloads member from the channel by the new id, so the following steps see the stored
    // member.
    setId(workingMember.getId());
    // If the login cookie cannot be built, the method returns false without redirecting.
    if (!alertSignup(sendJMail)) {
      return false;
    }
    sendRedirect();

    return true;
  }

  /**
   * Alert for signup
   * 
   * @param sendEMail whether a validation step is required
   * @return false if the authentication cookie could not be created
   */
  protected boolean alertSignup(boolean sendEMail) {
    Member filledMember = workingMember;
    filledMember.alertSignup(password1, sendEMail, false);

    // Without a validation step, the member is logged in at once with an authentication cookie
    // built for the context path.
    if (!sendEMail) {
      try {
        // If the validation step is not required connect directly the user
        HttpUtil.addCookie(response, CookieAuthenticationHandler.getAuthenticationCookie(
            filledMember, null, ServletUtil.getContextPath(request), true));
      } catch (UnknownHostException ex) {
        logger.warn("Could not get cookie for member during signup", ex);
        return false;
      }
    } else {
      // The validation page gets the new member id as mid. performSignup's sendRedirect then
      // follows this redirect.
      redirect = ResourceHelper.getSignUpV() + "?mid=" + filledMember.getId();
    }
    return true;
  }

  protected boolean validateCreate() throws IOException {
    if (!opCreate) {
      return false;
    }
    if (!validateCommonCreateSignup()) {
      return false;
    }
    return true;
  }

  /**
   * Stores the extension, adds a notification only when notifications are enabled, then creates
   * workingMember as loggedMember. resultOpCreate records that the creation ran.
   */
  protected boolean performCreate() throws IOException {
    workingMember.setExtension(performCreateExtension());

    if ((notificationFormHandler != null) && channel.isNotificationEnabled()) {
      workingMember.setNotification(notificationFormHandler.performCreate());
    }

    workingMember.performCreate(loggedMember, getControllerContext());
    setId(workingMember.getId());
    resultOpCreate = true;
    sendRedirect();
    return true;
  }

  /**
   * Checks shared by admin and profile updates before workingMember is rebuilt: passwords, the
   * extension and an uploaded photo. Password checks run unless usage resolves to 1 or are
   * skipped. An empty password1 means the password is kept. Members changing their own password
   * must also give the current one.
   */
  protected boolean validateCommonUpdate() throws IOException {
    if (member == null) {
      setWarningMsgSession(glp("msg.member-editor.bad-member-id", id));
      return false;
    }

    boolean passwordCheck = 1 != getAvailableUsage() && !skipPasswordVerification;
    if (passwordCheck) {
      passwordHasChanged = Util.notEmpty(password1);
      if (passwordHasChanged && !password1.equals(password2)) {
        setWarningMsgSession(glp("msg.member-editor.password-error"));
        return false;
      }

      // Check old password if member wants to change its password
      if (passwordHasChanged && getLoggedMember().getId().equals(member.getId())) {
        if (Util.isEmpty(password0)) {
          setWarningMsgSession(glp("msg.member-editor.empty-oldpassword"));
          return false;
        } else if (!channel.checkCrypt(password0, getLoggedMember().getPassword())) {
          setWarningMsgSession(glp("msg.member-editor.oldpassword-error"));
          return false;
        }
      }

      if (passwordHasChanged && !validatePasswordsRules(this, login, password1)) {
        return false;
      }
    }

    if (!validateUpdateExtension(member.getExtension(), workingMember)) {
      return false;
    }

    // A valid upload is moved to its final place here, during validation, before the update is
    // performed.
    if (!validatePhoto(member)) {
      return false;
    }

    return true;
  }

  /**
   * Checks the password against the configured complexity and length rules.
   * 
   * @param formHandler the handler receiving the warning messages, may be null
   * @param login the member login
   * @param newPassword the password to check
   * @return true if the password follows all the rules
   */
  public static boolean validatePasswordsRules(JcmsFormHandler formHandler, String login,
      String newPassword) {
    // Rules run in the order complexity, minimum length, maximum length. Only the first failing
    // rule adds a message, and a null handler just gets the boolean.
    if (!passwordValidatesComplexityRegex(login, newPassword)) {
      if (formHandler != null) {
        formHandler.addMsgSession(new JcmsMessage("msg.member-editor.password-constraint",
            JcmsMessage.Level.WARN, formHandler.glp("msg.member-editor.password-constraint")));
      }
      return false;
    }
    if (!passwordValidatesMinimumLength(newPassword)) {
      if (formHandler != null) {
        // The message takes the configured minimum length as its argument; the maximum-length
        // message below does the same with the maximum.
        formHandler.addMsgSession(new JcmsMessage("msg.member-editor.password-constraint.min-length",
            JcmsMessage.Level.WARN,
            formHandler.glp("msg.member-editor.password-constraint.min-length",
                channel.getIntegerProperty("member.password-min-length", 0))));
      }
      return false;
    }
    if (!passwordValidatesMaximumLength(newPassword)) {
      if (formHandler != null) {
        formHandler.addMsgSession(new JcmsMessage("msg.member-editor.password-constraint.max-length",
        JcmsMessage.Level.WARN,
        formHandler.glp("msg.member-editor.password-constraint.max-length",
            channel.getIntegerProperty("member.password-max-length", 0))));
      }
      return false;
    }

    return true;
  }


  /**
   * Checks the password against the configured validation regex ({login} is replaced by the login).
   */
  public static boolean passwordValidatesComplexityRegex(String login, String newPassword) {
    // Pattern.quote makes the login match literally, so a '.' in a login is not regex syntax.
    // String.matches needs the whole password to match. For example, with login jdoe and regex
    // (?!.*{login}).{8,}, any password containing jdoe fails. An empty property disables the
    // check.
    String regex =
        channel.getProperty("member.password-validation-regex", "").replace("{login}", Pattern.quote(login));
    if (Util.notEmpty(regex) && !newPassword.matches(regex)) {
      return false;
    }
    return true;
  }

  /**
   * @param newPassword the password to check
   * @return true if no minimum length is configured or the password is long enough
   */
  public static boolean passwordValidatesMinimumLength(String newPassword) {
    // A minimum of 0 or less disables the check. With 8, for example, a 7-character password fails
    // and an 8-character one passes.
    int passwordMinLength = channel.getIntegerProperty("member.password-min-length", 0);
    if (passwordMinLength > 0 && newPassword.length() < passwordMinLength) {
      return false;
    }
    return true;
  }

  public static boolean passwordValidatesMaximumLength(String newPassword) {
    // A maximum of 0 or less disables the check. With 64, for example, a 65-character password
    // fails.
    int passwordMaxLength = channel.getIntegerProperty("member.password-max-length", 0);
    if (passwordMaxLength > 0 && newPassword.length() > passwordMaxLength) {
      return false;
    }
    return true;
  }

  /**
   * Admin update. It marks the alert settings handler, runs the common checks, then builds
   * workingMember as an update instance of member, fills it and runs checkUpdate as loggedMember.
   */
  protected boolean validateUpdate() throws IOException {
    if (!opUpdate) {
      return false;
    }
    if (memberAlertSettingsHandler != null) {
      // mark this member as updated as the handler is alway sent in a different param
      memberAlertSettingsHandler.setOpUpdate(String.valueOf(Boolean.TRUE));
    }
    if (!validateCommonUpdate()) {
      return false;
    }

    // validateCommonUpdate returned true only for a non-null member, so member can be dereferenced
    // here.
    workingMember = (Member) member.getUpdateInstance();

    setFields(workingMember);

    if (!processStatus(workingMember.checkUpdate(loggedMember, getControllerContext()))) {
      return false;
    }

    return true;
  }

  /**
   * Checks the uploaded photo, if any, and moves it to the member photo location.
   * 
   * @param member the member whose photo is uploaded
   * @return false if the uploaded photo is invalid
   */
  private boolean validatePhoto(Member member) {
    DocUploadInfo docInfo = (DocUploadInfo) Util.getFirst(getUploadedFiles("photo"));

    // No upload, or a temporary file that is missing, is not an error and leaves photo unchanged.
    if (docInfo == null || docInfo.getFile() == null || !docInfo.getFile().exists()) {
      return true;
    }

    // check photo format
    String type = docInfo.getContentType();
    // Both the declared content type (GIF, JPEG or PNG) and the file content, as checked by
    // ImageUtil.isImage, must be an image.
    boolean validFormat =
        (type.equals("image/gif") || type.equals("image/jpeg") || type.equals("image/png"));
    boolean validImage = ImageUtil.isImage(docInfo.getFile());
    if (validFormat && validImage) {

      // 512 * 1024 is 524288 bytes. Oversized and invalid uploads are deleted before the warning,
      // so they do not stay in the upload area.
      if (docInfo.getFile().length() > 512 * 1024) { // max photo size: 512 KB
        docInfo.getFile().delete();
        setWarningMsgSession(glp("msg.member-editor.photo.too-large"));
        return false;
      }

      // The extension comes from the declared content type. The relative path is resolved to a
      // file by channel.getRealPath before the move.
      photo = member.buildPhotoFilename(ImageFormat.getImageFormat(type).getExtension());
      File dest = new File(channel.getRealPath(photo));

      IOUtil.moveFile(docInfo.getFile(), dest);

    } else {
      docInfo.getFile().delete();
      setWarningMsgSession(glp("msg.member-editor.photo.bad-format"));
      return false;
    }

    return true;
  }

  /**
   * Applies a validated update: extension, alert settings, notification and photo cleanup, then
   * stores workingMember as loggedMember. A member without a notification gets a new one. An
   * existing one is updated, and if it is no longer registered in the channel afterwards, the
   * reference is cleared from workingMember even when the update throws.
   */
  protected boolean performUpdate() throws IOException {
    workingMember.setExtension(performUpdateExtension(member.getExtension()));
    if (memberAlertSettingsHandler != null) {
      memberAlertSettingsHandler.validate();
    }
    notification = member.getNotification();

    if ((notification == null) && (notificationFormHandler != null)
        && channel.isNotificationEnabled()) {
      notification = notificationFormHandler.performCreate();
      workingMember.setNotification(notification);
    } else if ((notification != null) && (notificationFormHandler != null)
        && channel.isNotificationEnabled()) {
      try {
        notificationFormHandler.performUpdate(notification);
      } finally {
        if (!channel.isRegistered(notification)) {
          workingMember.setNotification(null);
        }
      }
    }

    // Old photo files are removed when the photo is removed or replaced; removeAllPhotos gets
    // removePhoto as its argument.
    if ((removePhoto || newPhoto) && member.getPhoto() != null) {
      member.removeAllPhotos(removePhoto);
    }
    workingMember.performUpdate(loggedMember, getControllerContext());
    resultOpUpdate = true;
    sendRedirect();
    return true;
  }

  /**
   * Same steps as validateUpdate, started by the profile op. setFields skips the admin-only fields
   * when profileEditor is set.
   */
  protected boolean validateUpdateProfile() throws IOException {
    if (!opUpdateProfile) {
      return false;
    }
    if (memberAlertSettingsHandler != null) {
      // mark this member as updated as the handler is alway sent in a different param
      memberAlertSettingsHandler.setOpUpdate(String.valueOf(Boolean.TRUE));
    }
    if (!validateCommonUpdate()) {
      return false;
    }

    workingMember = (Member) member.getUpdateInstance();

    setFields(workingMember);

    if (!processStatus(workingMember.checkUpdate(loggedMember, getControllerContext()))) {
      return false;
    }

    return true;
  }

  /**
   * Only reports whether an alert settings handler is attached.
   */
  protected boolean validateUpdateAlertSettings() throws IOException {
    return memberAlertSettingsHandler != null;
  }

  protected boolean validateDelete() throws IOException {
    if (!opDelete) {
      return false;
    }
    if (member == null) {
      setWarningMsgSession(glp("msg.member-editor.bad-member-id"));
      return false;
    }
    if (!processStatus(member.checkDelete(loggedMember, getControllerContext()))) {
      return false;
    }
    return true;
  }

  /**
   * Starts the asynchronous delete and waits up to member.async-delete.ui-timeout milliseconds
   * (default 5000). If the wait times out, is interrupted or the delete fails, an info message
   * with the member's full name is shown. The action still counts as done and redirects.
   */
  protected boolean performDelete() throws IOException {

    CompletableFuture completableFuture =
        member.performDeleteAsync(loggedMember, getControllerContext());

    try {
      completableFuture.get(
          channel.getLongProperty("member.async-delete.ui-timeout", 5000L),
          TimeUnit.MILLISECONDS);
    } catch (TimeoutException | InterruptedException | ExecutionException e) {
      setInfoMsgSession(glp("msg.member-editor.delete.ok-async", member.getFullName()));
    }

    resultOpDelete = true;
    sendRedirect();
    return true;
  }

  /**
   * Builds a disabled update instance of member and runs checkUpdate. LDAP accounts also get their
   * last synchronization cleared and LDAP sync turned off.
   */
  public boolean validateDisable() throws IOException {
    if (!opDisable) {
      return false;
    }
    if (member == null) {
      setWarningMsgSession(glp("msg.member-editor.bad-member-id"));
      return false;
    }
    workingMember = (Member) member.getUpdateInstance();
    if (workingMember.isLdapAccount()) {
      workingMember.setLastLdapSynchro(null);
      workingMember.setLdapSync(false);
    }
    workingMember.disable();
    if (!processStatus(workingMember.checkUpdate(loggedMember, getControllerContext()))) {
      return false;
    }
    return true;
  }

  public boolean performDisable() throws IOException {
    workingMember.performUpdate(loggedMember, getControllerContext());
    sendRedirect();
    return true;
  }

  /**
   * Checks for email confirmation, in this order: visitor not logged in, member found, charter not
   * refused, charter accepted if required, member not an admin or work admin, key matching, member
   * still disabled, password rules. Each failure sets a message or redirects, and returns false.
   */
  public boolean validateConfirmSignup() throws IOException { // Only for email-based
                                                              // signup
    if (!opConfirmSignup) {
      return false;
    }
    if (isLogged) {
      return false;
    }

    if (member == null) {
      setWarningMsgSession(glp("msg.sign-up.wrong-validation", channel.getDefaultAdmin().getEmail()));
      return false;
    }
    if (isCharterRefused) {
      sendRedirect("index.jsp");
      return false;
    }
    // For example, with channel.charter true, password1 and signupKey sent and no acceptance yet,
    // showCharter is raised so the page asks for the charter first.
    if (Util.notEmpty(password1) && Util.notEmpty(signupKey)
        && Util.toBoolean(channel.getProperty("channel.charter"), false) && !isCharterAccepted) {
      showCharter = true;
      return false;
    }
    if (member.isAdmin() || member.isWorkAdmin()) {
      sendRedirect("front/forbidden.jsp");
      return false;
    }

    // The key must match, by checkCrypt, the id, the login and the creation time in milliseconds
    // joined as one string. A member whose login or creation date changes no longer matches.
    String keyToBeCrypted = member.getId() + member.getLogin() + member.getCdate().getTime();
    if (!channel.checkCrypt(keyToBeCrypted, signupKey)) {
      sendRedirect("index.jsp");
      return false;
    }
    // Only a disabled member can be confirmed; performSignup disabled it when validation was
    // required.
    if (!member.isDisabled()) {
      setInfoMsgSession(glp("msg.sign-up.already-registered"));
      return false;
    }
    if (Util.notEmpty(password1) && !validatePasswordsRules(this, member.getLogin(), password1)) {
      return false;
    }

    return true;
  }

  /**
   * Stores the new password if one was given and saves the member. It then authenticates the
   * session as that member and redirects to the signup validation page with a welcome message in
   * the member's language.
   */
  public boolean performConfirmSignup() throws IOException { // Only for email-based
                                                             // signup
    Member updateMember = (Member) member.getUpdateInstance();
    if (Util.notEmpty(password1)) {
      updateMember.setPassword(channel.crypt(password1));
    }
    updateMember.performUpdate(loggedMember, getControllerContext());
    SessionAuthenticationHandler.storeSessionAuthentication(request, member);
    setInfoMsgSession(
        JcmsUtil.glp(updateMember.getLanguage(), "msg.sign-up.welcome", channel.getName()));

    sendRedirect(ResourceHelper.getSignUpV());
    return true;
  }

  /**
   * Only DB members can be converted. An enabled account also needs the channel's member limit
   * check to pass.
   */
  public boolean validateConvertToMember() throws IOException {
    if (!opConvertToMember) {
      return false;
    }
    if (member == null) {
      setWarningMsgSession(glp("msg.member-editor.bad-member-id"));
      return false;
    }
    if (!(member instanceof DBMember)) {
      setWarningMsgSession(glp("msg.member-editor.bad-member-id"));
      return false;
    }
    // Check limit if the member wants to be a valid account
    if (member.isAccount() && !member.isDisabled()) {
      if (!processStatus(channel.getLimitController().checkMemberLimit(true))) {
        return false;
      }
    }
    return true;
  }

  public boolean performConvertToMember() throws IOException {
    ((DBMember) member).convertToMember(loggedMember);
    sendRedirect();
    return true;
  }

  /**
   * Builds an update instance with LDAP sync off and the last synchronization cleared, then runs
   * checkUpdate. Unknown or non-LDAP members get the bad member id warning.
   */
  public boolean validateDetachFromLDAP() throws IOException {
    if (!opDetachFromLDAP) {
      return false;
    }
    if (member == null) {
      setWarningMsgSession(glp("msg.member-editor.bad-member-id"));
      return false;
    }
    if (!member.isLdapAccount()) {
      setWarningMsgSession(glp("msg.member-editor.bad-member-id"));
      return false;
    }
    workingMember = (Member) member.getUpdateInstance();
    workingMember.setLastLdapSynchro(null);
    workingMember.setLdapSync(false);
    if (!processStatus(workingMember.checkUpdate(loggedMember, getControllerContext()))) {
      return false;
    }
    return true;
  }

  public boolean performDetachFromLDAP() throws IOException {
    workingMember.performUpdate(loggedMember, getControllerContext());
    sendRedirect();
    return true;
  }

  public Member getMember() {
    return member;
  }

  /********************************************************************************************
   * Methods
   ********************************************************************************************/

  public Group[] getGroups() {
    // Resolves groups from the form first, then the member's declared groups, and for a new member
    // the channel's default group alone.
    if (groups != null) {
      return groups;
    }
    if (member != null) {
      return member.getDeclaredGroups();
    }
    return new Group[] {channel.getDefaultGroup()};
  }

  /**
   * True when the member has no right of its own for cls, so its rights come from groups. A new
   * member always counts as group-based.
   */
  public boolean isGroupRight(Class cls) {
    if (member == null) {
      return true;
    }
    DataRight dataRight = member.getRight(cls, false);
    return (dataRight == null);
  }

  /**
   * Once any publish tick is sent, the form ticks decide, matched by short class name. Otherwise
   * the edited member's own right decides, and a missing right means false.
   */
  public boolean canPublish(Class cls) {
    if ((member != null) && publishSet.isEmpty()) {
      DataRight dataRight = member.getRight(cls, false);
      return (dataRight != null) && dataRight.canPublish(null);
    }
    return publishSet.contains(Util.getClassShortName(cls));
  }

  /**
   * Same resolution as canPublish, using the update set and the right to update other members'
   * data.
   */
  public boolean canUpdate(Class cls) {
    if ((member != null) && updateSet.isEmpty()) {
      DataRight dataRight = member.getRight(cls, false);
      return (dataRight != null) && dataRight.canUpdateOther(null);
    }

    return updateSet.contains(Util.getClassShortName(cls));
  }

  /**
   * Same resolution as canPublish, using the delete set and the right to delete other members'
   * data.
   */
  public boolean canDelete(Class cls) {
    if ((member != null) && deleteSet.isEmpty()) {
      DataRight dataRight = member.getRight(cls, false);
      return (dataRight != null) && dataRight.canDeleteOther(null);
    }
    return deleteSet.contains(Util.getClassShortName(cls));
  }

  /*
   * Category rights
   */
  public boolean isCategoryGroupRight() {
    if (member == null) {
      return true;
    }
    DataRight dataRight = member.getRight(Category.class, false);
    return (dataRight == null);
  }

  public int getAvailableUseCatMode() {
    if (useCatMode != -1) {
      return useCatMode;
    }
    if (member != null) {
      return member.getUseCategoryMode();
    }
    return 0;
  }

  public int getAvailableEditCatMode() {
    if (editCatMode != -1) {
      return editCatMode;
    }
    if (member != null) {
      return member.getEditCategoryMode();
    }
    return 0;
  }

  /**
   * Maps key cids to the roots of the member's category right, usecids to its use categories and
   * readcids to its read categories. Other keys, a missing set or a new member give
   * Util.EMPTY_TREESET.
   */
  public Set getCategorySet(String key) {
    if (member != null) {
      Set<Category> categorySet = null;
      if (key.equals("cids")) {
        CategoryRight rootRight = (CategoryRight) member.getRight(Category.class, false);
        if (rootRight != null) {
          categorySet = rootRight.getRoots();
        }
      } else if (key.equals("usecids")) {
        categorySet = member.getUseCategorySet();
      } else if (key.equals("readcids")) {
        categorySet = member.getReadCategorySet();
      }
      // never return a null set
      return (categorySet == null) ? Util.EMPTY_TREESET : categorySet;
    }
    return Util.EMPTY_TREESET;
  }

  /**
   * True when category.containsDescendant holds for any category in the set for key.
   */
  public boolean isExpanded(Category category, String key) {
    if (getCategorySet(key) != null) {
      for (Category cat : (Set<Category>) getCategorySet(key)) {
        if (category.containsDescendant(cat)) {
          return true;
        }
      }
    }
    return false;
  }

  /*
   * Current view parameters
   */
  public void setOpSignup(String value) {
    // Signup also raises anonymousOpOnly, so processAction handles only signup for this request.
    op = true;
    opSignup = true;
    anonymousOpOnly = true;
  }

  public void setOpUpdateProfile(String value) {
    op = true;
    opUpdateProfile = true;
  }

  public void setOpDisable(String value) {
    op = true;
    opDisable = true;
  }

  public void setOpConfirmSignup(String value) {
    op = true;
    opConfirmSignup = true;
  }

  public void setOpConvertToMember(String value) {
    op = true;
    opConvertToMember = true;
  }

  public void setOpDetachFromLDAP(String value) {
    op = true;
    opDetachFromLDAP = true;
  }

  /**
   * Loads member from the channel. An id the channel does not resolve leaves both member and the
   * inherited id unchanged.
   */
  @Override
  public void setId(String id) {
    Member currentMember = channel.getMember(id);
    if (currentMember != null) {
      member = currentMember;
      super.setId(id);
    }
  }

  /**
   * Alias of setId for the mid parameter, as in the validation link built by alertSignup.
   */
  public void setMid(String id) {
    setId(id);
  }


  /*
   * Member Fields Available fields
   */

  public int getAvailableUsage() {
    // isFieldMissing tells whether the request lacked the field. Every getAvailable* getter below
    // uses the same pattern to keep the member's value in that case.
    if (member != null && isFieldMissing("usage")) {
      return member.getUsage();
    }
    return usage;
  }

  public void setUsage(int usage) {
    this.usage = usage;
  }

  public String getAvailableLogin() {
    // The member forms send the login as "mbrLogin", as "login" is the parameter of the login form
    if (member != null && isFieldMissing("login") && isFieldMissing("mbrLogin")) {
      return member.getLogin();
    }
    return login;
  }

  public void setLogin(String login) {
    this.login = JcmsUtil.escapeHtml(login != null ? login.trim() : null);
  }

  public void setAuthType(String authType) {
    // Unknown names become ALL.
    this.authType = Enums.getIfPresent(AuthType.class, authType).or(AuthType.ALL);
  }

  public String getAvailableAuthType() {
    // For a stored member without an authType parameter, the value is derived: DISABLED wins over
    // EXTERNAL, and anything else is ALL.
    if (member != null && isFieldMissing("authType")) {
      if (member.isDisabled()) {
        return AuthType.DISABLED.toString();
      } else if (member.isExternalAuthentication()) {
        return AuthType.EXTERNAL.toString();
      } else {
        return AuthType.ALL.toString();
      }
    }
    return authType.toString();
  }

  public String getPassword0() {
    return password0;
  }

  public void setPassword0(String password0) {
    this.password0 = password0;
  }

  public String getPassword1() {
    return password1;
  }

  public void setPassword1(String password1) {
    this.password1 = password1;
  }

  public String getPassword2() {
    return password2;
  }

  public void setPassword2(String password2) {
    this.password2 = password2;
  }

  public String getAvailableName() {
    if (member != null && isFieldMissing("name")) {
      return member.getName();
    }
    return name;
  }

  public void setName(String name) {
    this.name = JcmsUtil.escapeHtml(name != null ? name.trim() : null);
  }

  public String getAvailableFirstName() {
    if (member != null && isFieldMissing("firstName")) {
      return member.getFirstName();
    }
    return firstName;
  }

  public void setFirstName(String firstname) {
    this.firstName = JcmsUtil.escapeHtml(firstname != null ? firstname.trim() : null);
  }

  public String getAvailableSalutation() {
    if (member != null && isFieldMissing("salutation")) {
      return member.getSalutation();
    }
    return salutation;
  }

  public void setSalutation(String salutation) {
    this.salutation = JcmsUtil.escapeHtml(salutation != null ? salutation.trim() : null);
  }

  public String getAvailableOrganization() {
    if (member != null && isFieldMissing("organization")) {
      return member.getOrganization();
    }
    return organization;
  }

  public String getAvailableDepartment() {
    if (member != null && isFieldMissing("department")) {
      return member.getDepartment();
    }
    return department;
  }

  public void setOrganization(String organization) {
    this.organization = JcmsUtil.escapeHtml(organization != null ? organization.trim() : null);
  }

  public void setDepartment(String department) {
    this.department = JcmsUtil.escapeHtml(department != null ? department.trim() : null);
  }

  public String getAvailableJobTitle() {
    if (member != null && isFieldMissing("jobTitle")) {
      return member.getJobTitle();
    }
    return jobTitle;
  }

  public void setJobTitle(String jobTitle) {
    this.jobTitle = JcmsUtil.escapeHtml(jobTitle != null ? jobTitle.trim() : null);
  }

  public String getAvailablePhone() {
    if (member != null && isFieldMissing("phone")) {
      return member.getPhone();
    }
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = JcmsUtil.escapeHtml(phone != null ? phone.trim() : null);
  }

  public String getAvailableMobile() {
    if (member != null && isFieldMissing("mobile")) {
      return member.getMobile();
    }
    return mobile;
  }

  public void setMobile(String mobile) {
    this.mobile = JcmsUtil.escapeHtml(mobile != null ? mobile.trim() : null);
  }

  public String getAvailableAddress() {
    if (member != null && isFieldMissing("address")) {
      return member.getAddress();
    }
    return address;
  }

  public void setAddress(String address) {
    this.address = JcmsUtil.escapeHtml(address != null ? address.trim() : null);
  }

  public String getAvailableStreet() {
    if (member != null && isFieldMissing("street")) {
      return member.getStreet();
    }
    return street;
  }

  public void setStreet(String street) {
    this.street = JcmsUtil.escapeHtml(street != null ? street.trim() : null);
  }

  public String getAvailablePostalCode() {
    if (member != null && isFieldMissing("postalCode")) {
      return member.getPostalCode();
    }
    return postalCode;
  }

  public void setPostalCode(String postalCode) {
    this.postalCode = JcmsUtil.escapeHtml(postalCode != null ? postalCode.trim() : null);
  }

  public String getAvailablePoBox() {
    if (member != null && isFieldMissing("poBox")) {
      return member.getPoBox();
    }
    return poBox;
  }

  public void setPoBox(String poBox) {
    this.poBox = JcmsUtil.escapeHtml(poBox != null ? poBox.trim() : null);
  }

  public String getAvailableRegion() {
    if (member != null && isFieldMissing("region")) {
      return member.getRegion();
    }
    return region;
  }

  public void setRegion(String region) {
    this.region = JcmsUtil.escapeHtml(region != null ? region.trim() : null);
  }

  public String getAvailableLocality() {
    if (member != null && isFieldMissing("locality")) {
      return member.getLocality();
    }
    return locality;
  }

  public void setLocality(String locality) {
    this.locality = JcmsUtil.escapeHtml(locality != null ? locality.trim() : null);
  }

  public Group[] getAvailableGroups() {
    if (member != null && isFieldMissing("gids")) {
      return member.getDeclaredGroups();
    }
    return getGroups();
  }

  public void setGids(String[] gids) {
    // LinkedHashSet keeps the sent order and drops repeated groups. Unknown ids are skipped, so a
    // list of unknown ids gives an empty array, not null.
    LinkedHashSet groupSet = new LinkedHashSet();
    for (int i = 0; i < gids.length; i++) {
      Group group = channel.getGroup(gids[i]);
      if (group != null) {
        groupSet.add(group);
      }
    }
    groups = (Group[]) groupSet.toArray(new Group[0]);
  }

  public String getAvailableEmail() {
    if (member != null && isFieldMissing("email")) {
      return member.getEmail();
    }
    return email;
  }

  public void setEmail(String email) {
    this.email = JcmsUtil.escapeHtml(email != null ? email.trim() : null);
  }

  public boolean getAvailableEmailVisible() {
    if (member != null && isFieldMissing("emailVisible")) {
      return member.isEmailVisible();
    }
    // With no member value to keep, the default comes from the channel property
    // member.email.visible, which is true when unset.
    return isEmailVisible;
  }

  public void setEmailVisible(boolean emailVisible) {
    this.isEmailVisible = emailVisible;
  }

  public boolean getAvailableWebdavAccess() {
    if (member != null && isFieldMissing("webdavAccess")) {
      return member.getWebdavAccess();
    }
    return webdavAccess;
  }

  public void setWebdavAccess(boolean webdavAccess) {
    this.webdavAccess = webdavAccess;
  }

  public String getAvailableInfo() {
    if (member != null && isFieldMissing("info")) {
      return member.getInfo();
    }
    return info;
  }

  public void setInfo(String info) {
    // Escaped but not trimmed, unlike the other text fields.
    this.info = JcmsUtil.escapeHtml(info);
  }

  public boolean getAvailableAdmin() {
    if (member != null && isFieldMissing("admin")) {
      return member.isAdmin();
    }
    return admin;
  }

  public void setAdmin(boolean admin) {
    this.admin = admin;
  }

  /*
   * Right fields (Available field )
   */

  public String[] getGroupRight() {
    return groupRight;
  }

  public void setGroupRight(String[] groupRight) {
    // Any rights parameter raises rightsProvided, so getAvailableRightFromClassMap rebuilds the
    // map from the sets instead of keeping the member's map.
    rightsProvided = true;
    this.groupRight = groupRight;

    for (int i = 0; i < groupRight.length; i++) {
      if (Util.notEmpty(groupRight[i])) {
        groupRightSet.add(groupRight[i]);
      }
    }
  }

  public void setCanPublish(String[] canPublish) {
    rightsProvided = true;
    for (int i = 0; i < canPublish.length; i++) {
      if (Util.notEmpty(canPublish[i])) {
        publishSet.add(canPublish[i]);
      }
    }
  }

  public void setCanUpdate(String[] canUpdate) {
    rightsProvided = true;
    for (int i = 0; i < canUpdate.length; i++) {
      if (Util.notEmpty(canUpdate[i])) {
        updateSet.add(canUpdate[i]);
      }
    }
  }

  public void setCanDelete(String[] canDelete) {
    rightsProvided = true;
    for (int i = 0; i < canDelete.length; i++) {
      if (Util.notEmpty(canDelete[i])) {
        deleteSet.add(canDelete[i]);
      }
    }
  }

  public void setCids(String[] cids) {
    rightsProvided = true;
    // Ids the channel does not resolve are skipped; the resolved categories feed the overlap check
    // in validateCommonCreateSignup.
    for (int i = 0; i < cids.length; i++) {
      Category cat = channel.getCategory(cids[i]);
      if (cat != null) {
        rootSet.add(cat);
      }
    }
  }

  public void setUseCatMode(String useCatMode) {
    // Any value other than mbr or grpmbr maps to 2. Unlike setEditCatMode, this raises no flag.
    if (useCatMode.equals("mbr")) {
      this.useCatMode = 1;
    } else if (useCatMode.equals("grpmbr")) {
      this.useCatMode = 0;
    } else { // nomember
      this.useCatMode = 2;
    }
  }

  public void setEditCatMode(String editCatMode) {
    if (editCatMode.equals("mbr")) {
      this.editCatMode = 1;
    } else if (editCatMode.equals("grpmbr")) {
      this.editCatMode = 0;
    } else { // nomember
      this.editCatMode = 2;
      isGroupEditCat = true;
    }
  }

  public void setUsecids(String[] usecids) {
    for (int i = 0; i < usecids.length; i++) {
      Category cat = channel.getCategory(usecids[i]);
      if (cat != null) {
        useCategorySet.add(cat);
      }
    }
  }

  public TreeSet getAvailableUseCategorySet() {
    if (member != null && isFieldMissing("usecids")) {
      return member.getUseCategorySet();
    }
    return useCategorySet;
  }

  public void setReadcids(String[] readcids) {
    for (int i = 0; i < readcids.length; i++) {
      Category cat = channel.getCategory(readcids[i]);
      if (cat != null) {
        readCategorySet.add(cat);
      }
    }
  }

  public TreeSet getAvailableReadCategorySet() {
    if (member != null && isFieldMissing("readcids")) {
      return member.getReadCategorySet();
    }
    return readCategorySet;
  }

  public boolean getAvailableLdapSync() {
    if (member != null && isFieldMissing("ldapSync")) {
      return member.getLdapSync();
    }
    return ldapSync;
  }

  public void setLdapSync(boolean ldapSync) {
    this.ldapSync = ldapSync;
  }

  public boolean showDelegateMemberSet() {
    // no delegation for dbmember
    boolean isDBData = getMember() instanceof DBMember
        || HttpUtil.getBooleanParameter(getRequest(), "db", false);
    if (isDBData) {
      return false;
    }

    if (DelegationAuthenticationHandler.getInstance().isExcludedFromDelegation(getMember())) {
      return false;
    }

    // when loggedmember is editing own profile show anyway
    if (JcmsUtil.isSameId(getMember(), getLoggedMember())) {
      return true;
    }

    return checkAccess(
        isDBData ? "admin/users/dbmember" : "admin/users/member");

  }

  public void setDelegateMbrIds(String[] delegateMbrIds) {
    // Ids the channel does not resolve are skipped.
    for (int i = 0; i < delegateMbrIds.length; i++) {
      Member delegate = channel.getMember(delegateMbrIds[i]);
      if (delegate != null) {
        delegateMemberSet.add(delegate);
      }
    }
  }

  public TreeSet<Member> getAvailableDelegateMemberSet() {
    if (member != null && isFieldMissing("delegateMbrIds")) {
      return member.getDelegateMemberSet();
    }
    return delegateMemberSet;
  }

  /*
   * Organization chart fields
   */

  public Member getAvailableDeclaredManager() {
    if (member != null && isFieldMissing("declaredManager")) {
      return member.getDeclaredManager();
    }
    return declaredManager;
  }

  public void setDeclaredManager(String managerId) {
    this.declaredManager = channel.getMember(managerId);
  }

  public boolean showDeclaredManager() {
    // Hidden when usage resolves to 1. Otherwise it is shown only when the channel has an
    // organization root group, and showAssistant follows the same rule.
    if (1 == getAvailableUsage()) {
      return false;
    }

    // Show manager only if it's activated
    return (channel.getOrganizationRootGroup() != null);
  }

  public Member getAvailableAssistant() {
    if (member != null && isFieldMissing("assistant")) {
      return member.getAssistant();
    }
    return assistant;
  }

  public void setAssistant(String assistantId) {
    this.assistant = channel.getMember(assistantId);
  }

  public boolean showAssistant() {
    if (1 == getAvailableUsage()) {
      return false;
    }

    // Show assistant only if it's activated
    return (channel.getOrganizationRootGroup() != null);
  }

  public boolean getProfileEditor() {
    return profileEditor;
  }

  public void setProfileEditor(boolean profileEditor) {
    this.profileEditor = profileEditor;
  }

  public void setOpAddItem(String opAddItem) {
    // Only the presence of the parameter matters; its value is ignored.
    this.opAddItem = true;
  }

  public void setNotificationFormHandler(EditNotificationHandler handler) {
    this.notificationFormHandler = handler;
  }

  public void setLanguage(String language) {
    this.language = JcmsUtil.escapeHtml(language);
  }

  public String getAvailableLanguage() {
    if (member != null && isFieldMissing("language")) {
      return member.getLanguage();
    }

    // With no member value to keep and no language sent, the channel language is used.
    // getAvailableCountry and getAvailableZoneId fall back to the channel the same way.
    if (language == null) {
      return channel.getLanguage();
    }
    return language;
  }

  public void setCountry(String country) {
    this.country = JcmsUtil.escapeHtml(country);
  }

  public String getAvailableCountry() {
    if (member != null && isFieldMissing("country")) {
      return member.getCountry();
    }
    if (country == null) {
      return channel.getCountry();
    }
    return country;
  }

  public void setZoneId(String zoneId) {
    // ZoneId.of throws DateTimeException for a malformed or unknown zone id.
    this.zoneId = ZoneId.of(zoneId);
  }

  public ZoneId getAvailableZoneId() {
    if (member != null && isFieldMissing("zoneId")) {
      return member.getZoneId();
    }
    if (zoneId == null) {
      return channel.getZoneId();
    }
    return zoneId;
  }

  public void setSignupKey(String signupKey) {
    this.signupKey = signupKey;
  }

  public void setCharterAccepted(String val) {
    this.isCharterAccepted = true;
  }

  public void setCharterRefused(String val) {
    this.isCharterRefused = true;
  }

  public boolean getShowCharter() {
    return showCharter;
  }

  public void setRemovePhoto(boolean removePhoto) {
    this.removePhoto = removePhoto;
  }

  public Set<AlertRule> getAvailableAlertRuleSet() {
    // Without alertChannels in the request, a member whose custom rules are null gets one blank
    // AlertRule for the form. An empty custom set becomes the default rules, and a new member gets
    // the defaults. With alertChannels present, the rules are rebuilt from the form, and a single
    // blank form rule gives null.
    if (isFieldMissing("alertChannels")) {
      if (member != null) {
        Set<AlertRule> result = member.getAlertRuleSet(false);
        if (result == null) {
          // if there are no custom rules, we set the rule field of the form to any
          return Util.getHashSet(new AlertRule[] {new AlertRule()});
        }
        if (Util.isEmpty(result)) {
          result = AlertManager.getInstance().getDefaultAlertRuleSet();
        }

        return result;
      }
      return AlertManager.getInstance().getDefaultAlertRuleSet();
    }
    Set<AlertRule> result = buildAlertRuleSet();
    if (result == null) {
      return null;
    }
    return result;
  }

  public boolean isDefaultAlertRuleSet() {
    Set<AlertRule> member = getAvailableAlertRuleSet();
    // && binds tighter than ||, so this is true for a non-null empty set, or for any set, null
    // included, whose content equals the default rules.
    return member != null && Util.isEmpty(member)
        || Util.isSameContent(member, AlertManager.getInstance().getDefaultAlertRuleSet());
  }

  public void setAlertLevels(String[] levels) {
    if (logger.isTraceEnabled()) {
      logger.trace("setAlertLevels: " + Util.join(levels, ", "));
    }
    this.alertLevels = levels;
  }

  public void setAlertDomainNames(String[] domainNames) {
    if (logger.isTraceEnabled()) {
      logger.trace("setAlertDomainNames: " + Util.join(domainNames, ", "));
    }
    this.alertDomainNames = domainNames;
  }

  /**
   * Channel names for all rules as a string array
   */
  public void setAlertChannels(String[] alertChannelValues) {
    if (logger.isTraceEnabled()) {
      logger.trace("setAlertChannels: " + Util.join(alertChannelValues, ", "));
    }
    // For example, the values [newalertrule, A, newalertrule, newalertrule, B] map rule 0 to {A},
    // rule 1 to nothing and rule 2 to {B}. Names the manager does not know are dropped. Inside the
    // loop, the local channel hides the inherited channel field.
    int alertRuleIndex = -1;
    AlertManager am = AlertManager.getInstance();
    alertChannelMap = new TreeMap<>();
    for (String channelName : alertChannelValues) {
      if (NEWALERTRULE_MARK.equals(channelName)) {
        alertRuleIndex++;
      } else {
        AlertChannel channel = am.getAlertChannel(channelName);
        if (channel != null) {
          alertChannelMap.computeIfAbsent(alertRuleIndex, i -> new HashSet<AlertChannel>())
              .add(channel);
        }
      }
    }
  }

  /**
   * Builds the member alert ruleset according to the parameter action parameters expected to have the same length and to be
   * in the same order.
   * 
   * @return the ruleset, an empty set if no levels nor domains were sent, or null if the form sent a single empty rule
   * @see #setAlertChannels(String[])
   * @see #setAlertDomainNames(String[])
   * @see #setAlertLevels(String[])
   */
  protected Set<AlertRule> buildAlertRuleSet() {
    Set<AlertRule> result = new TreeSet<>();
    // When neither levels nor domains were sent, an empty set is returned, which
    // isDefaultAlertRuleSet treats as the default.
    if (Util.isEmpty(alertLevels) && Util.isEmpty(alertDomainNames)) {
      return Collections.emptySet();
    }
    if (isNoAlertRule()) {
      return null;
    }
    // The rule count comes from alertLevels, so alertDomainNames needs at least as many entries,
    // in the same order.
    int s = alertLevels.length;
    // iterate the fields in order and mount the rules according to what is sent
    for (int i = 0; i < s; i++) {
      if (logger.isTraceEnabled()) {
        logger.trace("buildAlertRuleSet: Building rule n°" + i);
      }
      AlertRule rule = new AlertRule();
      Alert.Level level = Alert.Level.getFromKey(alertLevels[i]);
      if (logger.isTraceEnabled()) {
        logger.trace("buildAlertRuleSet: retrieved level: " + level);
      }
      rule.setLevel(level);
      String domainName = alertDomainNames[i];
      if (Util.notEmpty(domainName)) {
        // A name without a dot, such as x, sets only the domain; a name like x.y sets domain x and
        // name y. Each is kept only when a label property exists for the user language, otherwise
        // the rule has no domain.
        int index = domainName.indexOf(".");
        if (index < 0) {
          String domain = domainName;
          if (channel.containsProperty(userLang + ".alert.name." + domain)) {
            rule.setDomain(domain);
          }
        } else {
          String domain = domainName.substring(0, index);
          String name = domainName.substring(index + 1);
          if (channel.containsProperty(userLang + ".alert.name." + domain + "." + name)) {
            rule.setDomain(domain);
            rule.setName(name);
          }
        }
      }
      if (alertChannelMap != null) {
        // Gets the channel set stored at index i, or null when that rule had no channel.
        rule.setAlertChannelSet(alertChannelMap.get(i));
      }

      // Rules left empty are dropped, and the TreeSet orders the rules and drops any that compare
      // equal.
      if (rule.notEmpty()) {
        result.add(rule);
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace("buildAlertRuleSet: " + Util.join(result, ", "));
    }
    return result;
  }

  /**
   * Did the form send a single empty rule (any level, no domain, no channel)?
   * 
   * @return true if the only rule sent by the form is empty.
   */
  private boolean isNoAlertRule() {
    // True only for exactly one level that is empty or any, exactly one domain that is the empty
    // string, and no channel at all.
    if (Util.getSize(alertLevels) != 1 || (!Util.isEmpty(alertLevels[0]) && !"any".equals(alertLevels[0]))) {
      return false;
    }
    if (Util.getSize(alertDomainNames) != 1 || !"".equals(alertDomainNames[0])) {
      return false;
    }
    return Util.isEmpty(alertChannelMap);
  }

  /**
   * Skip rights checks & processing methods not used when profileEditor = true <br/>
   * If you need to check if member is profileEditor you should use {@link #getProfileEditor()}.
   */
  public void setAnonymousOpOnly(boolean anonymousOpOnly) {
    this.anonymousOpOnly = anonymousOpOnly;
  }

  public void setMemberAlertSettingsFormHandler(MemberAlertSettingsHandler handler) {
    this.memberAlertSettingsHandler = handler;
  }


  /**
   * @see #memberAlertSettingsHandler
   */
  public MemberAlertSettingsHandler getMemberAlertSettingsHandler() {
    return memberAlertSettingsHandler;
  }
}
