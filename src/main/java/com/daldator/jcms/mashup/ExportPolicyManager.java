/*
 * Forwards each export hook to every registered export policy filter in turn, through one instance
 * built when the class loads. Each filter call is wrapped on its own, so an exception from one
 * filter goes to handleException and the remaining filters still run on the same buffer.
 */
package com.daldator.jcms.mashup;

import com.daldator.jcms.Data;
import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.ExportPolicyFilter;

import java.util.Map;
import java.util.Set;

public class ExportPolicyManager extends AbstractPolicyManager<ExportPolicyFilter> {

  private final static ExportPolicyManager SINGLETON = new ExportPolicyManager();

  private ExportPolicyManager() {
  }

  public final static ExportPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    return "export-policy-filter";
  }

  /**
   * Filters edit one data's XML in place, and params is the same map later given to
   * processDataSetExport.
   */
  public void processDataExport(Data data, StringBuffer buffer, Map params) {
    for (ExportPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.processDataExport(data, buffer, params);
      } catch (Exception exception) {
        handleException(exception, filter);
      }
    }
  }

  /**
   * Runs after the closing dataset tag is written, so anything filters append lands after it.
   */
  public void processDataSetExport(Set<? extends Data> dataSet, StringBuffer buffer, Map params) {
    for (ExportPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.processDataSetExport(dataSet, buffer, params);
      } catch (Exception exception) {
        handleException(exception, filter);
      }
    }
  }
  
  public void processDataXmlRelatedExport(Data data, StringBuffer buffer, String followLinkIds) {
    for (ExportPolicyFilter policyFilter : getPolicyFilters()) {
      try {
        policyFilter.processDataXmlRelatedExport(data, buffer, followLinkIds);
      } catch (Exception exception) {
        this.handleException(exception, policyFilter);
      }
    }
  }
  
  
}
