package com.daldator.jcms.uicomponent.linkitems;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * This class is in charge of handling the link item class properties
 * declared under a given [prefix].
 */
public class UILinkItemsManager implements JPropertiesListener {

  private static final UILinkItemsManager SINGLETON = new UILinkItemsManager();
  private static final Logger             LOGGER    = Logger.getLogger(UILinkItemsManager.class);
  private final Channel                   CHANNEL   = Channel.getChannel();

  /**
   * Map used to cache the link item class properties of each prefix.
   * In this map key is the prefix and value is a {@link Map} whose keys are
   * the property names starting with that prefix and values are the class names.
   */
  private volatile Map<String, Map<String, String>> propertiesPrefixMap = new ConcurrentHashMap<>();

  //
  // CONSTRUCTORS
  //

  private UILinkItemsManager() {
    super();
    init();
  }

  public static UILinkItemsManager getInstance() {
    return SINGLETON;
  }

  //
  // INTERNAL METHODS
  //

  /**
   * Process services initialization
   */
  private void init() {
    this.initProperties();
    // ** Manager as property listener: change listeners
    CHANNEL.addPropertiesListener(this);
  }

  //
  // JPROPERTY LISTENER METHOD TO RELOAD CONFIGURATION
  //
  @Override
  public void propertiesChange(JProperties newProperties) {
    // Replacing the cache on any property change makes each prefix be recomputed from the new
    // properties on next access.
    this.initProperties();
  }

  //
  // INTERNAL PROPERTIES MANAGEMENT
  //
  private void initProperties() {
    this.propertiesPrefixMap = new ConcurrentHashMap<>();
  }

  /**
   * Return a map of the link item class properties like:
   * <br/>
   * [prefix]name = Full Class Name
   *
   * @param prefix the property prefix
   * @return a map of the [prefix] class properties, or null if the prefix is empty
   */
  public Map<String, String> getPrefixItemClasses(String prefix) {
    // An empty prefix yields null rather than an empty map.
    if (Util.isEmpty(prefix)) {
      return null;
    }
    Map<String, String> itemMap = propertiesPrefixMap.get(prefix);
    if (itemMap == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("No entry found in propertiesPrefixMap for prefix" + prefix);
      }
      itemMap = computeItemClassMap(prefix);
    }
    return itemMap;
  }

  private Map<String, String> computeItemClassMap(String prefix) {
    // Only item class entries are kept: for prefix "menu.", "menu.foo" is kept, while
    // "menu.foo.index", "menu.foo.icon", the divider flags and keys ending in "jsp" are skipped.
    Map<String, String> prefixItems = Channel.getChannel().getSortedProperties(prefix);
    Map<String, String> propertiesItems = new HashMap<>();

    for (Map.Entry<String, String> entry : prefixItems.entrySet()) {
      String key = entry.getKey();
      if (key.endsWith(AbstractUILinkItem.INDEX_PROP_SUFFIX)
          || key.endsWith(AbstractUILinkItem.ICON_PROP_SUFFIX)
          || key.endsWith("jsp")
          || key.endsWith(AbstractUILinkItem.HAS_DIVIDER_AFTER_PROP_SUFFIX)
          || key.endsWith(AbstractUILinkItem.HAS_DIVIDER_BEFORE_PROP_SUFFIX)) {
        continue;
      }

      String className = Channel.getChannel().getProperty(key, "");
      // Keys with an empty value are dropped, so an item can be switched off by blanking its
      // class.
      if (Util.isEmpty(className)) {
        continue;
      }

      propertiesItems.put(key, className);
    }
    // The map is cached even when empty, so later calls skip the property scan.
    propertiesPrefixMap.put(prefix, propertiesItems);

    return propertiesItems;
  }

}
