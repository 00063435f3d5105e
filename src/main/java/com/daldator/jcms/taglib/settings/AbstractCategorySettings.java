/*
 * Control settings for choosing categories. They hold root category ids plus display and filter
 * flags, and turn them into chooser query parameters. getOption is overridden so that, whenever a
 * channel is ready, every read first fills in missing roots and enum values. For select, radio or
 * checkbox display it also rebuilds the value and label lists from the roots' descendants.
 * resolveOptions seeds these options from a field definition, and resolveRootCategories returns
 * the categories to show at the top level.
 */
package com.daldator.jcms.taglib.settings;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.CategoryFilter;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractCategorySettings<T extends AbstractCategorySettings<T>> extends AbstractDataSettings<T> {

  public static final String ROOT_CATEGORIES   = "root";

  public static final String DISPLAY_ROOTS     = "displayRoots";

  public static final String CATEGORY_FILTER   = "categoryFilter";

  public static final String SELECTABLE        = "selectable";

  public static final String LIVE_CREATION     = "liveCreation";

  public static final String TREE              = "tree";

  public static final String SEARCH            = "search";
  
  public static final String ORIGINAL_ROOT_CATEGORY = "originalRootCategory";



  /**
   * Recomputes the root categories and the enum values and labels before
   * returning the requested option.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <V> V getOption(String name) {

    // Channel is available
    if (isChannelReady()) {

      // This work runs on every option read, so the lists always reflect the current user's
      // language, member and category tree.
      Channel channel = Channel.getChannel();

      // Load 'root' once, may be overridden by later call to root()
      if (super.getOption(ROOT_CATEGORIES) == null) {
        // Missing roots are taken from existing enumValues. If there are none, the channel's root
        // category is used. Because root() also sets enumValues, both options are filled after
        // this step.
        if (super.getOption("enumValues") != null) {
          root(toStringArray((Object[]) super.getOption("enumValues")));
        } else {
          root(toStringArray(channel.getRootCategory()));
        }
      }

      // Load 'enumValues' once, may be overridden by later call to enumValues()
      if (super.getOption("enumValues") == null) {
        // Reached only when enumValues is still null after the root step, for example when root()
        // was given null.
        enumValues((String[]) super.getOption(ROOT_CATEGORIES));
      }

      // Update 'enumValues' and 'enumLabels' only if the field is displayed as a
      // select/radio/checkBox
      SelectorType selectorType = super.getOption("selectorType");
      // Other selector types keep the enum values as set. Only these three need a full, labelled
      // list of choices.
      if (SelectorType.SELECT.equals(selectorType) || SelectorType.RADIO.equals(selectorType) || SelectorType.CHECKBOX.equals(selectorType)) {
        
        // Build enumValues and enumLabels
        List<String> values = new ArrayList<String>();
        List<String> labels = new ArrayList<String>();
        // Without an explicit filter, CategoryFilter.USE is applied to each descendant.
        CategoryFilter filter = super.getOption(CATEGORY_FILTER);
        if (filter == null) {
          filter = CategoryFilter.USE;
        }
        String[] rootCids = super.getOption(ROOT_CATEGORIES);
        Category[] rootCategories = JcmsUtil.stringArrayToDataArray(Category.class, rootCids);
        if (rootCategories != null) {
          String lang = channel.getCurrentUserLang();
          Member loggedMember = channel.getCurrentLoggedMember();
          // displayRoots defaults to true when the option is unset.
          boolean displayRoots = Util.toBoolean(super.getOption(DISPLAY_ROOTS), true);
          Comparator<Category> childrenComparator = getChildrenComparator(lang);
          for (Category rootCategory : rootCategories) {
            // Root ids that do not resolve to a category are skipped.
            if (rootCategory == null) continue;
            // Add root if selectable in displayRoots mode
            if (displayRoots && rootCategory.isSelectable()) {
              values.add(rootCategory.getId());
              labels.add(ControlUtils.resolveLabel(rootCategory, null, lang));
            }
            // Add category descendant
            Set<Category> children = rootCategory.getDescendantSet();
            if (children != null) {
              // if displayRoots use the parent for labels
              Category parentCategory = displayRoots ? rootCategory.getParent() : rootCategory;
              for (Category cat : sortSet(children, childrenComparator)) {
                // A descendant is offered only if it is selectable and the filter passes it for
                // the logged-in member.
                if (cat.isSelectable() && !CategoryFilter.isFiltered(cat, loggedMember, filter)) {
                  values.add(cat.getId());
                  String catName = cat.getAncestorString(parentCategory, " > ", true, lang);
                  labels.add(catName);
                }
              }
            }
          }
        }
        // Update options (overriding previous calls to enumValues())
        enumValues(values);
        // These overwrite any enumValues or enumLabels set earlier, so an explicit enumValues()
        // call only affects the root default.
        enumLabels(labels);
      }
    }
    // The requested option is read after the recomputation, so it reflects the lists built above.
    return super.getOption(name);
  }


  public AbstractCategorySettings() {
    super();
  }

  @Override
  public void resolveOptions(TypeFieldEntry field) {
    super.resolveOptions(field);
    // The field's roots replace any earlier roots and also reset enumValues through root().
    root(field.getRoot());

    displayRoots(field.isDisplayRoot());

    // Category-typed fields are submitted as "cids", except for exclusive fields that use the tree
    // chooser.
    boolean isTree = field.isExclusive() && field.getChooser().equals("tree");
    if (field.isTypeCategory() && !isTree) {
      name("cids");
    }
  }

  @Override
  public ControlType getType() {
    return ControlType.CATEGORY;
  }

  @Override
  public Class<? extends Data> getDataClass() {
    return Category.class;
  }

  @Override
  protected String getChooserName() {
    return "category";
  }

  @Override
  protected String getChooserOption(Map<String, String[]> ajaxAttributes) {
    // Starts from the base parameters such as multivalue, then appends each category option that
    // is set. Every root id adds its own "rootCids" parameter, and live creation is sent as
    // "acadd".
    StringBuilder sb = new StringBuilder(super.getChooserOption(ajaxAttributes));
    
    CategoryFilter filter = (CategoryFilter) getOption(CATEGORY_FILTER);
    if (filter != null) {
      ControlUtils.appendQueryStringParam(sb, "filter", filter.toString());
    }
    Boolean selectable = (Boolean) getOption(SELECTABLE);
    if (selectable != null) {
      ControlUtils.appendQueryStringParam(sb, "selectable", selectable.toString());
    }
    String[] root = (String[]) getOption(ROOT_CATEGORIES);
    if (root != null) {
      for (String rootCid : root) {
        ControlUtils.appendQueryStringParam(sb, "rootCids", rootCid);
      }
    }
    Boolean displayRoots = (Boolean) getOption(DISPLAY_ROOTS);
    if (displayRoots != null) {
      ControlUtils.appendQueryStringParam(sb, "displayRoots", displayRoots.toString());
    }

    Boolean liveCreation = (Boolean) getOption(LIVE_CREATION);
    if (liveCreation != null) {
      ControlUtils.appendQueryStringParam(sb, "acadd", liveCreation.toString());
    }
    return sb.toString();
  }

  @Override
  @SuppressWarnings("unchecked")
  public T clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /**
   * Sets the root ids and uses the same ids as enum values. A later enumValues() call can still
   * replace the enum values.
   */
  public T root(String[] rootCids) {
    addOption(ROOT_CATEGORIES, rootCids);
    return enumValues(rootCids);
  }

  public T root(Category[] roots) {
    return root(toStringArray(roots));
  }

  public T root(Collection<Category> roots) {
    // An empty or null collection is passed on as null rather than as an empty array.
    return root((roots == null || roots.isEmpty()) ? null : roots.toArray(new Category[] {}));
  }

  public T root(Category root, Category... roots) {
    return root(toStringArray(root, roots));
  }

  public T root(String rootCid, String... rootCids) {
    return root(toStringArray(rootCid, rootCids));
  }

  public T displayRoots(boolean displayRoots) {
    addOption(DISPLAY_ROOTS, displayRoots);
    return getThis();
  }

  public T filter(CategoryFilter filter) {
    addOption(CATEGORY_FILTER, filter);
    return getThis();
  }

  public T filter(String filtername) {
    // Matches the filter name case-insensitively by upper-casing it first. A null name fails with
    // a NullPointerException.
    return filter(CategoryFilter.valueOf(filtername.toUpperCase()));
  }

  public T uncheckSelectable() {
    addOption(SELECTABLE, false);
    return getThis();
  }

  public T disableLiveCreation() {
    addOption(LIVE_CREATION, false);
    return getThis();
  }

  /**
   * With displayRoots true (the default), it returns the roots themselves. Otherwise it returns
   * their children, sorted and without duplicates. Null or empty roots are returned unchanged.
   */
  public Category[] resolveRootCategories() {

    String[] roots = getOption(ROOT_CATEGORIES);
    Category[] rootCategories = JcmsUtil.stringArrayToDataArray(Category.class, roots);

    if (rootCategories != null && rootCategories.length > 0) {
      final String lang = Channel.getChannel().getCurrentUserLang();
      boolean displayRoots = Util.toBoolean(super.getOption(DISPLAY_ROOTS), true);
      final Comparator<Category> comparator = getChildrenComparator(lang);

      final Category[] roots2 = displayRoots ? rootCategories : sortChildrenSet(rootCategories, comparator).toArray(new Category[]{});
      // When hiding roots leaves no children, the first root is stored as ORIGINAL_ROOT_CATEGORY
      // and an empty array is returned.
      if (roots2.length == 0) {
        addOption(ORIGINAL_ROOT_CATEGORY, rootCategories[0]); 
      }
      rootCategories = roots2; 
    }
    return rootCategories;
  }  

  /**
   * Null roots are skipped. The LinkedHashSet keeps each root's sorted children in order and drops
   * a child that several roots share.
   */
  private static Set<Category> sortChildrenSet(Category[] roots, Comparator<Category> comparator) {
    Set<Category> childrenSet = new LinkedHashSet<>();
    if (roots != null) {
      for (Category root : roots) {
        if (root != null) {
          Set<Category> set = root.getChildrenSet();
          set = sortSet(set, comparator);
          childrenSet.addAll(set);
        }
      }
    }
    return childrenSet;
  }
  
  /**
   * Orders categories with the category deep-order comparator for the given language. The same
   * comparator is used for descendants and for children.
   */
  private static Comparator<Category> getChildrenComparator(final String lang) {
    return Category.getDeepOrderComparator(lang);
     
  }
}
