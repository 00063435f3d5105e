/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

/**
 * A reference to a localized property, resolved in the language of the message it is given to.
 */
public class LangProperty {

  private final String key;

  public LangProperty(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
