/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

/**
 * Told when a {@link JProperties} it listens to has changed.
 */
public interface JPropertiesListener {

  void propertiesChange(JProperties properties);
}
