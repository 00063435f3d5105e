/*
 * Renders the front face of a card through an IncludeTag resource, cardfront.default unless
 * another is set, and passes its css and data attributes to that resource via setContext. Unlike
 * the back face, it forwards no mode on clean.
 */
package com.daldator.jcms.taglib.card;

import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.jcms.uicomponent.DataAttribute;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * Tag Card Front
 * 
 * @see CardFlipperTag
 */
public class CardFrontTag extends IncludeTag {
  
	public static final String REVISION = "$Revision: 118678 $";
		
  private static final long serialVersionUID = 1L;

  /**
   * Despite its name, this prefix is cardfront.
   */
  private static final String CARDBACK_PROP = "cardfront.";
  
  private static final String DEFAULT_RESOURCE = CARDBACK_PROP + "default";
  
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
    
    context.put("css", css);
    context.put("dataAttribute", dataAttribute);
  }
    
  @Override
  public void clean() {
    // IncludeTag's reset runs before the local fields are cleared.
    super.clean();
    dataAttribute = null;
    css = null;
  }
}
