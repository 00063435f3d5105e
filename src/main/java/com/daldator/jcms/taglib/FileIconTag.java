/*
 * JSP tag that prints the HTML icon for a file document given through setDoc. The type label
 * passed to IconManager is localized with the request's userLang attribute. With no document it
 * prints nothing, and after printing it clears the document so a reused handler starts empty.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.ui.IconManager;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class FileIconTag extends TagSupport {

  public static final String REVISION = "$Revision: 119523 $";

  //
  // PARAMETERS
  //

  FileDocument doc;

  public void setDoc(FileDocument doc) {
    this.doc = doc;
  }

  //
  // Cycle
  //

  public void clean() {
    doc = null;
  }

  public int doStartTag() throws JspException {
    try {
      if (doc == null) return SKIP_BODY;

      //
      // DOC ICON
      //
      String userLang = (String) pageContext.getRequest().getAttribute("userLang");
      String iconUrl = IconManager.getInstance().getHtmlIcon(doc.getIcon(), null, doc.getTypeInfo(userLang), null);
      pageContext.getOut().print(iconUrl);
    } catch (IOException e) {
      throw new JspException("FileIconTag: " + e.getMessage());
    }
    clean();
    return SKIP_BODY;
  }

  public int doEndTag() {
    return EVAL_PAGE;
  }

}
