package com.daldator.jcms.policy;

import com.daldator.jcms.jportal.AbstractJPortal;
import com.daldator.jcms.portlet.PortalElement;

import java.util.Set;

public interface JPortalPolicyFilter extends PolicyFilter {

  /**
   * Allows to filter & manipulate the portal portlet list
   */
  public Set<PortalElement> getPortalPortletSet(Set<PortalElement> portalElementSet, AbstractJPortal jportal);
}
