/*
 * Renders an enumerated field as a list of radio or check boxes, a multi-selection list box, or a
 * drop-down or combo menu, picked by editorUI, with options taken from enumValues and labels from
 * enumLabels. initWidget pins itemCount before the base initialisation, and getComponentCount
 * reports how many inputs each mode draws. getWidgetEditor divides its index by that count to find
 * which stored value it renders. getWidget adds an empty hidden field named after the widget when
 * printHiddenField allows it, and getAddComponentCount reports that extra input. Both setters take
 * either a String[] or a Collection and ignore null.
 */
package com.daldator.jcms.widget;

import com.daldator.util.ServletUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.SortedSet;

/**
 * Field of editorUI 
 * <ul>
 *  <li><code>13</code> => bullet List (generate Checkbox or Radio boxes)</li>
 *  <li><code>14</code> => check boxes</li>
 *  <li><code>15</code> => List box (multi-selection)</li>
 *  <li><code>16</code> => single dropdown menu (no entry between a select and a file)</li>
 *  <li><code>17</code> => editable dropdown menu (no entry between a select and a file)</li>
 *  <li><code>18</code> => undefined dropdown menu (case of select when reloading a page)</li>
 *  <li><code>19</code> => JS defined dropdown menu</li>
 *  <li><code>20</code> => "File" list box</li>
 * </ul>
 */
public class EnumerateWidget extends AbstractWidget {

  /**
   * @daldator.svn <code>$Revision: 29757 $</code>
   */
  public static final String REVISION = "$Revision: 29757 $";

  /**
   * Labels are matched to enumValues by position; when still null at render time, getWidgetEditor
   * copies enumValues in here, so the values double as labels.
   */
  protected Collection enumLabels = null;
  protected Collection enumValues = null;
  /**
   * Number of visible rows, used only by the list box of mode 15; setSize keeps the default of 5
   * unless given a positive value.
   */
  protected int size = 5;

  /**
   * Return a boolean to add hidden field
   */
  protected boolean printHiddenField() {
    // Modes 14 and 15 always get the hidden field, while modes 16, 18 and 19 get it only when
    // itemCount is above 1. For example, mode 16 with itemCount 1 gives false, and with itemCount
    // 3 gives true. The field carries the widget name with an empty value, so the form submits
    // that name besides whatever the visible inputs post.
    return editorUI == 14 || editorUI == 15 ||
    // for select force submit even if there is only one value
    (itemCount > 1 &&
    // 16 => single dropdown menu
        (editorUI == 16 ||
         // 19 => javascript defined dropdown menu
         editorUI == 19 ||
         // 18 => case of select when reloading a page, the value is undefined
         editorUI == 18));
  }

  @Override
  public void initWidget() {
    // Modes 13, 14 and 15 force itemCount to 1 before super.initWidget runs, so the base
    // initialisation already sees a single item.
    if (editorUI == 14 || editorUI == 15 || editorUI == 13) {
      itemCount = 1;
    }
    super.initWidget();
  }

  /**
   * Override method for adding hidden fields
   * 
   * @see AbstractWidget#getWidget()
   */
  @Override
  public String getWidget() {
    // The hidden field goes after the markup from the base class, inside the same buffer.
    StringBuffer buffer = new StringBuffer(super.getWidget());
    if (printHiddenField()) {
      WidgetUtil.printHiddenField(buffer, widgetName, "");
    }
    return buffer.toString();
  }

  @Override
  public String getWidgetEditor(final int index, String lang, String onChange) {
    final StringBuffer buffer = new StringBuffer(1024);

    // The fallback is written into the field, so it persists for later calls as well.
    if (enumLabels == null) {
      enumLabels = enumValues;
    }
    // Each value owns getComponentCount() consecutive indexes. For example, mode 13 with four enum
    // values gives a count of 4, and index 6 maps to value 1. An empty enumValues makes the count
    // 0, so the guard divides by 1 instead.
    int c = index / (getComponentCount() > 0 ? getComponentCount() : 1);
    String inputAttrs = getCustomAttributes() + " " + getInputTitle(c, lang);
    switch (editorUI) {
      case 13:
        final Collection selectedValues = getAllValues();
        // One unique DOM id is made per enum value, and the first one is kept in firstInputID.
        SortedSet idSet = ServletUtil.generateUniqueDOMIdCollection(context.getRequest(), widgetName, enumValues.size());
        firstInputID = (String) idSet.first();
        // The sixth argument is false here and true in case 14, the check-box mode; apart from the
        // idSet, the two calls differ only in that flag.
        WidgetUtil.printInputBoxList(buffer,
                                     idSet,
                                     widgetName,
                                     enumValues,
                                     enumLabels,
                                     false,
                                     selectedValues,
                                     true,
                                     disabled,
                                     tabIndex + index,
                                     inputAttrs,
                                     lang);
        break;
      case 14:
        final Collection selectedValues2 = getAllValues();
        idSet = ServletUtil.generateUniqueDOMIdCollection(context.getRequest(), widgetName, enumValues.size());
        firstInputID = (String) idSet.first();
        WidgetUtil.printInputBoxList(buffer,
                                     idSet,
                                     widgetName,
                                     enumValues,
                                     enumLabels,
                                     true,
                                     selectedValues2,
                                     true,
                                     disabled,
                                     tabIndex + index,
                                     inputAttrs,
                                     lang);
        break;
      case 15:
        final Collection selectedValues3 = getAllValues();
        // The list box is the only mode that uses size and passes onChange through to WidgetUtil.
        WidgetUtil.printInputListBox(buffer,
                                     onChange,
                                     widgetName,
                                     size,
                                     enumValues,
                                     enumLabels,
                                     selectedValues3,
                                     disabled,
                                     tabIndex + index,
                                     inputAttrs,
                                     lang);
        break;
      case 16:
        final WidgetManager widgetMgr = WidgetManager.getInstance();
        // The seventh argument is false only when the field is required and itemCount is 1; in
        // every other case it is true.
        buffer.append(widgetMgr.getSelectField(widgetName,
                                               enumLabels,
                                               enumValues,
                                               getValue(c, null),
                                               "formSelectbox",
                                               disabled,
                                               !required || itemCount > 1,
                                               onChange,
                                               tabIndex + index,
                                               inputAttrs,
                                               lang));
        // forceUpDown is set only by the drop-down and combo branches: 16, the multi-item path of
        // 17, 18 and 19.
        forceUpDown = true;
        break;
      case 17:
        // With a single item, mode 17 draws a box list like mode 13 but passes false as the eighth
        // argument. With more items, it draws a combo box for value c. This choice matches
        // getComponentCount, which also depends on itemCount == 1.
        if (itemCount == 1) {
          final Collection selectedValues4 = getAllValues();
          idSet = ServletUtil.generateUniqueDOMIdCollection(context.getRequest(), widgetName, enumValues.size());
          firstInputID = (String) idSet.first();
          WidgetUtil.printInputBoxList(buffer,
                                       idSet,
                                       widgetName,
                                       enumValues,
                                       enumLabels,
                                       false,
                                       selectedValues4,
                                       false,
                                       disabled,
                                       tabIndex + index,
                                       inputAttrs,
                                       lang);
        } else {
          WidgetUtil.printInputComboBox(buffer,
                                        onChange,
                                        widgetName,
                                        enumValues,
                                        enumLabels,
                                        getValue(c, null),
                                        true,
                                        tabIndex + index,
                                        disabled,
                                        inputAttrs,
                                        lang);
          forceUpDown = true;
        }
        break;
      case 18: // the value is cleared
      case 19: // the value is defined by JS
        // For modes 18 and 19, any labels set earlier are replaced by the values themselves.
        enumLabels = enumValues;
        WidgetUtil.printInputComboBox(buffer,
                                      onChange,
                                      widgetName,
                                      enumValues,
                                      enumLabels,
                                      getValue(c, null),
                                      (!required || itemCount > 1),
                                      tabIndex + index,
                                      disabled,
                                      inputAttrs,
                                      lang);
        forceUpDown = true;
        break;
    }

    return buffer.toString();
  }

  @Override
  public int getComponentCount() {
    // Modes not listed in the switch count as 1. Modes 13 and 14, and mode 17 with one item, draw
    // one input per enum value, so they count enumValues.size().
    int count = 1;
    switch (editorUI) {
      case 13:
      case 14:
        count = enumValues.size();
        break;
      case 15:
      case 16:
      case 18:
      case 19:
      case 20: // => File list Box
        count = 1;
        break;
      case 17:
        count = itemCount == 1 ? enumValues.size() : 1;
        break;
    }
    return count;
  }

  @Override
  public int getAddComponentCount() {
    // Counts the hidden field that getWidget adds, so this always agrees with printHiddenField.
    if (printHiddenField()) {
      return 1;
    }
    return 0;
  }

  public Collection getEnumLabels() {
    return enumLabels;
  }

  /**
   * A String[] is wrapped with Arrays.asList, a fixed-size list backed by the array. Any other
   * non-null object is cast to Collection and throws ClassCastException if it is not one. Null
   * leaves the previous labels in place.
   */
  public void setEnumLabels(Object enumLabels) {
    if (enumLabels == null) {
      return;
    }
    if (enumLabels instanceof String[]) {
      this.enumLabels = Arrays.asList((String[]) enumLabels);
    } else {
      this.enumLabels = (Collection) enumLabels;
    }
  }

  public Collection getEnumValues() {
    return enumValues;
  }

  public void setEnumValues(Object values) {
    if (values == null) {
      return;
    }
    // Same conversion rules as setEnumLabels: arrays are wrapped, other objects are cast, and null
    // is ignored.
    if (values instanceof String[]) {
      enumValues = Arrays.asList((String[]) values);
    } else {
      enumValues = (Collection) values;
    }
  }

  public void setSize(int s) {
    if (s > 0) {
      size = s;
    }
  }

  public int getSize() {
    return size;
  }
}
