/*
 * Replacement, written for this project, for the maker's object store library: the progress
 * table of a store, the greatest stamp known for each replica urid.
 */
package com.daldator.jstore;

import java.util.Map;
import java.util.TreeMap;

public class StampTable {

  private final Map<String, Stamp> map = new TreeMap<String, Stamp>();

  /** Keeps the stamp if it is the greatest one seen for its urid, and then returns true. */
  synchronized boolean put(Stamp stamp) {
    Stamp known = map.get(stamp.getUrid());
    if (known == null || known.compareTo(stamp) < 0) {
      map.put(stamp.getUrid(), stamp);
      return true;
    }
    return false;
  }

  public synchronized Map<String, Stamp> getMap() {
    return new TreeMap<String, Stamp>(map);
  }
}
