/*
 * Replacement, written for this project, for the maker's object store library: an object that
 * the store holds. It has an id, creation and modification dates, the stamp of its last
 * operation, and the encoded attributes last written for it.
 */
package com.daldator.jstore;

import java.util.Date;
import java.util.Map;

public interface Storable {

  String getId();

  void setId(String id);

  Date getCdate();

  void setCdate(Date cdate);

  Date getMdate();

  void setMdate(Date mdate);

  Store getStore();

  void setStore(Store store);

  Map<String, String> getAttributes();

  void setAttributes(Map<String, String> attributes);

  Object clone();
}
