/*
 * Keeps one shared, property-driven set of rich-text editor settings and serves it to the rest of
 * the CMS. Each load reads the channel properties and builds several things: the HTML sanitizing
 * safelist, the attribute and inline-style cleaners, the full-document regex, and the
 * responsive-image switches. It also builds the editor configurations and writes them out as a
 * JavaScript file and as per-language message files. cleanHtml parses submitted HTML with jsoup
 * and filters it through the safelist and the cleaners. The policy manager can change the rules in
 * the shared context before filtering and can rewrite the result afterwards. Configuration loading
 * merges default, custom and additional JSON files, parent options and update rules, in a fixed
 * order, before plugins are attached and files are written.
 */
package com.daldator.jcms.wysiwyg;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.tools.CssPacker;
import com.daldator.jcms.tools.PackerUtils;
import com.daldator.jcms.wysiwyg.WysiwygConfigurationUpdate.UpdateAction;
import com.daldator.jcms.wysiwyg.image.WysiwygResponsiveImageRenderer;
import com.daldator.jcms.wysiwyg.safety.AttributeCleaner;
import com.daldator.jcms.wysiwyg.safety.InlineStyleCleaner;
import com.daldator.util.Browser.BrowserName;
import com.daldator.util.HtmlUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.MapUtils;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Safelist;

/**
 * The single instance is both the holder of the loaded state and a listener for property changes,
 * so each reload swaps every field for new objects instead of changing them in place.
 */
public final class WysiwygManager implements JPropertiesListener {

  /**
   * Must be declared before SINGLETON: static initializers run in textual order, and the
   * constructor already logs through this logger while loading.
   */
  private static Logger LOG = Logger.getLogger(WysiwygManager.class);

  private static final Channel CHANNEL = Channel.getChannel();

  /**
   * Built during class initialization, so the first load runs as soon as any static member is
   * touched. It depends on LOG and CHANNEL being assigned above it.
   */
  private static final WysiwygManager SINGLETON = new WysiwygManager();

  /**
   * Read from the channel properties; when true, loadProperties also reads the srcset width list.
   */
  protected static final String RESPONSIVE_IMAGE_ENABLED_PROP       = "wysiwyg.responsive-image.enabled";
  protected static final String RESPONSIVE_IMAGE_SRCSET_WIDTH_LIST_PROP = "wysiwyg.responsive-image.srcset-attr.width-list";

  /**
   * A request parameter, read only when dev mode is on. The value false turns responsive images
   * off for that request alone.
   */
  protected static final String RESPONSIVE_IMAGE_ENABLED_PARAMETER  = "wysiwyg-responsive-image-enabled";

  // The version that loadProperties read: no initializer, which would run after SINGLETON's
  // constructor and undo it.
  private static String version;

  /**
   * Maps a configuration id to its configuration. The whole map is replaced at the end of each
   * load, so callers already holding configurations keep the old ones.
   */
  private Map<String, WysiwygConfiguration> configurations = new HashMap<>();

  /**
   * When false, both cleanHtml methods return their input untouched, and the policy hooks are not
   * called.
   */
  private boolean sanitizeEnabled = true;

  private Safelist safelist = new Safelist();

  private List<AttributeCleaner> attributesCleaners = new LinkedList<>();

  /**
   * Stays null until the first load compiles it; isHtmlFragment treats null as "fragment".
   */
  private Pattern fullHtmlPattern = null;

  private boolean lightboxEnabled = true;

  // Responsive images
  private boolean isResponsiveImagesEnabled = true;
  /**
   * Reassigned only while responsive images are enabled, so it keeps its previous value (null
   * before any such load) when they are turned off.
   */
  private List<Integer> responsiveImagesSrcsetWidthList;
  
  private boolean devModeEnabled = false;

  /**
   * The CLEANHTML_CTXT_* constants are keys of the context map shared between cleanHtml and the
   * policy manager hooks.
   */
  public static final String CLEANHTML_CTXT_DATA                 = "Data.instance";

  public static final String CLEANHTML_CTXT_FIELDNAME            = "Data.fielName";

  public static final String CLEANHTML_CTXT_SAFELIST                = "jsoup.Safelist";

  public static final String CLEANHTML_CTXT_ATTRIBUTE_CLEANERS  = "sanitize.AttributeCleaners";

  public static final String CLEANHTML_CTXT_DIRTYDOC            = "jsoup.DirtyDocument";

  public static final String CLEANHTML_CTXT_CLEANDOC            = "jsoup.CleanDocument";

  /**
   * The pattern is compiled case-insensitive with DOTALL and used with find(). So "<!doctype
   * html>" or "<HTML lang=...>" marks the input as a full document, while "<p>x</p>" does not.
   */
  public static final String FULLHTML_DEFAULT_REGEX              = ".{0,200}?(?:(?:<html\\s)|(?:<!DOCTYPE\\s)|(?:<META\\s))";

  /**
   * Registers the listener before the first load. Later property changes are applied only when
   * wysiwyg.autoreload.configuration is true; the editor's path is set again on each change.
   */
  private WysiwygManager() {
    // Listen to properties changes
    CHANNEL.addPropertiesListener(this);
    // Force initial load
    loadProperties(CHANNEL.getChannelProperties());
  }

  public static final WysiwygManager getInstance() {
    return SINGLETON;
  }

  /**
   * Only the editor path is kept in sync by default; all other state stays as first loaded.
   */
  @Override
  public void propertiesChange(JProperties newProperties) {
    // Off by default, so changes are ignored unless this flag is on in the new properties; the
    // properties read again from the files lack the editor's path, which is set again.
    boolean autoReload = newProperties.getBooleanProperty("wysiwyg.autoreload.configuration", false);
    if (autoReload) {
      loadProperties(newProperties);
    } else {
      setPathProperties();
    }
  }

  /**
   * Reads several switches through CHANNEL, not through newProperties. Only the safelist, the
   * cleaners and the configurations are built from the argument.
   */
  void loadProperties(JProperties newProperties) {
    // Must come first: setPathProperties and the versioned property names used by the
    // configuration loaders all read this static field.
    version = CHANNEL.getProperty("wysiwyg.version", "tinymce5");
    setPathProperties();

    // Sanitize HTML
    this.sanitizeEnabled = CHANNEL.getBooleanProperty("wysiwyg.sanitize-html", true);
    // Both are replaced with new objects. A cleanHtml call already running keeps the objects it
    // fetched from the context.
    this.safelist = loadSafelist(newProperties);
    this.attributesCleaners = loadAttributeCleaners(newProperties);

    this.lightboxEnabled = CHANNEL.getBooleanProperty("lightbox.wysiwyg.enabled", true);

    this.devModeEnabled = CHANNEL.getBooleanProperty("channel.dev-mode.enabled", false);
    
    LOG.debug("Processing responsive images...");
    this.isResponsiveImagesEnabled = CHANNEL.getBooleanProperty(RESPONSIVE_IMAGE_ENABLED_PROP, true);
    LOG.debug(MessageFormat.format(" - responsive images enabled: {0}", isResponsiveImagesEnabled));
    // Example: width-list "320,640,1024" becomes the list [320, 640, 1024]. A missing property
    // yields an empty list, not null.
    if (isResponsiveImagesEnabled) {
      this.responsiveImagesSrcsetWidthList = 
          Arrays.stream(CHANNEL.getIntArrayProperty(RESPONSIVE_IMAGE_SRCSET_WIDTH_LIST_PROP, new int[0]))
                .boxed()
                .collect(Collectors.toList());
    }
    
    String fullHtmlRegex = CHANNEL.getProperty("wysiwyg.full-html-regex", FULLHTML_DEFAULT_REGEX);
    // A bad custom regex does not stop the load; the default pattern is compiled instead, so
    // fullHtmlPattern is non-null after any load.
    try {
      this.fullHtmlPattern = Pattern.compile(fullHtmlRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    } catch (PatternSyntaxException e) {
      LOG.warn("Invalid regexp specified in property 'wysiwyg.full-html-regex' (used for 'full html' detection, as opposed to fragment). Using default regular expression : "+FULLHTML_DEFAULT_REGEX, e);
      this.fullHtmlPattern = Pattern.compile(FULLHTML_DEFAULT_REGEX, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    // Load configurations
    this.configurations = loadConfigurations(newProperties);
  }

  /** Sets wysiwyg.path and js.wysiwyg.path, the folder of the editor of the version loaded. */
  private static void setPathProperties() {
    // Example: version "tinymce5" reads wysiwyg.path.tinymce5. A missing property gives an empty
    // path rather than null.
    String wysiwygPath = CHANNEL.getProperty("wysiwyg.path." + version, "");
    CHANNEL.setProperty("wysiwyg.path", wysiwygPath);
    // The path is JavaScript-encoded and then wrapped in single quotes, so the value can be pasted
    // into a script as a string literal.
    CHANNEL.setProperty("js.wysiwyg.path", "'" + HttpUtil.encodeForJavaScript(wysiwygPath) + "'");
  }

  public static boolean isHtmlFragment(String wysiwygData) {
    // Null input counts as a fragment, so callers only take the full-document route when the
    // pattern actually matches.
    return wysiwygData == null || SINGLETON.fullHtmlPattern == null || ! SINGLETON.fullHtmlPattern.matcher(wysiwygData).find();
  }

  public boolean isLightboxEnabled() {
    return this.lightboxEnabled;
  }

  /**
   * Precondition: prefix starts with "wysiwyg.". Example with version "tinymce5":
   * "wysiwyg.plugins." becomes "wysiwyg.tinymce5.plugins.".
   */
  private static String addVersionInWysiwygProperty(String prefix) {
    return "wysiwyg." + version + "." + prefix.substring("wysiwyg.".length());
  }

  /**
   * Inverse of the method above. For example, "wysiwyg.tinymce5.plugins.image" becomes
   * "wysiwyg.plugins.image", so versioned keys line up with plain ones.
   */
  private static String removeVersionFromWysiwygProperty(String prefix) {
    return prefix.replace("wysiwyg." + version + ".", "wysiwyg.");
  }

  /**
   * Builds the view of one prefix that the loaders use. It starts from the plain keys, then copies
   * the version-specific keys over them under their plain names. A versioned key therefore
   * overrides the plain key of the same name.
   */
  private static JProperties getMergedProperties(JProperties newProperties, String prefix) {
    JProperties mergedProperties = new JProperties();
    mergedProperties.putAll(newProperties.getProperties(prefix));

    // Runs after putAll, which is what lets version-specific values win.
    newProperties.getProperties(addVersionInWysiwygProperty(prefix))
                 .forEach((key, value) -> mergedProperties.put(removeVersionFromWysiwygProperty(key), value));
    return mergedProperties;
  }
 
  public boolean isResponsiveImagesEnabled() {
    return this.isResponsiveImagesEnabled;
  }

  protected List<Integer> getResponsiveImagesSrcsetWidthList() {
    return this.responsiveImagesSrcsetWidthList;
  }

  /**
   * Adds responsive images attributes to the image elements of the given {@code body}.
   *
   * @param body the element to scan for images
   * @param dataFile the {@link FileDocument} related with images
   * @param width the content width for which responsive images will be resized
   * @param dpr the device pixel ratio for which responsive images will be resized
   */
  protected void addResponsiveImageAttributes(Element body, FileDocument dataFile,
                                              int width, int dpr) {
    // Nothing is rendered without a body or a file to resolve the images against.
    if (body == null || dataFile == null) {
      return;
    }

    if (disableResponsiveImagesForRequest()) {
      return;
    }

    // A new renderer is created per call and given the width list of the latest load.
    WysiwygResponsiveImageRenderer renderer = new WysiwygResponsiveImageRenderer();
    renderer.setResponsiveImagesSrcsetWidthList(getResponsiveImagesSrcsetWidthList());
    renderer.render(body, dataFile, width, dpr);
  }
  
  /**
   * Outside dev mode this is always false. In dev mode it is true only when a current request
   * exists and that request sets the parameter to false.
   */
  private boolean disableResponsiveImagesForRequest() {
    if (devModeEnabled) {
      HttpServletRequest req = CHANNEL.getCurrentServletRequest();
      return req != null && 
             !HttpUtil.getBooleanParameter(req, RESPONSIVE_IMAGE_ENABLED_PARAMETER, true);
    }
    return false;
  }

  public Safelist getSafelist() {
    return this.safelist;
  }

  /**
   * Builds one Safelist as the union of every enabled wysiwyg.sanitize-html.whitelist.<name>
   * group. A null properties object yields an empty Safelist, which lets no tag through.
   */
  public static Safelist loadSafelist(JProperties newProperties) {
    if (newProperties == null) {
      return new Safelist();
    }

    Safelist safelist = new Safelist();

    // Keep relative URLs as they are
    safelist.preserveRelativeLinks(true);

    LOG.debug("Initialize HTML sanitization whitelist...");
    // Each sub-entry is a named group; values that are not nested property sets are skipped.
    for (Entry<String, Object> item : newProperties.getSubProperties("wysiwyg.sanitize-html.whitelist.").entrySet()) {
      String name = item.getKey();
      Object value = item.getValue();
      if (!(value instanceof JProperties)) continue;

      LOG.debug("Processing whitelist '" + name + "' ...");

      JProperties whitelist = (JProperties)value;

      // Check if whitelist is enabled
      boolean enabled = whitelist.getBooleanProperty("enabled", false);
      LOG.debug(" whitelist '" + name + "' is " + (enabled ? "enabled" : "disabled"));
      // Groups are disabled unless they explicitly set enabled to true.
      if (!enabled) continue;

      // Tags
      LOG.debug(" tags :");
      String tags = whitelist.getProperty("tags", "");
      if (Util.notEmpty(tags)) {
        // Example: tags "a[href|title],p" adds tag a with attributes href and title, then tag p on
        // its own.
        ArrayList<String> atags = Util.splitToList(tags, ",");
        for (String tagNameAndAttr : atags) {
          // The name is the text before "[", or the whole entry when there is no bracket.
          String tagName = StringUtils.substringBefore(tagNameAndAttr, "[");
          String[] attr = Util.split(StringUtils.substringBetween(tagNameAndAttr, "[", "]"), "|");
          // The else branch adds just the tag when no bracketed attribute list comes back.
          if (attr != null) {
            if(LOG.isDebugEnabled()) LOG.debug(" - '" + tagName + "' with attributes '" + Util.join(attr, "', '") + "'");
            safelist.addTags(tagName);
            // Allow tag attributes
            safelist.addAttributes(tagName, attr);
          } else {
            LOG.debug(" - '" + tagName + "'");
            safelist.addTags(tagName);
          }
        }
      }

      // Protocols
      LOG.debug(" protocols :");
      // Example: a key ending in protocols.a with value href[http|https] adds tag a, allows
      // attribute href, and restricts href to the http and https schemes.
      JProperties protocolsProps = whitelist.getProperties("protocols.");
      if (Util.notEmpty(protocolsProps)) {
        // Iterate over all protocols
        for (Entry<String, String> protocolEntry : protocolsProps.entrySet()) {
          String protocolKey = protocolEntry.getKey();
          String protocolValue = protocolEntry.getValue();
          // The tag name comes from the key, while the attribute and the protocol list come from
          // the value.
          String tagName = StringUtils.substringAfter(protocolKey, "protocols.");
          String tagAttr = StringUtils.substringBefore(protocolValue, "[");
          String[] tagProtocols = Util.split(StringUtils.substringBetween(protocolValue, "[", "]"), "|");
          // An entry without a bracketed protocol list is skipped entirely, so neither its tag nor
          // its attribute is added.
          if(tagProtocols != null) {
            if(LOG.isDebugEnabled()) LOG.debug(" - Tag '" + tagName + "', attribute '" + tagAttr + "' :  adding protocols '" + Util.join(tagProtocols, "', '") + "'");
            safelist.addTags(tagName);
            // whitelist.protocols as no default value, therefore attribute is
            // necessary
            safelist.addAttributes(tagName, tagAttr);
            safelist.addProtocols(tagName, tagAttr, tagProtocols);
          }
        }
      }
    }

    return safelist;
  }

  /**
   * Returns attribute cleaners first, then inline style cleaners, in one list; cleanHtml runs them
   * in that order on the body. Entries whose value is not a nested property set are skipped.
   */
  public List<AttributeCleaner> loadAttributeCleaners(JProperties newProperties) {
    List<AttributeCleaner> cleaners = new LinkedList<>();

    LOG.debug("Initialize HTML attribute cleaners...");
    for (Entry<String, Object> entry : newProperties.getSubProperties("wysiwyg.sanitize-html.attributes.").entrySet()) {
      String attrName = entry.getKey();
      Object rules = entry.getValue();
      if (!(rules instanceof JProperties)) continue;

      LOG.debug("Processing '" + attrName + "' attribute cleaner ...");

      JProperties rulesProp = (JProperties)rules;

      AttributeCleaner cleaner = new AttributeCleaner(attrName);
      cleaner.configureFromProperties(rulesProp);
      cleaners.add(cleaner);
    }

    LOG.debug("Initialize HTML inline style cleaners...");
    for (Entry<String, Object> entry : newProperties.getSubProperties("wysiwyg.sanitize-html.inline-styles.").entrySet()) {
      String cleanerName = entry.getKey();
      Object rules = entry.getValue();
      if (!(rules instanceof JProperties)) continue;

      LOG.debug("Processing inline styles cleaner configuration '" + cleanerName + "' ...");

      JProperties rulesProp = (JProperties)rules;

      // Added to the same list, so an InlineStyleCleaner is used wherever an AttributeCleaner is.
      InlineStyleCleaner cleaner = new InlineStyleCleaner();
      cleaner.configureFromProperties(rulesProp);
      cleaners.add(cleaner);
    }

    return cleaners;
  }

  /**
   * The hooks receive the context and may replace the safelist or cleaners in it. The values
   * actually used are read back from the context after beforeClean, not from the fields.
   * afterClean always gets the last word on the returned string.
   */
  public static String cleanHtml(String html, Map<String, Object> context) {
    if (!SINGLETON.sanitizeEnabled) {
      return html;
    }
    // Empty input returns before the hooks, so neither beforeClean nor afterClean sees it.
    if (Util.isEmpty(html)) {
      return html;
    }

    // Initialize context if necessary
    context = Util.getHashMap(context);
    // The current rules are put into the context before beforeClean runs, so the hook can swap
    // them out for this one call.
    context.put(CLEANHTML_CTXT_SAFELIST, SINGLETON.safelist);
    context.put(CLEANHTML_CTXT_ATTRIBUTE_CLEANERS, SINGLETON.attributesCleaners);

    // BeforeClean callback hook.
    WysiwygPolicyManager.getInstance().beforeClean(html, context);

    // Sanitize using whitelist
    Safelist safelist = (Safelist)context.get(CLEANHTML_CTXT_SAFELIST);
    List<AttributeCleaner> attributeCleaners = (List<AttributeCleaner>)context.get(CLEANHTML_CTXT_ATTRIBUTE_CLEANERS);

    // Clean on demand
    String result = html;
    // If the hook removed the safelist and left no cleaners, no parsing happens. In that case
    // result stays the original html and only afterClean runs.
    if (safelist != null || Util.notEmpty(attributeCleaners)) {
      Document dirtyDoc = null;

      // Full documents and fragments are parsed differently. The channel URL is the base URI,
      // which works with preserveRelativeLinks in the safelist.
      if (isHtmlFragment(html)) {
        dirtyDoc = Jsoup.parseBodyFragment(html, CHANNEL.getUrl());
      } else {
        dirtyDoc = Jsoup.parse(html, CHANNEL.getUrl());
      }
      context.put(CLEANHTML_CTXT_DIRTYDOC, dirtyDoc);

      // Clean against jsoup whitelists when available, else simple clone
      Document cleanDoc;
      // Cleaner.clean returns a new document holding only the allowed body content. Without a
      // safelist, a clone keeps dirtyDoc in the context unchanged while the cleaners edit the
      // copy.
      if (safelist != null) {
        cleanDoc = new Cleaner(safelist).clean(dirtyDoc);
      } else {
        cleanDoc = dirtyDoc.clone();
      }

      // Cleaners run after the safelist, so they only see elements and attributes that survived
      // it.
      if (Util.notEmpty(attributeCleaners)) {
        attributeCleaners.forEach((item) -> item.clean(cleanDoc.body()));
      }

      // Stored before trimming and output settings, so a hook that reads it later sees the same
      // document whose body html is returned.
      context.put(CLEANHTML_CTXT_CLEANDOC, cleanDoc);

      // Trim whitespaces
      HtmlUtil.trimHtml(cleanDoc.body());

      // ensure there is no mutation of the output
      cleanDoc.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
      // Together with xhtml escaping, this keeps the serialized output from being reformatted, so
      // the same input gives the same output across saves.
      cleanDoc.outputSettings().prettyPrint(false);

      // Only the body is returned, so the head of a full document is dropped from the result.
      result = cleanDoc.body().html();
    }

    // afterClean callback hook.
    return WysiwygPolicyManager.getInstance().afterClean(html, result, context);
  }

  /**
   * The same context object is handed to each element's call, so entries written while cleaning
   * one string are present when the next one is cleaned.
   */
  public static String[] cleanHtml(String[] htmls, Map<String, Object> context) {
    if (!SINGLETON.sanitizeEnabled) {
      return htmls;
    }
    // A null or empty array is returned as is, not copied.
    if (htmls == null || htmls.length == 0) {
      return htmls;
    }

    // A new array is returned; the input array is not modified.
    String[] result = new String[htmls.length];
    for (int i = 0; i < htmls.length; i++) {
      result[i] = cleanHtml(htmls[i], context);
    }
    return result;
  }

  /**
   * Retrieve a context map with common information to be used by the
   * {@code cleanHtml} method.<br>
   * {@code context} map is guaranteed to have {@code CLEANHTML_CTXT_DATA} and
   * {@code CLEANHTML_CTXT_FIELDNAME} when parameters are not null. Additional
   * entries can be added by callback hooks.
   *
   * @see WysiwygPolicyManager#beforeClean(String, Map)
   * @see WysiwygPolicyManager#afterClean(String, String, Map)
   */
  public static Map<String, Object> getCleanHtmlContextMap(Data data, String fieldName) {
    Map<String, Object> context = new HashMap<>();
    if (data != null) {
      context.put(CLEANHTML_CTXT_DATA, data);
    }
    if (fieldName != null) {
      context.put(CLEANHTML_CTXT_FIELDNAME, fieldName);
    }

    return context;
  }

  /**
   * The returned set is a new collection, so adding to it or removing from it does not change the
   * loaded map. The configuration objects themselves are shared.
   */
  public Collection<WysiwygConfiguration> getConfigurations() {
    return new LinkedHashSet<>(this.configurations.values());
  }

  public WysiwygConfiguration getConfiguration(String id) {
    return this.configurations.get(id);
  }

  /**
   * Returns null both for an unknown id and when the configuration has no plugin configurations.
   */
  public PluginConfiguration[] getPluginConfigurations(String id) {
    WysiwygConfiguration conf = getConfiguration(id);
    return  conf != null ? conf.getPluginConfigurations() : null;
  }

  /**
   * The order of steps matters. First the default files are loaded with override. Parent options
   * are then copied in, and the custom files are loaded with override. Additional files only add
   * options, then policy-manager updates and property-declared updates are applied. After that
   * come CSS packing and plugin matching, which reads the final plugins option. The last steps
   * write the JavaScript file and the language files.
   */
  private static Map<String, WysiwygConfiguration> loadConfigurations(JProperties newProperties) {
    Map<String, WysiwygConfiguration> configurations = new HashMap<>();

    // Default configurations
    loadConfigurations(configurations, newProperties, "wysiwyg.configuration.", true);

    //populate parent configuration
    for(WysiwygConfiguration current : configurations.values()) {
      // This loop runs between the default and custom loads, so options inherited from a parent
      // can still be overridden by custom files.
      String parentId = current.getParentId();
      if(parentId == null) {
        continue;
      }
      WysiwygConfiguration parentConfiguration = configurations.get(parentId);
      if(parentConfiguration == null) {
        continue;
      }
      // Only options the child lacks are taken from the parent; the parent's options are also
      // recorded as super options.
      current.addOptionsIfAbsent(parentConfiguration);
      current.addSuperOptions(parentConfiguration);
    }

    // Custom configurations
    loadConfigurations(configurations, newProperties, "wysiwyg.custom.configuration.", true);

    // Additional configuration
    loadConfigurations(configurations, newProperties, "wysiwyg.additional.configuration.", false);

    // Policy manager overloads
    for (WysiwygConfiguration conf: configurations.values()) {
      // Applied after all JSON loading, so hook updates edit the merged options, and
      // property-declared updates run after them.
      List<WysiwygConfigurationUpdate> list = WysiwygPolicyManager.getInstance().updateWysiwygConfiguration(conf.getId());
      applyConfigurationUpdate(list, conf);
    }

    // Load configurations updates
    loadConfigurationsUpdates(configurations, newProperties);

    // Runs after every update, so content_css reflects the final options before it is replaced by
    // the packed file list.
    for (WysiwygConfiguration conf : configurations.values()) {
      if (PackerUtils.isCssPackerEnabled()) {
        Object option = conf.getOption("content_css");
        if (option != null) {
          Collection<String> content_cssItems = null;

          // Example: a string "a.css, b.css, a.css" becomes the ordered set [a.css, b.css]. It is
          // trimmed and deduplicated before being packed.
          if (option instanceof Collection) {
            content_cssItems = (Collection<String>)option;
          } else {
            String str = option.toString();
            String[] items = str.split(",");
            Set<String> set = new LinkedHashSet<>();
            for (String item : items) {
              set.add(item.trim());
            }

            content_cssItems = set;
          }

          // The pack is computed for the IE browser short name, and the result replaces the option
          // in every case where content_css was set.
          content_cssItems = CssPacker.getCSSFilesInPack(content_cssItems, BrowserName.IE.getBrowser().getBrowserShortName());

          // Override default configuration content_css option
          conf.putOptions(MapUtils.builder().put("content_css", content_cssItems).build());
        }
      }
    }

    // Load plugins
    loadPlugins(configurations, newProperties);

    // Write file
    writeConfigurations(configurations);

    // Load i18n of WYSIWYG
    JProperties wysiwygI18nProperties = CHANNEL.getChannelProperties().getProperties("wysiwyg.tinymce-i18n-override.");
    // Language files are written into the channel's web folder under
    // js/daldator/core/wysiwyg/langs.
    String wysiwygJsDirPath = CHANNEL.getRealPath("js/daldator/core/wysiwyg/langs/");
    File wysiwygJsDir = new File(wysiwygJsDirPath);
    // For each language, each override key is looked up as "<lang>.<key>". Found messages are
    // filed under the TinyMCE string given by the property value.
    for (String lang : CHANNEL.getJcmsLanguageList()) {
      Map<String, String> langI18n = new HashMap<>();
      for (Entry<String, String> e : wysiwygI18nProperties.entrySet()) {
        String i18nKey = e.getKey();
        String i18nValue = e.getValue();

        String msg = CHANNEL.getProperty(lang +"."+ i18nKey, null);
        if (Util.notEmpty(msg)) {
          // The message is passed through JcmsUtil.glp with the language before being written.
          msg = JcmsUtil.glp(lang, msg);
          langI18n.put(i18nValue, msg);
        }
      }

      // A language with no overridden message gets no file. A write failure is logged and does not
      // stop the other languages.
      if (Util.notEmpty(langI18n)) {
        try {
          WysiwygUtils.writeTinyMCELangFile(lang, langI18n, wysiwygJsDir);
        } catch (IOException e) {
          LOG.warn("Could not write WYSIWYG JS file for language '"+ lang +"'", e);
        }
      }
    }

    return configurations;
  }

  /**
   * Each wysiwyg.plugins.<name> property (versioned keys winning) gives a plugin location. Blank
   * locations are ignored.
   */
  private static void loadPlugins(Map<String, WysiwygConfiguration> loadedConfigurations, JProperties newProperties) {
    JProperties pluginsProperties = getMergedProperties(newProperties, "wysiwyg.plugins.");
    if (Util.isEmpty(pluginsProperties)) {
      return;
    }

    for (Entry<String, String> pluginsEntry : pluginsProperties.entrySet()) {
      String pluginName = StringUtils.substringAfter(pluginsEntry.getKey(), "wysiwyg.plugins.");
      String pluginLocation = pluginsEntry.getValue();
      if (pluginLocation.trim().isEmpty()) {
        continue;
      }
      // One PluginConfiguration is built and initialized per plugin and shared by every
      // configuration that uses it.
      PluginConfiguration pluginConf = initPluginConfiguration(pluginName, pluginLocation);
      for (WysiwygConfiguration wysiwygConf : loadedConfigurations.values()) {
        // A plugin is attached only when the configuration's plugins option contains its name and
        // init left it a non-empty path. Every other configuration has it removed.
        if (wysiwygConf.contains("plugins", pluginName) && Util.notEmpty(pluginConf.getPath())) {
          wysiwygConf.addPluginConfiguration(pluginConf);
        } else { // Plugin not used by this configuration (or without path)
          wysiwygConf.removePluginConfiguration(pluginConf);
        }
      }
    }
  }

  /**
   * Applies updates in list order; a null list or configuration does nothing.
   */
  private static void applyConfigurationUpdate(List<WysiwygConfigurationUpdate> updates, WysiwygConfiguration conf) {
    if(updates == null) {
      return;
    }
    if(conf == null) {
      return;
    }
    for (WysiwygConfigurationUpdate update : updates){

      UpdateAction action = update.getUpdateAction();

      // Each action reads its own data keys, for example "item" with "item-before", or "index"
      // with "toolbar-index". Keys an action does not use are ignored.
      switch(action){

      case INSERT_TOOLBAR_ITEM_BEFORE : {
        WysiwygConfigurationUpdate.insertToolbarItemBefore( (String) update.getData("item")
                                                          , (String) update.getData("item-before")
                                                          , conf);
        break;
      }
      case INSERT_TOOLBAR_ITEM_AFTER : {
        WysiwygConfigurationUpdate.insertToolbarItemAfter( (String) update.getData("item")
                                                         , (String) update.getData("item-after")
                                                         , conf);
        break;
      }

      case REMOVE_TOOLBAR_ITEM : {

        WysiwygConfigurationUpdate.removeToolbarItem( (String) update.getData("item")
                                                    , conf);
        break;
      }

      case INSERT_TOOLBAR : {

        WysiwygConfigurationUpdate.insertToolbar( (Integer) update.getData("index")
                                                , update.getData("toolbar")
                                                , conf);
        break;
      }

      case REMOVE_TOOLBAR : {

        WysiwygConfigurationUpdate.removeToolbar( (Integer) update.getData("index")
                                                , conf);
        break;
      }

      case INSERT_TOOLBAR_GROUP : {

        WysiwygConfigurationUpdate.insertToolbarGroup( (Integer) update.getData("index")
                                                     , (Integer) update.getData("toolbar-index")
                                                     , (String) update.getData("group")
                                                     , conf);
        break;
      }

      case REMOVE_TOOLBAR_GROUP : {

        WysiwygConfigurationUpdate.removeToolbarGroup( (Integer) update.getData("index")
                                                     , (Integer) update.getData("toolbar-index")
                                                     , conf);
        break;
      }
      case INSERT_PLUGIN : {

        WysiwygConfigurationUpdate.insertPlugin( (String) update.getData("plugin")
                                               , conf);
        break;
      }

      case REMOVE_PLUGIN : {

        WysiwygConfigurationUpdate.removePlugin( (String) update.getData("plugin")
                                               , conf);
        break;
      }
      // An action with no case here is only logged, and the remaining updates are still applied.
      default : {
        LOG.warn("UpdateAction '" + action + "' is not handled !");
      }

      } // end switch

    } // end each update


  }

  /**
   * Loads the {@link WysiwygConfigurationUpdate} declared in properties and
   * applies them to the given configurations.
   * 
   * @param configurations The loaded configurations, before the configuration
   *                       updates.
   * @param newProperties  The properties modifications with the one to
   *                       configure {@link WysiwygConfigurationUpdate}.
   */
  @SuppressWarnings("deprecation")
  private static void loadConfigurationsUpdates(Map<String, WysiwygConfiguration> configurations, JProperties newProperties) {

    // The plain and versioned update groups are merged by update id. For one id, the versioned
    // keys overlay the plain ones, so one update can be split across both prefixes.
    Map<String, Object> updates = new HashMap<>();
    Optional.ofNullable(newProperties.getSubProperties("wysiwyg.configuration-update."))
            .ifPresent(updates::putAll);
    Optional.ofNullable(newProperties.getSubProperties(addVersionInWysiwygProperty("wysiwyg.configuration-update.")))
            .ifPresent(versionedUpdates -> {
              // Keep in mind update ids overlaps
              for (Map.Entry<String, Object> entry : versionedUpdates.entrySet()) {
                String updateId = entry.getKey();
                Object versionedUpdate = entry.getValue();
                // A versioned update with no plain counterpart starts from an empty property set,
                // so it is kept too.
                Object update = Optional.ofNullable(updates.get(updateId))
                               .orElse(new JProperties());
                // The overlay happens only when both sides are nested property sets. Otherwise the
                // plain value is stored unchanged.
                if (versionedUpdate instanceof JProperties && update instanceof JProperties) {
                  ((JProperties)update).putAll((JProperties)versionedUpdate);
                }
                updates.put(updateId, update);
              }
            });

    // No configuration is touched when no update is declared.
    if (Util.isEmpty(updates)) {
      return;
    }

    // Groups updates by target id; the key "ALL" holds updates meant for every configuration.
    Map<String, List<WysiwygConfigurationUpdate>> upserts = new HashMap<>();

    for (Map.Entry<String, Object> entry : updates.entrySet()) {
      String updateName = entry.getKey();

      // Invalid, disabled, or unknown-action updates are skipped one by one without stopping the
      // others.
      if (!(entry.getValue() instanceof JProperties)) {
        LOG.warn("Invalid declaration of Wysiwyg configuration update "+ updateName +"'.");
        continue;
      }
      JProperties update = (JProperties) entry.getValue();

      // The update is considered enabled by default.
      boolean enabled = update.getBooleanProperty("enabled", true);
      // Unlike safelist groups, updates count as enabled unless they set enabled to false.
      if (!enabled) {
        LOG.debug("Wysiwyg configuration update '"+ updateName +"' is disabled. Skipping this update.");
        continue;
      }

      // Declare target configurations of the update.
      List<String> targets = Util.splitToList(update.getOrDefault("target-conf", "ALL"), ", ");

      // Finding appropriate action enabled by the update.
      String actionString = update.getOrDefault("action", "");
      // The action text must match an UpdateAction constant name exactly. A missing action becomes
      // an empty string, which no constant matches.
      UpdateAction action = null;
      try {
        // UpdateAction.valueOf will throw IllegalArgumentException for invalid
        // action. Which will be exported to a comprehensible message.
        action = UpdateAction.valueOf(actionString);
      } catch (IllegalArgumentException e) {
        LOG.warn("Invalid action '"+ actionString +"' specified for wysiwgyg configuration update '"+ updateName +"'. Configuration update will not be performed.");
        continue;
      }

      // Creates the WysiwygConfigurationUpdate representing the update.
      WysiwygConfigurationUpdate wysiwygUpdate = WysiwygConfigurationUpdate.newInstance(action);
      // Every other key becomes update data, read later by applyConfigurationUpdate under the
      // names each action expects.
      for (Map.Entry<String, String> e : update.entrySet()) {
        String key = e.getKey();
        // The three control keys are excluded so they are not handed to the update as data.
        if ("enabled".equals(key) || "action".equals(key) || "target-conf".equals(key)) {
          continue;
        }
        wysiwygUpdate.setData(key, e.getValue());
      }

      // Adds the created WysiwygConfigurationUpdate for all the targets.
      for (String target : targets) {
        // The same update instance is added to each target's list.
        List<WysiwygConfigurationUpdate> updateList = upserts.get(target);
        if (updateList == null) {
          updateList = new LinkedList<>();
          upserts.put(target, updateList);
        }
        updateList.add(wysiwygUpdate);
      }
    }

    // Updates for "ALL" run before a configuration's own updates. Targets that name no loaded
    // configuration are never applied.
    for (WysiwygConfiguration conf : configurations.values()) {
      applyConfigurationUpdate(upserts.get("ALL"), conf);
      applyConfigurationUpdate(upserts.get(conf.getId()), conf);
    }

  }

  // Load configuration with prefix, extract information from properties
  private static void loadConfigurations(Map<String, WysiwygConfiguration> configurations,
      JProperties properties, String prefix, boolean override) {
    // Merges plain and versioned keys for this prefix before reading any file.
    properties = getMergedProperties(properties, prefix);
    if (Util.notEmpty(properties)) {
      // Keys are sorted, so files load in key order. With override, a later file's options replace
      // an earlier file's for the same id.
      Collection<String> keys = new TreeSet<>(properties.keySet());
      for (String key : keys) {
        String location = properties.get(key);
        // A blank location is how a property switches a file off.
        if (location.trim().isEmpty()) {
          continue;
        }
        // A file that fails to read or parse is logged and skipped, and the remaining files still
        // load.
        try {
          Map<String, Map<String, Object>> configuration = loadConfigurationMap(location);
          if(configuration == null) {
            continue;
          }
          for (Entry<String, Map<String, Object>> entry : configuration.entrySet()) {
            String id = entry.getKey();
            Map<String, Object> options = entry.getValue();
            initConfiguration(configurations, id, options, override);
          }
        } catch (Exception e) {
          // Also catches the exception rethrown by loadConfigurationMap, whose log line already
          // holds the rewritten JSON.
          LOG.warn("Could not load WYSIWYG configuration '" + key + "': " + e.getMessage(), e);
        }
      }
    }
  }

  /**
   * The file is expected to be a JSON object mapping configuration ids (optionally with an
   * ::extends part) to option maps.
   */
  private static Map<String, Map<String, Object>> loadConfigurationMap(String location) throws IOException {
    String jsonConfiguration = loadConfigurationAsJsonString(location, true);
    try {
      return WysiwygUtils
          .getObjectMapper()
          .readValue(jsonConfiguration, new TypeReference<Map<String, Map<String, Object>>>() {});
    } catch (IOException e) {
      // The rewritten JSON is logged because the text that failed is not the file as written:
      // includes and raw fragments have already been replaced.
      LOG.warn("Could not load configuration : '" + location + "' internally rewritten as the following JSON :\n"+jsonConfiguration, e);
      throw e;
    }
  }

  /**
   * Loads a configuration as a JSON string.
   * <p>
   * The configuration may contain {@code ::include{property:'property-name'}}
   * fragments, replaced by the configuration referenced by the given channel
   * property, and {@code "@raw"/*...*}{@code /} fragments, escaped as JSON strings.
   *
   * @param location Property value (file location, optionally prefixed with {@code classpath:})
   * @param firstIteration whether raw fragments are escaped and the result wrapped as a JSON Object
   * @return JSON
   * @throws IOException if the configuration could not be read
   */
  private static String loadConfigurationAsJsonString(String location, boolean firstIteration) throws IOException {
    // An empty location yields an empty string. For a nested include, that leads to the
    // placeholder member below.
    if (Util.isEmpty(location)) {
      return "";
    }

    // Load file
    String json;
    if (location.startsWith("classpath:")) {
      // The stream is closed by try-with-resources. The path after "classpath:" is resolved by
      // Class.getResourceAsStream relative to WysiwygConfiguration.
      try (InputStream is = WysiwygConfiguration.class.getResourceAsStream(location.substring("classpath:".length()))) {
        json = IOUtils.toString(is, "UTF-8");
      }
    } else {
      String wysiwygPath = Channel.getChannel().getRealPath(location);
      json = FileUtils.readFileToString(new File(wysiwygPath), "UTF-8");
    }

    // Load fragments SyntaxExample = "::include{property:'wysiwyg.configuration.my.conf'}"
    Pattern pattern = Pattern.compile("\\:\\:include\\{([^\\}]+)\\}");
    // Each match is replaced by the text the lambda returns. The lambda's own exceptions are
    // caught inside it, so one bad include does not stop the whole file.
    json = Util.replace(json, pattern, matcher -> {
      // Example: for "::include{property:'wysiwyg.configuration.my.conf'}" this is
      // "property:'wysiwyg.configuration.my.conf'". It is wrapped in braces and read as a
      // one-entry map.
      String fragmentDefinition = matcher.group(1);
      String fragmentConfiguration = null;
      try {
        // Retrieve fragment property = '...'
        Map<String,String> m = WysiwygUtils
            .getObjectMapper()
            .readValue("{" + fragmentDefinition + "}", new TypeReference<Map<String, String>>() {});
        String fragmentName = m.get("property");

        // Resolve fragment from channel properties
        String fragmentValue = CHANNEL.getProperty(fragmentName);
        // The nested call passes false, so an included file is inserted without raw escaping or
        // outer braces. It is then escaped later along with the file that includes it.
        try {
          // Recursive call in case of nested fragments
          fragmentConfiguration = loadConfigurationAsJsonString(fragmentValue, false);
          // A member named after the property, with value "empty", stands in for a removed or
          // empty include. This keeps a JSON member in that place.
          if (Util.isEmpty(fragmentConfiguration)) {
            // Prevent no fragment configuration after property value removal
            fragmentConfiguration = "\"" + fragmentName + "\": \"empty\"";
          }
        } catch (IOException ioe) {
          LOG.warn("Could not load the fragment configuration: '" + fragmentName + "' = '" + fragmentValue + "'", ioe);
        }
      } catch (IOException e) {
        LOG.warn("Could not parse the fragment configuration defined as '{" + fragmentDefinition + "}'", e);
      }

      // When loading fails, the inner definition text replaces the whole include marker.
      return (fragmentConfiguration != null) ?fragmentConfiguration :fragmentDefinition;
    });

    // Allow to embed #raw code
    if (firstIteration) {
      // Applied only to the outer file, after all includes are expanded, so raw code from included
      // files is escaped as well.
      Pattern patt = Pattern.compile("\\\"@raw\\\"/\\*(.*?)\\*/", Pattern.DOTALL);
      json = Util.replace(json.trim(), patt, matcher -> {
        String raw = matcher.group(1);
        try {
          raw = new ObjectMapper().writeValueAsString("@raw/*"+raw+"*/");
        } catch (JsonProcessingException e) {
          LOG.warn("Could not escape raw fragment configuration defined as "+raw, e);
        }
        return raw;
      });
      // Lets a top-level file list members without outer braces; the trimmed text is wrapped so it
      // parses as one object.
      if (!json.startsWith("{")) {
        json = "{"+ json +"}";
      }
    }
    return json;
  }

  /**
   * Creates the configuration on first sight and then merges the options: putOptions when override
   * is true, addOptions otherwise. The ::extends part only records a parent id.
   */
  private static void initConfiguration(Map<String, WysiwygConfiguration> configurations, String name, Map<String, Object> options, boolean override) {
    // "@ALL" applies the options to each configuration already in the map. So it reaches only
    // configurations loaded before it in this or an earlier pass.
    if (name.equals("@ALL")) {
      configurations.forEach((key, value) -> { initConfiguration(configurations, key, options, override); });
    } else {
      // Example: "child::extends{\"id\":\"base\"}" gives id "child", and the second part is parsed
      // as a map whose "id" becomes the parent.
      String[] configurationId = name.split("\\:\\:extends");
      String id = configurationId[0];
      WysiwygConfiguration configuration = configurations.get(id);
      if (configuration == null) {
        configuration = new WysiwygConfiguration(id, options);
        configurations.put(id, configuration);
      }
      // A parent spec that fails to parse is logged, and the configuration is still created
      // without a parent.
      if(configurationId.length > 1) {
        try {
          Map<String, String> m = WysiwygUtils
              .getObjectMapper()
              .readValue(configurationId[1], new TypeReference<Map<String, String>>() {});
          String parentId = m.get("id");
          configuration.setParentId(parentId);
        } catch (IOException e) {
          LOG.warn("Could not parse the parent configuration information: "+configurationId[1], e);
        }
      }
      if (override) {
        configuration.putOptions(options);
      } else {
        configuration.addOptions(options);
      }
    }
  }

  /**
   * The configuration is initialized before being returned; loadPlugins relies on init to decide
   * whether it has a path.
   */
  private static PluginConfiguration initPluginConfiguration(String name, String path) {
    PluginConfiguration pluginConfiguration = new PluginConfiguration(name, path);
    pluginConfiguration.init();
    return pluginConfiguration;
  }

  /**
   * The template and the output file sit side by side in the web folder. The generated JavaScript
   * replaces the $REPLACE_HERE$ marker in the template.
   */
  private static void writeConfigurations(Map<String, WysiwygConfiguration> configurations) {
    try {
      String wysiwygJsPath = CHANNEL.getRealPath("js/daldator/core/wysiwyg/daldator-wysiwyg-configurations.js.template");
      File wysiwygJs = new File(wysiwygJsPath);
      String data = FileUtils.readFileToString(wysiwygJs, "UTF-8");
      data = data.replace( "$REPLACE_HERE$"
                         , WysiwygConfiguration.configurationsAsJavaScript(configurations.values()));

      String realPath = CHANNEL.getRealPath("js/daldator/core/wysiwyg/daldator-wysiwyg-configurations.js");
      File newWysiwygFile = new File(realPath);
      FileUtils.write(newWysiwygFile, data, "UTF-8");
    } catch (IOException e) {
      // Read and write failures are logged and not rethrown, so the configurations are still
      // returned and kept in memory.
      LOG.warn("Could not write WYSIWYG configuration: " + e.getMessage(), e);
    }
  }

}
