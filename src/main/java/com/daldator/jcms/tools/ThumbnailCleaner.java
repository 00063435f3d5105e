/*
 * Finds every file under a webapp directory that FileDocument.isThumbnail accepts, then either
 * logs each path or deletes it. main sets up console logging when none is configured, checks the
 * two arguments and the directory, and passes the delete flag to cleanThumbnail, which gathers the
 * matches with IOUtil.deepListFiles before acting on them.
 */
package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.jcms.FileDocument;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public class ThumbnailCleaner {

  public static final String         REVISION = "$Revision: 75708 $";

  private static final Logger        logger   = Logger.getLogger(ThumbnailCleaner.class);

  public static void main(String[] args) throws Exception {
    
    // Console logging at INFO is set up only when the logger has no appender, so an existing log4j
    // setup is kept.
    if (!Util.hasAppenderDefined(logger)) {
      Logger.getRootLogger().getLoggerRepository().setThreshold(Level.INFO);
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }
    
    if (args.length < 2) {
      logger.info("Usage: ThumbnailCleaner webappDir [list|delete]");
      return;
    }
    
    final File webappDir = new File(args[0]);
    if (!webappDir.exists()) {
      logger.error("webappDir not found: " + webappDir);
      return;
    }
    
    // Only the exact word "delete" deletes; "list" or any other value, including a typo, just
    // lists the thumbnails.
    final boolean delete = "delete".equals(args[1]);

    cleanThumbnail(webappDir, delete);
  }

  private static void cleanThumbnail(File webappDir, final boolean delete) throws Exception {

    logger.info("Start thumbnail cleaning...");
    
    List<File> thumbnailList = IOUtil.deepListFiles(webappDir, new FileFilter() {
      @Override
      public boolean accept(File file) {
        return FileDocument.isThumbnail(file);
      }
    }, false);
    
    logger.info(thumbnailList.size() + " thumbnails");

    for (File f : thumbnailList) {
      if (delete) {
        logger.info("delete thumbnail " + f);
        f.delete();
      } else {
        logger.info(f);
      }
    }

    // The logged count is the size of the matched list.
    if (delete) {
      logger.info(thumbnailList.size() + " thumbnails have been delete");
    }
  }

}
