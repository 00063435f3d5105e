/*
 * Replacement, written for this project, for the maker's io library: one difference between three
 * file signatures.
 */
package com.daldator.io;

/**
 * A file that changed from a base signature in a source (e.g. an upgrade), in a target (e.g. the
 * running site), or in both. When both changed it differently, the entry is a conflict.
 */
public class SignatureDiff3Entry extends SignatureDiffEntry {

  private final int targetStatus;
  private final boolean conflict;

  /**
   * @param path the path of the file relative to the signed folder, starting with '/'
   * @param sourceStatus the change from the base in the source
   * @param targetStatus the change from the base in the target
   * @param conflict whether source and target changed the file in different ways
   */
  public SignatureDiff3Entry(String path, int sourceStatus, int targetStatus, boolean conflict) {
    super(path, sourceStatus);
    this.targetStatus = targetStatus;
    this.conflict = conflict;
  }

  public boolean isTargetCreated() {
    return targetStatus == CREATED;
  }

  public boolean isTargetUpdated() {
    return targetStatus == UPDATED;
  }

  public boolean isTargetDeleted() {
    return targetStatus == DELETED;
  }

  /**
   * @return whether the source and the target changed the file in different ways
   */
  public boolean isConflict() {
    return conflict;
  }

  @Override
  public String toString() {
    return path + " (source " + statusName(sourceStatus) + ", target " + statusName(targetStatus)
        + (conflict ? ", conflict" : "") + ")";
  }
}
