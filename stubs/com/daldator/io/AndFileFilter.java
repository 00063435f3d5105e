/*
 * Replacement, written for this project, for the maker's io library: a file filter that
 * accepts the files that all of its filters accept.
 */
package com.daldator.io;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts a file when every given filter accepts it (a null filter accepts everything).
 */
public class AndFileFilter implements FileFilter {

  private final FileFilter[] filters;

  public AndFileFilter(FileFilter... filters) {
    this.filters = filters;
  }

  @Override
  public boolean accept(File file) {
    for (FileFilter filter : filters) {
      if (filter != null && !filter.accept(file)) {
        return false;
      }
    }
    return true;
  }
}
