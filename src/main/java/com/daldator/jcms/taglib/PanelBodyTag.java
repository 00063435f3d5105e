package com.daldator.jcms.taglib;

/**
 * {@code panel-body} tag allows to create a content for the body area of the
 * panel. It should be used into the body of {@code <panel:display/>} tag in
 * order to display its content into the described area.
 * <p>
 * Children tag for <a href="javadoc/com/daldator/jcms/taglib/PanelTag.html">PanelTag</a> :
 * <a href="javadoc/com/daldator/jcms/taglib/PanelHeadingTag.html">PanelHeadingTag</a> and
 * <a href="javadoc/com/daldator/jcms/taglib/PanelFooterTag.html">PanelFooterTag</a>
 *
 * <pre class="brush: xml">
 * &lt;panel:display&gt;
 *   &lt;panel:body&gt;content&lt;/panel:body&gt;
 * &lt;/panel:display&gt;
 * </pre>
 */
public class PanelBodyTag extends PanelContentTag {
  
  //---------------------------------------------------------------------
  // Fields
  //---------------------------------------------------------------------

  private static final long serialVersionUID = 1L;

  //---------------------------------------------------------------------
  // Implements PanelContentTag
  //---------------------------------------------------------------------

  @Override
  protected String getPanelContentResource() {
    // Resource used when the tag has no resource attribute.
    return "panel-body";
  }

  @Override
  protected String getBufferName() {
    // Key of this part in the panel context. It must differ from the heading and footer keys, or
    // the parts would overwrite each other.
    return "PANEL_BODY_TAG";
  }

}
