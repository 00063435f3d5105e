/*
 * Pass-through MediaTemplatePolicyFilter: both getMediaTemplatePath overloads return the path they
 * receive and ignore the language, the base and media template names and the data, while init
 * always reports success.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Data;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;

public class BasicMediaTemplatePolicyFilter extends AbstractPolicyFilter implements MediaTemplatePolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 28207 $";
  
  @Override
  public boolean init(Plugin plugin) {
    return true;
  }
  
  @Override
  public String getMediaTemplatePath(String path, String lg, String baseTemplate, String mediaTemplate) {
    return path;
  }
  
  @Override
  public String getMediaTemplatePath(String path, String baseTemplate, Data data) {
    return path;
  }
}
