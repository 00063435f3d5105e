/*
 * Creates JcmsTokenizer instances whose tokens are capped at maxTokenLength, 255 unless
 * configured. getInt removes the key it reads from args, so any key still left afterwards is
 * unknown and is rejected at construction.
 */
package com.daldator.jcms.search.analysis;

import java.util.Map;

import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.util.AttributeFactory;

public class JcmsTokenizerFactory extends TokenizerFactory {
  private final int maxTokenLength;

  public JcmsTokenizerFactory(Map<String,String> args) {
    super(args);
    maxTokenLength = getInt(args, "maxTokenLength", 255);
    if (!args.isEmpty()) {
      throw new IllegalArgumentException("Unknown parameters: " + args);
    }
  }

  @Override
  public JcmsTokenizer create(AttributeFactory factory) {
    JcmsTokenizer tokenizer = new JcmsTokenizer(factory);
    tokenizer.setMaxTokenLength(maxTokenLength);
    return tokenizer;
  }
}
