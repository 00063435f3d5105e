/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

/**
 * Performs an action on the data it is given.
 */
public interface ActionListener {

  /**
   * @return true when the action was done
   */
  boolean performAction(Object actionData);
}
