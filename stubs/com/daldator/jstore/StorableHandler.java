/*
 * Replacement, written for this project, for the maker's object store library: converts the
 * objects of one class to and from the attribute map of a log entry. The class X is handled by
 * the class X_HANDLER (written by hand or by tools.jsc).
 */
package com.daldator.jstore;

import java.util.Map;

public interface StorableHandler {

  /** Sets on obj each attribute present in the entry; absent attributes are left as they are. */
  void setAttributes(Storable obj, StorableLogEntry entry, Store store);

  /** Encodes the fields of obj (see StoreUtil.encodeObject); a null value means a null field. */
  Map<String, String> getAttributes(Storable obj, Store store);
}
