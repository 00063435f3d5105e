package com.daldator.jcms.handler;

import com.daldator.io.IOUtil;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.widget.WidgetUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The {@link JcmsFormHandler} class for properties editor (aka prop-editor) in the administration area of Jcms.
 */
@SuppressWarnings("serial")
public class PropertiesEditorHandler extends JcmsFormHandler {

  public static final String    REVISION = "$Revision: 133868 $";
  private static final Logger   LOGGER   = Logger.getLogger(PropertiesEditorHandler.class);

  public static final String AUTHORIZED_PASSWORD_PROPERTIES_PROP = "adm.prop-editor.authorized-password-properties";

  /**
   * These fields and the caches below are static, so they are shared by every handler instance and
   * request.
   */
  public static final JProperties allProperties = channel.getChannelProperties();

  public static final Set<File>                      cacheData_fileSet               = new LinkedHashSet<>();
  public static final Map<File,  Long>               cacheData_lastModifiedTime      = new HashMap<>();
  public static final Map<File,  JProperties>        originalPropertiesPerFileLoaded = new LinkedHashMap<>();
  public static final Map<String,Boolean>            modifiedPropertiesCache         = Collections.synchronizedMap(new TreeMap<>());
  public static final Set<String>                    authorizedPasswordProperties    = new LinkedHashSet<>();

  /**
   * The authorized list is split on spaces, commas and tabs.
   */
  private static void initProperties() {
    List<String> authorizedPasswordPropArrays = Util.splitToList(channel.getProperty(AUTHORIZED_PASSWORD_PROPERTIES_PROP, ""), " ,\t");
    authorizedPasswordProperties.clear();
    authorizedPasswordProperties.addAll(authorizedPasswordPropArrays);
  }

  static {
    initProperties();
    // Clears the modified cache so comparisons are recomputed against the new channel values.
    channel.addPropertiesListener(new JPropertiesListener() {
      @Override
      public void propertiesChange(JProperties props) {
        // Clear these caches to force the computation after a prop change on channel properties
        modifiedPropertiesCache.clear();
        initProperties(); // update initial properties in case the authorized password prop changes
      }
    });
  }

  public PropertiesEditorHandler() { }

  // --------------------------------------------------------------------------
  // Operation
  // --------------------------------------------------------------------------

  @Override
  public boolean processAction() throws IOException {
    // Returns true for non-admins so the page does no further work after the forbidden response.
    if (!isAdmin) {
      sendForbidden(request, response);
      return true;
    }

    // Save
    if(validateSave()) {
      performSave();
      return true;
    } else {
      // The file history must be loaded before compute(), because isPropertyModified reads
      // originalPropertiesPerFileLoaded.
      synchronized (PropertiesEditorHandler.class) {
        loadFileHistory();
        // Filter
        compute();
      }
      return false;
    }
  }

  private void loadFileHistory() {
    // A change in the set of loaded files drops every per-file cache, including the modified
    // flags.
    if (!Util.isSameContent(cacheData_fileSet, allProperties.getLoadedFiles())) {
      cacheData_lastModifiedTime.clear();
      cacheData_fileSet.clear();
      cacheData_fileSet.addAll(allProperties.getLoadedFiles());
      originalPropertiesPerFileLoaded.clear();
      modifiedPropertiesCache.clear(); // reset modified properties cache to force a (re)computation
    }

    for (File f : allProperties.getLoadedFiles()) {
      long      lastModifiedOnDisk = f.lastModified();
      Long lastModifiedCached = cacheData_lastModifiedTime.get(f);
      // A file is reloaded only when its disk timestamp differs from the cached one.
      if ((lastModifiedCached != null) && (lastModifiedCached.longValue() == lastModifiedOnDisk)) {
        // No need to reload properties
        continue;

      } else {
        // Reset uptodate last modified time
        cacheData_lastModifiedTime.put(f, lastModifiedOnDisk);

        String qualifiedName = IOUtil.getQualifiedName(f);
        // Files with a "<qualifiedName>.lang" property are read with that name as key prefix.
        boolean isLoadedWithLang = Util.notEmpty(channel.getProperty(qualifiedName + ".lang", ""));

        JProperties jpropOnDisk = new LangProperties();
        try {
          // Load the file directly from disk
          jpropOnDisk.load(f, isLoadedWithLang ? qualifiedName + "." : null);
        } catch (Exception e) {
          // Ignore files that cannot be read
        }

        originalPropertiesPerFileLoaded.put(f, jpropOnDisk);
      }
    }
  }

  /**
   * Compute filter properties from All Jcms properties.<br>
   */
  private void compute() {
    Set<String> mainLangPropSet = new LinkedHashSet<>();
    // Remove language properties  (like fr.accessibility.text)
    Set<String> mainLangSet  = new HashSet<>(channel.getJcmsLanguageList());

    for (Map.Entry<String, String> entry : allProperties.entrySet()) {
      String propKey = Util.getString(entry.getKey(), ""); // (ie: fr.main.title)
      String propValue = Util.getString(entry.getValue(), "");  // (ie: Access to Data)
      // Only the part before the first dot is taken. A key without a dot is compared whole against
      // the language list.
      String lang = StringUtils.substringBefore(propKey, "."); // (ie: fr)

      // Remove language keys
      if (!includeLangProp && mainLangSet.contains(lang)) {
        continue;
      }
      // Filter if text is present
      if (Util.notEmpty(text) &&
          !propKey.contains(text) &&
          !propValue.contains(text)) {
        continue;
      }
      // Filter only modified properties
      if (onlyModifiedProp && !isPropertyModified(propKey)) {
        continue;
      }

      // Remove sensitive properties that are not authorized for display
      if (!isDisplayableProperty(propKey)) {
        continue;
      }

      filteredProperties.put(propKey, propValue);

      // Display the value of the unsuffixed property for properties with an editor suffix
      String mainLangPropKey = getUnsuffixedProperty(propKey);
      if (mainLangPropKey != null) {
        // Track unsuffixed property to remove
        mainLangPropSet.add(mainLangPropKey);
        String mainLangPropVal = channel.getProperty(mainLangPropKey);
        filteredProperties.put(propKey, mainLangPropVal);
      }
    }

    // Remove unsuffixed properties already displayed through their suffixed property
    mainLangPropSet.forEach(k -> filteredProperties.remove(k));
  }

  boolean validateSave() {
    if (opSave == null) {
      return false;
    }
    if(propKeys != null) {
      // Check if the prop is from main plugin
      for(String propKey : propKeys) {
        // One main plugin property in the request rejects the whole save and shows an info
        // message.
        if(isMainPluginProperty(propKey)) {
          addMsgSession(
              new JcmsMessage(JcmsMessage.Level.INFO,
                  glp("ui.adm.prop-editor.msg.main-plugin-prop", propKey)));

          return false;
        }
      }
    }

    // Keys and values are paired by index, so both arrays must have the same length.
    return Util.notEmpty(propKeys, true) && Util.notEmpty(propValues) && propKeys.length == propValues.length;
  }

  void performSave() {
    long start = System.currentTimeMillis();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("#### Save properties start");
    }

    JProperties modifiedJProps = new JProperties();
    for(int i = 0; i < propKeys.length; i++) {
      String propKey = propKeys[i];
      String propValue = propValues[i];

      String mainLangPropKey = getUnsuffixedProperty(propKey);
      // Values are saved under the unsuffixed key, matching the value that compute() displayed for
      // the suffixed one.
      String propKeyFinal = mainLangPropKey != null ? mainLangPropKey : propKey;
      modifiedJProps.put(propKeyFinal, propValue);
    }

    channel.updateAndSaveProperties(modifiedJProps);

    addMsgSession(
        new JcmsMessage(JcmsMessage.Level.INFO,
            glp("ui.adm.prop-editor.msg.prop-saved",
                HttpUtil.encodeForHTML(Util.getFirst(propKeys)))));

    if (LOGGER.isDebugEnabled()) {
      long delta = System.currentTimeMillis() - start;
      String durationMsg = delta > 1000 ? DateUtil.formatDuration(delta) : delta + "ms";
      LOGGER.debug(MessageFormat.format("#### Save properties done in {0})", durationMsg));
    }
  }

  /**
   * Get the raw property for which the value is displayed.<br>
   * If the last part of the property key is a property editor name and the key without
   * this suffix is a channel property, the method returns the key without the suffix.
   *
   * @param propKey The property key to check
   * @return The unsuffixed property, or <code>null</code> if there is none (also for keys ending with .jsp)
   */
  public static String getUnsuffixedProperty(String propKey) {
    String propName = StringUtils.substringBeforeLast(propKey, "."); // key without its last part
    String propSuffix = StringUtils.substringAfterLast(propKey, ".");     // last part of the key
    // Keys ending with ".jsp" are never treated as editor-suffixed.
    if ("jsp".equals(propSuffix)) {
      return null;
    }

    // The suffix must be a property editor name and the unsuffixed key must exist
    if(WidgetUtil.PropertyEditor.fromEditorName(propSuffix) != null && channel.getChannelProperties().containsKey(propName)) {
      return propName;
    }
    return null;
  }

  /**
   * The filtered properties
   */
  final Map<String, String> filteredProperties = new TreeMap<>();

  public Map<String, String> getFilteredProperties() {
    return filteredProperties;
  }

  /**
   * Return the original properties on disk
   */
  public static Map<File, JProperties> getOriginalPropertiesPerFileLoaded() {
    return originalPropertiesPerFileLoaded;
  }

  /**
   * Test if a property has been modified compared to the original properties files on disk.
   *  
   * @param propKey the property key
   * @return true if the property has been modified
   * 
   * @see #getUnsuffixedProperty(String)
   */
  public static synchronized boolean isPropertyModified(String propKey) {
    // Results are cached per key until the loaded files change or the channel properties change.
    Boolean cachedModified = modifiedPropertiesCache.get(propKey);
    if (cachedModified != null) {
      return cachedModified.booleanValue();
    }

    // Get unsuffixed property to compare with the current property value
    String mainLangPropKey = getUnsuffixedProperty(propKey);
    String currentMainLangPropValue = allProperties.get(mainLangPropKey != null ? mainLangPropKey : propKey);

    boolean isModified = false;
    for (Map.Entry<File, JProperties> entryValue : originalPropertiesPerFileLoaded.entrySet()) {
      JProperties origJProp = entryValue.getValue();
      // Use the unsuffixed property if the original file does not contain the given key
      String mainLangKeyOnOrigJProp = mainLangPropKey != null && !origJProp.containsKey(propKey) ? mainLangPropKey : propKey;
      String oldMainLangPropValue = origJProp.get(mainLangKeyOnOrigJProp);
      boolean origJPropContainsProp = origJProp.containsKey(mainLangKeyOnOrigJProp);
      // - Only files that define the property are compared
      // - Use StringUtils.equals to handle null values
      isModified = origJPropContainsProp && !StringUtils.equals(currentMainLangPropValue, oldMainLangPropValue);

      if (origJPropContainsProp && isModified) {
        // File Modification detected
        break;
      }
    }

    // A key defined in no original file is cached as not modified.
    modifiedPropertiesCache.put(propKey, isModified);
    return isModified;
  }

  /**
   * Test if the given property key is present on the main plugin core properties.
   * 
   * @param key The property key to test.
   * @return <code>true</code> if the property key is from the main plugin properties, <code>false</code> otherwise.
   */
  public static boolean isMainPluginProperty (String key) {
    LangProperties mainCoreProperties = PluginManager.getPluginManager().getMainPluginCoreProperties();
    // Without main plugin core properties, no key is blocked from saving.
    if(mainCoreProperties == null) {
      return false;
    }

    return mainCoreProperties.containsKey(key);
  }

  public static boolean isDisplayableProperty(String key) {
    // Sensitive properties are shown only when listed in the authorized password property.
    if (allProperties.isSensitiveProperty(key) && !authorizedPasswordProperties.contains(key)) {
      return false;
    }
    return true;
  }

  // --------------------------------------------------------------------------
  // Accessors
  // --------------------------------------------------------------------------

  String text = "";
  boolean  onlyModifiedProp = false;
  boolean includeLangProp = false;

  public String getText() {
    return text;
  }
  public void setText(String text) {
    // Null becomes an empty string; surrounding spaces are ignored when filtering.
    this.text = Util.getString(text, "").trim();
  }

  public boolean isOnlyModifiedProp() {
    return onlyModifiedProp;
  }

  public void setOnlyModifiedProp(boolean onlyModifiedProp) {
    this.onlyModifiedProp = onlyModifiedProp;
  }

  public boolean isIncludeLangProp() {
    return includeLangProp;
  }

  public void setIncludeLangProp(boolean includeLangProp) {
    this.includeLangProp = includeLangProp;
  }

  String[] propKeys = null;
  public void setPropKeys(String... rhs) {
    if (rhs == null) {
      this.propKeys = rhs;
      return;
    }

    // Keys are trimmed before use; values are stored exactly as given.
    this.propKeys = Util.trim(Util.getArrayList(true, true, rhs)
        .stream()
        .map(String::trim)
        .collect(Collectors.toList())
        .toArray(new String[0]));
  }
  public String[] getPropKeys() {
    return propKeys;
  }

  String[] propValues = null;
  public void setPropValues(String... propValues) {
    this.propValues = propValues;
  }
  public String[] getPropValues() {
    return propValues;
  }

  String opSave = null;
  public void setOpSave(String opSave) {
    this.opSave = opSave;
  }

}
