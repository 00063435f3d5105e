package com.daldator.jcms.caddy;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.FriendlyURLManager;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Caddy manager handler for {@link com.daldator.jcms.Category}
 * <p>
 * This allow to:
 * <ul>
 * <li>view the caddy's data</li>
 * <li>remove data independently from each other using the corresponding checkbox</li>
 * <li>clear the whole caddy at once using buttons</li>
 * <li>modify data's attributes in batch</li>
 * <li>delete data in batch</li>
 * </ul>
 */
public class CategoryCaddyManagerHandler extends AbstractCaddyManagerHandler {

  public static final String REVISION = "$Revision: 134832 $";

  //
  // ACTION PARAMETER
  //

  //
  // Updating Data Properties
  //

  protected boolean noSynonyms   = false;
  protected boolean noIcon       = false;
  protected boolean noImage      = false;
  protected boolean noColor      = false;

  //
  // Updating Category properties
  //

  protected boolean selectable;
  protected boolean selectableProvided = false;
  protected boolean commonSelectable;
  protected boolean commonSelectableAvailable = false;

  // Controls the current checkbox state displayed in the JSP
  protected boolean noReadRight;

  protected TreeSet<Member> authorizedMemberSet, commonAuthorizedMemberSet;
  protected int authorizedMemberSetAddCount = 0;

  protected Group[] authorizedGroups = new Group[0], commonAuthorizedGroups = new Group[0];
  protected int authorizedGroupsAddCount = 0;

  protected Category parent;
  protected boolean  parentProvided = false;
  protected Category commonParent;
  protected boolean  commonParentAvailable = false;

  protected boolean removeFriendlyURLs, generateFriendlyURLs;

  HashSet<Category> workingCatSet = null;

  /**
   * Add the caddy content to the current instance. This will also check the
   * state of the caddy so that if it is empty, an appropriate message will be
   * set in this handler.
   * <p>
   * Subclass can overwrite this method. Subclass could use super to compute the workingCatSet property.
   */
  protected void computeWorkingCatSet() {
    // Works on a copy of the caddy's category set, so the update and delete loops below iterate
    // this handler's own set.
    workingCatSet = new HashSet<Category>(getCaddy().categorySet);

    if (Util.isEmpty(workingCatSet)) {
      setInfoMsg(glp("msg.work.cat-caddy.empty"));
    }
  }

  /**
   * Compute common properties of all selected categories The properties reported in the JSP depending on this compute
   * are: - CommonSelectable - CommonAuthorizedGroups - CommonAuthorizedMemberSet - CommonParent
   */
  protected void compute() {
    // With an empty caddy, the common properties keep their defaults: both "available" flags
    // false, no common groups and a null common member set.
    if (Util.isEmpty(this.workingCatSet)) {
      return;
    }
    // Initialize common properties to first caddy's element properties
    Iterator<Category> it = this.workingCatSet.iterator();
    // The first category seeds every common value. HashSet order is unspecified, but intersections
    // and equality checks give the same result whichever category comes first.
    Category cCat = it.next();
    // init selectable
    this.commonSelectable = cCat.isSelectable();
    this.commonSelectableAvailable = true;
    // init authorized groups
    Set<Group> commonGroupSet = !Util.isEmpty(cCat.getAuthorizedGroupSet()) ? new HashSet<Group>(cCat
        .getAuthorizedGroupSet()) : null;
    // init authorized member
    Set<Member> commonMemberSet = !Util.isEmpty(cCat.getAuthorizedMemberSet()) ? new HashSet<Member>(cCat
        .getAuthorizedMemberSet()) : null;
    // init common parent
    this.commonParent = cCat.getParent();
    this.commonParentAvailable = true;

    // Process caddy's elements for common attribute value
    while (it.hasNext()) {
      cCat = it.next();
      // selectable
      if (this.commonSelectable != cCat.isSelectable()) {
        this.commonSelectableAvailable = false;
      }
      // Authorized groups
      commonGroupSet = Util.interSet(commonGroupSet, cCat.getAuthorizedGroupSet());
      // Authorized member
      commonMemberSet = Util.interSet(commonMemberSet, cCat.getAuthorizedMemberSet());
      // common parent
      if (this.commonParent != cCat.getParent()) {
        this.commonParentAvailable = false;
      }
    }
    // No common group yields an empty array, but no common member yields null, so the two getters
    // below represent "none" differently.
    this.commonAuthorizedGroups = commonGroupSet != null ? commonGroupSet.toArray(new Group[0]) : new Group[0];
    this.commonAuthorizedMemberSet = commonMemberSet != null ? new TreeSet<Member>(commonMemberSet) : null;
  }

  public boolean processAction() throws IOException {
    // Only logged members allowed to edit categories get past this point. Returning true tells the
    // caller the request has been answered.
    if (!isLogged || !loggedMember.canEditCategories()) {
      sendForbidden();
      return true;
    }
    // override base computeCaddy for category list
    computeWorkingCatSet();
    // Compute common property of all categories in the caddy
    compute();

    return super.processAction();
  }
  
  // /////////////////////////////////////////
  //
  // OPERATION IMPLEMENTATION
  //
  // /////////////////////////////////////////

  boolean performRedirectOnSuccess() throws IOException {
    return performRedirectOnSuccess("work/caddy/categoryCaddyManager.jsp");
  }

  @Override
  public Class<? extends Data> getDataClass() {
    return Category.class;
  }

  // /////////////////////////////////////////
  // DATA ACTION
  // /////////////////////////////////////////

  //
  // DATA UPDATE
  //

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
    final String[] emptyStringArray = {};

    // Compute the difference the new state and the original commonProperties
    TreeSet<Group> newGroupSet = new TreeSet<Group>(Arrays.asList(this.commonAuthorizedGroups));
    // authorizedGroups stays an empty array unless setAuthorizedGroups ran, and then every common
    // group counts as removed.
    TreeSet<Group> boxGroupSet = new TreeSet<Group>(Arrays.asList(this.authorizedGroups));
    Set<Group> deltaRmGroupSet = Util.subSet(newGroupSet, boxGroupSet);
    Set<Group> deltaAddGroupSet = Util.subSet(boxGroupSet, newGroupSet);
    Set<Member> deltaRmMemberSet = Util.subSet(this.commonAuthorizedMemberSet, this.authorizedMemberSet);
    Set<Member> deltaAddMemberSet = Util.subSet(this.authorizedMemberSet, this.commonAuthorizedMemberSet);

    // For error handling
    boolean globalCheck = true;

    for (Category baseCat : workingCatSet) {
      // Set user provided properties to update instance if needed
      Category updateCat = (Category) baseCat.getUpdateInstance();
      // Each category gets its own controller context for its check and update.
      HashMap<String, Object> ctx = getControllerContext();
      // Update value only if a modification was made.

      if (doSearchAndReplace) {
        // Name cannot be null
        if (replaceLangList.contains(this.channel.getLanguage())) {
          // The plain name is treated as the value for the channel language. Other languages are
          // read from nameML and go through the same replacement.
          updateCat.setName(searchAndReplace(updateCat.getName()));
        }
        HashMap<String, String> searchAndReplaceMap = Util.getHashMap(updateCat.getNameML());
        if (Util.notEmpty(searchAndReplaceMap)) {
          for (Map.Entry<String, String> entry : searchAndReplaceMap.entrySet()) {
            String lang = entry.getKey();
            if (replaceLangList.contains(lang)) {
              // Values are replaced through the map entry, and the map is then set back on the
              // update instance.
              entry.setValue(searchAndReplace(entry.getValue()));
            }
          }
          updateCat.setNameML(searchAndReplaceMap);
        }
      }

      if (noSynonyms) {
        updateCat.setSynonyms(emptyStringArray);
      }
      if (noIcon) {
        updateCat.setIcon("");
      }
      if (noImage) {
        updateCat.setImage("");
      }
      if (noColor) {
        updateCat.setColor("");
      }

      // A plain boolean cannot tell "false" apart from "not submitted", so selectable is applied
      // only when its setter ran.
      if (this.selectableProvided) {
        updateCat.setSelectable(this.selectable);
      }
      Set<Group> catGroupSet = Util.unionSet(Util.subSet(baseCat.getAuthorizedGroupSet(), deltaRmGroupSet), deltaAddGroupSet);
      // When noReadRight is set, the group restriction is cleared whatever the deltas computed. A
      // null union also clears it.
      updateCat.setAuthorizedGroupSet(catGroupSet != null && !this.noReadRight ? new TreeSet<Group>(
          catGroupSet) : null);

      Set<Member> catMemberSet = Util.unionSet(Util.subSet(baseCat.getAuthorizedMemberSet(), deltaRmMemberSet), deltaAddMemberSet);
      updateCat.setAuthorizedMemberSet(catMemberSet != null && !this.noReadRight ? new TreeSet<Member>(
          catMemberSet) : null);
      
      // setPid casts the data it looks up, so the pid must designate a Category. Any other data
      // type fails the cast.
      if (this.parentProvided) {
        updateCat.setParent(this.parent);
      }

      // Removal runs before generation. When both flags are set, only freshly generated URLs
      // remain.
      if (removeFriendlyURLs) {
        updateCat.setFriendlyURLSet(new TreeSet<String>());
      }

      if (generateFriendlyURLs) {
        TreeSet<String> newFriendlyURLSet = new TreeSet<>();
        if (Util.notEmpty(updateCat.getFriendlyURLSet())) {
          newFriendlyURLSet.addAll(updateCat.getFriendlyURLSet());
        }
        FriendlyURLManager friendlyURLManager = FriendlyURLManager.getInstance();
        for (String language : this.channel.getLanguageList()) {
          String friendlyURL = friendlyURLManager.generateFriendlyURL(updateCat, language);
          // Languages with no generated URL add nothing, and the TreeSet drops URLs that are
          // already present.
          if (friendlyURL != null) {
            newFriendlyURLSet.add(friendlyURL);
          }
        }
        updateCat.setFriendlyURLSet(newFriendlyURLSet);
      }

      // Process update on the category
      if (!processMultipleStatus(updateCat, updateCat.checkUpdate(loggedMember, ctx))) {
        globalCheck = false;
        continue;
      }

      updateCat.performUpdate(loggedMember);

      // Delete the DataExtension but only if the update was ok
      if (deleteDataExtension) {
        deleteDataExtension(updateCat, ctx);
      }
    }

    if (!globalCheck) {
      String warnMsg = JcmsContext.getWarningMsgSession(request);
      // The batch failure message is put in front of whatever warning the session already holds.
      this.setWarningMsgSession(glp("msg.work.cat-caddy.pb-update") + "<br>" + warnMsg);
    }

    return performRedirectOnSuccess();
  }

  //
  // DATA DELETE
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
    boolean globalCheck = true;
    for (Category cat : workingCatSet) {
      // Get controller context
      HashMap<String, Object> ctx = getControllerContext();

      // Same partial behaviour as the update: a refused deletion skips only that category.
      if (!processMultipleStatus(cat, cat.checkDelete(loggedMember, ctx))) {
        globalCheck = false;
        continue;
      }

      cat.performDelete(loggedMember, ctx);
    }

    if (!globalCheck) {
      String warnMsg = JcmsContext.getWarningMsgSession(request);
      this.setWarningMsgSession(glp("msg.work.cat-caddy.pb-delete") + "<br>" + warnMsg);
    }
    return performRedirectOnSuccess();
  }

  //
  // REMOVE ALL DATA FROM CADDY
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
    // Clear the caddy
    getCaddy().clearCategories();

    return performRedirectOnSuccess();
  }

  // /////////////////////////////////////////
  //
  // SETTER / GETTER
  //
  // /////////////////////////////////////////

  /**
   * @param noSynonyms The noSynonyms to set.
   */
  public void setNoSynonyms(boolean noSynonyms) {
    this.noSynonyms = noSynonyms;
  }

  /**
   * @param noIcon The noIcon to set.
   */
  public void setNoIcon(boolean noIcon) {
    this.noIcon = noIcon;
  }

  /**
   * @param noImage The noImage to set.
   */
  public void setNoImage(boolean noImage) {
    this.noImage = noImage;
  }

  /**
   * @param noColor The noColor to set.
   */
  public void setNoColor(boolean noColor) {
    this.noColor = noColor;
  }

  /**
   * method called by the JSP with the selected parent id as argument
   */
  public void setPid(String pid) {
	  // parentProvided tells a submitted parent apart from the null default, so setParent is
	  // called only after this setter ran.
	  this.parent = (Category) channel.getData(pid);
    this.parentProvided = true;
  }
  
  public boolean getRemoveFriendlyURLs() {
    return this.removeFriendlyURLs;
  }

  /**
   * @param removeFriendlyURLs set to true to remove the friendlyURLs
   */
  public void setRemoveFriendlyURLs(boolean removeFriendlyURLs) {
    this.removeFriendlyURLs = removeFriendlyURLs;
  }

  public boolean getGenerateFriendlyURLs() {
    return this.generateFriendlyURLs;
  }

  /**
   * @param generateFriendlyURLs set to true to generate new friendlyURLs
   */
  public void setGenerateFriendlyURLs(boolean generateFriendlyURLs) {
    this.generateFriendlyURLs = generateFriendlyURLs;
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
    this.selectableProvided = true;
  }
  
  /**
   * method use to display the state of the checkbox linked to this propety in background
   */
  public boolean getCommonSelectable() {
    return this.commonSelectable;
  }

  public boolean isCommonSelectableAvailable() {
    return this.commonSelectableAvailable;
  }

  public Category getCommonParent() {
    return this.commonParent;
  }

  public boolean isCommonParentAvailable() {
    return this.commonParentAvailable;
  }

  public void setNoReadRight(boolean noReadRight) {
    this.noReadRight = noReadRight;
  }

  public boolean getNoReadRight() {
    return this.noReadRight;
  }

  public void setAuthorizedMemberIds(String[] authorizedMembers) {
    // Each call replaces the whole set. Ids that resolve to no member are dropped without a
    // message.
    this.authorizedMemberSet = new TreeSet<>();
    for (int i = 0; i < authorizedMembers.length; i++) {
      Member m = this.channel.getMember(authorizedMembers[i]);
      if (m != null) {
        authorizedMemberSet.add(m);
      }
    }
  }
  
  /**
   * @return commonAuthorizedMemberSet if there is no value in the authorizedMemberSet property
   */
  public Set<Member> getAvailableAuthorizedMemberSet() {
    // An empty submitted set falls back to the common set, which may be null.
    if (Util.notEmpty(this.authorizedMemberSet)) {
      return this.authorizedMemberSet;
    }
    return this.commonAuthorizedMemberSet;
  }
  
  public void setAuthorizedMemberSetAddCount(int nb) {
    this.authorizedMemberSetAddCount = nb;
  }

  public int getAuthorizedMemberSetCount() {
    // With 2 members available and an add count of 1, this returns 3 + 2 + 1 = 6.
    return 3 + (this.getAvailableAuthorizedMemberSet() != null ? this.getAvailableAuthorizedMemberSet().size() : 0) + authorizedMemberSetAddCount;
  }
  
  /**
   * method called by the JSP with the selected group as list argument for the cbmultisel
   */
  public void setAuthorizedGroups(String[] groupIds) {
    ArrayList<Group> groupSet = new ArrayList<>();
    // Ids are processed from the end; only ids that resolve to a group are
    // kept, and "__remove__" entries are skipped

    for (int i = groupIds.length - 1; i >= 0; i--) {
      // remove trailing spaces
      String gId = groupIds[i].trim();
      // Ids ["G1", "G2", "x"], where x is not a group, give: x skipped because it is not a
      // group, then G2 and G1 kept. After the reverse the result is [G1, G2].
      if (gId.equals("__remove__")) {
        continue;
      }
      Data g = this.channel.getData(gId);
      // Only add to Group Set if the id designates a group
      if (g instanceof Group) {
        groupSet.add((Group) g);
      }
    }
    // reverse the list as computed from end to start
    Collections.reverse(groupSet);
    this.authorizedGroups = groupSet.toArray(new Group[0]);
  }

  /**
   * @return commonAuthorizedGroups if there is no value in the authorizedGroups property
   */
  public Group[] getAvailableAuthorizedGroups() {
    // An empty submission falls back to the groups common to all categories.
    if (Util.notEmpty(this.authorizedGroups)) {
      return this.authorizedGroups;
    }
    return commonAuthorizedGroups;
  }

  public void setAuthorizedGroupsAddCount(int nb) {
    this.authorizedGroupsAddCount = nb;
  } 
  
  public int getAuthorizedGroupsCount() {
    // With 2 groups available and an add count of 0, this returns 3 + 2 + 0 = 5.
    return 3 + (getAvailableAuthorizedGroups() != null ? getAvailableAuthorizedGroups().length : 0) + authorizedGroupsAddCount;
  }
}
