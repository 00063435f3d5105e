package com.daldator.jcms.categorycleaner;

import org.apache.lucene.search.spell.StringDistance;

public class DamerauLevenshteinDistance implements StringDistance {

  @Override
  public float getDistance(String first, String second) {
    // Similarity from 0 to 1: one minus edit distance over the longer length. For "abcd" and
    // "abdc", distance 1 over length 4 gives 0.75. Two empty strings give 0/0, which is NaN.
    float dist = 1F - (float)calculateDistance(first, second)/
        (float)Math.max(first.length(), second.length());
    return dist;
  }

  /**
   * Computes the Damerau-Levenshtein distance between two sequences.<br>
   * SequenceLength: m*n<br> SpaceLength: m*n<br>
   *
   * @param sequence1 The first sequence.
   * @param sequence2 The second sequence.
   * @return The minimum number of single-character mutations (Insertions,
   *         Deletions, Substitutions and Transpositions).
   */
  public static int calculateDistance(final CharSequence sequence1, final CharSequence sequence2) {
    // Validate.
    if (sequence1 == null || sequence2 == null) {
      throw new IllegalArgumentException("Parameter must not be null");
    }

    // Calculate lengths.
    final int l1 = sequence1.length();
    final int l2 = sequence2.length();

    // An empty sequence needs one insertion per character of the other one.
    if (l1 == 0) {
      return l2;
    }
    if (l2 == 0) {
      return l1;
    }

    // Create the matrix.
    final int[][] matrix = new int [l1 + 1][l2 + 1];

    // Init values.
    for (int i = 0; i < l1 + 1; i++) {
      matrix[i][0] = i;
    }
    for (int i = 0; i < l2 + 1; i++) {
      matrix[0][i] = i;
    }

    // Fill.
    for (int i = 1; i < l1 + 1; i++) {
      for (int j = 1; j < l2 + 1; j++) {
        final int cost = sequence1.charAt(i - 1) == sequence2.charAt(j - 1) ? 0 : 1;

        // delete
        final int del = matrix[i - 1][j] + 1;

        // insert
        final int ins = matrix[i][j - 1] + 1;

        // substitute
        final int sub = matrix[i - 1][j - 1] + cost;

        matrix[i][j] = Math.min(del, Math.min(ins, sub));

        // Swapping two adjacent characters counts as one edit from two rows and two columns back.
        // For "ca" and "ac" this gives 1 instead of 2.
        if (i > 1 && j > 1
            && sequence1.charAt(i - 1) == sequence2.charAt(j - 2)
            && sequence1.charAt(i - 2) == sequence2.charAt(j - 1)) {
          matrix[i][j] = Math.min(matrix[i][j], matrix[i - 2][j - 2] + cost);
        }

      }
    }

    return matrix[l1][l2];
  }

}
