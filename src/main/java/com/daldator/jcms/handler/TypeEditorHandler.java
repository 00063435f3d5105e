/*
 * Backs the admin editor for one content, form, user-content or portlet type, whose definition is
 * an XML type element inside a document obtained from TypeProcessor. Form setters fill the bound
 * fields and raise op flags. init then finds the type element by name, exposes its live field list
 * and, when pos is given, the field at that index. processAction checks access and runs the first
 * validateX/performX pair whose op flag is set; each perform method edits the XML in place, marks
 * the type as updated through TypeProcessor.markTypeAsUpdated and usually redirects back to the
 * editor. Many read-side getters cache values parsed from typeElt or fieldElt for the page, and
 * updateField clears the field caches whenever the current field changes.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Form;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeConstants;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.TypeProcessor;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.TypeUtil;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DBUtil;
import com.daldator.util.ReflectUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Two kinds of state sit side by side here. Bound fields such as fieldLabelMap hold what the form
 * submitted, while fields such as fieldLabel cache what the XML says. Getters like
 * getFieldLabelMap return the submitted value when it is not null and otherwise read the XML. None
 * of the caches are cleared except through updateField, so one instance is meant to serve one
 * request.
 */
public class TypeEditorHandler extends JcmsFormHandler implements TypeConstants {

  public static final String REVISION = "$Revision: 129328 $";

  private static final Logger logger = Logger.getLogger(TypeEditorHandler.class);

  /**
   * Default character count written into the truncate attribute when a field becomes the type's
   * abstract. It is also the value truncate keeps when setTruncate receives text that is not a
   * number.
   */
  static final int TRUNCATE_SIZE = 400;

  /**
   * Default image resize width. It is used for the bound resizeWidth and as the fallback in
   * getFieldResizeWidth when the stored attribute is missing or not numeric.
   */
  static final int RESIZE_WIDTH = 100;

  /**
   * Default image resize height. It plays the same two roles as RESIZE_WIDTH, for resizeHeight and
   * getFieldResizeHeight.
   */
  static final int RESIZE_HEIGHT = 75;

  /**
   * Upper bound used for database name lengths.
   */
  static final int ORACLE_TABLE_LIMIT = 30;
  /**
   * Evaluates to 30 - 2 = 28. generateFieldName uses it as the maximum field name length for
   * database types, which leaves room for a two-character prefix within the 30-character limit.
   */
  static final int ORACLE_COLUMN_LIMIT = ORACLE_TABLE_LIMIT - "J_".length();

  /**
   * Shared ORO Perl5 compiler. The static block uses it to build namePattern and reservedPattern,
   * and validateUpdate uses it only to test whether a submitted pattern attribute compiles.
   */
  static Perl5Compiler compiler = new Perl5Compiler();

  /**
   * Compiled in the static block from [a-z]{2,}[0-9a-z_A-Z]*. Because checkName uses a whole-input
   * match, a name must start with at least two lowercase letters: "price" and "unitPrice2" pass,
   * while "a1", "Price" and "2nd" fail.
   */
  static Pattern namePattern;

  /**
   * Single alternation built from all the reserved-word lists below. checkName rejects a field
   * name only when the whole name equals one alternative, so "title" is refused but "subtitle" is
   * accepted.
   */
  static Pattern reservedPattern;

  /**
   * Java keywords joined with "|" so they can be concatenated straight into reservedPattern. This
   * keeps generated field names usable as Java identifiers.
   */
  static String javaReservedKeywords = "double|finally|interface|throws|strictfp|abstract|assert|boolean"
      + "|break|byte|case|catch|char|class|const"
      + "|continue|default|do|else|enum|extends|final|float|for|goto|if|implements"
      + "|import|instanceof|int|long|native|new|package|private|protected|public"
      + "|return|short|static|super|switch|synchronized|this|throw|transient"
      + "|try|void|volatile|while";

  // Publication
  static String publicationReservedVar = "title|titleML|pdate|edate|adate|sdate|udate|pstatus|categories" + "|templates"
      + "|reviewSet|forumSet|wfNoteSet" + "|globalRating|pstatusAlarmEntryMap" + "|mainInstance|comparator" + "|channel|logger"
      + "|mainLanguage|friendlyURLSet" + "|majorVersion|minorVersion" + "|strongLockDate|strongLockMember" + "|type|session";

  // FormHandler
  static String formHandlerReservedVar = "opCreate|opUpdate|opDelete|opCancel|opRefresh|opAddItem" + "|opItemUp|opItemDown"
      + "|opMerge|op" + "|isConfirm|cids|authorId|templates" + "|authorizedMemberIds|authorizedGroupIds|redirect|anchor"
      + "|publication|wf|newAuthor" + "|checkedCategorySet|categorySet|authorizedMemberSet|authorizedGroupSet"
      + "|itemPos|elements|elements|length" + "|action|isPdateValidated|isEdateValidated|pstatusProvided" + "|listToProcess|itemPos"
      + "|theContent" + "|request|response" + "|isLogged|isAdmin|loggedMember|userLocale|userLang"
      + "|workspace|browser|portal|currentCategory|portalCategory|portlet";

  // Data
  static String dataReservedVar = "author|opAuthor|extension|id|store|cdate|mdate|extraInfoMap|dataIcon|dataIconTitle|dataIconAlt|dataIconHtml|other";

  // Additional pattern for JavaScript especially
  static String javaScriptReservedVar = "event";

  /**
   * Attribute <tt>pos</tt> for page <em>admin/typeFieldEditor.jsp</em>. Position of the field or
   * <tt>-1</tt> for the data label and description.
   */
  private int pos = -1;

  /**
   * Attribute <tt>editTitle</tt> for page <em>admin/typeFieldEditor.jsp</em>. Indicates that the
   * data label and description are currently edited (<tt>true</tt>) or not (<tt>false</tt>).
   */
  private boolean editTitle = false;

  /**
   * Attribute <tt>type</tt> for page <em>admin/typeFieldEditor.jsp</em>. Type name of the content to edit.
   */
  private String type;

  /**
   * Attribute <tt>name</tt> for page <em>admin/typeFieldEditor.jsp</em>. Field name (used in the
   * xml, in methods and in jsp).
   */
  private String name = "";

  /**
   * Attributes <tt>typeLabel_{lang}</tt> for page <em>admin/typeFieldEditor.jsp</em>. Content type
   * label translations.
   */
  private Map<String, String> typeLabelMap, titleLabelMap, fieldLabelMap;

  /**
   * Attribute <tt>editor</tt> for page <em>admin/typeFieldEditor.jsp</em>. Editor type for the
   * field (unused for label/description).
   */
  private String editor = "";

  /**
   * Attribute <tt>tab</tt> for page <em>admin/typeFieldEditor.jsp</em>. Field tab for the field
   * (empty string stands for no tab).
   */
  private String tab;

  /** Attribute <tt>newTab</tt> for page <em>admin/typeFieldEditor.jsp</em>. Tab to create */
  private String newTab = "";

  /** Attribute <tt>quantity</tt> for page <em>admin/typeFieldEditor.jsp</em> */
  private boolean isQuantityScalar = true;
  /**
   * isQuantityScalar, isQuantityArray, isQuantityList and isQuantitySet are set only by
   * setQuantity, which leaves exactly one of them true per call. Scalar is the default until the
   * form sends a quantity. generateFieldType checks them in the order scalar, array, list, set.
   */
  private boolean isQuantityArray;
  private boolean isQuantityList;
  private boolean isQuantitySet;

  /**
   * Attribute <tt>required</tt> for page <em>admin/typeFieldEditor.jsp</em>. Indicates that the
   * field is mandatory (<tt>true</tt>) or not (<tt>false</tt>).
   */
  private boolean required = false;

  /**
   * Attribute <tt>hidden</tt> for page <em>admin/typeFieldEditor.jsp</em>.
   */
  private boolean hidden = false;

  /**
   * Attribute <tt>ml</tt> for page <em>admin/typeFieldEditor.jsp</em>. Indicates that the field is
   * multilingual (<tt>true</tt>) or not (<tt>false</tt>).
   */
  private boolean ml;

  /**
   * Attribute <tt>compactDisplay</tt> for page <em>admin/typeFieldEditor.jsp</em>. Indicates that
   * the field can be displayed with other fields in readmode or not (<tt>false</tt>).
   */
  private boolean compactDisplay;

  /**
   * Attributes <tt>typeDescription_{lang}</tt> for page <em>admin/typeFieldEditor.jsp</em>. Content
   * type description translations.
   */
  private Map typeDescriptionMap, titleDescriptionMap, fieldDescriptionMap;

  /** Describe how the description should be shown */
  private String descriptionType;

  /**
   * Attribute <tt>default</tt> for page <em>admin/typeFieldEditor.jsp</em>. Default value.
   */
  private String defaultValue;
  /**
   * Raw per-language default text values from the form. performUpdate turns them into defaultText
   * children only when the field's previous type is String and its editor is not enumerate.
   */
  private String[] defaultTexts;

  /**
   * Attribute <tt>labelList</tt> for page <em>admin/typeFieldEditor.jsp</em>. List of labels to
   * use as choices if the field editor is "enumerate".
   */
  private String labelList;

  /**
   * Allow to specify translations for label list
   */
  private HashMap<String, String> labelListML = new HashMap<String, String>();

  /**
   * Attribute <tt>valueList</tt> for page <em>admin/typeFieldEditor.jsp</em>. List of values to use
   * as choices if the field editor is "enumerate".
   */
  private String valueList = "";

  /**
   * Attribute <tt>searchable</tt> for page <em>admin/typeFieldEditor.jsp</em>. Indicates that the
   * field can be searched or not (<tt>false</tt>).
   */
  private boolean searchable;

  /**
   * Attribute <tt>wiki</tt> for page <em>admin/typeFieldEditor.jsp</em>. Indicates that the field
   * is a wiki field or not (<tt>false</tt>).
   */
  private boolean wiki = false;

  /**
   * Binding for attribute <tt>wysiwygConfigurationId</tt>
   */
  private String wysiwygConfigurationId = null;

  /**
   * Binding for attribute <tt>html</tt>
   */
  private boolean html = false;

  /**
   * Binding for attribute <tt>checkHtml</tt>
   */
  private boolean checkHtml = true;

  /**
   * Binding for attribute <tt>abstract</tt>
   */
  private boolean isAbstract;

  /**
   * Binding for attribute <tt>dataimage</tt>
   */
  private boolean isDataImage;
  /**
   * Value written beside abstract="true". setTruncate overwrites it only with a parsable integer.
   */
  private int truncate = TRUNCATE_SIZE;

  /**
   * Indicates whatever a link should be opened in new window or not
   */
  private boolean openWindow;

  /**
   * Allowed media types
   */
  private String[] mediaTypes;

  /**
   * Written only when the edited field's previous editor is image, together with resizeWidth and
   * resizeHeight.
   */
  private boolean resize;
  private int resizeWidth = RESIZE_WIDTH;
  private int resizeHeight = RESIZE_HEIGHT;

  /**
   * Attributes <tt>size</tt>, <tt>rows</tt>, <tt>cols</tt> for page
   * <em>admin/typeFieldEditor.jsp</em>. Field sizes.
   */
  private int size = -1;

  /**
   * Like size, -1 means "not submitted", and performUpdate then removes the rows attribute instead
   * of writing it.
   */
  private int rows = -1;

  /**
   * -1 makes performUpdate remove the cols attribute.
   */
  private int cols = -1;

  /**
   * Written to the XML only for fields whose previous editor is wysiwyg.
   */
  private boolean inline = true;

  /**
   * Attribute <tt>pattern</tt> for page <em>admin/typeFieldEditor.jsp</em>. Matching regular
   * expression.
   */
  private String pattern;

  /**
   * Attribute <tt>path</tt> for page <em>admin/typeFieldEditor.jsp</em>. Path when editor is "image"/"url".
   */
  private String path;

  /**
   * Define a tab group. The different field in a type with the same tab group is rendered into different tab.
   */
  private String tabGroup;

  /**
   * On/Off labels for page <em>admin/typeFieldEditor.jsp</em>. Associated to boolean scalar.
   */
  private Map<String, String> onLabelMap;
  /**
   * Per-language off labels, written together with onLabelMap only for boolean-editor fields.
   */
  private Map<String, String> offLabelMap;

  /**
   * Attributes <tt>minValue</tt>, <tt>maxValue</tt> for page <em>admin/typeFieldEditor.jsp</em>.
   * Min and max value for numbers (<tt>int</tt> and <tt>double</tt>).
   */
  private double minValue;

  /**
   * Tells a submitted 0 apart from no value, because setMinValue is the only place that sets it.
   * Range checks and the minValue attribute are applied only when it is true.
   */
  private boolean minValueFilled = false;

  /**
   * Upper bound for numeric fields, meaningful only when maxValueFilled is true.
   */
  private double maxValue;

  /**
   * Set by setMaxValue. validateUpdate compares minValue to maxValue only when both filled flags
   * are true.
   */
  private boolean maxValueFilled = false;

  /**
   * Attribute <tt>decimals</tt> for page <em>admin/typeFieldEditor.jsp</em>. Number of decimals for
   * <tt>double</tt>.
   */
  private int decimals = -1;

  /**
   * Attributes <tt>unit</tt>, <tt>unitPos</tt> for page <em>admin/typeFieldEditor.jsp</em>. An unit
   * like "em" and its position relative to the readonly value or the edit value.
   */
  private String unit;

  /**
   * A null value makes performUpdate remove the unitPos attribute.
   */
  private String unitPos;

  /**
   * Attribute <tt>parent</tt> for page <em>admin/typeFieldEditor.jsp</em>. For field editor
   * "link".
   */
  private boolean parent;

  /**
   * Attribute <tt>displayRoot</tt> for page <em>admin/typeFieldEditor.jsp</em>. For field editor
   * "category".
   */
  private boolean displayRoot;

  /**
   * Attributes <tt>cid</tt> for page <em>admin/typeFieldEditor.jsp</em>. For field editor
   * "category".
   */
  private String cid;

  /**
   * Attributes <tt>dateFormat</tt>, <tt>dateOnly</tt> for page <em>admin/typeFieldEditor.jsp</em>.
   * For field editor "date".
   */
  private String dateFormat;

  /**
   * Written as the dateOnly attribute only for fields whose previous type starts with
   * java.util.Date.
   */
  boolean dateOnly;

  /**
   * Attributes <tt>enumChooser</tt>, <tt>catChooser</tt>, <tt>mbrChooser</tt>, <tt>grpChooser</tt>,
   * <tt>pubChooser</tt>, <tt>tfChooser</tt> for page <em>admin/typeFieldEditor.jsp</em>. For field
   * editor "enumerate", "category", "member", "group", "publication" or super types.
   */
  private String enumChooser;

  /**
   * enumChooser, catChooser, mbrChooser, grpChooser, pubChooser and tfChooser all target the
   * single chooser attribute. performUpdate writes each non-null one in that order, so the last
   * non-null one wins.
   */
  private String catChooser;

  /**
   * Member chooser binding. A non-null value overwrites chooser in performUpdate.
   */
  private String mbrChooser;

  /**
   * Group chooser binding. A non-null value overwrites chooser after the member one.
   */
  private String grpChooser;

  /**
   * Publication chooser binding. It is written after the group chooser.
   */
  private String pubChooser;

  /**
   * Type-field chooser binding. It is written last, so it wins over every other chooser binding.
   */
  private String tfChooser;

  /**
   * Group ids from the form. validateUpdate rejects any non-empty id the channel cannot resolve;
   * performUpdate merges them into the groups attribute.
   */
  private String[] gids;

  /**
   * Attribute <tt>dataSource</tt> for page <em>admin/typeFieldEditor.jsp</em>. For field editor
   * "sqlquery", "dbrecord" or "sqlresult".
   */
  private String dataSource;

  /**
   * Default 100 matches the fallback used by getFieldMaxRows, so a field without the attribute and
   * a form without the value agree.
   */
  private int maxRows = 100;

  /**
   * Empty by default, so the Util.isEmpty checks in validateCommonAddUpdate reject a sqlresult
   * field whose query was not submitted.
   */
  private String sqlrQuery = "";

  /**
   * Empty by default. sqlresult fields require it in validateCommonAddUpdate.
   */
  private String sqlrParams = "";

  /**
   * dbrecord table name. It is required for that editor, and performUpdate writes the table
   * attributes only when it is non-empty.
   */
  private String dbrTable = "";

  /**
   * dbrecord key column. It is required when the editor is dbrecord.
   */
  private String dbrKeyCol = "";

  /**
   * dbrecord column list. It is required when the editor is dbrecord.
   */
  private String dbrColumns = "";

  /**
   * dbrecord label column. It is required when the editor is dbrecord.
   */
  private String dbrLabelCol = "";

  /**
   * Optional dbrecord ordering. When it is empty, performUpdate removes orderBy instead of writing
   * it.
   */
  private String dbrOrderBy = "";

  /**
   * Attribute <tt>superTypes</tt> for page <em>admin/typeFieldEditor.jsp</em>. For field editor
   * "type".
   */
  private String superTypes = "";

  /**
   * Attribute <tt>op</tt>, <tt>op&lt;action&gt;</tt> for operation validation on page
   * <em>admin/typeFieldEditor.jsp</em>.
   */
  private boolean op,
      opFieldUp,
      opFieldDown,
      opUpdateTemplate,
      opUpdateTitle,
      opUpdateSuper,
      opUpdateTabs,
      opAdd,
      opUpdate,
      opDelete,
      opSave,
      opRevert,
      opRestart,
      opRefreshField,
      opRefreshProperties,
      opCancel;

  /**
   * Related DOM element for current type in xml.
   */
  private Element typeElt;

  /** Field list to edit. */
  private List fieldList;

  /**
   * Related DOM element for current field in xml (<tt>null</tt> if label/description).
   */
  private Element fieldElt;

  /**
   * Related Category when editor is "category".
   */
  private Category category;

  /**
   * Attribute <tt>templateNames</tt> for page <em>admin/typeFieldEditor.jsp</em>. Name of the
   * templates.
   */
  private String[] templateNames = new String[0];

  /**
   * Attribute <tt>templateUsages</tt> for page <em>admin/typeFieldEditor.jsp</em>. Usage of the
   * templates.
   */
  private String[] templateUsages = new String[0];

  /**
   * Attribute <tt>templatePaths</tt> for page <em>admin/typeFieldEditor.jsp</em>. Location except
   * name of the templates.
   */
  private String[] templatePaths = new String[0];

  /**
   * Attributes <tt>templateLabel_{index}</tt> for page <em>admin/typeFieldEditor.jsp</em>.
   * Templates labels translations.
   */
  private List templateLabelMapList = new ArrayList();

  /**
   * Attributes <tt>templateDescription_{index}</tt> for page <em>admin/typeFieldEditor.jsp</em>.
   * Templates description translations.
   */
  private List templateDescriptionMapList = new ArrayList();

  /**
   * Temporary list of the templates about to be saved
   */
  private List<TypeTemplateEntry> templateList = new ArrayList<TypeTemplateEntry>();

  /** Default category set for category basic field. */
  private TreeSet defaultCatSet;

  /** Type document being edited. */
  private Document typeDocument;

  /**
   * Cached direct super type element, filled on first call to getSuperElt.
   */
  private Element superElt;

  /**
   * Separate flag so a null super type is cached too and TypeUtil is not asked again.
   */
  private boolean superEltComputed = false;

  /**
   * Cached chain of super type elements used by the uniqueness checks.
   */
  private List superEltList;

  /**
   * Marks superEltList as computed even when the list is empty or null.
   */
  private boolean superEltListComputed = false;

  /**
   * Cached sub type elements, searched by the uniqueness checks after the super types.
   */
  private List subEltList;

  /**
   * Marks subEltList as computed.
   */
  private boolean subEltListComputed = false;

  /**
   * Default constructor.
   */
  public TypeEditorHandler() {
  }

  // Common methods

  /**
   * Getter for type <tt>typeElt</tt>.
   *
   * @return current type xml element
   */
  public Element getTypeElt() {
    return typeElt;
  }

  /**
   * Getter for type <tt>fieldElt</tt>.
   *
   * @return current field xml element
   */
  public Element getFieldElt() {
    return fieldElt;
  }

  /**
   * Getter for super type <tt>superElt</tt>.
   *
   * @return super type xml element
   */
  public Element getSuperElt() {
    // Computed once per instance from whatever typeElt holds at the first call.
    // getTemplateUsageMapFromXml and getCategorySet reassign typeElt, and that change is not
    // reflected in this cache.
    if (!superEltComputed) {
      superElt = TypeUtil.getSuperElt(typeElt);
      superEltComputed = true;
    }
    return superElt;
  }

  /**
   * Getter for super type list <tt>superEltList</tt>.
   *
   * @return super types list of xml element
   */
  public List getSuperEltList() {
    // Used by the validations to tell whether a clashing element is a super type (the "-sup"
    // messages) or a sub type (the "-sub" messages).
    if (!superEltListComputed) {
      superEltList = TypeUtil.getSuperEltList(typeElt);
      superEltListComputed = true;
    }
    return superEltList;
  }

  /**
   * Getter for sub type list <tt>subEltList</tt>.
   *
   * @return sub types list of xml element
   */
  public List getSubEltList() {
    // Cached the same way as the super list. checkAttributeUnicity and checkLangEltUnicity search
    // it after the current type and its supers.
    if (!subEltListComputed) {
      subEltList = TypeUtil.getSubEltList(typeElt);
      subEltListComputed = true;
    }
    return subEltList;
  }

  /**
   * Lists the type elements that may be chosen as super type. The candidates are sibling types in
   * the document that descend from the root class matching this type's kind. Sub types of this
   * type and this type itself are removed, since choosing either would make a type its own
   * ancestor. Types whose generated entry exists but is inactive are also removed.
   */
  public List<Element> getAllowedSuperTypeList() {
    List<Element> list = new ArrayList<Element>();
    // Default root is Content. The checks go portlet first, then form, then user content, so a
    // type matching more than one kind takes the first match.
    Class c = Content.class;
    if (isPortletEditor()) {
      c = PortalElement.class;
    } else if (isFormEditor()) {
      c = Form.class;
    } else if (isUGCEditor()) {
      c = UserContent.class;
    }

    // Siblings are the other type elements under the same parent as typeElt in the type document.
    list.addAll(TypeUtil.getSubEltList(typeElt.getParentElement().getChildren(), c));
    // Removing sub types keeps the inheritance graph acyclic.
    list.removeAll(getSubEltList());
    list.remove(typeElt);

    // Keep only types without entry or with an active entry
    return list.stream().filter(element -> {
      // Entries are looked up as "generated." plus the type name. A type with no entry at all is
      // kept; only an entry that reports inactive excludes it.
      TypeEntry typeEntry = channel.getTypeEntry("generated." + element.getAttributeValue("name"));
      return typeEntry == null || typeEntry.isActive();
    }).collect(Collectors.toList());
  }

  private boolean inheritedFieldListComputed;

  private List inheritedFieldList;

  /**
   * Builds once, through TypeUtil, the fields this type inherits, then returns the same list on
   * later calls.
   */
  public List getInheritedFieldList() {
    if (inheritedFieldListComputed) {
      return inheritedFieldList;
    }
    inheritedFieldList = new ArrayList();
    TypeUtil.buildInheritedFieldList(typeElt, inheritedFieldList, false);
    inheritedFieldListComputed = true;
    return inheritedFieldList;
  }

  /**
   * Index of the page tab to show after the request, using the *_TAB constants below. Each
   * operation sets it before it returns.
   */
  private int openTab = 0;

  public void setOpenTab(int tab) {
    openTab = tab;
  }

  public int getOpenTab() {
    return openTab;
  }

  /**
   * Provide the number path to open its corresponding tab
   */
  public static final int FIELD_LIST_TAB = 0, PROPERTIES_TAB = 1, TEMPLATE_TAB = 2, TABS_TAB = 3, FIELD_EDITOR_TAB = 4,
      FIELD_EDITOR_TAB_DB = 3 /* for db types */;

  /**
   * Sentinel value of the tab parameter. assignTab replaces it with an id built from newTab and
   * creates that tab if it is missing.
   */
  public static final String NEW_TAB_ID = "jcms_new_tab";

  /**
   * Return the field editor tab according to the type (FIELD_EDITOR_TAB_DB for db type)
   */
  private int getFieldEditorTab() {
    // Database types show one tab fewer before the field editor, so its index is 3 instead of 4.
    return isDatabase() ? FIELD_EDITOR_TAB_DB : FIELD_EDITOR_TAB;
  }

  /**
   * The field editor tab appears when a field is selected (pos given) or when the title label and
   * description are being edited.
   */
  public boolean showFieldEditorTab() {
    return fieldElt != null || isEditTitle();
  }

  /**
   * Source of the type documents and of the change level read by setupModifiedRestartApply.
   */
  protected TypeProcessor typeProcessor = TypeProcessor.getInstance();

  /**
   * Depends on type, pos, editTitle and op having been bound already, since each one changes what
   * is loaded. When the type is missing, typeElt stays null and the remaining steps are skipped;
   * processAction then redirects to the type list.
   */
  @Override
  protected void init() {
    // The document from getNewTypeDocument(false) is preferred. When it is null, a request
    // carrying an operation asks for one with true, while a plain view falls back to
    // getTypeDocument. Edits therefore always go to a document obtained from getNewTypeDocument.
    typeDocument = typeProcessor.getNewTypeDocument(false);
    if (typeDocument == null) {
      if (op) {
        typeDocument = typeProcessor.getNewTypeDocument(true);
      } else {
        typeDocument = typeProcessor.getTypeDocument();
      }
    }
    // Searches the document for a type element whose name attribute equals the bound type.
    typeElt = XmlUtil.searchElement(typeDocument, "type", "name", type);
    if (typeElt == null) {
      // type not found
      return;
    }
    // JDOM's getChildren returns a live list, so adding or removing through fieldList changes the
    // XML itself, as performAdd does.
    fieldList = typeElt.getChild("fields").getChildren();
    // pos is a zero-based index into fieldList. updateField resets every field cache for the
    // chosen element, and the editor tab is opened.
    if (pos != -1) {
      fieldElt = (Element) fieldList.get(pos);
      updateField(fieldElt);
      setOpenTab(getFieldEditorTab());
    }
    // Editing the title has no field element, but it still uses the field editor tab.
    if (editTitle) {
      setOpenTab(getFieldEditorTab());
    }

    // Both steps need typeElt. initEditorSet also uses it to decide which kind of type is being
    // edited.
    initTabs();
    initEditorSet();
  }

  /**
   * Builds two views of the tab labels. tabMap maps id to language map and is sorted by id.
   * tabMLMap maps language to a String[] of labels in document order. Example: tab a with {en:A,
   * fr:Aa} and tab b with {en:B} give tabMap {a:{en:A,fr:Aa}, b:{en:B}} and tabMLMap {en:[A,B],
   * fr:[Aa]}. Index i in one language's array is therefore not always the same tab as index i in
   * another.
   */
  private void initTabs() {
    // The maps are recreated even when there are no tabs, so getTabLabel and getTabMap never see
    // null after init.
    tabMap = new TreeMap<String, Map>();
    tabMLMap = new HashMap<String, Map>();
    Element tabsElt = typeElt.getChild("tabs");
    // A type without a tabs element keeps both maps empty.
    if (tabsElt == null) {
      // no tabs defined
      return;
    }
    // The label lookup falls back to the property key built from the type and tab id. Tabs for
    // which no map can be built are skipped and appear in neither map.
    for (Element tabElt : (List<Element>) tabsElt.getChildren("tab")) {
      String id = tabElt.getAttributeValue("id");
      // Skip tab without label
      Map langMap = JcmsUtil.getLangMap(tabElt, "label", TypeUtil.getTypeTabLabelProperty(type, id), false, null);
      // A null map means the tab has no usable label and is left out.
      if (langMap == null) {
        continue;
      }
      // Keyed by tab id, so a duplicate id keeps only the last tab's labels.
      tabMap.put(id, langMap);

      // tabMLMap to get all translations per language
      Iterator it = langMap.entrySet().iterator();
      // Regroups the translations by language. The list for a language is created the first time
      // that language is seen.
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        String lang = (String) entry.getKey();
        List list = (List) tabMLMap.get(lang);
        if (list == null) {
          list = new ArrayList();
          tabMLMap.put(lang, list);
        }
        list.add(entry.getValue());
      }
    }
    // Second pass replaces each List value with a String[] in place through Map.Entry.setValue,
    // which is why the map is typed loosely.
    for (Map.Entry entry : (Set<Map.Entry>) tabMLMap.entrySet()) {
      entry.setValue(((List) entry.getValue()).toArray(new String[0]));
    }
  }

  /**
   * Returns true when the response has already been handled (forbidden, or a redirect) and false
   * when the page should render. Validators are tried in a fixed order and the first that accepts
   * decides. A validator that rejects, usually after setting a warning, lets the next one be
   * tried; when none accepts, false is returned and the page shows the warning.
   */
  @Override
  public boolean processAction() throws IOException {
    // Access to the type admin area is checked before anything else, including the missing-type
    // redirect.
    if (!checkAccess("admin/dev/types")) {
      sendForbidden();
      return true;
    }
    // init leaves typeElt null for an unknown type name.
    if (typeElt == null) {
      // type not found
      sendRedirect("admin/typeListEditor.jsp");
      return true;
    }
    // No op setter ran, so this is a plain display of the editor.
    if (!op) {
      return false;
    }

    // Cancel comes first so it wins over any other op flag submitted together with it.
    if (validateCancel()) {
      return performCancel();
    }
    if (validateFieldUp()) {
      return performFieldUp();
    }
    if (validateFieldDown()) {
      return performFieldDown();
    }
    if (validateUpdateTemplate()) {
      return performUpdateTemplate();
    }
    if (validateUpdateTabs()) {
      return performUpdateTabs();
    }
    if (validateUpdateTitle()) {
      return performUpdateTitle();
    }
    if (validateUpdateSuper()) {
      return performUpdateSuper();
    }
    if (validateAdd()) {
      return performAdd();
    }
    if (validateUpdate()) {
      return performUpdate();
    }
    if (validateDelete()) {
      return performDelete();
    }
    if (validateSave()) {
      return performSave();
    }
    if (validateRevert()) {
      return performRevert();
    }
    if (validateRestart()) {
      return performRestart();
    }
    if (validateRefreshField()) {
      return performRefreshField();
    }
    if (validateRefreshProperties()) {
      return performRefreshProperties();
    }
    
    // Every validator rejected or none matched. The page renders with whatever warning the last
    // rejecting validator set.
    return false;
  }

  /**
   * Field operations need a selected field position and a type name. fieldElt itself was resolved
   * from pos in init.
   */
  boolean validateCommonFieldOps() {
    return pos != -1 && Util.notEmpty(type);
  }

  boolean validateCommonAddUpdate() {
    // Opening the field editor tab first means that any rejection below shows the form again. The
    // label in the channel's main language is mandatory, whatever other translations are given.
    setOpenTab(getFieldEditorTab());
    
    // Label
    if (Util.isEmpty(fieldLabelMap) || Util.isEmpty(fieldLabelMap.get(channel.getLanguage()))) {
      // label is mandatory
      setWarningMsg(glp("msg.edit.empty-field", glp("ui.com.lbl.label")));
      return false;
    }
    // Enum Values
    if (fieldElt != null && fieldElt.getAttributeValue("editor").equals("enumerate")) {
      // This block runs only when editing an existing field whose stored editor is enumerate. New
      // enumerate fields get placeholder lists in performAdd.
      if (Util.isEmpty(labelList)) {
        setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.type-edit.lbl.label-list")));
        return false;
      } else if (Util.notEmpty(labelList) && Util.notEmpty(valueList)) {
        // Both lists are split on "|" and must have the same length. Example: valueList "1|2" and
        // labelList "a|b|c" give 2 and 3, and the warning reports those two counts.
        int valueNum = Util.split(valueList, "|").length;
        int labelNum = Util.split(labelList, "|").length;
        if (valueNum != labelNum) {
          setWarningMsg(glp("msg.type-editor.bad-value-list", "" + valueNum, "" + labelNum));
          return false;
        }
      }
    }
    // Types descending from FileDocument must not introduce a field whose generated name equals
    // one of FileDocument's own field names. The name is generated from the main-language label
    // exactly as performAdd would.
    if (TypeUtil.isSubTypeOf(typeElt, FileDocument.class)) {
      TypeFieldEntry[] superTypeFieldEntries = TypeProcessor.getInstance().getTypeFieldEntries(FileDocument.class);
      String lang = channel.getLanguage();
      for (TypeFieldEntry superTypeFieldEntry : superTypeFieldEntries) {
        String superFieldName = superTypeFieldEntry.getName();
        // The name is derived the same way performAdd derives it, so the comparison matches the
        // name that would really be stored.
        String fieldName = generateFieldName(fieldLabelMap.get(lang));
        if (fieldName != null && Util.isSameContent(fieldName, superFieldName)) {
          setWarningMsg(glp("msg.type-editor.field-label-exist-sup", superFieldName, channel
              .getTypeLabel(FileDocument.class, userLang)));
          return false;
        }
      }

    }

    // Returns the stored editor of the selected field, or the submitted editor when adding a new
    // field.
    String fieldEditor = getFieldEditor();

    // Data source
    if (fieldEditor.equals("dbrecord") || fieldEditor.equals("sqlresult")) {
      // dbrecord and sqlresult fields need a data source name that DBUtil knows. sqlquery fields
      // are not checked here.
      if (Util.isEmpty(dataSource)) {
        setWarningMsg(glp("msg.edit.empty-field", glp("ui.com.lbl.datasource")));
        return false;
      }
      // The name must be a key of DBUtil's data source map, not only non-empty.
      if (!DBUtil.getDataSourceMap().containsKey(dataSource)) {
        setWarningMsg(glp("msg.type-editor.unknown-datasource", dataSource));
        return false;
      }
    }

    // DBRecord
    if (fieldEditor.equals("dbrecord")) {
      // dbrecord needs table, key column, column list and label column. Only orderBy is optional.
      if (Util.isEmpty(dbrTable)) {
        setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.type-edit.lbl.dbr-table")));
        return false;
      }
      if (Util.isEmpty(dbrKeyCol)) {
        setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.type-edit.lbl.dbr-key")));
        return false;
      }
      if (Util.isEmpty(dbrColumns)) {
        setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.type-edit.lbl.dbr-cols")));
        return false;
      }
      if (Util.isEmpty(dbrLabelCol)) {
        setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.type-edit.lbl.dbr-lblcol")));
        return false;
      }
    }

    // SQLResult
    if (fieldEditor.equals("sqlresult")) {
      // sqlresult needs both a query and its parameter string.
      if (Util.isEmpty(sqlrQuery)) {
        setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.type-edit.lbl.sqlr-q")));
        return false;
      }
      if (Util.isEmpty(sqlrParams)) {
        setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.type-edit.lbl.sqlr-p")));
        return false;
      }
    }

    // Every shared rule passed. The caller still applies its add- or update-specific checks.
    return true;
  }

  boolean validateCancel() {
    if (!opCancel) {
      return false;
    }
    return true;
  }

  /**
   * Redirects to the editor without the field position, which drops the current selection.
   */
  boolean performCancel() throws IOException {
    sendRedirect("admin/typeEditor.jsp?type=" + type);
    setOpenTab(FIELD_LIST_TAB);
    return true;
  }

  boolean validateFieldUp() {
    if (!opFieldUp) {
      return false;
    }
    if (!validateCommonFieldOps()) {
      return false;
    }
    return true;
  }

  /**
   * Moves the field one step up with wrap-around. Example: with 5 fields, pos 0 moves to index 4
   * and pos 3 moves to index 2.
   */
  boolean performFieldUp() throws IOException {
    // The target index is computed against the list before removal; moveField then inserts into
    // the list after removal.
    moveField(pos - 1 < 0 ? fieldList.size() - 1 : pos - 1);
    return true;
  }

  boolean validateFieldDown() {
    if (!opFieldDown) {
      return false;
    }
    if (!validateCommonFieldOps()) {
      return false;
    }
    return true;
  }

  /**
   * Moves one step down with wrap-around. Example: with 5 fields, pos 4 goes to index 0 and pos 1
   * goes to index 2.
   */
  boolean performFieldDown() throws IOException {
    moveField(pos + 1 > fieldList.size() - 1 ? 0 : pos + 1);
    return true;
  }

  /**
   * Removes the field and inserts it again at newPos in the live children list. After removal the
   * list is one shorter. Example: 5 fields, moving pos 0 up gives newPos 4; the list has 4 items
   * after removal, so add(4) appends it at the end.
   */
  private void moveField(int newPos) throws IOException {
    List children = typeElt.getChild("fields").getChildren();
    // Removal goes by element identity, so it takes out exactly the selected field element.
    children.remove(fieldElt);
    // newPos is at most the shortened size, which add accepts as an append.
    children.add(newPos, fieldElt);

    // touch timestamp (field moved)
    TypeProcessor.markTypeAsUpdated(typeElt, true, false);
    // The selection is dropped because pos no longer points at this field. updateField(null)
    // clears every cache for it.
    fieldElt = null;
    updateField(fieldElt);
    sendRedirect("admin/typeEditor.jsp?type=" + type);
    setOpenTab(FIELD_LIST_TAB);
  }

  /**
   * Checks the template rows and collects them into templateList for performUpdateTemplate. Names,
   * usages and paths are parallel arrays by row index, and rows with an empty name are ignored.
   * Labels and descriptions are parallel lists that may be shorter. Any integrity error from
   * TypeTemplateEntry, or a repeated name, rejects the whole update.
   */
  boolean validateUpdateTemplate() {
    if (!opUpdateTemplate) {
      return false;
    }
    setOpenTab(TEMPLATE_TAB);
    // Example: 3 names but 2 paths means the rows cannot be paired, so nothing is saved.
    if (templateNames.length != templatePaths.length || templateNames.length != templateUsages.length) {
      // count issue
      setWarningMsg(glp("msg.type-editor.bad-d-template"));
      return false;
    }
    // Handle template if name is filled
    Set set = new HashSet();
    // Each non-empty row becomes a TypeTemplateEntry built from the same index in every array.
    for (int i = 0; i < templateNames.length; i++) {
      if (!Util.isEmpty(templateNames[i])) {
        TypeTemplateEntry entry = new TypeTemplateEntry();
        entry.setInternalName(templateNames[i]);
        entry.setUsage(templateUsages[i]);
        entry.setPath(templatePaths[i]);

        // Handle label (safe) if provide
        if (templateLabelMapList.size() > i) {
          // The label and description lists come from other setters and may hold fewer rows. The
          // size check keeps a short list from throwing.
          entry.setLabelMap((Map) templateLabelMapList.get(i));
        }
        // Idem for description
        if (templateDescriptionMapList.size() > i) {
          entry.setDescriptionMap((Map) templateDescriptionMapList.get(i));
        }
        // A non-empty list of messages means the entry is invalid. The messages are shown as an
        // HTML list and logged, and the whole update stops.
        String[] log = entry.checkIntegrity();
        if (Util.notEmpty(log)) {
          setWarningMsg(glp("msg.type-editor.template.integrity", "<ul><li>" + Util.join(log, "</li><li>") + "</li></ul>"));
          logger.warn("Skipping template: " + Util.join(log, ", "));
          return false;
        }

        // Uniqueness is checked on getName(), which is not necessarily the internal name that was
        // set. A second row with the same name stops the update.
        if (set.contains(entry.getName())) {
          setWarningMsg(glp("msg.type-editor.template-name-exist", entry.getName()));
          return false;
        }

        set.add(entry.getName());
        templateList.add(entry);
      }
    }
    return true;
  }

  /**
   * Replaces the whole templates element with one built from templateList, so rows that were not
   * resubmitted are dropped. An empty templateList writes an empty templates element.
   */
  boolean performUpdateTemplate() throws IOException {
    // Removes the existing templates child before adding the rebuilt one.
    typeElt.removeChild("templates");
    // Each entry is turned into XML by TypeTemplateEntry.encodeTemplate, the counterpart of
    // decodeTemplate used in getTemplateUsageMapFromXml.
    Element templatesElt = new Element("templates");
    for (TypeTemplateEntry entry : templateList) {
      templatesElt.addContent(TypeTemplateEntry.encodeTemplate(entry));
    }
    // Adding the templates element at the end changes the child order, but the element is found by
    // name.
    typeElt.addContent(templatesElt);
    // touch timestamp
    TypeProcessor.markTypeAsUpdated(typeElt, false, false);

    sendRedirect("admin/typeEditor.jsp?type=" + type);
    setOpenTab(FIELD_LIST_TAB);

    return true;
  }

  /**
   * Returns a loaded form of the typeEntry templates
   */
  public Map<String, Set<TypeTemplateEntry>> getTemplateUsageMapFromXml() {
    // Reads the templates from the current type document and groups them by usage. Each usage maps
    // to a TreeSet ordered by TypeTemplateEntry's natural order. It reassigns typeElt as a side
    // effect.
    Map<String, Set<TypeTemplateEntry>> map = new HashMap<String, Set<TypeTemplateEntry>>();
    // This uses getCurrentTypeDocument, which may be a different document from the one init chose.
    typeElt = XmlUtil.searchElement(typeProcessor.getCurrentTypeDocument(), "type", "name", type);
    if (typeElt == null) {
      return map;
    }
    Element templateEltList = typeElt.getChild("templates");
    // A type with no templates element gets TypeEntry's default templates instead of an empty map.
    if (templateEltList == null) {
      // Build entry by default
      return TypeEntry.getDefaultTypeTemplateEntryUsageMap(type, "");
    }
    // The local list hides the templateList field. It holds the raw template elements from the
    // XML.
    List templateList = templateEltList.getChildren("template");
    // A templates element with no template children yields an empty map, unlike a missing element.
    if (Util.isEmpty(templateList)) {
      // Contain templates but no entry --> error or not yet initialized
      return map;
    }
    // Entries are decoded with the type name, so each path and name is resolved for this type.
    for (Element templateElt : (List<Element>) templateList) {
      TypeTemplateEntry entry = TypeTemplateEntry.decodeTemplate(type, templateElt, "");
      Set set = map.get(entry.getUsage());
      if (set == null) {
        set = new TreeSet<TypeTemplateEntry>();
        map.put(entry.getUsage(), set);
      }
      set.add(entry);
    }
    return map;
  }

  /**
   * Binding for typetab (list of labels)
   */
  List typeTabLabelList = null;

  /**
   * Binding for typetab ids
   */
  String[] typeTabIds;

  /**
   * Checks the submitted tab rows. Each filled row must have a label in the channel's main
   * language. A row left entirely empty means that tab is deleted, which is refused while a field
   * of this type still uses the tab's id.
   */
  boolean validateUpdateTabs() {
    if (!opUpdateTabs) {
      return false;
    }
    // Main language must be filled
    String mainLang = channel.getLanguage();
    // A row with some translations but no main-language label is refused. Fully empty rows are
    // allowed here because they mean deletion.
    for (Map map : (List<Map>) typeTabLabelList) {
      // Util.isMapFilled decides whether a row counts as present.
      if (Util.isMapFilled(map) && Util.isEmpty(map.get(mainLang))) {
        setWarningMsg(glp("msg.type-editor.tabs.main-lang"));
        setOpenTab(TABS_TAB);
        return false;
      }
    }

    // Cannot remove a tab which is still used
    if (typeTabIds != null) {
      // Rows are matched to existing tab ids by index. An index past the submitted label list also
      // counts as removed.
      for (int i = 0; i < typeTabIds.length; i++) {
        // Tab has been removed
        if (!Util.isMapFilled(i < typeTabLabelList.size() ? (Map) typeTabLabelList.get(i) : null)) {
          // Try to find a field using this tab
          String id = typeTabIds[i];
          // Only this type's own fields are searched. The first field whose tab attribute equals
          // the removed id is named in the warning.
          Element elt = XmlUtil.searchChild(typeElt.getChild("fields"), "field", "tab", id);
          if (elt != null) {
            String label = XmlUtil.getLangChildText(elt, "label", userLang, channel.getLanguage());
            setWarningMsg(glp("msg.type-editor.tabs.still-used", getTabLabel(id), label));
            setOpenTab(TABS_TAB);
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Rebuilds the tabs element from the submitted rows. Existing rows keep their id by index, new
   * rows get an id built from their main-language label, and empty rows are dropped. Example: ids
   * [t1,t2] with rows [{en:A}, {}, {en:B}] give tabs t1 and a new tab whose id is
   * Util.buildID("B"); t2 disappears.
   */
  boolean performUpdateTabs() throws IOException {
    // we update the timestamp since new tab can be added
    TypeProcessor.markTypeAsUpdated(typeElt, false, false);

    // The tabs element is created on first use, so a type that never had tabs gets one here.
    Element tabsElt = typeElt.getChild("tabs");
    if (tabsElt == null) {
      tabsElt = new Element("tabs");
      typeElt.addContent(tabsElt);
    }
    // All previous tab elements are removed before the filled rows are added again in the
    // submitted order.
    tabsElt.removeContent();
    int size = typeTabLabelList.size();
    // A null typeTabIds means no existing tabs, so every filled row is treated as new.
    int typeTabIdsSize = typeTabIds == null ? 0 : typeTabIds.length;
    for (int i = 0; i < size; i++) {
      Map labelMap = (Map) typeTabLabelList.get(i);
      // Empty rows were checked in validateUpdateTabs, so dropping them here never leaves a field
      // pointing at a removed tab.
      if (Util.isMapFilled(labelMap)) {
        // Generate idtab for new elt
        String idtab = null;
        // Existing ids are kept so fields that refer to them through their tab attribute stay
        // attached.
        if (i < typeTabIdsSize) {
          idtab = typeTabIds[i];
        } else {
          // The id of a new tab comes from its main-language label, which validateUpdateTabs made
          // mandatory.
          idtab = Util.buildID((String) labelMap.get(channel.getLanguage()));
        }

        Element tabElt = new Element("tab");
        tabElt.setAttribute("id", idtab);
        XmlUtil.addLangElement(tabElt, "label", labelMap);
        tabsElt.addContent(tabElt);
      }
    }

    // Redirect
    sendRedirect("admin/typeEditor.jsp?type=" + type);
    setOpenTab(FIELD_LIST_TAB);
    return true;
  }

  /**
   * The title label must not match any field label in this type, its super types or its sub types.
   * With the title being edited there is no fieldElt, so no field is skipped in that search.
   */
  boolean validateUpdateTitle() {
    if (!opUpdateTitle) {
      return false;
    }

    setOpenTab(getFieldEditorTab());

    // Check label unicity to lock every fields
    Element unicityEltLabel = checkLangEltUnicity(titleLabelMap);
    // A non-null result is the type element that owns the clashing label. It decides which of the
    // three messages is shown.
    if (unicityEltLabel != null) {
      String label = XmlUtil.getLangChildText(unicityEltLabel, "label", userLang, channel.getLanguage());
      if (label == null) {
        String name = unicityEltLabel.getAttributeValue("name");
        String key = TypeUtil.getTypeLabelProperty(name);
        label = JcmsUtil.glp(userLang, key);
      }
      String fieldlabel = Util.join(titleLabelMap.values(), " / ");

      // The three cases are: a field of this type, a field of a super type, or a field of a sub
      // type. For a super or sub type, the message also names that type by its label.
      if (unicityEltLabel == typeElt) {
        setWarningMsg(glp("msg.type-editor.field-label-exist", fieldlabel));
      } else if (getSuperEltList().contains(unicityEltLabel)) {
        setWarningMsg(glp("msg.type-editor.field-label-exist-sup", fieldlabel, label));
      } else {
        setWarningMsg(glp("msg.type-editor.field-label-exist-sub", fieldlabel, label));
      }

      return false;
    }

    return true;
  }

  /**
   * Overwrites the title element's searchable and ml attributes, then replaces its label and
   * description children with the submitted maps.
   */
  boolean performUpdateTitle() throws IOException {
    // The title element is assumed to exist; isTitleSearchable and isTitleML read it the same way.
    Element titleElt = typeElt.getChild("title");
    titleElt.setAttribute("searchable", "" + searchable);
    titleElt.setAttribute("ml", "" + ml);
    titleElt.removeChildren("label");
    titleElt.removeChildren("description");
    XmlUtil.addLangElement(titleElt, "label", titleLabelMap);
    XmlUtil.addLangElement(titleElt, "description", titleDescriptionMap);

    // touch timestamp
    TypeProcessor.markTypeAsUpdated(typeElt, false, false);

    sendRedirect("admin/typeEditor.jsp?type=" + type);
    setOpenTab(FIELD_LIST_TAB);

    return true;
  }

  /**
   * Applies only with a selected field. Only the tab is changed on that field.
   */
  boolean validateUpdateSuper() {
    if (!opUpdateSuper) {
      return false;
    }
    if (!validateCommonFieldOps()) {
      return false;
    }
    setOpenTab(getFieldEditorTab());
    return true;
  }

  /**
   * Changes only the field's tab and sets the __field_updated__ marker. Label, editor and other
   * attributes are left as they are.
   */
  boolean performUpdateSuper() throws IOException {
    // assignTab may also create the tab when the form chose NEW_TAB_ID.
    assignTab(fieldElt);
    fieldElt.setAttribute("__field_updated__", "true");
    // touch timestamp
    TypeProcessor.markTypeAsUpdated(typeElt, false, false);
    sendRedirect("admin/typeEditor.jsp?type=" + type);
    setOpenTab(FIELD_LIST_TAB);
    return true;
  }

  /**
   * Sets the field's tab attribute from the bound tab. A null tab removes the attribute.
   * NEW_TAB_ID creates a tab labelled with newTab in the main language, unless a tab with the
   * built id was already loaded into tabMap, and then uses that id.
   */
  private void assignTab(Element fieldElt) {
    // No tab selected means the field has no tab at all, not the empty-string tab.
    if (tab == null) {
      fieldElt.removeAttribute("tab");
      return;
    }
    // The new tab's id comes from the text typed in newTab. Existing translations are not touched.
    if (tab.equals(NEW_TAB_ID)) {
      // Util.buildID turns the free text into an id. Two texts that give the same id share one
      // tab.
      String id = Util.buildID(newTab);
      // tabMap only holds tabs loaded at init, so a tab added earlier in this request is not seen
      // here.
      if (!tabMap.containsKey(id)) {
        Element tabElt = new Element("tab");
        tabElt.setAttribute("id", id);
        Map langMap = new HashMap();
        langMap.put(channel.getLanguage(), newTab);
        XmlUtil.addLangElement(tabElt, "label", langMap);
        Element tabsElt = typeElt.getChild("tabs");
        if (tabsElt == null) {
          tabsElt = new Element("tabs");
          typeElt.addContent(tabsElt);
        }
        tabsElt.addContent(tabElt);
      }
      // tab is overwritten with the real id so later code, such as performAdd's insert position,
      // sees the stored value.
      tab = id;
    }
    // Any other value, including the empty string, is stored as given.
    fieldElt.setAttribute("tab", tab);
  }

  /**
   * Checks a new field in this order: shared rules, editor present, label unique across the type
   * hierarchy, category root valid and not conflicting, super types given for the type editor. For
   * database types with the document editor it also forces ml off.
   */
  boolean validateAdd() {
    if (!opAdd)
      return false;

    // Once the shared rules pass, an empty editor rejects the add silently, with no warning
    // message.
    if (!validateCommonAddUpdate())
      return false;

    // Editor is mandatory
    if (Util.isEmpty(editor))
      return false;

    // Check label unicity to lock every fields
    Element unicityEltLabel = checkLangEltUnicity(fieldLabelMap);
    // Joined label used in the messages, for example "Price / Prix".
    String fieldlabel = Util.join(fieldLabelMap.values(), " / ");

    // Label already used
    if (unicityEltLabel != null) {
      // Label of the type that owns the clash. When the XML has none, the property key for that
      // type is used.
      String label = XmlUtil.getLangChildText(unicityEltLabel, "label", userLang, channel.getLanguage());
      if (label == null) {
        String name = unicityEltLabel.getAttributeValue("name");
        String key = TypeUtil.getTypeLabelProperty(name);
        label = JcmsUtil.glp(userLang, key);
      }
      if (unicityEltLabel == typeElt) {
        setWarningMsg(glp("msg.type-editor.field-label-exist", fieldlabel));
      } else if (getSuperEltList().contains(unicityEltLabel)) {
        setWarningMsg(glp("msg.type-editor.field-label-exist-sup", fieldlabel, label));
      } else {
        setWarningMsg(glp("msg.type-editor.field-label-exist-sub", fieldlabel, label));
      }
      return false;
    }

    // Category
    if (editor.equals("category")) {
      // Category fields need a root category id.
      if (Util.isEmpty(cid)) {
        setWarningMsg(glp("msg.type-editor.required-category"));
        return false;
      }
      // category was resolved by setCid. Null here means the id does not name a category.
      if (category == null) {
        setWarningMsg(glp("msg.type-editor.unknown-category", cid));
        return false;
      }
      // Check category conflict
      List list = checkCategory(fieldList);
      // A non-null list means another field of this type already uses the same root, one of its
      // ancestors or one of its descendants. It holds that field's label and the conflicting
      // category.
      if (list != null) {
        String label = (String) list.get(0);
        Category conflictingCat = (Category) list.get(1);
        Category cat = channel.getCategory(cid);
        setWarningMsg(glp("msg.type-editor.category-conflict", getFieldLabel(), cat == null ? "???" : cat
            .getName(getUserLang()), label, conflictingCat.getName(getUserLang())));
        return false;
      }
    }

    // Type
    if (editor.equals("type") && Util.isEmpty(superTypes)) {
      // A type-chooser field needs at least one allowed super type.
      setWarningMsg(glp("msg.type-editor.required-superTypes"));
      return false;
    }

    // Doc-db cannot be ml so disabled automatically
    if (Util.toBoolean(typeElt.getAttributeValue("database"), false) && "document".equals(getFieldEditor())) {
      // Changes the bound ml value so that performAdd writes ml="false" for a document field on a
      // database type. Only the type's own database attribute is read here, not inheritance.
      setMl(false);
    }

    return true;
  }

  /**
   * Builds the Java type text for the chosen quantity. Scalar keeps the type and array appends
   * "[]". List and Set box primitives first. Examples: int with list gives "List<Integer>",
   * boolean with set gives "Set<Boolean>", String with array gives "String[]", and long with array
   * stays "long[]".
   */
  private String generateFieldType(String type) {
    // Checked first, so scalar wins if more than one flag is true.
    if (isQuantityScalar) {
      return type;
    }
    // Arrays keep primitive element types, so no boxing is needed.
    if (isQuantityArray) {
      return type + "[]";
    }
    // Only the four primitives used by the editors are boxed. Class names such as
    // com.daldator.jcms.Member pass through unchanged.
    String t = type;
    if ("int".equals(type)) {
      t = "Integer";
    }
    if ("double".equals(type)) {
      t = "Double";
    }
    if ("long".equals(type)) {
      t = "Long";
    }
    if ("boolean".equals(type)) {
      t = "Boolean";
    }
    // When none of the flags is true, the plain type is returned as for scalar.
    if (isQuantityList) {
      return "List<" + t + ">";
    }
    if (isQuantitySet) {
      return "Set<" + t + ">";
    }

    return type;
  }

  /**
   * Creates the field element from the submitted label and editor. It writes editor-specific
   * defaults, refuses database multivalued fields whose join table name would be too long, inserts
   * the element after the last field of its tab and marks the type as updated. On success the
   * browser goes back to the field list.
   */
  boolean performAdd() throws IOException {
    // The persistent name is generated from the main-language label and made unique across the
    // hierarchy; the user does not type it.
    String fieldName = generateFieldName(fieldLabelMap.get(channel.getLanguage()));
    Element newFieldElt = new Element("field");
    // Marker telling later processing that this field element is new.
    newFieldElt.setAttribute("__field_new__", "true");
    newFieldElt.setAttribute("name", fieldName);
    XmlUtil.addLangElement(newFieldElt, "label", fieldLabelMap);

    newFieldElt.setAttribute("editor", editor);
    newFieldElt.setAttribute("required", "" + required);
    newFieldElt.setAttribute("compactDisplay", "" + compactDisplay);
    if (hidden) {
      newFieldElt.setAttribute("hidden", "true");
    }
    if (tabGroup != null) {
      newFieldElt.setAttribute("tabGroup", tabGroup);
    }

    // Runs before the insert-position loop because it may replace NEW_TAB_ID in tab with the real
    // id.
    assignTab(newFieldElt);

    // Each branch sets the type with generateFieldType unless noted, plus defaults the user can
    // change later through performUpdate.
    if (editor != null) {
      if (editor.equals("textfield")) {
        newFieldElt.setAttribute("type", generateFieldType("String"));
        newFieldElt.setAttribute("searchable", "" + searchable);
        newFieldElt.setAttribute("size", "80");
        // ml is forced off for Set quantities, as performUpdate does.
        newFieldElt.setAttribute("ml", "" + (isQuantitySet ? false : ml));
        // Form types never get html or checkHtml set to true.
        newFieldElt.setAttribute("html", "" + (isFormEditor() ? false : fieldHtml));
        newFieldElt.setAttribute("checkHtml", "" + (isFormEditor() ? false : fieldCheckHtml));

      } else if (editor.equals("textarea")) {
        newFieldElt.setAttribute("type", generateFieldType("String"));
        newFieldElt.setAttribute("searchable", "" + searchable);
        newFieldElt.setAttribute("rows", "5");
        newFieldElt.setAttribute("cols", "80");
        newFieldElt.setAttribute("ml", "" + (isQuantitySet ? false : ml));
        newFieldElt.setAttribute("wiki", "" + (isFormEditor() ? false : fieldWiki));
        // html can be true only when wiki is false, so a textarea is never both wiki and HTML.
        newFieldElt.setAttribute("html", "" + (isFormEditor() ? false : !fieldWiki && fieldHtml));
        // A missing configuration id is stored as an empty string rather than leaving the
        // attribute out.
        newFieldElt.setAttribute("wysiwygConfigurationId", Util.getString(wysiwygConfigurationId, ""));
        newFieldElt.setAttribute("checkHtml", "" + (isFormEditor() ? false : fieldCheckHtml));
      } else if (editor.equals("wysiwyg")) {
        newFieldElt.setAttribute("type", generateFieldType("String"));
        newFieldElt.setAttribute("searchable", "" + searchable);
        newFieldElt.setAttribute("rows", "16");
        newFieldElt.setAttribute("cols", "100");
        newFieldElt.setAttribute("ml", "" + (isQuantitySet ? false : ml));
        newFieldElt.setAttribute("wysiwygConfigurationId", Util.getString(wysiwygConfigurationId, ""));
        newFieldElt.setAttribute("checkHtml", "true");
        newFieldElt.setAttribute("inline", "true");
      } else if (editor.equals("image") || editor.equals("media") || editor.equals("url")) {
        // image, media and url share the text settings. url also stores openWindow, and any of the
        // three stores mediaTypes joined with commas.
        newFieldElt.setAttribute("type", generateFieldType("String"));
        newFieldElt.setAttribute("searchable", "" + searchable);
        newFieldElt.setAttribute("size", "80");
        newFieldElt.setAttribute("ml", "" + ml);
        if (editor.equals("url")) {
          newFieldElt.setAttribute("openWindow", "" + openWindow);
        }
        // mediaTypes comes from setMediaType, already trimmed. Example: [" image", "video "] is
        // stored as "image,video".
        if (Util.notEmpty(mediaTypes)) {
          newFieldElt.setAttribute("mediaTypes", Util.join(mediaTypes, ","));
        }
      } else if (editor.equals("query")) {
        newFieldElt.setAttribute("type", generateFieldType("String"));

      } else if (editor.equals("color")) {
        newFieldElt.setAttribute("type", generateFieldType("String"));

      } else if (editor.equals("email")) {
        newFieldElt.setAttribute("type", generateFieldType("String"));
        newFieldElt.setAttribute("searchable", "" + searchable);
        newFieldElt.setAttribute("size", "50");
        newFieldElt.setAttribute("ml", "" + ml);

      } else if (editor.equals("enumerate")) {
        // Both lists start as the same three placeholder values. validateCommonAddUpdate checks
        // the real lists once the field is edited.
        newFieldElt.setAttribute("type", generateFieldType("String"));
        // The chooser comes straight from the form.
        newFieldElt.setAttribute("chooser", enumChooser);
        newFieldElt.setAttribute("labelList", "value1|value2|value3");
        newFieldElt.setAttribute("valueList", "value1|value2|value3");

      } else if (editor.equals("password")) {
        newFieldElt.setAttribute("type", generateFieldType("String"));
        newFieldElt.setAttribute("size", "50");

      } else if (editor.equals("type")) {
        newFieldElt.setAttribute("type", generateFieldType("String"));
        newFieldElt.setAttribute("superTypes", superTypes);

      } else if (editor.equals("category")) {
        // Category fields always hold a TreeSet, whatever the quantity. Quantity is expressed by
        // exclusive instead.
        newFieldElt.setAttribute("type", "java.util.TreeSet");
        if (catChooser != null) {
          newFieldElt.setAttribute("chooser", catChooser);
        } else {
          newFieldElt.setAttribute("chooser", "tree");
        }
        // exclusive="true" for scalar. getFieldType reads exclusive="false" back as multivalued.
        newFieldElt.setAttribute("exclusive", "" + isQuantityScalar);
        newFieldElt.setAttribute("root", cid);

      } else if (editor.equals("date")) {
        // New date fields accept past and future dates, keep the time part and use the short
        // format.
        newFieldElt.setAttribute("type", generateFieldType("java.util.Date"));
        newFieldElt.setAttribute("future", "true");
        newFieldElt.setAttribute("past", "true");
        newFieldElt.setAttribute("dateOnly", "false");
        newFieldElt.setAttribute("dateFormat", "short");

      } else if (editor.equals("boolean")) {
        // The on/off labels come from the yes/no UI properties in every language, and the default
        // is on.
        newFieldElt.setAttribute("type", generateFieldType("boolean"));
        XmlUtil.addLangElement(newFieldElt, "onLabel", JcmsUtil.getLanguageMap("ui.com.lbl.yes"));
        XmlUtil.addLangElement(newFieldElt, "offLabel", JcmsUtil.getLanguageMap("ui.com.lbl.no"));
        newFieldElt.setAttribute("default", "on");

      } else if (editor.equals("int")) {
        newFieldElt.setAttribute("type", generateFieldType("int"));
        newFieldElt.setAttribute("default", "0");

      } else if (editor.equals("duration")) {
        newFieldElt.setAttribute("type", generateFieldType("long"));
        newFieldElt.setAttribute("default", "0");

      } else if (editor.equals("double")) {
        newFieldElt.setAttribute("type", generateFieldType("double"));
        newFieldElt.setAttribute("decimals", "2");
        newFieldElt.setAttribute("default", "0");

      } else if (editor.equals("member")) {
        newFieldElt.setAttribute("type", generateFieldType("com.daldator.jcms.Member"));
        newFieldElt.setAttribute("chooser", "popup");

      } else if (editor.equals("group")) {
        newFieldElt.setAttribute("type", generateFieldType("com.daldator.jcms.Group"));
        // Popup is the only chooser
        newFieldElt.setAttribute("chooser", "popup");

      } else if (editor.startsWith("link_") || editor.equals("document")) {
        // Link editors arrive as "link_" plus a class name, or as "document", which means
        // FileDocument. Example: "link_com.daldator.jcms.Publication" with list quantity gives
        // editor "link" and type "List<com.daldator.jcms.Publication>".
        String classname = editor.equals("document") ? FileDocument.class.getName() : editor
            .substring("link_".length());
        // Overrides the editor attribute written earlier with the generic "link" value.
        newFieldElt.setAttribute("editor", "link");
        newFieldElt.setAttribute("type", generateFieldType(classname));
        // Multilingual for document
        if (editor.equals("document")) {
          newFieldElt.setAttribute("ml", "" + ml);
        }

        // Mark link parent
        if (isQuantityScalar) {
          // parent is stored only for single links, matching validateUpdate's refusal of parent on
          // multivalued fields.
          newFieldElt.setAttribute("parent", "" + parent);
          // Mark parent type as updated
          Element superElt = XmlUtil.searchChild(typeElt.getParentElement(), "type", "name", Util
              .getClassShortName(classname));
          // When the linked class is another type in this document, found by short class name,
          // that type is marked as updated too.
          if (superElt != null) {
            TypeProcessor.markTypeAsUpdated(superElt, false, false);
          }
        }

      } else if (editor.equals("sqlquery")) {
        newFieldElt.setAttribute("type", generateFieldType("String"));
        if (Util.notEmpty(dataSource)) {
          newFieldElt.setAttribute("dataSource", dataSource);
        }

      } else if (editor.equals("sqlresult")) {
        // sqlresult ignores the quantity and always holds a single SQLQueryResult.
        newFieldElt.setAttribute("type", "com.daldator.util.SQLQueryResult");
        newFieldElt.setAttribute("dataSource", dataSource);
        newFieldElt.setAttribute("query", sqlrQuery);
        newFieldElt.setAttribute("params", sqlrParams);

      } else if (editor.equals("dbrecord")) {
        // dbrecord stores the selected key as String, with its table settings beside it.
        newFieldElt.setAttribute("type", generateFieldType("String"));
        newFieldElt.setAttribute("dataSource", dataSource);
        newFieldElt.setAttribute("table", dbrTable);
        newFieldElt.setAttribute("keyCol", dbrKeyCol);
        newFieldElt.setAttribute("columns", dbrColumns);
        newFieldElt.setAttribute("labelCol", dbrLabelCol);
        newFieldElt.setAttribute("maxRows", "" + maxRows);
        if (Util.notEmpty(dbrOrderBy)) {
          newFieldElt.setAttribute("orderBy", dbrOrderBy);
        }
      }
    }

    // Multivalued fields of database types need a join table whose name must stay short
    TypeFieldEntry fieldEntry = new TypeFieldEntry(newFieldElt);
    // Only multivalued fields of database types are checked. Their join table name grows with both
    // names.
    if (isDatabase() && fieldEntry.isTypeMV()) {
      // Example: field "attachments" (11) on type "ProjectReport" (13) gives 24 and passes. A
      // total of 28 would be refused.
      int tableNameSize = Util.getSize(fieldEntry.getName()) + Util.getSize(type);
      // On refusal the warning is stored in the session and nothing is inserted.
      if (tableNameSize > 27) {
        setWarningMsgSession(glp("msg.type-editor.db-long-table-mv-name"));
        return false;
      }
    }

    // insertPos ends just after the last field that shares the chosen tab. If no field uses the
    // tab it ends at the end of the list. Example: tabs ["", "a", "a", "b"] with tab "a" step
    // through positions 1, 2, 3 and stop before "b", so the field goes at index 3.
    int insertPos = 0;
    boolean foundTab = false;
    // Fields without a tab attribute count as tab "" in the loop, so an empty-string tab groups
    // with them.
    if (tab != null) {
      Iterator it = fieldList.iterator();
      while (it.hasNext()) {
        Element elt = (Element) it.next();
        String currentTab = Util.getString(elt.getAttributeValue("tab"), "");
        boolean sameTab = tab.equals(currentTab);
        // Stops at the first field after the tab's block. Any later fields of the same tab that
        // are not contiguous are not considered.
        if (foundTab && !sameTab) {
          // No more field for this tab
          break;
        }
        if (sameTab) {
          foundTab = true;
        }
        insertPos++;
      }
    } else {
      // A null tab appends the field at the end.
      insertPos = fieldList.size();
    }
    // Inserting into the live list writes the element into the fields element of the XML.
    fieldList.add(insertPos, newFieldElt);
    // touch timestamp (field added)
    TypeProcessor.markTypeAsUpdated(typeElt, true, false);

    // Redirect
    sendRedirect("admin/typeEditor.jsp?type=" + type);
    setOpenTab(FIELD_LIST_TAB);
    return true;
  }

  /**
   * Checks an edited field in this order: name present and legal; field selected and shared rules
   * met; name unique if renamed; label unique if changed; pattern compiles; path exists; min below
   * max; decimals not below -1; category; groups; parent only for single values; super types for
   * the type editor; default value; and for database types, no multilingual document field.
   */
  boolean validateUpdate() {
    if (!opUpdate)
      return false;
    // The field editor tab is opened first so every rejection below shows the form again.
    setOpenTab(getFieldEditorTab());

    // Name is mandatory
    if (Util.isEmpty(name)) {
      // The Java name is mandatory when updating, unlike adding, where it is generated.
      setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.type-edit.fld.lbl.j-name")));
      return false;
    }
    // Name should respect reserved pattern
    if (!checkName(name, type)) {
      // checkName refused the name. Examples: "id" is reserved, "Price" does not start with two
      // lowercase letters, and "news" on type "News" equals the type name.
      setWarningMsg(glp("msg.type-editor.bad-field-name", name));
      return false;
    }
    if (!validateCommonFieldOps())
      return false;

    if (!validateCommonAddUpdate())
      return false;

    // Check name unicity to lock every fields (except current)
    if (!fieldElt.getAttributeValue("name").equals(name)) {
      // Only checked when the name changes, because the current field itself would otherwise be
      // found as a clash.
      Element unicityEltName = checkAttributeUnicity("name", name);
      if (unicityEltName != null) {
        String label = XmlUtil.getLangChildText(unicityEltName, "label", userLang, channel.getLanguage());
        if (label == null) {
          String name = unicityEltName.getAttributeValue("name");
          String key = TypeUtil.getTypeLabelProperty(name);
          label = JcmsUtil.glp(userLang, key);
        }
        // Same three-way message as for labels: a clash in this type, a super type or a sub type.
        if (unicityEltName == typeElt) {
          setWarningMsg(glp("msg.type-editor.field-name-exist", name));
        } else if (getSuperEltList().contains(unicityEltName)) {
          setWarningMsg(glp("msg.type-editor.field-name-exist-sup", name, label));
        } else {
          setWarningMsg(glp("msg.type-editor.field-name-exist-sub", name, label));
        }
        return false;
      }
    }

    // Check label unicity to lock every fields (except current)
    String key = TypeUtil.getTypeFieldLabelProperty(type, name);
    // Stored labels are resolved with the property key fallback, so they compare like the
    // submitted map.
    Map<String, String> labelMap = JcmsUtil.getLangMap(fieldElt, "label", key, false, null);
    // The hierarchy search runs only when the labels actually changed.
    if (!Util.isSameContent(fieldLabelMap, labelMap)) {
      Element unicityEltLabel = checkLangEltUnicity(fieldLabelMap);
      String fieldlabel = Util.join(fieldLabelMap.values(), " / ");

      if (unicityEltLabel != null) {
        String label = XmlUtil.getLangChildText(unicityEltLabel, "label", userLang, channel.getLanguage());
        if (label == null) {
          String name = unicityEltLabel.getAttributeValue("name");
          String keyproperty = TypeUtil.getTypeLabelProperty(name);
          label = JcmsUtil.glp(userLang, keyproperty);
        }
        if (unicityEltLabel == typeElt) {
          setWarningMsg(glp("msg.type-editor.field-label-exist", fieldlabel));
        } else if (getSuperEltList().contains(unicityEltLabel)) {
          setWarningMsg(glp("msg.type-editor.field-label-exist-sup", fieldlabel, label));
        } else {
          setWarningMsg(glp("msg.type-editor.field-label-exist-sub", fieldlabel, label));
        }
        return false;
      }
    }

    // Pattern
    if (Util.notEmpty(pattern)) {
      try {
        // Only compilation is tested, with ORO's Perl5 syntax. The pattern is not matched against
        // anything here.
        compiler.compile(pattern);
      } catch (MalformedPatternException ex) {
        setWarningMsg(glp("msg.type-editor.bad-pattern", pattern));
        return false;
      }
    }

    // Path
    if (Util.notEmpty(path) && !new File(channel.getRealPath(path)).exists()) {
      // The path is resolved under the web application's real path and must exist. setPath has
      // already added a trailing slash.
      setWarningMsg(glp("msg.type-editor.bad-path", path));
      return false;
    }

    // Min and Max
    if (minValueFilled && maxValueFilled && minValue >= maxValue) {
      // Equal bounds are refused too. Example: min 5 and max 5 gives the warning.
      setWarningMsg(glp("msg.type-editor.min-greater-max"));
      return false;
    }

    // Decimals
    if (decimals < -1) {
      // -1 means "not set"; -2 or lower is refused.
      setWarningMsg(glp("msg.type-editor.negative-decimals"));
      return false;
    }

    // Category
    if (Util.notEmpty(cid)) {
      // setCid resolved category earlier. Null means the id is unknown.
      if (category == null) {
        setWarningMsg(glp("msg.type-editor.unknown-category", cid));
        return false;
      }

      // Check category conflict
      List list = checkCategory(fieldList);
      // Same conflict rule as in validateAdd. checkCategory skips the current field by name.
      if (list != null) {
        String label = (String) list.get(0);
        Category conflictingCat = (Category) list.get(1);
        Category cat = channel.getCategory(cid);
        setWarningMsg(glp("msg.type-editor.category-conflict", getFieldLabel(), cat == null ? "???" : cat.getName(getUserLang()),
            label, conflictingCat.getName(getUserLang())));
        return false;
      }
    }

    // Groups
    if (Util.notEmpty(gids)) {
      for (String gid : gids) {
        // Empty entries are allowed; only a non-empty id that names no group is refused.
        if (Util.notEmpty(gid) && channel.getGroup(gid) == null) {
          setWarningMsg(glp("msg.type-editor.unknown-group", gid));
          return false;
        }
      }
    }

    if (parent && !isQuantityScalar){
      // A parent link must point to a single element, so multivalued quantities are refused.
      setWarningMsg(glp("msg.type-editor.parent-vs-mv"));
      return false;
    }

    // Type
    if (editor.equals("type") && Util.isEmpty(superTypes)) {
      setWarningMsg(glp("msg.type-editor.required-superTypes"));
      return false;
    }

    // Default value
    if (Util.notEmpty(defaultValue)) {
      // The default is parsed according to the stored type, scalar or array. Example: "12" on an
      // int field gives 12 and is then range-checked; "1.5" on an int field is refused. Other
      // types leave n null and skip the range checks.
      Number n = null;
      // Only "int" and "int[]" are treated as integer here; boxed list and set types are not
      // parsed.
      if (fieldElt.getAttributeValue("type").equals("int") || fieldElt.getAttributeValue("type").equals("int[]")) {
        try {
          n = Integer.parseInt(defaultValue);
        } catch (NumberFormatException e) {
          setWarningMsg(glp("msg.type-editor.default-not-int"));
          return false;
        }
      } else if (fieldElt.getAttributeValue("type").equals("long") || fieldElt.getAttributeValue("type").equals("long[]")) {
        try {
          n = Long.parseLong(defaultValue);
        } catch (NumberFormatException e) {
          setWarningMsg(glp("msg.type-editor.default-not-long"));
          return false;
        }
      } else if (fieldElt.getAttributeValue("type").equals("double") || fieldElt.getAttributeValue("type").equals("double[]")) {
        try {
          n = Double.parseDouble(defaultValue);
        } catch (NumberFormatException e) {
          setWarningMsg(glp("msg.type-editor.default-not-double"));
          return false;
        }
      }
      // Bounds are compared as doubles. Example: default 150 with max 100 is refused.
      if (n != null) {
        if (minValueFilled && n.doubleValue() < minValue) {
          setWarningMsg(glp("msg.type-editor.default-less-than-min"));
          return false;
        }
        if (maxValueFilled && n.doubleValue() > maxValue) {
          setWarningMsg(glp("msg.type-editor.default-greater-than-max"));
          return false;
        }
      }
    }

    // fix DB options
    if (Util.toBoolean(typeElt.getAttributeValue("database"), false)) {
      // getFieldType is called for its side effect of setting isFieldFileDocument.
      getFieldType();
      // ml here is the value submitted for this update, not the one stored in the XML.
      if (isFieldFileDocument && ml) {
        setWarningMsg(glp("msg.type-editor.field-ml-doc-db-sup"));
        return false;
      }
    }

    return true;
  }

  /**
   * Writes the edited settings onto fieldElt. oldType and oldEditor are captured before anything
   * changes, and most editor-specific branches below depend on them, so attributes follow what the
   * field was when the form was shown. Optional bindings that are null, or -1 for numbers, remove
   * their attribute instead of writing it.
   */
  boolean performUpdate() throws IOException {
    fieldElt.setAttribute("__field_updated__", "true");
    // Read before the type may be rewritten by the quantity logic below.
    String oldType = fieldElt.getAttributeValue("type");
    String oldEditor = fieldElt.getAttributeValue("editor");
    
    // Renames in place. Uniqueness was checked in validateUpdate.
    fieldElt.setAttribute("name", name);
    fieldElt.removeChildren("label");
    XmlUtil.addLangElement(fieldElt, "label", fieldLabelMap);
    fieldElt.removeChildren("description");
    if (Util.notEmpty(fieldDescriptionMap)) {
      XmlUtil.addLangElement(fieldElt, "description", fieldDescriptionMap);
    }
    if (Util.notEmpty(editor)) {
      fieldElt.setAttribute("editor", editor);
    }
    fieldElt.setAttribute("required", "" + required);
    // Set fields can never be multilingual.
    fieldElt.setAttribute("ml", "" + (isQuantitySet ? false : ml));
    fieldElt.setAttribute("compactDisplay", "" + compactDisplay);
    if (hidden) {
      fieldElt.setAttribute("hidden", "true");
    } else {
      fieldElt.removeAttribute("hidden");
    }

    if (descriptionType != null) {
      fieldElt.setAttribute("descriptionType", descriptionType);
    } else {
      fieldElt.removeAttribute("descriptionType");
    }

    if (defaultValue != null) {
      fieldElt.setAttribute("default", defaultValue);
    } else {
      fieldElt.removeAttribute("default");
    }

    fieldElt.removeChildren("defaultText");
    // Default texts apply only to plain String fields. The old defaultText children were removed
    // just above, so other types end up with none.
    if ("String".equals(oldType) && !"enumerate".equals(oldEditor)) {
      // For wysiwyg fields the language map is built with the flag set to true.
      Map languageMap = JcmsUtil.getLanguageMap(defaultTexts, "wysiwyg".equals(oldEditor));
      XmlUtil.addLangElement(fieldElt, "defaultText", languageMap);
    }
    
    if (tabGroup != null) {
      fieldElt.setAttribute("tabGroup", tabGroup);
    } else {
      fieldElt.removeAttribute("tabGroup");
    }

    // A submitted labelList replaces every labelList and labelList_<lang> attribute. With more
    // than one translation, each non-empty one is stored as labelList_<lang> and labelList takes
    // the main language. Example: en "Red|Blue" and fr "Rouge|Bleu" with en as main language give
    // labelList_en, labelList_fr and labelList "Red|Blue".
    if (labelList != null) {
      // Clean some value list
      for (Iterator it = fieldElt.getAttributes().iterator(); it.hasNext();) {
        // Removing through the iterator is required because getAttributes is the element's live
        // list.
        Attribute attribute = (Attribute) it.next();
        if (attribute.getName().equals("labelList") || attribute.getName().startsWith("labelList_")) {
          it.remove();
        }
      }

      // A single translation is stored as plain labelList only.
      if (!labelListML.isEmpty() && labelListML.size() > 1) {
        for (Map.Entry<String, String> entry : labelListML.entrySet()) {
          if (Util.notEmpty(entry.getValue())) {
            fieldElt.setAttribute("labelList_" + entry.getKey(), entry.getValue());
          }
        }
        // Set the default label list
        fieldElt.setAttribute("labelList", labelListML.get(channel.getLanguage()));
      } else {
        fieldElt.setAttribute("labelList", labelList);
      }

      // An empty valueList copies the labels, so each label is also its value.
      if (Util.notEmpty(valueList)) {
        fieldElt.setAttribute("valueList", valueList);
      } else {
        fieldElt.setAttribute("valueList", labelList);
      }
    }

    // The tab is applied on every update, so a null tab clears the field's tab.
    assignTab(fieldElt);

    // Only for quantity related editor
    boolean typeChanged = false;
    // Category fields are skipped because their quantity lives in the exclusive attribute set
    // further down. Only scalar-to-multivalued switches, and the reverse, rewrite the type. Moving
    // between array, list and set on an already multivalued field leaves the type as it is.
    if (!oldEditor.equals("category")) {
      // Going back to scalar: getFieldTypeShort strips the wrapper. Example: "List<Integer>"
      // becomes "Integer", which generateFieldType returns unchanged.
      if (isQuantityScalar && isFieldMV()) {
        fieldElt.setAttribute("type", generateFieldType(getFieldTypeShort()));
        typeChanged = true;
      }
      // Going to multivalued: abstract and truncate are single-value settings and are removed.
      // Example: "int" with list becomes "List<Integer>".
      if (!isQuantityScalar && !isFieldMV()) {
        fieldElt.setAttribute("type", generateFieldType(getFieldTypeShort()));
        typeChanged = true;
        // Single related attributes
        fieldElt.removeAttribute("abstract");
        fieldElt.removeAttribute("truncate");
      }
    }

    if (isAbstract && isQuantityScalar) {
      // should be unique so need to reset the other abstract
      Element previousAbstractElt = XmlUtil.searchChild(typeElt.getChild("fields"), "field", "abstract", "true");
      // Only one field per type may be the abstract. The first field already carrying
      // abstract="true" loses it before this one gains it.
      if (previousAbstractElt != null) {
        previousAbstractElt.removeAttribute("abstract");
        previousAbstractElt.removeAttribute("truncate");
      }

      fieldElt.setAttribute("abstract", "" + isAbstract);
      fieldElt.setAttribute("truncate", "" + truncate);
    } else if (fieldElt.getAttribute("abstract") != null) {
      fieldElt.removeAttribute("abstract");
      fieldElt.removeAttribute("truncate");
    }

    // dataimage, like abstract, is kept only for scalar fields.
    if (isDataImage && isQuantityScalar) {
      fieldElt.setAttribute("dataimage", "" + isDataImage);
    } else if (fieldElt.getAttribute("dataimage") != null) {
      fieldElt.removeAttribute("dataimage");
    }

    fieldElt.setAttribute("searchable", "" + searchable);
    fieldElt.setAttribute("html", "" + html);
    if (Util.notEmpty(wysiwygConfigurationId)) {
      fieldElt.setAttribute("wysiwygConfigurationId", wysiwygConfigurationId);
    } else {
      fieldElt.removeAttribute("wysiwygConfigurationId");
    }
    if (Util.notEmpty(mediaTypes)) {
      fieldElt.setAttribute("mediaTypes", Util.join(mediaTypes, ","));
    } else {
      fieldElt.removeAttribute("mediaTypes");
    }
    
    fieldElt.setAttribute("checkHtml", "" + checkHtml);
    // wiki is written only for textarea fields. Their change marks the type as updated with both
    // flags true, which the other attributes do not do.
    if (oldEditor.equals("textarea")) {
      fieldElt.setAttribute("wiki", "" + wiki);
      // attribute wiki or html have changed so update type's timestamp
      TypeProcessor.markTypeAsUpdated(typeElt, true, true);
    }

    // A size of -1 removes the attribute so the default is used.
    if (size != -1) {
      fieldElt.setAttribute("size", "" + size);
    } else {
      fieldElt.removeAttribute("size");
    }

    if (rows != -1) {
      fieldElt.setAttribute("rows", "" + rows);
    } else {
      fieldElt.removeAttribute("rows");
    }

    if (cols != -1) {
      fieldElt.setAttribute("cols", "" + cols);
    } else {
      fieldElt.removeAttribute("cols");
    }

    // inline is meaningful only for wysiwyg fields.
    if ("wysiwyg".equals(oldEditor)) {
      fieldElt.setAttribute("inline", "" + inline);
    }

    if (pattern != null) {
      fieldElt.setAttribute("pattern", pattern);
    } else {
      fieldElt.removeAttribute("pattern");
    }

    if (path != null) {
      fieldElt.setAttribute("path", path);
    } else {
      fieldElt.removeAttribute("path");
    }

    // URL ?
    if (oldEditor.equals("url")) {
      fieldElt.setAttribute("openWindow", "" + openWindow);
    }

    // Image ?
    if (oldEditor.equals("image")) {
      fieldElt.setAttribute("resize", "" + resize);
      fieldElt.setAttribute("resizeWidth", "" + resizeWidth);
      fieldElt.setAttribute("resizeHeight", "" + resizeHeight);
    }

    if (oldEditor.equals("type")) {
      fieldElt.setAttribute("superTypes", superTypes);
    }

    // Number ?
    if (oldType.equals("int") || oldType.equals("int[]") || oldType.equals("long")
        || oldType.equals("long[]")) {
      // Integer and long fields store bounds cast to int. Example: min 3.7 is written as "3".
      // Other types keep the double text, for example "3.7". Bounds not submitted are left as
      // stored.
      if (minValueFilled) {
        fieldElt.setAttribute("minValue", "" + ((int) minValue));
      }
      if (maxValueFilled) {
        fieldElt.setAttribute("maxValue", "" + ((int) maxValue));
      }
    } else {
      // Non-integer fields keep the full double text of each bound.
      if (minValueFilled) {
        fieldElt.setAttribute("minValue", "" + minValue);
      }
      if (maxValueFilled) {
        fieldElt.setAttribute("maxValue", "" + maxValue);
      }
    }

    // decimals of -1 removes the attribute.
    if (decimals != -1) {
      fieldElt.setAttribute("decimals", "" + decimals);
    } else {
      fieldElt.removeAttribute("decimals");
    }

    if (unit != null) {
      fieldElt.setAttribute("unit", unit);
    } else {
      fieldElt.removeAttribute("unit");
    }

    if (unitPos != null) {
      fieldElt.setAttribute("unitPos", unitPos);
    } else {
      fieldElt.removeAttribute("unitPos");
    }

    // Boolean ?
    if ("boolean".equals(oldEditor)) {
      fieldElt.removeChildren("onLabel");
      fieldElt.removeChildren("offLabel");
      XmlUtil.addLangElement(fieldElt, "onLabel", onLabelMap);
      XmlUtil.addLangElement(fieldElt, "offLabel", offLabelMap);
    }

    // Date ?
    if (oldType.startsWith("java.util.Date")) {
      if (dateFormat != null) {
        fieldElt.setAttribute("dateFormat", dateFormat);
      } else {
        fieldElt.removeAttribute("dateFormat");
      }
      fieldElt.setAttribute("dateOnly", "" + dateOnly);
    }

    // Enumerate ?
    if (enumChooser != null) {
      // The chooser assignments run in a fixed order and each overwrites the previous one.
      fieldElt.setAttribute("chooser", enumChooser);
    }

    // Category ?
    if (catChooser != null) {
      fieldElt.setAttribute("chooser", catChooser);
    }

    // Member ?
    if (mbrChooser != null) {
      fieldElt.setAttribute("chooser", mbrChooser);
    }

    // Group chooser ?
    if (grpChooser != null) {
      fieldElt.setAttribute("chooser", grpChooser);
    }

    // Publication ?
    if (pubChooser != null) {
      fieldElt.setAttribute("chooser", pubChooser);
    }

    // TypeField ?
    if (tfChooser != null) {
      fieldElt.setAttribute("chooser", tfChooser);
    }

    // Submitted group ids are merged with the stored groups list by JcmsUtil.getVirtualIdList,
    // joined with "|".
    if (Util.notEmpty(gids)) {
      fieldElt.setAttribute("groups",
          JcmsUtil.getVirtualIdList(fieldElt.getAttributeValue("groups"), Util.join(gids, "|")));
    }

    // Parent applies only to single-valued links. The linked type is marked as updated as in
    // performAdd, found through the old type's short class name.
    if (oldEditor.equals("link") && isQuantityScalar) {
      fieldElt.setAttribute("parent", "" + parent);
      // Mark parent type as updated
      Element superElt = XmlUtil.searchChild(typeElt.getParentElement(), "type", "name", Util
          .getClassShortName(oldType));
      if (superElt != null) {
        TypeProcessor.markTypeAsUpdated(superElt, false, false);
      }
    }

    // Store categoryId in case of filled
    if (Util.notEmpty(cid)) {
      // The root category id goes through JcmsUtil.getVirtualId with the previous root. exclusive
      // follows the current quantity, which is how category fields switch between one and many.
      fieldElt.setAttribute("root", JcmsUtil.getVirtualId(fieldElt.getAttributeValue("root"), cid));
      fieldElt.setAttribute("displayRoot", "" + displayRoot);
      // Mark MV
      fieldElt.setAttribute("exclusive", "" + isQuantityScalar);
    }

    // Various
    if (oldEditor.equals("dbrecord") || oldEditor.equals("sqlquery") || oldEditor.equals("sqlresult")) {
      // The data source attribute is removed when empty, so a field can go back to the default.
      if (Util.notEmpty(dataSource)) {
        fieldElt.setAttribute("dataSource", dataSource);
      } else {
        fieldElt.removeAttribute("dataSource");
      }
      // maxRows is always written for these three editors, defaulting to 100.
      fieldElt.setAttribute("maxRows", "" + maxRows);
      // query and params are written together, and only when a query was submitted.
      if (Util.notEmpty(sqlrQuery)) {
        fieldElt.setAttribute("query", sqlrQuery);
        fieldElt.setAttribute("params", sqlrParams);
      }
      // The dbrecord attributes are written as a group, and only when a table was submitted.
      if (Util.notEmpty(dbrTable)) {
        fieldElt.setAttribute("table", dbrTable);
        fieldElt.setAttribute("keyCol", dbrKeyCol);
        fieldElt.setAttribute("columns", dbrColumns);
        fieldElt.setAttribute("labelCol", dbrLabelCol);
        if (Util.notEmpty(dbrOrderBy)) {
          fieldElt.setAttribute("orderBy", dbrOrderBy);
        } else {
          fieldElt.removeAttribute("orderBy");
        }
      }
    }

    // Every update marks the type as updated with the first flag true.
    TypeProcessor.markTypeAsUpdated(typeElt, true, false);
    // The message goes into the session because a redirect follows.
    if (typeChanged) {
      setInfoMsgSession(glp("msg.type-editor.field-type-changed", getFieldLabel()));
    }

    // Redirect
    sendRedirect("admin/typeEditor.jsp?type=" + type);
    setOpenTab(FIELD_LIST_TAB);

    return true;
  }

  boolean validateDelete() {
    if (!opDelete) {
      return false;
    }

    return true;
  }

  /**
   * Removes the selected field from the fields element and marks the type as updated. The browser
   * goes back to the field list.
   */
  boolean performDelete() throws IOException {
    // removeContent removes this exact element from the fields element.
    typeElt.getChild("fields").removeContent(fieldElt);

    // touch timestamp (field removed)
    TypeProcessor.markTypeAsUpdated(typeElt, true, false);

    // Redirect
    sendRedirect("admin/typeEditor.jsp?type=" + type);
    setOpenTab(FIELD_LIST_TAB);
    return true;
  }

  boolean validateSave() {
    if (!opSave) {
      return false;
    }
    return true;
  }

  /**
   * Saves the new type document. The info message is set only when saving succeeds; an IOException
   * is logged.
   */
  boolean performSave() {
    try {
      // The false argument is passed through unchanged to TypeProcessor.
      typeProcessor.saveNewTypeDocument(false);
      setInfoMsg(glp("msg.type-editor.save"));
    } catch (IOException ioe) {
      logger.warn("An exception occured while saving", ioe);
    }
    // Returns false so the page renders with the message instead of redirecting.
    return false;
  }

  boolean validateRevert() {
    if (!opRevert) {
      return false;
    }
    return true;
  }

  /**
   * Asks TypeProcessor to revert the type document, then lets the page render.
   */
  boolean performRevert() {
    typeProcessor.revertTypeDocument();
    return false;
  }

  boolean validateRestart() {
    if (!opRestart) {
      return false;
    }
    return true;
  }

  boolean performRestart() throws IOException {
    // Sends the browser to the restart page with a CSRF token. After restart it returns to the
    // type list.
    sendRedirect(HttpUtil.getUrlWithCSRFToken("admin/restart.jsp?redirect=admin/typeListEditor.jsp", request, false));
    return true;
  }

  /**
   * Needs a field position; without one this validator rejects and the next is tried.
   */
  boolean validateRefreshField() {
    if (!opRefreshField) {
      return false;
    }
    // A refresh with no selected field falls through to later validators.
    if (pos == -1) {
      return false;
    }
    return true;
  }

  /**
   * Reloads the editor with the same field selected.
   */
  boolean performRefreshField() throws IOException {
    sendRedirect("admin/typeEditor.jsp?type=" + type + "&pos=" + pos);
    return true;
  }

  boolean validateRefreshProperties() {
    if (!opRefreshProperties) {
      return false;
    }
    return true;
  }

  /**
   * Reloads the editor without a field selection.
   */
  boolean performRefreshProperties() throws IOException {
    sendRedirect("admin/typeEditor.jsp?type=" + type);
    return true;
  }

  public boolean isEditTitle() {
    return editTitle;
  }

  /**
   * Looks for a field whose attribute equals value, first in this type, then in its super types,
   * then in its sub types, and returns the type element that owns it, or null. The current field
   * is not skipped, so callers check only when the value has changed.
   */
  Element checkAttributeUnicity(String attribute, String value) {
    Iterator it = fieldList.iterator();
    while (it.hasNext()) {
      Element eltTmp = (Element) it.next();
      String valueTmp = eltTmp.getAttributeValue(attribute);
      // In this type the owner is always typeElt, whichever field matched.
      if (valueTmp != null && valueTmp.equals(value)) {
        // same attribute in current type
        return typeElt;
      }
    }

    // A super type field with the same value counts as a clash.
    it = getSuperEltList().iterator();
    while (it.hasNext()) {
      Element superElt = (Element) it.next();
      if (XmlUtil.searchChild(superElt.getChild("fields"), "field", attribute, value) != null) {
        // same attribute in a super type
        return superElt;
      }
    }

    // Sub types are searched last. A clash there is reported with the sub type's label.
    it = getSubEltList().iterator();
    while (it.hasNext()) {
      Element subElt = (Element) it.next();
      if (XmlUtil.searchChild(subElt.getChild("fields"), "field", attribute, value) != null) {
        // same attribute in a sub type
        return subElt;
      }
    }

    return null;
  }

  /**
   * Returns the type element owning a field whose label map clashes with labelMap according to
   * Util.compareMap, or null. The search order is this type without the selected field, then super
   * types, then sub types. Each field's labels are resolved with the property key fallback for its
   * own type.
   */
  Element checkLangEltUnicity(Map labelMap) {
    Iterator it = fieldList.iterator();
    while (it.hasNext()) {
      Element eltTmp = (Element) it.next();

      // Check itself
      if (eltTmp == fieldElt) {
        // The field being edited may keep its own label.
        continue;
      }
      String fieldName = eltTmp.getAttributeValue("name");
      String key = TypeUtil.getTypeFieldLabelProperty(type, fieldName);
      // Property keys use this type's name for its own fields.
      Map eltLabelMap = JcmsUtil.getLangMap(eltTmp, "label", key, false, null);
      // Any non-null result from Util.compareMap counts as a clash.
      if (Util.compareMap(labelMap, eltLabelMap) != null) {
        // same lang elt in current type
        return typeElt;
      }
    }

    // For inherited fields the label key uses the super type's name, since the labels were defined
    // there.
    it = getSuperEltList().iterator();
    while (it.hasNext()) {
      Element superElt = (Element) it.next();
      String typename = superElt.getAttributeValue("name");
      Iterator itChild = superElt.getChild("fields").getChildren().iterator();
      while (itChild.hasNext()) {
        Element elt = (Element) itChild.next();
        String fieldName = elt.getAttributeValue("name");
        String key = TypeUtil.getTypeFieldLabelProperty(typename, fieldName);
        Map eltLabelMap = JcmsUtil.getLangMap(elt, "label", key, false, null);
        if (Util.compareMap(labelMap, eltLabelMap) != null) {
          // same lang elt in a super type
          return superElt;
        }
      }
    }

    it = getSubEltList().iterator();
    while (it.hasNext()) {
      Element subElt = (Element) it.next();
      String typename = subElt.getAttributeValue("name");
      Iterator itChild = subElt.getChild("fields").getChildren().iterator();
      while (itChild.hasNext()) {
        Element elt = (Element) itChild.next();
        String fieldName = elt.getAttributeValue("name");
        String key = TypeUtil.getTypeFieldLabelProperty(typename, fieldName);
        Map eltLabelMap = JcmsUtil.getLangMap(elt, "label", key, false, null);
        if (Util.compareMap(labelMap, eltLabelMap) != null) {
          // same lang elt in a sub type
          return subElt;
        }
      }
    }
    return null;
  }

  /**
   * Fills editorSet with the editor names this kind of type may use. Each branch starts from its
   * basic editor list and adds "link_" plus a class name for every content class and for the four
   * root classes. Portlet types also get every portlet class. The branches are tested in the same
   * order as getAllowedSuperTypeList.
   */
  private void initEditorSet() {
    editorSet = new TreeSet();
    // Portlet types are tested first.
    if (isPortletEditor()) {
      for (int i = 0; i < PORTLET_EDITOR_BASIC.length; i++) {
        editorSet.add(PORTLET_EDITOR_BASIC[i]);
      }
      // Portlet types may link to other portlet classes, except FileDocument.
      List<Class> portletClassList = getPortletClassList();
      Iterator it = portletClassList.iterator();
      while (it.hasNext()) {
        Class classTmp = (Class) it.next();
        editorSet.add("link_" + classTmp.getName());
      }
      List<Class> contentClassList = getContentClassList();
      it = contentClassList.iterator();
      while (it.hasNext()) {
        Class classTmp = (Class) it.next();
        editorSet.add("link_" + classTmp.getName());
      }
      // The four root classes are always offered as link targets. The TreeSet ignores duplicates.
      editorSet.add("link_" + Content.class.getName());
      editorSet.add("link_" + UserContent.class.getName());
      editorSet.add("link_" + PortalElement.class.getName());
      editorSet.add("link_" + Publication.class.getName());
    } else if (isFormEditor()) {
      // Form types start from the shortest basic list.
      for (int i = 0; i < FORM_EDITOR_BASIC.length; i++) {
        editorSet.add(FORM_EDITOR_BASIC[i]);
      }
      List<Class> contentClassList = getContentClassList();
      Iterator it = contentClassList.iterator();
      while (it.hasNext()) {
        Class classTmp = (Class) it.next();
        editorSet.add("link_" + classTmp.getName());
      }
      editorSet.add("link_" + Content.class.getName());
      editorSet.add("link_" + UserContent.class.getName());
      editorSet.add("link_" + PortalElement.class.getName());
      editorSet.add("link_" + Publication.class.getName());
    } else if (isUGCEditor()) {
      // User content types start from the UGC list.
      for (int i = 0; i < UGC_EDITOR_BASIC.length; i++) {
        editorSet.add(UGC_EDITOR_BASIC[i]);
      }
      List<Class> contentClassList = getContentClassList();
      Iterator it = contentClassList.iterator();
      while (it.hasNext()) {
        Class classTmp = (Class) it.next();
        editorSet.add("link_" + classTmp.getName());
      }
      editorSet.add("link_" + Content.class.getName());
      editorSet.add("link_" + UserContent.class.getName());
      editorSet.add("link_" + PortalElement.class.getName());
      editorSet.add("link_" + Publication.class.getName());
    } else { // Content
      // Any other type is treated as content.
      for (int i = 0; i < CONTENT_EDITOR_BASIC.length; i++) {
        editorSet.add(CONTENT_EDITOR_BASIC[i]);
      }
      List<Class> contentClassList = getContentClassList();
      Iterator it = contentClassList.iterator();
      while (it.hasNext()) {
        Class classTmp = (Class) it.next();
        editorSet.add("link_" + classTmp.getName());
      }
      editorSet.add("link_" + Content.class.getName());
      editorSet.add("link_" + UserContent.class.getName());
      editorSet.add("link_" + PortalElement.class.getName());
      editorSet.add("link_" + Publication.class.getName());
    }

  }

  /**
   * 14 editors for form types: no wysiwyg, document, image, media, color, query, type or SQL
   * editors.
   */
  private static String[] FORM_EDITOR_BASIC = new String[] {
    "textfield",
    "textarea",
    "url",
    "email",
    "password",
    "enumerate",
    "date",
    "boolean",
    "int",
    "double",
    "duration",
    "category",
    "member",
    "group"
  };

  /**
   * 24 editors for portlet types, the same names as CONTENT_EDITOR_BASIC.
   */
  private static String[] PORTLET_EDITOR_BASIC = new String[] {
    "textfield",
    "textarea",
    "wysiwyg",
    "document",
    "image",
    "media",
    "url",
    "email",
    "password",
    "enumerate",
    "color",
    "query",
    "type",
    "date",
    "boolean",
    "int",
    "double",
    "duration",
    "sqlquery",
    "dbrecord",
    "sqlresult",
    "category",
    "member",
    "group"
  };

  /**
   * 19 editors for user content types: the content list without query, type, sqlquery, dbrecord
   * and sqlresult.
   */
  private static String[] UGC_EDITOR_BASIC = new String[] {
    "textfield",
    "textarea",
    "wysiwyg",
    "document",
    "image",
    "media",
    "url",
    "email",
    "password",
    "enumerate",
    "color",
    "date",
    "boolean",
    "int",
    "double",
    "duration",
    "category",
    "member",
    "group"
  };

  /**
   * 24 editors for content types, the full list.
   */
  private static String[] CONTENT_EDITOR_BASIC = new String[] {
    "textfield",
    "textarea",
    "wysiwyg",
    "document",
    "image",
    "media",
    "url",
    "email",
    "password",
    "enumerate",
    "color",
    "query",
    "type",
    "date",
    "boolean",
    "int",
    "double",
    "duration",
    "sqlquery",
    "dbrecord",
    "sqlresult",
    "category",
    "member",
    "group"
  };

  /**
   * Built by initEditorSet during init. Before init, or when init stops early for an unknown type,
   * it is still null.
   */
  private Set editorSet;

  /**
   * Tells the page whether an editor name may be offered. Example: "sqlquery" gives false for a
   * form type and true for a content type.
   */
  public boolean checkFieldEditorAvailability(String editorUnderTest) {
    return editorSet.contains(editorUnderTest);
  }

  static {
    // Compiled once when the class loads. If compilation throws, the error is logged and the
    // patterns stay null.
    try {
      // Whole-name rule: two or more lowercase letters, then letters, digits or underscores.
      namePattern = compiler.compile("[a-z]{2,}[0-9a-z_A-Z]*");
      // One alternation of every reserved word from the data, form handler, publication, Java and
      // JavaScript lists.
      reservedPattern = compiler.compile(dataReservedVar + "|" + formHandlerReservedVar + "|" + publicationReservedVar
          + "|" + javaReservedKeywords + "|" + javaScriptReservedVar);
    } catch (Exception pe) {
      logger.warn("An exception occured while compiling name and reserved perl5 pattern", pe);
    }
  }

  /**
   * Returns true only for a non-empty name that differs from the type name ignoring case, is not a
   * reserved word and matches namePattern. Examples: "price" passes, "Price" fails namePattern,
   * "title" is reserved, "news" on type "News" is refused.
   */
  boolean checkName(String fieldName, String currentType) {
    if (Util.isEmpty(fieldName)) {
      return false;
    }
    // Case-insensitive, so "article" is refused on type "Article".
    if (fieldName.equalsIgnoreCase(currentType)) {
      return false;
    }
    // One matcher and one input object are used for both tests.
    Perl5Matcher matcher = new Perl5Matcher();
    PatternMatcherInput input = new PatternMatcherInput(fieldName);
    // matches requires the whole input to equal a reserved alternative, so names that only contain
    // a reserved word are accepted.
    if (matcher.matches(input, reservedPattern)) {
      return false;
    }
    // The name must match the pattern from its first to its last character.
    if (!matcher.matches(input, namePattern)) {
      return false;
    }
    return true;
  }

  /**
   * Generate a persistent field name and check it doesn't already exist
   */
  String generateFieldName(String label) {
    // Database types allow 28 characters, other types 32.
    int maxCol = this.isDatabase() ? ORACLE_COLUMN_LIMIT : 32;
    // ReflectUtil turns the label into a base name of at most maxCol characters.
    String fieldName = ReflectUtil.generateFieldName(label, maxCol);

    // nb counts the attempts. Its digits are appended while the loop keeps the name within maxCol.
    int nb = 0;
    // Repeats until the name clashes with no field in the hierarchy and passes checkName. Example:
    // base "title" is reserved, so the first pass gives "title1".
    while (checkAttributeUnicity("name", fieldName) != null || !checkName(fieldName, type)) {
      nb++;
      // The current name is cut to maxCol minus the length of nb's digits before nb is appended.
      // Example: a 28-character base on a database type becomes its first 27 characters plus "1".
      fieldName = fieldName.substring(0, Math.min(maxCol - String.valueOf(nb).length(), fieldName.length())) + nb;
    }
    return fieldName;
  }

  /**
   * Looks for another field whose root category is the same as, an ancestor of or a descendant of
   * the chosen category. It returns a two-element list, that field's label and its category, or
   * null.
   */
  List checkCategory(List fieldList) {
    Iterator it = fieldList.iterator();
    // When adding there is no fieldElt, so the submitted name identifies the field to skip.
    String fieldName = fieldElt != null ? fieldElt.getAttributeValue("name") : name;
    while (it.hasNext()) {
      Element elt = (Element) it.next();
      String currentName = elt.getAttributeValue("name");
      // Fields without a name, and the field itself, are skipped.
      if (currentName == null || currentName.equals(fieldName)) {
        // we compare current element with itself or null field
        continue;
      }

      // Only fields with a root attribute, which category fields carry, take part.
      String catRoot = elt.getAttributeValue("root");
      if (catRoot == null) {
        continue;
      }
      // A root id the channel cannot resolve is ignored.
      Category conflictingCat = channel.getCategory(catRoot);
      // Read as: skip when the category is unknown, or when it is neither the same nor related by
      // ancestry in either direction.
      if (conflictingCat == null || conflictingCat != category && !conflictingCat.hasAncestor(category)
          && !category.hasAncestor(conflictingCat)) {
        continue;
      }
      // we found conflict
      List conflict = new ArrayList();
      // The label uses the user's language with the main language as fallback.
      conflict.add(XmlUtil.getLangChildText(elt, "label", userLang, channel.getLanguage()));
      conflict.add(conflictingCat);
      return conflict;
    }
    return null;
  }

  /**
   * Returns the categories listed in the type's categories attribute. The set is built on the
   * first call, cached, and returned unchanged on later calls, whatever root is passed.
   */
  public TreeSet getCategorySet(String root) {
    if (defaultCatSet == null) {
      defaultCatSet = new TreeSet();
      // Reassigns typeElt from the current type document, as getTemplateUsageMapFromXml does.
      typeElt = XmlUtil.searchElement(typeProcessor.getCurrentTypeDocument(), "type", "name", type);
      // A missing attribute gives an empty set.
      String categories = Util.getString(typeElt.getAttributeValue("categories"), "");
      // Ids are separated by "|". Unknown ids are dropped.
      StringTokenizer st = new StringTokenizer(categories, "|");
      while (st.hasMoreTokens()) {
        String catId = st.nextToken();
        Category cat = channel.getCategory(catId);
        if (cat != null) {
          defaultCatSet.add(cat);
        }
      }
    }
    return defaultCatSet;
  }

  /**
   * Returns true when cat has any of the type's default categories among its descendants, so the
   * category tree can open down to them.
   */
  public boolean isExpanded(Category cat, String root) {
    if (getCategorySet(root) != null) {
      Iterator it = getCategorySet(root).iterator();
      while (it.hasNext()) {
        Category c = (Category) it.next();
        // Returns on the first match, so the set's order does not matter.
        if (cat.containsDescendant(c)) {
          return true;
        }
      }
    }
    return false;
  }

  // Tab stuff

  /** Map of tab id and labels (id -> v) */
  private Map tabMap = null;

  public Map getTabMap() {
    return tabMap;
  }

  public String getTabLabel(Element elt) {
    return getTabLabel(elt.getAttributeValue("tab"));
  }

  /**
   * Returns the label of a tab id in the user's language, or "" when the id is null or not in
   * tabMap.
   */
  public String getTabLabel(String id) {
    // Fields without a tab read as null here.
    if (id == null) {
      return "";
    }
    // Tabs skipped by initTabs for lack of labels also give "".
    Map tabLabelMap = (Map) tabMap.get(id);
    if (tabLabelMap == null) {
      return "";
    }
    return JcmsUtil.getLangValue(tabLabelMap, userLang);
  }

  /** Map of translations per lang (lang -> array of v) */
  private Map tabMLMap = null;

  public Map getTabMLMap() {
    return tabMLMap;
  }

  // Setters
  public void setOpFieldUp(String op) {
    // Every op setter ignores its argument. The request parameter only has to be present, and it
    // raises both the general op flag read by init and processAction and the specific flag read by
    // its validator.
    this.op = true;
    opFieldUp = true;
  }

  public void setOpFieldDown(String op) {
    this.op = true;
    opFieldDown = true;
  }

  public void setOpUpdateTitle(String op) {
    this.op = true;
    opUpdateTitle = true;
  }

  public void setOpUpdateSuper(String op) {
    this.op = true;
    opUpdateSuper = true;
  }

  public void setOpUpdateTemplate(String op) {
    this.op = true;
    opUpdateTemplate = true;
  }

  public void setOpUpdateTabs(String op) {
    this.op = true;
    opUpdateTabs = true;
  }

  public void setOpAdd(String op) {
    this.op = true;
    opAdd = true;
  }

  public void setOpUpdate(String op) {
    this.op = true;
    opUpdate = true;
  }

  public void setOpDelete(String op) {
    this.op = true;
    opDelete = true;
  }

  public void setOpSave(String op) {
    this.op = true;
    opSave = true;
  }

  public void setOpRevert(String op) {
    this.op = true;
    opRevert = true;
  }

  public void setOpRestart(String op) {
    this.op = true;
    opRestart = true;
  }

  public void setOpRefreshField(String op) {
    this.op = true;
    opRefreshField = true;
  }

  public void setOpRefreshProperties(String op) {
    this.op = true;
    opRefreshProperties = true;
  }

  public void setOpCancel(String op) {
    this.op = true;
    opCancel = true;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setPos(int pos) {
    this.pos = pos;
  }

  public void setEditTitle(boolean editTitle) {
    this.editTitle = editTitle;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setTypeLabels(String[] labels) {
    typeLabelMap = JcmsUtil.getLanguageMap(labels);
  }

  public void setTypeDescriptions(String[] labels) {
    typeDescriptionMap = JcmsUtil.getLanguageMap(labels, true);
  }

  public void setTypeTabLabels(String[] labels) {
    // An empty submission keeps typeTabLabelList as it was.
    if (Util.isEmpty(labels)) {
      return;
    }
    typeTabLabelList = JcmsUtil.getLanguageMapList(labels);
  }

  public void setTypeTabIds(String[] ids) {
    typeTabIds = ids;
  }

  public void setTitleLabels(String[] labels) {
    titleLabelMap = JcmsUtil.getLanguageMap(labels);
  }

  public void setTitleDescriptions(String[] labels) {
    titleDescriptionMap = JcmsUtil.getLanguageMap(labels, true);
  }

  public void setFieldLabels(String[] labels) {
    fieldLabelMap = JcmsUtil.getLanguageMap(labels);
  }

  /**
   * Writes the same map as setFieldLabels, so whichever setter runs last wins.
   */
  public void setNewFieldLabels(String[] labels) {
    fieldLabelMap = JcmsUtil.getLanguageMap(labels);
  }

  public void setFieldDescriptions(String[] labels) {
    fieldDescriptionMap = JcmsUtil.getLanguageMap(labels, true);
  }

  public void setDescriptionType(String value) {
    this.descriptionType = value;
  }

  public void setEditor(String editor) {
    this.editor = editor;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }
  
  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public void setMl(boolean ml) {
    this.ml = ml;
  }

  public void setCompactDisplay(boolean compactDisplay) {
    this.compactDisplay = compactDisplay;
  }

  public void setDefault(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public void setDefaultTexts(String[] values) {
    this.defaultTexts = values;
  }

  /**
   * The first entry becomes labelList. Entry i is paired with channel language i, and extra
   * entries are ignored. Example: languages [en, fr] with ["A|B", "C|D", "E"] give labelList "A|B"
   * and labelListML {en:"A|B", fr:"C|D"}.
   */
  public void setLabelList(String[] labelList) {
    if (Util.notEmpty(labelList)) {
      this.labelList = labelList[0];
      
      // Attach every translation to the codeList
      this.labelListML = new HashMap<String, String>();
      // The pairing relies on the form posting translations in the channel's language order.
      List languages = channel.getLanguageList();
      // Empty translations are left out of labelListML.
      for (int i = 0; i < labelList.length && i < languages.size(); i++) {
        if (Util.notEmpty(labelList[i])) {
          this.labelListML.put((String) languages.get(i), labelList[i]);
        }
      }
    }
    
  }

  public void setValueList(String valueList) {
    this.valueList = valueList;
  }

  public void setSearchable(boolean searchable) {
    this.searchable = searchable;
  }

  public void setWiki(boolean wiki) {
    this.wiki = wiki;
  }

  public void setHtml(boolean html) {
    this.html = html;
  }

  /**
   * The text "undefined" from the form is stored as an empty string.
   */
  public void setWysiwygConfigurationId(String wysiwygConfigurationId) {
    this.wysiwygConfigurationId = "undefined".equals(wysiwygConfigurationId) ? "" : wysiwygConfigurationId;
  }

  /**
   * Returns the bound value when one was set; otherwise reads the stored attribute of the selected
   * field, defaulting to "", and keeps it in the binding.
   */
  public String getWysiwygConfigurationId() {
    if (null == wysiwygConfigurationId) {
      // Requires a selected field when nothing was bound.
      wysiwygConfigurationId = Util.getString(fieldElt.getAttributeValue("wysiwygConfigurationId"), "");
    }
    return wysiwygConfigurationId;
  }

  public void setCheckHtml(boolean checkHtml) {
    this.checkHtml = checkHtml;
  }

  public void setAbstract(boolean isAbstract) {
    this.isAbstract = isAbstract;
  }

  public void setDataImage(boolean isDataImage) {
    this.isDataImage = isDataImage;
  }

  /**
   * Non-numeric text keeps the previous value, 400 by default.
   */
  public void setTruncate(String truncate) {
    try {
      int i = Integer.parseInt(truncate);
      this.truncate = i;
    } catch (NumberFormatException nfe) {
      // default value
    }
  }

  public void setSize(int size) {
    this.size = size;
  }

  public void setRows(int rows) {
    this.rows = rows;
  }

  public void setCols(int cols) {
    this.cols = cols;
  }

  public void setInline(boolean inline) {
    this.inline = inline;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  /**
   * Always ends with "/". Example: "upload/img" becomes "upload/img/".
   */
  public void setPath(String path) {
    this.path = path;
    if (!this.path.endsWith("/")) {
      this.path += "/";
    }
  }

  public void setOpenWindow(boolean openWindow) {
    this.openWindow = openWindow;
  }

  public void setResize(boolean resize) {
    this.resize = resize;
  }

  public void setResizeWidth(int resizeWidth) {
    this.resizeWidth = resizeWidth;
  }

  public void setResizeHeight(int resizeHeight) {
    this.resizeHeight = resizeHeight;
  }

  public void setOnLabels(String[] labels) {
    onLabelMap = JcmsUtil.getLanguageMap(labels);
  }

  public void setOffLabels(String[] labels) {
    offLabelMap = JcmsUtil.getLanguageMap(labels);
  }

  /**
   * Also marks the bound as present, so 0 can be told apart from no value.
   */
  public void setMinValue(double min) {
    minValue = min;
    minValueFilled = true;
  }

  public void setMaxValue(double max) {
    maxValue = max;
    maxValueFilled = true;
  }

  public void setDecimals(int decimals) {
    this.decimals = decimals;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public void setUnitPos(String unitPos) {
    this.unitPos = unitPos;
  }

  public void setParent(boolean parent) {
    this.parent = parent;
  }

  public void setDisplayRoot(boolean displayRoot) {
    this.displayRoot = displayRoot;
  }

  /**
   * Resolves the category at once. The validators read the null result for an unknown id.
   */
  public void setCid(String cid) {
    this.cid = cid;
    // category is also the reference that checkCategory compares against.
    this.category = channel.getCategory(cid);
  }

  public void setDateFormat(String format) {
    dateFormat = format;
  }

  public void setDateOnly(boolean only) {
    dateOnly = only;
  }

  public void setEnumChooser(String enumChooser) {
    this.enumChooser = enumChooser;
  }

  public void setCatChooser(String catChooser) {
    this.catChooser = catChooser;
  }

  public void setMbrChooser(String mbrChooser) {
    this.mbrChooser = mbrChooser;
  }

  public void setGrpChooser(String grpChooser) {
    this.grpChooser = grpChooser;
  }

  public void setPubChooser(String pubChooser) {
    this.pubChooser = pubChooser;
  }

  public void setTfChooser(String tfChooser) {
    this.tfChooser = tfChooser;
  }

  public void setGids(String[] gids) {
    this.gids = gids;
  }

  public void setTab(String tab) {
    this.tab = tab;
  }

  public void setNewTab(String newTab) {
    this.newTab = newTab;
  }

  public void setTabGroup(String tabGroup) {
    this.tabGroup = tabGroup;
  }

  /**
   * Only "array", "list" and "set" make the field multivalued. Any other text, for example
   * "scalar", restores scalar.
   */
  public void setQuantity(String q) {
    isQuantityScalar = false;
    if ("array".equals(q)) {
      isQuantityArray = true;
      return;
    }
    if ("list".equals(q)) {
      isQuantityList = true;
      return;
    }
    if ("set".equals(q)) {
      isQuantitySet = true;
      return;
    }
    // Reached when q matched none of the three.
    isQuantityScalar = true;
  }

  public void setTemplateNames(String[] list) {
    this.templateNames = list;
  }

  public void setTemplateUsages(String[] list) {
    this.templateUsages = list;
  }

  public void setTemplatePaths(String[] list) {
    this.templatePaths = list;
  }

  public void setTemplateLabels(String[] labels) {
    this.templateLabelMapList = JcmsUtil.getLanguageMapList(labels);
  }

  public void setTemplateDescriptions(String[] labels) {
    this.templateDescriptionMapList = JcmsUtil.getLanguageMapList(labels);
  }

  public void setDataSource(String dataSource) {
    this.dataSource = dataSource;
  }

  public void setSqlrQuery(String query) {
    this.sqlrQuery = query;
  }

  public void setSqlrParams(String params) {
    this.sqlrParams = params;
  }

  public void setDbrTable(String table) {
    this.dbrTable = table;
  }

  public void setDbrKeyCol(String keyCol) {
    this.dbrKeyCol = keyCol;
  }

  public void setDbrColumns(String columns) {
    this.dbrColumns = columns;
  }

  public void setDbrLabelCol(String labelCol) {
    this.dbrLabelCol = labelCol;
  }

  public void setDbrOrderBy(String orderBy) {
    this.dbrOrderBy = orderBy;
  }

  public void setSuperTypes(String superTypes) {
    this.superTypes = superTypes;
  }

  public void setMaxRows(int maxRows) {
    this.maxRows = maxRows;
  }

  /**
   * Each entry is trimmed before being joined with commas.
   */
  public void setMediaType(String[] list) {
    mediaTypes = Util.trim(list);
  }

  /**
   * Reads the stored list of the selected field, split on commas.
   */
  public String[] getMediaTypes() {
    return Util.split(fieldElt.getAttributeValue("mediaTypes"), ",");
  }

  // Readers

  /**
   * Determines whether the current type should be renamed or not <br/>
   * Indeed if persisted data of this type exist, you can not modify it
   * 
   * @return true or false
   */
  public boolean canEditJavaName() {
    // Returns true when the generated class cannot be loaded, or when the channel counts no stored
    // data of that class.
    try {
      // Class names are "generated." plus the type name from the request parameter.
      Class c = Class.forName("generated." + getTypeName());
      // Renaming is allowed only when no instance of the type is stored.
      return channel.getDataCount(c) == 0L;
    } catch (Exception e) {
      return true;
    }
  }

  String typeName = null;

  /**
   * Reads the request parameter "type" directly, not the bound type field, and caches it.
   */
  public String getTypeName() {
    if (null == typeName) {
      typeName = request.getParameter("type");
    }
    return typeName;
  }

  String typeLabel = null;

  public String getTypeLabel() {
    if (null == typeLabel) {
      // Label in the user's language with the main language as fallback. When the XML has none,
      // the type's property key is used.
      typeLabel = XmlUtil.getLangChildText(typeElt, "label", userLang, channel.getLanguage());
      if (typeLabel == null) {
        String key = TypeUtil.getTypeLabelProperty(type);
        typeLabel = JcmsUtil.glpdNoDefault(key);
      }
    }
    return typeLabel;
  }

  /**
   * Submitted labels win over stored ones, so a rejected form shows the values it was sent.
   */
  public Map<String, String> getTypeLabelMap() {
    if (typeLabelMap != null) {
      return typeLabelMap;
    }
    String key = TypeUtil.getTypeLabelProperty(type);
    return JcmsUtil.getLangMap(typeElt, "label", key, false, null);
  }

  String typeDescription = null;

  public String getTypeDescription() {
    if (null == typeDescription) {
      typeDescription = XmlUtil.getLangChildText(typeElt, "description", userLang, channel.getLanguage());
      if (typeDescription == null) {
        String key = TypeUtil.getTypeDescriptionProperty(type);
        typeDescription = JcmsUtil.glpdNoDefault(key);
      }
    }
    return typeDescription;
  }

  public Map getTypeDescriptionMap() {
    if (typeDescriptionMap != null) {
      return typeDescriptionMap;
    }
    String key = TypeUtil.getTypeDescriptionProperty(type);
    return JcmsUtil.getLangMap(typeElt, "description", key, false, null);
  }

  String titleLabel = null;

  public String getTitleLabel() {
    if (null == titleLabel) {
      Element elt = typeElt.getChild("title");
      titleLabel = XmlUtil.getLangChildText(elt, "label", userLang, channel.getLanguage());
      if (titleLabel == null) {
        String key = TypeUtil.getTypeTitleLabelProperty(type);
        titleLabel = JcmsUtil.glpdNoDefault(key);
      }
    }
    return titleLabel;
  }

  public Map getTitleLabelMap() {
    if (titleLabelMap != null) {
      return titleLabelMap;
    }
    String key = TypeUtil.getTypeTitleLabelProperty(type);
    return JcmsUtil.getLangMap(typeElt.getChild("title"), "label", key, false, null);
  }

  String titleDescription = null;

  public String getTitleDescription() {
    if (null == titleDescription) {
      Element elt = typeElt.getChild("title");
      titleDescription = XmlUtil.getLangChildText(elt, "description", userLang, channel.getLanguage());
      if (titleDescription == null) {
        String key = TypeUtil.getTypeTitleDescriptionProperty(type);
        titleDescription = JcmsUtil.glpdNoDefault(key);
      }
    }
    return titleDescription;
  }

  public Map getTitleDescriptionMap() {
    if (titleDescriptionMap != null) {
      return titleDescriptionMap;
    }
    String key = TypeUtil.getTypeTitleDescriptionProperty(type);
    return JcmsUtil.getLangMap(typeElt.getChild("title"), "description", key, false, null);
  }

  String isCategorizableTmp = null;

  boolean isCategorizable = false;

  /**
   * Same pattern as the type flags below: the *Tmp string holds the raw attribute and marks it as
   * read, so each flag is read from typeElt once. Here only the exact text "true" counts.
   */
  public boolean isCategorizable() {
    if (null == isCategorizableTmp) {
      isCategorizableTmp = typeElt.getAttributeValue("categorizable");
      isCategorizable = isCategorizableTmp != null && isCategorizableTmp.equals("true");
    }
    return isCategorizable;
  }

  String isVisibleTmp = null;

  boolean isVisible = false;

  public boolean isVisible() {
    if (null == isVisibleTmp) {
      isVisibleTmp = typeElt.getAttributeValue("visible");
      isVisible = isVisibleTmp != null && isVisibleTmp.equals("true");
    }
    return isVisible;
  }

  /**
   * Is Data title searchable
   */
  public boolean isTitleSearchable() {
    // A title without a searchable attribute is searchable.
    return Util.toBoolean(typeElt.getChild("title").getAttributeValue("searchable"), true);
  }

  /**
   * Is Data multilingual or not
   */
  public boolean isTitleML() {
    // A title without an ml attribute is multilingual.
    return Util.toBoolean(typeElt.getChild("title").getAttributeValue("ml"), true);
  }

  /** Whatever if the category tab is displayed or not (by default true) */
  String typeCategoryTabTmp = null;

  boolean typeCategoryTab = true;

  public boolean isTypeCategoryTab() {
    if (null == typeCategoryTabTmp) {
      typeCategoryTabTmp = Util.getString(typeElt.getAttributeValue("categoryTab"), "true");
      typeCategoryTab = Util.toBoolean(typeCategoryTabTmp, true);
    }
    return typeCategoryTab;
  }

  /** Whatever if the read right tab is displayed or not (by default true) */
  String typeReadRightTabTmp = null;

  boolean typeReadRightTab = true;

  public boolean isTypeReadRightTab() {
    if (null == typeReadRightTabTmp) {
      typeReadRightTabTmp = Util.getString(typeElt.getAttributeValue("readRightTab"), "true");
      typeReadRightTab = Util.toBoolean(typeReadRightTabTmp, true);
    }
    return typeReadRightTab;
  }

  /** Whatever if the update right tab is displayed or not (by default true) */
  String typeUpdateRightTabTmp = null;

  boolean typeUpdateRightTab = true;

  public boolean isTypeUpdateRightTab() {
    if (null == typeUpdateRightTabTmp) {
      typeUpdateRightTabTmp = Util.getString(typeElt.getAttributeValue("updateRightTab"), "true");
      typeUpdateRightTab = Util.toBoolean(typeUpdateRightTabTmp, true);
    }
    return typeUpdateRightTab;
  }

  /** Whatever if the template tab is displayed or not (by default true) */
  String typeTemplateTabTmp = null;

  boolean typeTemplateTab = true;

  public boolean isTypeTemplateTab() {
    if (null == typeTemplateTabTmp) {
      typeTemplateTabTmp = Util.getString(typeElt.getAttributeValue("templateTab"), "true");
      typeTemplateTab = Util.toBoolean(typeTemplateTabTmp, true);
    }
    return typeTemplateTab;
  }

  /** Whatever if the workflow tab is displayed or not (by default true) */
  String typeWorkflowTabTmp = null;

  boolean typeWorkflowTab = true;

  public boolean isTypeWorkflowTab() {
    if (null == typeWorkflowTabTmp) {
      typeWorkflowTabTmp = Util.getString(typeElt.getAttributeValue("workflowTab"), "true");
      typeWorkflowTab = Util.toBoolean(typeWorkflowTabTmp, true);
    }
    return typeWorkflowTab;
  }

  /**
   * Whatever if the advanced tab is displayed or not (by default true)
   */
  String typeAdvancedTabTmp = null;

  boolean typeAdvancedTab = true;

  public boolean isTypeAdvancedTab() {
    if (null == typeAdvancedTabTmp) {
      // no change for new type which can be viewed = true
      typeAdvancedTabTmp = Util.getString(typeElt.getAttributeValue("advancedTab"), "true");
      typeAdvancedTab = Util.toBoolean(typeAdvancedTabTmp, true);
    }
    return typeAdvancedTab;
  }

  /**
   * Whatever the type is abstract or not (by default false)
   */
  String typeAbstractTmp = null;

  boolean typeAbstract = false;

  public boolean isTypeAbstract() {
    if (null == typeAbstractTmp) {
      // no change for new type which can not be abstract
      typeAbstractTmp = Util.getString(typeElt.getAttributeValue("abstract"), "false");
      typeAbstract = Util.toBoolean(typeAbstractTmp, false);
    }
    return typeAbstract;
  }

  String typeDebatableTmp = null;

  boolean typeDebatable = false;

  public boolean isTypeDebatable() {
    if (null == typeDebatableTmp) {
      typeDebatableTmp = Util.getString(typeElt.getAttributeValue("debatable"), "false");
      typeDebatable = Util.toBoolean(typeDebatableTmp, false);
    }
    return typeDebatable;
  }

  String typeUnitFieldEditionTmp = null;

  boolean typeUnitFieldEdition = true;

  public boolean isTypeUnitFieldEdition() {
    if (null == typeUnitFieldEditionTmp) {
      // A missing attribute becomes the text "true", so the flag is true by default.
      typeUnitFieldEditionTmp = Util.getString(typeElt.getAttributeValue("unitFieldEdition"), "true");
      typeUnitFieldEdition = Util.toBoolean(typeUnitFieldEditionTmp, false);
    }
    return typeUnitFieldEdition;
  }

  String typeAudiencedTmp = null;

  boolean typeAudienced = false;

  public boolean isAudienced() {
    if (null == typeAudiencedTmp) {
      typeAudiencedTmp = Util.getString(typeElt.getAttributeValue("audienced"), "false");
      typeAudienced = Util.toBoolean(typeAudiencedTmp, false);
    }
    return typeAudienced;
  }

  /**
   * Database not supported yet for portlet types
   */
  public boolean isDatabaseSupported() {
    // Portlet types cannot be stored in the database, whatever their attributes say.
    return !this.isPortletEditor();
  }

  /**
   * Whatever the type is stored in database or not (by default false)
   */
  String typeDatabaseTmp = null;

  boolean typeDatabase = false;

  /**
   * A direct super type stored in the database forces true. That check is repeated on every call;
   * only the type's own attribute is cached.
   */
  public boolean isDatabase() {
    // Only the immediate super type returned by TypeUtil.getSuperElt is consulted here.
    Element superElt = TypeUtil.getSuperElt(typeElt);
    if (superElt != null) {
      // Database is imposed by inheritance
      if (Util.toBoolean(superElt.getAttributeValue("database"), false)) {
        return true;
      }
    }
    // Reached when the super type is absent or not a database type.
    if (null == typeDatabaseTmp) {
      typeDatabaseTmp = Util.getString(typeElt.getAttributeValue("database"), "false");
      typeDatabase = Util.toBoolean(typeDatabaseTmp, false);
    }
    return typeDatabase;
  }

  /**
   * The database option is locked when the super type is stored in the database.
   */
  public boolean canEditDatabase() {
    Element superElt = TypeUtil.getSuperElt(typeElt);
    // Cannot edit database if the superElt is database
    return superElt == null || !Util.toBoolean(superElt.getAttributeValue("database"), false);
  }

  /**
   * Whatever the type is revision enabled or not (by default false)
   */
  String typeRevisionTmp = null;

  boolean typeRevision = false;

  /**
   * Revision is forced only when the super type is both a database type and revision-enabled.
   */
  public boolean isTypeRevision() {
    Element superElt = TypeUtil.getSuperElt(typeElt);
    if (superElt != null) {
      // Revision is imposed by inheritance
      if (Util.toBoolean(superElt.getAttributeValue("database"), false)
          && Util.toBoolean(superElt.getAttributeValue("revision"), false)) {
        return true;
      }
    }
    if (null == typeRevisionTmp) {
      typeRevisionTmp = Util.getString(typeElt.getAttributeValue("revision"), "false");
      typeRevision = Util.toBoolean(typeRevisionTmp, false);
    }
    return typeRevision;
  }

  /**
   * Editable unless the super type forces revision, mirroring isTypeRevision.
   */
  public boolean canEditTypeRevision() {
    Element superElt = TypeUtil.getSuperElt(typeElt);
    return superElt == null || !Util.toBoolean(superElt.getAttributeValue("database"), false)
        || !Util.toBoolean(superElt.getAttributeValue("revision"), false);
  }

  /**
   * Whatever the type is role enabled or not (by default false)
   */
  String typeOpenRoleTmp = null;

  boolean typeOpenRole = false;

  /**
   * Same rule as revision, applied to openRole.
   */
  public boolean isTypeOpenRole() {
    Element superElt = TypeUtil.getSuperElt(typeElt);
    if (superElt != null) {
      // Role is imposed by inheritance
      if (Util.toBoolean(superElt.getAttributeValue("database"), false)
          && Util.toBoolean(superElt.getAttributeValue("openRole"), false)) {
        return true;
      }
    }
    if (null == typeOpenRoleTmp) {
      typeOpenRoleTmp = Util.getString(typeElt.getAttributeValue("openRole"), "false");
      typeOpenRole = Util.toBoolean(typeOpenRoleTmp, false);
    }
    return typeOpenRole;
  }

  /**
   * Locked only when the super type is a database type with openRole.
   */
  public boolean canEditTypeRole() {
    Element superElt = TypeUtil.getSuperElt(typeElt);
    // Cannot edit role if the superElt is database with open role
    return superElt == null || !Util.toBoolean(superElt.getAttributeValue("database"), false)
        || !Util.toBoolean(superElt.getAttributeValue("openRole"), false);
  }

  /**
   * Whatever the hbm file is needed or not (by default false)
   */
  String typeHbmTmp = null;

  boolean typeHbm = false;

  public boolean isTypeHbm() {
    if (null == typeHbmTmp) {
      typeHbmTmp = Util.getString(typeElt.getAttributeValue("hbm"), "false");
      typeHbm = Util.toBoolean(typeHbmTmp, false);
    }
    return typeHbm;
  }

  String typeTableName;

  /**
   * Returns the table name (hbm purpose)
   */
  public String getTypeTableName() {
    // Not cached. A missing tableName gives "".
    return Util.getString(typeElt.getAttributeValue("tableName"), "");
  }

  String typeFormOneSubmitTmp = null;

  boolean typeFormOneSubmit = false;

  public boolean isTypeFormOneSubmit() {
    if (null == typeFormOneSubmitTmp) {
      typeFormOneSubmitTmp = Util.getString(typeElt.getAttributeValue("formOneSubmit"), "false");
      typeFormOneSubmit = Util.toBoolean(typeFormOneSubmitTmp, false);
    }
    return typeFormOneSubmit;
  }

  String typeFormNotifyTmp = null;

  boolean typeFormNotify = false;

  public boolean isTypeFormNotify() {
    if (null == typeFormNotifyTmp) {
      typeFormNotifyTmp = Util.getString(typeElt.getAttributeValue("formNotify"), "false");
      typeFormNotify = Util.toBoolean(typeFormNotifyTmp, false);
    }
    return typeFormNotify;
  }

  Member typeFormAuthor = null;

  /**
   * Resolves formAuthor by id and falls back to the channel's default admin.
   */
  public Member getTypeFormAuthor() {
    if (null == typeFormAuthor) {
      typeFormAuthor = channel.getMember(typeElt.getAttributeValue("formAuthor"));
      if (typeFormAuthor == null) {
        // A missing or unknown author id also gives the default admin.
        typeFormAuthor = channel.getDefaultAdmin();
      }
    }
    return typeFormAuthor;
  }

  Workspace typeFormWorkspace = null;

  public Workspace getTypeFormWorkspace() {
    if (null == typeFormWorkspace) {
      // Resolves formWorkspace through the channel's data lookup. It stays null when nothing is
      // found, and is then looked up again on the next call.
      typeFormWorkspace = (Workspace) channel.getData(typeElt.getAttributeValue("formWorkspace"));
    }
    return typeFormWorkspace;
  }

  String typeFormRedirectMode = null;

  public String getTypeFormRedirectMode() {
    if (null == typeFormRedirectMode) {
      // The default mode is "display".
      typeFormRedirectMode = Util.getString(typeElt.getAttributeValue("formRedirectMode"), "display");
    }
    return typeFormRedirectMode;
  }

  String typeFormRedirectValue = null;

  public String getTypeFormRedirectValue() {
    if (null == typeFormRedirectValue) {
      typeFormRedirectValue = Util.getString(typeElt.getAttributeValue("formRedirectValue"), "");
    }
    return typeFormRedirectValue;
  }

  /**
   * Superclass for a content
   */
  String typeSuperClass = null;

  boolean isCustomSuperClass = false;

  /**
   * The superclass attribute defaults to Content's class name. isCustomSuperClass is computed at
   * the same time.
   */
  public String getTypeSuperClass() {
    if (null == typeSuperClass) {
      // Both values are cached together, so isCustomSuperClass must call this method first.
      typeSuperClass = Util.getString(typeElt.getAttributeValue("superclass"), Content.class.getName());
      // Custom means not under "generated." and not Content, FileDocument or DBFileDocument.
      // Example: "generated.Article" is not custom; "my.pkg.BaseContent" is.
      isCustomSuperClass = !typeSuperClass.startsWith("generated.")
          && !typeSuperClass.equals(Content.class.getName())
          && !typeSuperClass.equals(FileDocument.class.getName())
          && !typeSuperClass.equals(DBFileDocument.class.getName());
    }
    return typeSuperClass;
  }

  /**
   * @return true if the superclass is a custom type (not generated + not content, document, db document)
   */
  public boolean isCustomSuperClass() {
    // Called for its side effect of computing isCustomSuperClass.
    getTypeSuperClass();
    return isCustomSuperClass;
  }

  /**
   * Custom type FormHandler class
   */
  String typeCustomFormHandler = null;

  public String getTypeCustomFormHandler() {
    if (null == typeCustomFormHandler) {
      typeCustomFormHandler = Util.getString(typeElt.getAttributeValue("customformhandler"), "");
    }
    return typeCustomFormHandler;
  }

  /**
   * Super FormHandler class
   */
  String typeCustomSuperFormHandler = null;

  public String getTypeCustomSuperFormHandler() {
    if (null == typeCustomSuperFormHandler) {
      typeCustomSuperFormHandler = Util.getString(typeElt.getAttributeValue("formhandler"), "");
    }
    return typeCustomSuperFormHandler;
  }

  /**
   * Custom type Interfaces
   */
  String typeCustomInterfaces = null;

  public String getTypeCustomInterfaces() {
    if (null == typeCustomInterfaces) {
      typeCustomInterfaces = Util.getString(typeElt.getAttributeValue("interfaces"), "");
    }
    return typeCustomInterfaces;
  }

  /**
   * Custom type Auth groups
   */
  TreeSet authorizedGroupSet = null;

  public TreeSet getAuthorizedGroupSet() {
    if (null == authorizedGroupSet) {
      // authgroups holds group ids separated by "|". They are turned into data objects by
      // JcmsUtil.stringToDataList.
      String authorizedList = Util.getString(typeElt.getAttributeValue("authgroups"), "");
      authorizedGroupSet = new TreeSet();
      authorizedGroupSet.addAll(JcmsUtil.stringToDataList(authorizedList, "|"));
    }
    return authorizedGroupSet;
  }

  /**
   * Position of the type
   */
  int typePos = -1;

  /**
   * Zero-based position of the type among its siblings, computed once.
   */
  public int getTypePos() {
    if (typePos == -1) {
      // indexOf compares elements with equals.
      typePos = typeElt.getParentElement().getChildren().indexOf(typeElt);
    }
    return typePos;
  }

  int typeChangeLevel = -1;

  boolean isModified = false;

  boolean isRestartNeeded = false;

  boolean isApplyNeeded = false;

  /**
   * Lazy initialization for modified, restart and apply attribute
   */
  protected void setupModifiedRestartApply() {
    // -1 means not read yet. The level from TypeProcessor is read once and turned into three
    // flags.
    if (typeChangeLevel == -1) {
      typeChangeLevel = typeProcessor.getTypeChangeLevel();
      // Level 0 means nothing changed.
      isModified = typeChangeLevel != 0;
      // Level 2 means a restart is needed. Example: level 1 gives modified, no restart and apply
      // needed.
      isRestartNeeded = (typeChangeLevel == 2);
      // Apply and restart are exclusive: apply only when modified without needing a restart.
      isApplyNeeded = (isModified && !isRestartNeeded);
    }
  }

  public boolean isApplyNeeded() {
    setupModifiedRestartApply();
    return isApplyNeeded;
  }

  public boolean isRestartNeeded() {
    setupModifiedRestartApply();
    return isRestartNeeded;
  }

  public boolean isModified() {
    setupModifiedRestartApply();
    return isModified;
  }

  /**
   * Each is* editor test returns false when init found no type, and otherwise asks TypeUtil about
   * ancestry.
   */
  public boolean isContentEditor() {
    if (typeElt == null) {
      return false;
    }
    return TypeUtil.isSubTypeOf(typeElt, Content.class);
  }

  public boolean isPortletEditor() {
    if (typeElt == null) {
      return false;
    }
    return TypeUtil.isSubTypeOf(typeElt, PortalElement.class);
  }

  public boolean isFormEditor() {
    if (typeElt == null) {
      return false;
    }
    return TypeUtil.isSubTypeOf(typeElt, Form.class);
  }

  public boolean isUGCEditor() {
    if (typeElt == null) {
      return false;
    }
    return TypeUtil.isSubTypeOf(typeElt, UserContent.class);
  }

  public List<Class> getContentClassList() {
    // Copied into a new ArrayList, so the removals below affect only this copy.
    List<Class> contentClassList = new ArrayList<Class>(channel.getSubTypeList(Content.class, userLang));
    // The file document classes are left out of the general content list.
    contentClassList.remove(com.daldator.jcms.FileDocument.class);
    contentClassList.remove(com.daldator.jcms.DBFileDocument.class);
    return contentClassList;
  }

  public List<Class> getPortletClassList() {
    // Only FileDocument is removed from the portlet list.
    List<Class> portletClassList = new ArrayList<Class>(channel.getSubTypeList(PortalElement.class, userLang));
    portletClassList.remove(com.daldator.jcms.FileDocument.class);
    return portletClassList;
  }

  // Methods for TypeFields
  public int getFieldCount() {
    // Counted live from the XML, so it reflects moves and additions made in this request.
    return getTypeElt().getChild("fields").getChildren().size();
  }

  /**
   * Same wrap-around as performFieldUp: 0 gives the last index.
   */
  public int getFieldPrevPos() {
    if (pos == 0) { // same as: return (pos - 1 < 0) ? fieldList.size() - 1
      // : pos - 1;
      return getFieldCount() - 1;
    }
    return pos - 1;
  }

  /**
   * Same wrap-around as performFieldDown: the last index gives 0.
   */
  public int getFieldNextPos() {
    if (pos == getFieldCount() - 1) { // same as: return (pos + 1 > fieldList
      // .size() - 1) ? 0 : pos + 1;
      return 0;
    }
    return pos + 1;
  }

  /**
   * Binding for name
   */
  String fieldName = null;

  /**
   * Binding for type
   */
  String fieldType;

  /**
   * Element type without the [] , List<> or Set<> wrapper, filled by getFieldType.
   */
  String fieldTypeShort;

  /**
   * All filled by getFieldType and cleared by updateField. At most one element-type flag is true
   * at a time.
   */
  boolean isFieldMV, isFieldTypeArray, isFieldTypeList, isFieldTypeSet, isFieldString, isFieldDate, isFieldInteger,
      isFieldDouble, isFieldBoolean, isFieldFileDocument;

  /**
   * Binding for editor
   */
  String fieldEditor = null;

  /**
   * All filled by getFieldEditor from the editor attribute. isFieldEditable is false only for
   * sqlresult.
   */
  boolean isFieldEnumerate, isFieldSQLQuery, isFieldDBRecord, isFieldSQLResult, isFieldText, isFieldImage, isFieldMedia,
      isFieldURL, isFieldEmail, isFieldType, isFieldEditable;

  /**
   * Binding for label
   */
  String fieldLabel = null;

  /**
   * Binding for required (true/false)
   */
  String fieldRequiredTmp = null;

  boolean fieldRequired = false;

  /**
   * Binding for hidden (true/false)
   */
  String fieldHiddenTmp = null;

  boolean fieldHidden = false;

  /**
   * Binding for compactDisplay (true/false)
   */
  String fieldCompactDisplayTmp = null;

  boolean fieldCompactDisplay = false;

  /**
   * Binding for ml (true/false)
   */
  String fieldMLTmp = null;

  boolean fieldML = false;

  /**
   * Binding for default
   */
  String fieldDefault = null;

  /**
   * Binding for default text
   */
  Map fieldDefaultTextMap = null;

  /**
   * Binding for description
   */
  String fieldDescription = null;

  /**
   * Binding for description type
   */
  String fieldDescriptionType = null;

  /**
   * Binding for onLabel
   */
  Map fieldOnLabelMap = null;

  /**
   * Binding for offLabel
   */
  Map fieldOffLabelMap = null;

  /**
   * Binding for tab
   */
  String fieldTab = null;

  /**
   * Binding for searchable (true/false)
   */
  String fieldSearchableTmp = null;

  boolean fieldSearchable = false;

  /**
   * Binding for wiki (true/false)
   */
  String fieldWikiTmp = null;

  boolean fieldWiki = false;

  /**
   * Binding for html (true/false)
   */
  String fieldHtmlTmp = null;

  boolean fieldHtml = false;

  /**
   * Binding for checkHtml (true/false)
   */
  String fieldCheckHtmlTmp = null;

  boolean fieldCheckHtml = true;

  /**
   * Binding for abstract (true/false)
   */
  String fieldAbstractTmp = null;

  boolean fieldAbstract = false;

  /**
   * Binding for dataimage (true/false)
   */
  String fieldDataImageTmp = null;

  boolean fieldDataImage = false;

  /**
   * Binding for inline (true/false)
   */
  String fieldInlineTmp = null;

  boolean fieldInline = true;

  /**
   * Binding for openWindow (true/false)
   */
  String fieldOpenWindowTmp = null;

  boolean fieldOpenWindow = false;

  /**
   * Binding for resize
   */
  String fieldResizeTmp = null;

  boolean fieldResize = false;

  /**
   * Binding for resize width
   */
  String fieldResizeWidthTmp = null;

  /**
   * Fallback when resizeWidth is missing or not numeric.
   */
  int fieldResizeWidth = TypeEditorHandler.RESIZE_WIDTH;

  /**
   * Binding for resize height
   */
  String fieldResizeHeightTmp = null;

  int fieldResizeHeight = TypeEditorHandler.RESIZE_HEIGHT;

  /**
   * Binding for dateOnly (true/false)
   */
  String fieldDateOnlyTmp = null;

  boolean fieldDateOnly = false;

  /**
   * Binding for dateFormat
   */
  String fieldDateFormat = null;

  /**
   * Binding of unitPos
   */
  String fieldUnitPos = null;

  /**
   * Set for SelectedCategory
   */
  TreeSet selectedCatSet = null;

  /**
   * Binding for parent (true/false)
   */
  Attribute fieldParent = null;

  /**
   * Filled by isFieldParent. Its cache marker fieldParent is never assigned, so the value is read
   * again on each call.
   */
  boolean isFieldParent = false;

  /**
   * Binding for displayRoot (true/false)
   */
  Attribute fieldDisplayRoot = null;

  boolean isFieldDisplayRoot = false;

  /**
   * Binding for Enumerate chooser
   */
  String fieldEnumChooser = null;

  /**
   * Binding for Category chooser
   */
  String fieldCatChooser = null;

  /**
   * Binding for Member chooser
   */
  String fieldMbrChooser = null;

  /**
   * Binding for Group chooser
   */
  String fieldGrpChooser = null;

  /**
   * Binding for Publication chooser
   */
  String fieldPubChooser = null;

  /**
   * Binding for TypeField chooser
   */
  String fieldTfChooser = null;

  /**
   * Set for Groups
   */
  TreeSet fieldGroupSet = null;

  /**
   * Setup the binding for current field xml. It is only needed to called <em>update</em> if the
   * current field (<tt>fieldElt</tt>) changes.
   */
  public void updateField(Element newFieldElt) {
    // Makes newFieldElt current and resets every cache so the getters read it afresh. It must be
    // called whenever fieldElt changes, as init and moveField do.
    fieldElt = newFieldElt;

    // Reset attributes
    fieldAbstractTmp = null;
    fieldCatChooser = null;
    fieldCheckHtmlTmp = null;
    fieldCompactDisplayTmp = null;
    fieldDataImageTmp = null;
    fieldDateOnlyTmp = null;
    fieldDateFormat = null;
    fieldDefault = null;
    fieldDefaultTextMap = null;
    fieldDescription = null;
    fieldDescriptionType = null;
    fieldDisplayRoot = null;
    fieldEditor = null;
    fieldEnumChooser = null;
    fieldGroupSet = null;
    fieldHiddenTmp = null;
    fieldHtmlTmp = null;
    fieldInlineTmp = null;
    fieldLabel = null;
    fieldMbrChooser = null;
    fieldGrpChooser = null;
    fieldPubChooser = null;
    fieldTfChooser = null;
    fieldMLTmp = null;
    fieldName = null;
    fieldOffLabelMap = null;
    fieldOnLabelMap = null;
    fieldOpenWindowTmp = null;
    fieldRequiredTmp = null;
    fieldResizeHeightTmp = null;
    fieldResizeTmp = null;
    fieldResizeWidthTmp = null;
    fieldSearchableTmp = null;
    fieldTab = null;
    fieldType = null;
    fieldTypeShort = null;
    fieldUnitPos = null;
    fieldWikiTmp = null;

    // Reset booleans
    fieldAbstract = false;
    // Booleans are reset to false even where the getter's default is true. The getters recompute
    // them from the XML because their *Tmp markers were cleared.
    fieldCheckHtml = false;
    fieldCompactDisplay = false;
    fieldDataImage = false;
    fieldDateOnly = false;
    fieldHidden = false;
    fieldHtml = false;
    fieldInline = false;
    fieldML = false;
    fieldOpenWindow = false;
    fieldRequired = false;
    fieldResize = false;
    fieldSearchable = false;
    fieldWiki = false;

    // Reset type booleans
    isFieldBoolean = false;
    isFieldDate = false;
    isFieldDBRecord = false;
    isFieldDisplayRoot = false;
    isFieldDouble = false;
    isFieldEditable = false;
    isFieldEnumerate = false;
    isFieldFileDocument = false;
    isFieldImage = false;
    isFieldInteger = false;
    isFieldMedia = false;
    isFieldType = false;
    isFieldMV = false;
    isFieldParent = false;
    isFieldSQLQuery = false;
    isFieldSQLResult = false;
    isFieldString = false;
    isFieldText = false;
    isFieldTypeArray = false;
    isFieldTypeList = false;
    isFieldTypeSet = false;
    isFieldURL = false;
    isFieldEmail = false;
  }

  /**
   * For a new field the submitted name is returned and not cached.
   */
  public String getFieldName() {
    if (null == fieldName) {
      // A new field has no element, so the value typed in the form is used.
      if (fieldElt == null) {
        // new field thus we use what is coming from the form
        return name;
      }
      fieldName = Util.getString(fieldElt.getAttributeValue("name"), "");
    }
    return fieldName;
  }

  /**
   * Parses the stored type text into fieldTypeShort and the flags. Example: "List<Integer>" gives
   * multivalued, list, short type "Integer" and isFieldInteger; "String[]" gives multivalued,
   * array and "String". Without a field it returns "" and caches nothing.
   */
  public String getFieldType() {
    if (null == fieldType) {
      // Returns before touching any flag, so they keep their reset values.
      if (null == fieldElt) {
        return "";
      }
      fieldType = Util.getString(fieldElt.getAttributeValue("type"), "");
      fieldTypeShort = fieldType;
      // For category fields, multivalued comes from exclusive. A missing attribute reads as
      // "false", which means multivalued.
      if (getFieldEditor().equals("category")) {
        // Category types are "java.util.TreeSet", so no element-type flag below matches them.
        isFieldMV = Util.getString(fieldElt.getAttributeValue("exclusive"), "false").equals("false");
        isFieldTypeSet = isFieldMV;
      }

      // Exactly one of array, list or set is picked from the text, and the wrapper is removed.
      if (fieldType.endsWith("[]")) {
        isFieldMV = true;
        isFieldTypeArray = true;
        fieldTypeShort = fieldType.substring(0, fieldType.length() - 2);
      } else if (fieldType.startsWith("List<")) {
        // Example: "List<Date>" minus "List<" and ">" leaves "Date".
        isFieldMV = true;
        isFieldTypeList = true;
        fieldTypeShort = fieldType.substring("List<".length(), fieldType.length() - 1);
      } else if (fieldType.startsWith("Set<")) {
        isFieldMV = true;
        isFieldTypeSet = true;
        fieldTypeShort = fieldType.substring("Set<".length(), fieldType.length() - 1);
      }

      // Both primitive and boxed spellings set the same flag, so multivalued lists and scalars are
      // handled alike.
      if ("String".equals(fieldTypeShort)) {
        isFieldString = true;
      } else if ("java.util.Date".equals(fieldTypeShort)) {
        isFieldDate = true;
      } else if ("int".equals(fieldTypeShort) || "Integer".equals(fieldTypeShort)) {
        isFieldInteger = true;
      } else if ("double".equals(fieldTypeShort) || "Double".equals(fieldTypeShort)) {
        isFieldDouble = true;
      } else if ("boolean".equals(fieldTypeShort) || "Boolean".equals(fieldTypeShort)) {
        isFieldBoolean = true;
      } else if ("com.daldator.jcms.FileDocument".equals(fieldTypeShort)
          || "com.daldator.jcms.DBFileDocument".equals(fieldTypeShort)) {
        isFieldFileDocument = true;
      }
    }
    return fieldType;
  }

  public String getFieldTypeShort() {
    getFieldType();
    return fieldTypeShort;
  }

  public boolean isFieldMV() {
    getFieldType();
    return isFieldMV;
  }

  public boolean isFieldTypeArray() {
    getFieldType();
    return isFieldTypeArray;
  }

  public boolean isFieldTypeList() {
    getFieldType();
    return isFieldTypeList;
  }

  public boolean isFieldTypeSet() {
    getFieldType();
    return isFieldTypeSet;
  }

  public boolean isFieldString() {
    getFieldType();
    return isFieldString;
  }

  public boolean isFieldDate() {
    getFieldType();
    return isFieldDate;
  }

  public boolean isFieldInteger() {
    getFieldType();
    return isFieldInteger;
  }

  public boolean isFieldDouble() {
    getFieldType();
    return isFieldDouble;
  }

  public boolean isFieldBoolean() {
    getFieldType();
    return isFieldBoolean;
  }

  public boolean isFieldFileDocument() {
    getFieldType();
    return isFieldFileDocument;
  }

  /**
   * Label of the selected field in the user's language, then its property key. For a new field it
   * is the submitted main-language label.
   */
  public String getFieldLabel() {
    if (null == fieldLabel) {
      // With no field element this lookup gives null, which leads to the fallbacks below.
      fieldLabel = XmlUtil.getLangChildText(fieldElt, "label", userLang, channel.getLanguage());
      if (fieldLabel == null) {
        // Existing fields fall back to the property key built from the type and field name.
        if (fieldElt != null) {
          String key = TypeUtil.getTypeFieldLabelProperty(type, fieldElt.getAttributeValue("name"));
          fieldLabel = JcmsUtil.glpdNoDefault(key);
        } else {
          // A new field falls back to what the user typed in the main language.
          if (fieldLabelMap != null) {
            fieldLabel = fieldLabelMap.get(channel.getLanguage());
          }
        }
      }
    }
    return fieldLabel;
  }

  /**
   * Submitted labels win over stored ones; otherwise the stored map is resolved with the property
   * key.
   */
  public Map getFieldLabelMap() {
    if (fieldLabelMap != null) {
      return fieldLabelMap;
    }
    String key = TypeUtil.getTypeFieldLabelProperty(type, fieldElt.getAttributeValue("name"));
    return JcmsUtil.getLangMap(fieldElt, "label", key, false, null);
  }

  /**
   * Returns the stored editor and sets every editor flag. For a new field it returns the submitted
   * editor uncached and leaves the flags false.
   */
  public String getFieldEditor() {
    if (null == fieldEditor) {
      // Returns before the flags are set, so the isField* editor tests stay false for a new field.
      if (null == fieldElt) {
        return editor;
      }
      fieldEditor = Util.getString(fieldElt.getAttributeValue("editor"), "");
      isFieldEnumerate = fieldEditor.equals("enumerate");
      isFieldSQLQuery = fieldEditor.equals("sqlquery");
      isFieldDBRecord = fieldEditor.equals("dbrecord");
      isFieldSQLResult = fieldEditor.equals("sqlresult");
      isFieldText = (fieldEditor.equals("textfield") || fieldEditor.equals("textarea") || fieldEditor.equals("wysiwyg"));
      isFieldImage = fieldEditor.equals("image");
      isFieldMedia = fieldEditor.equals("media");
      isFieldType = fieldEditor.equals("type");
      isFieldURL = fieldEditor.equals("url");
      isFieldEmail = fieldEditor.equals("email");
      // sqlresult fields are the only ones the page treats as not editable.
      isFieldEditable = !isFieldSQLResult;
    }
    return fieldEditor;
  }

  public boolean isFieldEnumerate() {
    getFieldEditor();
    return isFieldEnumerate;
  }

  public boolean isFieldSQLQuery() {
    getFieldEditor();
    return isFieldSQLQuery;
  }

  public boolean isFieldDBRecord() {
    getFieldEditor();
    return isFieldDBRecord;
  }

  public boolean isFieldSQLResult() {
    getFieldEditor();
    return isFieldSQLResult;
  }

  public boolean isFieldText() {
    getFieldEditor();
    return isFieldText;
  }

  public boolean isFieldImage() {
    getFieldEditor();
    return isFieldImage;
  }

  public boolean isFieldMedia() {
    getFieldEditor();
    return isFieldMedia;
  }

  public boolean isFieldURL() {
    getFieldEditor();
    return isFieldURL;
  }

  public boolean isFieldEmail() {
    getFieldEditor();
    return isFieldEmail;
  }

  public boolean isFieldType() {
    getFieldEditor();
    return isFieldType;
  }

  public boolean isFieldEditable() {
    getFieldEditor();
    return isFieldEditable;
  }

  // Show/hide some inputs

  public boolean showDescription() {
    // This and the following show* methods hide inputs for sqlresult fields.
    return isFieldEditable();
  }

  public boolean showHidden() {
    return isFieldEditable();
  }

  public boolean showEnum() {
    return isFieldEditable();
  }

  public boolean showTab() {
    return isFieldEditable();
  }

  public boolean showRequired() {
    // The required checkbox is hidden for boolean, integer and double fields.
    return isFieldEditable() && !isFieldBoolean() && !isFieldInteger() && !isFieldDouble();
  }

  public boolean showMultivalued() {
    return isFieldEditable();
  }

  public boolean showMultilingual() {
    // The && order matters: isFieldEditable runs getFieldEditor, which fills fieldEditor before it
    // is read directly further down. ml is offered only on a multilingual channel, for String or
    // file document fields that are not sets, SQL, enumerate or query fields.
    return isFieldEditable()
        && channel.isMultilingual()
        && !isQuantitySet
        && !isFieldSQLQuery()
        && !isFieldDBRecord()
        && !isFieldEnumerate()
        && !fieldEditor.equals("query")
        && (isFieldString() || isFieldFileDocument());
  }

  public boolean showAbstract() {
    // isFieldString runs getFieldType, which calls getFieldEditor, so isFieldDBRecord and
    // fieldEditor are filled before they are read directly.
    return isFieldString() && !isFieldSQLQuery() && !isFieldDBRecord && !fieldEditor.equals("query");
  }

  public boolean showDataImage() {
    // The data image option is never shown for portlet types.
    return !isPortletEditor() && (isFieldImage() || isFieldMedia() || isFieldFileDocument());
  }

  public boolean showSearchable() {
    return showAbstract();
  }

  public boolean showParentLink() {
    // Link fields, including document links, store "link" as editor, so all of them get the parent
    // checkbox.
    return getFieldEditor().equals("link");
  }

  public boolean showDataSource() {
    return isFieldSQLQuery() || isFieldSQLResult() || isFieldDBRecord();
  }

  public boolean showMaxRows() {
    return showDataSource();
  }

  public boolean isFieldRequired() {
    // Each field flag below reads its attribute once per field. A missing attribute gives false,
    // except checkHtml, inline and dateOnly, which default to true.
    if (null == fieldRequiredTmp) {
      fieldRequiredTmp = Util.getString(fieldElt.getAttributeValue("required"), "false");
      fieldRequired = Util.toBoolean(fieldRequiredTmp, false);
    }
    return fieldRequired;
  }

  public boolean isFieldHidden() {
    if (null == fieldHiddenTmp) {
      fieldHiddenTmp = Util.getString(fieldElt.getAttributeValue("hidden"), "false");
      fieldHidden = Util.toBoolean(fieldHiddenTmp, false);
    }
    return fieldHidden;
  }

  public boolean isFieldCompactDisplay() {
    if (null == fieldCompactDisplayTmp) {
      fieldCompactDisplayTmp = Util.getString(fieldElt.getAttributeValue("compactDisplay"), "false");
      fieldCompactDisplay = Util.toBoolean(fieldCompactDisplayTmp, false);
    }
    return fieldCompactDisplay;
  }

  public boolean isFieldML() {
    if (null == fieldMLTmp) {
      fieldMLTmp = Util.getString(fieldElt.getAttributeValue("ml"), "false");
      fieldML = Util.toBoolean(fieldMLTmp, false);
    }
    return fieldML;
  }

  public String getFieldDefault() {
    if (null == fieldDefault) {
      // A missing default gives "".
      fieldDefault = Util.getString(fieldElt.getAttributeValue("default"), "");
    }
    return fieldDefault;
  }

  public Map getFieldDefaultTextMap() {
    // The property key is built from the cached fieldName, which is set only after getFieldName
    // has run for this field.
    if (null == fieldDefaultTextMap) {
      String key = TypeUtil.getTypeFieldDefaultTextProperty(type, fieldName);
      fieldDefaultTextMap = JcmsUtil.getLangMap(fieldElt, "defaultText", key, false, null);
    }
    return fieldDefaultTextMap;
  }

  public String getFieldDescription() {
    if (null == fieldDescription) {
      fieldDescription = XmlUtil.getLangChildText(fieldElt, "description", userLang, channel.getLanguage());
      if (fieldDescription == null) {
        String key = TypeUtil.getTypeFieldDescriptionProperty(type, fieldElt.getAttributeValue("name"));
        fieldDescription = JcmsUtil.glpdNoDefault(key);
      }
    }
    return fieldDescription;
  }

  public Map getFieldDescriptionMap() {
    if (fieldDescriptionMap != null) {
      return fieldDescriptionMap;
    }
    String key = TypeUtil.getTypeFieldDescriptionProperty(type, fieldElt.getAttributeValue("name"));
    return JcmsUtil.getLangMap(fieldElt, "description", key, false, null);
  }

  public String getFieldDescriptionType() {
    if (null == fieldDescriptionType) {
      // A missing descriptionType reads as "tooltip".
      fieldDescriptionType = Util.getString(fieldElt.getAttributeValue("descriptionType"), "tooltip");
    }
    return fieldDescriptionType;
  }

  public Map getFieldOnLabelMap() {
    if (fieldOnLabelMap != null) {
      return fieldOnLabelMap;
    }
    // Like getFieldDefaultTextMap, the key depends on fieldName having been filled by
    // getFieldName.
    String key = TypeUtil.getTypeFieldOnLabelProperty(type, fieldName);
    return JcmsUtil.getLangMap(fieldElt, "onLabel", key, false, null);
  }

  public Map getFieldOffLabelMap() {
    if (fieldOffLabelMap != null) {
      return fieldOffLabelMap;
    }
    String key = TypeUtil.getTypeFieldOffLabelProperty(type, fieldName);
    return JcmsUtil.getLangMap(fieldElt, "offLabel", key, false, null);
  }

  public String getFieldTab() {
    if (null == fieldTab) {
      fieldTab = Util.getString(fieldElt.getAttributeValue("tab"), "");
    }
    return fieldTab;
  }

  public boolean isFieldSearchable() {
    if (null == fieldSearchableTmp) {
      fieldSearchableTmp = Util.getString(fieldElt.getAttributeValue("searchable"), "");
      fieldSearchable = Util.toBoolean(fieldSearchableTmp, false);
    }
    return fieldSearchable;
  }

  public boolean isFieldWiki() {
    if (null == fieldWikiTmp) {
      fieldWikiTmp = Util.getString(fieldElt.getAttributeValue("wiki"), "");
      fieldWiki = Util.toBoolean(fieldWikiTmp, false);
    }
    return fieldWiki;
  }

  public boolean isFieldHtml() {
    if (null == fieldHtmlTmp) {
      fieldHtmlTmp = Util.getString(fieldElt.getAttributeValue("html"), "");
      fieldHtml = Util.toBoolean(fieldHtmlTmp, false);
    }
    return fieldHtml;
  }

  public boolean isFieldCheckHtml() {
    if (null == fieldCheckHtmlTmp) {
      fieldCheckHtmlTmp = Util.getString(fieldElt.getAttributeValue("checkHtml"), "");
      // A missing checkHtml counts as true.
      fieldCheckHtml = Util.toBoolean(fieldCheckHtmlTmp, true);
    }
    return fieldCheckHtml;
  }


  public boolean isFieldAbstract() {
    if (null == fieldAbstractTmp) {
      fieldAbstractTmp = Util.getString(fieldElt.getAttributeValue("abstract"), "");
      fieldAbstract = Util.toBoolean(fieldAbstractTmp, false);
    }
    return fieldAbstract;
  }

  public boolean isFieldDataImage() {
    if (null == fieldDataImageTmp) {
      fieldDataImageTmp = Util.getString(fieldElt.getAttributeValue("dataimage"), "");
      fieldDataImage = Util.toBoolean(fieldDataImageTmp, false);
    }
    return fieldDataImage;
  }

  public boolean isFieldInline() {
    if (null == fieldInlineTmp) {
      fieldInlineTmp = Util.getString(fieldElt.getAttributeValue("inline"), "");
      // A missing inline counts as true.
      fieldInline = Util.toBoolean(fieldInlineTmp, true);
    }
    return fieldInline;
  }

  public boolean isFieldOpenWindow() {
    if (null == fieldOpenWindowTmp) {
      fieldOpenWindowTmp = Util.getString(fieldElt.getAttributeValue("openWindow"), "false");
      fieldOpenWindow = Util.toBoolean(fieldOpenWindowTmp, false);
    }
    return fieldOpenWindow;
  }

  public boolean isFieldResize() {
    if (null == fieldResizeTmp) {
      fieldResizeTmp = Util.getString(fieldElt.getAttributeValue("resize"), "false");
      fieldResize = Util.toBoolean(fieldResizeTmp, false);
    }
    return fieldResize;
  }

  public int getFieldResizeWidth() {
    if (null == fieldResizeWidthTmp) {
      // A missing attribute becomes the text "false", which is not a number, so Util.toInt falls
      // back to RESIZE_WIDTH (100).
      fieldResizeWidthTmp = Util.getString(fieldElt.getAttributeValue("resizeWidth"), "false");
      fieldResizeWidth = Util.toInt(fieldResizeWidthTmp, TypeEditorHandler.RESIZE_WIDTH);
    }
    return fieldResizeWidth;
  }

  public int getFieldResizeHeight() {
    if (null == fieldResizeHeightTmp) {
      fieldResizeHeightTmp = Util.getString(fieldElt.getAttributeValue("resizeHeight"), "false");
      fieldResizeHeight = Util.toInt(fieldResizeHeightTmp, TypeEditorHandler.RESIZE_HEIGHT);
    }
    return fieldResizeHeight;
  }

  public boolean isFieldDateOnly() {
    if (null == fieldDateOnlyTmp) {
      // A missing dateOnly counts as true. performAdd always writes it explicitly as "false".
      fieldDateOnlyTmp = Util.getString(fieldElt.getAttributeValue("dateOnly"), "true");
      fieldDateOnly = Util.toBoolean(fieldDateOnlyTmp, true);
    }
    return fieldDateOnly;
  }

  public String getFieldDateFormat() {
    if (null == fieldDateFormat) {
      fieldDateFormat = Util.getString(fieldElt.getAttributeValue("dateFormat"), "");
    }
    return fieldDateFormat;
  }

  public String getFieldUnitPos() {
    if (null == fieldUnitPos) {
      fieldUnitPos = Util.getString(fieldElt.getAttributeValue("unitPos"), "");
    }
    return fieldUnitPos;
  }

  public TreeSet getSelectedCatSet() {
    // Holds at most one category, the field's root, and is empty when the root id is missing or
    // unknown.
    if (null == selectedCatSet) {
      selectedCatSet = new TreeSet();
      // Reads the root attribute written by performAdd and performUpdate.
      String cid = Util.getString(fieldElt.getAttributeValue("root"), "");
      Category cat = channel.getCategory(cid);
      if (cat != null) {
        selectedCatSet.add(cat);
      }
    }
    return selectedCatSet;
  }

  public boolean isFieldParent() {
    // fieldParent is never assigned, so this block runs on every call.
    if (null == fieldParent) {
      try {
        // A parent value that is not a boolean throws inside getBooleanValue. The exception is
        // caught, and the flag keeps its earlier value.
        Attribute attribute = fieldElt.getAttribute("parent");
        isFieldParent = attribute != null && attribute.getBooleanValue();

      } catch (Exception ex) {
      }
    }
    return isFieldParent;
  }

  public boolean isFieldDisplayRoot() {
    if (null == fieldDisplayRoot) {
      try {
        Attribute attribute = fieldElt.getAttribute("displayRoot");
        isFieldDisplayRoot = attribute != null && attribute.getBooleanValue();

      } catch (Exception ex) {
      }
    }
    return isFieldDisplayRoot;
  }

  public String getFieldEnumChooser() {
    // Each chooser getter reads the same chooser attribute; only the cache differs per editor
    // kind.
    if (null == fieldEnumChooser) {
      fieldEnumChooser = Util.getString(fieldElt.getAttributeValue("chooser"), "");
    }
    return fieldEnumChooser;
  }

  public String getFieldCatChooser() {
    if (null == fieldCatChooser) {
      fieldCatChooser = Util.getString(fieldElt.getAttributeValue("chooser"), "");
    }
    return fieldCatChooser;
  }

  public String getFieldMbrChooser() {
    if (null == fieldMbrChooser) {
      fieldMbrChooser = Util.getString(fieldElt.getAttributeValue("chooser"), "");
    }
    return fieldMbrChooser;
  }

  public String getFieldGrpChooser() {
    if (null == fieldGrpChooser) {
      fieldGrpChooser = Util.getString(fieldElt.getAttributeValue("chooser"), "");
    }
    return fieldGrpChooser;
  }

  public String getFieldPubChooser() {
    if (null == fieldPubChooser) {
      fieldPubChooser = Util.getString(fieldElt.getAttributeValue("chooser"), "");
    }
    return fieldPubChooser;
  }

  public String getFieldTfChooser() {
    if (null == fieldTfChooser) {
      fieldTfChooser = Util.getString(fieldElt.getAttributeValue("chooser"), "");
    }
    return fieldTfChooser;
  }

  public TreeSet getFieldGroupSet() {
    if (null == fieldGroupSet) {
      // Group ids separated by "|", turned into data objects.
      String groups = Util.getString(fieldElt.getAttributeValue("groups"), "");
      fieldGroupSet = new TreeSet();
      fieldGroupSet.addAll(JcmsUtil.stringToDataList(groups, "|"));
    }
    return fieldGroupSet;
  }

  public String getFieldDataSource() {
    return Util.getString(fieldElt.getAttributeValue("dataSource"), "");
  }

  public int getFieldMaxRows() {
    // Not cached. A missing or non-numeric maxRows gives 100.
    return Util.toInt(fieldElt.getAttributeValue("maxRows"), 100);
  }

  public String getFieldSqlrQuery() {
    // For a new field, these getters return the submitted bindings so a rejected form shows them
    // again.
    if (fieldElt == null) {
      return sqlrQuery;
    }
    return Util.getString(fieldElt.getAttributeValue("query"), "");
  }

  public String getFieldSqlrParams() {
    if (fieldElt == null) {
      return sqlrParams;
    }
    return Util.getString(fieldElt.getAttributeValue("params"), "");
  }

  public String getFieldDbrTable() {
    if (fieldElt == null) {
      return dbrTable;
    }
    return Util.getString(fieldElt.getAttributeValue("table"), "");
  }

  public String getFieldDbrKeyCol() {
    if (fieldElt == null) {
      return dbrKeyCol;
    }
    return Util.getString(fieldElt.getAttributeValue("keyCol"), "");
  }

  public String getFieldDbrColumns() {
    if (fieldElt == null) {
      return dbrColumns;
    }
    return Util.getString(fieldElt.getAttributeValue("columns"), "");
  }

  public String getFieldDbrLabelCol() {
    if (fieldElt == null) {
      return dbrLabelCol;
    }
    return Util.getString(fieldElt.getAttributeValue("labelCol"), "");
  }

  public String getFieldDbrOrderBy() {
    if (fieldElt == null) {
      return dbrOrderBy;
    }
    return Util.getString(fieldElt.getAttributeValue("orderBy"), "");
  }

  public String getFieldSuperTypes() {
    if (fieldElt == null) {
      return superTypes;
    }
    return Util.getString(fieldElt.getAttributeValue("superTypes"), "");
  }

  public String getRootClassName() {
    // User content is checked first, then portlet, then form. Content types get "".
    if (isUGCEditor()) {
      return UserContent.class.getName();
    }

    if (isPortletEditor()) {
      return PortalElement.class.getName();
    }

    if (isFormEditor()) {
      return Form.class.getName();
    }

    return "";
  }

}
