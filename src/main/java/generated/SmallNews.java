/*
 * Holds a content item with two texts, intro and content, each kept as a main-language value plus
 * a map from other language codes to values. The language getters resolve a value through the
 * channel. The language setters write the main field for the channel's language and a map entry
 * for any other language. getFieldValue and setFieldValue route the names "intro" and "content" to
 * those methods before deferring to the superclass. The intro also serves as the abstract, both
 * texts feed the search string, and XML export and import carry the four fields under the same
 * names.
 */
package generated;
import com.daldator.jcms.Content;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import java.util.HashMap;
import org.jdom.Element;
/**
 * Small news: the type SmallNews of WEB-INF/data/types/SmallNews/SmallNews.xml, written by the
 * TypeProcessor from its definition.
 */
public class SmallNews extends Content {
  /**
   * Value in the channel's main language; the translations sit in introML, keyed by language code,
   * and either may be null.
   */
  protected String intro;
  protected HashMap<String, String> introML;
  protected String content;
  protected HashMap<String, String> contentML;
  public SmallNews() {
    super();
  }
  /**
   * Copy constructor.
   */
  public SmallNews(SmallNews other) {
    // The maps are shared by reference with other, not copied, which is why the language setters
    // copy a map before writing into it on any instance but the stored one.
    super(other);
    intro = other.intro;
    introML = other.introML;
    content = other.content;
    contentML = other.contentML;
  }
  public String getIntro() {
    return intro;
  }
  public String getIntro(String lang) {
    return channel.getLangValue(lang, true, intro, introML, getMainLanguage());
  }
  public String getIntro(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, intro, introML, getMainLanguage());
  }
  public HashMap<String, String> getIntroML() {
    return introML;
  }
  public void setIntro(String v) {
    intro = v;
  }
  public void setIntroML(HashMap<String, String> v) {
    introML = v;
  }
  public void setIntro(String lang, String v) {
    if (channel.getLanguage().equals(lang)) {
      intro = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (introML == null) {
      introML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      introML = new HashMap<String, String>(introML);
    }
    introML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getIntroMLE() {
    // Encodes introML into one text for a single column; setIntroMLE decodes such text and
    // replaces the whole map.
    return JcmsUtil.encodeMLE(getIntroML());
  }
  public void setIntroMLE(String v) {
    setIntroML(JcmsUtil.decodeMLE(v));
  }
  public String getContent() {
    return content;
  }
  public String getContent(String lang) {
    return channel.getLangValue(lang, true, content, contentML, getMainLanguage());
  }
  public String getContent(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, content, contentML, getMainLanguage());
  }
  public HashMap<String, String> getContentML() {
    return contentML;
  }
  public void setContent(String v) {
    content = v;
  }
  public void setContentML(HashMap<String, String> v) {
    contentML = v;
  }
  public void setContent(String lang, String v) {
    if (channel.getLanguage().equals(lang)) {
      content = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (contentML == null) {
      contentML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      contentML = new HashMap<String, String>(contentML);
    }
    contentML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getContentMLE() {
    return JcmsUtil.encodeMLE(getContentML());
  }
  public void setContentMLE(String v) {
    setContentML(JcmsUtil.decodeMLE(v));
  }
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    if ("intro".equals(field)) {
      return getIntro(lang, useDefault);
    }
    if ("content".equals(field)) {
      return getContent(lang, useDefault);
    }
    // Names other than the two text fields go to the superclass, which may throw
    // NoSuchFieldException.
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("intro".equals(field)) {
      // A value that is not a String fails the cast with ClassCastException before anything is
      // stored.
      setIntro(lang, (String) value);
      return;
    }
    if ("content".equals(field)) {
      setContent(lang, (String) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public String getAbstract() {
    // The abstract is the intro: the four abstract methods read or write the intro fields, so
    // changing one changes the other.
    return intro;
  }
  @Override
  public String getAbstract(String lang, boolean useDefault) {
    return getIntro(lang, useDefault);
  }
  @Override
  public HashMap<String, String> getAbstractML() {
    return introML;
  }
  @Override
  public void setAbstract(String lang, String abs) {
    setIntro(lang, abs);
  }
  @Override
  public String[] getSearchStrings() {
    // Builds a single search text: the superclass's first string, then each non-null main value
    // and each non-null translation, each followed by a space; for example "T", intro "Hi",
    // introML {fr=Salut}, content "Body" give "THi Salut Body ", with translations in map order.
    StringBuffer sb = new StringBuffer(super.getSearchStrings()[0]);
    append(sb, intro, introML);
    append(sb, content, contentML);
    return new String[] { sb.toString() };
  }
  private static void append(StringBuffer sb, String value, HashMap<String, String> valueML) {
    if (value != null) {
      sb.append(value).append(' ');
    }
    if (valueML != null) {
      for (String v : valueML.values()) {
        if (v != null) {
          sb.append(v).append(' ');
        }
      }
    }
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    sb.append(ExportUtil.exportField(indent, "intro", intro));
    sb.append(ExportUtil.exportField(indent, "introML", introML));
    sb.append(ExportUtil.exportField(indent, "content", content));
    sb.append(ExportUtil.exportField(indent, "contentML", contentML));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    // The plain setters replace the main values and whole maps, so neither language routing nor
    // copy on write takes place here.
    setIntro(ImportUtil.parseFieldText(elt, "intro"));
    setIntroML(ImportUtil.parseFieldTextML(elt, "introML"));
    setContent(ImportUtil.parseFieldText(elt, "content"));
    setContentML(ImportUtil.parseFieldTextML(elt, "contentML"));
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// KbTHTMV3mXwepdLvsjlxtA==
