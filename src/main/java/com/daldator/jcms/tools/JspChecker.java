package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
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
 * Simple tools for detecting some JSP issues
 * <p>
 * Can be used in a main method:
 * 
 * <pre>
 * JspChecker.main(new String[] { &quot;webapp/directory&quot; });
 * // or
 * JspChecker.checkAll(&lt;webapp directory&gt;).validate();
 * </pre>
 * <p>
 * In some unit test
 * 
 * <pre>
 * if (!Util.hasAppenderDefined(logger)) {
 *     Logger.getRootLogger().getLoggerRepository().setThreshold(Level.INFO);
 *     BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
 * }
 * JspChecker.checkAll(base2).validate();
 * </pre>
 * 
 */
public class JspChecker extends AbstractChecker {

  public static final String REVISION = "$Revision: 122000 $";

  private static final Logger LOGGER = Logger.getLogger(JspChecker.class);

  private static final String ENCODE_HTML_ATTRIBUTE_RE = "(<\\w+\\s+.*title=[\"'].+[\"'])";
  private static final String ENCODE_HTML_ATTRIBUTE_VALID_RE = "title=[\"']\\s*<%=\\s*encodeForHTMLAttribute\\(";
  /**
   * This matches a daldator or jsp tag attribute whose quoted value holds a scriptlet containing the
   * same quote character, such as value="<%= f("a") %>".
   */
  private static final String QUOTE_IN_QUOTE_RE = "(<(daldator|jsp):.*=)((\"<%=[^%]*\"[^%]*%>\")|('<%=[^%]*'[^%]*%>'))";
  private static final String HTML_TAG_RE = "<\\w+[\\s>/]";
  /**
   * Only self-closing anchors whose first attribute is name are matched.
   */
  private static final String A_NAME_RE = "<a\\s+name=((\"[^\"]+\")|('[^']+'))\\s*/>";
  private static final String SYSTEM_OUT_RE = "System.out.println";
  private static final String GETPARAM_RE = "(getParameter|getParameterValues|getParameterMap)\\(";

  // Ignore Constants

  public static final String IGNORE_CHECK_I18N = "com.daldator.jcms.tools.JspChecker.checkI18N.ignored";

  // @formatter:off
  /**
   * 
   * All JSP foreach nested must have a 'counter' attribute
   * 
   *   <p>
   *   Each nested foreach must have its own counter
   *   
   *    <table>
   *    <tr><td><strong>Example</strong></td></tr>
   *    <tr><td>
   * <pre>    
   *   &lt;script type='text/template'   id='template' class='tmpl-pinned'&gt;
   *   &lt;daldator:foreach name='column' type='Folder' query='byInplaceId target'&gt;
   *   &lt;daldator:foreach name='columncontent' type='Folder' query='byInplaceId target' <strong>NOT OK : NO-COUNTER!</strong>&gt;
   *     &lt;div>&lt;daldator:buffer name='title'&gt;&lt;daldator:field name='title'/&gt;&lt;/daldator:buffer&gt;&lt;daldator:cont content='&lt;%= title %>'/&gt;&lt;/div&gt;
   *   &lt;/daldator:foreach&gt;
   *   &lt;/daldator:foreach&gt;
   *   &lt;/script&gt;
   * </pre>
   *   </td>
   *   </tr>   
   *   <tr><td><strong>OK</strong>
   * <pre>    
   *   &lt;script type='text/template'   id='template' class='tmpl-pinned'&gt;
   *   &lt;daldator:foreach name='column' type='Folder' query='byInplaceId target'&gt;
   *   &lt;daldator:foreach name='columncontent' type='Folder' query='byInplaceId target' <strong>counter='template'</strong>&gt;
   *     &lt;div>&lt;daldator:buffer name='title'&gt;&lt;daldator:field name='title'/&gt;&lt;/daldator:buffer&gt;&lt;daldator:cont content='&lt;%= title %>'/&gt;&lt;/div&gt;
   *   &lt;/daldator:foreach&gt;
   *   &lt;/daldator:foreach&gt;
   *   &lt;/script&gt;
   * </pre>
   *   </td>
   *   </tr>
   *    </table>   
   *   
   *
   */
  public static final String IGNORE_CHECK_NESTED_FOREACH = "com.daldator.jcms.tools.JspChecker.checkNestedForeach.ignored";

  /**
   * When generating an HTML attribute value with a variable, ensure you use ESAPI:
   * 
   * <pre>
   *   &lt;myElement title='Hello &lt;%= encodeForHTMLAttribute("something") %&gt;'&gt;
   * </pre>
   */
  public static final String IGNORE_ENCODE_HTML_ATTRIBUTES = "com.daldator.jcms.tools.JspChecker.checkEncodeForHTMLAttribute.ignored";
  
  /**
   * JSP Attributes must contains only one level of quote (' or ").
   * For including a quote inside a JSP attribute use a parameter.
   * 
   * <pre>
   *   &lt;myElement title='recherche:&lt;%= encodeForHTMLAttribute(query) %&gt;'&gt; // NOK
   * </pre>
   * 
   * Instead, use
   * 
   * <pre>
   *   &lt;jsp:setParam name=... value="&lt;%= encodeForHTMLAttribute(query) %>"&gt;
   *   &lt;myElement title='recherche:${ name }'&gt;   
   * </pre>
   *
   * Valid: <code><pre>&lt;a prop='&lt;%="babar"%>"' &amp;030;</pre></code>
   */
  public static final String IGNORE_CHECK_QUOTES = "com.daldator.jcms.tools.JspChecker.checkQuoteInQuote.ignored";

  /**
   * Using Legacy Anchor Link is not allowed
   * 
   * <pre>
   * Instead, use Semantic HTML5:
   * * &lt;a href='#Toto_Navigation' id='toto-navigation">
   * 
   *  *  instead of
   *  * &lt;a href='#Toto_Navigation'/&gt;
   * </pre>
   */
  public static final String IGNORE_CHECK_ANAME = "com.daldator.jcms.tools.JspChecker.checkAName.ignored";

  /**
   * SystemOut is not allowed
   * <p>
   * Exception: JSPF/JSP used for initialization.
   */
  public static final String IGNORE_CHECK_SYSOUT = "com.daldator.jcms.tools.JspChecker.checkSystemOut.ignored";

  /**
   * getParameter / getParameterValues is not allowed. Use CmsRequestWrapper instead.
   * 
   * <pre>   
   *    // On each occurrence add a comment containing
   *    JspChecker.VERIFIED_FOR_SECURITY
   *    Either using && ==> OK
   *      if (StringUtil.equals(request.getParameter("xxx"), "yyy")) && ESAPI.encoder().....) { // JspChecker.VERIFIED_FOR_SECURITY
   *        
   *   or using EsapiUtil ==> OK (if wanted)
   *      String value = EsapiUtil.getValueFromRequest(request, "getParameter('yyy')", value);
   *    
   * </pre>
   */
  public static final String IGNORE_CHECK_GETPARAMETER = "com.daldator.jcms.tools.JspChecker.checkGetParameter.ignored";

  /**
   * IMG tag must respect some HTML5 standards
   * 
   * <pre>
   *  * ALT property
   *  * invalid property
   * </pre>
   */
  public static final String IGNORE_CHECK_IMAGE = "com.daldator.jcms.tools.JspChecker.checkImage.ignored";

  /**
   * The daldator:modal property 'picture' must be an existing file or property
   * 
   * <pre>
   *  <daldator:modal .... picture="some.picture.jpg" ...
   * </pre>
   */
  public static final String IGNORE_CHECK_MODALPICTURE = "com.daldator.jcms.tools.JspChecker.checkModalPicture.ignored";

  /**
   * The daldator:icon src property must begin by icon:, sprite:, glyph: or be an expression,
   * otherwise it must be an existing file or property
   * 
   * <pre>
   *  <daldator:icon src="icon-folder.gif" ...
   *          v
   *          v
   *  <daldator:icon src="icon:folder" ...
   * </pre>
   */
  public static final String IGNORE_CHECK_ICONSRC = "com.daldator.jcms.tools.JspChecker.checkIconSrc.ignored";

  /**
   * The jsp:setProperty property value must be a String (not an EL)
   * 
   * <pre>
   * &lt;jsp:setProperty name='bean' property="<%= beanProperty %>" value='xxxxxx' />
   * </pre>
   */
  public static final String IGNORE_CHECK_JAVABEAN = "com.daldator.jcms.tools.JspChecker.checkJavaBean.ignored";

  /**
   * Check legacy includes: No includes of legacy doXxx.jsp files.
   * 
   * <pre>
   * <% include page="jcore/doDisplayHeader.jsp" %>
   * <% include page="jcore/doDisplayHeader.jsp" >
   * 
   * Instead use 
   * 
   * <% include page="jcore/doDisplayHeader.jspf" %>
   * <% include page="jcore/doDisplayHeader.jspf" >
   *  
   * </pre>
   */
  public static final String IGNORE_CHECK_LEGACYINCLUDES = "com.daldator.jcms.tools.JspChecker.checkLegacyIncludes.ignored";

  // -- Patterns

  private static org.apache.oro.text.regex.Pattern encodeForHTMLAttributePattern;
  static {
    // If compiling fails, the field stays null and only an error is logged, so class loading still
    // completes. The pattern blocks below follow the same rule.
    encodeForHTMLAttributePattern = null;
    try {
      Perl5Compiler compiler = new Perl5Compiler();
      encodeForHTMLAttributePattern = compiler.compile(ENCODE_HTML_ATTRIBUTE_RE);
    } catch (MalformedPatternException e) {
      LOGGER.error("An exception occured while compiling sentence perl5 pattern", e);
    }
  }

  private static org.apache.oro.text.regex.Pattern encodeForHTMLAttributePatternValid;
  static {
    encodeForHTMLAttributePatternValid = null;
    try {
      Perl5Compiler compiler = new Perl5Compiler();
      encodeForHTMLAttributePatternValid = compiler.compile(ENCODE_HTML_ATTRIBUTE_VALID_RE);
    } catch (MalformedPatternException e) {
      LOGGER.error("An exception occured while compiling sentence perl5 pattern", e);
    }
  }

  private static org.apache.oro.text.regex.Pattern quoteInQuotePattern;
  static {
    quoteInQuotePattern = null;
    try {
      Perl5Compiler compiler = new Perl5Compiler();
      quoteInQuotePattern = compiler.compile(QUOTE_IN_QUOTE_RE);
    } catch (MalformedPatternException e) {
      LOGGER.error("An exception occured while compiling sentence perl5 pattern", e);
    }
  }

  private static org.apache.oro.text.regex.Pattern htmlTagPattern;
  static {
    htmlTagPattern = null;
    try {
      Perl5Compiler compiler = new Perl5Compiler();
      htmlTagPattern = compiler.compile(HTML_TAG_RE);
    } catch (MalformedPatternException e) {
      LOGGER.error("An exception occured while compiling sentence perl5 pattern", e);
    }
  }

  private static org.apache.oro.text.regex.Pattern aNamePattern;
  static {
    aNamePattern = null;
    try {
      Perl5Compiler compiler = new Perl5Compiler();
      aNamePattern = compiler.compile(A_NAME_RE);
    } catch (MalformedPatternException e) {
      LOGGER.error("An exception occured while compiling sentence perl5 pattern", e);
    }
  }

  private static org.apache.oro.text.regex.Pattern systemOutPattern;
  static {
    systemOutPattern = null;
    try {
      Perl5Compiler compiler = new Perl5Compiler();
      systemOutPattern = compiler.compile(SYSTEM_OUT_RE);
    } catch (MalformedPatternException e) {
      LOGGER.error("An exception occured while compiling sentence perl5 pattern", e);
    }
  }

  private static org.apache.oro.text.regex.Pattern getParameterPattern;
  static {
    getParameterPattern = null;
    try {
      Perl5Compiler compiler = new Perl5Compiler();
      getParameterPattern = compiler.compile(GETPARAM_RE);
    } catch (MalformedPatternException e) {
      LOGGER.error("An exception occured while compiling sentence perl5 pattern", e);
    }
  }

  static final Pattern IGNORED_FILE_PATTERN = Pattern.compile("^(debug/|batch/).*");

  static final Set<String> SYSOUT_IGNORE_SET = Util.getHashSet("admin/stat/statMigrator.jsp",
                                                               "jcore/doEmptyFooter.jspf",
                                                               "jcore/portal/doInitPortal.jspf",
                                                               "WEB-INF/templates/Edit_Type_Handler.jsp",
                                                               "work/archiveRenderer.jsp",
                                                               "plugins/SyntaxHighlighterPlugin/jsp/howToWikiSyntaxHighlight.jsp");

  /** Marker a line must contain for its getParameter / getParameterValues calls to be accepted */
  public static final String VERIFIED_FOR_SECURITY = "JspChecker.VERIFIED_FOR_SECURITY";

  // -- IMG patterns
  private static Pattern imagePattern;
  private static Pattern imageAltPattern;
  private static Pattern imgInvalidAttributePattern;

  static final Set<String> IMAGE_IGNORED_DIRS_SET = Util.getHashSet("admin/", "work/");
  private static final String IMAGE_REGEXP = "(<[iI][mM][gG][  0-9a-zA-Z\\p{Punct}\\(\\)]+/>)";
  /**
   * alt= counts only when one of the listed space characters directly precedes it.
   */
  private static final String IMAGE_ALT_REGEXP = "[  ]alt=";
  private static final String INVALID_ATTRIBUTES_REGEXP = "[  ](align|border|hspace|vspace)=";
  static {
    // If any expression is invalid, the fields after it stay null and only an error is logged, so
    // class initialization does not fail.
    try {
      imagePattern = Pattern.compile(IMAGE_REGEXP);
      imageAltPattern = Pattern.compile(IMAGE_ALT_REGEXP);
      imgInvalidAttributePattern = Pattern.compile(INVALID_ATTRIBUTES_REGEXP);
    } catch (PatternSyntaxException pse) {
      LOGGER.error("A PatternSyntaxException occured while compiling sentence perl5 pattern", pse);
    } catch (IllegalArgumentException iae) {
      LOGGER.error("An IllegalArgumentException occured while compiling sentence perl5 pattern", iae);
    }
  }

  // I18n patterns
  private final static String GLP_REGEXP = "glp\\(\"([^\"]*?)\"\\)";
  private static Pattern glpPattern = Pattern.compile(GLP_REGEXP);

  private final static String MODAL_PICTURE_REGEXP = "<daldator:modal.*picture=['\"]([^'\"]*)['\"].*>";
  private static Pattern modalPicturePattern = Pattern.compile(MODAL_PICTURE_REGEXP);

  private final static String ICON_TAG_REGEXP = "<daldator:icon.*src=['\"]([^'\"]*)['\"].*/>";
  private static Pattern iconSrcPattern = Pattern.compile(ICON_TAG_REGEXP);

  private final static String BEAN_SETPROPERTY_REGEXP = "<jsp:setProperty.*(property=['\"](<%=[^%>]*%>)['\"])";
  private static Pattern beanSetPropertyPattern = Pattern.compile(BEAN_SETPROPERTY_REGEXP);

  private final static String LEGACY_INCLUDES_REGEXP = "[\"']"
                                                       + "/?"
                                                       + "(admin/doAdminFooter\\.jsp|admin/doAdminHeader\\.jsp|jcore/doDisplayHeader\\.jsp|jcore/doEmptyFooter\\.jsp|jcore/doEmptyHeader\\.jsp|jcore/doFooter\\.jsp|jcore/doHeader\\.jsp|jcore/doInitPage\\.jsp|jcore/doMessageBox\\.jsp|jcore/portal/doIncludePortletTemplate\\.jsp|jcore/portal/doPortletParams\\.jsp|types/AbstractCollection/doIncludePortletCollection\\.jsp|types/AbstractPortletSkinable/doActions\\.jsp|types/AbstractPortletSkinable/doSkinTitle\\.jsp|types/PortletQueryForeach/doForeachFooter\\.jsp|types/PortletQueryForeach/doForeachHeader\\.jsp|types/PortletQueryForeach/doPager\\.jsp|types/PortletQueryForeach/doQuery\\.jsp|types/PortletQueryForeach/doSort\\.jsp|types/PortletSearch/doHiddenParams\\.jsp|types/PortletSearch/doQueryHandler\\.jsp|work/doEditPubFooter\\.jsp|work/doEditPubHeader\\.jsp|work/doInsertLinkParams\\.jsp|work/doInsertLinkPopup\\.jsp)"
                                                       + "[\"']";
  private static Pattern legacyIncludesPattern = Pattern.compile(LEGACY_INCLUDES_REGEXP);

  /**
   * Main entry point
   * 
   * @param args cmdline args
   * @throws IOException in case of IO errors
   */
  public static void main(String[] args) throws IOException {
    // Console logging is set up only when no appender exists, so a configuration set up by the
    // caller is kept.
    if (!Util.hasAppenderDefined(LOGGER)) {
      Logger.getRootLogger().getLoggerRepository().setThreshold(Level.INFO);
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }
    // A missing argument or directory only logs and returns. No exception is thrown and no exit
    // status is set.
    if (args.length < 1) {
      LOGGER.info("Usage: JspChecker webappDir");
      return;
    }
    File base = new File(args[0]);
    if (!base.exists()) {
      LOGGER.error("webappDir not found: " + base);
      return;
    }

    checkAll(base).validate();

  }

  /**
   * Check all jsp issues
   * 
   * @param webappDir webapp directory
   * @return {@link CheckResult}
   */
  @SuppressWarnings("unchecked")
  public static CheckResult checkAll(File webappDir) throws IOException {
    long view = System.currentTimeMillis();

    LOGGER.info("Starting checks for JSP issues... (nested foreach, quotes in quote, <a> name, System.out, getParameter, <img HTML 5 conformance)");

    // The language properties serve checkI18N. The plain properties serve the picture and icon
    // lookups.
    LangProperties langProperties = loadLanguageProperties(webappDir);
    LangProperties properties = loadProperties(webappDir);
    final List<File> fileList = IOUtil.deepListFiles(webappDir, new SuffixFileFilter(new String[] { ".jsp", ".jspf" }), false);
    LOGGER.info(fileList.size() + " files to check, please wait...");

    CheckResult result = new CheckResult();
    CheckerContext context = new CheckerContext(webappDir, properties, langProperties);

    for (File file : fileList) {

      String relativeFilePath = IOUtil.getRelativePath(webappDir, file);
      LOGGER.info("check " + relativeFilePath);

      // Files under debug/ or batch/ skip every check. matches() covers the whole relative path,
      // so the prefix must come first. The "check" log line above is still written for them.
      if (IGNORED_FILE_PATTERN.matcher(relativeFilePath).matches()) {
        continue;
      }

      // The lines are split from this same decoded string, so the line list and the content always
      // agree. The md5 is computed from this content as well.
      String fileContent = FileUtils.readFileToString(file, "UTF-8");
      // readLines returns a raw list, and the cast below is why the method suppresses unchecked
      // warnings.
      Object lines = IOUtils.readLines(IOUtils.toInputStream(fileContent, "UTF-8"), "UTF-8");
      final String md5 = Util.md5Base64(fileContent);

      // Each check only reads the checked file and the context and adds to result. No check
      // depends on another's output, so the order only changes the order of messages.
      CheckedFile checked = new CheckedFile(webappDir, file, fileContent, (List<String>) lines, md5);
      // @formatter:off
      checkNestedForeach(result, checked, context);
      checkQuoteInQuote(result, checked, context);
      checkAName(result, checked, context);
      checkSystemOut(result, checked, context);
      checkGetParameter(result, checked, context);
      checkImage(result, checked, context);
      checkI18N(result, checked, context);
      checkModalPicture(result, checked, context);
      checkIconSrc(result, checked, context);
      checkJavaBean(result, checked, context);
      checkLegacyIncludes(result, checked, context);
      // @formatter:on
    }

    long duration = System.currentTimeMillis() - view;

    LOGGER.info(fileList.size() + " jsp & jspf files parsed in " + duration + " ms");
    LOGGER.info(result.getErrorCount() + " issue(s) were found");
    return result;
  }

  /**
   * Check daldator:foreach nested without counter
   * 
   * @param result the {@link AbstractChecker.CheckResult}
   * @param file the {@link AbstractChecker.CheckedFile}
   * @param checkerContext {@link AbstractChecker.CheckerContext}
   */
  public static void checkNestedForeach(CheckResult result, CheckedFile file, CheckerContext checkerContext) {

    if (checkerContext.isIgnored(IGNORE_CHECK_NESTED_FOREACH, file, null)) {
      return;
    }

    // i is a zero-based index into the lines, and messages print i + 1 as the line number. The
    // same holds in the other line-based checks.
    int i = 0;
    int level = 0;
    Pattern paEndForeach = Pattern.compile(".*</daldator:foreach>.*");
    Pattern paForeach = Pattern.compile(".*<daldator:foreach.*");
    Pattern paCounter = Pattern.compile(".*counter=.*");

    for (String line : file.getFileLinesList()) {
      // At most one close and one open are counted per line, and the close is applied first. At
      // level 1, a line holding "</daldator:foreach><daldator:foreach ...>" goes 1 → 0 → 1 and is not
      // reported.
      if (paEndForeach.matcher(line).matches()) {
        level--;
      }

      // Only an opening tag that leaves the depth above 1 is reported, so the outermost foreach
      // never needs a counter. The counter attribute must sit on the same line as its tag.
      if (paForeach.matcher(line).matches()) {
        level++;

        // No counter found && more than one foreach
        if (level > 1) {
          if (!paCounter.matcher(line).matches()) {
            String message = MessageFormat.format("[NestedForeach] {0}:{1} : {2}",
                file.getRelativeFilePath(),
                i + 1,
                line);

            saveError(result, message, LOGGER);
          }

        }
      }

      i++;
    }

  }

  /**
   * Check quotes nested inside quoted JSP tag attributes
   * 
   * @param result the {@link AbstractChecker.CheckResult}
   * @param file the {@link AbstractChecker.CheckedFile}
   * @param checkerContext {@link AbstractChecker.CheckerContext}
   */
  public static void checkQuoteInQuote(CheckResult result, CheckedFile file, CheckerContext checkerContext) {
    if (checkerContext.isIgnored(IGNORE_CHECK_QUOTES, file, null)) {
      return;
    }

    int i = 0;
    Perl5Matcher matcher = new Perl5Matcher();

    for (String line : file.getFileLinesList()) {
      PatternMatcherInput input = new PatternMatcherInput(line);
      // Reusing this matcher for the re-check below does not disturb the scan, because the scan
      // position is kept in input and not in the matcher. Each contains call on input moves it
      // past the last match.
      while (matcher.contains(input, quoteInQuotePattern)) {
        String match = matcher.getMatch().group(0);
        // The greedy ".*=" can run from a daldator or jsp tag across later plain HTML on the same
        // line. Cutting at the first plain HTML tag and matching again means a quote is reported
        // only when it still belongs to the JSP tag.
        match = cleanDaldatorTag(match);
        if (matcher.contains(new PatternMatcherInput(match), quoteInQuotePattern)) {

          String message = MessageFormat.format("[QuoteInQuote] {0}:{1} : {2}",
              file.getRelativeFilePath(),
              i + 1,
              match);
          saveError(result, message, LOGGER);

        }
      }
      i++;
    }
  }

  private static String cleanDaldatorTag(String tag) {
    if (tag.substring(1).matches("<daldator:")) {
      return tag;
    }
    Perl5Matcher htmlTagMatcher = new Perl5Matcher();
    PatternMatcherInput htmlTagInput = new PatternMatcherInput(tag);
    // "<daldator:" and "<jsp:" never match here, since a colon follows the tag name. The leading tag
    // is kept, and the cut falls on the first later tag such as "<div " or "<br/".
    if (htmlTagMatcher.contains(htmlTagInput, htmlTagPattern)) {
      int startOffset = htmlTagMatcher.getMatch().beginOffset(0);
      if (startOffset < 0) {
        return tag;
      }
      return tag.substring(0, startOffset);
    }
    return tag;
  }

  /**
   * Check that HTML title attributes are encoded with encodeForHTMLAttribute
   */
  public static void checkEncodeForHTMLAttribute(CheckResult result, CheckedFile file, CheckerContext checkerContext) {
    if (checkerContext.isIgnored(IGNORE_ENCODE_HTML_ATTRIBUTES, file, null)) {
      return;
    }

    int i = 0;
    Perl5Matcher matcher = new Perl5Matcher();

    for (String line : file.getFileLinesList()) {
      PatternMatcherInput input = new PatternMatcherInput(line);
      // The pattern is greedy. A match runs from the first tag on the line to the last quote after
      // title=, so a line usually yields one match.
      while (matcher.contains(input, encodeForHTMLAttributePattern)) {
        String match = matcher.getMatch().group(0);
        // continue cannot loop forever here, because input has already moved past this match.
        if (match.contains("<daldator:")) {
          // Daldator tags are not checked
          continue;
        }
        Perl5Matcher matcher2 = new Perl5Matcher();
        // A value is accepted only when title= is followed, after optional spaces, directly by
        // "<%= encodeForHTMLAttribute(". Any text before the scriptlet inside the value is
        // reported.
        if (!matcher2.contains(match, encodeForHTMLAttributePatternValid)) {
          String message = MessageFormat.format("[encodeHTMLAttr] {0}:{1} : {2}",
              file.getRelativeFilePath(),
              i + 1,
              match);
          saveError(result, message, LOGGER);
        }
      }
      i++;
    }
  }

  /**
   * Check {@code <a name= /> }
   */
  public static void checkAName(CheckResult result, CheckedFile file, CheckerContext checkerContext) {
    if (checkerContext.isIgnored(IGNORE_CHECK_ANAME, file, null)) {
      return;
    }
    int i = 0;
    Perl5Matcher matcher = new Perl5Matcher();

    for (String line : file.getFileLinesList()) {
      PatternMatcherInput input = new PatternMatcherInput(line);
      while (matcher.contains(input, aNamePattern)) {
        String match = matcher.getMatch().group(0);
        String message = MessageFormat.format("[AName] {0}:{1} : {2}",
            file.getRelativeFilePath(),
            i + 1,
            match);
        saveError(result, message, LOGGER);
      }
      i++;
    }
  }

  /**
   * Check SystemOut
   */
  public static void checkSystemOut(CheckResult result, CheckedFile file, CheckerContext checkerContext) {

    if (checkerContext.isIgnored(IGNORE_CHECK_SYSOUT, file, SYSOUT_IGNORE_SET)) {
      return;
    }

    int i = 0;
    Perl5Matcher matcher = new Perl5Matcher();
    for (String line : file.getFileLinesList()) {
      PatternMatcherInput input = new PatternMatcherInput(line);
      while (matcher.contains(input, systemOutPattern)) {
        final String match = matcher.getMatch().group(0);
        String message = MessageFormat.format("[SystemOut] {0}:{1} : {2}",
            file.getRelativeFilePath(),
            i + 1,
            match);
        saveError(result, message, LOGGER);
      }
      i++;
    }
  }

  /**
   * Check getParameter / getParameterValues
   * <p>
   * Use CmsRequestWrapper.get().getParameter() instead If not possible...<br>
   * 
   * <pre>
   * On each occurrence add a comment containing
   *    JspChecker.VERIFIED_FOR_SECURITY
   *    Either using && ==>  if (StringUtil.equals(request.getParameter("xxx"), "yyy")) && ESAPI.encoder().....) { // JspChecker.VERIFIED_FOR_SECURITY 
   *   or using EsapiUtil ==>  String value = EsapiUtil.getValueFromRequest(request, "getParameter('yyy')", value);
   * </pre>
   */
  public static void checkGetParameter(CheckResult result, CheckedFile file, CheckerContext checkerContext) throws IOException {
    if (checkerContext.isIgnored(IGNORE_CHECK_GETPARAMETER, file, null)) {
      return;
    }

    int i = 0;

    Perl5Matcher matcher = new Perl5Matcher();
    for (String line : file.getFileLinesList()) {
      PatternMatcherInput input = new PatternMatcherInput(line);
      // The alternation backtracks, so for "getParameterValues(" the match is the full name with
      // its parenthesis, not "getParameter".
      while (matcher.contains(input, getParameterPattern)) {
        String match = matcher.getMatch().group(0);

        // The marker is searched for on the whole line. One marker accepts every call on that
        // line, and a call and its marker must share a line.
        if (!line.contains(VERIFIED_FOR_SECURITY)) {
          String message = MessageFormat.format("[GetParameter] {0}:{1} ''{2}'' has not been verified for security.",
              file.getRelativeFilePath(),
              i + 1,
              match);
          saveError(result, message, LOGGER);
        }
      }
      i++;
    }
  }

  /**
   * Check HTML5 image
   */
  public static void checkImage(CheckResult result, CheckedFile file, CheckerContext checkerContext) throws IOException {
    if (checkerContext.isIgnored(IGNORE_CHECK_IMAGE, file, IMAGE_IGNORED_DIRS_SET)) {
      return;
    }

    // The whole content is scanned rather than single lines. The character class has no line
    // breaks, so a tag must sit on one line and end with "/>"; "<img ...>" without the slash is
    // not checked. The class includes punctuation such as '>', so one match can cover several tags
    // on a line up to the last "/>". Alt and invalid attributes are then judged over all of them
    // together.
    Matcher matcher = imagePattern.matcher(file.getFileContent());
    int errors = 0;
    while (matcher.find()) {
      String tags = matcher.group();

      // Is alt defined ?
      boolean altIsDefined = imageAltPattern.matcher(tags).find();
      if (!altIsDefined) {
        saveError(result, "[Image > missing ALT] " + file.getRelativeFilePath() + " #" + errors + ": " + matcher.group(1), LOGGER);
        errors = errors + 1;
      }

      // Is contaminated by old image attribute (align, border, hspace, vspace)
      Matcher matcher2 = imgInvalidAttributePattern.matcher(tags);
      boolean attributeIsInvalid = matcher2.find();
      if (attributeIsInvalid) {
        errors = errors + 1;
        saveError(result, "[Image > invalid attribute: '" + matcher2.group(1) + "'] " + file.getRelativeFilePath() + " #" + errors + ": " + matcher.group(),
                  LOGGER);
      }

    }

  }

  /**
   * Check I18N missing en properties
   * 
   * {@link JspChecker#IGNORE_CHECK_I18N}
   */
  public static void checkI18N(CheckResult result, CheckedFile file, CheckerContext checkerContext) throws IOException {
    if (checkerContext.isIgnored(IGNORE_CHECK_I18N, file)) {
      return;
    }

    String fileContent = file.getFileContent();

    // Only literal keys in double quotes are seen. glp('x') and glp(someVar) are not matched.
    Matcher matcher = glpPattern.matcher(fileContent);
    int errors = 0;
    while (matcher.find()) {
      String match = matcher.group(1);

      // Is prop defined in en.jcmsprop ?
      if (!checkerContext.getLangProperties().containsKey("en." + match)) {
        errors = errors + 1;
        String message = MessageFormat.format("[I18N > missing en.prop property] {0} #{1}: {2}", file.getRelativeFilePath(), errors, match);
        saveError(result, message, LOGGER);
      }
    }
  }

  // ------------------------

  /** daldator:modal property 'picture' must be an existing file or property */
  public static void checkModalPicture(CheckResult result, CheckedFile file, CheckerContext checkerContext) throws IOException {
    if (checkerContext.isIgnored(IGNORE_CHECK_MODALPICTURE, file, null)) {
      return;
    }

    String fileContent = file.getFileContent();

    // The match stays on one line. The greedy ".*" before picture= takes the last picture
    // attribute on the line, and the trailing ".*>" allows at most one match per line.
    Matcher matcher = modalPicturePattern.matcher(fileContent);
    int errors = 0;
    while (matcher.find()) {
      String match = matcher.group(1);

      // Is prop defined
      if (!checkImageIcon(match, checkerContext.getWebappDir(), checkerContext.getProperties())) {
        errors = errors + 1;
        String message = MessageFormat.format("[IMG > Modal picture] {0} #{1}: \"{2}\" (no File, and no Property found)",
                                              file.getRelativeFilePath(),
                                              errors,
                                              match);
        saveError(result, message, LOGGER);
      }
    }
  }

  /** daldator:icon tag "src" attribute must be a known prefix, an existing file or a property */
  public static void checkIconSrc(CheckResult result, CheckedFile file, CheckerContext checkerContext) throws IOException {
    if (checkerContext.isIgnored(IGNORE_CHECK_ICONSRC, file, null)) {
      return;
    }

    String fileContent = file.getFileContent();

    // The same applies to icons: at most one match per line, taken from the last src= on it, and a
    // "/>" must follow later on that line.
    Matcher matcher = iconSrcPattern.matcher(fileContent);
    int errors = 0;
    while (matcher.find()) {
      String match = matcher.group(1);

      // Is a prop or a file
      if (!checkImageIcon(match, checkerContext.getWebappDir(), checkerContext.getProperties())) {
        errors = errors + 1;
        String message = MessageFormat.format("[daldator:icon > src] {0} #{1}: \"{2}\" (no File, and no Property found)",
                                              file.getRelativeFilePath(),
                                              errors,
                                              match);
        saveError(result, message, LOGGER);
      }
    }
  }

  /**
   * Check if String is a valid picture (a valid image or icon)
   * <ul>
   * <li>An icon:, sprite:, glyph: or expression value</li>
   * <li>A property key</li>
   * <li>A file (in web application directory)</li>
   * </ul>
   */
  private static boolean checkImageIcon(String s, File basedir, LangProperties props) {

    final boolean isIcon = s.startsWith("icon:");
    final boolean isSprite = s.startsWith("sprite:");
    final boolean isGlyph = s.startsWith("glyph:");
    final boolean isVariable = s.startsWith("<%=");

    // Prefixed values and scriptlet expressions cannot be resolved statically, so they are
    // accepted unchecked.
    if (isIcon || isSprite || isGlyph || isVariable) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Skip icon, sprite, glyph or variable picture check: \"" + s + "\"");
      }
      return true;
    }

    // Path ?
    if (new File(basedir, s).exists()) {
      return true;
    }

    // Prop ?
    if (props.containsKey("icon." + s)) {
      return true;
    }

    if (props.containsKey(s)) {
      return true;
    }

    return false;
  }

  /** check value of {@code jsp:setProperty <MyBean property=<("EL")> } */
  public static void checkJavaBean(CheckResult result, CheckedFile file, CheckerContext checkerContext) throws IOException {
    if (checkerContext.isIgnored(IGNORE_CHECK_JAVABEAN, file, null)) {
      return;
    }

    String fileContent = file.getFileContent();

    // Every match is an error. Group 2 is the "<%= ... %>" expression given as the property name,
    // which cannot contain '%' or '>'. Group 1 is the whole attribute, shown for context.
    Matcher matcher = beanSetPropertyPattern.matcher(fileContent);
    int errors = 0;
    while (matcher.find()) {
      String context = matcher.group(1);
      String match = matcher.group(2);

      errors = errors + 1;
      String message = MessageFormat.format("[jsp:useBean > jsp:setProperty] {0} #{1}: invalid property value ({2}): \"{3}\" must be a String, not an Expression Language",
                                            file.getRelativeFilePath(),
                                            errors,
                                            context,
                                            match);
      saveError(result, message, LOGGER);
    }
  }

  /** check Legacy JSP includes from {@code /jcore/doXxx.jsp} to {@code /jcore/doXxx.jspf} */
  private static void checkLegacyIncludes(CheckResult result, CheckedFile file, CheckerContext checkerContext) throws IOException {
    if (checkerContext.isIgnored(IGNORE_CHECK_LEGACYINCLUDES, file, null)) {
      return;
    }

    String fileContent = file.getFileContent();

    // Any quoted string naming one of the listed paths is reported, anywhere in the file and not
    // only in include directives. The closing quote must directly follow ".jsp", so
    // "/jcore/doHeader.jsp" is reported and "jcore/doHeader.jspf" is not. Group 1 excludes the
    // optional leading slash.
    Matcher matcher = legacyIncludesPattern.matcher(fileContent);
    int errors = 0;
    while (matcher.find()) {
      String include = matcher.group(1);

      errors = errors + 1;
      String message = MessageFormat.format("[legacy includes] {0} #{1}: invalid include of legacy JSP ({2}). Use JSPF counterpart.",
                                            file.getRelativeFilePath(),
                                            errors,
                                            include);
      saveError(result, message, LOGGER);
    }
  }

}
