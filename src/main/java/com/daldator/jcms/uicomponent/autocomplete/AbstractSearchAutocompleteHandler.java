package com.daldator.jcms.uicomponent.autocomplete;

import com.daldator.jcms.Publication;
import com.daldator.jcms.portlet.PortalElement;

/**
 * Base class for AutocompleteHandlers which need to read the $portletSearch bean.
 */
public abstract class AbstractSearchAutocompleteHandler<T extends AutocompleteResult<? extends Publication>>
    extends AbstractAutocompleteHandler<T> {
  
  /**
   * T is restricted to results over Publication subtypes. The portlet and filter here are plain
   * request-bound values with no validation.
   */
  public static final String REVISION = "$Revision: 103572 $";
  
  /** The $portletSearch bean */
  private PortalElement portletSearch;
  
  /** The search filter */
  private String searchFilter;
  
  /** Indicates whether the member search is enabled */
  private boolean searchInMembers = false;

  /**
   * @return the $portletSearch bean
   */
  public PortalElement getPortletSearch() {
    return portletSearch;
  }

  /**
   * @param id the id of the $portletSearch bean
   */
  public void setPortletSearchId(String id) {
    // Whatever getData returns is cast as is. A null result leaves portletSearch null, and an id
    // of another data type throws ClassCastException.
    this.portletSearch = (PortalElement) channel.getData(id);
  }
  
  /**
   * @param portletSearch the $portletSearch bean
   */
  public void setPortletSearch(PortalElement portletSearch) {
    this.portletSearch = portletSearch;
  }

  /**
   * @return the search filter
   */
  public String getSearchFilter() {
    return searchFilter;
  }

  /**
   * @param searchFilter the search filter
   */
  public void setSearchFilter(String searchFilter) {
    this.searchFilter = searchFilter;
  }

  /**
   * @return <code>true</code> if the member search is enabled
   */
  public boolean isSearchInMembers() {
    // Defaults to false. TopbarSearchAutocompleteHandler turns it on during init() from the
    // portlet's searchIn field.
    return searchInMembers;
  }

  /**
   * @param searchInMembers whether the member search is enabled
   */
  public void setSearchInMembers(boolean searchInMembers) {
    this.searchInMembers = searchInMembers;
  }
  
}
