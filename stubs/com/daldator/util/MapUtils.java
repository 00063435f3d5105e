/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {

  private MapUtils() {
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Fills a map entry by entry, in order.
   */
  public static final class Builder {

    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public Builder put(String key, Object value) {
      map.put(key, value);
      return this;
    }

    public Map<String, Object> build() {
      return new LinkedHashMap<String, Object>(map);
    }
  }
}
