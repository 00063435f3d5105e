/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

/**
 * The product name and version of a database.
 */
public class DatabaseInfo {

  private final String productName;
  private final String productVersion;

  public DatabaseInfo(String productName, String productVersion) {
    this.productName = productName;
    this.productVersion = productVersion;
  }

  public String getProductName() {
    return productName;
  }

  public String getProductVersion() {
    return productVersion;
  }
}
