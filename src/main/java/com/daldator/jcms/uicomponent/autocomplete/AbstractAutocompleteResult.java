package com.daldator.jcms.uicomponent.autocomplete;

/**
 * Base class of the autocomplete results computed from the text typed by the user.
 *
 * @param <T> the type of the autocompleted items
 */
public abstract class AbstractAutocompleteResult<T> implements AutocompleteResult<T> {

  /** The text typed by the user */
  private String searchText;

  /**
   * @return the text typed by the user
   */
  public String getSearchText() {
    return searchText;
  }

  /**
   * @param searchText the text typed by the user
   */
  public void setSearchText(String searchText) {
    this.searchText = searchText;
  }

}
