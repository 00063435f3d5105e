/*
 * Carries what a view needs to render one shortcut: a URL, an icon, and a title, badge text and
 * badge title, each stored as a property key with format arguments. The language is fixed at
 * construction, and the strings are localized through JcmsUtil.glp each time a getter runs. When
 * Jackson serializes an instance, the JSON names follow the no-argument getters, for example
 * badgetTitle.
 */
package com.daldator.jcms.shortcut;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.Util;

public class ShortcutInfo {

  /** JCMS Revision Number. */
  public static final String REVISION = "$Revision: 122007 $";

  private String       lang;
  private String       url;
  private String       badgeText;
  /**
   * Format arguments for badgeText as the varargs setter received them; calling the setter with no
   * arguments stores an empty array.
   */
  private Object[]     badgeTextParams;
  private BadgeLevel   badgeLevel;
  private String       badgeTitle;
  private Object[]     badgeTitleParams;
  private String       icon;
  private String       title;
  private Object[]     titleParams;
  
  public ShortcutInfo() {
    this(null);
  }
  
  /**
   * If no lang provided, the current user language will be used when retrieving
   * localized properties,
   * 
   * @param lang
   */
  public ShortcutInfo(String lang) {
    // A null language falls back to the current user's language once, at construction, not at each
    // getter call.
    this.lang = lang;
    if (this.lang == null) {
      this.lang = Channel.getChannel().getCurrentUserLang();
    }
  }

  /**
   * Both a non-empty text key and a level are needed, so a level set without any text shows no
   * badge.
   */
  public boolean hasBadge() {
    return Util.notEmpty(badgeText) && badgeLevel != null;
  }

  public String getBadgeText() {
    return getBadgeText(lang);
  }
  public String getBadgeText(String lang) {
    return JcmsUtil.glp(lang, badgeText, badgeTextParams);
  }
  public void setBadgeText(String paramText, Object... paramParams) {
    this.badgeText = paramText;
    this.badgeTextParams = paramParams;
  }
  
  public BadgeLevel getBadgeLevel() {
    return badgeLevel;
  }
  public void setBadgeLevel(BadgeLevel paramLevel) {
    this.badgeLevel = paramLevel;
  }
  
  public String getBadgetTitle() {
    return getBadgeTitle(lang);
  }
  public String getBadgeTitle(String lang) {
    return JcmsUtil.glp(lang, badgeTitle, badgeTitleParams);
  }
  public void setBadgeTitle(String paramTitle, Object... paramParams) {
    this.badgeTitle = paramTitle;
    this.badgeTitleParams = paramParams;
  }
  
  public String getUrl() {
    return url;
  }
  public void setUrl(String paramUrl) {
    this.url = paramUrl;
  }
  
  /**
   * @return The Title using {@link #lang} or the {@link Channel#getCurrentUserLang()} if {@link #lang} is null
   */
  public String getTitle() {
    return getTitle(lang);
  }
  
  public String getTitle(String lang) {
    return JcmsUtil.glp(lang, title, titleParams);
  }
  
  public void setTitle(String paramTitle, Object... paramParams) {
    this.title = paramTitle;
    this.titleParams = paramParams;
  }
  public String getIcon() {
    return icon;
  }
  public void setIcon(String paramIcon) {
    this.icon = paramIcon;
  }
}
