/*
 * Holds the display, caching, layout and child-portlet settings of a portlet collection, and makes
 * them reachable by plain accessors, by field name and through XML. The description and
 * portletImage fields are multilingual: one field keeps the value for the channel's language and a
 * map keeps the other languages, and the language-aware setter decides which one is written. The
 * by-name methods match a field name exactly and pass any name they don't know to the superclass,
 * with String, array and reference fields in getFieldValue/setFieldValue, int fields in the int
 * pair and invalidTime in the long pair. XML export writes every field after the superclass's
 * fields, while import is split in two: importXml reads the plain values, and
 * importXmlFieldsWithReferences resolves originalPortlet and children, which point to other data.
 */
package generated;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortletCollection;
import java.util.HashMap;
import java.util.TreeSet;
import org.jdom.Element;
/**
 * Abstract collection: the type AbstractCollection of WEB-INF/data/types/AbstractCollection/AbstractCollection.xml, written by the
 * TypeProcessor from its definition.
 */
public abstract class AbstractCollection extends PortletCollection {
  /**
   * Value of the description for the channel's language; setDescription(lang, v) writes here only
   * when lang equals channel.getLanguage().
   */
  protected String description;
  /**
   * Description values for the other languages, keyed by language. It stays null until a value for
   * another language is set or a map is assigned, and it may be shared with a copy until
   * copy-on-write replaces it.
   */
  protected HashMap<String, String> descriptionML;
  protected String portletImage;
  protected HashMap<String, String> portletImageML;
  protected String cssId;
  protected String cssClasses;
  protected String cacheType;
  protected String cacheSensibility;
  /**
   * Read and written as a whole array through getFieldValue/setFieldValue, and exported and
   * imported as a text array.
   */
  protected String[] invalidClass;
  /**
   * The only long field, so by name it is reached only through
   * getLongFieldValue/setLongFieldValue, not getFieldValue.
   */
  protected long invalidTime;
  protected String behaviorCopy;
  protected String width;
  /**
   * The int fields insetLeft to cellPadding, and border, are reached by name only through
   * getIntFieldValue/setIntFieldValue.
   */
  protected int insetLeft;
  protected int insetTop;
  protected int insetRight;
  protected int insetBottom;
  protected int cellPadding;
  protected String alignTable;
  protected String alignH;
  protected String alignV;
  protected int border;
  protected String borderColor;
  protected String backColor;
  protected String backImage;
  protected String[] condition;
  protected String displayCSS;
  /**
   * Reference to other data: imported in importXmlFieldsWithReferences rather than importXml, and
   * added to getLinkDataSet.
   */
  protected PortalElement originalPortlet;
  /**
   * Referenced child elements, handled like originalPortlet in reference import and
   * getLinkDataSet.
   */
  protected PortalElement[] children;
  /**
   * Plain text array, read in importXml, unlike the children it sits beside.
   */
  protected String[] childrenBindings;
  public AbstractCollection() {
    super();
  }
  /**
   * Copy constructor.
   */
  public AbstractCollection(AbstractCollection other) {
    // Every field is assigned by reference, so the arrays and the two language maps are the same
    // objects in both instances. The language-aware setters therefore copy a map before writing to
    // it unless this is the stored instance.
    super(other);
    description = other.description;
    descriptionML = other.descriptionML;
    portletImage = other.portletImage;
    portletImageML = other.portletImageML;
    cssId = other.cssId;
    cssClasses = other.cssClasses;
    cacheType = other.cacheType;
    cacheSensibility = other.cacheSensibility;
    invalidClass = other.invalidClass;
    invalidTime = other.invalidTime;
    behaviorCopy = other.behaviorCopy;
    width = other.width;
    insetLeft = other.insetLeft;
    insetTop = other.insetTop;
    insetRight = other.insetRight;
    insetBottom = other.insetBottom;
    cellPadding = other.cellPadding;
    alignTable = other.alignTable;
    alignH = other.alignH;
    alignV = other.alignV;
    border = other.border;
    borderColor = other.borderColor;
    backColor = other.backColor;
    backImage = other.backImage;
    condition = other.condition;
    displayCSS = other.displayCSS;
    originalPortlet = other.originalPortlet;
    children = other.children;
    childrenBindings = other.childrenBindings;
  }
  public String getDescription() {
    return description;
  }
  /**
   * Same as getDescription(lang, true): the channel chooses between description and descriptionML
   * for lang, with getMainLanguage() passed along.
   */
  public String getDescription(String lang) {
    return channel.getLangValue(lang, true, description, descriptionML, getMainLanguage());
  }
  public String getDescription(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, description, descriptionML, getMainLanguage());
  }
  public HashMap<String, String> getDescriptionML() {
    return descriptionML;
  }
  public void setDescription(String v) {
    description = v;
  }
  public void setDescriptionML(HashMap<String, String> v) {
    descriptionML = v;
  }
  /**
   * A lang equal to the channel's language writes the plain field and leaves the map untouched.
   * Any other lang, including null, which never equals it, goes into descriptionML under that key.
   */
  public void setDescription(String lang, String v) {
    if (channel.getLanguage().equals(lang)) {
      description = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (descriptionML == null) {
      descriptionML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      descriptionML = new HashMap<String, String>(descriptionML);
    }
    descriptionML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getDescriptionMLE() {
    return JcmsUtil.encodeMLE(getDescriptionML());
  }
  public void setDescriptionMLE(String v) {
    setDescriptionML(JcmsUtil.decodeMLE(v));
  }
  public String getPortletImage() {
    return portletImage;
  }
  /**
   * Same as getPortletImage(lang, true); the channel chooses between portletImage and
   * portletImageML for lang.
   */
  public String getPortletImage(String lang) {
    return channel.getLangValue(lang, true, portletImage, portletImageML, getMainLanguage());
  }
  public String getPortletImage(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, portletImage, portletImageML, getMainLanguage());
  }
  public HashMap<String, String> getPortletImageML() {
    return portletImageML;
  }
  public void setPortletImage(String v) {
    portletImage = v;
  }
  public void setPortletImageML(HashMap<String, String> v) {
    portletImageML = v;
  }
  /**
   * Same rule as setDescription(lang, v): the channel's language writes the plain field, and every
   * other lang goes into the map.
   */
  public void setPortletImage(String lang, String v) {
    if (channel.getLanguage().equals(lang)) {
      portletImage = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (portletImageML == null) {
      portletImageML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      portletImageML = new HashMap<String, String>(portletImageML);
    }
    portletImageML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getPortletImageMLE() {
    return JcmsUtil.encodeMLE(getPortletImageML());
  }
  public void setPortletImageMLE(String v) {
    setPortletImageML(JcmsUtil.decodeMLE(v));
  }
  public String getCssId() {
    return cssId;
  }
  public void setCssId(String v) {
    cssId = v;
  }
  public String getCssClasses() {
    return cssClasses;
  }
  public void setCssClasses(String v) {
    cssClasses = v;
  }
  public String getCacheType() {
    return cacheType;
  }
  public void setCacheType(String v) {
    cacheType = v;
  }
  public String getCacheSensibility() {
    return cacheSensibility;
  }
  public void setCacheSensibility(String v) {
    cacheSensibility = v;
  }
  public String[] getInvalidClass() {
    return invalidClass;
  }
  public void setInvalidClass(String[] v) {
    invalidClass = v;
  }
  public long getInvalidTime() {
    return invalidTime;
  }
  public void setInvalidTime(long v) {
    invalidTime = v;
  }
  public String getBehaviorCopy() {
    return behaviorCopy;
  }
  public void setBehaviorCopy(String v) {
    behaviorCopy = v;
  }
  public String getWidth() {
    return width;
  }
  public void setWidth(String v) {
    width = v;
  }
  public int getInsetLeft() {
    return insetLeft;
  }
  public void setInsetLeft(int v) {
    insetLeft = v;
  }
  public int getInsetTop() {
    return insetTop;
  }
  public void setInsetTop(int v) {
    insetTop = v;
  }
  public int getInsetRight() {
    return insetRight;
  }
  public void setInsetRight(int v) {
    insetRight = v;
  }
  public int getInsetBottom() {
    return insetBottom;
  }
  public void setInsetBottom(int v) {
    insetBottom = v;
  }
  public int getCellPadding() {
    return cellPadding;
  }
  public void setCellPadding(int v) {
    cellPadding = v;
  }
  public String getAlignTable() {
    return alignTable;
  }
  public void setAlignTable(String v) {
    alignTable = v;
  }
  public String getAlignH() {
    return alignH;
  }
  public void setAlignH(String v) {
    alignH = v;
  }
  public String getAlignV() {
    return alignV;
  }
  public void setAlignV(String v) {
    alignV = v;
  }
  public int getBorder() {
    return border;
  }
  public void setBorder(int v) {
    border = v;
  }
  public String getBorderColor() {
    return borderColor;
  }
  public void setBorderColor(String v) {
    borderColor = v;
  }
  public String getBackColor() {
    return backColor;
  }
  public void setBackColor(String v) {
    backColor = v;
  }
  public String getBackImage() {
    return backImage;
  }
  public void setBackImage(String v) {
    backImage = v;
  }
  public String[] getCondition() {
    return condition;
  }
  public void setCondition(String[] v) {
    condition = v;
  }
  public String getDisplayCSS() {
    return displayCSS;
  }
  public void setDisplayCSS(String v) {
    displayCSS = v;
  }
  public PortalElement getOriginalPortlet() {
    return originalPortlet;
  }
  public void setOriginalPortlet(PortalElement v) {
    originalPortlet = v;
  }
  public PortalElement[] getChildren() {
    return children;
  }
  public void setChildren(PortalElement[] v) {
    children = v;
  }
  public String[] getChildrenBindings() {
    return childrenBindings;
  }
  public void setChildrenBindings(String[] v) {
    childrenBindings = v;
  }
  /**
   * Checks names one at a time and returns at the first exact match. Only description and
   * portletImage use lang and useDefault; the other fields return the raw value. Int and long
   * names such as insetLeft or invalidTime are not listed, so they fall through to the superclass
   * like any unknown name, where NoSuchFieldException may be raised.
   */
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    if ("description".equals(field)) {
      return getDescription(lang, useDefault);
    }
    if ("portletImage".equals(field)) {
      return getPortletImage(lang, useDefault);
    }
    if ("cssId".equals(field)) {
      return getCssId();
    }
    if ("cssClasses".equals(field)) {
      return getCssClasses();
    }
    if ("cacheType".equals(field)) {
      return getCacheType();
    }
    if ("cacheSensibility".equals(field)) {
      return getCacheSensibility();
    }
    if ("invalidClass".equals(field)) {
      return getInvalidClass();
    }
    if ("behaviorCopy".equals(field)) {
      return getBehaviorCopy();
    }
    if ("width".equals(field)) {
      return getWidth();
    }
    if ("alignTable".equals(field)) {
      return getAlignTable();
    }
    if ("alignH".equals(field)) {
      return getAlignH();
    }
    if ("alignV".equals(field)) {
      return getAlignV();
    }
    if ("borderColor".equals(field)) {
      return getBorderColor();
    }
    if ("backColor".equals(field)) {
      return getBackColor();
    }
    if ("backImage".equals(field)) {
      return getBackImage();
    }
    if ("condition".equals(field)) {
      return getCondition();
    }
    if ("displayCSS".equals(field)) {
      return getDisplayCSS();
    }
    if ("originalPortlet".equals(field)) {
      return getOriginalPortlet();
    }
    if ("children".equals(field)) {
      return getChildren();
    }
    if ("childrenBindings".equals(field)) {
      return getChildrenBindings();
    }
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("description".equals(field)) {
      setDescription(lang, (String) value);
      return;
    }
    if ("portletImage".equals(field)) {
      setPortletImage(lang, (String) value);
      return;
    }
    if ("cssId".equals(field)) {
      setCssId((String) value);
      return;
    }
    if ("cssClasses".equals(field)) {
      setCssClasses((String) value);
      return;
    }
    if ("cacheType".equals(field)) {
      setCacheType((String) value);
      return;
    }
    if ("cacheSensibility".equals(field)) {
      setCacheSensibility((String) value);
      return;
    }
    if ("invalidClass".equals(field)) {
      setInvalidClass((String[]) value);
      return;
    }
    if ("behaviorCopy".equals(field)) {
      setBehaviorCopy((String) value);
      return;
    }
    if ("width".equals(field)) {
      setWidth((String) value);
      return;
    }
    if ("alignTable".equals(field)) {
      setAlignTable((String) value);
      return;
    }
    if ("alignH".equals(field)) {
      setAlignH((String) value);
      return;
    }
    if ("alignV".equals(field)) {
      setAlignV((String) value);
      return;
    }
    if ("borderColor".equals(field)) {
      setBorderColor((String) value);
      return;
    }
    if ("backColor".equals(field)) {
      setBackColor((String) value);
      return;
    }
    if ("backImage".equals(field)) {
      setBackImage((String) value);
      return;
    }
    if ("condition".equals(field)) {
      setCondition((String[]) value);
      return;
    }
    if ("displayCSS".equals(field)) {
      setDisplayCSS((String) value);
      return;
    }
    if ("originalPortlet".equals(field)) {
      setOriginalPortlet((PortalElement) value);
      return;
    }
    if ("children".equals(field)) {
      setChildren((PortalElement[]) value);
      return;
    }
    if ("childrenBindings".equals(field)) {
      setChildrenBindings((String[]) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public int getIntFieldValue(String field) throws NoSuchFieldException {
    if ("insetLeft".equals(field)) {
      return getInsetLeft();
    }
    if ("insetTop".equals(field)) {
      return getInsetTop();
    }
    if ("insetRight".equals(field)) {
      return getInsetRight();
    }
    if ("insetBottom".equals(field)) {
      return getInsetBottom();
    }
    if ("cellPadding".equals(field)) {
      return getCellPadding();
    }
    if ("border".equals(field)) {
      return getBorder();
    }
    return super.getIntFieldValue(field);
  }
  @Override
  public void setIntFieldValue(String field, int value) throws NoSuchFieldException {
    if ("insetLeft".equals(field)) {
      setInsetLeft(value);
      return;
    }
    if ("insetTop".equals(field)) {
      setInsetTop(value);
      return;
    }
    if ("insetRight".equals(field)) {
      setInsetRight(value);
      return;
    }
    if ("insetBottom".equals(field)) {
      setInsetBottom(value);
      return;
    }
    if ("cellPadding".equals(field)) {
      setCellPadding(value);
      return;
    }
    if ("border".equals(field)) {
      setBorder(value);
      return;
    }
    super.setIntFieldValue(field, value);
  }
  @Override
  public long getLongFieldValue(String field) throws NoSuchFieldException {
    if ("invalidTime".equals(field)) {
      return getInvalidTime();
    }
    return super.getLongFieldValue(field);
  }
  @Override
  public void setLongFieldValue(String field, long value) throws NoSuchFieldException {
    if ("invalidTime".equals(field)) {
      setInvalidTime(value);
      return;
    }
    super.setLongFieldValue(field, value);
  }
  @Override
  public TreeSet getLinkDataSet(Class clazz) {
    TreeSet set = new TreeSet(super.getLinkDataSet(clazz));
    JcmsUtil.addData(set, clazz, originalPortlet);
    JcmsUtil.addData(set, clazz, children);
    return set;
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    sb.append(ExportUtil.exportField(indent, "description", description));
    sb.append(ExportUtil.exportField(indent, "descriptionML", descriptionML));
    sb.append(ExportUtil.exportField(indent, "portletImage", portletImage));
    sb.append(ExportUtil.exportField(indent, "portletImageML", portletImageML));
    sb.append(ExportUtil.exportField(indent, "cssId", cssId));
    sb.append(ExportUtil.exportField(indent, "cssClasses", cssClasses));
    sb.append(ExportUtil.exportField(indent, "cacheType", cacheType));
    sb.append(ExportUtil.exportField(indent, "cacheSensibility", cacheSensibility));
    sb.append(ExportUtil.exportField(indent, "invalidClass", invalidClass));
    sb.append(ExportUtil.exportField(indent, "invalidTime", invalidTime));
    sb.append(ExportUtil.exportField(indent, "behaviorCopy", behaviorCopy));
    sb.append(ExportUtil.exportField(indent, "width", width));
    sb.append(ExportUtil.exportField(indent, "insetLeft", insetLeft));
    sb.append(ExportUtil.exportField(indent, "insetTop", insetTop));
    sb.append(ExportUtil.exportField(indent, "insetRight", insetRight));
    sb.append(ExportUtil.exportField(indent, "insetBottom", insetBottom));
    sb.append(ExportUtil.exportField(indent, "cellPadding", cellPadding));
    sb.append(ExportUtil.exportField(indent, "alignTable", alignTable));
    sb.append(ExportUtil.exportField(indent, "alignH", alignH));
    sb.append(ExportUtil.exportField(indent, "alignV", alignV));
    sb.append(ExportUtil.exportField(indent, "border", border));
    sb.append(ExportUtil.exportField(indent, "borderColor", borderColor));
    sb.append(ExportUtil.exportField(indent, "backColor", backColor));
    sb.append(ExportUtil.exportField(indent, "backImage", backImage));
    sb.append(ExportUtil.exportField(indent, "condition", condition));
    sb.append(ExportUtil.exportField(indent, "displayCSS", displayCSS));
    sb.append(ExportUtil.exportField(indent, "originalPortlet", originalPortlet));
    sb.append(ExportUtil.exportField(indent, "children", children));
    sb.append(ExportUtil.exportField(indent, "childrenBindings", childrenBindings));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    setDescription(ImportUtil.parseFieldText(elt, "description"));
    setDescriptionML(ImportUtil.parseFieldTextML(elt, "descriptionML"));
    setPortletImage(ImportUtil.parseFieldText(elt, "portletImage"));
    setPortletImageML(ImportUtil.parseFieldTextML(elt, "portletImageML"));
    setCssId(ImportUtil.parseFieldText(elt, "cssId"));
    setCssClasses(ImportUtil.parseFieldText(elt, "cssClasses"));
    setCacheType(ImportUtil.parseFieldText(elt, "cacheType"));
    setCacheSensibility(ImportUtil.parseFieldText(elt, "cacheSensibility"));
    setInvalidClass(ImportUtil.parseFieldTextArray(elt, "invalidClass"));
    setInvalidTime(ImportUtil.parseFieldLong(elt, "invalidTime"));
    setBehaviorCopy(ImportUtil.parseFieldText(elt, "behaviorCopy"));
    setWidth(ImportUtil.parseFieldText(elt, "width"));
    setInsetLeft(ImportUtil.parseFieldInt(elt, "insetLeft"));
    setInsetTop(ImportUtil.parseFieldInt(elt, "insetTop"));
    setInsetRight(ImportUtil.parseFieldInt(elt, "insetRight"));
    setInsetBottom(ImportUtil.parseFieldInt(elt, "insetBottom"));
    setCellPadding(ImportUtil.parseFieldInt(elt, "cellPadding"));
    setAlignTable(ImportUtil.parseFieldText(elt, "alignTable"));
    setAlignH(ImportUtil.parseFieldText(elt, "alignH"));
    setAlignV(ImportUtil.parseFieldText(elt, "alignV"));
    setBorder(ImportUtil.parseFieldInt(elt, "border"));
    setBorderColor(ImportUtil.parseFieldText(elt, "borderColor"));
    setBackColor(ImportUtil.parseFieldText(elt, "backColor"));
    setBackImage(ImportUtil.parseFieldText(elt, "backImage"));
    setCondition(ImportUtil.parseFieldTextArray(elt, "condition"));
    setDisplayCSS(ImportUtil.parseFieldText(elt, "displayCSS"));
    setChildrenBindings(ImportUtil.parseFieldTextArray(elt, "childrenBindings"));
  }
  @Override
  protected void importXmlFieldsWithReferences(Element elt, ImportOptions options) {
    super.importXmlFieldsWithReferences(elt, options);
    if (options.isSelfImport()) {
      setOriginalPortlet(ImportUtil.parseSelfFieldData(elt, "originalPortlet", PortalElement.class));
    } else {
      Data originalPortletData = ImportUtil.parseFieldData(elt, "originalPortlet");
      setOriginalPortlet(originalPortletData instanceof PortalElement ? (PortalElement) originalPortletData : null);
    }
    if (options.isSelfImport()) {
      setChildren(ImportUtil.parseSelfFieldDataArray(elt, "children", PortalElement.class));
    } else {
      setChildren((PortalElement[]) ImportUtil.parseFieldDataArray(elt, "children", PortalElement.class));
    }
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// vG8FpLs0TEbZSCD/7yuoVw==
