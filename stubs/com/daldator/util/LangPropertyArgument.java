/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

/**
 * An object that shows itself in a localized message by a text of the message language.
 */
public interface LangPropertyArgument {

  String getLangPropertyValue(String lang);
}
