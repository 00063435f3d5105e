package com.daldator.jcms;

import com.daldator.jcms.context.JcmsContext;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Wysiwyg content renderer.
 * This applies to the wysiwyg field a sequence of rewriting filter during front
 * rendering.
 * <p>
 * The filter sequence is:
 * <ol>
 * <li>PolicyManager based filter before rendering.
 * <li>Medias rewriting, if enabled by the property <code>wysiwyg.medias-rewrite.enabled</code>.
 * <li><code>$baseUrl</code> (or <code>${baseUrl}</code>) => base url. This tweak enable the user to declare 
 * absolute link to css ressources by using <code>$baseUrl/css/mystyle.css</code> notation
 * instead of referencing the local servername (eg.: <code>http://www.site.example/css/mystyle.css</code>).
 * This notation enables template to be reused at variable location.
 * <li>PolicyManager based filter after rendering.
 * </ol>
 */
public class WysiwygRenderer implements JcmsConstants {

  public static final String REVISION = "$Revision: 58447 $";

  private static final Logger logger = Logger.getLogger(WysiwygRenderer.class);

  private static Channel channel;

  static {
    channel = Channel.getChannel();
  }

  public static String processWysiwyg(String wysiwyg, Locale locale) {
    if (wysiwyg == null) {
      return null;
    }
    // The order is policy pre-filter, media rewrite, base url, then policy post-filter.
    String res = Channel.getChannel().getPolicyManager().beforeRendering(wysiwyg, locale);

    if (channel.getBooleanProperty("wysiwyg.medias-rewrite.enabled", false)) {
      res = WysiwygMediasRewriter.rewriteMedias(res);
    }
    res = processWysiwygBaseUrl(res, locale);

    return Channel.getChannel().getPolicyManager().afterRendering(res, locale);
  }

  static Perl5Compiler regexpCompiler = new Perl5Compiler();
  static Pattern baseUrlPattern = null;
  static {
    try {
      // Each brace is optional on its own, so "$baseUrl", "${baseUrl}", "${baseUrl" and
      // "$baseUrl}" are all replaced.
      baseUrlPattern = regexpCompiler.compile("\\${?baseUrl}?");
    } catch (MalformedPatternException e) {
      logger.warn("An exception occured while compiling wysiwyg perl5 pattern", e);
    }
  }

  public static String processWysiwygBaseUrl(String wysiwyg, Locale locale) {
    // A cheap substring test skips the regex work when the token cannot occur.
    if (-1 == wysiwyg.indexOf("baseUrl")) {
      return wysiwyg;
    }
    JcmsContext jcmsContext = channel.getCurrentJcmsContext();
    // Outside a request context, the channel url is used instead.
    String baseUrl = (jcmsContext != null) ? jcmsContext.getBaseUrl() : channel.getUrl();
    Perl5Matcher matcher = new Perl5Matcher();
    // allows '^' to match the beginning of each line. Note that setMultiline(boolean) will not affect instances of EOLs other than the newline character.
    matcher.setMultiline(true);
    StringBuffer modifiedWysiwyg = new StringBuffer();
    int lastMatchEnd = 0;
    PatternMatcherInput input = new PatternMatcherInput(wysiwyg);
    while (matcher.contains(input, baseUrlPattern)) {
      // The begin offset is moved to the previous match end, so preMatch() yields only the text
      // since the last replacement.
      modifiedWysiwyg.append(input.preMatch());
      modifiedWysiwyg.append(baseUrl);
      lastMatchEnd = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    // Copies the tail after the last match. With no match, lastMatchEnd stays 0 and the whole text
    // is copied. For example, "$baseUrl/css/a.css" becomes the base url followed by "/css/a.css".
    modifiedWysiwyg.append(wysiwyg.substring(lastMatchEnd));
    return modifiedWysiwyg.toString();
  }
  
}
