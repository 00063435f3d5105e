/*
 * Small replacement for the XMLmind spell checker engine, written for this project:
 * com.xmlmind.spellcheck.engine.Suggestions, the replacement words proposed for a misspelled
 * word, best first.
 */
package com.xmlmind.spellcheck.engine;

import java.util.ArrayList;
import java.util.List;

public class Suggestions {

  private final List<String> words;

  public Suggestions(List<String> words) {
    this.words = new ArrayList<String>(words);
  }

  public String[] toArray() {
    return words.toArray(new String[0]);
  }
}
