/*
 * Static helpers that decide whether a stored alert is a security alert and which of its details
 * may be shown, each governed by a channel property. The attribute keys declared here are the ones
 * SecurityAlertBuilder writes.
 */
package com.daldator.jcms.security;

import com.daldator.jcms.Channel;
import com.daldator.jcms.alert.Alert;
import com.daldator.util.Util;

public class SecurityAlertManager {
  
  private static Channel CHANNEL = Channel.getChannel();
  
  public static final String SECURITY_ALERT_DOMAIN = "security";
  public static final String SECURITY_ALERT_ATTRIBUTE = "security.alert";
  public static final String SECURITY_ALERT_LOGGED_MEMBER_ATTRIBUTE = "security.alert.logged-member";
  public static final String SECURITY_ALERT_DELEGATE_MEMBER_ATTRIBUTE = "security.alert.delegate-member";
  public static final String SECURITY_ALERT_REMOTE_ADDR_ATTRIBUTE = "security.alert.request.remote-addr";
  public static final String SECURITY_ALERT_REMOTE_HOST_ATTRIBUTE = "security.alert.request.remote-host";
  
  public static boolean displayDetails(Alert alert) {
    // Details are shown only for security alerts, and then by default unless the property turns
    // them off.
    return isSecurityAlert(alert) && CHANNEL.getBooleanProperty("security-alert.display-details", true);
  }
  
  public static boolean displayMember() {
    return CHANNEL.getBooleanProperty("security-alert.display-details.member", true);
  }
  
  public static boolean displayIP() {
    // Unlike the member details, the IP address stays hidden unless the property is set to true.
    return CHANNEL.getBooleanProperty("security-alert.display-details.ip", false);
  }
  

  public static boolean isSecurityAlert(Alert alert) {
    // A null alert, or one without the attribute, counts as not being a security alert.
    return alert != null && Util.toBoolean(alert.getAttribute(SECURITY_ALERT_ATTRIBUTE), false);
  }
}
