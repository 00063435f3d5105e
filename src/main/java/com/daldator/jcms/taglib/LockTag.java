/*
 * Prints a lock icon for a Data item when it is locked or holds a strong lock, and prints nothing
 * otherwise or when no data is set.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.StrongLock;
import com.daldator.jcms.ui.IconManager;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class LockTag extends TagSupport implements JcmsConstants {

  public static final String REVISION = "$Revision: 119523 $";

  Data data;
  
  public void setData(Data datap) {
    this.data = datap;
  }

  public int doStartTag() throws JspException {
    try {
      // A missing data attribute renders nothing.
      if (data == null) {
        return SKIP_BODY;
      }
      
      StrongLock sl = data.getStrongLock();
      
      // Either a plain lock or a strong lock is enough to show the icon.
      if (!data.isLocked() && sl == null) { 
        return SKIP_BODY;
      }
      
      printIcon();
      
      return SKIP_BODY;
    } catch (IOException ioe) {
      throw new JspException("LockTag: " + ioe.getMessage());
    }

  }

  public int doEndTag() {
    return EVAL_PAGE;
  }

  void printIcon() throws IOException {
    // A strong lock takes precedence and selects the "lock-strong" icon.
    String icon = (data.getStrongLock() != null) ? "lock-strong" : "lock";

    // The data id is written as an attribute beside the "ctxTooltipCard tt-lock" classes.
    pageContext.getOut().print(IconManager.getInstance().getHtmlIcon(icon, "Lock", null, "ctxTooltipCard tt-lock", "data-daldator-id=\"" + data.getId() + "\""));
  }
}
