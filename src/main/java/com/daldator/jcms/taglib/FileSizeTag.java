/*
 * JSP tag that prints a localized, human-readable file size, taken from an explicit size attribute
 * or else from the document's own size. The locale falls back from the attribute to the request's
 * userLocale and then to the channel locale. Fields are reset after printing so a pooled handler
 * is reused without old values.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class FileSizeTag extends TagSupport {

  public static final String REVISION = "$Revision: 29003 $";

  //
  // PARAMETERS
  //

  long size = -1;
  FileDocument doc;
  Locale locale;

  public void setSize(long size) {
    this.size = size;
  }

  public void setDoc(FileDocument doc) {
    this.doc = doc;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  //
  // Cycle
  //

  void clean() {
    size = -1;
    doc = null;
    locale = null;
  }

  public int doStartTag() throws JspException {
    try {
      // A size of -1 means unset, so with neither a size nor a document there is nothing to print.
      if (size < 0 && doc == null) return SKIP_BODY;

      //
      // LOCALE
      //
      if (locale == null) {
        locale = (Locale) pageContext.getRequest().getAttribute("userLocale");
        if (locale == null) locale = Channel.getChannel().getLocale();
      }

      //
      // SIZE
      //
      long tmp = (size == -1) ? doc.getSize() : size;

      //
      // DISPLAY
      //
      pageContext.getOut().print(Util.formatFileSize(tmp, locale));
      clean();
    } catch (IOException e) {
      throw new JspException("FileSizeTag: " + e.getMessage());
    }
    return SKIP_BODY;
  }

  public int doEndTag() {
    return EVAL_PAGE;
  }

}
