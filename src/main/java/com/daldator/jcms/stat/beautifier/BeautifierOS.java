package com.daldator.jcms.stat.beautifier;

import com.daldator.jcms.HttpUtil;
import com.daldator.util.Util;

/**
 * <p>
 * Simple Beautifier extension which override {@link Beautifier#beautify(String)}
 * to display operation system image in addition to the original value.
 * </p>
 * 
 * <p>Require that OS images exist beneath  {@code images/daldator/icons/os/} directory as
 * {@code <os name>.png} (i.e. winnt.png, linux.png, macosx.png, unix.png...)</p>
 * 
 * 
 * 
 */
public class BeautifierOS extends BeautifierImage {

  public static final String REVISION = "$Revision: 27753 $";

  /**
   * Instantiates a new beautifier os.
   * 
   * @param truncate
   *          the truncate
   * 
   * @see Beautifier#Beautifier(int)
   */
  public BeautifierOS(int truncate) {
    super(truncate);
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.daldator.util.Beautifier#beautify(java.lang.String)
   */
  @Override
  public String beautify(String value) {
    String os = value;
    // Linux is tested first; "windows nt" and "winnt" both map to the winnt icon. Other values go
    // through the replace before naming the file.
    if (os.indexOf("linux") != -1) {
      os = "linux";
    }
    else if (os.indexOf("windows nt") != -1 || os.indexOf("winnt") != -1) {
      os = "winnt";
    }
    else {
      os = Util.replace(os, " |_|dows", "");
    }
    String image = getImage("images/daldator/icons/os/" + os + ".png", os);
    // no image available for this OS: display the value only
    if (image == null) {
      return super.beautify(value);
    }
    // The icon comes from the reduced name, but the text shows the full original value, which the
    // no-icon fallback also uses.
    return HttpUtil.encodeForHTMLAttribute(value) + "&nbsp;" + image;
  }
}
