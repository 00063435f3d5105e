/*
 * Builds a monitoring chart image for a date range and saves it as a JPEG temporary file.
 * getJpegChart calls createChart, which reads events from the MonitoringManager and passes them to
 * getChartData, which fills one JFreeChart time series per measured quantity inside a ChartData
 * holder. createChart then stacks six subplots that share one date axis: memory, restart markers,
 * requests, sessions, object counts and threads. getTimeSeriesCollection wraps series for
 * JFreeChart, and addTimeSeriesCollection layers extra datasets onto a subplot, each with its own
 * colored renderer. Labels are localized through JcmsUtil.glp with the language key derived from
 * the caller's locale.
 */
package com.daldator.jcms.monitoring;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.util.Util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.MovingAverage;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

public class MonitoringChart {

  public static final String REVISION = "$Revision: 52696 $";

  /**
   * RGB equivalents of the HTML named colors, reused by the role constants below.
   */
  private static Color HTML_RED=new Color(255,0,0);
  private static Color HTML_BLUE=new Color(0,0,255);
  private static Color HTML_GREEN=new Color(0,128,0);
  private static Color HTML_ORANGE=new Color(255,165,0);
  private static Color HTML_BROWN=new Color(165,42,42);
  private static Color HTML_YELLOW=new Color(255,255,0);
  private static Color HTML_PINK=new Color(255,192,203);
  private static Color HTML_GAINSBORO=new Color(220,220,220);
  
  /**
   * Alpha 100 of 255 makes red areas and lines partly see-through, so lines drawn on the same
   * subplot stay visible through them.
   */
  private static Color TRANSPARENT_RED=new Color(255,0,0,100);
  
  //TODO: Refactor colors names
  private static final Color CHARTBG 		     = HTML_GAINSBORO;
  private static final Color SUBPLOTBG 		     = Color.WHITE;
  private static final Color SUBPLOTGRID       = Color.LIGHT_GRAY;
  /**
   * Used memory is drawn as a translucent filled area, and the total-memory line is drawn over it
   * in blue.
   */
  private static final Color MEM_USED_COLOR      = TRANSPARENT_RED; 
  private static final Color MEM_TOTAL_COLOR     = HTML_BLUE;
  private static final Color RESTART_COLOR       = Color.GRAY; 
  private static final Color REQUEST_COLOR       = TRANSPARENT_RED; 
  private static final Color REQUEST_MAV_COLOR   = HTML_BLUE; 
  private static final Color ALL_SESSION_COLOR   = HTML_RED; 
  private static final Color LOG_SESSION_COLOR   = HTML_BLUE; 
  private static final Color GUE_SESSION_COLOR   = HTML_GREEN; 
  private static final Color ROB_SESSION_COLOR   = HTML_ORANGE; 
  private static final Color DATA_NBR_COLOR      = HTML_RED; 
  private static final Color DBDATA_NBR_COLOR    = HTML_ORANGE; 
  private static final Color UGC_NBR_COLOR       = HTML_PINK; 
  private static final Color CONTENT_NBR_COLOR   = HTML_BLUE; 
  private static final Color DOC_NBR_COLOR       = HTML_GREEN; 
  private static final Color MBR_NBR_COLOR       = HTML_BROWN; 
  private static final Color OTHER_NBR_COLOR     = HTML_YELLOW;
  private static final Color THREADS_NBR_COLOR        = HTML_RED; 
  private static final Color ACTIVE_THREADS_NBR_COLOR = HTML_GREEN; 
  private static final Color DAEMON_THREADS_NBR_COLOR = HTML_BLUE; 
  private static final Color INTERRUPTED_THREADS_NBR_COLOR      = HTML_ORANGE; 

  /**
   * Returns null when createChart yields no chart, and otherwise a new temporary file that the
   * caller owns, because nothing here deletes it.
   */
  public static File getJpegChart(Locale locale, Date d1, Date d2, int width, int height) throws IOException {
    JFreeChart chart = createChart(locale, d1, d2);
    
    if (chart == null) return null;
    
    // The file goes in the default temporary directory, and the random part between prefix and
    // suffix keeps concurrent calls from sharing a file.
    File jpgFile = File.createTempFile("daldator-jcms.monitoring-chart.", ".tmp.jpg");
    // Passing null rendering info means no chart entity data is collected while drawing the image.
    ChartUtilities.saveChartAsJPEG(jpgFile, chart, width, height, null);
    return jpgFile;
  }

  //TODO: Refactor !!!!
  private static JFreeChart createChart(Locale locale, Date startDate, Date endDate) {
    final String lang = I18nUtil.getLanguageKey(locale);
    final MonitoringManager mm = MonitoringManager.getMonitoringManager();

   
    // When no events exist, or the only one is a restart, a Measure of the current state is
    // appended so every subplot has at least one point. This relies on readEvents returning a
    // modifiable list.
    List<Event> events = mm.readEvents(startDate, endDate);
    if (Util.isEmpty(events) || (events.size() == 1 && events.get(0) instanceof RestartEvent)) {
      // Be sure to print at least the current values
      events.add(new Measure(mm));
    }

    //
    // Build chart data
    //
    ChartData data = getChartData(lang, events);

    //
    // Create chart title & time axis
    //
    
    String chartTitle 	= JcmsUtil.glp(lang, "monitoring.chart.title", startDate, endDate);
    String chartSubTitle = JcmsUtil.glp(lang, "monitoring.chart.subtitle", startDate, endDate);
    String elementsAxis = JcmsUtil.glp(lang, "monitoring.chart.axis.time");
    
    // This single axis is the domain of every subplot; each 0.02 margin adds 2% of the range as
    // blank space at both ends.
    DateAxis timeAxis = new DateAxis(elementsAxis);
    timeAxis.setLowerMargin(0.02);
    timeAxis.setUpperMargin(0.02);
 
    //
    // Create combined plot with design settings
    //
    CombinedDomainXYPlot plot = new CombinedDomainXYPlot(timeAxis);
    plot.setOrientation(PlotOrientation.VERTICAL);
    
    //
    // Add memory usage (in Mo) sub plot
    //
    {
      String yMemoryAxis = "";
      // Memory values are megabytes, because getChartData divides bytes by 1024*1024 before adding
      // them.
      NumberAxis rangeAxis = new NumberAxis(yMemoryAxis);
      rangeAxis.setAutoRangeIncludesZero(true);
      
      TimeSeriesCollection dataUsedColl = getTimeSeriesCollection(data.memUsedSeries);
      TimeSeriesCollection dataTotalColl = getTimeSeriesCollection(data.memTotalSeries);
      
      // The used-memory collection is dataset 0 and is drawn by the area renderer set just below;
      // the total is layered on afterwards as a separate dataset.
      XYPlot subplot = new XYPlot(dataUsedColl, timeAxis, rangeAxis, null);
      subplot.setBackgroundPaint(SUBPLOTBG);
      subplot.setDomainGridlinePaint(SUBPLOTGRID);
      subplot.setRangeGridlinePaint(SUBPLOTGRID);
      
      XYAreaRenderer areaRenderer = new XYAreaRenderer();
      
      subplot.setRenderer(areaRenderer);
      subplot.getRenderer(0).setPaint(MEM_USED_COLOR);
            
      addTimeSeriesCollection(subplot, dataTotalColl, MEM_TOTAL_COLOR);
        
      //
      // Adapt tick units regarding axis range
      //
      {
        // Picks a tick spacing near an eighth of the highest value, rounded down to a power of two
        // with a minimum of 2. With an upper bound of 1023 MB, (1023+1)/8 = 128, the loop stops at
        // pow = 128 and ticks fall every 128 MB. With no data range, upper becomes 0.125 and the
        // spacing stays 2.
        Range range = subplot.getDataRange(rangeAxis);
        double upper = (range != null) ? range.getUpperBound() : 0.0;
        upper = (upper + 1) / 8.0;
        long exp = 2;
        for (int pow = 2; pow <= upper; pow <<= 1) {
          exp = pow;
        }
        rangeAxis.setTickUnit(new NumberTickUnit(exp));
      }
      
      // The weights 30, 5, 23, 20, 28 and 18 add up to 124, so this subplot takes about a quarter
      // of the height.
      plot.add(subplot, 30);
    }
    

    //
    // Add restart vertical markers
    //
    {
      String yEmptyAxis = "";
      // This strip only carries restart markers, so its axis shows no ticks or labels and its
      // dataset is a single empty series.
      NumberAxis rangeAxis = new NumberAxis(yEmptyAxis);
      rangeAxis.setTickMarksVisible(false);
      rangeAxis.setTickLabelsVisible(false);
      rangeAxis.setLabelAngle(Math.PI/2.0);
      
      TimeSeries emptyTimeSerie = new TimeSeries("");
      TimeSeriesCollection emptyDataColl = getTimeSeriesCollection(emptyTimeSerie);
      XYPlot subplot = new XYPlot(emptyDataColl, timeAxis, rangeAxis, null);
      subplot.setBackgroundPaint(SUBPLOTBG);
      subplot.setDomainGridlinePaint(SUBPLOTGRID);
      subplot.setRangeGridlinePaint(SUBPLOTGRID);
      subplot.setRenderer(0, new StandardXYItemRenderer());
      subplot.getRenderer(0).setPaint(RESTART_COLOR);

      // Each restart becomes a vertical line at its time in milliseconds on the shared axis, drawn
      // 2 pixels wide with a dash pattern of 3 on and 2 off.
      for (RestartEvent restartEvent : data.restartEventList) {
        Marker marker = new ValueMarker(restartEvent.time);
        marker.setStroke(new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,  10, new float[] {3, 2}, 1));
        marker.setPaint(RESTART_COLOR);
        marker.setLabelAnchor(RectangleAnchor.CENTER);
        marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
        subplot.addDomainMarker(marker);
      }
      
      // The low weight keeps this subplot a thin band between memory and requests.
      plot.add(subplot, 5);
    }
    

    //
    // Add requests usage sub plot
    //
    {
      String yConnectionsAxis = "";
      NumberAxis rangeAxis = new NumberAxis(yConnectionsAxis);
      rangeAxis.setAutoRangeIncludesZero(true);
      
      String requestMAVLabel = JcmsUtil.glp(lang, "monitoring.chart.series.request-mav");
      // The series uses Millisecond periods, so an average over 900000 periods spans 900000 ms, or
      // 15 minutes. Skip 0 means averages start at the first period.
      TimeSeries nbrRequestsMAVTimeSerie = MovingAverage.createMovingAverage(data.requestNbrSeries, 
    		  																																	requestMAVLabel, 
    		  																																	900000, 
    		  																																	0);
      TimeSeriesCollection nbrRequestsMAVColl = getTimeSeriesCollection(nbrRequestsMAVTimeSerie);
      TimeSeriesCollection nbrRequestsColl = getTimeSeriesCollection(data.requestNbrSeries);
      
      // The moving average is dataset 0 and drawn as a thick blue line. The raw counts are added
      // afterwards in translucent red so the trend stays readable.
      XYPlot subplot = new XYPlot(nbrRequestsMAVColl, timeAxis, rangeAxis, null);
      subplot.setBackgroundPaint(SUBPLOTBG);
      subplot.setDomainGridlinePaint(SUBPLOTGRID);
      subplot.setRangeGridlinePaint(SUBPLOTGRID);
      subplot.setRenderer(0, new StandardXYItemRenderer());
      subplot.getRenderer(0).setPaint(REQUEST_MAV_COLOR);
      subplot.getRenderer(0).setStroke(new BasicStroke(2));

      addTimeSeriesCollection(subplot, nbrRequestsColl, REQUEST_COLOR);
      
      ((NumberAxis) subplot.getRangeAxis()).setStandardTickUnits(NumberAxis.createIntegerTickUnits());
      plot.add(subplot, 23);
    }
    
    //
    // Add user sessions usage sub plot
    //
    {
      String yConnectionsAxis = "";
      NumberAxis rangeAxis = new NumberAxis(yConnectionsAxis);
      rangeAxis.setAutoRangeIncludesZero(true);
      
      // The total-sessions series is the sum of the other three, built in getChartData, and it is
      // drawn thicker as dataset 0.
      TimeSeriesCollection allSesColl = getTimeSeriesCollection(data.allSesSeries);
      TimeSeriesCollection logSesColl = getTimeSeriesCollection(data.loggedSesSeries);
      TimeSeriesCollection gueSesColl = getTimeSeriesCollection(data.guestSesSeries);
      TimeSeriesCollection robSesColl = getTimeSeriesCollection(data.robotSesSeries);
      
      XYPlot subplot = new XYPlot(allSesColl, timeAxis, rangeAxis, null);
      subplot.setBackgroundPaint(SUBPLOTBG);
      subplot.setDomainGridlinePaint(SUBPLOTGRID);
      subplot.setRangeGridlinePaint(SUBPLOTGRID);
      subplot.setRenderer(0, new StandardXYItemRenderer());
      subplot.getRenderer(0).setPaint(ALL_SESSION_COLOR);
      subplot.getRenderer(0).setStroke(new BasicStroke(2));

      addTimeSeriesCollection(subplot, logSesColl, LOG_SESSION_COLOR);
      addTimeSeriesCollection(subplot, gueSesColl, GUE_SESSION_COLOR);
      addTimeSeriesCollection(subplot, robSesColl, ROB_SESSION_COLOR);
      
      ((NumberAxis) subplot.getRangeAxis()).setStandardTickUnits(NumberAxis.createIntegerTickUnits());
      plot.add(subplot, 20);
    }
    
    //
    // Add jcms objects number subplot 
    //
    {
      String yConnectionsAxis = "";
      // A logarithmic axis keeps small and large object counts readable together. It cannot show
      // zero or negative values, which is why getChartData only adds counts above zero.
      LogarithmicAxis rangeAxis = new LogarithmicAxis(yConnectionsAxis);
      rangeAxis.setAutoRangeIncludesZero(true);
      
      TimeSeriesCollection dataColl = getTimeSeriesCollection(data.dataNbrSeries);
      TimeSeriesCollection dbDataColl	= getTimeSeriesCollection(data.dbDataNbrSeries);
      TimeSeriesCollection ugcColl    	= getTimeSeriesCollection(data.ugcNbrSeries);
      TimeSeriesCollection contentColl 	= getTimeSeriesCollection(data.contentNbrSeries);
      TimeSeriesCollection docColl 		= getTimeSeriesCollection(data.docNbrSeries);
      TimeSeriesCollection mbrColl     	= getTimeSeriesCollection(data.mbrNbrSeries);
      TimeSeriesCollection otherColl  	= getTimeSeriesCollection(data.otherNbrSeries);
        
      XYPlot subplot = new XYPlot(dataColl, timeAxis, rangeAxis, null);
      subplot.setBackgroundPaint(SUBPLOTBG);
      subplot.setDomainGridlinePaint(SUBPLOTGRID);
      subplot.setRangeGridlinePaint(SUBPLOTGRID);
      subplot.setRenderer(0, new StandardXYItemRenderer());
      subplot.getRenderer(0).setStroke(new BasicStroke(2));
      
      subplot.getRenderer(0).setPaint(DATA_NBR_COLOR);
      
      addTimeSeriesCollection(subplot, dbDataColl, DBDATA_NBR_COLOR);
      addTimeSeriesCollection(subplot, ugcColl, UGC_NBR_COLOR);
      addTimeSeriesCollection(subplot, contentColl, CONTENT_NBR_COLOR);
      addTimeSeriesCollection(subplot, docColl, DOC_NBR_COLOR);
      addTimeSeriesCollection(subplot, mbrColl, MBR_NBR_COLOR);
      addTimeSeriesCollection(subplot, otherColl, OTHER_NBR_COLOR);
      
      plot.add(subplot, 28);
    }
    
    //
    // Add threads number subplot 
    //
    {
      String yConnectionsAxis = "";
      NumberAxis rangeAxis = new NumberAxis(yConnectionsAxis);
      rangeAxis.setAutoRangeIncludesZero(true);
      
      // Thread counts use a linear axis whose range always includes zero.
      TimeSeriesCollection threadsColl = getTimeSeriesCollection(data.threadsNbrColl);
      TimeSeriesCollection activeColl	= getTimeSeriesCollection(data.activeThreadsNbrColl);
      TimeSeriesCollection daemonColl    	= getTimeSeriesCollection(data.daemonThreadsNbrColl);
      TimeSeriesCollection interruptColl 	= getTimeSeriesCollection(data.interruptedThreadsNbrColl);
        
      XYPlot subplot = new XYPlot(threadsColl, timeAxis, rangeAxis, null);
      subplot.setBackgroundPaint(SUBPLOTBG);
      subplot.setDomainGridlinePaint(SUBPLOTGRID);
      subplot.setRangeGridlinePaint(SUBPLOTGRID);
      subplot.setRenderer(0, new StandardXYItemRenderer());
      subplot.getRenderer(0).setStroke(new BasicStroke(2));
      
      subplot.getRenderer(0).setPaint(THREADS_NBR_COLOR);
      
      addTimeSeriesCollection(subplot, activeColl, ACTIVE_THREADS_NBR_COLOR);
      addTimeSeriesCollection(subplot, daemonColl, DAEMON_THREADS_NBR_COLOR);
      addTimeSeriesCollection(subplot, interruptColl, INTERRUPTED_THREADS_NBR_COLOR);
      
      plot.add(subplot, 18);
    }
    
    //
    // Create chart
    //
    JFreeChart chart = new JFreeChart(chartTitle, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
    // The subtitle is added only when its localized text is not empty.
    if (Util.notEmpty(chartSubTitle)) {
      chart.addSubtitle(new TextTitle(chartSubTitle, new Font("SansSerif",Font.PLAIN,12)));
    }
    chart.setBackgroundPaint(CHARTBG);
    chart.setPadding(new RectangleInsets(4.0, 4.0, 4.0, 4.0));

  	return chart;
  }
  
  /**
   * Places the collection at an index one more than the plot's current dataset count, so an
   * earlier dataset and its renderer are never replaced. Every series in the collection is painted
   * in the given color by a fresh line renderer.
   */
  static void addTimeSeriesCollection(XYPlot plot, TimeSeriesCollection seriesColl, Color color) {
    final int index = 1 + plot.getDatasetCount();
    plot.setDataset(index, seriesColl);
    plot.setRenderer(index, new StandardXYItemRenderer());
    plot.getRenderer(index).setPaint(color);
  }
  
  /**
   * Wraps the given series in a new collection in argument order, and returns an empty collection
   * when called with no arguments.
   */
  static TimeSeriesCollection getTimeSeriesCollection(TimeSeries... timeSeries) {
    TimeSeriesCollection seriesColl = new TimeSeriesCollection();
    for (TimeSeries timeSerie : timeSeries) {
      seriesColl.addSeries(timeSerie);
    }
    return seriesColl;
  }

  
  /**
   * Holds one series per plotted quantity plus the restart events, all filled by getChartData and
   * then read by createChart.
   */
  private static class ChartData {
    
    ChartData(String lang) {
      // lang must be assigned before any getTimeSeries call below, because each series name is
      // looked up with it.
      this.lang = lang;
      restartEventList = new ArrayList<>();
      
      memUsedSeries 								= getTimeSeries("monitoring.chart.series.mem-used");
      memTotalSeries 								= getTimeSeries("monitoring.chart.series.mem-total");
      memMaxSeries  								= getTimeSeries("monitoring.chart.series.mem-max");
      
      dataNbrSeries 							  = getTimeSeries("monitoring.chart.series.data-nbr");
      dbDataNbrSeries						    = getTimeSeries("monitoring.chart.series.dbdata-nbr");
      ugcNbrSeries    					      = getTimeSeries("monitoring.chart.series.ugc-nbr");
      contentNbrSeries 					      = getTimeSeries("monitoring.chart.series.content-nbr");
      docNbrSeries 							    = getTimeSeries("monitoring.chart.series.doc-nbr");
      mbrNbrSeries     						    = getTimeSeries("monitoring.chart.series.mbr-nbr");
      otherNbrSeries  					      = getTimeSeries("monitoring.chart.series.other-nbr");
      
      requestNbrSeries							  = getTimeSeries("monitoring.chart.series.request-nbr");
      
      allSesSeries							      =	getTimeSeries("monitoring.chart.series.allses-nbr");
      loggedSesSeries						      = getTimeSeries("monitoring.chart.series.logged-nbr");
      guestSesSeries							    = getTimeSeries("monitoring.chart.series.guest-nbr");
      robotSesSeries							    = getTimeSeries("monitoring.chart.series.robot-nbr");
      
      threadsNbrColl       = getTimeSeries("monitoring.chart.series.threads-nbr"); 
      activeThreadsNbrColl = getTimeSeries("monitoring.chart.series.active-threads-nbr"); 
      daemonThreadsNbrColl = getTimeSeries("monitoring.chart.series.daemon-threads-nbr"); 
      interruptedThreadsNbrColl      = getTimeSeries("monitoring.chart.series.interrupted-threads-nbr"); 
    }
    
    private TimeSeries getTimeSeries(String key) {
      String name = JcmsUtil.glp(lang, key);
      // Adding two values for the same millisecond to one of these series makes JFreeChart throw,
      // so each measure in a range needs a distinct timestamp.
      return new TimeSeries(name, Millisecond.class);
    }
    
    final String lang;
    final List<RestartEvent> 	restartEventList;
 
    final TimeSeries memUsedSeries;
    final TimeSeries memTotalSeries;
    final TimeSeries memMaxSeries;
    
    final TimeSeries dataNbrSeries;
    final TimeSeries dbDataNbrSeries;
    final TimeSeries ugcNbrSeries;  
    final TimeSeries contentNbrSeries; 
    final TimeSeries docNbrSeries; 
    final TimeSeries mbrNbrSeries;  
    final TimeSeries otherNbrSeries;
    
    final TimeSeries requestNbrSeries;
    final TimeSeries allSesSeries;
    final TimeSeries loggedSesSeries;
    final TimeSeries guestSesSeries;
    final TimeSeries robotSesSeries;
    final TimeSeries threadsNbrColl;
    final TimeSeries  activeThreadsNbrColl;
    final TimeSeries  daemonThreadsNbrColl;
    final TimeSeries  interruptedThreadsNbrColl;

  }

  /**
   * Walks the events in list order. Restart events are kept for the markers, each Measure adds one
   * point to the series, and any other event type is ignored.
   */
  private static ChartData getChartData(String lang, List<Event> events) {
    ChartData data = new ChartData(lang);
    
    for (Event event : events) {
      if (event instanceof RestartEvent) {
        data.restartEventList.add((RestartEvent) event);
      } else if (event instanceof Measure) {
        // Every series gets the same period for a given measure, so all subplots line up on the
        // shared time axis.
        Millisecond second = new Millisecond(new Date(event.time));  
        Measure measure = (Measure) event;
        
        // Used memory is total minus free, and integer division truncates it to whole megabytes.
        // For example, a total of 536870912 bytes and 134217728 free gives 402653184 / 1048576 =
        // 384 MB.
        data.memUsedSeries.add(second, (measure.memTotal - measure.memFree) / (1024L*1024L));
        data.memTotalSeries.add(second, measure.memTotal / (1024L*1024L));
        data.memMaxSeries.add(second, measure.memMax / (1024L*1024L));
        
        // Counts are added only when above zero, because a logarithmic axis cannot plot zero.
        if (measure.dataNbr > 0L) data.dataNbrSeries.add(second, measure.dataNbr);
        if (measure.dbDataNbr > 0L) data.dbDataNbrSeries.add(second, measure.dbDataNbr);
        if (measure.ugcNbr > 0L) data.ugcNbrSeries.add(second, measure.ugcNbr);
        if (measure.contentNbr > 0L) data.contentNbrSeries.add(second, measure.contentNbr);
        if (measure.docNbr > 0L) data.docNbrSeries.add(second, measure.docNbr);
        if (measure.mbrNbr > 0L) data.mbrNbrSeries.add(second, measure.mbrNbr);
        
        // The remainder is data count minus contents and members. For example, 1000 data with 600
        // contents and 150 members gives 250, while a result of zero or less adds no point.
        long otherNbr = measure.dataNbr - (measure.contentNbr + measure.mbrNbr);
        if (otherNbr > 0L) data.otherNbrSeries.add(second, otherNbr);
        
        data.requestNbrSeries.add(second, measure.requestNbr);
        // The total is the sum of logged, guest and robot sessions, so it always sits on or above
        // each of the three lines.
        data.allSesSeries.add(second, measure.loggedSessionNbr + measure.guestSessionNbr + measure.robotSessionNbr);
        data.loggedSesSeries.add(second, measure.loggedSessionNbr);
        data.guestSesSeries.add(second, measure.guestSessionNbr);
        data.robotSesSeries.add(second, measure.robotSessionNbr);
        data.threadsNbrColl.add(second, measure.threadsNbr);
        data.activeThreadsNbrColl.add(second, measure.activeThreadsNbr);
        data.daemonThreadsNbrColl.add(second, measure.daemonThreadsNbr);
        data.interruptedThreadsNbrColl.add(second, measure.interruptedThreadsNbr);
      }
    }
    
    return data;
  }
}
