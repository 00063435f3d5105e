/*
 * Describes one share action by a property-key prefix: icon and URL come from channel properties,
 * title and subtitle from localized properties. A prefix of "share.option.public-link" reads the
 * key "share.option.public-link.icon", and so on.
 */
package com.daldator.jcms.share;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;

public class ShareOption {
  
  private String propPrefix;

  private static final String ICON_SUFFIX = ".icon";
  private static final String URL_SUFFIX = ".url";
  private static final String TITLE_SUFFIX = ".title";
  private static final String SUBTITLE_SUFFIX = ".subtitle";

  private Data data;
  
  private Channel channel;
  
  public ShareOption(String propPrefix, Data data) {
    // Channel is captured once at construction and used for every later lookup.
    this.channel = Channel.getChannel();
    this.propPrefix = propPrefix;
    this.data = data;
  }
  
  public String getPropPrefix() {
    return propPrefix;
  }

  public String getIcon() {
    return channel.getProperty(propPrefix + ICON_SUFFIX);
  }
  
  public String getTitle(String lang) {
    return JcmsUtil.glp(lang, propPrefix + TITLE_SUFFIX);
  }
  
  public String getSubTitle(String lang) {
    // For a file document the subtitle key gains ".doc", e.g.
    // "share.option.attach-ws.subtitle.doc".
    String suffix = data instanceof FileDocument ? ".doc" : "";
    
    return JcmsUtil.glp(lang, propPrefix + SUBTITLE_SUFFIX + suffix);
  }
  
  public String getUrl() {
    // The id is appended with no separator, so the property value must end just before where the
    // id belongs.
    return channel.getProperty(propPrefix + URL_SUFFIX) + data.getId();
  }
 
}
