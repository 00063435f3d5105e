/*
 * Builds and parses descriptive front-office URLs of the form prefix/id[/language][/text], all
 * configured from channel properties by init(), which must run before anything else because every
 * field is static and set there. getDescriptiveURL assembles the path, caches it per data and
 * locale in the data's extra info, and recomputes the query parameters on every call. getId and
 * getLanguage read the id and language segments back from a path and pass them through
 * PortalPolicyManager. When enabled, init installs ServletUtilHooks so ServletUtil URL helpers
 * rebuild front-office URLs, and a store listener clears cached paths when data or category names
 * change.
 */
package com.daldator.jcms;

import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.portlet.PortalPolicyManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StoreListener;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class DescriptiveURLs {

  private static Logger logger = Logger.getLogger(DescriptiveURLs.class);

  /**
   * Channel captured by init and used by the parsing, text and cache methods.
   */
  private static Channel channel;

  /**
   * Whether ServletUtilHooks gets installed; read with a default of true.
   */
  private static boolean enabled;
  /**
   * First segment of every descriptive path; the parsers accept it only at index 0 or 1 of a path.
   */
  private static String prefix;

  /**
   * True only when the property allows it and the channel is multilingual.
   */
  private static boolean languagePartEnabled;

  private static boolean textPartEnabled;
  /**
   * Categories under which a publication's first category is searched for the {6} text argument;
   * falls back to the channel root category when none are resolved.
   */
  private static List<Category> rootCatList;
  /**
   * MessageFormat patterns per data kind; the argument indices each may use are fixed in
   * getDescriptiveURLText.
   */
  private static String publicationFormat;
  private static String categoryFormat;
  private static String memberFormat;
  private static String defaultFormat;
  /**
   * Set only when the publication pattern references argument {6}, so the category lookup is
   * skipped otherwise.
   */
  private static boolean computeFirstCat = false;
  /**
   * Parallel arrays: cleanReplacements[i] replaces matches of cleanPatterns[i], applied in index
   * order.
   */
  private static Pattern[] cleanPatterns;
  private static String[] cleanReplacements;

  /**
   * Kept so a later init can unregister the previous listener before adding a new one.
   */
  private static StoreListener descriptiveURLsListener;

  /**
   * Prefix of the extra info keys holding cached paths; removeURLCache deletes by this prefix, so
   * every cache key must start with it.
   */
  private static final String URLS_CACHE_PREFIX = "com.daldator.jcms.DescriptiveURLs.";

  /**
   * Request attribute which, when true, keeps the original portal of a publication
   * in its descriptive URL parameters.
   */
  public static final String FORCE_ORIGINAL_PORTAL = "forceOriginalPortal";

  // --- INIT --- //

  public static void init() {
    channel = Channel.getChannel();

    enabled = Util.toBoolean(channel.getProperty("descriptive-urls.enabled"), true);
    prefix = channel.getProperty("descriptive-urls.prefix");

    languagePartEnabled = Util.toBoolean(channel.getProperty("descriptive-urls.language.enabled"),
                                         true);
    languagePartEnabled = languagePartEnabled && channel.isMultilingual();

    textPartEnabled = Util.toBoolean(channel.getProperty("descriptive-urls.text.enabled"), true);
    rootCatList = JcmsUtil.stringToDataList(channel.getProperty("descriptive-urls.text.root-cats"),
                                            ",", Category.class);
    if (rootCatList.isEmpty()) {
      rootCatList.add(channel.getRootCategory());
    }

    // Reads numbered regex/replacement pairs from 1 upward and stops at the first empty regex, so
    // a gap in numbering ends the list; at most 41 pairs are read. An invalid regex aborts the
    // whole block, leaving both arrays as they were before this call.
    try {
      List<Pattern> patternList = new ArrayList<Pattern>();
      List<String> replacementList = new ArrayList<String>();
      for (int i = 1; i <= 41; i++) {
        String regex = channel.getProperty("descriptive-urls.text.clean." + i + "-regex", "");
        if (Util.isEmpty(regex)) {
          break;
        }
        Pattern pattern = Pattern.compile(regex);
        // The replacement defaults to empty, which deletes each match.
        String replacement = channel.getProperty("descriptive-urls.text.clean." + i + "-replace", "");

        patternList.add(pattern);
        replacementList.add(replacement);
      }

      cleanPatterns = patternList.toArray(new Pattern[patternList.size()]);
      cleanReplacements = replacementList.toArray(new String[replacementList.size()]);
    } catch (PatternSyntaxException e) {
      logger.warn("Invalid regular expression specified for descriptive URL cleaning process", e);
    }

    publicationFormat = channel.getProperty("descriptive-urls.text.pub-format");
    categoryFormat = channel.getProperty("descriptive-urls.text.cat-format");
    memberFormat = channel.getProperty("descriptive-urls.text.mbr-format");
    defaultFormat = channel.getProperty("descriptive-urls.text.dft-format");
    computeFirstCat = publicationFormat != null && publicationFormat.contains("{6}");

    // Unregistering the previous listener keeps repeated init calls from stacking listeners that
    // would each clear caches again.
    if (descriptiveURLsListener != null) {
      channel.removeStoreListener(descriptiveURLsListener);
    }
    descriptiveURLsListener = new DescriptiveURLsListener();
    // Registered for Data, which is why handleCommitUpdate can cast the updated object to Data.
    channel.addStoreListener(descriptiveURLsListener, Data.class, true);

    // Install/Remove ServletUtilAlternateImpl depending on 'enabled' flag
    ServletUtil.setAlternateImpl(enabled ? new ServletUtilHooks() : null);
    // Cached paths are keyed only by id and locale, so paths built under the previous settings are
    // dropped here.
    removeAllDataURLCache();
  }

  // --- ENABLED --- //

  public static boolean isEnabled() {
    return enabled;
  }

  public static boolean isLanguagePartEnabled() {
    return languagePartEnabled;
  }

  // --- URL PART --- //

  public static String getId(HttpServletRequest request) {
    if (request == null) {
      return null;
    }

    // Rebuilds the path the container split into servlet path and path info, treating missing path
    // info as empty.
    return getId(ServletUtil.getServletPath(request) + Util.getString(ServletUtil.getPathInfo(request), ""));
  }

  /**
   * The portal policy receives both the slash-prefixed path and the natively parsed id, and its
   * answer is returned; the native id is null when the path is not descriptive or names no
   * existing data.
   */
  public static String getId(String ajcmsPath) {
    String idNative = getIdNative(ajcmsPath);

    // For ajcmsPath not starting with "/", prepend "/" before invoking getDescriptiveURLId(String,String)
    String ajcmsPathEnhanced = (ajcmsPath == null || ajcmsPath.startsWith("/")) ? ajcmsPath : "/"
                               + ajcmsPath;

    return PortalPolicyManager.getInstance().getDescriptiveURLId(ajcmsPathEnhanced, idNative);
  }

  /**
   * Extracts the segment after the prefix. For prefix "dv" and "/dv/c_5/en/some-text": prefix
   * found at 1, start is the slash at 3, end the slash at 7, giving "c_5", returned only if the
   * channel resolves it to data.
   */
  private static String getIdNative(String ajcmsPath) {
    if (ajcmsPath == null) {
      return null;
    }

    int index = ajcmsPath.indexOf(prefix);
    // The prefix must open the path, optionally after one leading character such as a slash;
    // anywhere else the path is not descriptive.
    if (index < 0 || index > 1) {
      return null;
    }

    int start = ajcmsPath.indexOf('/', index + prefix.length());
    // !! We check the presence of "/" after the prefix
    if (start == -1) {
      return null;
    }

    int end = ajcmsPath.indexOf('/', start + 1);
    String id = ajcmsPath.substring(start + 1, (end != -1) ? end : ajcmsPath.length());

    Data data = channel.getData(id);
    return data != null ? id : null;
  }

  public static String getLanguage(HttpServletRequest request) {
    if (request == null) {
      return null;
    }

    return getLanguage(request.getServletPath() + Util.getString(request.getPathInfo(), ""));
  }

  public static String getLanguage(String ajcmsPath) {
    String languageNative = getLanguageNative(ajcmsPath);

    // For ajcmsPath not starting with "/", prepend "/" before invoking getDescriptiveURLLanguage(String,String)
    String ajcmsPathEnhanced = (ajcmsPath == null || ajcmsPath.startsWith("/")) ? ajcmsPath : "/"
                               + ajcmsPath;

    return PortalPolicyManager.getInstance().getDescriptiveURLLanguage(ajcmsPathEnhanced,
                                                                       languageNative);
  }

  /**
   * Same scan as getIdNative, then one segment further: on "/dv/c_5/en/some-text" the second slash
   * is at 7 and the next at 10, giving "en". Null when the path stops after the id or the segment
   * is not a channel language, since the language part is optional.
   */
  private static String getLanguageNative(String ajcmsPath) {
    if (ajcmsPath == null) {
      return null;
    }

    int index = ajcmsPath.indexOf(prefix);
    if (index < 0 || index > 1) {
      return null;
    }

    int start = ajcmsPath.indexOf('/', index + prefix.length());
    // !! We check the presence of "/" after the prefix
    if (start == -1) {
      return null;
    }

    start = ajcmsPath.indexOf('/', start + 1);
    // !! We check the presence of "/" after the id (language is optional)
    if (start == -1) {
      return null;
    }

    int end = ajcmsPath.indexOf('/', start + 1);
    String language = ajcmsPath.substring(start + 1, (end != -1) ? end : ajcmsPath.length());

    List<String> langList = channel.getLanguageList();
    return langList.contains(language) ? language : null;
  }

  /**
   * The prefix with a trailing slash, the part every descriptive path starts with.
   */
  public static String getServletPath() {
    return prefix + "/";
  }

  // --- TEXT PART --- //

  public static String getDescriptiveURL(Data data, Locale locale) {
    // Builds prefix/ followed by either the portal policy's custom path or id[/language][/text];
    // only the path is cached, while the query string is rebuilt each call because it depends on
    // the current request's workspace.
    if (data == null) {
      throw new IllegalArgumentException("data argument cannot be null");
    }
    if (locale == null) {
      locale = Channel.getChannel().getLocale();
    }
    // One cache entry per data and locale, e.g. prefix + id + "." + "en_US"; removeURLCache drops
    // all of a data's entries together.
    String key = URLS_CACHE_PREFIX + data.getId() + "." + locale.toString();
    String cachedDataURL = (String) data.getExtraInfo(key);
    if (cachedDataURL != null) {
      return cachedDataURL + getDescriptiveURLParameters(data);
    }

    StringBuffer sb = new StringBuffer();
    sb.append(prefix);
    sb.append("/");

    // A non-empty custom path replaces the id, language and text parts entirely.
    String customURL = PortalPolicyManager.getInstance().getDescriptiveURLPath(data, locale);
    if (Util.notEmpty(customURL)) {
      sb.append(customURL);
    } else {
      sb.append(data.getId());

      if (languagePartEnabled) {
        sb.append("/").append(locale != null ? I18nUtil.getLanguageKey(locale)
                                            : channel.getLanguage());
      }

      if (textPartEnabled) {
        // A null text omits the segment and its slash, leaving prefix/id[/language].
        String dataName = getDescriptiveURLText(data, locale);
        if (dataName != null) {
          sb.append("/").append(dataName);
        }
      }
    }
    String res = sb.toString();
    // Stored without parameters so the cached value stays valid across requests.
    data.setExtraInfo(key, res);
    return res + getDescriptiveURLParameters(data);
  }

  /**
   * Return the list of parameters used by descriptive urls or possible redirect process.
   * 
   * @return The parameters as a query String (starting with "?")
   */
  private static String getDescriptiveURLParameters(Data data) {
    // Parameters come first from the portal policy; a "portal" entry is added below only if the
    // policy did not set one.
    Map<String, String> paramMap = new HashMap<String, String>();

    // Obtain default portal PolicyManager
    PortalPolicyManager portalPolicyManager = PortalPolicyManager.getInstance();

    // Fill via portal PolicyManager
    portalPolicyManager.fillDescriptiveURLParamMap(paramMap, data);

    // Manage WorkspaceContext
    if (data instanceof Publication && !paramMap.containsKey("portal")) {
      Publication pub = (Publication) data;
      if (pub.getHasAttachWS()) {
        HttpServletRequest request = channel.getCurrentServletRequest();
        if (request != null) {
          Workspace attachedWorkspace = (Workspace) request.getAttribute("workspace");
          // Points a publication at the home portal of the workspace it is shown in, only when
          // that workspace is among its attached workspaces, differs from its own, has a home
          // portal, and the request has not set FORCE_ORIGINAL_PORTAL to true.
          if (attachedWorkspace != null && attachedWorkspace != pub.getWorkspace()
                 && attachedWorkspace.getHomePortal() != null && pub.getAttachWorkspaceSet() != null
                 && pub.getAttachWorkspaceSet().contains(attachedWorkspace)
                 && !Util.toBoolean(request.getAttribute(FORCE_ORIGINAL_PORTAL), false)) {
            paramMap.put("portal", attachedWorkspace.getHomePortal().getId());
          }
        }
      }
    }

    // No parameters yields an empty string, so callers can always append the result.
    if (Util.isEmpty(paramMap)) {
      return "";
    }

    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("?");
    boolean first = true;
    // Pairs are separated by the HTML-escaped "&amp;" and follow HashMap iteration order, which is
    // unspecified; e.g. {portal=p1} gives "?portal=p1".
    for (Map.Entry<String, String> entry : paramMap.entrySet()) {
      if (!first) {
        // Do we have to escape '&' char using "&amp;" ?
        stringBuilder.append("&amp;");
      }
      first = false;
      stringBuilder.append(ServletUtil.encodeURL(entry.getKey()))
                   .append("=")
                   .append(ServletUtil.encodeURL(entry.getValue()));
    }

    return stringBuilder.toString();
  }

  public static String getDescriptiveURLText(Data data, Locale locale) {
    PortalPolicyManager portalPolicyManager = PortalPolicyManager.getInstance();
    // A non-null text from the portal policy wins and skips both formatting and cleaning.
    String descriptiveURLText = portalPolicyManager.getDescriptiveURLText(null, data, locale);
    if (descriptiveURLText != null) {
      return descriptiveURLText;
    }
    
    String lang = I18nUtil.getLanguageKey(locale);
    // The name is HTML-unescaped first, so entities reach formatting as plain characters.
    String dataName = JcmsUtil.unescapeHtml(data.getDataName(lang));
    Date cdate = data.getCdate();
    // A missing modification date falls back to the creation date; pdate and sdate below do the
    // same.
    Date mdate = data.getMdate() != null ? data.getMdate() : data.getCdate();

    String pattern;
    Object[] values;

    // Argument indices: every kind shares {0} language, {1} name, {2} creation and {3}
    // modification date; publications add {4} publication date, {5} sdate, {6} first category
    // name; categories add {4} ancestor path; members add {4} first name, {5} last name, {6}
    // email.
    if (data instanceof Publication) {
      Publication pub = (Publication) data;
      Date pdate = pub.getPdate() != null ? pub.getPdate() : pub.getCdate();
      Date sdate = pub.getSdate() != null ? pub.getSdate() : pub.getCdate();

      Category firstCat = null;
      // The category lookup runs only when the format uses {6} and the publication is not in the
      // database; otherwise {6} formats as an empty string.
      if (computeFirstCat && !pub.isInDatabase()) {
        firstCat = getFirstDescriptiveCategory(pub);
      }
      String categoryName = firstCat != null ? firstCat.getName() : "";

      pattern = publicationFormat;
      values = new Object[] { lang, dataName, cdate, mdate, pdate, sdate, categoryName };

    } else if (data instanceof Category) {
      // Ancestor path of the category in the requested language, joined with "/".
      String categoryFullPath = ((Category) data).getAncestorString("/", true, lang);

      pattern = categoryFormat;
      values = new Object[] { lang, dataName, cdate, mdate, categoryFullPath };

    } else if (data instanceof Member) {
      Member mbr = (Member) data;
      String firstName = mbr.getFirstName();
      String lastName = mbr.getName();
      String email = mbr.getEmail();

      pattern = memberFormat;
      values = new Object[] { lang, dataName, cdate, mdate, firstName, lastName, email };

    } else {
      pattern = defaultFormat;
      values = new Object[] { lang, dataName, cdate, mdate };
    }

    // Dates are formatted with the given locale, and the formatted text always goes through
    // cleanDescriptiveURLText.
    String text = new MessageFormat(pattern, locale).format(values);
    return cleanDescriptiveURLText(text, locale);
  }

  public static Category getFirstDescriptiveCategory(Publication pub) {
    Category firstCat = null;

    // Scans the publication's categories in TreeSet order and returns the first that is a root
    // category or descends from one, trying roots in rootCatList order; null when none match or
    // the set is null.
    TreeSet<Category> categorySet = pub.getCategorySet();
    if (categorySet == null) {
      return null;
    }

    // When the channel is not available the loop iterates over a copy rather than the
    // publication's own set.
    if (!channel.isAvailable()) {
      categorySet = new TreeSet<Category>(categorySet);
    }

    for (Iterator<Category> iter = categorySet.iterator(); iter.hasNext(); ) {
      Category cat = iter.next();
      for (Iterator<Category> iter2 = rootCatList.iterator(); iter2.hasNext();) {
        Category rootCat = iter2.next();
        if (cat == rootCat || cat.hasAncestor(rootCat)) {
          firstCat = cat;
          // This break only leaves the root loop; the check below stops the outer loop.
          break;
        }
      }
      if (firstCat != null) {
        break;
      }
    }
    return firstCat;
  }

  public static String cleanDescriptiveURLText(String toClean, Locale locale) {
    if (toClean == null) {
      return null;
    }

    // Accents are stripped before lowercasing, and lowercasing uses the given locale.
    String cleanedText = Util.unaccentuate(toClean).toLowerCase(locale);
    
    // Patterns run in configured order, each on the previous output, so a later pattern sees
    // earlier replacements.
    if (cleanPatterns != null) {
      for (int i = 0; i < cleanPatterns.length; i++) {
        cleanedText = cleanPatterns[i].matcher(cleanedText).replaceAll(cleanReplacements[i]);
      }
    }

    // Only one trailing hyphen goes: "news-" becomes "news", while "news--" becomes "news-".
    if (cleanedText.endsWith("-")) {
      cleanedText = cleanedText.substring(0, cleanedText.length() - 1);
    }

    return cleanedText;
  }

  // --- TAGLIB RENDERING --- //

  /**
   * Alternate implementation installed in ServletUtil when descriptive URLs are enabled.
   */
  private static class ServletUtilHooks implements ServletUtil.ServletUtilAlternate {

    /**
     * Only front-office requests (attribute inFO true) are handled; otherwise null is returned.
     * The target id is the "id" request parameter, replaced by an "id" entry in names when
     * newValues has the same length, and finally parsed from the descriptive path when still
     * empty.
     */
    @Override
    public String getUrlWithUpdatedParams(HttpServletRequest request,
                                          String[] names,
                                          String[] newValues,
                                          String[] keyFilters,
                                          boolean escapeAmp) {
      boolean inFO = Util.toBoolean(request.getAttribute("inFO"), false);
      if (!inFO) {
        return null;
      }
      String dataId = HttpUtil.getDataIdParameter(request, "id");
      for (int i = 0; names != null && i < names.length; i++) {
        if ("id".equals(names[i])) {
          if (newValues != null && newValues.length == names.length) {
            dataId = newValues[i];
          }
        }
      }
      if (Util.isEmpty(dataId)) {
        dataId = DescriptiveURLs.getId(request);
      }
      Data data = Channel.getChannel().getData(dataId);
      Locale locale = (Locale) request.getAttribute("userLocale");
      String displayUrl = JcmsUtil.getDisplayUrlWithUpdatedParams(data,
                                                                  locale,
                                                                  request,
                                                                  names,
                                                                  newValues,
                                                                  keyFilters,
                                                                  escapeAmp);
      return displayUrl;
    }

    /**
     * Same id resolution as the relative variant, producing an absolute display URL instead.
     */
    @Override
    public String getAbsUrlWithUpdatedParams(HttpServletRequest request,
                                             String[] names,
                                             String[] newValues,
                                             String[] keyFilters,
                                             boolean escapeAmp) {
      boolean inFO = Util.toBoolean(request.getAttribute("inFO"), false);
      if (!inFO) {
        return null;
      }
      String dataId = HttpUtil.getDataIdParameter(request, "id");
      for (int i = 0; names != null && i < names.length; i++) {
        if ("id".equals(names[i])) {
          if (newValues != null && newValues.length == names.length) {
            dataId = newValues[i];
          }
        }
      }
      if (Util.isEmpty(dataId)) {
        dataId = DescriptiveURLs.getId(request);
      }
      Data data = Channel.getChannel().getData(dataId);
      Locale locale = (Locale) request.getAttribute("userLocale");
      String displayUrl = JcmsUtil.getAbsDisplayUrlWithUpdatedParams(data,
                                                                     locale,
                                                                     request,
                                                                     names,
                                                                     newValues,
                                                                     keyFilters,
                                                                     escapeAmp);
      return displayUrl;
    }

    /**
     * Same as the update variant, but a single key of "id" replaces the target id directly.
     */
    @Override
    public String getUrlWithAddedParam(HttpServletRequest request,
                                       String key,
                                       String value,
                                       boolean escapeAmp) {
      boolean inFO = Util.toBoolean(request.getAttribute("inFO"), false);
      if (!inFO) {
        return null;
      }
      String dataId = HttpUtil.getDataIdParameter(request, "id");
      if ("id".equals(key)) {
        dataId = value;
      }
      if (Util.isEmpty(dataId)) {
        dataId = DescriptiveURLs.getId(request);
      }
      Data data = Channel.getChannel().getData(dataId);
      Locale locale = (Locale) request.getAttribute("userLocale");
      String displayUrl = JcmsUtil.getDisplayUrlWithAddedParam(data,
                                                               locale,
                                                               request,
                                                               key,
                                                               value,
                                                               escapeAmp);
      return displayUrl;
    }

    @Override
    public String getUrl(HttpServletRequest request, boolean escapeAmp) {
      boolean inFO = Util.toBoolean(request.getAttribute("inFO"), false);
      if (!inFO) {
        return null;
      }

      // Rebuilds the current URL from base URL and resource path, then re-appends every request
      // parameter except "id".
      StringBuffer url = new StringBuffer(200);
      url.append(ServletUtil.getBaseUrl(request)).append(ServletUtil.getResourcePath(request));
      DescriptiveURLs.appendUpdatedParamsNoID(url,
                                              ServletUtil.getOrderedParameterMap(request),
                                              null,
                                              null,
                                              null,
                                              escapeAmp);
      return url.toString();
    }

    @Override
    public String getUrlWithUpdatedParams(String ajcmsPath,
                                          Map paramMap,
                                          String[] names,
                                          String[] newValues,
                                          String[] keyFilters,
                                          boolean escapeAmp) {
      // Works on paths rather than requests: only paths starting with the prefix or with
      // "display.jsp" are rewritten.
      boolean inFOUrl = ajcmsPath.startsWith(DescriptiveURLs.prefix)
                        || ajcmsPath.startsWith("display.jsp");
      if (!inFOUrl) {
        return null;
      }
      String id = DescriptiveURLs.getId(ajcmsPath);
      String newId = null;
      for (int i = 0; names != null && i < names.length; i++) {
        if ("id".equals(names[i])) {
          if (newValues != null && newValues.length == names.length) {
            // A new id equal to the current one is ignored, so the original path is kept.
            if (newValues[i] != null && !newValues[i].equals(id)) {
              newId = newValues[i];
            }
          }
        }
      }
      StringBuffer url = new StringBuffer(200);
      if (newId == null) {
        url.append(ajcmsPath);
      } else {
        Data newData = Channel.getChannel().getData(newId);
        // A different id switches the base to that data's display URL, requested with a null
        // locale.
        url.append(JcmsUtil.getDisplayUrl(newData, null));
      }
      DescriptiveURLs.appendUpdatedParamsNoID(url, paramMap, names, newValues, keyFilters, escapeAmp);
      return url.toString();
    }

  }

  static void appendUpdatedParamsNoID(StringBuffer url,
                                      Map<String, String[]> paramMap,
                                      String[] names,
                                      String[] newValues,
                                      String[] keyFilters,
                                      boolean escapeAmp) {

    // names and newValues must be both null or arrays of equal length; any other combination
    // throws before url is touched.
    if (names == null && newValues != null || names != null
        && (newValues == null || newValues.length != names.length)) {
      throw new IllegalArgumentException("Arguments 'names' and 'newValues'"
                                         + " MUST be arrays of same size (or both null)");
    }

    // Starts a query string or continues an existing one with the requested separator.
    if (url.indexOf("?") == -1) {
      url.append("?");
    } else {
      url.append(escapeAmp ? "&amp;" : "&");
    }

    // Existing parameters are dropped when updated through names, when their key contains any
    // non-null filter as a substring, or when the key is "id"; each value of a multi-valued
    // parameter becomes its own pair.
    NextParam: for (Map.Entry<String, String[]> entry : paramMap.entrySet()) {
      String key = entry.getKey();

      // Check if the parameter has a new updated value
      for (int i = 0; names != null && i < names.length; i++) {
        if (key.equals(names[i])) {
          continue NextParam;
        }
      }

      // Check the key filter list
      for (int i = 0; keyFilters != null && i < keyFilters.length; i++) {
        if (keyFilters[i] != null && key.indexOf(keyFilters[i]) >= 0) {
          continue NextParam;
        }
      }

      if ("id".equals(key)) {
        continue;
      }

      String[] val = entry.getValue();
      for (int i = 0; i < val.length; i++) {
        url.append(ServletUtil.encodeURL(key))
           .append("=")
           .append(ServletUtil.encodeURL(val[i]))
           .append(escapeAmp ? "&amp;" : "&");
      }
    }

    // Updated values follow the existing ones; a null name or value is skipped, which removes that
    // parameter. An "id" passed here is still appended, since only existing ids are filtered.
    for (int i = 0; names != null && i < names.length; i++) {
      if (newValues[i] != null && names[i] != null) {
        url.append(ServletUtil.encodeURL(names[i]))
           .append("=")
           .append(ServletUtil.encodeURL(newValues[i]))
           .append(escapeAmp ? "&amp;" : "&");
      }
    }

    // Remove the trailing separator
    char c = url.charAt(url.length() - 1);
    // Every pair ends with a separator, so the last one or a lone "?" is trimmed: "/x?a=1&"
    // becomes "/x?a=1", "/x?" becomes "/x", and with escapeAmp "/x?a=1&amp;" loses its final five
    // characters.
    if (c == '?' || c == '&') {
      url.setLength(url.length() - 1);
    } else if (escapeAmp && url.length() > 4) {
      if (url.charAt(url.length() - 5) == '&' && url.charAt(url.length() - 4) == 'a'
          && url.charAt(url.length() - 3) == 'm' && url.charAt(url.length() - 2) == 'p'
          && url.charAt(url.length() - 1) == ';') {
        url.setLength(url.length() - 5);
      }
    }
  }

  // --- CACHE REMOVE --- //

  /**
   * Listener that removes the cached values when a category is removed, or modified
   */
  public static class DescriptiveURLsListener extends BasicStoreListener {
    /**
     * Only category deletions matter: its publications may embed its name through {6} and its
     * descendants through their ancestor path, so both caches are cleared.
     */
    @Override
    public void handleDelete(Storable obj, boolean loading) {
      if (!(obj instanceof Category)) {
        return;
      }
      Category cat = (Category) obj;
      DescriptiveURLs.removeCategoryPubSetURLCache(cat);
      DescriptiveURLs.removeCategoryDescendantURLCache(cat);
    }

    @Override
    public void handleCommitUpdate(Storable newObj, Storable oldObj, boolean loading) {
      // Remove the cached descriptive URLs of the updated data
      removeURLCache((Data) newObj);

      // Every committed update clears the updated data's own cache; categories go on to a name
      // comparison.
      if (!(newObj instanceof Category)) {
        return;
      }
      // Compare language dependent names
      Category cat1 = (Category) newObj;
      Category cat2 = (Category) oldObj;

      boolean namesModified = false;
      // Names are compared per channel language with getName(lang, false); a change to or from
      // null counts, two nulls do not.
      for (Iterator iter = Channel.getChannel().getLanguageList().iterator(); iter.hasNext();) {
        String lang = (String) iter.next();
        String name1 = cat1.getName(lang, false);
        String name2 = cat2.getName(lang, false);
        if (name1 == null && name2 != null || name1 != null && !name1.equals(name2)) {
          namesModified = true;
          break;
        }
      }
      // Without a name change, publication and descendant paths stay cached.
      if (!namesModified) {
        return;
      }
      // A category name may be used in descriptive URLs:
      // => remove cached descriptive URLs of the category's publications
      // => remove cached descriptive URLs of the category's descendants
      DescriptiveURLs.removeCategoryPubSetURLCache(cat1);
      DescriptiveURLs.removeCategoryDescendantURLCache(cat1);
    }
  }

  public static void removeURLCache(Data data) {
    // Clears every locale's cached path by key prefix, removing through the iterator so the map
    // can change during iteration; a null data or extra info map is a no-op.
    if (data == null) {
      return;
    }
    // Remove cached values
    Map extraInfoMap = data.getExtraInfoMap();
    if (extraInfoMap == null) {
      return;
    }
    for (Iterator iter = extraInfoMap.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      String key = (String) entry.getKey();
      if (key.startsWith(URLS_CACHE_PREFIX)) {
        iter.remove();
      }
    }
  }

  /**
   * Clears each publication returned by the category's getAllPublicationSet.
   */
  private static void removeCategoryPubSetURLCache(Category cat) {
    for (Publication pub : cat.getAllPublicationSet()) {
      removeURLCache(pub);
    }
  }

  private static void removeCategoryDescendantURLCache(Category cat) {
    for (Category descendant : cat.getDescendantSet()) {
      removeURLCache(descendant);
    }
  }

  /**
   * Visits every data of the channel; called from init after settings change.
   */
  private static void removeAllDataURLCache() {
    for (Data data : channel.getAllDataSet()) {
      removeURLCache(data);
    }
  }
}
