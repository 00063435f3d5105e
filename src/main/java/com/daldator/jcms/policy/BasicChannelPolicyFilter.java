/*
 * Provides a pass-through ChannelPolicyFilter that plugins can subclass: the JSP and Java template
 * checks do nothing, getData resolves no data, and a workflow is accepted whenever both arguments
 * are present.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Data;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;

import java.util.Map;

import org.jdom.Element;

public class BasicChannelPolicyFilter extends AbstractPolicyFilter implements ChannelPolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 72474 $";
  
  @Override
  public boolean init(Plugin plugin) {
    return true;
  }
  
  @Override
  public void checkJSPMetaTemplates(Map context, String contextPath, Element tag, boolean append) {
  }
  
  @Override
  public void checkJAVAMetaTemplates(Map classRules, String classXPath, Element tag, boolean append) {
  }
  
  /**
   * Returns null for every id, so this filter itself identifies no data.
   */
  @Override
  public Data getData(String id) {
    return null;
  }
    
  @Override
  public boolean isCompatibleWorkflow(Workflow workflow, Class dataClass) {
    // A null workflow or a null data class makes the answer false; any non-null pair gives true,
    // whatever the workflow or class.
    if (workflow == null || dataClass == null ) {
      return false;
    }
    return true;
  }
}
