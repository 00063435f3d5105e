package com.daldator.jcms.taglib;

/**
 * {@code panel-footer} tag allows to create a content for the footer area of
 * the panel. It should be used into the body of {@code <panel:display/>} tag in
 * order to display its content into the described area.
 * <p>
 * Children tag for <a href="javadoc/com/daldator/jcms/taglib/PanelTag.html">PanelTag</a> :
 * <a href="javadoc/com/daldator/jcms/taglib/PanelHeadingTag.html">PanelHeadingTag</a> and
 * <a href="javadoc/com/daldator/jcms/taglib/PanelBodyTag.html">PanelBodyTag</a>
 *
 * <pre class="brush: xml">
 * &lt;panel:display&gt;
 *   &lt;panel:footer&gt;content&lt;/panel:footer&gt;
 * &lt;/panel:display&gt;
 * </pre>
 */
public class PanelFooterTag extends PanelContentTag {
  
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
    return "panel-footer";
  }

  @Override
  protected String getBufferName() {
    // Key of the footer part in the panel context. It must differ from the heading and body keys.
    return "PANEL_FOOTER_TAG";
  }
  
}
