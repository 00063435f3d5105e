package com.daldator.jcms.taglib;

import com.daldator.jcms.Category;
import com.daldator.jcms.FieldStatus;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.jcms.widget.AbstractWidget;
import com.daldator.jcms.widget.CategoryWidget;
import com.daldator.jcms.widget.ChooserWidget;
import com.daldator.jcms.widget.DBRecordChooserWidget;
import com.daldator.jcms.widget.DateWidget;
import com.daldator.jcms.widget.DurationWidget;
import com.daldator.jcms.widget.EnumerateWidget;
import com.daldator.jcms.widget.QueryWidget;
import com.daldator.jcms.widget.SQLQueryWidget;
import com.daldator.jcms.widget.TextAreaWidget;
import com.daldator.jcms.widget.TextFieldWidget;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

/**
 * <code>WidgetTag</code> allows to display a widget for a field of a data.
 * 
 */
public class WidgetTag extends FormWidgetTag {

  /**
   * Revision.
   */
  public static final String REVISION = "$Revision: 29811 $";

  private static final Logger logger = Logger.getLogger(WidgetTag.class);

  protected AbstractWidget widget;

  protected EditDataHandler formHandler;

  protected Publication pub;

  protected Class pubClass;

  protected TypeFieldEntry field;

  protected String label;

  protected String description;

  protected Object values;

  protected boolean multilingual;

  protected List languageList;

  protected boolean required;

  protected boolean hidden;

  protected boolean disabled;

  protected int descriptionType = 0; // Default desc ui

  protected int editor = 0; // Default editor

  protected boolean inline = true;

  protected int widgetAddCount;

  protected int widgetInitCount;

  protected boolean printSeparator;

  protected boolean printWidget = true;

  protected boolean printLabel = true;

  protected String defaultValue = "";

  protected String wrapper = "div";

  protected String customAttributes = "";

  protected boolean keyword = false;

  // TextField options

  /**
   * Size option (used by text field, enumerate, chooser and date widgets)
   */
  protected int size = -1;

  protected int maxlength = -1;

  protected String unitBefore;

  protected String unitAfter;

  protected String path;

  // TextArea options

  protected int cols = -1;

  protected int rows = -1;

  protected String tabGroup;

  protected boolean isTabbed = true;

  protected String wysiwygParams;

  protected boolean imageMap;

  // Enumerate option

  protected Object enumLabels;

  protected Object enumValues;

  // Datachooser option

  protected String chooserQS;

  protected Class linkType = Publication.class;

  protected boolean showAddButton = true;

  protected boolean showFileInput = true;

  // Duration options

  protected long resolution = 1000;

  // Date options

  protected boolean nowIfNull;

  protected boolean showWeek;

  protected boolean showTime;

  protected boolean inPopup = true;

  protected Category rootCat;

  protected boolean isForm;

  protected boolean overrideWidgetName = true;

  protected String dataSource;

  protected boolean dataSourceMenu = true;

  protected int maxRows = 100;

  protected String[] dataSourceArray;

  protected int[] maxRowsArray;

  // Database Record Chooser
  protected String dbrcTable;

  protected String dbrcKeyCol;

  protected String dbrcColumns;

  protected String dbrcLabelCol;

  protected String dbrcOrderBy;

  public WidgetTag() {
    super();
  }

  /**
   * 
   * @param formHandler
   *          parameter of type 'EditDataHandler' to set
   */
  public void setFormHandler(EditDataHandler formHandler) {
    this.formHandler = formHandler;
  }

  /**
   * 
   * @param label
   *          parameter of type 'String' to set
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * 
   * @param description
   *          parameter of type 'String' to set
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * 
   * @param defaultValue
   *          parameter of type 'String' to set
   */
  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * 
   * @param values
   *          parameter of type 'Object' to set
   */
  public void setValue(Object values) {
    this.values = values;
  }

  /**
   * 
   * @param multilingual
   *          parameter of type 'boolean' to set
   */
  public void setMultilingual(boolean multilingual) {
    this.multilingual = multilingual;
  }

  /**
   * 
   * @param languageList
   *          parameter of type 'List' to set
   */
  public void setLanguageList(List languageList) {
    this.languageList = languageList;
  }

  /**
   * 
   * @param required
   *          parameter of type 'boolean' to set
   */
  public void setRequired(boolean required) {
    this.required = required;
  }

  /**
   * 
   * @param hidden
   *          parameter of type 'boolean' to set
   */
  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  /**
   * 
   * @param disabled
   *          parameter of type 'boolean' to set
   */
  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  /**
   * 
   * @param descriptionType
   *          parameter of type 'int' to set
   */
  public void setDescriptionType(int descriptionType) {
    this.descriptionType = descriptionType;
  }

  /**
   * 
   * @param inline
   *          parameter of type 'boolean' to set
   */
  public void setInline(boolean inline) {
    this.inline = inline;
  }

  /**
   * 
   * @param editor
   *          parameter of type 'int' to set
   */
  public void setEditor(int editor) {
    this.editor = editor;
  }

  /**
   * 
   * @param widgetAddCount
   *          parameter of type 'int' to set
   */
  public void setWidgetAddCount(int widgetAddCount) {
    this.widgetAddCount = widgetAddCount;
  }

  /**
   * 
   * @param widgetInitCount
   *          parameter of type 'int' to set
   */
  public void setWidgetInitCount(int widgetInitCount) {
    this.widgetInitCount = widgetInitCount;
  }

  /**
   * 
   * @param showAddButton
   *          parameter of type 'boolean' to set
   */
  public void setShowAddButton(boolean showAddButton) {
    this.showAddButton = showAddButton;
  }

  /**
   * 
   * @param showFileInput
   *          parameter of type 'boolean' to set
   */
  public void setShowFileInput(boolean showFileInput) {
    this.showFileInput = showFileInput;
  }

  /**
   * 
   * @param keyword
   *          parameter of type 'boolean' to set
   */
  public void setKeyword(boolean keyword) {
    this.keyword = keyword;
  }

  /**
   * @deprecated
   * @param widgetNameAddCount
   *          parameter of type 'String[]' to set
   */
  @Deprecated
  public void setWidgetNameAddCount(String[] widgetNameAddCount) {
    // Ignored
  }

  /**
   * @deprecated
   * @param printLabel
   */
  @Deprecated
  public void setPrintLabel(boolean printLabel) {
    // Although deprecated, this value is still passed to every widget.
    this.printLabel = printLabel;
  }

  /**
   * @deprecated
   * @param hiddenActions
   *          parameter of type 'String' to set
   */
  @Deprecated
  public void setHiddenActions(String hiddenActions) {
    // Ignored
  }

  /**
   * @deprecated
   * @param nowIfNull
   *          parameter of type 'boolean' to set
   */
  @Deprecated
  public void setNowIfNull(boolean nowIfNull) {
    // Ignored
  }

  /**
   * 
   * @param showWeek
   *          parameter of type 'boolean' to set
   */
  @Deprecated
  public void setShowWeek(boolean showWeek) {
    // Although deprecated, this still adds the "showWeek" CSS class to date widgets.
    this.showWeek = showWeek;
  }

  /**
   * 
   * @param showTime
   *          parameter of type 'boolean' to set
   */
  @Deprecated
  public void setShowTime(boolean showTime) {
    // Although deprecated, this still adds the "showTime" CSS class to date widgets.
    this.showTime = showTime;
  }

  /**
   * 
   * @param inPopup
   *          parameter of type 'boolean' to set
   */
  @Deprecated
  public void setInPopup(boolean inPopup) {
    // Ignored
  }

  /**
   * 
   * @param chooserQS
   *          parameter of type 'String' to set
   */
  @Deprecated
  public void setChooserQS(String chooserQS) {
    // Although deprecated, this still configures choosers and adds CSS classes built from the
    // query string.
    this.chooserQS = chooserQS;
  }

  /**
   * 
   * @param printSeparator
   *          parameter of type 'boolean' to set
   */
  public void setPrintSeparator(boolean printSeparator) {
    this.printSeparator = printSeparator;
  }

  /**
   * 
   * @param printWidget
   *          parameter of type 'boolean' to set
   */
  public void setPrintWidget(boolean printWidget) {
    this.printWidget = printWidget;
  }

  /**
   * 
   * @param cols
   *          parameter of type 'int' to set
   */
  public void setCols(int cols) {
    this.cols = cols;
  }

  /**
   * 
   * @param unitBefore
   *          parameter of type 'String' to set
   */
  public void setUnitBefore(String unitBefore) {
    this.unitBefore = unitBefore;
  }

  /**
   * 
   * @param unitAfter
   *          parameter of type 'String' to set
   */
  public void setUnitAfter(String unitAfter) {
    this.unitAfter = unitAfter;
  }

  /**
   * 
   * @param path
   *          parameter of type 'String' to set
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * 
   * @param maxlength
   *          parameter of type 'int' to set
   */
  public void setMaxlength(int maxlength) {
    this.maxlength = maxlength;
  }

  /**
   * 
   * @param rows
   *          parameter of type 'int' to set
   */
  public void setRows(int rows) {
    this.rows = rows;
  }

  /**
   * 
   * @param tabGroup
   *          parameter of type 'String' to set
   */
  public void setTabGroup(String tabGroup) {
    this.tabGroup = tabGroup;
  }
  /**
   * 
   * @param value
   *          parameter of type 'String' to set
   */
  public void setIsTabbed(String value) {
    // A value that cannot be read as a boolean keeps the current setting instead of resetting it
    // to false.
    this.isTabbed = Util.toBoolean(value, this.isTabbed);
  }

  /**
   * 
   * @param enumLabels
   *          parameter of type 'Object' to set
   */
  public void setEnumLabels(Object enumLabels) {
    this.enumLabels = enumLabels;
  }

  /**
   * 
   * @param enumValues
   *          parameter of type 'Object' to set
   */
  public void setEnumValues(Object enumValues) {
    this.enumValues = enumValues;
  }

  /**
   * 
   * @param size
   *          parameter of type 'int' to set
   */
  public void setSize(int size) {
    this.size = size;
  }

  /**
   * 
   * @param linkType
   *          parameter of type 'Class' to set
   */
  public void setLinkType(Class linkType) {
    this.linkType = linkType;
  }

  /**
   * 
   * @param wysiwygParams
   *          parameter of type 'String' to set
   */
  public void setWysiwygParams(String wysiwygParams) {
    this.wysiwygParams = wysiwygParams;
  }

  /**
   * 
   * @param imageMap
   *          parameter of type 'boolean' to set
   */
  public void setImageMap(boolean imageMap) {
    this.imageMap = imageMap;
  }

  /**
   * 
   * @param resolution
   *          parameter of type 'long' to set
   */
  public void setResolution(long resolution) {
    this.resolution = resolution;
  }

  /**
   * 
   * @param rootCat
   *          parameter of type 'Category' to set
   */
  public void setRootCat(Category rootCat) {
    this.rootCat = rootCat;
  }

  /**
   * Mark the insertion as form only thus hiding buttons next to category fields
   * 
   * @param isForm
   *          parameter of type 'boolean' to set
   */
  public void setIsForm(boolean isForm) {
    // Chooser buttons are shown only when this is false, because the category case passes the
    // negation.
    this.isForm = isForm;
  }

  /**
   * 
   * @param overrideWidgetName
   *          parameter of type 'boolean' to set
   */
  public void setOverrideWidgetName(boolean overrideWidgetName) {
    this.overrideWidgetName = overrideWidgetName;
  }

  /**
   * 
   * @param wrapper
   *          parameter of type 'String' to set
   */
  public void setWrapper(String wrapper) {
    this.wrapper = wrapper;
  }

  /**
   * 
   * @param customAttributes
   *          parameter of type 'String' to set
   */
  public void setCustomAttributes(String customAttributes) {
    this.customAttributes = customAttributes;
  }

  /**
   * 
   * @param dbrcColumns
   *          parameter of type 'String' to set
   */
  public void setDbrcColumns(String dbrcColumns) {
    this.dbrcColumns = dbrcColumns;
  }

  /**
   * 
   * @param value
   *          parameter of type 'Object' to set
   */
  public void setDataSource(Object value) {
    // Only a String or a String[] is stored, and any other type is silently ignored. The two forms
    // are held apart, and the SQL query widget prefers the array.
    if (value instanceof String) {
      this.dataSource = (String) value;
    }

    if (value instanceof String[]) {
      this.dataSourceArray = (String[]) value;
    }

  }

  /**
   * 
   * @param dataSourceMenu
   *          parameter of type 'boolean' to set
   */
  public void setDataSourceMenu(boolean dataSourceMenu) {
    this.dataSourceMenu = dataSourceMenu;
  }

  /**
   * 
   * @param value
   *          parameter of type 'Object' to set
   */
  public void setMaxRows(Object value) {
    // An int[] is kept as a per-data-source list. A String is parsed, and an unparseable one falls
    // back to 100. Other types, such as Integer, are ignored and leave the previous value.
    if (value instanceof int[]) {
      this.maxRowsArray = (int[]) value;
    }

    if (value instanceof String) {
      this.maxRows = Util.toInt(value, 100);
    }

  }

  /**
   * 
   * @param dbrcKeyCol
   *          parameter of type 'String' to set
   */
  public void setDbrcKeyCol(String dbrcKeyCol) {
    this.dbrcKeyCol = dbrcKeyCol;
  }

  /**
   * 
   * @param dbrcLabelCol
   *          parameter of type 'String' to set
   */
  public void setDbrcLabelCol(String dbrcLabelCol) {
    this.dbrcLabelCol = dbrcLabelCol;
  }

  /**
   * 
   * @param dbrcOrderBy
   *          parameter of type 'String' to set
   */
  public void setDbrcOrderBy(String dbrcOrderBy) {
    this.dbrcOrderBy = dbrcOrderBy;
  }

  /**
   * 
   * @param dbrcTable
   *          parameter of type 'String' to set
   */
  public void setDbrcTable(String dbrcTable) {
    this.dbrcTable = dbrcTable;
  }

  /**
   * Each default here must match the field initializer above so that a reused tag behaves like a
   * new one. For example, wrapper is "div", resolution is 1000 and maxRows is 100.
   */
  @Override
  public void clean() {
    super.clean();
    widget = null;
    label = null;
    description = null;
    values = null;
    multilingual = false;
    required = hidden = disabled = false;
    descriptionType = 0;
    editor = 0;
    inline = true;
    widgetAddCount = 0;
    widgetInitCount = 0;
    printSeparator = false;
    printWidget = true;
    printLabel = true;
    defaultValue = "";
    wrapper = "div";
    customAttributes = "";
    keyword = false;
    size = -1;
    maxlength = -1;
    unitBefore = unitAfter = null;
    path = null;
    cols = -1;
    rows = -1;
    tabGroup = null;
    isTabbed = true;
    wysiwygParams = null;
    imageMap = false;
    enumLabels = enumValues = null;
    chooserQS = null;
    linkType = Publication.class;
    showAddButton = true;
    showFileInput = true;
    resolution = 1000;
    nowIfNull = false;
    showWeek = false;
    showTime = false;
    inPopup = true;
    rootCat = null;
    isForm = false;
    overrideWidgetName = true;
    dataSource = null;
    dataSourceMenu = true;
    maxRows = 100;
    dataSourceArray = null;
    maxRowsArray = null;

  }

  /**
   * Nothing is held here that needs releasing, so this always reports success.
   */
  protected boolean cleanComponent() {
    return true;
  }

  protected boolean initComponent() {
    switch (editor) {
      // Size limited to 10, then handled as a text field
      case 1:
      case 2:
      case 9:
        // Sizes from 1 to 9 are kept and anything else becomes 10, so -1 gives 10, 5 stays 5 and
        // 25 becomes 10. There is no break, so these editors then fall through and are built as
        // text fields.
        size = size < 10 && size > 0 ? size : 10;

        // Text field
      case 0:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 35:
      case 36:
      case 38: {
        widget = new TextFieldWidget();
        ((TextFieldWidget) widget).setSize(size);
        ((TextFieldWidget) widget).setMaxlength(maxlength);
        ((TextFieldWidget) widget).setUnitBefore(unitBefore);
        ((TextFieldWidget) widget).setUnitAfter(unitAfter);
        ((TextFieldWidget) widget).setPath(path);
        break;
      }

      // Text area
      case 10:
      case 11:
      case 12:
      case 31:
      case 34: {
        widget = new TextAreaWidget();
        ((TextAreaWidget) widget).setCols(cols);
        ((TextAreaWidget) widget).setRows(rows);
        ((TextAreaWidget) widget).setWysiwygParams(wysiwygParams);
        ((TextAreaWidget) widget).setImageMap(imageMap);
        break;
      }

      // Enumeration
      case 13:
      case 14:
      case 15:
        // Falls through on purpose. Editors 13 to 15 lose their add count and also get the
        // multilingual reset below. Editors 18 and 19 only get that reset, and 16 and 17 get
        // neither.
        widgetAddCount = 0;

      case 18:
      case 19:
        multilingual = false;

      case 16:
      case 17: {
        widget = new EnumerateWidget();
        ((EnumerateWidget) widget).setEnumLabels(enumLabels);
        ((EnumerateWidget) widget).setEnumValues(enumValues);
        ((EnumerateWidget) widget).setSize(size);
        break;
      }

      // Category
      case 20: {
        // A category widget ignores size, and it is the only case that uses rootCat and
        // overrideWidgetName.
        widget = new CategoryWidget();
        ((CategoryWidget) widget).setRootCat(rootCat);

        ((CategoryWidget) widget).setShowButtons(!isForm);

        ((CategoryWidget) widget).setOverrideWidgetName(overrideWidgetName);
        break;
      }

      // Query
      case 21: {
        widget = new QueryWidget();
        break;
      }

      // Datachooser
      case 23:
      case 25:
      case 37:
      case 39:
        // Falls through into the chooser setup. These editors start with one input, while the
        // others keep the widget's own initial count because line 963 passes only positive values.
        widgetInitCount = 1;

      case 22:
      case 24:
      case 26:
      case 27:
      case 28:
      case 40: {
        widget = new ChooserWidget();
        ((ChooserWidget) widget).setSize(size);
        ((ChooserWidget) widget).setChooserQS(chooserQS);
        ((ChooserWidget) widget).setLinkType(linkType);
        css += " DataChooser";
        if (Util.notEmpty(chooserQS)) {
          css += " ";
          // Turns the chooser query string into CSS class names. For example "a=1&amp;b=2" appends
          // " a_1 b_2". replaceAll takes a regex, but neither pattern has metacharacters, so the
          // match is literal.
          css += chooserQS.replaceAll("&amp;", " ").replaceAll("=", "_");
        }
        if (rootCat != null) {
          css += " rootCat_" + rootCat.getId();
        }
        // Links to file documents get the "fd" class, and the keyword option is forced off even if
        // the tag set it.
        if (FileDocument.class.isAssignableFrom(linkType)) {
          css += " fd";
          keyword = false;
        }
        widget.setShowAddButton(showAddButton);
        ((ChooserWidget) widget).setShowFileInput(showFileInput);
        break;
      }

      // Duration
      case 29: {
        // Durations, SQL queries and record choosers are always single-language, whatever the tag
        // set.
        multilingual = false;
        widget = new DurationWidget();
        ((DurationWidget) widget).setResolution(resolution);
        break;
      }

      // Date
      case 30: {

        widget = new DateWidget();
        ((DateWidget) widget).setSize(size < 8 ? 16 : size);
        if (showTime) {
          css += " showTime";
        }
        if (showWeek) {
          css += " showWeek";
        }
        break;
      }

      // SQL query
      case 32: {
        multilingual = false;
        widget = new SQLQueryWidget();

        // When both forms were set through setDataSource or setMaxRows, the array wins over the
        // single value.
        if (this.dataSourceArray != null) {
          ((SQLQueryWidget) widget).setDataSource(this.dataSourceArray);
        } else {
          ((SQLQueryWidget) widget).setDataSource(this.dataSource);
        }

        if (this.maxRowsArray != null) {
          ((SQLQueryWidget) widget).setMaxRows(this.maxRowsArray);
        } else {
          ((SQLQueryWidget) widget).setMaxRows(this.maxRows);
        }

        ((SQLQueryWidget) widget).setDataSourceMenu(this.dataSourceMenu);

        ((SQLQueryWidget) widget).setTabGroup(tabGroup);
        ((SQLQueryWidget) widget).setIsTabbed(isTabbed);

        break;
      }
      // Database record chooser
      case 33: {
        multilingual = false;
        widget = new DBRecordChooserWidget();

        ((DBRecordChooserWidget) widget).setDataSource(this.dataSource);
        ((DBRecordChooserWidget) widget).setTable(this.dbrcTable);
        ((DBRecordChooserWidget) widget).setKeyCol(this.dbrcKeyCol);
        ((DBRecordChooserWidget) widget).setColumns(this.dbrcColumns);
        ((DBRecordChooserWidget) widget).setLabelCol(this.dbrcLabelCol);
        ((DBRecordChooserWidget) widget).setOrderBy(this.dbrcOrderBy);
        ((DBRecordChooserWidget) widget).setMaxRows(this.maxRows);
        break;
      }
      default: {
        break;
      }
    }

    // Unknown editor codes reach here with no widget. A bare TextFieldWidget is created so callers
    // can still call getWidget(). None of the shared settings below are applied to it, and false
    // reports the unknown editor.
    if (widget == null) {
      widget = new TextFieldWidget();
      return false;
    }

    widget.setLabel(label);
    widget.setPrintLabel(printLabel);
    widget.setDescription(description);
    widget.setWidgetName(widgetName);
    widget.setFormName(formName);
    widget.setValues(values);
    widget.setMultilingual(multilingual);
    widget.setLanguageList(languageList);
    widget.setRequired(required);
    widget.setHidden(hidden);
    widget.setDisabled(disabled);
    widget.setDescriptionUI(descriptionType);
    widget.setInline(inline);
    widget.setEditorUI(editor);
    widget.setWidgetAddCount(widgetAddCount);
    // A zero count would override the widget's own default, so only a positive count set by the
    // tag or by a chooser case is passed on.
    if (widgetInitCount > 0) {
      widget.setWidgetInitCount(widgetInitCount);
    }
    widget.setPrintSeparator(printSeparator);
    widget.setPrintWidget(printWidget);
    // Tab indexes start at 1 and carry on from the components already rendered in this form,
    // because doStartTag adds each widget's component count to formElementCount.
    widget.setTabIndex(formElementCount + 1);
    widget.setDefaultValue(defaultValue);
    widget.setContext(jcmsContext);
    widget.setWrapper(wrapper);
    widget.setCustomAttributes(customAttributes);
    // css must be passed after the switch, since the chooser and date cases append classes to it.
    widget.setCss(css);

    widget.setTabGroup(tabGroup);
    widget.setIsTabbed(isTabbed);
    widget.setKeyword(keyword);
    return true;
  }

  private boolean checkFieldStatus() {
    // A field status from the publication handler overrides the tag attributes. A default status
    // keeps them, hidden suppresses the widget, and anything else replaces disabled and required.
    // Other handler types, or none, always render.
    if (formHandler != null && formHandler instanceof EditPublicationHandler) {
      FieldStatus fieldStatus = ((EditPublicationHandler) formHandler).getFieldStatus(widgetName);
      if (fieldStatus.isDefault()) {
        return true;
      } else if (fieldStatus.isHidden()) {
        return false;
      } else {
        disabled = fieldStatus.isDisabled();
        required = fieldStatus.isRequired();
        return true;
      }
    }
    return true;
  }

  @Override
  public int doStartTag() throws JspException {
    super.doStartTag();
    try {
      // 2048 is only the starting capacity, and the buffer grows for larger widgets.
      StringBuffer buffer = new StringBuffer(2048);
      // The field status is checked before the name check, so a hidden field produces no output
      // and no exception even when widgetName is empty.
      if (!checkFieldStatus()) {
        return SKIP_BODY;
      }

      if (Util.isEmpty(widgetName)) {
        throw new JspException("WidgetTag: no widget name");
      }
      // -1 marks a counter that has not started. Normalising it to 0 makes the first widget get
      // tab index 1.
      formElementCount = formElementCount == -1 ? 0 : formElementCount;

      // The boolean result is not used here. An unknown editor still renders through the fallback
      // text field.
      initComponent();
      buffer.append(widget.getWidget());

      JspWriter out = pageContext.getOut();
      out.print(buffer.toString());

      // This runs after printing so the next widget in the same form continues the tab index
      // sequence. For example, a count of 0 plus a widget with 3 components gives 3, and the next
      // widget starts at tab index 4.
      formElementCount += widget.getTotalComponentCount();
      if (logger.isDebugEnabled()) {
        // In debug mode the running count is written into the page itself, not only the log.
        out.print("[" + formElementCount + "]");
      }

      cleanComponent();
      // Every attribute goes back to its default so that a container-pooled instance does not
      // carry values into the next use of the tag.
      clean();
    } catch (IOException e) {
      // Only the message of the IOException is kept in the JspException.
      throw new JspException("WidgetTag: " + e.getMessage());
    }
    return SKIP_BODY;
  }

  @Override
  public int doEndTag() {
    // Returning EVAL_PAGE lets the rest of the page continue after the tag.
    return EVAL_PAGE;
  }

}
