/*
 * Sums file bytes per content type twice: once for main files and once including satellite files.
 * Many analyzer tasks add to the same instance at once.
 */
package com.daldator.jcms.quota;

import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ObjectLongTreeMap;

public class WorkspaceFileSizeResult {
  protected Workspace workspace;
  /**
   * Getters return these live maps, so a reader during analysis sees totals still growing.
   */
  protected ObjectLongTreeMap fileSizeMap = new ObjectLongTreeMap();
  protected ObjectLongTreeMap fileSizeMapWithSatellite = new ObjectLongTreeMap();

  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  public ObjectLongTreeMap getFileSizeMap() {
    return fileSizeMap;
  }

  @Deprecated
  public void setFileSizeMap(ObjectLongTreeMap fileSizeMap) {
    this.fileSizeMap = fileSizeMap;
  }

  /**
   * Synchronizes on the map object itself, so replacing the map through the deprecated setter also
   * replaces the lock.
   */
  public void incrementFileSize(String contentType, long size) {
    synchronized (fileSizeMap) {
      this.fileSizeMap.inc(contentType, size);
    }
  }

  public ObjectLongTreeMap getFileSizeMapWithSatellite() {
    return fileSizeMapWithSatellite;
  }

  @Deprecated
  public void setFileSizeMapWithSatellite(ObjectLongTreeMap fileSizeMapWithSatellite) {
    this.fileSizeMapWithSatellite = fileSizeMapWithSatellite;
  }

  public void incrementFileSizeWithSatellite(String contentType, long size) {
    synchronized (fileSizeMapWithSatellite) {
      this.fileSizeMapWithSatellite.inc(contentType, size);
    }
  }
}
