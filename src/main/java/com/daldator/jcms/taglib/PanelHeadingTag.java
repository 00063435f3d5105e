package com.daldator.jcms.taglib;

import java.util.Map;

/**
 * {@code panel-heading} tag allows to create a content for the heading area of
 * the panel. It should be used into the body of {@code <panel:display/>} tag in
 * order to display its content into the described area.
 * <p>
 * Children tag for <a href="javadoc/com/daldator/jcms/taglib/PanelTag.html">PanelTag</a>
 * <pre class="brush: xml">
 * &lt;panel:display&gt;
 *   &lt;panel:heading&gt;content&lt;/panel:heading&gt;
 * &lt;/panel:display&gt;
 * </pre>
 */
public class PanelHeadingTag extends PanelContentTag {
  
  //---------------------------------------------------------------------
  // Fields
  //---------------------------------------------------------------------

  private static final long serialVersionUID = 1L;

  private String title;
  private String picture;
  
  
  //---------------------------------------------------------------------
  // Implements PanelContentTag
  //---------------------------------------------------------------------

  @Override
  protected String getPanelContentResource() {
    // Resource used when the tag has no resource attribute.
    return "panel-heading";
  }

  @Override
  protected String getBufferName() {
    // Key of the heading part in the panel context. It must differ from the body and footer keys.
    return "PANEL_HEADING_TAG";
  }
  
  @Override
  public void setContext(Map<String, Object> context, String body) {
    super.setContext(context, body);
    
    // Title and picture are passed to the heading resource, on top of css and style from the base
    // class.
    context.put("title", title);
    context.put("picture", picture);
  }
  
  @Override
  public void clean() {
    // The base clean() also restores the panel context saved at start.
    super.clean();
    
    title   = null;
    picture = null;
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
  
}
