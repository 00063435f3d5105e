package com.daldator.jcms.wysiwyg;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.daldator.jcms.Channel;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Define the configuration of a TinyMCE instance
 */
public class WysiwygConfiguration {
  private String id;
  
  private String parentId;
  
  /**
   * Options exactly as passed to the constructor. addSuperOptions reads a parent's values from
   * here, not from its merged options.
   */
  private Map<String, Object> originalOptions;
  
  /**
   * Starts empty, so getOption returns null until options are put or merged. The TreeMap keeps
   * names sorted, so the generated JSON lists them in key order.
   */
  private Map<String, Object> options = new TreeMap<>();
  
  /**
   * Keeps insertion order, which becomes the order returned by getPluginConfigurations.
   */
  private Set<PluginConfiguration> pluginConfigurations = new LinkedHashSet<>();

  
  /**
   * merge checks keys in this list and the next before the number or boolean rules, so a
   * numeric-looking value is still appended as text or joined as a list.
   */
  private static final List<String> OPTIONS_WITH_COMMA_SEPARATOR = Arrays.asList("content_css", "plugins", "extended_valid_elements", "custom_elements", "valid_elements", "removed_menuitems", "body_class", "body_id", "entities", "invalid_elements"); // coma separated values
  
  private static final List<String> OPTIONS_WITH_SEMICOLON_SEPARATOR = Arrays.asList("block_formats", "font_formats"); // semi-colon separated values

  /**
   * Construct a new {@link WysiwygConfiguration}.
   * 
   * @param id The configuration id
   * @param options The configuration options
   */
  public WysiwygConfiguration(String id, Map<String, Object> options) {
    this.id = id;
    // The map is kept by reference and options is not filled from it.
    this.originalOptions = options;
  }

  /**
   * Return the id of this configuration.
   * 
   * @return The id of this configuration.
   */
  public String getId() {
    return id;
  }
  
  /**
   * Return the parent id of this configuration.
   * 
   * @return The parent id of this configuration.
   */
  public String getParentId() {
    return parentId;
  }

  /**
   * Set the parentId of this configuration with the path entered in parameters
   * 
   * @param parentId The parent id 
   */
  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  /**
   * Return the option with the specified name.
   * 
   * @param name The option name
   * @return The value of the option
   */
  public Object getOption(String name) {
    return options.get(name);
  }
  
  /**
   * Set the option value for the option with the specified name
   * 
   * @param name The option name
   * @param value The value of the option
   */
  private void setOption(String name, Object value) {
    options.put(name, value);
  }
  
  /**
   * Add the specified option.<br>
   * Existing options with same name will be overridden.
   * 
   * @param map The option name
   */
  public void putOptions(Map<String, Object> map) {
    options.putAll(map);
  }
  
  /**
   * Add the specified options.<br>
   * Existing options with same name will be kept.
   * 
   * @param map The options
   */
  public void putOptionsIfAbsent(Map<String, Object> map) {
    if (map != null) {
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        options.putIfAbsent(entry.getKey(), entry.getValue());
      }
    }
  }
  
  /**
   * Add the specified options to current configuration.<br>
   * Each option has a specific behavior:
   * <ul>
   *   <li>Number : sum</li>
   *   <li>Boolean : override</li>
   *   <li>{@link Map} : merge</li>
   *   <li>{@link Collection} : append</li>
   * </ul>
   * 
   * @param map The options to add
   */
  public void addOptions(Map<String, Object> map) {
    // merge builds a new map, so a reference to the old options map does not see the change. The
    // argument must not be null.
    options = merge(options, map);
  }
  
  /**
   * Replace the the flag "@super" by the value of the root configuration for the specified option
   * 
   * @param configuration The super configuration of the current configuration
   */
  public void addSuperOptions(WysiwygConfiguration configuration) {
    // For every parent key, each "@super" in this configuration's current value is replaced by the
    // parent's value as text. Example: own "bold @super" and parent "italic" give "bold italic". A
    // key absent here ends up with a null value.
    for (Map.Entry<String, Object> entry : configuration.originalOptions.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      setOption(key, replace(getOption(key), "@super", String.valueOf(value)));
    }
 }
  
  /**
   * Only values that contain the token are rewritten, as text. Collections are rebuilt as new
   * lists, element by element. A matching non-string value comes back as a String.
   */
  private static Object replace(Object object, String regex, String replacement) {
    Object ret = object;
    if (ret != null && regex != null && !regex.isEmpty()) {
      if (contains(ret, regex)) {
        if (ret instanceof Collection) {
          Collection<Object> list = (Collection<Object>) ret;
          List<Object> newList = new ArrayList<>();
          list.forEach((val) -> {
            newList.add(replace(val, regex, replacement));
          });
          ret = newList;
        } else {
          ret = String.valueOf(ret).replace(regex, replacement);
        }
      }
    }
    return ret;
  }
  
  /**
   * Add the specified options into current configuration. Only non existing options will be added.
   * 
   * @param assembledOptions the options to add into current configuration
   */
  public void addOptionsIfAbsent(WysiwygConfiguration assembledOptions) {
    this.putOptionsIfAbsent(assembledOptions.options);
  }

  /**
   * Add the specified options into current configuration
   * 
   * @param pluginConfiguration the options to add into current configuration
   */
  public void addPluginConfiguration(PluginConfiguration pluginConfiguration) {
    // Removing first moves an equal entry to the end; add alone would keep its old position.
    pluginConfigurations.remove(pluginConfiguration);
    this.pluginConfigurations.add(pluginConfiguration);
  }
  
  /**
   * Remove the specified plugin from current plugin configuration
   * 
   * @param pluginConfiguration the plugin to remove from the list of plugins
   */
  public void removePluginConfiguration(PluginConfiguration pluginConfiguration) {
    pluginConfigurations.remove(pluginConfiguration);
  }
  
  /**
   * Return the list of plugins configurations assigned to this TinyMCE instance
   * 
   * @return list of plugins configurations
   */
  public PluginConfiguration[] getPluginConfigurations() {
    return pluginConfigurations.toArray(new PluginConfiguration[] {});
  }

  /**
   * Test if the provided options contains the specified key and value
   * @param optionName
   *          the key to check
   * @param value
   *          the value to check
   * @return
   *    true if the provided options contains the specified key and value
   */
  public boolean contains(String optionName, String value) {
    Object option = getOption(optionName);
    return contains(option, value);
  }

  /**
   * This is a substring test, not a word test. A collection matches if any element matches, at any
   * depth. A null or empty value never matches.
   */
  private static boolean contains(Object option, String value) {
    boolean ret = false;
    if (option != null && value != null && !value.isEmpty()) {
      if (option instanceof Collection) {
        for (Object object : (Collection<Object>) option) {
          if (contains(object, value)) {
            ret = true;
            break;
          }
        }
      } else {
        ret = String.valueOf(option).contains(value);
      }
    }
    return ret;
  }

  /**
   * When both arguments are the same map, the result is a plain copy and options are not merged
   * with themselves. Otherwise keys found only in newOptions are added, and clashing keys are
   * combined by the rules below, tested in order. A null value in newOptions makes TreeMap.merge
   * throw NullPointerException.
   */
  static Map<String, Object> merge(Map<String, Object> previous, Map<String, Object> newOptions) {
    Map<String, Object> ret = null;
    if (previous == newOptions) {
      ret = new HashMap<>(previous);
    } else {
      TreeMap<String, Object> updateCopy = new TreeMap<>(previous);
      newOptions.forEach((key, value) -> {
        updateCopy.merge(key, value, (oldValue, newValue) -> {
          String oldStringValue = String.valueOf(oldValue);
          String newStringValue = String.valueOf(newValue);
          Object val1;
          if (OPTIONS_WITH_COMMA_SEPARATOR.contains(key)) {
            val1 = append(oldValue, newValue, ",");
          } else if (OPTIONS_WITH_SEMICOLON_SEPARATOR.contains(key)) {
            val1 = append(oldValue, newValue, ";");
          } else if (NumberUtils.isCreatable(oldStringValue)) {
            // Numbers are summed exactly: "2" and "3" give 5. A new value that is not numeric
            // makes the BigDecimal constructor throw.
            val1 = new BigDecimal(oldStringValue).add(new BigDecimal(newStringValue));
          } else if ("true".equalsIgnoreCase(oldStringValue) || "false".equalsIgnoreCase(oldStringValue)) {
            // Booleans are recognised from their text, so the string "true" is also replaced by
            // the new value instead of being joined.
            val1 = Boolean.valueOf(newStringValue);
          } else if (oldValue instanceof Collection) {
            val1 = append(oldValue, newValue, ",");
          } else if (oldValue instanceof Map) {
            val1 = merge((Map<String, Object>) oldValue, (Map<String, Object>) newValue);
          } else {
            val1 = append(oldValue, newValue, " ");
          }
          return val1;
        });
      });
      ret = updateCopy;
    }
    return ret;
  }

  /**
   * Two scalars are joined with the separator: "a,b" and "c" with "," give "a,b,c". If either side
   * is a collection, the result is a list with the old items first.
   */
  private static Object append(Object oldValue, Object newValue, String string) {
    Object val;
    if (oldValue instanceof Collection) {
      if (newValue instanceof Collection) {
        val = union((Collection<Object>) oldValue, (Collection<Object>) newValue);
      } else {
        val = union((Collection<Object>) oldValue, Collections.singleton(newValue));
      }
    } else if (newValue instanceof Collection) {
      val = union(Collections.singleton(oldValue), (Collection<Object>) newValue);
    } else {
      val = oldValue + string + newValue;
    }
    return val;
  }

  private static Collection<Object> union(Collection<Object> oldValue, Collection<Object> newValue) {
    List<Object> ret = new ArrayList<>(oldValue);
    // Duplicates are kept.
    ret.addAll(newValue);
    return ret;
  }

  static String configurationsAsJavaScript(Collection<WysiwygConfiguration> configurations) throws IOException {
    Objects.requireNonNull(configurations);
    Map<String, Map<String, Object>> config = new TreeMap<>();
    // If two configurations share an id, the later one wins.
    configurations.stream().forEach(conf -> config.put(conf.id, conf.options));
    String jsonConfig = WysiwygUtils.getObjectMapper().writeValueAsString(config);
    return convertJsonConfigToJavaScript(jsonConfig);
  }
  
  /**
   * Order matters. Raw tokens are unquoted first, so ${...} tokens inside them are still resolved
   * by the property step.
   */
  static String convertJsonConfigToJavaScript(String jsonConfig) throws IOException {
    Objects.requireNonNull(jsonConfig);
    String ret;
    ret = replaceRawTokens(jsonConfig);
    ret = replacePropertyTokens(ret);
    ret = replaceRawComments(ret);
    return ret;
  }
  
  private static String replacePropertyTokens(String string) {
    StringBuffer result = new StringBuffer();
    // An unknown property falls back to the token text itself. The value is appended after an
    // empty replacement, so "$" or "\" in it are not read as group references. It is inserted as
    // is, without JSON escaping.
    Pattern pattern = Pattern.compile("\\$\\{([^\\}]+)\\}"); // Sample input: "${wysiwyg.editor.language}"
    Matcher matcher = pattern.matcher(string);
    while (matcher.find()) {
      matcher.appendReplacement(result, "");
      String token = matcher.group(1);
      String property = Channel.getChannel().getProperty(token, token);
      result.append(property);
    }
    matcher.appendTail(result);
    return result.toString();
  }

  /**
   * Replace each quoted "@raw{...}" token by its unquoted content.
   */
  private static String replaceRawTokens(String string) {
    StringBuffer result = new StringBuffer();
    // The content cannot contain a quote and ends at the last "}" before the closing quote.
    // Example: "@raw{myFunc}" in the JSON becomes myFunc without quotes. Escapes inside the
    // content are left as written.
    Pattern pattern = Pattern.compile("\"@raw\\{([^\"]+)\\}\"");
    Matcher matcher = pattern.matcher(string);
    while (matcher.find()) {
      matcher.appendReplacement(result, "");
      String token = matcher.group(1);
      result.append(token);
    }
    matcher.appendTail(result);
    return result.toString();
  }
  
  
  private static String replaceRawComments(String string) throws JsonParseException, JsonMappingException, IOException {
    StringBuffer result = new StringBuffer();
    Pattern pattern = Pattern.compile("\"@raw/\\*(.*?)\\*/\"");
    Matcher matcher = pattern.matcher(string);
    while (matcher.find()) {
      matcher.appendReplacement(result, "");
      String token = matcher.group(0);
      String concat = WysiwygUtils.getObjectMapper().readValue(token, String.class);
      result.append(concat.substring("@raw/*".length(), concat.length() - "*/".length()));
    }
    matcher.appendTail(result);
    return result.toString();
  }
  
}
