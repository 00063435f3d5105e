/*
 * Appends one line to a log file, encoded as UTF-8, and creates the file if it is missing; a
 * failure to open the file is logged as a warning and never thrown to the caller.
 */
package com.daldator.jcms.mashup;

import com.daldator.io.IOUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class MashupUtil implements MashupConstants {
  public static final String    REVISION = "$Revision: 20745 $";

  private static final Logger logger = Logger.getLogger(MashupUtil.class);

  public static void appendLogEntry(String logFilePath, String entry) {
    PrintWriter writer = null;
    try {
      // The true flag opens the file in append mode, so earlier entries are kept.
      FileOutputStream stream = new FileOutputStream(logFilePath, true);
      writer = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));
      writer.println(entry);
    } catch (IOException e) {
      logger.warn("An exception occured while logging the last access in file " + logFilePath, e);
    } finally {
      // Closing the PrintWriter flushes the buffered line, because println alone does not flush
      // here.
      IOUtil.closeQuietly(writer);
    }
  }

}
