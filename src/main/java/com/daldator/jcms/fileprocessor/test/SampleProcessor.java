package com.daldator.jcms.fileprocessor.test;

import com.daldator.jcms.fileprocessor.FileParser;
import com.daldator.jcms.fileprocessor.FileProcessor;
import com.daldator.jcms.fileprocessor.ProcessingException;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingType;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * Sample FileProcessor implementation for unit testing purpose. 
 * <p>
 * Triggers different behaviors depending on the name of the file that has to be processed. It both implements FileProcessor and FileParser.
 * <p>
 * For FileProcessor, only files with extension "processme" (optionally followed by digits) and "processandparseme" are handled.
 * It behaves then depending on the file base name (optionally followed by digits):
 * </p>
 * <ul>
 *  <li>'process': return true;
 *  <li>'ignore': return false;
 *  <li>'exception': throw a ProcessingException;
 *  <li>'exception-long': sleep a little more than two minutes before throwing a ProcessingException;
 *  <li>'globally-blacklist-exception': throw a ProcessingException requesting a global blacklist;
 *  <li>'partially-blacklist-exception': throw a ProcessingException requesting a partial blacklist for this component;
 *  <li>'unknown-exception': throw a RuntimeException;
 *  <li>'processsuccess-parseerror': return true if ProcessingType is PROCESSING and throw a ProcessingException if ProcessingType is PARSING;
 *  <li>'processerror-parsesuccess': throw a ProcessingException if ProcessingType is PROCESSING and return true if ProcessingType is PARSING;
 * </ul>
 * <p>
 * For FileParser, only files with extension "parseme" (optionally followed by digits) and "processandparseme" are handled,
 * and the extracted content is the file content. It behaves then depending on the file base name (optionally followed by digits):
 * </p>
 * <ul>
 *  <li>'process': return the file content;
 *  <li>'ignore': return null;
 *  <li>'exception': throw a ProcessingException;
 *  <li>'exception-long': sleep a little more than two minutes before throwing a ProcessingException;
 *  <li>'globally-blacklist-exception': throw a ProcessingException requesting a global blacklist;
 *  <li>'partially-blacklist-exception': throw a ProcessingException requesting a partial blacklist for this component;
 *  <li>'unknown-exception': throw a RuntimeException;
 *  <li>'processsuccess-parseerror': return the file content if ProcessingType is PROCESSING and throw a ProcessingException if ProcessingType is PARSING;
 *  <li>'processerror-parsesuccess': throw a ProcessingException if ProcessingType is PROCESSING and return the file content if ProcessingType is PARSING;
 * </ul>
 */
public class SampleProcessor implements FileProcessor, FileParser {

  private static final Logger logger = Logger.getLogger(SampleProcessor.class);
  
  // triggers different processor responses depending on the file name
  private static final String IGNORE = "ignore";
  private static final String PROCESS = "process";
  private static final String EXCEPTION = "exception";
  private static final String EXCEPTION_LONG = "exception-long";
  private static final String PARTIALLY_BLACKLIST = "partially-blacklist-exception";
  private static final String GLOBALLY_BLACKLIST = "globally-blacklist-exception";
  private static final String UNKNOWN_EXCEPTION = "unknown-exception";
  private static final String PROCESS_SUCCESS_PARSE_ERROR = "processsuccess-parseerror";
  private static final String PROCESS_ERROR_PARSE_SUCCESS = "processerror-parsesuccess";

  /**
   * The first argument is the string tested, not a pattern. It must equal the prefix, optionally
   * followed by digits 1 to 9 only, so a 0 in the suffix does not match. A null string never
   * matches.
   */
  private static boolean match(String regex, String patternPrefix) {
    // Full-string matching, so "exception-long" does not match the "exception" prefix and the
    // order of the checks below does not change the result.
    String patternStr = patternPrefix + "([1-9]*)?";
    return regex != null && regex.matches(patternStr);
  }
  
  /**
   * Returns true to process or parse, and false to ignore. It throws to simulate failures, chosen
   * from the base name.
   */
  private static boolean behave(File file, Map<String, Object> context, ProcessingType processingType) throws ProcessingException {
    
    // Compute name
    Repository currentRepo = (Repository) context.get("FileActionComponent.CURRENT_REPOSITORY");
    // The context must hold a Repository under this key, otherwise this line throws
    // NullPointerException.
    String filename = currentRepo.getFilenameRelativeToBaseDirectory(file);
    // Missing parts become "" so the matches below never see null.
    String basename = Util.getString(FilenameUtils.getBaseName(filename), "");
    String extension = Util.getString(FilenameUtils.getExtension(filename), "");
    
    // Processing needs "processme" and parsing needs "parseme", each optionally followed by digits
    // 1 to 9. "processandparseme" is accepted by both.
    if (!extension.matches((ProcessingType.PROCESSING == processingType ? "processme" : "parseme") + "([1-9]*)?") && !"processandparseme".equals(extension)) {
      return false;
    }

    // Ignore the file
    if (match(basename, IGNORE)) {
      return false;
    }
    
    // Successfully process the file
    if (match(basename, PROCESS)) {
      return true;
    }
    
    // Throw an exception
    if (match(basename, EXCEPTION)) {
      throw new ProcessingException("Something quite bad occured, but it should be recovered next time");
    }
    
    // Throw an exception after a long processing
    if (match(basename, EXCEPTION_LONG)) {
      try {
        // Sleeps 121 seconds, a little over two minutes. An interrupt restores the thread's
        // interrupt flag and the exception below is still thrown.
        Thread.sleep(121000L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      throw new ProcessingException(
          "I was very long to process and threw an exception in the end, i should be partially blacklisted");
    }
    
    // Throw an exception which blacklists this file
    if (match(basename, GLOBALLY_BLACKLIST)) {
      ProcessingException pe = new ProcessingException("Something bad occured which require Global blacklist!");
      // The global flag requests a blacklist of the file for every component.
      pe.setGlobalBlacklist(true);
      throw pe;
    }
    
    // Throw an exception which blacklists this file for this component
    if (match(basename, PARTIALLY_BLACKLIST)) {
      // Passing a component class requests a blacklist of this file only for that component.
      throw new ProcessingException("Something bad occured which require Partial blacklist!", SampleProcessor.class);
    }
    
    // Throw an unchecked exception
    if (match(basename, UNKNOWN_EXCEPTION)) {
      // An unchecked exception, to exercise handling of errors outside ProcessingException.
      throw new RuntimeException("Something evil occured that nobody had thought.");
    }
    
    // Different behaviour depending on ProcessingType
    if (match(basename, PROCESS_SUCCESS_PARSE_ERROR)) {
      // The outcome depends on the caller: extractText passes PARSING and process passes
      // PROCESSING.
      if (ProcessingType.PARSING == processingType) {
        throw new ProcessingException("Something quite bad occured, but it should be recovered next time");
      } else {
        return true;
      }
    }
    if (match(basename, PROCESS_ERROR_PARSE_SUCCESS)) {
      if (ProcessingType.PROCESSING == processingType) {
        throw new ProcessingException("Something quite bad occured, but it should be recovered next time");
      } else {
        return true;
      }
    }
    
    
    // Default behaviour is process the file
    return true;
  }

  /**
   * Constructor.
   */
  public SampleProcessor() {
    logger.info(getName() + " initialized");
  }

  @Override
  public String getName() {
    return "Sample Processor";
  }
  
  @Override
  public String getDescription() {
    return "Sample FileProcessor and FileParser which triggers all the possible cases from specific filenames.";
  }

  
  @Override
  public boolean process(File file, Map<String, Object> context) throws ProcessingException {
    logger.debug("[SampleProcessor] process " + file.getName());

    return behave(file, context, ProcessingType.PROCESSING);
  }
    
  @Override
  public String extractText(File file, Map<String, Object> context) throws ProcessingException {
    logger.debug("[SampleProcessor] extractText " + file.getName());
    
    if (behave(file, context, ProcessingType.PARSING)) {
      try {
        // The extracted text is the raw file content, decoded as UTF-8.
        return FileUtils.readFileToString(file, "UTF-8");
      } catch (IOException e) {
        // Read errors are reported against this class, the same form as the partial-blacklist
        // request above.
        throw new ProcessingException(e, this.getClass());
      }
    } else {
      // Ignored files yield null text rather than an empty string.
      return null;
    }
  }

  @Override
  public int getOrder() {
    return -42;
  }
  
  @Override
  public boolean isAvailable() {
    return true;
  }
}
