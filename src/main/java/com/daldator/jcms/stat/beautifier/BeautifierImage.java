package com.daldator.jcms.stat.beautifier;

import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.util.Beautifier;

import java.io.File;

/**
 * The Class BeautifierImage.
 * 
 */
public class BeautifierImage extends Beautifier {

  public static final String REVISION = "$Revision: 17934 $";
  
  /**
   * Instantiates a new beautifier image.
   * 
   * @param truncate
   *          the truncate
   * 
   * @see Beautifier#Beautifier(int)
   */
  public BeautifierImage(int truncate) {
    super(truncate);
  }

  /**
   * Gets the image.
   * 
   * @param relImagePath
   *          the rel image path
   * @param alt
   *          the alt
   * 
   * @return the image
   */
  public String getImage(String relImagePath, String alt) {
    // Checks the file on disk through the real path on every call. Returns null when it is missing
    // so callers can fall back.
    File flag = new File(Channel.getChannel().getRealPath(relImagePath));
    if (flag.exists()) {
      // src stays relative as given, so it resolves against the page's base URL.
      return "<img src='" + HttpUtil.encodeForHTMLAttribute(relImagePath) + "'  border='0' valign='middle' title='" + HttpUtil.encodeForHTMLAttribute(alt) + "'>";
    }
    return null;
  }

  /**
   * Gets the lang image.
   * 
   * @param lang
   *          the lang
   * 
   * @return the lang image
   */

  public String getLangImage(String lang) {
    String attr = HttpUtil.encodeForHTMLAttribute(lang);
    // The flag comes from a CSS class on a spacer image, so no image file is checked. "fr" gives
    // class "iso639flag fr-flag".
    return "<img class='iso639flag " + attr + "-flag' src='s.gif' alt='" + attr + "' src='s.gif'/>";
  }
}
