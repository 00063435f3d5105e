package com.daldator.jcms.policy;

import com.daldator.jcms.Data;

import java.util.Map;
import java.util.Set;

public interface ExportPolicyFilter extends PolicyFilter {

  public static final String REVISION = "$Revision: 74117 $";

  /**
   * Manage a data export.
   * 
   * @param d
   *          the Data being exported
   * @param sb
   *          the XML content of the export
   * @param extraMap
   *          extra parameters generated during the export
   */
  public void processDataExport(Data d, StringBuffer sb, Map extraMap);

  /**
   * Manage a dataSet export.
   * 
   * @param dataSet
   *          the Set of Data being exported
   * @param sb
   *          the XML content of the export
   * @param extraMap
   *          extra parameters generated during the export
   */
  public void processDataSetExport(Set<? extends Data> dataSet, StringBuffer sb, Map extraMap);

  /**
   * Manage the export of the XML related to a data.
   * 
   * @param d
   *          the Data being exported
   * @param sb
   *          the XML content of the export
   * @param prefix
   *          the prefix used in the export
   */
  public void processDataXmlRelatedExport(Data d, StringBuffer sb, String prefix);
}
