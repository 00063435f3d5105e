/*
 * A FAQ entry that holds one reference to its Faq. That reference is handled the same way along
 * every route the content framework uses: typed getter and setter, name-based field access, the
 * link data set, the tree parent, and XML export and import. Each override handles only the faq
 * field and passes every other field to Content.
 */
package generated;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import com.daldator.util.TreeNode;
import java.util.TreeSet;
import org.jdom.Element;
/**
 * FAQ entry: the type FaqEntry of WEB-INF/data/types/FaqEntry/FaqEntry.xml, written by the
 * TypeProcessor from its definition.
 */
public class FaqEntry extends Content {
  protected Faq faq;
  public FaqEntry() {
    super();
  }
  /**
   * Copy constructor.
   */
  public FaqEntry(FaqEntry other) {
    super(other);
    // Only the reference is copied, so both entries point to the same Faq object.
    faq = other.faq;
  }
  public Faq getFaq() {
    return faq;
  }
  public void setFaq(Faq v) {
    faq = v;
  }
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    if ("faq".equals(field)) {
      return getFaq();
    }
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("faq".equals(field)) {
      // A value that is not a Faq fails this cast with ClassCastException. The lang argument is
      // not used, because faq has one value.
      setFaq((Faq) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public TreeSet getLinkDataSet(Class clazz) {
    TreeSet set = new TreeSet(super.getLinkDataSet(clazz));
    JcmsUtil.addData(set, clazz, faq);
    return set;
  }
  /**
   * The faq field is the tree parent, so its read rights apply to this publication.
   */
  @Override
  public TreeNode getTreeParent() {
    return faq;
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    sb.append(ExportUtil.exportField(indent, "faq", faq));
  }
  @Override
  protected void importXmlFieldsWithReferences(Element elt, ImportOptions options) {
    super.importXmlFieldsWithReferences(elt, options);
    if (options.isSelfImport()) {
      setFaq(ImportUtil.parseSelfFieldData(elt, "faq", Faq.class));
    } else {
      Data faqData = ImportUtil.parseFieldData(elt, "faq");
      // parseFieldData can return any Data. A result of another type, or null, leaves faq null
      // instead of failing a cast.
      setFaq(faqData instanceof Faq ? (Faq) faqData : null);
    }
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// CSedRrhqfkiVbZrr7MpPfw==
