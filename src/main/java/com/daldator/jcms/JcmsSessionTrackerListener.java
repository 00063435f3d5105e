package com.daldator.jcms;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

/**
 * The <code>JcmsSessionTrackerListener</code> Listens to all sessions changes
 * to build its SessionTracker data.<br/>
 * <br/>
 * The various ways of updating are:<br/>
 *   <ol>
 *     <li>When the tracking attribute is bound: <tt>attributeAdded(event)</tt></li>
 *     <li>When the tracking attribute is replaced: <tt>attributeReplaced(event)</tt></li>
 *     <li>When a session is destroyed: <tt>sessionDestroyed(event)</tt></li>
 *   </ol>
 */
public class JcmsSessionTrackerListener implements HttpSessionAttributeListener, HttpSessionListener {

  public static final String REVISION = "$Revision: 33267 $";

  /**
   * Attribute name use to track Member sessions when the user become logged
   */
  public static final String TRACKING_ATTRIBUTE_NAME = "JST_loggedMemberId";
  
  private static final Logger logger = Logger.getLogger(JcmsSessionTrackerListener.class);


  /**
   * Only the tracking attribute drives the tracker. Other session attributes are ignored.
   */
  private static void updateSessionTrackerFromBindingEvent(HttpSessionBindingEvent event) { 

    if (TRACKING_ATTRIBUTE_NAME.equals(event.getName())) {
      // The id is read back from the session rather than from the event. On attributeReplaced, the
      // event carries the old value.
      Member member = (Member) Channel.getChannel().getData((String) event.getSession().getAttribute(event.getName()));
      JcmsSessionTracker.update(event.getSession(), member);
    }
  }

  /**
   * @see javax.servlet.http.HttpSessionAttributeListener#attributeAdded(javax.servlet.http.HttpSessionBindingEvent)
   */
  public void attributeAdded(HttpSessionBindingEvent event) {
    updateSessionTrackerFromBindingEvent(event);
  }

  /**
   * @see javax.servlet.http.HttpSessionAttributeListener#attributeReplaced(javax.servlet.http.HttpSessionBindingEvent)
   */
  public void attributeReplaced(HttpSessionBindingEvent event) {
    // trackSession only sets the attribute when the member id changes, so each replacement here is
    // a real change of member.
    updateSessionTrackerFromBindingEvent(event);
  }

  /**
   * @see javax.servlet.http.HttpSessionAttributeListener#attributeRemoved(javax.servlet.http.HttpSessionBindingEvent)
   */
  public void attributeRemoved(HttpSessionBindingEvent event) {
    //nothing to do
  }

  /**
   * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
   */
  public void sessionCreated(HttpSessionEvent event) {
    if (logger.isDebugEnabled()) {
      logger.debug("sessionCreated: " + event.getSession().getId());
    }
    
    // Generate the CSRF token of the new session
    HttpUtil.initializeCSRFToken(event.getSession());
  }

  /**
   * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
   */
  public void sessionDestroyed(HttpSessionEvent event) {
    if (logger.isDebugEnabled()) {
      logger.debug("sessionDestroyed: " + event.getSession().getId());
    }
    // Clears the session's logged or unauthenticated entry and its traces.
    JcmsSessionTracker.removeSession(event.getSession());
  }

}
