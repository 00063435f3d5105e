/*
 * Replacement, written for this project, for the maker's object store library: an entry that
 * the store writes for itself (a milestone, a sync mark), named "JSTORE:...".
 */
package com.daldator.jstore;

import java.util.Map;

public class InnerLogEntry extends LogEntry {

  public InnerLogEntry(String name, Map<String, String> attributes) {
    super(name, attributes);
  }
}
