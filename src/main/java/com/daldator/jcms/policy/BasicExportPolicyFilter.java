/*
 * Pass-through ExportPolicyFilter: init reports success, and the hooks for a single data, a data
 * set and related XML write nothing into the given StringBuffer, so they add nothing to the export
 * output.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Data;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;

import java.util.Map;
import java.util.Set;

public class BasicExportPolicyFilter extends AbstractPolicyFilter implements ExportPolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 74117 $";
  
  @Override
  public boolean init(Plugin plugin) {
    return true;
  }
  
  @Override
  public void processDataExport(Data data, StringBuffer sb, Map params) {
  }

  @Override
  public void processDataSetExport(Set<? extends Data> datas,StringBuffer sb, Map params) {
    
  }

  @Override
  public void processDataXmlRelatedExport(Data data, StringBuffer sb, String xml) {
    
  }
}
