package com.daldator.jcms.uicomponent.icon;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.Util;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The Class Icon.
 * An icon is defined by its source, a property key, and a keywords per lang map
 */
public class Icon {

  protected String               src;

  protected String               key;

  protected Map<String, String[]> keywordsPerLang;


  /**
   * Instantiates a new icon.
   *
   * @param src the src
   * @param key the key
   * @param keywordsPerLang the keywords per lang
   */
  public Icon(String src, String key, Map<String,String[]> keywordsPerLang) {
    this.src = src;
    this.key = key;
    this.keywordsPerLang = keywordsPerLang;
  }

  /**
   * Gets the icon src uri.
   *
   * @return the src
   */
  public String getSrc() {
    return src;
  }

  /**
   * Gets the key.
   *
   * @return the key
   */
  public String getKey() {
    return key;
  }

  /**
   * Gets the keywords per lang.
   *
   * @return the map of lang => array of keywords
   */
  public Map<String, String[]> getKeywordsPerLang() {
    return keywordsPerLang;
  }

  /**
   * In front-end display, icons contain labels that will be used for research.
   * This method compute it according to the userLang parameter
   *
   * @param userLang the user lang
   * @return the label
   */
  public String getLabel(String userLang) {
    String label = JcmsUtil.glpNoDefault(userLang, getKey());

    if(Util.isEmpty(label)) {
      return StringUtils.substringAfterLast(getKey(), ".");
    }

    return label;
  }

  /**
   * Gets the keywords of the icon for the given language.
   * If no language is given, the default language of the channel is used.
   *
   * @param lang the language
   * @return the array of keywords, or null if there are no keywords
   */
  public String[] getKeywords(String lang) {
    if(Util.isEmpty(lang)){
      lang = Channel.getChannel().getDefaultLanguage();
      
    }
    if(Util.isEmpty(getKeywordsPerLang())){
      return null;
    }
    return getKeywordsPerLang().get(lang);
  }

  /**
   * Sets the keywords per lang.
   *
   * @param keywordsPerLang the keywords per lang
   */
  public void setKeywordsPerLang(Map<String,String[]> keywordsPerLang) {
    this.keywordsPerLang = keywordsPerLang;
  }

}
