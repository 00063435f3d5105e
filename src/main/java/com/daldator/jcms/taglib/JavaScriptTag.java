package com.daldator.jcms.taglib;

import com.daldator.jcms.context.JcmsJspContext;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Custom Tag class for JavaScript functionalities.
 * JavaScriptTag content is a {@link String}, containing JavaScript code.
 */
public class JavaScriptTag extends BodyTagSupport {
  
  public static final String REVISION = "$Revision: 107554 $";
  
  /**
   * The body is never written to the page. It is handed to jcmsContext for later output and is
   * silently dropped when there is no jcmsContext or enclosing writer.
   */
  @Override
  public int doAfterBody() throws JspException {
    
    ServletRequest request = (ServletRequest) ((HttpServletRequest)pageContext.getRequest());
    JcmsJspContext jcmsContext = (JcmsJspContext) request.getAttribute("jcmsContext");
    
    BodyContent body = getBodyContent();
    JspWriter out = body.getEnclosingWriter();
    
    // do not write the content
    if (out != null && jcmsContext != null) {
      jcmsContext.addJavaScriptCode(body.getString());
    }

    return SKIP_BODY;
  }

}
