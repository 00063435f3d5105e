/*
 * Selects files for an Ant task by extension and keeps only those that
 * TypeUtil.hasSignatureChanged reports as unchanged. Ant calls setParameters before isSelected, so
 * an "extensions" parameter can replace the default set before any file is tested. isSelected
 * checks the extension first and runs the signature test only on files that pass. A failed
 * signature check is logged and the file is left out.
 */
package com.daldator.jcms.tools.ant;

import com.daldator.io.IOUtil;
import com.daldator.jcms.TypeUtil;
import com.daldator.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Parameter;
import org.apache.tools.ant.types.selectors.BaseExtendSelector;

/**
 * Selects files with a configured extension whose signature has not changed.
 */
public class GeneratedFileSelector extends BaseExtendSelector {

  public static final String REVISION = "$Revision: 135181 $";
  
  // Plug log4j to stdout
  private static Logger logger =  Logger.getLogger("com.daldator");
  static {
    // The threshold is set on the whole log4j repository, so loggers outside "com.daldator" are also
    // held to INFO and above.
    logger.getLoggerRepository().setThreshold(Level.INFO);
    logger.addAppender(new ConsoleAppender(new SimpleLayout()));
  }
  
  /**
   * Holds the extensions without a dot, matched exactly against IOUtil.getExtension; the instance
   * initializer fills in the defaults.
   */
  private HashSet<String> extensionSet = new HashSet<String>(); 

  {
    Util.addAll(new String[] {"jsp", "jspf", "java", "class"}, extensionSet);
  }
  
  /**
   * @see org.apache.tools.ant.types.selectors.BaseExtendSelector#setParameters(org.apache.tools.ant.types.Parameter[])
   */
  @Override
  public void setParameters(Parameter parameters[]) {
    super.setParameters(parameters);
    for (int i=0; i<parameters.length; i++) {
      Parameter parameter = parameters[i];
      String name = parameter.getName();
      String value = parameter.getValue();
      if ("extensions".equals(name)) {
        ArrayList<String> extensions = Util.splitToList(value, ",");
        // Clearing makes the configured list replace the defaults rather than extend them; if
        // "extensions" is given twice, the last value wins.
        extensionSet.clear();
        extensionSet.addAll(extensions);
      }
    }
  }
  
  
  /**
   * @see org.apache.tools.ant.types.selectors.BaseExtendSelector#isSelected(java.io.File, java.lang.String, java.io.File)
   */
  @Override
  public boolean isSelected(File basedir, String filename, File file) throws BuildException {
    String ext = IOUtil.getExtension(filename);
    if(!extensionSet.contains(ext)) {
      return false;
    }
    
    try {
      // A file is selected only when its signature is unchanged.
      return !TypeUtil.hasSignatureChanged(file, false);
    } catch(Exception ex) {
      logger.warn("An unknow error occured while checking signature for '" + file + "'", ex);
      // An error counts as not selected, so the build goes on without this file.
      return false;
    }
    
  }

}
