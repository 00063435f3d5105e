package com.daldator.jcms.widget;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.policy.WidgetPolicyManager;
import com.daldator.jcms.taglib.LangTag;
import com.daldator.util.Browser;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class is responsible for displaying HTML widget. It supports multilingual input, and several input or complex field as String, Data,
 * etc ..
 * <p>
 * There are several properties a widget should have: you may specify the HTML form name, the widget name, the label and description. You may
 * also provide choice with some default selected value
 * </p>
 * <p>
 * The widget rendering depends on a specific editor which by default is UI_EDITOR_TEXTFIELD. You may have a look on AbstractWidget
 * constants that are : <br>
 * UI_EDITOR_TEXTFIELD <br>
 * UI_EDITOR_TEXTFIELD_INTEGER <br>
 * UI_EDITOR_TEXTFIELD_DOUBLE <br>
 * UI_EDITOR_FILEPATH <br>
 * UI_EDITOR_URL <br>
 * UI_EDITOR_EMAIL <br>
 * UI_EDITOR_PASSWORD <br>
 * UI_EDITOR_COLORCHOOSER <br>
 * UI_EDITOR_TEXTAREA <br>
 * UI_EDITOR_WIKIAREA <br>
 * UI_EDITOR_RICHTEXT <br>
 * UI_EDITOR_ENUMERATE_RADIO <br>
 * UI_EDITOR_ENUMERATE_CHECK <br>
 * UI_EDITOR_ENUMERATE_LIST <br>
 * UI_EDITOR_ENUMERATE_COMBO <br>
 * UI_EDITOR_ENUMERATE_BOOLEAN <br>
 * UI_EDITOR_ENUMERATE_MEMBER <br>
 * UI_EDITOR_ENUMERATE_GROUP <br>
 * UI_EDITOR_MEMBERCHOOSER <br>
 * UI_EDITOR_MEMBERSCHOOSER <br>
 * UI_EDITOR_GROUPCHOOSER <br>
 * UI_EDITOR_GROUPSCHOOSER <br>
 * UI_EDITOR_PUBLICATIONCHOOSER <br>
 * UI_EDITOR_CATEGORYCHOOSER <br>
 * UI_EDITOR_DATECHOOSER <br>
 * UI_EDITOR_QUERYCHOOSER
 * </p>
 * <p>
 * This widget supports multilingual data.
 * </p>
 * <p>
 * A significant static helper is getEditor() which finds the best editor according to the expected type (see {@link #getEditor(String)}).
 * </p>
 * 
 */
public abstract class AbstractWidget implements JcmsConstants {
  // --------------------------------------------------------------------------
  // Revision

  /** The REVISION of this class. */
  public static final String REVISION = "$Revision: 29757 $";

  // --------------------------------------------------------------------------
  // Description UI

  /** Do not display the description */
  public static final int UI_DESCRIPTION_NONE = 0;

  /** Display description as tooltip with the form help */
  public static final int UI_DESCRIPTION_TOOLTIP = 1;

  /** Display description as small text */
  public static final int UI_DESCRIPTION_TEXT = 2;

  // --------------------------------------------------------------------------
  // Editor UI flag

  /** Single line editor */
  public static final int UI_EDITOR_TEXTFIELD = 0;

  /** Single line editor restricted to integer format */
  public static final int UI_EDITOR_TEXTFIELD_INTEGER = 1;

  /** Single line editor restricted to double format */
  public static final int UI_EDITOR_TEXTFIELD_DOUBLE = 2;

  /** Single line editor + FileBrowser */
  public static final int UI_EDITOR_FILEPATH = 3;

  /** Single line editor + ImageBrowser */
  public static final int UI_EDITOR_IMAGEPATH = 4;

  /** Selection of an image with a selection of size */
  public static final int UI_EDITOR_SIMPLEIMAGEPATH = 5;

  /** Selection of a media object with preview */
  public static final int UI_EDITOR_MEDIAPATH = 35;

  /** Selection of a media object */
  public static final int UI_EDITOR_SIMPLEMEDIAPATH = 36;

  /** Single line editor restricted to URL format */
  public static final int UI_EDITOR_URL = 6;

  /** Single line editor restricted to EMail format */
  public static final int UI_EDITOR_EMAIL = 7;

  /** Single line editor with hidden value on the screen */
  public static final int UI_EDITOR_PASSWORD = 8;

  /** Single line editor with a color chooser */
  public static final int UI_EDITOR_COLORCHOOSER = 9;

  /** Multiline editor */
  public static final int UI_EDITOR_TEXTAREA = 10;

  /** Multiline editor in Wikitext mod (HTML toolbar) */
  public static final int UI_EDITOR_WIKIAREA = 11;

  /** Multiline editor in Html mod (visible WYSIWYG editor) */
  public static final int UI_EDITOR_RICHTEXT = 12;

  /** Multiline editor for warnings */
  public static final int UI_EDITOR_WARNAREA = 31;

  /** Multiline editor with a map for MapArea rendering */
  public static final int UI_EDITOR_IMAGEMAPAREA = 34;

  /** Allow one selection in the list of String or Integer */
  public static final int UI_EDITOR_ENUMERATE_RADIO = 13;

  /** Allow multiple selection in the list of String or Integer */
  public static final int UI_EDITOR_ENUMERATE_CHECK = 14;

  /** Allow one selection in a list of String or Integer */
  public static final int UI_EDITOR_ENUMERATE_LIST = 15;

  /** Allow one selection in a dropdown of String or Integer */
  public static final int UI_EDITOR_ENUMERATE_COMBO = 16;

  /** Allow boolean selection */
  public static final int UI_EDITOR_ENUMERATE_BOOLEAN = 17;

  /** Allow one member selection */
  public static final int UI_EDITOR_ENUMERATE_MEMBER = 18;

  /** Allow one group selection */
  public static final int UI_EDITOR_ENUMERATE_GROUP = 19;

  /** Allow selection of numerous category */
  public static final int UI_EDITOR_ENUMERATE_CATEGORIES = 20;

  /** Allow selection of queries editor */
  public static final int UI_EDITOR_QUERYCHOOSER = 21;

  /** Allow selection of one user editor */
  public static final int UI_EDITOR_MEMBERCHOOSER = 22;

  /** Allow selection of a list of specified user editor */
  public static final int UI_EDITOR_MEMBERSCHOOSER = 23;

  /** Allow selection of one group editor */
  public static final int UI_EDITOR_GROUPCHOOSER = 24;

  /** Allow selection of a list of specified groups editor */
  public static final int UI_EDITOR_GROUPSCHOOSER = 25;

  /** Allow selection of one publication editor */
  public static final int UI_EDITOR_PUBLICATIONCHOOSER = 26;

  /** Allow selection of nultiple publication editor */
  public static final int UI_EDITOR_PUBLICATIONSCHOOSER = 37;

  /** Allow selection of one category editor */
  public static final int UI_EDITOR_CATEGORYCHOOSER = 27;

  /** Allow allow selection of multiple categories editor */
  public static final int UI_EDITOR_CATEGORIESCHOOSER = 39;

  /** Allow selection of one workspace editor */
  public static final int UI_EDITOR_WORKSPACECHOOSER = 28;

  /** Allow selection of a duration editor */
  public static final int UI_EDITOR_DURATIONCHOOSER = 29;

  /** Allow selection of a date editor */
  public static final int UI_EDITOR_DATECHOOSER = 30;

  /** Simple multiline editor for SQLQuery */
  public static final int UI_EDITOR_SQLQUERY = 32;

  /** Selection of database records */
  public static final int UI_EDITOR_DBRECORDCHOOSER = 33;

  /** Mutivalue widget displayed as a category tree, try to display a basic tree for the child data */
  public static final int UI_EDITOR_CATEGORYTREE = 38;

  /** Presentation of acl */
  public static final int UI_EDITOR_ACLCHOOSER = 40;

  // --------------------------------------------------------------------------
  // Internal attributes

  protected static final Logger logger = Logger.getLogger(AbstractWidget.class);

  /**
   * 
   * Return a UI_EDITOR_* constant associated to a type mostly used in form.properties
   * 
   * @param type
   *          an expected type: "file","image", "url", "email", "date", "duration", "color", "password", "textarea", "textareawiki",
   *          "wysiwyg", "radio", "check", "list", "combo", "link", "member", "group"
   * @return a UI_EDITOR_* constants
   */
  public static int getEditor(String type) {
    // Use Scalar type here
    if ("file".equals(type)) {
      return UI_EDITOR_FILEPATH;
    }
    if ("image".equals(type)) {
      return UI_EDITOR_SIMPLEIMAGEPATH;
    }
    if ("media".equals(type)) {
      return UI_EDITOR_SIMPLEMEDIAPATH;
    }
    if ("url".equals(type)) {
      return UI_EDITOR_URL;
    }
    if ("email".equals(type)) {
      return UI_EDITOR_EMAIL;
    }
    if ("password".equals(type)) {
      return UI_EDITOR_PASSWORD;
    }
    if ("color".equals(type)) {
      return UI_EDITOR_COLORCHOOSER;
    }
    if ("query".equals(type)) {
      return UI_EDITOR_QUERYCHOOSER;
    }
    if ("textarea".equals(type)) {
      return UI_EDITOR_TEXTAREA;
    }
    if ("textareawiki".equals(type)) {
      return UI_EDITOR_WIKIAREA;
    }
    if ("wysiwyg".equals(type)) {
      return UI_EDITOR_RICHTEXT;
    }

    // Use Enumerate Type here
    if ("radio".equals(type)) {
      return UI_EDITOR_ENUMERATE_RADIO;
    }
    if ("check".equals(type)) {
      return UI_EDITOR_ENUMERATE_CHECK;
    }
    if ("list".equals(type)) {
      return UI_EDITOR_ENUMERATE_LIST;
    }
    if ("combo".equals(type)) {
      return UI_EDITOR_ENUMERATE_COMBO;
    }
    if ("double".equals(type) || "double[]".equals(type)) {
      return UI_EDITOR_TEXTFIELD_DOUBLE;
    }
    if ("int".equals(type) || "int[]".equals(type)) {
      return UI_EDITOR_TEXTFIELD_INTEGER;
    }
    if ("boolean".equals(type) || "boolean[]".equals(type)) {
      return UI_EDITOR_ENUMERATE_BOOLEAN;
    }
    if ("member".equals(type) || "member[]".equals(type)) {
      return UI_EDITOR_MEMBERCHOOSER;
    }
    if ("group".equals(type) || "group[]".equals(type)) {
      return UI_EDITOR_GROUPCHOOSER;
    }
    if ("link".equals(type) || "link[]".equals(type)) {
      return UI_EDITOR_PUBLICATIONCHOOSER;
    }
    if ("duration".equals(type) || "duration[]".equals(type)) {
      return UI_EDITOR_DURATIONCHOOSER;
    }
    if ("date".equals(type)  || "date[]".equals(type) ) {
      return UI_EDITOR_DATECHOOSER;
    }
    if ("sqlquery".equals(type)  || "sqlquery[]".equals(type) ) {
      return UI_EDITOR_SQLQUERY;
    }
    if ("dbrecord".equals(type)  || "dbrecord[]".equals(type) ) {
      return UI_EDITOR_DBRECORDCHOOSER;
    }
    // Unknown types, including null, fall back to a plain text field. Matching is case-sensitive,
    // and the "[]" forms map to the same editor as the scalar type.
    return UI_EDITOR_TEXTFIELD;
  }

  /**
   * 
   * Return an UI_EDITOR_* constant name.
   * 
   * @param editor
   *          a UI_EDITOR_* value
   * @return the String corresponding to the constant
   */
  public static String getEditorName(int editor) {
    switch (editor) {
    // Scalar Type
    case UI_EDITOR_TEXTFIELD:
      return "UI_EDITOR_TEXTFIELD";
    case UI_EDITOR_TEXTFIELD_INTEGER:
      return "UI_EDITOR_TEXTFIELD_INTEGER";
    case UI_EDITOR_TEXTFIELD_DOUBLE:
      return "UI_EDITOR_TEXTFIELD_DOUBLE";
    case UI_EDITOR_SIMPLEIMAGEPATH:
      return "UI_EDITOR_SIMPLEIMAGEPATH";
    case UI_EDITOR_SIMPLEMEDIAPATH:
      return "UI_EDITOR_SIMPLEMEDIAPATH";
    case UI_EDITOR_IMAGEPATH:
      return "UI_EDITOR_IMAGEPATH";
    case UI_EDITOR_MEDIAPATH:
      return "UI_EDITOR_MEDIAPATH";
    case UI_EDITOR_FILEPATH:
      return "UI_EDITOR_FILEPATH";
    case UI_EDITOR_URL:
      return "UI_EDITOR_URL";
    case UI_EDITOR_EMAIL:
      return "UI_EDITOR_EMAIL";
    case UI_EDITOR_PASSWORD:
      return "UI_EDITOR_PASSWORD";
    case UI_EDITOR_COLORCHOOSER:
      return "UI_EDITOR_COLORCHOOSER";
    case UI_EDITOR_TEXTAREA:
      return "UI_EDITOR_TEXTAREA";
    case UI_EDITOR_WIKIAREA:
      return "UI_EDITOR_WIKIAREA";
    case UI_EDITOR_RICHTEXT:
      return "UI_EDITOR_RICHTEXT";
    case UI_EDITOR_WARNAREA:
      return "UI_EDITOR_WARNAREA";
    case UI_EDITOR_SQLQUERY:
      return "UI_EDITOR_SQLQUERY";
    case UI_EDITOR_IMAGEMAPAREA:
      return "UI_EDITOR_IMAGEMAPAREA";

    // Enumerate Type
    case UI_EDITOR_ENUMERATE_RADIO:
      return "UI_EDITOR_ENUMERATE_RADIO";
    case UI_EDITOR_ENUMERATE_CHECK:
      return "UI_EDITOR_ENUMERATE_CHECK";
    case UI_EDITOR_ENUMERATE_LIST:
      return "UI_EDITOR_ENUMERATE_LIST";
    case UI_EDITOR_ENUMERATE_COMBO:
      return "UI_EDITOR_ENUMERATE_COMBO";
    case UI_EDITOR_ENUMERATE_BOOLEAN:
      return "UI_EDITOR_ENUMERATE_BOOLEAN";
    case UI_EDITOR_ENUMERATE_MEMBER:
      return "UI_EDITOR_ENUMERATE_MEMBER";
    case UI_EDITOR_ENUMERATE_GROUP:
      return "UI_EDITOR_ENUMERATE_GROUP";
    case UI_EDITOR_ENUMERATE_CATEGORIES:
      return "UI_EDITOR_ENUMERATE_CATEGORIES";

    // Choosers
    case UI_EDITOR_MEMBERCHOOSER:
      return "UI_EDITOR_MEMBERCHOOSER";
    case UI_EDITOR_GROUPCHOOSER:
      return "UI_EDITOR_GROUPCHOOSER";
    case UI_EDITOR_PUBLICATIONCHOOSER:
      return "UI_EDITOR_PUBLICATIONCHOOSER";
    case UI_EDITOR_PUBLICATIONSCHOOSER:
      return "UI_EDITOR_PUBLICATIONSCHOOSER";
    case UI_EDITOR_CATEGORYCHOOSER:
      return "UI_EDITOR_CATEGORYCHOOSER";
    case UI_EDITOR_CATEGORIESCHOOSER:
      return "UI_EDITOR_CATEGORIESCHOOSER";
    case UI_EDITOR_QUERYCHOOSER:
      return "UI_EDITOR_QUERYCHOOSER";
    case UI_EDITOR_DURATIONCHOOSER:
      return "UI_EDITOR_DURATIONCHOOSER";
    case UI_EDITOR_DATECHOOSER:
      return "UI_EDITOR_DATECHOOSER";
    case UI_EDITOR_WORKSPACECHOOSER:
      return "UI_EDITOR_WORKSPACECHOOSER";
    case UI_EDITOR_DBRECORDCHOOSER:
      return "UI_EDITOR_DBRECORDCHOOSER";
    case UI_EDITOR_CATEGORYTREE:
      return "UI_EDITOR_CATEGORYTREE";
    case UI_EDITOR_ACLCHOOSER:
      return "UI_EDITOR_ACLCHOOSER";
    }
    // Unknown editors give an empty name. getWidget uses the name as a CSS class.
    return "";
  }

  /**
   * 
   * Flag for editor that support the widgetCtxMenu context menu
   * 
   * @param editor
   *          a UI_EDITOR_* value
   * @return <code>true</code> if the widget is supported
   */
  public boolean isEditorCtxMenu(int editor) {
    switch (editor) {
    case UI_EDITOR_FILEPATH:
    case UI_EDITOR_QUERYCHOOSER:
    case UI_EDITOR_MEMBERCHOOSER:
    case UI_EDITOR_GROUPCHOOSER:
    case UI_EDITOR_PUBLICATIONCHOOSER:
    case UI_EDITOR_PUBLICATIONSCHOOSER:
    case UI_EDITOR_CATEGORYCHOOSER:
    case UI_EDITOR_CATEGORIESCHOOSER:
    case UI_EDITOR_WORKSPACECHOOSER:
    case  UI_EDITOR_ACLCHOOSER:
      return true;
    case UI_EDITOR_ENUMERATE_COMBO:
    case UI_EDITOR_ENUMERATE_BOOLEAN:
    case UI_EDITOR_ENUMERATE_MEMBER:
    case UI_EDITOR_ENUMERATE_GROUP:
    case UI_EDITOR_ENUMERATE_CATEGORIES:
      // Enumerated editors show the context menu only when several items are displayed.
      return isMultivalued();
    }
    return false;
  }

  /**
   * Returns whether or not the current editor defines its own tab group.
   * <p>
   * If this method returns <code>true</code>, this means that the current editor defines a component which already contains an internal
   * tabs group.
   * <p>
   * This implies that if multivalued, each input value won't be encapsulated inside an HTML list <code>&lt;LI&gt;</code> but the other way
   * around: the inner tabs group will encapsulate all widget input values and each one will be displayed on top of every others thanks to
   * CSS. Then, it is up to the widget to ensure that such an implementation can provide CSS to support such functionality.
   * </p>
   * <p>
   * Return <code>true</code> to implement such a behavior.
   * </p>
   * <p>
   * HTML source sample with two values with <code>isTabbedEditor</code> returns <code>true</code>:
   * 
   * <pre>
   * <ol class='wdg-list wdg-tabpane'>
   *   <li class='ss_full' style='position: relative;'>
   *     ... (first input field DIV)
   *   </li>
   *   <li class='ss_full' style='position: relative;'>
   *     ... (second input field DIV)
   *   </li>
   * </ol>
   * </pre>
   * 
   * HTML source sample with two values with <code>isTabbedEditor</code> returns <code>false</code>:
   * 
   * <pre>
   * ...
   * <ol class='wdg-list'>
   *   <li class='ss_full' style='position: relative;'>
   *     ... (first input field DIV)
   *   </li>
   *   <li class='ss_full' style='position: relative;'>
   *     ... (second input field DIV)
   *   </li>
   * </ol>
   * ...
   * </pre>
   * 
   * </p>
   * <p>
   * Note: ths method should be used in conjunction with:
   * <ul>
   * <li>{@link #getListWidgetEditor(int)}
   * <li>{@link #getListWidgetEditor(int, String)}
   * <li>{@link #getWidgetEditor(int, String)}
   * <li>{@link #getWidgetEditor(int, String, String)}
   * </ul>
   * 
   * @param editor
   *          a UI_EDITOR_* value
   * @return <code>true</code> if the tab group value should be defined
   */
  public boolean isTabbedEditor(int editor) {
    // isTabbed false turns tabbing off for every editor. Otherwise text areas are always tabbed,
    // the category tree never is, and other editors are tabbed only when a tab group is set.
    if (!isTabbed) {
      return false;
    }
    switch (editor) {
    case UI_EDITOR_RICHTEXT:
    case UI_EDITOR_WIKIAREA:
    case UI_EDITOR_TEXTAREA:
    case UI_EDITOR_WARNAREA:
      return true;
    case UI_EDITOR_CATEGORYTREE:
      return false;
    default:
      return Util.notEmpty(getTabGroup());
    }
  }

  /**
   * 
   * Return a UI_DESCRIPTION_* constant name
   * 
   * @param descriptionUI
   *          a UI_DESCRIPTION_* value
   * @return the String corresponding to the constant
   */
  public static String getDescriptionName(final int descriptionUI) {
    switch (descriptionUI) {
    case UI_DESCRIPTION_NONE:
      return "UI_DESCRIPTION_NONE";
    case UI_DESCRIPTION_TOOLTIP:
      return "UI_DESCRIPTION_TOOLTIP";
    case UI_DESCRIPTION_TEXT:
      return "UI_DESCRIPTION_TEXT";
    }
    return "";
  }

  /**
   * 
   * Return the HTML editor for a particular widget index
   * 
   * @param index
   *          the index of the widget
   * @return a html string representing the current widget value
   */
  protected String getWidgetEditor(int index) {
    // Uses the first language of languageList, which must therefore not be empty.
    return getWidgetEditor(index, languageList.get(0));
  }

  /**
   * Init current widget common processing. Called at start of <code>getWidget</code>.
   */
  public void initWidget() {
    // userLang must be set before any glp call in the editors below.
    userLang = context.getUserLang();

    // Set hidden actions and CSS customized by the policy manager
    String actions = WidgetPolicyManager.getInstance().updateHiddenActions(hiddenActions, this);
    if (actions != null && !actions.equals(hiddenActions)) {
      setHiddenActions(actions);
    }

    // The policy manager may rewrite the CSS classes. css feeds the wrapper class and the "nodnd"
    // test in getWidgetEditor.
    String css2 = WidgetPolicyManager.getInstance().updateCSS(css, this);
    if (css2 != null && !css2.equals(css)) {
      setCss(css2);
    }

    // fix itemCount
    if (itemCount > 0) {
      itemCount += widgetAddCount;
      return;
    }
    // With no explicit count, the item count comes from values or, failing that, from the longest
    // per-language array in valueMap. For example, fr holding 2 values and en holding 3 gives 3.
    if (itemCount == 0) {
      if (Util.notEmpty(values)) {
        itemCount = values.length;
      } else if (Util.notEmpty(valueMap)) {
        for (Map.Entry entry : (Set<Map.Entry>) valueMap.entrySet()) {
          String[] v = (String[]) entry.getValue();
          if (v != null) {
            itemCount = Math.max(itemCount, v.length);
          }
        }
      }
    }
    // At least one empty field is always offered, even when no value is given.
    if (itemCount == 0) {
      itemCount = 1;
    }
    // Extra empty fields are added on top. Two values plus widgetAddCount 1 gives itemCount 3,
    // which makes the widget multivalued.
    itemCount += widgetAddCount;
  }

  /**
   * Return the HTML editor for a particular widget index and particular language
   * 
   * @param index
   *          the index of the widget
   * @param lang
   *          the language of the widget
   * @param inputId
   *          the DOM id of the input field
   * @return a html string representing the current widget value
   */
  protected abstract String getWidgetEditor(int index, String lang, String inputId);

  /**
   * Return the HTML editor for a particular widget index and particular language Append add/remove/sort buttons
   * 
   * @param index
   *          the index of the widget
   * @param lang
   *          the language of the widget
   * @return a html string representing the current widget value
   */
  protected final String getWidgetEditor(int index, String lang) {
    String script = getWidgetEditor(index, lang, getInputId());
    if (!isDisabled() && showAddButton) {
      script += "<a onclick='return JCMS.form.Widget.clear(this);' href='#' class='cross'>"
                +"<img alt=\""+JcmsUtil.glp(userLang, "ui.com.alt.clear")+"\" title=\""+JcmsUtil.glp(userLang, "ui.com.alt.clear")+"\" class='cross icon icon16' src='s.gif' /></a>";

      Browser browser = Channel.getChannel().getCurrentJcmsContext().getBrowser();
      // Operator precedence: the buttons appear for multivalued widgets when either the browser is
      // IE and css lacks "nodnd", or forceUpDown is set. They stand in for reordering when drag
      // and drop is not used.
      if (isMultivalued() && (browser.isIE() && css.indexOf("nodnd") < 0 || forceUpDown)) {
        script += "&nbsp;<a onclick='return !JCMS.form.Widget.up(this);' "
                  + "  href='#'><img alt=\""+JcmsUtil.glp(userLang, "ui.com.alt.up")+"\" title=\""+JcmsUtil.glp(userLang, "ui.com.alt.up")+"\" class='icon icon16 iconUp' src='images/daldator/icons/arrowup.gif'/></a>";
        script += "&nbsp;<a onclick='return !JCMS.form.Widget.down(this);' "
                  + "href='#'><img alt=\""+JcmsUtil.glp(userLang, "ui.com.alt.down")+"\" title=\""+JcmsUtil.glp(userLang, "ui.com.alt.down")+"\" class='icon icon16 iconDown' src='images/daldator/icons/arrowdown.gif'/></a>";
      }
      script += "<a href='#' class='ctxWidgetMenu' style='margin-left: 0.1em'><img class='ss_sprite ss_control_play_blue  icon' src='s.gif' alt='J' /></a>";
      // Tabbed editors get their add button from the tab strip in getWidgetTab instead.
      if (isMultivalued() && !isTabbedEditor(editorUI)) {
        script += "<a href='#' onclick=\"return !JCMS.form.Widget.add(this);\" title=\""+JcmsUtil.glp(userLang, "ui.com.alt.add-item")+"\"><img class='ss_sprite ss_add icon' src='s.gif' alt='A' /></a>";
      }
    }

    boolean hasLangTab = isMultilingual() && !printLabel;
    if (!isDisabled() && (hasLangTab || isEditorCtxMenu(editorUI))) {
      return script;
    }

    return script;
  }

  protected String getInputId() {
    // The id is made unique within the request. It is based on widgetId, falling back to
    // widgetName, so repeated widgets on one page do not collide.
    String id = ServletUtil.generateUniqueDOMId(context.getRequest(), Util.getString(widgetId, widgetName));
    // The label points at the first generated input. Check, radio and boolean editors are skipped
    // because they render several inputs per value.
    if ((firstInputID == null) && editorUI != UI_EDITOR_ENUMERATE_CHECK && editorUI != UI_EDITOR_ENUMERATE_RADIO
        && editorUI != UI_EDITOR_ENUMERATE_BOOLEAN) {
      firstInputID = id;
    }
    return id;
  }

  /**
   * Return the count of component managed by each widget count.
   * 
   * @return the count of component managed by each widget
   */
  protected int getComponentCount() {
    return 1;
  }

  /**
   * Return the count of component for the "add widget" button.
   * 
   * @return the count of component for the "add widget" button.
   */
  protected int getAddComponentCount() {
    return 0;
  }

  /**
   * Return the count of component managed by this widget.
   * 
   * @return the count of component managed by this widget
   */
  public int getTotalComponentCount() {
    // A hidden widget renders one hidden input per value, so its count is the number of values
    // rather than the layout below.
    if (isHidden()) {
      // Hidden widget, just display hidden input field not related to widget
      return getAllValues().size();
    }
    // Example: 2 components per item, itemCount 3 and 2 languages give 12, plus
    // getAddComponentCount().
    int count = getComponentCount() * itemCount;
    if (isMultilingual()) {
      count *= languageList.size();
    }
    count += getAddComponentCount();
    return count;
  }

  /**
   * 
   * Print a list of widget values at a particular language, using the widget editor.
   * 
   * @param index
   *          the first index
   * @param lang
   *          the language to print
   */
  protected String getListWidgetEditor(int index, String lang) {
    return getListWidgetEditorByLI(index, lang);
  }

  /**
   * Print a list of widget values at a particular language.
   * 
   * If the widget is multivalued, each field is wrapped in a list item:
   * <ol class='wdg-list ${isTabbedEditor(editorUI)?"wdg-tabpane":""}'>
   * <li>
   * <img src='s.gif' class='icon grip'/>
   * Input Field HERE
   * </li>
   * </ol>
   * <p>
   * If the editor does have an inner tab group, only the first field is displayed and no grip is printed.
   * </p>
   * 
   * @see #isTabbedEditor(int)
   */
  protected String getListWidgetEditorByLI(int index, String lang) {
    boolean isMultivalued = isMultivalued();
    boolean isTabbedEditor = isTabbedEditor(editorUI);
    boolean isKeyword = isKeywordDisplay();

    boolean noValueSubmitted = Util.isEmpty(values, true);

    StringBuffer buf = new StringBuffer();
    if (isMultivalued) {
      buf.append("<ol class='wdg-list ").append(isTabbedEditor ? "wdg-tabpane" : "").append("'>"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    int length = itemCount;
    // In keyword display the last item is not rendered as an editor; a placeholder list item is
    // appended instead. With itemCount 3, two editors are printed, then the placeholder. A single
    // item is kept as an editor.
    if (isKeyword && length > 1) {// 1 Placeholder for keyword is needed
      // Last one is a the placeholder
      length--;
    }
    for (int i = 0; i < length; i++) {
      if (isMultivalued) {

        // Tabbed editor: only the first item is shown
        // Keyword display: everything is hidden when no value was submitted
        boolean hide = !isKeyword && isTabbedEditor && i > 0;
        // In keyword display every item is hidden when no value was submitted, leaving only the
        // placeholder visible.
        hide = hide || (isKeyword && noValueSubmitted);
        buf.append("<li").append(hide ? " style='display:none;' " : "").append(">"); //$NON-NLS-1$ //$NON-NLS-2$

        // The drag grip is printed for list items but not for tabbed items, unless keyword display
        // applies.
        if (!isTabbedEditor || isKeyword) {
          buf.append("<img src='s.gif' class='icon grip' alt=''/>"); //$NON-NLS-1$
        }
      }
      // Items of one block are spaced by getComponentCount(). With 2 components per item and a
      // start index of 0, the items use indices 0, 2 and 4.
      buf.append(getWidgetEditor(index + i * getComponentCount(), lang));

      if (isMultivalued) {
        buf.append("</li>\n"); //$NON-NLS-1$
      }
    }

    if (isKeyword) {
      buf.append("<li class='placeholder'>" + JcmsUtil.glp(userLang, "ui.work.form.widget.keyword.placeholder") + "</li>");
    }

    if (isMultivalued) {
      buf.append("</ol>\n"); //$NON-NLS-1$
    }

    return buf.toString();
  }

  /**
   * 
   * Append the editor of a field when using tabbed editor for multi valued widget.
   * 
   * @param buf
   *          the String buffer where to append the widget
   * @param index
   *          the index of the field
   * @param startIndex
   *          the first index of the fields
   * @param offset
   *          the offset between this field and the previous
   * @param lang
   *          the language of this field
   */
  protected void printTabbedFieldAndItemIcons(StringBuffer buf, int index, int startIndex, int offset, String lang) {
    buf.append(getWidgetEditor(startIndex + offset, lang));
  }

  /**
   * 
   * Print a list of widget values, using the widget editor.
   * 
   * @param index
   *          the first index
   */
  protected String getListWidgetEditor(int index) {
    return getListWidgetEditor(index, null);
  }

  /**
   * 
   * Return the hidden widget field
   * 
   * @return the input field
   */
  protected String getWidgetHidden() {
    StringBuffer buf = new StringBuffer();
    // Hidden field
    for (Object value : getAllValues()) {
      // String.valueOf turns a null value into the text "null" rather than failing in the encoder.
      buf.append("<input type='hidden' name='").append(widgetName).append("' value='").append(encodeAttributeValue(String.valueOf(value))).append("'/>\n");
    }
    return buf.toString();
  }

  /**
   * Escapes the five HTML special characters so the value can sit inside either a single- or
   * double-quoted attribute. For example, a&'b becomes a&amp;&#39;b.
   */
  private static String encodeAttributeValue(String str) {
    StringBuilder sb = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      switch (c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * 
   * Print the numbered item tabs of a multivalued tabbed editor.
   * 
   * Display nothing if the editor is not tabbed or the widget is not multivalued.
   * 
   * @param out
   *          the buffer used to display the tabs
   */
  protected void getWidgetTab(StringBuffer out) {
    if (!printWidget) {
      return;
    }
    if (!isTabbedEditor(editorUI)) {
      return;
    }
    if (!isMultivalued()) {
      return;
    }
    if (isKeywordDisplay()) {
      return;
    }
    out.append("<ul class='wdg-list wdg-tab wdg-tab-grp'>");
    for (int i = 0; i < itemCount; i++) {
      // Tabs are numbered from 1, and the first one starts selected.
      out.append("<li").append(" class='dd").append(i == 0 ? " selected" : "").append("'>"); //$NON-NLS-1$
      out.append("<a title='' href='#' onclick=\"return !JCMS.form.Widget.toggle(this)\">").append(i + 1).append("</a>");
      out.append("</li>\n"); //$NON-NLS-1$
    }

    if (!isDisabled()) {
      out.append("<li><img class='ss_sprite ss_add icon' style='cursor: pointer;' src='s.gif' "
                 + "alt='A' onclick=\"return !JCMS.form.Widget.add(this);\" /></li>");
    }
    out.append("</ul>");
  }

  /**
   * 
   * Print the "add item" link for multivalued, non tabbed widgets on IE.
   * 
   * @param out
   *          the buffer used to display the link
   */
  protected void getWidgetTabAdd(StringBuffer out) {
    if (!printWidget) {
      return;
    }
    if (isTabbedEditor(editorUI)) {
      return;
    }
    if (!isMultivalued()) {
      return;
    }
    if (isDisabled()) {
      return;
    }
    // no drag & drop in IE:
    Browser browser = Channel.getChannel().getCurrentJcmsContext().getBrowser();
    // Only IE gets this explicit add link; other browsers get none from this method.
    if (!browser.isIE()) {
      return;
    }

    String addTooltip = JcmsUtil.glp(userLang, "ui.com.alt.add-item");
    out.append("<img class='ss_sprite ss_add icon ieadd' src='s.gif' alt='A' /> ").append("<a href='#' onclick=\"return !JCMS.form.Widget.add(this);\" class='ieadd' title=\"" + addTooltip + "\">" + addTooltip + "</a>");
  }

  /**
   * @param key
   *          key the JCMS language bundle
   * @return the JCMS language bundle for key for the logged user
   */
  public String getMessage(String key) {
    return JcmsUtil.glp(userLang, key);
  }

  /**
   * 
   * Return the complete Widget
   * 
   * This widget consists of:
   * <ul>
   * <li>{@link #getWidgetLang()}
   * <li>{@link #getWidgetDescription()}
   * <li>{@link #getWidgetTab(StringBuffer)}
   * <li>{@link #getWidgetTabAdd(StringBuffer)}
   * <li>{@link #getWidgetEditor(int, String)} for each language or {@link #getListWidgetEditor(int)} if the
   * widget is multivalued.
   * </ul>
   * 
   * @return a complete HTML widget, to print directly on the java server page
   */
  public String getWidget() {
    StringBuffer bodyHtml = new StringBuffer();

    // initWidget must run first. itemCount, userLang and the policy-adjusted CSS and hidden
    // actions drive everything rendered below.
    initWidget();

    // Return only hidden widget when widget is hidden
    if (hidden) {
      // Hidden widgets still go through initWidget, so policy changes apply. However, only hidden
      // inputs for the current values are emitted.
      return getWidgetHidden();
    }

    // Display span/div surounding widget display
    if (Util.notEmpty(wrapper)) {
      // The class attribute is appended directly after the wrapper text, so wrapper must not
      // already contain a class attribute or end in an open quote.
      bodyHtml.append("<" + wrapper + " class='widget ");
      bodyHtml.append(getEditorName(editorUI));
      if (isMultilingual()) {
        bodyHtml.append(" ml");
      }
      if (isRequired()) {
        bodyHtml.append(" req");
      }
      if (isDisabled()) {
        bodyHtml.append(" disabled");
      }
      if (Util.notEmpty(getTabGroup())) {
        bodyHtml.append(" wdg-group wdggrp-").append(getTabGroup());
      }
      if (isKeywordDisplay()) {
        bodyHtml.append(" keyword");
      }
      if (Util.notEmpty(css)) {
        bodyHtml.append(" ").append(css);
      }
      bodyHtml.append("'>");
    }

    // Display the top separator if enabled.
    if (printSeparator) {
      WidgetUtil.printSeparator(bodyHtml, widgetName);
      bodyHtml.append("\n");
    }

    // Display the input field
    // -----------------------
    StringBuffer input = new StringBuffer();

    // The input is built before the label. getInputId() records firstInputID while the editors
    // render, and getWidgetTitle() below needs it as the label target.
    if (printWidget) {
      // No multilingual - No multivalued
      if (!isMultilingual() && !isMultivalued()) {
        input.append(getWidgetEditor(0));
      }
      // No multilingual - multivalued
      else if (!isMultilingual()) {
        input.append(getListWidgetEditor(0));
      }

      // multilingual
      else {
        int i = 0;
        for (String lang : languageList) {
          if (!isMultivalued()) {
            // Each language block starts at getComponentCount() * i * itemCount. With 1 component
            // per item, 3 items and the second language (i = 1), the block starts at index 3. This
            // must agree with the division in getValue(int, String).
            input.append(WidgetUtil.getLangTab(getWidgetEditor(getComponentCount() * i * itemCount, lang), lang)).append("\n");
          }
          // Multivalued
          else {
            input.append(WidgetUtil.getLangTab(getListWidgetEditor(getComponentCount() * i * itemCount, lang), lang)).append("\n");
          }
          i++;
        }
      }

    }

    // Display the label and description before.
    if (Util.notEmpty(label) && printLabel) {
      bodyHtml.append(getWidgetTitle());
      bodyHtml.append(getWidgetLang());
      bodyHtml.append(getWidgetDescription());
    }

    // Item tabs of a tabbed editor.
    getWidgetTab(bodyHtml);

    // Print widget with the language.
    bodyHtml.append(input);

    // "Add item" link for IE
    getWidgetTabAdd(bodyHtml);

    // Display the tooltip description if present.
    if ((!printLabel || Util.isEmpty(label)) && Util.notEmpty(description) && descriptionUI == UI_DESCRIPTION_TOOLTIP) {
      bodyHtml.append(WidgetManager.getInstance().getTooltip(description));
    }

    // Display the closing tag.
    if (Util.notEmpty(wrapper)) {
      // wrapper may carry attributes after the tag name, for example "div id='x'". Only the first
      // word is used for the closing tag.
      bodyHtml.append("</" + wrapper.split(" ")[0] + ">");
    }
    return bodyHtml.toString();
  }

  /**
   * Returns true if the widget is multi-valued (ie. itemCount > 1)
   */
  public boolean isMultivalued() {
    // This is meaningful only after initWidget has computed itemCount. Before that, itemCount is 0
    // or the explicit init count.
    return itemCount > 1;
  }

  /**
   * 
   * Return the language form of the widget
   * 
   * @return the language form if the widget is multilingual, an empty string otherwise
   */
  protected String getWidgetLang() {
    if (!isMultilingual()) {
      return ""; //$NON-NLS-1$
    }
    return "&nbsp;" + LangTag.getLangForm(channel.getLanguage()); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * 
   * Return the description of the widget
   * 
   * @return the HTML code representing the description according to the properties
   */
  protected String getWidgetDescription() {
    StringBuffer out = new StringBuffer();
    // An empty description still yields a line break, so the layout stays the same.
    if (Util.isEmpty(description)) {
      out.append("<br />"); //$NON-NLS-1$
      return out.toString();
    }
    switch (descriptionUI) {
    default:
      out.append("<br />"); //$NON-NLS-1$
      break;
    // This is the only mode that prints the description as text below the label.
    case AbstractWidget.UI_DESCRIPTION_TEXT:
      out.append("<br />"); //$NON-NLS-1$
      WidgetUtil.printDescription(out, description);
      break;
    case AbstractWidget.UI_DESCRIPTION_TOOLTIP:
      out.append("&nbsp;"); //$NON-NLS-1$
      out.append(WidgetManager.getInstance().getTooltip(description));
      out.append("<br />"); //$NON-NLS-1$
      break;
    }
    return out.toString();
  }

  /**
   * 
   * Return the label of the widget
   * 
   * @return the span element containing the widget label
   */
  protected String getWidgetTitle() {
    StringBuffer out = new StringBuffer();
    if (required) {
      WidgetUtil.printMandatory(out);
    }
    WidgetUtil.printLabel(out, label, firstInputID);
    return out.toString();
  }

  protected String getInputTitle(int index, String lang) {
    // This is a 1-based occurrence number within the language block. With itemCount 3, index 4
    // gives occurrence 2.
    int count = (index % itemCount) + 1;
    if (context == null) {
      return "";
    }
    if (!context.isInFrontOffice()) {
      return "";
    }
    // Only in FO
    if (Util.isEmpty(label)) {
      return "";
    }
    String loc;
    if (!isMultivalued()) {
      if (Util.isEmpty(lang)) {
        loc = context.glp("ui.accessibility.editform.inputtitle.simple", label);
      } else {
        loc = context.glp("ui.accessibility.editform.inputtitle.withlang", label, context.glp("lang." + lang));
      }
    } else {
      if (Util.isEmpty(lang)) {
        loc = context.glp("ui.accessibility.editform.inputtitle.withoccurence", label, count + "");
      } else {
        loc = context.glp("ui.accessibility.editform.inputtitle.withlangandoccurence", label, count + "", context.glp("lang." + lang));
      }
    }
    // The localized text is placed inside a single-quoted attribute, so quotes are escaped first.
    return "title='" + Util.escapeJavaScriptQuote(loc) + "' ";
  }

  /**
   * <p>
   * Getter of the <code>showAddButton</code> property
   * </p>
   * 
   * @return the showAddButton
   */
  public boolean isShowAddButton() {
    return showAddButton;
  }

  /**
   * <p>
   * Getter of the <code>showAddButton</code> property
   * </p>
   * 
   * @return the showAddButton
   */
  public boolean getShowAddButton() {
    return isShowAddButton();
  }

  /**
   * @param showAddButton
   *          the showAddButton to set
   */
  public void setShowAddButton(boolean showAddButton) {
    this.showAddButton = showAddButton;
  }

  public String getCss() {
    return css;
  }

  /**
   * Set the CSS class of the field
   */
  public void setCss(String css) {
    this.css = css;
  }

  public boolean getKeyword() {
    return keyword;
  }

  public void setKeyword(boolean keyword) {
    this.keyword = keyword;
  }

  /**
   * Displays keyword list (multivalued field is shown as keyword)
   * 
   * @return if displaying keyword list
   */
  public boolean isKeywordDisplay() {
    // Keyword display needs the keyword flag and more than one item, and applies only to the
    // editors listed below. Any other editor renders normally even with the flag set.
    boolean isKeyword = getKeyword() && isMultivalued();
    if (!isKeyword) {
      return false;
    }
    switch (editorUI) {
    case UI_EDITOR_TEXTFIELD:
    case UI_EDITOR_EMAIL:
    case AbstractWidget.UI_EDITOR_MEMBERCHOOSER:
    case AbstractWidget.UI_EDITOR_GROUPCHOOSER:
    case AbstractWidget.UI_EDITOR_PUBLICATIONCHOOSER:
    case AbstractWidget.UI_EDITOR_CATEGORYCHOOSER:
      return true;
    default:
      return false;
    }
  }

  /**
   * Getter of the <code>label</code> attribute.
   * 
   * @return the label.
   */
  public String getLabel() {
    return label;
  }

  /**
   * Setter of the <code>label</code> attribute.
   * 
   * @param label
   *          The label to set.
   */
  public void setLabel(String label) {
    // Setting the label also sets printLabel to whether the label is non-empty. Call setPrintLabel
    // afterwards to override this.
    this.label = label;
    this.printLabel = Util.notEmpty(label);
  }

  /**
   * Getter of the <code>description</code> attribute.
   * 
   * @return the description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Setter of the <code>description</code> attribute.
   * 
   * @param description
   *          The description to set.
   */
  public void setDescription(String description) {
    // Null is ignored and the previous description is kept.
    if (description != null) {
      this.description = description;
    }
  }

  /**
   * Getter of the <code>widgetName</code> attribute.
   * 
   * @return the widgetName.
   */
  public String getWidgetName() {
    return widgetName;
  }

  /**
   * Setter of the <code>widgetName</code> attribute.
   * 
   * @param widgetName
   *          The widgetName to set.
   */
  public void setWidgetName(String widgetName) {
    // Null is ignored and the previous name is kept.
    if (widgetName != null) {
      this.widgetName = widgetName;
    }
  }

  /**
   * Getter of the <code>formName</code> attribute.
   * 
   * @return the formName.
   */
  public String getFormName() {
    return formName;
  }

  /**
   * Setter of the <code>formName</code> attribute.
   * 
   * @param formName
   *          The formName to set.
   */
  public void setFormName(String formName) {
    // Null is ignored and the previous form name is kept.
    if (formName != null) {
      this.formName = formName;
    }
  }

  /**
   * Getter of the <code>defaulValue</code> attribute.
   * 
   * @return the defaulValue.
   */
  public String getDefaultValue() {
    return defaultValue;
  }

  /**
   * Setter of the <code>defaultValue</code> attribute.
   * 
   * @param defaultValue
   *          The defaultValue to set.
   */
  public void setDefaultValue(String defaultValue) {
    // Null is ignored and the previous default is kept.
    if (defaultValue != null) {
      this.defaultValue = defaultValue;
    }
  }

  /**
   * Getter of the <code>value</code> attribute.
   * 
   * @return the value.
   */
  public String getValue() {
    // Returns the first value, or null when none is set.
    return (String) Util.getObject(values, 0, null);
  }

  /**
   * Set the widget value
   */
  public void setValue(String value) {
    // Null is ignored and the existing values are kept.
    if (value != null) {
      this.values = new String[] { value };
    }
  }

  /**
   * Accessor to widget value for tag with scriptlet style
   */
  public String[] getValues() {
    return values;
  }

  /**
   * Isolate this widget with separator above and below if <code>true</code>.
   */
  public boolean isPrintSeparator() {
    return printSeparator;
  }

  /**
   * Isolate this widget with separator above and below if <code>true</code>.
   * 
   * @param printSeparator
   */
  public void setPrintSeparator(boolean printSeparator) {
    this.printSeparator = printSeparator;
  }

  /**
   * Print the widget with hidden fields containing the widget default value instead of displaying interfacing with the user.
   * 
   * @return <code>true</code> if widget is hidden.
   */
  public boolean isHidden() {
    return hidden;
  }

  /**
   * Print the widget with hidden fields containing the widget default value instead of displaying interfacing with the user.
   * 
   * @param hidden
   */
  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  /**
   * Disable the widget: it is no more editable and will send nothing at the next POST/GET of the form.
   * 
   * @return <code>true</code> if widget is disabled.
   */
  public boolean isDisabled() {
    return disabled;
  }

  /**
   * Disable the widget: no more edition will be possible and the previous form value will be kept at the next POST/GET.
   * 
   * @param disabled
   */
  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  /**
   * Set whether the label of this widget has to be displayed.
   * 
   * @param printLabel
   *          The printLabel to set.
   */
  public void setPrintLabel(boolean printLabel) {
    this.printLabel = printLabel;
  }

  /**
   * Whether the input fields of the widget are printed.
   * 
   * @return <code>true</code> if widget is printed
   */
  public boolean isPrintWidget() {
    return printWidget;
  }

  /**
   * Set whether the input fields of the widget are printed.
   * 
   * @param printWidget
   */
  public void setPrintWidget(boolean printWidget) {
    this.printWidget = printWidget;
  }

  /**
   * Getter of the <code>multilingual</code> attribute.
   * 
   * @return the multilingual.
   */
  public boolean isMultilingual() {
    return multilingual;
  }

  /**
   * Setter of the <code>multiLingual</code> attribute.
   * 
   * @param multiLingual
   *          The multiLingual to set.
   */
  public void setMultilingual(boolean multiLingual) {
    this.multilingual = multiLingual;
  }

  /**
   * Set the languageList for the widget display As List instance
   * 
   * @param languageList
   */
  public void setLanguageList(List<String> languageList) {
    // Null is ignored and the channel's language list stays in use.
    if (languageList != null) {
      this.languageList = languageList;
    }
  }

  /**
   * <p>
   * Getter of the <code>wrapper</code> property
   * </p>
   * 
   * @return the wrapper
   */
  public String getWrapper() {
    return wrapper;
  }

  /**
   * <p>
   * Setter of the <code>wrapper</code> property
   * </p>
   * 
   * @param wrapper
   *          the wrapper to set
   */
  public void setWrapper(String wrapper) {
    this.wrapper = wrapper;
  }

  /**
   * Method setCustomAttributes.
   * 
   * @param customAttributes
   *          the custom attributes
   */
  public void setCustomAttributes(String customAttributes) {
    this.customAttributes = customAttributes;
  }

  /**
   * Method getCustomAttributes.
   * 
   * @return String
   */
  public String getCustomAttributes() {
    return this.customAttributes;
  }

  /**
   * <p>
   * Returns the required.
   * </p>
   * 
   * @return boolean
   */
  public boolean isRequired() {
    return required;
  }

  /**
   * <p>
   * Sets the required.
   * </p>
   * 
   * @param required
   *          The required to set
   */
  public void setRequired(boolean required) {
    this.required = required;
  }

  /**
   * <p>
   * Getter of the <code>descriptionUI</code> property
   * </p>
   * 
   * @return the descriptionUI
   */
  public int getDescriptionUI() {
    return descriptionUI;
  }

  /**
   * <p>
   * Setter of the <code>descriptionUI</code> property
   * </p>
   * 
   * @param descriptionUI
   *          the descriptionUI to set
   */
  public void setDescriptionUI(int descriptionUI) {
    if (descriptionUI > 0) {
      this.descriptionUI = descriptionUI;
    }
  }

  /**
   * <p>
   * Getter of the <code>inline</code> property
   * </p>
   * 
   * @return the inline
   */
  public boolean isInline() {
    return inline;
  }

  /**
   * <p>
   * Setter of the <code>inline</code> property
   * </p>
   * 
   * @param inline
   *          the inline to set
   */
  public void setInline(boolean inline) {
    this.inline = inline;
  }

  /**
   * <p>
   * Getter of the <code>editorUI</code> property
   * </p>
   * 
   * @return the editorUI
   */
  public int getEditorUI() {
    return editorUI;
  }

  /**
   * <p>
   * Setter of the <code>editorUI</code> property
   * </p>
   * 
   * @param editorUI
   *          the editorUI to set
   */
  public void setEditorUI(int editorUI) {
    // Values of zero or less are ignored, leaving the current editor.
    if (editorUI > 0) {
      this.editorUI = editorUI;
    }
  }

  /**
   * @return the widgetAddCount
   */
  public int getWidgetAddCount() {
    return widgetAddCount;
  }

  /**
   * Increase the default widget init count from a certain number to add empty fields
   * 
   * @param widgetAddCount
   *          the number of elements to add
   */
  public void setWidgetAddCount(int widgetAddCount) {
    // Values of zero or less are ignored.
    if (widgetAddCount > 0) {
      this.widgetAddCount = widgetAddCount;
    }
  }

  /**
   * Change the default item init count from a certain number to display various tabs
   * 
   * @param itemCount
   */
  public void setWidgetInitCount(int itemCount) {
    // Values of zero or less are ignored. A positive value makes initWidget skip counting the
    // values.
    if (itemCount > 0) {
      this.itemCount = itemCount;
    }
  }

  /**
   * <p>
   * Getter of the <code>tabIndex</code> property
   * </p>
   * 
   * @return the tabIndex
   */
  public int getTabIndex() {
    return tabIndex;
  }

  /**
   * <p>
   * Sets the tabIndex to override the default one.
   * </p>
   * 
   * @param tabIndex
   *          The value of the new tabIndex
   */
  public void setTabIndex(int tabIndex) {
    // Values of zero or less are ignored.
    if (tabIndex > 0) {
      this.tabIndex = tabIndex;
    }
  }

  /**
   * <p>
   * Getter of the <code>context</code> property
   * </p>
   * 
   * @return the context
   */
  public JcmsJspContext getContext() {
    return context;
  }

  /**
   * <p>
   * Setter of the <code>context</code> property
   * </p>
   * 
   * @param context
   *          the context to set
   */
  public void setContext(JcmsJspContext context) {
    this.context = context;
  }

  /**
   * List of hidden actions, character representing actions and usage are the same as <code>kwd</code> param of the
   * <code>&lt;c:editformkeyword&gt;</code> JSP command.
   * 
   * @return the hidden actions
   */
  public String getHiddenActions() {
    return hiddenActions;
  }

  /**
   * Set the list of hidden actions, character representing actions and usage are the same as <code>kwd</code> param of the
   * <code>&lt;c:editformkeyword&gt;</code> JSP command.
   * 
   * @param kwd
   */
  public void setHiddenActions(String kwd) {
    // Null becomes "". Every show* flag is recomputed from scratch, so each call replaces the
    // previous set. Each letter present hides the matching action.
    hiddenActions = Util.getString(kwd, "");
    showAddIcons = (hiddenActions.indexOf('A') == -1);
    showDBRecChooser = (hiddenActions.indexOf('B') == -1);
    showCreateIcons = (hiddenActions.indexOf('C') == -1);
    showRightIcons = (hiddenActions.indexOf('D') == -1);
    showDownIcons = (hiddenActions.indexOf('D') == -1);
    showEditIcons = (hiddenActions.indexOf('E') == -1);
    showColorChooser = (hiddenActions.indexOf('F') == -1);
    showGrpChooser = (hiddenActions.indexOf('G') == -1);
    showMrbChooser = (hiddenActions.indexOf('H') == -1);
    showImageChooser = (hiddenActions.indexOf('I') == -1);
    showCalendarIcons = (hiddenActions.indexOf('K') == -1);
    showLinkID = (hiddenActions.indexOf('L') == -1);
    showMediaChooser = (hiddenActions.indexOf('M') == -1);
    showFileChooser = (hiddenActions.indexOf('P') == -1);
    showQueryChooser = (hiddenActions.indexOf('Q') == -1);
    showRemoveIcons = (hiddenActions.indexOf('R') == -1);
    showSelectIcons = (hiddenActions.indexOf('S') == -1);
    showTrashIcons = (hiddenActions.indexOf('T') == -1);
    showUpIcons = (hiddenActions.indexOf('U') == -1);
    showLeftIcons = (hiddenActions.indexOf('U') == -1);
    showWebdavChooser = (hiddenActions.indexOf('W') == -1);
    showDocChooser = (hiddenActions.indexOf('X') == -1);
    showCategoryButton = (hiddenActions.indexOf('Z') == -1);
  }

  /*
   * -------------------------------------------- Internal utility methods --------------------------------------------
   */

  public void setValues(Object object) {
    // Neither branch clears the other field. If values is already set, getValue and getAllValues
    // keep reading it and ignore the map.
    if (object instanceof Map) {
      // The map is copied so that replacing each entry's value with a String[] does not modify the
      // caller's map.
      Map map = new HashMap((Map) object);
      for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
        entry.setValue(convertObject(entry.getValue()));
      }
      this.valueMap = map;
    } else {
      this.values = convertObject(object);
    }
  }

  /**
   * values takes precedence over valueMap. Map arrays are flattened in the map's iteration order,
   * which is unspecified for the HashMap built by setValues.
   */
  protected Collection getAllValues() {
    List list = new ArrayList();
    if (this.values != null) {
      // A single value is added as the element itself; longer arrays are added in order.
      if (this.values.length== 1) {
        list.add(this.values[0]);
      } else {
        list.addAll(Arrays.asList(this.values));
      }
    } else if (this.valueMap == null) {
      // No value given
    } else {
      for (Map.Entry entry : (Set<Map.Entry>) this.valueMap.entrySet()) {
        if (entry.getValue() != null) {
          list.addAll(Arrays.asList((String[]) entry.getValue()));  
        }
      }
    }
    return list;
  }

  /**
   * Get the index value. Check in value or valueMap
   * 
   * @param index
   *          the index of the widget
   * @param defValue
   *          the value returned when no value is found
   * 
   * @return the value associated to the index
   */
  public String getValue(int index, String defValue) {
    if (values != null) {
      return Util.getString(values, index, defValue);
    }
    if (valueMap == null) {
      // No value given
      return defValue;
    }

    // Indices are laid out in language-major blocks of itemCount: index / itemCount picks the
    // language and index % itemCount picks the occurrence. With itemCount 3 and languages [en,
    // fr], index 4 reads valueMap "fr" at position 1. This layout assumes getComponentCount() is
    // 1.
    String curFieldLang = languageList.get(index / itemCount);
    String[] v = (String[]) valueMap.get(curFieldLang);
    if (v == null || (index % itemCount >= v.length)) {
      return defValue;
    }
    String ret = v[index % itemCount];
    return ret == null ? defValue : ret;
  }
  
  /**
   * Return the current tab group if defined or empty string otherwise. See method {@link #isTabbedEditor(int)} for more
   * information about this property.
   * 
   * @return the tab group (if any) otherwise empty string.
   */
  public String getTabGroup() {
    return tabGroup;
  }

  /**
   * Set the value of the tab group if editor supports an inner tabs group. See method {@link #isTabbedEditor(int)} for more information
   * about this property. If <code>group</code> is empty then no tab group is defined for this widget.
   * 
   * @param group the value of the tab group to set.
   * @see #getTabGroup()
   * @see #isTabbedEditor(int)
   */
  public void setTabGroup(String group) {
    // An empty group is ignored, so once set a tab group cannot be cleared through this setter.
    // The group is normalized with Util.buildID before being stored.
    if (Util.notEmpty(group)) {
      tabGroup = Util.buildID(group);
    }
  }
  
  public void setIsTabbed(boolean isTabbed) {
    this.isTabbed = isTabbed;
  }

  /** Internal field to manage common processing of the widget */
  protected String tabGroup = "";
  protected boolean isTabbed = true;
  
  protected String label      = null;         // label (widget as label and description)
  protected String description  = null;     // description
  protected String widgetName = null;     // html widget name
  protected String widgetId = null;     // html widget ID
  protected String[] values = null;     // widget value
  protected Map valueMap = null;     // widget value for each language

  // ------------------------------------------------------------
  // Internal editor flags
  // ------------------------------------------------------------

  /** Record the first inputID found to print label targer on it the first one */
  protected String firstInputID = null;
  protected String defaultValue = "";       // default value
  protected boolean multilingual = false;       // Is this widget multilingual
  protected boolean required = false;       // Is this widget required
  protected boolean keyword = false;        // Is this a keyword widget
  protected String wrapper = "div";               //Wrapper tag
  protected String customAttributes = "";         // Custom attributes

  // ------------------------------------------------------------
  // Internal arranger
  // ------------------------------------------------------------

  protected int editorUI = AbstractWidget.UI_EDITOR_TEXTFIELD;  // editor used
  protected int descriptionUI = AbstractWidget.UI_DESCRIPTION_TOOLTIP; // Description mode
  protected boolean inline = true;          // display label and description inline with the editor or above (false)
  protected int itemCount = 0;              // number of item initially proposed
  protected int widgetAddCount = 0;         // number of widget to add
  protected String css = "";                // Customized css class to add

  protected boolean showAddButton = true;      // Display the + button

  // ------------------------------------------------------------
  // Other internal fields
  // ------------------------------------------------------------

  protected String formName = null;         // form name

  protected boolean printSeparator = false;     // true if we want to print a separator with the widgetName before the field
  protected boolean printLabel = false;        // Print label first (usefull for label in separate column)
  protected boolean printWidget = true;         // Print widget
  protected boolean hidden = false;         // <code>true</code> if the widget has to be hidden.
  protected boolean disabled = false; // <code>true</code> if the widget is disabled.

  /**
   * The language list is taken from the channel when the widget is created. Widget indices are
   * laid out per entry of this list.
   */
  protected List<String> languageList = Channel.getChannel().getLanguageList(); // list of available language
  protected Channel channel = Channel.getChannel();

  protected int tabIndex = 0;               // current tab index
  protected boolean forceUpDown = false;            // <code>true</code> to always display up/down buttons

  protected JcmsJspContext context = null;            // The jcms jsp context

  protected String userLang = null;            // The user lang

  protected String hiddenActions = ""; // Actions are hidden
  protected boolean showCreateIcons = true;
  protected boolean showSelectIcons = true;
  protected boolean showRemoveIcons = true;
  protected boolean showTrashIcons = true;
  protected boolean showUpIcons = true;
  protected boolean showDownIcons = true;
  protected boolean showLeftIcons = true;
  protected boolean showRightIcons = true;
  protected boolean showEditIcons = true;
  protected boolean showAddIcons = true;
  protected boolean showLinkID = true;
  protected boolean showCalendarIcons = true;
  protected boolean showImageChooser = true;
  protected boolean showDocChooser = true;
  protected boolean showWebdavChooser = true;
  protected boolean showFileChooser = true;
  protected boolean showMediaChooser = true;
  protected boolean showColorChooser = true;
  protected boolean showDBRecChooser = true;
  protected boolean showQueryChooser = true;
  protected boolean showMrbChooser = true;
  protected boolean showGrpChooser = true;
  protected boolean showCategoryButton = true;

  boolean dragdrop = true;

  /**
   * Object conversions
   */
  protected String[] convertObject(Object object) {
    // Null and unsupported objects yield an empty array, never null.
    String[] wdgValues = new String[] {};
    if (object == null) {
      // Don't process
    } else if (object instanceof String[]) {
      wdgValues = (String[]) object;
    } else if (object instanceof String) {
      wdgValues = new String[] { (String) object };
    } else if (object instanceof Data) {
      wdgValues = new String[] { ((Data) object).getId() };
    } else if (object instanceof Date) {
      // Dates are carried as epoch milliseconds in decimal. For example, the epoch itself becomes
      // "0".
      wdgValues = new String[] { ((Date) object).getTime() + "" };
    } else if (object instanceof Collection) {
      Collection col = (Collection) object;
      // The element type is decided by the first element only. A collection whose first element is
      // neither a String nor a Data yields an empty array.
      if (Util.notEmpty(col)) {
        Object obj = col.iterator().next();
        if (obj instanceof String) {
          // toArray into String[] fails with ArrayStoreException if a later element is not a
          // String.
          wdgValues = (String[]) col.toArray(new String[0]);
        } else if (obj instanceof Data) {
          // Data ids are joined with "|" and split back, so each id becomes one entry.
          String str = JcmsUtil.dataListToString(col, "|");
          wdgValues = Util.split(str, "|");
        }
      }
    } else if (object instanceof Data[]) {
      wdgValues = JcmsUtil.dataArrayToStringArray(((Data[]) object));
    } else if (object instanceof Date[]) {
      Date[] val = ((Date[]) object);
      String[] wdgVal = new String[val.length];
      for (int i = 0; i < val.length; i++) {
        // Entries that fail Util.notEmpty stay null in the result, keeping positions aligned with
        // the input.
        if (Util.notEmpty(val[i])) {
          wdgVal[i] = val[i].getTime() + "";
        }
      }
      wdgValues = wdgVal;
    } else if (object instanceof long[]) {
      long[] val = ((long[]) object);
      String[] wdgVal = new String[val.length];
      for (int i = 0; i < val.length; i++) {
        wdgVal[i] = val[i] + "";
      }
      wdgValues = wdgVal;
    } else if (object instanceof double[]) {
      double[] val = ((double[]) object);
      String[] wdgVal = new String[val.length];
      for (int i = 0; i < val.length; i++) {
        wdgVal[i] = val[i] + "";
      }
      wdgValues = wdgVal;
    } else if (object instanceof int[]) {
      int[] val = ((int[]) object);
      String[] wdgVal = new String[val.length];
      for (int i = 0; i < val.length; i++) {
        wdgVal[i] = val[i] + "";
      }
      wdgValues = wdgVal;
    } else if (object instanceof boolean[]) {
      boolean[] val = ((boolean[]) object);
      String[] wdgVal = new String[val.length];
      for (int i = 0; i < val.length; i++) {
        wdgVal[i] = val[i] + "";
      }
      wdgValues = wdgVal;
    } else if (object instanceof Object[]) {
      Object[] val = ((Object[]) object);
      String[] wdgVal = new String[val.length];
      for (int i = 0; i < val.length; i++) {
        wdgVal[i] = String.valueOf(val[i]);
      }
      wdgValues = wdgVal;
    } else {
      // An unsupported type is logged and yields no values, rather than failing the render.
      logger.warn("Can't find obj for " + object.getClass().getName() + " : " + object);
    }
    return wdgValues;
  }

}
