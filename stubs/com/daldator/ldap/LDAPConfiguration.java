/*
 * Replacement, written for this project, for the maker's LDAP library: the settings of one LDAP
 * server, read from the "ldap." properties.
 */
package com.daldator.ldap;

import com.daldator.util.JProperties;
import com.daldator.util.Util;

/**
 * The settings of an LDAP server. The default server is read from the keys "ldap.server.*"
 * (hostname, port, ssl, login, password, suffix, groupsuffix, userfilter...); the server of a
 * domain from "ldap.server.&lt;domain&gt;.*". A server is enabled when "ldap.enabled" is true and
 * it has a host name.
 */
public class LDAPConfiguration {

  /** Number of entries asked for in each page of a search. */
  public static final int DEFAULT_SIZE_LIMIT = 500;

  private final String domain;
  private final boolean enabled;
  private final String hostname;
  private final boolean ssl;
  private final int port;
  private final String login;
  private final String password;
  private final String suffix;
  private final String groupSuffix;
  private final String userFilter;

  /**
   * The default server.
   */
  public LDAPConfiguration(JProperties props) {
    this(props, null);
  }

  /**
   * The server of a domain.
   *
   * @param domain the domain, or null for the default server
   */
  public LDAPConfiguration(JProperties props, String domain) {
    this.domain = domain;
    String prefix = domain == null ? "ldap.server." : "ldap.server." + domain + ".";
    this.hostname = props.getProperty(prefix + "hostname", "").trim();
    this.enabled = props.getBooleanProperty("ldap.enabled", false) && !hostname.isEmpty();
    this.ssl = props.getBooleanProperty(prefix + "ssl", false);
    this.port = props.getIntegerProperty(prefix + "port", ssl ? 636 : 389);
    this.login = props.getProperty(prefix + "login", "");
    this.password = Util.reveal(props.getProperty(prefix + "password", ""));
    this.suffix = props.getProperty(prefix + "suffix", "");
    this.groupSuffix = props.getProperty(prefix + "groupsuffix", suffix);
    this.userFilter = props.getProperty(prefix + "userfilter", "(uid={0})");
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getHostname() {
    return hostname;
  }

  public int getPort() {
    return port;
  }

  public boolean isSSL() {
    return ssl;
  }

  /**
   * @return the DN under which users are searched
   */
  public String getSuffix() {
    return suffix;
  }

  /**
   * @return the DN under which groups are searched (the user suffix if not set)
   */
  public String getGroupSuffix() {
    return groupSuffix;
  }

  /**
   * @return the filter of a user, with "{0}" standing for the login
   */
  public String getUserFilter() {
    return userFilter;
  }

  /**
   * @return the number of entries asked for in each page of a search
   */
  public int getSizeLimit() {
    return DEFAULT_SIZE_LIMIT;
  }

  String getLogin() {
    return login;
  }

  String getPassword() {
    return password;
  }

  @Override
  public String toString() {
    return "LDAPConfiguration[" + (domain == null ? "default" : domain) + ", " + (ssl ? "ldaps://" : "ldap://")
        + hostname + ":" + port + (enabled ? "" : ", disabled") + "]";
  }
}
