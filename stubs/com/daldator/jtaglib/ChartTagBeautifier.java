/*
 * Replacement, written for this project, for the maker's tag library: formats the values and the
 * legends of a chart.
 */
package com.daldator.jtaglib;

import com.daldator.util.Beautifier;

/**
 * A beautifier for charts: values are formatted by the given beautifier, and legends the same way
 * unless a subclass formats them otherwise.
 */
public class ChartTagBeautifier extends Beautifier {

  private final Beautifier beautifier;

  /**
   * @param beautifier formats the values, may be null (values are then shown as they are)
   */
  public ChartTagBeautifier(Beautifier beautifier) {
    super(0);
    this.beautifier = beautifier;
  }

  @Override
  public String beautify(String s) {
    return beautifier != null ? beautifier.beautify(s) : s;
  }

  /**
   * @return the text shown in the legend for a value
   */
  public String beautifyLegend(String s) {
    return beautify(s);
  }
}
