/*
 * Replacement, written for this project, for the maker's io library: a file filter on the
 * modification date.
 */
package com.daldator.io;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

/**
 * Accepts the files modified after the given date.
 */
public class ModifiedFileFilter implements FileFilter {

  private final long date;

  public ModifiedFileFilter(Date date) {
    this.date = date.getTime();
  }

  @Override
  public boolean accept(File file) {
    return file.lastModified() > date;
  }
}
