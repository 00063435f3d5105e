/*
 * Collects and serves the form values of a Shortcut publication: five multilingual fields, a
 * boolean, a publication reference, two single-language strings, and a filtered view of the chosen
 * "type" categories. Each multilingual field is kept as a main-language value plus a language map.
 * setId first decides between editing a stored Shortcut and creating one, and the setters then
 * take submitted values. While editing, every getAvailable method prefers the stored value when
 * the field was not submitted. setFields writes the chosen values into a publication, and
 * getAvailableField answers by field name.
 */
package generated;
import com.daldator.jcms.Category;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.util.Util;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
/**
 * Form handler of the type Shortcut (Shortcut), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditShortcutHandler extends EditPublicationHandler {
  /**
   * The edited Shortcut, or null on creation.
   */
  protected Shortcut theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return Shortcut.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of Shortcut data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof Shortcut) {
      // super.setId runs before theContent is read from the inherited publication field, so the
      // cast sees the publication that call left there.
      super.setId(id);
      theContent = (Shortcut) publication;
    } else {
      // The base handler is also reset with a null id, so it and theContent both stay in creation
      // mode.
      super.setId(null);
      theContent = null;
    }
  }
  /**
   * Looked up once as the handler is built and shared by both calls in setText. The other
   * TypeFieldEntry fields below follow the same rule for their own field.
   */
  protected TypeFieldEntry textTFE = channel.getTypeFieldEntry(Shortcut.class, "text", true);
  protected String text = "";
  /**
   * Stays null until setText runs, so getAvailableTextML can return null, which the language
   * getters below treat as having no extra languages.
   */
  protected HashMap<String, String> textML = null;
  public void setText(String[] v) {
    // The same submitted array gives both the main value and the language map, so the two always
    // come from one submission.
    text = getMultilingualMainValue(textTFE, v);
    textML = getMultilingualMLMap(textTFE, v);
  }
  public String getAvailableText() {
    // This getter and getAvailableTextML test the same field name, so the main value and the map
    // are taken together: both stored or both submitted, never one of each.
    if (theContent != null && isFieldMissing("text")) {
      return theContent.getText();
    }
    return text;
  }
  public HashMap<String, String> getAvailableTextML() {
    if (theContent != null && isFieldMissing("text")) {
      return theContent.getTextML();
    }
    return textML;
  }
  public String getAvailableText(String lang) {
    // Example with channel language en: lang en returns the main value and ignores the map. Lang
    // fr looks up the fr key of the map, and a null map gives the empty string.
    if (channel.getLanguage().equals(lang)) {
      return getAvailableText();
    }
    HashMap<String, String> ml = getAvailableTextML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableTextML() {
    // A new map is built on each call by copying entries, so changes to the result leave textML
    // and the stored map as they were.
    HashMap<String, String> m = new HashMap<String, String>();
    // Map entries go in first and the main value after, so any entry already under the main
    // language key is overwritten. For example, map {en: old, fr: b} with main value new gives
    // {en: new, fr: b}.
    if (getAvailableTextML() != null) {
      m.putAll(getAvailableTextML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableText());
    return m;
  }
  /**
   * Keywords, link, icon and image below repeat the text pattern, each with its own
   * TypeFieldEntry, value, map and field name in isFieldMissing.
   */
  protected TypeFieldEntry keywordsTFE = channel.getTypeFieldEntry(Shortcut.class, "keywords", true);
  protected String keywords = "";
  protected HashMap<String, String> keywordsML = null;
  public void setKeywords(String[] v) {
    keywords = getMultilingualMainValue(keywordsTFE, v);
    keywordsML = getMultilingualMLMap(keywordsTFE, v);
  }
  public String getAvailableKeywords() {
    if (theContent != null && isFieldMissing("keywords")) {
      return theContent.getKeywords();
    }
    return keywords;
  }
  public HashMap<String, String> getAvailableKeywordsML() {
    if (theContent != null && isFieldMissing("keywords")) {
      return theContent.getKeywordsML();
    }
    return keywordsML;
  }
  public String getAvailableKeywords(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableKeywords();
    }
    HashMap<String, String> ml = getAvailableKeywordsML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableKeywordsML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableKeywordsML() != null) {
      m.putAll(getAvailableKeywordsML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableKeywords());
    return m;
  }
  protected boolean showInToolsPage = false;
  public void setShowInToolsPage(boolean v) {
    showInToolsPage = v;
  }
  public boolean getAvailableShowInToolsPage() {
    if (theContent != null && isFieldMissing("showInToolsPage")) {
      return theContent.getShowInToolsPage();
    }
    return showInToolsPage;
  }
  /**
   * Holds the referenced publication, not its id. setPub resolves the submitted id through the
   * channel at the moment it is called.
   */
  protected Publication pub = null;
  public void setPub(String v) {
    pub = channel.getData(Publication.class, v);
  }
  public Publication getAvailablePub() {
    if (theContent != null && isFieldMissing("pub")) {
      return theContent.getPub();
    }
    return pub;
  }
  protected TypeFieldEntry linkTFE = channel.getTypeFieldEntry(Shortcut.class, "link", true);
  protected String link = "";
  protected HashMap<String, String> linkML = null;
  public void setLink(String[] v) {
    link = getMultilingualMainValue(linkTFE, v);
    linkML = getMultilingualMLMap(linkTFE, v);
  }
  public String getAvailableLink() {
    if (theContent != null && isFieldMissing("link")) {
      return theContent.getLink();
    }
    return link;
  }
  public HashMap<String, String> getAvailableLinkML() {
    if (theContent != null && isFieldMissing("link")) {
      return theContent.getLinkML();
    }
    return linkML;
  }
  public String getAvailableLink(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableLink();
    }
    HashMap<String, String> ml = getAvailableLinkML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableLinkML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableLinkML() != null) {
      m.putAll(getAvailableLinkML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableLink());
    return m;
  }
  protected TypeFieldEntry iconTFE = channel.getTypeFieldEntry(Shortcut.class, "icon", true);
  protected String icon = "";
  protected HashMap<String, String> iconML = null;
  public void setIcon(String[] v) {
    icon = getMultilingualMainValue(iconTFE, v);
    iconML = getMultilingualMLMap(iconTFE, v);
  }
  public String getAvailableIcon() {
    if (theContent != null && isFieldMissing("icon")) {
      return theContent.getIcon();
    }
    return icon;
  }
  public HashMap<String, String> getAvailableIconML() {
    if (theContent != null && isFieldMissing("icon")) {
      return theContent.getIconML();
    }
    return iconML;
  }
  public String getAvailableIcon(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableIcon();
    }
    HashMap<String, String> ml = getAvailableIconML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableIconML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableIconML() != null) {
      m.putAll(getAvailableIconML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableIcon());
    return m;
  }
  protected TypeFieldEntry imageTFE = channel.getTypeFieldEntry(Shortcut.class, "image", true);
  protected String image = "";
  protected HashMap<String, String> imageML = null;
  public void setImage(String[] v) {
    image = getMultilingualMainValue(imageTFE, v);
    imageML = getMultilingualMLMap(imageTFE, v);
  }
  public String getAvailableImage() {
    if (theContent != null && isFieldMissing("image")) {
      return theContent.getImage();
    }
    return image;
  }
  public HashMap<String, String> getAvailableImageML() {
    if (theContent != null && isFieldMissing("image")) {
      return theContent.getImageML();
    }
    return imageML;
  }
  public String getAvailableImage(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableImage();
    }
    HashMap<String, String> ml = getAvailableImageML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableImageML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableImageML() != null) {
      m.putAll(getAvailableImageML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableImage());
    return m;
  }
  /**
   * The chosen categories that are under the root of the "type" category field (all of them when
   * the field has no root).
   */
  public Set<Category> getTypeCatSet() {
    // The type field entry is looked up on every call. When it is missing, or its root id names no
    // category, root is null and the unfiltered selection is returned.
    TypeFieldEntry tfe = channel.getTypeFieldEntry(Shortcut.class, "type", true);
    Category root = tfe == null ? null : channel.getCategory(tfe.getRoot());
    if (root == null) {
      return getCategorySet("type");
    }
    // Keeps only the chosen categories for which hasAncestor(root) holds, in TreeSet order. For
    // example, chosen A under root and B outside it give {A}.
    Set<Category> set = new TreeSet<Category>();
    for (Category c : getCategorySet("type")) {
      if (c.hasAncestor(root)) {
        set.add(c);
      }
    }
    return set;
  }
  protected TypeFieldEntry openModeTFE = channel.getTypeFieldEntry(Shortcut.class, "openMode", true);
  protected String openMode = "";
  public void setOpenMode(String[] v) {
    // Single-language field: only one value is kept, with no language map, and parameters below
    // works the same way.
    openMode = getMonolingualValue(openModeTFE, v);
  }
  public String getAvailableOpenMode() {
    if (theContent != null && isFieldMissing("openMode")) {
      return theContent.getOpenMode();
    }
    return openMode;
  }
  protected TypeFieldEntry parametersTFE = channel.getTypeFieldEntry(Shortcut.class, "parameters", true);
  protected String parameters = "";
  public void setParameters(String[] v) {
    parameters = getMonolingualValue(parametersTFE, v);
  }
  public String getAvailableParameters() {
    if (theContent != null && isFieldMissing("parameters")) {
      return theContent.getParameters();
    }
    return parameters;
  }
  @Override
  public void setFields(Publication pub) {
    // Base fields are written first, then the Shortcut fields. The cast on the next line throws
    // ClassCastException for any other publication type.
    super.setFields(pub);
    Shortcut obj = (Shortcut) pub;
    // Each multilingual field writes its main value and then its map, both from the same source
    // chosen by isFieldMissing.
    obj.setText(getAvailableText());
    obj.setTextML(getAvailableTextML());
    obj.setKeywords(getAvailableKeywords());
    obj.setKeywordsML(getAvailableKeywordsML());
    obj.setShowInToolsPage(getAvailableShowInToolsPage());
    // Inside this method the parameter pub hides the field pub. The reference is read through
    // getAvailablePub, which uses the field.
    obj.setPub(getAvailablePub());
    obj.setLink(getAvailableLink());
    obj.setLinkML(getAvailableLinkML());
    obj.setIcon(getAvailableIcon());
    obj.setIconML(getAvailableIconML());
    obj.setImage(getAvailableImage());
    obj.setImageML(getAvailableImageML());
    obj.setOpenMode(getAvailableOpenMode());
    obj.setParameters(getAvailableParameters());
  }
  @Override
  public Object getAvailableField(String name) {
    // Multilingual fields answer with the merged map from their getAllAvailable method, so a
    // caller gets every language, including the main one, instead of a plain string.
    if ("text".equals(name)) {
      return getAllAvailableTextML();
    }
    if ("keywords".equals(name)) {
      return getAllAvailableKeywordsML();
    }
    if ("showInToolsPage".equals(name)) {
      return getAvailableShowInToolsPage();
    }
    if ("pub".equals(name)) {
      return getAvailablePub();
    }
    if ("link".equals(name)) {
      return getAllAvailableLinkML();
    }
    if ("icon".equals(name)) {
      return getAllAvailableIconML();
    }
    if ("image".equals(name)) {
      return getAllAvailableImageML();
    }
    if ("openMode".equals(name)) {
      return getAvailableOpenMode();
    }
    if ("parameters".equals(name)) {
      return getAvailableParameters();
    }
    // Names not handled here, including type, go to the base handler.
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// B2+MYHAIH1Fd1uKZCnQncA==
