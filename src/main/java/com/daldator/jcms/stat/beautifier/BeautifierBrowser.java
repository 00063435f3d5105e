/*
 * Shows a browser icon beside a user agent string. A value containing "msie" or "mozilla" picks
 * that icon name; any other value is used whole as the file name under
 * images/daldator/icons/browser/.
 */
package com.daldator.jcms.stat.beautifier;

import com.daldator.jcms.HttpUtil;

/**
 * The Class BeautifierBrowser.
 * 
 */
public class BeautifierBrowser extends BeautifierImage {

  public static final String REVISION = "$Revision: 27753 $";

  public BeautifierBrowser(int truncate) {
    super(truncate);
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.daldator.util.Beautifier#beautify(java.lang.String)
   */
  @Override
  public String beautify(String value) {
    String browser = value;
    
    if(value.indexOf("msie") != -1){
      browser = "msie";
    }
    else if(value.indexOf("mozilla") != -1){
      browser = "mozilla";
    }
    
    String img = getImage("images/daldator/icons/browser/"+browser+".png", browser); 
    // Without an icon, the base beautify receives the reduced browser name, not the full value.
    if (img == null) {
    	return super.beautify(browser);
    }
    return HttpUtil.encodeForHTMLAttribute(value) + " &nbsp;" + img;
  }
}
