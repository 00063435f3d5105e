package com.daldator.jcms;

import java.io.File;

/**
 * Utility class to manage deployment in JCMS.
 *
 */
public class DeployManager {

  public static final String REVISION = "$Revision: 17384 $";

  /**
   * @return the save directory for deploy objects (default is java.io.tmpdir)
   */
  public static File getSaveDir() {
    // The deploy-mgr.save-dir property overrides the JVM temp directory. The File is returned
    // whether or not mkdirs succeeded.
    String dirPath = Channel.getChannel().getProperty("deploy-mgr.save-dir", System.getProperty("java.io.tmpdir"));
    File dir = new File(dirPath);
    dir.mkdirs();
    return dir;
  }
}
