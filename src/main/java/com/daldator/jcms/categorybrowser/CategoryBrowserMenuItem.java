/*
 * Pairs a loaded CategoryBrowser with its property key and display order;
 * CategoryBrowserMenuItemComparator sorts on order, then label, then key, so the key breaks any
 * remaining tie.
 */
package com.daldator.jcms.categorybrowser;

class CategoryBrowserMenuItem {

  private String key;
  private CategoryBrowser categoryBrowser;
  private int    order;

  public CategoryBrowserMenuItem(String key, CategoryBrowser categoryBrowser, int order) {
    this.key = key;
    this.categoryBrowser = categoryBrowser;
    this.order = order;
  }

  
  public String getKey() {
    return key;
  }

  
  public CategoryBrowser getCategoryBrowser() {
    return categoryBrowser;
  }

  
  public int getOrder() {
    return order;
  }
}
