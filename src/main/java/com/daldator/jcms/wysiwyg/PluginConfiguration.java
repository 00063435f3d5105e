package com.daldator.jcms.wysiwyg;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * TinyMCE plugin configuration.
 * 
 * <p>
 * This class stores information about a TinyMCE plugin and provides functions to initialize it.
 * </p>
 */
public class PluginConfiguration implements Comparable<PluginConfiguration> {

  /** The plugin Logger */
  private static Logger LOG = Logger.getLogger(PluginConfiguration.class);

  /** The JCMS channel instance */
  private static final Channel CHANNEL = Channel.getChannel();

  /** The default language of the WYSIWYG editor when no other language match */
  private static final String DEFAULT_LANGUAGE = "en";

  /** The plugin ID */
  private String id;

  /** The JCMS relative path of the plugin entry point */
  private String path;

  /** The JCMS relative path of the folder containing the plugin entry point */
  private String basePath;

  /** The reference to the JCMS actual TinyMCE plugin entrypoint */
  private File pluginFile;

  /** The reference to the JCMS actual TinyMCE plugin home folder */
  private File pluginDirectory;

  /**
   * Creates a new TinyMCE plugin configuration.
   * 
   * @param id
   *          the plugin ID
   * @param path
   *          the path of the plugin
   */
  public PluginConfiguration(String id, String path) {
    // For "a/b/plugin.js" the base path is "a/b". A path with no "/" is kept whole as the base
    // path.
    this.id = id;
    this.path = path;

    // Remove the last part of the path using the last /
    this.basePath = StringUtils.substringBeforeLast(path, "/");
    // Define the reference to the plugin file and directory
    this.pluginFile = new File(CHANNEL.getRealPath(path));
    this.pluginDirectory = pluginFile.getParentFile();
  }

  /**
   * Initializes the WYSIWYG plugin.
   */
  public void init() {
    // Every failure is logged as a warning and never thrown. A missing plugin file or missing
    // English properties means nothing is written.
    try {
      // Check if the plugin file exists
      if (pluginFile.exists()) {

        // Sets the language properties
        JProperties enJProperties = CHANNEL.getLanguageProperties().getProperties(DEFAULT_LANGUAGE + ".wysiwyg.plugins." + id + ".");

        // If the language properties is found
        if (Util.notEmpty(enJProperties)) {
          
          // Initialize the plugin language for each jcms language
          for (String jcmsLanguage : CHANNEL.getJcmsLanguageList()) {

            // English keys set the full list; each language gets every English key, using its own
            // value when one is defined.
            String prefix = jcmsLanguage + ".wysiwyg.plugins.";

            // JCMS language could not support all properties
            JProperties pluginLanguageJProperties = CHANNEL.getLanguageProperties().getProperties(prefix + id + ".");

            Map<String, String> pluginLanguageMap = new HashMap<>();

            // Override the JProperties english value by default with the JCMS language specific values
            for (Map.Entry property : (Set<Map.Entry>) (Set) enJProperties.entrySet()) {
              // For "en.wysiwyg.plugins.foo.title" the key is "foo.title", and the lookup for "fr"
              // uses "fr.wysiwyg.plugins.foo.title". The plugin id stays in the key.
              String defaultPropertyKey = StringUtils.substringAfter((String) property.getKey(), DEFAULT_LANGUAGE + ".wysiwyg.plugins.");
              String defaultPropertyValue = (String) property.getValue();
              String languagePropertyKey = prefix + defaultPropertyKey;

              pluginLanguageMap.put(defaultPropertyKey, Util.getString(pluginLanguageJProperties.get(languagePropertyKey), defaultPropertyValue));
            }
            
            // Write the language file
            WysiwygUtils.writeTinyMCELangFile(jcmsLanguage, pluginLanguageMap, new File(pluginDirectory, "langs/"));
          }
        }
      }
    } catch (Exception e) {
      LOG.warn("Could not initialize the WYSIWYG plugin '"+id+"': "+e.getMessage(), e);
    }
  }

  /**
   * Gets the ID of the plugin.
   * 
   * @return the ID of the plugin
   */
  public String getId() {
    return id;
  }

  /**
   * Gets the JCMS relative path of the plugin entry point.
   * 
   * @return the JCMS relative path of the plugin entry point
   * @see #basePath
   */
  public String getPath() {
    return path;
  }

  /**
   * Gets the JCMS relative path of the folder containing the plugin entry point.
   * 
   * @return the JCMS relative path of the plugin folder
   */
  public String getBasePath() {
    return basePath;
  }

  /**
   * Gets the Plugin CSS File path.
   * 
   * @return the main plugin CSS context path or null if the css file does not exist
   */
  public String getCss() {
    // The returned path is relative to the JCMS root, built from the base path, while the
    // existence check uses the real directory.
    String path = null;

    File pluginRoot = new File(pluginDirectory, "css");
    if (new File(pluginRoot, "plugin.css").exists()) {
      path = getBasePath() + "/css/plugin.css";
    }
    return path;
  }

  /**
   * Gets the Plugin Language that matches the given language or, if no match can be found, the portal language or
   * the default language.
   * 
   * @param lang
   *          the JCMS language
   * @return the Plugin Language or null if the language file does not exist.
   */
  public String getLanguagePath(String lang) {
    // Fallback order: the requested language, then the channel language, then "en". Returns null
    // only when none of the three files exists.
    String path = null;

    String resolvedLang = lang;
    File pluginLanguagePath = resolveLanguageFile(resolvedLang);

    // Try with portal language
    if (!pluginLanguagePath.exists()) {
      resolvedLang = CHANNEL.getLanguage();
      pluginLanguagePath = resolveLanguageFile(resolvedLang);
      // Try with default language
      if (!pluginLanguagePath.exists()) {
        resolvedLang = DEFAULT_LANGUAGE;
        pluginLanguagePath = resolveLanguageFile(resolvedLang);
      }
    }

    if (pluginLanguagePath.exists()) {
      path = getBasePath() + resolveLanguagePath(resolvedLang);
    }

    return path;
  }

  /**
   * Resolves the language file for the given language.
   * 
   * @param lang
   *          the language
   * @return the language file
   */
  private File resolveLanguageFile(String lang) {
    return new File(pluginDirectory, resolveLanguagePath(lang));
  }

  /**
   * Resolves the language path for the given language.
   * 
   * @param lang
   *          the language
   * @return the language path
   */
  private String resolveLanguagePath(String lang) {
    // The language is mapped through WysiwygUtils before forming the file name, so the file may
    // not be named after the JCMS language itself.
    return "/langs/" + WysiwygUtils.getWysiwygMatchedLanguage(lang) + ".js";
  }

  /**
   * The toString displays the fields of the plugin configuration.
   */
  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }

  /**
   * The hashCode uses the ID of the plugin as reference.
   */
  @Override
  public int hashCode() {
    // Hash, equality and ordering use only the id, so two configurations with the same id and
    // different paths count as the same plugin.
    return new HashCodeBuilder().append(id).toHashCode();
  }
  
  /**
   * The equals method uses the ID of the plugin as reference.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    // Exact class match: a subclass instance is never equal to a base instance.
    if (obj.getClass() != getClass()) {
      return false;
    }
    PluginConfiguration rhs = (PluginConfiguration) obj;
    return new EqualsBuilder()
        .append(this.id, rhs.id)
        .isEquals();
  }
  

  /**
   * The comparison uses the ID of the plugin.
   */
  @Override
  public int compareTo(PluginConfiguration rhs) {
    // Agrees with equals, so sorted sets and maps treat equal ids as one entry.
    return new CompareToBuilder()
        .append(this.id, rhs.id)
        .toComparison();
  }
}
