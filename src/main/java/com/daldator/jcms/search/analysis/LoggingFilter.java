/*
 * A pass-through token filter that logs each token's type and text with a configurable prefix when
 * trace logging is on. Tokens are never altered, dropped or added.
 */
package com.daldator.jcms.search.analysis;

import com.daldator.util.Util;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * Log tokens accepted by this filter
 */

public class LoggingFilter extends TokenFilter {

  private static final Logger     logger  = Logger.getLogger(LoggingFilter.class);

  /**
   * addAttribute returns the attribute instances shared with the upstream stream, so after
   * input.incrementToken they hold the current token's values.
   */
  private final TypeAttribute     typeAtt = addAttribute(TypeAttribute.class);

  private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

  private String                  prefix  = "";

  public LoggingFilter(TokenStream input, String prefix) {
    super(input);
    this.prefix = Util.getString(prefix, "");
  }

  /**
   * {@inheritDoc}
   * @see org.apache.lucene.analysis.TokenStream#incrementToken()
   */
  @Override
  public final boolean incrementToken() throws IOException {
    if (input.incrementToken()) {
      if (logger.isTraceEnabled()) {
        // Only the first length characters of the term buffer are valid, and the buffer may be
        // longer.
        logger.trace(" " + prefix + " token[" + typeAtt.type() + "]: '" + new String(termAtt.buffer(), 0, termAtt.length()) + "'");
      }
      return true;
    }
    return false;
  }

}
