package com.daldator.jcms.alert;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.util.Util;

/**
 * Create default {@link AlertChannel} to save an Alert in JCMS.
 * 
 */
public class WebAlertChannel extends BasicAlertChannel {
  
  // Properties
  private static final String LABEL_PROP         = "alert.channel.web.label";
  private static final String DESCRIPTION_PROP   = "alert.channel.web.description";
  public static final String  PREFIX_PROP        = "alert.channel.web.";
  public static final String  JSP_PREFIX_PROP    = PREFIX_PROP + "content.jsp.";
  public static final String  JSP_DEFAULT_PROP   = JSP_PREFIX_PROP + "default";
  public static final String  DISPLAY_ABSTRACT_PREFIX_PROP     = PREFIX_PROP + "content.abstract.";
  
  // Methods
  
  @Override
  public String getName() {
    return "web";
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
    return "web-alert";
  }
  
  @Override
  public void send(Alert alert) {
    // Do nothing
  }
  
  @Override
  public boolean saveAlert() {
    return true;
  }
  
  public static String getJspPath(Alert alert) {
    Channel channel = Channel.getChannel();
    // Custom JSP File
    String customPropertyName = getCustomPropertyName(alert, JSP_PREFIX_PROP);
    String customJsp = channel.getProperty(customPropertyName, null);
    if (customJsp != null) {
      return customJsp;
    }
    // Default JSP File
    return channel.getProperty(JSP_DEFAULT_PROP);
  }
  
  /**
   * Helper method to know if the abstract should be written in the alert web.
   * <ul>
   *  <li>The alert object must be a Publication
   *  <li>The abstract of the alert object must not be empty
   *  <li>The property channel.properties <code>alert.channel.web.content.abstract.{fullName}</code> must be positioned to true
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
    
    return channel.getBooleanProperty(customPropertyName, false);
  }
  
  private static String getCustomPropertyName(Alert alert, String prefix) {
    return prefix + alert.getFullName();
  }
  
}
