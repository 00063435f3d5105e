/*
 * Serves a long-lived server-sent events stream of push notifications to the logged member, one
 * request per device. service ends the Hibernate session, checks the channel and ProviderManager,
 * reserves a slot and a device token through acquireConnection, compiles the optional
 * regular-expression filters and writes the stream preamble. It then loops: fetch and write
 * pending notifications in a transaction, send a keep-alive comment when due, trigger connection
 * cleanup and sleep. The loop stops on revoked authorization, a disabled feature, the duration
 * limit or interruption, and the finally block revokes the authorization and frees the slot.
 */
package com.daldator.jcms.push.servlet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.Transaction;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.push.Notification;
import com.daldator.jcms.push.PushNotificationManager;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.TransactionException;

/**
 * This servlet send notification to the SSE client. 
 *
 */
public class ProviderServlet extends HttpServlet {
  
  private static String CHARSET = "UTF-8";
  
  private static Logger logger = Logger.getLogger(ProviderServlet.class);

  @Override
  public void service(final HttpServletRequest request, final HttpServletResponse response)
      throws ServletException, IOException {

    // Hibernate Session should be moved to transaction as soon as possible!
    HibernateUtil.commitTransaction();
    // The thread may stay here up to maximumProcessDuration (120 s by default), so the session and
    // its transaction are ended before waiting; each loop pass opens its own transaction.
    HibernateUtil.closeSession();

    // Condition to check to keep Servlet thread open
    if (Channel.getChannel() == null) {
      if (logger.isTraceEnabled()) {
        logger.trace("channel is not available, close the current request");
      }
      response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      return;
    }
    
    final ProviderManager providerManager = ProviderManager.getInstance();
    Object authorizationObject = null;
    DeviceToken deviceToken = null;
    try {
      if (!providerManager.isEnabled()) {
        if (logger.isTraceEnabled()) {
          logger.trace("Provider manager is not enabled or not initialized, close the current request");
        }
        response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        return;
      }
      
      // Read from the loggedMember request attribute; without it the answer is 403 and no slot is
      // reserved.
      final Member loggedMember = (Member) request.getAttribute("loggedMember");
      if (loggedMember == null) {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return ;
      }
      
      // A null token means acquireConnection already set the error status and body and left the
      // counter balanced, so finally releases nothing for it.
      deviceToken = acquireConnection(loggedMember, request, response, providerManager);
      if (deviceToken == null) {
        return ;
      }
      authorizationObject = deviceToken.getAuthorizationObject();
      if (logger.isDebugEnabled()) {
        logger.debug("Authorization accepted with object "+authorizationObject.toString());
      }
      
      List<Pattern> typeFilterPatterns;
      List<Pattern> eventFilterPatterns;
      try {
        typeFilterPatterns = this.readFilterParam(request, "typeFilter");
        eventFilterPatterns = this.readFilterParam(request, "eventFilter");
      } catch (PatternSyntaxException e) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        writeErrorMessage(response, "The typeFilter and eventFilter parameters must be regular expressions.");
        return;
      }
      
      // The enabled check is repeated after the slot is reserved; a disabled feature answers 501
      // here and finally still frees the slot.
      if (!providerManager.isEnabled()) {
        response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
        return ;
      }
      
      
      response.addHeader("Cache-Control", "no-cache");
      response.addHeader("Access-Control-Allow-Origin", "*");
      response.addHeader("Content-Type", "text/event-stream; charset=" + CHARSET);
      
      // Both deadlines are fixed from the current time in seconds: with the defaults the stream
      // lasts up to 120 s and the first keep-alive is due after 20 s.
      Instant maximumProcessInstant = Instant.now().plus(providerManager.getMaximumProcessDuration(), ChronoUnit.SECONDS);
      final InstantWrapper nextKeepAliveInstantWrapper = new InstantWrapper(Instant.now().plus(providerManager.getKeepAliveDelay(), ChronoUnit.SECONDS));
      final OutputStream out = response.getOutputStream();
      
      // Write head
      writeHeader(out, providerManager.getRetryValue());
      
      // Re-read on each pass, so a newer connection with the same device id ends this stream
      // within about one sleep interval.
      while (providerManager.isAuthorized(authorizationObject)) {
        if (!providerManager.isEnabled()) {
          out.write(": feature is now desactivated\n\n".getBytes(CHARSET));
          return;
        }
        // If the maximum process instant is before of now, then return
        if (maximumProcessInstant.isBefore(Instant.now())) {
          if (logger.isDebugEnabled()) {
            logger.debug("Process duration exceeded, close the current request");
          }
          return ;
        }
        
        try {
          // Fetching, writing and commitSend share one transaction per pass, and each notification
          // is written before commitSend records it as sent for this member.
          HibernateUtil.executeTransaction(new Transaction<Void>() {
  
            @Override
            public Void execute(Session session) {
              try {
                PushNotificationManager pushNotificationManager = PushNotificationManager.getInstance();
  
                List<Notification> notificationList = pushNotificationManager.getNotificationList(loggedMember, eventFilterPatterns, typeFilterPatterns);
                if (Util.notEmpty(notificationList)) {
                  ObjectMapper mapper = new ObjectMapperBuilder().getMapper();
                  for (Notification notification : notificationList) {
                    writeNotification(out, mapper, notification, loggedMember);
                    pushNotificationManager.commitSend(notification, loggedMember);
                    if (logger.isTraceEnabled()) {
                      logger.trace("Send notification " + notification.toString() + " to " + loggedMember.getId());
                    }
                  }
                  
                  Instant nextKeepAliveInstant = nextKeepAliveInstantWrapper.getInstant();
                  // Sending data counts as activity: the sum equals now plus the keep-alive delay,
                  // e.g. due at 5 s, now at 3 s and a delay of 20 s gives a new due time of 23 s.
                  nextKeepAliveInstantWrapper.setInstant(nextKeepAliveInstant.plusMillis(nextKeepAliveInstant.until(Instant.now().plus(ProviderManager.getInstance().getKeepAliveDelay(), ChronoUnit.SECONDS), ChronoUnit.MILLIS)));
                }
                
                pushNotificationManager.cleanNotifications();
                return null;
              } catch (Throwable e) {
                // execute here declares no checked exceptions, so failures are wrapped and
                // unwrapped below to rethrow an IOException or ServletException unchanged.
                throw new TransactionException(e.getMessage(), e);
              }
            }
          });
        } catch (TransactionException te) {
          Throwable t = te.getCause();
          if (t instanceof ServletException) {
            throw (ServletException) t;
          } else if (t instanceof IOException) {
            throw (IOException) t;
          } else {
            throw new ServletException(t);
          }
        }
        
        doKeepAlive(loggedMember, nextKeepAliveInstantWrapper, providerManager.getKeepAliveDelay(), out);
        
        providerManager.cleanConnections();
        
        try {
          Thread.sleep(providerManager.getDelayBetweenNotificationCheck());
        } catch (InterruptedException e) {
          // The interrupt flag is restored before the stream ends; finally still frees the slot.
          Thread.currentThread().interrupt();
          return;
        }
      }
    } finally {
      // Manage connection count
      if (providerManager != null && deviceToken != null) {
        if (authorizationObject != null) {
          providerManager.removeAuthorization(authorizationObject);
        }
        
        providerManager.release();
      }
    }
  }
  
  /**
   * Keep alive
   * @param loggedMember
   * @param nextKeepAliveInstantWrapper
   * @param delay
   * @param out
   * @throws IOException
   * @throws UnsupportedEncodingException
   */
  private void doKeepAlive(Member loggedMember, InstantWrapper nextKeepAliveInstantWrapper, int delay, OutputStream out) throws IOException, UnsupportedEncodingException {
    Instant nextKeepAliveInstant = nextKeepAliveInstantWrapper.getInstant();
    // The next due time advances from the old due time, not from now: due at 20 s, a delay of 20 s
    // and a pass at 21 s give a next due time of 40 s.
    if (nextKeepAliveInstant.isBefore(Instant.now())) {
      StringBuffer output = new StringBuffer();
      // A line starting with a colon is an event-stream comment that clients ignore; it keeps
      // bytes flowing on an idle stream.
      output.append(": keepalive comment\n\n");
      
      out.write(output.toString().getBytes(CHARSET));
      out.flush();
      
      if (logger.isTraceEnabled()) {
        logger.trace("Send keepalive comment to " + loggedMember.getId());
      }
      
      nextKeepAliveInstantWrapper.setInstant(nextKeepAliveInstant.plus(delay, ChronoUnit.SECONDS));
    }
  }
  
  /**
   * Add the connection to the Protocol Manager or return error code if too many user has been connected
   * @param loggedMember
   * @param request
   * @param providerManager
   */
  private DeviceToken acquireConnection(Member loggedMember, HttpServletRequest request, HttpServletResponse response, ProviderManager providerManager) {
    String deviceId = request.getParameter("device");
    // The device id is checked before acquire, so this refusal has no slot to release.
    if (Util.isEmpty(deviceId)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Missing device parameter, return 400 status code.");
      }
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      writeErrorMessage(response, "The device parameter is mandatory.");
      return null;
    }
    
    // Check if too many client has been connected to this servlet
    if (!providerManager.acquire()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Too many client connected to the servlet, return 429 status code.");
      }
      response.setStatus(429);
      writeErrorMessage(response, "The maximum of instance servlet has been reached.");
      return null;
    }
    
    try {
      return providerManager.addDevice(loggedMember, deviceId, request);
    } catch (TooManyDeviceException deviceException) {
      if (logger.isDebugEnabled()) {
        logger.debug("Too many connection connected to the servlet for the member " + loggedMember.getId() + ", return 429 status code.");
      }
      response.setStatus(429);
      writeErrorMessage(response, "The maximum of instance per member has been reached.");
      // acquire succeeded but no token was made, so the slot is given back here; service's finally
      // skips it because the token is null.
      providerManager.release();
      return null;
    }
  }

  /**
   * Write a plain text error message to the response
   * @param response
   * @param message
   */
  private void writeErrorMessage(HttpServletResponse response, String message) {
    response.setContentType("text/plain; charset=" + CHARSET);
    try {
      response.getWriter().write(message);
    } catch (IOException e) {
      logger.warn("Unable to write error message", e);
    }
  }

  /**
   * Return pattern list from the request
   * @param req
   * @param paramName
   * @return
   */
  private List<Pattern> readFilterParam(HttpServletRequest req, String paramName) {
    // Each value of the parameter becomes one pattern, and with no values the list is empty; an
    // invalid expression throws PatternSyntaxException, which service answers with 400.
    String[] paramArray = req.getParameterValues(paramName);
    List<Pattern> patternList = new ArrayList<>();
    if (Util.notEmpty(paramArray, true)) {
      for (String string : paramArray) {
        patternList.add(Pattern.compile(string));
      }
    }
    return patternList;
  }
  
  /**
   * Write the notification to the HttpServletResponse
   * @param out
   * @param mapper
   * @param notification
   * @param loggedMember
   * @throws JsonProcessingException
   * @throws IOException
   * @throws UnsupportedEncodingException
   */
  private void writeNotification(OutputStream out, ObjectMapper mapper, Notification notification, Member loggedMember) throws JsonProcessingException, IOException, UnsupportedEncodingException {
    StringBuffer output = new StringBuffer();
    
    String eventName = notification.getEventName();
    if (Util.notEmpty(eventName)) {
      // Carriage returns and line feeds are removed so the name stays on one event line.
      output.append("event: " + eventName.replaceAll("[\\r\\n]", "") + "\n");
    }
    
    // The type is JSON-encoded by Jackson and the payload is inserted as raw text: type news with
    // payload {"a":1} gives {"type":"news","payload":{"a":1}}.
    String toSendAsString = "{\"type\":" + mapper.writeValueAsString(notification.getType()) + ",\"payload\":" + notification.getJsonPayLoad() + "}";
    // Every line of that JSON gets its own data field, which clients join with line feeds; the
    // blank line that follows ends the event.
    for (String data: toSendAsString.split("\r\n|\r|\n")) {
      // write each data line
      output.append("data: " + data + "\n");
    }
    // dbl line feed
    output.append("\n\n");
    
    if (logger.isTraceEnabled()) {
      logger.trace("Send notification >>>>>>>>>>>>>>>>>>>>>>>\n" + output.toString() + "<<<<<<<<<<<<<<<<<<<< to " + loggedMember.getId());
    }
    
    out.write(output.toString().getBytes(CHARSET));
    out.flush();
  }
  
  /**
   * Write header to the HttpServletResponse
   * @param out
   * @param retryValue
   * @throws IOException
   * @throws UnsupportedEncodingException
   */
  private void writeHeader(OutputStream out, int retryValue) throws IOException, UnsupportedEncodingException {
    // Preamble: a comment line of a colon and 2050 spaces, then the reconnect delay in
    // milliseconds, e.g. a retryValue of 2 gives retry: 2000.
    out.write(":".getBytes(CHARSET));
    for (int i = 0; i < 2050; i++) {
      out.write(" ".getBytes(CHARSET));
    }
    out.write("\n".getBytes(CHARSET));
    out.write(("retry: " + Integer.toString(1000 * retryValue) + "\n").getBytes(CHARSET));
    out.write("\n\n".getBytes(CHARSET));
  }
  
  /**
   * InstantWrapper to manage nextKeepAlive
   *
   */
  private class InstantWrapper  {
    
    /**
     * A mutable holder, because the anonymous Transaction in service can capture only effectively
     * final locals yet must move the keep-alive due time.
     */
    Instant instant;
    public InstantWrapper(Instant instant) {
      this.instant = instant;
    }
    
    public Instant getInstant() {
      return instant;
    }
    
    public void setInstant(Instant instant) {
      this.instant = instant;
    }
  }

}
