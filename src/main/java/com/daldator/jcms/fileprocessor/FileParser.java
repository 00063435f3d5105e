package com.daldator.jcms.fileprocessor;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public interface FileParser extends FileActionComponent {

  /**
   * Extracts the content of the file and writes it, if any, to the given text file.
   */
  default void extractText(File f, File txtFile, Map<String, Object> parameters) throws ProcessingException {
    // Null content leaves txtFile untouched, e.g. for an empty PDF.
    String content = extractText(f, parameters);
    if (content != null) {
      // self managed content: create the textFile
      try {
        FileUtils.write(txtFile, content, "UTF-8");
      } catch (IOException e) {
        // A write failure is raised as ProcessingPostponedException rather than a plain
        // ProcessingException.
        throw new ProcessingPostponedException(e);
      }
    }
  }
  
  public String extractText(File f, Map<String, Object> parameters) throws ProcessingException;
  
}
