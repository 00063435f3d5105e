/*
 * Adds one text field, jsp, to the skinnable portlet base and connects it to that base's generic
 * field access and XML round trip. Each override handles the name "jsp" itself and hands every
 * other name, or the rest of the element, to the superclass, so inherited fields keep working.
 * Export appends jsp after the inherited fields, and import reads it back under the same name.
 */
package generated;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import com.daldator.jcms.portlet.PortletJspInterface;
import org.jdom.Element;
/**
 * Portlet JSP: the type PortletJsp of WEB-INF/data/types/PortletJsp/PortletJsp.xml, written by the
 * TypeProcessor from its definition.
 */
public class PortletJsp extends AbstractPortletSkinable implements PortletJspInterface {
  protected String jsp;
  public PortletJsp() {
    super();
  }
  /**
   * Copy constructor.
   */
  public PortletJsp(PortletJsp other) {
    super(other);
    // Only the string reference is copied, but strings are immutable, so the copy and the original
    // cannot affect each other through this field.
    jsp = other.jsp;
  }
  public String getJsp() {
    return jsp;
  }
  public void setJsp(String v) {
    jsp = v;
  }
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    if ("jsp".equals(field)) {
      return getJsp();
    }
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("jsp".equals(field)) {
      // A non-String value makes the cast throw ClassCastException before anything is stored; null
      // passes the cast and clears the field.
      setJsp((String) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    sb.append(ExportUtil.exportField(indent, "jsp", jsp));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    setJsp(ImportUtil.parseFieldText(elt, "jsp"));
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// LHBswr/1Saibx1shYHyz0A==
