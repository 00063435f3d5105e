/*
 * Update validation for portlet collections, checking each submitted child in turn. After the
 * inherited checks, an empty child list is accepted. Otherwise any child that is the publication
 * itself, or whose isChildTreeNode reports the publication, stops validation with a
 * recursive-include warning.
 */
package com.daldator.jcms.portlet;

import com.daldator.util.Util;

import java.io.IOException;

/**
 * The Class EditPortletCollectionHandler.
 */
public abstract class EditPortletCollectionHandler extends EditPortletHandler {
  
  public static final String REVISION = "$Revision: 27753 $";
  
  //
  // Fields accessors
  //

  public abstract PortalElement [] getAvailableChildren();
  public abstract int                getChildrenCount();
  public abstract String []          getAvailableChildrenBindings();
  public abstract int                getChildrenBindingsCount();

  @Override
  public boolean validateUpdate() throws IOException {
    if ( ! super.validateUpdate()) {
      return false;
    }

    PortalElement childrens [] = getAvailableChildren();

    // No submitted children means nothing can recurse.
    if ( Util.isEmpty(childrens)) {
      return true;
    }

    for (int i = 0; i < childrens.length; i++) {
      // Empty slots in the submitted array are skipped rather than rejected.
      if (childrens[i] == null) {
        continue;
      }
      if (childrens[i] == getPublication()) {
        setWarningMsg(glp("msg.edit.recursive-include"));
        return false;
      }
      if (childrens[i].isChildTreeNode(getPublication())) {
        setWarningMsg(glp("msg.edit.recursive-include"));
        return false;
      }
    }

    return true;
  }

}
