/*
 * Holds one period's access statistics for a report: five counters plus five keyed top maps, one
 * of which (contentTop) stores serialized ContentTopValue strings instead of integers.
 * aggregateUridData folds another AccessReportMetric into this one by adding its counters and
 * merging each top map through AnalyticsManager. checkAbsoluteMetrics does nothing, so no value is
 * carried over from earlier reports. initializeDBDataCollections has Hibernate load all five maps
 * so they can be read after the loading session ends.
 */
package com.daldator.jcms.analytics.metric;

import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.ContentTopValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;

public class AccessReportMetric extends AbstractReportMetric {
  
  /**
   * Counters are added together, not overwritten, when another report is merged in
   * aggregateUridData.
   */
  long visitCount = 0;
  long visitorCount = 0;
  long loggedVisitorCount = 0;
  long downloadCount = 0;
  long printViewCount = 0;
  
  /**
   * Keyed count maps; each is merged with the matching map of another report by
   * AnalyticsManager.aggregateKeyIntegerMap in aggregateUridData.
   */
  Map<String, Integer> memberTop = new HashMap<String, Integer>();
  Map<String, Integer> portalCategoryTop = new HashMap<String, Integer>();
  /**
   * Unlike the other top maps, the values here are serialized ContentTopValue entries, so they are only
   * merged after deserialization.
   */
  Map<String, String> contentTop = new HashMap<String, String>();
  Map<String, Integer> anonymousPageTop = new HashMap<String, Integer>();
  Map<String, Integer> workspaceTop = new HashMap<String, Integer>();

  public long getVisitCount() {
    return visitCount;
  }
  public void setVisitCount(long visitCount) {
    this.visitCount = visitCount;
  }
  
  public long getVisitorCount() {
    return visitorCount;
  }
  public void setVisitorCount(long visitorCount) {
    this.visitorCount = visitorCount;
  }
  
  public long getLoggedVisitorCount() {
    return loggedVisitorCount;
  }
  public void setLoggedVisitorCount(long loggedVisitorCount) {
    this.loggedVisitorCount = loggedVisitorCount;
  }
  
  public long getDownloadCount() {
    return downloadCount;
  }
  public void setDownloadCount(long downloadCount) {
    this.downloadCount = downloadCount;
  }
  
  public long getPrintViewCount() {
    return printViewCount;
  }
  public void setPrintViewCount(long printViewCount) {
    this.printViewCount = printViewCount;
  }

  public Map<String, Integer> getMemberTop() {
    return memberTop;
  }
  public void setMemberTop(Map<String, Integer> memberTop) {
    this.memberTop = memberTop;
  }
  
  public Map<String, Integer> getPortalCategoryTop() {
    return portalCategoryTop;
  }
  public void setPortalCategoryTop(Map<String, Integer> portalCategoryTop) {
    this.portalCategoryTop = portalCategoryTop;
  }
  
  public Map<String, Integer> getAnonymousPageTop() {
    return anonymousPageTop;
  }
  public void setAnonymousPageTop(Map<String, Integer> anonymousPageTop) {
    this.anonymousPageTop = anonymousPageTop;
  }

  public Map<String, String> getContentTop() {
    return contentTop;
  }
  public void setContentTop(Map<String, String> contentTop) {
    this.contentTop = contentTop;
  }
  
  public Map<String, Integer> getWorkspaceTop() {
    return workspaceTop;
  }
  public void setWorkspaceTop(Map<String, Integer> workspaceTop) {
    this.workspaceTop = workspaceTop;
  }
  
  /**
   * Forces Hibernate to load every map, contentTop included, so toString and aggregation can read
   * them without an open session.
   */
  @Override
  public void initializeDBDataCollections() {
    Hibernate.initialize(memberTop);
    Hibernate.initialize(portalCategoryTop);
    Hibernate.initialize(contentTop);
    Hibernate.initialize(anonymousPageTop);
    Hibernate.initialize(workspaceTop);
  }

  @Override
  public String toString() {
    return "AccessReportMetric [ startDate=" + getStartDate() + ", endDate=" + getEndDate() + ", reportDate=" + getReportDate() + ", urid=" + getUrid() + ", workspaceId=" + getWorkspaceId() + ", visitCount=" + visitCount + ", visitorCount=" + visitorCount + ", loggedVisitorCount=" + loggedVisitorCount + ", downloadCount=" + downloadCount + ", printViewCount=" + printViewCount + ", memberTop=" + memberTop + ", portalCategoryTop=" + portalCategoryTop + ",contentTop=" + contentTop + ",workspaceTop=" + workspaceTop + ",anonymousPageTop=" + anonymousPageTop + ",  rowId=" + getRowId() + "]";
  }
  
  /**
   * Left empty: unlike the account and admin metrics, no field here is rebuilt from previous
   * reports.
   */
  @Override
  public void checkAbsoluteMetrics(List<AbstractReportMetric> previousReportMetrics) {
    // nothing to do...
  }
  
  @Override
  public void aggregateUridData(AbstractReportMetric newReport) {
    // A report of another metric type is ignored and this object stays unchanged.
    if (!(newReport instanceof AccessReportMetric)) {
      return;
    }

    AccessReportMetric newAccessReport = (AccessReportMetric) newReport;
    // Each counter adds up: a report with visitCount 4 merged with one of 10 ends with 14.
    visitCount += newAccessReport.getVisitCount();
    visitorCount += newAccessReport.getVisitorCount();
    loggedVisitorCount += newAccessReport.getLoggedVisitorCount();
    downloadCount += newAccessReport.getDownloadCount();
    printViewCount += newAccessReport.getPrintViewCount();
    
    // The four integer maps go through the shared key merge; contentTop cannot, because its values
    // are strings, and takes the path below.
    AnalyticsManager.aggregateKeyIntegerMap(memberTop, newAccessReport.getMemberTop());
    AnalyticsManager.aggregateKeyIntegerMap(portalCategoryTop, newAccessReport.getPortalCategoryTop());
    AnalyticsManager.aggregateKeyIntegerMap(anonymousPageTop, newAccessReport.getAnonymousPageTop());
    AnalyticsManager.aggregateKeyIntegerMap(workspaceTop, newAccessReport.getWorkspaceTop());
    
    // Both sides are deserialized so the ContentTopValue entries can be merged before they are turned
    // back into strings.
    Map<String, ContentTopValue> mapUridTop = AnalyticsManager.getDeserializedContentTopMap(this.contentTop);
    Map<String, ContentTopValue> newMapUridTop = AnalyticsManager.getDeserializedContentTopMap(newAccessReport.getContentTop());
    
    // After this call mapUridTop holds the combined entries of both reports, which are then
    // serialized back into contentTop.
    AnalyticsManager.aggregateKeyContentTopMap(mapUridTop, newMapUridTop);
    // Clearing and refilling the existing map, instead of assigning a new one to the field, keeps
    // the same Map instance that getContentTop returned or setContentTop stored.
    this.contentTop.clear();
    this.contentTop.putAll(AnalyticsManager.getSerializedContentTopMap(mapUridTop));
  }
  
}
