package com.daldator.jcms.property;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.replicamessage.ReplicaMessage;
import com.daldator.jcms.replicamessage.ReplicaMessageListener;
import com.daldator.jcms.replicamessage.ReplicaMessageManager;
import com.daldator.jcms.widget.WidgetUtil;
import com.daldator.jstore.Storable;
import com.daldator.jstore.jsync.JSyncReplica;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PropertyManager implements ReplicaMessageListener {

  public static final String REVISION = "$Revision$";

  /**
   * Created eagerly. prepare must still be called before use.
   */
  private static final PropertyManager SINGLETON = new PropertyManager();

  private static final Logger logger = Logger.getLogger(PropertyManager.class);
  
  private static final String REPLICA_MESSAGE_PROPERTIES = "core/properties";

  // Prefix properties (directly in the same file 'channel.prop') regex.
  // Format: prop-sync.ignore.xxx = property-name[,...]
  // Regex: * = any characters
  private static final String PROP_SYNC_IGNORE_PREFIX = "prop-sync.ignore.";

  private static final String SYNC_PROPERTIES_PROP = "prop-sync.enabled";

  private static final String DEFAULT_LANG_PREFIX_PROP = "channel.default-lang-prefix";

  // regex '*' replacement tag temp var
  private static final String ANYCHARS = "___ANYCHARS___";

  private Channel channel;

  private LangProperties properties;

  private String customPropFilePath;

  private String webappPropFilePath;

  private ArrayList<String> jcmsLangList;

  private ArrayList<String> langList;

  private ArrayList<String> langListOrdered;

  private ArrayList<String> otherLangList;

  private ArrayList<String> localizedLangList;

  private Set<String> noSyncPropSet;

  private Set<Pattern> noSyncPatternSet;

  //--------------------------------------------------
  // CONSTRUCTOR
  //--------------------------------------------------

  private PropertyManager() {
    init();
  }

  public static PropertyManager getInstance() {
    return SINGLETON;
  }

  private void init() {
  }

  /**
   * Prepare the PropertyManager instance with all required values. The
   * constructor shall not be called directly but the getInstance() one could be
   * called first, just after the init of the static singleton.
   * 
   * @param channel
   * @param customPropFilePath
   * @param webappPropFilePath
   */
  public void prepare(Channel channel, String customPropFilePath, String webappPropFilePath) {
    this.channel = channel;
    this.customPropFilePath = customPropFilePath;
    this.webappPropFilePath = webappPropFilePath;
  }

  //--------------------------------------------------
  // LOAD/RELOAD
  //--------------------------------------------------

  public void reloadLanguageProperties() throws IOException {
    reloadLanguageProperties(properties);
  }
  
  public void reloadLanguageProperties(LangProperties props) throws IOException {
    File languagesDir = new File(channel.getDaldatorPath("languages"));
    if (!languagesDir.exists()) {
      throw new FileNotFoundException("'WEB-INF/daldator/languages' directory is missing");
    }
    FilenameFilter filter = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // Only names of 2 to 20 letters or hyphens plus ".prop" count, e.g. "fr.prop" or
        // "pt-BR.prop". Names with digits or underscores are skipped.
        return name.matches("[a-zA-Z-]{2,20}\\.prop");
      }
    };
    File[] languageFiles = languagesDir.listFiles(filter);
    // listFiles returns null when the path is not a readable directory.
    if (languageFiles == null || languageFiles.length == 0) {
      throw new FileNotFoundException("languages directory does not contain any valid properties file");
    }
    logger.info("Read languages properties");
    ArrayList<String> langList = new ArrayList<String>();
    for (int i = 0; i < languageFiles.length; i++) {
      String filename = languageFiles[i].getName();
      // The code is the part before the first dot: "fr.prop" gives "fr", loaded with the prefix
      // "fr.".
      String langCode = filename.substring(0, filename.indexOf('.'));
      props.load(languageFiles[i], langCode + '.');
      langList.add(langCode);
    }
    jcmsLangList = langList;
    // The localized list depends on jcmsLangList, so its cache is cleared to be rebuilt on next
    // access.
    localizedLangList = null;

    File emojisDir = new File(channel.getDaldatorPath("emojis"));
    if (emojisDir.exists()) {
      // Emoji files are read only for codes that also have a language file.
      for (String langCode : jcmsLangList) {
        File emojisPropFile = new File(emojisDir, langCode + ".prop");
        if (emojisPropFile.exists()) {
          props.load(emojisPropFile, langCode + '.');
        }
      }
    }

    PluginManager.getPluginManager().loadLanguageProperties(props, jcmsLangList);
  }

  /**
   * try to load properties and send change event
   */
  public void reloadProperties() {
    try {
      loadProperties();
      properties.firePropertiesChange();
    } catch (IOException ex) {
      // Failure is logged, not thrown. No change event is fired.
      logger.warn("An exception occurred while loading properties", ex);
    }
  }

  public void loadProperties() throws IOException {
    try {
      LangProperties props = new LangProperties();

      if (properties == null) {
        properties = props;
        properties.addPropertiesListener(channel);
      } else {
        // Reloads build a fresh instance but reuse the listener set of the current one. Listeners
        // registered earlier then keep getting events after the swap below.
        props.setListenerSet(properties.getListenerSet());
      }

      // Load order: language files, emojis, plugin languages, jcms.prop, plugin properties,
      // webapp.prop, custom.prop, crypt copies, then main plugin properties.
      reloadLanguageProperties(props);

      logger.info("Read JCMS properties");
      File jcmsPropFile = new File(channel.getDaldatorPath("jcms.prop"));
      props.load(jcmsPropFile, true /* no lang prefix */);
      PluginManager.getPluginManager().loadProperties(props, jcmsLangList);

      List<String> files = new ArrayList<>(2);
      if (Util.notEmpty(webappPropFilePath) && new File(webappPropFilePath).exists()) {
        logger.warn("Use of webapp.prop file is deprecated and will be removed in a future version, you should move properties in custom.prop and delete this file.");
        files.add(webappPropFilePath);
      }
      // custom.prop is always listed after webapp.prop, so it is read later. Paths go through
      // getRealPath and missing files are skipped.
      files.add(customPropFilePath);

      for (String filename : files) {
        File prop = new File(channel.getRealPath(filename));
        if (prop.exists()) {
          logger.info("Read properties:" + filename);
          props.load(prop, true /* no lang prefix */);
        }
      }

      // Copies are collected in a separate map and added after the loop, because putting into
      // props while iterating its entrySet would modify the map being iterated. A short key that
      // already exists keeps its own value.
      Map<String, String> cryptMap = new HashMap<>();
      for (Entry<String, String> entry : props.entrySet()) {
        String prop = entry.getKey();
        String editor = WidgetUtil.getPropertyEditor(prop);
        if (WidgetUtil.PropertyEditor.CRYPT.getName().equals(editor)) {
          String shortProp = WidgetUtil.getShortProperty(prop, editor);
          if (!props.containsKey(shortProp)) {
            cryptMap.put(shortProp, entry.getValue());
          }
        }
      }
      props.putAll(cryptMap);

      PluginManager.getPluginManager().loadMainPluginProperties(props, jcmsLangList);

      // Faudrait propagate les properties change event ?
      properties = props;
      properties.setDefaultLangPrefix(properties.get(DEFAULT_LANG_PREFIX_PROP));
      properties.setLocalizedLanguageList(getLocalizedLanguageList());
    } catch (IOException ex) {
      logger.warn("Could not load properties");
      throw ex;
    }
  }

  //--------------------------------------------------
  // SET/GET
  //--------------------------------------------------

  public String getCustomPropFilePath() {
    return customPropFilePath;
  }

  /**
   * Save changes to file and update the current properties. The properties in
   * props may not be saved to file if one of the protected keys is found.
   * Removes keys found in core plugins.
   * 
   * @param props
   *          JProperties loaded from temporary file
   * @see JProperties#updateAndSave
   */
  public void updateAndSaveProperties(JProperties props) {
    updateAndSaveProperties(props, true);
  }

  public void updateAndSaveProperties(JProperties props, boolean doFireChange) {
    updateAndSaveProperties(props, doFireChange, true);
  }

  /**
   * Save changes to file and update the current properties. The properties in
   * props may not be saved to file if one of the protected keys is found.
   * Removes keys found in core plugins.
   * 
   * @param newProps
   *          JProperties loaded from temporary file
   * @param doFireChange
   * @param sendMessage
   * @see JProperties#updateAndSave
   */
  public synchronized void updateAndSaveProperties(JProperties newProps, boolean doFireChange, boolean sendMessage) {
    try {
      // The checks below remove entries from newProps in place. If it were the live instance,
      // every entry would match itself and be dropped, and core keys would be erased from the
      // running configuration.
      if (newProps == properties) { 
        // restriction en cas de bug
        throw new IllegalArgumentException("props must be a new JProperty instance.");
      }

      // Logged on every call, before filtering, even when nothing ends up saved.
      JcmsUtil.logSecurityIssue(logger, Level.INFO, "update and save properties");

      // Remove core properties
      JProperties mainCoreProps = PluginManager.getPluginManager().getMainPluginCoreProperties();
      if (mainCoreProps != null) {
        for (String key : mainCoreProps.keySet()) {
          newProps.remove(key);
        }
      }

      // Remove properties unchanged from the current ones
      for (Iterator<Entry<String, String>> iter = newProps.entrySet().iterator(); iter.hasNext();) {
        Entry<String, String> entry = iter.next();
        if (Util.isSameContent(getProperty(entry.getKey()), entry.getValue())) {
          iter.remove();
        }
      }
      
      // Nothing changed: no file write, no change event, no replica message.
      if (newProps.isEmpty()) {
        return;
      }

      JProperties props = new JProperties();
      props.addProperties(newProps); // must be kept by updateAndSave
      props.addProtectedKeys(properties.getProtectedKeySet()); // for updateAndSave
      props.updateAndSave(new File(channel.getRealPath(customPropFilePath)));
      // Memory is updated only after the file write succeeds. If updateAndSave throws, the current
      // properties stay untouched and no event or replica message is sent.
      properties.putAll(newProps); // use new values for current properties
      // The default language prefix and localized list are recomputed since the saved values may
      // include the properties they derive from.
      properties.setDefaultLangPrefix(properties.get(DEFAULT_LANG_PREFIX_PROP));
      properties.setLocalizedLanguageList(getLocalizedLanguageList());

      if (doFireChange) {
        properties.firePropertiesChange();
      }

      if (sendMessage) {
        sendPropertyChangeMessage(newProps);
      }
    } catch (IOException ex) {
      // A write failure is only logged. The caller gets no exception.
      logger.warn("** ERROR ** can't save properties file " + customPropFilePath, ex);
    }
  }

  /**
   * Test if the JProperties instance includes the key.
   * 
   * @param key
   *          String key to test
   * @return boolean true if the key exists in JProperties
   * 
   * @see JProperties#containsProperty
   */
  public boolean containsProperty(String key) {
    return properties.containsProperty(key);
  }

  /**
   * Get the value of a property.
   * 
   * @param key
   *          String property key
   * @return String property value
   * 
   * @see JProperties#getProperty
   */
  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  /**
   * Get the value of a property. If the key does not exist, the default value is
   * returned.
   * 
   * @param key
   *          String property key
   * @return String property value
   * 
   * @see JProperties#getProperty
   */
  public String getProperty(String key, String defaultValue) {
    return properties.getProperty(key, defaultValue);
  }

  /**
   * Get the value of a property. If the key does not exist, the default value is
   * returned.
   * 
   * @param key
   *          String property key
   * @return boolean property value
   * 
   * @see JProperties#getBooleanProperty
   */
  public boolean getBooleanProperty(String key, boolean defaultValue) {
    return properties.getBooleanProperty(key, defaultValue);
  }

  /**
   * Get the value of a property. If the key does not exist, the default value is
   * returned.
   * 
   * @param key
   *          String property key
   * @return int property value
   * 
   * @see JProperties#getIntegerProperty
   */
  public int getIntegerProperty(String key, int defaultValue) {
    return properties.getIntegerProperty(key, defaultValue);
  }

  /**
   * Get the value of a property. If the key does not exist, the default value is
   * returned.
   * 
   * @param key
   *          String property key
   * @return long property value
   * 
   * @see JProperties#getLongProperty
   */
  public long getLongProperty(String key, long defaultValue) {
    return properties.getLongProperty(key, defaultValue);
  }

  /**
   * Get the value of a property. If the key does not exist, the default value is
   * returned.
   * 
   * @param key
   *          String property key
   * @return float property value
   * 
   * @see JProperties#getFloatProperty
   */
  public float getFloatProperty(String key, float defaultValue) {
    return properties.getFloatProperty(key, defaultValue);
  }

  /**
   * Get the value of a property. If the key does not exist, the default value is
   * returned.
   * 
   * @param key
   *          String property key
   * @return double property value
   * 
   * @see JProperties#getDoubleProperty
   */
  public double getDoubleProperty(String key, double defaultValue) {
    return properties.getDoubleProperty(key, defaultValue);
  }

  /**
   * Return the values of an array property. Return defaultValue if no value is
   * found.
   * 
   * @see JProperties#getStringArrayProperty
   */
  public String[] getStringArrayProperty(String key, String[] defaultValue) {
    return properties.getStringArrayProperty(key, defaultValue);
  }

  /**
   * Return the values of an array of int property. Return defaultValue if no
   * value is found.
   * 
   * @see JProperties#getIntArrayProperty
   */
  public int[] getIntArrayProperty(String key, int[] defaultValue) {
    return properties.getIntArrayProperty(key, defaultValue);
  }

  /**
   * Get all the channel properties.
   * 
   * @return the channel properties
   */
  public JProperties getChannelProperties() {
    return properties;
  }
  
  public LangProperties getLanguageProperties() {
    return properties;
  }
  
  /**
   * Get the properties starting with the key.
   * 
   * @param key
   *          String property key
   * @return LangProperties the properties list which starts with the key
   */
  public LangProperties getProperties(String key) {
    return (LangProperties)properties.getProperties(key);
  }
  
  /**
   * Get the sorted properties starting with a given key.
   * 
   * @param key String property key
   * @return Sorted properties
   * @see #getSortedProperties(String, boolean)
   */
  public Map<String, String> getSortedProperties(String key) {
    Map<String, String> sortedProps = new TreeMap<String, String>();
    LangProperties props = getProperties(key);
    if (Util.notEmpty(props)) {
      sortedProps.putAll(props);
    }
    return sortedProps;
  }
  
  /**
   * Get the sorted properties starting with a given key.
   * 
   * @param group String property group
   * @param removePrefix remove prefix from key
   * @return Sorted properties
   * @see #getSortedProperties(String)
   */
  public Map<String, String> getSortedProperties(String group, boolean removePrefix) {
    if (!removePrefix) {
      return getSortedProperties(group);
    }
    Map<String, String> sortedProps = new TreeMap<String, String>();
    LangProperties props = getProperties(group);
    // An empty map is returned, never null.
    if (Util.isEmpty(props)) {
      return sortedProps;
    }
    
    // The prefix is cut by length: group "foo." and key "foo.bar" give "bar".
    int len = group.length();
    for (Entry<String, String> prop : props.entrySet()) {
      sortedProps.put(prop.getKey().substring(len), prop.getValue());
    }
    return sortedProps;
  }
  
  /**
   * Similar to {@link #getProperties(String)} but conversion from
   * Map<String,String> to properties are automatically done.
   * 
   * Returned result may be modified.
   * 
   * @param key
   *          String property key
   * @return the list of properties whih start by the key
   */
  public Map<String, Object> getSubProperties(final String key) {
    return properties.getSubProperties(key);
  }

  /**
   * Add or modify a property in memory version. This property won't be saved
   * into a file. If you want that result edit {@link #updateAndSaveProperties}
   * 
   * @param key
   *          The property key
   * @param value
   *          The property value
   * 
   */
  public void setProperty(String key, String value) {
    properties.setProperty(key, value);
  }

  /**
   * add a property change listener
   */
  public void addPropertiesListener(JPropertiesListener listener) {
    properties.addPropertiesListener(listener);
  }

  /**
   * remove a property change listener
   */
  public void removePropertiesListener(JPropertiesListener listener) {
    properties.removePropertiesListener(listener);
  }

  //--------------------------------------------------
  // LANGUAGES
  //--------------------------------------------------

  public List<String> getLanguageList() {
    if (langList == null) {
      // The channel language is moved to the front. With "en, fr, de" and channel language "fr"
      // this gives [fr, en, de].
      ArrayList<String> list = new ArrayList<String>(getLanguageListOrdered());
      list.remove(channel.getLanguage());
      list.add(0, channel.getLanguage());
      langList = list;
    }

    return langList;
  }

  public List<String> getLanguageListOrdered() {
    if (langListOrdered == null) {
      String propLang = Util.getString(getProperty("channel.languages"), "en");
      ArrayList<String> list = Util.splitToList(propLang, ", ");
      // Add 'en' if neither 'fr' nor 'en' is in languages list
      if (!list.contains("fr") && !list.contains("en")) {
        list.add("en");
      }
      langListOrdered = list;
    }

    return langListOrdered;
  }
  
  public List<String> getOtherLanguageList() {
    if (otherLangList == null) {
      ArrayList<String> list = new ArrayList<String>();
      list.addAll(getLanguageList());
      list.remove(channel.getLanguage());
      otherLangList = list;
    }

    return otherLangList;
  }
  
  public List<String> getLocalizedLanguageList() {
    if (localizedLangList == null) {
      ArrayList<String> list = new ArrayList<String>(getLanguageList());
      // Keeps only languages that have a language file, in the order of getLanguageList.
      list.retainAll(getJcmsLanguageList());
      localizedLangList = list;
    }

    return localizedLangList;
  }

  public List<String> getJcmsLanguageList() {
    return jcmsLangList;
  }

  /**
   * The language lists are lazily cached and only rebuilt after this reset. jcmsLangList is not
   * cleared here.
   */
  public void resetLanguageList() {
    langList = null;
    langListOrdered = null;
    otherLangList = null;
    localizedLangList = null;
  }

  //--------------------------------------------------
  // REPLICA MESSAGES
  //--------------------------------------------------
  
  public void initReplicaMessageListener() {
    ReplicaMessageManager.getInstance().addListener(this);
  }

  @Override
  public void processMessage(ReplicaMessage message) {
    // Check properties synchronize
    if (!channel.getBooleanProperty(SYNC_PROPERTIES_PROP, true)) {
      return;
    }
    // Do not save properties if channel is being installed or updated
    if (!channel.isAvailable()) {
      return;
    }
    String type = message.getType();
    if (type != null && type.startsWith(REPLICA_MESSAGE_PROPERTIES)) {
      String payload = message.getPayload();
      JProperties props = JProperties.parse(payload);
      // sendMessage is false so a change received from another replica is saved locally but not
      // broadcast again, which would bounce it between instances. The ignore filter is applied on
      // this side too.
      updateAndSaveProperties(filterPropertiesToSync(props), true, false);
      return;
    }
  }
  
  /* 
   * For advanced configuration, edit channel.prop or custom.prop to add prop-sync.ignore.xxx = property-name[,...]
   */
  private void sendPropertyChangeMessage(JProperties props) {
    if (!channel.getBooleanProperty(SYNC_PROPERTIES_PROP, true)) {
      return;
    }
    
    if (!channel.isJSyncEnabled()) {
      return;
    }

    // Filter out restricted properties
    JProperties filteredProps = filterPropertiesToSync(props);
    // No properties to sync
    if (filteredProps.isEmpty()) {
      return;
    }

    // The store is pushed before the message, so a value that names a freshly created or changed
    // data can be resolved on the other replicas.
    if (checkForNewStoreData(filteredProps)) {
      forceStoreSync();
    }
    
    ReplicaMessage replicaMessage = new ReplicaMessage();
    replicaMessage.setType(REPLICA_MESSAGE_PROPERTIES);
    replicaMessage.setPayload(filteredProps.toString());
    replicaMessage.send();
  }
  
  /*
   * Filter properties to synchronize over working instances, returns a new JProperties instance.
   */
  JProperties filterPropertiesToSync(JProperties properties) {
    // The input is left unchanged. Kept entries are copied into this new instance.
    JProperties filteredProperties = new JProperties();
    prepareNoSyncPropSet();

    nextProperty:
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      String key = entry.getKey();

      // Exact keys are checked first, then every pattern against the whole key.
      if (noSyncPropSet.contains(key)) {
        continue;
      }

      for (Pattern pattern : noSyncPatternSet) {
        if (pattern.matcher(key).matches()) {
          continue nextProperty;
        }
      }

      filteredProperties.setProperty(key, entry.getValue());
    }

    return filteredProperties;
  }
  
  /*
   * Prepare the no sync propreties: key list and regex list.
   */
  private void prepareNoSyncPropSet() {
    // Both sets are built once and cached. Nothing in this class resets them, so later edits to
    // prop-sync.ignore.* are not picked up.
    if (noSyncPropSet != null) {
      return;
    }
    noSyncPropSet = new HashSet<>();
    noSyncPatternSet = new HashSet<>();
    
    // Add custom properties from 'prop-sync.ignore.' e.g prop-sync.ignore.xxx = prop,dummy.prop,*bla*,...
    Map<String, String> subProps = getProperties(PROP_SYNC_IGNORE_PREFIX);
    for (Map.Entry<String,String> entry : subProps.entrySet()) {
      // prop-sync.ignore.*
      List<String> propList = Util.splitToList(entry.getValue(), " \t\r\n\f,");
      for(String p : propList) {
        if (p.indexOf('*') < 0) {
          noSyncPropSet.add(p);
        } else {
          // Escape regexp and replace '*' by regex any character
          p = Util.escapeRegexp(p.replace("*", ANYCHARS)).replace(ANYCHARS, ".*");
          Pattern pattern = Pattern.compile(p);
          noSyncPatternSet.add(pattern);
        }        
      }     
    }
  }
  
  /*
   * Return true if one of the property values refers to a store data which has
   * no modification date or was modified less than a minute ago.
   */
  private boolean checkForNewStoreData(JProperties props) {
    for(String data : props.values()) {
      Storable stor = channel.getStorable(data);
      if (stor == null) {
        continue;
      }
      Date mdate = stor.getMdate();
      if (mdate == null) {
        return true;
      }
      // 60000 ms is one minute. Data with no modification date counts as new.
      long delta = (System.currentTimeMillis() - mdate.getTime());
      // 1 minute delta time
      if (delta < 60000) {
        return true;
      }
    }
    
    return false;
  }
  
  /*
   * Force store sync.
   */
  private void forceStoreSync() {
    JSyncReplica jSync = channel.getJSyncReplica();
    // A leader updates its group and, if it is also a sub leader, its own leader. A member updates
    // only its leader. With no known leader nothing is forced.
    if (jSync.isLeader()) {
      // Force group members update then same for sub leader
      jSync.updateGroup();
      if (jSync.isSubLeader()) {
        jSync.updateLeader();
      }
    } else if (jSync.getLeader() != null) {
      // Force leader/sub leader update only
      jSync.updateLeader();
    }
  }
}
