package com.daldator.jcms.uicomponent.icon;

import com.daldator.jcms.Channel;
import com.daldator.util.Util;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * The Class IconFetcher.
 * This class is responsible for UI taylored queries to the icon manager
 */
public class IconFetcher {

  /**
   * The default icon set prefix.
   */
  public static final String DEFAULT_ICON_SET_PROP_PREFIX = "jcms.icon-set.icomoon."; ;

  /** The Constant ICON_DEFAULT_SET_PROP. */
  public static final String ICON_DEFAULT_SET_PROP        = "widget-icon.default-set-prefix";

  /**
   * The prefix of the icon set in properties
   */
  protected String           iconPropPrefix               = "";

  /**
   * From user, a wording <br>
   * This is for the moment a simple string that daldator-field-autocomplete can utilize <br>
   */
  protected String           search                       = "";


  /** The user lang. */
  protected String           userLang;


  /**
   * Constructor.
   */
  public IconFetcher() {}



  /**
   * Returns the icons.
   *
   * @return the icons
   */
  public List<Icon> getIcons() {
    
    if(Util.isEmpty(iconPropPrefix)){
      iconPropPrefix = Channel.getChannel().getProperty(ICON_DEFAULT_SET_PROP, DEFAULT_ICON_SET_PROP_PREFIX);
    }

    List<Icon>      icons = IconChooserManager.getInstance().getIconList(iconPropPrefix);

    if(Util.isEmpty(search)) {
      return icons;
    }

    Predicate<Icon> p = (Icon icon) -> searchMatches(icon);

    return icons.stream().filter(p).collect(Collectors.toList());
  }

  /**
   * Checks if current search matches the icon
   *
   * @param icon the icon
   * @return true, if successful
   */
  private boolean searchMatches(Icon icon) {
    return Arrays.stream(icon.getKeywords(userLang)).filter(s -> StringUtils.contains(s, search)).findAny().isPresent();
  }

  /**
   * Icon prop prefix.
   *
   * @param prefix the prefix
   * @return the icon fetcher
   */
  public IconFetcher iconPropPrefix(String prefix) {
    if (Util.notEmpty(prefix)) {
      this.iconPropPrefix = prefix;
    }
    return this;
  }

  /**
   * Search.
   *
   * @param search the search
   * @return the icon fetcher
   */
  public IconFetcher search(String search) {
    this.search = Util.unaccentuate(Util.uncapitalize(search));
    return this;
  }


  /**
   * Sets the user lang.
   *
   * @param userLang the user lang
   * @return the icon fetcher
   */
  public IconFetcher userLang(String userLang) {
    this.userLang = userLang;
    return this;
  }

}
