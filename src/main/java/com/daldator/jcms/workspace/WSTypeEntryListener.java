/*
 * Store listener that, whenever a Workspace is created or committed, points each WSTypeEntry in
 * its type map back at that Workspace instance.
 */
package com.daldator.jcms.workspace;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jstore.Storable;

import java.util.Map;
import java.util.Set;

/**
 * Ensures that it is well update between WSTypeEntry and Workspace.
 * 
 */
public class WSTypeEntryListener extends BasicStoreListener {
  
  public static final String REVISION = "$Revision: 27753 $";
  
  @Override
  public void handleCommitUpdate(Storable storable, Storable oldStorable, boolean loading) {
    Workspace ws = (Workspace) storable;
    setWorkspaceTypeEntry(ws);
  }
  
  @Override
  public void handleCreate(Storable o, boolean loading) {
    Workspace ws = (Workspace) o;
    setWorkspaceTypeEntry(ws);
  }
  
  // Ensure that WSTypeEntry has good reference on Workspace
  public void setWorkspaceTypeEntry(Workspace ws) {
    Map typeMap = ws.getTypeMap();
    if (typeMap == null) {
      return;
    }
    // Values that are not WSTypeEntry objects, such as workflow id strings written by
    // performDelete, are skipped.
    for (Map.Entry entry : (Set<Map.Entry>) typeMap.entrySet()) {
      Object o = entry.getValue();
      if (!(o instanceof WSTypeEntry)) {
        continue;
      }
      ((WSTypeEntry) o).workspace = ws;
    }
  }
  
}
