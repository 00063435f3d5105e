/*
 * Form handler that saves a member's alert preferences: auto-read flags for the INFO, ACTION and
 * WARNING levels, and the alert list order. processAction runs the inherited processing, then
 * stops unless data writes are enabled, a logged member and a target member exist, and opUpdate
 * was submitted. Only then does validateUpdate build a fresh MemberAlertSettings, which
 * performUpdate saves through AlertManager. Each getAvailable getter returns the submitted value,
 * or the member's stored setting when isFieldMissing reports that request field absent. Fields
 * left out of a request therefore keep their saved values, and the form shows the current
 * settings.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.Member;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handler to edit {@link MemberAlertSettings} of member.
 * 
 */
public class MemberAlertSettingsHandler extends JcmsFormHandler {
  
  // Revision
  @SuppressWarnings("hiding")
  public static final String REVISION = "$Revision: 99091 $";
  
  private static final Logger LOGGER = Logger.getLogger(MemberAlertSettingsHandler.class);
  
  // Parameters
  
  /**
   * Configuration to automatically check as read info level alerts
   */
  public static final String PARAM_TOPBAR_AUTO_READ_INFO    = "topbarAutoReadInfo";
  
  /**
   * Configuration to automatically check as read action level alerts
   */
  public static final String PARAM_TOPBAR_AUTO_READ_ACTION  = "topbarAutoReadAction";
  
  /**
   * Configuration to automatically check as read warning level alerts
   */
  public static final String PARAM_TOPBAR_AUTO_READ_WARNING = "topbarAutoReadWarning";
  
  /**
   * Configuration to set alert list ordering (descending or ascending)
   */
  public static final String PARAM_ALERT_LIST_REVERSE = "alertListReverse";
  
  // Fields
  
  /**
   * Settings to apply to {@link #member}
   */
  private MemberAlertSettings settings;
  
  /**
   * Member which {@link Alert} settings will be updated by this handler
   */
  private Member member;
  
  // Form fields
  
  protected boolean opUpdate;
  
  private boolean topbarAutoReadInfo    = false;
  private boolean topbarAutoReadAction  = false;
  private boolean topbarAutoReadWarning = false;
  
  private boolean reverse;
  
  // Overrides
  
  @Override
  public boolean processAction() throws IOException {
    
    super.processAction();
    
    // Nothing is saved when data writes are disabled; this check runs before member validation, so
    // no forbidden response is sent in that case.
    if (!channel.isDataWriteEnabled()) {
      return false;
    }
    
    if (!validateMember()) {
      return false;
    }
    
    if (!validateUpdate()) {
      return false;
    }
    
    return performUpdate();
  }
  
  protected boolean validateMember() throws IOException {
    
    if (getLoggedMember() == null || getMember() == null) {
      // Both a logged member and the member to edit are required; otherwise a forbidden response
      // is sent.
      sendForbidden();
      return false;
    }
    return true;
  }
  
  protected boolean validateUpdate() throws IOException {
    
    if (!opUpdate) {
      return false;
    }
    
    // A new settings object is filled from the available values, so all three level keys and the
    // reverse flag are set on every update.
    this.settings = new MemberAlertSettings();
    setFields(settings);
    
    return true;
  }
  
  private void setFields(MemberAlertSettings settings) {
    
    // topbarAutoRead
    Map<String, Boolean> topbarAutoReadByLevel = new HashMap<>();
    // Keys are the levels' getKey values, the same keys that MemberAlertSettings.isTopbarAutoRead
    // looks up.
    topbarAutoReadByLevel.put(Alert.Level.INFO.getKey(), getAvailableTopbarAutoReadInfo());
    topbarAutoReadByLevel.put(Alert.Level.ACTION.getKey(), getAvailableTopbarAutoReadAction());
    topbarAutoReadByLevel.put(Alert.Level.WARNING.getKey(), getAvailableTopbarAutoReadWarning());
    
    settings.setTopbarAutoRead(topbarAutoReadByLevel);
    
    // alertListReverse
    settings.setReverse(getAvailableAlertListReverse());
  }
  
  protected boolean performUpdate() {
    
    // Saves the settings built in validateUpdate; performUpdate returns false after saving.
    AlertManager.getInstance().saveMemberAlertSettings(getMember(), getMemberSettings());
    
    return false;
  }
  
  // Other methods
  
  /**
   * @return The member settings to apply on {@link #member}
   */
  protected MemberAlertSettings getMemberSettings() {
    return settings;
  }
  
  // Accessors
  
  public Member getMember() {
    return member;
  }
  
  public void setMember(Member member) {
    this.member = member;
  }
  
  // Form fields
  
  public void setTopbarAutoReadInfo(String value) {
    // Parsed with Util.toBoolean using false as the default, the same as the field's initial
    // value.
    this.topbarAutoReadInfo = Util.toBoolean(value, false);
  }
  
  public boolean getAvailableTopbarAutoReadInfo() {
    
    // Falling back to the stored setting needs a target member; without one, the submitted or
    // default value is returned.
    if (getMember() != null && isFieldMissing(PARAM_TOPBAR_AUTO_READ_INFO)) {
      return getMemberAlertSettingsAutoRead(Alert.Level.INFO);
    }
    
    return this.topbarAutoReadInfo;
  }
  
  public void setTopbarAutoReadAction(String value) {
    this.topbarAutoReadAction = Util.toBoolean(value, false);
  }
  
  public boolean getAvailableTopbarAutoReadAction() {
    
    if (getMember() != null && isFieldMissing(PARAM_TOPBAR_AUTO_READ_ACTION)) {
      return getMemberAlertSettingsAutoRead(Alert.Level.ACTION);
    }
    
    return this.topbarAutoReadAction;
  }
  
  public void setTopbarAutoReadWarning(String value) {
    this.topbarAutoReadWarning = Util.toBoolean(value, false);
  }
  
  public boolean getAvailableTopbarAutoReadWarning() {
    
    if (getMember() != null && isFieldMissing(PARAM_TOPBAR_AUTO_READ_WARNING)) {
      return getMemberAlertSettingsAutoRead(Alert.Level.WARNING);
    }
    
    return this.topbarAutoReadWarning;
  }
  
  private boolean getMemberAlertSettingsAutoRead(Alert.Level level) {
    MemberAlertSettings memberAlertSettings = AlertManager.getInstance().getMemberAlertSettings(getMember());
    
    if (memberAlertSettings != null) {
      return memberAlertSettings.isTopbarAutoRead(level);
    }
    
    // With no stored settings, auto-read is off for that level.
    return false;
  }
  
  public void setAlertListReverse(String value) {
    // Default true here, matching MemberAlertSettings.ALERT_LIST_DEFAULT_REVERSE.
    this.reverse = Util.toBoolean(value, true);
  }
  
  public boolean getAvailableAlertListReverse() {
    
    if (getMember() != null && isFieldMissing(PARAM_ALERT_LIST_REVERSE)) {
      MemberAlertSettings memberAlertSettings = AlertManager.getInstance().getMemberAlertSettings(getMember());
      
      if (memberAlertSettings != null) {
        return memberAlertSettings.getReverse();
      }
    }
    
    // Reached when the field was submitted or no stored settings exist; the field is false unless
    // setAlertListReverse ran.
    return this.reverse;
  }
  
  public void setOpUpdate(String value) {
    // Without a value read as true, validateUpdate stops and nothing is saved.
    this.opUpdate = Util.toBoolean(value, false);
  }
  
}
