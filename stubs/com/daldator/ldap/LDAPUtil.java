/*
 * Replacement, written for this project, for the maker's LDAP library: LDAP connection helpers,
 * handing on to the UnboundID LDAP SDK.
 */
package com.daldator.ldap;

import java.text.MessageFormat;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchScope;

/**
 * LDAP helpers.
 */
public final class LDAPUtil {

  private static final Logger logger = Logger.getLogger(LDAPUtil.class);

  private LDAPUtil() {
  }

  /**
   * Opens a connection.
   *
   * @param ssl whether the connection uses LDAPS
   */
  static LDAPConnection connect(String host, int port, boolean ssl) throws LDAPException {
    return ssl ? new LDAPConnection(SSLSocketFactory.getDefault(), host, port) : new LDAPConnection(host, port);
  }

  /**
   * Checks that an LDAP server can be reached, that the user can bind and that a search under
   * <code>base</code> with <code>filter</code> runs.
   *
   * @param ldapServer "host", "host:port", "ldap://host:port" or "ldaps://host:port"
   * @param base the DN searched
   * @param filter the search filter ("{0}" is read as "*"), the presence of any object class if
   *          empty
   * @param user the bind DN, anonymous if empty
   * @param password the bind password
   * @return whether the check succeeded
   */
  public static boolean checkConnect(String ldapServer, String base, String filter, String user, String password) {
    if (ldapServer == null || ldapServer.trim().isEmpty()) {
      return false;
    }
    String server = ldapServer.trim();
    boolean ssl = false;
    if (server.toLowerCase().startsWith("ldaps://")) {
      ssl = true;
      server = server.substring("ldaps://".length());
    } else if (server.toLowerCase().startsWith("ldap://")) {
      server = server.substring("ldap://".length());
    }
    int slash = server.indexOf('/');
    if (slash >= 0) {
      server = server.substring(0, slash);
    }
    String host = server;
    int port = ssl ? 636 : 389;
    int colon = server.lastIndexOf(':');
    if (colon > 0) {
      host = server.substring(0, colon);
      try {
        port = Integer.parseInt(server.substring(colon + 1));
      } catch (NumberFormatException e) {
        return false;
      }
    }
    String searchFilter = filter == null || filter.trim().isEmpty() ? "(objectClass=*)"
        : (filter.contains("{0}") ? MessageFormat.format(filter, "*") : filter);
    try (LDAPConnection connection = connect(host, port, ssl)) {
      if (user != null && !user.isEmpty()) {
        connection.bind(user, password);
      }
      SearchRequest request = new SearchRequest(base == null ? "" : base, SearchScope.SUB, searchFilter, "1.1");
      request.setSizeLimit(1);
      connection.search(request);
      return true;
    } catch (LDAPException e) {
      if (e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED) {
        return true;
      }
      logger.info("LDAP check of " + ldapServer + " failed: " + e.getMessage());
      return false;
    }
  }
}
