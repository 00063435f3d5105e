package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Scans the CSS and LESS files of a webapp for non-breaking space characters, reporting each
 * occurrence with its line.
 */
public class LessChecker extends AbstractChecker {

  /**
   * @jcmsRevision $Revision: 107554 $
   */
  public static final String REVISION = "$Revision: 107554 $";
  
  // ---------------------------------------------------------------------------
  // STATIC METHODS
  // ---------------------------------------------------------------------------
  private static final Logger LOGGER = Logger.getLogger(LessChecker.class);
  
  /** Ignore key for the non-breaking space check: {@value #IGNORE_CHECK_NON_BREAKING_SPACE} */
  public static final String IGNORE_CHECK_NON_BREAKING_SPACE = "com.daldator.jcms.tools.LessChecker.checkNonBreakingSpace";
  /**
   * A single U+00A0 character used as a Perl5 pattern.
   */
  private static final String NON_BREAKING_SPACE_RE = "\u00A0";
  private static Pattern nonBreakingSpacePattern = null;
  static {
    try {
      nonBreakingSpacePattern = new Perl5Compiler().compile(NON_BREAKING_SPACE_RE);
    } catch (MalformedPatternException e) {
      LOGGER.error("An exception occured while compiling sentence perl5 pattern", e);
    }
  }
  
  /**
   * Checks the CSS and LESS files of the given webapp directory.
   * @param args contains the webapp directory
   * @throws IOException
   */
  public static void main(String[] args) throws IOException {
    if (!Util.hasAppenderDefined(LOGGER)) {
      Logger.getRootLogger().getLoggerRepository().setThreshold(Level.INFO);
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }
    // Only the first argument is used.
    if (args.length < 1) {
      LOGGER.info("Usage: " + LessChecker.class.getSimpleName() + " webapp_dir");
      return;
    }
    File webappDir = new File(args[0]);
    if (!webappDir.exists()) {
      LOGGER.error("webappDir not found: " + webappDir);
      return;
    }
    CheckResult checkResult = checkAll(webappDir);
    checkResult.validate();
  }
  
  /**
   * Check if there is non breaking space in any CSS and LESS files. 
   * @param _webappDir the webapp directory
   * @return the result of the checks
   * @throws IOException
   */
  public static CheckResult checkAll(File _webappDir) throws IOException {
    long start = System.currentTimeMillis();
    LOGGER.info("Starting checks for CSS/LESS issues...");
    List<File> files = new ArrayList<File>();
    // CSS files are checked before LESS files.
    List<File> cssList = getFileList(_webappDir, ".css");
    List<File> lessList = getFileList(_webappDir, ".less");
    files.addAll(cssList);
    files.addAll(lessList);
    LOGGER.info(files.size() + " files to check, please wait...");
    CheckResult checkResult = new CheckResult();
    // No lang properties are needed for these checks
    CheckerContext cChecker = new CheckerContext(_webappDir, loadProperties(_webappDir), (LangProperties) null);

    for (File file : files) {
      String relativePath = IOUtil.getRelativePath(_webappDir, file);
      LOGGER.info("check " + relativePath);
      CheckedFile checkedFile = getCheckedFile(_webappDir, file);
      checkNonBreakingSpace(checkResult, checkedFile, cChecker);
    }
    long stop = System.currentTimeMillis();
    LOGGER.info(files.size() + " files parsed in " + (stop - start) + " ms");
    return checkResult;
  }
  
  /**
   * Check if the parsed css or less file contains non breaking space. See
   * {@value #NON_BREAKING_SPACE_RE}, see {@link #IGNORE_CHECK_NON_BREAKING_SPACE} for ignoring
   * it.
   * @param _checkResult the result receiving the errors
   * @param _xd the checked file
   * @param _cC the checker context
   * @throws IOException
   */
  public static void checkNonBreakingSpace(CheckResult _checkResult, CheckedFile _xd, CheckerContext _cC) throws IOException {
    // Files marked with the ignore key are skipped entirely.
    if (_cC.isIgnored(IGNORE_CHECK_NON_BREAKING_SPACE, _xd, null)) {
      return;
    } 
    checkPattern("non-breaking spaces (combination of 'ALT-GR + space' produces a non-breaking space on UNIX system)",
        nonBreakingSpacePattern, _checkResult, _xd);
  }
  
  /**
   * Line numbers are 1-based. Every match on a line is reported with the full line text.
   */
  public static void checkPattern(String _description, Pattern _pattern, CheckResult _checkResult, CheckedFile _xd) {
    int lineNum = 1;
    Perl5Matcher patternMatcher = new Perl5Matcher();
    for (String line : _xd.getFileLinesList()) {
      PatternMatcherInput pInput = new PatternMatcherInput(line);
      // Contains on a PatternMatcherInput resumes after the previous match. A line with two
      // non-breaking spaces yields two errors.
      while (patternMatcher.contains(pInput, _pattern)) {
        MatchResult result = patternMatcher.getMatch();
        String foundPattern = result.group(0);
        saveError(_checkResult, MessageFormat.format("[{0}] {1}:{2} : {3} found in: {4}", _description,  _xd.getRelativeFilePath(), lineNum, foundPattern, line), LOGGER);
      } // End while (found pattern in line)
      lineNum++;
    }// End for (lines in file)
    
  }
  
}
