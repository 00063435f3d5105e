/*
 * Base class for collection resources open only to administrators or to members holding at least
 * one listed access right. The constructor adds XML and JSON variants, then sets 401 when no
 * member is logged in, or 403 when the member is neither admin nor granted any listed right. It
 * returns instead of throwing, so a subclass constructor still runs afterwards and must check the
 * member or the status itself.
 */
package com.daldator.jcms.rest.resources;

import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.rest.DataCollectionRestResource;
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

public abstract class AbstractAdminDataCollectionRestResource extends DataCollectionRestResource {

  /**
   * The admin flag is not read; an empty rights list is passed, so only admins pass.
   */
  public AbstractAdminDataCollectionRestResource(boolean admin, Context context, Request request, Response response) {
    this(context, request, response, new ArrayList<String>());
  }

  /**
   * @param neededRights access rights, any one of which grants access to a non-admin member
   */
  public AbstractAdminDataCollectionRestResource(Context context, Request request, Response response, List<String> neededRights) {
    super(context, request, response);
    
    this.setXmlUTF8Encoding();
    getVariants().add(new Variant(MediaType.TEXT_XML));
    getVariants().add(new Variant(MediaType.APPLICATION_JSON));

    Member loggedMember = getLoggedMember();
    if (Util.isEmpty(loggedMember)) {
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }

    boolean isAdmin = loggedMember.isAdmin();
    // Rights are checked only for non-admins; an empty or null list leaves isAdmin false, and the
    // result is 403.
    if(!isAdmin && Util.notEmpty(neededRights)) {
      AccessControlManager acm = AccessControlManager.getInstance();
      // One empty data map is passed to every checkAccess call.
      Map<String, Object> data = new HashMap<String, Object>();
      for(String key : neededRights) {
        if (acm.checkAccess(loggedMember, key, data)) {
          isAdmin = true;
          break;
        }
      }
    }
    if (!isAdmin) {
      response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      return;
    }
  }

}
