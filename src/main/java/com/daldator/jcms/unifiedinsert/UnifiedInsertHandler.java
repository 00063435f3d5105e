/*
 * Form handler behind the unified insert menu. On init it builds an InsertionContext from the
 * configuration id, gets the filtered and sorted items from the manager singleton, and picks the
 * item whose id matches the select value. Pages then read the items, the selection and per-item
 * URLs. Both setters must have run before init, since init reads their values.
 */
package com.daldator.jcms.unifiedinsert;

import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.test.MockHttpServletRequest;
import com.daldator.util.ServletUtil;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.util.Set;

/**
 * Handler for the unified insert menu: provides the available menu items
 * and the currently selected one.
 */
public final class UnifiedInsertHandler extends JcmsFormHandler {
  
  private static final String EMPTY_ITEM_SRC = "s.gif";
  private static final UnifiedInsertManager MANAGER = UnifiedInsertManager.getInstance();
  
//  request params
  private String selectedItemId;
  private String configurationId;    
  
  private InsertionContext insertionContext;
  
  private Set<MenuItem> menuItems = Util.emptyTreeSet();
  private MenuItem selectedItem = null;
  
  @Override
  protected void init() {
    super.init();
    
    // Mock requests get a context that does not wrap this handler.
    insertionContext = (request instanceof MockHttpServletRequest)
        ? new InsertionContext(configurationId)
        : new InsertionContext(configurationId, this);
    
    menuItems = MANAGER.getMenuItems(insertionContext);

    if (Util.notEmpty(menuItems) && Util.notEmpty(selectedItemId)) {
      // If no item id matches, selectedItem keeps its previous value, null by default.
      selectedItem = menuItems.stream().filter(item -> selectedItemId.equals(item.getId())).findFirst().orElse(selectedItem);
    }
  }

  public String getItemUrl(MenuItem item) {
    if(item == null) {
      return EMPTY_ITEM_SRC;
    }
    // Appends the current request's query parameters to the item's JSP path, so the item page
    // receives the menu's parameters. A null item yields the blank image path instead.
    return URLUtils.buildUrl(item.getJspPath(), URLUtils.parseUrlQueryString(ServletUtil.getQueryString(getRequest(), false)));
  }
  
  public Set<MenuItem> getMenuItems() {
    return menuItems;
  }
  
  public MenuItem getSelectedItem() {
    return selectedItem;
  }
  
  public void setSelect(String selectedItemId) {
    this.selectedItemId = selectedItemId;
  }
  
  public void setConfigurationId(String configurationId) {
    this.configurationId = configurationId;
  }
}
