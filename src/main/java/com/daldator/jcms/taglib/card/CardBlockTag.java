/*
 * Renders one block of a card through an IncludeTag resource chosen from the mode, and passes css
 * and data attributes to it via setContext. On clean, a FOOTER block first marks the nearest
 * enclosing CardTag by appending has-footer to its css, and then its own fields are reset.
 */
package com.daldator.jcms.taglib.card;

import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.Util;

import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.lang3.StringUtils;

/**
 * Tag Card Block
 * 
 * @see CardTag
 */
public class CardBlockTag extends IncludeTag {
  
	public static final String REVISION = "$Revision: 124679 $";
	
	private static final long serialVersionUID = 1L;
	
	private static final String CARDBLOCK_PROP = "cardblock.";
	
	private static final String DEFAULT_RESOURCE = CARDBLOCK_PROP + CardBlockMode.DEFAULT.toString();
	
  private String css;
	
	private CardBlockMode mode;
  
  private DataAttribute dataAttribute;
	
	public CardBlockTag() {
		super();
	}
	
  @Override
  public int doStartTag() throws JspException {  
    if (getResource() == null) {
      if (mode == null) {
        setResource(DEFAULT_RESOURCE);
      } else {
        // CardBlockMode.toString lowercases, so FOOTER gives cardblock.footer and a missing mode
        // gives cardblock.default.
        setResource(CARDBLOCK_PROP + mode.toString());
      }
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
  
  private void forwardValuesToParent() {
    // find parent card tag
    Tag parent = getParent();
    // Non-card ancestors are skipped; if there is no CardTag above, nothing changes.
    while (parent != null && !(parent instanceof CardTag)) {
      parent = parent.getParent();
    }
    if (parent != null) {
      if (CardBlockMode.FOOTER.equals(mode)) {
        CardTag parentCard = (CardTag)parent;
        // The class is added only to a card whose css is non-empty and does not already contain
        // has-footer, e.g. "shadow" becomes "shadow has-footer"; a second footer block adds
        // nothing.
        if (Util.notEmpty(parentCard.getCss()) && !StringUtils.contains(parentCard.getCss(),  "has-footer")) {
          parentCard.setCss(parentCard.getCss() + " has-footer");        
        } 
      }
    }
  }
  
  @Override
  public void clean() {
    // This must run before the reset, which clears mode.
    forwardValuesToParent();
    super.clean();
    css = null;
    mode = null;
    dataAttribute = null;
  }

  public void setCss(String css) {
    this.css = css;
  }
  
  public void setMode(CardBlockMode mode) {
    this.mode = mode;
  }
  
  public void setDataAttribute(DataAttribute dataAttribute) {
    this.dataAttribute = dataAttribute;
  }
}
