/*
 * Small replacement for the XMLmind spell checker engine, written for this project:
 * com.xmlmind.spellcheck.engine.DictionaryManager. It keeps the dictionaries defined by name and
 * URL and loads each one, once, when a SpellChecker first needs it.
 *
 * A dictionary is a UTF-8 text file with one word per line; blank lines and lines starting with
 * '#' are skipped. The callers point at an entry of a ".dar" archive, e.g.
 * jar:file:/.../fr.dar!/fr/default.
 */
package com.xmlmind.spellcheck.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DictionaryManager {

  private final Map<String, URL> locations = new ConcurrentHashMap<String, URL>();
  private final Map<String, Set<String>> dictionaries = new ConcurrentHashMap<String, Set<String>>();

  /** Defines (or redefines) the dictionary of this name; it is read on first use. */
  public void defineDictionary(String name, URL location) {
    locations.put(name, location);
    dictionaries.remove(name);
  }

  /**
   * The words of the dictionary of this name, or null when no dictionary has this name.
   *
   * @throws IOException when the dictionary cannot be read
   */
  public Set<String> getDictionary(String name) throws IOException {
    Set<String> words = dictionaries.get(name);
    if (words != null) {
      return words;
    }
    URL location = locations.get(name);
    if (location == null) {
      return null;
    }
    words = Collections.unmodifiableSet(load(location));
    dictionaries.put(name, words);
    return words;
  }

  private static Set<String> load(URL location) throws IOException {
    Set<String> words = new HashSet<String>();
    URLConnection connection = location.openConnection();
    // Do not keep the archive open (and locked) in the JVM's jar cache.
    connection.setUseCaches(false);
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null;) {
        line = line.trim();
        if (!line.isEmpty() && !line.startsWith("#")) {
          words.add(line);
        }
      }
    }
    return words;
  }
}
