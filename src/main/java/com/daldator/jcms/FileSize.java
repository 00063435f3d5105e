package com.daldator.jcms;

import java.io.Serializable;

/**
 * Sizes of a file in bytes: the file alone, and the file together with its associated files
 * (formats, thumbnails...). QuotaManager caches one per file and subtracts the old value from the
 * new one, so a new FileSize() counts as nothing.
 */
public class FileSize implements Serializable {

  private static final long serialVersionUID = 1L;

  private long size;
  private long fullSize;

  /**
   * An empty size: 0 for the file and 0 with its associated files.
   */
  public FileSize() {
    this(0L, 0L);
  }

  /**
   * @param size the size of the file alone
   * @param fullSize the size of the file and its associated files
   */
  public FileSize(long size, long fullSize) {
    this.size = size;
    this.fullSize = fullSize;
  }

  /**
   * @return the size of the file alone, in bytes
   */
  public long getSize() {
    return size;
  }

  /**
   * @return the size of the file with its associated files, in bytes
   */
  public long getFullSize() {
    return fullSize;
  }

  @Override
  public String toString() {
    return "FileSize[size=" + size + ", fullSize=" + fullSize + "]";
  }

}
