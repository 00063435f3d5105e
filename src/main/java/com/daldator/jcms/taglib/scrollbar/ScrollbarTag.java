/*
 * JSP tag that renders a scrollbar by including a template, defaulting to "scrollbar", and passes
 * its CSS and data attribute to that template. clean resets both values.
 */
package com.daldator.jcms.taglib.scrollbar;

import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.jcms.uicomponent.DataAttribute;

import java.util.Map;

import javax.servlet.jsp.JspException;

public class ScrollbarTag extends IncludeTag {

  private static final long serialVersionUID = 1L;

  private static final String RESOURCE = "scrollbar";
  
  private String css;
  private DataAttribute dataAttribute;
  
  @Override
  public int doStartTag() throws JspException {
    // An explicitly set resource is kept, and only an unset one falls back to the default.
    if (getResource() == null) {
      setResource(RESOURCE);
    }
    
    return super.doStartTag();
  }
  
  /**
   * Clears the tag's own fields after the base cleanup, so a reused handler does not keep an
   * earlier css or data attribute.
   */
  @Override
  public void clean() {
    super.clean();
    css = null;
    dataAttribute = null;
  }
  
  @Override
  public void setContext(Map<String, Object> contextMap, String resourceId) {
    super.setContext(contextMap, resourceId);
    contextMap.put("css", css);
    contextMap.put("dataAttribute", dataAttribute);
  }
  
  public String getCss() {
    return css;
  }
  
  public void setCss(String css) {
    this.css = css;
  }
  
  public void setDataAttribute(DataAttribute dataAttribute) {
    this.dataAttribute = dataAttribute;
  }
  
  public DataAttribute getDataAttribute() {
    return dataAttribute;
  }
  
}
