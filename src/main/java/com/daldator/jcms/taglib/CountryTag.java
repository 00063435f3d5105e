package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * CountryTag tag to display a flag
 */
public class CountryTag extends TagSupport implements JcmsConstants {

  public static final String REVISION = "$Revision: 119523 $";

  String country;
  String title;

  /** Manually sets the country code */
  public void setCountry(String s) {
    country = s;
  }

  /** Set an alternative title  */
  public void setTitle(String s) {
    title = s;
  }

  void clean() {
    country = null;
    title = null;
  }

  @Override
  public int doStartTag() throws JspException {
    try {
      // The country attribute is used when set; otherwise the userCountry request attribute
      // supplies the code.
      String userCountry = (String) ((HttpServletRequest) pageContext.getRequest()).getAttribute("userCountry");
      StringBuffer sbIcon = new StringBuffer();
      appendFlag(sbIcon, Util.getString(country, userCountry), title);
      String countryIcon = sbIcon.toString();
      pageContext.getOut().print(countryIcon);
      // Tag handlers can be pooled and reused, so attributes are reset to keep this country from
      // carrying over to the next use.
      clean();
      return SKIP_BODY;
    }
    catch (IOException e) {
      throw new JspException("CountryTag: " + e.getMessage());
    }
  }

  @Override
  public int doEndTag() {
    return EVAL_PAGE;
  }

  // :: Static helper methods
  // ########################################################

  public static String getCountryIcon(String country) {
    StringBuffer sbResult = new StringBuffer();
    appendFlag(sbResult, country, null);
    return sbResult.toString();
  }

  /**
   * Append a flag using the IconManager icon system
   * @param sbRes          A StringBuffer used as result
   * @param country        The country ISO 3166 code used to find the flag
   * @param title          The alternative title to use. If null set to the default country label
   */
  public static void appendFlag(StringBuffer sbRes, String country, String title) {
    Channel channel = Channel.getChannel();

    // When there is no "country.<code>" property, the raw code itself becomes the label.
    String countryLabel = channel.getProperty("country." + country, country);
    if (title != null) {
      countryLabel = title;
    }

    String iconName = "icon.iso-3166-" + country;
    // Codes with no icon property fall back to the default icon, so any code still renders a
    // visual.
    if (channel.getProperty(iconName, null) == null) {
      iconName = "icon.iso-3166-default";
    }

    sbRes.append("<span class=\"iso-3166-visual\" data-daldator-country=\"").append(country).append("\">");
    sbRes.append(IconManager.getInstance().getHtmlIcon(iconName, country, countryLabel, null));
    sbRes.append("</span>");
  }
}
