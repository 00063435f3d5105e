/*
 * Replacement, written for this project, for the maker's object store library: the status codes
 * of the replication between replicas (a stand-in: see JSyncReplica).
 */
package com.daldator.jstore.jsync;

public interface JSyncConstants {

  int SC_OK = 1200;
  int SC_BAD_REQUEST = 1400;
  int SC_FORBIDDEN = 1403;
  int SC_NOT_FOUND = 1404;
  int SC_ERROR = 1500;
  int SC_UNAVAILABLE = 1503;
}
