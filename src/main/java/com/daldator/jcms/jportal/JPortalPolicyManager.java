/*
 * Keeps one shared manager for jPortal policy filters and passes a portlet set through the filters
 * from getPolicyFilters in turn. Each filter receives the set returned by the filter before it.
 */
package com.daldator.jcms.jportal;

import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.JPortalPolicyFilter;
import com.daldator.jcms.portlet.PortalElement;

import java.util.Set;

/**
 * <p>
 * Helper class to manage {@link JPortalPolicyFilter}.
 * </p>
 */
public class JPortalPolicyManager extends AbstractPolicyManager<JPortalPolicyFilter> {

  private static final JPortalPolicyManager SINGLETON = new JPortalPolicyManager();

  public static JPortalPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    return "jportal-policy-filter";
  }

  public Set<PortalElement> getPortalPortletSet(Set<PortalElement> portlets, AbstractJPortal portal) {
    for (JPortalPolicyFilter filter : getPolicyFilters()) {
      // Reassigning the parameter chains the filters. With no filters registered, the input set is
      // returned unchanged.
      portlets = filter.getPortalPortletSet(portlets, portal);
    }
    return portlets;
  }
}
