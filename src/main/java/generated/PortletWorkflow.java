/*
 * Carries a workflow portlet's settings on the skinnable portlet base: a String array of queries,
 * two int limits and two boolean flags. Each kind of value has its own name-keyed accessor pair,
 * object for queries, int for the limits and boolean for the flags, and each pair passes unknown
 * names on to the base class. exportXmlField appends the five values after the base output, and
 * importXml reads them back by name after the base import, with a text-array parser for queries.
 */
package generated;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import org.jdom.Element;
/**
 * Portlet workflow: the type PortletWorkflow of WEB-INF/data/types/PortletWorkflow/PortletWorkflow.xml, written by the
 * TypeProcessor from its definition.
 */
public class PortletWorkflow extends AbstractPortletSkinable {
  /**
   * The array is stored and returned by reference, so a caller that edits an element of the
   * returned array changes this instance's queries.
   */
  protected String[] queries;
  protected boolean hideIfNoItem;
  /**
   * The two int limits are stored exactly as given, with any value an int can hold.
   */
  protected int truncateItemsLength;
  protected int maximumItemsPerWorkspace;
  protected boolean displayCSWorkspacePublication;
  public PortletWorkflow() {
    super();
  }
  /**
   * Copy constructor.
   */
  public PortletWorkflow(PortletWorkflow other) {
    super(other);
    // Only the reference is copied, so this instance and other share one queries array; replacing
    // it through setQueries on either side leaves the other alone, but editing its elements
    // affects both.
    queries = other.queries;
    hideIfNoItem = other.hideIfNoItem;
    truncateItemsLength = other.truncateItemsLength;
    maximumItemsPerWorkspace = other.maximumItemsPerWorkspace;
    displayCSWorkspacePublication = other.displayCSWorkspacePublication;
  }
  public String[] getQueries() {
    return queries;
  }
  public void setQueries(String[] v) {
    queries = v;
  }
  public boolean getHideIfNoItem() {
    return hideIfNoItem;
  }
  public void setHideIfNoItem(boolean v) {
    hideIfNoItem = v;
  }
  public int getTruncateItemsLength() {
    return truncateItemsLength;
  }
  public void setTruncateItemsLength(int v) {
    truncateItemsLength = v;
  }
  public int getMaximumItemsPerWorkspace() {
    return maximumItemsPerWorkspace;
  }
  public void setMaximumItemsPerWorkspace(int v) {
    maximumItemsPerWorkspace = v;
  }
  public boolean getDisplayCSWorkspacePublication() {
    return displayCSWorkspacePublication;
  }
  public void setDisplayCSWorkspacePublication(boolean v) {
    displayCSWorkspacePublication = v;
  }
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    // queries is the only field served here; the ints and booleans have their own accessors and,
    // if asked for by this method, reach the base class.
    if ("queries".equals(field)) {
      return getQueries();
    }
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("queries".equals(field)) {
      // The cast needs a String[]; a List or another array type throws ClassCastException, while
      // null is stored and clears the queries.
      setQueries((String[]) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public int getIntFieldValue(String field) throws NoSuchFieldException {
    // Exact, case-sensitive matching; any other name, including one of the boolean fields, goes to
    // the base class.
    if ("truncateItemsLength".equals(field)) {
      return getTruncateItemsLength();
    }
    if ("maximumItemsPerWorkspace".equals(field)) {
      return getMaximumItemsPerWorkspace();
    }
    return super.getIntFieldValue(field);
  }
  @Override
  public void setIntFieldValue(String field, int value) throws NoSuchFieldException {
    if ("truncateItemsLength".equals(field)) {
      setTruncateItemsLength(value);
      return;
    }
    if ("maximumItemsPerWorkspace".equals(field)) {
      setMaximumItemsPerWorkspace(value);
      return;
    }
    super.setIntFieldValue(field, value);
  }
  @Override
  public boolean getBooleanFieldValue(String field) throws NoSuchFieldException {
    if ("hideIfNoItem".equals(field)) {
      return getHideIfNoItem();
    }
    if ("displayCSWorkspacePublication".equals(field)) {
      return getDisplayCSWorkspacePublication();
    }
    return super.getBooleanFieldValue(field);
  }
  @Override
  public void setBooleanFieldValue(String field, boolean value) throws NoSuchFieldException {
    if ("hideIfNoItem".equals(field)) {
      setHideIfNoItem(value);
      return;
    }
    if ("displayCSWorkspacePublication".equals(field)) {
      setDisplayCSWorkspacePublication(value);
      return;
    }
    super.setBooleanFieldValue(field, value);
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    // The whole array is exported as one field named queries, after the base fields.
    sb.append(ExportUtil.exportField(indent, "queries", queries));
    sb.append(ExportUtil.exportField(indent, "hideIfNoItem", hideIfNoItem));
    sb.append(ExportUtil.exportField(indent, "truncateItemsLength", truncateItemsLength));
    sb.append(ExportUtil.exportField(indent, "maximumItemsPerWorkspace", maximumItemsPerWorkspace));
    sb.append(ExportUtil.exportField(indent, "displayCSWorkspacePublication", displayCSWorkspacePublication));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    // The whole array is replaced by the parsed one rather than merged with the existing entries.
    setQueries(ImportUtil.parseFieldTextArray(elt, "queries"));
    setHideIfNoItem(ImportUtil.parseFieldBoolean(elt, "hideIfNoItem"));
    setTruncateItemsLength(ImportUtil.parseFieldInt(elt, "truncateItemsLength"));
    setMaximumItemsPerWorkspace(ImportUtil.parseFieldInt(elt, "maximumItemsPerWorkspace"));
    setDisplayCSWorkspacePublication(ImportUtil.parseFieldBoolean(elt, "displayCSWorkspacePublication"));
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// uFleHUrlmcqeaklO83lHdA==
