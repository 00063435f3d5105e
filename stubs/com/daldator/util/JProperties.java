/*
 * Replacement, written for this project, for the maker's com.daldator.util library: property
 * files (UTF-8, "key: value" lines) that are read, merged, filtered by prefix and saved back, and
 * whose listeners are told of changes.
 */
package com.daldator.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * A map of string properties. A key bound to null stands for a property to remove when the
 * properties are saved with {@link #updateAndSave(File)}.
 */
public class JProperties extends HashMap<String, String> {

  private static final long serialVersionUID = 1L;

  private static final Logger logger = Logger.getLogger(JProperties.class);

  private static final String ARRAY_SEPARATORS = " ,\t\r\n";

  private Set<JPropertiesListener> listenerSet = Collections.synchronizedSet(new LinkedHashSet<JPropertiesListener>());

  private Set<String> protectedKeySet = new HashSet<String>();

  private List<File> loadedFiles = new ArrayList<File>();

  public JProperties() {
    super();
  }

  /**
   * A new, empty instance of the same class, used for the subsets of these properties.
   */
  protected JProperties newInstance() {
    return new JProperties();
  }

  // ----------------------------------------------------------------------
  // Reading
  // ----------------------------------------------------------------------

  /**
   * Reads the properties written by {@link #toString()}.
   */
  public static JProperties parse(String text) {
    JProperties props = new JProperties();
    if (text != null) {
      try {
        props.read(new StringReader(text), null);
      } catch (IOException ex) {
        throw new IllegalArgumentException(ex);
      }
    }
    return props;
  }

  public void load(File file) throws IOException {
    load(file, (String) null);
  }

  /**
   * Reads a property file; when noLangPrefix is false, the keys are prefixed with the name of the
   * file up to its first dot ("fr.prop" gives "fr.").
   */
  public void load(File file, boolean noLangPrefix) throws IOException {
    String prefix = null;
    if (!noLangPrefix) {
      String name = file.getName();
      prefix = (name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name) + '.';
    }
    load(file, prefix);
  }

  /**
   * Reads a property file (UTF-8), each key being prefixed with prefix when it is not null. The
   * file is added to the loaded files.
   */
  public void load(File file, String prefix) throws IOException {
    try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      read(reader, prefix);
    }
    if (!loadedFiles.contains(file)) {
      loadedFiles.add(file);
    }
  }

  private void read(Reader reader, String prefix) throws IOException {
    Properties props = new Properties();
    props.load(reader);
    for (String key : props.stringPropertyNames()) {
      put(prefix == null ? key : prefix + key, props.getProperty(key).trim());
    }
  }

  /**
   * The files read into these properties, in the order they were read.
   */
  public List<File> getLoadedFiles() {
    return loadedFiles;
  }

  // ----------------------------------------------------------------------
  // Access
  // ----------------------------------------------------------------------

  public boolean containsProperty(String key) {
    return containsKey(key);
  }

  public String getProperty(String key) {
    return get(key);
  }

  /**
   * The value of the property, or defaultValue when it is missing or empty.
   */
  public String getProperty(String key, String defaultValue) {
    return Util.getString(get(key), defaultValue);
  }

  /**
   * Binds key to value; a null value removes the property.
   */
  public Object setProperty(String key, String value) {
    return value == null ? remove(key) : put(key, value);
  }

  public boolean getBooleanProperty(String key, boolean defaultValue) {
    return Util.toBoolean(get(key), defaultValue);
  }

  public int getIntegerProperty(String key, int defaultValue) {
    return Util.toInt(get(key), defaultValue);
  }

  public long getLongProperty(String key, long defaultValue) {
    return Util.toLong(get(key), defaultValue);
  }

  public float getFloatProperty(String key, float defaultValue) {
    return Util.toFloat(get(key), defaultValue);
  }

  public double getDoubleProperty(String key, double defaultValue) {
    return Util.toDouble(get(key), defaultValue);
  }

  /**
   * The values of a list property, separated by white space or commas; a value starting with '@'
   * names its own separator in its second character ("@|a b|c" gives "a b" and "c"). Returns
   * defaultValue when the property is missing or empty.
   */
  public String[] getStringArrayProperty(String key, String[] defaultValue) {
    String value = get(key);
    if (Util.isEmpty(value)) {
      return defaultValue;
    }
    if (value.length() > 1 && value.charAt(0) == '@') {
      return Util.split(value.substring(2), String.valueOf(value.charAt(1)));
    }
    return Util.split(value, ARRAY_SEPARATORS);
  }

  public int[] getIntArrayProperty(String key, int[] defaultValue) {
    String[] values = getStringArrayProperty(key, null);
    if (values == null) {
      return defaultValue;
    }
    return Util.toIntArray(values, 0);
  }

  public Enumeration<String> keys() {
    return Collections.enumeration(new ArrayList<String>(keySet()));
  }

  /**
   * The properties whose key starts with prefix, with their full keys.
   */
  public JProperties getProperties(String prefix) {
    JProperties result = newInstance();
    for (Map.Entry<String, String> entry : entrySet()) {
      if (prefix == null || entry.getKey().startsWith(prefix)) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  /**
   * The properties whose key starts with prefix, by the rest of their key: a rest without a dot
   * gives its value; a rest "name.more" gives, under "name", a JProperties of the "more" keys.
   * For "a." and the keys "a.x", "a.y.z" this gives {x=value, y={z=value}}.
   */
  @SuppressWarnings("unchecked")
  public <T> Map<String, T> getSubProperties(String prefix) {
    Map<String, Object> result = new TreeMap<String, Object>();
    String pre = prefix == null ? "" : prefix;
    for (Map.Entry<String, String> entry : entrySet()) {
      String key = entry.getKey();
      if (!key.startsWith(pre)) {
        continue;
      }
      String rest = key.substring(pre.length());
      int dot = rest.indexOf('.');
      if (dot < 0) {
        if (!(result.get(rest) instanceof JProperties)) {
          result.put(rest, entry.getValue());
        }
        continue;
      }
      String name = rest.substring(0, dot);
      Object sub = result.get(name);
      if (!(sub instanceof JProperties)) {
        sub = new JProperties();
        result.put(name, sub);
      }
      ((JProperties) sub).put(rest.substring(dot + 1), entry.getValue());
    }
    return (Map<String, T>) result;
  }

  /**
   * Adds (or replaces) the given properties.
   */
  public void addProperties(JProperties props) {
    if (props != null) {
      putAll(props);
      protectedKeySet.addAll(props.getProtectedKeySet());
    }
  }

  /**
   * True for a password-like property: one edited with the "pwd" or "crypt" editor, that is whose
   * key ends with ".pwd" or ".crypt" or which has such an editor key.
   */
  public boolean isSensitiveProperty(String key) {
    if (key == null) {
      return false;
    }
    return key.endsWith(".pwd") || key.endsWith(".crypt") || containsKey(key + ".pwd") || containsKey(key + ".crypt");
  }

  // ----------------------------------------------------------------------
  // Saving
  // ----------------------------------------------------------------------

  /**
   * Keys that {@link #updateAndSave(File)} never writes.
   */
  public Set<String> getProtectedKeySet() {
    return protectedKeySet;
  }

  public void addProtectedKeys(Set<String> keys) {
    if (keys != null) {
      protectedKeySet.addAll(keys);
    }
  }

  /**
   * Writes these properties in a property file: the lines of keys that are already there get the
   * new value (or are removed for a null value), the other keys are added at the end, and the rest
   * of the file is kept. The previous file is kept as "file.bak". Protected keys are not written.
   */
  public void updateAndSave(File file) throws IOException {
    Map<String, String> pending = new TreeMap<String, String>();
    for (Map.Entry<String, String> entry : entrySet()) {
      if (!protectedKeySet.contains(entry.getKey())) {
        pending.put(entry.getKey(), entry.getValue());
      }
    }
    List<String> out = new ArrayList<String>();
    Set<String> replaced = new HashSet<String>();
    if (file.exists()) {
      List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
      for (int i = 0; i < lines.size(); i++) {
        int end = i;
        while (end < lines.size() - 1 && endsWithContinuation(lines.get(end))) {
          end++;
        }
        String key = parseKey(lines.get(i));
        if (key != null && pending.containsKey(key)) {
          String value = pending.get(key);
          if (value != null) {
            out.add(formatLine(key, value));
          }
          replaced.add(key);
        } else {
          out.addAll(lines.subList(i, end + 1));
        }
        i = end;
      }
      Files.copy(file.toPath(), new File(file.getPath() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
      pending.keySet().removeAll(replaced);
    } else if (file.getParentFile() != null) {
      file.getParentFile().mkdirs();
    }
    for (Map.Entry<String, String> entry : pending.entrySet()) {
      if (entry.getValue() != null) {
        out.add(formatLine(entry.getKey(), entry.getValue()));
      }
    }
    Files.write(file.toPath(), out, StandardCharsets.UTF_8);
    if (!loadedFiles.contains(file)) {
      loadedFiles.add(file);
    }
    logger.debug("Saved properties file " + file);
  }

  private static boolean endsWithContinuation(String line) {
    int count = 0;
    for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
      count++;
    }
    return count % 2 == 1 && parseKey(line) != null;
  }

  /**
   * The key of a property line, or null for a blank or comment line.
   */
  private static String parseKey(String line) {
    String trimmed = line.trim();
    if (trimmed.isEmpty() || trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!') {
      return null;
    }
    Properties props = new Properties();
    try {
      props.load(new StringReader(trimmed.endsWith("\\") ? trimmed + "\\" : trimmed));
    } catch (IOException | IllegalArgumentException ex) {
      return null;
    }
    return props.isEmpty() ? null : (String) props.keys().nextElement();
  }

  private static String formatLine(String key, String value) {
    return escape(key, true) + ": " + escape(value, false);
  }

  private static String escape(String str, boolean isKey) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        case ' ':
          sb.append(isKey || i == 0 ? "\\ " : " ");
          break;
        case ':':
        case '=':
        case '#':
        case '!':
          sb.append(isKey || i == 0 ? "\\" + c : String.valueOf(c));
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * The properties as the lines of a property file, which {@link #parse(String)} reads back.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : new TreeMap<String, String>(this).entrySet()) {
      if (entry.getValue() != null) {
        sb.append(formatLine(entry.getKey(), entry.getValue())).append('\n');
      }
    }
    return sb.toString();
  }

  // ----------------------------------------------------------------------
  // Listeners
  // ----------------------------------------------------------------------

  public void addPropertiesListener(JPropertiesListener listener) {
    if (listener != null) {
      listenerSet.add(listener);
    }
  }

  public void removePropertiesListener(JPropertiesListener listener) {
    listenerSet.remove(listener);
  }

  public Set<JPropertiesListener> getListenerSet() {
    return listenerSet;
  }

  /**
   * Shares the given listener set, so the listeners registered there are told of the changes of
   * these properties.
   */
  public void setListenerSet(Set<JPropertiesListener> listenerSet) {
    this.listenerSet = listenerSet == null ? Collections.synchronizedSet(new LinkedHashSet<JPropertiesListener>()) : listenerSet;
  }

  /**
   * Tells every listener that these properties changed. A failing listener is logged and the
   * others are still told.
   */
  public void firePropertiesChange() {
    List<JPropertiesListener> listeners;
    synchronized (listenerSet) {
      listeners = new ArrayList<JPropertiesListener>(listenerSet);
    }
    for (JPropertiesListener listener : listeners) {
      try {
        listener.propertiesChange(this);
      } catch (RuntimeException ex) {
        logger.warn("A properties listener failed: " + listener, ex);
      }
    }
  }
}
