package com.daldator.jcms.uicomponent.topbar;

import com.daldator.jcms.JcmsUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * In-Memory bean class that store the cache data of a search item on the top bar
 */
public class TopbarSearchItem {

  private String jsp;
  
  private int    index;
  
  private String name;

  private String prop;


  public TopbarSearchItem(String jsp, int index, String prop) {
    this.jsp = jsp;
    // Taken from the .index property, 0 when absent.
    this.index = index;
    this.prop = prop;
    // default name is the part of the property key after the search component prefix (e.g. E for search-component.E)
    this.name = StringUtils.substringAfter(prop, TopbarManager.TOPBAR_SEARCH_ITEM_PROP_PREFIX + ".");
  }

  public int getIndex() {
    return index;
  }

  public String getLabel(String lang) {
    // The full property key is the label key, e.g. "channel.topbar.search.search-component.E".
    return JcmsUtil.glp(lang, prop);
  }

  public String getJsp() {
    return jsp;
  }

  public String getName() {
    return name;
  }

}
