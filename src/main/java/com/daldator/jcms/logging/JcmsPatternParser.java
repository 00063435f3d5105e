package com.daldator.jcms.logging;

import org.apache.log4j.helpers.PatternParser;

/**
 * The JcmsPatternParser creates a channel pattern converter for every '%s' and
 * '%u' found within the log pattern.
 */
public class JcmsPatternParser extends PatternParser {

  private static final char CHANNEL_NAME_CHAR = 's';
  private static final char CHANNEL_URID_CHAR = 'u';

  public JcmsPatternParser(String pattern) {
    super(pattern);
  }

  /**
   * Only 's' and 'u' are claimed here; every other character keeps its standard log4j meaning.
   */
  protected void finalizeConverter(char c) {
    switch (c) {
      case CHANNEL_NAME_CHAR:
        // Empty the literal buffer so the conversion text is not also printed as literal text.
        currentLiteral.setLength(0);
        addConverter(new ChannelNamePatternConverter());
        break;
      case CHANNEL_URID_CHAR:
        currentLiteral.setLength(0);
        addConverter(new ChannelUridPatternConverter());
        break;
      default:
        super.finalizeConverter(c);
    }
  }
}
