package com.daldator.jcms.uicomponent;

import com.daldator.jcms.Channel;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Util to initialize UI assets into any pages (CSS or JS)
 * 
 * @see com.daldator.jcms.context.JcmsJspContext
 */
public final class WebAssetsUtils {
  
  public static final String REVISION = "$Revision: 113979 $";

  private static final Logger LOGGER = Logger.getLogger(WebAssetsUtils.class);
  /**
   * This is resolved once at class load, so the Channel must be available before first use.
   */
  private static final Channel CHANNEL = Channel.getChannel();
  
  private static final String WEB_ASSETS_SEP = ",";
  
  private static final String WEB_ASSETS_PROP_PREFIX = "jcms.front.resources.";
  private static final String WEB_ASSETS_CSS_PROP_SUFFIX = ".css";
  private static final String WEB_ASSETS_JS_PROP_SUFFIX = ".js";
  
  private WebAssetsUtils() {
    // Not instantiable utility class
  }

  
  public static void addScrollbarWebAssets(JcmsJspContext ctx) {
    addWebAssets(ctx, "daldator-scrollbar");
  }
  
  /**
   * Add webasset (CSS/JS) to the current jcmsContext.
   * The resource will be found as WEB_ASSETS_PROP_PREFIX + name + either .css or .js
   * 
   * @param ctx the current page context
   * @param name the feature name as registered in channel.properties
   * 
   * @see WebAssetsUtils#addJSResources(JcmsJspContext, String)
   * @see WebAssetsUtils#addCSSResources(JcmsJspContext, String)
   * @see WebAssetsUtils#getResources(String)
   * @see WebAssetsUtils#WEB_ASSETS_SEP
   * @see WebAssetsUtils#WEB_ASSETS_PROP_PREFIX
   * @see JcmsJspContext#addJavaScript(String)
   * @see JcmsJspContext#addCSSHeader(String)
   */
  public static void addWebAssets(JcmsJspContext ctx, String name) {
    // For the same name, JavaScript is added before CSS.
    addJSResources(ctx, name);
    addCSSResources(ctx, name);
  }
  
  /**
   * @param ctx
   * @param name
   * @see WebAssetsUtils#addWebAssets(JcmsJspContext, String)
   */
  protected static void addJSResources(JcmsJspContext ctx, String name) {
    if (Util.isEmpty(name)) {
      return;
    }
    // Each comma-separated entry is trimmed. For example, "a.js, b.js" adds "a.js" and "b.js" in
    // that order.
    getResources(getJsProp(name)).stream().forEach(path -> ctx.addJavaScript(path.trim()));
  }
  
  /**
   * @param ctx
   * @param name
   * @see WebAssetsUtils#addWebAssets(JcmsJspContext, String)
   */
  protected static void addCSSResources(JcmsJspContext ctx, String name) {
    if (Util.isEmpty(name)) {
      return;
    }
    getResources(getCssProp(name)).stream().forEach(path -> ctx.addCSSHeader(path.trim()));
  }
  
  protected static Collection<String> getResources(String prop) {
    if (Util.isEmpty(prop)) {
      // A missing property name or value gives an immutable empty list, so nothing is added.
      return Collections.emptyList();
    }

    String resources = CHANNEL.getProperty(prop, "");
    if (Util.isEmpty(resources)) {
      return Collections.emptyList();
    }
    
    ArrayList<String> pathList = Util.splitToList(resources, WEB_ASSETS_SEP);

    // The join string is built only when trace logging is enabled.
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("getResources: retrieved {0} resource(s) for property {1}: {2}", Util.getSize(pathList), prop, Util.join(pathList, WEB_ASSETS_SEP)));
    }
    
    return pathList;
  }

  private static String getJsProp(String name) {
    if (Util.isEmpty(name)) {
      return "";
    }
    // Example: "daldator-scrollbar" gives "jcms.front.resources.daldator-scrollbar.js". The name is a
    // format argument, so braces or quotes in it are kept literally.
    return MessageFormat.format("{0}{1}{2}", WEB_ASSETS_PROP_PREFIX, name, WEB_ASSETS_JS_PROP_SUFFIX);
  }

  private static String getCssProp(String name) {
    if (Util.isEmpty(name)) {
      return "";
    }
    return MessageFormat.format("{0}{1}{2}", WEB_ASSETS_PROP_PREFIX, name, WEB_ASSETS_CSS_PROP_SUFFIX);
  }
}
