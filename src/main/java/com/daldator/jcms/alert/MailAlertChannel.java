/*
 * Sends an alert to its recipient as an HTML email, taking the subject, body template and expiry
 * from channel properties. send first checks that the recipient has an email address. It then
 * builds a MailMessage in this order: sender, recipient, subject from getSubject, body from the
 * JSP that getJspPath picks and getContent renders, priority from the alert level, and expiry from
 * getExpiration. The subject, the JSP and the abstract display can each be overridden for one
 * alert through a property named by a prefix followed by the alert's full name. Exceptions raised
 * while building or sending are logged as warnings and not rethrown.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Concrete implementation of {@link AlertChannel} to send an email alert.
 */
public class MailAlertChannel extends BasicAlertChannel {
  
  @SuppressWarnings("hiding")
  public static final String REVISION = "$Revision: 134294 $";

  private static final Logger logger = Logger.getLogger(MailAlertChannel.class);
  
  public static final String ALERT_ATTR = "jcms.alert";
  
  // Properties
  public static final String PREFIX_PROP             = "alert.channel.mail.";
  public static final String LABEL_PROP              = PREFIX_PROP + "label";
  public static final String DESCRIPTION_PROP        = PREFIX_PROP + "description";
  public static final String SUBJECT_PREFIX_PROP     = PREFIX_PROP + "subject.";
  public static final String SUBJECT_DEFAULT_PROP    = SUBJECT_PREFIX_PROP + "default";
  public static final String JSP_PREFIX_PROP         = PREFIX_PROP + "content.jsp.";
  public static final String JSP_DEFAULT_PROP        = JSP_PREFIX_PROP + "default";
  public static final String DISPLAY_ABSTRACT_PREFIX_PROP = PREFIX_PROP + "content.abstract.";
  public static final String EXPIRES_PROP            = PREFIX_PROP + "expires";
  
  // Jsp parameters
  public static final String ALERT_CTXT = "alert";
  
  /**
   * Channel captured once when the instance is created; getSubject, getJspPath and getExpiration
   * read their properties from it.
   */
  Channel channel = Channel.getChannel();
  
  @Override
  public String getName() {
    return "mail";
  }
  
  @Override
  public String getLabel(String lang) {
    return JcmsUtil.glp(lang, LABEL_PROP);
  }
  
  @Override
  public String getDescription(String lang) {
    return JcmsUtil.glp(lang, DESCRIPTION_PROP);
  }
  
  @Override
  public String getIcon() {
    return "mail";
  }
  
  @Override
  public void send(Alert alert) {
    if (alert == null) {
      return;
    }
    Member recipient = alert.getRecipient();
    // An alert with no recipient, or whose recipient has no email, is dropped silently; getSubject
    // and buildContentFromJsp read the recipient's language, so they rely on this check.
    if (recipient == null || Util.isEmpty(recipient.getEmail())) {
      return;
    }
    try {
      
      String ref = alert.getFullName();
      MailMessage mail = new MailMessage(ref);
      
      // From
      if (alert.getAuthor() != null) {
        // The alert's author is the sender when present; otherwise the channel's configured sender
        // address is used.
        mail.setFrom(alert.getAuthor());
      } else {
        String from = channel.getSenderFullEmail();
        mail.setFrom(from);
      }
      
      // Recipients
      mail.setTo(recipient);
      
      // Subject
      String subject = getSubject(alert);
      mail.setSubject(subject);
      
      // Body
      String body = getContent(alert);
      mail.setContentHtml(body);
      
      // Priority
      // 1 – High/Urgent ; 3 – Normal ; 5 – Low/None
      if (Alert.Level.WARNING == alert.getLevel()) {
        // WARNING maps to priority 1 (high) and ACTION to 2; other levels leave the message's
        // priority untouched.
        mail.setPriority(1);
      }
      if (Alert.Level.ACTION == alert.getLevel()) {
        mail.setPriority(2);
      }
      
      // Expiration
      Date expires = getExpiration(alert);
      // A null expiry, returned when the expires property is zero or negative, leaves the mail
      // without an expiry.
      if (expires != null) {
        mail.setExpires(expires);
      }
      
      // Context
      HashMap<String, Object> ctxt = new HashMap<>();
      if (alert.getContext() != null) {
        ctxt.putAll(alert.getContext());
      }
      // Put after the alert's own context, so the alert object replaces any context entry under
      // the same "alert" key.
      ctxt.put(ALERT_CTXT, alert);
      mail.send(ctxt);
    } catch (Exception e) {
      // Catching Exception keeps one failing mail from propagating to the caller.
      logger.warn("An exception occured while sending mail for alert " + alert, e);
    }
  }
  
  private Date getExpiration(Alert alert) {
    // Alert expiration
    Date expires = alert.getExpiration();
    // An expiration set on the alert takes precedence over the channel default.
    if (expires != null) {
      return expires;
    }
    // Channel expiration
    // Default 3 years
    int days = channel.getIntegerProperty(EXPIRES_PROP, 1095);
    if (days <= 0) {
      return null;
    }
    // The long literal makes the multiplication long: the default 1095 days gives 94,608,000,000
    // ms, far beyond the int range.
    return new Date(System.currentTimeMillis() + days * (24 * 60 * 60 * 1000L));
  }
  
  private String getSubject(Alert alert) {
    
    String lang = alert.getRecipient().getLanguage();
    
    // Positional arguments for the subject pattern: channel name, the level label in the
    // recipient's language, and the alert title with HTML entities unescaped.
    Object[] messageArgs = new Object[] {
        channel.getName(),
        alert.getLevel().getLabel(lang),
        JcmsUtil.unescapeHtml(alert.getTitle())
    };
    
    // Custom Subject
    String customPropertyName = getCustomPropertyName(alert, SUBJECT_PREFIX_PROP);
    String customJsp = channel.getProperty(customPropertyName, null);
    // The custom property is read only to test that it exists; its text is then fetched through
    // glp under the same key, so it is localized and formatted with messageArgs.
    if (customJsp != null) {
      return JcmsUtil.glp(lang, customPropertyName, messageArgs );
    }
    // Default Subject
    return JcmsUtil.glp(lang, SUBJECT_DEFAULT_PROP, messageArgs);
  }
  
  @SuppressWarnings("deprecation")
  private String getContent(Alert alert) {
    if (alert == null) return null;
    String jspFileName = getJspPath(alert);
    return buildContentFromJsp(alert, jspFileName);
  }
  
  private String buildContentFromJsp(Alert alert, String jspFileName) {
    
    HashMap<String, Object> params = new HashMap<>();
    HashMap<String, Object> atts   = new HashMap<>();
    params.put(ALERT_ATTR, alert);
    atts.put(ALERT_ATTR, alert);
    // The recipient's language reaches the JSP both as a parameter and as an attribute under the
    // "userLang" key.
    String DAILY_DIGEST_LANG = "userLang";
    String lang = alert.getRecipient().getLanguage();
    params.put(DAILY_DIGEST_LANG, lang);
    atts.put(DAILY_DIGEST_LANG, lang);
    
    atts.put("channel", Channel.getChannel());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    String result = null;
    try {
      // Renders the JSP into the in-memory buffer on behalf of the recipient.
      JcmsUtil.jsp2OutputStream(jspFileName, out, null, params, atts, null, null, alert.getRecipient());
      out.flush();
      
      // Decoded as UTF-8 and trimmed; if rendering throws, result stays null and a warning is
      // logged.
      result = out.toString("UTF-8").trim();
    } catch (Exception e) {
      logger.warn("An exception occured while building mail message from JSP '" + jspFileName + "' for Alert " + alert, e);
    } finally {
      IOUtils.closeQuietly(out);
    }
    
    return result;
  }
  
  private String getJspPath(Alert alert) {
    // Custom JSP File
    String customPropertyName = getCustomPropertyName(alert, JSP_PREFIX_PROP);
    String customJsp = channel.getProperty(customPropertyName, null);
    // A per-alert property, the JSP prefix followed by the alert's full name, overrides the
    // default JSP path.
    if (customJsp != null) {
      return customJsp;
    }
    // Default JSP File
    return channel.getProperty(JSP_DEFAULT_PROP);
  }
  
  /**
   * Helper method to know if the abstract should be sent/written in the alert
   * mail.
   * <ul>
   *  <li>The alert object must be a Publication
   *  <li>The abstract of the alert object must not be empty
   *  <li>The property channel.properties <code>alert.channel.mail.content.abstract.{fullName}</code> must be positioned to true
   * </ul>
   */
  public static boolean displayAbstract(Alert alert) {
    // Object preconditions fails
    if (!(alert.getData() instanceof Publication)) {
      return false;
    }
    if (Util.isEmpty(((Publication) alert.getData()).getAbstract())) {
      return false;
    }
    Channel channel = Channel.getChannel();
    String customPropertyName = getCustomPropertyName(alert, DISPLAY_ABSTRACT_PREFIX_PROP);
    
    // An absent property counts as false, so the abstract is shown only for alerts whose property
    // is set to true.
    return channel.getBooleanProperty(customPropertyName, false);
  }
  
  private static String getCustomPropertyName(Alert alert, String prefix) {
    // For example, SUBJECT_PREFIX_PROP plus the full name gives the key of a per-alert subject.
    return prefix + alert.getFullName();
  }
  
}
