/*
 * Replacement, written for this project, for the maker's io library: one difference between two
 * file signatures.
 */
package com.daldator.io;

import java.io.File;

/**
 * A file that differs between a first signature (the base) and a second one (the source): created,
 * updated or deleted in the source.
 */
public class SignatureDiffEntry implements Comparable<SignatureDiffEntry> {

  /** The file was not changed. */
  public static final int UNCHANGED = 0;
  /** The file is new. */
  public static final int CREATED = 1;
  /** The file content changed. */
  public static final int UPDATED = 2;
  /** The file was removed. */
  public static final int DELETED = 3;

  protected final String path;
  protected final int sourceStatus;

  /**
   * @param path the path of the file relative to the signed folder, starting with '/'
   * @param sourceStatus the change in the source: {@link #CREATED}, {@link #UPDATED},
   *          {@link #DELETED} or {@link #UNCHANGED}
   */
  public SignatureDiffEntry(String path, int sourceStatus) {
    this.path = path;
    this.sourceStatus = sourceStatus;
  }

  /**
   * @return the file, as a path relative to the signed folder (starting with '/')
   */
  public File getFile() {
    return new File(path);
  }

  public boolean isSourceCreated() {
    return sourceStatus == CREATED;
  }

  public boolean isSourceUpdated() {
    return sourceStatus == UPDATED;
  }

  static String statusName(int status) {
    switch (status) {
      case CREATED:
        return "created";
      case UPDATED:
        return "updated";
      case DELETED:
        return "deleted";
      default:
        return "unchanged";
    }
  }

  @Override
  public int compareTo(SignatureDiffEntry o) {
    return path.compareTo(o.path);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SignatureDiffEntry && getClass() == o.getClass() && path.equals(((SignatureDiffEntry) o).path);
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  @Override
  public String toString() {
    return path + " (source " + statusName(sourceStatus) + ")";
  }
}
