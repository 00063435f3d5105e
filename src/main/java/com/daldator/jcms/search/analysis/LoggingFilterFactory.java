/*
 * Configures LoggingFilter from the optional prefix argument. get consumes that key, so any other
 * argument left in args is rejected in the constructor.
 */
package com.daldator.jcms.search.analysis;

import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public class LoggingFilterFactory extends TokenFilterFactory {
  
  private final String prefix;
  
  public LoggingFilterFactory(Map<String,String> args) {
    super(args);
    prefix = get(args, "prefix");
    if (!args.isEmpty()) {
      throw new IllegalArgumentException("Unknown parameters: " + args);
    }
  }
  
  @Override
  public TokenStream create(TokenStream input) {
    return new LoggingFilter(input, prefix);
  }
}
