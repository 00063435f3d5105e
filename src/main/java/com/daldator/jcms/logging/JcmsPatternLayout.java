/*
 * A log4j PatternLayout whose patterns are parsed by JcmsPatternParser, which adds the channel
 * name and URID conversions.
 */
package com.daldator.jcms.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;

public class JcmsPatternLayout extends PatternLayout {

  public static final String REVISION = "$Revision: 113520 $";

  protected PatternParser createPatternParser(String pattern) {
    return new JcmsPatternParser(pattern);
  }
}
