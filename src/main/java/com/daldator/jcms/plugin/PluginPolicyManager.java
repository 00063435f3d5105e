/*
 * Singleton that passes plugin setup, deployment and uninstall to each registered plugin policy
 * filter in turn. Each filter call is wrapped on its own: an exception goes to handleException and
 * the loop moves on to the next filter. This way one failing filter does not stop the others or
 * fail the lifecycle step.
 */
package com.daldator.jcms.plugin;

import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.PluginPolicyFilter;

/**
 * This class is used as a central hub for Plugin Policy Filter usage
 */
public class PluginPolicyManager extends AbstractPolicyManager<PluginPolicyFilter> {

  private static final PluginPolicyManager SINGLETON = new PluginPolicyManager();

  private PluginPolicyManager() {
  }

  public static final PluginPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    // Tag name under which this manager reports its filters in status XML.
    return "plugin-policy-filter";
  }

  public void setupPlugin(Plugin plugin) {
    for (PluginPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.setupPlugin(plugin);
      } catch (Exception ex) {
        handleException(ex, ppf);
      }
    }
  }

  public void deployPlugin(Plugin plugin, String rsrcType) {
    for (PluginPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.deployPlugin(plugin, rsrcType);
      } catch (Exception ex) {
        handleException(ex, ppf);
      }
    }
  }

  public void uninstallPlugin(Plugin plugin) {
    for (PluginPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.uninstallPlugin(plugin);
      } catch (Exception ex) {
        handleException(ex, ppf);
      }
    }
  }

}
