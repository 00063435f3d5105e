/*
 * A DiskFileItemFactory that creates ProgressMonitorFileItems tied to one ProgressMonitorStatus,
 * so that every part of a parse reports into the same status.
 */
package com.daldator.jcms.upload;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class ProgressMonitorFileItemFactory extends DiskFileItemFactory {

  public static final String REVISION = "$Revision: 36667 $";
  
  private ProgressMonitorStatus status;
  
  public ProgressMonitorFileItemFactory(ProgressMonitorStatus status) {
    super();
    this.status = status;
  }
  
  /**
   * 
   * Create a ProgressMonitorFileItem 
   * 
   * @see org.apache.commons.fileupload.disk.DiskFileItemFactory#createItem(java.lang.String, java.lang.String, boolean, java.lang.String)
   */
  @Override
  public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
    if (fileName != null) {
      // Keeps only the last path segment of a client-sent name: "C:\docs\a.txt" becomes
      // "C:/docs/a.txt", then "a.txt".
      fileName = fileName.replace('\\', '/');
      int index = fileName.lastIndexOf('/');
      if (index >= 0){
        fileName = fileName.substring(index + 1);
      }
    }
    ProgressMonitorFileItem item = new ProgressMonitorFileItem(fieldName, contentType, isFormField,  fileName, super.getSizeThreshold(), super.getRepository(), status);
    if (!isFormField) {
      // Only file parts get an observer, registered in the status under their field and file
      // names.
      ProgressObserver observer = status.addObserver(fieldName, fileName);
      item.setObserver(observer);
    }
    return item;
  }

}
