/*
 * Holds the settings of a search portlet: a query, its refinement, where and how to search, and an
 * instantSearch switch. getFieldValue and setFieldValue handle the four object-valued fields by
 * name, and the boolean pair handles instantSearch; any other name goes to the superclass. Export
 * writes the five fields after the inherited ones, and importXml reads each back under the same
 * name after the superclass has read its own.
 */
package generated;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import org.jdom.Element;
/**
 * Portlet search: the type PortletSearch of WEB-INF/data/types/PortletSearch/PortletSearch.xml, written by the
 * TypeProcessor from its definition.
 */
public class PortletSearch extends AbstractPortletSkinable {
  protected String query;
  protected String refineQueries;
  /**
   * The copy constructor shares this array with the original, and the getter returns the array
   * itself, so changes to its elements are seen by every holder.
   */
  protected String[] searchIn;
  protected String searchWith;
  protected boolean instantSearch;
  public PortletSearch() {
    super();
  }
  /**
   * Copy constructor.
   */
  public PortletSearch(PortletSearch other) {
    super(other);
    query = other.query;
    refineQueries = other.refineQueries;
    // Strings are immutable and safe to share, but searchIn is an array whose reference is now
    // held by both objects.
    searchIn = other.searchIn;
    searchWith = other.searchWith;
    instantSearch = other.instantSearch;
  }
  public String getQuery() {
    return query;
  }
  public void setQuery(String v) {
    query = v;
  }
  public String getRefineQueries() {
    return refineQueries;
  }
  public void setRefineQueries(String v) {
    refineQueries = v;
  }
  public String[] getSearchIn() {
    return searchIn;
  }
  public void setSearchIn(String[] v) {
    searchIn = v;
  }
  public String getSearchWith() {
    return searchWith;
  }
  public void setSearchWith(String v) {
    searchWith = v;
  }
  public boolean getInstantSearch() {
    return instantSearch;
  }
  public void setInstantSearch(boolean v) {
    instantSearch = v;
  }
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    if ("query".equals(field)) {
      return getQuery();
    }
    if ("refineQueries".equals(field)) {
      return getRefineQueries();
    }
    // Returns the stored array directly, not a copy.
    if ("searchIn".equals(field)) {
      return getSearchIn();
    }
    if ("searchWith".equals(field)) {
      return getSearchWith();
    }
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("query".equals(field)) {
      setQuery((String) value);
      return;
    }
    if ("refineQueries".equals(field)) {
      setRefineQueries((String) value);
      return;
    }
    if ("searchIn".equals(field)) {
      // Needs a String[]; any other non-null type throws ClassCastException from the cast.
      setSearchIn((String[]) value);
      return;
    }
    if ("searchWith".equals(field)) {
      setSearchWith((String) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public boolean getBooleanFieldValue(String field) throws NoSuchFieldException {
    // instantSearch is not matched in getFieldValue, so it is reached by name only through this
    // boolean pair.
    if ("instantSearch".equals(field)) {
      return getInstantSearch();
    }
    return super.getBooleanFieldValue(field);
  }
  @Override
  public void setBooleanFieldValue(String field, boolean value) throws NoSuchFieldException {
    if ("instantSearch".equals(field)) {
      setInstantSearch(value);
      return;
    }
    super.setBooleanFieldValue(field, value);
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    // Field names here must match the names importXml reads, or an exported value is lost on
    // import.
    sb.append(ExportUtil.exportField(indent, "query", query));
    sb.append(ExportUtil.exportField(indent, "refineQueries", refineQueries));
    sb.append(ExportUtil.exportField(indent, "searchIn", searchIn));
    sb.append(ExportUtil.exportField(indent, "searchWith", searchWith));
    sb.append(ExportUtil.exportField(indent, "instantSearch", instantSearch));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    // Each setter is called whether or not the element holds that field, so every field takes the
    // parser's result.
    setQuery(ImportUtil.parseFieldText(elt, "query"));
    setRefineQueries(ImportUtil.parseFieldText(elt, "refineQueries"));
    setSearchIn(ImportUtil.parseFieldTextArray(elt, "searchIn"));
    setSearchWith(ImportUtil.parseFieldText(elt, "searchWith"));
    setInstantSearch(ImportUtil.parseFieldBoolean(elt, "instantSearch"));
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// f7I75l0TDI0y1un1YSoSYQ==
