package com.daldator.jcms.wiki;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.DescriptiveURLs;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.mention.MentionManager;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.jcms.wysiwyg.WysiwygMediasRewriter;
import com.daldator.jcms.wysiwyg.WysiwygRenderer;
import com.daldator.jcms.wysiwyg.WysiwygRenderingHints;
import com.daldator.util.HtmlUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;

/**
 * This class provides a basic Wiki text rendering.
 */
public class WikiRenderer implements JcmsConstants {

  public static final String REVISION = "$Revision: 124679 $";

  public static final String LINK_TARGET_ATTRIBUTE = "wikirendererHints.link-target-attribute";

  private static final Logger logger = Logger.getLogger(WikiRenderer.class);

  // Regexp definitions

  // Email pattern with domain without extension
  private static final String EMAIL_PATTERN = "[-a-zA-Z0-9\\._]+@[-a-zA-Z0-9\\._]+";
  // URL without parentheses and last punctuation sign
  private static final String URL_PATTERN_NO_PARENTHESES = "https?://(?:[^\\\"\\s\\[\\]<]+)(?:[^\\\"\\s\\),;:\\.!\\[\\]<])";
  // URL with parentheses
  private static final String URL_PATTERN = "https?://(?:[^\\\"\\s\\[\\]<]+)(?:[^\\\"\\s,;:\\.!\\[\\]<])";
  
  // Initialise perl5 simple parser
  static org.apache.oro.text.perl.Perl5Util perl5Util = null;

  // Regexp compiler
  static Perl5Compiler regexpCompiler = new Perl5Compiler();

  // ProcessWikiList context definition object
  static final int UNORDERED_LIST = 0;
  static final int ORDERED_LIST = 1;
  static final int DEFINITION_LIST = 2;

  static final int IMG_ALT_MAX_LENGTH = 59;

  // Wiki verbatim parsing

  static String VERBATIM_MARKER = "@@@VERBATIM@@@";

  static Pattern wikiVerbatimPattern;
  static Pattern wikiVerbatimMarkerPattern;
  static Perl5Substitution wikiVerbatimSubst;
  // Wiki empty lines parsing

  static Pattern wikiNewlinePattern;
  static Perl5Substitution wikiNewlineSubst;

  // Wiki breaklines parsing
  static Pattern wikiBreaklinePattern;
  static Perl5Substitution wikiBreaklineSubst;

  // Bold: *.*
  static Pattern wikiBoldPattern;
  static Perl5Substitution wikiBoldSubst;
  // Bold Italic: __.__
  static Pattern wikiBoldItalicPattern;
  static Perl5Substitution wikiBoldItalicSubst;
  // Italic: _.+_
  static Pattern wikiItalicPattern;
  static Perl5Substitution wikiItalicSubst;
  // Fixed-Bold: ==.==
  static Pattern wikiBoldFixedPattern;
  static Perl5Substitution wikiBoldFixedSubst;
  // Fixed: =.+=
  static Pattern wikiFixedPattern;
  static Perl5Substitution wikiFixedSubst;
  // Separator parsing: '-----'
  static Pattern wikiSeparatorPattern;
  static Perl5Substitution wikiSeparatorSubst;
  // Header lvl 1 parsing: '---++'
  static Pattern wikiH1Pattern;
  static Perl5Substitution wikiH1Subst;
  // Header lvl 2 parsing: '---+++'
  static Pattern wikiH2Pattern;
  static Perl5Substitution wikiH2Subst;
  // Header lvl 3 parsing: '---++++'
  static Pattern wikiH3Pattern;
  static Perl5Substitution wikiH3Subst;

  // Wiki parsing of tag [quote][/quote] indicating a blockquote
  static Pattern wikiBLOCKQUOTEPattern;
  static Perl5Substitution wikiBLOCKQUOTESubst;

  // Wiki processing of tags [info][/info] indicating a message info
  static Pattern wikiINFOPattern;

  // Wiki processing of tags [disclaimer][/disclaimer] indicating a disclaimer
  static Pattern wikiDISCLAIMERpattern;

  // Wiki processing of tags [error][/error] indicating a message alert
  static Pattern wikiDANGERPattern;

  // Wiki processing of tags [*][/*] indicating a div
  static Pattern wikiDIVPattern;
  static Perl5Substitution wikiDIVSubst;

  // Wiki processing of tags [class][/class] indicating a div
  static Pattern wikiDIV2Pattern;
  static Perl5Substitution wikiDIV2Subst;

  // Wiki matching email pattern: id@domain.extension
  static Pattern wikiEmailPattern;
  static Perl5Substitution wikiEmailSubst;
  // WIKI matching URL: http?//...
  static Pattern wikiUrlPattern;

  static Pattern emailPattern;
  static Pattern urlPattern;

  // Wiki matching image pattern with size indication
  static Pattern wikiImgDimPattern;

  // Wiki matching image pattern
  static Pattern wikiImgPattern;

  // Wiki matching backslash pattern
  static Pattern wikiBackslashPattern;
  static Perl5Substitution wikiBackslashSubst;

  // Removing indentation cleaning
  static Pattern wikiCleanPattern1;
  static Perl5Substitution wikiCleanSubst1;
  static Pattern wikiCleanPattern2;
  static Perl5Substitution wikiCleanSubst2;


  // - X*:text indented X spaces bullet-list: means an HTML <li>text</li>
  // - X#:text indented X spaces ordered-list: means an HTML <li>text</li>
  // - X[word]: text indented X spaces definition-like: means an HTML <dt>word</dt><dd></dd>
  static Pattern wikiListPattern;

  // Mention pattern
  static Pattern wikiMentionPattern;

  // Wiki Link Pattern
  static Pattern wikiLinkPattern;

  // Wiki processing of shortcode [@shortcode params ]label[@]
  static Pattern wikiIncludePattern;

  // Wiki processing of shortcode parameter
  static Pattern wikiIncludeParamPattern;

  // Wiki processing of media
  static Pattern wikiMediaPattern;
  static Pattern wikiAttributePattern;

  // Wiki processing of table
  static Pattern wikiTablePattern;

  static {
    try {
      // Contiguous space pattern
      wikiNewlinePattern = regexpCompiler.compile("^\\s*$");
      wikiNewlineSubst = new Perl5Substitution("\n</p>\n<p>\n");

      // Breaklines pattern
      wikiBreaklinePattern = regexpCompiler.compile("#\\s*$");
      wikiBreaklineSubst = new Perl5Substitution("<br />\n");

      // Bold *
      wikiBoldPattern = regexpCompiler.compile("(^|[\\s\\.,>\\(\\]])\\*((?:[^\\s\\*=_\\]\\[]{1,2})|" +
      // Enable link in internalBoldizeString
          "(?:[^\\s\\*=_](?:(?!\\[\\[)(?!\\]\\]).)*?[^\\s\\*=_])|" + "(?:[^\\s\\*=_](?:(?:\\[\\[(?:[^\\]]+)\\](?:\\[(?:[^\\]]*)\\])?\\])?[^\\]\\[\\n])*?[^\\s\\*=_])|"
          + "(?:(?:\\[\\[(?:[^\\]]+)\\](?:\\[(?:[^\\]]*)\\])?\\]))" + ")\\*($|[\\s\\.,:;<\\)\\[#])");
      wikiBoldSubst = new Perl5Substitution("$1<strong>$2</strong>$3");

      // Bold Italic __
      wikiBoldItalicPattern = regexpCompiler.compile("(^|[\\s\\.,>\\(\\]])__((?:[^\\s\\*=_\\]\\[]{1,2})|" +
      // Enable link in internalBoldizeString
          "(?:[^\\s\\*=_](?:(?!\\[\\[)(?!\\]\\]).)*?[^\\s\\*=_])|" + "(?:[^\\s\\*=_](?:(?:\\[\\[(?:[^\\]]+)\\](?:\\[(?:[^\\]]*)\\])?\\])?[^\\]\\[\\n])*?[^\\s\\*=_])|"
          + "(?:(?:\\[\\[(?:[^\\]]+)\\](?:\\[(?:[^\\]]*)\\])?\\]))" + ")__($|[\\s\\.,:;<\\)\\[#])");
      wikiBoldItalicSubst = new Perl5Substitution("$1<strong><em>$2</em></strong>$3");

      // Italic _ [to avoid conflict with link]
      wikiItalicPattern = regexpCompiler.compile("(^|[\\s\\.,>\\(\\]])_((?:[^\\s\\*=_\\]\\[]{1,2})|" +
      // Enable link in internalBoldizeString
          "(?:[^\\s\\*=_](?:(?!\\[\\[)(?!\\]\\]).)*?[^\\s\\*=_])|" + "(?:[^\\s\\*=_](?:(?:\\[\\[(?:[^\\]]+)\\](?:\\[(?:[^\\]]*)\\])?\\])?[^\\]\\[\\n])*?[^\\s\\*=_])|"
          + "(?:(?:\\[\\[(?:[^\\]]+)\\](?:\\[(?:[^\\]]*)\\])?\\]))" + ")_($|[\\s\\.,:;<\\)\\[#])");
      wikiItalicSubst = new Perl5Substitution("$1<em>$2</em>$3");

      // Fixed Bold ==
      wikiBoldFixedPattern = regexpCompiler.compile("(^|[\\s\\.,>\\(\\]])==((?:[^\\s\\*=_\\]\\[]{1,2})|" + "(?:[^\\s\\*=_](?:(?!\\[\\[)(?!\\]\\]).)*?[^\\s\\*=_])|"
          + "(?:[^\\s\\*=_](?:(?:\\[\\[(?:[^\\]]+)\\](?:\\[(?:[^\\]]*)\\])?\\])?[^\\]\\[\\n])*?[^\\s\\*=_])|" + "(?:(?:\\[\\[(?:[^\\]]+)\\](?:\\[(?:[^\\]]*)\\])?\\]))" + ")==($|[\\s\\.,:;<\\)\\[#])");
      wikiBoldFixedSubst = new Perl5Substitution("$1<code><strong>$2</strong></code>$3");

      // Fixed =
      wikiFixedPattern = regexpCompiler.compile("(^|[\\s\\.,>\\(\\]])=((?:[^\\s\\*=_\\]\\[]{1,2})|" + "(?:[^\\s\\*=_](?:(?!\\[\\[)(?!\\]\\]).)*?[^\\s\\*=_])|"
          + "(?:[^\\s\\*=_](?:(?:\\[\\[(?:[^\\]]+)\\](?:\\[(?:[^\\]]*)\\])?\\])?[^\\]\\[\\n])*?[^\\s\\*=_])|" + "(?:(?:\\[\\[(?:[^\\]]+)\\](?:\\[(?:[^\\]]*)\\])?\\]))" + ")=($|[\\s\\.,:;<\\)\\[#])");
      wikiFixedSubst = new Perl5Substitution("$1<code>$2</code>$3");

      // Separator parsing
      wikiSeparatorPattern = regexpCompiler.compile("^---[-\\s]*$");
      wikiSeparatorSubst = new Perl5Substitution("</p>\n<hr/>\n<p>");

      // Header lvl 1 parsing
      wikiH1Pattern = regexpCompiler.compile("^---+\\+\\+\\s+(.*)\\s*$");
      wikiH1Subst = new Perl5Substitution("</p>\n<h1 class='wiki-section'>$1</h1>\n<p>");

      // Header lvl 2 parsing
      wikiH2Pattern = regexpCompiler.compile("^---+\\+\\+\\+\\s+(.*)\\s*$");
      wikiH2Subst = new Perl5Substitution("</p>\n<h2 class='wiki-section'>$1</h2>\n<p>");

      // Header lvl 3 parsing
      wikiH3Pattern = regexpCompiler.compile("^---+\\+\\+\\+\\+\\s+(.*)\\s*$");
      wikiH3Subst = new Perl5Substitution("</p>\n<h3 class='wiki-section'>$1</h3>\n<p>");

      // Wiki verbatim parsing
      wikiVerbatimPattern = regexpCompiler.compile("\\[verbatim]" + "(.*?)" + "\\[/verbatim]", 48);
      wikiVerbatimSubst = new Perl5Substitution(VERBATIM_MARKER);

      // Wiki internal marker parsing
      // For a HTML reason, block elements can't be inside a <p>...</p> if there is only one of them within the <p> tags.
      wikiVerbatimMarkerPattern = regexpCompiler.compile("(<p>\\s+)?" + VERBATIM_MARKER + "(\\s+</p>)?", 16);

      // Wiki processing of BLOCKQUOTE
      wikiBLOCKQUOTEPattern = regexpCompiler.compile("\\[quote]" + "(.*?)" + "\\[/quote]", 48);
      wikiBLOCKQUOTESubst = new Perl5Substitution("</p>\n<blockquote><p>$1</p></blockquote>\n<p>");

      // Wiki processing of ERROR message
      wikiDANGERPattern = regexpCompiler.compile("\\[error]" + "(.*?)" + "\\[/error]", 48);

      // Wiki processing of DISCLAIMER message
      wikiDISCLAIMERpattern = regexpCompiler.compile("\\[disclaimer]" + "(.*?)" + "\\[/disclaimer]", 48);

      // Wiki processing of INFO message
      wikiINFOPattern = regexpCompiler.compile("\\[info]" + "(.*?)" + "\\[/info]", 48);

      // Wiki processing of div
      wikiDIVPattern = regexpCompiler.compile("\\[([a-zA-Z]+)\\]" + "(.*?)" + "\\[/\\1\\]", 48);
      wikiDIVSubst = new Perl5Substitution("</p>\n<img src='s.gif' class='$1 wiki-component'/><div class='$1'><p>$2</p></div>\n<p>");
      
      // Wiki processing of div
      wikiDIV2Pattern = regexpCompiler.compile("\\[([-\\w ]+)\\]" + "(.*?)" + "\\[/\\1\\]", 48);
      wikiDIV2Subst = new Perl5Substitution("</p>\n<div class='$1'><p>$2</p></div>\n<p>");

      // Wiki processing of img [dimension/size]
      wikiImgDimPattern = regexpCompiler.compile("\\[\\[(\\S+\\.(gif|jpg|jpeg|png))\\]\\[(\\d*)\\s*x\\s*(\\d*)\\]\\]");

      // Image pattern
      wikiImgPattern = regexpCompiler.compile("([^\\s\\[\\]]+\\.(gif|jpg|jpeg|png))([\\s\\[\\]]+|$)");

      // Search for mailto: through email address
      wikiEmailPattern = regexpCompiler.compile("(^|\\s|\"|'|<)(" + EMAIL_PATTERN + ")");
      wikiEmailSubst = new Perl5Substitution("$1<a href=\"mailto:$2\">$2</a>");

      // http:// and https:// pattern
      wikiUrlPattern = regexpCompiler.compile("(^|[^'[\"])(" + URL_PATTERN_NO_PARENTHESES + ")");

      emailPattern = regexpCompiler.compile(EMAIL_PATTERN);
      urlPattern = regexpCompiler.compile(URL_PATTERN);

      // Line continuation: a backslash at the end of a line joins it to the next one with a space
      wikiBackslashPattern = regexpCompiler.compile("\\s*\\\\\\s*[\\n\\r]+");
      wikiBackslashSubst = new Perl5Substitution(" ");

      // <p></p>
      wikiCleanPattern1 = regexpCompiler.compile("<p( class='first')?>\\s*</p>\\s*", 16);
      wikiCleanSubst1 = new Perl5Substitution("");

      // <p><p> -> <p>
      wikiCleanPattern2 = regexpCompiler.compile("(<p[^>]*>\\s*)+(<p[^>]*>)", 16);
      wikiCleanSubst2 = new Perl5Substitution("$2");

      // X*:text => indented X spaces bullet-list: means an HTML <li>text</li>
      // X#:text => indented X spaces bullet
      // X[\w]*: => indented X spaces definition-like: means an HTML <dt>word</dt><dd></dd>
      wikiListPattern = regexpCompiler.compile("^((   )+)(#|\\*|\\d+|(([^\\s:]+):)) (.+)\\s*$");

      // Mention pattern, read from the channel properties
      wikiMentionPattern = regexpCompiler.compile(Channel.getChannel().getProperty("mention.regexp.pattern"));

      // Wiki Link Pattern
      wikiLinkPattern = regexpCompiler.compile("\\[\\[([^\\[\\]]+)\\](?:\\[([^\\]]*)\\])?\\]");

      // Wiki processing ajax inclusion

      // [@shortcode param="" ]LABEL[@]
      wikiIncludePattern = regexpCompiler.compile("\\[@(\\w+)([^\\]]*)((\\]([^\\]]+)\\[@\\])|(\\/]))", 16);

      // param="val"
      wikiIncludeParamPattern = regexpCompiler.compile("(\\w+)=['\"]([^'\"]+)['\"]", 16);

      // Wiki processing of media [mediaType]
      wikiMediaPattern = regexpCompiler.compile("\\[(mp3|flv|media)[^\\]]+/?\\]", 16);
      // params of media
      wikiAttributePattern = regexpCompiler.compile("\\s+(width|height|path|showeq|image)=[\"']([^\"']+)[\"']", 16);

      // Wiki processing of table
      wikiTablePattern = regexpCompiler.compile("^\\s*([|§](.+)[|§])\\s*$");

      // Helper holding memory
      perl5Util = new Perl5Util();

    } catch (MalformedPatternException pe) {
      logger.warn("An exception occured while compiling wiki perl5 pattern", pe);
    }
  }

  // Pattern of links to publications found in URLs
  static String URL_HTTP = "http";
  static Pattern urlLinkPattern = null;
  static {
    try {
      String linkPatternText = "(?:display.jsp\\?(?:\\S+&(?:amp;)?)?id=((?:[^_]+_\\d+)|(?:\\d+_\\w+)))";
      if (DescriptiveURLs.isEnabled()) {
        linkPatternText += "|(/?" + DescriptiveURLs.getServletPath() + "[^\"' ]*)";
      }
      urlLinkPattern = regexpCompiler.compile(linkPatternText);
    } catch (MalformedPatternException pe) {
      logger.error("An exception occured while compiling the regexp.", pe);
    }
  }

  //
  // Public API
  //

  /**
   * Parse un texte au format jcms et le transforme en HTML.
   * <p>
   * Le format tableau est le suivant :
   * 
   * <pre>
   * | une cellule | sur deux | ... |
   * § en tête  §§§ de table  § ... §
   * 
   * | word     | right | ... |
   * | column   |   X   |     |
   * | partial  |       |  X  |
   * </pre>
   */
  public static String wiki2html(String text, Locale loc, WikiRenderingHints hints) {
    if (Util.isEmpty(text)) {
      return "";
    }
    if (JHTMLUtils.isJHTML(null, text)) {
      return WysiwygRenderer.processWysiwyg(text, loc, hints != null ? hints.toWysiwygRenderingHints() : new WysiwygRenderingHints());
    }

    String original = text;
    long start = System.currentTimeMillis();

    Channel channel = Channel.getChannel();

    loc = loc != null ? loc : channel.getLocale();
    hints = hints != null ? hints : new WikiRenderingHints();
    hints.setWiki2JHTML(false);

    Perl5Matcher matcher = new Perl5Matcher();
    matcher.setMultiline(true);

    text = processWikiInclude(text, matcher, loc, hints);

    text = WikiPolicyManager.getInstance().beforeRendering(text, loc, hints);

    // Wiki processing of verbatim mode
    List<String> verbatim = new ArrayList<String>();
    text = processWikiVerbatim1(text, matcher, verbatim, loc, hints);

    // Wiki processing of style
    text = processWikiStyle(text, matcher, loc, hints);

    // Wiki processing of URL
    text = processWikiUrl(text, matcher, loc, hints);

    // If within <span> we only evaluate translation of stylized contents
    if (hints.isSpan()) {
      // Wiki processing of Link
      text = processWikiLink(text, matcher, loc, hints);

      // Wiki processing of relative URL
      text = processRelativeUrl(text, matcher, loc, hints);

      text = WikiPolicyManager.getInstance().afterRendering(text, loc, hints);
      return "<span" + (Util.isEmpty(hints.getCss()) ? "" : " class='" + hints.getCss() + "'") + ">" + text + "</span>";
    }

    // Wiki processing of DISCLAIMER message
    text = processWikiDisclaimer(text, matcher, loc, hints);

    // Wiki processing of INFO message
    text = processWikiInfo(text, matcher, loc, hints);

    // Wiki processing of ERROR message
    text = processWikiError(text, matcher, loc, hints);

    // Wiki processing of blocks
    text = processWikiBlock(text, matcher, loc, hints);

    // Wiki processing of lists
    text = processWikiList(text, matcher, loc, hints);

    text = processWikiMention(text, matcher, loc, hints);

    // Wiki processing of Link
    text = processWikiLink(text, matcher, loc, hints);

    // Wiki processing of media
    text = processWikiMedia(text, matcher, loc, hints);

    // Wiki processing of relative URL
    text = processRelativeUrl(text, matcher, loc, hints);

    // Wiki processing of tables
    text = processWikiTable(text, matcher, loc, hints);

    // Wiki processing of verbatim mode
    text = processWikiVerbatim2(text, matcher, verbatim, loc, hints);

    text = WikiPolicyManager.getInstance().afterRendering(text, loc, hints);

    if (logger.isTraceEnabled()) {
      long stop = System.currentTimeMillis();
      String msg = stop - start > 1000L ? "Wiki rendering time: " + (stop - start) + "ms wiki text with locale = '" + loc + "' and hints = " + hints + ".\n########################\n" + original + "\n########################"
          : "Wiki rendering time: " + (stop - start) + "ms";
      logger.trace(msg);
    }

    // Wiki processing remove extra
    text = processWikiClean(Util.isEmpty(hints.getCss()) ? "<div>\n<p class='first'>\n" + text + "\n</p>\n</div>" : "<div class='" + hints.getCss() + "'>\n<p class='first'>\n" + text + "\n</p>\n</div>", matcher, loc,
        hints);

    return text;
  }

  /**
   * Transforme le texte WIKI en equivalent texte brut
   */
  public static String wiki2RawText(String text, Locale loc, WikiRenderingHints hints) {
    if (Util.isEmpty(text)) {
      return "";
    }

    String html = wiki2html(text, loc, hints);

    return HtmlUtil.html2text(html);
  }

  /**
   * Wiki processing of verbatim mode
   * 
   * @param text
   *          Wiki text before parsing
   * @param matcher
   * @param verbatim
   *          List of found verbatim blocks
   * @param loc
   * @param hints
   * @return Wiki text with verbatim sections replaced by a verbatim marker
   */
  static String processWikiVerbatim1(String text, Perl5Matcher matcher, List<String> verbatim, Locale loc, WikiRenderingHints hints) {
    PatternMatcherInput input = new PatternMatcherInput(text);
    while (matcher.contains(input, wikiVerbatimPattern)) {
      verbatim.add(matcher.getMatch().group(1));
    }
    return org.apache.oro.text.regex.Util.substitute(matcher, wikiVerbatimPattern, wikiVerbatimSubst, text, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);
  }

  /**
   * Wiki processing of verbatim mode
   * 
   * @param text
   *          Wiki text after parsing
   * @param matcher
   * @param verbatim
   *          List of found verbatim blocks
   * @param loc
   * @param hints
   * @return Wiki text with verbatim section placed in a PRE section
   */
  static String processWikiVerbatim2(String text, Perl5Matcher matcher, List<String> verbatim, Locale loc, WikiRenderingHints hints) {
    StringBuffer wiki = new StringBuffer();
    int last = 0;
    PatternMatcherInput input = new PatternMatcherInput(text);
    int i = 0;
    while (matcher.contains(input, wikiVerbatimMarkerPattern)) {
      wiki.append(input.preMatch());
      wiki.append("<pre>" + verbatim.get(i++) + "</pre>");
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    wiki.append(text.substring(last));
    return wiki.toString();
  }

  /**
   * Wiki processing of style
   * 
   * @param wiki
   *          Wiki text before parsing
   * @param matcher
   * @param loc
   * @return Wiki text with style
   */
  static String processWikiStyle(String wiki, Perl5Matcher matcher, Locale loc, WikiRenderingHints hints) {
    // Following replacements must be in the given order
    Pattern[] wpl = new Pattern[] { wikiBoldPattern, wikiBoldItalicPattern, wikiItalicPattern, wikiBoldFixedPattern, wikiFixedPattern };
    Perl5Substitution[] wsul = new Perl5Substitution[] { wikiBoldSubst, wikiBoldItalicSubst, wikiItalicSubst, wikiBoldFixedSubst, wikiFixedSubst };
    for (int i = 0; i < wpl.length; i++) {
      Pattern wp = wpl[i];
      Perl5Substitution ws = wsul[i];
      try {
        wiki = org.apache.oro.text.regex.Util.substitute(matcher, wp, ws, wiki, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);
      } catch (StackOverflowError soe) {
        if (logger.isTraceEnabled()) {
          String msg = "StackOverflowError occured in WikiRender.processWikiStyle(...) while processing pattern " + i + " for following wiki text with locale = '" + loc + "' and hints = " + hints
              + ".\n########################\n" + wiki + "\n########################";
          logger.trace(msg);
        }
      }
    }

    // Wiki processing of img [dimension/size]
    wiki = processWikiImageDim(wiki, matcher, loc);

    // Wiki processing of img
    wiki = processWikiImage(wiki, matcher, loc);

    // Wiki processing of email
    wiki = org.apache.oro.text.regex.Util.substitute(matcher, wikiEmailPattern, wikiEmailSubst, wiki, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);

    // Wiki processing backslash
    wiki = org.apache.oro.text.regex.Util.substitute(matcher, wikiBackslashPattern, wikiBackslashSubst, wiki, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);

    return wiki;
  }

  /**
   * Wiki processing of error message
   * 
   * @param wiki
   *          Wiki text before parsing
   * @param matcher
   * @param loc
   * @return Wiki text with error message
   */
  static String processWikiError(String wiki, Perl5Matcher matcher, Locale loc, WikiRenderingHints hints) {
    StringBuffer buffer = new StringBuffer();
    int last = 0;
    PatternMatcherInput input = new PatternMatcherInput(wiki);
    while (matcher.contains(input, wikiDANGERPattern)) {
      buffer.append(input.preMatch());
      String message = matcher.getMatch().group(1);
      buffer.append("</p>\n").append("<div class=\"jcms-message alert alert-danger\">").append("<div class=\"jcms-message-title\">").append(JcmsUtil.glp(I18nUtil.getLanguageKey(loc), "msg.message-box.error"))
          .append("</div>").append("<p>" + message + "</p>").append("</div>\n<p>");
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    buffer.append(wiki.substring(last));
    return buffer.toString();
  }

  /**
   * Wiki processing of disclaimer
   * 
   * @param wiki
   *          Wiki text before parsing
   * @param matcher
   * @param loc
   * @return Wiki text with disclaimer
   */
  static String processWikiDisclaimer(String wiki, Perl5Matcher matcher, Locale loc, WikiRenderingHints hints) {
    StringBuffer buffer = new StringBuffer();
    int last = 0;
    PatternMatcherInput input = new PatternMatcherInput(wiki);
    while (matcher.contains(input, wikiDISCLAIMERpattern)) {
      buffer.append(input.preMatch());
      String message = matcher.getMatch().group(1);
      buffer.append("</p>\n").append("<div class=\"jcms-message alert alert-warning\">").append("<div class=\"jcms-message-title\">").append(JcmsUtil.glp(I18nUtil.getLanguageKey(loc), "msg.message-box.warning"))
          .append("</div>").append("<p>" + message + "</p>").append("</div>\n<p>");
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    buffer.append(wiki.substring(last));
    return buffer.toString();
  }

  /**
   * Wiki processing of info message
   * 
   * @param wiki
   *          Wiki text before parsing
   * @param matcher
   * @param loc
   * @return Wiki text with info message
   */
  static String processWikiInfo(String wiki, Perl5Matcher matcher, Locale loc, WikiRenderingHints hints) {
    StringBuffer buffer = new StringBuffer();
    int last = 0;
    PatternMatcherInput input = new PatternMatcherInput(wiki);
    while (matcher.contains(input, wikiINFOPattern)) {
      buffer.append(input.preMatch());
      String message = matcher.getMatch().group(1);
      buffer.append("</p>\n").append("<div class=\"jcms-message alert alert-info\">").append("<div class=\"jcms-message-title\">").append(JcmsUtil.glp(I18nUtil.getLanguageKey(loc), "msg.message-box.info"))
          .append("</div>").append("<p>" + message + "</p>").append("</div>\n<p>");
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    buffer.append(wiki.substring(last));
    return buffer.toString();
  }

  /**
   * Wiki processing of block elements (paragraphs, line breaks, separators, headers, blockquotes and divs)
   * 
   * @param wiki
   *          Wiki text before parsing
   * @param matcher
   * @param loc
   * @return Wiki text with block elements
   */
  static String processWikiBlock(String wiki, Perl5Matcher matcher, Locale loc, WikiRenderingHints hints) {
    // Wiki processing of breaklines
    wiki = org.apache.oro.text.regex.Util.substitute(matcher, wikiNewlinePattern, wikiNewlineSubst, wiki, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);

    // Line breaking
    wiki = org.apache.oro.text.regex.Util.substitute(matcher, wikiBreaklinePattern, wikiBreaklineSubst, wiki, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);

    // Separator parsing: '-----'
    wiki = org.apache.oro.text.regex.Util.substitute(matcher, wikiSeparatorPattern, wikiSeparatorSubst, wiki, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);

    // Header lvl 1 parsing: '---++'
    wiki = org.apache.oro.text.regex.Util.substitute(matcher, wikiH1Pattern, wikiH1Subst, wiki, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);

    // Header lvl 2 parsing: '---+++'
    wiki = org.apache.oro.text.regex.Util.substitute(matcher, wikiH2Pattern, wikiH2Subst, wiki, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);

    // Header lvl 3 parsing: '---++++'
    wiki = org.apache.oro.text.regex.Util.substitute(matcher, wikiH3Pattern, wikiH3Subst, wiki, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);

    // Repeated to handle nested blocks
    int maxRecursiveQuotes = 3;
    int maxRecursiveJblocks = 4;

    for (int i = 0; i < maxRecursiveQuotes; ++i) {
      // Wiki processing of BLOCKQUOTE
      wiki = org.apache.oro.text.regex.Util.substitute(matcher, wikiBLOCKQUOTEPattern, wikiBLOCKQUOTESubst, wiki, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);
    }

    // Wiki processing of DIV
    wiki = org.apache.oro.text.regex.Util.substitute(matcher, wikiDIVPattern, wikiDIVSubst, wiki, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);

    for (int i = 0; i < maxRecursiveJblocks; ++i) {
      // Wiki processing of new DIV
      wiki = org.apache.oro.text.regex.Util.substitute(matcher, wikiDIV2Pattern, wikiDIV2Subst, wiki, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);
    }

    return wiki;
  }

  /**
   * Wiki processing of list
   * 
   * @param wiki
   *          Wiki text before parsing
   * @param matcher
   * @param loc
   * @return Wiki text with list
   */
  static String processWikiList(String wiki, Perl5Matcher matcher, Locale loc, WikiRenderingHints hints) {
    StringBuffer buffer = new StringBuffer();
    int last = 0; // index of last parse character

    PatternMatcherInput input = new PatternMatcherInput(wiki);
    Stack<String> closingTagsStack = new Stack<String>();
    int previousLevel = 0;
    int list_type = UNORDERED_LIST;

    while (matcher.contains(input, wikiListPattern)) {
      // Found non-blank text before the item : the list is finished
      String pre = input.preMatch();
      if (pre != null && pre.trim().length() > 0) {
        if (previousLevel > 0 && list_type != DEFINITION_LIST) {
          buffer.append("</li>\n");
        }
        for (int i = 0; i < previousLevel; i++) {
          // Close all list <ul> <ol> and <dl>
          buffer.append(closingTagsStack.pop() + "\n");
        }
        previousLevel = 0;
        // We should not be in a list but inspection of next
        // hunk(s) will update it anyway if we are.
      }

      MatchResult mr = matcher.getMatch();
      // Retrieving the match data
      String group = mr.group(1);
      // Number of indented spaces
      int level = group.length();
      if (level % 3 != 0)
        continue;

      String tag = mr.group(3); // the element character

      String text = mr.group(6); // the element rest of the text

      level = level / 3;

      // Determine if we are closing lists, opening new ones,
      // or just adding elements as required by current hunk
      // and the previous information. Three cases:
      // 1. We are currently inside a list
      // 2. We were inside a list but are starting at top level again
      // 3. We were inside a list but we need to add a new list
      int deltaLevel = level - previousLevel;

      // In case 1, we need to check if the new element should continue
      // a list item (in word-definition like case)
      boolean flagContinueLine = false;
      if (tag.charAt(0) == '#' && (closingTagsStack.size() > 0))
        flagContinueLine = true;

      if (flagContinueLine && deltaLevel == 0) {
        buffer.append("<br />\n");
        buffer.append(text);
      } else {
        // Here, indentation levels should coincide and we need to determine
        // whether we have entered an ordered list, unordered list
        // or definition list. We also need to determine if we are in cases
        // 2 or 3 described above.
        if (deltaLevel > 0) {
          buffer.append(pre);
          // case 3. Possibly add several levels at the same time (rare)
          for (int i = 0; i < deltaLevel; i++) {
            // Append correct list element according to tag.
            if (Character.isDigit(tag.charAt(0))) {
              if (level > 1) {
                buffer.append("<ol>\n");
                closingTagsStack.push("</ol>\n</li>");
              } else {
                buffer.append("</p>\n<ol>\n");
                closingTagsStack.push("</ol>\n<p>");
              }
              list_type = ORDERED_LIST;
            } else if (tag.charAt(0) == '*' || tag.charAt(0) == '#') {
              if (level > 1) {
                buffer.append("<ul>\n");
                closingTagsStack.push("</ul>\n</li>");
              } else {
                buffer.append("</p>\n<ul>\n");
                closingTagsStack.push("</ul>\n<p>");
              }
              list_type = UNORDERED_LIST;
            } else {
              buffer.append("</p>\n<dl>\n");
              closingTagsStack.push("</dl>\n<p>");
              list_type = DEFINITION_LIST;
            }
          }
        } else if (deltaLevel < 0) {
          if (list_type != DEFINITION_LIST) {
            buffer.append("</li>\n");
          }
          buffer.append(pre);
          // case 2. Possibly must stop several levels at the same time (rare).
          for (int i = 0; i < -deltaLevel; i++) {
            // Close without continuing <ul>, <ol> or </dl>.
            buffer.append(closingTagsStack.pop() + "\n");
          }
        } else {
          if (list_type != DEFINITION_LIST) {
            buffer.append("</li>");
          }
          buffer.append(pre);
        }
        if (list_type == DEFINITION_LIST) {
          // Definition-like list element
          buffer.append("<dt>" + mr.group(5) + "</dt>\n" + "<dd>" + text + "</dd>\n");
        } else {
          // Ordered or unordered list element
          buffer.append("<li>" + text);
        }
      }
      previousLevel = level;
      last = input.getMatchEndOffset(); // for later appending
      input.setBeginOffset(input.getMatchEndOffset());
    }
    if (previousLevel > 0 && list_type != DEFINITION_LIST) {
      // Need to complete the last list element
      buffer.append("</li>\n");
    }
    for (int i = 0; i < previousLevel; i++) {
      // Close all list <ul>, <ol> and </dl>
      buffer.append(closingTagsStack.pop() + "\n");
    }

    buffer.append(wiki.substring(last));
    return buffer.toString();
  }

  /**
   * Wiki processing of image
   * 
   * @param wiki
   *          Wiki text before parsing
   * @param matcher
   * @param loc
   * @return Wiki text with image link
   */
  static String processWikiImage(String wiki, Perl5Matcher matcher, Locale loc) {
    StringBuffer buffer = new StringBuffer();
    int last = 0;
    PatternMatcherInput input = new PatternMatcherInput(wiki);
    while (matcher.contains(input, wikiImgPattern)) {
      buffer.append(input.preMatch());
      MatchResult mr = matcher.getMatch();
      String filename = mr.group(1);
      String suffix = mr.group(3);
      String alt = getImageAlt(filename, I18nUtil.getLanguageKey(loc));
      buffer.append("<img src=\"").append(filename).append("\" alt=\"").append(alt).append("\" />").append(suffix);
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    buffer.append(wiki.substring(last));
    return buffer.toString();
  }

  /**
   * Wiki processing of image with dimensions
   * 
   * @param wiki
   *          Wiki text before parsing
   * @param matcher
   * @param loc
   * @return Wiki text with image link
   */
  static String processWikiImageDim(String wiki, Perl5Matcher matcher, Locale loc) {
    StringBuffer buffer = new StringBuffer();
    int last = 0;
    PatternMatcherInput input = new PatternMatcherInput(wiki);
    while (matcher.contains(input, wikiImgDimPattern)) {
      buffer.append(input.preMatch());
      MatchResult mr = matcher.getMatch();
      String filename = mr.group(1);
      String width = Util.getString(mr.group(3), "");
      String height = Util.getString(mr.group(4), "");
      String alt = getImageAlt(filename, I18nUtil.getLanguageKey(loc));
      buffer.append("<a href=\"").append(filename).append("?w=800\" class=\"modal\"><img src=\"").append(filename).append("?w=" + width + "&h=" + height);
      if (Util.notEmpty(width)) {
        buffer.append("\" width=\"").append(width);
      }
      if (Util.notEmpty(height)) {
        buffer.append("\" height=\"").append(height);
      }
      buffer.append("\" alt=\"").append(alt).append("\" /></a>");
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    buffer.append(wiki.substring(last));
    return buffer.toString();
  }

  static String getImageAlt(String filename, String lang) {
    String alt = null;
    FileDocument image = FileDocument.getFileDocumentFromFilename(filename);
    if (image != null) {
      alt = image.getTitle(lang);
    } else {
      alt = IOUtil.getQualifiedName(filename);
    }
    if (alt != null && alt.length() > IMG_ALT_MAX_LENGTH) {
      // Truncate overly long alt text
      alt = alt.substring(0, IMG_ALT_MAX_LENGTH);
    }
    alt = HttpUtil.encodeForHTMLAttribute(alt);
    return alt;
  }

  /**
   * Wiki processing of media
   * 
   * @param wiki
   *          Wiki text before parsing
   * @param matcher
   * @param loc
   * @return Wiki text with media link
   */
  static String processWikiMedia(String wiki, Perl5Matcher matcher, Locale loc, WikiRenderingHints hints) {
    StringBuffer buffer = new StringBuffer();
    Channel channel = Channel.getChannel();
    JcmsContext jcmsContext = channel.getCurrentJcmsContext();
    PatternMatcherInput input = new PatternMatcherInput(wiki);
    String defaultBaseUrl = jcmsContext != null ? jcmsContext.getBaseUrl() : channel.getUrl();
    String baseUrl = Util.getString(hints.getBaseUrl(), defaultBaseUrl);
    Perl5Matcher matcher2 = new Perl5Matcher();
    int last = 0;
    while (matcher.contains(input, wikiMediaPattern)) {
      buffer.append(input.preMatch());
      MatchResult mr = matcher.getMatch();
      String group = mr.group(0);
      Map<String, String> attributes = new HashMap<String, String>(4);
      PatternMatcherInput input2 = new PatternMatcherInput(group);
      while (matcher2.contains(input2, wikiAttributePattern)) {
        MatchResult mr2 = matcher2.getMatch();
        for (int i = 0; i < mr2.groups(); i += 3) {
          attributes.put(mr2.group(i + 1).toLowerCase(), mr2.group(i + 2));
        }
      }
      WikiRenderer.processWikiMedia(buffer, baseUrl, attributes);
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    buffer.append(wiki.substring(last));
    return buffer.toString();
  }

  /**
   * Wiki processing of media
   * 
   * @param buffer
   * @param baseUrl
   * @param attributes
   */
  static void processWikiMedia(StringBuffer buffer, String baseUrl, Map<String, String> attributes) {
    String pathMedia = Util.getString(attributes.get("path"), null);
    int width = Util.toInt(attributes.get("width"), 0);
    int height = Util.toInt(attributes.get("height"), 0);
    if (Util.isEmpty(pathMedia)) {
      return;
    }
    String res = WysiwygMediasRewriter.renderMedia(pathMedia, width, height);
    if (res != null) {
      buffer.append(res);
    }
  }

  static String processWikiUrl(String wiki, Perl5Matcher matcher, Locale loc, WikiRenderingHints hints) {
    StringBuffer buffer = new StringBuffer(wiki.length());
    int last = 0;
    PatternMatcherInput input = new PatternMatcherInput(wiki);
    String a_hints = getTargetHints(hints);
    while (matcher.contains(input, wikiUrlPattern)) {
      buffer.append(input.preMatch());
      MatchResult mr = matcher.getMatch();
      String prefix = mr.group(1);
      String url = ServletUtil.escapeAmpersand(mr.group(2));
      buffer.append(prefix);
      buffer.append("<a ").append(a_hints).append("href=\"").append(url).append("\">");
      buffer.append(url);
      buffer.append("</a>");
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    buffer.append(wiki.substring(last));
    return buffer.toString();
  }

  static String processWikiMention(String wiki, Perl5Matcher matcher, Locale loc, WikiRenderingHints hints) {
    if (!MentionManager.getInstance().isMentionEnabled()) {
      return wiki;
    }

    StringBuffer buffer = new StringBuffer();
    int last = 0;
    PatternMatcherInput input = new PatternMatcherInput(wiki);
    String baseUrl = Util.getString(hints.getBaseUrl(), "");
    while (matcher.contains(input, wikiMentionPattern)) {
      MatchResult mr = matcher.getMatch();
      Matcher m = MentionManager.getInstance().getMentionMailPrefixPattern().matcher(mr.group(2));
      if (!m.find()) {
        continue;
      }
      String mailPrefix = m.group(1);
      Member member = MentionManager.getInstance().getMemberFromEmailPrefix(mailPrefix);
      if (member == null) {
        continue;
      }
      String prefix = StringUtils.substringBefore(mr.group(0), "@");
      buffer.append(input.preMatch() + prefix);

      StringBuilder userHTML = new StringBuilder();
      member.printDisplayLinkStart(userHTML, loc, baseUrl, null, null, null, null, "mention wiki-mention", null, null, false, null, null, null);
      userHTML.append(MentionManager.getInstance().getMentionHtmlPrefix());
      member.printDataName(userHTML, loc, null);
      member.printDisplayLinkEnd(userHTML);

      buffer.append(userHTML.toString());
      buffer.append(StringUtils.substringAfter(mr.group(0), mailPrefix));

      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    buffer.append(wiki.substring(last));
    return buffer.toString();
  }

  /**
   * Wiki processing of Link
   * 
   * @param wiki
   *          Wiki text before parsing
   * @param matcher
   * @param loc
   * @return Wiki text with link
   */
  static String processWikiLink(String wiki, Perl5Matcher matcher, Locale loc, WikiRenderingHints hints) {
    StringBuffer buffer = new StringBuffer();
    int last = 0;
    Channel channel = Channel.getChannel();
    Pattern emailRegex = emailPattern;
    Pattern urlRegex = urlPattern;
    Perl5Matcher matcher2 = new Perl5Matcher();
    PatternMatcherInput input = new PatternMatcherInput(wiki);
    String baseUrl = Util.getString(hints.getBaseUrl(), "");
    String a_hints = getTargetHints(hints);
    while (matcher.contains(input, wikiLinkPattern)) {
      buffer.append(input.preMatch());
      MatchResult mr = matcher.getMatch();
      String link = mr.group(1);
      String label = mr.group(2);
      String anchor = "";
      if (link != null) {
        link = link.trim();
      }
      if (link != null) {
        if (link.startsWith("display.jsp?id=")) {
          link = link.substring("display.jsp?id=".length(), link.length());
        } else if (DescriptiveURLs.isEnabled()) {
          String id = DescriptiveURLs.getId(link);
          if (channel.getData(id) != null) {
            int anchorIndex = link.indexOf('?');
            anchor = anchorIndex != -1 ? link.substring(anchorIndex) : "";
            link = id;
          }
        }
      }
      if (Util.isEmpty(label)) {
        label = null;
      }

      Data data = channel.getData(link);
      if (data != null) {
        String tooltip = "class='ID_" + data.getId() + " ctxTooltipCard' ";
        buffer.append("<a ").append(tooltip).append(a_hints).append("href=\"").append(baseUrl).append(JcmsUtil.getDisplayUrl(data, loc)).append(anchor).append("\">");
        buffer.append(label != null ? label : data.getDataName(I18nUtil.getLanguageKey(loc)));
        buffer.append("</a>");
      } else if (link != null && link.startsWith("upload/")) {
        FileDocument fd = FileDocument.getFileDocumentFromFilename(link);
        String postfix;
        if (label != null) {
          postfix = label;
        } else if (fd != null) {
          postfix = fd.getTitle(I18nUtil.getLanguageKey(loc));
        } else {
          int lastSep = link.lastIndexOf('/');
          postfix = lastSep != -1 && lastSep < link.length() ? link.substring(lastSep + 1) : link;
        }
        String tooltip = fd != null ? "class='ID_" + fd.getId() + " ctxTooltipCard' " : "";
        buffer.append("<a ").append(tooltip).append(a_hints).append("href=\"").append(baseUrl).append(link).append("\">");
        buffer.append(postfix);
        buffer.append("</a>");
      } else if (matcher2.matches(link, emailRegex)) {
        buffer.append("<a href=\"mailto:").append(link).append("\">");
        buffer.append(label != null ? label : link);
        buffer.append("</a>");
      } else if (matcher2.matches(link, urlRegex)) {
        String url = ServletUtil.escapeAmpersand(link);
        buffer.append("<a href=\"").append(url).append("\">");
        buffer.append(label != null ? label : url);
        buffer.append("</a>");
      } else {
        Set<Publication> pubSet = channel.getPublicationSetFromTitle(link);
        if (!pubSet.isEmpty()) {
          for (Iterator<Publication> it = pubSet.iterator(); it.hasNext();) {
            Publication pub = it.next();
            String tooltip = "class='ID_" + pub.getId() + " ctxTooltipCard' ";
            buffer.append("<a ").append(tooltip).append(a_hints).append("href=\"").append(baseUrl).append(JcmsUtil.getDisplayUrl(pub, loc)).append("\">");
            buffer.append(label != null ? label : pub.getTitle(I18nUtil.getLanguageKey(loc)));
            buffer.append("</a>");
            if (it.hasNext()) {
              buffer.append(", ");
            }
          }
        } else {
          buffer.append(label != null ? label : link);
        }
      }
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    buffer.append(wiki.substring(last));
    return buffer.toString();
  }

  /**
   * Return the target the link should open the page in the case there is any.
   * <p>
   * This method give an access to the link generated by {@link #processWikiLink(String, Perl5Matcher, Locale, WikiRenderingHints)} and by
   * {@link #processWikiUrl(String, Perl5Matcher, Locale, WikiRenderingHints)}
   * </p>
   * <p>
   * You can use it in your plugin by modifying the WikiRenderingHints this way :
   * 
   * <pre>
   * hints.setAttribute(WikiRenderer.LINK_TARGET_ATTRIBUTE, &quot;_blank&quot;);
   * </pre>
   * 
   * </p>
   * 
   * @param hints
   *          wiki rendering hints that indicates the target attribute
   * @return something like " target="_blank" "
   */
  private static String getTargetHints(WikiRenderingHints hints) {
    String target = Util.getString(hints.getAttribute(LINK_TARGET_ATTRIBUTE), "");
    if (Util.notEmpty(target)) {
      target = "target=\"" + target + "\" ";
    } else {
      target = "";
    }
    return target;
  }

  static String processWikiInclude(String wiki, Perl5Matcher matcher, Locale loc, WikiRenderingHints hints) {
    StringBuffer buffer = new StringBuffer();
    int last = 0;
    Channel channel = Channel.getChannel();
    Perl5Matcher m = new Perl5Matcher();
    PatternMatcherInput input = new PatternMatcherInput(wiki);
    while (matcher.contains(input, wikiIncludePattern)) {
      MatchResult mr = matcher.getMatch();
      String shortcode = mr.group(1);
      String url = channel.getProperty("wiki.shortcode." + shortcode + ".jsp", "");
      if (Util.isEmpty(url)) {
        url = channel.getProperty("wiki.shortcode." + shortcode + ".xhr", "");
      }
      if (Util.isEmpty(url)) {
        continue;
      }
      buffer.append(input.preMatch());
      String title = Util.getString(JcmsUtil.glp(I18nUtil.getLanguageKey(loc), "wiki.shortcode." + shortcode + ".h"), "");
      String defaultLabel = Util.getString(JcmsUtil.glp(I18nUtil.getLanguageKey(loc), "wiki.shortcode." + shortcode), "");
      String label = Util.getString(mr.group(5), defaultLabel);
      String data = mr.group(2);
      String pattern = "span=" + hints.isSpan() + "&";
      if (Util.notEmpty(data)) {
        PatternMatcherInput input2 = new PatternMatcherInput(data);
        while (m.contains(input2, wikiIncludeParamPattern)) {
          MatchResult mr2 = m.getMatch();
          pattern += mr2.group(1) + "=" + Util.encodeUrl(mr2.group(2)) + "&";
        }
        if (Util.notEmpty(pattern)) {
          pattern = pattern.substring(0, pattern.length() - 1);
        }
      }
      buffer.append("<a href='").append(url).append("?").append(pattern).append("' class='ajax-include modal' title=\"").append(HttpUtil.encodeForHTMLAttribute(title)).append("\">").append(label).append("</a>");
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    buffer.append(wiki.substring(last));
    return buffer.toString();
  }

  /**
   *
   * Add baseUrl to relative links contained in a content.
   * 
   * @param content
   *          The content to parse.
   * @param matcher
   *          A regex Matcher.
   * @param loc
   * @param hints
   *          Rendering hints from which the baseUrl is extracted.
   * @return The content with the relative links rewritten (if baseUrl is not empty).
   */
  static String processRelativeUrl(String content, Perl5Matcher matcher, Locale loc, WikiRenderingHints hints) {
    if (Util.isEmpty(hints.getBaseUrl())) {
      return content;
    } else {
      return JcmsUtil.convertUri2Url(content, hints.getBaseUrl());
    }
  }

  /**
   * Wiki processing of table
   * 
   * @param wiki
   * @param matcher
   * @param loc
   * @param hints
   * @return
   */
  static String processWikiTable(String wiki, Perl5Matcher matcher, Locale loc, WikiRenderingHints hints) {
    StringBuffer buffer = new StringBuffer();
    int last = 0; // index of last parse character
    boolean inTable = false; // tells if we are inside a table

    PatternMatcherInput input = new PatternMatcherInput(wiki);

    // For each line starting with | and ending with |
    while (matcher.contains(input, wikiTablePattern)) {
      String prefix = input.preMatch();
      if (prefix != null && prefix.trim().length() > 0 && inTable) {
        buffer.append("</table>\n<p>");
        inTable = false;
        // We should not be in a table but inspection of next
        // hunk will update it anyway if we are
      }
      buffer.append(prefix);

      if (!inTable) { // Begining of a table
        String suffix = input.postMatch();
        if (suffix != null && suffix.trim().length() > 0) {
          buffer.append("</p>\n<table border='0' cellspacing='1'>");
          inTable = true;
        }
      }

      buffer.append("  <tr>\n");
      String group = matcher.getMatch().group(1);

      // Split row
      // trim spaces before and after
      // see if we align done on right or center, otherwise:

      ArrayList<String> v = new ArrayList<String>();
      perl5Util.split(v, "/([|§])/", group);
      Iterator<String> it = v.iterator();
      if (it.hasNext()) {
        it.next(); // first one is empty
      }
      while (it.hasNext()) {
        String separator = it.next();
        if (!it.hasNext()) {
          break;
        }
        String cell_text = it.next();
        if (cell_text.length() == 0 && !it.hasNext()) {
          break;
        }

        String cell_tag = "td";
        if (separator.equals("§")) {
          cell_tag = "th";
        }
        int length = cell_text.length();
        if (length >= 2 && cell_text.charAt(length - 1) == ' ' && cell_text.charAt(length - 2) != ' ') {
          buffer.append("    <" + cell_tag + " align=\"right\">" + cell_text.trim() + "</" + cell_tag + ">\n");
          continue;
        }
        if (length >= 2 && cell_text.charAt(1) == ' ') {
          buffer.append("    <" + cell_tag + " align=\"center\">" + cell_text.trim() + "</" + cell_tag + ">\n");
          continue;
        }
        // defaut: left align
        buffer.append("    <" + cell_tag + " align=\"left\">" + cell_text.trim() + "</" + cell_tag + ">\n");
      }
      buffer.append("  </tr>\n");
      last = input.getMatchEndOffset(); // for later appending
      input.setBeginOffset(input.getMatchEndOffset());
    }

    if (inTable) {
      // Need to close table (there were no non-table-character after the last row)
      buffer.append("</table>\n<p>");
    }

    buffer.append(wiki.substring(last));
    return buffer.toString();
  }

  /**
   * Wiki processing of clean extra
   * 
   * @param wiki
   * @param matcher
   * @param loc
   * @param hints
   * @return
   */
  static String processWikiClean(String wiki, Perl5Matcher matcher, Locale loc, WikiRenderingHints hints) {
    wiki = org.apache.oro.text.regex.Util.substitute(matcher, wikiCleanPattern1, wikiCleanSubst1, wiki, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);

    wiki = org.apache.oro.text.regex.Util.substitute(matcher, wikiCleanPattern2, wikiCleanSubst2, wiki, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);

    return wiki;
  }

  /**
   * Extract a section from the given wiki text
   * 
   * @param text
   *          The given wiki text
   * @param section
   *          The section number
   */
  public static String extractSection(String text, String section) {
    return updateSection(text, section, null);
  }

  public static String updateSection(String text, String section, String sectionText) {
    if (text == null) {
      return null;
    }
    if (section == null || section.equals("0")) {
      return sectionText != null ? sectionText : text;
    }
    String[] sections = Util.split(section, "-");

    Pattern[] sectionPatterns = { wikiH1Pattern, wikiH2Pattern, wikiH3Pattern };

    int indexEndSection2Change = text.length();
    int lastEndOffset = 0;

    PatternMatcherInput input = new PatternMatcherInput(text);
    Perl5Matcher matcher = new Perl5Matcher();
    matcher.setMultiline(true); // Means ^ and $ the beginning and end of every
                                // line
    for (int i = 0; i < sectionPatterns.length && i < sections.length; i++) {

      // Parse section value
      String stri = sections[i];
      int nb_section = Integer.parseInt(stri);

      // Move to the desired section
      for (int j = 0; j < nb_section; j++) {
        if (!matcher.contains(input, sectionPatterns[i])) {
          // No such section number
          return null;
        }
        lastEndOffset = input.getMatchEndOffset();
      }

      // Find the end of the desiredSection
      int current_offset = input.getCurrentOffset();
      if (matcher.contains(input, sectionPatterns[i])) {
        int startOffset = input.getMatchBeginOffset();
        indexEndSection2Change = (indexEndSection2Change < startOffset ? indexEndSection2Change : startOffset);
      }
      input.setCurrentOffset(current_offset);
    }

    if (sectionText == null) {
      return (lastEndOffset + 1 >= indexEndSection2Change - 1 ? "" : Util.trimEnd(text.substring(lastEndOffset + 1, indexEndSection2Change)));
    } else {
      return (lastEndOffset < text.length() ? text.substring(0, lastEndOffset + 1) : text + "\n") + sectionText
      // If the end of the section is not the end of the text, the following text is kept
          + (indexEndSection2Change <= text.length() - 1 ? text.substring(indexEndSection2Change - 1) : "");
    }
  }

  /**
   * Encode the section contents to render the section in HTML
   * 
   * @param owner
   *          The Data owner of the section
   * @param field
   *          The field in which the section is located
   * @param sectionContents
   *          The section contents
   * 
   */
  public static String encodeSection(Data owner, String field, String sectionContents) {
    TypeFieldEntry entry = Channel.getChannel().getTypeFieldEntry(owner.getClass(), field);

    // Unknown field: escape the section contents
    if (entry == null) {
      return JcmsUtil.escapeHtml(sectionContents);
    }

    return entry.escapeHtml() ? JcmsUtil.escapeHtml(sectionContents) : sectionContents;
  }

  public static Set<Publication> extractPubSetFromWiki(String wiki) {
    Set<Publication> res = new HashSet<Publication>();
    if (Util.isEmpty(wiki)) {
      return res;
    }

    Channel channel = Channel.getChannel();
    Perl5Matcher matcher = new Perl5Matcher();
    matcher.setMultiline(true);
    PatternMatcherInput input = new PatternMatcherInput(wiki);
    while (matcher.contains(input, wikiLinkPattern)) {
      MatchResult mr = matcher.getMatch();
      String data = mr.group(1);
      if (data == null) {
        continue;
      }
      Publication pub = channel.getPublication(data);
      if (pub != null) {
        res.add(pub);
        continue;
      }
      if (data.startsWith("display.jsp?id=")) {
        pub = channel.getPublication(data.substring("display.jsp?id=".length()));
        if (pub != null) {
          res.add(pub);
          continue;
        }
      }
      if (DescriptiveURLs.isEnabled()) {
        pub = channel.getPublication(DescriptiveURLs.getId(data));
        if (pub != null) {
          res.add(pub);
          continue;
        }
      }
      FileDocument doc = FileDocument.getFileDocumentFromFilename(data);
      if (doc != null) {
        res.add(doc);
        continue;
      }
      if (data.startsWith("http:") || data.startsWith("https:")) {
        continue;
      }
      // match the link to an object title
      Set<Publication> titleSet = channel.getPublicationSetFromTitle(data, false);
      if (Util.notEmpty(titleSet)) {
        res.add(titleSet.iterator().next());
      }
    }
    PatternMatcherInput input2 = new PatternMatcherInput(wiki);
    while (matcher.contains(input2, wikiImgPattern)) {
      MatchResult mr = matcher.getMatch();
      FileDocument doc = FileDocument.getFileDocumentFromFilename(mr.group(1));
      if (doc != null) {
        res.add(doc);
      }
    }

    Perl5Matcher matcher2 = new Perl5Matcher();
    PatternMatcherInput input3 = new PatternMatcherInput(wiki);
    while (matcher.contains(input3, wikiMediaPattern)) {
      MatchResult mr = matcher.getMatch();

      // Get Attributes
      String group = mr.group(0);
      Map<String, String> attributes = new HashMap<String, String>(4);
      PatternMatcherInput attributeInput = new PatternMatcherInput(group);
      while (matcher2.contains(attributeInput, wikiAttributePattern)) {
        MatchResult mr2 = matcher2.getMatch();
        for (int i = 0; i < mr2.groups(); i += 3) {
          attributes.put(mr2.group(i + 1).toLowerCase(), mr2.group(i + 2));
        }
      }
      FileDocument doc = FileDocument.getFileDocumentFromFilename(attributes.get("path"));
      if (doc != null) {
        res.add(doc);
      }
    }
    return res;
  }

  /**
   * Retrieve the list of Publications linked to the given content. The links can be present in as URL that target a JSP page or a DescriptiveURLs.
   */
  public static Set<Publication> extractPubSetFromUrl(String wiki) {
    Set<Publication> res = new HashSet<Publication>();
    if (Util.isEmpty(wiki)) {
      return res;
    }

    Channel channel = Channel.getChannel();

    try {
      Perl5Matcher matcher = new Perl5Matcher();
      matcher.setMultiline(true);
      PatternMatcherInput input = new PatternMatcherInput(wiki);
      while (matcher.contains(input, urlLinkPattern)) {
        MatchResult mr = matcher.getMatch();
        Publication pub = channel.getPublication(mr.group(1));
        if (pub == null && DescriptiveURLs.isEnabled()) {
          pub = channel.getPublication(DescriptiveURLs.getId(mr.group(2)));
        }
        if (pub != null) {
          res.add(pub);
        }
      }
    } catch (Exception e) {
      logger
          .warn("Exception occured while retrieving week publication links from wiki content, enable debug log for more information",
              e);
      if (logger.isDebugEnabled()) {
        logger.debug("Text being processed : " + wiki);
      }
    }
    return res;
  }

}
