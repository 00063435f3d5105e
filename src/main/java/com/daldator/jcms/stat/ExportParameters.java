/*
 * Holds the settings and runtime state of one raw-data export: its date range, workspace, handler,
 * mail flag, token, written file and running exporter. CleaningThread reads these objects from a
 * member's export map: it keeps the file while the linked exporter is working, and deletes it once
 * the map key's timestamp is older than the retention period.
 */
package com.daldator.jcms.stat;

import com.daldator.jcms.workspace.Workspace;

import java.io.File;
import java.util.Date;

public class ExportParameters {
  
  public static final String REVISION = "$Revision: 27868 $";
  
  protected Date beginDate;
  protected Date endDate;
  protected Workspace workspace;
  protected RawDataExportHandler exportHandler;
  protected boolean mailNotification = false;
  /**
   * When this is non-null and its isWorking flag is set, CleaningThread neither deletes
   * exportedFile nor removes the entry.
   */
  protected StatExporter linkedExporter = null;
  
  protected String token = null;
  /**
   * Deleted by CleaningThread when the entry expires; while the exporter is working, its name is
   * added to the keep list for the directory sweep.
   */
  protected File exportedFile = null;

  public File getExportedFile() {
    return exportedFile;
  }

  public void setExportedFile(File exportedFile) {
    this.exportedFile = exportedFile;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public Date getBeginDate() {
    return beginDate;
  }

  public void setBeginDate(Date beginDate) {
    this.beginDate = beginDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  public RawDataExportHandler getExportHandler() {
    return exportHandler;
  }

  public void setExportHandler(RawDataExportHandler exportHandler) {
    this.exportHandler = exportHandler;
  }

  public boolean isMailNotification() {
    return mailNotification;
  }

  public void setMailNotification(boolean mailNotification) {
    this.mailNotification = mailNotification;
  }

  public StatExporter getLinkedExporter() {
    return linkedExporter;
  }

  public void setLinkedExporter(StatExporter linkedExporter) {
    this.linkedExporter = linkedExporter;
  }
}
