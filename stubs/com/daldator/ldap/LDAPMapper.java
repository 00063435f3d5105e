/*
 * Replacement, written for this project, for the maker's LDAP library: a connection to the LDAP
 * server of a configuration, handing on to the UnboundID LDAP SDK.
 */
package com.daldator.ldap;

import org.apache.log4j.Logger;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RootDSE;

/**
 * Connects to (and binds with the login of) the server of an {@link LDAPConfiguration} when
 * created. If that fails, {@link #isConnected()} is false and {@link #getLastException()} tells
 * why.
 */
public class LDAPMapper {

  private static final Logger logger = Logger.getLogger(LDAPMapper.class);

  private LDAPConnection connection;
  private Exception lastException;

  public LDAPMapper(LDAPConfiguration configuration) {
    if (configuration == null || configuration.getHostname().isEmpty()) {
      lastException = new LDAPException(ResultCode.PARAM_ERROR, "No LDAP server is configured");
      return;
    }
    try {
      connection = LDAPUtil.connect(configuration.getHostname(), configuration.getPort(), configuration.isSSL());
      if (!configuration.getLogin().isEmpty()) {
        connection.bind(configuration.getLogin(), configuration.getPassword());
      }
    } catch (LDAPException e) {
      logger.debug("Could not connect to " + configuration, e);
      lastException = e;
      disconnect();
    }
  }

  /**
   * @return whether the connection is open
   */
  public boolean isConnected() {
    return connection != null && connection.isConnected();
  }

  /**
   * @return the last error, or null
   */
  public Exception getLastException() {
    return lastException;
  }

  /**
   * @return the connection, null when not connected
   */
  public LDAPConnection getLDAPConnection() {
    return connection;
  }

  /**
   * @return the root DSE of the server (its supported controls...), or null if it cannot be read
   */
  public RootDSE getRootDSE() throws LDAPException {
    if (connection == null) {
      throw new LDAPException(ResultCode.CONNECT_ERROR, "Not connected", lastException);
    }
    try {
      return connection.getRootDSE();
    } catch (LDAPException e) {
      lastException = e;
      throw e;
    }
  }

  /**
   * Closes the connection.
   */
  public void disconnect() {
    if (connection != null) {
      connection.close();
      connection = null;
    }
  }
}
