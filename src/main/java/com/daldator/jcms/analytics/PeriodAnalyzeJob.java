package com.daldator.jcms.analytics;

import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.Interval;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <code>PeriodAnalyzeJob</code> is an implementation of {@link AbstractAnalyzeJob}
 * which does analyze on a period of time. 
 * 
 *
 */
public class PeriodAnalyzeJob extends AbstractAnalyzeJob {
  
  private  static Logger logger = Logger.getLogger(PeriodAnalyzeJob.class);
  
  /**
   * Constructs the <code>PeriodAnalyzeJob</code> object given the 
   * specified parameters
   * 
   * @param dateInterval
   *          the interval on which to launch the analysis
   * @param context
   *          The <code>StatisticContext</code> providing parameters and information for the agents
   * @param agents
   *          The list of {@link AbstractStatisticAgent} to use during computation  
   * @param progressListener
   *          The {@link ProgressListener} to get analyze information
   */
  public PeriodAnalyzeJob(Interval dateInterval, StatisticContext context, List<AbstractStatisticAgent> agents, ProgressListener progressListener) {
    super(dateInterval, context, agents, progressListener);
  }

  /**
   * The per-day hooks are empty because the work runs once for the whole interval.
   */
  @Override
  void doStartAnalyze() {
    // Nothing to do
  }

  @Override
  void doStopAnalyze() {
    // Nothing to do
  }

  @Override
  void doStartIntervalAnalyze() {
    // Unlike AnalyzeJob, startAnalyze is not wrapped in a transaction here. An agent that throws
    // is logged and skipped.
    for (AbstractStatisticAgent agent : getAgentList()) {
      try {
        agent.startAnalyze(getContext());
      } catch (Exception e) {
        logger.warn("Error while startAnalyze for the agent " + agent.getClass().getName(), e);
      }
    }
  }

  @Override
  void doStopIntervalAnalyze() {
    int counter = 0;
    HibernateUtil.beginTransaction();
    for (AbstractStatisticAgent agent : getAgentList()) {
      try {
        
        StatisticContext ctx = getContext();
        // The metric spans the context's full start-to-end range, not a single day.
        Date startDate = ctx.getStartDate();
        Date endDate = ctx.getEndDate();
        
        AbstractReportMetric reportMetric = getReportMetric(agent.getWorkspace(), getContext(), startDate, endDate, agent.getReportMetricClass());
        if (reportMetric != null) {
          if (agent.endAnalyze(reportMetric, getContext())) {
            HibernateUtil.save(reportMetric);
          } else {
            HibernateUtil.evict(reportMetric);
          }
        } else {
          logger.warn("Invalid reportMetric computation for the agent " + agent.getClass().getName());
        }

        counter++;
        
        // A commit happens only once the counter exceeds the limit, after which it resets. With
        // 100, commits follow the 101st and 202nd agents. The session is neither flushed nor
        // cleared here.
        if (counter > getMaxIterationPerTransaction()) {
          HibernateUtil.commitTransaction();
          HibernateUtil.beginTransaction();
          counter = 0;
        }
      } catch (Exception e) {
        // An agent that fails before the increment is not counted toward the batch.
        logger.warn("Error while endAnalyze for the agent " + agent.getClass().getName(), e);
      }
    }
    // Commits the agents handled since the last batch commit.
    HibernateUtil.commitTransaction();
  }

}
