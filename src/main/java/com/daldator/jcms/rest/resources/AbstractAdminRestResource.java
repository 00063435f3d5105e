/*
 * Base class for single-item admin resources. The constructor sets 401 when nobody is logged in,
 * and 403 when the member is neither admin nor holds any of the given rights. It also sets 403
 * when the channel rejects the client IP. Each failure only sets the status and returns, so
 * subclasses must check it before doing work.
 */
package com.daldator.jcms.rest.resources;

import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public abstract class AbstractAdminRestResource extends JcmsRestResource {


  /**
   * @param admin
   * @param context
   * @param request
   * @param response
   */
  public AbstractAdminRestResource(boolean admin, Context context, Request request, Response response) {
    // The admin flag is ignored; with an empty rights list only admins pass.
    this(context, request, response, new ArrayList<String>());
  }

  /**
   * @param neededRights access rights, any one of which grants access to a non-admin member
   */
  public AbstractAdminRestResource(Context context, Request request, Response response, List<String> neededRights) {
    super(context, request, response);

    this.setXmlUTF8Encoding();
    getVariants().add(new Variant(MediaType.TEXT_XML));
    getVariants().add(new Variant(MediaType.APPLICATION_JSON));

    Member loggedMember = getLoggedMember();
    if (Util.isEmpty(loggedMember)) {
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }

    // Starts from the admin flag; the first right that checkAccess grants ends the loop early.
    boolean allow = loggedMember.isAdmin();
    if (!allow && Util.notEmpty(neededRights)) {
      AccessControlManager acm = AccessControlManager.getInstance();
      Map<String, Object> data = new HashMap<>();
      for (String key : neededRights) {
        if (acm.checkAccess(loggedMember, key, data)) {
          allow = true;
          break;
        }
      }
    }
    if (!allow) {
      response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      return;
    }

    // Check if IP is valid
    String clientIPAddress = request.getClientInfo().getAddress();
    // Runs only after the rights check passes and is skipped when channel is null. A rejected IP
    // gets the same 403 as a missing right, so the two cases cannot be told apart by status alone.
    if (channel != null && !channel.isValidAdminIP(clientIPAddress)) {
      response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      return;
    }
  }

}
