/*
 * Replacement, written for this project, for the maker's object store library: one element of
 * the store log, its name, its stamp and its other attributes.
 */
package com.daldator.jstore;

import java.util.HashMap;
import java.util.Map;

public class LogEntry {

  protected String name;
  protected Stamp stamp;
  protected Map<String, String> attributes;

  public LogEntry(String name, Map<String, String> attributes) {
    this.name = name;
    this.attributes = attributes == null ? new HashMap<String, String>() : attributes;
  }

  public String getName() {
    return name;
  }

  public Stamp getStamp() {
    return stamp;
  }

  public void setStamp(Stamp stamp) {
    this.stamp = stamp;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  @Override
  public String toString() {
    return StoreUtil.toXml(this);
  }
}
