/*
 * Renders one panel of an accordion. It gives the panel a unique DOM id, defaults its template
 * resource, and passes the id of the enclosing AccordionTag to the template as parent-id.
 */
package com.daldator.jcms.taglib;

import com.daldator.util.ServletUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class AccordionPanelTag extends PanelTag {
  private static final long serialVersionUID = 1L;

  @Override
  public int doStartTag() throws JspException {
    // A new id is generated on every start, replacing any id set on the tag.
    setId(ServletUtil.generateUniqueDOMId((HttpServletRequest) pageContext.getRequest(),
        "accordion-panel"));

    if (getResource() == null) {
      setResource("accordion-panel");
    }

    return super.doStartTag();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setContext(Map<String, Object> itemMap, String itemName) {
    super.setContext(itemMap, itemName);

    // give access to the enclosing accordion's ID
    Tag accordionTag = getParent();
    // Only a direct parent that is an AccordionTag is seen. Otherwise parent-id is not set.
    if (accordionTag instanceof AccordionTag) {
      itemMap.put("parent-id", ((AccordionTag) accordionTag).getId());
    }

  }

}
