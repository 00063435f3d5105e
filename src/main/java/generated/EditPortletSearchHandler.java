/*
 * Backs the edit form of a PortletSearch with a per-field pattern: a setter stores the submitted
 * value, and a getAvailable method chooses between it and the stored one. setFields and
 * getAvailableField both reuse that choice. setId must run first, because theContent, set only for
 * ids of PortletSearch data, is what turns on the fallback to stored values. setFields writes five
 * fields, after the superclass ones.
 */
package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.util.Util;
/**
 * Form handler of the type PortletSearch (Portlet search), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditPortletSearchHandler extends EditAbstractPortletSkinableHandler {
  /**
   * The edited PortletSearch, or null on creation.
   */
  protected PortletSearch theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return PortletSearch.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of PortletSearch data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof PortletSearch) {
      super.setId(id);
      // publication is read only after super.setId(id); for any other id theContent stays null,
      // which keeps every getAvailable method on the handler's own values.
      theContent = (PortletSearch) publication;
    } else {
      super.setId(null);
      theContent = null;
    }
  }
  /**
   * Initialized after the superclass, so it relies on channel already being set.
   */
  protected TypeFieldEntry queryTFE = channel.getTypeFieldEntry(PortletSearch.class, "query", true);
  protected String query = "";
  public void setQuery(String[] v) {
    query = getMonolingualValue(queryTFE, v);
  }
  public String getAvailableQuery() {
    if (theContent != null && isFieldMissing("query")) {
      return theContent.getQuery();
    }
    return query;
  }
  protected TypeFieldEntry refineQueriesTFE = channel.getTypeFieldEntry(PortletSearch.class, "refineQueries", true);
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
  protected TypeFieldEntry searchInTFE = channel.getTypeFieldEntry(PortletSearch.class, "searchIn", true);
  /**
   * Stays null until setSearchIn is called; getSearchInCount counts, through Util.getSize,
   * whatever array getAvailableSearchIn picks.
   */
  protected String[] searchIn = null;
  public void setSearchIn(String[] v) {
    searchIn = getMonolingualValueArray(searchInTFE, v);
  }
  public String[] getAvailableSearchIn() {
    if (theContent != null && isFieldMissing("searchIn")) {
      return theContent.getSearchIn();
    }
    return searchIn;
  }
  public int getSearchInCount() {
    return Util.getSize(getAvailableSearchIn());
  }
  protected TypeFieldEntry searchWithTFE = channel.getTypeFieldEntry(PortletSearch.class, "searchWith", true);
  protected String searchWith = "";
  public void setSearchWith(String[] v) {
    searchWith = getMonolingualValue(searchWithTFE, v);
  }
  public String getAvailableSearchWith() {
    if (theContent != null && isFieldMissing("searchWith")) {
      return theContent.getSearchWith();
    }
    return searchWith;
  }
  protected boolean instantSearch = false;
  public void setInstantSearch(boolean v) {
    instantSearch = v;
  }
  public boolean getAvailableInstantSearch() {
    // Example: editing a search stored with instantSearch true, with no instantSearch submitted,
    // returns true; on creation without it, returns false.
    if (theContent != null && isFieldMissing("instantSearch")) {
      return theContent.getInstantSearch();
    }
    return instantSearch;
  }
  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);
    // Throws ClassCastException for a publication of another type, and by then the superclass
    // fields have already been written.
    PortletSearch obj = (PortletSearch) pub;
    obj.setQuery(getAvailableQuery());
    obj.setRefineQueries(getAvailableRefineQueries());
    obj.setSearchIn(getAvailableSearchIn());
    obj.setSearchWith(getAvailableSearchWith());
    obj.setInstantSearch(getAvailableInstantSearch());
  }
  @Override
  public Object getAvailableField(String name) {
    // Unknown or null names fall through to the superclass; instantSearch is returned as a boxed
    // Boolean.
    if ("query".equals(name)) {
      return getAvailableQuery();
    }
    if ("refineQueries".equals(name)) {
      return getAvailableRefineQueries();
    }
    if ("searchIn".equals(name)) {
      return getAvailableSearchIn();
    }
    if ("searchWith".equals(name)) {
      return getAvailableSearchWith();
    }
    if ("instantSearch".equals(name)) {
      return getAvailableInstantSearch();
    }
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// r5fpqCwVxrRW9KUn6pR8/A==
