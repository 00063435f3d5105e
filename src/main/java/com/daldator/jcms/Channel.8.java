package com.daldator.jcms;

import com.daldator.io.FileDateComparator;
import com.daldator.jcms.authentication.handlers.DelegationAuthenticationHandler;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.property.PropertyManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.jstore.Store;
import com.daldator.util.DateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.log4j.Logger;

/**
 * <code>Channel</code> represents the running JCMS instance: access to data,
 * properties, context (thread-local holders), listeners and store backups.
 */
public class Channel implements JcmsConstants, JPropertiesListener {

  private static final Logger logger = Logger.getLogger(Channel.class);

  /**
   * Store instance for this channel
   */
  protected Store store;

  /**
   * Default language of this channel
   */
  protected String language;

  /**
   * Default language to use in data instead of the current browsed language
   */
  protected String defaultLanguage;

  /**
   * Default country of this channel
   */
  protected String country;

  /**
   * Default locale of this channel
   */
  protected Locale locale;

  protected ZoneId zoneId;

  /**
   * Flag indicating whether Time-Zone is enabled (cached)
   */
  protected Boolean isTimeZoneEnabled = null;

  protected PropertyManager propMgr;

  // Request and response of the current thread
  // FIXME: should be private with getter/setter
  protected ThreadLocal<HttpServletRequest> currentServletRequest = new ThreadLocal<>();
  protected ThreadLocal<HttpServletResponse> currentServletResponse = new ThreadLocal<>();

  // Store Backup
  boolean isStoreBackupEnabled;
  protected File storeBackupDir;
  protected int storeBackupMax;

  protected Map<String, String> httpHeaderMap;
  protected Set<String> httpHeaderExcludedSet;

  // Global Http Headers
  protected Map<String, String> globalHttpHeaderMap;
  protected Set<String> globalHttpHeaderExcludedSet;

  private boolean failSafeMode = false;

  /**
   * for I18N
   */
  protected boolean isUsingAdvancedI18N = true;

  /**
   * for I18N with right to left languages
   */
  protected HashSet<String> rightToLeftLanguageSet = new HashSet<>(
      Arrays.asList(Util.split("ar,he", ",")));

  // We keep the channel in the server to allow the access
  protected static Channel channel = null;

  /**
   * Collaborative space plugin flags
   */
  private boolean collaborativeSpacePluginActiveSet;
  private boolean collaborativeSpaceGuestEnabledSet;

  private Group guestGroup;
  private Category csTypologyRootCat;

  private void initStoreBackupProperties() {
    isStoreBackupEnabled = Util
        .toBoolean(getProperty("store.backup.enabled"), false);
    // The number of backup files kept defaults to 10.
    storeBackupMax = Util.toInt(getProperty("store.backup.max"), 10);
    logger.debug("Store backup maxBackup: " + storeBackupMax);

    // The default directory is "backups" under the data path. It is created even when backups are
    // disabled.
    storeBackupDir = new File(
        getProperty("store.backup.dir", getDataPath("backups")));
    storeBackupDir.mkdirs();
    logger.debug("Store backup dir: " + storeBackupDir);
    if (!isStoreBackupEnabled) {
      logger.info("Store backup is disabled");
    } else {
      logger.info("Store backup is enabled");
    }
  }

  private void initStoreBackup() {
    initStoreBackupProperties();
    String schedule = getProperty("store.backup.schedule", null);
    // Without a schedule, no alarm is registered and backups never run automatically, whatever
    // store.backup.enabled says.
    if (Util.isEmpty(schedule)) {
      logger.warn("No store.backup.schedule");
      return;
    }
    try {
      AlarmEntry ae = new AlarmEntry(schedule, new AlarmListener() {
        @Override
        public void handleAlarm(AlarmEntry ae2) {
          // The flag is checked on each alarm rather than before scheduling, so the alarm stays
          // registered while backups are disabled and simply does nothing.
          if (isStoreBackupEnabled) {
            // This goes through the static channel instance, not the instance that scheduled the
            // alarm.
            Channel.getChannel().performStoreBackup();
          }
        }
      });
      logger.debug("Store backup schedule: " + ae);
      getCommonAlarmManager().addAlarm(ae);
    } catch (Exception e) {
      // Any failure to parse or register the schedule leaves backups unscheduled, and startup
      // continues.
      logger.warn(
          "An exception occured while scheduling store backup. Store backup is disabled.",
          e);
    }
  }

  public void performStoreBackup() {
    logger.info("Start store backup...");
    // The file name is "store.xml.backup-" followed by the current date without spaces, so each
    // run gets its own file.
    String storeBackupName = "store.xml.backup-"
        + DateUtil.formatNoSpaceDate(new Date());

    boolean ret;
    File backupStore;

    File storeBackupFile = new File(storeBackupDir, storeBackupName);
    ret = store.backupStore(storeBackupFile);
    // Both checks are needed: the call may report success without a file existing, or a file may
    // exist after a reported failure. Either way, old backups are not pruned.
    if (!ret || !storeBackupFile.exists()) {
      logger.warn("Store backup failed");
      return;
    }
    backupStore = storeBackupFile;

    logger.info("Store backup done (" + backupStore + ").");
    // keep only last "max backups"
    File[] allBackups = storeBackupDir.listFiles();
    if (allBackups != null && allBackups.length > storeBackupMax) {
      // A TreeSet keeps one element per comparator-equal group, so files that FileDateComparator
      // ranks as equal appear only once here.
      TreeSet<File> t = new TreeSet<>(new FileDateComparator());
      t.addAll(Arrays.asList(allBackups));
      // Entries are deleted from the end of the FileDateComparator order until storeBackupMax
      // files remain. Every file in storeBackupDir counts, not only files named
      // "store.xml.backup-...".
      while (t.size() > storeBackupMax) {
        File backup = t.last();
        logger.info("Remove old backup file " + backup);
        backup.delete();
        t.remove(backup);
      }
    }
  }

  /**
   * @return the lock timeout
   */
  public long getLockTimeout() {
    return WeakLockManager.getInstance().getLockTimeout();
  }

  void setLockTimeout(long timeout) {
    WeakLockManager.getInstance().setLockTimeout(timeout);
  }

  /**
   * Get the default locale
   * 
   * @return default configured locale
   */
  public Locale getLocale() {
    // Built lazily from the cached language and country and kept for the life of the channel.
    if (null == locale) {
      locale = I18nUtil.getLocale(getLanguage(), getCountry());
      if (logger.isDebugEnabled()) {
        logger.debug("Locale: " + locale);
      }
    }

    return locale;
  }

  public boolean isTimeZoneEnabled() {
    // Cached on first call; later changes to channel.timezone.enabled are not seen while the field
    // is non-null.
    if (isTimeZoneEnabled == null) {
      isTimeZoneEnabled = getBooleanProperty("channel.timezone.enabled", false);
    }
    return isTimeZoneEnabled;
  }

  public ZoneId getZoneId() {
    if (null == zoneId) {
      // This reads through the static channel rather than this instance. An empty property means
      // the system default zone.
      String zoneIdStr = Util
          .getString(channel.getProperty("channel.default-timezone", ""), "");
      if (Util.notEmpty(zoneIdStr)) {
        try {
          zoneId = ZoneId.of(zoneIdStr);
        } catch (DateTimeException e) {
          logger.warn(
              "Invalid time zone ID specified in property channel.default-timezone: "
                  + zoneIdStr,
              e);
          // The result is cached, so an invalid ID is warned about once and the system default is
          // used until the field is reset.
          zoneId = ZoneId.systemDefault();
        }
      } else {
        zoneId = ZoneId.systemDefault();
      }
    }

    return zoneId;
  }

  /**
   * Creates a DateFormat for display.
   */
  public SimpleDateFormat getDateTimeFormat(String lang) {
    // A new SimpleDateFormat is built on every call because that class is not thread-safe and must
    // not be shared between threads.
    return new SimpleDateFormat(JcmsUtil.glp(lang, "date-time-format"),
        I18nUtil.getLocale(lang));
  }

  public SimpleDateFormat getDateFormat(String lang) {
    return new SimpleDateFormat(JcmsUtil.glp(lang, "date-format"),
        I18nUtil.getLocale(lang));
  }

  public DateTimeFormatter getDateTimeFormatter(String lang) {
    return DateTimeFormatter.ofPattern(JcmsUtil.glp(lang, "date-time-format"),
        I18nUtil.getLocale(lang));
  }

  public DateTimeFormatter getDateFormatter(String lang) {
    return DateTimeFormatter.ofPattern(JcmsUtil.glp(lang, "date-format"),
        I18nUtil.getLocale(lang));
  }

  /**
   * Retrieve a language dependant field
   */
  public Object getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      Object mainVal, HashMap translatedVals, String preferedLang) {
    // A null translation map gives null for any language other than the main one.
    Object ret = isMainLanguage(lang)
        ? mainVal
        : (translatedVals != null ? translatedVals.get(lang) : null);
    // Fallback order: first the channel's data default language (only when a translation map
    // exists), then preferedLang or else the channel language. For example, with main language
    // "en", lang "fr", map {fr:"", de:"Hallo"} and default-lang-for-data "de", the result is
    // "Hallo".
    if (Util.isEmpty(ret) && useDefaultLangIfNotDefined) {
      // Try 1 : defaultLangForData
      if (translatedVals != null) {
        String defLang4data = channel.getDefaultLanguage();
        if (Util.notEmpty(defLang4data)) {
          Object val = isMainLanguage(defLang4data)
              ? mainVal
              : translatedVals.get(defLang4data);
          if (Util.notEmpty(val)) {
            return val;
          }
        }
      }

      // Try 2 : preferedLang else Channel's default language
      String defaultLang = preferedLang != null
          ? preferedLang
          : channel.getLanguage();
      // The Try 2 value is returned as is, even if it is also empty.
      if (isMainLanguage(defaultLang)) {
        ret = mainVal;
      } else if (Util.notEmpty(translatedVals)) {
        ret = translatedVals.get(defaultLang);
      } else {
        ret = mainVal;
      }
    }
    return ret;
  }

  /**
   * Retrieve a language dependant field See
   * {@link #getLangValue(String, boolean, Object, HashMap, String)}
   */
  public Object getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      Object mainVal, HashMap translatedVals) {
    return getLangValue(lang, useDefaultLangIfNotDefined, mainVal,
        translatedVals, null);
  }

  /**
   * Retrieve a language dependant field
   * 
   * @see #getLangValue(String, boolean, Object, HashMap, String)
   */
  public String getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      String mainVal, HashMap translatedVals, String preferedLang) {
    // Map values must be Strings, otherwise this cast throws ClassCastException. A null result
    // becomes "".
    String ret = (String) getLangValue(lang, useDefaultLangIfNotDefined,
        (Object) mainVal, translatedVals, preferedLang);
    return ret != null ? ret : "";
  }

  /**
   * Retrieve a language dependant string
   */
  public String getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      String mainVal, HashMap translatedVals) {
    String ret = getLangValue(lang, useDefaultLangIfNotDefined, mainVal,
        translatedVals, null);
    return ret != null ? ret : "";
  }

  /**
   * Retrieve a language dependant field
   * 
   * @see #getLangValue(String, boolean, Object, HashMap, String)
   */
  public Object[] getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      Object[] mainVal, HashMap translatedValsMap, String preferedLang) {
    Object[] ret = isMainLanguage(lang)
        ? mainVal
        : (translatedValsMap != null
            ? (Object[]) translatedValsMap.get(lang)
            : null);
    if (Util.isEmpty(ret) && useDefaultLangIfNotDefined) {
      // Try 1 : defaultLangForData
      if (translatedValsMap != null) {
        String defLang4data = channel.getDefaultLanguage();
        if (Util.notEmpty(defLang4data)) {
          Object[] val = isMainLanguage(defLang4data)
              ? mainVal
              : (Object[]) translatedValsMap.get(defLang4data);
          if (Util.notEmpty(val)) {
            return val;
          }
        }
      }

      // Try 2 : preferedLang else Channel's default language
      String defaultLang = preferedLang != null
          ? preferedLang
          : channel.getLanguage();
      if (isMainLanguage(defaultLang)) {
        ret = mainVal;
      } else if (Util.notEmpty(translatedValsMap)) {
        ret = (Object[]) translatedValsMap.get(defaultLang);
      } else {
        ret = mainVal;
      }
    }
    return ret;
  }

  /**
   * Retrieve a language dependant field See
   * {@link #getLangValue(String, boolean, Object[], HashMap, String)}
   */
  public Object[] getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      Object[] mainVal, HashMap translatedValsMap) {
    return getLangValue(lang, useDefaultLangIfNotDefined, mainVal,
        translatedValsMap, null);
  }

  /**
   * Retrieve a language dependant field
   * 
   * @see #getLangValue(String, boolean, Object, HashMap, String)
   */
  public String[] getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      String[] mainVal, HashMap translatedValsMap, String preferedLang) {
    // This cast succeeds only if the chosen value is really a String[]. Map values stored as plain
    // Object[] throw ClassCastException.
    return (String[]) getLangValue(lang, useDefaultLangIfNotDefined,
        (Object[]) mainVal, translatedValsMap, preferedLang);
  }

  /**
   * Retrieve a language dependant string array
   */
  public String[] getLangValue(String lang, boolean useDefaultLangIfNotDefined,
      String[] mainVal, HashMap translatedValsMap) {
    return getLangValue(lang, useDefaultLangIfNotDefined, mainVal,
        translatedValsMap, null);
  }

  /**
   * Multilingual channel?
   * 
   * @return <code>true</code> if more than 1 language is supported by this
   *         channel
   */
  public boolean isMultilingual() {
    // A single configured language, or none, means the channel is not multilingual.
    return getLanguageList().size() > 1;
  }

  /**
   * Specify if the language is the main (channel's default) language
   * 
   * @return boolean
   */
  public boolean isMainLanguage(String lang) {
    // A null language is never the main language.
    if (lang == null) {
      return false;
    }
    return lang.equals(getLanguage());
  }

  public boolean isUsingAdvancedI18N() {
    return isUsingAdvancedI18N;
  }

  public String getLanguageDirection(String language) {
    // Only "ar" and "he" are right-to-left; any other value, null included, gives "ltr".
    if (rightToLeftLanguageSet.contains(language)) {
      return "rtl";
    }
    return "ltr";
  }
  
  public String getUsedLanguage(Data data, String field, String preferredLang) {
    // With no data or field, the channel language is used.
    if (data != null && field != null) {
      // Try 1 : preferedLang else channel's default language
      String prefLang = preferredLang != null ? preferredLang
          : channel.getLanguage();
      Object val = null;
      try {
        // A missing field is logged and treated like an empty value, so the fallback language is
        // returned.
        val = data.getFieldValue(field, prefLang, false);
      } catch (NoSuchFieldException e) {
        logger.warn("getUsedLanguage(" + data.getId() + ", " + field + ", "
            + prefLang + ")", e);
      }
      // If Publication, fall back to its main language instead of the
      // channel's default language
      if (data instanceof Publication) {
        return Util.notEmpty(val) ? prefLang
            : ((Publication) data).getMainLanguage();
      }
      return Util.notEmpty(val) ? prefLang : channel.getLanguage();
    }
    return channel.getLanguage();
  }

  /**
   * @return Returns the languageList.
   */
  public List<String> getLanguageList() {
    return propMgr.getLanguageList();
  }

  /**
   * @return Returns the ordered languageList.
   */
  public List<String> getLanguageListOrdered() {
    return propMgr.getLanguageListOrdered();
  }

  /**
   * @return Returns the otherlanguageList.
   */
  public List<String> getOtherLanguageList() {
    return propMgr.getOtherLanguageList();
  }

  /**
   * @return Returns the localized languageList.
   */
  public List<String> getLocalizedLanguageList() {
    return propMgr.getLocalizedLanguageList();
  }

  /**
   * @return Returns the jcms languageList, that is all languages usable by JCMS
   *         interface.
   */
  public List<String> getJcmsLanguageList() {
    return propMgr.getJcmsLanguageList();
  }

  /**
   * @return Returns the language.
   */
  public String getLanguage() {
    if (language == null) {
      language = Util
          .getString(propMgr.getProperty("channel.default-lang"), "en");
      // An unlisted default language is forced to "en", even if "en" itself is not in the
      // localized list.
      if (!propMgr.getLocalizedLanguageList().contains(language)) {
        // Force default language to english
        language = "en";
      }
    }
    return language;
  }

  public String getDefaultLanguage() {
    if (defaultLanguage == null) {
      // The special property channel.default-lang-for-data force the default
      // value of the data translation location, if relevant
      defaultLanguage = Util.getString(
          propMgr.getProperty("channel.default-lang-for-data"), "");
      // An empty string, not null, marks "no data default language". It is also used when the
      // configured value is not a localized language.
      if (Util.notEmpty(defaultLanguage)
          && !propMgr.getLocalizedLanguageList().contains(defaultLanguage)) {
        defaultLanguage = "";
      }
    }
    return defaultLanguage;
  }

  /**
   * @return Returns the country.
   */
  public String getCountry() {
    if (country == null) {
      // The country defaults to "FR" and is cached after the first read.
      country = Util
          .getString(propMgr.getProperty("channel.default-country"), "FR");
    }
    return country;
  }

  /**
   * Update properties and save them
   * 
   * @param props
   *          properties to update
   */
  public void updateAndSaveProperties(JProperties props) {
    propMgr.updateAndSaveProperties(props);
  }

  public void updateAndSaveProperties(JProperties props, boolean removeKeysMap) {
    propMgr.updateAndSaveProperties(props, removeKeysMap);
  }

  /**
   * Does the properties contains the property
   * 
   * @param key
   * @return <code>true</code> if the property exists
   */
  public boolean containsProperty(String key) {
    return propMgr.containsProperty(key);
  }

  /**
   * Get the channel property value
   * 
   * @param key
   *          property key
   * @return property value or <code>null</code>
   */
  public String getProperty(String key) {
    return propMgr.getProperty(key);
  }

  /**
   * Get the channel property value or default value
   * 
   * @param key
   *          property key
   * @param defaultValue
   *          default property value
   * @return property value or default value
   */
  public String getProperty(String key, String defaultValue) {
    return propMgr.getProperty(key, defaultValue);
  }

  public boolean getBooleanProperty(String key, boolean defaultValue) {
    return propMgr.getBooleanProperty(key, defaultValue);
  }

  public int getIntegerProperty(String key, int defaultValue) {
    return propMgr.getIntegerProperty(key, defaultValue);
  }

  public long getLongProperty(String key, long defaultValue) {
    return propMgr.getLongProperty(key, defaultValue);
  }

  public float getFloatProperty(String key, float defaultValue) {
    return propMgr.getFloatProperty(key, defaultValue);
  }

  public double getDoubleProperty(String key, double defaultValue) {
    return propMgr.getDoubleProperty(key, defaultValue);
  }

  public String[] getStringArrayProperty(String key, String[] defaultValue) {
    return propMgr.getStringArrayProperty(key, defaultValue);
  }

  public int[] getIntArrayProperty(String key, int[] defaultValue) {
    return propMgr.getIntArrayProperty(key, defaultValue);
  }

  /**
   * Get the channel properties
   * 
   * @return a <code>JProperties</code> object
   */
  public JProperties getChannelProperties() {
    return propMgr.getChannelProperties();
  }

  /**
   * Get the language properties
   * 
   * @return a <code>LangProperties</code> object
   */
  public LangProperties getLanguageProperties() {
    return propMgr.getLanguageProperties();
  }

  public LangProperties getProperties(String prefix) {
    return propMgr.getProperties(prefix);
  }

  public Map<String, String> getSortedProperties(String prefix) {
    return propMgr.getSortedProperties(prefix);
  }

  public Map<String, String> getSortedProperties(String prefix,
      boolean withPrefix) {
    return propMgr.getSortedProperties(prefix, withPrefix);
  }

  public Map<String, Object> getSubProperties(String prefix) {
    return propMgr.getSubProperties(prefix);
  }

  /**
   * Set the channel property value
   * 
   * @param key
   *          property key
   * @param value
   *          property value
   */
  public void setProperty(String key, String value) {
    propMgr.setProperty(key, value);
  }

  /**
   * Add a listener for channel properties
   * 
   * @param propsListener
   */
  public void addPropertiesListener(JPropertiesListener propsListener) {
    propMgr.addPropertiesListener(propsListener);
  }

  /**
   * Remove a listener for channel properties
   * 
   * @param propsListener
   */
  public void removePropertiesListener(JPropertiesListener propsListener) {
    propMgr.removePropertiesListener(propsListener);
  }

  public void addHttpHeaders(HttpServletResponse response) {
    // The map and the excluded set are built once, on the first call. Later property changes are
    // not seen while the map is non-null.
    if (httpHeaderMap == null) {
      httpHeaderMap = new HashMap<>();
      LangProperties props = getProperties("channel.http-header.");
      if (props != null) {
        // Prefix stripping example: "channel.http-header.X-Frame-Options" becomes the header
        // "X-Frame-Options" (prefix length 20). A key equal to the prefix gives an empty name and
        // is dropped.
        final int length = "channel.http-header.".length();
        for (Map.Entry<?, ?> entry : props.entrySet()) {
          final String headerName = ((String) entry.getKey()).substring(length);
          // Empty values are kept here, unlike in addGlobalHttpHeaders.
          if (Util.notEmpty(headerName)) {
            httpHeaderMap.put(headerName, (String) entry.getValue());
          }
        }
      }

      ArrayList<String> httpHeaderExcludedList = Util
          .splitToList(getProperty("channel.http-header-excluded"), " ,\t");
      httpHeaderExcludedSet = new HashSet<>();
      httpHeaderExcludedSet.addAll(httpHeaderExcludedList);
    }

    String requestJsp = ServletUtil.getJsp(getCurrentServletRequest());
    // Exclusion is matched against the JSP of the thread's current request, not against the
    // response passed in.
    if (httpHeaderExcludedSet != null
        && httpHeaderExcludedSet.contains(requestJsp)) {
      return;
    }

    for (Map.Entry<String, String> entry : httpHeaderMap.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      // A header is skipped only when the exact value is already present. A different value under
      // the same name is added as a second header, not replaced.
      if (response.getHeaders(key).contains(value)) {
        continue;
      }
      response.addHeader(key, value);
    }
  }

  public void addGlobalHttpHeaders(HttpServletRequest request,
      HttpServletResponse response) {
    if (globalHttpHeaderMap == null) {
      // Both collections are filled in locals and assigned only when complete, so other threads
      // never see a partly filled map.
      Map<String, String> newGlobalHttpHeaderMap = new HashMap<>();
      LangProperties props = getProperties("channel.global-http-header.");
      if (props != null) {
        final int length = "channel.global-http-header.".length();
        for (Map.Entry<?, ?> entry : props.entrySet()) {
          final String headerName = ((String) entry.getKey()).substring(length);
          final String headerValue = (String) entry.getValue();

          // Headers with an empty name or an empty value are ignored. The prefix
          // "channel.global-http-header." is 27 characters long.
          if (Util.notEmpty(headerName) && Util.notEmpty(headerValue)) {
            newGlobalHttpHeaderMap.put(headerName, headerValue);
          }
        }
      }

      globalHttpHeaderMap = newGlobalHttpHeaderMap;

      // Exclusion uses the servlet path of the given request, and names may be separated by space,
      // comma or tab.
      ArrayList<String> globalHttpHeaderExcludedList = Util
          .splitToList(getProperty("channel.global-http-header-excluded"), " ,\t");
      Set<String> newGlobalHttpHeaderExcludedSet = new HashSet<>();
      newGlobalHttpHeaderExcludedSet.addAll(globalHttpHeaderExcludedList);

      globalHttpHeaderExcludedSet = newGlobalHttpHeaderExcludedSet;
    }

    // do not use JSP but servlet path
    String servletPath = ServletUtil.getServletPath(request);
    // The null check covers a caller that sees the map already assigned but not yet the excluded
    // set.
    if (globalHttpHeaderExcludedSet != null
        && globalHttpHeaderExcludedSet.contains(servletPath)) {
      return;
    }

    for (Map.Entry<String, String> entry : globalHttpHeaderMap.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      if (response.getHeaders(key).contains(value)) {
        continue;
      }
      response.addHeader(key, value);
    }
  }

  /**
   * Return a list of common group (Group with no Workspace)
   */
  public Set<Group> getCommonGroupSet() {
    // The TreeSet relies on Group's natural ordering, so the result is sorted and free of
    // duplicates.
    Set<Group> ret = new TreeSet<>();
    for (Group group : getDataSet(Group.class)) {
      if (group.getWorkspace() == null) {
        ret.add(group);
      }
    }
    return ret;
  }

  /**
   * Get the set of Workspaces for a given workflow
   */
  public Set<Workspace> getWorkspaceSet(Workflow wf) {
    Set<Workspace> ret = new TreeSet<>();
    for (Workspace w : getDataSet(Workspace.class)) {
      // A workspace is included when any of its type mappings points to this workflow's ID. wf
      // must not be null.
      if (!w.getTypeMap().containsValue(wf.getId())) {
        continue;
      }
      ret.add(w);
    }
    return ret;
  }

  /**
   * Save the current servlet request in a thread local variable
   */
  public void setCurrentServletRequest(HttpServletRequest request) {
    currentServletRequest.set(request);
  }

  public void clearCurrentServletRequest() {
    if (currentServletRequest == null) {
      return;
    }
    // remove() drops this thread's entry entirely, so a pooled thread does not keep a previous
    // request.
    currentServletRequest.remove();
  }

  /**
   * Retrieve the current servlet request. Can be null if no request was set
   * for this thread.
   */
  public HttpServletRequest getCurrentServletRequest() {
    return currentServletRequest.get();
  }

  /**
   * Save the current servlet response in a thread local variable
   */
  public void setCurrentServletResponse(HttpServletResponse response) {
    currentServletResponse.set(response);
  }

  public void clearCurrentServletResponse() {
    if (currentServletResponse == null) {
      return;
    }
    currentServletResponse.remove();
  }

  /**
   * Retrieve the current servlet response. Can be null if no response was set
   * for this thread.
   */
  public HttpServletResponse getCurrentServletResponse() {
    return currentServletResponse.get();
  }

  /**
   * Useful method to retrieve an attribute from the current request
   */
  public Object getCurrentRequestAttribute(String name) {
    ServletRequest req = getCurrentServletRequest();
    // Without a request bound to this thread, reads return null and writes are silently ignored.
    if (req == null) {
      return null;
    }
    return req.getAttribute(name);
  }

  /**
   * Useful method to store an attribute in the current request
   */
  public void setCurrentRequestAttribute(String name, Object val) {
    ServletRequest req = getCurrentServletRequest();
    if (req == null) {
      return;
    }
    req.setAttribute(name, val);
  }

  public JcmsContext getCurrentJcmsContext() {
    return (JcmsContext) getCurrentRequestAttribute("jcmsContext");
  }

  /**
   * @return Current UserLang, or else the default channel language
   */
  public String getCurrentUserLang() {
    ServletRequest req = getCurrentServletRequest();
    if (req == null) {
      return getLanguage();
    }
    // Falls back to the channel language when the request has no "userLang" attribute.
    return Util.getString(req.getAttribute("userLang"), getLanguage());
  }

  /**
   * @return Current UserLocale, or else the default channel locale
   */
  public Locale getCurrentUserLocale() {
    ServletRequest req = getCurrentServletRequest();
    if (req == null) {
      return getLocale();
    }
    Locale locale = (Locale) req.getAttribute("userLocale");
    return (locale != null ? locale : getLocale());
  }

  public ZoneId getCurrentUserZoneId() {
    ServletRequest req = getCurrentServletRequest();
    if (req == null) {
      return getZoneId();
    }
    ZoneId zoneId = (ZoneId) req.getAttribute("userZoneId");
    return (zoneId != null ? zoneId : getZoneId());
  }

  public Member getCurrentLoggedMember() {
    return (Member) getCurrentRequestAttribute("loggedMember");
  }

  public Member getCurrentDelegateMember() {
    HttpServletRequest req = getCurrentServletRequest();
    if (req == null) {
      return null;
    }
    List suHistory = DelegationAuthenticationHandler.getSuHistory(req);
    // Null when there is no current request or the delegation history is empty; otherwise the
    // first history entry.
    return Util.notEmpty(suHistory) ? (Member) suHistory.get(0) : null;
  }

  public boolean isFailSafeMode() {
    return failSafeMode;
  }

  private void initChannelListenerFromProperties() {
    // add listener
    getSubProperties("channel.channel-listener").forEach(
        (key, object) -> {
          if (object instanceof JProperties) {
            // We have a valid entry iff the property end with
            // "class"
            JProperties channelListenerProperties = (JProperties) object;
            for (Map.Entry<?, ?> p : channelListenerProperties
                .entrySet()) {
              // Only entries whose key ends with "class" name a listener; other entries under the
              // same key are ignored.
              if (!((String) p.getKey()).endsWith("class")) {
                continue;
              }
              String listenerClass = (String) p.getValue();

              // No class defined
              if (Util.isEmpty(listenerClass)) {
                logger.warn("Can not instantiate the listener '" + key
                    + "' from an empty class.");
                // Returning here ends only this lambda call for the current sub-property key, so
                // the remaining "class" entries under that same key are skipped, while later keys
                // are still processed.
                return;
              }

              ChannelListener listener;
              try {
                // The listener class needs a no-argument constructor. Reflection failures are
                // logged and that listener is skipped without stopping the others.
                listener = (ChannelListener) Class.forName(listenerClass)
                    .getDeclaredConstructor().newInstance();

                if (logger.isDebugEnabled()) {
                  logger.debug(MessageFormat.format("Add listener {0} -> {1}",
                      key, listenerClass));
                }
                addChannelListener(listener);
              } catch (InstantiationException | IllegalAccessException
                  | ClassNotFoundException | IllegalArgumentException
                  | InvocationTargetException | NoSuchMethodException
                  | SecurityException e) {
                logger.warn("Can not instantiate : " + listenerClass, e);
              }
            }
          }
        });
  }

  private void initCollaborativeSpace() {
    // Both flags are reset to false on every initialization.
    collaborativeSpacePluginActiveSet = false;
    collaborativeSpaceGuestEnabledSet = false;

    // The guest group is looked up only when authentication is required; otherwise it is cleared.
    if (isAuthenticationRequired()) {
      guestGroup = getGroup(
          "$id.jcmsplugin.collaborativespace.guestaccounts.group");
    } else {
      guestGroup = null;
    }

    csTypologyRootCat = getCategory(
        "$id.jcmsplugin.collaborativespace.typology-root");
  }

  public Category getCsTypologyRootCat() {
    return csTypologyRootCat;
  }
}
