/*
 * Update validation for portal editing, keeping the submitted child from creating an inclusion
 * cycle. After the inherited checks pass, the form may leave the child empty. It may not pick the
 * portal itself, or an element whose isChildTreeNode reports the portal.
 */
package com.daldator.jcms.portlet;

import java.io.IOException;

/**
 * The Class EditPortalHandler.
 */
public abstract class EditPortalHandler extends EditPortalElementHandler {

  public static final String REVISION = "$Revision: 27753 $";
  
  //
  // Fields accessors
  //

  public abstract PortalElement getAvailableChild();
  public abstract String getAvailablePageTitle();
  public abstract String getAvailablePageTitle(String lang);
  public abstract String getAvailableCssFile();
  public abstract boolean getAvailableExactCategory();

  @Override
  public boolean validateUpdate() throws IOException {
    if ( ! super.validateUpdate()) {
      return false;
    }

    if ( getAvailableChild() == null) {
      return true;
    }

    // Identity comparison: picking the edited portal as its own child is refused.
    if ( getAvailableChild() == getPublication()) {
      setWarningMsg(glp("msg.edit.recursive-include"));
      return false;
    }

    // Refuses a child for which isChildTreeNode reports the edited portal, since that inclusion
    // would loop.
    if ( getAvailableChild().isChildTreeNode(getPublication())) {
	  	setWarningMsg(glp("msg.edit.recursive-include"));
      return false;
    }

    return true;
  }

}
