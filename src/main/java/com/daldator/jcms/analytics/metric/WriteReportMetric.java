/*
 * Holds one report's write-activity figures for publications, documents and categories: absolute
 * totals (pubCount, docCount, catCount) next to create, update and delete counters, plus three
 * keyed maps. aggregateUridData overwrites each total with the incoming metric's value while
 * adding the counters and merging the maps. So after a series of merges the counters hold sums and
 * each total is that of the last metric merged. checkAbsoluteMetrics fills any total still zero
 * from the last earlier report, and initializeDBDataCollections loads the three maps through
 * Hibernate.
 */
package com.daldator.jcms.analytics.metric;

import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;

public class WriteReportMetric extends AbstractReportMetric {

  /**
   * Absolute publication total; the value 0 is treated by checkAbsoluteMetrics as missing and
   * replaced by a derived total.
   */
  long pubCount;

  int pubCreateCount;

  int pubUpdateCount;

  int pubDeleteCount;

  long docCount;

  int docCreateCount;

  int docUpdateCount;

  int docDeleteCount;

  long catCount;

  int catCreateCount;

  int catUpdateCount;

  int catDeleteCount;

  Map<String, Integer> publicationTypeTop = new HashMap<String, Integer>();

  /**
   * String-valued map handled through AnalyticsManager's content-top deserialize and serialize
   * helpers, unlike the two integer-count maps.
   */
  Map<String, String>  publicationLikeTop  = new HashMap<String, String>();
  
  Map<String, Integer> memberTop = new HashMap<String, Integer>();

  public WriteReportMetric() {
    
  }
  
  public long getPubCount() {
    return pubCount;
  }

  public void setPubCount(long pubCount) {
    this.pubCount = pubCount;
  }

  public int getPubCreateCount() {
    return pubCreateCount;
  }

  public void setPubCreateCount(int pubCreateCount) {
    this.pubCreateCount = pubCreateCount;
  }

  public int getPubDeleteCount() {
    return pubDeleteCount;
  }

  public void setPubDeleteCount(int pubDeleteCount) {
    this.pubDeleteCount = pubDeleteCount;
  }

  public long getDocCount() {
    return docCount;
  }

  public void setDocCount(long docCount) {
    this.docCount = docCount;
  }

  public int getDocCreateCount() {
    return docCreateCount;
  }

  public void setDocCreateCount(int docCreateCount) {
    this.docCreateCount = docCreateCount;
  }

  public int getDocDeleteCount() {
    return docDeleteCount;
  }

  public void setDocDeleteCount(int docDeleteCount) {
    this.docDeleteCount = docDeleteCount;
  }

  public long getCatCount() {
    return catCount;
  }

  public void setCatCount(long catCount) {
    this.catCount = catCount;
  }

  public int getCatCreateCount() {
    return catCreateCount;
  }

  public void setCatCreateCount(int catCreateCount) {
    this.catCreateCount = catCreateCount;
  }

  public int getCatDeleteCount() {
    return catDeleteCount;
  }

  public void setCatDeleteCount(int catDeleteCount) {
    this.catDeleteCount = catDeleteCount;
  }

  public int getPubUpdateCount() {
    return pubUpdateCount;
  }

  public void setPubUpdateCount(int pubUpdateCount) {
    this.pubUpdateCount = pubUpdateCount;
  }

  public int getDocUpdateCount() {
    return docUpdateCount;
  }

  public void setDocUpdateCount(int docUpdateCount) {
    this.docUpdateCount = docUpdateCount;
  }

  public int getCatUpdateCount() {
    return catUpdateCount;
  }
  
  public void setCatUpdateCount(int catUpdateCount) {
    this.catUpdateCount = catUpdateCount;
  }

  public Map<String, Integer> getPublicationTypeTop() {
    return publicationTypeTop;
  }

  public void setPublicationTypeTop(Map<String, Integer> publicationTypeTop) {
    this.publicationTypeTop = publicationTypeTop;
  }

  public Map<String, Integer> getMemberTop() {
    return memberTop;
  }

  public void setMemberTop(Map<String, Integer> memberTop) {
    this.memberTop = memberTop;
  }

  public Map<String, String>  getPublicationLikeTop() {
    return publicationLikeTop;
  }
 
  public void setPublicationLikeTop(Map<String, String>  publicationLikeTop) {
    this.publicationLikeTop = publicationLikeTop;
  }
  
  @Override
  public void aggregateUridData(AbstractReportMetric metric) {
    // A metric of another subtype is ignored and leaves this object unchanged.
    if (!(metric instanceof WriteReportMetric)) {
      return;
    }
    WriteReportMetric writeReportMetric = (WriteReportMetric)metric;
    // Totals are assigned, not added, because they are absolute counts. Example: merging metrics
    // with pubCount 50 then 60 leaves 60, while pubCreateCount values 3 and 5 sum to 8.
    pubCount = writeReportMetric.getPubCount();
    pubCreateCount += writeReportMetric.getPubCreateCount();
    pubUpdateCount += writeReportMetric.getPubUpdateCount();
    pubDeleteCount += writeReportMetric.getPubDeleteCount();
    docCount = writeReportMetric.getDocCount();
    docCreateCount += writeReportMetric.getDocCreateCount();
    docUpdateCount += writeReportMetric.getDocUpdateCount();
    docDeleteCount += writeReportMetric.getDocDeleteCount();
    catCount = writeReportMetric.getCatCount();
    catCreateCount += writeReportMetric.getCatCreateCount();
    catUpdateCount += writeReportMetric.getCatUpdateCount();
    catDeleteCount += writeReportMetric.getCatDeleteCount();
    // Integer-count maps are merged by AnalyticsManager.aggregateKeyIntegerMap into this object's
    // own maps.
    AnalyticsManager.aggregateKeyIntegerMap(memberTop, writeReportMetric.getMemberTop());
    AnalyticsManager.aggregateKeyIntegerMap(publicationTypeTop, writeReportMetric.getPublicationTypeTop()); 
    if (Util.isEmpty(publicationLikeTop) && Util.notEmpty(writeReportMetric.getPublicationLikeTop())) {
      Map aggregatedDeserializedContenttopMap = AnalyticsManager.getDeserializedContentTopMap(this.publicationLikeTop);
      AnalyticsManager.aggregateKeyContentTopMap(aggregatedDeserializedContenttopMap, AnalyticsManager.getDeserializedContentTopMap(writeReportMetric.getPublicationLikeTop()));
      // clear current
      this.publicationLikeTop.clear();
      this.publicationLikeTop.putAll(AnalyticsManager.getSerializedContentTopMap(aggregatedDeserializedContenttopMap));
    }
  }

  @Override
  public void checkAbsoluteMetrics(List<AbstractReportMetric> previousReports) {
    // When Util.isEmpty reports no previous reports, the totals keep whatever values they already
    // have.
    if (Util.isEmpty(previousReports)) {
      return;
    }
    // Only the last list element is used as the previous report; if it is not a WriteReportMetric,
    // no total is derived.
    AbstractReportMetric lastReport = previousReports.get(previousReports.size()-1);
    if (!(lastReport instanceof WriteReportMetric)) {
      return;
    }
    WriteReportMetric previousWriteReport = (WriteReportMetric)lastReport;
    // Missing absolute counts are derived from the last report
    if (this.pubCount == 0) {
      // The previous total plus its creates minus its deletes. Example: previous pubCount 120, 7
      // created and 2 deleted gives 125. The int counters are widened to long in this arithmetic.
      this.pubCount = previousWriteReport.getPubCount() + previousWriteReport.getPubCreateCount() - previousWriteReport.getPubDeleteCount();
    }
    if (this.docCount == 0) {
      this.docCount = previousWriteReport.getDocCount() + previousWriteReport.getDocCreateCount() - previousWriteReport.getDocDeleteCount();
    }
    if (this.catCount == 0) {
      this.catCount = previousWriteReport.getCatCount() + previousWriteReport.getCatCreateCount() - previousWriteReport.getCatDeleteCount();
    }
  }

  @Override
  public void initializeDBDataCollections() {
    // Forces each map, if it is a lazily loaded persistent collection, to load now so it stays
    // readable after the loading session ends.
    Hibernate.initialize(memberTop);
    Hibernate.initialize(publicationTypeTop);
    Hibernate.initialize(publicationLikeTop);
  }

}
