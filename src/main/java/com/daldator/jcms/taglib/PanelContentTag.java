package com.daldator.jcms.taglib;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * Base class for panel heading, body and footer content. This is an abstract tag and should never be
 * used directly. Please consider to use panel-heading, panel-body,
 * panel-footer (or their direct subclasses <a href="javadoc/com/daldator/jcms/taglib/PanelHeadingTag.html">PanelHeadingTag</a> 
 * and <a href="javadoc/com/daldator/jcms/taglib/PanelFooterTag.html">PanelFooterTag</a>) depending on your context.
 */
public abstract class PanelContentTag extends IncludeTag {
  
  //---------------------------------------------------------------------
  // Fields
  //---------------------------------------------------------------------

  private static final long serialVersionUID = 1L;

  private String            css;
  private String            style;
  private Object            backupPanelContext;
  
  //---------------------------------------------------------------------
  // Template methods
  //---------------------------------------------------------------------

  protected abstract String getPanelContentResource();

  protected abstract String getBufferName();
    
  //---------------------------------------------------------------------
  // Override Jsp Custom Tag template methods
  //---------------------------------------------------------------------
  
  @Override
  public int doStartTag() throws JspException {
    
    if (getResource() == null) {
      setResource(getPanelContentResource());
    }
    
    // Saves the context of any enclosing panel, so clean() can put it back after this tag has used
    // the request attribute.
    backupPanelContext = pageContext.getRequest().getAttribute(PanelTag.PANEL_CONTEXT);
    
    return super.doStartTag();
  }
  
  @Override
  public int doEndTag() {
    return super.doEndTag();
  }

  @Override
  public int doAfterBody() throws JspException {
    BodyContent bc = getBodyContent();

    // Taken before clearing, since clear() discards the text.
    String body = bc.getString();
    
    // Emptying buffer
    try {
      // The raw body must not be written in place. It only reaches the page through include().
      bc.clear();
    } catch (IOException exc) {
      // Oops! Not important.
    }
    
    // Redefinition of the body to be used by the panel
    include(body);

    // Emptying buffer again
    try {
      // include() writes into this same buffer. Its output has already been stored in the panel
      // context, so clearing keeps it from also appearing here.
      bc.clear();
    } catch (IOException exc) {
      // Oops! Not important.
    }
    
    // The body is evaluated only once.
    return SKIP_BODY;
  }
  
  @Override
  protected void include(String body) {
    super.include(body);
    // Stored only if nothing is stored yet under this key, so the first part of a kind is kept. It
    // is only stored when the current writer is a buffered BodyContent.
    if (PanelTag.getIncludeObject(pageContext.getRequest(), getBufferName(), null) == null
        && (pageContext.getOut() instanceof BodyContent)) {
      PanelTag.setIncludeObject(pageContext.getRequest(), getBufferName(),
          ((BodyContent) pageContext.getOut()).getString());
    }
  }

  @Override
  public void setContext(Map<String, Object> context, String body) {
    super.setContext(context, body);
    
    context.put("css", css);
    context.put("style", style);
  }
  
  @Override
  public void clean() {
    super.clean();
    
    css            = null; 
    style          = null;
    
    ServletRequest req = pageContext.getRequest();

    // Restores the saved context, or removes the attribute when there was none before.
    if (backupPanelContext != null) {
      req.setAttribute(PanelTag.PANEL_CONTEXT, backupPanelContext);
    } else {
      req.removeAttribute(PanelTag.PANEL_CONTEXT);
    }
    backupPanelContext = null;
  }

  //---------------------------------------------------------------------
  // Getters/Setters
  //---------------------------------------------------------------------
      
  /** @return {@link #css} */
  public String getCss() {
    return css;
  }

  /** @param css {@link #css} */
  public void setCss(String css) {
    this.css = css;
  }

  /** @return {@link #style} */
  public String getStyle() {
    return style;
  }

  /** @param style {@link #style} */
  public void setStyle(String style) {
    this.style = style;
  }
  
}
