/*
 * Holds the process-wide set of CategoryBrowser entries read from channel properties, and gives
 * each page the browsers that apply to its context. The singleton loads the set in its constructor
 * and reloads it whenever the channel reports a properties change, swapping in a new unmodifiable
 * set through a volatile field. getCategoryBrowserList reads that field once, keeps the browsers
 * whose accept() returns true, and sorts them with CategoryBrowserMenuItemComparator. If any kept
 * browser is exclusive, it returns only the exclusive ones.
 */
package com.daldator.jcms.categorybrowser;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Manager to declare CategoryBrowser: implementation of {@link CategoryBrowser}.
 * <p>
 * The list of different <code>CategoryBrowser</code> is initiated at startup according the entries into <tt>category</tt> prefix
 * of <tt>channel.properties</tt>.<br/>
 * The same liste is used for all {@link Publication}s.
 */
public class CategoryBrowserManager implements JPropertiesListener {

  private static final Logger logger = Logger.getLogger(CategoryBrowserManager.class);

  private static final String    CATEGORY_BROWSER_PREFIX = "category.category-browser.";
  private static final CategoryBrowserManager SINGLETON  = new CategoryBrowserManager();

  private Channel channel;
  /**
   * Replaced as a whole and never modified in place, so a reader holding the old reference still
   * sees a complete set while a reload builds the next one.
   */
  private volatile Set<CategoryBrowserMenuItem> menuItemSet;

  private boolean enabled;
  
  private CategoryBrowserManager() {
    channel = Channel.getChannel();
    init();
  }

  public static CategoryBrowserManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initProperties();
  }

  private synchronized void initProperties() {
    // The feature counts as enabled when the property is absent.
    enabled = channel.getBooleanProperty(CATEGORY_BROWSER_PREFIX + "enabled", true);
    Set<CategoryBrowserMenuItem> loadingItemSet = new HashSet<>();
    if (enabled) {
      initCategoryBrowsers(loadingItemSet);      
    }
    else {
      // Only the SearchCategoryBrowser is added when feature is not enabled
      CategoryBrowserMenuItem item = new CategoryBrowserMenuItem(CATEGORY_BROWSER_PREFIX + "search", new SearchCategoryBrowser(), 0);
      loadingItemSet.add(item);
    }
    menuItemSet = Collections.unmodifiableSet(loadingItemSet);

    // Registers this manager for change notifications; each notification calls back into
    // initProperties.
    channel.addPropertiesListener(this);
  }

  private void initCategoryBrowsers(Set<CategoryBrowserMenuItem> loadingItemSet) {
    // Each sub-property group under the prefix describes one browser: its 'class' entry names the
    // implementation, and its optional 'order' entry defaults to 0.
    Map<String, JProperties> m = (Map) channel.getSubProperties(CATEGORY_BROWSER_PREFIX);

    for (String key : m.keySet()) {
      JProperties u = m.get(key);
      String className = u.get("class");

      try {
        Class<?> clazz = channel.getClass(className);
        if (logger.isTraceEnabled()) {
          logger.trace("Check CategoryBrowser " +  clazz);
        }
        // newInstance needs the public no-arg constructor that the CategoryBrowser contract asks
        // for; the cast throws ClassCastException for any other type.
        CategoryBrowser cb = (CategoryBrowser) clazz.newInstance();
        
        CategoryBrowserMenuItem item = new CategoryBrowserMenuItem(key, cb, Util.toInt(u.get("order"), 0));
        loadingItemSet.add(item);
        logger.info("Add CategoryBrowser " + cb.getClass());
      } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException ex) {
          // A class that cannot be loaded or instantiated, or is no CategoryBrowser, is logged and skipped, and the other
          // browsers still load.
          logger.warn("An exception occurred while loading class " + className, ex);
      }
    }
  }

  @Override
  public void propertiesChange(JProperties props) {
    initProperties();
  }

  /**
   * @return the appropriate List of {@link CategoryBrowser} for this specific context, e.g category/publication/member/...
   */
  public List<CategoryBrowser> getCategoryBrowserList(CategoryBrowserContext ctx) {
    // Reads the volatile field once, so the whole method works on a single snapshot even if a
    // reload runs at the same time.
    Set<CategoryBrowserMenuItem> items = menuItemSet;
    if (Util.isEmpty(items)) {
      return Collections.emptyList();
    }
    
    // We cannot manage CategoryBrowser outside a Publication context
    if (ctx.getPublication() == null) {
      return Collections.emptyList();
    }
    
    // Both sets sort by order, then label, then key; the comparator is bound to ctx because labels
    // depend on its language.
    Set<CategoryBrowserMenuItem> sortedItems = new TreeSet<>(new CategoryBrowserMenuItemComparator(ctx));
    Set<CategoryBrowserMenuItem> exclusiveItems = new TreeSet<>(new CategoryBrowserMenuItemComparator(ctx));

    for (CategoryBrowserMenuItem item : items) {
      CategoryBrowser cb = item.getCategoryBrowser();
      if (cb.accept(ctx)) {
        sortedItems.add(item);
        if (cb.isExclusive(ctx)) {
          exclusiveItems.add(item);
        }
      }
    }

    if (sortedItems.isEmpty()) {
      if (logger.isTraceEnabled()) {
        logger.trace(
            "No CategoryBrowser available for cat '" + ctx.getCategory() + "' for mbr '" + ctx.getMember() + "'");
      }
      return Collections.emptyList();
    }
    
    // Example: if A (order 0, exclusive) and B (order 1) are both accepted, the result is only
    // [A]; with no exclusive browser it would be [A, B].
    if (!exclusiveItems.isEmpty()) {
      sortedItems = exclusiveItems;
    }

    List<CategoryBrowser> list = sortedItems.stream().map(item -> item.getCategoryBrowser()).collect(Collectors.toList());
    if (logger.isTraceEnabled()) {
      logger.trace("CategoryBrowser list for category '" + ctx.getCategory() + "' for mbr '" + ctx.getMember() + "' : "
               + list.stream().map(item -> item.getLabel(ctx)).collect(Collectors.toList()));
    }
    return list;
  }

}
