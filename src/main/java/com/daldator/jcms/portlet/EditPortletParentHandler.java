/*
 * Update validation for a parent portlet with one child. After the inherited checks, an empty
 * child is accepted. Choosing the publication itself, or a child whose isChildTreeNode reports it,
 * is refused as a recursive include.
 */
package com.daldator.jcms.portlet;

import java.io.IOException;

/**
 * Handler for Parent portlet.
 */
public abstract class EditPortletParentHandler extends EditPortletSkinableHandler {
  
  public static final String REVISION = "$Revision: 27753 $";
  
  //
  // Fields accessors
  //

  public abstract PortalElement getAvailableChild();

  @Override
  public boolean validateUpdate() throws IOException {
    if ( ! super.validateUpdate()) {
      return false;
    }

    // No chosen child means there is nothing to loop back.
    if ( getAvailableChild() == null) {
      return true;
    }

    if ( getAvailableChild() == getPublication()) {
      setWarningMsg(glp("msg.edit.recursive-include"));
      return false;
    }

    if ( getAvailableChild().isChildTreeNode(getPublication())) {
      setWarningMsg(glp("msg.edit.recursive-include"));
      return false;
    }

    return true;
  }

}
