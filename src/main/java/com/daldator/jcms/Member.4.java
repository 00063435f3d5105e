package com.daldator.jcms;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertManager;
import com.daldator.jcms.alert.AlertRule;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.security.BCryptUtil;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.MailUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;

public class Member extends Data implements EditableData {

  private static final Logger logger = Logger.getLogger(Member.class);

  private static final MemberIndexManager indexMgr = MemberIndexManager.getInstance();

  // 0 : account, 1 : contact
  protected int usage = 0;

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

  protected String login = "";

  protected String name;

  protected String firstName;

  protected String salutation;

  protected String organization;

  protected String department;

  protected String email = "";

  protected String country;

  protected String photo;

  protected boolean isAdmin = false;

  // Logiquement 0, 1 ou 2
  protected int useCategoryMode = 0;

  protected String language;

  protected TreeSet<Category> useCategorySet;

  protected TreeSet<Category> readCategorySet;

  // Delegation
  protected TreeSet<Member> delegateMemberSet;

  protected HashSet<String> delegateMemberSetDBID;

  /**
   * Set of Alert Rule
   */
  protected transient Set<AlertRule> alertRuleSet = Collections.EMPTY_SET;

  protected transient Group[] groups;

  protected transient String fullName;

  protected transient String fullEmail;

  protected transient Locale locale;

  protected transient boolean isWorkspaceSetUpToDate;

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
    if ((useCategoryMode != 2) && (useCategorySet != null)) {
      return_.addAll(useCategorySet);
    }

    if (useGroups && (useCategoryMode != 1) && (groups != null)) {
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
        return cat.isSelectable();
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

  protected transient Set<String> delegateMbrIdSet = null;

  protected transient boolean delegateMbrIdSetInit = false;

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

    Set<Workspace> res = indexMgr.getWorkspaceSet(this);
    return res;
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
  public String getDataImage(String lang, boolean before) {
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

}
