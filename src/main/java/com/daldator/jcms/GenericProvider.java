package com.daldator.jcms;

import com.daldator.util.JProperties;

/**
 * A common interface for all generic providers, giving a consistent way to use them.
 */

public interface GenericProvider {

  /**
   * @return the name of the provider
   */
  default String getName() {
    // Every provider that does not override this method reports the same name.
    return "dummyProvider";
  }

  /**
   * @return the provider label in the given language
   */
  default String getLabel(String lang) {
    // The default label ignores lang and equals the default name.
    return "dummyProvider";
  }

  /**
   * Initialize the provider
   * 
   * @param name of the provider instance
   * @param props properties used by the provider
   */
  default void init(String name, JProperties props) {
    // nothing to be done by default
  }

  /**
   * @return true if the Provider is initialized
   */
  default boolean isInitialized() {
    // initialized by default
    return true;
  }
}
