/*
 * Handles admin form requests that create, update or delete access control lists. processAction
 * runs the parent's processing first and turns away non-admins. It then tries create, update,
 * delete and cancel in that order, and only the first check that passes is carried out. Each
 * validate step builds or checks the ACL, and the matching perform step saves the change and
 * redirects. Each getAvailable getter falls back to the ACL loaded by setId when the request lacks
 * that field.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.util.Util;

import java.io.IOException;

public class EditAclHandler extends EditDataHandler {
  
  public static final String REVISION = "$Revision: 111954 $";
  
  public EditAclHandler() {
    super();
  }

  public boolean processAction() throws IOException {
    
    if (!super.processAction()) {
      return false;
    }
    
    // The request counts as handled (true) even though nothing is changed.
    if (!isAdmin) {
      sendForbidden();
      return true;
    }
    
    // Do we need to get the acl Resources ?
    if (RestUtil.isRest(getRequest())) {
      // On REST calls the resource ids come from the ordered map's keys, so setFields reads one
      // "acl.<id>" parameter per resource; otherwise they come from setAclResources.
      aclResources = AccessControlUtil.getOrderedResourcesAndLevelMap().keySet().toArray(new String[]{});
    }
    
    // Processing operation:
    if (validateCreate()) {
      return performCreate();
    }
    if (validateUpdate()) {
      return performUpdate();
    }
    if (validateDelete()) {
      return performDelete();
    }
    if (validateCancel()) {
      return performCancel();
    }
    // Reached when no operation flag is set or every check failed.
    return false;
  }
  

  
  /////////////////////////////////////////////////////////////////////////////////////////
  //////////// Class specific
  /**
   * ACL name field
   */
  String name = null;
  /**
   * True if workspace acl
   */
  boolean isWorkspaceACL = false;
  
  /**
   * True if it is an admin only
   */
  boolean isAdminOnly = true;
  
  /**
   * Ids of the resources to setup on the ACL
   */
  String[] aclResources = null;

  AccessControlList acl;
  AccessControlList workingAcl;
  
  boolean validateCreate() throws IOException {
    if (!opCreate) {
      return false;
    }
    
    workingAcl = new AccessControlList();
    setFields(workingAcl);
    
    // A failed check leaves workingAcl unsaved, and processAction goes on to try the update check.
    if (!processStatus(workingAcl.checkCreate(loggedMember, getControllerContext()))) {
      // The record has not been properly created.
      return false;
    }
    return true;
  }

  boolean performCreate() throws IOException {
    workingAcl.performCreate(loggedMember, getControllerContext());
    // id and acl now refer to the newly created ACL.
    id = workingAcl.getId();
    acl = workingAcl;
    resultOpCreate = true;
    sendRedirect();
    return true;
  }
  
  boolean validateUpdate() throws IOException {
    if (!opUpdate) {
      return false;
    }
    
    // acl is set only through setId, so null means the id did not resolve to an ACL.
    if (acl == null) {
      setWarningMsg(glp("acl.acl-edit.bad-acl-id", id));
      return false;
    }

    // Edits go to a new instance built from acl rather than to acl itself.
    workingAcl = new AccessControlList(acl);
    setFields(workingAcl);
    
    if (!processStatus(workingAcl.checkUpdate(loggedMember, getControllerContext()))) {
      // The record has not been properly updated.
      return false;
    }
    return true;
  }

  boolean performUpdate() throws IOException {
    workingAcl.performUpdate(loggedMember, getControllerContext());
    resultOpUpdate = true;
    sendRedirect();
    return true;
  }
   
  boolean validateDelete() throws IOException {
    if (!opDelete) {
      return false;
    }
    // Unlike update, a missing ACL here sets no warning.
    if (acl == null) {
      return false;
    }
    
    if (!processStatus(acl.checkDelete(loggedMember, getControllerContext()))) {
      return false;
    }
    
    return true;
  }

  boolean performDelete() throws IOException {
    // Delete works on the loaded acl directly; no working copy is built.
    acl.performDelete(getLoggedMember());
    resultOpDelete = true;
    sendRedirect();
    return true;
  }
  

  protected void sendRedirect()  throws IOException {
    // With no redirect given, the user returns to the admin listing page.
    if (Util.isEmpty(redirect)) {
      // back to the listing
      redirect = "admin/accessManager.jsp";
    } 
    sendRedirect(redirect);
  }
  
  //////////////////////////////////////
  // Accessors / modifiers
  //////////////////////////////////////

  @Override
  public Class getDataClass() {
    return AccessControlList.class;
  }
  
  void setFields(AccessControlList acl) {
    super.setFields(acl);
    acl.setName(getAvailableName());
    acl.setWorkspaceACL(getAvailableWorkspaceACL());
    acl.setAdminOnly(getAvailableAdminOnly());
    // Every explicit authorization is cleared first and then rebuilt from the request, so with
    // aclResources null the ACL keeps none. For example, "acl.foo"="false" sets foo to false, and
    // an empty value leaves foo unset.
    acl.clearExplicitAccessAuthorization();
    if (aclResources != null) {
      for (String resource : aclResources) {
        String authorization = request.getParameter("acl." + resource);
        if (Util.isEmpty(authorization)) {
          acl.removeExplicitAccessAuthorization(resource);
        } else {
          acl.setExplicitAccessAuthorization(resource, Util.toBoolean(authorization, true));
        }
      }
    }
  }
  
  @Override
  public void setId(String id) {
    super.setId(id);
    // The getAvailable getters compare against this loaded ACL.
    acl = channel.getData(AccessControlList.class, id);
  }
  
  public AccessControlList getAccessControlList() {
    return acl;
  }
  
  public String getAvailableName() {
    // When editing, a field that is absent from the request keeps the stored value.
    if ((acl != null) && isFieldMissing("name")) {
      return acl.getName();
    } else {
      return name;
    }
  }

  public void setName(String name) {
    // The name is trimmed and HTML-escaped; null stays null.
    this.name = (name != null) ? JcmsUtil.escapeHtml(name.trim()) : null;
  }
  
  public boolean getAvailableWorkspaceACL() {
    if ((acl != null) && isFieldMissing("workspaceACL")) {
      return acl.isWorkspaceACL();
    } else {
      return isWorkspaceACL;
    }
  }
  
  public void setWorkspaceACL(boolean isWorkspaceACL) {
    this.isWorkspaceACL = isWorkspaceACL;
  }
  
  public boolean getAvailableAdminOnly() {
    if ((acl != null) && isFieldMissing("adminOnly")) {
      return acl.isAdminOnly();
    } else {
      return isAdminOnly;
    }
  }
  
  public void setAdminOnly(boolean isAdminOnly) {
    this.isAdminOnly = isAdminOnly;
  }
  
  public void setAclResources(String[] aclResources) {
    this.aclResources = aclResources;
  }

  /**
   * Null means no explicit authorization; a non-empty parameter is parsed with true as the
   * default.
   */
  public Boolean getAvailableExplicitAccessAuthorization(String resource) {
    if ((acl != null) && isFieldMissing("aclResources")) {
      return acl.getExplicitAccessAuthorization(resource);
    } else {
      String authorization = request.getParameter("acl." + resource);
      if (Util.notEmpty(authorization)) {
        return Util.toBoolean(authorization, true);
      } else {
        return null;
      }
    }
  }
  

  
}
