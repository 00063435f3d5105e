package com.daldator.jcms.analytics.metric;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;

import java.util.Date;
import java.util.List;

/**
 * Root of the analytics report metrics stored in the database. A report holds the figures computed
 * by one statistic agent for a period (start and end dates), for a replica (urid, null when all
 * replicas are merged) and for a workspace (null for the whole site). The report date is the date
 * the report was computed.
 */
public abstract class AbstractReportMetric extends Data implements DBData {

  private static final long serialVersionUID = 1L;

  private Date startDate;
  private Date endDate;
  private Date reportDate;
  private String urid;
  private String workspaceId;

  /**
   * Completes the absolute figures (totals) of this report, which the agents only know as deltas,
   * from the previous reports, sorted from the oldest to the newest.
   *
   * @param previousReportMetrics the previous reports of the same kind, may be empty
   */
  public abstract void checkAbsoluteMetrics(List<AbstractReportMetric> previousReportMetrics);

  /**
   * Merges into this report the report of the same period computed on another replica.
   *
   * @param newReport the report to merge; a report of another kind is ignored
   */
  public abstract void aggregateUridData(AbstractReportMetric newReport);

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public Date getReportDate() {
    return reportDate;
  }

  public void setReportDate(Date reportDate) {
    this.reportDate = reportDate;
  }

  public String getUrid() {
    return urid;
  }

  public void setUrid(String urid) {
    this.urid = urid;
  }

  public String getWorkspaceId() {
    return workspaceId;
  }

  public void setWorkspaceId(String workspaceId) {
    this.workspaceId = workspaceId;
  }

}
