package com.daldator.jcms.uicomponent.autocomplete;

import java.util.List;

/**
 * Base interface for all the results of the autocomplete
 */
public interface AutocompleteResult<T> {
  
  /**
   * getResult may return null. TopbarSearchAutocompleteResult always does, exposing separate sets
   * instead.
   */
  public static final String REVISION = "$Revision: 101999 $";
  
  /**
   * @return the autocompleted result
   */
  List<T> getResult();
}
