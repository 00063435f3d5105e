/*
 * Turns a data id into the data's readable name in the beautifier's locale, wrapped in a link to
 * its display page. An id that resolves to nothing, or to a type with no known name, falls back to
 * the base beautify of the raw id.
 */
package com.daldator.jcms.stat.beautifier;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Beautifier;

/**
 * The Class BeautifierData.
 * 
 */
public class BeautifierData extends Beautifier {

  public static final String REVISION = "$Revision: 52696 $";

  /**
   * Instantiates a new beautifier data.
   * 
   * @param truncate
   *          the truncate
   * 
   * @see Beautifier#Beautifier(int)
   */
  public BeautifierData(int truncate) {
    super(truncate);
    // With this flag false, beautify adds the anchor markup around the name.
    setHtml(false);
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.daldator.util.Beautifier#beautify(java.lang.String)
   */
  @Override
  public String beautify(String value) {
    Data data = Channel.getChannel().getData(value);
    if (data == null) {
      return super.beautify(value);
    }
    String beautify = getBeautify(data);
    if (beautify == null) {
      return super.beautify(value);
    }
    StringBuffer sb = new StringBuffer();
    if (!html) {
      sb.append("<a href='").append(JcmsUtil.getDisplayUrl(data, getLocale()));
      sb.append("' title=\"").append(HttpUtil.encodeForHTMLAttribute(beautify)).append("\">");
    }
    sb.append(super.beautify(beautify));
    if (!html) {
      sb.append("</a>");
    }

    return sb.toString();
  }

  protected String getBeautify(Data data) {
    String lang = I18nUtil.getLanguageKey(getLocale());
    // The checks run in this order and the first matching type wins. Any other Data type gives
    // null, which makes beautify fall back to the id.
    if (data instanceof Group) {
      return ((Group) data).getName(lang);
    }
    if (data instanceof Member) {
      return ((Member) data).getName();
    }
    if (data instanceof Category) {
      return ((Category) data).getName(lang);
    }
    if (data instanceof Publication) {
      return ((Publication) data).getTitle(lang);
    }

    if (data instanceof Workspace) {
      return ((Workspace) data).getTitle(lang);
    }

    return null;
  }

}
