package com.daldator.jcms;

import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.ChannelPolicyFilter;

import java.util.Map;

import org.jdom.Element;

/**
 * Channel dedicated policy manager class
 * 
 */
public class ChannelPolicyManager extends AbstractPolicyManager<ChannelPolicyFilter> {

  
  // ==================== Singleton Pattern =======================


  private static final ChannelPolicyManager SINGLETON = new ChannelPolicyManager();

  /**
   * Only the SINGLETON instance exists.
   */
  private ChannelPolicyManager() {}

  /**
   * @return The {@link ChannelPolicyManager} singleton instance
   */
  public final static ChannelPolicyManager getInstance() {
    return SINGLETON; 
  }

  @Override
  protected String getStatusXmlTagName() {
    // Names this manager's filters in the status XML.
    return "channel-policy-filter";
  }
  
  // ==================== Policy manager methods =======================

  /**
   * @see ChannelPolicyFilter#checkJSPMetaTemplates(Map, String, Element, boolean)
   */
  public void checkJSPMetaTemplates(Map<String, String> fMess,
                                    String fileBase,
                                    Element ePlugin,
                                    boolean change) {
    // An exception from one filter goes to handleException and the remaining filters still run.
    for (ChannelPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.checkJSPMetaTemplates(fMess, fileBase, ePlugin, change);
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
  }

  /**
   * @see ChannelPolicyFilter#checkJAVAMetaTemplates(Map, String, Element, boolean)
   */
  public void checkJAVAMetaTemplates(java.util.Map<String, String>fMess,
                                     String fileBase,
                                     Element ePlugin,
                                     boolean tableModified) {
    for (ChannelPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.checkJAVAMetaTemplates(fMess, fileBase, ePlugin, tableModified);
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
  }

  /**
   * @see ChannelPolicyFilter#getData(String)
   */
  public Data getData(String id) {
    // The first non-null result wins, so filter order matters. Returns null when no filter knows
    // the id.
    Data data = null; // Each filter is queried until one of them does return a publication
    for (ChannelPolicyFilter filter : getPolicyFilters()) {
      try {
        data = filter.getData(id);
        if (data != null) {
          break;
        }
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return data;
  }

  /**
   *  isCompatibleWorkflow implementation for publications
   *
   *  @see ChannelPolicyFilter#isCompatibleWorkflow(Workflow, Class)
   */
  public boolean isCompatibleWorkflow(Workflow workflow, Class clazz) {
    // A filter that throws leaves the previous value, which is always true at that point, so it
    // counts as compatible. True is also returned when there are no filters.
    boolean compatible = true; // Each filter is queried until one of them use return FALSE
    for (ChannelPolicyFilter filter : getPolicyFilters()) {
      try {
        compatible = filter.isCompatibleWorkflow(workflow, clazz);
        if (!compatible) {
          break;
        }
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return compatible;
  }

}
