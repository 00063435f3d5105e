/*
 * Sorts entries by decreasing count, then by shorter key, then alphabetically.
 */
package com.daldator.jcms.search;

import java.util.Comparator;
import java.util.Map;

/**
 * Comparator used to sort NGram entries
 */
class NGramEntryComparator implements Comparator<Map.Entry<String, Integer>> {

  @Override
  public int compare(Map.Entry<String, Integer> e1, Map.Entry<String, Integer> e2) {
    if (e2.getValue() - e1.getValue() == 0) {
      // Equal counts: "ab" precedes "abc".
      if (e1.getKey().length() - e2.getKey().length() == 0) {
        return e1.getKey().compareTo(e2.getKey());
      } else {
        return e1.getKey().length() - e2.getKey().length();
      }
    } else {
      return e2.getValue() - e1.getValue();
    }
  }

}
