/*
 * Pass-through ImportPolicyFilter around data import: init always succeeds and afterImportData
 * does nothing.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportStatus;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;

import java.util.Map;

import org.jdom.Document;

/**
 * Basic implementation of {@link ImportPolicyFilter}
 * @version $Revision: 20745 $
 */
public class BasicImportPolicyFilter extends AbstractPolicyFilter implements ImportPolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 20745 $";
  
  @Override
  public boolean init(Plugin plugin) {
    return true;
  }
  
  /**
   * Always answers true and reads none of its arguments; the XML document, options, status and
   * context map are left as they were received.
   */
  @Override
  public boolean beforeImportData(Document xmldoc, ImportOptions options, ImportStatus importStatus, Map contextParams) {
    return true;
  }
  
  @Override
  public void afterImportData(Document xmldoc, ImportOptions options, ImportStatus importStatus, Map contextParams) {
  }
}
