/*
 * Holds a web page item with two plain text fields, url and urlToShot, neither of which has
 * translations. getFieldValue and setFieldValue answer these two names and pass every other name
 * to the superclass. XML export and import add the two fields after the superclass's fields, under
 * the same names.
 */
package generated;
import com.daldator.jcms.AbstractWebPage;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import org.jdom.Element;
/**
 * Web page: the type WebPage of WEB-INF/data/types/WebPage/WebPage.xml, written by the
 * TypeProcessor from its definition.
 */
public class WebPage extends AbstractWebPage {
  protected String url;
  protected String urlToShot;
  public WebPage() {
    super();
  }
  /**
   * Copy constructor.
   */
  public WebPage(WebPage other) {
    super(other);
    // Strings are immutable, so sharing the references leaves the copy and the original
    // independent.
    url = other.url;
    urlToShot = other.urlToShot;
  }
  public String getUrl() {
    return url;
  }
  public void setUrl(String v) {
    url = v;
  }
  public String getUrlToShot() {
    return urlToShot;
  }
  public void setUrlToShot(String v) {
    urlToShot = v;
  }
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    // The lang and useDefault arguments play no part for these single-language fields.
    if ("url".equals(field)) {
      return getUrl();
    }
    if ("urlToShot".equals(field)) {
      return getUrlToShot();
    }
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("url".equals(field)) {
      // A non-String value fails the cast with ClassCastException.
      setUrl((String) value);
      return;
    }
    if ("urlToShot".equals(field)) {
      setUrlToShot((String) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    sb.append(ExportUtil.exportField(indent, "url", url));
    sb.append(ExportUtil.exportField(indent, "urlToShot", urlToShot));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    // Reads back the same names that exportXmlField writes.
    setUrl(ImportUtil.parseFieldText(elt, "url"));
    setUrlToShot(ImportUtil.parseFieldText(elt, "urlToShot"));
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// 69EutkVrp6MMlFdkBiadlQ==
