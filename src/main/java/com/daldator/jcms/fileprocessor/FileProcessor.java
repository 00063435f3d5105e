/*
 * File action component that processes one file given a parameters map.
 */
package com.daldator.jcms.fileprocessor;

import java.io.File;
import java.util.Map;

public interface FileProcessor extends FileActionComponent {
  
  public boolean process(File f, Map<String, Object> parameters) throws ProcessingException;
  
}
