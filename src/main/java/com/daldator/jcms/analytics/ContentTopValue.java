package com.daldator.jcms.analytics;

import com.daldator.jcms.Channel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A <code>ContentTopValue</code> is a simple java bean
 * modeling the data used by the top contents report 
 * ex: {"title":"London 2012 Olympics","requestCount":199}
 * 
 *
 */
public class ContentTopValue implements Cloneable {

  private static Logger logger = Logger.getLogger(ContentTopValue.class);

  /**
   * Read once when the class loads, with a default of 10000 entries.
   */
  private static final int CACHE_MAX_ENTRIES= Channel.getChannel().getIntegerProperty(
      "jcms.analytics.report.contentTopCacheSize", 10000);

  /**
   * Passing true builds an access-ordered map, so even a get counts as use. With
   * removeEldestEntry, the least recently used entry is dropped once the size exceeds the limit.
   */
  private static Map<String, ContentTopValue> cache = Collections.synchronizedMap(new LinkedHashMap<String, ContentTopValue>(CACHE_MAX_ENTRIES, 0.75f, true) {
    public boolean removeEldestEntry(Map.Entry<String, ContentTopValue> eldest) {
      return size() > CACHE_MAX_ENTRIES;
    }
  });
  
  /**
   * Maps a value back to its JSON. It evicts independently of cache, so a pair may survive in one
   * map after leaving the other.
   */
  private static Map<ContentTopValue, String> invertedCache = Collections.synchronizedMap(new LinkedHashMap<ContentTopValue, String>(CACHE_MAX_ENTRIES, 0.75f, true) {
    public boolean removeEldestEntry(Map.Entry<ContentTopValue, String> eldest) {
      return size() > CACHE_MAX_ENTRIES;
    }
  });
  
  private String title;

  private Integer requestCount;

  /**
   * Empty constructor 
   */
  public ContentTopValue() {
    super();
  }
  
  
  /**
   * Constructs a <code>ContentTopValue</code> with the specified
   * title and request count.
   * 
   * @param title the content title
   * @param requestCount the number of requests
   */
  public ContentTopValue(String title, Integer requestCount) {
    super();
    this.title = title;
    this.requestCount = requestCount;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public Integer getRequestCount() {
    return requestCount;
  }

  public void setRequestCount(Integer requestCount) {
    this.requestCount = requestCount;
  }

  /**
   * A null count is treated as 0, so null plus 5 gives 5.
   */
  public void add(int requestCount) {
    if (this.requestCount == null) {
      this.requestCount = new Integer(requestCount);
    } else {
      this.requestCount = new Integer(this.requestCount.intValue() + requestCount);
    }
  }
  
  /**
   * Get the JSON representation of the current object
   * 
   * @return String a JSON representation
   **/
  public String toJSON() {
    return toJSON(this);
  }
  
  /**
   * Both fields take part because instances serve as keys in invertedCache. Two values with the
   * same title and count share one JSON entry. Changing a field of an instance already cached
   * changes its hash, and lookups for it stop matching.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((requestCount == null) ? 0 : requestCount.hashCode());
    result = prime * result + ((title == null) ? 0 : title.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ContentTopValue other = (ContentTopValue) obj;
    if (requestCount == null) {
      if (other.requestCount != null) {
        return false;
      }
    } else if (!requestCount.equals(other.requestCount)) {
      return false;
    }
    if (title == null) {
      if (other.title != null) {
        return false;
      }
    } else if (!title.equals(other.title)) {
      return false;
    }
    return true;
  }

  /**
   * Get the JSON representation of the specified {@link ContentTopValue} object
   *  
   * @param ctv ContentTopValue object
   * 
   * @return String the JSON representation. 
   */
  public static String toJSON(ContentTopValue ctv) {
    String jsonResult = null;
    try {
      // Look up by value first. On a miss, serialise with Jackson and record the pair in both
      // maps.
      jsonResult = invertedCache.get(ctv);
      if (jsonResult == null) {
        ObjectMapper mapper = new ObjectMapper();
        jsonResult = mapper.writeValueAsString(ctv);
        ContentTopValue copy = (ContentTopValue) ctv.clone();
        cache.put(jsonResult, copy);
        invertedCache.put(copy, jsonResult);
      }
    } catch (Exception e) {
      logger.warn("An exception occurred while converting ContentTopValue to JSON", e); 
      jsonResult = null;
    }
    return jsonResult;
  }
  
  /**
   * create a {@link ContentTopValue} object from a JSON String.
   *  
   * @param json the JSON string. 
   * @return the created object.
   */
  public static ContentTopValue fromJSON(String json) {
    ContentTopValue ctv = null;
    try {
      ctv = cache.get(json);
      if (ctv == null) {
        ObjectMapper mapper = new ObjectMapper();
        ctv = mapper.readValue(json, ContentTopValue.class);
        cache.put(json, ctv);
        invertedCache.put(ctv, json);
      }
      // The caller always gets a copy, so changing it does not alter the cached entry.
      ctv = (ContentTopValue)ctv.clone();
    } catch (Exception e) {
      // Malformed JSON is logged and the method returns null.
      logger.warn("An exception occurred while reading '"+ json + "' to ContentTopValue", e); 
      ctv = null;
    }
    return ctv; 
  }
  
  
}
