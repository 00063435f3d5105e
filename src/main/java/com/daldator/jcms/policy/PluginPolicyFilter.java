package com.daldator.jcms.policy;

import com.daldator.jcms.plugin.Plugin;

/**
 * Policy Filter interface for plugin
 */
public interface PluginPolicyFilter extends PolicyFilter {

  public static final String REVISION = "$Revision: 18923 $";

  /**
   * Called when the plugin is installed
   */
  public void setupPlugin(Plugin p);

  /**
   * Called when a plugin is deployed
   */
  public void deployPlugin(Plugin p, String oldVersion);

  /**
   * Called when a plugin is undeployed
   */
  public void uninstallPlugin(Plugin p);

}
