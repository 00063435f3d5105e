/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util.webpage;

/**
 * What a web page says of itself in its head.
 */
public class WebPageMetaData {

  private final String favicon;

  public WebPageMetaData(String favicon) {
    this.favicon = favicon;
  }

  /** The absolute URL of the icon of the page. */
  public String getFavicon() {
    return favicon;
  }
}
