package com.daldator.jcms.authentication.handlers;

/**
 * Class containing the differents hints for the creation of an AuthKey Value
 */
public class AuthKeyHints {

  /** Digest of the urlPrefix instead of the full URL */
  private boolean prefixMode = false;
  /**
   * -1 means unset and is replaced by now plus the default duration. 0 means the key never
   * expires.
   */
  private long expiration = -1L;
  /** HTTP Method authorized */
  private String methods = null;
  /** Regexp of the valid IP */
  private String ipMask = "";
  /** Version of the authKey format */
  private String version = null;

  public boolean isPrefixMode() {
    return prefixMode;
  }

  public void setPrefixMode(boolean prefixMode) {
    this.prefixMode = prefixMode;
  }

  public long getExpiration() {
    return expiration;
  }

  public void setExpiration(long expiration) {
    this.expiration = expiration;
  }

  /**
   * A null value reads as "", so null and empty give the same digest.
   */
  public String getMethods() {
    return (methods != null ? methods : "");
  }

  public void setMethods(String methods) {
    this.methods = methods;
  }

  public String getIpMask() {
    return ipMask != null ? ipMask : "";
  }

  public void setIpMask(String ipMask) {
    this.ipMask = ipMask;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }
  
}
