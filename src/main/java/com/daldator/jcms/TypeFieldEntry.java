/*
 * Turns one field element of a type's XML description into a set of typed flags, localized label
 * maps and editor options, and then uses those flags to read the field's value from a Data object.
 * The constructor first reads the raw attributes and loads the per-language maps in loadI18n. It
 * then classifies the declared type in initType and runs initEnumerate, initDescription,
 * initUnits, resolveControlSettings and initDefault, several of which read fields set by earlier
 * steps. The getters that take a Data look the value up by field name and convert it according to
 * the type flags, for example dates to epoch numbers and linked objects to their ids. Control
 * settings are resolved once and handed out as clones, while the detection methods query the
 * stored instance directly.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.SelectorSettings;
import com.daldator.jcms.taglib.settings.impl.CategorySettings;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * <code>TypeFieldEntry</code> is an convenient object representation of fields which are part of <code>Type</code>
 * description.
 *
 * @see TypeFieldGroup
 * @see Type
 * @see DocumentType
 * @see DataType
 */
public class TypeFieldEntry {

  public static final String REVISION = "$Revision: 136098 $";

  // Regex rule for splitting pipe '|'
  private static final String SEPARATOR = "\\s*\\|\\s*";

  /**
   * Source element that every attribute is read from. It is null only when the protected no-arg
   * constructor is used.
   */
  protected final Element xmlElt;

  /**
   * Chosen by initDescription: TEXT only on an explicit descriptionType="text", TOOLTIP on
   * "tooltip" or when a description exists, NONE otherwise.
   */
  public enum DescriptionType {
    NONE, TEXT, TOOLTIP
  }

  protected String type = null;
  /**
   * Element type with any "[]", "List<...>" or "Set<...>" wrapper removed by initType; the
   * examples sit above its assignment there.
   */
  protected String typeShort = null;
  protected boolean isTypeInt = false;
  protected boolean isTypeIntArray = false;
  protected boolean isTypeLong = false;
  protected boolean isTypeLongArray = false;
  protected boolean isTypeDouble = false;
  protected boolean isTypeDoubleArray = false;
  protected boolean isTypeBoolean = false;
  protected boolean isTypeBooleanArray = false;
  protected boolean isTypePrimitive = false;
  protected boolean isTypePrimitiveArray = false;
  protected boolean isTypeString = false;
  protected boolean isTypeStringArray = false;
  protected boolean isTypeDate = false;
  protected boolean isTypeDateArray = false;
  protected boolean isTypeArray = false;
  protected boolean isTypeList = false;
  protected boolean isTypeSet = false;
  protected boolean isTypeScalar = false;
  protected boolean isTypePublication = false;
  protected boolean isTypePublicationArray = false;
  protected boolean isTypePublicationMV = false;
  protected boolean isTypeDocument = false;
  protected boolean isTypeDocumentMV = false;
  protected boolean isTypeMember = false;
  protected boolean isTypeMemberMV = false;
  protected boolean isTypeData = false;
  protected boolean isTypeDataMV = false;
  protected boolean isTypeWorkspace = false;
  protected boolean isTypeWorkspaceMV = false;
  protected boolean isTypeCategory = false;
  protected boolean isEnumerate = false;
  /**
   * Never reassigned in this class, so isWidget() returns true unless something else changes the
   * field.
   */
  protected boolean isWidget = true;
  protected boolean isWysiwyg = false;
  protected boolean isTextfield = false;
  protected boolean isTextarea = false;
  protected Map<String, String> labelMap = null;
  protected String editor = null;
  protected String name = null;
  protected String nameCap = null;
  protected String tab = null;
  protected Map<String, String> descriptionMap = null;
  protected DescriptionType descriptionType = DescriptionType.NONE;
  protected boolean isSuper = false;
  protected boolean isRequired = false;
  protected boolean isInline = false;
  protected boolean isWysiwygInline = true;
  protected boolean isHidden = false;
  protected boolean isAbstract = false;
  /**
   * Default used when the "truncate" attribute is missing or unparseable.
   */
  protected int abstractLength = 400;
  protected boolean isDataImage = false;
  protected boolean isSearchable = false;
  protected boolean isKeyword = false;
  protected boolean fieldML = false;
  protected boolean fieldWiki = false;
  /**
   * A value of -1 for cols, maxlength, rows and size means no size was given; the constructor
   * passes the current value both as the string default and as the parse fallback.
   */
  protected int cols = -1;
  protected int maxlength = -1;
  protected int rows = -1;
  protected int size = -1;
  protected String[] enumerateLabels = null;
  protected String[] enumerateValues = null;
  /**
   * Per-language enumerate labels keyed by language code. A language appears here only when it has
   * a labelList_<lang> attribute or a matching property.
   */
  protected HashMap<String, String[]> enumerateLabelsMap = null;
  protected boolean enumerateML = false;
  protected String dataSource;
  /**
   * Set by the constructor from the "maxRows" attribute, with 100 when it is absent or
   * unparseable.
   */
  protected int maxRows;
  protected String dbrTable;
  protected String dbrKeyCol;
  protected String dbrColumns;
  protected String dbrLabelCol;
  protected String dbrOrderBy;
  protected String superTypes;
  protected boolean isDateOnly = false;
  protected String dateFormat = "short";
  protected String wysiwygParams = null;
  private String wysiwygConfigurationId;
  private String[] mediaTypes;
  protected String tabGroup = null;
  protected Map<String, String> onLabelMap = null;
  protected Map<String, String> offLabelMap = null;
  protected String unit = null;
  /**
   * unitBefore and unitAfter stay empty unless initUnits finds a unit together with a matching
   * unitPos.
   */
  protected String unitAfter = "";
  protected String unitBefore = "";
  /**
   * initUnits replaces this with the "decimals" attribute or 2.
   */
  protected int decimals = 0;
  protected String root = null;
  protected boolean isExclusive = false;
  protected boolean isDisplayRoot = false;
  protected String chooser = null;
  protected String[] gids = null;
  protected String defaultValue = null;
  protected HashMap<String, String> defaultTextMap = null;
  protected boolean isOpenWindow = false;
  protected boolean isResize = false;
  protected int resizeWidth = 0;
  protected int resizeHeight = 0;
  protected boolean escapeHtml = false;
  protected String maxResolution = null;
  /**
   * Integer for int fields, Long for long fields and Double for every other type. The value stays
   * null when the attribute is absent.
   */
  protected Number minValue = null;
  protected Number maxValue = null;
  /**
   * Built by resolveControlSettings. getControlSettings returns a clone of it, while the detection
   * methods near the end read it in place.
   */
  private ControlSettings controlSettings;

  /**
   * Leaves xmlElt null and every field at its declared default; none of the init methods runs.
   */
  protected TypeFieldEntry() {
    xmlElt = null;
  }

  public TypeFieldEntry(Element e) {
    this.xmlElt = e;
    name = Util.getString(xmlElt.getAttributeValue("name"), "");

    type = Util.getString(xmlElt.getAttributeValue("type"), "");
    isSuper = "super".equals(type);

    tab = Util.getString(xmlElt.getAttributeValue("tab"), "");
    // Any "[]" is stripped so that, for example, editor="link[]" is stored as "link" and the
    // equality and substring tests below match both forms.
    editor = Util.getString(xmlElt.getAttributeValue("editor"), "")
             .replaceAll("\\[\\]", "");

    // Must run after name, isSuper and editor are set: it builds property keys from name, passes
    // !isSuper to the label lookup and tests editor for "enumerate".
    loadI18n();

    tabGroup = Util.getString(xmlElt.getAttributeValue("tabGroup"), "");

    chooser = Util.getString(xmlElt.getAttributeValue("chooser"), "");
    defaultValue = Util.getString(xmlElt.getAttributeValue("default"), null);
    // The same "inline" attribute is read twice with opposite defaults. When it is absent,
    // isInline is false but isWysiwygInline is true; when it is present, both get the same value.
    isRequired = Util.toBoolean(Util.getString(xmlElt.getAttributeValue("required"), "false"), false);
    isInline = Util.toBoolean(Util.getString(xmlElt.getAttributeValue("inline"), "false"), false);
    isWysiwygInline = Util.toBoolean(Util.getString(xmlElt.getAttributeValue("inline"), "true"), true);
    isHidden = Util.toBoolean(Util.getString(xmlElt.getAttributeValue("hidden"), "false"), false);
    isAbstract = Util.toBoolean(Util.getString(xmlElt.getAttributeValue("abstract"), "false"), false);
    // The current abstractLength (400) is both the string fallback and the parse fallback, so a
    // missing or unparseable "truncate" leaves it at 400.
    abstractLength = Util.toInt(Util.getString(xmlElt.getAttributeValue("truncate")
                                               , "" + abstractLength)
                                , abstractLength);
    isDataImage = Util.toBoolean(Util.getString(xmlElt.getAttributeValue("dataimage"), "false"), false);
    isSearchable = Util.toBoolean(Util.getString(xmlElt.getAttributeValue("searchable"), "false"), false);
    fieldML = Util.toBoolean(Util.getString(xmlElt.getAttributeValue("ml"), "false"), false);
    // The wiki flag survives only when the editor is exactly "textarea"; wiki="true" on any other
    // editor yields false.
    fieldWiki = Util.toBoolean(Util.getString(xmlElt.getAttributeValue("wiki"), "false"), false)
                && "textarea".equals(editor);
    isDateOnly = Util.toBoolean(Util.getString(xmlElt.getAttributeValue("dateOnly"), "false"), false);
    dateFormat = Util.getString(xmlElt.getAttributeValue("dateFormat"), "short");
    cols = Util.toInt(Util.getString(xmlElt.getAttributeValue("cols"), "" + cols), cols);
    rows = Util.toInt(Util.getString(xmlElt.getAttributeValue("rows"), "" + rows), rows);
    size = Util.toInt(Util.getString(xmlElt.getAttributeValue("size"), "" + size), size);
    maxlength = Util.toInt(Util.getString(xmlElt.getAttributeValue("maxlength"), "" + maxlength), maxlength);
    String strs = xmlElt.getAttributeValue("valueList");
    // Pipe-separated list split with any surrounding whitespace removed, e.g. " a | b|c " becomes
    // ["a","b","c"]; the trim removes the outer spaces that the separator pattern cannot reach.
    enumerateValues = strs != null ? strs.trim().split(SEPARATOR) : null;

    // content from DB
    dataSource = Util.getString(xmlElt.getAttributeValue("dataSource"), "");
    dbrTable = Util.getString(xmlElt.getAttributeValue("table"), "");
    dbrKeyCol = Util.getString(xmlElt.getAttributeValue("keyCol"), "");
    dbrColumns = Util.getString(xmlElt.getAttributeValue("columns"), "");
    dbrLabelCol = Util.getString(xmlElt.getAttributeValue("labelCol"), "");
    dbrOrderBy = Util.getString(xmlElt.getAttributeValue("orderBy"), "");
    superTypes = Util.getString(xmlElt.getAttributeValue("superTypes"), "");
    maxRows = Util.toInt(xmlElt.getAttributeValue("maxRows"), 100);

    String groups = xmlElt.getAttributeValue("groups");
    // Same pipe splitting as valueList; gids stays null when there is no "groups" attribute.
    gids = (groups != null ? groups.trim().split(
                                                 SEPARATOR)
                           : null);

    root = Util.getString(xmlElt.getAttributeValue("root"), "");
    isExclusive = Util.toBoolean(Util.getString(xmlElt.getAttributeValue("exclusive"), "false"), false);
    isDisplayRoot = Util.toBoolean(Util.getString(xmlElt.getAttributeValue("displayRoot"), "false"), false);

    // These are substring tests, so any editor name containing "wysiwyg", "textfield" or
    // "textarea" sets the matching flag.
    isWysiwyg = editor.indexOf("wysiwyg") != -1;
    isTextfield = editor.indexOf("textfield") != -1;
    isTextarea = editor.indexOf("textarea") != -1;
    wysiwygParams = xmlElt.getAttributeValue("toolbars");
    wysiwygConfigurationId = Util.getString(xmlElt.getAttributeValue("wysiwygConfigurationId"), null);
    mediaTypes = Util.split(xmlElt.getAttributeValue("mediaTypes"), ",");
    nameCap = Util.recapitalize(name);
    isOpenWindow = Util.toBoolean(xmlElt.getAttributeValue("openWindow"), false);
    isResize = Util.toBoolean(xmlElt.getAttributeValue("resize"), false);
    resizeWidth = Util.toInt(xmlElt.getAttributeValue("resizeWidth"), 0);
    resizeHeight = Util.toInt(xmlElt.getAttributeValue("resizeHeight"), 0);

    // Wiki fields are always escaped. Other fields are escaped unless they use a wysiwyg editor or
    // carry html="true". For example, a textfield without an html attribute escapes, and a wysiwyg
    // field never does.
    escapeHtml = fieldWiki || (!isWysiwyg && !Util.toBoolean(xmlElt.getAttributeValue("html"), false));

    isKeyword = "keyword".equals(chooser);

    maxResolution = Util.getString(xmlElt.getAttributeValue("maxResolution"), "");

    // Must run after editor and isExclusive are read, because category editors derive isTypeArray
    // from isExclusive.
    initType();

    String minValue_str = xmlElt.getAttributeValue("minValue");
    // The parse depends on the type flags from initType, so this block must follow it. For
    // example, minValue="5" gives Integer 5 on an int field and Double 5.0 on a double field, and
    // an unparseable string gives the zero of that kind.
    if (minValue_str != null) {
      if (isTypeInt || isTypeIntArray) {
        minValue = Util.toInt(minValue_str, 0);
      } else if (isTypeLong || isTypeLongArray) {
        minValue = Util.toLong(minValue_str, 0L);
      } else {
        minValue = Util.toDouble(minValue_str, 0.0);
      }
    }

    String maxValue_str = xmlElt.getAttributeValue("maxValue");
    if (maxValue_str != null) {
      if (isTypeInt || isTypeIntArray) {
        maxValue = Util.toInt(maxValue_str, 0);
      } else if (isTypeLong || isTypeLongArray) {
        maxValue = Util.toLong(maxValue_str, 0L);
      } else {
        maxValue = Util.toDouble(maxValue_str, 0.0);
      }
    }

    // attributes depending on initType()
    initEnumerate();
    initDescription();
    initUnits();
    resolveControlSettings();
    initDefault();
  }

  /**
   * Recomputes every type flag from type, editor and isExclusive, overwriting previous values, so
   * it can be called again after those fields change.
   */
  public void initType() {
    isTypeInt = "int".equals(type);
    isTypeIntArray = "int[]".equals(type);
    isTypeLong = "long".equals(type);
    isTypeLongArray = "long[]".equals(type);
    isTypeDouble = "double".equals(type);
    isTypeDoubleArray = "double[]".equals(type);
    isTypeBoolean = "boolean".equals(type);
    isTypeBooleanArray = "boolean[]".equals(type);
    isTypePrimitive = isTypeInt || isTypeLong || isTypeDouble || isTypeBoolean;
    isTypePrimitiveArray = isTypeIntArray || isTypeLongArray || isTypeDoubleArray || isTypeBooleanArray;
    isTypeString = "String".equals(type);
    isTypeStringArray = "String[]".equals(type);
    isTypeDate = "java.util.Date".equals(type);
    isTypeDateArray = "java.util.Date[]".equals(type);
    // True for any "[]" suffix, including arrays of object types such as a Member array.
    isTypeArray = type.endsWith("[]");
    isTypeList = type.startsWith("List<");
    isTypeSet = type.startsWith("Set<");

    // Requires both the exact editor "category" and the exact type "java.util.TreeSet"; a matching
    // editor with any other type leaves it false.
    isTypeCategory = "category".equals(editor) && "java.util.TreeSet".equals(type);
    // For any editor containing "category", this replaces the array flag decided from the type
    // name. Non-exclusive categories become multivalued and exclusive ones single-valued.
    if (editor.indexOf("category") != -1) {
      isTypeArray = !isExclusive;
    }
    isTypeScalar = !isTypeArray && !isTypeList && !isTypeSet;

    // typeShort is the element type with the wrapper removed. For example, "int[]" gives "int",
    // "List<String>" gives "String", and "Set<com.daldator.jcms.Member>" gives
    // "com.daldator.jcms.Member".
    typeShort = type;
    if (isTypeArray) {
      typeShort = type.substring(0, type.length() - 2);
    } else if (isTypeList) {
      typeShort = type.substring("List<".length(), type.length() - 1);
    } else if (isTypeSet) {
      typeShort = type.substring("Set<".length(), type.length() - 1);
    }

    // Matches the listed content classes and any element type whose name starts with "generated.",
    // whether the field is scalar, array or collection.
    boolean isPublication = "com.daldator.jcms.Publication".equals(typeShort) ||
                            "com.daldator.jcms.Content".equals(typeShort) ||
                            "com.daldator.jcms.UserContent".equals(typeShort) ||
                            "com.daldator.jcms.Form".equals(typeShort) ||
                            "com.daldator.jcms.PortalElement".equals(typeShort) ||
                            "com.daldator.jcms.FileDocument".equals(typeShort) ||
                            "com.daldator.jcms.DBFileDocument".equals(typeShort) ||
                            typeShort.startsWith("generated.");

    // Multivalued means an array, a List or a Set, i.e. the opposite of isTypeScalar.
    boolean isMultivalued = isTypeMV();

    isTypePublication = isPublication && !isMultivalued;
    // Array-typed publications are a subset of the MV case below, so a publication array sets both
    // isTypePublicationArray and isTypePublicationMV.
    isTypePublicationArray = isPublication && isTypeArray;
    isTypePublicationMV = isPublication && isMultivalued;

    // Matches on the raw type or on the unwrapped element type, so both a plain FileDocument and a
    // List of FileDocument count as documents.
    boolean isDocument = "com.daldator.jcms.FileDocument".equals(type) ||
                         "com.daldator.jcms.DBFileDocument".equals(type) ||
                         "com.daldator.jcms.FileDocument".equals(typeShort) ||
                         "com.daldator.jcms.DBFileDocument".equals(typeShort);
    isTypeDocument = (isDocument && !isMultivalued);
    isTypeDocumentMV = (isDocument && isMultivalued);

    isTypeMember = ("com.daldator.jcms.Member".equals(typeShort) || "com.daldator.jcms.DBMember".equals(typeShort)) && !isMultivalued;
    isTypeMemberMV = ("com.daldator.jcms.Member".equals(typeShort) || "com.daldator.jcms.DBMember".equals(typeShort)) && isMultivalued;

    isTypeWorkspace = "com.daldator.jcms.Workspace".equals(typeShort) && !isMultivalued;
    isTypeWorkspaceMV = "com.daldator.jcms.Workspace".equals(typeShort) && isMultivalued;

    // Groups the four scalar link kinds, member, document, publication and workspace, into one
    // flag; isTypeDataMV does the same for their multivalued forms.
    isTypeData = (isTypeMember || isTypeDocument || isTypePublication || isTypeWorkspace) && !isMultivalued;
    isTypeDataMV = (isTypeMemberMV || isTypeDocumentMV || isTypePublicationMV || isTypeWorkspaceMV) && isMultivalued;
  }

  /**
   * Loads every language-dependent map and the enumerate labels. It is called from the constructor
   * and again by reloadI18N.
   */
  private void loadI18n() {
    // 1. retrieve prop key name
    Element typeElt = xmlElt.getParentElement();
    // The type name is taken from the element two levels up. When that ancestor is missing, the
    // keys below are built with "Unknown Type".
    String typeName = typeElt != null && typeElt.getParentElement() != null
                      ? xmlElt.getParentElement()
                              .getParentElement()
                              .getAttributeValue("name")
                      : "Unknown Type";
    String typeFieldName = typeName + " > " + name;
    String labelKey = TypeUtil.getTypeFieldLabelProperty(typeName, name);
    this.labelMap = JcmsUtil.getLangMap(xmlElt, "label", labelKey, !isSuper, typeFieldName);

    String descKey = TypeUtil.getTypeFieldDescriptionProperty(typeName, name);
    this.descriptionMap = JcmsUtil.getLangMap(xmlElt, "description", descKey, false, null);

    String onKey = TypeUtil.getTypeFieldOnLabelProperty(typeName, name);
    this.onLabelMap = JcmsUtil.getLangMap(xmlElt, "onLabel", onKey, false, null);

    String offKey = TypeUtil.getTypeFieldOffLabelProperty(typeName, name);
    this.offLabelMap = JcmsUtil.getLangMap(xmlElt, "offLabel", offKey, false, null);

    String defaultKey = TypeUtil.getTypeFieldDefaultTextProperty(typeName, name);
    // The raw cast requires getLangMap to return a HashMap or null; any other Map would throw
    // ClassCastException here.
    this.defaultTextMap = (HashMap) JcmsUtil.getLangMap(xmlElt, "defaultText", defaultKey, false, null);

    // For type "Article" and field "color" this gives "types.Article.fields.color.labelList". A
    // lookup result equal to the key itself is treated as not found.
    String labelListKey = "types." + typeName + ".fields." + name + ".labelList";
    String strs = xmlElt.getAttributeValue("labelList");
    // The labelList attribute takes precedence; the property is consulted only when the attribute
    // is absent.
    if (strs == null) {
      String value = JcmsUtil.glpd(labelListKey);
      if (value != null && !value.equals(labelListKey)) {
        strs = value;
      }
    }
    enumerateLabels = strs != null ? strs.trim().split(SEPARATOR) : null;

    this.enumerateLabelsMap = new HashMap<String, String[]>();
    // For each channel language, the labelList_<lang> attribute is preferred over the property for
    // that language. Languages with neither are left out of the map instead of mapping to null.
    for (String lg : Channel.getChannel().getLocalizedLanguageList()) {
      String labels = xmlElt.getAttributeValue("labelList_" + lg);
      if (labels == null) {
        String value = JcmsUtil.glp(lg, labelListKey);
        if (value != null && !value.equals(labelListKey)) {
          labels = value;
        }
      }
      String[] labelsTab = labels != null ? labels.trim().split(SEPARATOR) : null;
      if (labelsTab != null) {
        this.enumerateLabelsMap.put(lg, labelsTab);
      }
    }

    // Enumerate fields whose channel default language got no labels of its own fall back to the
    // language-neutral labels. If those are also absent, the entry maps to null.
    if (editor.equals("enumerate")
        && Util.isEmpty(this.enumerateLabelsMap.get(Channel.getChannel().getLanguage()))) {
      enumerateLabelsMap.put(Channel.getChannel().getLanguage(), enumerateLabels);
    }

  }

  /**
   * Reruns only loadI18n. enumerateValues, enumerateML, descriptionType and the control settings
   * derived from the old labels are not recomputed.
   */
  public void reloadI18N() {
    loadI18n();
  }

  /**
   * Values fall back to the labels when no valueList was given, so an enumerate with only
   * labelList="Yes|No" stores "Yes" and "No" as its values.
   */
  protected void initEnumerate() {
    String[] tmpLabels = enumerateLabels;
    if (Util.isEmpty(enumerateValues)) {
      enumerateValues = tmpLabels;
    }

    int i = 0;
    for (Attribute a : (List<Attribute>) xmlElt.getAttributes()) {
      // ++i is evaluated only for labelList_ attributes because of the short-circuit, so
      // enumerateML becomes true at the second such attribute. For example, labelList_en plus
      // labelList_fr sets it, while labelList_en alone does not.
      if (a.getName().startsWith("labelList_") && ++i > 1) {
        enumerateML = true;
        break;
      }
    }

    isEnumerate = "enumerate".equals(editor);
  }

  protected void initUnits() {
    // decimals is set before the early return, so it is read even when no unit is given.
    this.decimals = Util.toInt(xmlElt.getAttributeValue("decimals"), 2);
    this.unit = xmlElt.getAttributeValue("unit");
    String pos = xmlElt.getAttributeValue("unitPos");
    if (Util.isEmpty(unit)) {
      return;
    }
    // A unit with a missing or unknown unitPos is kept in unit but goes into neither unitBefore
    // nor unitAfter.
    if ("before".equals(pos)) {
      unitBefore = unit;
    } else if ("after".equals(pos)) {
      unitAfter = unit;
    }
  }

  /**
   * An explicit "default" attribute wins. Otherwise an int, long or double element type gets "0",
   * including arrays such as "int[]" whose typeShort is "int". A simple string gets "", and
   * everything else, booleans included, keeps null.
   */
  protected void initDefault() {
    if (this.defaultValue != null) {
      return;
    }
    if ("int".equals(typeShort) || "double".equals(typeShort) || "long".equals(typeShort)) {
      this.defaultValue = "0";
    } else {
      this.defaultValue = isSimpleString()
                          ? ""
                          : null;
    }
  }

  /**
   * Runs before initDefault, so when resolveOptions reads this entry, defaultValue holds only what
   * the "default" attribute gave.
   */
  protected void resolveControlSettings() {
    // Map editor value into an ControlType
    String controlType = "textarea".equals(editor) && fieldWiki
                         ? "textareawiki"
                         : editor;
    // The wiki flag is already restricted to textarea, so only a wiki textarea becomes
    // "textareawiki". All other editor names are passed through unchanged.
    this.controlSettings = ControlType.getControlTypeFromEditor(controlType).newSettingsInstance();

    // chooser="tree" -> category tree settings
    if ("tree".equals(getChooser())) {
      // chooser="tree" requires the editor's settings to be a CategorySettings; any other editor
      // with this chooser throws ClassCastException here.
      this.controlSettings = ((CategorySettings) this.controlSettings).tree();
    }
    this.controlSettings.resolveOptions(this);
  }

  protected void initDescription() {
    // Set the descriptionType with according priority order
    // attribute > description existence > default
    String descType = Util.getString(xmlElt.getAttributeValue("descriptionType"), "");
    // Any descriptionType value other than "text" or "tooltip" falls through. For example, "none"
    // with a non-empty description still gives TOOLTIP, and "text" gives TEXT even with no
    // description.
    if ("text".equals(descType)) {
      descriptionType = DescriptionType.TEXT;
    } else if ("tooltip".equals(descType) || Util.notEmpty(descriptionMap)) {
      descriptionType = DescriptionType.TOOLTIP;
    } else {
      descriptionType = DescriptionType.NONE;
    }
  }

  @Override
  public String toString() {
    return "[type: " + this.type + "] "
           + "[name: " + this.name + "] "
           + "[editor: " + this.editor + "] "
           + "[isRequired: " + this.isRequired + "] "
           + "[isHidden: " + this.isHidden + "] "
           + "[isSearchable: " + this.isSearchable + "] "
           + "[isAbstract: " + this.isAbstract + "] ";
  }

  public Element getXmlElement() {
    return xmlElt;
  }

  // Generic getter

  public int getInt(Data d) throws NoSuchFieldException {
    // This getter and the ones below delegate to the Data object by this field's name and
    // propagate NoSuchFieldException when the Data has no such field.
    return d.getIntFieldValue(name);
  }

  public long getLong(Data d) throws NoSuchFieldException {
    return d.getLongFieldValue(name);
  }

  public double getDouble(Data d) throws NoSuchFieldException {
    return d.getDoubleFieldValue(name);
  }

  public boolean getBoolean(Data d) throws NoSuchFieldException {
    return d.getBooleanFieldValue(name);
  }

  public TreeSet getCategory(Data d, Member m) throws NoSuchFieldException {
    return d.getCategoryFieldValue(name, m);
  }

  public Object getObject(Data d) throws NoSuchFieldException {
    return d.getFieldValue(name);
  }

  public Object getObject(Data d, String lang) throws NoSuchFieldException {
    return d.getFieldValue(name, lang);
  }

  public Object getObject(Data d, String lang, boolean doResolve) throws NoSuchFieldException {
    return d.getFieldValue(name, lang, doResolve);
  }

  // Smart string getter

  public String getFieldValueAsString(Data d, String lang) throws NoSuchFieldException {
    return getFieldValueAsString(d, lang, true);
  }

  /**
   * The first matching flag wins, so a String-typed field with a link editor returns the raw
   * string rather than an id. Arrays, collections, categories, null dates and any unmatched type
   * return null.
   */
  public String getFieldValueAsString(Data d, String lang, boolean doResolve) throws NoSuchFieldException {
    if (isTypeInt()) {
      return String.valueOf(getInt(d));
    } else if (isTypeString()) {
      return (String) getObject(d, lang, doResolve);
    } else if (isTypeLong()) {
      return String.valueOf(getLong(d));
    } else if (isTypeDouble()) {
      return String.valueOf(getDouble(d));
    } else if (isTypeBoolean()) {
      return String.valueOf(getBoolean(d));
    } else if (isAnyLink()) {
      // Link editors (member, group or link prefixes) return the id of the resolved Data.
      return JcmsUtil.getId((Data) getObject(d, lang, doResolve));
    } else if (isTypeDate()) {
      Date v = (Date) getObject(d, lang, doResolve);
      if (v != null) {
        // The unit depends on the persistence setting. For example, getTime()=1700000123456 gives
        // "1700000123456" when milliseconds are supported and "1700000123" otherwise, because the
        // integer division truncates.
        long date = HibernateUtil.supportDateMillis() ? v.getTime() : v.getTime() / 1000;
        return String.valueOf(date);
      }
    }

    return null;
  }

  public String[] getFieldValueAsStringArray(Data d, String lang) throws NoSuchFieldException {
    return getFieldValueAsStringArray(d, lang, true);
  }

  /**
   * Covers the array and collection types, converting each element to text. A null stored value
   * gives null, and a scalar field also gives null.
   */
  public String[] getFieldValueAsStringArray(Data d, String lang, boolean doResolve) throws NoSuchFieldException {
    String[] ret = null;
    if (isTypeIntArray()) {
      int[] tmp = (int[]) getObject(d, lang, doResolve);
      if (tmp != null) {
        ret = new String[tmp.length];
        for (int i = 0; i < ret.length; i++) {
          ret[i] = String.valueOf(tmp[i]);
        }
      }
    } else if (isTypeLongArray()) {
      long[] tmp = (long[]) getObject(d, lang, doResolve);
      if (tmp != null) {
        ret = new String[tmp.length];
        for (int i = 0; i < ret.length; i++) {
          ret[i] = String.valueOf(tmp[i]);
        }
      }
    } else if (isTypeDoubleArray()) {
      double[] tmp = (double[]) getObject(d, lang, doResolve);
      if (tmp != null) {
        ret = new String[tmp.length];
        for (int i = 0; i < ret.length; i++) {
          ret[i] = String.valueOf(tmp[i]);
        }
      }
    } else if (isTypeBooleanArray()) {
      boolean[] tmp = (boolean[]) getObject(d, lang, doResolve);
      if (tmp != null) {
        ret = new String[tmp.length];
        for (int i = 0; i < ret.length; i++) {
          ret[i] = String.valueOf(tmp[i]);
        }
      }
    } else if (isTypeDateArray()) {
      Date[] tmp = (Date[]) getObject(d, lang, doResolve);
      if (tmp != null) {
        ret = new String[tmp.length];
        boolean isMillis = HibernateUtil.supportDateMillis();
        for (int i = 0; i < ret.length; i++) {
          Date v = tmp[i];
          // Each element must be non-null, since getTime() is called on it directly.
          long date = isMillis ? v.getTime() : v.getTime() / 1000;
          ret[i] = String.valueOf(date);
        }
      }
    } else if (isTypeStringArray()) {
      ret = (String[]) getObject(d, lang, doResolve);
    } else if (isTypeCollection()) {
      // Lists keep their order. Dates become epoch numbers in the same unit as the scalar case,
      // Data objects become their ids, and other values go through String.valueOf.
      Collection tmp = (Collection) getObject(d, lang, doResolve);
      if (tmp != null) {
        ret = new String[tmp.size()];
        int i = 0;

        // Ensure a predicable order of set values
        if (tmp instanceof Set) {
          // Copying a Set into a TreeSet sorts it, e.g. {"b","a"} gives ["a","b"]. This requires
          // the elements to be mutually comparable.
          tmp = new TreeSet(tmp);
        }

        boolean isMillis = HibernateUtil.supportDateMillis();
        for (Object o : tmp) {
          if (o instanceof Date) {
            ret[i] = String.valueOf(isMillis ? ((Date) o).getTime() : ((Date) o).getTime() / 1000);
          } else if (o instanceof Data) {
            ret[i] = JcmsUtil.getId((Data) o);
          } else {
            ret[i] = String.valueOf(o);
          }
          i++;
        }
      }
    }

    return ret;
  }

  @Deprecated
  public String getLabel() {
    // Uses the channel's default language.
    return getLabel(Channel.getChannel().getLanguage());
  }

  public String getLabel(String lg) {
    // Resolution from the language code to a value is done by JcmsUtil.getLangValue on labelMap.
    return JcmsUtil.getLangValue(this.labelMap, lg);
  }

  public Map getLabelMap() {
    return labelMap;
  }

  public String getName() {
    return name;
  }

  public String getNameCap() {
    return nameCap;
  }

  @Deprecated
  public String getDescription() {
    return getDescription(Channel.getChannel().getLanguage());
  }

  public String getDescription(String lg) {
    return JcmsUtil.getLangValue(this.descriptionMap, lg);
  }

  public Map getDescriptionMap() {
    return descriptionMap;
  }

  public String getType() {
    return type;
  }

  public String getTypeShort() {
    return typeShort;
  }

  public String getCollectionTypeMapping() {
    // Editor-specific mappings take precedence over the type. Otherwise the lowercased element
    // type is returned, e.g. "String" gives "string" and "int[]" gives "int".
    if ("textarea".equals(editor) || "wysiwyg".equals(editor)) {
      return "text";
    } else if ("group".equals(editor) || "member".equals(editor) || "link".equals(editor)) {
      return "string";
    } else if ("date".equals(editor)) {
      return "timestamp";
    }

    return typeShort.toLowerCase();
  }

  public boolean isTypeInt() {
    return isTypeInt;
  }

  public boolean isTypeIntArray() {
    return isTypeIntArray;
  }

  public boolean isTypeLong() {
    return isTypeLong;
  }

  public boolean isTypeLongArray() {
    return isTypeLongArray;
  }

  public boolean isTypeDouble() {
    return isTypeDouble;
  }

  public boolean isTypeDoubleArray() {
    return isTypeDoubleArray;
  }

  public boolean isTypeBoolean() {
    return isTypeBoolean;
  }

  public boolean isTypeBooleanArray() {
    return isTypeBooleanArray;
  }

  public boolean isTypePrimitive() {
    return isTypePrimitive;
  }

  public boolean isTypePrimitiveArray() {
    return isTypePrimitiveArray;
  }

  public boolean isTypeString() {
    return isTypeString;
  }

  public boolean isTypeStringArray() {
    return isTypeStringArray;
  }

  public boolean isTypeDate() {
    return isTypeDate;
  }

  public boolean isTypeDateArray() {
    return isTypeDateArray;
  }

  public boolean isTypeScalar() {
    return isTypeScalar;
  }

  public boolean isTypeMV() {
    // Multivalued covers arrays, Lists and Sets, and category fields that initType marked as
    // arrays.
    return !isTypeScalar;
  }

  public boolean isTypeArray() {
    return isTypeArray;
  }

  public boolean isTypeList() {
    return isTypeList;
  }

  public boolean isTypeSet() {
    return isTypeSet;
  }

  public boolean isTypeCollection() {
    // Arrays are not collections here; only List and Set types count.
    return isTypeList || isTypeSet;
  }

  public boolean isTypeCategory() {
    return isTypeCategory;
  }

  public boolean isTypePublication() {
    return isTypePublication;
  }

  public boolean isTypePublicationArray() {
    return isTypePublicationArray;
  }

  public boolean isTypePublicationMV() {
    return isTypePublicationMV;
  }

  public boolean isTypeDocument() {
    return isTypeDocument;
  }

  public boolean isTypeDocumentMV() {
    return isTypeDocumentMV;
  }

  public boolean isTypeData() {
    return isTypeData;
  }

  public boolean isTypeDataMV() {
    return isTypeDataMV;
  }

  public boolean isTypeMember() {
    return isTypeMember;
  }

  public boolean isTypeMemberMV() {
    return isTypeMemberMV;
  }

  public boolean isTypeWorkspace() {
    return isTypeWorkspace;
  }

  public boolean isTypeWorkspaceMV() {
    return isTypeWorkspaceMV;
  }

  public boolean isRequired() {
    return isRequired;
  }

  public boolean isInline() {
    return isInline;
  }

  public boolean isWysiwygInline() {
    return isWysiwygInline;
  }

  public boolean isHidden() {
    return isHidden;
  }

  public boolean isAbstract() {
    return isAbstract;
  }

  public int getAbstractLength() {
    return abstractLength;
  }

  public boolean isDataImage() {
    return isDataImage;
  }

  public boolean isSearchable() {
    return isSearchable;
  }

  public boolean isSimpleString() {
    // Uses the element type, so a String[] field with a textfield editor also counts as a simple
    // string.
    return !isEnumerate && !isWysiwyg && "String".equals(typeShort);
  }

  public boolean isSuper() {
    return isSuper;
  }

  public String getEditor() {
    return editor;
  }

  public boolean isLink() {
    // Matches "link" anywhere in the editor name, whereas isAnyLink below requires a member, group
    // or link prefix.
    return editor.indexOf("link") != -1;
  }

  public boolean isAnyLink() {
    return editor.startsWith("member") || editor.startsWith("group") || editor.startsWith("link");
  }

  public String getChooser() {
    return chooser;
  }

  public boolean isFieldML() {
    return fieldML;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public HashMap<String, String> getDefaultTextMap() {
    return defaultTextMap == null ? null : Util.getHashMap(defaultTextMap);
  }

  public HashMap<String, String[]> getDefaultTextMapArray() {
    // Each non-empty text becomes a one-element array, and languages with empty text are dropped.
    // For example, {"en":"Hi","fr":""} gives {"en":["Hi"]}.
    if (defaultTextMap == null) {
      return null;
    }
    HashMap<String, String[]> map = new HashMap<String, String[]>();
    for (Map.Entry<String, String> e : defaultTextMap.entrySet()) {
      if (Util.notEmpty(e.getValue())) {
        String[] array = { e.getValue() };
        map.put(e.getKey(), array);
      }
    }
    return map;
  }

  public HashMap<String, List<String>> getDefaultTextMapList() {
    // Same filtering as getDefaultTextMapArray, but each text is wrapped in a one-element list.
    if (defaultTextMap == null) {
      return null;
    }
    HashMap<String, List<String>> map = new HashMap<String, List<String>>();
    for (Map.Entry<String, String> e : defaultTextMap.entrySet()) {
      if (Util.notEmpty(e.getValue())) {
        String[] array = { e.getValue() };
        map.put(e.getKey(), Util.getArrayList(array));
      }
    }
    return map;
  }

  public String getDefaultTextString() {
    if (defaultTextMap == null) {
      return null;
    }
    // Returns the text for the channel's default language, or null when that language has none.
    return defaultTextMap.get(Channel.getChannel().getLanguage());
  }

  public boolean isUrl() {
    return "url".equals(editor);
  }

  public boolean isFieldWiki() {
    return fieldWiki;
  }

  public boolean isWysiwyg() {
    return isWysiwyg;
  }

  public boolean isTextfield() {
    return isTextfield;
  }

  public boolean isTextarea() {
    return isTextarea;
  }

  public int getCols() {
    return cols;
  }

  public int getMaxlength() {
    return maxlength;
  }

  public int getRows() {
    return rows;
  }

  public String getUnit() {
    return unit;
  }

  public String getUnitBefore() {
    return unitBefore;
  }

  public String getUnitAfter() {
    return unitAfter;
  }

  public int getDecimals() {
    return decimals;
  }

  public String getWysiwygParams() {
    return wysiwygParams;
  }

  public String getWysiwygConfigurationId() {
    return wysiwygConfigurationId;
  }

  public String[] getMediaTypes() {
    return mediaTypes;
  }

  public boolean isOpenWindow() {
    return isOpenWindow;
  }

  public boolean isResize() {
    return isResize;
  }

  public int getResizeWidth() {
    return resizeWidth;
  }

  public int getResizeHeight() {
    return resizeHeight;
  }

  public boolean escapeHtml() {
    // Computed once in the constructor from the wiki, wysiwyg and html settings.
    return escapeHtml;
  }

  /**
   * Return whether the textual value of this field should be trimed. This is applied to every field
   * editor except textarea ones.
   */
  public boolean trim() {
    return !"textarea".equals(getEditor());
  }

  public boolean isSlaveImageMap() {
    // This test and isMasterImageMap are opposite checks on the control type, and each call works
    // on a fresh clone from getControlSettings.
    return getControlSettings().getType() == ControlType.TEXTAREA;
  }

  public boolean isMasterImageMap() {
    return getControlSettings().getType() != ControlType.TEXTAREA;
  }

  public Number getMinValue() {
    return minValue;
  }

  public Number getMaxValue() {
    return maxValue;
  }

  public String getDataSource() {
    return dataSource;
  }

  public int getMaxRows() {
    return maxRows;
  }

  public String getDbrTable() {
    return dbrTable;
  }

  public String getDbrKeyCol() {
    return dbrKeyCol;
  }

  public String getDbrColumns() {
    return dbrColumns;
  }

  public String getDbrLabelCol() {
    return dbrLabelCol;
  }

  public String getDbrOrderBy() {
    return dbrOrderBy;
  }

  public String getSuperTypes() {
    return superTypes;
  }

  public boolean isEnumerate() {
    return isEnumerate;
  }

  public int getSize() {
    return size;
  }

  public String[] getEnumerateLabels() {
    return enumerateLabels;
  }

  public HashMap<String, String[]> getEnumerateLabelsMap() {
    return enumerateLabelsMap;
  }

  public String[] getEnumerateValues() {
    return enumerateValues;
  }

  public boolean isEnumerateML() {
    return enumerateML;
  }

  public boolean isDateOnly() {
    return isDateOnly;
  }

  public String getDateFormat() {
    return dateFormat;
  }

  public String getRoot() {
    return root;
  }

  public boolean isDisplayRoot() {
    return isDisplayRoot;
  }

  public boolean isExclusive() {
    return isExclusive;
  }

  public String[] getGids() {
    return gids;
  }

  public Map<String, String> getOffLabelMap() {
    return offLabelMap;
  }

  public String getOffLabel(String lang) {
    // Falls back to the channel's generic "no" label for the language when the field has no off
    // label of its own; getOnLabel does the same with "yes".
    return Util.getString(JcmsUtil.getLangValue(offLabelMap, lang),
                          JcmsUtil.glp(lang, "ui.com.lbl.no"));
  }

  public Map<String, String> getOnLabelMap() {
    return onLabelMap;
  }

  public String getOnLabel(String lang) {
    return Util.getString(JcmsUtil.getLangValue(onLabelMap, lang),
                          JcmsUtil.glp(lang, "ui.com.lbl.yes"));
  }

  public String getTab() {
    return tab;
  }

  public String getTabGroup() {
    return tabGroup;
  }

  public boolean isWidget() {
    return isWidget;
  }

  /**
   * Retrieve a clone of the ControlSettings object associated to this TypeFieldEntry.
   * 
   * @return a clone of the ControlSettings object associated to this TypeFieldEntry
   */
  public ControlSettings getControlSettings() {
    // When cloning fails, the error is logged and null is returned, so callers must handle a null
    // result.
    ControlSettings res = null;
    try {
      res = this.controlSettings.clone();
    } catch (CloneNotSupportedException e) {
      Logger.getLogger(getClass()).warn("Could not retrieve the the cloned ControlSettings: " + e.getMessage(), e);
    }
    return res;
  }

  /**
   * Indicate if the field description should be displayed as text, as a tooltip or not at all.
   */
  public DescriptionType getDescriptionType() {
    return descriptionType;
  }

  // Detection methods

  /**
   * Indicate if a member field is associated to a member chooser.
   * 
   * @return true if this is a member chooser
   */
  public boolean isMbrChsr() {
    // Reads the stored settings directly, without cloning. The constant is on the left of equals,
    // so a missing selectorType option yields false instead of an exception.
    ControlType editorType = this.controlSettings.getType();
    boolean chooser = SelectorSettings.SelectorType.CHOOSER.equals(this.controlSettings.getOption("selectorType"));
    return editorType == ControlType.MEMBER && chooser;
  }

  /**
   * Indicate if a member field is associated to a member select.
   * 
   * @return true if this is a member enumerate
   */
  public boolean isMbrEnum() {
    ControlType editorType = this.controlSettings.getType();
    // Same test as isMbrChsr but for the SELECT selector type; the group variants below differ
    // only in requiring ControlType.GROUP.
    boolean select = SelectorSettings.SelectorType.SELECT.equals(this.controlSettings.getOption("selectorType"));
    return editorType == ControlType.MEMBER && select;
  }

  /**
   * Indicate if a group field is associated to a group chooser.
   */
  public boolean isGrpChsr() {
    ControlType editorType = this.controlSettings.getType();
    boolean chooser = SelectorSettings.SelectorType.CHOOSER.equals(this.controlSettings.getOption("selectorType"));
    return editorType == ControlType.GROUP && chooser;
  }

  /**
   * Indicate if a group field is associated to a group select.
   */
  public boolean isGrpEnum() {
    ControlType editorType = this.controlSettings.getType();
    boolean select = SelectorSettings.SelectorType.SELECT.equals(this.controlSettings.getOption("selectorType"));
    return editorType == ControlType.GROUP && select;
  }

  /**
   * Indicate if a date field is associated to a date chooser.
   */
  public boolean isDateChsr() {
    return this.controlSettings.getType() == ControlType.DATE;
  }

  /**
   * Indicate if a field is associated to a category editor.
   */
  public boolean isCatEditor() {
    return this.controlSettings.getType() == ControlType.CATEGORY;
  }

  /**
   * Indicate if a field is associated to a query editor.
   */
  public boolean isSQLQuery() {
    return this.controlSettings.getType() == ControlType.SQLQUERY;
  }

  /**
   * Indicate if a field is associated to a DBRecord editor.
   */
  public boolean isDBRecordChsr() {
    return this.controlSettings.getType() == ControlType.DBRECORD;
  }

  /**
   * Indicate if a field is associated to a category editor as a tree.
   */
  public boolean isCatTreeEditor() {
    ControlType editorType = this.controlSettings.getType();
    // The tree option is parsed as a boolean, so a missing or unparseable value counts as false.
    boolean tree = Util.toBoolean(this.controlSettings.getOption("tree"), false);
    return editorType == ControlType.CATEGORY && tree;
  }

  /**
   * Indicate if a field is associated to a keyword chooser.
   * 
   * @return true if the chooser of the field is "keyword"
   */
  public boolean isKeyword() {
    // Set in the constructor only when the chooser attribute is exactly "keyword".
    return isKeyword;
  }

  /**
   * Returns the value of the "maxResolution" attribute of the field.
   */
  public String getMaxResolution() {
    return maxResolution;
  }

}
