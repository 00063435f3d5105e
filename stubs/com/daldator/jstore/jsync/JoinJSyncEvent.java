/*
 * Replacement, written for this project, for the maker's object store library: the event of a
 * join between replicas.
 */
package com.daldator.jstore.jsync;

public class JoinJSyncEvent extends JSyncEvent {

  public JoinJSyncEvent(int type, String urid, String url, int statusCode) {
    super(type, "join", urid, url, statusCode);
  }
}
