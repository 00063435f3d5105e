/*
 * Places a strong lock on the publication named by the request's "id" attribute, on behalf of the
 * logged member, with all the work done in the constructor. decodeParams reads the optional
 * context values from the query string. It also loads the publication into both pub and the
 * inherited data field, and widens relateds so the lock fields are returned. The constructor then
 * does one of three things: it leaves an existing lock as it is, it refuses the lock with a status
 * code, or it checks update rights, writes the lock and commits. The log helpers only write info
 * messages that explain a refusal.
 */
package com.daldator.jcms.rest.resources;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.rest.DataRestResource;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * This resource is used to set a strong lock.<br>
 * The lock is acquired on the given publication and on the current logged member.
 */
public class LockResource extends DataRestResource {

  private static final Logger logger  = Logger.getLogger(LockResource.class);

  // Properties
  private Publication         pub;
  /**
   * Optional lock context from the "context" query parameter; it stays null when the parameter is
   * absent, which skips the context comparison when the same member locks again.
   */
  private String              contextStr;
  private String              contextData;

  public LockResource(Context context, Request request, Response response) {
    super(context, request, response);

    Member loggedMember = getLoggedMember();
    if (loggedMember == null) {
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }

    // Fails only when the id matches no publication; malformed or missing query parameters never
    // cause this 404.
    if (!decodeParams(request)) {
      response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Bad parameter");
      return;
    }

    // When the same member already holds the lock, the request succeeds without changes unless it
    // brings a context that differs from the stored one. For example, stored "edit" and requested
    // "review" gives 423, while a request with no context always passes.
    if (pub.isStrongLocked()) {
      Member strongLockMember = pub.getStrongLockMember();
      if (loggedMember.equals(strongLockMember)) {
        if (Util.notEmpty(contextStr)) {
          String strongLockContext = pub.getStrongLockContext();
          if (!contextStr.equals(strongLockContext)) {
            logAlreadyLockedWithAnotherContext(loggedMember);
            response.setStatus(Status.CLIENT_ERROR_LOCKED,
                "The resource is already locked by " + strongLockMember.getId() + " with a different context : '" + strongLockContext + "'");
            return;
          }
        }
        // Same member with a compatible context: the existing lock is kept, no status is set and
        // nothing is committed.
        return;
      }

      logAlreadyLocked(loggedMember);
      response.setStatus(Status.CLIENT_ERROR_LOCKED, "The resource is already locked by " + strongLockMember.getId());
      return;
    }

    // Not locked yet: the lock is placed only if checkUpdate accepts this member as an updater,
    // otherwise the answer is 403.
    ControllerStatus status = pub.checkUpdate(loggedMember);
    if (status.hasFailed()) {
      logControllerStatusMessage(loggedMember, status);
      response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
    }
    else {
      pub.putStrongLock(loggedMember, contextStr, contextData);

      // Set the fields of "relateds" to be sent back in response if necessary
      relateds = ArrayUtils.addAll(relateds, new String[] {"strongLockDate", "strongLockMember", "isStrongLocked"});
      // "relateds" elements need to be unique
      relateds = new HashSet<String>(Arrays.asList(relateds)).toArray(new String[0]);
      
      // Commits the new lock at once, then opens a new transaction so that one is open again after
      // the constructor.
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
    }
  }

  /**
   * The presence of "context" or "contextData" adds both context fields to relateds, even when the
   * value is empty; the publication is looked up whether or not any parameters were given.
   */
  private boolean decodeParams(Request request) {
    String id = (String) request.getAttributes().get("id");
    Map<String, String[]> params = URLUtils.parseUrlQueryString(queryString);
    if (Util.notEmpty(params)) {
      boolean updateRelateds = false;

      if (params.containsKey("context")) {
        contextStr = Util.getFirst(params.get("context"));
        updateRelateds = true;
      }

      if (params.containsKey("contextData")) {
        contextData = Util.getFirst(params.get("contextData"));
        updateRelateds = true;
      }

      if (updateRelateds) {
        relateds = ArrayUtils.addAll(relateds, new String[] {"strongLockContext", "strongLockContextData"});
      }
    }
    pub = channel.getData(Publication.class, id);
    data = pub;
    return pub != null;
  }

  /**
   * Uses a shorter message when the locked publication has no recorded lock member.
   */
  private void logAlreadyLocked(Member loggedMember) {
    Member strongLockMember = pub.getStrongLockMember();
    if (strongLockMember != null) {
      logger.info(loggedMember.getFullName() + " can't lock " + pub.getId() + " because another member already locked it. Strong lock author: " + "id: "
          + strongLockMember.getId() + " - Name: " + strongLockMember.getFullName());
    }
    else {
      logger.info(loggedMember.getFullName() + " can't lock " + pub.getId() + " because another member already locked it.");
    }
  }

  private void logAlreadyLockedWithAnotherContext(Member loggedMember) {
    logger.info(loggedMember.getFullName() + " can't lock " + pub.getId() + " because the lock already exists with another context. current context is : "
        + pub.getStrongLockContext());
  }

  private void logControllerStatusMessage(Member loggedMember, ControllerStatus status) {
    // The controller message is taken in the member's language; an empty message gives the generic
    // log line instead.
    String statusMessage = status.getMessage(loggedMember.getLanguage());
    if (Util.notEmpty(statusMessage)) {
      logger.info(loggedMember.getFullName() + " can't lock " + pub.getId() + " because check update failed. Message:\n" + statusMessage);
    }
    else {
      logger.info(loggedMember.getFullName() + " can't lock " + pub.getId() + " because check update failed on it.");
    }
  }
}
