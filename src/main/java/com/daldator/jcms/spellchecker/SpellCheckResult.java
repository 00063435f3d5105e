/*
 * Holds one word flagged by a spell checker with its replacement suggestions. The constructors
 * take the suggestions as a list, an enumeration or an array, and toString shows both.
 */
package com.daldator.jcms.spellchecker;

import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SpellCheckResult {
  public static final String REVISION = "$Revision: 21478 $";

  public String word;
  public List<String> suggestions = new ArrayList<String>();

  /**
   * The given list is stored as is and replaces the default empty list, so later changes made by
   * the caller show through here.
   */
  public SpellCheckResult(String word, List<String> suggestions) {
    this.word = word;
    this.suggestions = suggestions;
  }

  @SuppressWarnings("unchecked")
  public SpellCheckResult(String word, Enumeration<String> suggestions) {
    this.word = word;
    Util.addAll(this.suggestions, suggestions);
  }

  @SuppressWarnings("unchecked")
  public SpellCheckResult(String word, String[] suggestions) {
    this.word = word;
    Util.addAll(suggestions, this.suggestions);
  }

  public String toString() {
    return "[" + word + " : '" + Util.join(suggestions, "', '") + "']";
  }

}
