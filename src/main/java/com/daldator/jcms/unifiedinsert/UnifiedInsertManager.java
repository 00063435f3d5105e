/*
 * Singleton holding the unified-insert menu items defined in channel properties under
 * unified-insert.items. Its constructor registers it as a properties listener and loads once. A
 * later properties change reloads only when wysiwyg.autoreload.configuration is true. getMenuItems
 * gives each caller a new set of new MenuItem objects, sorted for the caller's language. It runs
 * that set through the policy manager's filters and drops disabled items, so callers' changes land
 * on the copy rather than on the stored set.
 */
package com.daldator.jcms.unifiedinsert;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * UnifiedInsert configuration Manager to handle a list of sorted {@link MenuItem}.
 * 
 * The list is loaded at initialization and reloaded when wysiwyg.autoreload.configuration
 * is true.
 * 
 * The {@link #getMenuItems(InsertionContext)} method can be used to get the current
 * list of available menuitems.
 */
public final class UnifiedInsertManager implements JPropertiesListener {

  // -------------------------------------------------------------------------
  // Logger & Channel
  // -------------------------------------------------------------------------
  
  private static Logger LOG = Logger.getLogger(UnifiedInsertManager.class);
  private final static Channel CHANNEL = Channel.getChannel();
  
  // -------------------------------------------------------------------------
  // Singleton Methods
  // -------------------------------------------------------------------------  
  
  private final static UnifiedInsertManager SINGLETON = new UnifiedInsertManager();
 
  // -------------------------------------------------------------------------
  // Constructor
  // -------------------------------------------------------------------------
  
  private UnifiedInsertManager() {
    CHANNEL.addPropertiesListener(this);
    loadProperties(CHANNEL.getChannelProperties());
  }
  
  public final static UnifiedInsertManager getInstance() {
    return SINGLETON;
  }

  // -------------------------------------------------------------------------
  // Internal Variables & Initialization
  // -------------------------------------------------------------------------

  private TreeSet<MenuItem> menuItems = new TreeSet<>();

  public static final String MENU_ITEMS_PREFIX  = "unified-insert.items.";
  private static final String MENU_ITEM_ENABLED_KEY = "enabled";
  private static final String MENU_ITEM_JSP_KEY = "jsp";
  private static final String MENU_ITEM_ICON_KEY = "icon";
  private static final String MENU_ITEM_ORDER_KEY = "order";
  
  // -------------------------------------------------------------------------
  // Load properties
  // -------------------------------------------------------------------------
  @Override
  public void propertiesChange(JProperties props) {
    // With the flag absent or false, property changes leave the loaded items untouched until
    // restart.
    if(props.getBooleanProperty("wysiwyg.autoreload.configuration", false)) {
      loadProperties(props);
    } 
  }
  
  @SuppressWarnings("unchecked")
  private void loadProperties(JProperties props) {
      // Each key of the sub-properties map becomes an item id, and its value supplies that item's
      // jsp, icon, order and enabled settings.
      Map<String, JProperties> items = (Map) CHANNEL.getSubProperties(MENU_ITEMS_PREFIX);

      // Sorted here by the channel language; getMenuItems re-sorts copies in each user's language.
      TreeSet<MenuItem> newSet = new TreeSet<>(new MenuItemComparator(CHANNEL.getLanguage()));
      
      for(Map.Entry<String, JProperties> entry : items.entrySet()) {
        final String id = entry.getKey();
        final JProperties sub = entry.getValue();
        
        final String jspPath = sub.getProperty(MENU_ITEM_JSP_KEY);
        // Defaults: a missing icon becomes an empty string, order becomes 0, and enabled becomes
        // true. So two items with no order sort by label.
        final String icon = Util.getString(sub.getProperty(MENU_ITEM_ICON_KEY, ""), "");
        final int order = sub.getIntegerProperty(MENU_ITEM_ORDER_KEY, 0);
        
        final MenuItem menuItem = new MenuItem(id, jspPath, icon, order);
        menuItem.setEnabled(sub.getBooleanProperty(MENU_ITEM_ENABLED_KEY, true));
        newSet.add(menuItem);
      }
      // The set is rebuilt from scratch and replaces the old one whole, so items removed from the
      // properties disappear on reload.
      this.menuItems = newSet;
      
      if(LOG.isDebugEnabled()) {
        LOG.debug("UnifiedInsert menu items : ");
        for(MenuItem item : menuItems) {
          LOG.debug(item);
        }
      }
  }
  
  /**
   * Returns sorted menu items
   * 
   * @param ctx The insertion context to be sent to UnifiedInsertPolicyManager
   * @return a sorted (by order, then label) set of enabled menu items
   */
  public Set<MenuItem> getMenuItems(InsertionContext ctx) {
    
    // Without a context, labels are compared in the channel language, the same as at load time.
    String lang = (ctx != null) 
                  ? ctx.getUserLang() 
                  : CHANNEL.getLanguage();
    
    final Set<MenuItem> copy = new TreeSet<>(new MenuItemComparator(lang));
    // Copying each item keeps filters and the enabled check from altering the stored items.
    this.menuItems.forEach(e -> copy.add(new MenuItem(e)));    
    Set<MenuItem> result = UnifiedInsertPolicyManager.getInstance().updateMenuItemSet(ctx, copy);
    // Disabled items are removed only after the policy filters run, so filters also see disabled
    // items. An item is dropped if a filter removes it or if it is disabled.
    result.removeIf(menu -> !menu.isEnabled());
    return result;
  }
  
}
