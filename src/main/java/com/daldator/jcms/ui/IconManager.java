/*
 * Turns icon keys, publications and Data classes into HTML icon markup, reading icon definitions
 * from channel properties. Publications and classes are first reduced to an icon key. The private
 * getHtmlIcon then renders that key by branching on a prefix in its property value. Two static
 * caches are shared by all callers: icon paths per class, and rendered inline SVG markup kept as
 * an LRU map. The singleton registers as a properties listener when it is built, so each property
 * change empties the inline SVG cache.
 */
package com.daldator.jcms.ui;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.util.HtmlUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.owasp.encoder.Encode;

public class IconManager implements JcmsConstants, JPropertiesListener {

  //---------------------------------------------------------------------
  // INSTANCE VARIABLES
  //---------------------------------------------------------------------

  private static final IconManager SINGLETON = new IconManager();

  /**
   * Maps a class to its resolved icon path. Only non-empty results are stored, so a class without
   * an icon is looked up again on every call.
   */
  private static final Map<Class<?>, String> ICON_CACHE = Collections.synchronizedMap(new HashMap<>());

  private static final Logger LOGGER = Logger.getLogger(IconManager.class);

  private Channel channel = Channel.getChannel();

  //---------------------------------------------------------------------
  // SINGLETON
  //---------------------------------------------------------------------

  public static IconManager getInstance() {
    return SINGLETON;
  }

  //---------------------------------------------------------------------
  // CONSTRUCTOR
  //---------------------------------------------------------------------

  private IconManager() {
    init();
  }

  //---------------------------------------------------------------------
  // INIT
  //---------------------------------------------------------------------

  private void init() {
    channel.addPropertiesListener(this);
  }

  //---------------------------------------------------------------------
  // PROPERTY LISTENER
  //---------------------------------------------------------------------

  public void propertiesChange(JProperties props) {
    clearSvgInlineCache();
  }

  //---------------------------------------------------------------------
  // ICON PUBLIC API
  //---------------------------------------------------------------------

  /**
   * Get the icon of a publication
   * 
   * @param pub the publication
   * @return the icon of the publication, or null if it has none
   */
  public String getPubImg(Publication pub) {

    if (pub == null) {
      return null;
    }
    
    String res = null;

    if (pub instanceof FileDocument) {
      res = ((FileDocument) pub).getIcon();
    }

    // Both checks run. An object that is both a FileDocument and a PortalElement gets the
    // PortalElement icon, because that one is assigned last.
    if (pub instanceof PortalElement) {
      res = ((PortalElement) pub).getIcon();
    }

    return res;
  }

  /**
   * Get HTML string icon of a Publication
   * 
   * @param pub the publication
   * @return the HTML icon, linked to the document details for a file document, or null
   */
  public String getPubIcon(Publication pub) {
    if (pub == null) {
      return null;
    }

    String icon = getPubImg(pub);

    if (icon == null) {
      return null;
    }

    String res = getHtmlIcon(icon, null);
    // Only file documents are wrapped in a link to their details page, with the publication id in
    // the query string. Other publications get the bare icon.
    if (pub instanceof FileDocument) {
      res = "<a href='work/displayWork.jsp?id=" + pub.getId() + "&amp;details=true'>"+ res + "</a>";
    }

    return res;
  }

  /**
   * Attempt to get an icon from the class or one of its {@link Data} super classes
   * 
   * @param cl the class
   * @return icon's path, or null or empty if none
   */
  public String getClassIcon(Class<?> cl) {

    String iconPath = null;

    if (cl == null) {
      return iconPath;
    }

    if (ICON_CACHE.containsKey(cl)) {
      return ICON_CACHE.get(cl);
    }

    Class<?> currCl = cl;
    // Walks up from cl while no icon has been found and the class is still a Data subtype. A
    // subclass with no "types.<SimpleName>.icon" property falls back to its parent's property, and
    // the walk stops at the first non-empty value.
    while (Util.isEmpty(iconPath) && currCl != null && Data.class.isAssignableFrom(currCl)) {
      iconPath = channel.getProperty("types." + currCl.getSimpleName() + ".icon", "");
      currCl = currCl.getSuperclass();
    }

    if (Util.notEmpty(iconPath)) {
      ICON_CACHE.put(cl, iconPath);
    }
    return iconPath;
  }

  public String getHtmlIcon(Class<?> cl) {
    return getHtmlIcon(getClassIcon(cl), "");
  }

  public String getHtmlIcon(String key) {
    return getHtmlIcon(key, null, null, null);
  }

  public String getHtmlIcon(String key, String label) {
    return getHtmlIcon(key, label, null, null);
  }

  public String getHtmlIcon(String key, String label, String title, String cssClass) {
    return getHtmlIcon(key, label, title, cssClass, null);
  }

  public String getHtmlIcon(String key, String label, String title, String cssClass, String attrs) {
    return getHtmlIcon(key, label, title, cssClass, attrs, null);
  }

  public String getHtmlIcon(String key, String label, String title, String cssClass, String attrs, String propertiesPrefix) {
    return getHtmlIcon(key, label, title, cssClass, attrs, propertiesPrefix, 0);
  }

  private String getHtmlIcon(String key, String label, String title, String cssClass, String attrs, String propertiesPrefix, int recursiveCall) {
    // Bounds chains of "icon:" aliases. Calls numbered 0 through 5 are allowed, so at most six
    // lookups run before the exception.
    if (recursiveCall > 5) {
      throw new IllegalArgumentException("Too many recursive calls.");
    }

    if (key != null && key.startsWith("icon.")) {
      // Strips an "icon." prefix, so "icon.edit" and "edit" resolve the same way.
      key = key.substring("icon.".length());
    }
    if (Util.isEmpty(key)) {
      return "";
    }

    String style = "";
    if (Util.notEmpty(cssClass)) {
      style += " " + cssClass;
    }

    String propsPrefix = propertiesPrefix;

    if (Util.notEmpty(propsPrefix)) {
      // With a prefix, a null label is read from "<prefix>.icon.<key>". A non-empty label and
      // title are treated as keys translated under that prefix. An empty label stays empty.
      if (label == null) {
        label = channel.getProperty(propsPrefix + ".icon." + key, null);
      } else if (Util.notEmpty(label)) {
        label = JcmsUtil.glp(propsPrefix, label);
      }
      if (Util.notEmpty(title)) {
        title = JcmsUtil.glp(propsPrefix, title);
      }
    }

    // Lookup order: a property named exactly the key, then "icon." plus the key, and last the key
    // itself used as a literal icon path.
    String icon = channel.getProperty(key, null);
    if (icon == null) {
      icon = channel.getProperty("icon." + key, key);
    }

    // Add className key as class if needed
    if (!icon.equals(key)) {
      // When the key resolved to a property value, the key also becomes a CSS class. For example,
      // key "edit" with value "glyph:x" gives the classes "edit x".
      style += " " + key;
    }

    if (icon.startsWith("glyph:")) {
      icon = icon.substring("glyph:".length()).trim();
      return HtmlUtil.getSpanIcon((style + " " + icon).trim(), label, title, attrs);
    }
    else if (icon.startsWith("sprite:")) {
      icon = icon.substring("sprite:".length()).trim();
      return HtmlUtil.getHtmlIcon("s.gif", label, title, (style + " " + icon).trim(), attrs);
    }
    else if (icon.startsWith("icon:")) {
      icon = icon.substring("icon:".length()).trim();
      // Follows an alias to another key, passing the original cssClass rather than the built
      // style, and raises the depth counter by one.
      return getHtmlIcon(icon, label, title, cssClass, attrs, propertiesPrefix, recursiveCall + 1);
    }
    else if (icon.startsWith("svg:")) {
      icon = icon.substring("svg:".length()).trim();
      // The path after "svg:" is rendered as an ordinary icon with the extra class
      // daldator-icon-svg, through the public overload, so no properties prefix is passed on.
      return getHtmlIcon(icon, label, title, (style + " daldator-icon-svg").trim(), attrs);
    }
    else if (icon.startsWith("svg-inline:")) {
      icon = icon.substring("svg-inline:".length()).trim();
      // Embeds the SVG markup in the page instead of referencing it, and the label becomes
      // screen-reader text.
      return getSvgInlineIcon(icon, (style + " daldator-icon daldator-icon-svg daldator-icon-svg-inline").trim(), label);
    }
    else if (icon.startsWith("raw:")) {
      icon = icon.substring("raw:".length()).trim();
      // Returns the rest of the value as is, with no label, title or classes applied.
      return icon;
    }
    else {
      return HtmlUtil.getHtmlIcon(icon, label, title, style.trim(), attrs);
    }
  }  
  
  private static final int SVGINLINE_CACHE_MAX_ENTRIES = 1000;

  // Synchronized LRU Cache
  private static final Map<String, String> svgInlineCache = Collections.synchronizedMap(
      new LinkedHashMap<String, String>(SVGINLINE_CACHE_MAX_ENTRIES, .75F, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, String> eldest) {
          // Evicts the eldest entry after an insert once more than 1000 entries are held.
          return size() > SVGINLINE_CACHE_MAX_ENTRIES;
        }
      });
  
  private String getSvgInlineIcon(String filePath, String cssClass, String text) {
    
    try {
      
      // Retrieve SVG from cache
      String cacheKey = filePath + Util.getString(cssClass, "") + "|" + Util.getString(text, "");
      String cached = svgInlineCache.get(cacheKey);
      if (Util.notEmpty(cached)) {
        return cached;
      }
      
      // Read the SVG from the disk
      Document document = Jsoup.parse(new File(channel.getRealPath(filePath)), StandardCharsets.UTF_8.name());
      Element svgElement = document.select("svg").first();
      if (svgElement == null) {
        // A file with no svg element returns "" and is not cached, so it is read again on the next
        // call.
        return "";
      }
      
      // Apply classes
      svgElement.addClass(cssClass);
      svgElement.attr("focusable", "false");
      svgElement.attr("aria-hidden", "true");
      
      String svg = svgElement.toString().replaceAll(">\\s+<", "><");
      
      // Manage text
      if (Util.notEmpty(text)) {
        svg += " <span class=\"sr-only\">" + Encode.forHtmlAttribute(text) + "</span>";
      }
      
      // Add SVG to cache
      svgInlineCache.put(cacheKey, svg);
      return svg;
      
    } catch (IOException e) {
      // A file that is missing or cannot be read is logged, and the method falls through to return
      // "".
      LOGGER.warn("Cannot parse svg tag", e);
    }
    
    return "";
  }
  
  private void clearSvgInlineCache() {
    svgInlineCache.clear();
  }
}
