/*
 * Renders a button that triggers an ajax refresh by preparing fields that ButtonTag reads. The
 * ajax data attributes are merged into the button's data attributes, and role="button" is appended
 * to the raw HTML attributes, all before super.doStartTag builds the Button from them.
 */
package com.daldator.jcms.taglib.button;

import com.daldator.jcms.uicomponent.AjaxRefreshButtonDataAttribute;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.Util;

import javax.servlet.jsp.JspException;

/**
  * Jsp Tag use to display an ajax refresh button
  */
public class ButtonAjaxTag extends ButtonTag {

  protected AjaxRefreshButtonDataAttribute ajaxAttributes;

  private static final long serialVersionUID = 1L;

  @Override
  public int doStartTag() throws JspException {
    if (Util.isEmpty(ajaxAttributes)) {
      ajaxAttributes = new AjaxRefreshButtonDataAttribute();
    }

    if (Util.isEmpty(dataAttribute)) {
      dataAttribute = new DataAttribute();
      dataAttribute.addDataAttributes(ajaxAttributes.getDataAttributes());
    } else {
      dataAttribute.addDataAttributes(ajaxAttributes.getDataAttributes());
    }

    if (Util.isEmpty(htmlAttributes)) {
      htmlAttributes = "";
    } else {
      // The space keeps the caller's attributes apart, e.g. class="x" becomes class="x"
      // role="button".
      htmlAttributes += " ";
    }

    htmlAttributes += "role=\"button\"";

    return super.doStartTag();
  }

  public void setAjaxAttributes(AjaxRefreshButtonDataAttribute ajaxAttributes) {
    this.ajaxAttributes = ajaxAttributes;
  }

}
