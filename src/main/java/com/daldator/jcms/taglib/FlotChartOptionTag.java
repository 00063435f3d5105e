/*
 * Body tag that hands its evaluated body text to the flot chart found in page scope under
 * jcms.tag.flotChart.instance as extra options. The body is read once in doAfterBody and then
 * cleared, so it is not written to the page. Returning SKIP_BODY stops any further evaluation of
 * the body.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.analytics.AbstractFlotChart;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class FlotChartOptionTag extends BodyTagSupport {

  
  // ------------------------------------------------------------------------ 
  // Members
  // ------------------------------------------------------------------------
  private PageContext pc = null;
  
  private String label;
  
  
  
  // ------------------------------------------------------------------------ 
  // Builder's methods
  // ------------------------------------------------------------------------
  @Override
  public void release() {
    pc = null;
  }

  @Override
  public void setPageContext(PageContext pc) {
    this.pc = pc;
  }

  
  // ------------------------------------------------------------------------ 
  // TAG's methods
  // ------------------------------------------------------------------------
  public int doAfterBody() throws JspException {
    BodyContent body = getBodyContent();
    String bodyStr = body.getString();

    if (pc != null) {
      AbstractFlotChart flotChart = (AbstractFlotChart) pc.getAttribute("jcms.tag.flotChart.instance");
      if (flotChart != null) {
        flotChart.addOptions(bodyStr);
      }
    }

    try {
      // Clearing throws away the buffered body; an IOException here is ignored because the options
      // were already passed on.
      body.clear();
    } catch (IOException e) {
      // nothing to do
    }

    return SKIP_BODY;
  }
}
