/*
 * Replacement, written for this project, for the maker's io library: a file filter that
 * accepts what another filter refuses.
 */
package com.daldator.io;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files that the given filter refuses.
 */
public class ReverseFileFilter implements FileFilter {

  private final FileFilter filter;

  public ReverseFileFilter(FileFilter filter) {
    this.filter = filter;
  }

  @Override
  public boolean accept(File file) {
    return !filter.accept(file);
  }
}
