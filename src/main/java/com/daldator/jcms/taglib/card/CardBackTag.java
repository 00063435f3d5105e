/*
 * Renders the back face of a card through an IncludeTag resource, cardback.default unless another
 * is set, and passes its mode, css and data attributes to that resource via setContext. On clean,
 * the mode is first stored in the request's BUFFER_CONTEXT map under
 * CardConstants.CARD_BACK_MODE_ATTR, creating the map when it is missing, and only then are the
 * fields reset.
 */
package com.daldator.jcms.taglib.card;

import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.jcms.uicomponent.DataAttribute;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

/**
 * Tag Card Back
 * 
 * @see CardFlipperTag
 */
public class CardBackTag extends IncludeTag {
  
	public static final String REVISION = "$Revision: 118678 $";
		
  private static final long serialVersionUID = 1L;

  private static final String CARDBACK_PROP = "cardback.";
  
  private static final String DEFAULT_RESOURCE = CARDBACK_PROP + "default";
  
	private CardBackMode mode = CardBackMode.FLIP;
	
  /**
   * The type of back of the card
   * 
   * @param mode
   */
  public void setMode(CardBackMode mode) {
    this.mode = mode;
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
    return super.doStartTag();
  }
  
  @Override
  public int doAfterBody() throws JspException {
    return super.doAfterBody();
  }
  
  @Override
  public void setContext(Map<String, Object> context, String prefix) {
    super.setContext(context, prefix);
    context.put("mode", mode);
    context.put("css", css);
    context.put("dataAttribute", dataAttribute);
  }
  
  @Override
  public void clean() {
    // Order matters: after the reset, the stored mode would always be FLIP.
    forwardValuesToParent();
    super.clean();
    mode = CardBackMode.FLIP;
    css = null;
    dataAttribute = null;
  }
	
  private void forwardValuesToParent() {
    ServletRequest servletRequest = pageContext.getRequest();
	Map<String, Object> bufferContext = (Map<String, Object>) servletRequest.getAttribute("BUFFER_CONTEXT");
	if (bufferContext == null) {
	  bufferContext = new HashMap<String, Object>();
	  servletRequest.setAttribute("BUFFER_CONTEXT", bufferContext);
	}
	// Each card back overwrites this entry, so the map holds the mode of the last card back
	// cleaned in the request.
	bufferContext.put(CardConstants.CARD_BACK_MODE_ATTR, mode);
  }
}
