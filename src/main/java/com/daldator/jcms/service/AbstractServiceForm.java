/*
 * Holds named, multi-valued parameters in one map whose keys are upper-cased with the root locale,
 * so reads and writes match names regardless of case; add appends to a name's values while set
 * replaces them.
 */
package com.daldator.jcms.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public abstract class AbstractServiceForm {

  private Map<String, Object[]> parameters;

  public AbstractServiceForm() {
    super();
    this.parameters = new HashMap<>();
  }

  public void add(String key, Object value) {
    key = formatName(key);
    Object[] values = parameters.get(key);
    // ArrayUtils.add returns a new array one element longer, so adding "x" then "y" under id
    // leaves ID mapped to [x, y].
    values = ArrayUtils.add(values == null ? ArrayUtils.EMPTY_OBJECT_ARRAY : values, value);
    parameters.put(key, values);
  }

  public void add(String key, Object[] values) {
    for(Object val : values)
      add(key, val);
  }

  public void set(String key, Object value) {
    set(key, new Object[] {value});
  }
  
  public void set(String key, Object[] values) {
    parameters.put(formatName(key), values);
  }
  
  @SuppressWarnings("unchecked")
  public <T> T getFirstValue(String key) {
    Object[] values = getValues(key);
    return (T) ((values != null && values.length > 0) ? values[0] : null);
  }
  
  @SuppressWarnings("unchecked")
  public <T> T[] getValues(String key) {
    return (T[]) parameters.get(formatName(key));
  }

  public Map<String, Object[]> getParameters() {
    // Only the map is copied; its value arrays remain shared with this form.
    return new HashMap<>(parameters);
  }
  
  private static String formatName(String key) {
    return key.toUpperCase(Locale.ROOT);
  }
}
