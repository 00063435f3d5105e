package com.daldator.jcms.search;

import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The NGram fingerprint of a text, used to guess its language by the "out of place" method: the
 * most frequent NGrams (of 1 to 5 characters, words being padded with '_') are ranked, and the
 * distance to a known fingerprint is the sum of the differences of rank of each NGram, an NGram
 * the other fingerprint lacks counting for the maximum.
 * <p>
 * A known fingerprint is loaded from a property ("query.suggest.ngram.&lt;lang&gt;") listing its
 * NGrams from the most to the least frequent, separated by spaces or commas.
 *
 * @see NGramCategorizer
 */
public class NGramFingerPrint {

  /** Lengths of the NGrams. */
  private static final int MIN_LENGTH = 1;
  private static final int MAX_LENGTH = 5;

  /** Number of NGrams kept in a fingerprint. */
  private static final int MAX_SIZE = 400;

  /** Rank of each NGram, from 0 for the most frequent. */
  private Map<String, Integer> ranks = new HashMap<>();

  private String category = "";

  private Map<String, Integer> categoryDistances = new LinkedHashMap<>();

  /**
   * Builds the fingerprint of a text.
   *
   * @param text the text
   */
  public void create(String text) {
    Map<String, Integer> counts = new HashMap<>();
    if (text != null) {
      for (String word : text.toLowerCase().split("[^\\p{L}\\p{Nd}']+")) {
        if (word.length() == 0) {
          continue;
        }
        String padded = "_" + word + "_";
        for (int length = MIN_LENGTH; length <= MAX_LENGTH; length++) {
          for (int i = 0; i + length <= padded.length(); i++) {
            String ngram = padded.substring(i, i + length);
            if ("_".equals(ngram)) {
              continue;
            }
            Integer count = counts.get(ngram);
            counts.put(ngram, count == null ? 1 : count + 1);
          }
        }
      }
    }
    List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
    entries.sort(new NGramEntryComparator());
    ranks = new HashMap<>();
    for (int i = 0; i < entries.size() && i < MAX_SIZE; i++) {
      ranks.put(entries.get(i).getKey(), i);
    }
  }

  /**
   * Loads a known fingerprint: its NGrams from the most to the least frequent, separated by spaces
   * or commas.
   *
   * @param value the fingerprint
   */
  public void load(String value) {
    ranks = new HashMap<>();
    if (Util.isEmpty(value)) {
      return;
    }
    int rank = 0;
    for (String ngram : value.split("[\\s,]+")) {
      if (ngram.length() == 0 || ranks.containsKey(ngram)) {
        continue;
      }
      ranks.put(ngram, rank++);
      if (rank >= MAX_SIZE) {
        break;
      }
    }
  }

  /**
   * Computes the distance of this fingerprint to each of the given ones, and takes the category
   * of the nearest as its own (an empty category when none is given).
   *
   * @param categories known fingerprints
   */
  public void categorize(Collection<NGramFingerPrint> categories) {
    categoryDistances = new LinkedHashMap<>();
    category = "";
    int min = Integer.MAX_VALUE;
    for (NGramFingerPrint fp : categories) {
      int distance = getDistance(fp);
      categoryDistances.put(fp.getCategory(), distance);
      if (distance < min) {
        min = distance;
        category = fp.getCategory();
      }
    }
  }

  /**
   * @return the "out of place" distance of this fingerprint to another one
   */
  protected int getDistance(NGramFingerPrint other) {
    int distance = 0;
    for (Map.Entry<String, Integer> entry : ranks.entrySet()) {
      Integer otherRank = other.ranks.get(entry.getKey());
      distance += otherRank == null ? MAX_SIZE : Math.abs(otherRank - entry.getValue());
    }
    return distance;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  /**
   * @return the distance to each category, computed by {@link #categorize(Collection)}
   */
  public Map<String, Integer> getCategoryDistances() {
    return categoryDistances;
  }

}
