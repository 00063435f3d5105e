/*
 * Contract for an element that holds one child portal element, read and replaced through getChild
 * and setChild.
 */
package com.daldator.jcms.portlet;

/**
 * The Interface Parent.
 */
public interface Parent {
  
  public static final String REVISION = "$Revision: 14756 $";
  
  public PortalElement getChild();

  public void setChild(PortalElement child);

}
