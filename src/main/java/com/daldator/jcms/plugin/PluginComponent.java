package com.daldator.jcms.plugin;

/**
 * Component created/initialized for a plugin.
 */
public interface PluginComponent {

  public static final String REVISION = "$Revision: 100263 $";
  
  /** 
   * Initializes the component for the given plugin.
   * 
   * This method returns true to register the component else return false.
   * The default implementation always registers the component.
   */
  public default boolean init(Plugin plugin) {
    // Components that need no setup can keep this default and are always registered.
    return true;
  }


}
