/*
 * Exposes site status and a few admin commands at /admin/status. The constructor admits admins and
 * members granted either the "admin" or "admin/operation/import-mgr" right, and otherwise sets 401
 * or 403. A GET is rendered by forwarding to a status JSP. The text of a POST body selects the
 * action: enabling or disabling data writes, which needs a real admin, or running an import from a
 * named source.
 */
package com.daldator.jcms.rest.resources;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.mashup.ImportManager;
import com.daldator.jcms.mashup.ImportSource;
import com.daldator.jcms.mashup.ImportStatus;
import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.util.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

/**
 * Give, if logged member is ADMIN, exploitable information on the site
 */
public class AdminResource extends JcmsRestResource {

  /**
   * The JSP that writes the status XML for GET requests.
   */
  private static final String STATUS_XML_JSP = "/admin/statusXml.jsp";

  public AdminResource(Context context, Request request, Response response) {
    // Non-admins are let in if checkAccess grants either of these two rights.
    this(context, request, response, Arrays.asList("admin", "admin/operation/import-mgr"));
  }

  /**
   * Private so the rights list is always the fixed one above.
   */
  private AdminResource(Context context, Request request, Response response, List<String> neededRights) {
    super(context, request, response);
    
    // Only an XML variant is offered here.
    getVariants().add(new Variant(MediaType.TEXT_XML));

    Member loggedMember = getLoggedMember();
    if (Util.isEmpty(loggedMember)) {
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }
    
    boolean admin = loggedMember.isAdmin();
    if(!admin && Util.notEmpty(neededRights)) {
      AccessControlManager acm = AccessControlManager.getInstance();
      Map<String, Object> data = new HashMap<String, Object>();
      for(String key : neededRights) {
        if (acm.checkAccess(loggedMember, key, data)) {
          admin = true;
          break;
        }
      }
    }

    if(!admin) {
      response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      return;
    }
    
  }

  @Override
  protected String getItemXmlRepresentation(Object iemdb) {
    // The output comes from forwarding to the JSP, not from this method. The method then sets a
    // 500 status with the given message and returns an empty string.
    forward(STATUS_XML_JSP);
    getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "Unable to display channel info");
    return "";
  }
  
  // ----------------------------------------------------------------------
  // Http POST
  // ----------------------------------------------------------------------

  @Override
  public boolean allowPost() {
    return true;
  }
  
  /**
   * The whole POST body is compared to the action names; the optional "msg" value is read from the
   * form.
   */
  @Override
  public void doPost(String postData, Form form) {
    // DisableDataWrite action
    if("disableDataWrite".equals(postData)) {
      // Needs a real admin even though the constructor also admits rights holders; they get 403
      // here.
      if(getLoggedMember().isAdmin()) {
        // Uses the form's "msg" if present, else the localized default in the member's language.
        String msg = Util.getString(form.getValues("msg"), JcmsUtil.glp(getLoggedMember().getLanguage(), "ui.adm.data-write.default-msg"));
        // true turns data writes off; enableDataWrite below passes false.
        channel.handleDataWriteState(true, msg, true);
      } else {
        this.getResponse().setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      }
    } 
    
    // EnableDataWrite action
    else if("enableDataWrite".equals(postData)) {
      if(getLoggedMember().isAdmin()) {
        String msg = Util.getString(form.getValues("msg"), JcmsUtil.glp(getLoggedMember().getLanguage(), "ui.adm.data-write.default-msg"));
        channel.handleDataWriteState(false, msg, true);
      } else {
        this.getResponse().setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      }
    } 


	// Import Start
	else if("importDataFromSource".equals(postData)){

	  // No admin check on this branch, so members with the import-mgr right can start an import.
	  String importSourceId = form.getValues("importSourceId");
	  ImportSource importSource = ImportManager.getInstance().getImportSource(importSourceId);
	  // An unknown source id gives 400, and the message includes the id that was sent.
	  if (importSource == null) {
		this.getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "unknown importSourceId : " + importSourceId);
		return;
	  }
	   ImportStatus savedata = importSource.importData(); 
		// A failed import sends a detailed 500 error in XML with the ImportStatus message; success
		// leaves the default status.
		if (!savedata.isSuccess()) {
			RestUtil.sendDetailedError(this.getResponse(), Status.SERVER_ERROR_INTERNAL, null, savedata.getErrorMsg(), MediaType.TEXT_XML);
		}
	}
    
    // Unknown action
    else {
      // Any other body text, including an empty one, gives 400.
      this.getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "unknown action");
      return;
    }
  }

}
