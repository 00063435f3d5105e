/*
 * Replacement, written for this project, for the maker's object store library: what happened
 * while the store log was loaded.
 */
package com.daldator.jstore;

import java.util.ArrayList;
import java.util.List;

public class LoadReport {

  private final List<String> errorList = new ArrayList<String>();

  void addError(String message) {
    errorList.add(message);
  }

  public int getErrorCount() {
    return errorList.size();
  }
}
