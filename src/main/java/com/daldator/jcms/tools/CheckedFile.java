/*
 * Holds one file read for checking: its content, lines and signature as the caller computed them,
 * plus the webapp root used to work out its relative path.
 */
package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.util.Util;

import java.io.File;
import java.util.List;

public class CheckedFile {

  public static final String REVISION = "$Revision: 118678 $";
  
  private File jspFile;
  private String relativeFilePath = null;
  private String fileContent;
  private List<String> fileLinesList;
  private String fileMd5Signature;
  private File webappDir;
  
  /**
   * Stores the given references unchanged; nothing is read or checked here.
   */
  public CheckedFile(File webappDir, File jspFile, String fileContent, List<String> fileLinesList, String fileMd5Signature) {
    super();
    this.webappDir = webappDir;
    this.jspFile = jspFile;
    this.fileContent = fileContent;
    this.fileLinesList = fileLinesList;
    this.fileMd5Signature = fileMd5Signature;
  }

  public File getJspFile() {
    return jspFile;
  }

  /**
   * Computed on first call and cached; an empty result is recomputed on each call.
   */
  public String getRelativeFilePath() {
    if(Util.isEmpty(relativeFilePath)) {
      relativeFilePath = IOUtil.getRelativePath(webappDir, jspFile);
    }
    return relativeFilePath;
  }

  public String getFileContent() {
    return fileContent;
  }
  
  public List<String> getFileLinesList() {
    return fileLinesList;
  }  

  public String getFileMd5Signature() {
    return fileMd5Signature;
  } 
}
