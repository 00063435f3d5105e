/*
 * Holds the settings of a query portlet: its query strings and refinement, paging and ordering
 * values, and an optional list of publications to show first. Generic access by field name is
 * split by kind: object fields through getFieldValue and setFieldValue, the two ints through the
 * int pair, and the two booleans through the boolean pair, and any name not matched is passed to
 * the superclass. The XML round trip writes each field by name after the inherited fields and
 * reads it back in importXml, except firstPublications, which is resolved separately in
 * importXmlFieldsWithReferences.
 */
package generated;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import org.jdom.Element;
/**
 * Portlet query: the type PortletQueryForeach of WEB-INF/data/types/PortletQueryForeach/PortletQueryForeach.xml, written by the
 * TypeProcessor from its definition.
 */
public class PortletQueryForeach extends AbstractPortletSkinable {
  /**
   * The copy constructor shares this array with the original, and the getter hands out the array
   * itself.
   */
  protected String[] queries;
  protected String refineQueries;
  protected boolean refineWithContextualCategories;
  protected boolean searchInDB;
  /**
   * skipFirstResults and maxResults are reached by name only through getIntFieldValue and
   * setIntFieldValue.
   */
  protected int skipFirstResults;
  protected Publication[] firstPublications;
  /**
   * These initial values apply to a new instance. The copy constructor overwrites them from the
   * source, and importXml overwrites them with the parsed values.
   */
  protected int maxResults = 10;
  protected String orderBy = "cdate";
  protected String showPager = "No";
  protected String displayMode;
  /**
   * Values and labels (by language) of the orderBy field; the labels of the type definition
   * when none are set.
   */
  protected static String[] orderByValues = new String[] { };
  protected static Map<String, String[]> orderByLabelsMap = new HashMap<String, String[]>();
  public static String[] getOrderByValues() {
    return orderByValues;
  }
  public static void setOrderByValues(String[] values) {
    orderByValues = values;
  }
  public static String[] getOrderByLabels(String lang) {
    // A language present in the override map wins, even when it is mapped to null. Otherwise the
    // labels come from the type definition, or null when there is no entry for orderBy.
    if (orderByLabelsMap.containsKey(lang)) {
      return orderByLabelsMap.get(lang);
    }
    TypeFieldEntry tfe = channel.getTypeFieldEntry(PortletQueryForeach.class, "orderBy", true);
    return tfe == null ? null : tfe.getEnumerateLabelsMap().get(lang);
  }
  public static void setOrderByLabelsMap(Map<String, String[]> labelsMap) {
    // The map must not be null, because getOrderByLabels calls containsKey on it.
    orderByLabelsMap = labelsMap;
  }
  public PortletQueryForeach() {
    super();
  }
  /**
   * Copy constructor.
   */
  public PortletQueryForeach(PortletQueryForeach other) {
    super(other);
    // Arrays are copied by reference, so queries and firstPublications are shared between the copy
    // and the original.
    queries = other.queries;
    refineQueries = other.refineQueries;
    refineWithContextualCategories = other.refineWithContextualCategories;
    searchInDB = other.searchInDB;
    skipFirstResults = other.skipFirstResults;
    firstPublications = other.firstPublications;
    maxResults = other.maxResults;
    orderBy = other.orderBy;
    showPager = other.showPager;
    displayMode = other.displayMode;
  }
  public String[] getQueries() {
    return queries;
  }
  public void setQueries(String[] v) {
    queries = v;
  }
  public String getRefineQueries() {
    return refineQueries;
  }
  public void setRefineQueries(String v) {
    refineQueries = v;
  }
  public boolean getRefineWithContextualCategories() {
    return refineWithContextualCategories;
  }
  public void setRefineWithContextualCategories(boolean v) {
    refineWithContextualCategories = v;
  }
  public boolean getSearchInDB() {
    return searchInDB;
  }
  public void setSearchInDB(boolean v) {
    searchInDB = v;
  }
  public int getSkipFirstResults() {
    return skipFirstResults;
  }
  public void setSkipFirstResults(int v) {
    skipFirstResults = v;
  }
  public Publication[] getFirstPublications() {
    return firstPublications;
  }
  public void setFirstPublications(Publication[] v) {
    firstPublications = v;
  }
  public int getMaxResults() {
    return maxResults;
  }
  public void setMaxResults(int v) {
    maxResults = v;
  }
  public String getOrderBy() {
    return orderBy;
  }
  public void setOrderBy(String v) {
    orderBy = v;
  }
  public String getShowPager() {
    return showPager;
  }
  public void setShowPager(String v) {
    showPager = v;
  }
  public String getDisplayMode() {
    return displayMode;
  }
  public void setDisplayMode(String v) {
    displayMode = v;
  }
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    // Only the object-valued fields are matched here. The int and boolean fields are matched by
    // their own accessor pairs, and a name given to the wrong pair goes on to the superclass.
    if ("queries".equals(field)) {
      return getQueries();
    }
    if ("refineQueries".equals(field)) {
      return getRefineQueries();
    }
    if ("firstPublications".equals(field)) {
      return getFirstPublications();
    }
    if ("orderBy".equals(field)) {
      return getOrderBy();
    }
    if ("showPager".equals(field)) {
      return getShowPager();
    }
    if ("displayMode".equals(field)) {
      return getDisplayMode();
    }
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("queries".equals(field)) {
      // Needs a String[]; any other non-null type throws ClassCastException from the cast.
      setQueries((String[]) value);
      return;
    }
    if ("refineQueries".equals(field)) {
      setRefineQueries((String) value);
      return;
    }
    if ("firstPublications".equals(field)) {
      // Needs a Publication[]; an Object[] holding publications is not enough for this cast.
      setFirstPublications((Publication[]) value);
      return;
    }
    if ("orderBy".equals(field)) {
      setOrderBy((String) value);
      return;
    }
    if ("showPager".equals(field)) {
      setShowPager((String) value);
      return;
    }
    if ("displayMode".equals(field)) {
      setDisplayMode((String) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public int getIntFieldValue(String field) throws NoSuchFieldException {
    // For example, getIntFieldValue("maxResults") on a new instance returns 10, the field's
    // initial value.
    if ("skipFirstResults".equals(field)) {
      return getSkipFirstResults();
    }
    if ("maxResults".equals(field)) {
      return getMaxResults();
    }
    return super.getIntFieldValue(field);
  }
  @Override
  public void setIntFieldValue(String field, int value) throws NoSuchFieldException {
    if ("skipFirstResults".equals(field)) {
      setSkipFirstResults(value);
      return;
    }
    if ("maxResults".equals(field)) {
      setMaxResults(value);
      return;
    }
    super.setIntFieldValue(field, value);
  }
  @Override
  public boolean getBooleanFieldValue(String field) throws NoSuchFieldException {
    // Both boolean fields are handled here; any other name goes to the superclass.
    if ("refineWithContextualCategories".equals(field)) {
      return getRefineWithContextualCategories();
    }
    if ("searchInDB".equals(field)) {
      return getSearchInDB();
    }
    return super.getBooleanFieldValue(field);
  }
  @Override
  public void setBooleanFieldValue(String field, boolean value) throws NoSuchFieldException {
    if ("refineWithContextualCategories".equals(field)) {
      setRefineWithContextualCategories(value);
      return;
    }
    if ("searchInDB".equals(field)) {
      setSearchInDB(value);
      return;
    }
    super.setBooleanFieldValue(field, value);
  }
  @Override
  public TreeSet getLinkDataSet(Class clazz) {
    // The inherited set is copied before firstPublications is added, so the superclass's set is
    // left as it was.
    TreeSet set = new TreeSet(super.getLinkDataSet(clazz));
    JcmsUtil.addData(set, clazz, firstPublications);
    return set;
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    // Inherited fields come first, then the fields of this type, each under the name that
    // importXml or importXmlFieldsWithReferences reads back.
    sb.append(ExportUtil.exportField(indent, "queries", queries));
    sb.append(ExportUtil.exportField(indent, "refineQueries", refineQueries));
    sb.append(ExportUtil.exportField(indent, "refineWithContextualCategories", refineWithContextualCategories));
    sb.append(ExportUtil.exportField(indent, "searchInDB", searchInDB));
    sb.append(ExportUtil.exportField(indent, "skipFirstResults", skipFirstResults));
    sb.append(ExportUtil.exportField(indent, "firstPublications", firstPublications));
    sb.append(ExportUtil.exportField(indent, "maxResults", maxResults));
    sb.append(ExportUtil.exportField(indent, "orderBy", orderBy));
    sb.append(ExportUtil.exportField(indent, "showPager", showPager));
    sb.append(ExportUtil.exportField(indent, "displayMode", displayMode));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    // firstPublications is not read here; it is resolved in importXmlFieldsWithReferences.
    setQueries(ImportUtil.parseFieldTextArray(elt, "queries"));
    setRefineQueries(ImportUtil.parseFieldText(elt, "refineQueries"));
    setRefineWithContextualCategories(ImportUtil.parseFieldBoolean(elt, "refineWithContextualCategories"));
    setSearchInDB(ImportUtil.parseFieldBoolean(elt, "searchInDB"));
    setSkipFirstResults(ImportUtil.parseFieldInt(elt, "skipFirstResults"));
    // Always overwrites maxResults with the parsed value, so the initial 10 survives import only
    // if the parser returns 10.
    setMaxResults(ImportUtil.parseFieldInt(elt, "maxResults"));
    setOrderBy(ImportUtil.parseFieldText(elt, "orderBy"));
    setShowPager(ImportUtil.parseFieldText(elt, "showPager"));
    setDisplayMode(ImportUtil.parseFieldText(elt, "displayMode"));
  }
  @Override
  protected void importXmlFieldsWithReferences(Element elt, ImportOptions options) {
    super.importXmlFieldsWithReferences(elt, options);
    if (options.isSelfImport()) {
      // A self import resolves the array through the helper with Publication.class as the element
      // type.
      setFirstPublications(ImportUtil.parseSelfFieldDataArray(elt, "firstPublications", Publication.class));
    } else {
      // Otherwise the generic array is cast to Publication[]; the array type the helper returns
      // for Publication.class decides whether this cast succeeds.
      setFirstPublications((Publication[]) ImportUtil.parseFieldDataArray(elt, "firstPublications", Publication.class));
    }
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// zwvYZLEMivWRtDMv4UnlRQ==
