/*
 * Renders an accordion container through an included template and exposes its id, multiOpen flag
 * and css class to that template. AccordionPanelTag reads the id through getId.
 */
package com.daldator.jcms.taglib;

import com.daldator.util.ServletUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class AccordionTag extends IncludeTag {
  private static final long serialVersionUID = 1L;

  private String id;
  private boolean multiOpen;
  private String css;

  @Override
  public int doStartTag() throws JspException {
    // A unique id is generated only when multiOpen is false. When multiOpen is set, the id given
    // through setId is kept, and it may be null.
    if (!multiOpen) {
      id = ServletUtil.generateUniqueDOMId((HttpServletRequest) pageContext.getRequest(), "accordion");
    }

    if (getResource() == null) {
      setResource("accordion");
    }

    return super.doStartTag();
  }

  @Override
  public void setContext(Map<String, Object> itemMap, String itemName) {
    super.setContext(itemMap, itemName);

    itemMap.put("id", id);
    itemMap.put("multiOpen", multiOpen);
    itemMap.put("css", css);
  }

  @Override
  public void clean() {
    super.clean();

    // Resets the attributes so a reused tag instance starts from its defaults.
    id = null;
    multiOpen = false;
    css = null;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(String id) {
    this.id = id;
  }

  public boolean isMultiOpen() {
    return multiOpen;
  }

  public void setMultiOpen(boolean multiOpen) {
    this.multiOpen = multiOpen;
  }

  public String getCss() {
    return css;
  }

  public void setCss(String css) {
    this.css = css;
  }

}
