package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.TreeViewDecorator;
import com.daldator.jcms.taglib.settings.AbstractCategorySettings;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.BasicStorable;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * {@link CategoryTreeSettings} displays the categories in a tree view.
 * Additional settings allow to customize the tree view behavior.
 */
@SuppressWarnings("rawtypes")
public class CategoryTreeSettings extends AbstractCategorySettings<CategoryTreeSettings> {

  /**
   * useTree returns true above this many distinct category ids. The max-size property can override
   * this value.
   */
  private static final int HANDLE_TREE_PERFORMANCE_MAX_SIZE_DEFAULT     = 300;
  private static final String HANDLE_TREE_PERFORMANCE_MAX_SIZE          = "jcms.field.category-tree.handle-tree-performance.max-size";
  private static final String HANDLE_TREE_PERFORMANCE_ENABLED_PROP     = "jcms.field.category-tree.handle-tree-performance.enabled";

  // Ids of the categories opened in the tree view.
  public static final String OPENED_CATEGORIES         = "opened";

  // Ids of the categories checked in the tree view.
  public static final String CHECKED_CATEGORIES        = "checked";

  // Ids of the categories highlighted in the tree view.
  public static final String HIGHLIGHTED_CATEGORIES    = "highlighted";

  // Ids of the categories removed from the tree view.
  public static final String REMOVED_CATEGORIES        = "removed";

  // Ids of the retained categories.
  public static final String RETAINED_CATEGORIES       = "retained";

  // Depth of the tree view.
  public static final String LEVEL                     = "level";

  // Allow to use drag & drop with category nodes within the tree view
  public static final String DRAGDROP                  = "dragdrop";

  // Allow to use the context menu with category nodes within the tree view.
  public static final String CTXMENU                   = "ctxMenu";

  // Use additional rights icon next to the category string representation.
  public static final String RIGHTS_ICON = "rightsIcon";

  // Use additional workspace icon next to the category string representation.
  public static final String WORKSPACE_ICON = "workspaceIcon";

  // Use additional portal icon next to the category string representation.
  public static final String PORTAL_ICON = "portalIcon";

  // Use the root categories exactly.
  public static final String EXACT_ROOT = "exactRoot";

  // Decorator of the tree view nodes.
  public static final String DECORATOR = "decorator";


  /**
   * Tree mode and search are on by default. disableSearch() turns search off.
   */
  public CategoryTreeSettings() {
    addOption("tree", true);
    addOption("search", true);
  }

  @Override
  protected CategoryTreeSettings getThis() {
    return this;
  }

  @Override
  public void resolveOptions(TypeFieldEntry field) {
    // The inherited resolution runs first, so the multiple flag and the decorator below are
    // applied on top of it.
    super.resolveOptions(field);

    // Multivalued fields allow several categories to be checked.
    if (field.isTypeMV()) {
      multiple();
    }

    // Workspace categories get the extra CSS class treeview-ws, and other nodes get an empty
    // string. The leading space keeps it apart from the node's other classes.
    decorator(new TreeViewDecorator() {
      @Override
      public String decorate(TreeNode treeNode, Member loggedMember, Workspace workspace) {
        return workspace.isWorkspaceCat((Category) treeNode) ? " treeview-ws" : "";
      }
    });
  }

  /**
   * Sets the categories opened in the category treeview.
   * This notation expects an array of {@link String} for which the values are the category id (jkey).
   *
   * @param categories The list of categories id.
   * @return a {@link CategoryTreeSettings} instance with the modified opened option.
   */
  public CategoryTreeSettings opened(String[] categories) {
    // The other opened overloads convert their arguments to ids and end here.
    addOption(OPENED_CATEGORIES, categories);
    return getThis();
  }

  /**
   * Sets the categories opened in the category treeview.
   *
   * @param categories The list of categories instance.
   * @return a {@link CategoryTreeSettings} instance with the modified opened option.
   */
  public CategoryTreeSettings opened(Category[] categories) {
    return opened(toStringArray(categories));
  }

  /**
   * Sets the categories opened in the category treeview.
   *
   * @param categories A list of {@link Category} instances.
   * @return a {@link CategoryTreeSettings} instance with the modified opened option.
   */
  public CategoryTreeSettings opened(Collection<Category> categories) {
    // An empty or null collection is passed on as null, not as an empty array. The other
    // Collection overloads do the same.
    return opened(Util.isEmpty(categories) ? null : categories.toArray(new Category[0]));
  }

  /**
   * Sets the categories opened in the category treeview.
   *
   * @param category A {@link Category} instance.
   * @param others Optional {@link Category} instances.
   * @return a {@link CategoryTreeSettings} instance with the modified opened option.
   */
  public CategoryTreeSettings opened(Category category, Category... others) {
    return opened(toStringArray(category, others));
  }

  /**
   * Sets the categories opened in the category treeview.
   *
   * @param category A category id.
   * @param others Optional category ids.
   * @return a {@link CategoryTreeSettings} instance with the modified opened option.
   */
  public CategoryTreeSettings opened(String category, String... others) {
    return opened(toStringArray(category, others));
  }

  /**
   * Checked categories are checked within the treeview.
   * The expected array is the categories id (jkey).
   *
   * @param categories The categories id which will be checked.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings checked(String[] categories) {
    addOption(CHECKED_CATEGORIES, categories);
    return getThis();
  }

  /**
   * Checked categories are checked within the treeview.
   * The expected array is a list of categories.
   *
   * @param categories The categories instances which will be checked.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings checked(Category[] categories) {
    return checked(toStringArray(categories));
  }

  /**
   * Checked categories are checked within the treeview.
   * The expected array is a list of categories.
   *
   * @param categories The categories instances which will be checked.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings checked(Collection<Category> categories) {
    return checked(Util.isEmpty(categories) ? null : categories.toArray(new Category[0]));
  }

  /**
   * Checked categories are checked within the treeview.
   * The expected array is an instance of category and an optional variable of categories.
   *
   * @param category The category instance which will be checked.
   * @param others An optional list of category instances which will be checked.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings checked(Category category, Category... others) {
    return checked(toStringArray(category, others));
  }

  /**
   * Checked categories are checked within the treeview.
   * The expected values are a category id and optional other category ids.
   *
   * @param category The category id which will be checked.
   * @param others An optional list of category ids which will be checked.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings checked(String category, String... others) {
    return checked(toStringArray(category, others));
  }

  /**
   * Highlighted categories are highlighted in the treeview.
   * The expected array is the categories id (jkey).
   *
   * @param categories The categories id which will be highlighted.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings highlighted(String[] categories) {
    addOption(HIGHLIGHTED_CATEGORIES, categories);
    return getThis();
  }

  /**
   * Highlighted categories are highlighted in the treeview.
   * The expected array is a list of categories.
   *
   * @param categories The categories instances which will be highlighted.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings highlighted(Category[] categories) {
    return highlighted(toStringArray(categories));
  }

  /**
   * Highlighted categories are highlighted in the treeview.
   * The expected array is a list of categories.
   *
   * @param categories The categories instances which will be highlighted.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings highlighted(Collection<Category> categories) {
    return highlighted(Util.isEmpty(categories) ? null : categories.toArray(new Category[0]));
  }

  /**
   * Highlighted categories are highlighted in the treeview.
   * The expected array is an instance of category and an optional variable of categories.
   *
   * @param category The category instance which will be highlighted.
   * @param others An optional list of category instances which will be highlighted.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings highlighted(Category category, Category... others) {
    return highlighted(toStringArray(category, others));
  }

  public CategoryTreeSettings highlighted(String category, String... others) {
    return highlighted(toStringArray(category, others));
  }

  /**
   * Sets the categories removed from the treeview.
   * The expected array is the categories id (jkey).
   *
   * @param categories The categories id which will be removed.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings removed(String[] categories) {
    addOption(REMOVED_CATEGORIES, categories);
    return getThis();
  }

  /**
   * Sets the categories removed from the treeview.
   * The expected array is a list of categories.
   *
   * @param categories The categories instances which will be removed.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings removed(Category[] categories) {
    return removed(toStringArray(categories));
  }

  /**
   * Sets the categories removed from the treeview.
   * The expected array is a list of categories.
   *
   * @param categories The categories instances which will be removed.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings removed(Collection<Category> categories) {
    return removed(Util.isEmpty(categories) ? null : categories.toArray(new Category[0]));
  }

  /**
   * Sets the categories removed from the treeview.
   * The expected array is an instance of category and an optional variable of categories.
   *
   * @param category The category instance which will be removed.
   * @param others An optional list of category instances which will be removed.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings removed(Category category, Category... others) {
    return removed(toStringArray(category, others));
  }

  /**
   * Sets the categories removed from the treeview.
   * The expected values are a category id and optional other category ids.
   *
   * @param category The category id which will be removed.
   * @param others An optional list of category ids which will be removed.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings removed(String category, String... others) {
    return removed(toStringArray(category, others));
  }

  /**
   * Sets the retained categories.
   * The expected array is the categories id (jkey).
   *
   * @param categories The categories id which will be retained.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings retained(String[] categories) {
    addOption(RETAINED_CATEGORIES, categories);
    return getThis();
  }

  /**
   * Sets the retained categories.
   * The expected array is a list of categories.
   *
   * @param categories The categories instances which will be retained.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings retained(Category[] categories) {
    return retained(toStringArray(categories));
  }

  /**
   * Sets the retained categories.
   * The expected array is a list of categories.
   *
   * @param categories The categories instances which will be retained.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings retained(Collection<Category> categories) {
    return retained(Util.isEmpty(categories) ? null : categories.toArray(new Category[0]));
  }

  /**
   * Sets the retained categories.
   * The expected array is an instance of category and an optional variable of categories.
   *
   * @param category The category instance which will be retained.
   * @param others An optional list of category instances which will be retained.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings retained(Category category, Category... others) {
    return retained(toStringArray(category, others));
  }

  /**
   * Sets the retained categories.
   * The expected values are a category id and optional other category ids.
   *
   * @param category The category id which will be retained.
   * @param others An optional list of category ids which will be retained.
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings retained(String category, String... others) {
    return retained(toStringArray(category, others));
  }

  /**
   * Sets the depth of the tree view.
   *
   * @param level The value of the level
   * @return The modified {@link CategoryTreeSettings} instance
   */
  public CategoryTreeSettings level(int level) {
    // useTree also reads this option. Levels 0 and 1 both count a single generation below each
    // root.
    addOption(LEVEL, level);
    return getThis();
  }

  public CategoryTreeSettings disableDragdrop() {
    addOption(DRAGDROP, false);
    return getThis();
  }

  public CategoryTreeSettings hideCtxMenu() {
    addOption(CTXMENU, false);
    return getThis();
  }

  public CategoryTreeSettings disableSearch() {
    addOption("search", false);
    return getThis();
  }

  public CategoryTreeSettings showRightsIcon() {
    addOption(RIGHTS_ICON, true);
    return getThis();
  }

  public CategoryTreeSettings showWorkspaceIcon() {
    addOption(WORKSPACE_ICON, true);
    return getThis();
  }

  public CategoryTreeSettings showPortalIcon() {
    addOption(PORTAL_ICON, true);
    return getThis();
  }

  public CategoryTreeSettings exactRootCategories() {
    addOption(EXACT_ROOT, true);
    return getThis();
  }

  public CategoryTreeSettings decorator(TreeViewDecorator decorator) {
    addOption(DECORATOR, decorator);
    return getThis();
  }


  /**
   * Returns true if the tree view must handle the tree-related computation, that is when the
   * number of categories to display (children of the roots up to the level, plus the siblings
   * of the ancestors of the given categories) exceeds the configured maximum size.
   */
  @SuppressWarnings("unchecked")
  public static boolean useTree(AbstractCategorySettings categorySettings, String[] catIds) {
    // Only CategoryTreeSettings can need tree handling. Any other settings, or null, returns
    // false.
    if (categorySettings == null) {
      return false;
    }

    if(!(categorySettings instanceof CategoryTreeSettings)) {
      return false;
    }

    Channel channel = Channel.getChannel();
    // Tree handling can be switched off by property. It is on when the property is unset.
    if (!channel.getBooleanProperty(HANDLE_TREE_PERFORMANCE_ENABLED_PROP, true)) {
      return false;
    }

    // Root ids are read as a String array stored under the root option.
    String[] rootCatIds = (String[]) categorySettings.getOption("root");
    // A missing level counts as 0.
    int level = Util.toInt(categorySettings.getOption(LEVEL), 0);
    Set<Category> rootCats = JcmsUtil.idCollectionToDataHashSet(Arrays.asList(rootCatIds), Category.class);

    // Ids are kept in a set, so a category reached from several roots is counted once.
    Set<String> totalCats = new HashSet<>();
    for (Category rootCat : rootCats) {
      getChildrenCount(totalCats, rootCat, level, 0);
    }

    int maxSize = channel.getIntegerProperty(HANDLE_TREE_PERFORMANCE_MAX_SIZE, HANDLE_TREE_PERFORMANCE_MAX_SIZE_DEFAULT);
    // Already over the limit, so the walk over the given categories is skipped.
    if (Util.getSize(totalCats) > maxSize) {
      return true;
    }

    if (Util.notEmpty(catIds)) {
      // Duplicate ids in catIds are dropped before the walk.
      Set<String> checkedCatIds = new HashSet<>();
      checkedCatIds.addAll(Arrays.asList(catIds));
      for (String checkedCatId: checkedCatIds) {
        // This category is already inside the counted levels, so it adds no ancestors.
        if (totalCats.contains(checkedCatId)) {
          continue;
        }

        // Ids that resolve to no category are skipped.
        Category checkedCat = channel.getCategory(checkedCatId);
        if (checkedCat != null) {
          Category parentCat = checkedCat;
          Category rootCat = channel.getRootCategory();
          // Climbs from the category toward the roots. At each step it adds the parent's children,
          // meaning the category and its siblings. It stops at one of the displayed roots or at
          // the channel root. These nodes are what the tree shows to open down to the category.
          while (!rootCats.contains(parentCat) && parentCat != rootCat) {
            if (parentCat.getParent() != null && Util.notEmpty(parentCat.getParent().getChildrenSet())) {
              totalCats.addAll(parentCat.getParent().getChildrenSet().stream()
                               .map(BasicStorable::getId)
                               .collect(Collectors.toSet()));
              parentCat = parentCat.getParent();
            }
          }
        }
      }
    }

    // The total now includes the ancestor siblings and is checked against the same maximum.
    return Util.getSize(totalCats) > maxSize;
  }

  /**
   * Returns the categories of {@code checkedSet} that are neither one of the {@code roots}
   * nor a descendant of one of them.
   *
   * @param checkedSet The checked categories
   * @param roots The root categories
   * @return The checked categories outside of the roots.
   */
  public static Set<Category> getOtherCategorySet(Set checkedSet, Set<Category> roots) {
    // Every element of checkedSet is cast to Category. The root == cat test compares by identity.
    Set<Category> otherCategorySet = new HashSet<>();

    for (Iterator it = checkedSet.iterator(); it.hasNext() ; ) {
      Category cat = (Category) it.next();

      boolean containedInRoots = false;
      for (Category root : roots) {
        if (root.containsDescendant(cat) || root == cat) {
          containedInRoots = true;
          break;
        }
      }

      if (!containedInRoots) {
        otherCategorySet.add(cat);
      }
    }

    return otherCategorySet;
  }


  /**
   * Adds the children of rootCat, then recurses while maxLevel exceeds the depth just added. For
   * example, with maxLevel 2 it adds children at depth 1 and grandchildren at depth 2, then stops.
   * maxLevel 0 or 1 adds only the direct children.
   */
  private static void getChildrenCount(Set<String> totalCats, Category rootCat, int maxLevel, int currentLevel) {
    int newLevel = ++currentLevel;
    totalCats.addAll(rootCat.getChildrenSet().stream()
                     .map(BasicStorable::getId)
                     .collect(Collectors.toSet()));
    for (Category child : rootCat.getChildrenSet() ) {
      if (maxLevel > newLevel) {
        getChildrenCount(totalCats, child, maxLevel, newLevel);
      }
    }
  }
}
