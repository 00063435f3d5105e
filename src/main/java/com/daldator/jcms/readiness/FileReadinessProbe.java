package com.daldator.jcms.readiness;

import com.daldator.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.time.Instant;
import java.time.format.DateTimeFormatter;

import org.apache.commons.io.IOUtils;

/**
 * Manage the readiness and error probes (basically by providing a file).<br/>
 * 
 * <div class="strong">Example : </div> <code>
 * <ul>
 *  <li><strong>Readiness file does not exist ?</strong>
 *      <ul> 
 *         <li>Check the logs for ERROR or FATAL</li>  
 *         <li>Check the error file</li>
 *      </ul>
 *  </li>
 *  </code>
 * 
 * The two readiness and error files are by default in the application working directory.
 * <p>
 * The default readiness filename is <strong>/WEB-INF/jcmswork/jplatform.ready</strong>.
 * </p>
 * <p>
 * The default error filename is <strong>/WEB-INF/jcmswork/jplatform.error</strong>.
 * </p>
 * 
 * <div class="strong">Configuration: </div><code>
 * <ul>
 *  <li>To change the directory: <strong>jplatform.file-readiness.directory</strong></li>
 *  <li>To change the readiness filename: <strong>jplatform.file-readiness.readiness-filename</strong></li>
 *  <li>To change the error filename: <strong>jplatform.file-readiness.error-filename</strong></li>
 * </ul>
 * 
 */
public class FileReadinessProbe extends AbstractBasicReadinessProbe {

  /** The directory prop. */
  protected static final String READINESS_DIRECTORY_PROP = "jplatform.file-readiness.directory";

  /** The readiness filename prop. */
  protected static final String READINESS_FILENAME_PROP = "jplatform.file-readiness.readiness-filename";

  /** The error filename prop. */
  protected static final String ERROR_FILENAME_PROP = "jplatform.file-readiness.error-filename";

  /** The default readiness directory. */
  protected static final String DEFAULT_READINESS_DIRECTORY = "${webapp}/WEB-INF/jcmswork";

  /** The default readiness filename. */
  protected static final String DEFAULT_READINESS_FILENAME = "jplatform.ready";

  /** The default error filename. */
  protected static final String DEFAULT_ERROR_FILENAME = "jplatform.error";

  /** Always use UTC */
  private final DateTimeFormatter UTC_formatter = DateTimeFormatter.ISO_INSTANT;

  /**
   * A file that is already absent is fine; only a failed delete throws. The readiness file goes
   * first, so if its delete fails the error file is left in place.
   */
  @Override
  public void removeReadinessProbe() throws Exception {
    // Remove the readiness file
    File readinessFile = getReadinessFile();
    if (readinessFile != null && readinessFile.exists()) {
      if (!readinessFile.delete()) {
        throw new Exception(String.format("Cannot remove readiness file : '%s'.", readinessFile.getAbsolutePath()));
      }
    }

    // Remove the error file
    File errorFile = getErrorFile();
    if (errorFile != null && errorFile.exists()) {
      if (!errorFile.delete()) {
        throw new Exception(String.format("Cannot remove error file : '%s'.", errorFile.getAbsolutePath()));
      }
    }
  }

  @Override
  public void setReadinessProbe() throws Exception {
    File readinessFile = getReadinessFile();
    if (readinessFile != null) {
      // One line holding the current instant as an ISO-8601 timestamp, always in UTC because
      // ISO_INSTANT formats in UTC.
      String str = UTC_formatter.format(Instant.now()) + "\n";
      // FileWriter truncates an existing file, so each call replaces the previous timestamp; the
      // text uses the platform default charset.
      FileWriter writer = new FileWriter(readinessFile);
      try {
        IOUtils.write(str, writer);
      } finally {
        writer.close();
      }
    } else {
      throw new Exception("the readiness file cannot be computed");
    }
  }

  @Override
  public void setErrorProbe(String message) throws Exception {
    File errorFile = getErrorFile();

    if (errorFile != null) {
      // Two lines: the timestamp, then the message. A null message is written as the text "null".
      StringBuilder sb = new StringBuilder(UTC_formatter.format(Instant.now())) //
          .append("\n")//
          .append(message)//
          .append("\n");
      // The file is overwritten on every call, so only the latest error is kept.
      FileWriter writer = new FileWriter(errorFile);
      try {
        IOUtils.write(sb.toString(), writer);
      } finally {
        writer.close();
      }
    } else {
      throw new Exception("the error file cannot be computed");
    }
  }

  /**
   * 
   * @return the file used to log the readiness
   */
  private File getReadinessFile() {
    // getProperty falls back to the default on an empty value, so a blank setting still yields
    // jplatform.ready.
    String readinessFilename = ReadinessProbeManager.getProperty(READINESS_FILENAME_PROP, DEFAULT_READINESS_FILENAME);
    if (Util.isEmpty(readinessFilename)) {
      return null;
    }
    // When the directory resolves to null, File treats the name as relative to the process working
    // directory.
    return new File(getReadinessDirectory(), readinessFilename);
  }

  /**
   * @return the file used to log error
   */
  private File getErrorFile() {
    String errorFilename = ReadinessProbeManager.getProperty(ERROR_FILENAME_PROP, DEFAULT_ERROR_FILENAME);
    if (Util.isEmpty(errorFilename)) {
      return null;
    }
    return new File(getReadinessDirectory(), errorFilename);
  }

  /**
   * 
   * @return the directory used to store the logging files (readiness and error)
   */
  private File getReadinessDirectory() {
    String directory = ReadinessProbeManager.getProperty(READINESS_DIRECTORY_PROP, DEFAULT_READINESS_DIRECTORY);
    if (Util.isEmpty(directory)) {
      return null;
    }
    // setWebappPath must have run first. A null replacement makes String.replace throw
    // NullPointerException even when the placeholder is absent.
    directory = directory.replace("${webapp}", ReadinessProbeManager.getInstance().getWebappPath());
    return new File(directory);
  }

}
