/*
 * Builds HTML snippets as strings, or appends them to a StringBuffer the caller passes in: icons,
 * buttons, hidden fields, checkboxes and radios, select boxes, labels, rich text areas and chooser
 * links. The String-returning variants wrap the buffer-based printers, and both kinds append in
 * call order, so a form is built by calling printers one after another on the same buffer. It also
 * maps an editor name, the part of a property key after its last dot, to a ControlSettings
 * template through PropertyEditor, getPropertyEditor, getShortProperty and getControlSettings. The
 * static channel, taken once when the class loads, supplies class lookups, language attributes and
 * data source labels. HttpUtil encodes only some values (alt, title, button text, option values,
 * script arguments); names, ids, css classes, labels and extra attributes are written as given.
 */
package com.daldator.jcms.widget;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.taglib.TooltipTag;
import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.impl.BooleanSettings;
import com.daldator.jcms.taglib.settings.impl.CategorySettings;
import com.daldator.jcms.taglib.settings.impl.ColorSettings;
import com.daldator.jcms.taglib.settings.impl.GroupSettings;
import com.daldator.jcms.taglib.settings.impl.ImagePathSettings;
import com.daldator.jcms.taglib.settings.impl.MediaPathSettings;
import com.daldator.jcms.taglib.settings.impl.MemberSettings;
import com.daldator.jcms.taglib.settings.impl.NumberSettings;
import com.daldator.jcms.taglib.settings.impl.PasswordSettings;
import com.daldator.jcms.taglib.settings.impl.PublicationSettings;
import com.daldator.jcms.taglib.settings.impl.RichTextAreaSettings;
import com.daldator.jcms.taglib.settings.impl.TextAreaSettings;
import com.daldator.jcms.taglib.settings.impl.TextFieldSettings;
import com.daldator.jcms.taglib.settings.impl.TypeSettings;
import com.daldator.jcms.taglib.settings.impl.WorkspaceSettings;
import com.daldator.util.DBUtil;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This class helps to generate some HTML code like buttons, form elements or
 * widget related snippets.
 */
public class WidgetUtil implements JcmsConstants {

  /** Revision number */
  public static final String REVISION = "$Revision: 129318 $";

  /**
   * Read once, when the class loads, and shared by every call. getTypeSettings,
   * printDataSourceSelect and printLangAttributes use it, while printMandatory and
   * printRichTextZone call Channel.getChannel() again on each call.
   */
  private static Channel channel = Channel.getChannel();

  /** Css style for button */
  public static final String CSS_BUTTON = "btn btn-default";

  /** Css style for main button (opCreate, opUpdate, ...) */
  public static final String CSS_MAIN_BUTTON = "btn btn-primary";

  /** Css style for form textarea */
  public static final String CSS_TEXTAREA = "formTextarea";

  /** Css style for form rich text */
  public static final String CSS_RICHTEXT = "formRichText";

  /** Css style for form rich text popup */
  public static final String CSS_RICHTEXT_POPUP = "formRichTextPopup";

  /** Css style for form check box */
  public static final String CSS_CHECKBOX = "formCheckbox";

  /** Css style for form radio box */
  public static final String CSS_RADIOBOX = "formRadiobox";

  /** Css style for form label box */
  public static final String CSS_LABELBOX = "formLabelbox";

  /** Css style for form combo box */
  public static final String CSS_COMBOBOX = "formCombobox";

  /** Css style for form select box */
  public static final String CSS_SELECTBOX = "formSelectbox";

  /** Css style for form list box */
  public static final String CSS_LISTBOX = "formListbox";

  /** Css style for form text field */
  public static final String CSS_TEXTFIELD = "formTextfield";

  /** Css style for form upload field */
  public static final String CSS_UPLOADFIELD = "formUploadfield";

  /** Css style for form chooser field */
  public static final String CSS_CHOOSERFIELD = "formChooserfield";

  /** Css style for form chooser label field */
  public static final String CSS_CHOOSERLABELFIELD = "formChooserLabelfield";

  /** Css style for form units */
  public static final String CSS_UNITS = "formUnits";

  /** Css style for mandatory */
  public static final String CSS_MANDATORY = "formMandatory";

  /** Css style for form label */
  public static final String CSS_LABEL = "formLabel";

  /** Css style for form description */
  public static final String CSS_DESCRIPTION = "formDescription";

  /** Css style for form Info */
  public static final String CSS_INFO = "formInfo";

  /** Edit icon */
  public static final String ICON_EDIT = "images/daldator/icons/edit.gif";

  /** Clear icon */
  public static final String ICON_CLEAR = "images/daldator/icons/delete.gif";

  /** Plus icon */
  public static final String ICON_PLUS = "images/daldator/icons/addItem.gif";

  /** Field up icon */
  public static final String ICON_FIELD_UP = "images/daldator/icons/fieldUp.gif";

  /** Field down icon */
  public static final String ICON_FIELD_DOWN = "images/daldator/icons/fieldDown.gif";

  /** Arrow up icon */
  public static final String ICON_ARROW_UP = "images/daldator/icons/arrowup.gif";

  /** Arrow down icon */
  public static final String ICON_ARROW_DOWN = "images/daldator/icons/arrowdown.gif";

  /** Arrow left icon */
  public static final String ICON_ARROW_LEFT = "images/daldator/icons/arrowleft.gif";

  /** Arrow right icon */
  public static final String ICON_ARROW_RIGHT = "images/daldator/icons/arrowright.gif";

  /** Trash icon */
  public static final String ICON_TRASH = "images/daldator/icons/remove.gif";

  /** Date icon */
  public static final String ICON_DATE = "images/daldator/icons/calendar.gif";

  /** Folder icon */
  public static final String ICON_FOLDER = "images/daldator/icons/folder.gif";

  /** Image chooser icon */
  public static final String ICON_IMAGE_CHOOSER = "images/daldator/icons/list.gif";

  /** Media chooser icon */
  public static final String ICON_MEDIA_CHOOSER = "images/daldator/icons/media/mediaBrowser.gif";

  /** Color chooser icon */
  public static final String ICON_COLOR_CHOOSER = "images/daldator/icons/colorchooser.gif";

  /** Query icon */
  public static final String ICON_QUERY_CHOOSER = "images/daldator/icons/portal/interfaces/PortalQuery.gif";

  /** Member icon */
  public static final String ICON_MEMBER_CHOOSER = "images/daldator/icons/list.gif";

  /** Group icon */
  public static final String ICON_GROUP_CHOOSER = "images/daldator/icons/list.gif";

  /** Workspace icon */
  public static final String ICON_WORKSPACE_CHOOSER = "images/daldator/icons/list.gif";

  /** Category icon */
  public static final String ICON_CATEGORY_CHOOSER = "images/daldator/icons/list.gif";

  /** Publication icon */
  public static final String ICON_PUB_CHOOSER = "images/daldator/icons/list.gif";

  /** DBRecord icon */
  public static final String ICON_DBRECORD_CHOOSER = "images/daldator/icons/dblist.gif";

  /** Document icon */
  public static final String ICON_DOC_CHOOSER = "images/daldator/icons/upload.gif";

  /** Document re-upload icon */
  public static final String ICON_DOC_RECHOOSER = "images/daldator/icons/reupload.gif";

  /** ACL icon */
  public static final String ICON_ACL_CHOOSER = "images/daldator/icons/list.gif";

  /** Multilang */
  public static final String ICON_MULTILANG = "images/daldator/icons/ml.gif";

  /** Sprite Clear */
  public static final String SPRITE_CLEAR = "ss_cross";

  /** Sprite Remove */
  public static final String SPRITE_REMOVE = "ss_delete";

  /** Sprite Add */
  public static final String SPRITE_ADD = "ss_add";

  /** Sprite Color */
  public static final String SPRITE_COLOR_CHOOSER = "ss_color_wheel";

  /** Sprite Image Chooser */
  public static final String SPRITE_IMAGE_CHOOSER = "ss_folder_image";

  /** Sprite Media Chooser */
  public static final String SPRITE_MEDIA_CHOOSER = "ss_folder_camera";

  /** Sprite Document Chooser */
  public static final String SPRITE_DOC_CHOOSER = "ss_folder_go";

  /** Sprite Publication Chooser */
  public static final String SPRITE_PUB_CHOOSER = "ss_folder_page";

  /** Sprite Category Chooser */
  public static final String SPRITE_CAT_CHOOSER = "ss_folder_add";

  /** Sprite Eye */
  public static final String SPRITE_EYE = "ss_eye";

  /** Sprite Document Eye */
  public static final String SPRITE_DOC_EYE = "ss_textfield";

  /** Sprite for date */
  public static final String SPRITE_DATE = "ss_date_chr";

  /** Sprite for Query chooser */
  public static final String SPRITE_QUERY_CHOOSER = "ss_query_chr";

  /** Sprite Member Chooser */
  public static final String SPRITE_MEMBER_CHOOSER = "ss_mbr_chr";

  /** Sprite group chooser */
  public static final String SPRITE_GROUP_CHOOSER = "ss_grp_chr";

  /** Sprite Workspace Chooser */
  public static final String SPRITE_WORKSPACE_CHOOSER = "ss_wrk_chr";

  /** Sprite Category Chooser */
  public static final String SPRITE_CATEGORY_CHOOSER = "ss_cat_chr";

  /** Sprite ACL Chooser */
  public static final String SPRITE_ACL_CHOOSER = "ss_acl_chr";

  /** Class prefix for multiple types property editor */
  private static final String CHOOSER_TYPES_PREFIX = "chooser-types-";

  /** Class prefix for type property editor */
  private static final String CHOOSER_TYPE_PREFIX = "chooser-type-";

  /**
   * Request attribute key that printRichTextZone sets to TRUE. Prefixing it with the class name
   * keeps it apart from other request attributes.
   */
  public static final String HAS_RICHTEXT = WidgetUtil.class.getName() + ".HAS_RICHTEXT";

  /**
   * Each constant pairs an editor name, as it appears at the end of a property key, with a
   * settings template. fromEditorName resolves a name to a constant, and getControlSettings hands
   * out a clone of the template, never the template itself.
   */
  public static enum PropertyEditor {

    NUMBER("number", new NumberSettings()),

    PASSWORD("pwd", new PasswordSettings()),

    CRYPT("crypt", new PasswordSettings()),

    TEXTAREA("area", new TextAreaSettings()),

    /**
     * The boolean editor's template has select() already applied, so every clone taken from it
     * starts with that option.
     */
    BOOLEAN("boolean", new BooleanSettings().select()),

    // Chooser

    CHOOSER_COLOR("chooser-color", new ColorSettings()),

    CHOOSER_IMAGE("chooser-image", new ImagePathSettings()),

    CHOOSER_MEDIA("chooser-media", new MediaPathSettings()),

    CHOOSER_CATEGORY("chooser-category", new CategorySettings()),

    /**
     * Same chooser as CHOOSER_CATEGORY, but its template allows several categories to be picked.
     */
    CHOOSER_CATEGORY_MULTIPLE("chooser-category-multiple", new CategorySettings().multiple()),

    CHOOSER_MEMBER("chooser-member", new MemberSettings()),

    CHOOSER_GROUP("chooser-group", new GroupSettings()),

    CHOOSER_WORKSPACE("chooser-workspace", new WorkspaceSettings()),

    CHOOSER_PUBLICATION("chooser-publication", new PublicationSettings()),

    /**
     * The content, document and portal choosers reuse the publication chooser and limit it with
     * superType. The document one also calls disableFileInput.
     */
    CHOOSER_CONTENT("chooser-content", new PublicationSettings().superType(Content.class)),

    CHOOSER_DOCUMENT("chooser-document", new PublicationSettings().disableFileInput().superType(FileDocument.class)),

    CHOOSER_PORTAL("chooser-portal", new PublicationSettings().superType(PortalInterface.class)),

    /**
     * Generic type chooser, limited to Content and UserContent. fromEditorName falls back to it
     * for any "chooser-type-..." name, and getControlSettings uses it when getTypeSettings cannot
     * resolve the named class.
     */
    CHOOSER_TYPE("chooser-type", new TypeSettings().uniqueValue(" ").superType(Content.class, UserContent.class).acceptSuperType()),

    CHOOSER_TYPES("chooser-types", new TypeSettings().uniqueValue(" ").superType(Content.class, UserContent.class).acceptSuperType().multiple()),

    /**
     * No settings template, so getControlSettings on this constant returns null, and
     * WidgetUtil.getControlSettings("jsp") returns null rather than a text field.
     */
    JSP("jsp", null);

    /**
     * Editor name matched exactly by fromEditorName and returned by getPropertyEditor.
     */
    private String name;

    /**
     * Template shared by every caller of the constant. It is only handed out as a clone, so one
     * caller's changes to its settings do not reach the next caller.
     */
    private ControlSettings<?> controlSettings;

    PropertyEditor(String name, ControlSettings<?> controlSettings) {
      this.name = name;
      this.controlSettings = controlSettings;
    }

    public String getName() {
      return name;
    }

    /**
     * Returns a fresh clone on each call. It returns null for JSP, and also when the template
     * cannot be cloned, so callers must accept null.
     */
    public ControlSettings<?> getControlSettings() {
      try {
        // The null check keeps JSP from calling clone on a missing template.
        return controlSettings != null ? controlSettings.clone() : null;
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }

    /**
     * Returns null for an empty name, for an unknown name and for custom editors. The prefix tests
     * come before the exact-name loop, so "chooser-type-Article" gives CHOOSER_TYPE even though no
     * constant carries that name.
     */
    public static PropertyEditor fromEditorName(String editorName) {
      if (Util.notEmpty(editorName)) {
        // The two prefixes do not overlap. "chooser-types-X" differs from "chooser-type-" at its
        // thirteenth character, 's' against '-', so it fails this test and is caught by the next
        // one. The bare names "chooser-type" and "chooser-types" have no trailing dash and are
        // matched by the loop instead.
        if (editorName.startsWith(CHOOSER_TYPE_PREFIX)) {
          return CHOOSER_TYPE;
        }
        if (editorName.startsWith(CHOOSER_TYPES_PREFIX)) {
          return CHOOSER_TYPES;
        }
        for (PropertyEditor element : PropertyEditor.values()) {
          if (element.getName().equals(editorName)) {
            return element;
          }
        }
      }
      // Returns null if the property have no or an unknown editor (especially
      // custom ones)
      return null;
    }

  }

  /**
   * The shorter overloads fill the missing arguments with null. The six-argument version then
   * leaves out every optional attribute whose value is null or empty.
   */
  public static String getHtmlIcon(String src, String title) {
    return getHtmlIcon(src, title, null, null, null, null);
  }

  public static String getHtmlIcon(String src, String title, String alt) {
    return getHtmlIcon(src, title, alt, null, null, null);
  }

  public static String getHtmlIcon(String src, String title, String id, String style, String onclick) {
    return getHtmlIcon(src, title, null, id, style, onclick);
  }

  /**
   * src, id, style and onclick are written unencoded inside single quotes. Only alt and title go
   * through encodeForHTMLAttribute. The title attribute is always written, even when no alt is
   * given.
   */
  public static String getHtmlIcon(String src, String title, String alt, String id, String style, String onclick) {
    StringBuffer buffer = new StringBuffer();

    buffer.append("<img src='").append(src).append("'");
    if (Util.notEmpty(id))
      buffer.append(" id='").append(id).append("'");

    if (Util.notEmpty(style))
      buffer.append(" style='").append(style).append("'");

    if (Util.notEmpty(onclick))
      buffer.append(" onclick='").append(onclick).append("'");

    if (Util.notEmpty(alt)) {
      buffer.append(" alt='").append(HttpUtil.encodeForHTMLAttribute(alt)).append("'");
    } else {
      buffer.append("");
    }

    buffer.append(" ");
    buffer.append(" title=\"").append(HttpUtil.encodeForHTMLAttribute(title)).append("\" ");

    buffer.append(" />");

    return buffer.toString();
  }

  /**
   * Same markup as printHiddenField, but returned as a String instead of appended to a caller's
   * buffer.
   */
  public static String getHtmlHidden(String name, String value) {

    StringBuffer buffer = new StringBuffer();
    printHiddenField(buffer, name, value, null, null);
    return buffer.toString();
  }

  /**
   * Wraps content in a div whose classes are "wdglang" and "wdglang-" plus the encoded lang, for
   * example "wdglang wdglang-fr". The content itself is inserted as given.
   */
  public static String getLangTab(String content, String lang) {
    StringBuffer buffer = new StringBuffer();

    buffer.append("<div class='wdglang wdglang-" + HttpUtil.encodeForHTMLAttribute(lang) + "'>");
    buffer.append(content).append("\n");
    buffer.append("</div>");

    return buffer.toString();
  }

  /**
   * Tries a concrete type chooser first, then the enum, then a plain text field. Traces:
   * "chooser-type-Article" with a known class gives settings limited to Article.
   * "chooser-type-Nope" gives the generic CHOOSER_TYPE settings through fromEditorName. "jsp"
   * gives null. "foo" gives new TextFieldSettings. editorName must not be null, since
   * getTypeSettings calls startsWith on it.
   */
  public static ControlSettings<?> getControlSettings(String editorName) {
    TypeSettings typeSettings = getTypeSettings(editorName);
    if (typeSettings != null) {
      return typeSettings;
    }
    PropertyEditor propertyEditor = PropertyEditor.fromEditorName(editorName);
    return propertyEditor != null ? propertyEditor.getControlSettings() : new TextFieldSettings();
  }

  @SuppressWarnings("unchecked")
  private static TypeSettings getTypeSettings(String editorName) {

    if (editorName.startsWith(CHOOSER_TYPE_PREFIX)) {
      try {
        String typeName = editorName.substring(CHOOSER_TYPE_PREFIX.length());
        // getClass throws ClassNotFoundException for an unknown name. The catch below turns that
        // into a fall-through for the single-type prefix and into null for the multiple-type
        // prefix.
        Class<? extends Data> type = (Class<? extends Data>) channel.getClass(typeName);

        // Built fresh on every call, so no shared template is involved and no clone is needed.
        return new TypeSettings().superType((Class<? extends Publication>) type).uniqueValue(" ").acceptSuperType();

      } catch (ClassNotFoundException e) {
        // Unknown type : fall through to the next check
      }
    }

    if (editorName.startsWith(CHOOSER_TYPES_PREFIX)) {
      try {
        String typeName = editorName.substring(CHOOSER_TYPES_PREFIX.length());
        Class<? extends Data> type = (Class<? extends Data>) channel.getClass(typeName);

        // Same as the single-type case, plus multiple(), so several types can be picked.
        return new TypeSettings().superType((Class<? extends Publication>) type).uniqueValue(" ").acceptSuperType().multiple();

      } catch (ClassNotFoundException e) {
        // Unknown type
        return null;
      }
    }

    return null;
  }

  /**
   * Returns the editor name found after the last dot of property, or "" when there is none.
   * Traces: "title.area" gives "area". "author.chooser-type-Member" gives "chooser-type-Member",
   * returned as is because no constant carries that name. "title" gives "", because
   * substringAfterLast returns "" when there is no dot. "title.foo" also gives "".
   */
  public static String getPropertyEditor(String property) {
    String result = "";
    if (Util.notEmpty(property)) {
      String shortName = StringUtils.substringAfterLast(property, ".");
      if (shortName.startsWith(CHOOSER_TYPE_PREFIX) || shortName.startsWith(CHOOSER_TYPES_PREFIX)) {
        return shortName;
      }
      PropertyEditor propertyEditor = PropertyEditor.fromEditorName(shortName);
      if (propertyEditor != null)
        result = propertyEditor.getName();
    }
    return result;
  }

  public static String getShortProperty(String property) {
    return getShortProperty(property, getPropertyEditor(property));
  }

  /**
   * Removes the editor name and the dot before it. Trace: "foo.bar.number" with "number" keeps the
   * first 14 - (6 + 1) = 7 characters, which is "foo.bar". An empty property or editor name
   * returns property unchanged. editorName is assumed to be the actual suffix of property; nothing
   * checks this.
   */
  public static String getShortProperty(String property, String editorName) {
    if (Util.isEmpty(property) || Util.isEmpty(editorName)) {
      return property;
    }
    return property.substring(0, property.length() - (editorName.length() + 1));
  }

  public static String printHtmlButton(String name, String value, boolean submit, String onclick, boolean mainAction) {
    return printHtmlButton(name, value, submit, onclick, mainAction, -1);
  }

  /**
   * When value is not empty, the value attribute is the literal "true", and value itself becomes
   * the encoded button text. tabindex is written only for positive numbers, so the -1 passed by
   * the shorter overloads leaves it out. onclick goes unencoded inside double quotes.
   */
  public static String printHtmlButton(String name, String value, boolean submit, String onclick, boolean mainAction, int tabIndex) {
    StringBuffer buffer = new StringBuffer();

    buffer.append("<button class='").append((mainAction ? CSS_MAIN_BUTTON : CSS_BUTTON)).append("'");
    if (Util.notEmpty(name))
      buffer.append(" name='").append(name).append("'");

    if (Util.notEmpty(value))
      buffer.append(" value=\"true\"");

    if (Util.notEmpty(onclick))
      buffer.append(" onclick=\"").append(onclick).append("\"");

    buffer.append(" type='").append((submit ? "submit" : "button")).append("'");

    if (tabIndex > 0)
      buffer.append(" tabindex='").append(tabIndex).append("'");

    buffer.append(" >");
    buffer.append(HttpUtil.encodeForHTMLAttribute(value));
    buffer.append("</button>");

    return buffer.toString();
  }

  /**
   * Return a popup button (opens given URL in new window)
   */
  public static String printPopupButton(String label, String url) {
    // The url is encoded for JavaScript because it sits inside a quoted string in the handler. The
    // button has no name and type 'button', so it opens the window without submitting a form.
    return printHtmlButton(null, label, false, "javascript:win=window.open('" + HttpUtil.encodeForJavaScript(url) + "'); win.focus();", false);
  }

  /**
   * Only "opCreate" and "opUpdate" count as main actions. They get CSS_MAIN_BUTTON, and every
   * other action, including null, gets CSS_BUTTON.
   */
  private static boolean isMainAction(String action) {
    if (Util.isEmpty(action))
      return false;

    if (action.equals("opCreate"))
      return true;

    if (action.equals("opUpdate"))
      return true;

    return false;
  }

  public static String printSubmitButton(String label, String action) {
    return printSubmitButton(label, action, -1);
  }

  /**
   * A real submit button whose name is the action, so the browser sends the action as a request
   * parameter with the value "true" set by printHtmlButton.
   */
  public static String printSubmitButton(String label, String action, int tabIndex) {
    return printHtmlButton(action, label, true, null, isMainAction(action), tabIndex);
  }

  public static String printSubmitFormButton(String label, String action, String formName, String lang) {
    return printSubmitFormButton(label, action, formName, lang, -1);
  }

  /**
   * Produces a plain 'button' whose onclick calls simpleSubmitForm(window,
   * window.document.<formName>, 'action', 'wait text'). The script, not the button type, submits
   * the form. formName is written unencoded because it forms part of a JavaScript property path.
   * The wait text is the "ui.work.form.txt.wait" property in lang.
   */
  public static String printSubmitFormButton(String label, String action, String formName, String lang, int tabIndex) {

    StringBuffer buffer = new StringBuffer(1024);
    buffer.append("simpleSubmitForm(window, window.document.").append(formName).append(",");
    buffer.append("'").append(HttpUtil.encodeForJavaScript(action)).append("',");
    buffer.append("'").append(HttpUtil.encodeForJavaScript(JcmsUtil.glp(lang, "ui.work.form.txt.wait"))).append("'");
    buffer.append(")");

    return printHtmlButton(null, label, false, buffer.toString(), isMainAction(action), tabIndex);
  }

  public static String printConfirmSubmitFormButton(String label, String action, String formName, String message, String lang) {
    return printConfirmSubmitFormButton(label, action, formName, message, lang, -1);
  }

  /**
   * Same as printSubmitFormButton, but it calls confirmSubmitForm and passes the encoded
   * confirmation message between the action and the wait text.
   */
  public static String printConfirmSubmitFormButton(String label, String action, String formName, String message, String lang, int tabIndex) {

    StringBuffer buffer = new StringBuffer(1024);
    buffer.append("confirmSubmitForm(window, window.document.").append(formName).append(",");
    buffer.append("'").append(HttpUtil.encodeForJavaScript(action)).append("',");
    buffer.append("'").append(HttpUtil.encodeForJavaScript(message)).append("',");
    buffer.append("'").append(HttpUtil.encodeForJavaScript(JcmsUtil.glp(lang, "ui.work.form.txt.wait"))).append("'");
    buffer.append(")");

    return printHtmlButton(null, label, false, buffer.toString(), isMainAction(action), tabIndex);
  }

  /**
   * name is always written and is not encoded. The value attribute is left out when value is
   * empty, so an empty value and a missing value produce the same markup.
   */
  public static void printHiddenField(StringBuffer buffer, String name, String value, String cssClass, String id) {
    buffer.append("<input type='hidden' name='").append(name).append("'");

    if (Util.notEmpty(value)) {
      buffer.append(" value=\"").append(HttpUtil.encodeForHTMLAttribute(value)).append("\"");
    }

    if (Util.notEmpty(cssClass)) {
      buffer.append(" class='").append(cssClass).append("'");
    }

    if (Util.notEmpty(id)) {
      buffer.append(" id='").append(id).append("'");
    }

    buffer.append(" />\n");
  }

  public static void printHiddenField(StringBuffer buffer, String name, String value) {
    printHiddenField(buffer, name, value, null, null);
  }

  /**
   * When a label is given, the label element wraps the input, so the label text is clickable even
   * without an id. The for attribute is added only when there is an id. tabindex is always
   * written, including 0 and negative values.
   */
  public static void printInputBox(StringBuffer buffer, String id, String name, String value, String label, boolean checkbox, boolean checked, boolean disabled, int tabIndex, String extraAttributes, String lang) {
    if (Util.notEmpty(label)) {
      buffer.append("<label ");
      if (Util.notEmpty(id)) {
        buffer.append("for='").append(id).append("' ");
      }
      buffer.append("class='").append(WidgetUtil.CSS_LABELBOX).append("'>");
    }

    buffer.append("<input ");
    buffer.append("type='").append((checkbox ? "checkbox" : "radio")).append("' ");
    // Adds lang, xml:lang and dir only in advanced I18N mode. Otherwise it adds nothing.
    printLangAttributes(buffer, lang);
    if (Util.notEmpty(id)) {
      buffer.append("id='").append(id).append("' ");
    }
    buffer.append("class='").append((checkbox ? WidgetUtil.CSS_CHECKBOX : WidgetUtil.CSS_RADIOBOX)).append("' ");
    buffer.append("name='").append(name).append("' ");
    buffer.append("value=\"").append(HttpUtil.encodeForHTMLAttribute(value)).append("\" ");
    buffer.append("tabindex='").append(tabIndex).append("' ");
    if (checked) {
      buffer.append("checked='checked' ");
    }
    if (disabled) {
      buffer.append("disabled='disabled' ");
    }
    if (Util.notEmpty(extraAttributes)) {
      // extraAttributes is appended raw, after the attributes built here.
      buffer.append(" ").append(extraAttributes);
    }
    buffer.append(" />");

    if (Util.notEmpty(label)) {
      buffer.append("<span>").append(label).append("</span>").append("</label>");
    }
  }

  public static String printInputBox(String id, String name, String value, String label, boolean checkbox, boolean checked, boolean disabled, int tabIndex, String lang) {
    return printInputBox(id, name, value, label, checkbox, checked, disabled, tabIndex, null, lang);
  }

  public static String printInputBox(String id, String name, String value, String label, boolean checkbox, boolean checked, boolean disabled, int tabIndex, String extraAttributes, String lang) {
    StringBuffer buffer = new StringBuffer(1024);
    printInputBox(buffer, id, name, value, label, checkbox, checked, disabled, tabIndex, extraAttributes, lang);
    return buffer.toString();
  }

  /**
   * Writes one box per (value, label) pair and stops at the shorter of the two collections, so
   * both must be non-null. ids are used only if there are at least as many ids as labels and
   * values; otherwise no box gets an id. The ids must be Strings. The list markup is added only
   * when wrapInList is set and Util.isEmpty does not judge labels empty.
   */
  public static void printInputBoxList(StringBuffer buffer, Collection<?> ids, String name, Collection<?> values, Collection<?> labels, boolean checkbox, Collection<?> checkedValues, boolean wrapInList, boolean disabled, int tabIndex, String extraAttributes, String lang) {
    int index = 0;
    Iterator<?> idIt = (ids != null && ids.size() >= labels.size() && ids.size() >= values.size()) ? ids.iterator() : null;
    boolean useList = wrapInList && !Util.isEmpty(labels, true);
    if (useList) {
      buffer.append("<ul class='style-type-none'>");
    }
    Iterator<?> it = values.iterator();
    Iterator<?> labelIt = labels.iterator();
    while (it.hasNext() && labelIt.hasNext()) {
      String id = (idIt != null ? (String) idIt.next() : null);
      Object label = labelIt.next();
      Object item = it.next();
      // Data items are replaced by their id, so checkedValues must hold ids, not the Data objects
      // themselves.
      Object value = (item instanceof Data ? ((Data) item).getId() : item);
      boolean checked = (checkedValues != null && checkedValues.contains(value));
      if (useList) {
        buffer.append("<li>");
      }
      // Each box gets the next tab index. With tabIndex 10, three boxes get 10, 11 and 12.
      printInputBox(buffer, id, name, value.toString(), label.toString(), checkbox, checked, disabled, tabIndex + index, extraAttributes, lang);
      if (useList) {
        buffer.append("</li>");
      }
      buffer.append("\n");
      index++;
    }
    if (useList) {
      buffer.append("</ul>");
    }
  }

  /**
   * When emptyOption is set, a blank option comes first. Options are written only when values is
   * not null, and labels must then be non-null too. Pairs stop at the shorter collection. Option
   * values are encoded; labels are written as given.
   */
  public static void printInputComboBox(StringBuffer buffer, String id, String name, Collection<?> values, Collection<?> labels, String selectedValue, boolean emptyOption, int tabIndex, boolean disabled, String extraAttributes, String lang) {

    buffer.append("<select ");

    // If id is filled and there is no id provided in extra attribute
    if (Util.notEmpty(id) && (extraAttributes == null || extraAttributes.indexOf("id=\"") < 0)) {
      buffer.append("id='").append(id).append("' ");
    }

    buffer.append("name='").append(name).append("' ");
    buffer.append("tabindex='").append(tabIndex).append("' ");
    printLangAttributes(buffer, lang);
    buffer.append("class='").append(WidgetUtil.CSS_COMBOBOX).append("' ");

    if (disabled) {
      buffer.append("disabled='disabled' ");
    }
    if (Util.notEmpty(extraAttributes)) {
      buffer.append(" ").append(extraAttributes);
    }
    buffer.append(">\n");

    if (emptyOption) {
      buffer.append("<option></option>");
    }

    if (values != null) {
      Iterator<?> it = values.iterator();

      for (Iterator<?> it2 = labels.iterator(); it.hasNext() && it2.hasNext();) {
        Object label = it2.next();
        Object item = it.next();
        Object value = (item instanceof Data ? ((Data) item).getId() : item);

        buffer.append("  <option value=\"").append(HttpUtil.encodeForHTMLAttribute(value.toString())).append("\" ");
        // Compares selectedValue with the raw value or the Data id through equals. So a String
        // matches only a value that is itself an equal String; a String "1" never matches an
        // Integer 1.
        if (selectedValue != null && selectedValue.equals(value)) {
          buffer.append("selected='selected'");
        }

        buffer.append(">");
        buffer.append(label).append("</option>\n");
      }
    }

    buffer.append("</select>\n");
  }

  /**
   * Multiple-selection variant of the combo box. Every option whose value or Data id is in
   * selectedValues gets selected. size is written only when positive, which leaves the browser's
   * default height in place for 0 or below.
   */
  public static void printInputListBox(StringBuffer buffer, String id, String name, int size, Collection<?> values, Collection<?> labels, Collection<?> selectedValues, boolean disabled, int tabIndex, String extraAttributes, String lang) {

    buffer.append("<select ");

    // If id is filled and there is no id provided in extra attribute
    if (Util.notEmpty(id) && (extraAttributes == null || extraAttributes.indexOf("id=\"") < 0)) {
      buffer.append("id='").append(id).append("' ");
    }

    buffer.append("name='").append(name).append("' multiple='multiple' ");

    if (Util.notEmpty(extraAttributes)) {
      // Appended with no space added after it. The caller's extraAttributes must end with a space,
      // or the following size, disabled or tabindex attribute will run into it.
      buffer.append(extraAttributes);
    }

    if (size > 0) {
      buffer.append("size='").append(size).append("' ");
    }

    if (disabled) {
      buffer.append("disabled='disabled' ");
    }

    buffer.append("tabindex='").append(tabIndex).append("' ");

    printLangAttributes(buffer, lang);

    buffer.append("class='").append(WidgetUtil.CSS_LISTBOX).append("'>\n");

    if (values != null) {
      Iterator<?> it = values.iterator();

      for (Iterator<?> it2 = labels.iterator(); it.hasNext() && it2.hasNext();) {
        Object label = it2.next();
        Object item = it.next();
        Object value = (item instanceof Data ? ((Data) item).getId() : item);

        buffer.append("  <option value=\"").append(HttpUtil.encodeForHTMLAttribute(value.toString())).append("\" ");
        if (selectedValues != null && selectedValues.contains(value)) {
          buffer.append("selected='selected'");
        }
        buffer.append(">");
        buffer.append(label).append("</option>\n");
      }
    }

    buffer.append("</select>\n");
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static void printDataSourceSelect(StringBuffer buffer, String name, String selected, String lang) {

    buffer.append("<select  name='" + name + "'>");

    for (String dataSourceName : (Set<String>) (Set) DBUtil.getDataSourceMap().keySet()) {
      buffer.append("<option value='" + dataSourceName + "' " + (dataSourceName.equals(selected) ? "selected='selected'" : "") + ">" + channel.getDataSourceLabel(dataSourceName, lang) + "</option>");
    }

    buffer.append("</select>");
  }

  public static void printLangAttributes(StringBuffer buffer, String lang) {
    // skip if single language mode
    if (!channel.isUsingAdvancedI18N())
      return;

    // When lang is null, the channel's default language is used. The dir value is looked up for
    // that same resolved language, so all three attributes agree.
    String language = (lang != null ? lang : channel.getLanguage());
    String encodedLanguage = HttpUtil.encodeForHTMLAttribute(language);

    buffer.append("lang='").append(encodedLanguage).append("' ");
    buffer.append("xml:lang='").append(encodedLanguage).append("' ");
    buffer.append("dir='").append(HttpUtil.encodeForHTMLAttribute(channel.getLanguageDirection(language))).append("' ");
  }

  public static void printUnits(StringBuffer buffer, String units) {
    buffer.append("<span class='").append(WidgetUtil.CSS_UNITS).append("'>").append(units).append("</span>");
  }

  /**
   * The tooltip title is the "ui.com.txt.mandatory" property in the current user's language. The
   * lang argument used by the other printers plays no part here.
   */
  public static void printMandatory(StringBuffer buffer) {
    TooltipTag.Tooltip tooltip = new TooltipTag.Tooltip();
    tooltip.setIcon("images/daldator/icons/mandatory.gif", "*");
    tooltip.setTitle(JcmsUtil.glp(Channel.getChannel().getCurrentUserLang(), "ui.com.txt.mandatory"));
    tooltip.setProperty("ui.com.txt.required", null);
    tooltip.setTooltipClass("mandatory");
    buffer.append(tooltip.getTooltip());
  }

  public static void printLabel(StringBuffer buffer, String text, String forId) {
    buffer.append("<label class='").append(WidgetUtil.CSS_LABEL).append('\'');

    if (Util.notEmpty(forId)) {
      buffer.append(" for='").append(forId).append("' ");
    }

    buffer.append(">").append(text).append("</label>");
  }

  /**
   * Joins several ids with spaces inside a single for attribute. Leaves for out when the array is
   * empty.
   */
  public static void printLabel(StringBuffer buffer, String text, String[] forIds) {
    buffer.append("<label class='").append(WidgetUtil.CSS_LABEL).append('\'');

    if (Util.notEmpty(forIds)) {
      buffer.append(" for='");
      buffer.append(Util.join(forIds, " "));
      buffer.append("' ");
    }

    buffer.append('>').append(text).append("</label>");
  }

  public static void printDescription(StringBuffer buffer, String text) {
    // The 'help-block' class gives the description the Bootstrap style.
    buffer.append("<p class='").append(WidgetUtil.CSS_DESCRIPTION).append(" help-block'>").append(text).append("</p>");
  }

  public static void printInfo(StringBuffer buffer, String text) {
    buffer.append("<span class='").append(WidgetUtil.CSS_INFO).append("'>").append(text).append("</span>");
  }

  /**
   * The anchor id is "anchor_" plus anchorName, for example "anchor_address".
   */
  public static void printSeparator(StringBuffer buffer, String anchorName) {
    buffer.append("<a id='anchor_").append(anchorName).append("'></a>");
  }

  /**
   * Prints the text area of a rich text field. The wysiwyg editor takes over the text areas of
   * class CSS_RICHTEXT in place, and those of class CSS_RICHTEXT_POPUP when they are not inline,
   * which are then edited in a popup. The wysiwyg parameters (e.g. "basic,font") follow as a
   * "wysiwygParams=" class. The request attribute HAS_RICHTEXT tells the page it holds such a field.
   */
  public static void printRichTextZone(StringBuffer buffer, String name, String value, int cols, int rows, int tabIndex, int index, boolean inline, String wysiwygParams, String lang) {
    // inline chooses between the in-place class and the popup class. The wysiwyg parameters are
    // added as one more class, made of PARAMS_PREFIX followed by the parameters.
    String css = inline ? CSS_RICHTEXT : CSS_RICHTEXT_POPUP;
    if (Util.notEmpty(wysiwygParams)) {
      css += " " + RichTextAreaSettings.PARAMS_PREFIX + wysiwygParams;
    }
    // The text area id is name + "_richtext_" + index, for example "body_richtext_2", so the same
    // field repeated for several values gets distinct ids.
    buffer.append(WidgetManager.getInstance().getTextArea(name, value, css, false, true, name + "_richtext_" + index, cols, rows, tabIndex, null, lang));

    JcmsJspContext jcmsContext = (JcmsJspContext) Channel.getChannel().getCurrentJcmsContext();
    // Outside a JSP context nothing is recorded, so HAS_RICHTEXT stays unset and the popup script
    // is not added.
    if (jcmsContext != null) {
      jcmsContext.getRequest().setAttribute(HAS_RICHTEXT, Boolean.TRUE);
      if (!inline) {
        jcmsContext.addJavaScript("js/daldator/wysiwyg/wysiwyg-popup.js?nopack");
      }
    }
  }

  /**
   * Prints the icon that opens the database record chooser. The chooser gets the data source,
   * table and columns in chooserQS, and writes the chosen key and label back into the index-th
   * value of the field widgetName of the form formName.
   */
  public static void printDBRecordChooser(StringBuffer buffer, String contextPath, String widgetName, String formName, String alt, int index, String chooserQS) {
    // Inside the href, the query string separators are written as &amp; so the attribute stays
    // valid HTML. chooserQS, formName and widgetName are inserted without encoding. The popup
    // window is 900 by 500.
    buffer.append("<a href=\"javascript:popupWindow('").append(contextPath).append("/work/dbRecordChooser.jsp?").append(chooserQS)
          .append("&amp;form=").append(formName).append("&amp;widget=").append(widgetName).append("&amp;index=").append(index)
          .append("', 'DBRecordChooser', 900, 500);\">");
    buffer.append(getHtmlIcon(ICON_DBRECORD_CHOOSER, alt));
    buffer.append("</a>");
  }

  /**
   * Trace: "moveUp", "document.f", "a", 2, "g", 5, no extraArgs gives
   * moveUp(document.f,'a',2,'g',5); and non-empty extraArgs is added as one more quoted argument.
   */
  private static void printMoveFormElmJS(StringBuffer buffer, String functionName, String elementRef, String elementName, int index, String groupId, int count, String extraArgs) {
    buffer.append(functionName).append("(").append(elementRef).append(",'").append(elementName).append("',").append(index).append(",'").append(groupId).append("'");
    buffer.append(",").append(count);
    if (Util.notEmpty(extraArgs))
      buffer.append(",'").append(extraArgs).append("'");
    buffer.append(");");
  }

  /**
   * Prints a link whose javascript moves a form element.
   */
  protected static void printMoveFormElement(StringBuffer buffer, String functionName, String anchorName, String formName, String groupId, String iconSrc, String iconTitle, int index, int count, String extraArgs) {
    // formName is turned into a script reference, so it must be a form name that can be reached as
    // document.<formName>.
    String elementRef = "document." + formName;
    buffer.append("<a href='#").append(anchorName).append("' onclick=\"");
    printMoveFormElmJS(buffer, functionName, elementRef, anchorName, index, groupId, count, extraArgs);
    // Returning false from onclick stops the browser from following the '#anchor' href once the
    // move script has run.
    buffer.append(" return false;\">");
    buffer.append(getHtmlIcon(iconSrc, iconTitle));
    buffer.append("</a>");
  }

  /**
   * Return a radio input which can be clicked on a popup to insert links
   */
  public static String getRadioInsert(Data data, Locale locale) {
    // Returns "" for null data, so callers can print the result directly.
    if (data == null) {
      return "";
    }

    String languageKey = I18nUtil.getLanguageKey(locale);
    StringBuilder builder = new StringBuilder();
    builder.append("<input type=\"radio\" ");

    String id = data.getId();
    // The name is unescaped from HTML first and then encoded for JavaScript, so it reaches
    // insertLink as plain text rather than as HTML entities.
    String dataName = JcmsUtil.unescapeHtml(data.getDataName(languageKey));
    builder.append("onclick=\"javascript:insertLink(").append("'").append(id).append("',").append("'").append(HttpUtil.encodeForJavaScript(dataName)).append("'");

    // Only publications get a third argument, their display URL for the locale. Other data is
    // inserted with just its id and name.
    if (data instanceof Publication) {
      String displayUrl = JcmsUtil.getDisplayUrl((Publication) data, locale);
      builder.append(",'").append(HttpUtil.encodeForJavaScript(displayUrl)).append("'");
    }

    builder.append(")\"");
    builder.append("/>");

    return builder.toString();
  }
}
