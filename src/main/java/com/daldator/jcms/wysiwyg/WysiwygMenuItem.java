/*
 * Turns a unified-insert MenuItem into a flat bean of id, label and either an icon class string or
 * an image source. The label is resolved in the insertion context's user language, or in the
 * channel language when no context is given.
 */
package com.daldator.jcms.wysiwyg;

import com.daldator.jcms.Channel;
import com.daldator.jcms.unifiedinsert.InsertionContext;
import com.daldator.jcms.unifiedinsert.MenuItem;

public class WysiwygMenuItem {

  private String data;
  
  private String text;
  
  private String icon;
  
  private String image;
  
  public WysiwygMenuItem(MenuItem menuItem, InsertionContext context) {
    String lang = context != null ? context.getUserLang() : Channel.getChannel().getLanguage();
    this.text = menuItem.getLabel(lang);
    this.data = menuItem.getId();
    
    String iconSrc = menuItem.getIcon();
    if (iconSrc != null) {
      // An icon such as "glyph: fa-star" becomes "fa fa-star". Any other icon value goes to image
      // instead, so at most one of icon and image is set, and both stay null when the item has no
      // icon.
      if (iconSrc.matches("glyph:.*")) {
        this.icon = iconSrc
          .replace("glyph:", "")
          .trim()
          .replace("fa-", "fa fa-")
          .replace("glyphicons-", "glyphicons glyphicons-")
          .replace("icomoon-", "icomoon icomoon-");
      }
      else {
        this.image = menuItem.getIcon();
      }
    }
  }
  
  public String getData() {
    return data;
  }
  
  public String getText() {
    return text;
  }
  
  public String getIcon() {
    return icon;
  }
  
  public String getImage() {
    return image;
  }
  
}
