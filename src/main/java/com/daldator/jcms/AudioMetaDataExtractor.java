/*
 * Adapts AudioUtil.getMetaData to MetaDataExtractor: setFile stores the file, and getMap extracts
 * from it on each call, giving null when no file is set or extraction throws.
 */
package com.daldator.jcms;

import com.daldator.util.AudioUtil;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Extract metadata from sample file
 */
public class AudioMetaDataExtractor implements MetaDataExtractor {

  public static final String REVISION = "$Revision: 72474 $";
  
  private static final Logger logger = Logger.getLogger(ImageMetaDataExtractor.class);
  
  /**
   * Set by setFile and read on each getMap call.
   */
  File file;

  @Override
  public void setFile(File f) {
    file = f;
  }

  @Override
  public Map getMap() {
    if (file == null) {
      return null;
    }
    try {
      return AudioUtil.getMetaData(file);
    } catch (Exception ex) {
      // Any exception is logged as a warning and swallowed.
      logger.warn("An exception occured while extracting metadata from sampled " + file, ex);
      return null;
    }
  }

}
