/*
 * Replacement, written for this project, for the maker's io library: a file name filter on
 * the name's ending.
 */
package com.daldator.io;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that end with the given extension, e.g. ".xml" (case insensitive).
 */
public class ExtensionFilenameFilter implements FilenameFilter {

  private final String extension;

  public ExtensionFilenameFilter(String extension) {
    this.extension = extension.toLowerCase();
  }

  @Override
  public boolean accept(File dir, String name) {
    return name.toLowerCase().endsWith(extension);
  }
}
