package com.daldator.jcms.taglib;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

/**
 * The panel tag.
 * <p>
 * This tag allows you to wrap a content into a panelized HTML content based on the panel
 * resource (or any resource you define through {@code resource} attribute).
 * <p>
 * You can customize the title and the picture in the panel header by using {@code title} and {@code picture}
 * attributes.
 * <p>
 * You can also customize the style and the class of the panel as well as the id of the content with the respective css, style and id attributes.
 * The {@code active} attribute is also given to the resource.
 * <p>
 * It is possible to add {@code <panel:heading/>} or {@code <panel:footer/>} tags in the tag body.
 * They will display the heading part, respectively the footer part of the panel.
 * <pre class="brush: xml">
 * &lt;panel:display title="My Panel" picture="fa fa-text-width" active="true"&gt;
 *   &lt;panel:heading&gt;
 *     heading body
 *   &lt;/panel:heading&gt;
 *   &lt;panel:body&gt;
 *     panel body
 *   &lt;/panel:body&gt;
 *   &lt;panel:footer&gt;
 *     footer body
 *   &lt;/panel:footer&gt;
 * &lt;/panel:display&gt;
 * </pre>
 * <p>Do not forget to use the 2 special types of panel:body tags : 
 * <ul><li>
 * <a href="javadoc/com/daldator/jcms/taglib/PanelHeadingTag.html">panel-heading</a> 
 * </li><li>
 * <a href="javadoc/com/daldator/jcms/taglib/PanelFooterTag.html">panel-footer</a>
 * </li></ul>
 *
 * @small
 */
public class PanelTag extends IncludeTag {

  //---------------------------------------------------------------------
  // Fields
  //---------------------------------------------------------------------

  public static final String REVISION = "$Revision: 27753 $";

  private static final long  serialVersionUID = 1L;
  
  /**
   * Resource used when the tag has no resource attribute.
   */
  private static final String RESOURCE = "panel";
  
  /**
   * Request attribute holding a map from part key (heading, body, footer) to the rendered content
   * of that part.
   */
  protected static final String PANEL_CONTEXT = "PANEL_CONTEXT";
  
  private String title;
  private String picture;
  private String css;
  private String style;
  private String id;
  private boolean active;

  
  //---------------------------------------------------------------------
  // Override Jsp Custom Tag template methods
  //---------------------------------------------------------------------
  
  @Override
  public int doStartTag() throws JspException {
    
    if (getResource() == null) {
      setResource(RESOURCE);
    }
    
    return super.doStartTag();
  }

  @Override
  public int doAfterBody() throws JspException {
    int result = super.doAfterBody();
    
    // removeAttribute without a scope clears every scope, including the request. The parts of this
    // panel therefore do not leak into the next panel of the request.
    pageContext.removeAttribute(PANEL_CONTEXT);
    
    return result;
  }
  
  @Override
  public void setContext(Map<String, Object> context, String body) {
    super.setContext(context, body);
    
    context.put("title", title);
    context.put("picture", picture);
    context.put("css", css);
    context.put("style", style);
    context.put("id", id);
    context.put("active", active);
  }
  
  @Override
  public void clean() {
    super.clean();
    
    title   = null;
    css     = null;
    style   = null;
    picture = null;
    id      = null;
    active  = false;
  }
  
  //---------------------------------------------------------------------
  // Getters/Setters
  //---------------------------------------------------------------------
  
  /** @return {@link #title} */
  public String getTitle() {
    return title;
  }
      
  /** @param title {@link #title} */
  public void setTitle(String title) {
    this.title = title;
  }

  /** @return {@link #picture} */
  public String getPicture() {
    return picture;
  }

  /** @param picture {@link #picture} */
  public void setPicture(String picture) {
    this.picture = picture;
  }

  /** @return {@link #css} */
  public String getCss() {
    return css;
  }

  /**
   * css class to apply to panel.
   * 
   * @param css
   *          {@link #css}
   */
  public void setCss(String css) {
    this.css = css;
  }

  /** @return {@link #style} */
  public String getStyle() {
    return style;
  }

  /**
   * Style to apply to panel, added by tag as-is with no checking. For a panel
   * width for instance you can put {@code style="width: 300px;"}
   * 
   * @param style
   *          {@link #style}
   */
  public void setStyle(String style) {
    this.style = style;
  }
  
  /** @return {@link #id} */
  @Override
  public String getId() {
    return id;
  }
      
  /** @param id {@link #id} */
  @Override
  public void setId(String id) {
    this.id = id;
  }

  /** @return {@link #active} */
  public boolean isActive() {
    return active;
  }
      
  /** @param active {@link #active} */
  public void setActive(boolean active) {
    this.active = active;
  }
  
  //---------------------------------------------------------------------
  // Local mechanisms
  //---------------------------------------------------------------------

  public static void setIncludeObject(ServletRequest req, String key, Object body) {
    // The attribute is expected to hold a Map. The map is created on first use and shared by all
    // parts of the request.
    Map<String, Object> context = (Map<String, Object>) req.getAttribute(PANEL_CONTEXT);
    if (context == null) {
      context = new HashMap<>();
      req.setAttribute(PANEL_CONTEXT, context);
    }
    
    // Overwrites any earlier value for the key.
    context.put(key, body);
  }
  
  public static Object getIncludeObject(ServletRequest req, String key, Object def) {
    // A null key or request yields the default instead of failing.
    if (key == null || req == null) {
      return def;
    }

    Map<String, Object> context = (Map<String, Object>) req.getAttribute(PANEL_CONTEXT);
    if (context == null) {
      return def;
    }

    // Lookup the object or fall back to the default value
    Object obj = context.get(key);
    // A stored null is treated like a missing key.
    return obj != null ? obj : def;
  }
  
}
