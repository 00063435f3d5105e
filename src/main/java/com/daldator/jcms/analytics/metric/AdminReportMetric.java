/*
 * Records administration figures for four groups (mbr, DBMbr, ws, cs), each as a long total plus
 * int create, update and delete counts, along with two quota values. checkAbsoluteMetrics derives
 * any total still at 0 from the last earlier report as its total plus creates minus deletes, and
 * copies that report's quota values when this report's are 0. aggregateUridData overwrites the
 * group counters with the incoming report's values but keeps the larger of each quota value. No
 * collections need loading, so initializeDBDataCollections is empty.
 */
package com.daldator.jcms.analytics.metric;

import com.daldator.util.Util;

import java.util.List;

public class AdminReportMetric extends AbstractReportMetric {
  
  /**
   * Long total followed by per-period create, update and delete counts; the same layout repeats
   * for the DBMbr, ws and cs groups.
   */
  long mbrCount;
  int mbrCreateCount;
  int mbrUpdateCount;
  int mbrDeleteCount;
  
  /**
   * Handled by the same rules as the mbr group in both checkAbsoluteMetrics and aggregateUridData.
   */
  long DBMbrCount;
  int DBMbrCreateCount;
  int DBMbrUpdateCount;
  int DBMbrDeleteCount;
  
  long wsCount;
  int wsCreateCount;
  int wsUpdateCount;
  int wsDeleteCount;

  long csCount;
  int csCreateCount;
  int csUpdateCount;
  int csDeleteCount;
  
  /**
   * Quota pair: copied without adjustment by checkAbsoluteMetrics and merged by taking the maximum
   * in aggregateUridData.
   */
  long quotaValue;
  long quotaMax;
  
  public long getMbrCount() {
    return mbrCount;
  }
  public void setMbrCount(long mbrCount) {
    this.mbrCount = mbrCount;
  }
  
  public int getMbrCreateCount() {
    return mbrCreateCount;
  }
  public void setMbrCreateCount(int mbrCreateCount) {
    this.mbrCreateCount = mbrCreateCount;
  }
  
  public int getMbrUpdateCount() {
    return mbrUpdateCount;
  }
  public void setMbrUpdateCount(int mbrUpdateCount) {
    this.mbrUpdateCount = mbrUpdateCount;
  }
  
  public int getMbrDeleteCount() {
    return mbrDeleteCount;
  }
  public void setMbrDeleteCount(int mbrDeleteCount) {
    this.mbrDeleteCount = mbrDeleteCount;
  }
  
  public long getWsCount() {
    return wsCount;
  }
  public void setWsCount(long wsCount) {
    this.wsCount = wsCount;
  }
  
  public int getWsCreateCount() {
    return wsCreateCount;
  }
  public void setWsCreateCount(int wsCreateCount) {
    this.wsCreateCount = wsCreateCount;
  }
  
  public int getWsUpdateCount() {
    return wsUpdateCount;
  }
  public void setWsUpdateCount(int wsUpdateCount) {
    this.wsUpdateCount = wsUpdateCount;
  }
  
  public int getWsDeleteCount() {
    return wsDeleteCount;
  }
  public void setWsDeleteCount(int wsDeleteCount) {
    this.wsDeleteCount = wsDeleteCount;
  }
  
  public long getCsCount() {
    return csCount;
  }
  public void setCsCount(long csCount) {
    this.csCount = csCount;
  }
  
  public int getCsCreateCount() {
    return csCreateCount;
  }
  public void setCsCreateCount(int csCreateCount) {
    this.csCreateCount = csCreateCount;
  }
  
  public int getCsUpdateCount() {
    return csUpdateCount;
  }
  public void setCsUpdateCount(int csUpdateCount) {
    this.csUpdateCount = csUpdateCount;
  }
  
  public int getCsDeleteCount() {
    return csDeleteCount;
  }
  public void setCsDeleteCount(int csDeleteCount) {
    this.csDeleteCount = csDeleteCount;
  }
  
  public long getQuotaValue() {
    return quotaValue;
  }
  public void setQuotaValue(long quotaValue) {
    this.quotaValue = quotaValue;
  }
  public long getQuotaMax() {
    return quotaMax;
  }
  public void setQuotaMax(long quotaMax) {
    this.quotaMax = quotaMax;
  }
  public long getDBMbrCount() {
    return DBMbrCount;
  }
  public void setDBMbrCount(long dBMbrCount) {
    DBMbrCount = dBMbrCount;
  }
  public int getDBMbrCreateCount() {
    return DBMbrCreateCount;
  }
  public void setDBMbrCreateCount(int dBMbrCreateCount) {
    DBMbrCreateCount = dBMbrCreateCount;
  }
  public int getDBMbrUpdateCount() {
    return DBMbrUpdateCount;
  }
  public void setDBMbrUpdateCount(int dBMbrUpdateCount) {
    DBMbrUpdateCount = dBMbrUpdateCount;
  }
  public int getDBMbrDeleteCount() {
    return DBMbrDeleteCount;
  }
  public void setDBMbrDeleteCount(int dBMbrDeleteCount) {
    DBMbrDeleteCount = dBMbrDeleteCount;
  }
  
  @Override
  public void initializeDBDataCollections() {
    /* Nothing */
  }
  
  @Override
  public void checkAbsoluteMetrics(List<AbstractReportMetric> previousReportMetrics) {
    // With no earlier reports, every total and quota keeps its current value.
    if (Util.isEmpty(previousReportMetrics)) {
      return;
    }

    // The last element of the list is the base for every derived value; a base of another type
    // leaves this report unchanged.
    AbstractReportMetric absoluteReport = previousReportMetrics.get(previousReportMetrics.size() - 1);
    if (!(absoluteReport instanceof AdminReportMetric)) {
      return;
    }
    
    AdminReportMetric adminAbsoluteReport = (AdminReportMetric) absoluteReport;
    
    // Only a total still at 0 is derived. Example: base mbrCount 50 with 8 created and 2 deleted
    // gives 56; mbrUpdateCount plays no part.
    if (this.mbrCount == 0) {
      this.mbrCount = adminAbsoluteReport.getMbrCount() +
          adminAbsoluteReport.getMbrCreateCount() -
          adminAbsoluteReport.getMbrDeleteCount();
    }
    
    // Same projection for DBMbr, computed independently of mbrCount.
    if (this.DBMbrCount == 0) {
      this.DBMbrCount = adminAbsoluteReport.getDBMbrCount() +
          adminAbsoluteReport.getDBMbrCreateCount() -
          adminAbsoluteReport.getDBMbrDeleteCount();
    }
    
    // Same projection for ws, e.g. base 20 + 3 created - 1 deleted = 22.
    if (this.wsCount == 0) {
      this.wsCount = adminAbsoluteReport.getWsCount() +
          adminAbsoluteReport.getWsCreateCount() -
          adminAbsoluteReport.getWsDeleteCount();
    }
    
    // Same projection for cs, e.g. base 10 + 0 created - 1 deleted = 9.
    if (this.csCount == 0) {
      this.csCount = adminAbsoluteReport.getCsCount() +
          adminAbsoluteReport.getCsCreateCount() -
          adminAbsoluteReport.getCsDeleteCount();
    }
    
    // Quota values are carried over unchanged, with no create or delete adjustment, and only when
    // this report's value is still 0.
    if (this.quotaValue == 0) {
      this.quotaValue = adminAbsoluteReport.getQuotaValue();
    }
    
    if (this.quotaMax == 0) {
      this.quotaMax = adminAbsoluteReport.getQuotaMax();
    }
  }
  
  @Override
  public void aggregateUridData(AbstractReportMetric newReport) {
    // Reports of another metric type are ignored.
    if (!(newReport instanceof AdminReportMetric)) {
      return;
    }

    AdminReportMetric adminMetrics = (AdminReportMetric) newReport;
    
    // Group counters take the incoming report's values, so the last report merged wins: wsCount 12
    // followed by 15 ends as 15, and 15 followed by 12 ends as 12.
    this.mbrCount = adminMetrics.getMbrCount();
    this.mbrCreateCount = adminMetrics.getMbrCreateCount();
    this.mbrUpdateCount = adminMetrics.getMbrUpdateCount();
    this.mbrDeleteCount = adminMetrics.getMbrDeleteCount();
    
    this.DBMbrCount = adminMetrics.getDBMbrCount();
    this.DBMbrCreateCount = adminMetrics.getDBMbrCreateCount();
    this.DBMbrUpdateCount = adminMetrics.getDBMbrUpdateCount();
    this.DBMbrDeleteCount = adminMetrics.getDBMbrDeleteCount();
    
    this.wsCount = adminMetrics.getWsCount();
    this.wsCreateCount = adminMetrics.getWsCreateCount();
    this.wsUpdateCount = adminMetrics.getWsUpdateCount();
    this.wsDeleteCount = adminMetrics.getWsDeleteCount();
    
    this.csCount = adminMetrics.getCsCount();
    this.csCreateCount = adminMetrics.getCsCreateCount();
    this.csUpdateCount = adminMetrics.getCsUpdateCount();
    this.csDeleteCount = adminMetrics.getCsDeleteCount();
    
    // Quotas keep the larger value whatever the merge order: quotaValue 300 merged with 250 stays
    // 300, and so does 250 merged with 300.
    this.quotaValue = Math.max(this.quotaValue, adminMetrics.getQuotaValue());
    this.quotaMax = Math.max(this.quotaMax, adminMetrics.getQuotaMax());
  }
  
}
