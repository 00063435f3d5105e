package com.daldator.jcms.widget;

import com.daldator.jcms.Channel;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.util.Util;

/**
 * Text area editors: 10 and 11 plain, 12 rich text, 31 read-only, 34 image map (read-only).
 */
public class TextAreaWidget extends AbstractWidget {

  /**
   * @daldator.svn <code>$Revision: 28669 $</code>
   */
  public static final String REVISION = "$Revision: 28669 $";

  protected int cols = 80;
  protected int rows = 10;
  protected String wysiwygParams = "";
  protected boolean imageMap = false;

  @Override
  public void initWidget() {
    // Editor 10 with imageMap becomes 34 before super.initWidget(). setImageMap must therefore be
    // called before initWidget to have any effect.
    if (this.editorUI == 10 && this.imageMap) {
      this.editorUI = 34;
    }
    super.initWidget();
  }

  @Override
  public String getWidgetEditor(final int index, String lang, String service) {

    final StringBuffer buf = new StringBuffer(1024);

    // Subclasses that change getComponentCount change this divisor as well.
    final String val = getValue(index / getComponentCount(), "");

    final String inputAttrs = getCustomAttributes() + " " + Util.getString(getInputTitle(index / getComponentCount(), lang), "");

    boolean readOnly = false;

    switch (editorUI) {
      // Cases fall through: 34 and 31 set readOnly, then share the text area of 10 and 11.
      case 34:
        final boolean map = true;
        // ImageMap -> readOnly
      case 31:
        readOnly = true;
        // NoEdit -> readOnly
      case 10:
      case 11:

        final String aroundClass = isRequired() ? " req" : "";

        final WidgetManager widgetMgr = WidgetManager.getInstance();

        buf.append(widgetMgr.getTextArea(widgetName,
                                       val,
                                       "formTextarea" + aroundClass,
                                       disabled,
                                       readOnly,
                                       service,
                                       cols,
                                       rows,
                                       tabIndex + index,
                                       inputAttrs,
                                       lang));
        
        break;
      // Rich text is shown only when the widget is enabled and rich text is not disabled.
      // Otherwise a plain text area is shown instead.
      case 12:
        // Empeche l'initialisation de l'éditeur WYSIWYG quand :
        // - le widget est en disabled
        // ou bien
        // - l'attribut richTextDisabled est à true (WidgetManager#isRichTextDisabled)
        //
        // Dans ces cas, l'édition se fera dans une simple zone de saisie texte

        if (!disabled && !WidgetManager.getInstance().isRichTextDisabled()) {

          WidgetUtil.printRichTextZone(buf, widgetName, val, cols, rows, tabIndex + index, index, isInline(), wysiwygParams, lang);
        } else {

          // When disabled, this gives the single class name "formTextareadisabled", with no space.
          final String cssStyle = "formTextarea" + (disabled ? "disabled" : "");

          final WidgetManager widgetMgr2 = WidgetManager.getInstance();
          buf.append(widgetMgr2.getTextArea(widgetName,
                                         val,
                                         cssStyle,
                                         disabled,
                                         readOnly,
                                         service,
                                         cols,
                                         rows,
                                         tabIndex + index,
                                         inputAttrs,
                                         lang));


          // The popup script is added only when a current JCMS context exists.
          JcmsJspContext jcmsContext = (JcmsJspContext) channel.getCurrentJcmsContext();
          if (jcmsContext != null) {
            jcmsContext.addJavaScript("js/daldator/wysiwyg/wysiwyg-popup.js?nopack");
          }
        }
        break;
    }

    // Add the Wiki tool bar
    JcmsJspContext jcmsContext = (JcmsJspContext) Channel.getChannel().getCurrentJcmsContext();
    // Only editors 11 and 34 get the wiki toolbar, and never when disabled.
    if (jcmsContext != null && !this.isDisabled() && (editorUI == 11 || editorUI == 34)) {

      // Check if the Wiki tool bar was already added to the user context.
      if (Util.toBoolean(jcmsContext.getAjaxRequestAttribute("com.daldator.jcms.widget.WikiToolbar.ENABLED"), false)) {
        // Is not the first Textarea's call for the Wiki toolbar.
        // Adds only the Textarea
        return buf.toString();
      }

      // The flag is set before the AJAX test, so on a non-AJAX request no later text area prints
      // the toolbar either.
      jcmsContext.setAjaxRequestAttribute("com.daldator.jcms.widget.WikiToolbar.ENABLED", "true");

      // Try to add the Wiki tool bar only if the request is an AJAX
      // request and
      // if the Wiki tool bar was not already added.
      if (jcmsContext.isAjaxRequest()
          && !Util.toBoolean(jcmsContext.getRequest().getAttribute("PRINTWIKITB"), false)) {
        WikiToolbar wiki = new WikiToolbar(jcmsContext);
        buf.append(wiki.printWikiToolbar()).append("\n");
        buf.append(wiki.printImageMapToolbar()).append("\n");
        jcmsContext.getRequest().setAttribute("PRINTWIKITB", "true");
      }
    }
    return buf.toString();
  }

  @Override
  protected void printTabbedFieldAndItemIcons(final StringBuffer buf,
                                              final int fk,
                                              final int count,
                                              final int index,
                                              final String lang) {
    // Only the editor at position count + index is appended.
    buf.append(getWidgetEditor(count + index, lang));
  }

  @Override
  public boolean isInline() {
    if (editorUI != 12) {
      return super.isInline();
    }
    // A multivalued rich text editor is never inline.
    if (isMultivalued()) {
      return false;
    }
    return super.isInline();
  }

  public int getCols() {
    return cols;
  }

  /**
   * Sets the <code>cols</code>.
   * 
   * @param cols the new <code>cols</code>
   */
  public void setCols(final int cols) {
    // Non-positive values are ignored and the previous width is kept.
    if (cols > 0) {
      this.cols = cols;
    }
  }

  public int getRows() {
    return rows;
  }

  /**
   * Sets the <code>rows</code>.
   * 
   * @param rows the new <code>rows</code>
   */
  public void setRows(final int rows) {
    // Non-positive values are ignored and the previous height is kept.
    if (rows > 0) {
      this.rows = rows;
    }
  }

  public String getWysiwygParams() {
    return wysiwygParams;
  }

  /**
   * Sets the <code>wysiwygParams</code>.
   * 
   * @param wysiwygParams the new <code>wysiwygParams</code>
   */
  public void setWysiwygParams(String wysiwygParams) {
    // An empty value is ignored; the previous parameters stay.
    if (Util.notEmpty(wysiwygParams)) {
      this.wysiwygParams = wysiwygParams;
    }
  }

  /**
   * Sets the <code>imageMap</code>.
   * 
   * @param imageMap the new <code>imageMap</code>
   */
  public void setImageMap(boolean imageMap) {
    this.imageMap = imageMap;
  }
}
