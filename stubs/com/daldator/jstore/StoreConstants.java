/*
 * Replacement, written for this project, for the maker's object store library: the names used
 * in the store log.
 */
package com.daldator.jstore;

public interface StoreConstants {

  /** Operations of a storable entry (attribute "op"). */
  String OP_CREATE = "create";
  String OP_UPDATE = "update";
  String OP_DELETE = "delete";

  /** Elements whose name starts with this prefix are the store's own entries. */
  String INNER_PREFIX = "JSTORE:";
  String TAG_MILESTONE = "JSTORE:MILESTONE";
  String TAG_SYNC = "JSTORE:SYNC";
}
