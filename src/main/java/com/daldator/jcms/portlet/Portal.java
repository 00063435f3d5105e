/*
 * Portal publication holding at most one child portal element, reached through the Parent
 * contract. Its tree children are that single child. A deep duplicate duplicates the child and
 * attaches the copy to the new portal. A title containing the "$NAME$" marker switches to the
 * generic icon. After an update that opens read rights on a portal that had none, the workspace
 * home URL is flushed. A portal that is PortalManager's default one cannot be deleted.
 */
package com.daldator.jcms.portlet;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.WizardContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A portal publication, holding a single child portal element.
 */
public abstract class Portal extends PortalElement implements Parent, PortalInterface {
  
  public static final String REVISION = "$Revision: 107554 $";
  
  /**
   * Icon name returned when the title holds no "$NAME$" marker is not used; see
   * ICON_PORTAL_GENERIC.
   */
  public static final String ICON_PORTAL = "portal";
  /**
   * Icon returned by getIcon for titles containing "$NAME$".
   */
  public static final String ICON_PORTAL_GENERIC = "portal-generic";

  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  +++++++++++++++++++++++++++ CONSTRUCTORS +++++++++++++++++++++++++
  +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  
  public Portal() { super(); }
  public Portal(Publication pub) { super(pub); }
  public Portal(PortalElement pub) { super(pub); }
  public Portal(Portal pub) { super(pub); }
  
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  ++++++++++++++++++++++++++ FIELDS ACCESORS +++++++++++++++++++++++
  +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */

  public abstract HashMap<String, String> getPageTitleML();
  public abstract String getPageTitle(String lang);
  public abstract String getPageTitle(String lang, boolean def);
  public abstract void setPageTitle(String t);
  public abstract void setPageTitleML(HashMap<String,String> t);
  @Override
  public abstract boolean getExactCategory();
  public abstract void setExactCategory(boolean v);
  public abstract String getCssFile();
  public abstract void setCssFile(String v);
  
  /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
  ++++++++++++++++++++++++++ CUSTOM METHODS ++++++++++++++++++++++++
  +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
  
  @Override
  protected void duplicateDeep(WizardContext ctx, PortalElement copy) {
    // Children
    if (getChild() != null) {
      // The child is duplicated deeply with the same wizard context; copy must be a Portal, since
      // it is cast to one.
      PortalElement childCopy = getChild().duplicate(ctx, true);
      ((Portal) copy).setChild(childCopy);
    }
  }
  
  @Override
  public String getIcon() {
    // A title such as "$NAME$ home" gives ICON_PORTAL_GENERIC; a null title or one without the
    // marker uses the data icon.
    if ((getTitle() != null) && (getTitle().indexOf("$NAME$") >= 0)) {
      return ICON_PORTAL_GENERIC;
    } else {
      return getDataIcon();
    }
  }
  
  @Override
  public Collection getTreeChildren() {
    // Builds a new list on each call, holding zero or one element.
    List children = new ArrayList();
    if (getChild() != null) {
      children.add(getChild());
    }
    return children;
  }

  public boolean isDefaultPortal() {
    // Identity comparison with the instance returned by PortalManager.getDefaultPortal.
    return (this == PortalManager.getDefaultPortal());
  }

  @Override
  protected void performAfterWrite(int action, Member currentMember, Map context) {
    // action 1: update
    if (action == OP_UPDATE) {
      // The version before the update is read from the context under "Data.previous"; without it
      // nothing is flushed.
      Portal oldPortal = (Portal) context.get("Data.previous");
      if (oldPortal == null) {
        return;
      }

      // Flushes only when the portal goes from no read rights to some read rights, and only if it
      // has a workspace.
      if (oldPortal.hasNoReadRights() && hasAnyReadRights()) {
        if (getWorkspace() != null) {
          getWorkspace().flushHomeUrl();
        }
      }
    }
  }

  @Override
  public ControllerStatus checkDelete(Member currentMember, Map params) {
    // The inherited delete checks run first, and their failure is returned unchanged.
    ControllerStatus ret = super.checkDelete(currentMember, params);
    if (ret.hasFailed()) {
      return ret;
    }
    
    // The default portal is refused with an internal-topic status carrying the delete-default
    // message key.
    if (isDefaultPortal()) {
      ControllerStatus fail = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      fail.setProp("msg.edit.portal.delete-default");
      return fail;
    }
    
    return ControllerStatus.OK;
  }
}
