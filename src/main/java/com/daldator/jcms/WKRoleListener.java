/*
 * Listens to store events on workspace roles and acts only on deletion, where it removes the
 * deleted role from its workspace's role map; create and update events do nothing.
 */
package com.daldator.jcms;

import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StoreListener;
import com.daldator.util.Util;

import java.util.Map;

public class WKRoleListener implements StoreListener {

  @Override
  public void handleCommitUpdate(Storable newObj, Storable oldObj, boolean loading) {
    // Nothing to do
  }

  @Override
  public void handleCreate(Storable object, boolean loading) {
    // Nothing to do
  }

  @Override
  public void handleDelete(Storable object, boolean loading) {
    WKRole role = (WKRole) object;
    Workspace ws = role.getWorkspace();
    if (Util.isEmpty(ws) || Util.isEmpty(ws.getRoleMap())) {
      return;
    }

    // Remove the role from the workspace when it is deleted
    String keyToRemove = null;
    // Finds the first key whose value equals the deleted role, so only one entry is removed even
    // if the role sits under several keys.
    for (Map.Entry entry : ws.getRoleMap().entrySet()) {
      String key = (String) entry.getKey();
      if (role.equals((WKRole) entry.getValue())) {
        keyToRemove = key;
        break;
      }
    }
    // The removal waits until after the loop so the map is not changed while its entry set is
    // being iterated.
    if (keyToRemove != null) {
      ws.getRoleMap().remove(keyToRemove);
    }
  }

  @Override
  public void handlePrepareUpdate(Storable object, Map modifMap, boolean loading) {
    // Nothing to do
  }

}
