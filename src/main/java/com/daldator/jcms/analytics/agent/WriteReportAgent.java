/*
 * Tallies create, update and delete events on publications, file documents and categories over an
 * analysis period, plus per-actor and per-class event counts, and copies them into a
 * WriteReportMetric. doProcess filters each event and bumps the instance counters and maps.
 * endAnalyze then writes them into the metric; only in scheduled runs does it also query stored
 * totals and a vote-based "most liked" ranking. A one-time migration rebuilds that ranking for
 * every stored WriteReportMetric, splitting the ids into batches that run on a fixed thread pool.
 */
package com.daldator.jcms.analytics.agent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Form;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.analytics.AbstractStatisticAgent;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.ContentTopValue;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.StatisticContext;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.analytics.metric.WriteReportMetric;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.Transaction;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Statistic Agent that generates a report based on content manipulation
 * informations during a period of time.
 */
public class WriteReportAgent extends AbstractStatisticAgent {
  
  /** Logger */
  private static Logger logger = Logger.getLogger(WriteReportAgent.class); 

  /**
   * Constructor
   */
  public WriteReportAgent(){
    super();
    setPluginAgent(false);
  }
  
  /**
   * Constructor with source agent.
   * @param src
   */
  public WriteReportAgent(AbstractStatisticAgent src) {
    // Copy constructor used by clone; it only passes src to the parent, so the counters and maps
    // of this class start fresh in the copy.
    super(src);
  }

  /**
   * The clone starts with zero counters, empty tally maps and a null like ranking, because the
   * copy constructor copies none of them.
   */
  @Override
  public AbstractStatisticAgent clone() {
    return new WriteReportAgent(this);
  }

  /**
   * Must match the cast in endAnalyze, which treats the metric it receives as a WriteReportMetric.
   */
  @Override
  public Class<? extends AbstractReportMetric> getReportMetricClass(){
    return WriteReportMetric.class;
  }
  
  /**
   * Totals are filled only by a scheduled endAnalyze; in other runs they keep their previous
   * value, which is 0 on a new instance.
   */
  private long pubCount;
  private int pubCreateCount,pubUpdateCount,pubDeleteCount;
  
  private long docCount;
  private int docCreateCount,docUpdateCount,docDeleteCount;
  
  private long catCount;
  private int catCreateCount,catUpdateCount,catDeleteCount;

  /**
   * Stays null until a scheduled endAnalyze computes it.
   */
  private Map<String, ContentTopValue> publicationLikeTop = null;
  /**
   * Keyed by the event's real class name; counts events on document, content and user content
   * classes, but not categories.
   */
  private Map<String, Integer> publicationTypeTop = new HashMap<String, Integer>();
  /**
   * Keyed by actor id, with "unknown" for an empty id; three qualifying events by one member give
   * that member 3.
   */
  private Map<String, Integer> memberTop = new HashMap<String, Integer>();
  
  /**
   * Does nothing, so counters are not reset here between analyses.
   */
  public void startAnalyze(StatisticContext context) {  }
  
  public void doProcess(EventData data, StatisticContext context) {
    // Agent works only with core data
    if (!data.isCore()) {
      if (logger.isTraceEnabled()){
        logger.trace("data is ignored because type '" + data.getType() + "' is not a compatible type.");
      }
      return;
    }
    // Do not consider bots for this agent.
    if (Util.toBoolean(data.getContext().get("isBot"), false)) { // NOSONAR
      // Events whose context flags "isBot" are dropped before any counting; a missing flag counts
      // as false.
      if(logger.isTraceEnabled()){
        logger.trace("data is ignored because type '"+data.getType()+"' is not a compatible type.");
      }
      return;
    } 
      
    /* Update map for top author */
    Class objectClass = data.getRealObjectClass();
    // Without a resolvable class the event cannot be classified, so it is dropped before the
    // member tally too.
    if (objectClass == null){
      logger.debug(data.getObjectClass() + " is not a valid class, it will not be count.");
      return;
    }
    String action = data.getAction();
    // A member is counted only if an actor is present, the object is Content or UserContent, and
    // AnalyticsManager accepts the action as an operation.
    if ((data.getActor()!=null) && (Content.class.isAssignableFrom(objectClass) || UserContent.class.isAssignableFrom(objectClass)) && AnalyticsManager.isValidOperationAction(action)){
      String memberId = data.getActor().getId();
      if (Util.isEmpty(memberId)){
        memberId = "unknown";
      }
      if (memberTop.containsKey(memberId)){
        memberTop.put(memberId, 1+memberTop.get(memberId));
      } else {
        memberTop.put(memberId, 1);
      }
    }
    
    // Because of the else-if order, a class matching FileDocument is counted only in the doc
    // counters, never in the pub counters.
    if (FileDocument.class.isAssignableFrom(objectClass)) {
      if (publicationTypeTop.containsKey(objectClass.getName())) {
        publicationTypeTop.put(objectClass.getName(), new Integer(1 + publicationTypeTop.get(objectClass.getName()).intValue()));
      } 
      else {
        publicationTypeTop.put(objectClass.getName(), new Integer(1));
      }
      
      // At most one of the three counters moves per event; any other action only affects the type
      // tally and the member tally.
      if (data.isCreate()) {
        docCreateCount++;
      }
      else if (data.isUpdate()) {
        docUpdateCount++;
      }
      else if (data.isDelete()) {
        docDeleteCount++;
      }
    }
    else if (Content.class.isAssignableFrom(objectClass) || UserContent.class.isAssignableFrom(objectClass)) {
      if (publicationTypeTop.containsKey(objectClass.getName())) {
        publicationTypeTop.put(objectClass.getName(), new Integer(1 + publicationTypeTop.get(objectClass.getName()).intValue()));
      } 
      else {
        publicationTypeTop.put(objectClass.getName(), new Integer(1));
      }
      
      if (data.isCreate()) {
        pubCreateCount++;
      }
      else if (data.isUpdate()) {
        pubUpdateCount++;
      }
      else if (data.isDelete()) {
        pubDeleteCount++;
      }
    }
    else if (Category.class.isAssignableFrom(objectClass)) {
      // Category events feed only these three counters, not publicationTypeTop.
      if (data.isCreate()) {
        catCreateCount++;
      }
      else if (data.isUpdate()) {
        catUpdateCount++;
      }
      else if (data.isDelete()) {
        catDeleteCount++;
      }
    }
  }
  
  public boolean endAnalyze(AbstractReportMetric metric, StatisticContext context) {
    Workspace ws = getWorkspace();
    Channel channel = Channel.getChannel();
    WriteReportMetric writeReportMetric = (WriteReportMetric) metric;
    // Stored totals and the like ranking come from the database only in scheduled runs; otherwise
    // the metric receives whatever the fields still hold.
    if(context.isScheduled()) {
      // If no ws, we compute global data (all ws considered)
      pubCount = ws == null ? channel.getDataCount(Publication.class) : getDataCount(Publication.class, ws);
      docCount = ws == null ? channel.getDataCount(FileDocument.class) : getDataCount(FileDocument.class, ws);
      // Categories have no per-workspace total, so catCount is 0 whenever the agent has a
      // workspace.
      catCount = ws == null ? channel.getDataCount(Category.class) : 0;
      publicationLikeTop = getPublicationLikeTopMap(context);
      Map topLike = writeReportMetric.getPublicationLikeTop();
      // The metric's map is cleared before putAll so it is replaced rather than merged; only the
      // 100 highest entries are kept, in serialized form.
      topLike.clear();
      topLike.putAll( AnalyticsManager.getSerializedContentTopMap(AnalyticsManager.getSortedContentTopMap(publicationLikeTop, 100)));
    }

    // Event counters are copied as accumulated by doProcess since this instance was created.
    writeReportMetric.setPubCount(pubCount);
    writeReportMetric.setPubCreateCount(pubCreateCount);
    writeReportMetric.setPubUpdateCount(pubUpdateCount);
    writeReportMetric.setPubDeleteCount(pubDeleteCount);
    
    writeReportMetric.setDocCount(docCount);
    writeReportMetric.setDocCreateCount(docCreateCount);
    writeReportMetric.setDocUpdateCount(docUpdateCount);
    writeReportMetric.setDocDeleteCount(docDeleteCount);
    
    writeReportMetric.setCatCount(catCount);
    writeReportMetric.setCatCreateCount(catCreateCount);
    writeReportMetric.setCatUpdateCount(catUpdateCount);
    writeReportMetric.setCatDeleteCount(catDeleteCount);
    
    Map topMember = writeReportMetric.getMemberTop();
    topMember.clear();
    // Keeps the 100 most active members from memberTop, replacing the previous contents.
    topMember.putAll(AnalyticsManager.getInstance().getSortedTopMap(memberTop, 100));

    Map topPublicationType =writeReportMetric.getPublicationTypeTop();
    topPublicationType.clear();
    // Same top-100 replacement for the per-class event counts.
    topPublicationType.putAll(AnalyticsManager.getInstance().getSortedTopMap(publicationTypeTop, 100));

    if (logger.isTraceEnabled()){
      logger.trace(writeReportMetric.toString());
    }
    return true;
  }
  
  /**
   * Query data count of the corresponding object class type and filtered by
   * workspace.
   * 
   * @param clazz
   *          class of the object
   * @param ws
   *          workspace filter
   * @return the corresponding data count
   * @throws IllegalArgumentException
   */
  public long getDataCount(Class<? extends Publication> clazz, Workspace ws) {
    if (clazz == null) {
      throw new IllegalArgumentException("clazz argument must not be null.");
    }
    if (ws == null) {
      throw new IllegalArgumentException("ws argument must not be null.");
    }
    // UserContent and Form are counted both in database and in XML data
    boolean isUserContentOrForm = clazz == UserContent.class || clazz == Form.class;
    int isDBCount = 0;
    if (isUserContentOrForm || DBData.class.isAssignableFrom(clazz)) {
      // Get the count for user content with corresponding ws
      try {
        // Counts rows whose workspaceId equals the given workspace's id.
        isDBCount = HibernateUtil.queryCount(clazz, Restrictions.eq("workspaceId", ws.getId()));
        // Other database data are only counted in database
        if (!isUserContentOrForm) {
          return isDBCount;
        }
      } catch (Exception e) {
        logger.warn("An exception occured while counting " + clazz);
        // Any failure yields 0, even for UserContent or Form, so their XML count is skipped too.
        return 0;
      }
    }
    // Other data are XMLData, get them now
    int xmlCount = Util.getSize(JcmsUtil.select(Channel.getChannel().getDataSet(clazz), Publication.getWorkspaceSelector(ws), null));
    
    
    return isDBCount + xmlCount;
  }

  private Map<String, ContentTopValue> getPublicationLikeTopMap(StatisticContext context) {
    // Uses the agent's own workspace, which may be null to rank across all workspaces.
    return getPublicationLikeTopMap(context, getWorkspace());
  }

  /**
   * Compute the {@link Publication} like top map data.
   */
  private static Map<String, ContentTopValue> getPublicationLikeTopMap(StatisticContext context, Workspace workspace) {
    // Get the most liked pub with corresponding workspace
    String hql = "select vote.publicationId, sum(vote.rating) from Vote vote " + //
        "where vote.mdate >= :startDate and vote.mdate <= :endDate " + //
        (workspace == null ? "" : " and vote.workspaceId=:workspaceId") + //
        " group by vote.publicationId order by sum(vote.rating) desc";

    // Sums vote ratings per publication from startDate to the end of the endDate day in the
    // channel locale, adding the workspace clause only when a workspace is given, highest sum
    // first.
    Query q = HibernateUtil.getSession().createQuery(hql);
    q.setTimestamp("startDate", context.getStartDate());
    q.setTimestamp("endDate", DateUtil.getDayEndDate(context.getEndDate(), Channel.getChannel().getLocale()));
    if (workspace != null) {
      q.setString("workspaceId", workspace.getId());
    }
    // Only the 100 best-rated publications are read.
    q.setMaxResults(100);
    
    List rs = q.list();
    Map<String, ContentTopValue> result = new HashMap<String, ContentTopValue>();
    if (Util.notEmpty(rs)) {
      for (Object o : rs) {
        String publicationId = (String) ((Object[]) o)[0];
        Publication pub = Channel.getChannel().getPublication(publicationId);
        // Votes on publications the channel no longer finds are skipped, so the map can hold fewer
        // than 100 entries.
        if (pub == null) {
          continue;
        }
        String pubTitle = pub.getTitle();
        // A null sum becomes 0; the long sum is narrowed to int.
        Long sumRating = (Long) ((Object[]) o)[1];
        result.put(publicationId, new ContentTopValue(pubTitle, sumRating == null ? 0 : (int) (long)sumRating));
        // Detaches each loaded publication from the Hibernate session once its title has been
        // read.
        HibernateUtil.evict(pub);
      }
    }
    
    return result;
  }
  
  // ---------------------------------------------------------------------- 
  // Analytics migration
  // ---------------------------------------------------------------------- 
  
  /**
   * Migrate 10SP6 version data of Write Report metrics.
   */
  public static void migrateData_10SP6() {
    // Once this property is true the migration never runs again; it is also skipped in fail-safe
    // mode.
    final String MIGRATE_10SP6_PROPERTY = "jcms.analytics.migrate-write-report.10SP6.done";
    Channel channel = Channel.getChannel();
    if (channel.getBooleanProperty(MIGRATE_10SP6_PROPERTY, false) || channel.isFailSafeMode()) {
      return;
    }

    // The done flag is saved only on full success, so a failed migration is tried again on the
    // next call.
    if (performMigrateData_10SP6()) {
      JProperties jprop = new JProperties();
      jprop.put(MIGRATE_10SP6_PROPERTY, "true");
      channel.updateAndSaveProperties(jprop);
    }
  }

  private static boolean performMigrateData_10SP6() {
	  Channel channel = Channel.getChannel();
    // Batch size and pool size are channel properties, defaulting to 100 ids per task and 10
    // threads.
    final int MIGRATE_10SP6_WORK_LOAD_SIZE = channel.getIntegerProperty("jcms.analytics.migrate-write-report.10SP6.workload-size", 100);
    final int MIGRATE_10SP6_THREAD_POOL_SIZE = channel.getIntegerProperty("jcms.analytics.migrate-write-report.10SP6.threadPoool-size", 10);
    
    // Init thread pool
    ExecutorService pool = Executors.newFixedThreadPool(MIGRATE_10SP6_THREAD_POOL_SIZE, //
        new ThreadFactoryBuilder().setNameFormat("WriteReportAgent-MigrateSP6-%d").build());
    final ArrayList<Future<Boolean>> result = new ArrayList<Future<Boolean>>();
    // A one-element array lets the anonymous transaction report failure, since it cannot assign a
    // captured local.
    final boolean[] failed = new boolean[1];

    // Get the writeReport id list thank to scrollableResults
    HibernateUtil.executeTransaction(new Transaction<Void>() {
      @Override
      public Void execute( Session s) {
        try {
          // skip migration when vote table is empty (no data to migrate)
          Timestamp firstVoteDate = (Timestamp) s.createQuery("select min(vote.mdate) from Vote vote").uniqueResult();
          // With no votes there is nothing to rank, so no task is submitted, the result list stays
          // empty and the migration counts as successful.
          if (firstVoteDate == null) {
            logger.info("Vote table doesn't have any data, migration is successfully done");
            return null;
          }
          logger.info(String.format("migration of Write Report start (work load, %s reports per threads, %s threads).", MIGRATE_10SP6_WORK_LOAD_SIZE, MIGRATE_10SP6_THREAD_POOL_SIZE));

          // Reads only the ids, forward-only and 100 rows per fetch, so the metrics themselves are
          // loaded later by the batch tasks.
          ScrollableResults resultSet = s.createCriteria(WriteReportMetric.class)
              .setProjection(Projections.id())
              .setFetchSize(100)
              .scroll(ScrollMode.FORWARD_ONLY);
          
          // With batch size 100 and 250 ids, full batches go out at the 100th and 200th id and the
          // last 50 go out after the loop; an exact multiple leaves a final empty batch, which its
          // task treats as success.
          int remainingRows = MIGRATE_10SP6_WORK_LOAD_SIZE;
          ArrayList<Long> load = new ArrayList<Long>();
          // This instance exists only because MigrationCallable is an inner class and needs an
          // enclosing agent.
          WriteReportAgent agent = new WriteReportAgent();

          try {
          while (resultSet.next()) {
            // Schedule MIGRATION_WORK_LOAD_SIZE rows each (or less) to be upgraded asynchronously
            load.add((Long)resultSet.get(0));
            remainingRows--;
            if (remainingRows <= 0) {
              result.add(pool.submit(agent.new MigrationCallable(load)));
              load = new ArrayList<Long>();
              remainingRows = MIGRATE_10SP6_WORK_LOAD_SIZE;
            }
          }
          } finally {
            // Closes the cursor even if reading or submitting fails.
            resultSet.close();
          }
          // Add last iteration < MIGRATION_WORK_LOAD_SIZE
          result.add(pool.submit(agent.new MigrationCallable(load)));
        } catch (HibernateException e) {
          failed[0] = true;
          logger.info("migration of Write Report is has errors, : " + e.getMessage(), e);
        }
        
        return null;
      }
    });
    
    // No further tasks are accepted; tasks already submitted still run to completion.
    pool.shutdown();
    // A query failure returns false even though tasks submitted before it keep running.
    if (failed[0]) {
      return false;
    }
    
    if (Util.isEmpty(result)) {
      return true;
    }

    // Wait for each migration task, stop at the first failure
    for (Future<Boolean> future : result) {
      try {
        if (!future.get()) {
          return false;
        }
      } catch (InterruptedException | ExecutionException e) {
        logger.info("migration of Write Report is has errors, : " + e.getMessage(), e);
        return false;
      }
    }
    
    logger.info("migration of Write Report Done");
    return true;
  }
  
  /**
   * Individual thread used to migrate {@link WriteReportMetric} entries.
   * Receives a list of {@link WriteReportMetric} ids, processed
   * concurrently with other lists.
   */
  private class MigrationCallable implements Callable<Boolean> {
    
    // Ids of the metrics handled by this migration
    private ArrayList<Long> idList;

    /**
     * Holds the batch of metric ids given by the scrolling loop; the list is not copied.
     */
    public MigrationCallable( ArrayList<Long> idList) {
      this.idList = idList;
    }

    /**
     * Each batch runs in its own transaction on a pool thread, so batches commit independently.
     */
    public Boolean call() throws Exception {
      Boolean result = HibernateUtil.executeTransaction(new Transaction<Boolean>() {

        public Boolean execute(Session s) {
          try {
            if (Util.isEmpty(idList)) {
              return true;
            }

            for (Long id : idList) {
              WriteReportMetric reportMetric = (WriteReportMetric) s.get(WriteReportMetric.class, id);
              
              StatisticContext ctx = new StatisticContext();
              ctx.setUrid(reportMetric.getUrid());
              ctx.setScheduled(true);
              // Set the workspace
              Set<Workspace> wsSet = null;
              String wsId = reportMetric.getWorkspaceId();
              // An unknown workspace id leaves the set null and makes the ranking query cover all
              // workspaces.
              Workspace ws = Channel.getChannel().getWorkspace(wsId);
              if (ws != null) {
                wsSet = new HashSet<Workspace>();
                wsSet.add(ws);
              }
              ctx.setAllAnalyzedWorkspaceSet(wsSet);
              ctx.setStartDate(reportMetric.getStartDate());
              ctx.setEndDate(reportMetric.getEndDate());
              
              // Uses the same ranking query as endAnalyze, over the metric's own stored period.
              Map<String, ContentTopValue> pubLikeTop = getPublicationLikeTopMap(ctx, ws);
              Map topLike = reportMetric.getPublicationLikeTop();
              topLike.clear();
              // Replaces the stored ranking with the 100 highest entries in serialized form, as
              // endAnalyze does.
              topLike.putAll(AnalyticsManager.getSerializedContentTopMap(AnalyticsManager.getSortedContentTopMap(pubLikeTop, 100)));
              
              // Persists the rebuilt ranking of each metric inside this batch's transaction.
              HibernateUtil.save(reportMetric);
            }
          } catch (HibernateException e) {
            // A Hibernate failure makes this batch report false, which the waiting loop treats as
            // a failed migration.
            logger.info("migration of Write Report is has errors, : " + e.getMessage(), e);
            return false;
          }
          return true;
        }
      });
      return result;
    }
  }
  
}
