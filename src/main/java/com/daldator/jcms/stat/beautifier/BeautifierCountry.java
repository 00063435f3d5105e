package com.daldator.jcms.stat.beautifier;

/**
 * <p>
 * Extension of Beautifier overriding {@link #beautify(String)} to display
 * country flag image instead of 2-letters ISO-3166-1 country code.
 * </p>
 * <p>
 * <div class="warn">
 * Reuires that flag images exist beneath {@code images/daldator/icons/country/}
 * directory as {@code <ISO3166-1 code>.png} (i.e. GB.png, US.png, IT.png...).
 * </div>
 * </p>
 * 
 */
public class BeautifierCountry extends BeautifierImage {

  public static final String REVISION = "$Revision: 27753 $";

  /**
   * Instantiates a new beautifier country.
   * 
   * @param truncate
   *          the truncate
   * 
   * @see Beautifier#Beautifier(int)
   */
  public BeautifierCountry(int truncate) {
    // Country code is used verbatim as the file name, so case must match the files on disk.
    super(truncate);
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.daldator.util.Beautifier#beautify(java.lang.String)
   */
  @Override
  public String beautify(String value) {
    // "FR" looks for images/daldator/icons/country/FR.png. When found, only the image is returned,
    // without the code as text.
    String image = getImage("images/daldator/icons/country/" + value+ ".png", value);
    if (image == null) {
      return super.beautify(value);
    }
    return image;
  }
}
