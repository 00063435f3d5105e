package com.daldator.jcms;

import java.io.File;
import java.util.Map;

/**
 * The <code>MetaDataExtractor</code> is an interface used to extract meta data
 * from a file.
 */
public interface MetaDataExtractor {

  public static final String REVISION = "$Revision: 21841 $";

  public void setFile(File file);
  /**
   * Returns the extracted metadata as string name/value pairs.
   */
  public Map<String,String> getMap();

}
