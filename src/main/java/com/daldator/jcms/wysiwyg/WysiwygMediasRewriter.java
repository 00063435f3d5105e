package com.daldator.jcms.wysiwyg;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.media.MediaManager;
import com.daldator.servlet.http.CapturingResponseWrapper;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Utility to rewrite <object> tags inside WYSIWYG 
 * content into JCMS media HTML block.<br/><br/>
 * 
 * This rewriter can be enabled with the property 
 * `<tt>wysiwyg.medias-rewrite.enabled</tt>` and it using 
 * the Request dispatcher technique or a iframe fallback 
 * technique configured by `<tt>wysiwyg.medias-rewrite.use-dispatcher</tt>`
 * and `<tt>wysiwyg.medias-rewrite.use-iframe</tt>`
 * 
 */
public class WysiwygMediasRewriter {

  private static final Logger   logger  = Logger.getLogger(WysiwygMediasRewriter.class);
  private static final Channel channel = Channel.getChannel();

  /**
   * Non-greedy, so a match ends at the first closing tag. With DOTALL the dot also crosses line
   * breaks, so an <object> whose markup spans several lines is matched.
   */
  private static final String OBJECT_REGEXP = "<(?:object)(.*?)</object>";
  private static final Pattern OBJECT_PATTERN = Pattern.compile(OBJECT_REGEXP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  // Overrides this property to use iFrame fallback first
  private static final boolean USE_REQUEST_DISPATCHER = channel.getBooleanProperty("wysiwyg.medias-rewrite.use-dispatcher", true);
  private static final boolean USE_IFRAME = channel.getBooleanProperty("wysiwyg.medias-rewrite.use-iframe", true);
  /**
   * Default whitelist accepts any non-empty URL that does not contain "player", any character,
   * then "swf". For example "/upload/clip.mp4" passes and "/flash/player.swf?f=a" does not. Read
   * once when the class loads.
   */
  private static final String SUPPORTED_URL_REGEX = channel.getProperty("wysiwyg.medias-rewrite.supported-url-regex", "^((?!player.swf).)+$");
  private static final Pattern SUPPORTED_URL_PATTERN = Pattern.compile(SUPPORTED_URL_REGEX);
  
  /**
   * Rewrite HTML content having <object> tag into
   * JCMS media HTML block. 
   * 
   * @param htmlContent WYSIWYG content containing <object> tag to be rewriten
   * @return <object> rewritten WYSIWYG content
   * 
   */
  public static String rewriteMedias(String htmlContent) {
    if (Util.isEmpty(htmlContent)) {
      return htmlContent;
    }
    
    if (!canRewrite()) {
      return htmlContent;
    }
    
    // Parse HTML fragment looking for <object> tag
    Matcher matcher = OBJECT_PATTERN.matcher(htmlContent);
    
    // Prepare result string
    boolean hasBeenRewritten = false;
    // StringBuffer is the type Matcher.appendReplacement accepts here.
    StringBuffer sb = new StringBuffer();
    
    // Rewrite <object> fragment into Media template content
    while (matcher.find()) {
      String objectFragment = matcher.group(0);
      String rewrittenFragment = rewriteObject(objectFragment);
      // Quoted so that '$' and '\' in the rendered HTML are copied literally rather than read as
      // group references.
      matcher.appendReplacement(sb, Matcher.quoteReplacement(rewrittenFragment));
      // Identity check on purpose: rewriteObject returns the very same instance whenever it leaves
      // a fragment as is, so any other return counts as a rewrite.
      if (rewrittenFragment != objectFragment) {
        hasBeenRewritten = true;
      }
    }
    
    // When nothing changed, the partly built buffer is dropped and the input is returned
    // untouched, skipping appendTail.
    if (!hasBeenRewritten) {
      return htmlContent;
    }
    
    // Append end of string and return
    matcher.appendTail(sb);
    return sb.toString();
  }

  /**
   * Turns one matched <object> fragment into rendered media HTML. It never throws. On a missing
   * URL, an empty rendering or any exception it returns the original instance, which rewriteMedias
   * relies on.
   */
  static String rewriteObject (String objectFragment) {
    try {
      // Parse it
      Element obj = parseObjectElement(objectFragment);
      // Determine media URL
      String mediaUrl = getMediaUrl(obj);
      if (mediaUrl == null) {
        return objectFragment;
      }
      // Cleaned only after getMediaUrl approved it, so the whitelist sees the URL as written in
      // the content.
      mediaUrl = cleanMediaUrl(mediaUrl);
      // Extract media size once for fallback in case it cannot be rendered otherwise
      int[] mediaSize = getMediaSize(obj);
      
      // Render Media using its own JCMS path
      String renderedMedia = renderMedia (mediaUrl, mediaSize[0], mediaSize[1]);
      if (Util.notEmpty(renderedMedia)) {
        if (logger.isDebugEnabled()) {
          logger.debug("Wysiwyg <object> rewritten successfuly for media '"+mediaUrl+"', size={"+mediaSize[0]+","+mediaSize[1]+"}.");
        }
        if (logger.isTraceEnabled()) {
          logger.trace(" - Before (new line stripped for log) : " + objectFragment.replace("\n", " "));
          logger.trace(" - After  (new line stripped for log) : " + renderedMedia.replace("\n", " "));
        }
        return renderedMedia;
      } else {
        // Could not be rewritten
        return objectFragment;
      }
    } catch (Exception ex)  {
      // Could not be rewritten
      if (logger.isDebugEnabled()) {
        logger.debug("Wysiwyg <object> tag could not be rewritten : " + objectFragment, ex);
      }
      return objectFragment;
    }
  }
  
  /**
   * Lists the FileDocuments referenced by <object> tags in order of first appearance, with
   * duplicates collapsed. Unlike rewriteObject, the URL is not cleaned before lookup. Returns an
   * empty set for empty content or when no rendering technique is available.
   */
  public static Set<FileDocument> extractMedias(String htmlContent) {
    if (Util.isEmpty(htmlContent)) {
      return Util.emptyTreeSet();
    }
    
    if (!canRewrite()) {
      return Util.emptyTreeSet();
    }
    
    // Parse HTML fragment looking for <object> tag
    Matcher matcher = OBJECT_PATTERN.matcher(htmlContent);
    
    Set<FileDocument> tmp = new LinkedHashSet<FileDocument>();
    while (matcher.find()) {
      String objectFragment = matcher.group(0);
      FileDocument fdoc = extractFileDocument(objectFragment);
      if (fdoc != null) {
        tmp.add(fdoc);
      }
    }
    
    return tmp;
  }

  /**
   * Returns null when the fragment has no supported URL, matches no FileDocument, or fails with
   * any exception.
   */
  static FileDocument extractFileDocument (String objectFragment) {
    try {
      // Parse <object/> fragment
      Element obj = parseObjectElement(objectFragment);
      // Determine media URL
      String mediaUrl = getMediaUrl(obj);
      if (mediaUrl == null) {
        return null;
      }
      // Converts  URL to its matching FileDocument
      return FileDocument.getFileDocumentFromFilename(mediaUrl);
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("FileDocument could not be extracted from Wysiwyg <object> tag : " + objectFragment, e);
      }
    }
    
    // Could not be extracted
    return null;
  }
  
  /**
   * True when the dispatcher is enabled and a current request exists, or when the iframe fallback
   * is enabled, whatever the request.
   */
  public static boolean canRewrite() {
    HttpServletRequest req = channel.getCurrentServletRequest();
    // Request dispatching is always preferable
    if (USE_REQUEST_DISPATCHER && req != null) {
      return true;
    }
    // fallback use iframe
    if (USE_IFRAME) {
      return true;
    }
    
    return false;
  }

  /**
   * Per-thread set of URLs being rendered. A media template that renders content embedding the
   * same URL would otherwise recurse without end. The nested call gets null and keeps the <object>
   * unchanged.
   */
  private static ThreadLocal<Set<String>> mediaBeingRenderedTL = new ThreadLocal<Set<String>>();
  public static String renderMedia (String mediaUrl, int maxWidth, int maxHeight) {
    
    Set<String> beingRenderedMedia = mediaBeingRenderedTL.get ();
    if (null == beingRenderedMedia) {
      beingRenderedMedia = new LinkedHashSet<String> ();
      mediaBeingRenderedTL.set (beingRenderedMedia);
    }
    
    // Do not render media that are already being rendered : cyclic rendering
    if (beingRenderedMedia.contains (mediaUrl)) {
      return null;
    }
    
    try {
      
      beingRenderedMedia.add (mediaUrl);
      
      HttpServletRequest req = channel.getCurrentServletRequest();
      HttpServletResponse res = channel.getCurrentServletResponse();
      
      // Request dispatching is always preferable
      if (USE_REQUEST_DISPATCHER && req != null) {
        // A null or empty template path makes the dispatcher rendering return null; the iframe
        // fallback is not tried then.
        String mediaTemplate = MediaManager.getInstance().getMediaTemplatePath(null, mediaUrl, null);
        return renderMediaWithRequestDispatcher (mediaUrl, maxWidth, maxHeight, mediaTemplate, req, res);
      } else if (USE_IFRAME) { // force iframe
        return renderMediaInIframe (mediaUrl, maxWidth, maxHeight);
      } else {
        return null;
      }
      
    } finally {
      // Runs even on exception. The thread-local is cleared once the outermost call ends, so
      // pooled threads carry no set into later requests.
      beingRenderedMedia.remove (mediaUrl);
      if (beingRenderedMedia.isEmpty()) {
        mediaBeingRenderedTL.remove ();
      }
    }
  }
  
  /**
   * Returns null when the request, response, template path or URL is missing, or when the include
   * fails. The response must be an HttpServletResponse; otherwise the cast throws
   * ClassCastException, which is not caught here.
   */
  static String renderMediaWithRequestDispatcher (String mediaUrl, int maxWidth, int maxHeight, String mediaTemplatePath, ServletRequest req, ServletResponse res) {
    
    if (null == req || null == res) {
      return null;
    }
    
    if (Util.isEmpty(mediaTemplatePath)) {
    	return null;
    }
    
    if (Util.isEmpty(mediaUrl)) {
      return null;
    }
    
    try {
      // Prepare attribute for Media template
      req.setAttribute("media.path", mediaUrl);
      // A size of 0 (absent, or 100 as mapped by getMediaSize) leaves the attribute unset.
      if (maxWidth > 0) {
        req.setAttribute("media.max-width", String.valueOf(maxWidth));
      }
      if (maxHeight > 0) {
        req.setAttribute("media.max-height", String.valueOf(maxHeight));
      }
      req.setAttribute("media.data", channel.getData(mediaUrl));
      req.setAttribute("media.description","");
      
      // Prepare capture text stream
      CapturingResponseWrapper capturingResponseWrapper = new CapturingResponseWrapper((HttpServletResponse) res);
      
      // Dispatch request with include / response capture mechanism
      req.getRequestDispatcher(mediaTemplatePath).include(req, capturingResponseWrapper);
      
      // Fetch result from response wrapper
      return capturingResponseWrapper.getCaptureAsString();
    } catch (ServletException|IOException ex) {
      logger.warn("Could not render Media template '"+mediaTemplatePath+"' using Request dispatcher for media '"+mediaUrl+"'", ex);
      return null;
    } finally {
      // Remove attributes
      req.removeAttribute("media.path");
      req.removeAttribute("media.max-width");
      req.removeAttribute("media.max-height");
      req.removeAttribute("media.data");
      req.removeAttribute("media.description");
    }
    
  }
  
  static String renderMediaInIframe (String mediaUrl, int maxWidth, int maxHeight) {
    if (Util.isEmpty(mediaUrl)) {
      return null;
    }
    // Fills the placeholders {maxWidth}, {maxHeight} and {mediaSource}; unspecified sizes become
    // "0". With the empty default the result is empty, so rewriteObject keeps the original tag.
    // The encoded URL is quoted because replaceAll reads '$' and '\' specially.
    return channel.getProperty("wysiwyg.medias-rewrite.iframe-template", "")
      .replaceAll("\\{maxWidth\\}", String.valueOf(maxWidth))
      .replaceAll("\\{maxHeight\\}", String.valueOf(maxHeight))
      .replaceAll("\\{mediaSource\\}", Matcher.quoteReplacement (HttpUtil.encodeForURL(mediaUrl)));
  }
  
  /**
   * Returns the single top-level element of the fragment, or null for empty input or when the body
   * holds zero or several elements.
   */
  static Element parseObjectElement (String htmlFragment) {
    if (Util.isEmpty(htmlFragment)) {
      return null;
    }
    
    // Parse
    Document doc = Jsoup.parseBodyFragment(htmlFragment);
    
    // Go to body to access to expected root objects
    Elements elems = doc.body().children();
    
    if (elems != null && elems.size() == 1) {
      return elems.get(0);
    } else {
      if (logger.isTraceEnabled()) {
        logger.trace("HTML fragment was not a single <object> element as expected : " + htmlFragment);
      }
      
      return null;
    }
    
  }

  /**
   * Tries sources in a fixed order and returns the first URL the whitelist accepts: the data
   * attribute, url params, src params, a nested <embed> src, then the file parameter inside
   * flashvars. Absent attributes read as "", which the default whitelist rejects.
   */
  static String getMediaUrl (Element objectElement) {
    if (null == objectElement) {
      return null;
    }
    
    String mediaUrl;
    
    logger.trace(" Find source URL...");
    
    // 1. Get attribute from root tag
    logger.trace(" 1. object data attribute");
    mediaUrl = objectElement.attr("data");
    if (logger.isTraceEnabled()) {
      logger.trace(" <object data= " + mediaUrl);
    }
    if (isSupportedMediaUrl(mediaUrl)) {
      return mediaUrl;
    }
    
    // 2. Get url param
    logger.trace(" 2. children param='url' value attribute");
    Elements paramUrlEls = objectElement.select("param[name=url]");
    for (Element paramUrlEl : paramUrlEls) {
      mediaUrl = paramUrlEl.attr("value");
      if (logger.isTraceEnabled()) {
        logger.trace(" <param url= " + mediaUrl);
      }
      if (isSupportedMediaUrl(mediaUrl)) {
        return mediaUrl;
      }
    }
    
    // 3. Get src param
    logger.trace(" 3. children param='src' value attribute");
    Elements paramSrcEls = objectElement.select("param[name=src]");
    for (Element paramSrcEl : paramSrcEls) {
      mediaUrl = paramSrcEl.attr("value");
      if (logger.isTraceEnabled()) {
        logger.trace(" <param src= " + mediaUrl);
      }
      if (isSupportedMediaUrl(mediaUrl)) {
        return mediaUrl;
      }
    }
    
    // 4. Get <embed> inside
    logger.trace(" 4. embed children src attribute");
    Elements embedEls = objectElement.getElementsByTag("embed");
    for (Element embedEl : embedEls) {
      mediaUrl = embedEl.attr("src");
      if (logger.isTraceEnabled()) {
        logger.trace(" <embed src= " + mediaUrl);
      }
      if (isSupportedMediaUrl(mediaUrl)) {
        return mediaUrl;
      }
    }
    
    // 5. Get Flashvars
    logger.trace(" 5.  children param='flashvars' attribute, through 'file' querystring parameter");
    paramUrlEls = objectElement.select("param[name=flashvars]");
    for (Element paramElt : paramUrlEls) {
      String value = paramElt.attr("value");
      try {
        Map<?, ?> params = QueryHandler.parseQueryString(value);
        // A value that is not a String[] throws here and is caught below, moving on to the next
        // flashvars param.
        String[] urls = (String[]) params.get("file");
        if (null == urls) {
          continue;
        }
        for (String url : urls) {
          if (logger.isTraceEnabled()) {
            logger.trace(" <param flashvars/file= " + url);
          }
          if (isSupportedMediaUrl(url)) {
            return url;
          }
        }
      } catch (Exception e) {
        logger.trace("QueryString in flashvars param could not be parsed", e);
      }
    }
    
    return null;
  }

  /**
   * Whole-string match, not a search: the pattern must cover the entire URL.
   */
  static boolean isSupportedMediaUrl (String url) {
    // White listing
    Matcher m = SUPPORTED_URL_PATTERN.matcher(url);
    if (m.matches()) {
      return true;
    } else {
      return false;
    }
  }
  
  static String cleanMediaUrl (String mediaUrl) {
    if (Util.isEmpty(mediaUrl)) {
      return mediaUrl;
    }
    
    // Remove baseUrl placeHolder
    mediaUrl = mediaUrl.replace("${baseUrl}", "");
    
    // Remove JCMS url
    String jcmsURL = channel.getUrl();
    if (mediaUrl.startsWith(jcmsURL)) {
      mediaUrl =  mediaUrl.substring(jcmsURL.length());
    }
    
    return mediaUrl;
  }

  /**
   * Returns width and height in <tt>int[2]</tt>, i.e. <tt>w = retVal[0], h = retVal[1]</tt>
   * @param ele the object element
   * @return the media width and height
   */
  static int[] getMediaSize (Element ele) {
    if (null == ele) {
      return new int[] {0,0};
    }
    
    // Missing or non-numeric values give 0. For example width="100" height="300" gives {0, 300}.
    int w = Util.toInt(ele.attr("width"), 0);
    int h = Util.toInt(ele.attr("height"), 0);
    
    // A size of 100 is treated as unspecified
    w = (w == 100) ? 0 : w;
    h = (h == 100) ? 0 : h;
    
    return new int[] {w, h};
  }
  
}
