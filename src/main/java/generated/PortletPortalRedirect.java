/*
 * Holds the settings of a redirect portlet on top of the portal redirect base: text fields, three
 * of which (description, portletImage, url) have one value per language, three references to other
 * data, and an enumerated status. Language-aware fields keep the main-language value in a plain
 * field and the other languages in a map, and a copy-on-write rule stops a copied instance from
 * changing the stored instance's map. Generic access by field name is split by kind, with object
 * fields, the long invalidTime and the boolean exactCategory each going through their own accessor
 * pair. XML import reads plain fields in importXml and the three references separately in
 * importXmlFieldsWithReferences.
 */
package generated;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalRedirect;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import org.jdom.Element;
/**
 * Portlet portal redirect: the type PortletPortalRedirect of WEB-INF/data/types/PortletPortalRedirect/PortletPortalRedirect.xml, written by the
 * TypeProcessor from its definition.
 */
public class PortletPortalRedirect extends PortalRedirect {
  /**
   * Value for the channel's main language; the values for other languages are kept in
   * descriptionML, keyed by language.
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
   * Read and written by name only through getLongFieldValue and setLongFieldValue, not through
   * getFieldValue.
   */
  protected long invalidTime;
  protected String behaviorCopy;
  protected String status;
  /**
   * content, redirectPortlet and dispPortal point to other data. They are the fields that
   * getLinkDataSet reports, and they are imported in the reference phase rather than in importXml.
   */
  protected Content content;
  protected PortalElement redirectPortlet;
  protected String redirectForm;
  protected String url;
  protected HashMap<String, String> urlML;
  protected PortalElement dispPortal;
  protected String category;
  /**
   * Reached by name only through the boolean accessor pair.
   */
  protected boolean exactCategory;
  /**
   * Values and labels (by language) of the status field; the labels of the type definition
   * when none are set.
   */
  protected static String[] statusValues = new String[] { "home", "url", "content", "portlet", "form", "category", "firstcat", "team-portal" };
  /**
   * Label overrides by language; languages absent from this map fall back to the labels of the
   * type definition.
   */
  protected static Map<String, String[]> statusLabelsMap = new HashMap<String, String[]>();
  public static String[] getStatusValues() {
    return statusValues;
  }
  public static void setStatusValues(String[] values) {
    statusValues = values;
  }
  public static String[] getStatusLabels(String lang) {
    // containsKey is tested instead of checking get for null, so a language explicitly mapped to
    // null returns null without falling back to the type definition.
    if (statusLabelsMap.containsKey(lang)) {
      return statusLabelsMap.get(lang);
    }
    TypeFieldEntry tfe = channel.getTypeFieldEntry(PortletPortalRedirect.class, "status", true);
    // Returns null both when the type has no entry for status and when the definition has no
    // labels for this language.
    return tfe == null ? null : tfe.getEnumerateLabelsMap().get(lang);
  }
  public static void setStatusLabelsMap(Map<String, String[]> labelsMap) {
    // The map must not be null, because getStatusLabels calls containsKey on it.
    statusLabelsMap = labelsMap;
  }
  public PortletPortalRedirect() {
    super();
  }
  /**
   * Copy constructor.
   */
  public PortletPortalRedirect(PortletPortalRedirect other) {
    // Every field copies its reference only, so the copy and the original share the language maps
    // and the invalidClass array; the copy-on-write in the language setters keeps an edit on the
    // copy from reaching the original's map.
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
    status = other.status;
    content = other.content;
    redirectPortlet = other.redirectPortlet;
    redirectForm = other.redirectForm;
    url = other.url;
    urlML = other.urlML;
    dispPortal = other.dispPortal;
    category = other.category;
    exactCategory = other.exactCategory;
  }
  public String getDescription() {
    return description;
  }
  public String getDescription(String lang) {
    // Same as getDescription(lang, true). The choice between description, the descriptionML entry
    // and the main language is made by channel.getLangValue.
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
    // A value for the channel language goes into the plain field, and the map is left untouched.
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
    // Packs the other-language values into one text through JcmsUtil.encodeMLE, so the map can be
    // stored in a single column.
    return JcmsUtil.encodeMLE(getDescriptionML());
  }
  public void setDescriptionMLE(String v) {
    // Replaces the whole map with the decoded one, without the copy-on-write check of the
    // two-argument setter.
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
   * Same rule as setDescription(lang, v): the channel language writes portletImage, and other
   * languages write portletImageML, which is copied first unless this is the stored instance.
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
  public String getStatus() {
    return status;
  }
  public void setStatus(String v) {
    status = v;
  }
  public Content getContent() {
    return content;
  }
  public void setContent(Content v) {
    content = v;
  }
  public PortalElement getRedirectPortlet() {
    return redirectPortlet;
  }
  public void setRedirectPortlet(PortalElement v) {
    redirectPortlet = v;
  }
  public String getRedirectForm() {
    return redirectForm;
  }
  public void setRedirectForm(String v) {
    redirectForm = v;
  }
  public String getUrl() {
    return url;
  }
  public String getUrl(String lang) {
    return channel.getLangValue(lang, true, url, urlML, getMainLanguage());
  }
  public String getUrl(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, url, urlML, getMainLanguage());
  }
  public HashMap<String, String> getUrlML() {
    return urlML;
  }
  public void setUrl(String v) {
    url = v;
  }
  public void setUrlML(HashMap<String, String> v) {
    urlML = v;
  }
  /**
   * Same rule as the other language setters: the channel language goes to url, other languages go
   * to urlML after a copy when this is not the stored instance.
   */
  public void setUrl(String lang, String v) {
    if (channel.getLanguage().equals(lang)) {
      url = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (urlML == null) {
      urlML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      urlML = new HashMap<String, String>(urlML);
    }
    urlML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getUrlMLE() {
    return JcmsUtil.encodeMLE(getUrlML());
  }
  public void setUrlMLE(String v) {
    setUrlML(JcmsUtil.decodeMLE(v));
  }
  public PortalElement getDispPortal() {
    return dispPortal;
  }
  public void setDispPortal(PortalElement v) {
    dispPortal = v;
  }
  public String getCategory() {
    return category;
  }
  public void setCategory(String v) {
    category = v;
  }
  public boolean getExactCategory() {
    return exactCategory;
  }
  public void setExactCategory(boolean v) {
    exactCategory = v;
  }
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    // The three language-aware fields pass lang and useDefault on to their resolvers. The other
    // fields ignore both and return the raw value.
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
    // Returns the array itself, so changes to its elements by a caller are seen by this object.
    if ("invalidClass".equals(field)) {
      return getInvalidClass();
    }
    if ("behaviorCopy".equals(field)) {
      return getBehaviorCopy();
    }
    if ("status".equals(field)) {
      return getStatus();
    }
    if ("content".equals(field)) {
      return getContent();
    }
    if ("redirectPortlet".equals(field)) {
      return getRedirectPortlet();
    }
    if ("redirectForm".equals(field)) {
      return getRedirectForm();
    }
    if ("url".equals(field)) {
      return getUrl(lang, useDefault);
    }
    if ("dispPortal".equals(field)) {
      return getDispPortal();
    }
    if ("category".equals(field)) {
      return getCategory();
    }
    // invalidTime and exactCategory are not matched here, so asking for them goes to the
    // superclass; use the long or boolean accessors instead.
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("description".equals(field)) {
      // lang decides the slot: the channel language sets description, and any other language
      // writes into descriptionML.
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
      // Needs a String[]; any other non-null type throws ClassCastException from the cast.
      setInvalidClass((String[]) value);
      return;
    }
    if ("behaviorCopy".equals(field)) {
      setBehaviorCopy((String) value);
      return;
    }
    if ("status".equals(field)) {
      setStatus((String) value);
      return;
    }
    if ("content".equals(field)) {
      setContent((Content) value);
      return;
    }
    if ("redirectPortlet".equals(field)) {
      setRedirectPortlet((PortalElement) value);
      return;
    }
    if ("redirectForm".equals(field)) {
      setRedirectForm((String) value);
      return;
    }
    if ("url".equals(field)) {
      setUrl(lang, (String) value);
      return;
    }
    if ("dispPortal".equals(field)) {
      setDispPortal((PortalElement) value);
      return;
    }
    if ("category".equals(field)) {
      setCategory((String) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public long getLongFieldValue(String field) throws NoSuchFieldException {
    // The only long field of this type; other names go to the superclass.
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
    // The parent's set is copied into a new TreeSet before the three references are added, so the
    // set the superclass returned is not changed here.
    TreeSet set = new TreeSet(super.getLinkDataSet(clazz));
    JcmsUtil.addData(set, clazz, content);
    JcmsUtil.addData(set, clazz, redirectPortlet);
    JcmsUtil.addData(set, clazz, dispPortal);
    return set;
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    // Inherited fields are written first, then each field of this type under its own name.
    // importXml and importXmlFieldsWithReferences read back these same names.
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
    sb.append(ExportUtil.exportField(indent, "status", status));
    sb.append(ExportUtil.exportField(indent, "content", content));
    sb.append(ExportUtil.exportField(indent, "redirectPortlet", redirectPortlet));
    sb.append(ExportUtil.exportField(indent, "redirectForm", redirectForm));
    sb.append(ExportUtil.exportField(indent, "url", url));
    sb.append(ExportUtil.exportField(indent, "urlML", urlML));
    sb.append(ExportUtil.exportField(indent, "dispPortal", dispPortal));
    sb.append(ExportUtil.exportField(indent, "category", category));
    sb.append(ExportUtil.exportField(indent, "exactCategory", exactCategory));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    // Uses the one-argument setters and setDescriptionML, so the plain value and the whole map are
    // replaced directly, with no language check or copy-on-write.
    setDescription(ImportUtil.parseFieldText(elt, "description"));
    setDescriptionML(ImportUtil.parseFieldTextML(elt, "descriptionML"));
    setPortletImage(ImportUtil.parseFieldText(elt, "portletImage"));
    setPortletImageML(ImportUtil.parseFieldTextML(elt, "portletImageML"));
    setCssId(ImportUtil.parseFieldText(elt, "cssId"));
    setCssClasses(ImportUtil.parseFieldText(elt, "cssClasses"));
    setCacheType(ImportUtil.parseFieldText(elt, "cacheType"));
    setCacheSensibility(ImportUtil.parseFieldText(elt, "cacheSensibility"));
    setInvalidClass(ImportUtil.parseFieldTextArray(elt, "invalidClass"));
    // invalidTime and exactCategory are always overwritten with whatever the parser returns for
    // their elements.
    setInvalidTime(ImportUtil.parseFieldLong(elt, "invalidTime"));
    setBehaviorCopy(ImportUtil.parseFieldText(elt, "behaviorCopy"));
    setStatus(ImportUtil.parseFieldText(elt, "status"));
    setRedirectForm(ImportUtil.parseFieldText(elt, "redirectForm"));
    setUrl(ImportUtil.parseFieldText(elt, "url"));
    setUrlML(ImportUtil.parseFieldTextML(elt, "urlML"));
    setCategory(ImportUtil.parseFieldText(elt, "category"));
    setExactCategory(ImportUtil.parseFieldBoolean(elt, "exactCategory"));
  }
  @Override
  protected void importXmlFieldsWithReferences(Element elt, ImportOptions options) {
    super.importXmlFieldsWithReferences(elt, options);
    if (options.isSelfImport()) {
      // In a self import, the reference is resolved by the helper with Content.class as the
      // expected type.
      setContent(ImportUtil.parseSelfFieldData(elt, "content", Content.class));
    } else {
      Data contentData = ImportUtil.parseFieldData(elt, "content");
      // instanceof is false for null, so a missing reference and one that names data of another
      // type both leave content null; for example, a reference to data that is not a Content
      // clears the field.
      setContent(contentData instanceof Content ? (Content) contentData : null);
    }
    if (options.isSelfImport()) {
      setRedirectPortlet(ImportUtil.parseSelfFieldData(elt, "redirectPortlet", PortalElement.class));
    } else {
      Data redirectPortletData = ImportUtil.parseFieldData(elt, "redirectPortlet");
      // Same rule as for content: anything other than a PortalElement, including null, leaves
      // redirectPortlet null.
      setRedirectPortlet(redirectPortletData instanceof PortalElement ? (PortalElement) redirectPortletData : null);
    }
    if (options.isSelfImport()) {
      setDispPortal(ImportUtil.parseSelfFieldData(elt, "dispPortal", PortalElement.class));
    } else {
      Data dispPortalData = ImportUtil.parseFieldData(elt, "dispPortal");
      // Same rule again for dispPortal.
      setDispPortal(dispPortalData instanceof PortalElement ? (PortalElement) dispPortalData : null);
    }
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// NF8reHNQb9B6q9+HoG7EKQ==
