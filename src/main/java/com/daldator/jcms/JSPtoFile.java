/*
 * Command-line tool that renders one JSP of a webapp and writes the result to a file. main takes
 * input, output and webapp root as its first three arguments, followed by optional name/value
 * pairs that are passed to the page as parameters.
 */
package com.daldator.jcms;

import com.daldator.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * Processes a JSP and writes its output to a file.
 */
public class JSPtoFile {

  public static final String REVISION = "$Revision: 16272 $";
 
  private static final Logger logger = Logger.getLogger(JSPtoFile.class);


  public static void main(String[] args) throws Exception {
    // Console logging at INFO is set up only when no appender already exists, so an existing log
    // configuration is left alone.
    if (! Util.hasAppenderDefined(logger)) {
      logger.getLoggerRepository().setThreshold(Level.INFO);
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }
    
    if (args.length<3) {
      printUsage(); return;
    }
    String input = args[0];
    String output = args[1];
    String root = args[2];
    
    if (Util.isEmpty(input) || Util.isEmpty(output) || Util.isEmpty(root)) {
      printUsage(); return;
    }
    
    if (logger.isInfoEnabled()) {
      logger.info("--------------------- Generating JSP ---------------------");
      logger.info("Input: " + input);
      logger.info("Output: " + output);
      logger.info("Root: " + root);
    }
    
    HashMap<String, String> params = new HashMap<String, String>();
    
    // Extra arguments are taken in pairs from index 3. An unpaired last argument is dropped: with
    // six arguments, only args[3] and args[4] form a pair, and args[5] is ignored.
    for (int i=3; i+1 < args.length;i+=2) { 
      params.put(args[i], args[i+1]);
      if (logger.isInfoEnabled()) {
        logger.info(args[i] + " = " + args[i+1]);
      }
    }
    
    logger.info("");
  
    // Paths are built by plain concatenation, so root must end with "/". For example, "/web/" plus
    // "out.html" gives "/web/out.html".
    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(root+output)));
    
    // The input is made absolute within the webapp by a leading "/". The work directory is fixed
    // under the root, and the system class loader and class path are handed to the JSP processing.
    JcmsUtil.jsp2OutputStream("/"+input, bos, params, null,null,null,null, root + "WEB-INF/jcmswork/Trash/",root,
                                 ClassLoader.getSystemClassLoader(), System.getProperty("java.class.path"), false);
      
    
    bos.flush();
    bos.close();
    
    logger.info("-----------------------------------------------------------------");
  }

  /**
   * Usage is printed through the logger, so it appears only where INFO output is enabled.
   */
  public static void printUsage() {
    logger.info("Usage:");
    logger.info("  Arg0 : Input : The relative path of the jsp to process");
    logger.info("  Arg1 : Output : The relative path of the output file");
    logger.info("  Arg2 : Root : The full path of the webapp root ending by /");
  }

}
