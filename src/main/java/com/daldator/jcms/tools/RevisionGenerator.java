package com.daldator.jcms.tools;

import com.daldator.jcms.JcmsUtil;
import com.daldator.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * Generate a prop file with the class names found in WEB-INF/lib as key,
 * corresponding to their revision number.
 *
 */
public class RevisionGenerator {

  public static final String REVISION = "$Revision: 17994 $";

  private static final Logger logger = Logger.getLogger(RevisionGenerator.class); //$NON-NLS-1$

  public static void main(String[] args) throws Exception {
    long begin = System.currentTimeMillis();

    // Set default appender if not set.
    if (!Util.hasAppenderDefined(logger)) {
      Logger rootLogger = Logger.getRootLogger();
      rootLogger.getLoggerRepository().setThreshold(Level.INFO);
      // Default config for non Log4j user (print in console)
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }

    // The argument is the webapp root, not WEB-INF, since both paths below add WEB-INF themselves.
    if (args.length < 1) {
      logger.info("Usage: RevisionGenerator webappDir"); //$NON-NLS-1$
      return;
    }
    String webInf = args[0];

    logger.info("Get class list..."); //$NON-NLS-1$
    // Get all classes from jar in /lib
    List classList = JcmsUtil.getClassList(new File(webInf, "WEB-INF/lib/").toString(), RevisionGenerator.class.getClassLoader());  //$NON-NLS-1$
    logger.info("Generate revision for " + classList.size() + " classes..."); //$NON-NLS-1$ //$NON-NLS-2$

    // The file is overwritten on each run, and WEB-INF/daldator must already exist or the stream
    // constructor throws.
    FileOutputStream fos = new FileOutputStream(new File(webInf, "WEB-INF/daldator/revisions.prop")); //$NON-NLS-1$
    PrintStream p = new PrintStream(new BufferedOutputStream(fos));
    p.println("# Automatically generated - " + new Date()); //$NON-NLS-1$
    for (Iterator iter = classList.iterator(); iter.hasNext();) {
      Class clazz = (Class) iter.next();
      String revision = JcmsUtil.getRevision(clazz);
      // Writes one line per class, as class name, a colon, then the revision.
      p.println(clazz.getName() + ": " + revision); //$NON-NLS-1$
    }
    p.close();

    logger.info("Generation took " + (System.currentTimeMillis() - begin) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
  }

}
