/*
 * Records one push connection of a member's device: its id, an expiry time in epoch milliseconds,
 * the caller's remote IP and an authorization object. Equality and hash use deviceId alone, so a
 * HashSet keeps at most one token per device id. generate fills a token whose expiry is the
 * current time plus a given delay.
 */
package com.daldator.jcms.push.servlet;

import com.daldator.jcms.HttpUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Device Token used to store informations about device
 *
 */
public class DeviceToken {
  
  private String deviceId;
  
  private long expirationTime;
  
  private String remoteIpAdress;
  
  private Object authorizationObject;
  
  public DeviceToken() {
    // Each token starts with its own fresh Object, whose identity is the authorization key that
    // ProviderManager tracks.
    this.authorizationObject = new Object();
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public long getExpirationTime() {
    return expirationTime;
  }

  public void setExpirationTime(long expirationTime) {
    this.expirationTime = expirationTime;
  }

  public String getRemoteIpAdress() {
    return remoteIpAdress;
  }

  public void setRemoteIpAdress(String remoteIpAdress) {
    this.remoteIpAdress = remoteIpAdress;
  }
  
  public boolean isValid() {
    // Strict comparison: a token expiring exactly at the current millisecond is already invalid.
    return expirationTime > System.currentTimeMillis();
  }
  
  public Object getAuthorizationObject() {
    return this.authorizationObject;
  }
  
  public void setAuthorizationObject(Object obj) {
    this.authorizationObject = obj;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    DeviceToken other = (DeviceToken) obj;
    if (deviceId == null) {
      if (other.deviceId != null)
        return false;
    } else if (!deviceId.equals(other.deviceId))
      return false;
    return true;
  }
  
  public static DeviceToken generate(String deviceId, HttpServletRequest req, long timeToAdd) {
    DeviceToken deviceToken = new DeviceToken();
    deviceToken.setDeviceId(deviceId);
    // timeToAdd is in milliseconds; ProviderManager passes 3,600,000 for its default store timeout
    // of 60 minutes.
    deviceToken.setExpirationTime(System.currentTimeMillis() + timeToAdd);
    deviceToken.setRemoteIpAdress(HttpUtil.getRemoteIpAddr(req));
    return deviceToken;
  }
}
