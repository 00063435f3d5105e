package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.util.Util;
import java.util.HashMap;
/**
 * Form handler of the type SmallNews (Small news), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditSmallNewsHandler extends EditPublicationHandler {
  /**
   * The edited SmallNews, or null on creation.
   */
  protected SmallNews theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return SmallNews.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of SmallNews data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof SmallNews) {
      super.setId(id);
      theContent = (SmallNews) publication;
    } else {
      super.setId(null);
      theContent = null;
    }
  }
  protected TypeFieldEntry introTFE = channel.getTypeFieldEntry(SmallNews.class, "intro", true);
  protected String intro = "";
  protected HashMap<String, String> introML = null;
  public void setIntro(String[] v) {
    intro = getMultilingualMainValue(introTFE, v);
    introML = getMultilingualMLMap(introTFE, v);
  }
  public String getAvailableIntro() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("intro")) {
      return theContent.getIntro();
    }
    return intro;
  }
  public HashMap<String, String> getAvailableIntroML() {
    if (theContent != null && isFieldMissing("intro")) {
      return theContent.getIntroML();
    }
    return introML;
  }
  public String getAvailableIntro(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableIntro();
    }
    HashMap<String, String> ml = getAvailableIntroML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableIntroML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableIntroML() != null) {
      m.putAll(getAvailableIntroML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableIntro());
    return m;
  }
  protected TypeFieldEntry contentTFE = channel.getTypeFieldEntry(SmallNews.class, "content", true);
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
    SmallNews obj = (SmallNews) pub;
    obj.setIntro(getAvailableIntro());
    obj.setIntroML(getAvailableIntroML());
    obj.setContent(getAvailableContent());
    obj.setContentML(getAvailableContentML());
  }
  @Override
  public Object getAvailableField(String name) {
    if ("intro".equals(name)) {
      return getAllAvailableIntroML();
    }
    if ("content".equals(name)) {
      return getAllAvailableContentML();
    }
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// 11KWNEc8I0Vm830/ZGSOMQ==
