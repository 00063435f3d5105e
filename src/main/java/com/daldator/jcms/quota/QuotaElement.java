/*
 * Holds a workspace quota: the used amount, the maximum and an alert threshold in percent. From
 * these it derives the usage percentage and the alert and over-quota flags.
 */
package com.daldator.jcms.quota;

import com.daldator.jcms.workspace.Workspace;

public class QuotaElement {

  // =========== ATTRIBUTE =============================
  private Workspace workspace;
  private long quota;
  private long quotaMaxValue;
  private int alertThreshold;

  // =========== GETTER & SETTER =======================

  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  public long getQuota() {
    return quota;
  }

  public void setQuota(long quota) {
    this.quota = quota;
  }

  public long getQuotaMaxValue() {
    return quotaMaxValue;
  }

  public void setQuotaMaxValue(long quotaMaxValue) {
    this.quotaMaxValue = quotaMaxValue;
  }

  public int getAlertThreshold() {
    return alertThreshold;
  }

  public void setAlertThreshold(int alertThreshold) {
    this.alertThreshold = alertThreshold;
  }

  // =========== CONSTRUCTOR ===========================

  public QuotaElement(Workspace workspace, long quota, long quotaMaxValue, int alertThreshold) {
    this.workspace = workspace;
    this.quota = quota;
    this.quotaMaxValue = quotaMaxValue;
    this.alertThreshold = alertThreshold;

    // The threshold must lie between 0 and 100 inclusive; any other value throws.
    if (alertThreshold < 0 || alertThreshold > 100) {
      throw new IllegalArgumentException("AlertThreshold parameter is a percentage and must be between 0 and 100.");
    }
  }

  // =========== TOOLS =================================

  public boolean isAlert() {
    // Strictly greater: with a threshold of 80, exactly 80 percent raises no alert.
    return getPercentage() > alertThreshold;
  }

  public boolean isOver() {
    // A quota exactly at its maximum gives 100 and is not over.
    return getPercentage() > 100.0f;
  }

  public float getPercentage() {
    // Integer division happens before the float conversion, so fractions are dropped: 1 of 3 gives
    // 33.0. A maximum of zero or less gives 0, so such a quota never alerts and is never over.
    return (quotaMaxValue <= 0) ? 0.0f : (100L * quota) / quotaMaxValue;
  }

}
