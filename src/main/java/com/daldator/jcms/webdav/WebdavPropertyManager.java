package com.daldator.jcms.webdav;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory store of properties, keyed by resource key and then by qualified name. Nothing here
 * persists beyond the map itself.
 */
public class WebdavPropertyManager {
  
  public static final Map<String, Map<String, WebdavProperty>> memoryProperties= new ConcurrentHashMap<>();

  /**
   * Add a property with a key
   */
  public static void addProperty(WebdavProperty prop, String key) {
    // Unknown keys get an empty map registered, so even reads and removals create an entry for the
    // key.
    Map<String, WebdavProperty> properties = getNameToPropertyMap(key);
    properties.put(prop.getQualifiedName(), prop);
  }
  
  /**
   * Get a property WebdavProperty with the same qualifed name
   */
  public static WebdavProperty getProperty(WebdavProperty prop, String key) {
    Map<String, WebdavProperty> properties = getNameToPropertyMap(key);
    return properties.get(prop.getQualifiedName());
  }
  
  /**
   * Remove the property prop with a key
   */
  public static void removeProperty(WebdavProperty prop, String key) {
    Map<String, WebdavProperty> properties = getNameToPropertyMap(key);
    properties.remove(prop.getQualifiedName());
  }
  
  private static Map<String, WebdavProperty> getNameToPropertyMap(String key) {    
    Map<String, WebdavProperty> nameToPropertyMap = memoryProperties.get(key);
    // Callers never receive null: a missing key gets a new empty map, which is registered under
    // that key.
    if (nameToPropertyMap == null) {
      nameToPropertyMap = new ConcurrentHashMap<>();
      Map<String, WebdavProperty> existing = memoryProperties.putIfAbsent(key, nameToPropertyMap);
      if (existing != null) {
        nameToPropertyMap = existing;
      }
    }

    return nameToPropertyMap;
  }
  
  /**
   * Assigns properties to the given resource.
   * 
   * @param key an existing resource path.
   * @param properties a set of properties.
   */
  public static void setProperties(String key, Set<WebdavProperty> properties) {
    Map<String, WebdavProperty> nameToPropertyMap = getNameToPropertyMap(key);
    // This replaces rather than merges; properties already stored under the key are dropped first.
    nameToPropertyMap.clear();
    for (WebdavProperty p : properties) {
      nameToPropertyMap.put(p.getQualifiedName(), p);
    }
    }

  /**
   * Returns a shallow copy of the properties associated to the given resource
   * path.
   */
  public static Set<WebdavProperty> getProperties(String key) {
    Map<String, WebdavProperty> nameToPropertyMap = getNameToPropertyMap(key);
    // The returned set is a copy of the stored values, so callers can change it without touching
    // the store. The property objects themselves are shared.
    return new HashSet<>(nameToPropertyMap.values());
  }

  /**
   * Removes the properties associated to the given resource path.
   * 
   * @param key an existing resource path.
   */
  public static void removeProperties(String key) {
    // This drops the whole map for the key; a later lookup recreates an empty one.
    memoryProperties.remove(key);
  }

  /**
   * Transfers all properties from the first resource path to the second.
   */
  public static void moveProperties(String oldkey, String newkey) {
    // The snapshot must be taken before removal, or the properties would be gone by the time they
    // are set on the new key.
    Set<WebdavProperty> properties = getProperties(oldkey);
    removeProperties(oldkey);
    setProperties(newkey, properties);
  }

  /**
   * Copies all properties from the first resource path to the second.
   */
  public static void copyProperties(String fromkey, String tokey) {
    Set<WebdavProperty> properties = getProperties(fromkey);
    // Both keys end up sharing the same WebdavProperty instances. Their fields are final, so
    // nothing done through one key shows up at the other.
    setProperties(tokey, new HashSet<>(properties));
  }
}
