/*
 * Releases the strong lock on the publication named by the "id" route attribute, doing all the
 * work in the constructor. The checks run in order: a logged member is needed (401), the id must
 * resolve to a Publication (404), an unlocked publication is answered as success with no change,
 * and a failed checkUpdate gives 403. Only after all checks pass is releaseStrongLock called.
 */
package com.daldator.jcms.rest.resources;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.rest.DataRestResource;
import com.daldator.util.Util;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

public class UnlockResource extends DataRestResource {

  // ____________________________________________________________________________
  //
  // Attributes
  // ____________________________________________________________________________
  //
  private static final Logger logger = Logger.getLogger(LockResource.class);

  private Publication pub;

  
  // ____________________________________________________________________________
  //
  // Constructors
  // ____________________________________________________________________________
  //

  /**
   * Unlock a resource by getting the id form the url<br>
   * The strong lock is deleted<br/>
   */
  public UnlockResource(Context context, Request request, Response response) {
    super(context, request, response);

    // Allowed to a logged user
    Member me = getLoggedMember();
    if (me == null) {
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }

    // We have a parameter id not found in database
    if (!decodeParams(request)) {
      response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Bad parameter");
      return;
    }
    
    // The data is already unlocked
    if (!pub.isStrongLocked()) {  
      // An already unlocked publication is treated as success, not as an error.
      logger.info(me.getFullName() + " can't unlock " + pub.getId() + " because it's already unlocked");
      response.setStatus(Status.SUCCESS_OK, "The resource is already unlocked.");
      return;
    }

    // The data can't be unlocked
    ControllerStatus updateStatusMessage = pub.checkUpdate(me);
    if (updateStatusMessage.hasFailed()) {
      logControllerStatusMessage(me, updateStatusMessage);
      // The client gets the English message, while the log uses the member's own language.
      response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, "The resource cannot be unlocked : " + updateStatusMessage.getMessage("en"));
      return;
    }
    
    // The pub is locked and can be unlocked by me. Do it!
    pub.releaseStrongLock(me);

  }

  // ____________________________________________________________________________
  //
  // Private methods
  // ____________________________________________________________________________
  //
  private boolean decodeParams(Request request) {
    String id = (String) request.getAttributes().get("id");
    this.pub = channel.getData(Publication.class, id);
    // The publication is also stored in the inherited data field, and a failed lookup leaves that
    // field null.
    data = this.pub;
    return (pub != null);
  }
  
  private void logControllerStatusMessage(Member me, ControllerStatus updateStatusMessage) {
    // An empty localized message falls back to a generic log line.
    String message = updateStatusMessage.getMessage(me.getLanguage());
    if (Util.notEmpty(message)) {
      logger.info(me.getFullName() + " can't unlock " + pub.getId() + " because check update failed. Message:\n" + message);
    } else {
      logger.info(me.getFullName() + " can't unlock " + pub.getId() + " because check update failed on it.");
    }
  }


}
