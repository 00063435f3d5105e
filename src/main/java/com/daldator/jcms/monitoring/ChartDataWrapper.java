/*
 * Holds the restart events and the set of time series that one monitoring chart is built from,
 * tied to a lang value. The constructor creates every series at once, each named by JcmsUtil.glp
 * from lang and a fixed key. The getters therefore never return null unless a setter stored null.
 * Callers receive each series and the restart list through the getters and fill them there.
 */
package com.daldator.jcms.monitoring;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.chart.series.TimeChartSeries;

import java.util.ArrayList;
import java.util.List;

public class ChartDataWrapper {

  /**
   * Read by getTimeSeries while the constructor runs, so it must be set before any series is
   * created. Changing it later through setLang does not rename series that already exist.
   */
  protected String lang;

  /**
   * Starts as a fresh ArrayList. The getter hands back this same list, so callers can add events
   * to it in place.
   */
  protected List<RestartEvent> restartEventList;

  protected TimeChartSeries memUsedSeries;

  protected TimeChartSeries memTotalSeries;

  protected TimeChartSeries memMaxSeries;

  protected TimeChartSeries dataNbrSeries;

  protected TimeChartSeries dbDataNbrSeries;

  protected TimeChartSeries docNbrSeries;

  protected TimeChartSeries requestNbrSeries;

  protected TimeChartSeries allSesSeries;

  protected TimeChartSeries loggedSesSeries;

  protected TimeChartSeries guestSesSeries;

  protected TimeChartSeries robotSesSeries;

  /**
   * Series built from the key monitoring.chart.series.threads-nbr, handled like the other series
   * fields.
   */
  protected TimeChartSeries threadsNbrColl;

  /**
   * Protected, so instances come from subclasses or from this package. lang is assigned first
   * because each getTimeSeries call below reads it to name its series.
   */
  protected ChartDataWrapper(String lang) {
    super();
    this.lang = lang;
    this.restartEventList = new ArrayList<>();
    this.memUsedSeries = getTimeSeries("monitoring.chart.series.mem-used");
    this.memTotalSeries = getTimeSeries("monitoring.chart.series.mem-total");
    this.memMaxSeries = getTimeSeries("monitoring.chart.series.mem-max");
    this.dataNbrSeries = getTimeSeries("monitoring.chart.series.data-nbr");
    this.dbDataNbrSeries = getTimeSeries("monitoring.chart.series.dbdata-nbr");
    this.docNbrSeries = getTimeSeries("monitoring.chart.series.doc-nbr");
    this.requestNbrSeries = getTimeSeries("monitoring.chart.series.request-nbr");
    this.allSesSeries = getTimeSeries("monitoring.chart.series.allses-nbr");
    this.loggedSesSeries = getTimeSeries("monitoring.chart.series.logged-nbr");
    this.guestSesSeries = getTimeSeries("monitoring.chart.series.guest-nbr");
    this.robotSesSeries = getTimeSeries("monitoring.chart.series.robot-nbr");
    this.threadsNbrColl = getTimeSeries("monitoring.chart.series.threads-nbr");
  }

  public String getLang() {
    return this.lang;
  }

  /**
   * Only updates the field; the series built by the constructor keep the names they got from the
   * earlier lang.
   */
  public void setLang(String lang) {
    this.lang = lang;
  }

  public List<RestartEvent> getRestartEventList() {
    return this.restartEventList;
  }

  /**
   * Replaces the held reference, so events later added to the previous list are no longer seen
   * here.
   */
  public void setRestartEventList(List<RestartEvent> restartEventList) {
    this.restartEventList = restartEventList;
  }

  public TimeChartSeries getMemUsedSeries() {
    return this.memUsedSeries;
  }

  public void setMemUsedSeries(TimeChartSeries memUsedSeries) {
    this.memUsedSeries = memUsedSeries;
  }

  public TimeChartSeries getMemTotalSeries() {
    return this.memTotalSeries;
  }

  public void setMemTotalSeries(TimeChartSeries memTotalSeries) {
    this.memTotalSeries = memTotalSeries;
  }

  public TimeChartSeries getMemMaxSeries() {
    return this.memMaxSeries;
  }

  public void setMemMaxSeries(TimeChartSeries memMaxSeries) {
    this.memMaxSeries = memMaxSeries;
  }

  public TimeChartSeries getDataNbrSeries() {
    return this.dataNbrSeries;
  }

  public void setDataNbrSeries(TimeChartSeries dataNbrSeries) {
    this.dataNbrSeries = dataNbrSeries;
  }

  public TimeChartSeries getDbDataNbrSeries() {
    return this.dbDataNbrSeries;
  }

  public void setDbDataNbrSeries(TimeChartSeries dbDataNbrSeries) {
    this.dbDataNbrSeries = dbDataNbrSeries;
  }

  public TimeChartSeries getDocNbrSeries() {
    return this.docNbrSeries;
  }

  public void setDocNbrSeries(TimeChartSeries docNbrSeries) {
    this.docNbrSeries = docNbrSeries;
  }

  public TimeChartSeries getRequestNbrSeries() {
    return this.requestNbrSeries;
  }

  public void setRequestNbrSeries(TimeChartSeries requestNbrSeries) {
    this.requestNbrSeries = requestNbrSeries;
  }

  public TimeChartSeries getAllSesSeries() {
    return this.allSesSeries;
  }

  public void setAllSesSeries(TimeChartSeries allSesSeries) {
    this.allSesSeries = allSesSeries;
  }

  public TimeChartSeries getLoggedSesSeries() {
    return this.loggedSesSeries;
  }

  public void setLoggedSesSeries(TimeChartSeries loggedSesSeries) {
    this.loggedSesSeries = loggedSesSeries;
  }
  
  public TimeChartSeries getGuestSesSeries() {
	return this.guestSesSeries;
	}
  
  public void setGuestSesSeries(TimeChartSeries guestSesSeries) {
	this.guestSesSeries = guestSesSeries;
	}

  public TimeChartSeries getRobotSesSeries() {
	return this.robotSesSeries;
	}

 public void setRobotSesSeries(TimeChartSeries robotSesSeries) {
   this.robotSesSeries = robotSesSeries;
  }
	
  public TimeChartSeries getThreadsNbrColl() {
	return this.threadsNbrColl;
	}
  
  public void setThreadsNbrColl(TimeChartSeries threadsNbrColl) {
	this.threadsNbrColl = threadsNbrColl;
	}

  /**
   * Builds one series whose name is the value JcmsUtil.glp returns for the current lang and the
   * given key.
   */
  private TimeChartSeries getTimeSeries(String key) {
    String name = JcmsUtil.glp(lang, key);
    return new TimeChartSeries(name);
  }
}
