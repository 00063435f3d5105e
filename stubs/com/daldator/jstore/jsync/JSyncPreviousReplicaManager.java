/*
 * Replacement, written for this project, for the maker's object store library: the replicas that
 * this one may suggest to join at startup (a stand-in: see JSyncReplica; it only keeps its
 * settings).
 */
package com.daldator.jstore.jsync;

import java.io.File;

public class JSyncPreviousReplicaManager {

  private boolean suggestJoin;
  private String explicitReplicaList;

  private JSyncPreviousReplicaManager(boolean suggestJoin, String explicitReplicaList) {
    this.suggestJoin = suggestJoin;
    this.explicitReplicaList = explicitReplicaList;
  }

  /** The file of the previous replicas and the replica are not used by this stand-in. */
  public static JSyncPreviousReplicaManager getInstance(boolean suggestJoin, String explicitReplicaList, File file, JSyncReplica replica) {
    return new JSyncPreviousReplicaManager(suggestJoin, explicitReplicaList);
  }

  public void setSuggestJoin(boolean suggestJoin) {
    this.suggestJoin = suggestJoin;
  }

  public void setExplicitReplicaList(String explicitReplicaList) {
    this.explicitReplicaList = explicitReplicaList;
  }
}
