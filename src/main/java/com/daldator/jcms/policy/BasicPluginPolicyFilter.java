package com.daldator.jcms.policy;

import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;

/**
 * Basic implementation of {@link PluginPolicyFilter}. implement methods are empty implementation. Subclass could extend this class to implement
 * only the need policies to handle.
 */
public class BasicPluginPolicyFilter extends AbstractPolicyFilter implements PluginPolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 19809 $";

  @Override
  public boolean init(Plugin plugin) {
    return true;
  }

  public void setupPlugin(Plugin p) {
  }

  public void deployPlugin(Plugin p, String oldVersion) {
  }

  public void uninstallPlugin(Plugin p) {
  }
}
