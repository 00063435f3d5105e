/*
 * Holds one report's technical request figures (counters, an average access time and six keyed
 * maps) and merges another report's figures into itself. aggregateUridData adds the counters,
 * recomputes averageAccessTime as a mean weighted by request count, and merges five integer-count
 * maps through AnalyticsManager.aggregateKeyIntegerMap. It merges the string-valued slowRequestTop
 * by deserializing both sides, combining them and serializing the result back.
 * initializeDBDataCollections loads all six maps through Hibernate, and checkAbsoluteMetrics does
 * nothing for this type.
 */
package com.daldator.jcms.analytics.metric;

import com.daldator.jcms.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;

public class TechnicalReportMetric extends AbstractReportMetric {

  int requestCount;

  int requestBotCount;

  int rssAccessCount;

  int openAPICount;

  int authFailCount;

  int csrfCount;

  /**
   * Mean access time over requestCount requests, held as an int, so each recomputation truncates
   * toward zero.
   */
  int averageAccessTime;

  Map<String, Integer> browserTop = new HashMap<String, Integer>();

  Map<String, Integer> osTop = new HashMap<String, Integer>();

  Map<String, Integer> zoneTop = new HashMap<String, Integer>();

  Map<String, Integer> referrerTop = new HashMap<String, Integer>();
  
  /**
   * Unlike the other maps its values are strings, so aggregateUridData merges it through
   * AnalyticsManager's content-top deserialize and serialize helpers rather than by adding
   * integers.
   */
  Map<String, String>  slowRequestTop= new HashMap<String, String>();

  Map<String, Integer> botTop = new HashMap<String, Integer>();

  public TechnicalReportMetric() {
    
  }
  
  public int getRequestCount() {
    return requestCount;
  }

  public void setRequestCount(int requestCount) {
    this.requestCount = requestCount;
  }

  public int getRequestBotCount() {
    return requestBotCount;
  }

  public void setRequestBotCount(int requestBotCount) {
    this.requestBotCount = requestBotCount;
  }

  public int getRssAccessCount() {
    return rssAccessCount;
  }

  public void setRssAccessCount(int rssAccessCount) {
    this.rssAccessCount = rssAccessCount;
  }

  public int getOpenAPICount() {
    return openAPICount;
  }

  public void setOpenAPICount(int openAPICount) {
    this.openAPICount = openAPICount;
  }

  public int getAuthFailCount() {
    return authFailCount;
  }

  public void setAuthFailCount(int authFailCount) {
    this.authFailCount = authFailCount;
  }

  public int getCsrfCount() {
    return csrfCount;
  }

  public void setCsrfCount(int csrfCount) {
    this.csrfCount = csrfCount;
  }

  public int getAverageAccessTime() {
    return averageAccessTime;
  }

  public void setAverageAccessTime(int averageAccessTime) {
    this.averageAccessTime = averageAccessTime;
  }

  public Map<String, Integer> getBrowserTop() {
    return browserTop;
  }

  public void setBrowserTop(Map<String, Integer> browserTop) {
    this.browserTop = browserTop;
  }

  public Map<String, Integer> getBotTop() {
    return botTop;
  }

  public void setBotTop(Map<String, Integer> botTop) {
    this.botTop = botTop;
  }

  public Map<String, Integer> getOsTop() {
    return osTop;
  }

  public void setOsTop(Map<String, Integer> osTop) {
    this.osTop = osTop;
  }

  public Map<String, Integer> getZoneTop() {
    return zoneTop;
  }

  public void setZoneTop(Map<String, Integer> zoneTop) {
    this.zoneTop = zoneTop;
  }

  public Map<String, Integer> getReferrerTop() {
    return referrerTop;
  }

  public void setReferrerTop(Map<String, Integer> referrerTop) {
    this.referrerTop = referrerTop;
  }

  public Map<String, String> getSlowRequestTop() {
    return slowRequestTop;
  }

  public void setSlowRequestTop(Map<String, String> slowRequestTop) {
    this.slowRequestTop = slowRequestTop;
  }
  
  /**
   * Hibernate.initialize forces each map, if it is a lazily loaded persistent collection, to be
   * filled now so it can still be read once the loading session is gone.
   */
  @Override
  public void initializeDBDataCollections() {
    Hibernate.initialize(browserTop);
    Hibernate.initialize(botTop);
    Hibernate.initialize(osTop);
    Hibernate.initialize(zoneTop);
    Hibernate.initialize(referrerTop);
    Hibernate.initialize(slowRequestTop);
  }
  
  @Override
  public String toString(){
    // Inherited fields are read through their getters and appended after this class's own fields.
    return "TechnicalReportMetric [requestCount=" + requestCount + ", requestBotCount=" + requestBotCount + 
        ", rssAccessCount=" + rssAccessCount + ", openAPICount=" + openAPICount + ", authFailCount=" + authFailCount + 
        ", csrfCount=" + csrfCount + ", averageAccessTime=" + averageAccessTime + 
        ", browserTop=" + browserTop + ", botTop=" + botTop + ", osTop=" + osTop + 
        ", zoneTop=" + zoneTop + ", referrerTop=" + referrerTop + ", slowRequestTop=" + slowRequestTop +
        ",  startDate=" + getStartDate() + ", endDate=" + getEndDate() + ", reportDate=" + getReportDate() +
        ", urid=" + getUrid() + ", workspaceId=" + getWorkspaceId() + ", rowId=" + getRowId() + "]";
  }

  @Override
  public void aggregateUridData(AbstractReportMetric metric) {
    // A metric of another subtype is ignored and leaves this object unchanged.
    if (!(metric instanceof TechnicalReportMetric)) {
      return;
    }
    TechnicalReportMetric techReportMetric = (TechnicalReportMetric)metric;
    // requestCount must be updated before the average below, because the average uses the new
    // total as its divisor and derives the earlier count from it.
    requestCount += techReportMetric.getRequestCount();
    requestBotCount += techReportMetric.getRequestBotCount();
    rssAccessCount += techReportMetric.getRssAccessCount();
    openAPICount += techReportMetric.getOpenAPICount();
    authFailCount += techReportMetric.getAuthFailCount();
    csrfCount += techReportMetric.getCsrfCount();
    // Example: this holds average 100 over 10 requests and the incoming metric average 200 over
    // 30, so requestCount is now 40 and the result is (200*30 + 100*10)/40 = 175. The long casts
    // keep the products from overflowing int, and the zero test avoids dividing by zero.
    if (requestCount > 0) {
      // Weighted average: the current average applies to the request count before this aggregation
      averageAccessTime = (int)(((long)techReportMetric.getAverageAccessTime() * techReportMetric.getRequestCount() + (long)averageAccessTime * (requestCount - techReportMetric.getRequestCount())) / requestCount);
    } else {
      // With no requests on either side there is nothing to average, so the average is reset to 0.
      averageAccessTime = 0;
    }
    AnalyticsManager.aggregateKeyIntegerMap(botTop, techReportMetric.getBotTop());
    AnalyticsManager.aggregateKeyIntegerMap(browserTop, techReportMetric.getBrowserTop());
    AnalyticsManager.aggregateKeyIntegerMap(osTop, techReportMetric.getOsTop());
    AnalyticsManager.aggregateKeyIntegerMap(zoneTop, techReportMetric.getZoneTop());
    AnalyticsManager.aggregateKeyIntegerMap(referrerTop, techReportMetric.getReferrerTop());
    // The merged result is built in a separate deserialized map first, because this.slowRequestTop
    // is cleared before the result is written back.
    Map aggregatedDeserializedContenttopMap = AnalyticsManager.getDeserializedContentTopMap(this.slowRequestTop);
    AnalyticsManager.aggregateKeyContentTopMap(aggregatedDeserializedContenttopMap, AnalyticsManager.getDeserializedContentTopMap(techReportMetric.getSlowRequestTop()));
    // clear current
    this.slowRequestTop.clear();
    // Clearing and refilling keeps the same map instance in the field, so a map obtained earlier
    // from getSlowRequestTop shows the merged content.
    this.slowRequestTop.putAll(AnalyticsManager.getSerializedContentTopMap(aggregatedDeserializedContenttopMap));
  }

  /**
   * Every figure here is a per-report count or average merged in aggregateUridData, so there is no
   * absolute total to derive from earlier reports.
   */
  @Override
  public void checkAbsoluteMetrics(List<AbstractReportMetric> previousReports) {
    //Not necessary
  }

}
