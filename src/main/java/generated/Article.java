/*
 * Article content with two multilingual text fields, summary and content, each held as a
 * main-language string plus a map of the other languages. Language-aware getters pass both parts
 * and the main language to channel.getLangValue. Language-aware setters write the plain field when
 * lang is the channel language, and otherwise put the value into the map. The generic field
 * accessors, the abstract methods, search text, and XML export and import all read or write these
 * same four fields.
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
 * Article: the type Article of WEB-INF/data/types/Article/Article.xml, written by the
 * TypeProcessor from its definition.
 */
public class Article extends Content {
  protected String summary;
  protected HashMap<String, String> summaryML;
  protected String content;
  protected HashMap<String, String> contentML;
  public Article() {
    super();
  }
  /**
   * Copy constructor.
   */
  public Article(Article other) {
    super(other);
    summary = other.summary;
    // Only map references are assigned here, so this copy and other share their language maps
    // until setSummary or setContent with a language replaces them.
    summaryML = other.summaryML;
    content = other.content;
    contentML = other.contentML;
  }
  public String getSummary() {
    return summary;
  }
  public String getSummary(String lang) {
    return channel.getLangValue(lang, true, summary, summaryML, getMainLanguage());
  }
  public String getSummary(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, summary, summaryML, getMainLanguage());
  }
  public HashMap<String, String> getSummaryML() {
    return summaryML;
  }
  public void setSummary(String v) {
    summary = v;
  }
  public void setSummaryML(HashMap<String, String> v) {
    summaryML = v;
  }
  public void setSummary(String lang, String v) {
    // A null lang never equals the channel language, so it falls through to the map, where HashMap
    // stores it under a null key.
    if (channel.getLanguage().equals(lang)) {
      summary = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (summaryML == null) {
      summaryML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      summaryML = new HashMap<String, String>(summaryML);
    }
    summaryML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getSummaryMLE() {
    return JcmsUtil.encodeMLE(getSummaryML());
  }
  public void setSummaryMLE(String v) {
    setSummaryML(JcmsUtil.decodeMLE(v));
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
    if ("summary".equals(field)) {
      return getSummary(lang, useDefault);
    }
    if ("content".equals(field)) {
      return getContent(lang, useDefault);
    }
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("summary".equals(field)) {
      // The value is cast to String, so a value of any other type fails with ClassCastException
      // before anything is stored.
      setSummary(lang, (String) value);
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
    // The main-language summary serves as the abstract. The language-aware abstract methods below
    // route to the summary methods in the same way.
    return summary;
  }
  @Override
  public String getAbstract(String lang, boolean useDefault) {
    return getSummary(lang, useDefault);
  }
  @Override
  public HashMap<String, String> getAbstractML() {
    return summaryML;
  }
  @Override
  public void setAbstract(String lang, String abs) {
    setSummary(lang, abs);
  }
  @Override
  public String[] getSearchStrings() {
    // Everything is joined into one string after the first entry from Content. For example, if
    // that entry is "T", summary is "a", content is "b" and both maps are null, the result is {"Ta
    // b "}.
    StringBuffer sb = new StringBuffer(super.getSearchStrings()[0]);
    append(sb, summary, summaryML);
    append(sb, content, contentML);
    return new String[] { sb.toString() };
  }
  private static void append(StringBuffer sb, String value, HashMap<String, String> valueML) {
    // Null values and null map entries are skipped. Map values follow HashMap iteration order,
    // which is unspecified.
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
    // These four field names must match the ones importXml reads back.
    sb.append(ExportUtil.exportField(indent, "summary", summary));
    sb.append(ExportUtil.exportField(indent, "summaryML", summaryML));
    sb.append(ExportUtil.exportField(indent, "content", content));
    sb.append(ExportUtil.exportField(indent, "contentML", contentML));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    // The plain setters replace each field and map outright, so the copy-on-write step in
    // setSummary(lang, v) does not apply here.
    setSummary(ImportUtil.parseFieldText(elt, "summary"));
    setSummaryML(ImportUtil.parseFieldTextML(elt, "summaryML"));
    setContent(ImportUtil.parseFieldText(elt, "content"));
    setContentML(ImportUtil.parseFieldTextML(elt, "contentML"));
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// zDBFxpxbCJdCAHAbHa/BCA==
