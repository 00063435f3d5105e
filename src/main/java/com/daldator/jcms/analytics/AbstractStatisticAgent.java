package com.daldator.jcms.analytics;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Agents sort by order and then by class name.
 */
public abstract class AbstractStatisticAgent implements Comparable<AbstractStatisticAgent>, Cloneable {
  
  private static Logger logger = Logger.getLogger( AbstractStatisticAgent.class );
  
  private Workspace workspace = null;
  private Date reportDay = null;
  private String displayJSP = null;
  private int order = 0;
  /**
   * A null value means the log level has not been checked yet.
   */
  private Boolean isTraceEnabled = null;
  private boolean isPluginAgent = true;

  /**
   * Constructor for an isPluginAgent agent
   */
  public AbstractStatisticAgent() {
  }
  
  /**
   * Copies the settings but not the cached trace flag, which is checked again on first use. The
   * workspace reference is shared with the other agent.
   */
  public AbstractStatisticAgent(AbstractStatisticAgent other) {
    this.workspace = other.workspace;
    this.reportDay = other.reportDay;
    this.displayJSP = other.displayJSP;
    this.order = other.order;
    this.isPluginAgent = other.isPluginAgent;
  }
  
  /**
   * Optional initializing code.
   * If the method is overwrite, it must call <code>super.init(context)</code>
   * in order to set the workspace and the reportDay agent's attributes
   */
  public void init(StatisticContext context) {
    // The report day is the start of the interval, not the day being analyzed.
    this.reportDay = context.getStartDate();
    this.workspace = context.getAnalyzedWorkspace();
  }


  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  public Date getReportDay() {
    return reportDay;
  }

  public void setReportDay(Date reportDay) {
    this.reportDay = reportDay;
  }

  public String getDisplayJSP() {
    return displayJSP;
  }

  public void setDisplayJSP(String displayJSP) {
    this.displayJSP = displayJSP;
  }

  @Deprecated
  public int getOrder() {
    return order;
  }

  @Deprecated
  public void setOrder(int order) {
    this.order = order;
  }

  public boolean isPluginAgent() {
    return isPluginAgent;
  }

  public void setPluginAgent(boolean isPluginAgent) {
    this.isPluginAgent = isPluginAgent;
  }

  /**
   * The property key is built from the simple class name, so two agent classes with the same
   * simple name share one label.
   */
  public String getName(String defaultValue) {
    return JcmsUtil.glp(defaultValue, "ui.analytics."+getClass().getSimpleName()+".name");
  }

  /**
   * Retrieves the metrics of the given class
   * and groups them in a sorted TreeSet, according to {@link AbstractReportMetricComparator}.
   * <p>
   * If workspace is null, only metrics with a null workspaceId are retrieved.<br>
   * See {@link #getWorkspacesMetricObjectSet(Date, Date, String, Class)} to retrieve metrics regardless of their workspace.
   *
   * @param workspace the workspace
   * @param startDate the start date
   * @param endDate the end date
   * @param urid the urid, or null for any urid
   * @param metricClass The class of the metric to retrieve
   *
   * @return Set of metric objects sorted with a AbstractReportMetricComparator on start date, end date, urid, and workspace Id
   */
  public static Set<AbstractReportMetric> getMetricObjectSet(final Workspace workspace, final Date startDate, final Date endDate, final String urid, Class<? extends AbstractReportMetric> metricClass) {
    // Creates an empty set with a AbstractReportMetricComparator as a comparator
    SortedSet<AbstractReportMetric> result = new TreeSet(new AbstractReportMetricComparator());

    // Gets the metric object set for the report metric class in parameter
    List      metricList = null;
    // A metric matches only if its whole start-to-end range lies within [startDate, endDate],
    // bounds included.
    Criterion workspaceIdRestriction = null;
    Criterion wsUridRestriction = null;
    Criterion dateIntervalRestriction = null;
    Criteria  criteria = null;

    // Restriction on the workspace Id
    if(workspace == null) {
      workspaceIdRestriction = Restrictions.isNull("workspaceId");
    }
    else {
      workspaceIdRestriction = Restrictions.eq("workspaceId",workspace.getId());
    }

    // Restriction on the workspace Id and the uri
    wsUridRestriction = workspaceIdRestriction;
    // A null urid adds no urid restriction.
    if(urid != null) {
      wsUridRestriction = HibernateUtil.buildAndCriterion(workspaceIdRestriction, Restrictions.eq("urid", urid));
    }

    // Restriction on the interval
    dateIntervalRestriction = HibernateUtil.buildAndCriterion(
                                                              Restrictions.ge("startDate", startDate),
                                                              Restrictions.le("endDate", endDate));
    // Retrieving the metric list in the database
    criteria = HibernateUtil.getSession().createCriteria(metricClass);
    criteria.add(HibernateUtil.buildAndCriterion(wsUridRestriction, dateIntervalRestriction));
    metricList = criteria.list();

    // Manages db with empty, one, or more than one metric on the criteria
    int size = Util.getSize(metricList);
    if(size == 0) {
      // ...metricList is empty...
    }
    else if(size == 1) {
      AbstractReportMetric metric = (AbstractReportMetric) metricList.get(0);
      // Runs while the metric is still attached to the session. After the evict, the session no
      // longer tracks changes to it.
      metric.initializeDBDataCollections();
      // Detaches the metric from the session
      HibernateUtil.evict(metric);
      // Adds in result metrics
      result.add(metric);
    }
    else {
      for(Iterator iterator = metricList.iterator(); iterator.hasNext(); ) {
        AbstractReportMetric metric = (AbstractReportMetric) iterator.next();
        metric.initializeDBDataCollections();
        // Detaches the metric from the session
        HibernateUtil.evict(metric);
        // Metrics that compare equal under AbstractReportMetricComparator collapse into the first
        // one added, so the set can be smaller than the query result.
        result.add(metric);
      }
    }

    return result;
  }

  /**
   * Same query as getMetricObjectSet but with no workspace restriction, so metrics of every
   * workspace, including null, are returned.
   */
  public static Set<AbstractReportMetric> getWorkspacesMetricObjectSet(Date startDate, Date endDate, String urid, Class<? extends AbstractReportMetric> metricClass) {    
    // Creates an empty set with a AbstractReportMetricComparator as a comparator
    SortedSet<AbstractReportMetric> result = new TreeSet(new AbstractReportMetricComparator());
    Criterion  uridRestriction        = null;
    if(urid != null) {
      uridRestriction = Restrictions.eq("urid", urid);
    }
    
    // Restriction on the interval
    Criterion dateRestriction = HibernateUtil.buildAndCriterion(
        Restrictions.ge("startDate", startDate), Restrictions.le("endDate", endDate));
    
    // Retrieving the metric list in the database
    List metricList = null;
    Criteria criteria = HibernateUtil.getSession().createCriteria(metricClass);
    if (uridRestriction != null) {
      criteria.add(HibernateUtil.buildAndCriterion(uridRestriction, dateRestriction));
    } else {
      criteria.add(dateRestriction);
    }
    
    metricList = criteria.list();
    
    // Manages db with empty, one, or more than one metric on the criteria
    int size = Util.getSize(metricList);
    if(size == 0) {
      // ...metricList is empty...
    }
    else if(size == 1) {
      AbstractReportMetric metric = (AbstractReportMetric) metricList.get(0);
      metric.initializeDBDataCollections();
      HibernateUtil.evict(metric);

      // Adds in result metrics
      result.add(metric);
    }
    else {
      for(Iterator iterator = metricList.iterator(); iterator.hasNext(); ) {
        AbstractReportMetric metric = (AbstractReportMetric) iterator.next();
        metric.initializeDBDataCollections();
        HibernateUtil.evict(metric);
        result.add(metric);
      }
    }
    
    return result;
  }
  
  /**
   * Gets the most recent analyze date 
   * @return the latest start date of the report metrics, or null if there is none
   */
  public Date getLatestAnalyzeDate() {
    // prepare workspace criteria
    Criteria reportCriteria = HibernateUtil.getSession().createCriteria(getReportMetricClass());
    // Takes the maximum start date over every metric of this class, whatever its workspace or
    // urid.
    ProjectionList projectionList = Projections.projectionList();
    projectionList.add(Projections.max("startDate"));
    reportCriteria.setProjection(projectionList);
    
    Iterator it = reportCriteria.list().iterator();
    if(it.hasNext()) {
      return (Date) it.next();
    }
    
    return null;
  }
  
  /**
   * Meant to be overwritten if returning <code>true</code> requires more than just having {@link #getDisplayJSP()} be non-empty.
   * @param workspace
   * @param startDate
   * @param endDate
   * @return true if the display jsp is not empty
   */
  public boolean isReportDisplayed(Workspace workspace, final Date startDate, final Date endDate) {
    return Util.notEmpty(getDisplayJSP());
  }
  
  /**
   * Process the statistic event if it matches the agent's workspace
   * and the context's urid (if not empty).<br>
   * 
   * @param eventData event to process
   * @param context current statistic context
   */
  public void process(EventData eventData, StatisticContext context) {
    // An event is handed to doProcess only if it passes both filters. The urid filter applies only
    // when the context urid is not empty. The workspace filter applies only when this agent has a
    // workspace, and it compares against the "workspace" entry of the event context.
    if(eventData == null) {
      if(isCachedTraceEnabled()) {
        logger.trace("null data is ignored.");
      }
      return;
    }

    // Test if the eventData is compatible with the urid of the context
    String immutableUrid = context.getUrid();
    String dataUrid = eventData.getUrid();
    if(Util.notEmpty(immutableUrid) && !immutableUrid.equals(dataUrid)) {
      if(isCachedTraceEnabled()) {
        logger.trace("data is ignored because urid '" + dataUrid +"' is not a compatible with context urid '" + immutableUrid +"'.");
      }
      return;
    }

    // Test if the eventData is compatible with the id of the workspace
    Workspace workspace = getWorkspace();
    String workspaceId = eventData.getContext().get("workspace");
    // An event with no "workspace" entry is rejected whenever the agent has a workspace.
    if(workspace != null && !workspace.getId().equals(workspaceId)) {
      if(isCachedTraceEnabled()) {
        logger.trace("data is ignored because workspace '" + workspace.getId() +"' is not a compatible with context workspace '" + workspaceId +"'.");
      }
      return;
    }

    // The StatisticsEvent is correct
    doProcess(eventData, context);
  }

  @Override
  abstract public AbstractStatisticAgent clone() throws CloneNotSupportedException;
  
  /**
   * Prepare the agent before running.
   * @param context
   */
  abstract public void startAnalyze(StatisticContext context);

  /**
   * Process a statistic event that matches the agent's workspace and urid.<br>
   * This method is called in the {@link #process(EventData, StatisticContext)}.
   * 
   * @param statEvent event to process
   * @param context current statistic context
   */
  abstract public void doProcess(EventData statEvent, StatisticContext context);

  /**
   * Save aggregated data in AbstractReportMetric
   *
   * @param metric metric concerned by this report.
   * @param context current statistic context
   * @return the result defined by the implementing class.
   * 
   */
  abstract public boolean endAnalyze(AbstractReportMetric metric, StatisticContext context);

  /**
   * @return the report metric class of this agent
   */
  abstract public Class<? extends AbstractReportMetric> getReportMetricClass();

  public static class AbstractReportMetricComparator implements Comparator<AbstractReportMetric> {
    /**
     * Compare <code>AbstractReportMetric</code> objects by start date, end date, urid and then workspace id.
     */
    public int compare(AbstractReportMetric objT1, AbstractReportMetric objT2) {
      // Fields are compared in this order: start date, end date, urid, workspaceId. A null field
      // sorts before a non-null one. Since the metric sets are TreeSets, a result of 0 makes two
      // metrics count as the same entry.
      if (objT1 == null) {
        if (objT2 == null) {
          return 0;
        }
        return -1;
      }
      if (objT2 == null) {
        return 1;
      }

      if (objT1.getStartDate() == null && objT2.getStartDate() != null) {
        return -1;
      }
      if (objT2.getStartDate() == null) {
        return 1;
      }

      int startDateCompare = objT1.getStartDate().compareTo(objT2.getStartDate());
      if (startDateCompare != 0) {
        return startDateCompare;
      }

      // Same startDate
      if (objT1.getEndDate() == null && objT2.getEndDate() != null) {
        return -1;
      }
      if (objT2.getEndDate() == null) {
        return 1;
      }

      int endDateCompare = objT1.getEndDate().compareTo(objT2.getEndDate());
      if (endDateCompare != 0) {
        return endDateCompare;
      }

      // Same startDate and endDate
      if (objT1.getUrid() == null && objT2.getUrid() != null) {
        return -1;
      }
      if (objT1.getUrid() != null && objT2.getUrid() == null) {
        return 1;
      }

      int uridComparison = objT1.getUrid() == null ? 0 : objT1.getUrid().compareTo(objT2.getUrid());
      if (uridComparison != 0) {
        return uridComparison;
      }
      
      // Same startDate, endDate, urid
      if (objT1.getWorkspaceId() == null && objT2.getWorkspaceId() != null) {
        return -1;
      }
      if (objT2.getWorkspaceId() == null) {
        return objT1.getWorkspaceId() == null ? 0 : 1;
      }

      return objT1.getWorkspaceId().compareTo(objT2.getWorkspaceId());
    }
  }

  /**
   * Default comparator based on {@link #getOrder()} 
   */
  @Override
  public int compareTo(AbstractStatisticAgent o) {
    // Sorts a null agent after this one.
    if(o == null)
      return -1;
    
    // The sign is right only while the difference of the two orders fits in an int.
    int comparison = this.getOrder() - o.getOrder(); 
    if(comparison == 0) {
      // When orders are equal, the class name breaks the tie, so agents of different classes never
      // compare equal. Two agents of the same class with the same order do compare equal.
      return this.getClass().getName().compareTo(o.getClass().getName());
    }
    return comparison;
  }
  
  /**
   * Counts occurrences of a key. For example, "a" added twice gives {a=2}. A null or empty key is
   * not counted.
   */
  protected void addElement(String key, Map<String, Integer> map) {
    if(Util.isEmpty(key)) {
      return;
    }
    
    Integer value = map.get(key);
    if(value == null) {
      map.put(key, 1);
    } else {
      map.put(key, value+1);
    }
  }

  /**
   * Optimise test for trace log level. {@link Logger#isTraceEnabled()} is executed the
   * first time; following calls will use the cached value.
   */
  private boolean isCachedTraceEnabled() {
    // Checked once per agent. Later changes to the log level are not seen by this instance.
    if(isTraceEnabled == null) {
      isTraceEnabled  = logger.isTraceEnabled();
    }
    return isTraceEnabled;
  }
}
