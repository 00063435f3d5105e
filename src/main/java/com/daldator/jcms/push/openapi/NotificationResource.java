/*
 * Accepts a posted form that describes a push notification, checks its target field against the
 * names ANY, MEMBER and GROUP, and builds the matching Target and Notification. It then passes the
 * notification to the PushNotificationManager singleton. The constructor sets 401 for a request
 * without a logged member. An empty or unknown target gets 422 with a reason phrase, and a
 * successful post answers 204 with no body.
 */
package com.daldator.jcms.push.openapi;

import com.daldator.jcms.push.AnyTarget;
import com.daldator.jcms.push.GroupTarget;
import com.daldator.jcms.push.MemberTarget;
import com.daldator.jcms.push.Notification;
import com.daldator.jcms.push.PushNotificationManager;
import com.daldator.jcms.push.Target;
import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.util.Util;

import java.util.Date;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public class NotificationResource extends JcmsRestResource {
  
  /**
   * Logger
   */
  final private static Logger logger = Logger.getLogger(NotificationResource.class);
  
  /**
   * Accepted values of the target field, compared case-sensitively; they are also joined into the
   * 422 message so the caller sees the choices.
   */
  String[] availablesTarget = new String[] { "ANY", "MEMBER", "GROUP" };
  
  /**
   * Constructor
   * @param context
   * @param request
   * @param response
   */
  public NotificationResource(Context context, Request request, Response response) {
    super(context, request, response);
    // Without a logged member the status becomes 401 and the constructor returns before the XML
    // variant is registered.
    if (Util.isEmpty(getLoggedMember())) {
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }
    getVariants().add(new Variant(MediaType.TEXT_XML));
  }

  @Override
  public boolean allowPost() {
    return true;
  }

  @Override
  protected void doPost(String id, Form form) {
    String target = form.getFirstValue("target");
    String eventName = form.getFirstValue("eventName");
    String type = form.getFirstValue("type");
    String jsonPayLoad = form.getFirstValue("jsonPayLoad");
    String targetParameter = form.getValues("targetParameter");
    // Expiration is read as milliseconds since the epoch and falls back to 0, which later means no
    // expiration; replication falls back to true when the field is absent.
    long expirationDate = Util.toLong(form.getFirstValue("expirationDate"), 0);
    boolean shouldBeReplicated = Util.toBoolean(form.getFirstValue("shouldBeReplicated"), true);
    
    if (Util.isEmpty(target)) {
      setXmlUTF8Encoding();
      getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, "target parameter must not be empty");
      return;
    }
    
    boolean targetFound = false;
    for (String availableTarget : availablesTarget) {
      if (availableTarget.equals(target)) {
        targetFound = true;
        break;
      }
    }
    if (!targetFound) {
      setXmlUTF8Encoding();
      getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, "target parameter must be one of " + Util.join(availablesTarget));
      return;
    }
    
    // Create the target
    Target targetObject = null; 
    if ("ANY".equals(target)) {
      targetObject = new AnyTarget();
    } else if ("GROUP".equals(target)) {
      // GROUP and MEMBER both receive the raw targetParameter text, while ANY takes no argument.
      targetObject = new GroupTarget(targetParameter);
    } else if ("MEMBER".equals(target)) {
      targetObject = new MemberTarget(targetParameter);
    }
    
    if (targetObject == null) {
      setXmlUTF8Encoding();
      getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, "target must be precised");
      return;
    }
    
    // An expiration of 0 selects the Notification constructor that takes no date.
    Date expiration = expirationDate == 0 ? null : new Date(expirationDate);
    Notification newNotification = null;
    
    if (expiration == null) {
      newNotification = new Notification(eventName, type, targetObject, jsonPayLoad, shouldBeReplicated);
    } else {
      newNotification = new Notification(eventName, type, targetObject, expiration, jsonPayLoad, shouldBeReplicated);
    }
    
    if (logger.isTraceEnabled()) {
      logger.trace("Receive notification " + newNotification);
    }
    
    // Handing the notification to the manager is the only effect here; nothing is written to any
    // device stream by this method, and the 204 carries no body.
    PushNotificationManager.getInstance().addNotification(newNotification);
    getResponse().setStatus(Status.SUCCESS_NO_CONTENT);
  }
}
