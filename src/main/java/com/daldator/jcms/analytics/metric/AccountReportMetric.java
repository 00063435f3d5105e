/*
 * Records account figures for four groups (account, contact, disabled, guest), each as a long
 * total plus int create, update and delete counts. aggregateUridData replaces every field with the
 * incoming report's values instead of adding them, so the last report merged wins.
 * checkAbsoluteMetrics fills any total still at 0 from the last report in a list of earlier ones,
 * moving that report's total forward by its creates minus its deletes. No collections need
 * loading, so initializeDBDataCollections is empty.
 */
package com.daldator.jcms.analytics.metric;

import com.daldator.util.Util;

import java.util.List;

public class AccountReportMetric extends AbstractReportMetric {

  /**
   * Absolute total, unlike the per-period create, update and delete counts that follow;
   * checkAbsoluteMetrics derives it when it is still 0.
   */
  long accountCount;
  int accountCreateCount;
  int accountUpdateCount;
  int accountDeleteCount;

  long contactCount;
  int contactCreateCount;
  int contactUpdateCount;
  int contactDeleteCount;
  
  long disabledCount;
  int disabledCreateCount;
  int disabledUpdateCount;
  int disabledDeleteCount;
  
  long guestCount;
  int guestCreateCount;
  int guestUpdateCount;
  int guestDeleteCount;

  public long getAccountCount() {
    return accountCount;
  }
  public void setAccountCount(long accountCount) {
    this.accountCount = accountCount;
  }
  
  public int getAccountCreateCount() {
    return accountCreateCount;
  }
  public void setAccountCreateCount(int accountCreateCount) {
    this.accountCreateCount = accountCreateCount;
  }
  
  public int getAccountUpdateCount() {
    return accountUpdateCount;
  }
  public void setAccountUpdateCount(int accountUpdateCount) {
    this.accountUpdateCount = accountUpdateCount;
  }
  
  public int getAccountDeleteCount() {
    return accountDeleteCount;
  }
  public void setAccountDeleteCount(int accountDeleteCount) {
    this.accountDeleteCount = accountDeleteCount;
  }

  public long getContactCount() {
    return contactCount;
  }
  public void setContactCount(long contactCount) {
    this.contactCount = contactCount;
  }
  
  public int getContactCreateCount() {
    return contactCreateCount;
  }
  public void setContactCreateCount(int contactCreateCount) {
    this.contactCreateCount = contactCreateCount;
  }
  
  public int getContactUpdateCount() {
    return contactUpdateCount;
  }
  public void setContactUpdateCount(int contactUpdateCount) {
    this.contactUpdateCount = contactUpdateCount;
  }
  
  public int getContactDeleteCount() {
    return contactDeleteCount;
  }
  public void setContactDeleteCount(int contactDeleteCount) {
    this.contactDeleteCount = contactDeleteCount;
  }

  public long getDisabledCount() {
    return disabledCount;
  }
  public void setDisabledCount(long disabledCount) {
    this.disabledCount = disabledCount;
  }
  
  public int getDisabledCreateCount() {
    return disabledCreateCount;
  }
  public void setDisabledCreateCount(int disabledCreateCount) {
    this.disabledCreateCount = disabledCreateCount;
  }
  
  public int getDisabledUpdateCount() {
    return disabledUpdateCount;
  }
  public void setDisabledUpdateCount(int disabledUpdateCount) {
    this.disabledUpdateCount = disabledUpdateCount;
  }
  
  public int getDisabledDeleteCount() {
    return disabledDeleteCount;
  }
  public void setDisabledDeleteCount(int disabledDeleteCount) {
    this.disabledDeleteCount = disabledDeleteCount;
  }
  
  public long getGuestCount() {
    return guestCount;
  }
  public void setGuestCount(long guestCount) {
    this.guestCount = guestCount;
  }
  
  public int getGuestCreateCount() {
    return guestCreateCount;
  }
  public void setGuestCreateCount(int guestCreateCount) {
    this.guestCreateCount = guestCreateCount;
  }
  
  public int getGuestUpdateCount() {
    return guestUpdateCount;
  }
  public void setGuestUpdateCount(int guestUpdateCount) {
    this.guestUpdateCount = guestUpdateCount;
  }
  
  public int getGuestDeleteCount() {
    return guestDeleteCount;
  }
  public void setGuestDeleteCount(int guestDeleteCount) {
    this.guestDeleteCount = guestDeleteCount;
  }

  @Override
  public void initializeDBDataCollections() {
    /* Nothing */
  }
  
  @Override
  public void checkAbsoluteMetrics(List<AbstractReportMetric> previousReportMetrics) {
    // With no earlier reports there is nothing to derive from, so every total keeps its current
    // value, zero included.
    if (Util.isEmpty(previousReportMetrics)) {
      return;
    }

    // Only the list's last element serves as the base; whichever report sits there determines all
    // four derived totals.
    AbstractReportMetric absoluteReport = previousReportMetrics.get(previousReportMetrics.size() - 1);
    // A base of another metric type leaves every total unchanged.
    if (!(absoluteReport instanceof AccountReportMetric)) {
      return;
    }
    
    AccountReportMetric accountAbsoluteReport = (AccountReportMetric) absoluteReport;
    
    // Only a total still at 0 is derived; a nonzero total already on this report is kept. Example:
    // base accountCount 120 with 7 created and 3 deleted gives 124; the update count plays no
    // part.
    if (this.accountCount == 0) {
      this.accountCount = accountAbsoluteReport.getAccountCount() +
          accountAbsoluteReport.getAccountCreateCount() -
          accountAbsoluteReport.getAccountDeleteCount();
    }
    
    // Same rule for contacts, e.g. base 40 + 2 created - 5 deleted = 37.
    if (this.contactCount == 0) {
      this.contactCount = accountAbsoluteReport.getContactCount() +
          accountAbsoluteReport.getContactCreateCount() -
          accountAbsoluteReport.getContactDeleteCount();
    }
    
    // Same rule for disabled accounts; each group is checked on its own, so some totals may be
    // derived while others keep their own values.
    if (this.disabledCount == 0) {
      this.disabledCount = accountAbsoluteReport.getDisabledCount() +
          accountAbsoluteReport.getDisabledCreateCount() -
          accountAbsoluteReport.getDisabledDeleteCount();
    }
    
    // Same rule for guests, e.g. base 15 + 0 created - 0 deleted = 15, since no change in the base
    // period leaves the total as it was.
    if (this.guestCount == 0) {
      this.guestCount = accountAbsoluteReport.getGuestCount() +
          accountAbsoluteReport.getGuestCreateCount() -
          accountAbsoluteReport.getGuestDeleteCount();
    }
  }
  
  @Override
  public void aggregateUridData(AbstractReportMetric newReport) {
    // Reports of another metric type are ignored.
    if (!(newReport instanceof AccountReportMetric)) {
      return;
    }

    AccountReportMetric accountMetrics = (AccountReportMetric) newReport;
    
    // Every field is overwritten, not summed: merging reports whose accountCreateCount is 4 and
    // then 6 leaves 6, and the order of merging decides the result.
    this.accountCount = accountMetrics.getAccountCount();
    this.accountCreateCount = accountMetrics.getAccountCreateCount();
    this.accountUpdateCount = accountMetrics.getAccountUpdateCount();
    this.accountDeleteCount = accountMetrics.getAccountDeleteCount();
    
    this.contactCount = accountMetrics.getContactCount();
    this.contactCreateCount = accountMetrics.getContactCreateCount();
    this.contactUpdateCount = accountMetrics.getContactUpdateCount();
    this.contactDeleteCount = accountMetrics.getContactDeleteCount();
    
    this.disabledCount = accountMetrics.getDisabledCount();
    this.disabledCreateCount = accountMetrics.getDisabledCreateCount();
    this.disabledUpdateCount = accountMetrics.getDisabledUpdateCount();
    this.disabledDeleteCount = accountMetrics.getDisabledDeleteCount();
    
    this.guestCount = accountMetrics.getGuestCount();
    this.guestCreateCount = accountMetrics.getGuestCreateCount();
    this.guestUpdateCount = accountMetrics.getGuestUpdateCount();
    this.guestDeleteCount = accountMetrics.getGuestDeleteCount();
  }

}
