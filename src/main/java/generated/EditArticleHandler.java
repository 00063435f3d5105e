package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.util.Util;
import java.util.HashMap;
/**
 * Form handler of the type Article (Article), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditArticleHandler extends EditPublicationHandler {
  /**
   * The edited Article, or null on creation.
   */
  protected Article theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return Article.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of Article data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof Article) {
      super.setId(id);
      theContent = (Article) publication;
    } else {
      super.setId(null);
      theContent = null;
    }
  }
  protected TypeFieldEntry summaryTFE = channel.getTypeFieldEntry(Article.class, "summary", true);
  protected String summary = "";
  protected HashMap<String, String> summaryML = null;
  public void setSummary(String[] v) {
    summary = getMultilingualMainValue(summaryTFE, v);
    summaryML = getMultilingualMLMap(summaryTFE, v);
  }
  public String getAvailableSummary() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("summary")) {
      return theContent.getSummary();
    }
    return summary;
  }
  public HashMap<String, String> getAvailableSummaryML() {
    if (theContent != null && isFieldMissing("summary")) {
      return theContent.getSummaryML();
    }
    return summaryML;
  }
  public String getAvailableSummary(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableSummary();
    }
    HashMap<String, String> ml = getAvailableSummaryML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableSummaryML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableSummaryML() != null) {
      m.putAll(getAvailableSummaryML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableSummary());
    return m;
  }
  protected TypeFieldEntry contentTFE = channel.getTypeFieldEntry(Article.class, "content", true);
  protected String content = "";
  protected HashMap<String, String> contentML = null;
  public void setContent(String[] v) {
    content = getMultilingualMainValue(contentTFE, v);
    contentML = getMultilingualMLMap(contentTFE, v);
  }
  public String getAvailableContent() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("content")) {
      return theContent.getContent();
    }
    return content;
  }
  public HashMap<String, String> getAvailableContentML() {
    if (theContent != null && isFieldMissing("content")) {
      return theContent.getContentML();
    }
    return contentML;
  }
  public String getAvailableContent(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableContent();
    }
    HashMap<String, String> ml = getAvailableContentML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableContentML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableContentML() != null) {
      m.putAll(getAvailableContentML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableContent());
    return m;
  }
  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);
    Article obj = (Article) pub;
    obj.setSummary(getAvailableSummary());
    obj.setSummaryML(getAvailableSummaryML());
    obj.setContent(getAvailableContent());
    obj.setContentML(getAvailableContentML());
  }
  @Override
  public Object getAvailableField(String name) {
    if ("summary".equals(name)) {
      return getAllAvailableSummaryML();
    }
    if ("content".equals(name)) {
      return getAllAvailableContentML();
    }
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// rVaFmWvsOg/7RaqjstvVOw==
