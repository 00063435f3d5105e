package com.daldator.jcms.uicomponent.autocomplete;

import com.daldator.jcms.handler.JcmsFormHandler;

/**
 * Base class which manage the result of an autocomplete request for the following hierarchy:
 * <ul>
 *   <li>{@link AbstractAutocompleteHandler}</li>
 *   <ul>
 *     <li>{@link AbstractSearchAutocompleteHandler}</li>
 *     <ul>
 *       <li>TopbarSearchAutocompleteHandler</li>
 *     </ul>
 *   </ul>
 * </ul>
 */
public abstract class AbstractAutocompleteHandler<T> extends JcmsFormHandler {
  
  public static final String REVISION = "$Revision: 133440 $";
  
  /** The query string */
  private String autocomplete;

  /**
   * @return the autocomplete query string
   */
  public String getAutocomplete() {
    return autocomplete;
  }

  /**
   * @param autocomplete the autocomplete query string
   */
  public void setAutocomplete(String autocomplete) {
    this.autocomplete = autocomplete;
  }
  
  /**
   * @return the autocompleted results
   */
  public abstract T getResult();
  
  /**
   * The flag is set after super.init(), so it is the last value written here. Subclasses that
   * override init() must call super.init() to keep CSRF validation off for autocomplete requests.
   */
  @Override
  protected void init() {
    super.init();
    /* CSRF validation is disabled for autocomplete handlers */
    this.csrfValidationEnabled = false;
  }
}
