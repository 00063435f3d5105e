/*
 * Runs the statistic agents over a single day. The constructor turns the date into an interval
 * that starts and ends on that date. The start hook lets every agent begin inside one transaction.
 * The stop hook builds one report metric per agent over that day and then saves or discards it.
 * The interval hooks do nothing because the whole run is one day. A failure in one agent is logged
 * and skipped so the others still run, and the stop hook commits in batches, with its final commit
 * in a finally block.
 */
package com.daldator.jcms.analytics;

import com.daldator.jcms.Channel;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.Interval;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <code>AnalyzeJob</code> is an implementation of {@link AbstractAnalyzeJob}
 * which does analyze on a single day.
 * 
 */
public class AnalyzeJob extends AbstractAnalyzeJob {

  private  static Logger logger = Logger.getLogger(AbstractAnalyzeJob.class);
  
  /**
   * Constructs the <code>AnalyzeJob</code> object given the 
   * specified parameters
   * 
   * @param date
   *          the day for which to launch the analysis
   * @param context
   *          The <code>StatisticContext</code> providing parameters and information for the agents
   * @param agents
   *          The list of {@link AbstractStatisticAgent} to use during computation  
   * @param progressListener
   *          The {@link ProgressListener} to get analyze information
   */
  public AnalyzeJob(Date date, StatisticContext context, List<AbstractStatisticAgent> agents, ProgressListener progressListener) {
    // Start and end are both the given date, which gives a one-day interval; the third argument is
    // null.
    super(new Interval(date, date, null), context, agents, progressListener);
  }

  @Override
  void doStartAnalyze() {
    // One transaction wraps every agent's startAnalyze, and because each agent's exception is
    // caught inside the loop, the commit below is still reached.
    HibernateUtil.beginTransaction();
    for (AbstractStatisticAgent agent : getAgentList()) {
      try {
        agent.startAnalyze(getContext());
      } catch (Exception e) {
        logger.warn(String.format("Error while startAnalyze for %s the agent %s", getContext() == null ? null : getContext().getAnalyzedDate(), agent.getClass().getName()), e);
      }
    }
    HibernateUtil.commitTransaction();
  }

  @Override
  void doStartIntervalAnalyze() {
    // Nothing to do
  }

  @Override
  void doStopIntervalAnalyze() {
    // Nothing to do while there is only one day
  }

  @Override
  void doStopAnalyze() {
    int counter = 0;
    int maxIterationPerTransaction = getMaxIterationPerTransaction();
    long lastCommitTime = System.currentTimeMillis();

    // Used only in log messages; a null context gives a null date in the warnings.
    Date date = getContext() == null ? null : getContext().getAnalyzedDate();
    HibernateUtil.beginTransaction();
    try {
      for (AbstractStatisticAgent agent : getAgentList()) {
        try {
          StatisticContext ctx = getContext();
          Date startDate = ctx.getAnalyzedDate();
          // The end bound is the end of the analyzed day, computed in the current user's locale.
          Date endDate = DateUtil.getDayEndDate(startDate, Channel.getChannel().getCurrentUserLocale());

          AbstractReportMetric reportMetric = getReportMetric(agent.getWorkspace(), ctx, startDate, endDate, agent.getReportMetricClass());
          if (reportMetric != null) {
            // endAnalyze decides whether the metric is kept: true saves it, while false evicts it
            // from the session so it is not written.
            if (agent.endAnalyze(reportMetric, getContext())) {
              HibernateUtil.save(reportMetric);
            } else {
              HibernateUtil.evict(reportMetric);
            }
          } else {
            logger.warn(String.format("Invalid reportMetric computation for the agent %s for %tF ", agent.getClass().getName(), date));
          }

          counter++;
          
          // After every maxIterationPerTransaction agents (for a batch of 50, after agents 50, 100
          // and so on), the work is flushed and committed, the session is cleared and closed, and
          // a new transaction is opened, so the session does not grow over many agents.
          if (counter % maxIterationPerTransaction == 0) {
            HibernateUtil.getSession().flush();
            HibernateUtil.commitTransactionWithoutSendHibernateEvent();
            if (isTraceEnabled) {
              logger.trace(String.format("Commit in doStopAnalyze for %tF takes %s ms, counter : %s ", date, System.currentTimeMillis() - lastCommitTime, counter));
            }
            HibernateUtil.getSession().clear();
            HibernateUtil.closeSession();
            lastCommitTime = System.currentTimeMillis();
            HibernateUtil.beginTransaction();
          }
        } catch (Exception e) {
          logger.warn(String.format("Error while endAnalyze for the agent %s for %tF", agent.getClass().getName(), date), e);
        }
      }
    } finally {
      // Commits whatever remains after the last full batch, for example the last 20 of 120 agents
      // with a batch of 50, then clears and closes the session.
      HibernateUtil.getSession().flush();
      HibernateUtil.commitTransactionWithoutSendHibernateEvent();
      if (isTraceEnabled) {
        logger.trace(String.format("Final commit in doStopAnalyze for %tF takes %s ms, counter : %s ", date, System.currentTimeMillis() - lastCommitTime, counter));
      }
      HibernateUtil.getSession().clear();
      HibernateUtil.closeSession();
    }
  }

}
