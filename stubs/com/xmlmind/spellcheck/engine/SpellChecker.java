/*
 * Small replacement for the XMLmind spell checker engine, written for this project:
 * com.xmlmind.spellcheck.engine.SpellChecker. It walks through a text word by word, stops at
 * each word that the selected language's dictionary (or the learned words) does not hold, and
 * suggests the dictionary words closest to it by edit distance.
 */
package com.xmlmind.spellcheck.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A word is a run of letters and digits, with apostrophes inside it; words with digits are not
 * checked. A capitalized or upper-case word is also accepted in lower case. Unless duplicates are
 * ignored, a word repeated right after itself ("the the") is reported too, with no suggestion.
 * Suggestions are the dictionary words within an edit distance of 2 (1 for words of up to four
 * letters), counting a swap of two neighbouring letters as one edit, nearest first, at most 10.
 */
public class SpellChecker {

  private static final int MAX_SUGGESTIONS = 10;

  private final DictionaryManager dictionaryManager;
  private final Set<String> learnedWords = new HashSet<String>();
  private Set<String> dictionary = Collections.emptySet();
  private boolean ignoreDuplicates;

  private String input;
  private int next;
  private int position;
  private String word;
  private String previousWord;
  private Suggestions suggestions;

  public SpellChecker(DictionaryManager dictionaryManager) {
    this.dictionaryManager = dictionaryManager;
  }

  /**
   * Selects the dictionary named "&lt;language&gt;/default".
   *
   * @throws IOException when the dictionary cannot be read
   * @throws IllegalArgumentException when no dictionary is defined for the language
   */
  public void setSelectedLanguage(String language) throws IOException {
    Set<String> words = dictionaryManager.getDictionary(language + "/default");
    if (words == null) {
      throw new IllegalArgumentException("No dictionary for the language '" + language + "'");
    }
    dictionary = words;
  }

  /**
   * Accepts a word from now on. This checker keeps the learned words for itself only, whatever
   * the dictionary name (such as "&lt;temporary&gt;").
   */
  public void learnWord(String learnedWord, String dictionaryName) {
    learnedWords.add(learnedWord);
  }

  public void setIgnoreDuplicates(boolean ignoreDuplicates) {
    this.ignoreDuplicates = ignoreDuplicates;
  }

  /**
   * Whether known misspellings are replaced without asking. This replacement has no table of
   * such replacements, so every misspelling is reported whatever the flag.
   */
  public void setAutoReplace(boolean autoReplace) {
  }

  /** Sets the text to check and goes back to its start. */
  public void setInput(String input) {
    this.input = input;
    this.next = 0;
    this.position = 0;
    this.word = null;
    this.previousWord = null;
    this.suggestions = null;
  }

  /**
   * Moves to the next word to report. Afterwards {@link #getPosition()} is its offset in the
   * input, or the input length when there is none left.
   */
  public void checkNext() {
    int length = input.length();
    while (next < length) {
      int start = next;
      while (start < length && !Character.isLetterOrDigit(input.charAt(start))) {
        start++;
      }
      int end = start;
      while (end < length && (Character.isLetterOrDigit(input.charAt(end))
          || (isApostrophe(input.charAt(end)) && end + 1 < length && Character.isLetter(input.charAt(end + 1))))) {
        end++;
      }
      next = end;
      if (start == end) {
        break;
      }
      String candidate = input.substring(start, end);
      boolean duplicate = !ignoreDuplicates && candidate.equalsIgnoreCase(previousWord);
      previousWord = candidate;
      if (duplicate || (!hasDigit(candidate) && !isKnown(candidate))) {
        position = start;
        word = candidate;
        suggestions = new Suggestions(duplicate ? Collections.<String>emptyList() : suggest(candidate));
        return;
      }
    }
    next = length;
    position = length;
    word = null;
    suggestions = null;
  }

  public int getPosition() {
    return position;
  }

  /** The word reported by the last {@link #checkNext()}, or null. */
  public String getWord() {
    return word;
  }

  /** The suggestions for the word reported by the last {@link #checkNext()}, or null. */
  public Suggestions getSuggestions() {
    return suggestions;
  }

  private static boolean isApostrophe(char c) {
    return c == '\'' || c == '\u2019';
  }

  private static boolean hasDigit(String text) {
    for (int i = 0; i < text.length(); i++) {
      if (Character.isDigit(text.charAt(i))) {
        return true;
      }
    }
    return false;
  }

  private boolean contains(String text) {
    return dictionary.contains(text) || learnedWords.contains(text);
  }

  private boolean isKnown(String text) {
    if (contains(text)) {
      return true;
    }
    String lower = text.toLowerCase(Locale.ROOT);
    boolean capitalized = Character.isUpperCase(text.charAt(0)) && text.substring(1).equals(text.substring(1).toLowerCase(Locale.ROOT));
    boolean upperCase = text.equals(text.toUpperCase(Locale.ROOT));
    if ((capitalized || upperCase) && contains(lower)) {
      return true;
    }
    // "l'arbre": each part holds on its own (one-letter elisions aside).
    String[] parts = text.split("['\u2019]");
    if (parts.length < 2) {
      return false;
    }
    for (String part : parts) {
      if (part.length() > 1 && !contains(part) && !contains(part.toLowerCase(Locale.ROOT))) {
        return false;
      }
    }
    return true;
  }

  private List<String> suggest(String misspelled) {
    final String lower = misspelled.toLowerCase(Locale.ROOT);
    int maxDistance = lower.length() <= 4 ? 1 : 2;
    final List<String> found = new ArrayList<String>();
    final List<Integer> distances = new ArrayList<Integer>();
    List<String> candidates = new ArrayList<String>(dictionary);
    candidates.addAll(learnedWords);
    for (String candidate : candidates) {
      if (Math.abs(candidate.length() - lower.length()) > maxDistance) {
        continue;
      }
      int distance = distance(lower, candidate.toLowerCase(Locale.ROOT), maxDistance);
      if (distance <= maxDistance) {
        found.add(candidate);
        distances.add(distance);
      }
    }
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < found.size(); i++) {
      order.add(i);
    }
    Collections.sort(order, new Comparator<Integer>() {
      public int compare(Integer a, Integer b) {
        int byDistance = distances.get(a) - distances.get(b);
        return byDistance != 0 ? byDistance : found.get(a).compareTo(found.get(b));
      }
    });
    boolean upperCase = misspelled.length() > 1 && misspelled.equals(misspelled.toUpperCase(Locale.ROOT));
    boolean capitalized = Character.isUpperCase(misspelled.charAt(0));
    Set<String> result = new LinkedHashSet<String>();
    for (Integer i : order) {
      if (result.size() >= MAX_SUGGESTIONS) {
        break;
      }
      String suggestion = found.get(i);
      if (upperCase) {
        suggestion = suggestion.toUpperCase(Locale.ROOT);
      } else if (capitalized) {
        suggestion = Character.toUpperCase(suggestion.charAt(0)) + suggestion.substring(1);
      }
      if (!suggestion.equals(misspelled)) {
        result.add(suggestion);
      }
    }
    return new ArrayList<String>(result);
  }

  /**
   * Edit distance (insertions, deletions, substitutions, swaps of neighbours); any value above
   * max is returned as max + 1.
   */
  static int distance(String a, String b, int max) {
    int n = a.length();
    int m = b.length();
    int[] before = new int[m + 1];
    int[] previous = new int[m + 1];
    int[] current = new int[m + 1];
    for (int j = 0; j <= m; j++) {
      previous[j] = j;
    }
    for (int i = 1; i <= n; i++) {
      current[0] = i;
      int rowMin = current[0];
      for (int j = 1; j <= m; j++) {
        int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
        int value = Math.min(Math.min(previous[j] + 1, current[j - 1] + 1), previous[j - 1] + cost);
        if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
          value = Math.min(value, before[j - 2] + 1);
        }
        current[j] = value;
        rowMin = Math.min(rowMin, value);
      }
      if (rowMin > max) {
        return max + 1;
      }
      int[] swap = before;
      before = previous;
      previous = current;
      current = swap;
    }
    return Math.min(previous[m], max + 1);
  }
}
