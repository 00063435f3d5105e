/*
 * Builds and sends alerts in the security domain, taking each alert's level and on/off switch from
 * channel properties keyed by the alert name. addParams adds the channel, the logged and delegate
 * members and the request address to the message parameters before handing on to the parent.
 * doCreateAlert marks the alert as a security alert and stores the same members and address as
 * attributes, which SecurityAlertManager reads back by the shared keys. sendAlert stops early when
 * the alert is switched off.
 */
package com.daldator.jcms.security;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.alert.AlertUtil;

import java.util.Map;

public class SecurityAlertBuilder extends AlertBuilder {
  
  private static final Channel CHANNEL = Channel.getChannel();
  
  public SecurityAlertBuilder(String name) {
    // The level key is built from the name, so "disabled-account" reads
    // alert.name.security.disabled-account.level, falling back to "warning" when unset.
    super(Alert.Level.getFromKey(CHANNEL.getProperty("alert.name.security." + name + ".level", "warning")), SecurityAlertManager.SECURITY_ALERT_DOMAIN, name);
  }
  
  @Override
  protected void addParams(Member member, Map<String, String> params, String markup) {
    params.put("channel.url", CHANNEL.getUrl());
    params.put("channel.name", CHANNEL.getName());

    // Each entry is put only when the channel currently has that member or request, so message
    // templates must cope with these keys being absent.
    if (CHANNEL.getCurrentLoggedMember() != null) {
      params.put("logged-member", AlertUtil.getDataRepresentation(CHANNEL.getCurrentLoggedMember(), markup, member));
    }
    if (CHANNEL.getCurrentDelegateMember() != null) {
      params.put("delegate-member", AlertUtil.getDataRepresentation(CHANNEL.getCurrentDelegateMember(), markup, member));
    }
    if (CHANNEL.getCurrentServletRequest() != null) {
      params.put("request.remote-addr", CHANNEL.getCurrentServletRequest().getRemoteAddr());
      params.put("request.remote-host", CHANNEL.getCurrentServletRequest().getRemoteHost());
    }

    super.addParams(member, params, markup);
  }
  
  @Override
  protected Alert doCreateAlert(Member member) {
    Alert alert = super.doCreateAlert(member);
    // The string "true" is what SecurityAlertManager.isSecurityAlert later parses to tell security
    // alerts apart from other alerts.
    alert.setAttribute(SecurityAlertManager.SECURITY_ALERT_ATTRIBUTE,"true");
    // parameters related to the logged-User
    // if an admin occurs a member
    // the logged-member is the admin
    // the delegate-member is the member
    if (CHANNEL.getCurrentLoggedMember() != null) {
      // The member ids are stored rather than the members themselves, so the alert holds plain
      // string attributes.
      alert.setAttribute(SecurityAlertManager.SECURITY_ALERT_LOGGED_MEMBER_ATTRIBUTE, CHANNEL.getCurrentLoggedMember().getId());  
    }
    if (CHANNEL.getCurrentDelegateMember() != null) {
      alert.setAttribute(SecurityAlertManager.SECURITY_ALERT_DELEGATE_MEMBER_ATTRIBUTE, CHANNEL.getCurrentDelegateMember().getId());  
    }
    
    // parameters related to the servlet request
    if (CHANNEL.getCurrentServletRequest() != null) {
      alert.setAttribute(SecurityAlertManager.SECURITY_ALERT_REMOTE_ADDR_ATTRIBUTE,  CHANNEL.getCurrentServletRequest().getRemoteAddr());
      alert.setAttribute(SecurityAlertManager.SECURITY_ALERT_REMOTE_HOST_ATTRIBUTE,  CHANNEL.getCurrentServletRequest().getRemoteHost());
    }
    return alert;
  }
  
  @Override
  public void sendAlert(Member member) {
    if (!isEnabled()) {
      return;
    }
    super.sendAlert(member);
  }
  
  private boolean isEnabled() {
    // The name field comes from the parent builder, and a missing property leaves the alert
    // enabled.
    return CHANNEL.getBooleanProperty("alert.name.security." + name + ".enabled", true);
  }
}
