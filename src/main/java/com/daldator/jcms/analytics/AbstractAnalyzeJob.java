package com.daldator.jcms.analytics;

import com.daldator.jcms.Channel;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.analytics.storage.AbstractEventDataProvider;
import com.daldator.jcms.analytics.storage.StorageException;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DateUtil;
import com.daldator.util.Interval;
import com.daldator.util.Util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Runs the analysis one day at a time over the interval and returns false instead of throwing.
 * Each day's events go to every agent in agentList, and the doStart/doStop hooks bracket both the
 * whole interval and each day.
 */
public abstract class AbstractAnalyzeJob implements Callable<Boolean> {

  /**
   * Used when the channel property does not give an integer.
   */
  protected static final int DEFAULT_MAX_ITERATION_PER_TRANSACTION = 1000;
  protected static final int DEFAULT_IDLE_PERIOD = 1000;

  protected static final String  MAX_ITERATION_PER_TRANSACTION_PROPERTY = "jcms.analytics.maxIterationPerTransaction";
  protected static final String IDLE_PROPERTY                            = "jcms.analytics.idlePeriod";

  private static Logger logger = Logger.getLogger( AbstractAnalyzeJob.class );

  private StatisticContext             context  = null;
  private List<AbstractStatisticAgent> agentList = null;
  private ProgressListener              listener = null;
  private Interval                     interval = null;
  /**
   * -1 means the property has not been read yet. The getters read the channel once and keep the
   * value, but a property that is itself -1 is read again on every call.
   */
  private int                       idlePeriod  = -1;
  private int                       maxIterationPerTransaction = -1;

  protected boolean isTraceEnabled = false;

  public AbstractAnalyzeJob(Interval interval, StatisticContext context, List<AbstractStatisticAgent> agentList, ProgressListener listener) {
    this.context = context;
    this.agentList = agentList;
    this.listener = listener;
    this.interval = interval;
  }

  public StatisticContext getContext() {
    return context;
  }

  public void setContext(StatisticContext context) {
    this.context = context;
  }

  public List<AbstractStatisticAgent> getAgentList() {
    return agentList;
  }

  public void setAgentList(List<AbstractStatisticAgent> agentList) {
    this.agentList = agentList;
  }

  public ProgressListener getListener() {
    return listener;
  }

  public void setListener(ProgressListener listener) {
    this.listener = listener;
  }

  /**
   * Prepare the data analysis for the {@link #readEvents(AbstractEventDataProvider)} method.
   */
  abstract void doStartAnalyze();

  /**
   * Finalize the data analysis for the {@link #readEvents(AbstractEventDataProvider)} method.
   */
  abstract void doStopAnalyze();
  
  /**
   * Prepare the analyzes for all days in the interval.
   */
  abstract void doStartIntervalAnalyze();

  /**
   * Finalize the analyzes for all days in the interval.
   */
  abstract void doStopIntervalAnalyze();

  /**
   * @return true if the analyse finish without error; false otherwise
   */
  @Override
  public Boolean call() {
    StatisticContext context = getContext();
    ProgressListener listener = getListener();
    DateFormat df = Channel.getChannel().getDateFormat("en");

    // Taken from the logger once per run, so a change of log level during the run is not seen.
    isTraceEnabled = logger.isTraceEnabled();

    try {
      // Nothing has been started yet at this point, so there is nothing to roll back.
      if (context == null) {
        logger.warn("Invalid null context for this analysis job");
        return false;
      }

      if (Util.isEmpty(getAgentList())) {
        logger.warn("Empty agent list, analysis will be stopped.");
        return false;
      }

      // The context keeps the whole interval. Only the analyzed date below changes from day to
      // day.
      context.setStartDate(interval.getStartDate());
      context.setEndDate(interval.getEndDate());

      // The time of day of the start date is kept on every day. For example, a start of 1 Jan
      // 10:00 and an end of 3 Jan 00:00 give only 1 and 2 Jan, because 3 Jan 10:00 is past the
      // end. A start of 1 Jan 00:00 gives all three days.
      Calendar cal = Calendar.getInstance();
      cal.setTime(interval.getStartDate());
      
      if (isTraceEnabled) {
         logger.trace(String.format("before doStartIntervalAnalyze call for %tF", cal));
      }
      doStartIntervalAnalyze();
      if (isTraceEnabled) {
        logger.trace(String.format("after doStartIntervalAnalyze call for %tF", cal));
     }
      
      while (cal.getTimeInMillis() <= interval.getEndDate().getTime()) {
        // The provider is obtained from the context, so the analyzed date must be set before
        // asking for it.
        context.setAnalyzedDate(cal.getTime());

        AbstractEventDataProvider eventDataProvider = AnalyticsManager.getInstance().getEventDataProvider(context);

        // A day without a provider is skipped with a warning. readEvents is not called for it, so
        // no empty result is produced for that day.
        if (eventDataProvider == null) {
          logger.warn("no analysis for " + df.format(cal.getTime()) + " : eventDataProvider instance is null");
        } else {
          logger.info(String.format("Start of analysis for %tF", cal));
          long start = System.currentTimeMillis();
          if (listener != null) {
            listener.onStartEvent(eventDataProvider, context);
          }
          
          // An exception here ends the whole run in the catch below. readEvents has already told
          // the listener with false, and onEndEvent(true) is not sent.
          readEvents(eventDataProvider);

          if (listener != null) {
            listener.onEndEvent(context, true);
          }
          long diff = System.currentTimeMillis() - start;
          logger.info(String.format("End of analysis for %tF : %d ms", cal ,diff));
        }
        
        DateUtil.rollAndAdd(cal, Calendar.DAY_OF_YEAR, 1);
      }
      
      if (isTraceEnabled) {
        logger.trace(String.format("before doStopIntervalAnalyze call for %tF", cal));
      }
      // Reached only when every day finished without an exception.
      doStopIntervalAnalyze();
      if (isTraceEnabled) {
        logger.trace(String.format("after doStopIntervalAnalyze call for %tF", cal));
      }

      return Boolean.TRUE;
    } catch (Exception e) {
      logger.warn(e.getMessage(), e);
      if (HibernateUtil.hasActiveTransaction()) {
        HibernateUtil.rollbackTransaction();
      }
      return Boolean.FALSE;
    }
  }

  /**
   * Go through the eventDataProvider to run the agents. <br/>
   * If the eventDataProvider is null, this method still tries to create an empty stats result for this context.
   * 
   * @param eventDataProvider
   */
  protected void readEvents(AbstractEventDataProvider eventDataProvider) throws Exception {
    // The same check as in call(), for callers that invoke this method directly.
    if (Util.isEmpty(agentList)) {
      logger.warn("Empty agent list, analyze will be stopped.");
      return;
    }

    // With no provider the hooks still run with zero events, so an empty result can be written.
    if (eventDataProvider == null) {
      try {
        doStartAnalyze();
        doStopAnalyze();
      } catch (Exception e) {
        // The listener hears about the failure before the exception goes back up to call().
        logger.warn("Error creating empty result for " + context.toString(), e);
        if (listener != null)
          listener.onEndEvent(context, false);
        throw e;
      }
    } else {
      try {

        doStartAnalyze();

        // Only non-null events are counted, because the null case continues past the pause check
        // and the increment. With the default of 1000, the loop pauses after the 1000th, 2000th
        // and later counted events. An idle period of 0 makes the modulo throw
        // ArithmeticException, which ends the day through the outer catch.
        int lineCount = 1;
        // This transaction covers the event loop only. It is ended by rollback after the loop, so
        // nothing done in it while reading events is committed here.
        HibernateUtil.beginTransaction();
        for (EventData eventData : eventDataProvider) {
          try {
            // null entries are skipped without being counted
            if (eventData == null) {
              continue;
            }
            // The flag is stored as the string "true" or "false" in the event context before any
            // agent sees the event.
            boolean isBot = AnalyticsManager.isBot(eventData);
            eventData.getContext().put("isBot",Boolean.toString(isBot));

            // A failing agent is only logged, and the other agents still receive the same event.
            for (AbstractStatisticAgent nextAgent : agentList) {
              try {
                nextAgent.process(eventData, context);
              } catch (Exception e) {
                logger.warn("Error while processing event in the agent " + nextAgent.getClass().getName(),e);
              }
            }

            if (listener != null) {
              listener.onProgressEvent(eventDataProvider, context);
            }
          } catch (Exception e) {
            logger.warn("Error while reading event data from " + eventDataProvider.getConfiguration(), e);
          }

          if (lineCount % getIdlePeriod() == 0) {
            try {
              // The 1 ms pause lets other threads run during long reads. An interrupt during it
              // ends the analysis.
              Thread.sleep(1);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
              throw e;
            }
          }
          lineCount++;
        }

        HibernateUtil.rollbackTransaction();

        // Runs after the rollback, outside the loop transaction.
        doStopAnalyze();
      } catch (Exception e) {
        logger.warn("Error while using the eventDataProvider " + eventDataProvider.getConfiguration(), e);
        if (listener != null)
          listener.onEndEvent(context, false);
        throw e;
      } finally {
        // The provider is closed on success and on failure. A close error is only logged, so it
        // never replaces the exception being rethrown.
        try {
          eventDataProvider.close();
        } catch (StorageException e) {
          logger.warn(e);
        }
      }
    }

  }

  /**
   * @param  workspace
   * @param context The {@link StatisticContext} object of AbstractAnalyzeJob
   * @param metricClass the class of the metric to retrieve
   *
   * @return metric for the context and the workspace
   *
   * @throws ReflectiveOperationException
   */
  protected static AbstractReportMetric getReportMetric(Workspace workspace, StatisticContext context, Class<? extends AbstractReportMetric> metricClass) throws ReflectiveOperationException {
    // Uses the whole interval stored in the context by call().
    return getReportMetric(workspace, context, context.getStartDate(), context.getEndDate(), metricClass);
  }

  /**
   * @param  workspace
   * @param context The {@link StatisticContext} object of AbstractAnalyzeJob
   * @param startDate the start date
   * @param endDate the end date
   * @param metricClass the class of the metric to retrieve
   *
   * @return metric for the context and the workspace
   *
   * @throws ReflectiveOperationException
   */
  protected static AbstractReportMetric getReportMetric(Workspace workspace, StatisticContext context,
                                                        Date startDate, Date endDate,
                                                        Class<? extends AbstractReportMetric> metricClass)
  throws ReflectiveOperationException {
    // A null class gives null rather than an exception.
    if(metricClass == null) {
      return null;
    }

    // Get info to create objects
    String urid = context.getUrid();
    String workspaceId = (workspace == null ? null : workspace.getId());
    if(Util.isEmpty(workspaceId)) {
      workspaceId = null; // so that Hibernate retrieves the reports with workspaceId = null
    }
    // The report date is the time of creation, not a date taken from the interval.
    Date reportDate = new Date(System.currentTimeMillis());

    // Gets all the metrics for the context
    Object       metric     = null;
    // The size counts metrics after the sorted set has merged equal keys, so several database rows
    // with the same dates, urid and workspace count as one here.
    Set workspaceMetricSet = AbstractStatisticAgent.getMetricObjectSet(workspace, startDate, endDate, urid, metricClass);
    int          size       = Util.getSize(workspaceMetricSet);

    // Creates the metric if the workspaceMetricSet is empty
    if(size == 0) {
      // The metric class needs an accessible no-argument constructor. Otherwise
      // ReflectiveOperationException reaches the caller.
      metric = metricClass.getDeclaredConstructor().newInstance();
      ((AbstractReportMetric) metric).setUrid(urid);
      ((AbstractReportMetric) metric).setWorkspaceId(workspaceId);
      ((AbstractReportMetric) metric).setStartDate(startDate);
      ((AbstractReportMetric) metric).setEndDate(endDate);
      ((AbstractReportMetric) metric).setReportDate(reportDate);
    }
    else
      // Reuses the only existing metric
      if(size == 1) {
        metric = workspaceMetricSet.iterator().next();
        ((AbstractReportMetric) metric).initializeDBDataCollections();
      }
      else {
        // Several metrics match: delete all of them
        for(AbstractReportMetric wm : (Set<AbstractReportMetric>)workspaceMetricSet) {
          // All matching metrics are removed and replaced by one new empty metric, so their
          // earlier data is not carried over.
          HibernateUtil.delete(wm);
        }

        // Creates a new one as the previous are deleted
        metric = metricClass.getDeclaredConstructor().newInstance();
        ((AbstractReportMetric) metric).setUrid(urid);
        ((AbstractReportMetric) metric).setWorkspaceId(workspaceId);
        ((AbstractReportMetric) metric).setStartDate(startDate);
        ((AbstractReportMetric) metric).setEndDate(endDate);
        ((AbstractReportMetric) metric).setReportDate(reportDate);
      }

    return (AbstractReportMetric) metric;
  }

  // --- Parameters for long run scheduling --------------------------------

  protected int getIdlePeriod() {
    if (idlePeriod== -1) {
      idlePeriod= Util.toInt(Channel.getChannel().getProperty(IDLE_PROPERTY), DEFAULT_IDLE_PERIOD);
    }
    return idlePeriod;
  }

  /**
   * Return the maximum number of statisticAgent iterations per transaction, read from the channel properties.<br>
   *
   * @return the maxIterationPerTransaction
   */
  protected int getMaxIterationPerTransaction() {
    if (maxIterationPerTransaction== -1) {
      maxIterationPerTransaction= Util.toInt(Channel.getChannel().getProperty(MAX_ITERATION_PER_TRANSACTION_PROPERTY), DEFAULT_MAX_ITERATION_PER_TRANSACTION);
    }
    return maxIterationPerTransaction;
  }
        

}
