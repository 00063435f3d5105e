/*
 * Renders a single-line input for the listed editorUI modes. Mode 8 makes it a password input, and
 * every other listed mode uses type text. Output is built in a fixed order: optional unitBefore
 * text, the input, optional unitAfter text, then a chooser icon for modes 4, 5, 9, 35 and 36. For
 * a mode outside the first switch, only the unit texts are produced. In keyword display, the size
 * field is overwritten with the value's length before rendering.
 */
package com.daldator.jcms.widget;

import com.daldator.jcms.JcmsUtil;
import com.daldator.util.Util;

public class TextFieldWidget extends AbstractWidget {

  /**
   * @daldator.svn <code>$Revision: 28669 $</code>
   */
  public static final String REVISION = "$Revision: 28669 $";

  /**
   * Default width of 80; setSize accepts only positive values, but keyword display can still set
   * it to the value's length, including 0.
   */
  protected int size = 80;
  /**
   * -1 is the unset default; setMaxlength accepts only positive values, so once set it cannot
   * return to -1.
   */
  protected int maxlength = -1;
  protected String unitBefore = null;
  protected String unitAfter = null;
  /**
   * Stored and returned through its accessors, but not read by getWidgetEditor.
   */
  protected String path = null;

  @Override
  public String getWidgetEditor(int index, String lang, String service) {
    StringBuffer buf = new StringBuffer(1024);

    if (Util.notEmpty(unitBefore)) {
      WidgetUtil.printUnits(buf, unitBefore);
    }

    // The value slot is index divided by the inherited getComponentCount.
    String val = getValue(index / getComponentCount(), "");

    String type = "text";

    final String inputAttrs = getCustomAttributes() + " " + Util.getString(getInputTitle(index / getComponentCount(), lang), "");

    // In keyword display, the size fits the length of the value
    if (isKeywordDisplay()) {
      // For example, a value of "abc" sets size to 3. The field itself changes, so later renders
      // of this widget keep that width even outside keyword display.
      size = val != null ? val.length() : size;
    }

    switch (editorUI) {
      // No break here: mode 8 only changes the type, then falls through to the shared input
      // rendering below.
      case 8:
        type = "password";

      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 9:
      case 35:
      case 36:

        // Required fields get a " req" suffix added to the formTextfield class.
        final String aroundClass = isRequired() ? " req" : "";

        final WidgetManager widgetMgr = WidgetManager.getInstance();
        buf.append(widgetMgr.getInputText(type,
                                       widgetName,
                                       val,
                                       "formTextfield" + aroundClass,
                                       disabled,
                                       service,
                                       size,
                                       maxlength,
                                       tabIndex + index,
                                       inputAttrs,
                                       lang));
        break;
    }

    if (Util.notEmpty(unitAfter)) {
      WidgetUtil.printUnits(buf, unitAfter);
    }

    // Runs after the unit text, so the icon follows it. The icon path, message key and script
    // differ by mode: 4 and 5 open the image chooser, 9 the color chooser, and 35 and 36 the media
    // chooser.
    switch (editorUI) {
      case 4:
        // TODO : find how to pass the path
        String title = JcmsUtil.glp(lang, "ui.work.mediabrowser.chooser.insertimg");
        buf.append("&nbsp;")
           .append(WidgetManager.getInstance()
                                .getIcon("images/daldator/icons/list.gif",
                                         title,
                                         null,
                                         "action",
                                         "cursor: pointer;",
                                         "return JCMS.form.Widget.openImageChooser(this);",
                                         null));
        break;
      case 5:
        // TODO : find how to pass the path
        title = JcmsUtil.glp(lang, "ui.work.mediabrowser.chooser.insertimg");
        buf.append("&nbsp;")
           .append(WidgetManager.getInstance()
                                .getIcon("images/daldator/icons/list.gif",
                                         title,
                                         null,
                                         "action",
                                         "cursor: pointer;",
                                         "return JCMS.form.Widget.openImageChooser(this);",
                                         null));
        break;
      case 9:
        title = JcmsUtil.glp(lang, "ui.com.alt.color-chooser");
        buf.append("&nbsp;")
           .append(WidgetManager.getInstance()
                                .getIcon("ss_color_wheel",
                                         title,
                                         null,
                                         "action",
                                         "cursor: pointer;",
                                         "return JCMS.form.Widget.openColorChooser(this);",
                                         null));
        break;
      case 35:
        // TODO : find how to pass the path
        title = JcmsUtil.glp(lang, "ui.work.mediabrowser.chooser.insert");
        buf.append("&nbsp;")
           .append(WidgetManager.getInstance()
                                .getIcon("images/daldator/icons/media/mediaBrowser.gif",
                                         title,
                                         null,
                                         "action",
                                         "cursor: pointer;",
                                         "return JCMS.form.Widget.openMediaChooser(this);",
                                         null));
        break;
      case 36:
        // TODO : find how to pass the path
        title = JcmsUtil.glp(lang, "ui.work.mediabrowser.chooser.insert");
        buf.append("&nbsp;")
           .append(WidgetManager.getInstance()
                                .getIcon("images/daldator/icons/media/mediaBrowser.gif",
                                         title,
                                         null,
                                         "action",
                                         "cursor: pointer;",
                                         "return JCMS.form.Widget.openMediaChooser(this);",
                                         null));
        break;
    }

    return buf.toString();
  }

  public int getSize() {
    return size;
  }

  /**
   * Sets the <code>size</code>.
   * 
   * @param size the new <code>size</code>
   */
  public void setSize(int size) {
    // Zero or negative sizes are ignored and leave the current width unchanged.
    if (size > 0) {
      this.size = size;
    }
  }

  public int getMaxlength() {
    return maxlength;
  }

  /**
   * Sets the <code>maxlength</code>.
   * 
   * @param maxlength the new <code>maxlength</code>
   */
  public void setMaxlength(int maxlength) {
    if (maxlength > 0) {
      this.maxlength = maxlength;
    }
  }

  public String getUnitBefore() {
    return unitBefore;
  }

  /**
   * Sets the <code>unitBefore</code>.
   * 
   * @param unitBefore the new <code>unitBefore</code>
   */
  public void setUnitBefore(String unitBefore) {
    this.unitBefore = unitBefore;
  }

  public String getUnitAfter() {
    return unitAfter;
  }

  /**
   * Sets the <code>unitAfter</code>.
   * 
   * @param unitAfter the new <code>unitAfter</code>
   */
  public void setUnitAfter(String unitAfter) {
    this.unitAfter = unitAfter;
  }

  public String getPath() {
    return path;
  }

  /**
   * Sets the <code>path</code>.
   * 
   * @param path the new <code>path</code>
   */
  public void setPath(String path) {
    this.path = path;
  }
}
