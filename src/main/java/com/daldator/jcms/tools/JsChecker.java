/*
 * Scans a webapp's JavaScript files line by line for console.log/info/warn/error calls and
 * debugger statements, and offers the same scan for alert( calls, recording each hit as an error
 * in a CheckResult. checkAll lists the .js files, leaving out the ignored path patterns and
 * directory entries. It builds one CheckerContext from the webapp's properties and runs the
 * console and debugger checks on every listed file. Each check first asks that context whether its
 * ignore key applies to the file, then hands a Perl5 pattern compiled once in the static block to
 * checkPattern. checkPattern skips hits that sit inside a trailing comment, carry an authorize
 * comment, or match an allowed form.
 */
package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Class in charge of checking possible issues in JS files.
 * For the moment
 * <ul>
 *   <li>console.*() JS (console.log, console.warn, console.info, etc.)</li>
 *   <li>alert() usage</li>
 *   <li>debugger; usage</li>
 * </ul>
 * 
 * <pre>{@code
 * // To authorize some JS checker pattern match
 * alert("Hello"); // JsChecker.authorize("alert(...)")
 * }</pre>
 * 
 */
public class JsChecker extends AbstractChecker {
  public static final String REVISION = "$Revision: 134564 $";
  
  private static final Logger LOGGER = Logger.getLogger(JsChecker.class);
  
  // Case console matching
  private static final String CONSOLE_LOG_RE = "console\\s*\\.\\s*(log|info|warn|error)";
  /**
   * Matched against the whole line, so any line containing $.console. or jQuery.console. is exempt
   * from the console check, even if a plain console call shares that line.
   */
  private static final Pattern[] VALID_CONSOLE_PATTERNS = {
    // $.console usage
    Pattern.compile(".*\\$\\.console\\..*"),
    // jQuery.console usage
    Pattern.compile(".*jQuery\\.console\\..*"), };
  
  // Case alert matching
  private static final String ALERT_RE = "alert\\s*\\(";
  
  // Case debugger matching
  private static final String DEBUGGER_RE = "debugger";
  
  /**
   * Keys passed to CheckerContext.isIgnored; when a key applies to a file, the matching check
   * returns before reading any line of it.
   */
  public static final String IGNORE_CHECK_CONSOLE = "com.daldator.jcms.tools.JsChecker.checkConsole.ignored";
  public static final String IGNORE_CHECK_ALERT = "com.daldator.jcms.tools.JsChecker.checkAlert.ignored";
  public static final String IGNORE_CHECK_DEBUGGER = "com.daldator.jcms.tools.JsChecker.checkDebugger.ignored";
  public static final String IGNORE_CHECK_HREF = "com.daldator.jcms.tools.JsChecker.checkHrefAttribute.ignored";
  
  // Pattern compilation
  private static org.apache.oro.text.regex.Pattern consoleLogPattern, alertPattern, debuggerPattern;
  
  // Include and exclude patterns
  static final List<Pattern> IGNORED_FILE_PATTERNS;
  static final List<String> IGNORED_DIRECTORIES;
  static {
    //Pattern compilation
    try {
      // The three Perl5 patterns are built once here and shared by every call to checkPattern.
      Perl5Compiler compiler = new Perl5Compiler();
      consoleLogPattern = compiler.compile(CONSOLE_LOG_RE);
      alertPattern = compiler.compile(ALERT_RE);
      debuggerPattern = compiler.compile(DEBUGGER_RE);
      
    } catch (MalformedPatternException e) {
      // A malformed pattern is logged rather than rethrown, so class initialization still
      // completes.
      LOGGER.error("An exception occured while compiling sentence perl5 pattern", e);
    }
    
    IGNORED_FILE_PATTERNS = new ArrayList<>();
    IGNORED_DIRECTORIES = new ArrayList<>();
    // Matches paths beginning with debug/, batch/, lib/ or frontlib/, or having lib or frontlib as
    // any directory segment, e.g. plugins/Foo/lib/x.js or a/frontlib/y.js, but not a/mylib/z.js.
    IGNORED_FILE_PATTERNS.add(Pattern.compile("^((debug)|(batch)|((.*/)?(front)?lib))/.*"));
    // Excludes any path containing docs/javadoc/.
    IGNORED_FILE_PATTERNS.add(Pattern.compile("^.*/?docs/javadoc/.*"));
    
    // Handed to getFileList with the patterns above; some entries end in a slash and some do not.
    IGNORED_DIRECTORIES.add("docs/lib/");
    IGNORED_DIRECTORIES.add("flash/lib/");
    IGNORED_DIRECTORIES.add("js/calendar/");
    IGNORED_DIRECTORIES.add("js/lib/");
    IGNORED_DIRECTORIES.add("js/tiny_mce/");
    IGNORED_DIRECTORIES.add("js/validation/");
    IGNORED_DIRECTORIES.add("js/tests/");
    
    IGNORED_DIRECTORIES.add("js/daldator/core/components/handlebars");
    IGNORED_DIRECTORIES.add("plugins/IPhonePlugin/WebApp");
    IGNORED_DIRECTORIES.add("plugins/SocialBookmarkPlugin/js/masonry");
    IGNORED_DIRECTORIES.add("plugins/VirtualDesktopPlugin/js/masonry");
    IGNORED_DIRECTORIES.add("plugins/SmartPhonePlugin/js/");
    // Some entries name single files rather than directories.
    IGNORED_DIRECTORIES.add("plugins/WebChatPlugin/js/linkify/linkify.js");
    IGNORED_DIRECTORIES.add("plugins/HorizonPlugin/js/build/0.chunk.js");
    IGNORED_DIRECTORIES.add("plugins/HorizonPlugin/js/build/main.chunk.js");

    IGNORED_DIRECTORIES.add("WEB-INF/jcmswork/");
  }
  
  /**
   * Group 1 is greedy, so the split falls at the last //: for a(); // x // note, group 1 is
   * everything before the final // and group 2 is " note".
   */
  public static final String COMMENT_REGEX = "(.*)\\s*//(.*)";
  static final Pattern commentPattern = Pattern.compile(COMMENT_REGEX);
  
  /**
   * Installs a console appender at INFO only when the logger has no appender yet, then checks the
   * directory given as the single argument.
   */
  public static void main(String[] args) throws IOException {
    if (!Util.hasAppenderDefined(LOGGER)) {
      Logger.getRootLogger().getLoggerRepository().setThreshold(Level.INFO);
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }

    if (args.length < 1) {
      LOGGER.info("Usage: " + JsChecker.class.getSimpleName() + " webapp_dir");
      return;
    }

    File webappDir = new File(args[0]);
    if (!webappDir.exists()) {
      LOGGER.error("webappDir not found: " + webappDir);
      return;
    }

    CheckResult cr = checkAll(webappDir);
    cr.validate();
  }
  
  public static CheckResult checkAll(File webappDir) throws IOException {
    long startTM = System.currentTimeMillis();
    LOGGER.info("Starting checks for JS issues... (console.log, debugger, trailing comma, ...)");
    List<File> patternDirs = getFileList(webappDir, ".js", IGNORED_FILE_PATTERNS, IGNORED_DIRECTORIES);
    LOGGER.info(patternDirs.size() + " files to check, please wait...");
    
    CheckResult cr = new CheckResult();
    LangProperties webappLP = loadProperties(webappDir);
    CheckerContext cc = new CheckerContext(webappDir, webappLP, null);
    for (File file : patternDirs) {
      String relPath = IOUtil.getRelativePath(webappDir, file);
      LOGGER.info("check " + relPath);
     
      CheckedFile checkedFile = getCheckedFile(webappDir, file);
      // Only the console and debugger checks run here; checkAlert is not called from this loop.
      checkConsole(cr, checkedFile, cc);
      checkDebugger(cr, checkedFile, cc);
    }
    
    long checkTime = System.currentTimeMillis() - startTM;
    LOGGER.info(patternDirs.size() + " js files parsed in " + checkTime + " ms");
    
    return cr;
  }
  
  public static void checkConsole(CheckResult cr, CheckedFile checkedFile, CheckerContext cc) throws IOException {
    if (cc.isIgnored(IGNORE_CHECK_CONSOLE, checkedFile, null)) {
      return;
    }
    checkPattern("console.log", consoleLogPattern, VALID_CONSOLE_PATTERNS, cr, checkedFile);
  }
  
  public static void checkAlert(CheckResult cr, CheckedFile checkedFile, CheckerContext cc) throws IOException {
    if (cc.isIgnored(IGNORE_CHECK_ALERT, checkedFile, null)) {
      return;
    }
    checkPattern("alert(...)", alertPattern, null, cr, checkedFile);
  }
  
  public static void checkDebugger(CheckResult cr, CheckedFile checkedFile, CheckerContext cc) throws IOException {
    if (cc.isIgnored(IGNORE_CHECK_DEBUGGER, checkedFile, null)) {
      return;
    }
    checkPattern("debugger", debuggerPattern, null, cr, checkedFile);
  }
  
  
  public static void checkPattern(String patternToCheckName,
                                  org.apache.oro.text.regex.Pattern patternToCheck, 
                                  Pattern[] exceptionsPatterns,
                                  CheckResult cr,
                                  CheckedFile checkedFile) {
    
    // The tag repeats the display name, so the console check expects
    // JsChecker.authorize("console.log") even for a console.warn line, and the alert check expects
    // JsChecker.authorize("alert(...)").
    String authorizeTag = "JsChecker.authorize(\"" + patternToCheckName + "\")";


    // Line numbers start at 1 and advance once per line, whatever the number of hits on it.
    int lineno = 1;
    Perl5Matcher matcher = new Perl5Matcher();
    for (String line : checkedFile.getFileLinesList()) {
      PatternMatcherInput input = new PatternMatcherInput(line);
      // Each call resumes from where the last match ended in input, so a line with two hits is
      // examined and reported twice.
      while (matcher.contains(input, patternToCheck)) {

        // Only lines that contain // take part in the comment handling; other lines go straight to
        // the exception patterns.
        Matcher commentsMatcher = commentPattern.matcher(line);
        if (commentsMatcher.matches()) {
          
          String firstGroup = Util.getString(commentsMatcher.group(1), "");
          String secondGroup = Util.getString(commentsMatcher.group(2), "");
          // A hit is forgiven when the authorize tag appears after the last // on that line.
          if (secondGroup.contains(authorizeTag)){
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Skip " + patternToCheckName + " pattern as it was authorized through dedicated comment : " + line);
            }
            continue;
          }
          // A separate matcher is used so that matcher keeps the current hit, which getMatch reads
          // below, and input keeps its search position.
          Perl5Matcher perl5Matcher = new Perl5Matcher();
          // If the code before the last // has no hit, this hit lies in the comment: for x(); //
          // console.log(y), group 1 is "x(); " and the hit is skipped.
          if (!perl5Matcher.contains(firstGroup, patternToCheck)){
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Skip " + patternToCheckName + " pattern found in commented line: " + line);
            }
            continue;
          }
          
        }
        
        if (exceptionsPatterns != null) {
          boolean foundMatch = false;
          
          for (Pattern validPattern : exceptionsPatterns) {
            Matcher validMatcher = validPattern.matcher(line);
            // matches() requires the whole line to fit, which the leading and trailing .* in each
            // exception pattern allow.
            if (validMatcher.matches()) {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Skip valid " + patternToCheckName + " found: " + validMatcher.group());
              }
              foundMatch = true;
              break;
            }
          }
          if (foundMatch) {
            // Found a valid pattern in line, skipping
            continue;
          }
        }
        
        // The text of the current hit, e.g. "console .log" when whitespace separates the parts.
        String patternFound = matcher.getMatch().group(0);
        
        String errMsg = MessageFormat.format("[{0}] {1}:{2} : {3} found in: {4}", patternToCheckName, checkedFile.getRelativeFilePath(), lineno, patternFound, line);
        saveError(cr, errMsg, LOGGER);
      }
      lineno++;
    }
  }
  
}
