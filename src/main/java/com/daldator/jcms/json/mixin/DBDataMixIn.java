package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;

/**
 * Used as mixin for {@link com.daldator.jcms.DBData}.
 * <ul>
 *   <li>Ignores {@link #getExtraDataMap()}</li>
 * </ul>
 */
public interface DBDataMixIn {

  /**
   * Keeps the extra data map out of serialized DBData.
   */
  @JsonIgnore
  public HashMap<String, String> getExtraDataMap();

}
