package com.daldator.jcms.uicomponent.sidebar;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Class defining a sidebar tab
 *
 */
public class MemberSidebarTab {

  protected Channel channel = Channel.getChannel();

  protected String key;
  
  protected String icon;
  
  protected String url;

  protected String tabUrl;
  
  protected int order;

  /**
   * Constructor
   * @param key
   */
  public MemberSidebarTab(String key) {
    this.key = key;
    // Null when no ".icon" property is set.
    this.icon = channel.getProperty(key + MemberSidebarManager.ICON_PROP_SUFFIX);
    this.url = channel.getProperty(key);
    // Tabs without ".index" get 10000, so they sort after tabs with smaller explicit indexes and
    // then by label.
    this.order = channel.getIntegerProperty(
        key + MemberSidebarManager.ORDER_PROP_SUFFIX, 10000);
    // Defaults to an empty string, so this field is never null.
    this.tabUrl = channel.getProperty(key + MemberSidebarManager.TAB_URL_PROP_SUFFIX,"");
  }

  /**
   * Get the label of the tab
   * @param lang
   * @return
   */
  public String getLabel(String lang) {
    return JcmsUtil.glp(lang, key);
  }

  /**
   * Get the label used in the icon of the tab (or tab label if no specific icon label is defined)
   * @param lang
   * @return
   */
  public String getIconAlt(String lang) {
    // The lookup result is treated as missing when it equals the key itself.
    String iconAlt = JcmsUtil.glp(lang, key + MemberSidebarManager.ICON_PROP_SUFFIX);
    // Fallback to getLabel tab if not defined iconAlt
    if ((key + MemberSidebarManager.ICON_PROP_SUFFIX).equals(iconAlt)) {
      iconAlt = getLabel(lang);
    }
    return iconAlt;
  }

  /**
   * Get the icon name of the tab
   * @return
   */
  public String getIcon() {
    return icon;
  }

  /**
   * Get the tab url value.
   * @return
   */
  public String getUrl() {
    return url;
  }

  /**
   * Returns the name of the current tab
   * @return
   */
  public String getName() {
    // Strips the prefix, e.g. "jcms.sidebar-tab.foo" gives "foo"; SidebarHandler compares tabs by
    // this name.
    return StringUtils.substringAfter(key,MemberSidebarManager.TAB_PREFIX_PROP);
  }

  /**
   * Get the tab order (default is 10000)
   * @return
   */
  public int getOrder() {
    return order;
  }
  
  /**
   * Get property key used to identify the tab.
   * @return
   */
  public String getKey() {
    return key;
  }

  public String getTabUrl() {
    return tabUrl;
  }
  
}
