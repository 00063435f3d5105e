/*
 * A glossary entry that holds one reference to its Glossary. That reference is handled the same
 * way along every route the content framework uses: typed getter and setter, name-based field
 * access, the link data set, the tree parent, and XML export and import. Each override handles
 * only the glossary field and passes every other field to Content.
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
 * Glossary entry: the type GlossaryEntry of WEB-INF/data/types/GlossaryEntry/GlossaryEntry.xml, written by the
 * TypeProcessor from its definition.
 */
public class GlossaryEntry extends Content {
  protected Glossary glossary;
  public GlossaryEntry() {
    super();
  }
  /**
   * Copy constructor.
   */
  public GlossaryEntry(GlossaryEntry other) {
    super(other);
    // Only the reference is copied, so the copy and the original share the same Glossary object.
    glossary = other.glossary;
  }
  public Glossary getGlossary() {
    return glossary;
  }
  public void setGlossary(Glossary v) {
    glossary = v;
  }
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    if ("glossary".equals(field)) {
      return getGlossary();
    }
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("glossary".equals(field)) {
      // A value of another type fails this cast with ClassCastException. lang is ignored, because
      // the field is not multilingual.
      setGlossary((Glossary) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public TreeSet getLinkDataSet(Class clazz) {
    TreeSet set = new TreeSet(super.getLinkDataSet(clazz));
    // The result is a copy of the superclass's set with the glossary added, so the set returned by
    // super is not modified here.
    JcmsUtil.addData(set, clazz, glossary);
    return set;
  }
  /**
   * The glossary field is the tree parent, so its read rights apply to this publication.
   */
  @Override
  public TreeNode getTreeParent() {
    return glossary;
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    sb.append(ExportUtil.exportField(indent, "glossary", glossary));
  }
  @Override
  protected void importXmlFieldsWithReferences(Element elt, ImportOptions options) {
    super.importXmlFieldsWithReferences(elt, options);
    if (options.isSelfImport()) {
      // Self import resolves the reference with the Glossary class given. The other branch parses
      // any Data and keeps it only if it is a Glossary, leaving null otherwise.
      setGlossary(ImportUtil.parseSelfFieldData(elt, "glossary", Glossary.class));
    } else {
      Data glossaryData = ImportUtil.parseFieldData(elt, "glossary");
      setGlossary(glossaryData instanceof Glossary ? (Glossary) glossaryData : null);
    }
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// gBnur8vC1o1cK6gIGf90cA==
