/*
 * Backs the edit form of an AbstractCollection. Each field has a TypeFieldEntry looked up from
 * channel when the handler is built, a setter that turns the submitted strings into a value, and a
 * getAvailable getter that picks between that value and the one stored in theContent. setId
 * decides whether theContent exists; until it runs, every getter returns the submitted value or
 * its default. setFields then pushes each getter's result into the publication being written, and
 * getAvailableField exposes the same results by field name. Multilingual fields keep a
 * main-language string beside a map of other languages, and both halves follow one isFieldMissing
 * test.
 */
package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.portlet.EditPortletCollectionHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
/**
 * Form handler of the type AbstractCollection (Abstract collection), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public abstract class EditAbstractCollectionHandler extends EditPortletCollectionHandler {
  /**
   * The edited AbstractCollection, or null on creation.
   */
  protected AbstractCollection theContent;
  /**
   * Names the type this handler edits; setId tests for the same class and setFields casts to it,
   * so the three must change together.
   */
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return AbstractCollection.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of AbstractCollection data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof AbstractCollection) {
      // theContent is cast from the inherited publication field only after super.setId(id) has
      // run, so it reflects the id just given rather than whatever publication held before the
      // call.
      super.setId(id);
      theContent = (AbstractCollection) publication;
    } else {
      // The superclass gets null instead of the rejected id, and theContent is cleared, so every
      // getAvailable getter below skips its stored-value branch and returns submitted values or
      // defaults.
      super.setId(null);
      theContent = null;
    }
  }
  /**
   * Like every TypeFieldEntry field here, this is an instance initializer: it runs after the
   * superclass constructor, so it reads channel as that constructor leaves it, and the lookup
   * happens once per handler instance.
   */
  protected TypeFieldEntry descriptionTFE = channel.getTypeFieldEntry(AbstractCollection.class, "description", true);
  /**
   * Defaults used when nothing is submitted on creation: an empty string for text, and null for
   * language maps, arrays and links, with 0 for the numeric fields below.
   */
  protected String description = "";
  protected HashMap<String, String> descriptionML = null;
  /**
   * Both halves come from the same submitted array, read through the same TypeFieldEntry, so the
   * main-language value and the other-language map are replaced together by one call.
   */
  public void setDescription(String[] v) {
    description = getMultilingualMainValue(descriptionTFE, v);
    descriptionML = getMultilingualMLMap(descriptionTFE, v);
  }
  public String getAvailableDescription() {
    // The stored value is used only while editing an existing collection (theContent set) and
    // isFieldMissing reports the field; otherwise the submitted or default value is returned, even
    // if it is empty.
    if (theContent != null && isFieldMissing("description")) {
      return theContent.getDescription();
    }
    return description;
  }
  public HashMap<String, String> getAvailableDescriptionML() {
    // Uses the same test as getAvailableDescription, so the map and the main string are not taken
    // one from the stored publication and one from the request.
    if (theContent != null && isFieldMissing("description")) {
      return theContent.getDescriptionML();
    }
    return descriptionML;
  }
  /**
   * The channel's language is served from the main string and all others from the map. With
   * channel language en, lang fr and a map holding fr=Bonjour, the result is Bonjour; with lang de
   * the lookup gives null and Util.getString is handed "" as the default; a null map gives ""
   * directly.
   */
  public String getAvailableDescription(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableDescription();
    }
    HashMap<String, String> ml = getAvailableDescriptionML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  /**
   * Returns a fresh map, so callers can change it without touching the handler's or the
   * publication's map. The main value is put last and overrides any main-language entry: map
   * {en=old, fr=x} with main language en and main value new gives {en=new, fr=x}.
   */
  public HashMap<String, String> getAllAvailableDescriptionML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableDescriptionML() != null) {
      m.putAll(getAvailableDescriptionML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableDescription());
    return m;
  }
  /**
   * portletImage follows the description pattern: a main string, a map of other languages, and one
   * stored-or-submitted choice for both.
   */
  protected TypeFieldEntry portletImageTFE = channel.getTypeFieldEntry(AbstractCollection.class, "portletImage", true);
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
   * Monolingual fields keep one string only; getMonolingualValue reduces the submitted array to it
   * through cssIdTFE.
   */
  protected TypeFieldEntry cssIdTFE = channel.getTypeFieldEntry(AbstractCollection.class, "cssId", true);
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
  protected TypeFieldEntry cssClassesTFE = channel.getTypeFieldEntry(AbstractCollection.class, "cssClasses", true);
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
  protected TypeFieldEntry cacheTypeTFE = channel.getTypeFieldEntry(AbstractCollection.class, "cacheType", true);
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
  protected TypeFieldEntry cacheSensibilityTFE = channel.getTypeFieldEntry(AbstractCollection.class, "cacheSensibility", true);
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
  /**
   * Array fields start as null rather than an empty array; if setInvalidClass is not called during
   * creation, setFields hands that null to the publication.
   */
  protected TypeFieldEntry invalidClassTFE = channel.getTypeFieldEntry(AbstractCollection.class, "invalidClass", true);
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
  /**
   * Counts whichever array getAvailableInvalidClass picks, so the count matches what setFields
   * will store; the null case is left to Util.getSize.
   */
  public int getInvalidClassCount() {
    return Util.getSize(getAvailableInvalidClass());
  }
  /**
   * Numeric fields have no TypeFieldEntry: their setters take an already typed value and store it
   * as given, with no range check in this class.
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
  protected TypeFieldEntry behaviorCopyTFE = channel.getTypeFieldEntry(AbstractCollection.class, "behaviorCopy", true);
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
  protected TypeFieldEntry widthTFE = channel.getTypeFieldEntry(AbstractCollection.class, "width", true);
  protected String width = "";
  public void setWidth(String[] v) {
    width = getMonolingualValue(widthTFE, v);
  }
  public String getAvailableWidth() {
    if (theContent != null && isFieldMissing("width")) {
      return theContent.getWidth();
    }
    return width;
  }
  /**
   * The four insets and cellPadding each fall back to the stored value on their own field name, so
   * a form may submit some of them and keep the others as stored.
   */
  protected int insetLeft = 0;
  public void setInsetLeft(int v) {
    insetLeft = v;
  }
  public int getAvailableInsetLeft() {
    if (theContent != null && isFieldMissing("insetLeft")) {
      return theContent.getInsetLeft();
    }
    return insetLeft;
  }
  protected int insetTop = 0;
  public void setInsetTop(int v) {
    insetTop = v;
  }
  public int getAvailableInsetTop() {
    if (theContent != null && isFieldMissing("insetTop")) {
      return theContent.getInsetTop();
    }
    return insetTop;
  }
  protected int insetRight = 0;
  public void setInsetRight(int v) {
    insetRight = v;
  }
  public int getAvailableInsetRight() {
    if (theContent != null && isFieldMissing("insetRight")) {
      return theContent.getInsetRight();
    }
    return insetRight;
  }
  protected int insetBottom = 0;
  public void setInsetBottom(int v) {
    insetBottom = v;
  }
  public int getAvailableInsetBottom() {
    if (theContent != null && isFieldMissing("insetBottom")) {
      return theContent.getInsetBottom();
    }
    return insetBottom;
  }
  protected int cellPadding = 0;
  public void setCellPadding(int v) {
    cellPadding = v;
  }
  public int getAvailableCellPadding() {
    if (theContent != null && isFieldMissing("cellPadding")) {
      return theContent.getCellPadding();
    }
    return cellPadding;
  }
  protected TypeFieldEntry alignTableTFE = channel.getTypeFieldEntry(AbstractCollection.class, "alignTable", true);
  protected String alignTable = "";
  public void setAlignTable(String[] v) {
    alignTable = getMonolingualValue(alignTableTFE, v);
  }
  public String getAvailableAlignTable() {
    if (theContent != null && isFieldMissing("alignTable")) {
      return theContent.getAlignTable();
    }
    return alignTable;
  }
  protected TypeFieldEntry alignHTFE = channel.getTypeFieldEntry(AbstractCollection.class, "alignH", true);
  protected String alignH = "";
  public void setAlignH(String[] v) {
    alignH = getMonolingualValue(alignHTFE, v);
  }
  public String getAvailableAlignH() {
    if (theContent != null && isFieldMissing("alignH")) {
      return theContent.getAlignH();
    }
    return alignH;
  }
  protected TypeFieldEntry alignVTFE = channel.getTypeFieldEntry(AbstractCollection.class, "alignV", true);
  protected String alignV = "";
  public void setAlignV(String[] v) {
    alignV = getMonolingualValue(alignVTFE, v);
  }
  public String getAvailableAlignV() {
    if (theContent != null && isFieldMissing("alignV")) {
      return theContent.getAlignV();
    }
    return alignV;
  }
  protected int border = 0;
  public void setBorder(int v) {
    border = v;
  }
  public int getAvailableBorder() {
    if (theContent != null && isFieldMissing("border")) {
      return theContent.getBorder();
    }
    return border;
  }
  protected TypeFieldEntry borderColorTFE = channel.getTypeFieldEntry(AbstractCollection.class, "borderColor", true);
  protected String borderColor = "";
  public void setBorderColor(String[] v) {
    borderColor = getMonolingualValue(borderColorTFE, v);
  }
  public String getAvailableBorderColor() {
    if (theContent != null && isFieldMissing("borderColor")) {
      return theContent.getBorderColor();
    }
    return borderColor;
  }
  protected TypeFieldEntry backColorTFE = channel.getTypeFieldEntry(AbstractCollection.class, "backColor", true);
  protected String backColor = "";
  public void setBackColor(String[] v) {
    backColor = getMonolingualValue(backColorTFE, v);
  }
  public String getAvailableBackColor() {
    if (theContent != null && isFieldMissing("backColor")) {
      return theContent.getBackColor();
    }
    return backColor;
  }
  protected TypeFieldEntry backImageTFE = channel.getTypeFieldEntry(AbstractCollection.class, "backImage", true);
  protected String backImage = "";
  public void setBackImage(String[] v) {
    backImage = getMonolingualValue(backImageTFE, v);
  }
  public String getAvailableBackImage() {
    if (theContent != null && isFieldMissing("backImage")) {
      return theContent.getBackImage();
    }
    return backImage;
  }
  protected TypeFieldEntry conditionTFE = channel.getTypeFieldEntry(AbstractCollection.class, "condition", true);
  protected String[] condition = null;
  public void setCondition(String[] v) {
    condition = getMonolingualValueArray(conditionTFE, v);
  }
  public String[] getAvailableCondition() {
    if (theContent != null && isFieldMissing("condition")) {
      return theContent.getCondition();
    }
    return condition;
  }
  public int getConditionCount() {
    return Util.getSize(getAvailableCondition());
  }
  protected TypeFieldEntry displayCSSTFE = channel.getTypeFieldEntry(AbstractCollection.class, "displayCSS", true);
  protected String displayCSS = "";
  public void setDisplayCSS(String[] v) {
    displayCSS = getMonolingualValue(displayCSSTFE, v);
  }
  public String getAvailableDisplayCSS() {
    if (theContent != null && isFieldMissing("displayCSS")) {
      return theContent.getDisplayCSS();
    }
    return displayCSS;
  }
  /**
   * Holds the resolved element, not its id: the id is looked up once through channel.getData with
   * PortalElement as the expected type, and when that lookup returns null the field is null.
   */
  protected PortalElement originalPortlet = null;
  public void setOriginalPortlet(String v) {
    originalPortlet = channel.getData(PortalElement.class, v);
  }
  public PortalElement getAvailableOriginalPortlet() {
    if (theContent != null && isFieldMissing("originalPortlet")) {
      return theContent.getOriginalPortlet();
    }
    return originalPortlet;
  }
  protected PortalElement[] children = null;
  /**
   * Turns submitted ids into elements, keeping their order and dropping any that do not resolve.
   * For ids a, b, c where b resolves to nothing, children becomes [A, C] with length 2.
   */
  public void setChildren(String[] v) {
    List<PortalElement> list = new ArrayList<PortalElement>();
    // The null check sits in the loop condition, so a null array runs the loop zero times instead
    // of throwing.
    for (int i = 0; v != null && i < v.length; i++) {
      PortalElement data = channel.getData(PortalElement.class, v[i]);
      if (data != null) {
        list.add(data);
      }
    }
    // After any call, children is an array, possibly empty, never null; it stays null only while
    // the setter has not been called.
    children = list.toArray(new PortalElement[list.size()]);
  }
  public PortalElement[] getAvailableChildren() {
    if (theContent != null && isFieldMissing("children")) {
      return theContent.getChildren();
    }
    return children;
  }
  public int getChildrenCount() {
    return Util.getSize(getAvailableChildren());
  }
  /**
   * childrenBindings is stored independently of children: its array comes straight from
   * getMonolingualValueArray and is not matched here to the resolved children.
   */
  protected TypeFieldEntry childrenBindingsTFE = channel.getTypeFieldEntry(AbstractCollection.class, "childrenBindings", true);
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
  /**
   * Writes the handler's view of every field into pub, so each field ends with its submitted value
   * or, for an edited collection whose field was not reported, with its stored value.
   */
  @Override
  public void setFields(Publication pub) {
    // The superclass writes its own fields first; the lines below then set only AbstractCollection
    // fields.
    super.setFields(pub);
    // pub must be an AbstractCollection or a subtype; any other publication makes this cast throw
    // ClassCastException before any field below is set.
    AbstractCollection obj = (AbstractCollection) pub;
    // Multilingual fields are copied as two calls, main string then map, both taken from the same
    // source by the paired getters.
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
    obj.setWidth(getAvailableWidth());
    obj.setInsetLeft(getAvailableInsetLeft());
    obj.setInsetTop(getAvailableInsetTop());
    obj.setInsetRight(getAvailableInsetRight());
    obj.setInsetBottom(getAvailableInsetBottom());
    obj.setCellPadding(getAvailableCellPadding());
    obj.setAlignTable(getAvailableAlignTable());
    obj.setAlignH(getAvailableAlignH());
    obj.setAlignV(getAvailableAlignV());
    obj.setBorder(getAvailableBorder());
    obj.setBorderColor(getAvailableBorderColor());
    obj.setBackColor(getAvailableBackColor());
    obj.setBackImage(getAvailableBackImage());
    obj.setCondition(getAvailableCondition());
    obj.setDisplayCSS(getAvailableDisplayCSS());
    obj.setOriginalPortlet(getAvailableOriginalPortlet());
    // The array from getAvailableChildren goes to the publication as it is, with no further
    // filtering.
    obj.setChildren(getAvailableChildren());
    obj.setChildrenBindings(getAvailableChildrenBindings());
  }
  /**
   * Answers by field name with the same values setFields would write, so a caller can read a field
   * without building a publication.
   */
  @Override
  public Object getAvailableField(String name) {
    // Multilingual fields answer with the merged map of all languages, not the main string alone.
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
      // Numeric fields come back boxed, as a Long here and as an Integer for the int fields below.
      return getAvailableInvalidTime();
    }
    if ("behaviorCopy".equals(name)) {
      return getAvailableBehaviorCopy();
    }
    if ("width".equals(name)) {
      return getAvailableWidth();
    }
    if ("insetLeft".equals(name)) {
      return getAvailableInsetLeft();
    }
    if ("insetTop".equals(name)) {
      return getAvailableInsetTop();
    }
    if ("insetRight".equals(name)) {
      return getAvailableInsetRight();
    }
    if ("insetBottom".equals(name)) {
      return getAvailableInsetBottom();
    }
    if ("cellPadding".equals(name)) {
      return getAvailableCellPadding();
    }
    if ("alignTable".equals(name)) {
      return getAvailableAlignTable();
    }
    if ("alignH".equals(name)) {
      return getAvailableAlignH();
    }
    if ("alignV".equals(name)) {
      return getAvailableAlignV();
    }
    if ("border".equals(name)) {
      return getAvailableBorder();
    }
    if ("borderColor".equals(name)) {
      return getAvailableBorderColor();
    }
    if ("backColor".equals(name)) {
      return getAvailableBackColor();
    }
    if ("backImage".equals(name)) {
      return getAvailableBackImage();
    }
    if ("condition".equals(name)) {
      return getAvailableCondition();
    }
    if ("displayCSS".equals(name)) {
      return getAvailableDisplayCSS();
    }
    if ("originalPortlet".equals(name)) {
      return getAvailableOriginalPortlet();
    }
    if ("children".equals(name)) {
      return getAvailableChildren();
    }
    if ("childrenBindings".equals(name)) {
      return getAvailableChildrenBindings();
    }
    // Names not listed here, including fields of the superclass and unknown names, go to the
    // inherited lookup.
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// cxGburDfugWhGdEuLvZ6VA==
