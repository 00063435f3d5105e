/*
 * Describes a portal element that renders a JSP and holds child portal elements, along with
 * display, cache and page settings. It offers typed accessors, by-name access split by value kind
 * (objects, long, boolean), the link set, and XML export and import. Three texts are multilingual:
 * a main-language field plus a map of the other languages. Their lang-aware setters route a value
 * by language and copy a map shared with another instance before writing to it. Import happens in
 * two steps: importXml reads the plain values, and importXmlFieldsWithReferences resolves child
 * and children.
 */
package generated;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import com.daldator.jcms.portlet.AbstractPortalJspCollection;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortletJspInterface;
import java.util.HashMap;
import java.util.TreeSet;
import org.jdom.Element;
/**
 * Portal JSP collection: the type PortalJspCollection of WEB-INF/data/types/PortalJspCollection/PortalJspCollection.xml, written by the
 * TypeProcessor from its definition.
 */
public class PortalJspCollection extends AbstractPortalJspCollection implements PortletJspInterface {
  /**
   * Holds the main-language value. Values for other languages are kept in descriptionML, keyed by
   * language.
   */
  protected String description;
  protected HashMap<String, String> descriptionML;
  protected String portletImage;
  protected HashMap<String, String> portletImageML;
  protected String cssId;
  protected String cssClasses;
  protected String cacheType;
  protected String cacheSensibility;
  protected String[] invalidClass;
  /**
   * This long is reachable by name only through getLongFieldValue and setLongFieldValue, not
   * getFieldValue.
   */
  protected long invalidTime;
  protected String behaviorCopy;
  protected String pageTitle;
  protected HashMap<String, String> pageTitleML;
  /**
   * This boolean is reachable by name only through the boolean field accessors.
   */
  protected boolean exactCategory;
  protected String cssFile;
  /**
   * The child and children references are set from XML only in importXmlFieldsWithReferences.
   * importXml does not set them.
   */
  protected PortalElement child;
  protected PortalElement[] children;
  /**
   * These bindings are imported as plain text in importXml, while children are resolved in the
   * later reference step.
   */
  protected String[] childrenBindings;
  protected String jsp;
  public PortalJspCollection() {
    super();
  }
  /**
   * Copy constructor.
   */
  public PortalJspCollection(PortalJspCollection other) {
    super(other);
    // Only references are copied, so the ML maps and arrays are shared with other. This sharing is
    // why the lang-aware setters duplicate a map before putting into it.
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
    pageTitle = other.pageTitle;
    pageTitleML = other.pageTitleML;
    exactCategory = other.exactCategory;
    cssFile = other.cssFile;
    child = other.child;
    children = other.children;
    childrenBindings = other.childrenBindings;
    jsp = other.jsp;
  }
  public String getDescription() {
    return description;
  }
  public String getDescription(String lang) {
    // The lookup is delegated to channel.getLangValue, with useDefault fixed to true and the main
    // language from getMainLanguage.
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
  public void setDescription(String lang, String v) {
    // A lang equal to the channel's language writes the main field. Any other value, null
    // included, is stored in descriptionML.
    if (channel.getLanguage().equals(lang)) {
      description = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (descriptionML == null) {
      // The first value in a non-main language creates the map.
      descriptionML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      // Suppose channel.getData(getId()) returns a different object, for example the original
      // after the copy constructor shared this map. The put would then change that object's
      // languages too, so the map is duplicated first.
      descriptionML = new HashMap<String, String>(descriptionML);
    }
    descriptionML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getDescriptionMLE() {
    // Only the map is encoded. The main-language description is not part of this text.
    return JcmsUtil.encodeMLE(getDescriptionML());
  }
  public void setDescriptionMLE(String v) {
    // Replaces the whole map with the decoded one, skipping the copy-on-write step of
    // setDescription(String, String).
    setDescriptionML(JcmsUtil.decodeMLE(v));
  }
  public String getPortletImage() {
    return portletImage;
  }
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
   * Follows the same language routing and map copy-on-write as setDescription(String, String).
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
  public String getPageTitle() {
    return pageTitle;
  }
  public String getPageTitle(String lang) {
    return channel.getLangValue(lang, true, pageTitle, pageTitleML, getMainLanguage());
  }
  public String getPageTitle(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, pageTitle, pageTitleML, getMainLanguage());
  }
  public HashMap<String, String> getPageTitleML() {
    return pageTitleML;
  }
  public void setPageTitle(String v) {
    pageTitle = v;
  }
  public void setPageTitleML(HashMap<String, String> v) {
    pageTitleML = v;
  }
  /**
   * Follows the same language routing and map copy-on-write as setDescription(String, String),
   * applied to pageTitle and pageTitleML.
   */
  public void setPageTitle(String lang, String v) {
    if (channel.getLanguage().equals(lang)) {
      pageTitle = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (pageTitleML == null) {
      pageTitleML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      pageTitleML = new HashMap<String, String>(pageTitleML);
    }
    pageTitleML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getPageTitleMLE() {
    return JcmsUtil.encodeMLE(getPageTitleML());
  }
  public void setPageTitleMLE(String v) {
    setPageTitleML(JcmsUtil.decodeMLE(v));
  }
  public boolean getExactCategory() {
    return exactCategory;
  }
  public void setExactCategory(boolean v) {
    exactCategory = v;
  }
  public String getCssFile() {
    return cssFile;
  }
  public void setCssFile(String v) {
    cssFile = v;
  }
  public PortalElement getChild() {
    return child;
  }
  public void setChild(PortalElement v) {
    child = v;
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
  public String getJsp() {
    return jsp;
  }
  public void setJsp(String v) {
    jsp = v;
  }
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    // Multilingual fields honour lang and useDefault, and all other fields ignore them.
    // invalidTime and exactCategory are absent because the long and boolean variants serve them.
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
    if ("pageTitle".equals(field)) {
      return getPageTitle(lang, useDefault);
    }
    if ("cssFile".equals(field)) {
      return getCssFile();
    }
    if ("child".equals(field)) {
      return getChild();
    }
    if ("children".equals(field)) {
      return getChildren();
    }
    if ("childrenBindings".equals(field)) {
      return getChildrenBindings();
    }
    if ("jsp".equals(field)) {
      return getJsp();
    }
    // Unmatched names fall through to the parent.
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    // Multilingual fields go through the lang-aware setters, so the value lands in the main field
    // or the ML map depending on lang.
    if ("description".equals(field)) {
      setDescription(lang, (String) value);
      return;
    }
    if ("portletImage".equals(field)) {
      setPortletImage(lang, (String) value);
      return;
    }
    if ("cssId".equals(field)) {
      // Values are cast without a type check, so a value of the wrong type throws
      // ClassCastException.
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
      // Array fields expect the array type itself (String[] here, PortalElement[] for children),
      // not a single element.
      setInvalidClass((String[]) value);
      return;
    }
    if ("behaviorCopy".equals(field)) {
      setBehaviorCopy((String) value);
      return;
    }
    if ("pageTitle".equals(field)) {
      setPageTitle(lang, (String) value);
      return;
    }
    if ("cssFile".equals(field)) {
      setCssFile((String) value);
      return;
    }
    if ("child".equals(field)) {
      setChild((PortalElement) value);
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
    if ("jsp".equals(field)) {
      setJsp((String) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public long getLongFieldValue(String field) throws NoSuchFieldException {
    // invalidTime is the only long field added here. Any other name goes to the parent.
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
  public boolean getBooleanFieldValue(String field) throws NoSuchFieldException {
    // exactCategory is the only boolean field added here.
    if ("exactCategory".equals(field)) {
      return getExactCategory();
    }
    return super.getBooleanFieldValue(field);
  }
  @Override
  public void setBooleanFieldValue(String field, boolean value) throws NoSuchFieldException {
    if ("exactCategory".equals(field)) {
      setExactCategory(value);
      return;
    }
    super.setBooleanFieldValue(field, value);
  }
  @Override
  public TreeSet getLinkDataSet(Class clazz) {
    // The parent's result is copied into a new TreeSet before anything is added, so the parent's
    // set is left unchanged. Both child and the children array are then passed to JcmsUtil.addData
    // together with clazz.
    TreeSet set = new TreeSet(super.getLinkDataSet(clazz));
    JcmsUtil.addData(set, clazz, child);
    JcmsUtil.addData(set, clazz, children);
    return set;
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    // Fields are written directly, not through getters, after the parent's fields. Each
    // multilingual field is exported as its main value plus a separate ML entry.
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
    sb.append(ExportUtil.exportField(indent, "pageTitle", pageTitle));
    sb.append(ExportUtil.exportField(indent, "pageTitleML", pageTitleML));
    sb.append(ExportUtil.exportField(indent, "exactCategory", exactCategory));
    sb.append(ExportUtil.exportField(indent, "cssFile", cssFile));
    sb.append(ExportUtil.exportField(indent, "child", child));
    sb.append(ExportUtil.exportField(indent, "children", children));
    sb.append(ExportUtil.exportField(indent, "childrenBindings", childrenBindings));
    sb.append(ExportUtil.exportField(indent, "jsp", jsp));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    // The single-argument setters replace main values and ML maps whole, without the language
    // routing or copy-on-write.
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
    setPageTitle(ImportUtil.parseFieldText(elt, "pageTitle"));
    setPageTitleML(ImportUtil.parseFieldTextML(elt, "pageTitleML"));
    setExactCategory(ImportUtil.parseFieldBoolean(elt, "exactCategory"));
    setCssFile(ImportUtil.parseFieldText(elt, "cssFile"));
    // child and children are not read here. Their references are resolved in
    // importXmlFieldsWithReferences.
    setChildrenBindings(ImportUtil.parseFieldTextArray(elt, "childrenBindings"));
    setJsp(ImportUtil.parseFieldText(elt, "jsp"));
  }
  @Override
  protected void importXmlFieldsWithReferences(Element elt, ImportOptions options) {
    super.importXmlFieldsWithReferences(elt, options);
    // In a self import, the self-import parser resolves the child, with PortalElement as the
    // expected class.
    if (options.isSelfImport()) {
      setChild(ImportUtil.parseSelfFieldData(elt, "child", PortalElement.class));
    } else {
      Data childData = ImportUtil.parseFieldData(elt, "child");
      // Otherwise the data is parsed generically and kept only if it is a PortalElement. Any other
      // type, or null, leaves child null.
      setChild(childData instanceof PortalElement ? (PortalElement) childData : null);
    }
    if (options.isSelfImport()) {
      setChildren(ImportUtil.parseSelfFieldDataArray(elt, "children", PortalElement.class));
    } else {
      // The array returned by parseFieldDataArray is cast to PortalElement[], with
      // PortalElement.class passed as the element type.
      setChildren((PortalElement[]) ImportUtil.parseFieldDataArray(elt, "children", PortalElement.class));
    }
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// FfGvOMCftMfkLIilpFl1Xw==
