/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.io.Serializable;
import java.util.Date;

/**
 * An item of an RSS channel.
 */
public class RssItem implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String guid;
  private final Date publicationDate;

  public RssItem(String guid, Date publicationDate) {
    this.guid = guid;
    this.publicationDate = publicationDate;
  }

  public String getGuid() {
    return guid;
  }

  public Date getPublicationDate() {
    return publicationDate;
  }
}
