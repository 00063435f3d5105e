package com.daldator.jcms.stat.beautifier;

/**
 * The Class BeautifierLanguage.
 * 
 */
public class BeautifierLanguage extends BeautifierImage {

  public static final String REVISION = "$Revision: 27753 $";

  /**
   * Instantiates a new beautifier language.
   * 
   * @param truncate
   *          the truncate
   * 
   * @see Beautifier#Beautifier(int)
   */
  public BeautifierLanguage(int truncate) {
    super(truncate);
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.daldator.util.Beautifier#beautify(java.lang.String)
   */
  @Override
  public String beautify(String value) {
    // Any value, known language or not, gets an img tag whose CSS class is built from it.
    String image = getLangImage(value);
    if (image == null) {
      return super.beautify(value);
    }
    return image;
  }
}
