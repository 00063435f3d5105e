package com.daldator.jcms.search;

import org.apache.lucene.search.similarities.ClassicSimilarity;

/**
 * Custom lucene similarity default implementation: {@link ClassicSimilarity}
 */
public class CustomSimilarity extends ClassicSimilarity {

   /**
    * A constant 1 turns off length normalization, so longer fields score the same as short ones.
    */
   @Override
   public float lengthNorm(int numTerms) {
     return 1.0f;
   }
}
