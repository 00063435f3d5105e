package com.daldator.jcms.caddy;

import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.handler.EditMemberHandler;
import com.daldator.jcms.ldap.SyncLdapHandler;
import com.daldator.jcms.member.MemberDeleteManager;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Api for managing a {@link MemberCaddy}
 * 
 */
public class MemberCaddyManagerHandler extends AbstractMemberCaddyManagerHandler {

  public static final String REVISION = "$Revision: 135708 $";

  private static final Logger logger = Logger.getLogger(MemberCaddyManagerHandler.class);


  //
  // Constants definition
  //

  // tabs
  public static final int ADVANCED_TAB = 0;

  public static final int GROUPS_TAB = 1;

  public static final int READ_RIGHTS_TAB = 2;

  public static final int ACTIVATION_MAIL_TAB = 3;

  public static final int SENDMAIL_TAB = 4;

  //
  // Member fields definitions
  //

  protected String password1;

  protected String password2;
  

  //
  // Common fields computation
  //

  protected boolean commonEmailVisible = false;

  protected boolean commonEmailVisibleAvailable = false;

  protected boolean commonWebdavAccess = false;

  protected boolean commonWebdavAccessAvailable = false;

  protected boolean isWebdavAccessProvided = false;

  protected boolean isWebdavAccess = false;

  protected boolean commonLdapSync = false;

  protected boolean commonLdapSyncAvailable = false;
  
  protected String commonLanguage = null;
  
  protected boolean noRights = false;

  public final static String NOT_COMMON = "_not_common_";

  // Map of common group membership among selected members
  // Boolean.TRUE => all selected members belong to the given group
  // Boolean.FALSE => some members don't belong to the given group
  // group not in map => no members belong to the group
  protected HashMap<Group, Boolean> commonGroupMap = new HashMap<Group, Boolean>();

  // computed auth type, null if different
  protected EditMemberHandler.AuthType commonAuthType = null;

  protected boolean noDelegates = false;

  protected boolean noReadCategory, noCommonReadCategory;

  // Read rights - Form fields
  protected HashSet<Category> readCategorySet = new HashSet<Category>();

  // Read rights - Computed fields
  protected HashSet<Category> commonReadCategorySet = new HashSet<Category>();

  //
  // Private fields
  //

  HashSet<Member> workingMemberSet = null;

  //
  // Utility Methods
  //

  protected void computeWorkingMemberSet() {

    // Initialize working set with caddy members
    workingMemberSet = new HashSet(getCaddy().memberSet);
    // Remove the default caddy message if necessary
    setDefaultCaddyMessage(workingMemberSet);
  }

  /**
   * Compute what is common to all selected members in caddy
   */
  protected void compute() {

    // With no members, every "Available" flag stays false and the common sets and map stay empty.
    if (Util.isEmpty(workingMemberSet)) {
      return;
    }

    Iterator<Member> it = workingMemberSet.iterator();

    // Initialize common fields with first member

    Member m = it.next();

    // Read rights
    if (!noReadCategory && m.getReadCategorySet() != null) {
      // A first member with no read rights leaves the common set empty, so the intersection can
      // never grow.
      commonReadCategorySet.addAll(m.getReadCategorySet());
    }

    // Email visible
    commonEmailVisible = m.isEmailVisible();
    commonEmailVisibleAvailable = true;

    // Webdav access
    commonWebdavAccess = m.getWebdavAccess();
    commonWebdavAccessAvailable = true;

    // LDAP sync
    commonLdapSync = m.getLdapSync();
    commonLdapSyncAvailable = true;

    // language
    commonLanguage = m.getLanguage();
    
    // Declared groups
    TreeSet allGroups = (TreeSet) channel.getDataSet(Group.class);
    TreeSet commonMemberGroups = new TreeSet();

    if (Util.notEmpty(m.getDeclaredGroups())) {
      Util.addAll(m.getDeclaredGroups(), commonMemberGroups);
    }
    // Only groups in the channel's Group data set are recorded. Other declared groups never enter
    // commonGroupMap.
    Iterator<Group> allGroupsit = allGroups.iterator();
    while (allGroupsit.hasNext()) {
      Group g = allGroupsit.next();
      if (commonMemberGroups.contains(g)) {
        commonGroupMap.put(g, Boolean.TRUE);
      }
    }

    // auth type
    commonAuthType = getAuthTypeFromMember(m);

    // Loop over other members
    while (it.hasNext()) {
      m = it.next();

      // Common read rights
      if (!noReadCategory) {
        // Each member narrows the common set to the rights every member so far holds.
        commonReadCategorySet = (HashSet<Category>) Util.interSet(commonReadCategorySet, m.getReadCategorySet());
      }

      // Common email visible status
      if (commonEmailVisibleAvailable) {
        // The flag is cleared at the first member that differs, and later members no longer
        // matter.
        if (commonEmailVisible != m.isEmailVisible()) {
          commonEmailVisibleAvailable = false;
        }
      }

      // Common webdav access status
      if (commonWebdavAccessAvailable) {
        if (commonWebdavAccess != m.getWebdavAccess()) {
          commonWebdavAccessAvailable = false;
        }
      }

      // Common LDAP sync
      if (commonLdapSyncAvailable) {
        if (commonLdapSync != m.getLdapSync()) {
          commonLdapSyncAvailable = false;
        }
      }

      // Common language
      String lang = m.getLanguage();
      // Once null, the language stays null. If the first member has no language, no common
      // language is ever reported.
      if (commonLanguage != null && !commonLanguage.equals(lang)) {
        commonLanguage = null;
      }
      
      // Common Declared groups
      commonMemberGroups.clear();
      if (Util.notEmpty(m.getDeclaredGroups())) {
        Util.addAll(m.getDeclaredGroups(), commonMemberGroups);
      }
      allGroupsit = allGroups.iterator();
      while (allGroupsit.hasNext()) {
        Group g = allGroupsit.next();
        // Boolean.TRUE means all previous members belong to the group
        // Boolean.FALSE means some member is not in the group
        // null means no caddy member is in the group
        Boolean gBool = commonGroupMap.get(g);
        // The map moves from absent to TRUE only for the first member, and never goes back. A
        // group becomes FALSE when this member is in it but an earlier one was not, or when this
        // member is out of it but an earlier one was in. Once FALSE, it stays FALSE. For example,
        // A in G then B not in G gives G = FALSE.
        boolean isInGroup = commonMemberGroups.contains(g);
        // Not interested if
        // No member is in the group and no caddy member is in the group
        boolean notInterested = !isInGroup && gBool == null;
        // All members are in the group and all members are in the group
        notInterested = notInterested || (isInGroup && gBool != null && gBool == Boolean.TRUE);
        if (notInterested) {
          continue;
        }
        commonGroupMap.put(g, Boolean.FALSE);
      }

      // auth type
      EditMemberHandler.AuthType charAuthType = getAuthTypeFromMember(m);
      // A null commonAuthType means the members differ, and stays null for the rest of the loop.
      if (commonAuthType != null) {
        if (charAuthType != commonAuthType) {
          commonAuthType = null;
        }
      }

    }

  }

  private EditMemberHandler.AuthType getAuthTypeFromMember(Member member) {
    if (member == null) {
      return null;
    }
    // Disabled is checked first, so a disabled external account reports DISABLED.
    if (member.isDisabled()) {
      return EditMemberHandler.AuthType.DISABLED;
    }
    if (member.isExternalAuthentication()) {
      return EditMemberHandler.AuthType.EXTERNAL;
    }
    return EditMemberHandler.AuthType.ALL;
  }

  @Override
  public String getAvailableAuthType() {
    // A value posted by the form takes precedence over the one computed from the members.
    return (authType != null) ? authType.toString()
        : (commonAuthType != null) ? commonAuthType.toString() : null;
  }

  /**
   * Basic member caddy manager constructor
   */
  public MemberCaddyManagerHandler() {
    // Default subject and content for the activation mail
    for (String lang : channel.getLanguageList()) {
      // Passing the placeholders as arguments keeps "{0}".."{5}" in the stored text, so they can
      // be filled in later.
      activationMailSubjectML.put(lang, JcmsUtil.glp(lang, "ui.work.mbr-caddy.txt.activation-mail.subject", "{0}", "{1}", "{2}", "{3}", "{4}", "{5}"));
      activationMailContentML.put(lang, JcmsUtil.glp(lang, "ui.work.mbr-caddy.txt.activation-mail.content", "{0}", "{1}", "{2}", "{3}", "{4}", "{5}"));
    }
  }

  //
  // Hook methods to MemberCaddyManagerHandler
  //

  @Override
  public boolean processAction() throws IOException {

    // No right
    if (!isLogged) {
      sendForbidden();
      return true;
    }

    // Check password
    if (Util.notEmpty(password1) && !password1.equals(password2)) {
      setErrorMsg(glp("msg.member-editor.password-error"));
      return false;
    }

    // This must run before compute() and before any perform method, because they all iterate
    // workingMemberSet.
    computeWorkingMemberSet();

    // Initialize common elements between members
    compute();

    // Synchronize with LDAP
    if (validateSyncLDAP()) {
      return performSyncLDAP();
    }

    // Detach from LDAP
    if (validateDetachFromLDAP()) {
      return performDetachFromLDAP();
    }

    // Disable
    if (validateDisable()) {
      return performDisable();
    }

    // Activate
    if (validateActivate()) {
      return performActivate();
    }

    // SendMail
    if (validateSendMail()) {
      return performSendMail();
    }

    // Try super implementation
    return super.processAction();
  }

  @Override
  boolean performRedirectOnSuccess() throws IOException {
    return performRedirectOnSuccess("work/caddy/memberCaddyManager.jsp");
  }

  //
  // Mass Sync LDAP
  //

  boolean validateSyncLDAP() {
    if (Util.isEmpty(opSyncLDAP)) {
      return false;
    }

    return true;
  }

  boolean performSyncLDAP() throws IOException {
    SyncLdapHandler.synchronizeMembers(workingMemberSet, this);
    return performRedirectOnSuccess();
  }

  //
  // Mass detach from LDAP
  //

  boolean validateDetachFromLDAP() {
    if (Util.isEmpty(opDetachFromLDAP)) {
      return false;
    }

    return true;
  }

  boolean performDetachFromLDAP() throws IOException {

    boolean statusNotOK = false;

    for (Member m : workingMemberSet) {

      // Update
      Member updateInstance = (Member) m.getUpdateInstance();
      HashMap context = getControllerContext();

      // Update fields
      updateInstance.setLastLdapSynchro(null);
      updateInstance.setLdapSync(false);

      // Check
      ControllerStatus objStatus = updateInstance.checkUpdate(loggedMember, context);

      // Update status
      if (!processMultipleStatus(updateInstance, objStatus)) {
        statusNotOK = true;
        continue;
      }

      // Update member
      updateInstance.performUpdate(loggedMember);

    }

    // The earlier warning from the session is appended after the caddy-level message.
    if (statusNotOK) {
      String msg = JcmsContext.getWarningMsgSession(request);
      setWarningMsgSession(glp("msg.work.mbr-caddy.pb-update") + "<br>" + msg);
    }

    return performRedirectOnSuccess();

  }

  //
  // Mass disable
  //

  boolean validateDisable() {
    if (Util.isEmpty(opDisable)) {
      return false;
    }

    return true;
  }

  boolean performDisable() throws IOException {

    boolean statusNotOK = false;

    for (Member m : workingMemberSet) {

      // The logged member is never disabled by this action. The warning is shown only to an admin.
      if (JcmsUtil.isSameId(loggedMember, m)) {
        if (loggedMember.isAdmin()) {
          String msg1 = Util.getString(JcmsContext.getWarningMsgSession(request), "");
          setWarningMsgSession(glp("msg.work.mbr-caddy.pb-disable-self")
              + (Util.notEmpty(msg1) ? ("<br />" + msg1) : ""));
        }
        continue;
      }

      // Disable
      Member updateInstance = (Member) m.getUpdateInstance();
      HashMap context = getControllerContext();

      // Update fields
      if (updateInstance.isLdapAccount()) {
        // detach from ldap
        updateInstance.setLastLdapSynchro(null);
        updateInstance.setLdapSync(false);
      }
      updateInstance.disable();

      // Check
      ControllerStatus objStatus = updateInstance.checkUpdate(loggedMember, context);

      // Update status
      if (!processMultipleStatus(updateInstance, objStatus)) {
        statusNotOK = true;
        continue;
      }

      logger.info("Disabling member " + m.getId() + ", " + m.getLogin() + ", " + m);
      // Update member
      updateInstance.performUpdate(loggedMember);

    }

    if (statusNotOK) {
      String msg = Util.getString(JcmsContext.getWarningMsgSession(request), "");
      setWarningMsgSession(glp("msg.work.mbr-caddy.pb-update") + (Util.notEmpty(msg) ? ("<br />" + msg) : ""));
    }

    return performRedirectOnSuccess();

  }

  @Override
  public Class<? extends Data> getDataClass() {
    return Member.class;
  }

  @Override
  public Logger getLogger() {
    return logger;
  }

  @Override
  public Iterable<Member> getIterable() {
    return workingMemberSet;
  }

  @Override
  public int getActivationMailTabIndex() {
    return ACTIVATION_MAIL_TAB;
  }

  @Override
  public int getSendMailTabIndex() {
    return SENDMAIL_TAB;
  }

  @Override
  boolean validateUpdate() {

    if (Util.isEmpty(opUpdate)) {
      return false;
    }

    if (!validateSearchAndReplace()) {
      return false;
    }

    return true;
  }

  @Override
  boolean performUpdate() throws IOException {

    //
    // Compute the read rights that must be added/removed if necessary
    //
    HashSet commonReadCatSet = commonReadCategorySet;

    Set selectedReadCatSet = (noReadCategory || noCommonReadCategory) ? new HashSet() : readCategorySet;

    // Computes which read rights to strip and which to grant. For example, with common rights
    // {A,B} and selected {B,C}, A is removed and C is added. An empty selection removes nothing
    // unless noCommonReadCategory is set, in which case every common right is removed.
    Set removedReadCatSet = (!noCommonReadCategory && selectedReadCatSet.size() <= 0) ? new HashSet() : Util.subSet(commonReadCatSet, selectedReadCatSet);
    Set addedReadCatSet = Util.subSet(selectedReadCatSet, commonReadCatSet);

    if (logger.isDebugEnabled()) {
      logger.debug("commonReadCatSet: " + Util.join(commonReadCatSet, ","));
      logger.debug("selectedReadCatSet: " + Util.join(selectedReadCatSet, ","));
      logger.debug("removedReadCatSet: " + Util.join(removedReadCatSet, ","));
      logger.debug("addedReadCatSet: " + Util.join(addedReadCatSet, ","));
      logger.debug("");
    }

    // 
    // Update all caddy members
    //
    boolean statusNotOK = false;

    for (Member m : workingMemberSet) {

      // Update
      Member updateInstance = (Member) m.getUpdateInstance();
      HashMap context = getControllerContext();

      // Check whether the member is an account
      boolean isAccount = m.isAccount();

      // Update fields
      // Update account type before password
      if (usageProvided) {
        updateInstance.setUsage(usage);
        if (isAccount && updateInstance.isContact()) {
          updateInstance.setPassword("*");
        }
      }
      
      // Applies the new password (encrypted) to every member.
      if (password1 != null) {
        updateInstance.setPassword(channel.crypt(password1));
      }
      
      updateMemberAuthType(updateInstance);
      
      if (isEmailVisibleProvided) {
        updateInstance.setEmailVisible(isEmailVisible);
      }

      if (isWebdavAccessProvided) {
        updateInstance.setWebdavAccess(isWebdavAccess);
      }

      if (isLdapSyncProvided) {
        updateInstance.setLdapSync(isLdapSync);
      }
      if (language != null) {
        updateInstance.setLanguage(language);
      }
      
      HashSet mbrReadCatSet = m.getReadCategorySet() != null ? new HashSet(
          m.getReadCategorySet()) : new HashSet();

      // Each member keeps its own non-common rights. Continuing the example, a member holding
      // {A,B,D} ends with {B,C,D}.
      Set newReadCatSet = noReadCategory ? new HashSet() : Util.unionSet(
          Util.subSet(mbrReadCatSet, removedReadCatSet), addedReadCatSet);

      if (logger.isDebugEnabled()) {
        logger.debug(m);
        logger.debug("\tmbrReadCatSet: " + Util.join(mbrReadCatSet, ","));
        logger.debug("\tnewReadCatSet: " + Util.join(newReadCatSet, ","));
        logger.debug("");
      }

      // The rights are stored as a TreeSet.
      updateInstance.setReadCategorySet(new TreeSet(newReadCatSet));
          
      TreeSet newDeclaredGroups = new TreeSet();
      if (Util.notEmpty(updateInstance.getDeclaredGroups())) {
        Util.addAll(updateInstance.getDeclaredGroups(), newDeclaredGroups);
      }
      // A checked group is added and an unchecked one is removed. Groups missing from groupMap
      // keep the member's current membership.
      for(Map.Entry<Group, Boolean> e : groupMap.entrySet()) {
        Group g = e.getKey();
        Boolean gIsChecked = e.getValue();
        if (gIsChecked != null && gIsChecked) {
          newDeclaredGroups.add(g);
        }
        else {
          newDeclaredGroups.remove(g);
        }
      }
      // The merged membership replaces the member's declared groups as an array.
      updateInstance.setDeclaredGroups((Group[]) newDeclaredGroups.toArray(new Group[newDeclaredGroups.size()]));
      
      // Clears class rights and use categories, and resets the use category mode.
      if(noRights) {
        updateInstance.setRightFromClassMap(new HashMap());
        updateInstance.setUseCategorySet(new TreeSet());
        updateInstance.setUseCategoryMode(2);
      }
      
      if(noPhoto) {
        updateInstance.removeAllPhotos(true);
        updateInstance.setPhoto(null);
      }

      // noDelegates can only be true for an admin; see setNoDelegates.
      if(noDelegates) {
        updateInstance.setDelegateMemberSet(new TreeSet<>());
      }

      // Check
      ControllerStatus objStatus = updateInstance.checkUpdate(loggedMember, context);

      // Update status
      if (!processMultipleStatus(updateInstance, objStatus)) {
        statusNotOK = true;
        continue;
      }

      // Update member
      updateInstance.performUpdate(loggedMember);

      // Data extensions are deleted only for members whose update passed its check.
      if (deleteDataExtension) {
        deleteDataExtension(updateInstance, context);
      }
    }

    // Warn if at least one status is not ok
    if (statusNotOK) {
      String msg = JcmsContext.getWarningMsgSession(request);
      setWarningMsgSession(glp("msg.work.mbr-caddy.pb-update") + "<br>" + msg);
    }

    return performRedirectOnSuccess();
  }
  

  //
  // Mass delete
  //

  @Override
  boolean validateDelete() {
    if (Util.isEmpty(opDelete)) {
      return false;
    }
    return true;
  }

  @Override
  boolean performDelete() throws IOException {

    int deletedCount = 0;

    boolean statusNotOK = false;

    for (Member m : workingMemberSet) {

      HashMap context = getControllerContext();

      // If the deletion is already pending, just remove the item
      if (MemberDeleteManager.getInstance().hasPendingDeletion(m)) {
        caddy.remove(m);
        continue;
      }

      // Check delete
      ControllerStatus objStatus = m.checkDelete(loggedMember, context);

      // Update status
      if (!processMultipleStatus(m, objStatus)) {
        statusNotOK = true;
        continue;
      }

      // deletedCount counts only deletions started in this call. Pending ones are not counted.
      m.performDeleteAsync(loggedMember, context);
      deletedCount++;

      caddy.remove(m);
    }

    // Warn if at least one error
    if (statusNotOK) {
      String msg = JcmsContext.getWarningMsgSession(request);
      setWarningMsgSession(glp("msg.work.mbr-caddy.pb-delete") + "<br>" + msg);
    }

    // The asynchronous message is used only if at least one deletion was started here.
    if (MemberDeleteManager.getInstance().isAsyncDeleteEnabled() && deletedCount > 0) {
      // Display custom asynchronous deletion message
      messageOnSuccess = glp("msg.work.mbr-caddy.async-delete");
    }

    // Hide empty caddy message if display
    getSession().setAttribute("hideEmptyCaddyMessage", Boolean.TRUE);

    return performRedirectOnSuccess();
  }

  //
  // Mass clear caddy
  //

  @Override
  boolean validateClearCaddy() {
    if (Util.isEmpty(opClearCaddy)) {
      return false;
    }
    return true;
  }

  @Override
  boolean performClearCaddy() throws IOException {
    getCaddy().clearMembers();
    return performRedirectOnSuccess();
  }

  //
  // Bean methods
  //

  public void setPassword1(String password1) {
    this.password1 = password1;
  }

  public void setPassword2(String password2) {
    this.password2 = password2;
  }
  
  public boolean isComputedEmailVisibleAvailable() {
    return commonEmailVisibleAvailable;
  }
  
  public boolean getComputedEmailVisible() {
    return commonEmailVisible;
  }

  public void setWebdavAccess(boolean isWebdavAccess) {
    this.isWebdavAccess = isWebdavAccess;
    // Records that the form sent the field, so performUpdate applies it. Without this call,
    // members keep their own value.
    isWebdavAccessProvided = true;
  }
  
  public boolean isComputedWebdavAccessAvailable() {
    return commonWebdavAccessAvailable;
  }
  
  public boolean getComputedWebdavAccess() {
    return commonWebdavAccess;
  }
  
  public boolean isComputedLdapSyncAvailable() {
    return commonLdapSyncAvailable;
  }
  
  public boolean getComputedLdapSync() {
    return commonLdapSync;
  }
  
  public String getComputedLanguage() {
    return commonLanguage;
  }

  public void setNoRights(boolean noRights) {
    this.noRights = noRights;
  }

  public boolean getNoRights() {
    return noRights;
  }

  public final void setNoDelegates(boolean value) {
    // A non-admin can never turn this on. The value is forced to false.
    noDelegates = isAdmin && value;
  }

  public final boolean getNoDelegates() {
    return noDelegates;
  }


  public Set<Group> getCommonGroups() {
    TreeSet commonGroups = new TreeSet(Group.getWorkspaceComparator());
    // Only groups shared by all members are returned, sorted by workspace. Partial (FALSE) entries
    // are left out.
    commonGroupMap.entrySet().stream().filter(e -> e.getValue() == Boolean.TRUE).forEach(e -> commonGroups.add(e.getKey()));
    return commonGroups;
  }

  /**
   * Checkbox sent by form, true if current user do not want to modify the
   * <code>readCatSet</code> property of the selected members
   */
  public void setNoReadCategory(boolean noReadCategory) {
    this.noReadCategory = noReadCategory;
  }

  /**
   * Checkbox sent by form, true if current user do not want to modify the
   * <code>readCatSet</code> property of the selected members
   */
  public boolean getNoReadCategory() {
    return noReadCategory;
  }

  /**
   * Checkbox sent by form, true if selected members should have no read rights
   * since for the moment there are none, the common read rights of all the
   * members will be removed
   */
  public void setNoCommonReadCategory(boolean noCommonReadCategory) {
    this.noCommonReadCategory = noCommonReadCategory;
  }

  /**
   * Checkbox sent by form, true if selected members should have no read rights
   * since for the moment there are none, the common read rights of all the
   * members will be removed
   */
  public boolean getNoCommonReadCategory() {
    return noCommonReadCategory;
  }

  /**
   * Categories selected by user to be added as common rights. For the moment it
   * consists only in a read right.
   */
  public void setReadcids(String[] cids) {
    // A null array keeps the previous selection. Ids that match no category are dropped silently.
    if (cids != null) {
      readCategorySet = new HashSet();

      for (int i = 0; i < cids.length; i++) {
        Category cat = channel.getCategory(cids[i]);

        if (cat != null) {
          readCategorySet.add(cat);
        }
      }
    }
  }

  /**
   * The set of categories that will be added - or removed when no categories
   * has been marked in the list
   * 
   * @return a set of categories that will be added/removed from the common
   *         rights
   */
  public HashSet<Category> getReadCategorySet() {
    // An empty selection falls back to the members' common rights, so the form shows what they
    // currently share.
    if (Util.notEmpty(readCategorySet)) {
      return readCategorySet;
    }
    else {
      return commonReadCategorySet;
    }
  }

}
