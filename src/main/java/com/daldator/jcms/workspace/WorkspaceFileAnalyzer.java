/*
 * Holds per-content-type size totals filled by FileAnalyzerThread. fileSizeMap accumulates each
 * file's own size, and fileSizeMapWithSatellite accumulates the full size from
 * FileSize.getFullSize. The constructor does not set the workspace field, so it stays null until
 * setWorkspace is called.
 */
package com.daldator.jcms.workspace;

import com.daldator.util.ObjectLongTreeMap;

public class WorkspaceFileAnalyzer {

  protected Workspace workspace;
  protected ObjectLongTreeMap fileSizeMap;
  protected ObjectLongTreeMap fileSizeMapWithSatellite;
  
  public WorkspaceFileAnalyzer() {
    fileSizeMap = new ObjectLongTreeMap();
    fileSizeMapWithSatellite = new ObjectLongTreeMap();
  }
  
  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace ws) {
    this.workspace = ws;
  }

  /**
   * @return the fileSizeMap
   */
  public ObjectLongTreeMap getFileSizeMap() {
    // Returns the live map that computeSizes increments, not a copy.
    return fileSizeMap;
  }

  /**
   * @param fileSizeMap the fileSizeMap to set
   */
  public void setFileSizeMap(ObjectLongTreeMap fileSizeMap) {
    // Replacing a map here changes which instance later increments reach.
    this.fileSizeMap = fileSizeMap;
  }

  /**
   * @return the fileSizeMapWithSatellite
   */
  public ObjectLongTreeMap getFileSizeMapWithSatellite() {
    return fileSizeMapWithSatellite;
  }

  /**
   * @param fileSizeMapWithSatellite the fileSizeMapWithSatellite to set
   */
  public void setFileSizeMapWithSatellite(ObjectLongTreeMap fileSizeMapWithSatellite) {
    this.fileSizeMapWithSatellite = fileSizeMapWithSatellite;
  }

}
