/*
 * Represents an edit-mask field status as an integer level from 0 (default) to 4 (required),
 * offered through five shared constants. addStatus merges another status into this one by keeping
 * the higher level. It changes the receiver, so the copy constructor gives a separate instance to
 * merge into without altering a shared constant.
 */
package com.daldator.jcms;

/*
 * Class that describes the status of a field edit mask.
 */
public class FieldStatus {
  private static int         DEFAULT_STATUS      = 0;
  private static int         HIDDEN_STATUS       = 1;
  private static int         DISABLED_STATUS     = 2;
  private static int         EDITABLE_STATUS     = 3;
  private static int         REQUIRED_STATUS     = 4;

  public static FieldStatus  DEFAULT            = new FieldStatus(DEFAULT_STATUS);

  public static FieldStatus  HIDDEN             = new FieldStatus(HIDDEN_STATUS);

  public static FieldStatus  DISABLED           = new FieldStatus(DISABLED_STATUS);

  public static FieldStatus  EDITABLE           = new FieldStatus(EDITABLE_STATUS);

  public static FieldStatus  REQUIRED           = new FieldStatus(REQUIRED_STATUS);

  private int                status;

  private FieldStatus(int status) {
    this.status = status;
  }

  public FieldStatus(FieldStatus fstatus) {
    this.status = fstatus.status;
  }

  @Override
  public String toString() {
    return "[status: " + status + "]";
  }

  /**
   * A null or default argument leaves this status unchanged; otherwise the higher level wins, so
   * EDITABLE (3) merged with HIDDEN (1) stays 3, and HIDDEN merged with REQUIRED (4) becomes 4.
   */
  public void addStatus(FieldStatus fstatus) {
    if (fstatus == null || fstatus.isDefault()) {
      return;
    }
    // Overide if current status is default
    if (this.isDefault()) {
      this.status = fstatus.status;
    }
    // Take max status
    this.status = Math.max(this.status, fstatus.status);
  }

  public boolean isDefault() {
    return (this.status == DEFAULT_STATUS);
  }

  public boolean isHidden() {
    return (!this.isDefault() && this.status == HIDDEN_STATUS);
  }

  public boolean isDisabled() {
    return (!this.isDefault() && this.status == DISABLED_STATUS);
  }

  public boolean isEditable() {
    return (!this.isDefault() && this.status == EDITABLE_STATUS);
  }

  public boolean isRequired() {
    return (!this.isDefault() && this.status == REQUIRED_STATUS);
  }
}
