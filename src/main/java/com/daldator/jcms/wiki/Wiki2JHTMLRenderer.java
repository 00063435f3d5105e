/*
 * Converts wiki markup into JHTML: HTML plus custom namespaced tags (media, link, msg, mention),
 * wrapped in a div with the wysiwyg wiki2jhtml classes. wiki2jhtml drives a fixed chain of string
 * passes: shortcodes are expanded, before-rendering policy filters run, and verbatim sections are
 * set aside. Then styles, URLs, message boxes, blocks, lists, mentions, links, media, relative
 * URLs and tables are rewritten in turn, verbatim text is restored, and after-rendering filters
 * run. Each pass receives the same multiline Perl5Matcher and works on the previous pass's output,
 * so their order decides which pattern sees which text. Block-level output closes and reopens the
 * paragraph with </p> and <p>, relying on the <p> that wraps the final result.
 */
package com.daldator.jcms.wiki;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.DescriptiveURLs;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.mention.MentionManager;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;

/**
 * <p>
 * This renderer converts Wiki text to JHTML text, which uses tags dedicated
 * to Daldator rendering features.
 * This class delegates rendering to {@link WikiRenderer} if needed, for example for
 * tags that are same for Wiki and JHTML.
 * </p>
 */
public class Wiki2JHTMLRenderer implements JcmsConstants {

  /**
   * REVISION property
   */
  public static final String REVISION = "$Revision: 124679 $";

  private static final Logger logger = Logger.getLogger(Wiki2JHTMLRenderer.class);

  
  // /////////////////////////////////////////////////////
  //
  // Main *->WYSIWYG2JHTML Rendering algorithm
  //
  // /////////////////////////////////////////////////////
  
  public static String wiki2jhtml(String s, Locale loc, WikiRenderingHints hints) {
    // Kept untouched so the slow-render trace below can print the input as it came in, since s is
    // reassigned by every pass.
    String original = s;
    // The start time is read only when trace logging is on; otherwise timeRendering stays 0 and is
    // not used.
    long timeRendering = 0;
    if (logger.isTraceEnabled()) {
      timeRendering = System.currentTimeMillis();
    }

    // Null or empty input returns an empty string at once, without the wrapping div and before the
    // channel is consulted.
    if (Util.isEmpty(s)) {
      return "";
    }

    Channel channel = Channel.getChannel();

    // A null locale falls back to the channel locale, so every pass below gets a locale.
    if (loc == null) {
      loc = channel.getLocale();
    }

    // The hints object is changed in place below, so a caller that passes its own hints sees these
    // settings afterwards.
    if (hints == null) {
      hints = new WikiRenderingHints();
    }
    hints.setSpan(false);
    hints.setCss("wysiwyg wiki2jhtml");
    hints.setAttribute("wiki2jhtml", Boolean.TRUE);
    hints.setWiki2JHTML(true);

    Perl5Matcher m = new Perl5Matcher();
    // Multiline mode lets ^ and $ in the shared patterns match at each line break, which matters
    // for line-anchored patterns.
    m.setMultiline(true);

    // //////////////////////////////
    //
    // Need to externalize included pages before rendering process
    //
    s = processWikiInclude(s, m, loc, hints);

    // Shortcodes are expanded before the before-rendering filters, so the filters see the expanded
    // text.
    s = WikiPolicyManager.getInstance().beforeRendering(s, loc, hints);

    // //////////////////////////////
    //
    // Preserve verbatim code / nowiki sections before any rendering
    //

    List<String> verbatim = new ArrayList<String>();

    // Verbatim and nowiki sections are moved into this list here and put back by
    // processWikiVerbatim2, so the passes in between do not rewrite them; both calls need the same
    // list.
    s = WikiRenderer.processWikiVerbatim1(s, m, verbatim, loc, hints);

    // Order matters: each pass rewrites the output of the one before, so styles and URLs are
    // handled before mentions, links and media.
    s = processWikiStyle(s, m, loc, hints);
    s = WikiRenderer.processWikiUrl(s, m, loc, hints);
    s = processWikiDisclaimer(s, m, loc, hints);
    s = processWikiInfo(s, m, loc, hints);
    s = processWikiError(s, m, loc, hints);
    s = processWikiBlock(s, m, loc, hints);
    s = WikiRenderer.processWikiList(s, m, loc, hints);
    s = processWikiMention(s, m, loc, hints);
    s = processWikiLink(s, m, loc, hints);
    s = processWikiMedia(s, m, loc, hints);
    s = WikiRenderer.processRelativeUrl(s, m, loc, hints);
    s = WikiRenderer.processWikiTable(s, m, loc, hints);

    s = WikiRenderer.processWikiVerbatim2(s, m, verbatim, loc, hints);

    s = WikiPolicyManager.getInstance().afterRendering(s, loc, hints);

    if (logger.isTraceEnabled()) {
      timeRendering = System.currentTimeMillis() - timeRendering;
      // Renders over one second also log the locale, the hints and the full original input.
      if (timeRendering > 1000) {
        logger.trace("Wiki2JHTML rendering time: " + timeRendering + "ms wiki text with locale = '" + loc + "' and hints = " + hints + ".\n########################\n" + original + "\n########################");
      } else {
        logger.trace("Wiki2JHTML rendering time: " + timeRendering + "ms");
      }
    }
    // The wrapper opens a <p> and closes it at the end, balancing the </p>…<p> pairs that the
    // block and message passes emit; the cleanup pass runs after timing, on the wrapped text.
    s = WikiRenderer.processWikiClean("<div class='wysiwyg wiki2jhtml'>\n<p>\n" + s + "\n</p>\n</div>", m, loc, hints);
    return s;
  }



  /**
   * Apply style on Wiki text
   * 
   * @param s string to parse
   * @param m perl matcher to use
   * 
   * @return string to use
   */
  static String processWikiStyle(final String s, final Perl5Matcher m, final Locale loc, final WikiRenderingHints hints) {
    String ret = s;

    // Each pattern is paired by index with the substitution at the same index below, so both
    // arrays must keep the same length and order.
    Pattern pattern[] = new Pattern[] { 
        WikiRenderer.wikiBoldPattern, 
        WikiRenderer.wikiBoldItalicPattern,
        WikiRenderer.wikiItalicPattern, 
        WikiRenderer.wikiBoldFixedPattern, 
        WikiRenderer.wikiFixedPattern 
    };

    Perl5Substitution substitution[] = new Perl5Substitution[] { 
        WikiRenderer.wikiBoldSubst, 
        WikiRenderer.wikiBoldItalicSubst, 
        WikiRenderer.wikiItalicSubst, 
        WikiRenderer.wikiBoldFixedSubst, 
        WikiRenderer.wikiFixedSubst 
    };

    for (int i = 0; i < pattern.length; i++) {
      Pattern pat = pattern[i];
      Perl5Substitution subst = substitution[i];
      // A StackOverflowError from one pattern is swallowed: ret keeps the text from before that
      // pattern and the loop goes on with the next one.
      try {
        ret = org.apache.oro.text.regex.Util.substitute(m, pat, subst, ret, -1);
      } catch (StackOverflowError e) {
        if (logger.isTraceEnabled()) {
          logger.trace("StackOverflowError occured in WikiRender.processWikiStyle(...) while processing pattern "+i+" for following wiki text with locale = '" + loc + "' and hints = " + hints + ".\n########################\n" + ret + "\n########################");   
        }
      }
    }

    // Now images
    ret = processWikiImage(processWikiImageDim(ret, m, loc), m, loc);

    // The email and backslash substitutions run after the images, on their output; a limit of -1
    // substitutes every match.
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiEmailPattern, WikiRenderer.wikiEmailSubst, ret, -1);

    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiBackslashPattern, WikiRenderer.wikiBackslashSubst, ret, -1);

    return ret;
  }
  
  /**
   * Replaces each danger block with a msg tag at level danger holding group 1 of the match; the
   * current paragraph is closed before it and a new one opened after, so the output stays balanced
   * inside the <p> wrapper.
   */
  static String processWikiError(final String s, final Perl5Matcher m, final Locale loc, final WikiRenderingHints hints) {
    StringBuffer sb = new StringBuffer();

    int last = 0;
    
    PatternMatcherInput input = new PatternMatcherInput(s);
    // preMatch copies the text between the previous match end and this match, and last records
    // where the unconsumed tail starts for the final append.
    while (m.contains(input, WikiRenderer.wikiDANGERPattern)) {
      sb.append(input.preMatch());
      
      MatchResult mr = m.getMatch();
      
      String err = mr.group(1);
      
      sb.append("</p>\n").
         append("<daldator:msg data-daldator-level=\"danger\">").
         append("<p>" + err + "</p>").
         append("</daldator:msg>\n<p>");
    
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    
    // With no match, last stays 0 and the whole input is returned unchanged.
    sb.append(s.substring(last));
    return sb.toString();
  }

  
  /**
   * Same scheme as processWikiError, using the disclaimer pattern and level warning.
   */
  static String processWikiDisclaimer(final String s, final Perl5Matcher m, final Locale loc, final WikiRenderingHints hints) {
    StringBuffer sb = new StringBuffer();

    int last = 0;
    
    PatternMatcherInput input = new PatternMatcherInput(s);
    while (m.contains(input, WikiRenderer.wikiDISCLAIMERpattern)) {
      sb.append(input.preMatch());
      
      MatchResult mr = m.getMatch();
      
      String err = mr.group(1);
      
      sb.append("</p>\n").
         append("<daldator:msg data-daldator-level=\"warning\">").
         append("<p>" + err + "</p>").
         append("</daldator:msg>\n<p>");
    
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    
    sb.append(s.substring(last));
    return sb.toString();
  }
  
  /**
   * Same scheme again, using the info pattern and level info.
   */
  static String processWikiInfo(final String s, final Perl5Matcher m, final Locale loc, final WikiRenderingHints hints) {
    StringBuffer sb = new StringBuffer();

    int last = 0;
    
    PatternMatcherInput input = new PatternMatcherInput(s);
    while (m.contains(input, WikiRenderer.wikiINFOPattern)) {
      sb.append(input.preMatch());
      
      MatchResult mr = m.getMatch();
      
      String err = mr.group(1);
      
      sb.append("</p>\n").
         append("<daldator:msg data-daldator-level=\"info\">").
         append("<p>" + err + "</p>").
         append("</daldator:msg>\n<p>");
    
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    
    sb.append(s.substring(last));
    return sb.toString();
  }
  
  // /////////////////////////////////////////////////////
  //
  // Blocks
  //
  // /////////////////////////////////////////////////////
 
  static Perl5Substitution wikiH1Subst = new Perl5Substitution("</p>\n<h1>$1</h1>\n<p>");
  /**
   * Each heading substitution puts group 1 of its pattern in an h tag and closes and reopens the
   * paragraph around it, like the level-one form above.
   */
  static Perl5Substitution wikiH2Subst = new Perl5Substitution("</p>\n<h2>$1</h2>\n<p>");
  static Perl5Substitution wikiH3Subst = new Perl5Substitution("</p>\n<h3>$1</h3>\n<p>");

  
  /**
   * Runs line breaks, separators, headings, blockquotes and divs in that order; each call is a
   * full pass over the previous result.
   */
  static String processWikiBlock(final String s, final Perl5Matcher m, final Locale loc, final WikiRenderingHints hints) {
    String ret = s;
    
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiNewlinePattern, WikiRenderer.wikiNewlineSubst, ret, -1);
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiBreaklinePattern, WikiRenderer.wikiBreaklineSubst, ret, -1);
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiSeparatorPattern, WikiRenderer.wikiSeparatorSubst, ret, -1);
    
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiH1Pattern, wikiH1Subst, ret, -1);
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiH2Pattern, wikiH2Subst, ret, -1);
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiH3Pattern, wikiH3Subst, ret, -1);

    // The blockquote substitution runs three times, each pass on the output of the last, so text
    // that only matches after one rewrite can still be converted by the next.
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiBLOCKQUOTEPattern, WikiRenderer.wikiBLOCKQUOTESubst, ret, -1);
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiBLOCKQUOTEPattern, WikiRenderer.wikiBLOCKQUOTESubst, ret, -1);
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiBLOCKQUOTEPattern, WikiRenderer.wikiBLOCKQUOTESubst, ret, -1);
    
    // The first div pass uses the DIV pattern with the DIV2 substitution; the four passes after it
    // use the DIV2 pattern with that same substitution.
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiDIVPattern, WikiRenderer.wikiDIV2Subst, ret, -1);
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiDIV2Pattern, WikiRenderer.wikiDIV2Subst, ret, -1);
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiDIV2Pattern, WikiRenderer.wikiDIV2Subst, ret, -1);
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiDIV2Pattern, WikiRenderer.wikiDIV2Subst, ret, -1);
    ret = org.apache.oro.text.regex.Util.substitute(m, WikiRenderer.wikiDIV2Pattern, WikiRenderer.wikiDIV2Subst, ret, -1);
    
    return ret;
  }
  
  // /////////////////////////////////////////////////////
  //
  // <img> ...
  //
  // /////////////////////////////////////////////////////
  
  static String processWikiImage(final String s, final Perl5Matcher m, final Locale loc) {
    StringBuffer sb = new StringBuffer();
    
    int last = 0;
    
    PatternMatcherInput input = new PatternMatcherInput(s);
    // Each image match becomes a media tag whose source is the file document id when group 1 names
    // a known file, else the raw group 1 text; group 3 is appended right after the tag so the text
    // it captured is kept.
    while (m.contains(input, WikiRenderer.wikiImgPattern)) {
      sb.append(input.preMatch());
      
      MatchResult mr = m.getMatch();
      String src = mr.group(1);
      FileDocument fd = FileDocument.getFileDocumentFromFilename(src);
      String neww = mr.group(3);
      sb.append("<daldator:media data-daldator-source=\"").
         append(fd != null ? fd.getId() : src).
         append("\"/>").
         append(neww);
      
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    
    sb.append(s.substring(last));
    return sb.toString();
  }

  /**
   * Called before processWikiImage on the same text, so images with dimensions are converted
   * first.
   */
  static String processWikiImageDim(final String s, final Perl5Matcher m, final Locale loc) {
    StringBuffer sb = new StringBuffer();

    int last = 0;
    
    PatternMatcherInput input = new PatternMatcherInput(s);
    while (m.contains(input, WikiRenderer.wikiImgDimPattern)) {
      sb.append(input.preMatch());
      
      MatchResult mr = m.getMatch();
      String src = mr.group(1);
      FileDocument fd = FileDocument.getFileDocumentFromFilename(src);
      // A missing width or height group becomes an empty string, and an empty value leaves its
      // attribute out; e.g. width 100 with no height yields only the width attribute with value
      // 100.
      String width = Util.getString(mr.group(3), "");
      String height = Util.getString(mr.group(4), "");
      sb.append("<daldator:media data-daldator-source=\"").
         append(fd != null ? fd.getId() : src).
         append("\"");
      if (Util.notEmpty(width)) {
        sb.append(" data-daldator-width=\"").append(width).append("\"");
      }
      if (Util.notEmpty(height)) {
        sb.append(" data-daldator-height=\"").append(height).append("\"");
      }
      sb.append("/>");
      
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    
    sb.append(s.substring(last));
    return sb.toString();
  }
  
  //   /////////////////////////////////////////////////////
  //
  // Media (png, mp3, resize image)
  //
  // /////////////////////////////////////////////////////

  static String processWikiMedia(final String s, final Perl5Matcher m, final Locale loc, WikiRenderingHints hints) {
    StringBuffer sb = new StringBuffer();

    Channel channel = Channel.getChannel();
    JcmsContext jcmsContext = channel.getCurrentJcmsContext();
    
    PatternMatcherInput input = new PatternMatcherInput(s);
    
    // The base URL comes from the hints when set, else from the current context, else from the
    // channel URL; it is passed to the map-based overload.
    String defaultBaseUrl = jcmsContext != null ? jcmsContext.getBaseUrl() : channel.getUrl();
    String baseUrl = Util.getString(hints.getBaseUrl(), defaultBaseUrl);
    
    // A separate matcher scans attributes inside the macro so the outer matcher m keeps its state
    // for the outer loop.
    Perl5Matcher attrMatcher = new Perl5Matcher();

    int last = 0;
    while (m.contains(input, WikiRenderer.wikiMediaPattern)) {
      sb.append(input.preMatch());
      
      MatchResult mr = m.getMatch();
      String macroStr = mr.group(0);
      
      Map<String, String> attrs = new HashMap<String, String>(4);
      
      PatternMatcherInput macroInput = new PatternMatcherInput(macroStr);
      while (attrMatcher.contains(macroInput, WikiRenderer.wikiAttributePattern)) {
        MatchResult attrMr = attrMatcher.getMatch();
        // Attributes are read three groups at a time: group j+1 is the name and j+2 the value.
        // Names are lower-cased, so PATH and path are one key, and a later duplicate overwrites an
        // earlier one.
        for (int j=0; j < attrMr.groups(); j += 3) {
          String key = attrMr.group(j + 1);
          String value = attrMr.group(j + 2);
          attrs.put(key.toLowerCase(), value);
        }
      }

      processWikiMedia(sb, baseUrl, attrs);
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    
    sb.append(s.substring(last));
    return sb.toString();
  }
  
  /**
   * Appends one media tag built from path, width and height; a missing or empty path appends
   * nothing, so the macro text is dropped from the output. Width or height that comes back as 0
   * (the default) is left out, e.g. width 320 alone yields only a width attribute of 320.
   */
  static void processWikiMedia(StringBuffer sb, String baseUrl, Map<String, String> attrs) {
    String path = Util.getString(attrs.get("path"), null);
    int width = Util.toInt(attrs.get("width"), 0);
    int height = Util.toInt(attrs.get("height"), 0);
    
    if (Util.isEmpty(path)) {
      return;
    }
    
    // A path naming a known file document is replaced by that document's id; otherwise the path
    // itself is the source.
    FileDocument fd = FileDocument.getFileDocumentFromFilename(path);
    String source = fd != null ? fd.getId() : path;
    
    sb.append("<daldator:media data-daldator-source=\"").
       append(source).
       append("\"");
    if (width != 0) {
      sb.append(" data-daldator-width=\"").append(width).append("\"");
    }
    if (height != 0) {
      sb.append(" data-daldator-height=\"").append(height).append("\"");
    }
    sb.append("/>");
  }
  
  //   /////////////////////////////////////////////////////
   //
   // Mention
   //
   // /////////////////////////////////////////////////////
  static String processWikiMention(final String s, final Perl5Matcher m, final Locale loc, WikiRenderingHints hints) {
    // With mentions turned off the text is returned as is.
    if (!MentionManager.getInstance().isMentionEnabled()) {
      return s;
    }
    
    StringBuffer sb = new StringBuffer();
    
    int last = 0;
    
    PatternMatcherInput input = new PatternMatcherInput(s);
    while (m.contains(input, WikiRenderer.wikiMentionPattern)) {
      MatchResult mr = m.getMatch();
      
      // Group 2 of the mention match is tested against the mention mail prefix pattern; its group
      // 1 is the email prefix used to look up the member.
      String svnFullWord = mr.group(2);
      Matcher matcher = MentionManager.getInstance().getMentionMailPrefixPattern().matcher(svnFullWord);
      if (matcher.find()) {
        String prefixFullMail = matcher.group(1);
        Member member = MentionManager.getInstance().getMemberFromEmailPrefix(prefixFullMail);
        // Only a resolved member consumes the match, by moving the begin offset past it. For an
        // unresolved match the offset stays put, so its text is still copied later by the next
        // preMatch or the final tail append.
        if (member != null) {
          // The match is split around the mention: text before the first @ and text after the
          // email prefix are kept, and only the prefix becomes the mention tag; e.g. " @abc," with
          // prefix abc yields " ", the tag, then ",".
          String charBeforeMention = StringUtils.substringBefore(mr.group(0), "@");
          sb.append(input.preMatch() + charBeforeMention);
          
          sb.append("<daldator:mention data-daldator-id=\"" + member.getId() + "\"/>");
          String charAfterMention = StringUtils.substringAfter(mr.group(0), prefixFullMail);
          sb.append(charAfterMention);
          
          last = input.getMatchEndOffset();
          input.setBeginOffset(input.getMatchEndOffset());
        }
      }
    }
    
    sb.append(s.substring(last));
    return sb.toString();
  }
  
  
  // /////////////////////////////////////////////////////
  //
  // [[Publication]] or [[email]] ...
  //
  // /////////////////////////////////////////////////////

  static String processWikiLink(final String s, final Perl5Matcher m, final Locale loc, WikiRenderingHints hints) {
    StringBuffer sb = new StringBuffer();
    
    int last = 0;
    
    Channel channel = Channel.getChannel();
    Perl5Matcher pm = new Perl5Matcher();
    PatternMatcherInput input = new PatternMatcherInput(s);
    
    // Unlike processWikiMedia, the base URL here defaults to an empty string, so unknown upload
    // paths become relative hrefs.
    String baseUrl = Util.getString(hints.getBaseUrl(), "");
    
    while (m.contains(input, WikiRenderer.wikiLinkPattern)) {
      sb.append(input.preMatch());
      
      MatchResult mr = m.getMatch();
      String linkTo = mr.group(1);
      String name = mr.group(2);
      
      // queryStr is only set in the descriptive URL case and is appended to the data id.
      String queryStr = "";
      if (linkTo != null) {
        linkTo = linkTo.trim();
      }
      
      if (linkTo != null) {
        String prefix = "display.jsp?id=";
        
        // Case 1 : [[display.jsp?id=ID]]
        if (linkTo.startsWith(prefix)) {
          linkTo = linkTo.substring(prefix.length(), linkTo.length());
        }
        
        // Case 2 : Descriptive URL
        else if (DescriptiveURLs.isEnabled()){
          String id = DescriptiveURLs.getId(linkTo);
          if (channel.getData(id) != null) {
            int paramIdx = linkTo.indexOf('?');
            queryStr = paramIdx != -1 ? linkTo.substring(paramIdx) : "";
            linkTo = id;
          }
        }
      }
      
      // Format name
      if (Util.isEmpty(name)) {
        name = null;
      }
      
      // Branches are tried in order: existing data id, upload path, email, URL, publication title,
      // and finally the raw target used as an id.
      Data p = channel.getData(linkTo);
      if (p != null) {
        sb.append("<daldator:link ").
           append("data-daldator-id=\"").append(p.getId()).append(queryStr).append("\">");
        sb.append(name != null ? name: "");
        sb.append("</daldator:link>");
      }
      // Handle upload/ paths
      else if (linkTo != null && linkTo.startsWith("upload/")) {
        FileDocument fd = FileDocument.getFileDocumentFromFilename(linkTo);
        // Link text is the given name; else, when no file document matches, the last path segment
        // (upload/docs/a.pdf gives a.pdf); else it stays empty.
        String linkName = null;
        if (name != null) {
          linkName = name;
        } else if (fd == null){
          int nameIdx = linkTo.lastIndexOf('/');
          linkName = nameIdx != -1 && nameIdx < linkTo.length() ? linkTo.substring(nameIdx + 1) : linkTo;
        }
        
        if (fd != null) {
          sb.append("<daldator:link ").
            append("data-daldator-id=\"").append(fd.getId()).append("\">");
          sb.append(linkName != null ? linkName : "");
          sb.append("</daldator:link>");
        } else {
          sb.append("<a ").
             append("href=\"").append(baseUrl).append(linkTo).append("\">");
            sb.append(linkName != null ? linkName: "");
           sb.append("</a>");
        }
      } else if (pm.matches(linkTo, WikiRenderer.emailPattern)) {  // email
        sb.append("<a href=\"").
           append("mailto:").append(linkTo).append("\">");
        sb.append(name != null ? name : linkTo);
        sb.append("</a>");
      } else if (pm.matches(linkTo, WikiRenderer.urlPattern)) {
        // The ampersand-escaped URL is used both in the href and as the fallback link text.
        String link = ServletUtil.escapeAmpersand(linkTo);
        sb.append("<a ").
           append("href=\"").append(link).append("\">");
        sb.append(name != null ? name: link);
        sb.append("</a>");
      } else {
        // We have to check Publication.
        Set<Publication> setPublications = channel.getPublicationSetFromTitle(linkTo);
        
        // A title shared by several publications yields one link tag per publication, separated by
        // commas, all with the same label.
        if (!setPublications.isEmpty()) {
          Iterator<Publication> itPublic = setPublications.iterator();
          while (itPublic.hasNext()) {
            Publication pub = itPublic.next();
            sb.append("<daldator:link ").
               append("data-daldator-id=\"").append(pub.getId()).append("\">");
            sb.append(name != null ? name : "");
            sb.append("</daldator:link>");
            
            if(itPublic.hasNext()){
              sb.append(", ");
            }
          }
        } else {
          // When nothing else matches, the target text is written as a data id as it stands.
          sb.append("<daldator:link ").
          append("data-daldator-id=\"").append(linkTo).append("\">");
          sb.append(name != null ? name : "");
          sb.append("</daldator:link>");
        }
      }
      
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    sb.append(s.substring(last));
    return sb.toString();
  }
  
  // /////////////////////////////////////////////////////
  //
  // [[include/]] ...
  //
  // /////////////////////////////////////////////////////
  
  static String processWikiInclude(final String s, final Perl5Matcher m, final Locale loc, WikiRenderingHints hints) {
    StringBuffer sb = new StringBuffer();
    
    int last = 0;
    
    Channel channel = Channel.getChannel();
    Perl5Matcher pm = new Perl5Matcher();
    PatternMatcherInput input = new PatternMatcherInput(s);
    while (m.contains(input, WikiRenderer.wikiIncludePattern)) {
      MatchResult mr = m.getMatch();
      String name = mr.group(1);
      String params = mr.group(2);
      
      // The replacement template comes from the channel property wiki.shortcode.<name>.2jhtml; a
      // missing or empty property means the shortcode is unknown.
      String result = channel.getProperty("wiki.shortcode." + name + ".2jhtml", "" );
      // continue skips the shortcode without moving the begin offset, so its text stays in the
      // span that the next preMatch or the final tail append copies out unchanged.
      if (Util.isEmpty(result)) {
        // Unknown shortcode: left as is in the output
        continue;
      }
      
      sb.append(input.preMatch());
      
      // Each parameter fills two placeholder forms: {key} with the raw value, and {param:key} with
      // &key= plus the URL-encoded value; quoteReplacement keeps $ and backslashes in values
      // literal.
      if (Util.notEmpty(params)) {
        PatternMatcherInput paramInput = new PatternMatcherInput(params);
        while (pm.contains(paramInput, WikiRenderer.wikiIncludeParamPattern)) {
          MatchResult paramMr = pm.getMatch();
          
          String key = paramMr.group(1);
          String value = paramMr.group(2);
          result = result.replaceAll("\\{" + key + "\\}", Matcher.quoteReplacement(value));
          result = result.replaceAll("\\{param\\:" + key + "\\}", Matcher.quoteReplacement("&" + key + "=" + HttpUtil.encodeForURL(value)));
        }
      }
      // Unfilled placeholders are then removed: an attribute whose value is a brace placeholder
      // naming that same attribute is dropped with its leading space, via the named backreference,
      // and any {param:word} left over is erased.
      String removeParamRegex = " (?<paramName>data-daldator-\\w+)=\"\\{\\k<paramName>\\}\"";
      result = result.replaceAll(removeParamRegex, "");
      result = result.replaceAll("\\{param\\:\\w+\\}", "");
      sb.append(result);
      last = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    sb.append(s.substring(last));
    return sb.toString();
  }
}
