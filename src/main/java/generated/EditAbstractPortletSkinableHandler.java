/*
 * Backs the edit form of an AbstractPortletSkinable, carrying layout, cache and display fields
 * plus skin, title and header or footer button fields. Each field pairs a TypeFieldEntry fetched
 * from channel at construction, a setter that parses the submitted strings, and a getAvailable
 * getter that returns the stored value of theContent when editing and the field is reported
 * missing, else the submitted value or its default. setId must run before the getters for stored
 * values to be seen. setFields copies every getter's result into the publication after the
 * superclass's fields, and getAvailableField serves the same results by name.
 */
package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.portlet.EditPortletSkinableHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.util.Util;
import java.util.HashMap;
/**
 * Form handler of the type AbstractPortletSkinable (Abstract skinable portlet), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public abstract class EditAbstractPortletSkinableHandler extends EditPortletSkinableHandler {
  /**
   * The edited AbstractPortletSkinable, or null on creation.
   */
  protected AbstractPortletSkinable theContent;
  /**
   * Names the type this handler edits; setId tests for the same class and setFields casts to it,
   * so changing one means changing all three.
   */
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return AbstractPortletSkinable.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of AbstractPortletSkinable data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof AbstractPortletSkinable) {
      // theContent is taken from the inherited publication field after super.setId(id), so the
      // cast sees the state that call leaves rather than the state before it.
      super.setId(id);
      theContent = (AbstractPortletSkinable) publication;
    } else {
      // A rejected id resets both the superclass, through setId(null), and theContent, so no
      // earlier edit target survives a call with a wrong or unknown id.
      super.setId(null);
      theContent = null;
    }
  }
  /**
   * Field initializers like this run after the superclass constructor completes, in declaration
   * order, each asking channel once for the entry that drives parsing of its field.
   */
  protected TypeFieldEntry descriptionTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "description", true);
  /**
   * description and descriptionML start as an empty string and null; on creation without a
   * submission these are what setFields writes.
   */
  protected String description = "";
  protected HashMap<String, String> descriptionML = null;
  /**
   * One submitted array fills both the main string and the language map; calling the setter again
   * replaces both rather than merging with earlier values.
   */
  public void setDescription(String[] v) {
    description = getMultilingualMainValue(descriptionTFE, v);
    descriptionML = getMultilingualMLMap(descriptionTFE, v);
  }
  public String getAvailableDescription() {
    // Editing plus a missing field selects the stored description; on creation theContent is null,
    // so stored data is never read whatever isFieldMissing says.
    if (theContent != null && isFieldMissing("description")) {
      return theContent.getDescription();
    }
    return description;
  }
  public HashMap<String, String> getAvailableDescriptionML() {
    // Tests the same field name as the main getter, so the main string and the map are chosen from
    // one source together.
    if (theContent != null && isFieldMissing("description")) {
      return theContent.getDescriptionML();
    }
    return descriptionML;
  }
  /**
   * With channel language en, lang en returns the main string directly; lang fr returns the fr
   * entry of the map, or what Util.getString gives for a null entry with "" as default; a null map
   * returns "".
   */
  public String getAvailableDescription(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableDescription();
    }
    HashMap<String, String> ml = getAvailableDescriptionML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  /**
   * The returned map is new on each call; the main value put at the end replaces any main-language
   * entry already there, and when the map is null the result holds the main language only, such as
   * {en=Hello}.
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
   * portletImage repeats the multilingual pattern: a main string, a map of other languages, and
   * one missing-field test for both.
   */
  protected TypeFieldEntry portletImageTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "portletImage", true);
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
  /**
   * Same merge as for description: a map {fr=a.png} and main value b.png in main language en yield
   * {fr=a.png, en=b.png}.
   */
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
   * cssId and the other single strings below hold one value each; their TypeFieldEntry reduces the
   * submitted array to it.
   */
  protected TypeFieldEntry cssIdTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "cssId", true);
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
  protected TypeFieldEntry cssClassesTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "cssClasses", true);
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
  /**
   * cacheType and cacheSensibility are plain strings here; this class makes no check on their
   * content, so the submitted text reaches the publication as parsed.
   */
  protected TypeFieldEntry cacheTypeTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "cacheType", true);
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
  protected TypeFieldEntry cacheSensibilityTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "cacheSensibility", true);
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
   * invalidClass stays null until its setter runs, and on creation that null passes to the
   * publication.
   */
  protected TypeFieldEntry invalidClassTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "invalidClass", true);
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
   * Counts the array the getter picks, stored or submitted; what a null array counts as is left to
   * Util.getSize.
   */
  public int getInvalidClassCount() {
    return Util.getSize(getAvailableInvalidClass());
  }
  /**
   * invalidTime is a long set directly, with no TypeFieldEntry; 0 is what a new publication
   * receives when it is never set.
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
  protected TypeFieldEntry behaviorCopyTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "behaviorCopy", true);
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
  protected TypeFieldEntry widthTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "width", true);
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
   * Insets, cellPadding and border are ints taken as given; each falls back to its stored value on
   * its own name, so a form may submit only some of them.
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
  protected TypeFieldEntry alignTableTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "alignTable", true);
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
  protected TypeFieldEntry alignHTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "alignH", true);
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
  protected TypeFieldEntry alignVTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "alignV", true);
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
  protected TypeFieldEntry borderColorTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "borderColor", true);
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
  protected TypeFieldEntry backColorTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "backColor", true);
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
  protected TypeFieldEntry backImageTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "backImage", true);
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
  /**
   * condition is a string array like skins; its entries come from getMonolingualValueArray through
   * conditionTFE.
   */
  protected TypeFieldEntry conditionTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "condition", true);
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
  protected TypeFieldEntry displayCSSTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "displayCSS", true);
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
   * The submitted id is resolved to a PortalElement at once; if channel.getData returns null for
   * it, originalPortlet is null and that null is what setFields then writes.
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
  /**
   * displayTitle begins the skin fields; it is multilingual and follows the same main-plus-map
   * pattern as description.
   */
  protected TypeFieldEntry displayTitleTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "displayTitle", true);
  protected String displayTitle = "";
  protected HashMap<String, String> displayTitleML = null;
  /**
   * Both displayTitle and displayTitleML are overwritten from one array, so a map from an earlier
   * call does not outlive a new submission.
   */
  public void setDisplayTitle(String[] v) {
    displayTitle = getMultilingualMainValue(displayTitleTFE, v);
    displayTitleML = getMultilingualMLMap(displayTitleTFE, v);
  }
  public String getAvailableDisplayTitle() {
    // The main title and its map are chosen together: editing with displayTitle missing takes both
    // from theContent.
    if (theContent != null && isFieldMissing("displayTitle")) {
      return theContent.getDisplayTitle();
    }
    return displayTitle;
  }
  public HashMap<String, String> getAvailableDisplayTitleML() {
    if (theContent != null && isFieldMissing("displayTitle")) {
      return theContent.getDisplayTitleML();
    }
    return displayTitleML;
  }
  /**
   * Only an exact, case-sensitive equals with the channel language selects the main string; en-GB
   * and en count as different languages here.
   */
  public String getAvailableDisplayTitle(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableDisplayTitle();
    }
    HashMap<String, String> ml = getAvailableDisplayTitleML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  /**
   * Combines the other-language titles with the main title in a new map; with main language en,
   * main value Home and map {de=Start}, the result is {de=Start, en=Home}.
   */
  public HashMap<String, String> getAllAvailableDisplayTitleML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableDisplayTitleML() != null) {
      m.putAll(getAvailableDisplayTitleML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableDisplayTitle());
    return m;
  }
  /**
   * skins is kept as the submitted strings, not resolved into objects as originalPortlet is.
   */
  protected TypeFieldEntry skinsTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skins", true);
  protected String[] skins = null;
  public void setSkins(String[] v) {
    skins = getMonolingualValueArray(skinsTFE, v);
  }
  public String[] getAvailableSkins() {
    if (theContent != null && isFieldMissing("skins")) {
      return theContent.getSkins();
    }
    return skins;
  }
  /**
   * Reports how many skins the publication will get, using the same stored-or-submitted choice as
   * getAvailableSkins.
   */
  public int getSkinsCount() {
    return Util.getSize(getAvailableSkins());
  }
  /**
   * skinClasses and skinCSS are single strings, each parsed through its own entry.
   */
  protected TypeFieldEntry skinClassesTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinClasses", true);
  protected String skinClasses = "";
  public void setSkinClasses(String[] v) {
    skinClasses = getMonolingualValue(skinClassesTFE, v);
  }
  public String getAvailableSkinClasses() {
    if (theContent != null && isFieldMissing("skinClasses")) {
      return theContent.getSkinClasses();
    }
    return skinClasses;
  }
  protected TypeFieldEntry skinCSSTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinCSS", true);
  protected String skinCSS = "";
  public void setSkinCSS(String[] v) {
    skinCSS = getMonolingualValue(skinCSSTFE, v);
  }
  public String getAvailableSkinCSS() {
    if (theContent != null && isFieldMissing("skinCSS")) {
      return theContent.getSkinCSS();
    }
    return skinCSS;
  }
  /**
   * popupState and expandState are stored as strings; the values the form may send are not checked
   * in this class.
   */
  protected TypeFieldEntry popupStateTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "popupState", true);
  protected String popupState = "";
  public void setPopupState(String[] v) {
    popupState = getMonolingualValue(popupStateTFE, v);
  }
  public String getAvailablePopupState() {
    if (theContent != null && isFieldMissing("popupState")) {
      return theContent.getPopupState();
    }
    return popupState;
  }
  protected TypeFieldEntry expandStateTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "expandState", true);
  protected String expandState = "";
  public void setExpandState(String[] v) {
    expandState = getMonolingualValue(expandStateTFE, v);
  }
  public String getAvailableExpandState() {
    if (theContent != null && isFieldMissing("expandState")) {
      return theContent.getExpandState();
    }
    return expandState;
  }
  /**
   * The header icon and its colour are separate monolingual fields, each falling back to the
   * stored value on its own name.
   */
  protected TypeFieldEntry skinHeaderIconTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinHeaderIcon", true);
  protected String skinHeaderIcon = "";
  public void setSkinHeaderIcon(String[] v) {
    skinHeaderIcon = getMonolingualValue(skinHeaderIconTFE, v);
  }
  public String getAvailableSkinHeaderIcon() {
    if (theContent != null && isFieldMissing("skinHeaderIcon")) {
      return theContent.getSkinHeaderIcon();
    }
    return skinHeaderIcon;
  }
  protected TypeFieldEntry skinHeaderIconColorTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinHeaderIconColor", true);
  protected String skinHeaderIconColor = "";
  public void setSkinHeaderIconColor(String[] v) {
    skinHeaderIconColor = getMonolingualValue(skinHeaderIconColorTFE, v);
  }
  public String getAvailableSkinHeaderIconColor() {
    if (theContent != null && isFieldMissing("skinHeaderIconColor")) {
      return theContent.getSkinHeaderIconColor();
    }
    return skinHeaderIconColor;
  }
  /**
   * Button labels are multilingual while their links are monolingual, so one link serves the label
   * in every language.
   */
  protected TypeFieldEntry skinHeaderButtonLabelTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinHeaderButtonLabel", true);
  protected String skinHeaderButtonLabel = "";
  protected HashMap<String, String> skinHeaderButtonLabelML = null;
  public void setSkinHeaderButtonLabel(String[] v) {
    skinHeaderButtonLabel = getMultilingualMainValue(skinHeaderButtonLabelTFE, v);
    skinHeaderButtonLabelML = getMultilingualMLMap(skinHeaderButtonLabelTFE, v);
  }
  public String getAvailableSkinHeaderButtonLabel() {
    if (theContent != null && isFieldMissing("skinHeaderButtonLabel")) {
      return theContent.getSkinHeaderButtonLabel();
    }
    return skinHeaderButtonLabel;
  }
  public HashMap<String, String> getAvailableSkinHeaderButtonLabelML() {
    if (theContent != null && isFieldMissing("skinHeaderButtonLabel")) {
      return theContent.getSkinHeaderButtonLabelML();
    }
    return skinHeaderButtonLabelML;
  }
  /**
   * A lang that differs from the channel language and is absent from the map does not fall back to
   * the main label; it gets what Util.getString gives for null with "" as default.
   */
  public String getAvailableSkinHeaderButtonLabel(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableSkinHeaderButtonLabel();
    }
    HashMap<String, String> ml = getAvailableSkinHeaderButtonLabelML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  /**
   * Because the main label is written last, it wins over a main-language entry left in the stored
   * or submitted map.
   */
  public HashMap<String, String> getAllAvailableSkinHeaderButtonLabelML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableSkinHeaderButtonLabelML() != null) {
      m.putAll(getAvailableSkinHeaderButtonLabelML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableSkinHeaderButtonLabel());
    return m;
  }
  protected TypeFieldEntry skinHeaderButtonLinkTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinHeaderButtonLink", true);
  protected String skinHeaderButtonLink = "";
  public void setSkinHeaderButtonLink(String[] v) {
    skinHeaderButtonLink = getMonolingualValue(skinHeaderButtonLinkTFE, v);
  }
  public String getAvailableSkinHeaderButtonLink() {
    if (theContent != null && isFieldMissing("skinHeaderButtonLink")) {
      return theContent.getSkinHeaderButtonLink();
    }
    return skinHeaderButtonLink;
  }
  /**
   * The footer button mirrors the header one: a multilingual label, a monolingual link, and in
   * addition an alignment string.
   */
  protected TypeFieldEntry skinFooterButtonLabelTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinFooterButtonLabel", true);
  protected String skinFooterButtonLabel = "";
  protected HashMap<String, String> skinFooterButtonLabelML = null;
  public void setSkinFooterButtonLabel(String[] v) {
    skinFooterButtonLabel = getMultilingualMainValue(skinFooterButtonLabelTFE, v);
    skinFooterButtonLabelML = getMultilingualMLMap(skinFooterButtonLabelTFE, v);
  }
  public String getAvailableSkinFooterButtonLabel() {
    if (theContent != null && isFieldMissing("skinFooterButtonLabel")) {
      return theContent.getSkinFooterButtonLabel();
    }
    return skinFooterButtonLabel;
  }
  public HashMap<String, String> getAvailableSkinFooterButtonLabelML() {
    if (theContent != null && isFieldMissing("skinFooterButtonLabel")) {
      return theContent.getSkinFooterButtonLabelML();
    }
    return skinFooterButtonLabelML;
  }
  public String getAvailableSkinFooterButtonLabel(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableSkinFooterButtonLabel();
    }
    HashMap<String, String> ml = getAvailableSkinFooterButtonLabelML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableSkinFooterButtonLabelML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableSkinFooterButtonLabelML() != null) {
      m.putAll(getAvailableSkinFooterButtonLabelML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableSkinFooterButtonLabel());
    return m;
  }
  protected TypeFieldEntry skinFooterButtonLinkTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinFooterButtonLink", true);
  protected String skinFooterButtonLink = "";
  public void setSkinFooterButtonLink(String[] v) {
    skinFooterButtonLink = getMonolingualValue(skinFooterButtonLinkTFE, v);
  }
  public String getAvailableSkinFooterButtonLink() {
    if (theContent != null && isFieldMissing("skinFooterButtonLink")) {
      return theContent.getSkinFooterButtonLink();
    }
    return skinFooterButtonLink;
  }
  /**
   * skinFooterButtonAlign is stored as the parsed string; only the footer button has an alignment
   * field in this form.
   */
  protected TypeFieldEntry skinFooterButtonAlignTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinFooterButtonAlign", true);
  protected String skinFooterButtonAlign = "";
  public void setSkinFooterButtonAlign(String[] v) {
    skinFooterButtonAlign = getMonolingualValue(skinFooterButtonAlignTFE, v);
  }
  public String getAvailableSkinFooterButtonAlign() {
    if (theContent != null && isFieldMissing("skinFooterButtonAlign")) {
      return theContent.getSkinFooterButtonAlign();
    }
    return skinFooterButtonAlign;
  }
  /**
   * skinHeaderSubText and skinFooter are multilingual texts with the same paired getters as
   * displayTitle.
   */
  protected TypeFieldEntry skinHeaderSubTextTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinHeaderSubText", true);
  protected String skinHeaderSubText = "";
  protected HashMap<String, String> skinHeaderSubTextML = null;
  public void setSkinHeaderSubText(String[] v) {
    skinHeaderSubText = getMultilingualMainValue(skinHeaderSubTextTFE, v);
    skinHeaderSubTextML = getMultilingualMLMap(skinHeaderSubTextTFE, v);
  }
  public String getAvailableSkinHeaderSubText() {
    if (theContent != null && isFieldMissing("skinHeaderSubText")) {
      return theContent.getSkinHeaderSubText();
    }
    return skinHeaderSubText;
  }
  public HashMap<String, String> getAvailableSkinHeaderSubTextML() {
    if (theContent != null && isFieldMissing("skinHeaderSubText")) {
      return theContent.getSkinHeaderSubTextML();
    }
    return skinHeaderSubTextML;
  }
  public String getAvailableSkinHeaderSubText(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableSkinHeaderSubText();
    }
    HashMap<String, String> ml = getAvailableSkinHeaderSubTextML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  /**
   * With main language en, main sub text Hi and map {en=Old}, the result is {en=Hi}, since the
   * main value is put after the copied entries.
   */
  public HashMap<String, String> getAllAvailableSkinHeaderSubTextML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableSkinHeaderSubTextML() != null) {
      m.putAll(getAvailableSkinHeaderSubTextML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableSkinHeaderSubText());
    return m;
  }
  protected TypeFieldEntry skinFooterTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinFooter", true);
  protected String skinFooter = "";
  protected HashMap<String, String> skinFooterML = null;
  public void setSkinFooter(String[] v) {
    skinFooter = getMultilingualMainValue(skinFooterTFE, v);
    skinFooterML = getMultilingualMLMap(skinFooterTFE, v);
  }
  public String getAvailableSkinFooter() {
    if (theContent != null && isFieldMissing("skinFooter")) {
      return theContent.getSkinFooter();
    }
    return skinFooter;
  }
  public HashMap<String, String> getAvailableSkinFooterML() {
    if (theContent != null && isFieldMissing("skinFooter")) {
      return theContent.getSkinFooterML();
    }
    return skinFooterML;
  }
  public String getAvailableSkinFooter(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableSkinFooter();
    }
    HashMap<String, String> ml = getAvailableSkinFooterML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  /**
   * Like the other builders, this calls getAvailableSkinFooterML twice, once to test for null and
   * once to copy, making the stored-or-submitted choice twice with the same inputs.
   */
  public HashMap<String, String> getAllAvailableSkinFooterML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableSkinFooterML() != null) {
      m.putAll(getAvailableSkinFooterML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableSkinFooter());
    return m;
  }
  /**
   * Writes every field of this type into pub; fields left out of the request during an edit are
   * written back with their stored values.
   */
  @Override
  public void setFields(Publication pub) {
    // Superclass fields are written first; this method then adds only the AbstractPortletSkinable
    // fields.
    super.setFields(pub);
    // A publication that is not an AbstractPortletSkinable throws ClassCastException here, after
    // super.setFields has already run but before any field below is set.
    AbstractPortletSkinable obj = (AbstractPortletSkinable) pub;
    // Every multilingual field takes two calls, main string then map; without the map call,
    // other-language edits would not reach the publication.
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
    // The skin fields start here and follow the order in which they are declared above.
    obj.setDisplayTitle(getAvailableDisplayTitle());
    obj.setDisplayTitleML(getAvailableDisplayTitleML());
    // skins and the other arrays are passed as the getters return them, null included.
    obj.setSkins(getAvailableSkins());
    obj.setSkinClasses(getAvailableSkinClasses());
    obj.setSkinCSS(getAvailableSkinCSS());
    obj.setPopupState(getAvailablePopupState());
    obj.setExpandState(getAvailableExpandState());
    obj.setSkinHeaderIcon(getAvailableSkinHeaderIcon());
    obj.setSkinHeaderIconColor(getAvailableSkinHeaderIconColor());
    obj.setSkinHeaderButtonLabel(getAvailableSkinHeaderButtonLabel());
    obj.setSkinHeaderButtonLabelML(getAvailableSkinHeaderButtonLabelML());
    obj.setSkinHeaderButtonLink(getAvailableSkinHeaderButtonLink());
    obj.setSkinFooterButtonLabel(getAvailableSkinFooterButtonLabel());
    obj.setSkinFooterButtonLabelML(getAvailableSkinFooterButtonLabelML());
    obj.setSkinFooterButtonLink(getAvailableSkinFooterButtonLink());
    obj.setSkinFooterButtonAlign(getAvailableSkinFooterButtonAlign());
    obj.setSkinHeaderSubText(getAvailableSkinHeaderSubText());
    obj.setSkinHeaderSubTextML(getAvailableSkinHeaderSubTextML());
    // The last pair writes the footer text; a field added to the type needs its own line here and
    // a branch in getAvailableField, or this class neither saves nor serves it.
    obj.setSkinFooter(getAvailableSkinFooter());
    obj.setSkinFooterML(getAvailableSkinFooterML());
  }
  /**
   * Maps a field name to the value setFields would write, except that multilingual fields answer
   * with their merged all-language map.
   */
  @Override
  public Object getAvailableField(String name) {
    // Returns the merged map, so a caller sees the main-language description under the channel
    // language key next to the other languages.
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
      // invalidTime comes back as a boxed Long, and the int fields below as Integer.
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
    // displayTitle, the two button labels, the header sub text and the footer answer with maps;
    // every other skin field answers with its single value or array.
    if ("displayTitle".equals(name)) {
      return getAllAvailableDisplayTitleML();
    }
    if ("skins".equals(name)) {
      return getAvailableSkins();
    }
    if ("skinClasses".equals(name)) {
      return getAvailableSkinClasses();
    }
    if ("skinCSS".equals(name)) {
      return getAvailableSkinCSS();
    }
    if ("popupState".equals(name)) {
      return getAvailablePopupState();
    }
    if ("expandState".equals(name)) {
      return getAvailableExpandState();
    }
    if ("skinHeaderIcon".equals(name)) {
      return getAvailableSkinHeaderIcon();
    }
    if ("skinHeaderIconColor".equals(name)) {
      return getAvailableSkinHeaderIconColor();
    }
    if ("skinHeaderButtonLabel".equals(name)) {
      return getAllAvailableSkinHeaderButtonLabelML();
    }
    if ("skinHeaderButtonLink".equals(name)) {
      return getAvailableSkinHeaderButtonLink();
    }
    if ("skinFooterButtonLabel".equals(name)) {
      return getAllAvailableSkinFooterButtonLabelML();
    }
    if ("skinFooterButtonLink".equals(name)) {
      return getAvailableSkinFooterButtonLink();
    }
    if ("skinFooterButtonAlign".equals(name)) {
      return getAvailableSkinFooterButtonAlign();
    }
    if ("skinHeaderSubText".equals(name)) {
      return getAllAvailableSkinHeaderSubTextML();
    }
    if ("skinFooter".equals(name)) {
      return getAllAvailableSkinFooterML();
    }
    // Fields of the superclass and unknown names are handled by the inherited lookup; a name
    // matched above never reaches it.
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// /zdmM1lPNTS710vInOWsdQ==
