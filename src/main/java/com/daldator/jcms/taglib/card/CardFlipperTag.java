/*
 * Renders the control that flips a card through the cardflipper include resource, passing the icon
 * (card-flip by default), css and data attributes to the resource via setContext. Before
 * rendering, it makes sure the data attributes carry a daldator-action, adding card-flip when the
 * caller gave none.
 */
package com.daldator.jcms.taglib.card;

import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.jcms.uicomponent.DataAttribute;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * Tag Card Flipper
 * 
 * @see CardTag
 */
public class CardFlipperTag extends IncludeTag {

  public static final String REVISION = "$Revision: 118678 $";

  private static final long serialVersionUID = 1L;

  private static final String DEFAULT_RESOURCE = "cardflipper";

  private static final String DEFAULT_ICON = "card-flip";

  private String src = DEFAULT_ICON;

  /**
   * Icon to display
   * 
   * @param src
   */
  public void setSrc(String src) {
    this.src = src;
  }

  /**
   * Custom css classes
   */
  private String css;

  public void setCss(String css) {
    this.css = css;
  }

  private DataAttribute dataAttribute;

  public void setDataAttribute(DataAttribute dataAttribute) {
    this.dataAttribute = dataAttribute;
  }

  @Override
  public int doStartTag() throws JspException {
    if (getResource() == null) {
      setResource(DEFAULT_RESOURCE);
    }

    // A caller-supplied daldator-action is kept. Otherwise the flipper gets "card-flip".
    if (dataAttribute == null || !dataAttribute.containsData("daldator-action")) {
      if (dataAttribute == null) {
        dataAttribute = new DataAttribute();
      }
      dataAttribute.addData("daldator-action", "card-flip");
    }

    return super.doStartTag();
  }

  @Override
  public int doAfterBody() throws JspException {
    // IncludeTag's doAfterBody is bypassed, and SKIP_BODY ends body evaluation after one pass.
    return SKIP_BODY;
  }

  @Override
  public void setContext(Map<String, Object> context, String prefix) {
    super.setContext(context, prefix);

    context.put("src", src);
    context.put("css", css);
    context.put("dataAttribute", dataAttribute);
  }

  @Override
  public void clean() {
    super.clean();
    // The icon returns to card-flip, not to null.
    src = DEFAULT_ICON;
    css = null;
    dataAttribute = null;
  }
}
