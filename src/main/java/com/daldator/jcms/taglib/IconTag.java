/*
 * JSP tag that prints an icon through IconManager from a source name plus optional alt text,
 * title, CSS class and extra HTML attributes, localized by the request's userLang attribute. A
 * missing src prints nothing, and an empty result from IconManager is not printed. Fields are
 * cleared after each successful use, and any exception is turned into a JspException.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IconTag extends TagSupport {

  public static final String REVISION = "$Revision: 119523 $";

  //
  // PARAMETERS
  //

  protected Channel  channel = Channel.getChannel();
  protected String   htmlAttributes;
  protected String   css;
  protected String   title;
  protected String   alt;
  protected String   src;
  

  //
  // Setters
  //

  public void setHtmlAttributes(String p)                       { this.htmlAttributes = p; };
  public void setCss(String p)                                  { this.css            = p; };
  public void setTitle(String p)                                { this.title          = p; };
  public void setAlt(String p)                                  { this.alt            = p; };
  public void setSrc(String p)                                  { this.src            = p; };

  //
  // Cycle
  //

  protected void clean() {
    htmlAttributes = null;
    css = null;
    title = null;
    alt = null;
    src = null;
  }

  public int doStartTag() throws JspException {
    try {
      // Attributes are cleared even when skipping, so a pooled handler does not keep them.
      if (src == null) {
        clean();
        return SKIP_BODY;
      }

      String userLang = (String) ((HttpServletRequest)pageContext.getRequest()).getAttribute("userLang");
      String htmlIcon = 
      IconManager.getInstance().getHtmlIcon(src, alt, title, css, htmlAttributes	, userLang);
      if (Util.notEmpty(htmlIcon)) pageContext.getOut().print(htmlIcon);
      clean();
    } catch (Exception e) {
      throw new JspException("IconTag: " + e.getMessage());
    }
    return SKIP_BODY;
  }

  public int doEndTag() {
    return EVAL_PAGE;
  }
}
