package com.daldator.jcms.unifiedinsert;

import com.daldator.jcms.JcmsUtil;

/**
 * An item of the unified insert menu, read from the properties
 * "unified-insert.items.{id}.jsp", ".icon", ".order" and ".enabled". Its label is the language
 * property "unified-insert.items.{id}.label".
 *
 * @see UnifiedInsertManager
 * @see MenuItemComparator
 */
public class MenuItem {

  private final String id;
  private final String jspPath;
  /** An image path, or "glyph:" followed by the classes of an icon font. */
  private final String icon;
  /** Items are sorted on this value first. */
  final int order;
  private boolean enabled = true;

  /**
   * An enabled item.
   *
   * @param id the id of the item
   * @param jspPath the JSP displayed when the item is selected
   * @param icon the icon of the item
   * @param order the rank of the item in the menu
   */
  public MenuItem(String id, String jspPath, String icon, int order) {
    this.id = id;
    this.jspPath = jspPath;
    this.icon = icon;
    this.order = order;
  }

  /**
   * A copy of the given item.
   *
   * @param item the item to copy
   */
  public MenuItem(MenuItem item) {
    this(item.id, item.jspPath, item.icon, item.order);
    this.enabled = item.enabled;
  }

  public String getId() {
    return id;
  }

  public String getJspPath() {
    return jspPath;
  }

  public String getIcon() {
    return icon;
  }

  /**
   * @param lang the language of the label
   * @return the label of the item in the given language
   */
  public String getLabel(String lang) {
    return JcmsUtil.glp(lang, UnifiedInsertManager.MENU_ITEMS_PREFIX + id + ".label");
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public String toString() {
    return "MenuItem[id=" + id + ", jsp=" + jspPath + ", icon=" + icon + ", order=" + order + ", enabled=" + enabled + "]";
  }

}
