package com.daldator.jcms.wysiwyg;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.unifiedinsert.InsertionContext;
import com.daldator.jcms.unifiedinsert.MenuItem;
import com.daldator.jcms.unifiedinsert.UnifiedInsertManager;
import com.daldator.util.MapUtils;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Utility class for Wysiwyg content rendering.
 */
public final class WysiwygRenderer implements JcmsConstants {

  /** The Constant REVISION. */
  public static final String            REVISION = "$Revision: 135728 $";

  private static final Logger           LOG      = Logger.getLogger(WysiwygRenderer.class);

  private static final Channel          CHANNEL  = Channel.getChannel();

  private WysiwygRenderer() {
  	// no instanciation
  }
  
  /**
   * Wysiwyg rendering with default hints. This 
   * method is a helper which does the same as: <pre><code>processWysiwyg(content, locale, null);</code></pre>
   * @param  content the Wysiwyg content which should be rendered
   * @param  locale the current locale
   * @return the content's rendered in HTML
   */
  public static String processWysiwyg(String content, Locale locale) {
    return processWysiwyg(content, locale, null);
  }

  /**
   * This method renders the Wysiwyg content in HTML so that it can be displayed. <br>
   * <br>
   * Following technical steps are applied:
   * <ul>
   * <li>apply the beforeRendering policy filters.
   * <li>process any JCMS specific tag of a wysiwyg content.
   * <li>rewrite medias if enabled.
   * <li>replace baseUrl macro in content by the current context's baseUrl.
   * <li>give an absolute URL to a relative anchor.
   * <li>apply the afterRendering policy filters.
   * </ul>
   *
   * @param jhtml the Wysiwyg content
   * @param lang  the Wysiwyg Language
   * @param renderingHints parametrized rendering
   * @return the JHTML Wysiwyg jhtml for display.
   */
  public static String processWysiwyg(String jhtml, Locale lang, WysiwygRenderingHints renderingHints) {
    if (jhtml == null) {
      return null;
    }
    
    // 1. Apply beforeRendering policy filters
    String result = WysiwygPolicyManager.getInstance().beforeRendering(jhtml, lang);
    
    // 2. Do common rendering processing zone
    // JHTML processing
    result = JHTMLRenderer.processJHTML(result, lang, renderingHints);
    
    // Runs before the baseUrl replacement, so cleanMediaUrl still sees "${baseUrl}" placeholders
    // in media URLs.
    if (CHANNEL.getBooleanProperty("wysiwyg.medias-rewrite.enabled", false)) {
      // Medias rewrite
      result = WysiwygMediasRewriter.rewriteMedias(result);  
    }

    // JHTML Process baseURL in Wysiwyg
    result = processWysiwygBaseUrl(result, lang);
    
    // Relative anchor process
    boolean addBaseUrlInAnchorHref = CHANNEL.getBooleanProperty("wysiwyg.absolute-anchor.enabled", true);
    // Outside a servlet request no anchor is rewritten.
    HttpServletRequest req = CHANNEL.getCurrentServletRequest();
    if (addBaseUrlInAnchorHref && req != null) {
      String baseUrl;
      if (req.getMethod().equals("GET")) {
        // For GET request it is easy to get the current URL
        baseUrl = ServletUtil.getUrl(req);
      } else if (req.getMethod().equals("POST") && "XMLHttpRequest".equals(req.getHeader("X-Requested-With")) && Util.notEmpty(req.getHeader("Referer"))) {
        // For XHR POST, use the data display URL, or else the Referer
        if (renderingHints != null && renderingHints.getData() != null) {
          baseUrl = renderingHints.getData().getDisplayUrl(CHANNEL.getCurrentUserLocale());
        } else {
          baseUrl = req.getHeader("Referer");
        }
      } else {
        // For non-xhr POST clean it
        baseUrl = ServletUtil.getUrlWithUpdatedParams (req, null, null, "");
      }
      result = relativeToAbsoluteAnchors(result, baseUrl);
    }
    
    // Apply afterRendering policy filters
    return WysiwygPolicyManager.getInstance().afterRendering(result, lang);
  }

  /**
   * Only used by the static block below, to compile baseUrlPattern once.
   */
  static Perl5Compiler regexpCompiler = new Perl5Compiler();

  /**
   * The compiled pattern to search for "${baseUrl}" or "$baseUrl"
   */
  static org.apache.oro.text.regex.Pattern baseUrlPattern;

  static {
    try {
      // Also matches "${baseUrl" and "$baseUrl}", since each brace is optional on its own. If
      // compiling fails, baseUrlPattern stays null.
      baseUrlPattern = regexpCompiler.compile("\\${?baseUrl}?");
    } catch (MalformedPatternException e) {
      LOG.warn("An exception occured while compiling wysiwyg perl5 pattern", e);
    }
  }

  /**
   * This method will search for occurence of "${baseUrl}" or "$baseUrl" within the jhtml content.
   * If found, these occurences will be replaced by the base url of the current context or the
   * application url.
   *
   * @param jhtml
   *          a "jhtml" content
   * @return the jhtml after "${baseUrl}" replacement.
   */
  public static String processWysiwygBaseUrl(String jhtml, Locale lang) {

    // If there is nothing to replace, just return
    if (-1 == jhtml.indexOf("baseUrl")) {
      return jhtml;
    }

    // The context base URL is preferred; without a current context the site URL is used.
    JcmsContext currentContext = CHANNEL.getCurrentJcmsContext();

    String baseUrl = currentContext != null ? currentContext.getBaseUrl() : CHANNEL.getUrl();

    // A fresh matcher per call, since Perl5Matcher keeps match state between calls.
    Perl5Matcher perlMatcher = new Perl5Matcher();
    perlMatcher.setMultiline(true);
    StringBuffer newJhtml = new StringBuffer();

    PatternMatcherInput input = new PatternMatcherInput(jhtml);
    int lastEndOffset = 0;
    while (perlMatcher.contains(input, baseUrlPattern)) {
      newJhtml.append(input.preMatch());
      newJhtml.append(baseUrl);
      lastEndOffset = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    // lastEndOffset stays 0 when "baseUrl" appears only without '$', so the content is copied
    // whole.
    newJhtml.append(jhtml.substring(lastEndOffset));

    return newJhtml.toString();
  }

  /**
   * Matches any whitespace-preceded href attribute with a non-empty quoted value, not only on <a>.
   * The captured quotes are re-emitted unchanged.
   */
  private static final String URL_REGEXP = "((?:\\shref)=[\"'])([^'\"]+)([\"'])";

  private static final Pattern URL_PATTERN = Pattern.compile(URL_REGEXP);

  /**
   * This method transforms each anchor relative href to an absolute one.
   *
   * @return the input wysiwyg HTML content whith each relative <a href> updated
   */
  public static String relativeToAbsoluteAnchors(String htmlString, String baseUrl) {
    if (Util.isEmpty(htmlString)) {
      return htmlString;
    }
    Matcher urlMatcher = URL_PATTERN.matcher(htmlString);
    StringBuffer result = new StringBuffer();
    while (urlMatcher.find()) {
      String prefix = urlMatcher.group(1);
      String href = urlMatcher.group(2);
      String suffix = urlMatcher.group(3);
      // Quoted so '$' and '\' in the URLs stay literal.
      urlMatcher.appendReplacement(result, Matcher.quoteReplacement(prefix + relativeToAbsoluteAnchor(href, baseUrl) + suffix));
    }
    urlMatcher.appendTail(result);
    return result.toString();
  }

  private static String relativeToAbsoluteAnchor(String href, String baseUrl) {
    // If the href starts with a '#', handle the jump on anchor case
    // by including the full url to the href.
    // A lone '#' is left unchanged.
    if (href.startsWith("#") && !href.equals("#")) {
      return baseUrl + href;
    }
    return href;
  }
  
  /**
   * insertionContext must not be null, and every menu item must be a MenuItem or the cast fails.
   * Returns null when serialization fails.
   */
  public static String getWysiwygEditorInfosAsJson(String wysiwygHtml, InsertionContext insertionContext) {

    // DataInfos from the wysiwyg
    Set<?> data = JHTMLRenderer.extractDataInfos(wysiwygHtml, insertionContext.getLoggedMember(), insertionContext.getUserLocale());

    // Menu items
    Set<?> menuItemsObj = UnifiedInsertManager.getInstance().getMenuItems(insertionContext);

    // All send JcmsData, as JSON string
    Set<WysiwygMenuItem> menuItems = new LinkedHashSet<WysiwygMenuItem>();
    if (menuItemsObj != null) {
      for (Object obj : menuItemsObj) {
        MenuItem item = (MenuItem)obj;
        menuItems.add(new WysiwygMenuItem(item, insertionContext));
      }
    }
    String json = null;
    try {
      Map<?, ?> value = MapUtils.builder()
                                .put("dataInfos", data)
                                .put("menuItems", menuItems)
                                .build();
      json = new ObjectMapperBuilder().getMapper().writeValueAsString(value);
      LOG.debug("RESULT: " + json);
    } catch (JsonProcessingException e) {
      LOG.warn("Could not serialize the JCMS data to JSON: " + e.getMessage(), e);
    }
    return json;
  }
  
}
