/*
 * Backs the edit form of a PortalJspCollection. Setters store the submitted request values,
 * getAvailable getters return the stored value when editing and the field was not submitted, and
 * setFields copies the chosen values into the publication. setId must run before the getters are
 * used, because it sets theContent and so chooses between editing and creation. Besides text,
 * number and flag fields, the type holds one PortalElement reference, an array of PortalElement
 * references resolved from submitted ids, and a string array of child bindings that is stored
 * separately from the children.
 */
package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.portlet.EditPortalHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
/**
 * Form handler of the type PortalJspCollection (Portal JSP collection), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditPortalJspCollectionHandler extends EditPortalHandler {
  /**
   * The edited PortalJspCollection, or null on creation.
   */
  protected PortalJspCollection theContent;
  /**
   * Must name the same class that setId and setFields cast to; the three have to change together.
   */
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return PortalJspCollection.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of PortalJspCollection data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof PortalJspCollection) {
      // The cast below reads the inherited publication field only after super.setId(id) has run.
      super.setId(id);
      theContent = (PortalJspCollection) publication;
    } else {
      // An unresolvable id also ends up here, because instanceof is false when getData yields
      // null.
      super.setId(null);
      // Clearing theContent matters when setId is called again on the same handler: a collection
      // edited earlier would otherwise keep supplying stored values.
      theContent = null;
    }
  }
  /**
   * Looked up when the handler object is built, after the superclass constructor has finished, so
   * it depends on channel being set at that point.
   */
  protected TypeFieldEntry descriptionTFE = channel.getTypeFieldEntry(PortalJspCollection.class, "description", true);
  protected String description = "";
  protected HashMap<String, String> descriptionML = null;
  public void setDescription(String[] v) {
    // Both assignments use descriptionTFE with the same array, so the main text and the
    // other-language map are replaced together on each call.
    description = getMultilingualMainValue(descriptionTFE, v);
    descriptionML = getMultilingualMLMap(descriptionTFE, v);
  }
  public String getAvailableDescription() {
    // Guarding the main value and the map with one isFieldMissing("description") test keeps them
    // from the same source. The string must match the submitted field name.
    if (theContent != null && isFieldMissing("description")) {
      return theContent.getDescription();
    }
    return description;
  }
  public HashMap<String, String> getAvailableDescriptionML() {
    if (theContent != null && isFieldMissing("description")) {
      return theContent.getDescriptionML();
    }
    return descriptionML;
  }
  public String getAvailableDescription(String lang) {
    // Example with channel language fr: "fr" returns the main value. "en" reads the map and gives
    // the empty-string default through Util.getString when the map is null or has no en entry.
    if (channel.getLanguage().equals(lang)) {
      return getAvailableDescription();
    }
    HashMap<String, String> ml = getAvailableDescriptionML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableDescriptionML() {
    // Built fresh so that neither the handler's map nor the stored collection's map is altered.
    // The final put wins over any main-language entry the map held. Example: main "Liste", map
    // {fr="Ancien", en="List"}, channel language fr gives {fr="Liste", en="List"}.
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableDescriptionML() != null) {
      m.putAll(getAvailableDescriptionML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableDescription());
    return m;
  }
  /**
   * Same two-part storage as description, with its own TypeFieldEntry and field name for the
   * fallback test.
   */
  protected TypeFieldEntry portletImageTFE = channel.getTypeFieldEntry(PortalJspCollection.class, "portletImage", true);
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
  protected TypeFieldEntry cssIdTFE = channel.getTypeFieldEntry(PortalJspCollection.class, "cssId", true);
  protected String cssId = "";
  public void setCssId(String[] v) {
    // Single-language field: one string read through cssIdTFE, with no map.
    cssId = getMonolingualValue(cssIdTFE, v);
  }
  public String getAvailableCssId() {
    if (theContent != null && isFieldMissing("cssId")) {
      return theContent.getCssId();
    }
    return cssId;
  }
  protected TypeFieldEntry cssClassesTFE = channel.getTypeFieldEntry(PortalJspCollection.class, "cssClasses", true);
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
  protected TypeFieldEntry cacheTypeTFE = channel.getTypeFieldEntry(PortalJspCollection.class, "cacheType", true);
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
  protected TypeFieldEntry cacheSensibilityTFE = channel.getTypeFieldEntry(PortalJspCollection.class, "cacheSensibility", true);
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
  protected TypeFieldEntry invalidClassTFE = channel.getTypeFieldEntry(PortalJspCollection.class, "invalidClass", true);
  /**
   * Stays null until submitted, so a new collection gets null here when the form omits the field.
   */
  protected String[] invalidClass = null;
  public void setInvalidClass(String[] v) {
    invalidClass = getMonolingualValueArray(invalidClassTFE, v);
  }
  public String[] getAvailableInvalidClass() {
    if (theContent != null && isFieldMissing("invalidClass")) {
      return theContent.getInvalidClass();
    }
    return invalidClass;
  }
  public int getInvalidClassCount() {
    // Follows getAvailableInvalidClass, so on an edit it counts the stored array when the field
    // was not submitted.
    return Util.getSize(getAvailableInvalidClass());
  }
  /**
   * A raw long set directly, with no TypeFieldEntry; 0 is the default for a new collection.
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
  protected TypeFieldEntry behaviorCopyTFE = channel.getTypeFieldEntry(PortalJspCollection.class, "behaviorCopy", true);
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
  protected TypeFieldEntry pageTitleTFE = channel.getTypeFieldEntry(PortalJspCollection.class, "pageTitle", true);
  protected String pageTitle = "";
  protected HashMap<String, String> pageTitleML = null;
  public void setPageTitle(String[] v) {
    pageTitle = getMultilingualMainValue(pageTitleTFE, v);
    pageTitleML = getMultilingualMLMap(pageTitleTFE, v);
  }
  public String getAvailablePageTitle() {
    if (theContent != null && isFieldMissing("pageTitle")) {
      return theContent.getPageTitle();
    }
    return pageTitle;
  }
  public HashMap<String, String> getAvailablePageTitleML() {
    if (theContent != null && isFieldMissing("pageTitle")) {
      return theContent.getPageTitleML();
    }
    return pageTitleML;
  }
  public String getAvailablePageTitle(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailablePageTitle();
    }
    HashMap<String, String> ml = getAvailablePageTitleML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailablePageTitleML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailablePageTitleML() != null) {
      m.putAll(getAvailablePageTitleML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailablePageTitle());
    return m;
  }
  /**
   * Primitive, so it is never null; it stays false until setExactCategory is called.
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
  protected TypeFieldEntry cssFileTFE = channel.getTypeFieldEntry(PortalJspCollection.class, "cssFile", true);
  protected String cssFile = "";
  public void setCssFile(String[] v) {
    cssFile = getMonolingualValue(cssFileTFE, v);
  }
  public String getAvailableCssFile() {
    if (theContent != null && isFieldMissing("cssFile")) {
      return theContent.getCssFile();
    }
    return cssFile;
  }
  protected PortalElement child = null;
  public void setChild(String v) {
    // Unlike setChildren, this makes no null check, so the lookup result for the one id is stored
    // as it comes.
    child = channel.getData(PortalElement.class, v);
  }
  public PortalElement getAvailableChild() {
    if (theContent != null && isFieldMissing("child")) {
      return theContent.getChild();
    }
    return child;
  }
  protected PortalElement[] children = null;
  public void setChildren(String[] v) {
    // Unresolved ids are skipped, so children can be shorter than v, and its positions match v
    // only when every id resolves. Example: {p1, gone, p2} with gone unresolved gives {p1, p2}. A
    // null v yields an empty array.
    List<PortalElement> list = new ArrayList<PortalElement>();
    for (int i = 0; v != null && i < v.length; i++) {
      PortalElement data = channel.getData(PortalElement.class, v[i]);
      if (data != null) {
        list.add(data);
      }
    }
    children = list.toArray(new PortalElement[list.size()]);
  }
  public PortalElement[] getAvailableChildren() {
    if (theContent != null && isFieldMissing("children")) {
      return theContent.getChildren();
    }
    return children;
  }
  public int getChildrenCount() {
    // Counts whichever children array getAvailableChildren picks, through Util.getSize.
    return Util.getSize(getAvailableChildren());
  }
  protected TypeFieldEntry childrenBindingsTFE = channel.getTypeFieldEntry(PortalJspCollection.class, "childrenBindings", true);
  /**
   * Set, stored and copied by its own calls, apart from children, so nothing in this handler ties
   * the lengths of the two arrays together.
   */
  protected String[] childrenBindings = null;
  public void setChildrenBindings(String[] v) {
    childrenBindings = getMonolingualValueArray(childrenBindingsTFE, v);
  }
  public String[] getAvailableChildrenBindings() {
    if (theContent != null && isFieldMissing("childrenBindings")) {
      return theContent.getChildrenBindings();
    }
    return childrenBindings;
  }
  public int getChildrenBindingsCount() {
    return Util.getSize(getAvailableChildrenBindings());
  }
  protected TypeFieldEntry jspTFE = channel.getTypeFieldEntry(PortalJspCollection.class, "jsp", true);
  protected String jsp = "";
  public void setJsp(String[] v) {
    jsp = getMonolingualValue(jspTFE, v);
  }
  public String getAvailableJsp() {
    if (theContent != null && isFieldMissing("jsp")) {
      return theContent.getJsp();
    }
    return jsp;
  }
  @Override
  public void setFields(Publication pub) {
    // super.setFields runs first. Each PortalJspCollection field is then assigned from its
    // getAvailable getter, so an edit with some field not submitted writes that field's stored
    // value back instead of its default.
    super.setFields(pub);
    PortalJspCollection obj = (PortalJspCollection) pub;
    obj.setDescription(getAvailableDescription());
    obj.setDescriptionML(getAvailableDescriptionML());
    obj.setPortletImage(getAvailablePortletImage());
    obj.setPortletImageML(getAvailablePortletImageML());
    obj.setCssId(getAvailableCssId());
    obj.setCssClasses(getAvailableCssClasses());
    obj.setCacheType(getAvailableCacheType());
    obj.setCacheSensibility(getAvailableCacheSensibility());
    obj.setInvalidClass(getAvailableInvalidClass());
    obj.setInvalidTime(getAvailableInvalidTime());
    obj.setBehaviorCopy(getAvailableBehaviorCopy());
    obj.setPageTitle(getAvailablePageTitle());
    obj.setPageTitleML(getAvailablePageTitleML());
    obj.setExactCategory(getAvailableExactCategory());
    obj.setCssFile(getAvailableCssFile());
    // child and children are copied as resolved PortalElement objects, not as the submitted ids.
    obj.setChild(getAvailableChild());
    obj.setChildren(getAvailableChildren());
    // Arrays are handed over as the getters return them; when editing with the field not
    // submitted, that is the array the stored collection returned.
    obj.setChildrenBindings(getAvailableChildrenBindings());
    obj.setJsp(getAvailableJsp());
  }
  @Override
  public Object getAvailableField(String name) {
    // Multilingual fields answer with a map that also holds the main language; the others answer
    // with their plain value, array or object.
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
      // long and boolean results come back autoboxed as Long and Boolean.
      return getAvailableInvalidTime();
    }
    if ("behaviorCopy".equals(name)) {
      return getAvailableBehaviorCopy();
    }
    if ("pageTitle".equals(name)) {
      return getAllAvailablePageTitleML();
    }
    if ("exactCategory".equals(name)) {
      return getAvailableExactCategory();
    }
    if ("cssFile".equals(name)) {
      return getAvailableCssFile();
    }
    if ("child".equals(name)) {
      // Returns the resolved PortalElement, or the stored one on an edit without submission,
      // rather than any id.
      return getAvailableChild();
    }
    if ("children".equals(name)) {
      return getAvailableChildren();
    }
    if ("childrenBindings".equals(name)) {
      return getAvailableChildrenBindings();
    }
    if ("jsp".equals(name)) {
      return getAvailableJsp();
    }
    // Names not matched above, including differently spelled ones, fall through to the superclass.
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// ofcK7DYn4Bt78hAYVwoRLg==
