/*
 * JSP tag with no body that writes a help icon linking to a web help popup, using the URI and icon
 * that JcmsUtil supplies for the current request.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.ui.IconManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class WebHelpTag extends TagSupport {

  public static final String REVISION = "$Revision: 119523 $";

  void clean() {
  }

  public int doStartTag() throws JspException {
    try {
      HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
      // Index 0 holds the help URI and index 1 the icon name.
      String[] addr_icon = JcmsUtil.getWebHelpUriAndIcon(request, null, false);
      String addr = addr_icon[0], icon = addr_icon[1];
      String lang = (String)request.getAttribute("userLang");
      
      JspWriter out = pageContext.getOut();
      // Opens an 800 by 600 window named WebHelp. addr is placed inside a JavaScript string as
      // returned.
      out.print("<a href=\"javascript:popupWindow('" + addr + "','WebHelp', 800, 600);\">");
      out.print(IconManager.getInstance().getHtmlIcon(icon, "?", JcmsUtil.glp(lang, "ui.com.lbl.doc"), null));
      out.print("</a>");
      clean();
      return SKIP_BODY;
    } catch (IOException ex) {
      throw new JspException("WebHelpTag: " + ex.getMessage());
    }
  }

  public int doEndTag() {
    return EVAL_PAGE;
  }

}
