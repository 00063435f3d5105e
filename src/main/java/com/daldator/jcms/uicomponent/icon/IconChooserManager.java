package com.daldator.jcms.uicomponent.icon;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The Class IconChooserManager.
 * Manage the icon list extracted from cms properties, in order to create a cache that can be used to fetch icons from the front-end software layer
 * Icons are defined in jcms.properties with : 
 * <ul>
 *  <li> a prefix (used to group icons together)
 *  <li> a key (used to retrieve information regarding the icon)
 *  <li> a value (used to identify the icon, like a path to the svg on the disk)
 * </ul>
 * 
 * For each language, the keywords of an icon are the ones defined by the localized property &lt;key&gt;.keywords,
 * plus a keyword built from the part of the key following the prefix
 */
public class IconChooserManager {

  /**
   * Static intance
   */
  private static final IconChooserManager SINGLETON = new IconChooserManager();

  /**
   * The logger
   */
  private static final Logger             LOGGER    = Logger.getLogger(IconChooserManager.class);

  /**
   * Cache of icons
   */
  public Map<String, List<Icon>>          prefixesIconMap;


  /**
   * Constructor
   */
  private IconChooserManager() {
    prefixesIconMap = new ConcurrentHashMap<>();
  }

  /**
   * Gets the single instance of IconChooserManager.
   *
   * @return the instance
   */
  public static IconChooserManager getInstance() {
    return SINGLETON;
  }

  /**
   * Gets the icon list from the cache. If it does not exist, the icon list is generated.
   * The icons don't contain any UI information except : <ul><li> icon path </li> <li> a key</li> <li> related keywords for research</li></ul>
   *
   * @param prefix the prefix
   * @return the icon list
   */
  public List<Icon> getIconList(String prefix) {
    if (Util.isEmpty(prefix)) {
      return Collections.emptyList();
    }

    List<Icon> iconList = prefixesIconMap.get(prefix);

    if (Util.isEmpty(iconList)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("No entry found in prefixesIconMap for prefix" + prefix);
      }

      iconList = computeIconList(prefix);
    }

    return iconList;
  }

  /**
   * Compute icon list.
   *
   * @param prefix the prefix
   * @return the list
   */
  private List<Icon> computeIconList(String prefix) {
    Map<String, String> svgPerKey = Channel.getChannel().getSortedProperties(prefix);
    List<Icon>          result    = new ArrayList<>();
    for (Map.Entry<String, String> e : svgPerKey.entrySet()) {
      Map<String,String[]> multilangKeywords = new HashMap<>();
      for(String lang : Channel.getChannel().getLanguageList()){
        String[] keywords = Util.split(JcmsUtil.glpNoDefault(lang, e.getKey() + KEYWORDS_PROP_SUFFIX), KEYWORD_SEPARATOR);
        if(keywords == null){
          multilangKeywords.put(lang, (new String[]{
              StringUtils.substringAfter(e.getKey(), prefix)
          }));
          continue;
        }
        multilangKeywords.put(lang, 
          Stream.concat(
              Arrays.stream(keywords).map(k -> Util.uncapitalize(Util.unaccentuate(k))) , 
              Stream.of(StringUtils.substringAfter(e.getKey(), prefix))
          ).toArray(String[]::new));
      }
      result.add(new Icon(e.getValue(),e.getKey(), multilangKeywords));
    }
    prefixesIconMap.put(prefix, result);
    return result;
  }

  private static final String KEYWORDS_PROP_SUFFIX = ".keywords";

  private static final String KEYWORD_SEPARATOR     = " ";

}
