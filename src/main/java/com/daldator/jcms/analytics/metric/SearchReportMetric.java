/*
 * Holds search statistics for a period: two int counters and two keyed top maps. aggregateUridData
 * adds another SearchReportMetric's counters to this one and merges its maps through
 * AnalyticsManager, while checkAbsoluteMetrics leaves every value unchanged.
 * initializeDBDataCollections has Hibernate load both maps.
 */
package com.daldator.jcms.analytics.metric;

import com.daldator.jcms.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;

public class SearchReportMetric extends AbstractReportMetric {

  int searchCount;
  int acSearchCount;
  /**
   * Keyed count maps, merged with another report's maps by
   * AnalyticsManager.aggregateKeyIntegerMap.
   */
  Map<String, Integer> textTop = new HashMap<String, Integer>();
  Map<String, Integer> categoryTop = new HashMap<String, Integer>();

  public int getAcSearchCount() {
    return acSearchCount;
  }
  public void setAcSearchCount(int acSearchCount) {
    this.acSearchCount = acSearchCount;
  }

  public int getSearchCount() {
    return searchCount;
  }
  public void setSearchCount(int searchCount) {
    this.searchCount = searchCount;
  }

  public Map<String, Integer> getTextTop() {
    return textTop;
  }
  public void setTextTop(Map<String, Integer> textTop) {
    this.textTop = textTop;
  }

  public Map<String, Integer> getCategoryTop() {
    return categoryTop;
  }
  public void setCategoryTop(Map<String, Integer> categoryTop) {
    this.categoryTop = categoryTop;
  }

  /**
   * Forces both maps to be loaded so they can be read after the loading session ends.
   */
  @Override
  public void initializeDBDataCollections() {
    Hibernate.initialize(textTop);
    Hibernate.initialize(categoryTop);
  }

  @Override
  public String toString() {
    return "SearchReportMetric [searchCount=" + searchCount + ", acSearchCount=" + acSearchCount + ", textTop=" + textTop
        +", categoryTop=" + categoryTop + ",  startDate=" + getStartDate() + ", endDate=" + getEndDate() + ", reportDate="
        + getReportDate() + ", urid=" + getUrid() + ", workspaceId=" + getWorkspaceId() + ", rowId=" + getRowId() + "]";
  }
  
  /**
   * Left empty: no value here is derived from previous reports.
   */
  @Override
  public void checkAbsoluteMetrics(List<AbstractReportMetric> previousReportMetrics) {
    // nothing to do...
  }
  
  @Override
  public void aggregateUridData(AbstractReportMetric newReport) {
    // Reports of another metric type are ignored and this report stays unchanged.
    if (!(newReport instanceof SearchReportMetric)) {
      return;
    }

    SearchReportMetric newSearchReport = (SearchReportMetric) newReport;
    // Counters add up: searchCount 30 merged with 12 gives 42.
    searchCount += newSearchReport.getSearchCount();
    acSearchCount += newSearchReport.getAcSearchCount();
    
    AnalyticsManager.aggregateKeyIntegerMap(textTop, newSearchReport.getTextTop());
    AnalyticsManager.aggregateKeyIntegerMap(categoryTop, newSearchReport.getCategoryTop());
  }

}
