package com.daldator.jcms.workspace;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Category;
import com.daldator.jcms.CategoryRight;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataExtension;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Notification;
import com.daldator.jcms.NotificationCriteria;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.mail.MailFetcher;
import com.daldator.jcms.mail.MailManager;
import com.daldator.jcms.mail.listener.IncomingMailListener;
import com.daldator.jcms.portlet.Portal;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

@SuppressWarnings({ "java:S1192"})
public final class WorkspaceManager {

  public static final String REVISION = "$Revision: 136303 $";

  private static final Logger logger = Logger.getLogger(WorkspaceManager.class);
  private static final Channel channel = Channel.getChannel();

  // Extra-info key holding the incoming mail pattern last declared for a workspace. Later updates
  // read it to know which pattern to remove.
  public static final String MAIL_PATTERN_INFO = "mailPattern";

  private WorkspaceManager() {
    // empty private constructor for utility class compliance
  }

  /**
   * Duplicate a Workspace.
   * <p>
   * Duplicate the supplied workspace along with :
   * <ul>
   * <li>The associated portal with its portlets (no reference, no private/personal)</li>
   * <li>The associated categories</li>
   * <li>The associated groups</li>
   * </ul>
   *
   * @param wk
   *          The workspace to duplicate
   * @param author
   *          The duplication author
   * @param prefix
   *          The copy prefix to apply
   * @param title
   *          The workspace default title
   */
  @Deprecated
  public static WorkspaceWizardContext deepDuplicate(Workspace wk, Member author, String prefix, String title) {
    // Same as the overload below, with no localized titles.
    return deepDuplicate(wk, author, prefix, title, new HashMap<>());
  }

  /**
   * Duplicate a Workspace.
   * <p>
   * Duplicate the supplied workspace along with :
   * <ul>
   * <li>The associated portal with its portlets (no reference, no private/personal)</li>
   * <li>The associated categories</li>
   * <li>The associated groups</li>
   * </ul>
   */
  public static WorkspaceWizardContext deepDuplicate(Workspace wk, Member author, String prefix, String title, Map<String, String> titleML) {
    // Duplicates with no parent, outside a collaborative space, and without an incoming address or
    // administrators.
    return deepDuplicate(wk, author, prefix, title, titleML, null, false);
  }

  /**
   * Duplicate a Workspace in or outside a Collaborative Space.
   * <p>
   * Duplicate the supplied workspace along with :
   * <ul>
   * <li>The associated portal with its portlets (no reference, no private/personal)</li>
   * <li>The associated categories</li>
   * <li>The associated groups</li>
   * </ul>
   *
   * @param wk
   *          The workspace to duplicate
   * @param author
   *          The duplication author
   * @param prefix
   *          The copy prefix to apply
   * @param title
   *          The workspace default title
   * @param isCS
   *          <code>true</code> if the duplicated workspace is in or to a Collaborative Space
   */
  @Deprecated
  public static WorkspaceWizardContext deepDuplicate(Workspace wk, Member author, String prefix, String title, boolean isCS) {
    // Same as the full overload, with no localized titles and no parent.
    return deepDuplicate(wk, author, prefix, title, new HashMap<>(), null, isCS);
  }

  /**
   * Duplicate a Workspace in or outside a Collaborative Space.
   * <p>
   * <ul>
   * <li>The associated portal with its portlets (no reference, no private/personal)</li>
   * <li>The associated categories</li>
   * <li>The associated groups</li>
   * </ul>
   *
   * @param wk
   *          The workspace to duplicate
   * @param author
   *          The duplication author
   * @param prefix
   *          The copy prefix to apply
   * @param mainTitle
   *          The workspace default title
   * @param email
   *          The workspace incoming e-mail address
   * @param administrators
   *          The workspace administrators
   * @param typeSetToClone
   *          The workspace data type set
   * @param catSetToClone
   *          The workspace category set
   * @param groupSetToClone
   *          The workspace group set
   * @param portalSetToClone
   *          The workspace portal set
   * @param isCS
   *          <code>true</code> if the duplicated workspace is in or to a Collaborative Space
   */
  @Deprecated
  public static WorkspaceWizardContext deepDuplicate(Workspace wk, Member author, String prefix, String mainTitle,
                                            String email,
                                            List administrators,
                                            Collection typeSetToClone,
                                            Collection catSetToClone,
                                            Collection groupSetToClone,
                                            Collection portalSetToClone,
                                            boolean isCS) {
    // Adds an empty localized-title map.
    return deepDuplicate(wk, author, prefix, mainTitle, new HashMap<>(), email, administrators,
                         typeSetToClone, catSetToClone, groupSetToClone, portalSetToClone, isCS);
  }

  /**
   * Duplicate a Workspace in or outside a Collaborative Space, without a parent.
   */
  public static WorkspaceWizardContext deepDuplicate(Workspace wk, Member author, String prefix,
                                            String mainTitle,
                                            Map<String, String> otherTitles,
                                            String email,
                                            List administrators,
                                            Collection typeSetToClone,
                                            Collection catSetToClone,
                                            Collection groupSetToClone,
                                            Collection portalSetToClone,
                                            boolean isCS) {
    // Same as the full overload, with no parent.
    return deepDuplicate(wk, author, prefix, mainTitle, otherTitles, email, administrators,
                         typeSetToClone, catSetToClone, groupSetToClone, portalSetToClone, null, isCS);
  }

  /**
   * Duplicate a Workspace under the given parent.
   */
  @Deprecated
  public static WorkspaceWizardContext deepDuplicate(Workspace wk, Member author, String prefix, String title, Workspace parent) {
    // Adds an empty localized-title map; the copy is not a collaborative space.
    return deepDuplicate(wk, author, prefix, title, new HashMap<>(), parent, false);
  }

  /**
   * Duplicate a Workspace under the given parent.
   */
  @Deprecated
  public static WorkspaceWizardContext deepDuplicate(Workspace wk, Member author, String prefix, String title,
                                            Workspace parent, boolean isCS) {
    return deepDuplicate(wk, author, prefix, title, new HashMap<>(), parent, isCS);
  }

  /**
   * Duplicate a Workspace under the given parent.
   */
  public static WorkspaceWizardContext deepDuplicate(Workspace wk, Member author, String prefix, String title,
      Map<String, String> titleML, Workspace parent, boolean isCS) {
    // Without an author nothing is created and null is returned instead of a context, unlike the
    // other failure paths.
    if (Util.isEmpty(author)) {
      return null;
    }
    // Resolve the sets to clone
    java.util.Set typeSetToClone         = wk.getTypeSet();
    java.util.HashSet catSetToClone      = wk.getCatSet();
    java.util.TreeSet groupSetToClone    = wk.getGroupSet();
    java.util.Set portalSetToClone       = wk.getPublicationSet(PortalInterface.class);

    return deepDuplicate(wk,
                         author,
                         prefix,
                         title,
                         titleML,
                         null,
                         null,
                         typeSetToClone,
                         catSetToClone,
                         groupSetToClone,
                         portalSetToClone,
                         parent,
                         isCS);
  }

  /**
   * Duplicate a Workspace in or outside a Collaborative Space.
   */
  @Deprecated
  public static WorkspaceWizardContext deepDuplicate(Workspace wk,
                                            Member author,
                                            String prefix,
                                            String title,
                                            String email,
                                            List administrators,
                                            Collection typeCollection,
                                            Collection categories,
                                            Collection groups,
                                            Collection portals,
                                            Workspace parent,
                                            boolean isCS) {
    // Adds an empty localized-title map.
    return deepDuplicate(wk, author, prefix, title, new HashMap<>(), email, administrators,
                         typeCollection, categories, groups, portals, parent, isCS);
  }

  /**
   * Duplicate a Workspace.
   */
  public static WorkspaceWizardContext deepDuplicate(Workspace wk,
                                            Member author,
                                            String prefix,
                                            String mainTitle,
                                            Map<String, String> otherTitles,
                                            String email,
                                            List administrators,
                                            Collection typeCollection,
                                            Collection categories,
                                            Collection groups,
                                            Collection portals,
                                            Workspace parent,
                                            boolean isCS) {

    // Empty collections become null arrays. Elements of another type make toArray throw
    // ArrayStoreException.
    Category[] catArray = Util.isEmpty(categories) ? null : (Category[]) categories.toArray(new Category[0]);
    Group[] groupArray = Util.isEmpty(groups) ? null : (Group[]) groups.toArray(new Group[0]);
    PortalInterface[] portalArray = Util.isEmpty(portals) ? null : (PortalInterface[]) portals.toArray(new PortalInterface[0]);

    return deepDuplicate(wk, author, prefix, mainTitle, otherTitles, email, administrators,
                         typeCollection, catArray, groupArray, portalArray, parent, isCS);

  }

  /**
   * Duplicate a Workspace in or outside Collaborative Space.
   * <p>
   * <ul>
   * <li>The associated portal with its portlets (no reference, no private/personal)</li>
   * <li>The associated categories</li>
   * <li>The associated groups</li>
   * </ul>
   */
  @Deprecated
  public static WorkspaceWizardContext deepDuplicate(Workspace wk, Member author, String prefix, String mainTitle,
                                            String email,
                                            List administrators,
                                            Collection typeCollection,
                                            Category[] catArray,
                                            Group[] groupArray,
                                            PortalInterface[] portalArray,
                                            Workspace parent,
                                            boolean isCS) {
    // Adds an empty localized-title map.
    return deepDuplicate(wk, author, prefix, mainTitle, new HashMap<>(), email, administrators,
                         typeCollection, catArray, groupArray, portalArray, parent, isCS);
  }

  /**
   * Duplicate a Workspace in or outside Collaborative Space.
   */
  public static WorkspaceWizardContext deepDuplicate(Workspace wk, Member author, String prefix, String mainTitle,
                                            Map<String, String> otherTitles,
                                            String email,
                                            List administrators,
                                            Collection typeCollection,
                                            Category[] catArray,
                                            Group[] groupArray,
                                            PortalInterface[] portalArray,
                                            Workspace parent,
                                            boolean isCS) {
    WorkspaceWizardContext context = new WorkspaceWizardContext();
    // Pre-fill the context with the pre-selected content
    Util.putAll(catArray, context.getCategoryMap(), null);
    Util.putAll(groupArray, context.getGroupMap(), null);
    Util.putAll(portalArray, context.getPortalMap(), null);

    // Load the context parameter
    context.setAuthor(author);
    context.setWSModel(wk);
    context.setAdminList(administrators);
    // A null prefix is treated as empty.
    context.setPrefix(Util.getString(prefix, ""));
    context.setWSTitle(mainTitle);
    context.setWSTitleML(otherTitles);
    context.setWSEmail(email);
    context.setTypeCollection(typeCollection);
    context.setCollaborativeSpace(isCS);
    context.setParent(parent);
    return deepDuplicate(context);
  }

  /**
   * {@link WorkspaceWizardContext} based implementation of deep duplicate.
   */
  public static WorkspaceWizardContext deepDuplicate(WorkspaceWizardContext wwcontext) {
    // Every step logs under this NDC tag. The finally block pops it even when a step throws, so
    // the tag stack stays balanced.
    NDC.push("[WSWizard]");

    try {
      // Run the extension point to know if the wizard should be prevented from continuing.
      if (!WizardPolicyManager.getInstance().beforeWizard(wwcontext)) {
        ControllerStatus fail = new ControllerStatus();
        fail.setProp("ui.adm.wrkspc-list.lbl.wizard.error");
        wwcontext.setFailed(true, fail);
        logger.debug("Wizard interrupted by WizardPolicyFilter");
        return wwcontext;
      }

      // Create the duplicate workspace
      if (!createWorkspace(wwcontext)) {
        return wwcontext;
      }

      // Duplicate the categories (and their dependencies)
      createDuplicateCategories(wwcontext);

      // Duplicate the groups (and their dependencies)
      createGroups(wwcontext);

      // Duplicate the portals (and their dependencies)
      createPortals(wwcontext);

      // Duplicate the other portlets (and their dependencies)
      createOtherPortlets(wwcontext);

      // Complete the duplicate workspace
      updateWorkspace(wwcontext);

      // Run the extension point
      // Useful where additional content creations are needed
      WizardPolicyManager.getInstance().afterWizard(wwcontext);
    } finally {
      NDC.pop();
    }

    return wwcontext;
  }

  protected static void createDuplicateCategories(WorkspaceWizardContext wwcontext) {
    NDC.push("[Categories]");
    try {
      // =========================================================================================
      // Pre-computing the category to map the new ones with the old
      // =========================================================================================
      // Every existing category is first mapped onto itself.
      // All cross references will be update inside the duplicate
      //
      // The root is added as unchanged since it will never be created
      Category root = channel.getRootCategory();
      java.util.Map categoryMap = wwcontext.getCategoryMap();
      // Snapshot the selected categories before the map is filled. After the next steps every
      // category is a key, and duplicateCategories writes into this same map while the set is
      // being iterated.
      java.util.HashSet categorySetToClone = new java.util.HashSet(categoryMap.keySet());

      // Add root as unchanged
      categoryMap.put(root, root);

      // Add EVERY Category to the map (to prevent double duplication)
      for (Object o : root.getDescendantSet()) {
        Category category = (Category) o;
        categoryMap.put(category, category);
      }

      // Create the new Categories
      // Update map to force model references
      for (Object o : categorySetToClone) {
        Category category = (Category) o;
        // Passing the category's own parent makes the copy a sibling of its source. It also lets
        // duplicateCategories skip a category whose prefixed name would equal the original.
        duplicateCategories(wwcontext, category, category.getParent(), false);
      }

      // =========================================================================================
      // Update workspace.catSet with the new Categories
      // =========================================================================================
      NDC.push("[Workspace]");
      try {
        // The update works on a copy of the workspace created in createWorkspace.
        Workspace workspace = new Workspace(wwcontext.getWorkspace());
        // The category set is remapped; categories that were not duplicated map to themselves and
        // stay.
        workspace.setCatSet(new HashSet<>(JcmsUtil.getUpdatedData(workspace.getCatSet(), wwcontext.getCategoryMap(), true)));

        // Set tagRoot if defined in old workspace
        Category tagRoot = wwcontext.getWSModel().getTagRoot();
        // The tag root follows its copy when it was duplicated. Otherwise the copy keeps the tag
        // root inherited from the model.
        if (tagRoot != null) {
          Category newTagRoot = wwcontext.getCategoryMap().get(tagRoot);
          if (newTagRoot != null) {
            workspace.setTagRoot(newTagRoot);
          }
        }

        workspace.performUpdate(wwcontext.getAuthor());
        if (logger.isTraceEnabled()) {
          logger.trace("Update: (" + workspace.getId() + ") " +  workspace.getTitle());
        }
      } finally {
        NDC.pop();
      }

    } finally {
      NDC.pop();
    }
  }

  protected static boolean createWorkspace(WorkspaceWizardContext wwcontext) {
    NDC.push("[Workspace]");
    try {
      Member author = wwcontext.getAuthor();
      Workspace wrkspc = wwcontext.getWSModel();
      // The model is copied and its id cleared so performCreate stores a new workspace. The model
      // itself is only read here.
      Workspace wrkspcOut = new Workspace(wrkspc);
      wrkspcOut.clearId();

      // Only other languages with a non-empty title supplied in the context get a localized title.
      // The model's localized titles are not carried over.
      HashMap<String, String> titleML = new HashMap<>();
      if (channel.isMultilingual()) {
        List<String> otherLangs = channel.getOtherLanguageList();
        Map<String, String> wsTitleML = (wwcontext.getWSTitleML() != null ? wwcontext.getWSTitleML() : new HashMap<>());
        for (String lang : otherLangs) {
          if (Util.notEmpty(wsTitleML.get(lang))) {
            String prefixedTitle = JcmsUtil.getPrefixedTitle(wwcontext.getPrefix(), wsTitleML.get(lang), true);
            titleML.put(lang, prefixedTitle);
          }
        }
      }
      wrkspcOut.setTitleML(titleML);
      wrkspcOut.setTitle(JcmsUtil.getPrefixedTitle(wwcontext.getPrefix(), wwcontext.getWSTitle(), true));
      // The administrator list must be an ArrayList or null, otherwise this cast throws
      // ClassCastException.
      wrkspcOut.setAdministrators(((java.util.ArrayList) wwcontext.getAdminList()));
      wrkspcOut.setAuthor(author);
      wrkspcOut.setModel(false);
      // The type map and role map start empty and the default group unset. updateWorkspace fills
      // them with copies once the groups exist.
      wrkspcOut.setTypeMap(new java.util.HashMap());
      wrkspcOut.setExtension(DataExtension.duplicate(wrkspc.getExtension(), author));
      wrkspcOut.setRoleMap(new java.util.HashMap<>());
      wrkspcOut.setParent(wwcontext.getParent());
      wrkspcOut.setDefaultGroup(null);
      // The copy gets the default local part rather than the model's. Otherwise two workspaces
      // would share one incoming address, and getIncomingMailLocalPartWorkspace would return
      // whichever it meets first.
      wrkspcOut.setIncomingMailEnabled(wrkspc.isIncomingMailEnabled());
      if (wrkspc.isIncomingMailEnabled()) {
        // Use the default local part for the incoming address
        wrkspcOut.setIncomingMailLocalPart(wrkspcOut.getIncomingMailDefaultLocalPart());
      }

      // Check and create the new workspace
      ControllerStatus status = wrkspcOut.checkCreate(author, wwcontext.getDataControllerContext());
      // A failed check stops the wizard. The status is kept on the context and nothing else is
      // duplicated.
      if (status.hasFailed()) {
        wwcontext.setFailed(true, status);
        logger.warn(status.getMessage(channel.getLanguage()));
        return false;
      }
      wrkspcOut.performCreate(author, wwcontext.getDataControllerContext());
      if (logger.isTraceEnabled()) {
        logger.trace("Create: (" + wrkspcOut.getId() + ") " +  wrkspcOut.getTitle());
      }
      wwcontext.setWorkspace(wrkspcOut);
      wwcontext.trackCreatedData(wrkspcOut);
      return true;
    } finally {
      NDC.pop();
    }
  }

  protected static void createGroups(WorkspaceWizardContext wwcontext) {
    // short circuit if no groups are defined
    if (Util.isEmpty(wwcontext.getGroupMap())) {
      return;
    }

    // =========================================================================================
    // Create the new Groups
    // Keep track of old-new mapping
    // At this step, the parents are still referring the old instances
    // =========================================================================================
    Map groupMap = wwcontext.getGroupMap();
    Map categoryMap = wwcontext.getCategoryMap();
    Member author = wwcontext.getAuthor();
    Workspace newWorkspace = wwcontext.getWorkspace();

    // Snapshot of the selected groups, since groupMap receives the duplicates during the loop.
    java.util.HashSet sourceGroupSetToClone = new java.util.HashSet(groupMap.keySet());

    NDC.push("[Groups]");
    try {
      for (Object o : sourceGroupSetToClone) {
        Group group = (Group) o;
        Group duplicate = new Group(group);

        duplicate.clearId();
        duplicate.setWorkspace(newWorkspace);
        duplicate.setAuthor(author);

        // MultiLingual Management
        HashMap<String, String> nameML = new HashMap<>();
        if (channel.isMultilingual()) {
          nameML = buildMLMap(wwcontext, group.getNameML() != null ? group.getNameML() : new HashMap<>(), false);
        }
        duplicate.setNameML(nameML);

        duplicate.setName(JcmsUtil.getPrefixedTitle(wwcontext.getPrefix(), group.getName(), true));

        // ===========================================================
        // Update the group category set
        // ===========================================================
        duplicate.setUseCategorySet(JcmsUtil.getUpdatedData(duplicate.getUseCategorySet(), categoryMap));

        // ===========================================================
        // Update the group published set
        // Management of the ALL/NONE/Root
        // ===========================================================
        CategoryRight oldRight = (CategoryRight) duplicate.getRight(Category.class);
        if (oldRight != null) {
          HashMap rightMap = (HashMap) duplicate.getRightFromClassMap().clone();
          // The shared no-category right is compared by identity and kept as is. Any other right
          // is rebuilt on the remapped roots, so a right on a duplicated category now points at
          // its copy.
          if (oldRight == channel.getNoCategoryRight()) {
            rightMap.put(Category.class.getName(), channel.getNoCategoryRight());
          } else {
            java.util.Set cidSet = (java.util.Set) JcmsUtil.getUpdatedData(oldRight.getRoots(),
                                                                           categoryMap);
        CategoryRight newCategoryRight = channel.getCategoryRight(new HashSet<>(cidSet), oldRight.getMode(), true);
            rightMap.put(Category.class.getName(), newCategoryRight);
          }
          duplicate.setRightFromClassMap(rightMap);
        } else if (logger.isTraceEnabled()) {
            logger.trace("Null Category Rights: (" + group.getId() + ") " +  group.getName());
        }

        // Duplicate notification
        createGroupNotifications(wwcontext, group, duplicate);
        duplicate.setExtension(DataExtension.duplicate(duplicate.getExtension(), author));

        // Save the group
        // No check needed.
        duplicate.performCreate(author, wwcontext.getDataControllerContext());
        if (logger.isTraceEnabled()) {
          logger.trace("Create: (" + duplicate.getId() + ") " +  duplicate.getName());
        }

        // Keep track of mapping
        groupMap.put(group, duplicate);
        wwcontext.trackCreatedData(duplicate);
      }
    } finally {
      NDC.pop();
    }

    // =========================================================================================
    // Remap the new groups inside themselves
    // =========================================================================================
    NDC.push("[Groups]");
    try {

      // After the first pass every value in the map is a new group.
      Iterator groupIter = groupMap.values().iterator();
      while (groupIter.hasNext()) {
        Group group = (Group) groupIter.next();

        // Check if there is a parent
        if (Util.isEmpty(group.getParentSet())) {
          // no parent, nothing to do
          continue;
        }
        Group groupIn = new Group(group);

        // Create a new parent set
        HashSet newParentSet = new HashSet();
        for (Object o : group.getParentSet()) {
          Group parent = (Group) o;
          Group newParent = (Group) groupMap.get(parent);
          // A parent outside the selection keeps pointing at the original group.
          if (newParent == null) {
            // No duplicate for parent use old one
            newParent = parent;
          }
          newParentSet.add(newParent);
        }
        groupIn.setParentSet(newParentSet);

        // Save the group
        // No check needed.
        groupIn.performUpdate(author, wwcontext.getDataControllerContext());
        if (logger.isTraceEnabled()) {
          logger.trace("Update: (" + groupIn.getId() + ") " +  groupIn.getName());
        }
      }
    } finally {
      NDC.pop();
    }

    // =======================================================================
    // Propages the new groups into the categories
    // =======================================================================
    NDC.push("[Categories]");
    try {
      for (Object o : categoryMap.entrySet()) {
        Map.Entry ent = (Map.Entry) o;
        Category oldCategory = (Category) ent.getKey();
        Category newCategory = (Category) ent.getValue();

        // Identical key and value means the category was not duplicated, so there is nothing to
        // update.
        if (oldCategory == newCategory) {
          // Skip categories untouched
          continue;
        }
        // The changes are made on an update instance, not on the stored object.
        newCategory = (Category) newCategory.getUpdateInstance();

        // Apply mapping on authorized group set
        newCategory.setAuthorizedGroupSet(JcmsUtil.getUpdatedData(newCategory.getAuthorizedGroupSet(),
                                                                  groupMap, true));

        // Member restrictions are not carried over; a copied category keeps only group-based
        // authorization.
        if (Util.notEmpty(newCategory.getAuthorizedMemberSet())) {
          newCategory.setAuthorizedMemberSet(new java.util.TreeSet());
        }

        // Update category
        // >>>> Not full checked <<<<
        newCategory.performUpdate(author, wwcontext.getDataControllerContext());
        if (logger.isTraceEnabled()) {
          logger.trace("Update: (" + newCategory.getId() + ") " +  newCategory.getName());
        }
      }

    } finally {
      NDC.pop();
    }
  }

  @SuppressWarnings({ "java:S3776" })
  private static HashMap<String, String> buildMLMap(WorkspaceWizardContext wwcontext, Map<String, String> mlMap, boolean forceTitle) {
    HashMap<String, String> nameML = new HashMap<>();
    List<String> lang = channel.getOtherLanguageList();
    for (String val : lang) {
      if (Util.notEmpty(mlMap.get(val))) {
        String prefixedTitle = JcmsUtil.getPrefixedTitle(wwcontext.getPrefix(), mlMap.get(val), forceTitle);
        // When the prefixed title is just the prefix glued onto the name, a space is inserted. For
        // example, prefix "Copy" and name "Team" give "CopyTeam", which is stored as "Copy Team".
        // Languages with a missing or empty name are left out of the map.
        if (Util.getString(prefixedTitle, "").equals(wwcontext.getPrefix() + mlMap.get(val))) {
          prefixedTitle = wwcontext.getPrefix() + " " +  mlMap.get(val);
        }
        nameML.put(val, prefixedTitle);
      }
    }
    return nameML;
  }

  /**
   * Duplication and link of group notifications
   * @param wwcontext the workspace wizard context
   * @param group the original group
   * @param duplicate the duplicate of original group
   */
  @SuppressWarnings({ "java:S3776" })
  static void createGroupNotifications(WorkspaceWizardContext wwcontext, Group group, Group duplicate) {
    // The duplicate was built from the source group, so this is the source's notification. Without
    // one there is nothing to copy.
    Notification existingNotification = duplicate.getNotification();
    if (existingNotification == null) {
      return;
    }
    Map categoryMap = wwcontext.getCategoryMap();
    Member author = wwcontext.getAuthor();
    Workspace newWorkspace = wwcontext.getWorkspace();
    Workspace oldWorkspace = wwcontext.getWSModel();

    // Create the new criterias
    NotificationCriteria[] oldCriterias = (NotificationCriteria[]) Util.cleanObjectArray(existingNotification.getCriteria());
    // With no criteria left, the duplicate ends up with no notification rather than sharing the
    // source's.
    if (Util.isEmpty(oldCriterias)) {
      // Same as unlink group so display group without notifications
      duplicate.setNotification(null);
      return;
    }
    List newCriterias = new ArrayList();
    for (NotificationCriteria oldCriteria : oldCriterias) {
      NotificationCriteria newCriteria = (NotificationCriteria) oldCriteria.clone();
      String newQuery = newCriteria.getQuery();

      // Replace wrkspc
      String oldWrkspc = "wrkspc=" + oldWorkspace.getId();
      String newWrkspc = "";
      if (newQuery.contains(oldWrkspc)) {
        newWrkspc = "wrkspc=" + newWorkspace.getId();
        newQuery = newQuery.replaceAll(oldWrkspc, newWrkspc);
      }

      // Duplicate categories
      for (Object o : categoryMap.entrySet()) {
        Map.Entry catPair = (Map.Entry) o;
        String oldCategoryId = "cids=" + ((Category) catPair.getKey()).getId();
        String newCategoryId = "";
        if (newQuery.contains(oldCategoryId)) {
          newCategoryId = "cids=" + ((Category) catPair.getValue()).getId();
          newQuery = newQuery.replaceAll(oldCategoryId, newCategoryId);
        }
      }
      newCriteria.setQuery(newQuery);
      // Each criterion is stored as a new object; the source's criteria stay with the source
      // notification.
      newCriteria.clearId();
      newCriteria.performCreate(author, wwcontext.getDataControllerContext());
      newCriterias.add(newCriteria);
    }

    // Create the new notification
    Notification newNotification = (Notification) duplicate.getNotification().clone();
    newNotification.setCriteria((NotificationCriteria[]) newCriterias.toArray(new NotificationCriteria[0]));
    // The id is cleared so a new notification is stored instead of overwriting the source's.
    newNotification.clearId();
    newNotification.performCreate(author, wwcontext.getDataControllerContext());

    // Update the group
    duplicate.setNotification(newNotification);
  }

  protected static void createPortals(WorkspaceWizardContext wwcontext) {
    // short circuit if no portals are defined
    if (Util.isEmpty(wwcontext.getPortalMap())) {
      return;
    }

    // =========================================================================================
    // Create the Portals, notifications, and dependencies
    // Duplicate the given portals
    // =========================================================================================
    java.util.Map portalMap = wwcontext.getPortalMap();
    java.util.Set portalSetToClone = new java.util.HashSet(portalMap.keySet());
    NDC.push("[Portals]");
    try {
      for (Object o : portalSetToClone) {
        PortalElement portal = (PortalElement) o;

        // Duplicate the portal
        PortalElement duplicatePortal = portal.duplicate(wwcontext, true);

        // Keep track of mapping
        portalMap.put(portal, duplicatePortal);
      }
    } finally {
      NDC.pop();
    }

  }

  protected static void createOtherPortlets(WorkspaceWizardContext wwcontext) {
    // =========================================================================================
    // Create the other portlets and dependencies
    // Duplicate the other portlets
    // NB: Private/Perso and reference portlets are not duplicated
    // =========================================================================================
    java.util.Map portalMap = wwcontext.getPublicationMap();
    java.util.Set allPortletSetToClone = wwcontext.getWSModel().getPublicationSet(PortalElement.class);
    if (Util.isEmpty(allPortletSetToClone)) {
      return;
    }
    NDC.push("[Portlets]");
    try {
      for (Object o : allPortletSetToClone) {
        PortalElement portlet = (PortalElement) o;

        // Check if portlet has already been dealt with ...
        boolean portalHasBeenHandled = (portalMap == null ? false : portalMap.containsKey(portlet));
        if (portalHasBeenHandled) {
          continue;
        }

        // ... or can be skipped ...
        boolean unNeededPortlet = (portlet.isReference() || (portlet.getPstatus() == 10));
        if (unNeededPortlet) {
          continue;
        }

        // .. or duplicate it
        PortalElement duplicatePortlet = portlet.duplicate(wwcontext, true);

        if (portalMap != null) {
          portalMap.put(portlet, duplicatePortlet);
        }
      }

    } finally {
      NDC.pop();
    }
  }

  protected static void updateWorkspace(WorkspaceWizardContext wwcontext) {
    // ===========================================================
    // Update the Workspace typeSet and roleMap
    // Update the Default Group in case it was duplicated
    // ===========================================================
    Workspace workspace = new Workspace(wwcontext.getWorkspace());
    Member author = wwcontext.getAuthor();
    java.util.Collection typeSet = wwcontext.getTypeCollection();
    Group oldDefaultGroup = wwcontext.getWSModel().getDefaultGroup();
    // The default group becomes the copy of the model's default group. If that group was not
    // duplicated, the new workspace has no default group.
    workspace.setDefaultGroup(wwcontext.getGroupMap().get(oldDefaultGroup));

    // ===========================================================
    // Create the new WSTypeEntry
    // ===========================================================
    NDC.push("[WSTypeEntry]");
    try {
      java.util.HashMap typeMap = new java.util.HashMap();
      java.util.HashMap oldTypeMap = (java.util.HashMap) wwcontext.getWSModel().getTypeMap().clone();
      for (Object o : oldTypeMap.entrySet()) {
        Map.Entry entry = (Map.Entry) o;
        // Check this is an authorized type
        if (!typeSet.contains(entry.getKey())) {
          continue;
        }

        Object oldBO = entry.getValue();
        // Values that are not a WSTypeEntry are shared with the model as they are.
        if (!(oldBO instanceof WSTypeEntry)) {
          // Copy manageable option as is
          typeMap.put(entry.getKey(), oldBO);
        } else {
          // Duplicate the WSTypeEntry
          WSTypeEntry oldEntry = (WSTypeEntry) oldBO;
          WSTypeEntry newEntry = new WSTypeEntry(oldEntry);
          newEntry.clearId();

          // Set a null workspace
          newEntry.workspace = null;

          // Update category and group ids
          if (Util.notEmpty(newEntry.getCategories())) {
            java.util.Set categorySet = channel.getDataSet(newEntry.getCategories());
            java.util.Set updatedSet = JcmsUtil.getUpdatedData(categorySet,
                                                               wwcontext.getCategoryMap(), true);
            newEntry.setCategories(JcmsUtil.dataArrayToStringArray((Data[]) updatedSet.toArray(new Data[0])));
          }

          if (Util.notEmpty(newEntry.getGroups())) {
            java.util.Set groupSet = channel.getDataSet(newEntry.getGroups());
            java.util.Set updatedSet = JcmsUtil.getUpdatedData(groupSet,
                                                               wwcontext.getGroupMap(), true);
            newEntry.setGroups(JcmsUtil.dataArrayToStringArray((Data[]) updatedSet.toArray(new Data[0])));
          }

          // Perform the duplicate (no check)
          newEntry.performCreate(author, wwcontext.getDataControllerContext());
          if (logger.isTraceEnabled()) {
            logger.trace("Create: (" + newEntry.getId() + ") " +  newEntry.getAvailableLabel(channel.getLanguage()));
          }
          typeMap.put(entry.getKey(), newEntry);
          wwcontext.trackCreatedData(newEntry);
        }
      }

      workspace.setTypeMap(typeMap);

    } finally {
      NDC.pop();
    }


    // =========================================================================================
    // Update the Workspace roleMap
    // =========================================================================================
    NDC.push("[WKRole]");
    try {

      if (wwcontext.getWSModel().getRoleMap() != null) {
        java.util.Map roleMap = new java.util.HashMap();
        for (Object value1 : wwcontext.getWSModel().getRoleMap().entrySet()) {
          Map.Entry role = (Map.Entry) value1;
          // A null role is dropped, so its key is absent from the new role map.
          WKRole oldRole = (WKRole) role.getValue();
          if (oldRole == null) {
            continue;
          }

          // Convert the WKRole
          WKRole newRole = new WKRole();
          newRole.setAuthor(wwcontext.getAuthor());
          newRole.setInvolvedAuthor(oldRole.isInvolvedAuthor());
          newRole.setInvolvedManager(oldRole.isInvolvedManager());
          newRole.setOpenMode(oldRole.getOpenMode());
          for (Object value : oldRole.getGroupList()) {
            Group group = (Group) value;
            if (group == null) {
              continue;
            }
            Group newGroup = wwcontext.getGroupMap().get(group);

            // Assign new global groups directly
            if (group.isGlobalGroup() && newGroup == null) {
              newGroup = group;
            }
            if (newGroup == null) {
              continue;
            }
            // Weight and percentage flag are looked up with the original group as key.
            newRole.addGroup(newGroup, oldRole.getWeightForGroup(group), oldRole.isPercentageForGroup(group));
            // Group and member modes are copied only when at least one group is added. Otherwise
            // the new role keeps the defaults of a fresh WKRole.
            newRole.setGroupMode(oldRole.getGroupMode());
            newRole.setMemberMode(oldRole.getMemberMode());
          }
          newRole.performCreate(wwcontext.getAuthor());

          // Update the information
          wwcontext.getRoleMap().put(oldRole, newRole);
          wwcontext.trackCreatedData(newRole);
          roleMap.put(role.getKey(), newRole);
        }

        // Set the new Role map
        workspace.setRoleMap((java.util.HashMap) roleMap);
      }
    } finally {
      NDC.pop();
    }

    //
    // Manage instanceWorkflowGroupMap with each duplicated groups
    //
    if (Util.notEmpty(wwcontext.getWSModel().getInstanceWorkflowGroupMap())) {

      NDC.push("[Workflow]");
      try {
        // This map belongs to the workspace copy, and its entries are rewritten in place.
        HashMap instanceWorkflowGroupMap = workspace.getInstanceWorkflowGroupMap();
        for (Map.Entry<Class<?>, Set<String>> entry : ((Set<Map.Entry<Class<?>, Set<String>>>) instanceWorkflowGroupMap.entrySet())) {
          Class<?> type = entry.getKey();
          Set<String> workflowGroupSet = entry.getValue();
          if (Util.notEmpty(workflowGroupSet)) {
            Set<String> updatedInstanceWorkflowGroupSet = new HashSet();

            for (String workflowGroupId : workflowGroupSet) {
              // Ids of groups that were not duplicated are dropped. A type none of whose groups
              // were duplicated ends with an empty set.
              Group oldWorkflowGroup = channel.getGroup(workflowGroupId);
              Group newWorkflowGroup = wwcontext.getGroupMap().get(oldWorkflowGroup);
              if (newWorkflowGroup != null) {
                if (logger.isDebugEnabled()) {
                  logger.debug("Update instance workflow Group from " + JcmsUtil.dataToString(oldWorkflowGroup) +
                      " to " + JcmsUtil.dataToString(newWorkflowGroup) + " for type " + type.getSimpleName());
                }
                updatedInstanceWorkflowGroupSet.add(newWorkflowGroup.getId());
              }
            }
            entry.setValue(updatedInstanceWorkflowGroupSet);
          }
        }

        // Set instanceWorkflowGroupMap with updated construction
        workspace.setInstanceWorkflowGroupMap(instanceWorkflowGroupMap);

      } finally {
        NDC.pop();
      }
    }

      // =========================================================================================
      // Save the updated Workspace
      // =========================================================================================
      NDC.push("[Workspace]");
      try {
        // One update saves the default group, type map, role map and workflow groups together.
        workspace.performUpdate(wwcontext.getAuthor());
        if (logger.isTraceEnabled()) {
          logger.trace("Update: (" + workspace.getId() + ") " +  workspace.getTitle());
        }
      } finally {
        NDC.pop();
      }
  }

  public static int getNonCollaborativeWorkspaceCount() {
    // Derived count: for example, 12 workspaces of which 3 are collaborative spaces gives 9.
    return Util.getSize(channel.getDataSet(Workspace.class)) - getCollaborativeSpaceCount();
  }

  public static int getCollaborativeSpaceCount() {
    try {
      // Any failure, such as the collaborative space type not being available, yields 0. Every
      // workspace then counts as non-collaborative.
      return Util.getSize(channel.getDataSet(channel.getClass("generated.CollaborativeSpace")));
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * @return all workspace incoming mail local part
   */
  public static Collection<String> getAllIncomingMailLocalPart() {
    Set<Workspace> wkset = channel.getDataSet(Workspace.class);
    Set<String> lpset = new HashSet<>();
    for (Workspace ws : wkset) {
      String lp = ws.getIncomingMailLocalPart();
      if (Util.notEmpty(lp)) {
        lpset.add(lp);
      }
    }
    // A local part used by several workspaces appears only once.
    return lpset;
  }

  /**
   * @return the workspace having a specific incoming mail address
   */
  public static Workspace getIncomingMailLocalPartWorkspace(String lp) {
    if (Util.isEmpty(lp)) {
      return null;
    }
    Set<Workspace> wkset = channel.getDataSet(Workspace.class);
    for (Workspace ws : wkset) {
      // The argument is trimmed, but stored local parts are compared as they are. The first match
      // wins.
      if (lp.trim().equals(ws.getIncomingMailLocalPart())) {
        return ws;
      }
    }
    return null;
  }

  /**
   * The extra info which will be associated to the workspace in order to check an incoming mail
   */
  public static String getIncomingMailPattern(Workspace ws) {
    if (ws != null && !Util.isEmpty(ws.getIncomingMailLocalPart())) {
      // Regular expression made of the local part, a literal '+', any text, then the configured
      // suffix. For local part "team" and suffix S this gives "team\+.*S".
      return ws.getIncomingMailLocalPart() + "\\+.*" + channel.getProperty("mail.incoming.suffix");
    }
    return null;
  }

  /**
   * Configure the incoming mail pattern of all the workspaces.
   */
  public static void initIncomingMails() {
    if (!channel.isIncomingMailEnabled()) {
      return;
    }
    // add incoming mail configuration for all workspaces
    for (Workspace ws : channel.getDataSet(Workspace.class)) {
      // With no old workspace, every valid workspace gets its pattern declared. A stored pattern
      // that no longer matches the current one is removed.
      updateIncomingMailPattern(ws, null);
    }
  }

  /**
   * Configure programmatically incoming mail pattern of a ws
   * @param ws the current workspace
   * @param oldWs is used to know which incoming mail pattern to update
   */
  public static void updateIncomingMailPattern(Workspace ws, Workspace oldWs) {
    // Prevent NPE in case of both oldWs and ws are null.
    if ((null == ws) && (null == oldWs)) {
      return;
    }

    if (!channel.isIncomingMailEnabled()) {
      return;
    }
    WorkspaceIncomingMailUpdate wrapper = new WorkspaceIncomingMailUpdate(ws, oldWs);
    IncomingMailListener.IncomingMailCriteria criteria;
    MailFetcher fetcher = MailManager.getInstance().getMailFetcher();
    // Both decisions are taken before the extra info is overwritten below, since the removal reads
    // the pattern stored there.
    boolean wantToAdd = wrapper.shouldDeclareIncomingMailPattern();
    boolean wantToRemove = wrapper.shouldRemoveIncomingMailPattern();
    String pattern = "";
    if (wantToAdd) {
      criteria = new IncomingMailListener.IncomingMailCriteria(IncomingMailListener.CHECK_IS_THREAD, null, ws);
      pattern = WorkspaceManager.getIncomingMailPattern(ws);
      fetcher.addIncomingMailPattern(pattern, criteria);
    }
    // The stale pattern is removed after the new one has been added.
    if (wantToRemove) {
      fetcher.removeIncomingMailPattern(wrapper.patternToRemove);
    }
    // save extraInfo
    if (wantToAdd && Util.notEmpty(pattern) && ws != null) {
      ws.setExtraInfo(MAIL_PATTERN_INFO, pattern);
    }
  }

  /*
   * Duplicate a Category set for use in the duplicate workspace
   */
  private static void duplicateCategories(WorkspaceWizardContext wwcontext, Category category, Category newParent, boolean addPrefix) {
    String initialCategoryName = category.getName();
    String categoryName = JcmsUtil.getPrefixedTitle(wwcontext.getPrefix(), category.getName(), true);

    // Categories data models
    if (category.getParent() == newParent) {
      // prevents infinite loops
      if (initialCategoryName.equals(categoryName)) {
        categoryName = WizardPolicyManager.getInstance().handleCategoryName(categoryName, category, wwcontext);
      }
      if (initialCategoryName.equals(categoryName)) {
        wwcontext.getCategoryMap().put(category, category);
        if (logger.isTraceEnabled()) {
          logger.trace("Skip: (" + category.getId() + ") " +  category.getName());
        }
        return; // on ne réduplique pas telle quelle
      }
    }

    // Children are read before the copy exists. When the copy is placed under the source itself,
    // iterating the live children would also visit the new copy and recurse without end.
    TreeSet categoryChildren = new TreeSet(category.getChildrenSet()); // to prevent awkward ConcurrentModificationException
    Category newCategory = new Category(category);
    newCategory.clearId();
    newCategory.setName(categoryName);
    // MultiLingual Management
    HashMap<String, String> nameML = new HashMap<>();
    if (channel.isMultilingual()) {
      // Top-level copies pass addPrefix false and all descendants pass true; it becomes forceTitle
      // for the localized names.
      nameML = buildMLMap(wwcontext, category.getNameML() != null ? category.getNameML() : new HashMap<>(), addPrefix);
    }
    newCategory.setNameML(nameML);

    // A category without a parent gets its copy placed under the source category itself.
    newCategory.setParent(newParent == null ? category : newParent);
    newCategory.setAuthor(wwcontext.getAuthor());
    newCategory.setExtension(DataExtension.duplicate(newCategory.getExtension(), wwcontext.getAuthor()));
    newCategory.performCreate(wwcontext.getAuthor(), wwcontext.getDataControllerContext());
    if (logger.isTraceEnabled()) {
      logger.trace("Create: (" + newCategory.getId() + ") " +  newCategory.getName());
    }

    // Recursive on children for depth-first
    for (Object value : categoryChildren) {
      duplicateCategories(wwcontext, (Category)value, newCategory, true);
    }
    // The mapping is recorded only after the whole subtree is done. While the children are being
    // duplicated, the source still maps to its previous value.
    wwcontext.getCategoryMap().put(category, newCategory);
    wwcontext.trackCreatedData(newCategory);
  }

  private static class WorkspaceIncomingMailUpdate {

    private final Workspace ws;
    private final Workspace oldWs;
    private String patternToRemove = "";

    WorkspaceIncomingMailUpdate(Workspace ws, Workspace oldWs) {
      this.ws = ws;
      this.oldWs = oldWs;
    }

    /**
     * @return whether the workspace localPart of old workspace and current one are the same
     */
    private boolean compareLocalPart() {
      // Only call this when both workspaces are valid, which guarantees both are non-null.
      if (oldWs == null || ws == null) {
        throw new IllegalArgumentException("None of old and current Workspace objects must be null");
      }
      // A missing old local part is compared as an empty string.
      return Util.getString(oldWs.getIncomingMailLocalPart(), "").equals(ws.getIncomingMailLocalPart());
    }

    /**
     * @param ws mail enabled workspace
     * @return whether ws is valid for incoming mail
     */
    private static boolean isValid(Workspace ws) {
      if (ws == null || ws.isModel() || ws.isClosed()) {
        return false;
      }
      // A workspace not yet stored and without a creation date is still being built, and gets no
      // pattern.
      if (!ws.isPersisted() && ws.getCdate() == null) {
        // this is a new object. We don't want it yet
        return false;
      }
      // Valid means not a model, not closed, incoming mail enabled and a non-empty local part.
      return ws.isIncomingMailEnabled() && Util.notEmpty(ws.getIncomingMailLocalPart());
    }

    /**
     * Should the pattern of the ws be removed from the mailFetcher or not. Case to remove are :<ul>
     *   <li>The new capabilities of ws are invalid (disabled, no localpart, closed, model)</li>
     *   <li>The localpart of the 2 ws objects is different</li>
     *   <li>The value of property mail.incoming.suffix has changed</li>
     * </ul>
     * @return whether the pattern of the ws should be removed from the mailFetcher or not
     */
    private boolean shouldRemoveIncomingMailPattern() {
      boolean validBefore = isValid(oldWs);
      boolean validNow = isValid(ws);
      if (validBefore && !validNow) {
        if (logger.isDebugEnabled()) {
          logger.debug("WS mail pattern should be removed: case new Workspace setup became invalid");
        }
        // The pattern to drop is the one stored on the old workspace.
        this.patternToRemove = (String) oldWs.getExtraInfo(MAIL_PATTERN_INFO);
        return true;
      }
      // old mail suppression should apply
      if (validBefore && validNow && !compareLocalPart()) {
        if (logger.isDebugEnabled()) {
          logger.debug("WS mail pattern should be removed: case new Workspace's localPart changed");
        }
        // The current object still holds the previously declared pattern until
        // updateIncomingMailPattern overwrites it.
        this.patternToRemove = (String) ws.getExtraInfo(MAIL_PATTERN_INFO);
        return true;
      }
      // get extra info mailPattern to remove. If it is old, remove too
      if (validNow) {
        // Same local part but a different stored pattern means the configured suffix changed.
        String pattern = WorkspaceManager.getIncomingMailPattern(ws);
        String infoPattern = (String) ws.getExtraInfo(MAIL_PATTERN_INFO);
        if (Util.notEmpty(infoPattern) && !pattern.equals(infoPattern)) {
          if (logger.isDebugEnabled()) {
            logger.debug("WS mail pattern should be removed: case site incoming mail suffix changed");
          }
          this.patternToRemove = infoPattern;
          return true;
        }
      }

      return false;
    }

    /**
     * Should the new pattern of the ws be added to the mailFetcher or not. Case to add are :<ul>
     *   <li>The Workspace became valid for the incoming mail fetcher</li>
     *   <li>Both Workspace objects are valid and their localpart changed</li>
     * </ul>
     * @return whether the pattern of the ws should be added to the mailFetcher or not
     */
    private boolean shouldDeclareIncomingMailPattern() {
      boolean isValidNow = isValid(ws);
      // only a valid configuration gets a rule
      if (!isValidNow) {
        return false;
      }
      // if the old configuration was valid, a new rule is needed only when the localpart changed
      if (isValid(oldWs)) {
        boolean wantToAdd = !compareLocalPart();
        if (wantToAdd && logger.isDebugEnabled()) {
          logger.debug("WS mail pattern should be declared: case Workspace's localPart changed ["
                       + oldWs + " (" + oldWs.getId() + ")]");
        }
        return wantToAdd;
      }
      // at this point, the new configuration is valid unlike the 1st one. Add the extra info too !
      if (logger.isDebugEnabled()) {
        logger.debug("WS mail pattern should be declared: case Workspace's setup became valid [" + ws + " (" + ws.getId() + ")]");
      }
      return true;
    }

  }

  /**
   * Gets searched workspace set.
   *
   * @param user
   *          the user
   * @param lang
   *          the lang
   * @param searchPattern
   *          the search pattern
   * @param onlyWithPortal
   *          <br>
   *          only get workspaces with a (readable) portal
   * @param canWorkOnModel
   *          if <code>true</code> only get workspaces the user can work on as a model
   * @return the searched workspace set
   */
  public static Set<Workspace> getSearchedWorkspaceSet(final Member user, String lang, String searchPattern, boolean onlyWithPortal, boolean canWorkOnModel) {
    DataSelector filter = null;

    // The pattern is trimmed; null stays null.
    Workspace.TitleSelector titleSelector = new Workspace.TitleSelector(searchPattern != null ? searchPattern.trim() : null, lang);

    // Without canWorkOnModel, models are excluded. With it, only models the user can work on are
    // kept.
    if (!canWorkOnModel) {
      filter = new AndDataSelector(new ReverseDataSelector(new Workspace.ModelWorkspaceSelector()), titleSelector);
    } else {
      // keep only the workspaces on which the member can work as a model
      filter = new AndDataSelector(new Workspace.CanWorkOnModelWorkspaceSelector(user), titleSelector);
    }

    // Only root workspaces are searched, so sub-workspaces are never returned.
    final Set<Workspace> rootWorkspaces = new HashSet<>(Workspace.getRootWorkspaces(null));

    return getFilteredWorkspaceSet(rootWorkspaces, filter, user, lang, onlyWithPortal);
  }

  private static Set<Workspace> getFilteredWorkspaceSet(Set<Workspace> workspaceSet, DataSelector filter, Member user, String lang, boolean onlyWithPortal) {
    final Set<Workspace> searchedWorkspaces = new TreeSet<>(Workspace.getNameComparator(lang));

    if (onlyWithPortal) {
      DataSelector selector = new Workspace.HasPortalWorkspaceSelector();
      filter = new AndDataSelector(selector, filter);
    }

    for (final Workspace ws : workspaceSet) {
      if (filter == null || filter.isSelected(ws)) {

        final PortalInterface portal = ws.getHomePortal();

        // No rights checking on the main portal for other type of portals
        if (onlyWithPortal && (portal == null || (portal instanceof Portal && !((Portal) portal).canBeReadBy(user)))) {
          continue;
        }

        // Non-collaborative workspaces are added without a read check here. A collaborative space
        // needs both its home portal and itself readable by the user.
        if (!ws.isCollaborativeSpace() || (portal != null && ((PortalElement)portal).canBeReadBy(user) && ws.canBeReadBy(user))) {
          searchedWorkspaces.add(ws);
        }
      }
    }

    return searchedWorkspaces;
  }

  /**
   * Gets workspaces authorized to a member and not explicitly found in a parameterized set.
   *
   * @param user           the user the workspaces relates to.
   * @param lang           the language used to sort the workspaces.
   * @param excluded       the set of workspaces to exclude
   * @param isIncluded     if <code>true</code> user must belong to these workspaces
   * @param isWorkOn       if <code>true</code> user must work on these workspaces
   * @param onlyWithPortal only get workspaces with a readable portal
   * @return the searched other workspace set, or empty if nothing in-between.
   */
  public static Set<Workspace> getOtherWorkspaceSet(Member user, String lang, Set<Workspace> excluded, boolean isIncluded, boolean isWorkOn, boolean onlyWithPortal) {
    final Comparator<Workspace> comparator = Workspace.getNameComparator(lang);

    // Only active workspaces are kept, sorted by name in the given language.
    final Set<Workspace> workspaces = JcmsUtil.select(Workspace.getAllWorkspaceSet(), Workspace.getActiveWorkspaceSelector(), comparator);
    if (Util.isEmpty(workspaces)) {
      return Collections.emptySet();
    }

    Set<Workspace> result = new TreeSet<>(comparator);
    for (final Workspace workspace : workspaces) {
      if (onlyWithPortal) {
        final PortalInterface portal = workspace.getHomePortal();
        // No rights checking on the main portal for other type of portals
        if (portal == null || (portal instanceof Portal && !((Portal) portal).canBeReadBy(user))) {
          continue;
        }
      }

      if (!canReadWorkspace(workspace, user)) {
        continue;
      }

      // The flags are checked in order. isWorkOn keeps only workspaces the user works on;
      // otherwise isIncluded keeps only those the user belongs to; otherwise every readable
      // workspace is kept.
      if (isWorkOn && user.isWorker(workspace)) {
        result.add(workspace);
      } else if (!isWorkOn && isIncluded && user.belongsToWorkspace(workspace)) {
        result.add(workspace);
      } else if (!isWorkOn && !isIncluded) {
        result.add(workspace);
      }
    }

    result = Util.subSet(result, excluded);

    return result;
  }

  /**
   * Verify whether a given Member can read a given Workspace.
   *
   * @param workspace the Workspace
   * @param user      the Member
   * @return <code>true</code> if user can read the Workspace
   */
  public static boolean canReadWorkspace(Workspace workspace, Member user) {
    // A null workspace is never readable.
    if (workspace == null) {
      return false;
    }
    return workspace.canBeReadBy(user);
  }

}
