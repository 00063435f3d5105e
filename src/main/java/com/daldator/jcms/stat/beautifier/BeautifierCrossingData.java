package com.daldator.jcms.stat.beautifier;

import com.daldator.jtaglib.ChartTagBeautifier;
import com.daldator.util.Beautifier;

/**
 * The Class BeautifierCrossingData.
 * 
 */
public class BeautifierCrossingData extends ChartTagBeautifier {
  
  public static final String REVISION = "$Revision: 27753 $";

  /**
   * May be null; legends then use the ChartTagBeautifier default.
   */
  private final Beautifier legendBeautifier;

  /**
   * Instantiates a new beautifier crossing data.
   * 
   * @param beautifier
   *          the beautifier
   * @param legendBeautifier
   *          the legend beautifier
   */
  public BeautifierCrossingData(Beautifier beautifier, Beautifier legendBeautifier) {
    // The first beautifier handles values; legendBeautifier applies only to legends.
    super(beautifier);
    this.legendBeautifier = legendBeautifier;

  }

  /**
   * {@inheritDoc}
   * 
   * @see com.daldator.jtaglib.ChartTagBeautifier#beautifyLegend(java.lang.String)
   */
  @Override
  public String beautifyLegend(String s) { 
    if (legendBeautifier != null) {
      return legendBeautifier.beautify(s);
    }
    // no legend beautifier set: using default beautifier
    return super.beautifyLegend(s);
  }
}
