package com.daldator.jcms.taglib.settings;

import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.ControlType;

import java.util.Collection;

/**
 * Common settings for components
 */
public interface ControlSettings<T extends ControlSettings<T>> extends Cloneable {

  /**
   * Its lowercased name gives the "control-<type>" CSS class that BasicSettings adds to css.
   */
  public ControlType getType();

  /**
   * Add custom parameter
   * 
   * @param name Parameter name
   * @param value Object to set. If value is null, calling this method
   *              is equivalent to calling removeOption(String).
   */
  public T addOption(String name, Object value);

  /**
   * Get option parameter from name
   * 
   * @param name option name
   * @return the option parameter associated with the name
   */
  public <V> V getOption(String name);

  /**
   * Remove option parameter from name
   * 
   * @param name The name of option parameter to remove
   */
  public T removeOption(String name);
  
  /**
   * Get available option parameters names
   * 
   * @return name option parameters names
   */
  public Collection<String> getOptionNames();

  /**
   * Resolves options from field information
   * 
   * @param entry the field entry
   */
  public void resolveOptions(TypeFieldEntry entry);
  
  /**
   * Merge the current settings with another one
   * 
   * @param settings the settings to merge
   */
  public void merge(ControlSettings<?> settings);
  
  /**
   * Returns the concrete settings type. BasicSettings throws when it cannot instantiate the copy.
   */
  public T clone() throws CloneNotSupportedException;

}
