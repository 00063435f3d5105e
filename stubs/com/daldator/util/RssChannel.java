/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.util.List;

/**
 * An RSS channel: its id (the source it was read from) and its items.
 */
public class RssChannel {

  private final String id;
  private final List<RssItem> itemList;

  public RssChannel(String id, List<RssItem> itemList) {
    this.id = id;
    this.itemList = itemList;
  }

  public String getId() {
    return id;
  }

  public List getItemList() {
    return itemList;
  }
}
