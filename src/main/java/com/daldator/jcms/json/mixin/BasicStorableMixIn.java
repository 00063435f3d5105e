package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.Store;

import java.util.Map;

/**
 * Used as mixin for {@link com.daldator.jstore.BasicStorable}.
 * <ul>
 *   <li>Ignores {@link #getStore()} and {@link #setStore(Store)}</li>
 *   <li>Ignores {@link #getAttributes()}, {@link #setAttributes(Map)}</li>
 *   <li>Ignores {@link #getId()}, which CustomJsonSerializer writes first</li>
 *   <li>Ignores {@link #getUrid()}</li>
 *   <li>Ignores {@link #hasBeenUpdated()}</li>
 * </ul>
 */
public interface BasicStorableMixIn {

  /**
   * Each ignore takes effect only while its signature matches a BasicStorable method; a differing
   * signature no longer hides the property.
   */
  @JsonIgnore
  public Store getStore();
  @JsonIgnore
  public void setStore(Store store);
  @JsonIgnore
  public Map<String, String> getAttributes();
  @JsonIgnore
  public void setAttributes(Map<String, String> attrs);
  /**
   * Both setAttributes overloads are ignored, so neither is picked as a setter when reading JSON.
   */
  @JsonIgnore
  public void setAttributes(StorableLogEntry entry);
  @JsonIgnore
  public String getId();
  @JsonIgnore
  public String getUrid();
  @JsonIgnore
  public boolean hasBeenUpdated();
  @JsonIgnore
  public boolean isStored();

}
