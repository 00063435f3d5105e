/*
 * Replacement, written for this project, for the maker's object store library: the create,
 * update or delete of one object. The name is the class tag (or class name) of the object, the
 * attributes hold "id" and the encoded fields that the operation sets. Entries sort by stamp.
 */
package com.daldator.jstore;

import java.util.Map;

public class StorableLogEntry extends LogEntry implements Comparable<StorableLogEntry>, StoreConstants {

  protected String operation;

  public StorableLogEntry(String name, Map<String, String> attributes) {
    super(name, attributes);
  }

  public String getID() {
    return attributes.get("id");
  }

  public String getOperation() {
    return operation;
  }

  public void setOperation(String operation) {
    this.operation = operation;
  }

  public boolean isCreate() {
    return OP_CREATE.equals(operation);
  }

  public boolean isUpdate() {
    return OP_UPDATE.equals(operation);
  }

  public boolean isDelete() {
    return OP_DELETE.equals(operation);
  }

  public int compareTo(StorableLogEntry other) {
    if (stamp == null || other.stamp == null) {
      return stamp == other.stamp ? 0 : (stamp == null ? -1 : 1);
    }
    return stamp.compareTo(other.stamp);
  }
}
