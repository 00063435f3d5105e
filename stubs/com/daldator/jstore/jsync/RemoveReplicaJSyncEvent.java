/*
 * Replacement, written for this project, for the maker's object store library: the event of the
 * removal of a replica from the group of a leader.
 */
package com.daldator.jstore.jsync;

public class RemoveReplicaJSyncEvent extends JSyncEvent {

  public RemoveReplicaJSyncEvent(String urid, String url, int statusCode) {
    super(INTERNAL, "removeReplica", urid, url, statusCode);
  }
}
