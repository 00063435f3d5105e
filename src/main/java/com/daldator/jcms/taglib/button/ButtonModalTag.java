/*
 * Renders a button that opens a modal: daldator-action=modal is added to the data attributes, a
 * non-empty url is carried as daldator-modal-url, and href output is turned off before ButtonTag
 * builds the button.
 */
package com.daldator.jcms.taglib.button;

import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.Util;

import javax.servlet.jsp.JspException;

/**
  * Jsp Tag use to display a modal button
  */
public class ButtonModalTag extends ButtonTag {

  private static final long serialVersionUID = 1L;

  @Override
  public int doStartTag() throws JspException {
    if (Util.isEmpty(dataAttribute)) {
      dataAttribute = new DataAttribute();
      dataAttribute.addData("daldator-action", "modal");
    } else {
      dataAttribute.addData("daldator-action", "modal");
    }

	if (Util.notEmpty(url)) {
	  dataAttribute.addData("daldator-modal-url", url);
	}

    setAddUrlAsHref(false);

    return super.doStartTag();
  }

}
