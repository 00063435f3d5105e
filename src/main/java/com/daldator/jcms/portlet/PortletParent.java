/*
 * Portlet skin that holds at most one child, reached through getChild and setChild. Deep
 * duplication copies that child into the duplicate, and the tree view lists either that child
 * alone or nothing. The icon becomes the decoration icon when this instance is of the class loaded
 * under the name generated.PortletDecorator.
 */
package com.daldator.jcms.portlet;

import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.WizardContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class PortletParent extends PortletSkinable implements Parent {

  public static final String REVISION = "$Revision: 107554 $";

	public PortletParent() { }

	public PortletParent(Publication pub) {
		super(pub);
	}

	public PortletParent(PortletParent portal) {
		super(portal);
	}
	
	 /*
   * Deep Duplicable 
   */
  
  @Override
  protected void duplicateDeep(WizardContext wctx, PortalElement portalElement) {
    
    // Without a child, the duplicate's child is left as it is.
    if (getChild() != null) {
      PortalElement newChild = getChild().duplicate(wctx, true);
      
      ((PortletParent)portalElement).setChild(newChild);
    }
    
  }  
	
	/*
	 * Tree 
	 */

	@Override
	public String getIcon() {
	    try {
	      // Any failure in this lookup falls back to the inherited icon.
	      Class classOfDeco = channel.getClass("generated.PortletDecorator");
	      if (classOfDeco.isInstance(this)) {
	        return ICON_DECORATION;
	      }
	    } catch (Exception e) {
	      // Class lookup failed: unexpected
	      return super.getIcon();
	    }
	    return super.getIcon();
	}
	
  @Override
  public Collection getTreeChildren() {
    List resChild = new ArrayList();
    if (getChild() != null) {
      resChild.add(getChild());
    }
    return resChild;
  }
	
	/*
	 * Static
	 */
	
	public static final String ICON_DECORATION = "portlet-deco";
	
}
