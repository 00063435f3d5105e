/*
 * Replacement, written for this project, for the maker's object store library: the entry and
 * attribute being decoded. While the store loads, a reference to an object that is not known yet
 * is recorded through it and set again once the whole log has been read.
 */
package com.daldator.jstore;

public class DecodeContext {

  private final StorableLogEntry entry;
  private final String attributeName;

  public DecodeContext(StorableLogEntry entry, String attributeName) {
    this.entry = entry;
    this.attributeName = attributeName;
  }

  public StorableLogEntry getEntry() {
    return entry;
  }

  public String getAttributeName() {
    return attributeName;
  }
}
