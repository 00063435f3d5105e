/*
 * Holds a shortcut's texts, link, images, a linked publication and display options on the base
 * shortcut type. Five fields are multilingual: each keeps its value in the channel's language in a
 * plain String and the other languages in a map, and the language-aware getters and setters route
 * between the two through channel. getFieldValue and setFieldValue dispatch by name to these
 * per-language accessors using the lang argument, and the MLE pairs pack each map into a single
 * text column and back. Category values for the type field come from the root category named in
 * the type definition, and the pub link is resolved apart from the other fields during import.
 */
package generated;
import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.util.Util;
import java.util.HashMap;
import java.util.TreeSet;
import org.jdom.Element;
/**
 * Shortcut: the type Shortcut of WEB-INF/data/types/Shortcut/Shortcut.xml, written by the
 * TypeProcessor from its definition.
 */
public class Shortcut extends AbstractShortcut {
  protected String text;
  /**
   * Maps a language code to the value for each language other than the channel's own; it stays
   * null until a per-language setter or setTextML fills it.
   */
  protected HashMap<String, String> textML;
  protected String keywords;
  protected HashMap<String, String> keywordsML;
  protected boolean showInToolsPage;
  /**
   * A direct link to another data item; getLinkDataSet adds it to link sets, and import reads it
   * only in importXmlFieldsWithReferences.
   */
  protected Publication pub;
  protected String link;
  protected HashMap<String, String> linkML;
  protected String icon;
  protected HashMap<String, String> iconML;
  protected String image;
  protected HashMap<String, String> imageML;
  protected String openMode;
  protected String parameters;
  public Shortcut() {
    super();
  }
  /**
   * Copy constructor.
   */
  public Shortcut(Shortcut other) {
    super(other);
    text = other.text;
    // The five maps are shared with other, not copied; the per-language setters rely on this by
    // copying a map before writing whenever this instance is not the one stored in channel.
    textML = other.textML;
    keywords = other.keywords;
    keywordsML = other.keywordsML;
    showInToolsPage = other.showInToolsPage;
    pub = other.pub;
    link = other.link;
    linkML = other.linkML;
    icon = other.icon;
    iconML = other.iconML;
    image = other.image;
    imageML = other.imageML;
    openMode = other.openMode;
    parameters = other.parameters;
  }
  public String getText() {
    return text;
  }
  public String getText(String lang) {
    // Same as getText(lang, true): useDefault is always passed as true here.
    return channel.getLangValue(lang, true, text, textML, getMainLanguage());
  }
  public String getText(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, text, textML, getMainLanguage());
  }
  public HashMap<String, String> getTextML() {
    return textML;
  }
  public void setText(String v) {
    text = v;
  }
  public void setTextML(HashMap<String, String> v) {
    textML = v;
  }
  public void setText(String lang, String v) {
    // A value in the channel's own language goes to the plain field and never into textML; for
    // example, with channel language en, setText("en", "Home") sets text, while setText("fr",
    // "Accueil") writes into textML.
    if (channel.getLanguage().equals(lang)) {
      text = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (textML == null) {
      // A missing map is created here, so the put below never meets null.
      textML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      // A copy, or any instance that is not the one channel holds under this id, gets its own map
      // before the put, so a map shared through the copy constructor is not changed under the
      // stored instance; the stored instance writes in place.
      textML = new HashMap<String, String>(textML);
    }
    textML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getTextMLE() {
    // Encodes the whole textML map into one string for storage; setTextMLE replaces the map with
    // the decoded one rather than merging into it.
    return JcmsUtil.encodeMLE(getTextML());
  }
  public void setTextMLE(String v) {
    setTextML(JcmsUtil.decodeMLE(v));
  }
  public String getKeywords() {
    return keywords;
  }
  public String getKeywords(String lang) {
    return channel.getLangValue(lang, true, keywords, keywordsML, getMainLanguage());
  }
  public String getKeywords(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, keywords, keywordsML, getMainLanguage());
  }
  public HashMap<String, String> getKeywordsML() {
    return keywordsML;
  }
  public void setKeywords(String v) {
    keywords = v;
  }
  public void setKeywordsML(HashMap<String, String> v) {
    keywordsML = v;
  }
  public void setKeywords(String lang, String v) {
    // Same routing as setText(lang, v): the channel's language writes keywords, any other writes
    // keywordsML after the copy-on-write check.
    if (channel.getLanguage().equals(lang)) {
      keywords = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (keywordsML == null) {
      keywordsML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      keywordsML = new HashMap<String, String>(keywordsML);
    }
    keywordsML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getKeywordsMLE() {
    return JcmsUtil.encodeMLE(getKeywordsML());
  }
  public void setKeywordsMLE(String v) {
    setKeywordsML(JcmsUtil.decodeMLE(v));
  }
  public boolean getShowInToolsPage() {
    return showInToolsPage;
  }
  public void setShowInToolsPage(boolean v) {
    showInToolsPage = v;
  }
  public Publication getPub() {
    return pub;
  }
  public void setPub(Publication v) {
    pub = v;
  }
  public String getLink() {
    return link;
  }
  public String getLink(String lang) {
    return channel.getLangValue(lang, true, link, linkML, getMainLanguage());
  }
  public String getLink(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, link, linkML, getMainLanguage());
  }
  public HashMap<String, String> getLinkML() {
    return linkML;
  }
  public void setLink(String v) {
    link = v;
  }
  public void setLinkML(HashMap<String, String> v) {
    linkML = v;
  }
  public void setLink(String lang, String v) {
    // As for text: the channel's language sets link, every other language goes into linkML.
    if (channel.getLanguage().equals(lang)) {
      link = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (linkML == null) {
      linkML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      linkML = new HashMap<String, String>(linkML);
    }
    linkML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getLinkMLE() {
    return JcmsUtil.encodeMLE(getLinkML());
  }
  public void setLinkMLE(String v) {
    setLinkML(JcmsUtil.decodeMLE(v));
  }
  public String getIcon() {
    return icon;
  }
  public String getIcon(String lang) {
    return channel.getLangValue(lang, true, icon, iconML, getMainLanguage());
  }
  public String getIcon(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, icon, iconML, getMainLanguage());
  }
  public HashMap<String, String> getIconML() {
    return iconML;
  }
  public void setIcon(String v) {
    icon = v;
  }
  public void setIconML(HashMap<String, String> v) {
    iconML = v;
  }
  public void setIcon(String lang, String v) {
    // As for text: the channel's language sets icon, every other language goes into iconML.
    if (channel.getLanguage().equals(lang)) {
      icon = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (iconML == null) {
      iconML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      iconML = new HashMap<String, String>(iconML);
    }
    iconML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getIconMLE() {
    return JcmsUtil.encodeMLE(getIconML());
  }
  public void setIconMLE(String v) {
    setIconML(JcmsUtil.decodeMLE(v));
  }
  public String getImage() {
    return image;
  }
  public String getImage(String lang) {
    return channel.getLangValue(lang, true, image, imageML, getMainLanguage());
  }
  public String getImage(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, image, imageML, getMainLanguage());
  }
  public HashMap<String, String> getImageML() {
    return imageML;
  }
  public void setImage(String v) {
    image = v;
  }
  public void setImageML(HashMap<String, String> v) {
    imageML = v;
  }
  public void setImage(String lang, String v) {
    // As for text: the channel's language sets image, every other language goes into imageML.
    if (channel.getLanguage().equals(lang)) {
      image = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (imageML == null) {
      imageML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      imageML = new HashMap<String, String>(imageML);
    }
    imageML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getImageMLE() {
    return JcmsUtil.encodeMLE(getImageML());
  }
  public void setImageMLE(String v) {
    setImageML(JcmsUtil.decodeMLE(v));
  }
  /**
   * The categories of this publication under the root of the type field, readable by the member.
   */
  public TreeSet<Category> getType(Member member) {
    // Passes false and the member to the base lookup under the root from getFieldRootCategory;
    // that root is null when the type definition has no entry for type.
    return getDescendantCategorySet(getFieldRootCategory("type"), false, member);
  }
  public Category getFirstType(Member member) {
    return getFirstDescendantCategory(getFieldRootCategory("type"), false, member);
  }
  public String getOpenMode() {
    return openMode;
  }
  public void setOpenMode(String v) {
    openMode = v;
  }
  public String getParameters() {
    return parameters;
  }
  public void setParameters(String v) {
    parameters = v;
  }
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    if ("text".equals(field)) {
      // lang and useDefault reach only the multilingual fields; pub, openMode and parameters
      // ignore them.
      return getText(lang, useDefault);
    }
    if ("keywords".equals(field)) {
      return getKeywords(lang, useDefault);
    }
    if ("pub".equals(field)) {
      return getPub();
    }
    if ("link".equals(field)) {
      return getLink(lang, useDefault);
    }
    if ("icon".equals(field)) {
      return getIcon(lang, useDefault);
    }
    if ("image".equals(field)) {
      return getImage(lang, useDefault);
    }
    if ("openMode".equals(field)) {
      return getOpenMode();
    }
    if ("parameters".equals(field)) {
      return getParameters();
    }
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("text".equals(field)) {
      // The per-language setters are used, so a lang other than the channel's language writes into
      // the matching map rather than the plain field.
      setText(lang, (String) value);
      return;
    }
    if ("keywords".equals(field)) {
      setKeywords(lang, (String) value);
      return;
    }
    if ("pub".equals(field)) {
      setPub((Publication) value);
      return;
    }
    if ("link".equals(field)) {
      setLink(lang, (String) value);
      return;
    }
    if ("icon".equals(field)) {
      setIcon(lang, (String) value);
      return;
    }
    if ("image".equals(field)) {
      setImage(lang, (String) value);
      return;
    }
    if ("openMode".equals(field)) {
      setOpenMode((String) value);
      return;
    }
    if ("parameters".equals(field)) {
      setParameters((String) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public boolean getBooleanFieldValue(String field) throws NoSuchFieldException {
    if ("showInToolsPage".equals(field)) {
      return getShowInToolsPage();
    }
    return super.getBooleanFieldValue(field);
  }
  @Override
  public void setBooleanFieldValue(String field, boolean value) throws NoSuchFieldException {
    if ("showInToolsPage".equals(field)) {
      setShowInToolsPage(value);
      return;
    }
    super.setBooleanFieldValue(field, value);
  }
  @Override
  public TreeSet<Category> getCategoryFieldValue(String field, Member member) throws NoSuchFieldException {
    // type has no stored field; it is computed from the categories each time, with the member
    // passed through.
    if ("type".equals(field)) {
      return getType(member);
    }
    return super.getCategoryFieldValue(field, member);
  }
  @Override
  public TreeSet getLinkDataSet(Class clazz) {
    // A new set is built from the base result so that pub is added without changing that result.
    TreeSet set = new TreeSet(super.getLinkDataSet(clazz));
    JcmsUtil.addData(set, clazz, pub);
    return set;
  }
  /**
   * The root category of a category field, as set in the type definition.
   */
  private Category getFieldRootCategory(String field) {
    TypeFieldEntry tfe = channel.getTypeFieldEntry(getClass(), field, true);
    // Three outcomes: no field entry gives null; an entry with a non-empty root id gives that
    // category from channel; an entry with an empty root id gives the channel's root category.
    return tfe == null ? null : Util.notEmpty(tfe.getRoot()) ? channel.getCategory(tfe.getRoot()) : channel.getRootCategory();
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    sb.append(ExportUtil.exportField(indent, "text", text));
    // The plain value and its map are exported as separate fields, for example text and textML,
    // and importXml reads them back the same way.
    sb.append(ExportUtil.exportField(indent, "textML", textML));
    sb.append(ExportUtil.exportField(indent, "keywords", keywords));
    sb.append(ExportUtil.exportField(indent, "keywordsML", keywordsML));
    sb.append(ExportUtil.exportField(indent, "showInToolsPage", showInToolsPage));
    sb.append(ExportUtil.exportField(indent, "pub", pub));
    sb.append(ExportUtil.exportField(indent, "link", link));
    sb.append(ExportUtil.exportField(indent, "linkML", linkML));
    sb.append(ExportUtil.exportField(indent, "icon", icon));
    sb.append(ExportUtil.exportField(indent, "iconML", iconML));
    sb.append(ExportUtil.exportField(indent, "image", image));
    sb.append(ExportUtil.exportField(indent, "imageML", imageML));
    sb.append(ExportUtil.exportField(indent, "openMode", openMode));
    sb.append(ExportUtil.exportField(indent, "parameters", parameters));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    // The plain setters are used, so text goes into the main field whatever the language and
    // textML replaces the whole map; openMode and parameters are single-language.
    setText(ImportUtil.parseFieldText(elt, "text"));
    setTextML(ImportUtil.parseFieldTextML(elt, "textML"));
    setKeywords(ImportUtil.parseFieldText(elt, "keywords"));
    setKeywordsML(ImportUtil.parseFieldTextML(elt, "keywordsML"));
    setShowInToolsPage(ImportUtil.parseFieldBoolean(elt, "showInToolsPage"));
    setLink(ImportUtil.parseFieldText(elt, "link"));
    setLinkML(ImportUtil.parseFieldTextML(elt, "linkML"));
    setIcon(ImportUtil.parseFieldText(elt, "icon"));
    setIconML(ImportUtil.parseFieldTextML(elt, "iconML"));
    setImage(ImportUtil.parseFieldText(elt, "image"));
    setImageML(ImportUtil.parseFieldTextML(elt, "imageML"));
    setOpenMode(ImportUtil.parseFieldText(elt, "openMode"));
    setParameters(ImportUtil.parseFieldText(elt, "parameters"));
  }
  @Override
  protected void importXmlFieldsWithReferences(Element elt, ImportOptions options) {
    super.importXmlFieldsWithReferences(elt, options);
    // pub is resolved here rather than in importXml; outside a self import, a referenced data item
    // that is not a Publication leaves pub null.
    if (options.isSelfImport()) {
      setPub(ImportUtil.parseSelfFieldData(elt, "pub", Publication.class));
    } else {
      Data pubData = ImportUtil.parseFieldData(elt, "pub");
      setPub(pubData instanceof Publication ? (Publication) pubData : null);
    }
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// JUqKvurogfOTaCzXaFTb2g==
