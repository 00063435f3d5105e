/*
 * Keeps category-derived indexes in step with store events on categories: the parent's children
 * set, friendly URLs, and the manage-right and use-right indexes keyed by group and member.
 * Creation adds the category to each index and deletion removes it. A committed update first
 * removes the old version's entries and then adds the new version's, so a changed parent or rights
 * list moves the category instead of leaving stale entries. When the parent is or was the root
 * category, the channel's search and refine root set is invalidated. An update that would make a
 * category its own parent or its own descendant's child changes nothing and is only logged.
 */
package com.daldator.jcms;

import com.daldator.jstore.Storable;

import org.apache.log4j.Logger;

public class CategoryListener extends BasicStoreListener implements JcmsConstants {

  public static final String REVISION = "$Revision: 132700 $";
  private static final Logger logger = Logger.getLogger(CategoryListener.class);

  @Override
  public void handleCreate(Storable obj, boolean loading) {

    Category newCat = (Category) obj;

    // Update the parent's children set
    updateChildrenSet(newCat, true);
    // Update Friendly URI
    updateFriendlyURLs(newCat);

    // erase search engine root attributes
    Channel channel = Channel.getChannel();
    // Identity comparison: only a direct child of the root category affects the search and refine
    // root set.
    if (newCat.getParent() == channel.getRootCategory()) {
      channel.invalidateSearchAndRefineRootSet();
    }

    updateCategoryManageRight(newCat, true);
    updateCategoryUseRight(newCat, true);
  }

  @Override
  public void handleCommitUpdate(Storable obj, Storable oldData, boolean loading) {

    Channel channel = Channel.getChannel();
    Category cat = (Category) obj;
    Category parent = cat.getParent();
    Category oldCat = (Category) oldData;
    Category oldParent = oldCat.getParent();

    // Only process the update if the category does not cycle with its parent
    if (cat != parent && !cat.containsDescendant(parent)) {

      // Removal goes through the old version's parent and addition through the new one's; when the
      // parent is unchanged, the same set loses and regains the category.
      updateChildrenSet(oldCat, false);
      updateChildrenSet(cat, true);

      // The set of all publications must be updated,
      // starting from the first common ancestor of the new and old parents
      if (channel.isAvailable() && parent != null && parent != oldParent && oldParent != null) {
        Category first = parent.getFirstCommonAncestor(oldParent);
        if (first != null) {
          first.updateAllPublicationSet();
        } else {
          logger.warn("No first common ancestor for categories '" + parent.getName() + " (" + parent.getId() + ")' and '" + oldParent.getName() + " (" + oldParent.getId() + ")'");
        }
      }

      updateFriendlyURLs(cat);

      // erase search engine root attributes
      if (parent != oldParent) {
        Category root = channel.getRootCategory();
        if (parent == root || oldParent == root) {
          channel.invalidateSearchAndRefineRootSet();
        }
      }

      // Rights removed from the old version's sets and added from the new one's, so a group or
      // member dropped from the category loses its index entry.
      updateCategoryManageRight(oldCat, false);
      updateCategoryManageRight(cat, true);
      updateCategoryUseRight(oldCat, false);
      updateCategoryUseRight(cat, true);
    } else {
      logger.warn("CategoryListener: ** INTEGRITY VIOLATION ** : category " + cat.getName() + " (" + cat.getId() + ") cycles with its parent " + parent.getName() + " (" + parent.getId() + ") ");
    }
  }

  @Override
  public void handleDelete(Storable obj, boolean loading) {
    Category category = (Category) obj;
    updateChildrenSet(category, false);
    removeFriendlyURLs(category);

    // erase search engine root attributes
    Channel channel = Channel.getChannel();
    if (category.getParent() == channel.getRootCategory()) {
      channel.invalidateSearchAndRefineRootSet();
    }

    updateCategoryManageRight(category, false);
    updateCategoryUseRight(category, false);
  }

  // ---------------------------------------------------------------
  // Index: Category children
  // ---------------------------------------------------------------

  CategoryIndexManager indexMgr = CategoryIndexManager.getInstance();

  /**
   * Update the Category children set.
   *
   * @param cat
   *          a modified category
   * @param add
   *          true to add cat to the set and false for removal
   *        This method only add context to the indexManager method. Allows customization based on the event.
   */
  void updateChildrenSet(Category cat, boolean add) {
    Category parent = cat.getParent();
    if (parent == null) {
      return; // no parent (e.g. root category)
    }

    if (add) {
      indexMgr.addChild(parent, cat);
    } else {
      indexMgr.removeChild(parent, cat);
    }
  }

  protected void updateFriendlyURLs(Category cat) {
    FriendlyURLManager.getInstance().updateFriendlyURLs(cat);
  }

  protected void removeFriendlyURLs(Category cat) {
    FriendlyURLManager.getInstance().removeDataFriendlyURL(cat);
  }

  // ---------------------------------------------------------------
  // Index: CategoryManageRights
  // ---------------------------------------------------------------

  CategoryManageRightsIndexManager catManageRightIndexMgr = CategoryManageRightsIndexManager.getInstance();

  /**
   * With add true the category is indexed under each of its manager groups and members; with false
   * it is removed from the same entries. A null set is skipped.
   */
  void updateCategoryManageRight(Category cat, boolean add) {
    if (add) {
      if (cat.getManagerGroupSet() != null) {
        for (Group group : cat.getManagerGroupSet()) {
          catManageRightIndexMgr.addGroupCategory(group, cat);
        }
      }
      if (cat.getManagerMemberSet() != null) {
        for (Member member : cat.getManagerMemberSet()) {
          catManageRightIndexMgr.addMemberCategory(member, cat);
        }
      }
    } else {
      if (cat.getManagerGroupSet() != null) {
        for (Group group : cat.getManagerGroupSet()) {
          catManageRightIndexMgr.removeGroupCategory(group, cat);
        }
      }
      if (cat.getManagerMemberSet() != null) {
        for (Member member : cat.getManagerMemberSet()) {
          catManageRightIndexMgr.removeMemberCategory(member, cat);
        }
      }
    }
  }

  // ---------------------------------------------------------------
  // Index: CategoryUseRights
  // ---------------------------------------------------------------

  CategoryUseRightsIndexManager catUseRightIndexMgr = CategoryUseRightsIndexManager.getInstance();

  /**
   * Same add or remove logic as manage rights, but driven by the category's use group and use
   * member sets.
   */
  void updateCategoryUseRight(Category cat, boolean add) {
    if (add) {
      if (cat.getUseGroupSet() != null) {
        for (Group group : cat.getUseGroupSet()) {
          catUseRightIndexMgr.addGroupCategory(group, cat);
        }
      }
      if (cat.getUseMemberSet() != null) {
        for (Member member : cat.getUseMemberSet()) {
          catUseRightIndexMgr.addMemberCategory(member, cat);
        }
      }
    } else {
      if (cat.getUseGroupSet() != null) {
        for (Group group : cat.getUseGroupSet()) {
          catUseRightIndexMgr.removeGroupCategory(group, cat);
        }
      }
      if (cat.getUseMemberSet() != null) {
        for (Member member : cat.getUseMemberSet()) {
          catUseRightIndexMgr.removeMemberCategory(member, cat);
        }
      }
    }
  }

}
