/*
 * Models a topbar link whose URL and sort order are read from channel properties named after its
 * key, and whose name is that key minus the "jcms.topbar-item." prefix.
 */
package com.daldator.jcms.uicomponent.topbar;

import com.daldator.jcms.Channel;

import org.apache.commons.lang3.StringUtils;

/**
 * A TopbarItem define a link with an URL and an icon.
 */
public class TopbarItem {

  public static final String REVISION = "$Revision: 124679 $";

  protected Channel channel = Channel.getChannel();

  protected String key;
  protected String icon;
  protected String url;
  protected int    order;

  public TopbarItem(String key) {
     this.key   = key;
     this.url   = channel.getProperty(key);
     // Without a "<key>.index" property the order defaults to 10000, so such items sort after
     // indexed ones below that value.
     this.order = channel.getIntegerProperty(key + ".index", 10000);
  }

  public String getUrl() {
    return url;
  }

  /**
   * Gives an empty name when the key lacks the prefix.
   */
  public String getName() {
    return StringUtils.substringAfter(key, "jcms.topbar-item.");
  }
  
  public int getOrder() {
    return order;
  }
  
  public String getKey() {
    return key;
  }
  
}
