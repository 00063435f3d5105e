/*
 * Backs the edit form of a JPortal. Each field has a setter that takes the submitted request
 * values, a getAvailable getter that chooses between those values and the stored ones, and a copy
 * into a JPortal made by setFields. setId decides the mode first. When the id names a JPortal,
 * theContent holds it, and every getter returns the stored value for a field that isFieldMissing
 * reports. Otherwise theContent is null and the getters return what was submitted or the field's
 * default. Text fields are either one monolingual string or a main-language string plus a map of
 * other languages, and getAvailableField exposes all values by field name.
 */
package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.jportal.EditAbstractJPortalHandler;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
/**
 * Form handler of the type JPortal (Portal), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditJPortalHandler extends EditAbstractJPortalHandler {
  /**
   * The edited JPortal, or null on creation.
   */
  protected JPortal theContent;
  /**
   * Must name the same class that setId and setFields cast to; changing it alone leaves those
   * casts to JPortal out of step with the type this handler reports.
   */
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return JPortal.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of JPortal data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof JPortal) {
      // theContent is read from the inherited publication field only after super.setId(id) has
      // run, so the cast sees the state that call leaves.
      super.setId(id);
      theContent = (JPortal) publication;
    } else {
      // An id that channel cannot resolve also lands here, because instanceof is false for null,
      // so only ids of JPortal data ever reach super.setId.
      super.setId(null);
      // Resetting to null matters when setId is called again on the same handler: a JPortal edited
      // earlier would otherwise keep supplying stored values to every getter.
      theContent = null;
    }
  }
  /**
   * Field initializers like this run when the handler object is built, after the superclass
   * constructor, so channel must already be set at that point or construction fails with a
   * NullPointerException.
   */
  protected TypeFieldEntry descriptionTFE = channel.getTypeFieldEntry(JPortal.class, "description", true);
  /**
   * Main text and language map keep these defaults ("" and null) until setDescription is called,
   * so in creation mode an unsubmitted description reaches the new JPortal as exactly these
   * values.
   */
  protected String description = "";
  protected HashMap<String, String> descriptionML = null;
  public void setDescription(String[] v) {
    // Both assignments read the same submitted array through descriptionTFE, so each call replaces
    // the main value and the other-language map together.
    description = getMultilingualMainValue(descriptionTFE, v);
    descriptionML = getMultilingualMLMap(descriptionTFE, v);
  }
  public String getAvailableDescription() {
    // One isFieldMissing test guards both the main value and the map, so the two always come from
    // the same source, stored or submitted. The name string must match the submitted field name
    // for the stored fallback to work.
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
    // Example with channel language en: "en" returns the main value. "fr" looks in the map, and a
    // null map or a missing fr entry yields the empty-string default passed to Util.getString.
    if (channel.getLanguage().equals(lang)) {
      return getAvailableDescription();
    }
    HashMap<String, String> ml = getAvailableDescriptionML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableDescriptionML() {
    // A new map is filled so that the map held by the handler or by the stored JPortal is not
    // changed. The final put overwrites any main-language entry the map already had. Example: main
    // "Home", map {en="Old", fr="Accueil"}, channel language en gives {en="Home", fr="Accueil"}.
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableDescriptionML() != null) {
      m.putAll(getAvailableDescriptionML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableDescription());
    return m;
  }
  /**
   * Handled like description: a main value plus a language map, with the same stored-value
   * fallback and per-language lookup.
   */
  protected TypeFieldEntry portletImageTFE = channel.getTypeFieldEntry(JPortal.class, "portletImage", true);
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
  protected TypeFieldEntry cssIdTFE = channel.getTypeFieldEntry(JPortal.class, "cssId", true);
  protected String cssId = "";
  public void setCssId(String[] v) {
    // Single-language field: only one string is kept, read through cssIdTFE, and there is no map
    // or per-language getter.
    cssId = getMonolingualValue(cssIdTFE, v);
  }
  public String getAvailableCssId() {
    if (theContent != null && isFieldMissing("cssId")) {
      return theContent.getCssId();
    }
    return cssId;
  }
  protected TypeFieldEntry cssClassesTFE = channel.getTypeFieldEntry(JPortal.class, "cssClasses", true);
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
  protected TypeFieldEntry cacheTypeTFE = channel.getTypeFieldEntry(JPortal.class, "cacheType", true);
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
  protected TypeFieldEntry cacheSensibilityTFE = channel.getTypeFieldEntry(JPortal.class, "cacheSensibility", true);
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
  protected TypeFieldEntry invalidClassTFE = channel.getTypeFieldEntry(JPortal.class, "invalidClass", true);
  /**
   * Null until setInvalidClass runs, so in creation mode an unsubmitted field reaches the JPortal
   * as null rather than an empty array.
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
    // Counts whichever array getAvailableInvalidClass picks, stored or submitted, so the count
    // follows the same fallback.
    return Util.getSize(getAvailableInvalidClass());
  }
  /**
   * A plain long with no TypeFieldEntry: the setter takes the value as already converted, and 0 is
   * what a new JPortal gets when nothing is submitted.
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
  protected TypeFieldEntry behaviorCopyTFE = channel.getTypeFieldEntry(JPortal.class, "behaviorCopy", true);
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
  protected TypeFieldEntry structureTFE = channel.getTypeFieldEntry(JPortal.class, "structure", true);
  protected String structure = "";
  public void setStructure(String[] v) {
    structure = getMonolingualValue(structureTFE, v);
  }
  public String getAvailableStructure() {
    if (theContent != null && isFieldMissing("structure")) {
      return theContent.getStructure();
    }
    return structure;
  }
  protected TypeFieldEntry cssTFE = channel.getTypeFieldEntry(JPortal.class, "css", true);
  protected String css = "";
  public void setCss(String[] v) {
    css = getMonolingualValue(cssTFE, v);
  }
  public String getAvailableCss() {
    if (theContent != null && isFieldMissing("css")) {
      return theContent.getCss();
    }
    return css;
  }
  protected Portlet[] portlets = null;
  public void setPortlets(String[] v) {
    // Each submitted id is resolved to a Portlet, and ids for which channel returns null are
    // dropped. The result can therefore be shorter than v, and its positions match v only when
    // every id resolves. Example: ids {a, x, b} with x unknown give a two-element array. A null v
    // gives an empty array, not null.
    List<Portlet> list = new ArrayList<Portlet>();
    for (int i = 0; v != null && i < v.length; i++) {
      Portlet data = channel.getData(Portlet.class, v[i]);
      if (data != null) {
        list.add(data);
      }
    }
    portlets = list.toArray(new Portlet[list.size()]);
  }
  public Portlet[] getAvailablePortlets() {
    if (theContent != null && isFieldMissing("portlets")) {
      return theContent.getPortlets();
    }
    return portlets;
  }
  public int getPortletsCount() {
    return Util.getSize(getAvailablePortlets());
  }
  /**
   * Primitive, so it is never null; a new JPortal gets false unless the setter is called.
   */
  protected boolean displayScrollToTop = false;
  public void setDisplayScrollToTop(boolean v) {
    displayScrollToTop = v;
  }
  public boolean getAvailableDisplayScrollToTop() {
    if (theContent != null && isFieldMissing("displayScrollToTop")) {
      return theContent.getDisplayScrollToTop();
    }
    return displayScrollToTop;
  }
  protected TypeFieldEntry pageTitleTFE = channel.getTypeFieldEntry(JPortal.class, "pageTitle", true);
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
    // Inherited fields are copied first. Every JPortal field is then written from its getAvailable
    // getter, so on an edit a field that was not submitted is written back with its stored value
    // instead of being cleared to its default.
    super.setFields(pub);
    JPortal obj = (JPortal) pub;
    // The main value and the map are set through separate calls, but both getters share the same
    // guard, so the pair stays consistent.
    obj.setDescription(getAvailableDescription());
    obj.setDescriptionML(getAvailableDescriptionML());
    obj.setPortletImage(getAvailablePortletImage());
    obj.setPortletImageML(getAvailablePortletImageML());
    obj.setCssId(getAvailableCssId());
    obj.setCssClasses(getAvailableCssClasses());
    obj.setCacheType(getAvailableCacheType());
    obj.setCacheSensibility(getAvailableCacheSensibility());
    // The array is handed over as the getter returns it; in creation mode with no submission this
    // is null.
    obj.setInvalidClass(getAvailableInvalidClass());
    obj.setInvalidTime(getAvailableInvalidTime());
    obj.setBehaviorCopy(getAvailableBehaviorCopy());
    obj.setStructure(getAvailableStructure());
    obj.setCss(getAvailableCss());
    obj.setPortlets(getAvailablePortlets());
    obj.setDisplayScrollToTop(getAvailableDisplayScrollToTop());
    obj.setPageTitle(getAvailablePageTitle());
    obj.setPageTitleML(getAvailablePageTitleML());
    obj.setExactCategory(getAvailableExactCategory());
  }
  @Override
  public Object getAvailableField(String name) {
    // Multilingual fields answer with the full language map, which includes the main language.
    // Monolingual, array and reference fields answer with their plain value.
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
      // The long here and the booleans below are autoboxed, so callers receive Long or Boolean
      // objects.
      return getAvailableInvalidTime();
    }
    if ("behaviorCopy".equals(name)) {
      return getAvailableBehaviorCopy();
    }
    if ("structure".equals(name)) {
      return getAvailableStructure();
    }
    if ("css".equals(name)) {
      return getAvailableCss();
    }
    if ("portlets".equals(name)) {
      return getAvailablePortlets();
    }
    if ("displayScrollToTop".equals(name)) {
      return getAvailableDisplayScrollToTop();
    }
    if ("pageTitle".equals(name)) {
      return getAllAvailablePageTitleML();
    }
    if ("exactCategory".equals(name)) {
      return getAvailableExactCategory();
    }
    // Any other name, including one spelled differently from the checks above, is answered by the
    // superclass.
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// Ou3gRG4ObEzWxBOIZhe7Lw==
