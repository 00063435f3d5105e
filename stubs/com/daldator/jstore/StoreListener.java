/*
 * Replacement, written for this project, for the maker's object store library: told of each
 * operation of the store. The flag is true when the operation is replayed from the log while the
 * store loads, false for a new operation.
 */
package com.daldator.jstore;

import java.util.Map;

public interface StoreListener {

  /** After an object has been created and registered. */
  void handleCreate(Storable obj, boolean loading);

  /**
   * Before an update is written: obj is the stored object still in its old state, changes maps
   * each changed attribute to its new encoded value. A listener may add attributes to it.
   */
  void handlePrepareUpdate(Storable obj, Map<String, String> changes, boolean loading);

  /** After an update: newObj is the stored object, oldObj a copy of its former state. */
  void handleCommitUpdate(Storable newObj, Storable oldObj, boolean loading);

  /** After an object has been deleted and unregistered. */
  void handleDelete(Storable obj, boolean loading);
}
