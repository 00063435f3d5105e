/*
 * Holds the choices made in a workspace-creation wizard: model workspace, titles, administrators,
 * e-mail, parent, roles, portals and data types. Some getters fall back to the model or to the
 * author when nothing was set.
 */
package com.daldator.jcms.workspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class WorkspaceWizardContext extends WizardContext {

  public static final String REVISION = "$Revision: 63165 $";

  /**
   * Keyed and valued by WKRole; there is no setter, so callers fill the map returned by
   * getRoleMap.
   */
  protected Map<WKRole, WKRole> roleMap = new HashMap<>();
  protected Map                 portalMap = new HashMap();
  protected Workspace           wsmodel   = null;
  protected List                adminList = null;
  protected String              title     = null;
  protected Map<String, String> titleML   = null;
  protected String              email     = null;
  protected Collection          typeCollec = new HashSet();
  protected Workspace           parent    = null;
  protected boolean             isCollaborativeSpace = false;

  /**
   * @jsptaglib.hidden
   */
  public String getWorkspaceId() {
    // workspace is inherited from WizardContext; when it is null this returns null instead of
    // failing.
    if (workspace == null) {
      return null;
    } else {
      return workspace.getId();
    }
  }

  /**
   * Map that contains the roles of the workspace to be created.
   */
  public Map<WKRole, WKRole> getRoleMap() {
    return roleMap;
  }

  /**
   * @jsptaglib.hidden
   */
  public Collection getTypeCollection() {
    return typeCollec;
  }

  /**
   * @jsptaglib.hidden
   */
  public void setTypeCollection(Collection collec) {
    typeCollec = collec;
  }

  /**
   * @jsptaglib.hidden
   */
  public Map getPortalMap() {
    return portalMap;
  }

  /**
   * @jsptaglib.hidden
   */
  public void setPortalMap(Map map) {
    portalMap = map;
  }

  public Workspace getWSModel() {
    return wsmodel;
  }

  public void setWSModel(Workspace wsmodel) {
    this.wsmodel = wsmodel;
  }

  /**
   * @jsptaglib.hidden
   */
  public List getAdminList() {
    // Built lazily on first read with the author as sole administrator; after setAdminList(null),
    // the next call rebuilds this default.
    if (adminList == null) {
      adminList = new ArrayList(1);
      adminList.add(getAuthor());
    }
    return adminList;
  }

  /**
   * @jsptaglib.hidden
   */
  public void setAdminList(List list) {
    adminList = list;
  }

  public String getWSTitle() {
    if (title != null) {
      return title;
    }
    // Without an explicit title the model's title is used, so a model must be set by then or the
    // call fails on null; getWSTitleML follows the same rule.
    return getWSModel().getTitle();
  }

  public void setWSTitle(String title) {
    this.title = title;
  }

  public Map<String, String> getWSTitleML() {
    if (titleML != null) {
      return titleML;
    }
    return getWSModel().getTitleML();
  }

  public void setWSTitleML(Map<String, String> titleML) {
    this.titleML = titleML;
  }

  public String getWSEmail() {
    return email;
  }

  public void setWSEmail(String email) {
    this.email = email;
  }

  public Workspace getParent() {
    return parent;
  }

  public void setParent(Workspace parent) {
    this.parent = parent;
  }

  public boolean isCollaborativeSpace() {
    return isCollaborativeSpace;
  }

  public void setCollaborativeSpace(boolean isCollaborativeSpace) {
    this.isCollaborativeSpace = isCollaborativeSpace;
  }

}
