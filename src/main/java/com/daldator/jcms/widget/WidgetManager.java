/*
 * Builds HTML form controls as strings: text inputs, text areas, paired visible and hidden chooser
 * fields, select lists, icons and tooltips. A single shared instance is created lazily. Each
 * builder appends attributes in a fixed order to a StringBuilder and writes an optional attribute
 * only when its value is non-empty or above zero. Most builders begin with the output of
 * getLangAttributes. The Channel, read once in init, supplies the current request for the
 * rich-text switch and the language settings. getLinkField calls getInputText twice, so a change
 * to the input format changes both of its fields.
 */
package com.daldator.jcms.widget;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.taglib.TooltipTag;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class WidgetManager {

  /**
   * Stays null until the first getInstance call creates it.
   */
  private static WidgetManager singleton = null;

  private Channel              channel;

  private WidgetManager() {}

  /**
   * Synchronized so that concurrent first calls create only one instance, and init runs before the
   * instance is published, so channel is set for every caller.
   */
  public static synchronized WidgetManager getInstance() {

    if (singleton != null) {
      return singleton;
    }

    singleton = new WidgetManager();
    singleton.init();

    return singleton;
  }

  private void init() {
    channel = Channel.getChannel();
  }

  /**
   * True only when a current request exists and its "wysiwygDisabled" parameter converts to true;
   * a missing request or parameter gives false.
   */
  public boolean isRichTextDisabled() {

    HttpServletRequest req = channel.getCurrentServletRequest();
    return req != null && Util.toBoolean(req.getParameter("wysiwygDisabled"), false);
  }

  /**
   * Writes one self-closing input element. The value is passed through escapeInputQuote because it
   * sits inside double quotes, while the other attributes use single quotes. size, maxLength and
   * tabIndex are written only when above zero, so 0 leaves them unset. Example: type "text", value
   * "a", size 0 and maxLength 20 give type='text' value="a" maxlength='20' and no size attribute.
   */
  public String getInputText(String type,
                             String name,
                             String value,
                             String cssClasses,
                             boolean disabled,
                             String id,
                             int size,
                             int maxLength,
                             int tabIndex,
                             String attributes,
                             String lang) {
    StringBuilder inputTextBuff = new StringBuilder(300);
    inputTextBuff.append("<input ").append(getLangAttributes(lang)).append("class='").append(cssClasses).append("' ").append("type='").append(type).append("' ").append("value=\"").append(Util.escapeInputQuote(value)).append("\" ");

    if (Util.notEmpty(name)) {
      inputTextBuff.append("name='").append(name).append("' ");
    }

    if (disabled) {
      inputTextBuff.append("disabled='disabled' ");
    }

    if (Util.notEmpty(attributes)) {
      inputTextBuff.append(attributes).append(" ");
    }

    if (Util.notEmpty(id)) {
      inputTextBuff.append("id='").append(id).append("' ");
    }

    if (size > 0) {
      inputTextBuff.append("size='").append(size).append("' ");
    }

    if (maxLength > 0) {
      inputTextBuff.append("maxlength='").append(maxLength).append("' ");
    }

    if (tabIndex > 0) {
      inputTextBuff.append("tabindex='").append(tabIndex).append("' ");
    }

    inputTextBuff.append(" />");

    return inputTextBuff.toString();
  }

  /**
   * Writes a textarea with the same attribute rules as getInputText, where cols, rows and tabIndex
   * appear only when positive. The body is either fully HTML-escaped or, when escapeContent is
   * false, has only '<' replaced.
   */
  public String getTextArea(String name,
                            String content,
                            String cssClasses,
                            boolean disabled,
                            boolean escapeContent,
                            String id,
                            int cols,
                            int rows,
                            int tabIndex,
                            String attributes,
                            String lang) {
    StringBuilder textAreaBuff = new StringBuilder(1024);
    textAreaBuff.append("<textarea ").append(getLangAttributes(lang)).append("class='").append(cssClasses).append("' ");

    if (Util.notEmpty(name)) {
      textAreaBuff.append("name='").append(name).append("' ");
    }

    if (Util.notEmpty(attributes)) {
      textAreaBuff.append(attributes).append(" ");
    }

    if (disabled) {
      textAreaBuff.append("disabled='disabled' ");
    }

    if (Util.notEmpty(id)) {
      textAreaBuff.append("id='").append(id).append("' ");
    }

    if (cols > 0) {
      textAreaBuff.append("cols='").append(cols).append("' ");
    }

    if (rows > 0) {
      textAreaBuff.append("rows='").append(rows).append("' ");
    }

    if (tabIndex > 0) {
      textAreaBuff.append("tabindex='").append(tabIndex).append("' ");
    }

    textAreaBuff.append(">");
    if (escapeContent) {
      textAreaBuff.append(Util.escapeHtml(content));
    } else {
      // When the content is not fully escaped, only '<' becomes &lt;. A literal "</textarea>" in
      // the content therefore cannot close the element early.
      textAreaBuff.append(Util.replace(content, "<", "&lt;"));
    }

    textAreaBuff.append("</textarea>");

    return textAreaBuff.toString();

  }

  /**
   * Writes two inputs. The visible one shows display and has no name or id. The hidden one, styled
   * display: none, carries name, id and the submitted value, with size, maxlength and tabindex
   * left unset. Example: value "42" and display "Report" show Report to the user while 42 is
   * submitted under name.
   */
  public String getLinkField(String name,
                             String value,
                             String display,
                             String cssClass,
                             boolean disabled,
                             String id,
                             int size,
                             int maxLength,
                             int tabIndex,
                             String attributes,
                             String lang) {

    String visibleClasses = "formTextfield formChooserLabelfield " + Util.getString(cssClass, "");
    String hiddenClasses = "formTextfield formChooserfield";

    StringBuilder buffout = new StringBuilder(1024);
    buffout.append(getInputText("text", null, display, visibleClasses, disabled, null, size, maxLength, tabIndex, attributes, lang));
    buffout.append(getInputText("text", name, value, hiddenClasses, disabled, id, 0, 0, 0, "style='display: none;'", lang));

    return buffout.toString();
  }

  /**
   * Writes a select whose options are paired by position. Labels come from options and submitted
   * values come from values, so both collections must iterate in matching order.
   */
  public String getSelectField(String name,
                               Collection<?> options,
                               Collection<?> values,
                               Object selectedValue,
                               String cssClasses,
                               boolean disabled,
                               boolean emptyOption,
                               String id,
                               int tabIndex,
                               String attributes,
                               String lang) {

    StringBuilder selectBuff = new StringBuilder(300);
    selectBuff.append("<select ").append(getLangAttributes(lang)).append("class='").append(cssClasses).append("' ");

    if (Util.notEmpty(name)) {
      selectBuff.append("name='").append(name).append("' ");
    }

    if (disabled) {
      selectBuff.append("disabled='disabled' ");
    }

    if (Util.notEmpty(attributes)) {
      selectBuff.append(attributes).append(" ");
    }

    if (Util.notEmpty(id)) {
      selectBuff.append("id='").append(id).append("' ");
    }

    if (tabIndex > 0) {
      selectBuff.append("tabindex='").append(tabIndex).append("' ");
    }

    selectBuff.append(" >");

    // The blank option is written before the size check, so it still appears when the list is then
    // closed with no other options.
    if (emptyOption) {
      selectBuff.append("<option></option>");
    }

    // Null collections or collections of different sizes close the select with no paired options.
    // Example: three labels with two values give an empty select, or one holding only the blank
    // option.
    if (options == null || values == null || options.size() != values.size()) {
      selectBuff.append("</select>");
      return selectBuff.toString();
    }

    Iterator valueIt = values.iterator();
    Iterator optionIt = options.iterator();
    while (valueIt.hasNext() && optionIt.hasNext()) {

      Object option = optionIt.next();

      Object valueId = valueIt.next();
      // A Data value is replaced by its id, and that id is both written and compared by equals
      // with selectedValue. To mark a Data entry as selected, selectedValue must therefore equal
      // the id.
      if (valueId instanceof Data) {
        valueId = ((Data) valueId).getId();
      }

      selectBuff.append("\n  <option value=\"").append(Util.escapeInputQuote(valueId.toString())).append("\" ");

      if (selectedValue != null && selectedValue.equals(valueId)) {
        selectBuff.append("selected='selected'");
      }

      selectBuff.append(">").append(option).append("</option>\n");
    }
    selectBuff.append("\n</select>");

    return selectBuff.toString();
  }

  /**
   * Returns "" for an empty src. A src starting with "ss_" becomes a sprite class placed after
   * "ss_sprite", and the image source becomes "s.gif". Example: src "ss_add" with cssClasses "big"
   * gives src='s.gif' and class="icon ss_sprite ss_add big".
   */
  public String getIcon(String src, String iconTitle, String alt, String cssClasses, String style, String onClick, String id) {

    if (Util.isEmpty(src)) {
      return "";
    }

    if (src.startsWith("ss_")) {
      cssClasses = "ss_sprite " + src + " " + cssClasses;
      src = "s.gif";
    }

    StringBuilder imgBuff = new StringBuilder(300);
    imgBuff.append("<img src='").append(src).append("'");

    if (Util.notEmpty(id)) {
      imgBuff.append(" id='").append(id).append("'");
    }

    if (Util.notEmpty(style)) {
      imgBuff.append(" style='").append(style).append("'");
    }

    if (Util.notEmpty(onClick)) {
      imgBuff.append(" onclick='").append(onClick).append("'");
    }

    // alt is always written and is empty when none is given.
    imgBuff.append(" alt='").append(Util.getString(alt, "")).append("'");
    imgBuff.append(" class=\"icon ").append(cssClasses).append("\"");
    imgBuff.append(" title=\"").append(Util.escapeInputQuote(iconTitle)).append("\"  />");

    return imgBuff.toString();
  }

  /**
   * Text containing a space is used as a literal tooltip title, while text with no space is passed
   * as a property key. Both use the "details-widget" style. A null text throws at indexOf.
   */
  public String getTooltip(String text) {
    if (text.indexOf(' ') >= 0) {
      return TooltipTag.getTooltipForTitle(text, null, "details-widget");
    }
    return TooltipTag.getTooltipForProperty(text, null, null, "details-widget");
  }

  /**
   * Returns "" when advanced i18n is off, so callers can prepend the result unconditionally.
   * Otherwise lang defaults to the channel language and fills lang, xml:lang and dir, with a
   * trailing space before the next attribute. Example: "en" gives lang='en' xml:lang='en' dir='…'
   * followed by the channel's direction for en.
   */
  public String getLangAttributes(String lang) {
    if (!channel.isUsingAdvancedI18N()) {
      return "";
    }
    lang = Util.getString(lang, channel.getLanguage());
    return "lang='" + lang + "' xml:lang='" + lang + "' dir='" + channel.getLanguageDirection(lang) + "' ";
  }

}
