/*
 * Backs the edit form of a PortletQueryForeach. Each field has a setter that stores the submitted
 * value, and a getAvailable method that picks between that value and the stored one; setFields and
 * getAvailableField both use that choice. setId must run first: a PortletQueryForeach id fills
 * theContent, and anything else leaves it null, so every getAvailable method returns the handler's
 * own value. That value is the field's initial default unless a value was submitted. setFields
 * writes all ten fields into the target after the superclass fields. Of these fields, only orderBy
 * serves enum values and labels here.
 */
package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.util.Util;
import java.util.ArrayList;
import java.util.List;
/**
 * Form handler of the type PortletQueryForeach (Portlet query), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditPortletQueryForeachHandler extends EditAbstractPortletSkinableHandler {
  /**
   * The edited PortletQueryForeach, or null on creation.
   */
  protected PortletQueryForeach theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return PortletQueryForeach.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of PortletQueryForeach data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof PortletQueryForeach) {
      super.setId(id);
      // publication is read only after super.setId(id) has run; swapping these two lines would
      // cast whatever publication held before the call.
      theContent = (PortletQueryForeach) publication;
    } else {
      // A null id, an unknown id, or an id of another type resets the handler to creation, which
      // also clears a theContent left over from an earlier call.
      super.setId(null);
      theContent = null;
    }
  }
  /**
   * This field initializer runs after the superclass is initialized, so it relies on channel being
   * set by then; the entry is looked up once per handler.
   */
  protected TypeFieldEntry queriesTFE = channel.getTypeFieldEntry(PortletQueryForeach.class, "queries", true);
  protected String[] queries = null;
  public void setQueries(String[] v) {
    queries = getMonolingualValueArray(queriesTFE, v);
  }
  public String[] getAvailableQueries() {
    // On edit, an unsubmitted field falls back to the stored value; on creation, theContent is
    // null and the submitted or initial value is returned.
    if (theContent != null && isFieldMissing("queries")) {
      return theContent.getQueries();
    }
    return queries;
  }
  public int getQueriesCount() {
    // Counts the array chosen by getAvailableQueries, so it follows the same stored-or-submitted
    // choice.
    return Util.getSize(getAvailableQueries());
  }
  protected TypeFieldEntry refineQueriesTFE = channel.getTypeFieldEntry(PortletQueryForeach.class, "refineQueries", true);
  protected String refineQueries = "";
  public void setRefineQueries(String[] v) {
    refineQueries = getMonolingualValue(refineQueriesTFE, v);
  }
  public String getAvailableRefineQueries() {
    if (theContent != null && isFieldMissing("refineQueries")) {
      return theContent.getRefineQueries();
    }
    return refineQueries;
  }
  /**
   * Boolean fields take a plain boolean and need no TypeFieldEntry, unlike the String[] setters;
   * false is what a new portlet gets when nothing is submitted.
   */
  protected boolean refineWithContextualCategories = false;
  public void setRefineWithContextualCategories(boolean v) {
    refineWithContextualCategories = v;
  }
  public boolean getAvailableRefineWithContextualCategories() {
    if (theContent != null && isFieldMissing("refineWithContextualCategories")) {
      return theContent.getRefineWithContextualCategories();
    }
    return refineWithContextualCategories;
  }
  protected boolean searchInDB = false;
  public void setSearchInDB(boolean v) {
    searchInDB = v;
  }
  public boolean getAvailableSearchInDB() {
    if (theContent != null && isFieldMissing("searchInDB")) {
      return theContent.getSearchInDB();
    }
    return searchInDB;
  }
  protected int skipFirstResults = 0;
  public void setSkipFirstResults(int v) {
    skipFirstResults = v;
  }
  public int getAvailableSkipFirstResults() {
    if (theContent != null && isFieldMissing("skipFirstResults")) {
      return theContent.getSkipFirstResults();
    }
    return skipFirstResults;
  }
  protected Publication[] firstPublications = null;
  public void setFirstPublications(String[] v) {
    // Resolves each id to a Publication and drops ids that do not resolve, keeping order: ids [a,
    // b, c] with b unknown give a two-element array of a's and c's data.
    List<Publication> list = new ArrayList<Publication>();
    // A null array skips the loop and yields an empty array, not null, so once this setter has run
    // the field no longer holds its null initial value.
    for (int i = 0; v != null && i < v.length; i++) {
      Publication data = channel.getData(Publication.class, v[i]);
      if (data != null) {
        list.add(data);
      }
    }
    firstPublications = list.toArray(new Publication[list.size()]);
  }
  public Publication[] getAvailableFirstPublications() {
    if (theContent != null && isFieldMissing("firstPublications")) {
      return theContent.getFirstPublications();
    }
    return firstPublications;
  }
  public int getFirstPublicationsCount() {
    return Util.getSize(getAvailableFirstPublications());
  }
  /**
   * On creation with nothing submitted, getAvailableMaxResults returns this 10; on edit, an
   * unsubmitted maxResults returns the stored count, e.g. 25, while a submitted 5 returns 5.
   */
  protected int maxResults = 10;
  public void setMaxResults(int v) {
    maxResults = v;
  }
  public int getAvailableMaxResults() {
    if (theContent != null && isFieldMissing("maxResults")) {
      return theContent.getMaxResults();
    }
    return maxResults;
  }
  protected TypeFieldEntry orderByTFE = channel.getTypeFieldEntry(PortletQueryForeach.class, "orderBy", true);
  /**
   * The initial values cdate here and No for showPager apply only on creation; on edit the stored
   * value is used unless the field is submitted.
   */
  protected String orderBy = "cdate";
  public void setOrderBy(String[] v) {
    orderBy = getMonolingualValue(orderByTFE, v);
  }
  public String getAvailableOrderBy() {
    if (theContent != null && isFieldMissing("orderBy")) {
      return theContent.getOrderBy();
    }
    return orderBy;
  }
  protected TypeFieldEntry showPagerTFE = channel.getTypeFieldEntry(PortletQueryForeach.class, "showPager", true);
  protected String showPager = "No";
  public void setShowPager(String[] v) {
    showPager = getMonolingualValue(showPagerTFE, v);
  }
  public String getAvailableShowPager() {
    if (theContent != null && isFieldMissing("showPager")) {
      return theContent.getShowPager();
    }
    return showPager;
  }
  protected TypeFieldEntry displayModeTFE = channel.getTypeFieldEntry(PortletQueryForeach.class, "displayMode", true);
  protected String displayMode = "";
  public void setDisplayMode(String[] v) {
    displayMode = getMonolingualValue(displayModeTFE, v);
  }
  public String getAvailableDisplayMode() {
    if (theContent != null && isFieldMissing("displayMode")) {
      return theContent.getDisplayMode();
    }
    return displayMode;
  }
  @Override
  public void setFields(Publication pub) {
    // Superclass fields are copied first; the cast then throws ClassCastException if pub is not a
    // PortletQueryForeach.
    super.setFields(pub);
    PortletQueryForeach obj = (PortletQueryForeach) pub;
    // Each value goes through its getAvailable method, so an edit that omits a field writes the
    // stored value back unchanged instead of replacing it with the initial default.
    obj.setQueries(getAvailableQueries());
    obj.setRefineQueries(getAvailableRefineQueries());
    obj.setRefineWithContextualCategories(getAvailableRefineWithContextualCategories());
    obj.setSearchInDB(getAvailableSearchInDB());
    obj.setSkipFirstResults(getAvailableSkipFirstResults());
    obj.setFirstPublications(getAvailableFirstPublications());
    obj.setMaxResults(getAvailableMaxResults());
    obj.setOrderBy(getAvailableOrderBy());
    obj.setShowPager(getAvailableShowPager());
    obj.setDisplayMode(getAvailableDisplayMode());
  }
  @Override
  public Object getAvailableField(String name) {
    // Names are matched exactly and case-sensitively; primitive results are boxed (maxResults
    // comes back as an Integer), and unknown or null names go to the superclass.
    if ("queries".equals(name)) {
      return getAvailableQueries();
    }
    if ("refineQueries".equals(name)) {
      return getAvailableRefineQueries();
    }
    if ("refineWithContextualCategories".equals(name)) {
      return getAvailableRefineWithContextualCategories();
    }
    if ("searchInDB".equals(name)) {
      return getAvailableSearchInDB();
    }
    if ("skipFirstResults".equals(name)) {
      return getAvailableSkipFirstResults();
    }
    if ("firstPublications".equals(name)) {
      return getAvailableFirstPublications();
    }
    if ("maxResults".equals(name)) {
      return getAvailableMaxResults();
    }
    if ("orderBy".equals(name)) {
      return getAvailableOrderBy();
    }
    if ("showPager".equals(name)) {
      return getAvailableShowPager();
    }
    if ("displayMode".equals(name)) {
      return getAvailableDisplayMode();
    }
    return super.getAvailableField(name);
  }
  @Override
  public Object getEnumValues(String field) {
    // Only orderBy is answered as an enumeration here; every other field, showPager and
    // displayMode included, is passed to the superclass.
    if ("orderBy".equals(field)) {
      return PortletQueryForeach.getOrderByValues();
    }
    return super.getEnumValues(field);
  }
  @Override
  public Object getEnumLabels(String field, String lang) {
    if ("orderBy".equals(field)) {
      return PortletQueryForeach.getOrderByLabels(lang);
    }
    return super.getEnumLabels(field, lang);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// Lk+aXdA+WaEZ4yN0WNRybQ==
