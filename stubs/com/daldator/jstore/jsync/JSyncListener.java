/*
 * Replacement, written for this project, for the maker's object store library: told of the
 * replication events of the replica.
 */
package com.daldator.jstore.jsync;

public interface JSyncListener {

  void handleJSyncEvent(JSyncEvent event);
}
