/*
 * Binds the edit form of a PortletPortalRedirect to the handler and back, on top of the portal
 * redirect handler it extends. Each setter stores one submitted field: strings go through the
 * field's TypeFieldEntry, references are resolved from an id through the channel, and numbers and
 * booleans are taken directly. Each getAvailable method picks the stored item's value when an
 * existing item is edited and the field is missing from the submission, otherwise the handler's
 * own. setId decides which case applies by setting or clearing theContent. setFields copies every
 * available value after the superclass has copied its own, while getAvailableField, getEnumValues
 * and getEnumLabels answer by field name.
 */
package generated;
import com.daldator.jcms.Content;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.portlet.EditPortalRedirectHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.util.Util;
import java.util.HashMap;
/**
 * Form handler of the type PortletPortalRedirect (Portlet portal redirect), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditPortletPortalRedirectHandler extends EditPortalRedirectHandler {
  /**
   * The edited PortletPortalRedirect, or null on creation.
   */
  protected PortletPortalRedirect theContent;
  /**
   * Returns the class whose ids setId accepts and whose TypeFieldEntry records the fields below
   * use.
   */
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return PortletPortalRedirect.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of PortletPortalRedirect data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof PortletPortalRedirect) {
      super.setId(id);
      // theContent is read from publication only after super.setId has run with the id, typed as
      // PortletPortalRedirect for the getters used below.
      theContent = (PortletPortalRedirect) publication;
    } else {
      // An id for data of another type is replaced by null and theContent is cleared, so values
      // from an earlier edit do not carry over into this one.
      super.setId(null);
      theContent = null;
    }
  }
  /**
   * Field initializers run after the superclass constructor, so channel must be set by then; each
   * entry is looked up once per handler instance.
   */
  protected TypeFieldEntry descriptionTFE = channel.getTypeFieldEntry(PortletPortalRedirect.class, "description", true);
  protected String description = "";
  /**
   * Stays null until setDescription runs, so the ML getters can return null on creation.
   */
  protected HashMap<String, String> descriptionML = null;
  public void setDescription(String[] v) {
    // The main value and the per-language map both come from one submitted array and so always
    // describe the same submission.
    description = getMultilingualMainValue(descriptionTFE, v);
    descriptionML = getMultilingualMLMap(descriptionTFE, v);
  }
  public String getAvailableDescription() {
    // On an edit, a description missing from the submission keeps its stored value; on creation
    // theContent is null and the submitted or empty value is used.
    if (theContent != null && isFieldMissing("description")) {
      return theContent.getDescription();
    }
    return description;
  }
  /**
   * Uses the same test as getAvailableDescription, so the main value and the map never come from
   * different sources.
   */
  public HashMap<String, String> getAvailableDescriptionML() {
    if (theContent != null && isFieldMissing("description")) {
      return theContent.getDescriptionML();
    }
    return descriptionML;
  }
  /**
   * Example: channel language en and map {fr=Accueil}: fr gives Accueil, de gives the empty
   * string, and en gives the main value regardless of the map.
   */
  public String getAvailableDescription(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableDescription();
    }
    HashMap<String, String> ml = getAvailableDescriptionML();
    // A null map, as on creation before setDescription has run, yields the empty string instead of
    // a NullPointerException.
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableDescriptionML() {
    // A new map is built so the stored or submitted map is left unchanged.
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableDescriptionML() != null) {
      m.putAll(getAvailableDescriptionML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableDescription());
    // The main value is put after the copy, so it replaces any map entry for the channel language:
    // {en=old, fr=A} with main value B in en gives {en=B, fr=A}.
    return m;
  }
  /**
   * portletImage is multilingual like description, with the same fallback and merge rules.
   */
  protected TypeFieldEntry portletImageTFE = channel.getTypeFieldEntry(PortletPortalRedirect.class, "portletImage", true);
  protected String portletImage = "";
  protected HashMap<String, String> portletImageML = null;
  public void setPortletImage(String[] v) {
    portletImage = getMultilingualMainValue(portletImageTFE, v);
    portletImageML = getMultilingualMLMap(portletImageTFE, v);
  }
  public String getAvailablePortletImage() {
    if (theContent != null && isFieldMissing("portletImage")) {
      return theContent.getPortletImage();
    }
    return portletImage;
  }
  public HashMap<String, String> getAvailablePortletImageML() {
    if (theContent != null && isFieldMissing("portletImage")) {
      return theContent.getPortletImageML();
    }
    return portletImageML;
  }
  public String getAvailablePortletImage(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailablePortletImage();
    }
    HashMap<String, String> ml = getAvailablePortletImageML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailablePortletImageML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailablePortletImageML() != null) {
      m.putAll(getAvailablePortletImageML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailablePortletImage());
    return m;
  }
  /**
   * From here on, each text field of one language holds one string derived by getMonolingualValue;
   * the empty string is the creation default.
   */
  protected TypeFieldEntry cssIdTFE = channel.getTypeFieldEntry(PortletPortalRedirect.class, "cssId", true);
  protected String cssId = "";
  public void setCssId(String[] v) {
    cssId = getMonolingualValue(cssIdTFE, v);
  }
  public String getAvailableCssId() {
    if (theContent != null && isFieldMissing("cssId")) {
      return theContent.getCssId();
    }
    return cssId;
  }
  protected TypeFieldEntry cssClassesTFE = channel.getTypeFieldEntry(PortletPortalRedirect.class, "cssClasses", true);
  protected String cssClasses = "";
  public void setCssClasses(String[] v) {
    cssClasses = getMonolingualValue(cssClassesTFE, v);
  }
  public String getAvailableCssClasses() {
    if (theContent != null && isFieldMissing("cssClasses")) {
      return theContent.getCssClasses();
    }
    return cssClasses;
  }
  protected TypeFieldEntry cacheTypeTFE = channel.getTypeFieldEntry(PortletPortalRedirect.class, "cacheType", true);
  protected String cacheType = "";
  public void setCacheType(String[] v) {
    cacheType = getMonolingualValue(cacheTypeTFE, v);
  }
  public String getAvailableCacheType() {
    if (theContent != null && isFieldMissing("cacheType")) {
      return theContent.getCacheType();
    }
    return cacheType;
  }
  protected TypeFieldEntry cacheSensibilityTFE = channel.getTypeFieldEntry(PortletPortalRedirect.class, "cacheSensibility", true);
  protected String cacheSensibility = "";
  public void setCacheSensibility(String[] v) {
    cacheSensibility = getMonolingualValue(cacheSensibilityTFE, v);
  }
  public String getAvailableCacheSensibility() {
    if (theContent != null && isFieldMissing("cacheSensibility")) {
      return theContent.getCacheSensibility();
    }
    return cacheSensibility;
  }
  protected TypeFieldEntry invalidClassTFE = channel.getTypeFieldEntry(PortletPortalRedirect.class, "invalidClass", true);
  /**
   * Multi-valued field that stays null until setInvalidClass runs, so getAvailableInvalidClass can
   * return null on creation.
   */
  protected String[] invalidClass = null;
  public void setInvalidClass(String[] v) {
    // getMonolingualValueArray keeps the set of submitted values as an array rather than reducing
    // it to a single string.
    invalidClass = getMonolingualValueArray(invalidClassTFE, v);
  }
  public String[] getAvailableInvalidClass() {
    if (theContent != null && isFieldMissing("invalidClass")) {
      return theContent.getInvalidClass();
    }
    return invalidClass;
  }
  /**
   * Counts the available array, stored or submitted, through Util.getSize rather than reading its
   * length directly.
   */
  public int getInvalidClassCount() {
    return Util.getSize(getAvailableInvalidClass());
  }
  /**
   * A long set directly from the form; 0 is the creation default.
   */
  protected long invalidTime = 0;
  public void setInvalidTime(long v) {
    invalidTime = v;
  }
  public long getAvailableInvalidTime() {
    if (theContent != null && isFieldMissing("invalidTime")) {
      return theContent.getInvalidTime();
    }
    return invalidTime;
  }
  protected TypeFieldEntry behaviorCopyTFE = channel.getTypeFieldEntry(PortletPortalRedirect.class, "behaviorCopy", true);
  protected String behaviorCopy = "";
  public void setBehaviorCopy(String[] v) {
    behaviorCopy = getMonolingualValue(behaviorCopyTFE, v);
  }
  public String getAvailableBehaviorCopy() {
    if (theContent != null && isFieldMissing("behaviorCopy")) {
      return theContent.getBehaviorCopy();
    }
    return behaviorCopy;
  }
  /**
   * status is enumerated: its allowed values and labels are given by getEnumValues and
   * getEnumLabels further down.
   */
  protected TypeFieldEntry statusTFE = channel.getTypeFieldEntry(PortletPortalRedirect.class, "status", true);
  protected String status = "";
  public void setStatus(String[] v) {
    status = getMonolingualValue(statusTFE, v);
  }
  public String getAvailableStatus() {
    if (theContent != null && isFieldMissing("status")) {
      return theContent.getStatus();
    }
    return status;
  }
  protected Content content = null;
  public void setContent(String v) {
    // The form sends an id; the channel resolves it to a Content, and that object is what gets
    // kept and copied.
    content = channel.getData(Content.class, v);
  }
  public Content getAvailableContent() {
    if (theContent != null && isFieldMissing("content")) {
      return theContent.getContent();
    }
    return content;
  }
  protected PortalElement redirectPortlet = null;
  public void setRedirectPortlet(String v) {
    // Resolves the submitted id to a PortalElement through the channel, like setContent does for
    // Content.
    redirectPortlet = channel.getData(PortalElement.class, v);
  }
  public PortalElement getAvailableRedirectPortlet() {
    if (theContent != null && isFieldMissing("redirectPortlet")) {
      return theContent.getRedirectPortlet();
    }
    return redirectPortlet;
  }
  protected TypeFieldEntry redirectFormTFE = channel.getTypeFieldEntry(PortletPortalRedirect.class, "redirectForm", true);
  protected String redirectForm = "";
  public void setRedirectForm(String[] v) {
    redirectForm = getMonolingualValue(redirectFormTFE, v);
  }
  public String getAvailableRedirectForm() {
    if (theContent != null && isFieldMissing("redirectForm")) {
      return theContent.getRedirectForm();
    }
    return redirectForm;
  }
  /**
   * url is multilingual, with the same main-value-plus-map handling as description.
   */
  protected TypeFieldEntry urlTFE = channel.getTypeFieldEntry(PortletPortalRedirect.class, "url", true);
  protected String url = "";
  protected HashMap<String, String> urlML = null;
  public void setUrl(String[] v) {
    url = getMultilingualMainValue(urlTFE, v);
    urlML = getMultilingualMLMap(urlTFE, v);
  }
  public String getAvailableUrl() {
    if (theContent != null && isFieldMissing("url")) {
      return theContent.getUrl();
    }
    return url;
  }
  public HashMap<String, String> getAvailableUrlML() {
    if (theContent != null && isFieldMissing("url")) {
      return theContent.getUrlML();
    }
    return urlML;
  }
  public String getAvailableUrl(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableUrl();
    }
    HashMap<String, String> ml = getAvailableUrlML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableUrlML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableUrlML() != null) {
      m.putAll(getAvailableUrlML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableUrl());
    return m;
  }
  protected PortalElement dispPortal = null;
  public void setDispPortal(String v) {
    // Resolved from an id through the channel, like redirectPortlet.
    dispPortal = channel.getData(PortalElement.class, v);
  }
  public PortalElement getAvailableDispPortal() {
    if (theContent != null && isFieldMissing("dispPortal")) {
      return theContent.getDispPortal();
    }
    return dispPortal;
  }
  protected TypeFieldEntry categoryTFE = channel.getTypeFieldEntry(PortletPortalRedirect.class, "category", true);
  protected String category = "";
  public void setCategory(String[] v) {
    category = getMonolingualValue(categoryTFE, v);
  }
  public String getAvailableCategory() {
    if (theContent != null && isFieldMissing("category")) {
      return theContent.getCategory();
    }
    return category;
  }
  /**
   * A boolean taken directly from the form; false is the creation default.
   */
  protected boolean exactCategory = false;
  public void setExactCategory(boolean v) {
    exactCategory = v;
  }
  public boolean getAvailableExactCategory() {
    if (theContent != null && isFieldMissing("exactCategory")) {
      return theContent.getExactCategory();
    }
    return exactCategory;
  }
  @Override
  public void setFields(Publication pub) {
    // Superclass fields are copied first, then this type's own; each value comes through a
    // getAvailable method, so fields absent from an edit submission are written back unchanged.
    super.setFields(pub);
    // The cast expects pub to match getPublicationClass; a publication of another type throws
    // ClassCastException here.
    PortletPortalRedirect obj = (PortletPortalRedirect) pub;
    // Multilingual fields are copied as a pair, the main value and then the map, so both parts
    // stay in step.
    obj.setDescription(getAvailableDescription());
    obj.setDescriptionML(getAvailableDescriptionML());
    obj.setPortletImage(getAvailablePortletImage());
    obj.setPortletImageML(getAvailablePortletImageML());
    obj.setCssId(getAvailableCssId());
    obj.setCssClasses(getAvailableCssClasses());
    obj.setCacheType(getAvailableCacheType());
    obj.setCacheSensibility(getAvailableCacheSensibility());
    // The array is handed over as returned, which can be null on creation when invalidClass was
    // never submitted.
    obj.setInvalidClass(getAvailableInvalidClass());
    obj.setInvalidTime(getAvailableInvalidTime());
    obj.setBehaviorCopy(getAvailableBehaviorCopy());
    obj.setStatus(getAvailableStatus());
    obj.setContent(getAvailableContent());
    obj.setRedirectPortlet(getAvailableRedirectPortlet());
    obj.setRedirectForm(getAvailableRedirectForm());
    obj.setUrl(getAvailableUrl());
    obj.setUrlML(getAvailableUrlML());
    obj.setDispPortal(getAvailableDispPortal());
    obj.setCategory(getAvailableCategory());
    obj.setExactCategory(getAvailableExactCategory());
  }
  @Override
  public Object getAvailableField(String name) {
    // Multilingual names answer with the merged map; invalidTime comes back as a boxed Long and
    // exactCategory as a Boolean.
    if ("description".equals(name)) {
      return getAllAvailableDescriptionML();
    }
    if ("portletImage".equals(name)) {
      return getAllAvailablePortletImageML();
    }
    if ("cssId".equals(name)) {
      return getAvailableCssId();
    }
    if ("cssClasses".equals(name)) {
      return getAvailableCssClasses();
    }
    if ("cacheType".equals(name)) {
      return getAvailableCacheType();
    }
    if ("cacheSensibility".equals(name)) {
      return getAvailableCacheSensibility();
    }
    if ("invalidClass".equals(name)) {
      return getAvailableInvalidClass();
    }
    if ("invalidTime".equals(name)) {
      return getAvailableInvalidTime();
    }
    if ("behaviorCopy".equals(name)) {
      return getAvailableBehaviorCopy();
    }
    if ("status".equals(name)) {
      return getAvailableStatus();
    }
    if ("content".equals(name)) {
      return getAvailableContent();
    }
    if ("redirectPortlet".equals(name)) {
      return getAvailableRedirectPortlet();
    }
    if ("redirectForm".equals(name)) {
      return getAvailableRedirectForm();
    }
    if ("url".equals(name)) {
      return getAllAvailableUrlML();
    }
    if ("dispPortal".equals(name)) {
      return getAvailableDispPortal();
    }
    if ("category".equals(name)) {
      return getAvailableCategory();
    }
    if ("exactCategory".equals(name)) {
      return getAvailableExactCategory();
    }
    // Any other name, including the superclass's own fields, is passed on to the superclass.
    return super.getAvailableField(name);
  }
  @Override
  public Object getEnumValues(String field) {
    // Only status has enumerated values at this level; every other field is delegated.
    if ("status".equals(field)) {
      return PortletPortalRedirect.getStatusValues();
    }
    return super.getEnumValues(field);
  }
  @Override
  public Object getEnumLabels(String field, String lang) {
    if ("status".equals(field)) {
      // Labels come from PortletPortalRedirect in the requested language; any other field is
      // delegated to the superclass.
      return PortletPortalRedirect.getStatusLabels(lang);
    }
    return super.getEnumLabels(field, lang);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// nBvJ3n5dYCKzzSuNtXmu6w==
