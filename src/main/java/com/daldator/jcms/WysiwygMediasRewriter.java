package com.daldator.jcms;

import com.daldator.io.IOUtil;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.taglib.MediaTag;
import com.daldator.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This class provides service to rewrite WYSIWYG fields children &lt;object&gt; tags using the
 * Media template.<br>
 * In particular, resulting media will match the <em>actualSize</em>.
 * <p>
 * Rewrite will rely either on :
 * <ul>
 * <li>The JCMS JspEngine, which renders the Media plugin template.
 * <li>Tomcat JspRuntimeLibrary API, which uses the current request to include the Media plugin template
 * </ul>
 * <p>
 * Thrown exceptions are catched internaly.
 * Nothing is done is it can not find of itself how to rewrite the Media... no change in the typed
 * HTML.
 * In <em>debug</em> it will log rewriting info.
 * In <em>trace</em> it will log all details.
 * </p>
 * <p>
 * Following options may be provided :
 * <ul>
 * <li>wysiwyg.medias-rewrite.use-jsp-engine : uses JSP Engine rather than Tomcat API. Default
 * <code>false</code>
 * <li>wysiwyg.medias-rewrite.supported-url-regex : URLs of the supported medias. Default
 * <code>'.*(upload/docs/|debug/medias/).*'</code>
 * </ul>
 * </p>
 *
 */
public class WysiwygMediasRewriter {

  private static final Logger  logger                = Logger.getLogger(WysiwygMediasRewriter.class);

  private static final Channel channel               = Channel.getChannel();

  // REGEXP : start with <object> ; stop on the first </object>
  private static final String OBJECT_REGEXP          = "<(?:object)(.*?)</object>";

  /**
   * The match is non-greedy and ends at the first closing tag, so with nested objects the outer
   * one is cut at the inner close. With DOTALL, "." also crosses line breaks, so an object
   * spanning several lines is matched.
   */
  private static final Pattern OBJECT_PATTERN        = Pattern.compile(OBJECT_REGEXP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * These options are read once when the class loads. Later property changes have no effect here.
   */
  private static final boolean USE_JSP_ENGINE        = channel.getBooleanProperty("wysiwyg.medias-rewrite.use-jsp-engine", false);

  private static final String  SUPPORTED_URL_REGEX   = channel.getProperty("wysiwyg.medias-rewrite.supported-url-regex", ".*(upload/docs/|debug/medias/).*");

  private static final Pattern  SUPPORTED_URL_PATTERN = Pattern.compile(SUPPORTED_URL_REGEX);

  /**
   * The method is looked up by reflection so the class still loads without Tomcat. If it stays
   * null, only the JSP engine path can render.
   */
  static Method                      tomcatIncludeMethod;
  static {
    tomcatIncludeMethod = null;
    try {
      @SuppressWarnings("rawtypes")
      Class jspRuntimeLibraryClass = Class.forName("org.apache.jasper.runtime.JspRuntimeLibrary");

      tomcatIncludeMethod = jspRuntimeLibraryClass.getMethod("include", javax.servlet.ServletRequest.class, javax.servlet.ServletResponse.class, String.class, javax.servlet.jsp.JspWriter.class, boolean.class);
    } catch (Exception e) {
      logger.debug("Tomcat JspRuntimeLibrary could not be loaded", e);
    }
  }

  /**
   * Rewrite &lt;object&gt; tags to &lt;media&gt; tags
   * 
   * @param sHTML HTML source
   * @return processed sHTML
   */
  public static String rewriteMedias(String sHTML) {
    // Empty input, or no available rendering path, returns the input unchanged.
    if (Util.isEmpty(sHTML)) {
      return sHTML;
    }

    if (!canRewrite()) {
      return sHTML;
    }

    Matcher matcher               = OBJECT_PATTERN.matcher(sHTML);
    boolean oneObjectChangedOrMore= false;
    StringBuffer sb               = new StringBuffer();
    while (matcher.find()) {
      String origObject = matcher.group(0);
      String changeBy   = rewriteObject(origObject);
      // quoteReplacement keeps any "$" or "\" in the rendered HTML literal, so it is not read as a
      // group reference.
      matcher.appendReplacement(sb, Matcher.quoteReplacement(changeBy));
      // This is an identity check: rewriteObject returns the very same String when it leaves an
      // object untouched.
      if (changeBy != origObject) {
        oneObjectChangedOrMore = true;
      }
    }

    // When nothing changed, the original instance is returned and sb is discarded, so appendTail
    // is not needed.
    if (! oneObjectChangedOrMore) {
      // Avoid changing the string
      return sHTML;
    }
    
    matcher.appendTail(sb);

    return sb.toString();
  }

  static String rewriteObject(String object) {
    // Any exception, missing supported URL, or empty rendering keeps the original markup.
    try {
      // Parse HTML Object to JSoup Element
      Element objElement = parseObjectElement(object);


      // Find Media URL from <object > / <param name='url' value> / <param name='src' value> / <embed src=...</embed> / <param name='flashvars' value='file=' >
      String source = getMediaUrl(objElement);
      if (source == null) {
        // leave string unchanged
        return object;
      }
  
      // return context relative URL to lookup in collection
      String relative = cleanMediaUrl(source);
      int []actualSize = getMediaSize(objElement);
  
      // Width and height of 0 mean no size limit is passed to the template.
      String mediaTag = renderMedia(relative, actualSize[0], actualSize[1]);
      
      if (! Util.notEmpty(mediaTag)) {
        return object;
      }


      if (logger.isDebugEnabled()) {
        logger.debug("Wysiwyg <object> rewritten successfuly for media '" + relative + "', size={" + actualSize[0] + "," + actualSize[1] + "}.");
      }
      if (logger.isTraceEnabled()) {
        logger.trace(" - Before (new line stripped for log) : " + object.replace("\n", " "));
        logger.trace(" - After  (new line stripped for log) : " + mediaTag.replace("\n", " "));
      }

      return mediaTag;
    } catch (Exception e) {
      // Any exception leaves section untouched
      if (logger.isDebugEnabled()) {
        logger.debug("Wysiwyg <object> tag could not be rewritten : " + object, e);
      }
    }
    // leave string unchanged
    return object;
  }

  public static boolean canRewrite() {
    // JSP engine mode can always try. The Tomcat path also needs the reflected include method and
    // a current request.
    if (USE_JSP_ENGINE) {
      return true;
    }
    HttpServletRequest request = channel.getCurrentServletRequest();
    if (tomcatIncludeMethod != null && request != null) {
      return true;
    }
    return false;
  }

  /**
   * Uses Media template to render the media html.
   * 
   * @param url     Url of the Media, can be relative
   * @param maxWidth Render's max-width
   * @param maxHeight Render's max-heigth
   * @return Html
   */
  public static String renderMedia(String url, int maxWidth, int maxHeight) {
    HttpServletRequest request   = channel.getCurrentServletRequest();             //  may be null
    HttpServletResponse response = channel.getCurrentServletResponse();            //  may be null

    String extension = IOUtil.getExtension(url);

    // Find media template path
    String contentType = FileDocument.getRealContentType(null,extension);
    String mediaPath = MediaTag.getMediaTemplatePath(null, url, contentType);
    
    // The JSP engine takes precedence when enabled, even if Tomcat is available. Returns null when
    // neither path applies.
    if (USE_JSP_ENGINE) {
      return renderMediaWithJspEngine(url, maxWidth, maxHeight, mediaPath);

    } 

    if (tomcatIncludeMethod != null && request != null) {
      return renderMediaWithTomcatApi(url, maxWidth, maxHeight, mediaPath, request, response);
    }
    
    return null;
  }

  private static String renderMediaWithJspEngine(String url, int maxWidth, int maxHeight, String mediaPath) {
    // Render with JspEngine
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

      // Go to the media Collection (JSP template) with the URL
      HashMap<String, Object> webAppAttributes = new HashMap<String, Object>();
      HashMap<String, Object> requestAttributes= new HashMap<String, Object>();
      HashMap<String, Object> sessionAttributes= new HashMap<String, Object>();
      HashMap<String, Object> contextAttributes= new HashMap<String, Object>();
      HashMap<String, Object> jspExtraAttributes=new HashMap<String, Object>();

      // attributes needed by the JSP : Pass the Media 'url'
      requestAttributes.put("baseUrl"          , channel.getUrl());                        // baseUrl
      requestAttributes.put("media.path"       , url);                                     // url

      // If existing transfer other images's attributes
      if (maxWidth > 0) {
        // A size of 0 is not passed at all.
        requestAttributes.put("media.max-width"  , String.valueOf(maxWidth));             // Sets the media's actualSize
      }
      if (maxHeight > 0) {
        requestAttributes.put("media.max-height" , String.valueOf(maxHeight));            // Sets the media's actualSize
      }
      requestAttributes.put("media.description", "");                                     // TODO use Media # FileDocument Media Info.

      // PERFORM SNIPPET TO BUFFER
      JcmsUtil.jsp2OutputStream(mediaPath, byteStream, webAppAttributes, requestAttributes, sessionAttributes, contextAttributes, jspExtraAttributes, channel.getCurrentLoggedMember());

      // Rendered bytes are decoded as UTF-8.
      return byteStream.toString("UTF-8"); //NOII18N
    } catch (Exception e) {
      logger.warn("Could not render Media template '" + mediaPath + "' using JspEngine for media '" + url + "'", e);
    }
    return null;
  }

  private static String renderMediaWithTomcatApi(String url, int maxWidth, int maxHeight, String mediaPath, ServletRequest request, ServletResponse response) {
    if (tomcatIncludeMethod == null) {
      return null;
    }

    // The include needs both request and response; either being null yields null.
    if (request == null || response == null) {
      return null;
    }

    try {
      StringJspWriter writer = new StringJspWriter();

      // These attributes live on the shared request. The finally block removes them, including any
      // value set earlier under the same names.
      request.setAttribute("media.path", url); // Sets the media's URL
      if (maxWidth > 0) {
        request.setAttribute("media.max-width", String.valueOf(maxWidth));     // Sets the media's actualSize
      }
      if (maxHeight > 0) {
        request.setAttribute("media.max-height", String.valueOf(maxHeight));   // Sets the media's actualSize
      }
      request.setAttribute("media.data", null); // TODO Unsupported
      request.setAttribute("media.description", ""); // TODO Unsupported
      // include is static, so the target is null. The final true is its flush argument.
      tomcatIncludeMethod.invoke(null, request, response, mediaPath, writer, true);
      return writer.toString();
    } catch (Exception e) {
      logger.warn("Could not render Media template '" + mediaPath + "' using Tomcat API for media '" + url + "'", e);
    } finally {
      request.removeAttribute("media.path");
      request.removeAttribute("media.max-width");
      request.removeAttribute("media.max-height");
      request.removeAttribute("media.data");
      request.removeAttribute("media.description");
    }
    return null;
  }

  /**
   * Simple JspWriter wrapping a Stringbuilder
   */
  static class StringJspWriter extends JspWriter {
    /**
     * Output collects only in sb. Nothing is ever buffered, so flush and close do nothing and
     * getRemaining is always 0.
     */
    StringBuilder sb = new StringBuilder();

    @Override
    public String toString() {
      return sb.toString();
    }

    protected StringJspWriter() {
      this(1024, true);
    }

    protected StringJspWriter(int bufferSize, boolean autoFlush) {
      super(bufferSize, autoFlush);
    }

    @Override
    public void clear() throws IOException {
      // clear and clearBuffer both discard everything written so far.
      sb = new StringBuilder();
    }

    @Override
    public void clearBuffer() throws IOException {
      sb = new StringBuilder();
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public int getRemaining() {
      return 0;
    }

    @Override
    public void newLine() throws IOException {
      sb.append("\n");
    }

    @Override
    public void print(boolean b) throws IOException {
      sb.append(b);
    }

    @Override
    public void print(char c) throws IOException {
      sb.append(c);
    }

    @Override
    public void print(int i) throws IOException {
      sb.append(i);
    }

    @Override
    public void print(long l) throws IOException {
      sb.append(l);
    }

    @Override
    public void print(float f) throws IOException {
      sb.append(f);
    }

    @Override
    public void print(double d) throws IOException {
      sb.append(d);
    }

    @Override
    public void print(char[] cAry) throws IOException {
      sb.append(cAry);
    }

    @Override
    public void print(String s) throws IOException {
      sb.append(s);
    }

    @Override
    public void print(Object obj) throws IOException {
      sb.append(obj);
    }

    @Override
    public void println() throws IOException {
      newLine();
    }

    @Override
    public void println(boolean b) throws IOException {
      sb.append(b);
      newLine();
    }

    @Override
    public void println(char c) throws IOException {
      sb.append(c);
      newLine();
    }

    @Override
    public void println(int i) throws IOException {
      sb.append(i);
      newLine();
    }

    @Override
    public void println(long l) throws IOException {
      sb.append(l);
      newLine();
    }

    @Override
    public void println(float f) throws IOException {
      sb.append(f);
      newLine();
    }

    @Override
    public void println(double d) throws IOException {
      sb.append(d);
      newLine();
    }

    @Override
    public void println(char[] cAry) throws IOException {
      sb.append(cAry);
      newLine();
    }

    @Override
    public void println(String s) throws IOException {
      sb.append(s);
      newLine();
    }

    @Override
    public void println(Object obj) throws IOException {
      sb.append(obj);
      newLine();
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
      sb.append(cbuf, off, len);
    }
  }

  static Element parseObjectElement(String object) {
    if (Util.isEmpty(object)) {
      return null;
    }

    Document fragment = Jsoup.parseBodyFragment(object);

    Elements bodyChildren = fragment.body().children();

    // Only element children count, so surrounding text is ignored. Anything other than exactly one
    // element gives null, which makes getMediaUrl return null.
    if (bodyChildren != null && bodyChildren.size() == 1) {
      // Expected: Single HTML Element (<object> tag) body
      return bodyChildren.get(0);
    }
    
    if (logger.isTraceEnabled()) {
      logger.trace("HTML fragment was not a single <object> element as expected : " + object);
    }
    
    return null;
  }

  static String getMediaUrl(Element elt) {
    if (elt == null) {
      return null;
    }

    logger.trace(" Find source URL...");

    // Sources are tried in order: data attribute, param url, param src, embed src, then the "file"
    // values inside flashvars. The first supported URL wins.
    logger.trace(" 1. object data attribute");
    //  <OBJECT data=''> access subChildren;
    String url = elt.attr("data");
    if (logger.isTraceEnabled()) {
      logger.trace(" <object data= " + url);
    }
    if (isSupportedMediaUrl(url)) {
      return url;
    }

    logger.trace(" 2. children param='url' value attribute");
    // <OBJECT /> with <PARAM name=url value=''>
    Elements children = elt.select("param[name=url]");
    for (Element param : children) {
      // ElementList
      url = param.attr("value");
      if (logger.isTraceEnabled()) {
        logger.trace(" <param url= " + url);
      }
      if (isSupportedMediaUrl(url)) {
        return url;
      }
    }

    logger.trace(" 3. children param='src' value attribute");
    // <OBJECT /> with <PARAM name=src value=''>
    children = elt.select("param[name=src]");
    for (Element param : children) {
      // ElementList
      url = param.attr("value");
      if (logger.isTraceEnabled()) {
        logger.trace(" <param src= " + url);
      }
      if (isSupportedMediaUrl(url)) {
        return url;
      }
    }

    logger.trace(" 4. embed children src attribute");
    // <OBJECT /> with <EMBED src=''>
    Elements emChildren = elt.getElementsByTag("embed");
    for (Element embed : emChildren) {
      url = embed.attr("src");
      if (logger.isTraceEnabled()) {
        logger.trace(" <embed src= " + url);
      }
      if (isSupportedMediaUrl(url)) {
        return url;
      }
    }

    logger.trace(" 5.  children param='flashvars' attribute, through 'file' querystring parameter");
    // <OBJECT /> with <PARAM name=flashvars value='file='>
    children = elt.select("param[name=flashvars]");
    for (Element param : children) {
      // ElementList
      url = param.attr("value");

      try {
        // Every "file" value is tested. If flashvars cannot be parsed, this is logged and the next
        // param is tried.
        Map qsp = QueryHandler.parseQueryString(url);
        String[]           params = (String[]) qsp.get("file");
        if (params == null) {
          continue;
        }
        for (String filename : params) {
          if (logger.isTraceEnabled()) {
            logger.trace(" <param flashvars/file= " + filename);
          }
          if (isSupportedMediaUrl(filename)) {
            return filename;
          }
        }
      } catch (Exception e) {
        logger.trace("QueryString in flashvars param could not be parsed", e);
      }
    }

    return null;
  }

  static boolean isSupportedMediaUrl(String url) {
    // matches() requires the whole URL to fit. The default accepts any URL containing
    // "upload/docs/" or "debug/medias/". A null url throws NullPointerException.
    if (SUPPORTED_URL_PATTERN.matcher(url).matches()) {
      return true;
    }
    return false;
  }

  static String cleanMediaUrl(String mediaUrl) {
    if (Util.isEmpty(mediaUrl)) {
      return mediaUrl;
    }
    // Replaces the syntax eventually used when exporting ${baseUrl} to text
    String rewrite = mediaUrl.replace("${baseUrl}", ""); //NOI18N
    
    // If Absolute URL (http...) make it relative to Site baseUrl
    String baseUrl = channel.getUrl();
    // Example: "${baseUrl}upload/docs/a.mp4" becomes "upload/docs/a.mp4". An absolute URL starting
    // with the channel URL loses that prefix the same way.
    if (rewrite.startsWith(baseUrl)) {
      rewrite = rewrite.substring(baseUrl.length());
    }

    return rewrite;
  }

  /**
   * @param elt the object element
   * @return width and height of the element, 0 when unknown or equal to 100
   */
  static int[] getMediaSize(Element elt) {
    if (elt == null) {
      return new int[] { 0, 0 };
    }

    // Missing or non-numeric sizes become 0.
    int[] coords = new int[] { Util.toInt(elt.attr("width"), 0), Util.toInt(elt.attr("height"), 0) };

    // If size = 100, reset to max possible size
    coords[0] = (coords[0] == 100) ? 0 : coords[0]; // NOI18N
    coords[1] = (coords[1] == 100) ? 0 : coords[1]; // NOI18N

    return coords;
  }

}
