package com.daldator.jcms;

import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;

public final class WysiwygManager implements JPropertiesListener {

  // Logger de la classe
  private static Logger logger = Logger.getLogger(WysiwygManager.class);
  
  /**
   * Static fields initialise in textual order. channel must stay above singleton because the
   * constructor uses it; otherwise addPropertiesListener would throw NullPointerException.
   */
  private static final Channel channel = Channel.getChannel();
  
  private static final WysiwygManager singleton = new WysiwygManager();

  private boolean sanitizeEnabled = true;
  
  private Whitelist whitelist     = new Whitelist();
  
  public static final String CLEANHTML_CTXT_DATA = "Data.instance";
  
  public static final String CLEANHTML_CTXT_FIELDNAME = "Data.fielName";
  
  public static final String CLEANHTML_CTXT_WHITELIST = "jsoup.Whitelist";
  
  public static final String CLEANHTML_CTXT_DIRTYDOC = "jsoup.DirtyDocument";
  
  public static final String CLEANHTML_CTXT_CLEANDOC = "jsoup.CleanDocument";
  
  private WysiwygManager() {
    this.reloadProperties();
    // Once registered, every property change rebuilds both the sanitize flag and the whitelist.
    channel.addPropertiesListener(this);
  }
  
  @Override
  public void propertiesChange(JProperties pp) {
    this.reloadProperties();
  }

  private void reloadProperties() {
    // Sanitizing is on unless the property is explicitly false.
    this.sanitizeEnabled = Channel.getChannel().getBooleanProperty("wysiwyg.sanitize-html", true);
    this.whitelist       = loadWhitelist(channel.getChannelProperties());
  }

  public static final WysiwygManager getInstance() {
    return singleton;
  }

  public Whitelist getWhitelist() {
    return this.whitelist;
  }

  /**
   * Load whitelist from provided properties (full/global channel.properties)
   * @param fullProperties Full channel properties, should contain wysiwyg.sanitize-html.whitelist.*
   * @return Whitelist
   */
  public static Whitelist loadWhitelist(JProperties fullProperties) {
    // Null properties give an empty whitelist. With it, jsoup's Cleaner keeps text but drops every
    // tag.
    if (fullProperties == null) {
      return new Whitelist();
    }
    
    // Initialise et Valide la liste des tags/attributs HTML
    Whitelist whitelist = new Whitelist();
    // Build the list of supported tags
    whitelist.preserveRelativeLinks(true);

    // Allow HTML tags, based on properties
    logger.debug("Initialize HTML sanitization whitelist..."); // NOI18N
    
    // Each sub-key names a group with its own "enabled", "tags" and "protocols." entries. Values
    // that are not groups are ignored, and all enabled groups add to the same whitelist.
    Map jpropWhitelist = fullProperties.getSubProperties("wysiwyg.sanitize-html.whitelist."); // NOI18N
    
    for (Map.Entry entry : (Set<Map.Entry>) (Set) jpropWhitelist.entrySet()) {
      String wlname = (String) entry.getKey();
      Object wobject = entry.getValue();
      if (! (wobject instanceof JProperties)) {
        continue;
      }
      logger.debug("Processing whitelist '" + wlname + "' ..."); // NOI18N
      JProperties thisprop = (JProperties) wobject;
      boolean isActive = thisprop.getBooleanProperty("enabled", false); // NOI18N
      logger.debug(" whitelist '" + wlname + "' is " + (isActive ? "enabled" : "disabled"));  // NOI18N
      // A group is off unless "enabled" is set to true.
      if (! isActive) {
        continue;
      }
      logger.debug(" tags :"); // NOI18N
      String propTags = thisprop.getProperty("tags", ""); // NOI18N
      if (Util.notEmpty(propTags)) {
        for (String tag: (ArrayList<String>) (ArrayList) Util.splitToList(propTags, ",")) {  // NOI18N
          // Tag syntax: "p,a[href|title]" allows p with no attributes, and a with href and title.
          String tkey     = StringUtils.substringBefore(tag, "[");  // NOI18N
          String tattrs[] = Util.split(StringUtils.substringBetween(tag, "[", "]"), "|"); // NOI18N
          if (tattrs != null) {
            if (logger.isDebugEnabled()) {
              logger.debug(" - '" + tkey + "' with attributes '" + Util.join(tattrs, "', '") + "'"); // NOI18N
            }
            whitelist.addTags     (new String[] { tkey });
            whitelist.addAttributes(tkey, tattrs);
          } else {
            logger.debug(" - '" + tkey + "'"); // NOI18N
            whitelist.addTags(new String[] { tkey });
          }
        }
      }
      logger.debug(" protocols :"); // NOI18N
      // Protocol syntax: key "protocols.a" with value "href[http|https]" adds tag a and attribute
      // href, and restricts href to those protocols. An entry without brackets is ignored.
      JProperties jpropProtocols = thisprop.getProperties("protocols."); // NOI18N
      if (Util.notEmpty(jpropProtocols)) {
        for (Map.Entry protocolEntry: (Set<Map.Entry>) (Set) jpropProtocols.entrySet()) {
          String pkey   = (String) protocolEntry.getKey();
          String pvalue = (String) protocolEntry.getValue();
          String tag = StringUtils.substringAfter(pkey, "protocols.");  // NOI18N
          String attr = StringUtils.substringBefore(pvalue, "[");  // NOI18N
          String protocols[] = Util.split(StringUtils.substringBetween(pvalue, "[", "]"), "|"); // NOI18N
          if (protocols != null) {
            if (logger.isDebugEnabled()) {
              logger.debug(" - Tag '" + tag + "', attribute '" + attr + "' :  adding protocols '" + Util.join(protocols, "', '") + "'"); // NOI18N
            }
            whitelist.addTags      (new String[] { tag });
            whitelist.addAttributes(tag, new String[] { attr });
            whitelist.addProtocols (tag, attr, protocols);
          } 
        }
      }
    }
    return whitelist;
  }
  
  
  /**
   * Nettoie le texte riche du parametre sHTML, en fonction de la props "wysiwyg.sanitize-html"<br>
   * La liste des tags autorises est definie dans le channel.properties.
   * @param content
   *          The String to be cleaned
   * @param inContext
   *          Facultative: can provide elements context such as:
   *          CLEANHTML_CTXT_DATA, CLEANHTML_CTXT_FIELDNAME
   * @return A String representing the cleanUp sHTML
   */
  public static String cleanHtml(String content, Map<String, Object> inContext) {
    // With sanitizing off, input is returned untouched.
    if (!singleton.sanitizeEnabled) {
      return content;
    }

    if (Util.isEmpty(content)) {
      return content;
    }
    
    Map<String, Object> context = Util.getHashMap(inContext); // Safe copy
    // The manager's whitelist is only the default. A policy may replace or remove it in
    // beforeClean.
    context.put(CLEANHTML_CTXT_WHITELIST, singleton.whitelist);

    // Let policies inspect the input and adjust the context before cleaning
    Channel.getChannel().getPolicyManager().beforeClean(content, context);

    // Use WysiwygManager.getWhitelist as default
    String result = content;
    // A null whitelist skips jsoup entirely, so afterClean receives the raw content as the result.
    Whitelist whitelist = (Whitelist) context.get(CLEANHTML_CTXT_WHITELIST);
    if (whitelist != null) {
      // Interpret original input
      Document dirty = Jsoup.parseBodyFragment(content, channel.getUrl());
      context.put(CLEANHTML_CTXT_DIRTYDOC, dirty);

      //calling clean Method, pass dirtyDoc and whitelist
      Document clean = new Cleaner(whitelist).clean(dirty);
      context.put(CLEANHTML_CTXT_CLEANDOC, clean);
  
      // Escape mode only affects serialization, so it must be set before html() is called.
      clean.outputSettings().escapeMode(Entities.EscapeMode.xhtml); // XML compliant entity escaping
  
      //Retrieve body (cleaned) HTML
      result = clean.body().html();
    }

    // Let policies post-process the cleaned result
    result = Channel.getChannel().getPolicyManager().afterClean(content, result, context);

    // Return cleanedUp HTML
    return result;
  }

  public static String[] cleanHtml(String[] contents, Map<String, Object> inContext) {
    // Null or empty arrays are returned as is. Otherwise each element is cleaned separately with
    // the same context map.
    if (!singleton.sanitizeEnabled) {
      return contents;
    }

    if (contents == null || contents.length == 0) {
      return contents;
    }
    
    String[] results = new String[contents.length];
    for (int i = 0 ; i < contents.length ; i++) {
      results[i] = cleanHtml(contents[i], inContext);
    }

    return results;
  }
  
  /**
   * Keys are added only for non-null arguments, so consumers of the context must treat both as
   * optional.
   */
  public static Map<String, Object> getCleanHtmlContextMap(Data data, String fieldName) {
    Map<String, Object> result = new HashMap<String, Object>();
    if (data != null) {
      result.put(CLEANHTML_CTXT_DATA, data);
    }
    
    if (fieldName != null) {
      result.put(CLEANHTML_CTXT_FIELDNAME, fieldName);
    }
    
    return result;
  }
  
}
