/*
 * Contract shared by file action components, plus common constants: operation kinds and keys for
 * the parameters map passed to them.
 */
package com.daldator.jcms.fileprocessor;

public interface FileActionComponent {
  
  public static final String REVISION = "$Revision: 82298 $";
	
  /**
   * First character of the platform separator; FPUtil swaps it with '/' when paths are persisted
   * or read back.
   */
  public static final char FILE_SEPARATOR = System.getProperty("file.separator").charAt(0);
  
  public enum Operation {
    FILE_CREATE,
    FILE_UPDATE,
    FILE_CREATE_OR_UPDATE,
    FILE_OPERATION_POSTPONED,
    FILE_DELETE
  }

  // FileActionComponent parameters
  public static final String CURRENT_OPERATION = "FileActionComponent.CURRENT_OPERATION";
  public static final String PROCESSING_TYPE = "FileActionComponent.PROCESSING_TYPE";
  public static final String CURRENT_FILE_DOCUMENT = "FileActionComponent.CURRENT_FILE_DOCUMENT";
  
  public int getOrder();
  
  public String getName();
  
  public String getDescription();
  
  public boolean isAvailable();
  
}
