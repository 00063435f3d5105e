/*
 * Replacement, written for this project, for the maker's io library: orders files by date.
 */
package com.daldator.io;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last modification date, the newest first.
 */
public class FileDateComparator implements Comparator<File> {

  @Override
  public int compare(File f1, File f2) {
    return Long.compare(f2.lastModified(), f1.lastModified());
  }
}
