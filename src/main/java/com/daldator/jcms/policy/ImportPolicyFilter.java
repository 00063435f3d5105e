package com.daldator.jcms.policy;

import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportStatus;

import java.util.Map;

import org.jdom.Document;

/**
 * Policy Filter interface for Data imports
 */
public interface ImportPolicyFilter extends PolicyFilter {

  public static final String REVISION = "$Revision: 20745 $";

  /**
   * Allow custom processing before the model XSL is applied.
   * 
   * @param doc
   *          the XML Document being imported
   * @param importOptions
   *          the import options
   * @param processReport
   *          the report of the import
   * @param extraMap
   *          extra parameters generated during the import
   * @return true if we apply the model XSL
   */
  public boolean beforeImportData(Document doc, ImportOptions importOptions, ImportStatus processReport, Map extraMap);

  /**
   * Allow custom processing after the model XSL as been applied.
   * 
   * @param doc
   *          the imported XML Document
   * @param importOptions
   *          the import options
   * @param status
   *          the report of the import
   * @param extraMap
   *          extra parameters generated during the import
   */
  public void afterImportData(Document doc, ImportOptions importOptions, ImportStatus status, Map extraMap);

}
