/*
 * Static Hibernate gateway for the content database. It keeps one Session and one Transaction per
 * thread, runs HQL, Criteria and native SQL queries, builds restrictions, resolves ids of the form
 * rowId_ClassShortName, saves and deletes entities, and reports database capabilities. Callers go
 * through beginTransaction, then queries or saves, then commitTransaction or rollbackTransaction,
 * and finally closeSession; executeTransaction wraps that whole sequence around a callback. Almost
 * every data method first checks the channel's fail-safe mode and, if it is on, returns an empty
 * list, null, zero or a dummy result without touching the database. Publication searches go
 * through queryPublication, which picks a full-text, unpaged or paged strategy and filters rows in
 * memory for read rights and query filters.
 */
package com.daldator.jcms.db;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryManager;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.StrongLock;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.search.PublicationSearchEngine;
import com.daldator.util.DateUtil;
import com.daldator.util.DaldatorConstants;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;
import com.mchange.v2.resourcepool.TimeoutException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.sql.Timestamp;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.TransactionException;
import org.hibernate.collection.AbstractPersistentCollection;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.TypedValue;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.type.Type;
import org.hibernate.util.EmptyIterator;

public class HibernateUtil implements DBConstants, DaldatorConstants {

  public static final String                  REVISION                          = "$Revision: 135812 $";

  private static final Logger                 logger                            = Logger.getLogger(HibernateUtil.class);

  /**
   * Per-thread session, opened lazily by getSession and removed only by closeSession. Every helper
   * that calls getSession on the same thread shares it, so entities loaded by one call stay
   * attached for the next.
   */
  private static final ThreadLocal<Session>   threadSession                     = new ThreadLocal<>();

  /**
   * Transaction started by beginTransaction on this thread. While it is set, a second
   * beginTransaction only warns and returns; commit and rollback reset it to null.
   */
  private static final ThreadLocal<org.hibernate.Transaction> threadTransaction = new ThreadLocal<>();

  /**
   * Stack trace of the caller that opened the current transaction, recorded only when debug
   * logging or the daldator.junit system property is on, so the "already started" warning can show
   * both callers.
   */
  private static final ThreadLocal<String>    threadTxOpener                    = new ThreadLocal<>();

  private static final String                 IN_CLAUSE_MAX_PROP                = "db.sql.in-clause.max";

  /**
   * Cached value of the db.sql.in-clause.max property; zero means not read yet, so
   * buildInCriterion loads it on first use with a default of 800.
   */
  private static int                          clauseInMax                       = 0;

  /**
   * Prefix of channel properties that override the built-in per-database answers of
   * supportFullJoin and supportClobCollectionUpdate; the key is this prefix, the channel.jcmsdb
   * value and a capability suffix.
   */
  protected static String                     HIBERNATE_CAPABILITIES_PREFIX     = "hibernate.capabilitites.";

  /**
   * Fetch size for scrolled results, and the batch size used when a caller asks for batches of one
   * element or fewer.
   */
  public static final int DEFAULT_BATCH_SIZE         = 100;

  /**
   * Set by the static initializer when the StorableDate class can be loaded, and null otherwise;
   * save(Data) then treats every cdate and mdate as a plain date.
   */
  private static Class<?>                     storableDateClass                 = null;

  /**
   * Lazily computed capability flags in which null means not computed yet; isDateMillis can also
   * be overwritten by queryDateMillisSupport from a real write and read.
   */
  private static Boolean isDateMillis      = null;

  private static Boolean supportFullJoin   = null;

  private static Boolean isVarcharInBytes  = null;

  private static Boolean supportClobCollectionUpdate = null;

  static {
    // Loaded by name so that this class works whether or not StorableDate is on the classpath; a
    // missing class is only traced.
    try {
      storableDateClass = Class.forName("com.daldator.jstore.StorableDate");
    } catch (Exception e) {
      logger.trace("Could not load StorableDate class", e);
    }
  }

  /**
   * Per-thread entities to keep out of the commit flush, held in a WeakHashMap so an entity no
   * longer referenced elsewhere drops out; the Boolean says whether evictExcludedEntity must evict
   * it from the session.
   */
  private final static ThreadLocal<Map<Object, Boolean>> excludedEntityDuringCommit = new ThreadLocal<>();

  /**
   * Delegates to the HibernateManager singleton, which may return null before Hibernate is set up;
   * getSession turns that into a null session.
   */
  public static SessionFactory getSessionFactory() {
    return HibernateManager.getInstance().getSessionFactory();
  }

  /**
   * Returns the thread's session, opening one on first use. Flush mode COMMIT means pending
   * changes are written only when a transaction commits or flush is called, not before each query.
   * Returns null when no session factory exists. A HibernateException is rethrown; any other
   * failure is logged and whatever session was opened so far is returned, which may be null.
   */
  public static Session getSession() throws HibernateException {
    Session session = threadSession.get();
    try {
      if (session != null) {
        return session;
      } else {
        SessionFactory sessionFactory = HibernateUtil.getSessionFactory();
        if (sessionFactory == null) {
          return null;
        }
        logger.trace("Begin session");
        session = sessionFactory.openSession();
        session.setFlushMode(FlushMode.COMMIT);
        threadSession.set(session);
        return session;
      }
    } catch (Exception e) {
      // Runs before the rethrow so that a pool checkout timeout can turn off data writes on the
      // channel first.
      handleTimeoutException(e);
      if (e instanceof HibernateException) {
        throw (HibernateException) e;
      }
      logger.warn("An exception occured while opening the session:", e);
    }
    return session;
  }

  /**
   * Ends the thread's unit of work: entities marked by excludeFromCommit are evicted, an active
   * transaction is committed and the session is closed. The thread slots are removed before the
   * commit, so even a failing commit leaves the thread with no session or transaction, and the
   * next getSession opens a fresh one. On failure an active transaction is rolled back, and the
   * finally block still closes the session. With no session it does nothing.
   */
  public static void closeSession() throws HibernateException {
    Session session = null;
    org.hibernate.Transaction transaction = null;
    try {
      session = threadSession.get();
      // Eviction is tied to an active transaction because the commit below is what would flush
      // those entities.
      if ((session != null) && session.isOpen() && session.getTransaction().isActive()) {
        evictExcludedEntity();
      }
      threadSession.remove();
      threadTransaction.remove();
      threadTxOpener.remove();
      if ((session != null) && session.isOpen()) {
        transaction = session.getTransaction();
        if (transaction.isActive()) {
          logger.trace("Commit transaction during close session");
          transaction.commit();
        }
      }
    } catch (Exception e) {
      if ((transaction != null) && transaction.isActive()) {
        transaction.rollback();
      }
      handleTimeoutException(e);
      if (e instanceof HibernateException) {
        throw (HibernateException) e;
      }
      logger.warn("An exception occured while closing the session:", e);
    } finally {
      if (session != null) {
        logger.trace("Close session");
        session.close();
      }
    }
  }

  /**
   * Starts a transaction on the thread's session unless one is already stored. In that case it
   * only logs a warning and returns, so nested callers share the outer transaction and the first
   * commit ends it. A failure to begin is logged and swallowed unless the channel property
   * channel.jcmsdb.fail-fast-if-no-connection is true, in which case the HibernateException
   * propagates. Otherwise callers just find no active transaction.
   */
  public static void beginTransaction() throws HibernateException {
    boolean junit = Util.toBoolean(System.getProperty("daldator.junit"), false);
    org.hibernate.Transaction transaction = HibernateUtil.threadTransaction.get();
    if (transaction != null) {
      if (logger.isDebugEnabled() || junit) {
        logger.warn("Transaction already started!:\n" + Util.getCurrentStackTrace());
        logger.warn("Here is the stack trace of the previous caller:\n" + threadTxOpener.get());
      } else {
        logger.warn("Transaction already started!");
      }
    }
    try {
      // The warning above is logged either way; this return is what keeps a second transaction
      // from being opened.
      if (transaction != null) {
        return;
      }
      Session session = HibernateUtil.getSession();
      // With no session factory, getSession returns null and no transaction is stored, so
      // hasActiveTransaction stays false.
      if (session != null) {
        logger.trace("Begin transaction");
        transaction = session.beginTransaction();
        threadTransaction.set(transaction);
        if (logger.isDebugEnabled() || junit) {
          threadTxOpener.set(Util.getCurrentStackTrace());
        }
      }
    } catch (Exception e) {
      handleTimeoutException(e);

      Channel channel = Channel.getChannel();
      boolean failFast = channel != null && channel.getBooleanProperty("channel.jcmsdb.fail-fast-if-no-connection", false);
      if (e instanceof HibernateException && failFast) {
        throw (HibernateException) e;
      }
      logger.warn("An exception occured while begining the transaction:", e);
    }
  }

  /**
   * True only for a transaction begun through beginTransaction on this thread and still active.
   * executeTransaction uses it to skip its own commit when the callback has already committed or
   * rolled back.
   */
  public static boolean hasActiveTransaction() {
    org.hibernate.Transaction transaction = threadTransaction.get();
    return ((transaction != null) && transaction.isActive());
  }

  /**
   * Commits the thread's transaction, then sends the collected Hibernate events inside a second
   * transaction on the same session. Excluded entities are evicted before the commit so that its
   * flush skips them. If the commit fails, rollbackTransaction runs, which also closes the
   * session, and the exception is rethrown as a HibernateException, so events are not sent. With
   * no pending transaction the commit step is skipped but events are still sent.
   */
  public static void commitTransaction() throws HibernateException {
    org.hibernate.Transaction transaction = threadTransaction.get();
    try {
      if ((transaction != null) && !transaction.wasCommitted() && !transaction.wasRolledBack()) {
        logger.trace("Commit transaction");
        evictExcludedEntity();
        transaction.commit();
        HibernateUtil.getSession().flush();
        // Clearing the slot lets the next beginTransaction start a new transaction instead of
        // warning.
        HibernateUtil.threadTransaction.set(null);
      }
    } catch (Exception e) {
      handleTimeoutException(e);
      rollbackTransaction();
      if (e instanceof HibernateException) {
        throw (HibernateException) e;
      }
      throw new HibernateException("An exception occured while committing the transaction:", e);
    }

    // Send events in a new transaction
    org.hibernate.Transaction transaction2 = HibernateUtil.getSession().beginTransaction();
    // This second transaction is not stored in threadTransaction, so hasActiveTransaction reports
    // false while events are being sent.
    JcmsHibernateEventListener.getInstance().sendEvents();
    // Listeners may call excludeFromCommit while handling events; evicting again keeps those
    // entities out of this second commit as well.
    evictExcludedEntity();
    transaction2.commit();
  }

  /**
   * Rolls back the thread's pending transaction and always closes the session in the finally
   * block, so the thread needs getSession again for further work. A HibernateException from the
   * rollback propagates after the session is closed; other exceptions are only logged.
   */
  public static void rollbackTransaction() {
    org.hibernate.Transaction transaction = threadTransaction.get();
    try {
      if ((transaction != null) && !transaction.wasCommitted() && !transaction.wasRolledBack()) {
        transaction.rollback();
        HibernateUtil.threadTransaction.set(null);
      }
    } catch (Exception e) {
      handleTimeoutException(e);
      if (e instanceof HibernateException) {
        throw (HibernateException) e;
      }
      logger.warn("An exception occured while rollbacking the transaction:", e);
    } finally {
      closeSession();
    }
  }

  /**
   * Same commit sequence as commitTransaction without the event transaction. Unlike
   * commitTransaction, a failure that is not a HibernateException is only logged after the
   * rollback, not rethrown.
   */
  public static void commitTransactionWithoutSendHibernateEvent() throws HibernateException {
    org.hibernate.Transaction transaction = threadTransaction.get();
    try {
      if ((transaction != null) && !transaction.wasCommitted() && !transaction.wasRolledBack()) {
        evictExcludedEntity();
        transaction.commit();
        HibernateUtil.getSession().flush();
        HibernateUtil.threadTransaction.set(null);
      }
    } catch (Exception e) {
      handleTimeoutException(e);
      rollbackTransaction();
      if (e instanceof HibernateException) {
        throw (HibernateException) e;
      }
      logger.warn("An exception occured while committing the transaction:", e);
    }
  }

  /**
   * Runs a callback as one unit of work and always closes the thread session afterwards. In
   * fail-safe mode, or when there is no channel or it is unavailable, no transaction is begun and
   * the callback runs on a plain session. Otherwise the work is committed when data writes are
   * enabled and rolled back when they are not. Any Throwable, errors included, causes a rollback
   * and is rethrown as a TransactionException, wrapped unless it already is one.
   */
  public static <T> T executeTransaction(Transaction<T> transaction) throws TransactionException {
    try {
      try {
        Channel channel = Channel.getChannel();

        boolean isFailSafeMode = channel == null || !channel.isAvailable() || channel.isFailSafeMode();

        if (!isFailSafeMode) {
          HibernateUtil.beginTransaction();
        }
        // The callback receives the same thread session every other helper uses, so its queries
        // and saves join the transaction begun above.
        T returned = transaction.execute(HibernateUtil.getSession());
        // Checked because the callback may already have committed or rolled back, and committing
        // again would fail.
        if (!isFailSafeMode && HibernateUtil.hasActiveTransaction()) {
          if (channel != null && channel.isDataWriteEnabled()) {
            HibernateUtil.commitTransaction();
          } else {
            logger.debug("Data writes are disabled. Rollback Hibernate transaction.");
            HibernateUtil.rollbackTransaction();
          }
        }
        return returned;
      } catch (Throwable e) {
        handleTimeoutException(e);

        logger.debug("An exception occurred while handling transactionnal query. Rollback Hibernate transaction (if any)", e);
        HibernateUtil.rollbackTransaction();

        if (e instanceof TransactionException) {
          throw (TransactionException) e;
        }
        throw new TransactionException(e.getMessage(), e);
      }
    } finally {
      HibernateUtil.closeSession();
    }
  }

  /**
   * Builds the id form that parseJcmsId reads back: rowId 42 gives "42_" followed by
   * Util.getClassShortName of the class. Returns null when either argument is null.
   */
  public static String buildJcmsId(Class<?> klass, Long rowId) {
    if (klass == null || rowId == null) {
      return null;
    }
    return rowId + "_" + Util.getClassShortName(klass);
  }

  /**
   * Database ids start with the numeric rowId, so a leading digit is the only test: "42_x" is true
   * and "x_42" is false. The rest of the string is not checked.
   */
  public static boolean isDBDataJcmsId(String jcmsId) {
    if (Util.isEmpty(jcmsId)) {
      return false;
    }
    return Character.isDigit(jcmsId.charAt(0));
  }

  /**
   * Querying the DB using unique result
   * 
   * @return the unique result object, or null if the query fails (for instance if there is more than one result)
   */
  public static Object execQueryUnique(String queryString) {

    if (Channel.getChannel().isFailSafeMode()) {
      return null;
    }
    Session session = HibernateUtil.getSession();
    if (session == null) {
      return null;
    }

    // Stays null on failure, so a query that uniqueResult rejects for having several rows looks
    // the same as one with no row.
    Object result = null;
    try {
      Query query = session.createQuery(queryString);
      result = query.uniqueResult();
    } catch (Exception e) {
      handleTimeoutException(e);
      logger.warn("An exception occured while executing this unique query [" + queryString + "]", e);
    }
    return result;
  }

  public static List execQuery(String queryString) {
    return execQuery(queryString, -1, -1);
  }

  /**
   * Paging follows the convention used across this class. firstResult is applied only when
   * positive. A negative maxResults means no limit, zero means HibernateManager's default maximum,
   * and a positive value is used as given. For example, (0, 0) returns at most the default number
   * of rows from the start. Any failure is logged and an empty immutable list is returned.
   */
  public static List execQuery(String queryString, int firstResult, int maxResults) {
    if (Channel.getChannel().isFailSafeMode()) {
      return Collections.emptyList();
    }
    Session session = HibernateUtil.getSession();
    List list = null;
    try {
      Query query = session.createQuery(queryString);
      if (firstResult > 0) {
        query.setFirstResult(firstResult);
      }
      if (maxResults >= 0) {
        if (maxResults == 0) {
          maxResults = HibernateManager.getInstance().getDefaultMaxResults();
        }
        query.setMaxResults(maxResults);
      }
      list = query.list();
    } catch (Exception e) {
      handleTimeoutException(e);
      logger.warn("An exception occured while executing this query [" + queryString + "]", e);
      return Collections.emptyList();
    }
    return list;
  }

  /**
   * Runs a query the caller has already built, with its own parameters and paging.
   */
  public static List execQuery(Query query) {
    if (Channel.getChannel().isFailSafeMode()) {
      return Collections.emptyList();
    }
    List list = null;
    try {
      list = query.list();
    } catch (Exception e) {
      handleTimeoutException(e);
      logger.warn("An exception occured while executing this query [" + query + "]", e);
      return Collections.emptyList();
    }
    return list;
  }

  /**
   * Uses Query.iterate, which fetches identifiers first and loads each entity as the iterator
   * advances. A failure returns the shared empty iterator.
   */
  public static Iterator execQueryIterator(String queryString) {
    if (Channel.getChannel().isFailSafeMode()) {
      return EmptyIterator.INSTANCE;
    }
    Session session = HibernateUtil.getSession();
    Iterator iterator = null;
    try {
      Query query = session.createQuery(queryString);
      iterator = query.iterate();
    } catch (Exception e) {
      handleTimeoutException(e);
      logger.warn("An exception occured while executing this query [" + queryString + "]", e);
      return EmptyIterator.INSTANCE;
    }
    return iterator;
  }

  public static Iterator execQueryIterator(Query query) {
    if (Channel.getChannel().isFailSafeMode()) {
      return EmptyIterator.INSTANCE;
    }
    Iterator iterator = null;
    try {
      iterator = query.iterate();
    } catch (Exception e) {
      handleTimeoutException(e);
      logger.warn("An exception occured while executing this query [" + query + "]", e);
      return EmptyIterator.INSTANCE;
    }
    return iterator;
  }

  /**
   * Bulk HQL update or delete. The session is flushed first so pending changes reach the database
   * before the statement, then cleared so every loaded entity is detached and later loads read the
   * rows as the statement leaves them. Returns the affected row count, or 0 in fail-safe mode or
   * on failure.
   */
  public static int execUpdate(String queryString) {
    if (Channel.getChannel().isFailSafeMode()) {
      return 0;
    }
    int returnCode = 0;
    try {
      Session session = HibernateUtil.getSession();
      session.flush();
      session.clear();
      Query query = session.createQuery(queryString);
      returnCode = query.executeUpdate();
    } catch (Exception e) {
      handleTimeoutException(e);
      logger.warn("An exception occured while executing this update query [" + queryString + "]", e);
    }
    return returnCode;
  }

  /**
   * Same flush and clear before a prebuilt update query; entities the caller still holds are
   * detached afterwards.
   */
  public static int execUpdate(Query query) {
    if (Channel.getChannel().isFailSafeMode()) {
      return 0;
    }
    int returnCode = 0;
    try {
      Session session = HibernateUtil.getSession();
      session.flush();
      session.clear();
      returnCode = query.executeUpdate();
    } catch (Exception e) {
      handleTimeoutException(e);
      logger.warn("An exception occured while executing this update query [" + query + "]", e);
    }
    return returnCode;
  }

  /**
   * Every instance of the class, ordered by descending rowId because the order string is null.
   */
  public static <T> List<T> query(Class<T> dataClass) {
    return query(dataClass, (String[]) null, (String[]) null, null);
  }

  /**
   * Null arrays mean no restriction; getOrderList describes the orderBy syntax.
   */
  public static <T> List<T> query(Class<? extends T> dataClass, String orderBy) {
    return query(dataClass, (String[]) null, (Object[]) null, orderBy);
  }

  public static <T> List<T> query(Class<? extends T> dataClass, String property, Object value) {
    return query(dataClass, property, value, null);
  }

  /**
   * A null property means no restriction at all, while a non-null property with a null value
   * becomes an is-null test.
   */
  public static <T> List<T> query(Class<? extends T> dataClass, String property, Object value, String orderBy) {
    if (Channel.getChannel().isFailSafeMode()) {
      return Collections.emptyList();
    }
    return (List<T>) query(dataClass, (property != null ? new String[] { property } : null), (property != null ? new Object[] { value } : null), orderBy, false);
  }

  public static <T> List<T> query(Class<? extends T> dataClass, String[] properties, Object[] values) {
    return query(dataClass, properties, values, null);
  }

  public static <T> List<T> query(Class<? extends T> dataClass, String[] properties, Object[] values, String orderBy) {
    return (List<T>) query(dataClass, properties, values, orderBy, false);
  }

  /**
   * Takes Util.getFirst of the listed rows, which are ordered by descending rowId unless orderBy
   * says otherwise, so several matches do not fail as they do in execQueryUnique.
   */
  public static <T> T queryUnique(Class<? extends T> dataClass, String property, Object value) {
    return (T) query(dataClass, new String[] { property }, new Object[] { value }, null, true);
  }

  public static <T> T queryUnique(Class<? extends T> dataClass, String[] properties, Object[] values) {
    return (T) query(dataClass, properties, values, null, true);
  }

  public static <T> T queryUnique(Class<? extends T> dataClass, String[] properties, Object[] values, String orderBy) {
    return (T) query(dataClass, properties, values, orderBy, true);
  }

  /**
   * Map keys are property names and values are the required values; a null value tests for null.
   */
  public static <T> List<T> query(Class<? extends T> dataClass, Map<String, Object> properties) {
    return query(dataClass, properties, null);
  }

  public static <T> List<T> query(Class<? extends T> dataClass, Map<String, Object> properties, String orderBy) {
    return query(dataClass, properties, orderBy, -1, -1);
  }

  /*
   * Equivalent of interface Map<String, Object> queryCriteria = 
   * queryCriteria.put("propertyName1", "value1");
   * queryCriteria.put("propertyName2", "value2");
   * queryCriteria.put("propertyName3", null);
   */
  public static <T> List<T> query(Class<? extends T> dataClass, Map<String, Object> properties, String orderBy, int firstResult, int maxResults) {
    if (Channel.getChannel().isFailSafeMode()) {
      return Collections.emptyList();
    }
    // A null or empty map falls back to the unrestricted query with only orderBy, so firstResult
    // and maxResults are ignored in that case.
    if (Util.isEmpty(properties)) {
      return query(dataClass, orderBy);
    }

    // The map is copied into parallel arrays in its iteration order, which keeps names and values
    // at matching indexes.
    String[] propertieNames = new String[properties.size()];
    Object[] values = new Object[properties.size()];
    int i = 0;
    for (Entry<String, Object> criteriaEntity : properties.entrySet()) {
      propertieNames[i] = criteriaEntity.getKey();
      values[i] = criteriaEntity.getValue();
      i++;
    }
    return (List<T>) query(dataClass, propertieNames, values, orderBy, firstResult, maxResults, false);
  }

  /**
   * Internal Query Method Cosolidation of above method. <p>
   * Arguments should be coherent (i.e. names.length == values.length)
   *
   * @param   dataClass Class to query data
   * @param   names properties name
   * @param   values properties value
   * @param   orderBy order by fields used to sort the results
   * @param   onlyOne true if the query should return only one data
   *
   * @return  The list of data if <code>onlyOne == false</code>, else the unique result or an
   * empty if no data is found
   */
  private static Object query(Class<?> dataClass, String[] names, Object[] values, String orderBy, boolean onlyOne) {
    return query(dataClass,names, values, orderBy, -1, -1, onlyOne);
  }
 
  /**
   * Internal Query Method
   * Cosolidation of above method.
   * Arguments should be coherent (i.e. names.length == values.length)
   *
   * @param   dataClass Class to query data
   * @param   names properties name
   * @param   values properties value
   * @param   orderBy order by fields used to sort the results
   * @param   firstResult The first row number to return  
   * @param   maxResults   maximum number of row to return  
   * @param   onlyOne true if the query should return only one data
   *
   * @return  The list of data if <code>onlyOne == false</code>, else the unique result or an
   * empty if no data is found
   */
  private static Object query(Class<?> dataClass, String[] names, Object[] values, String orderBy, int firstResult, int maxResults, boolean onlyOne) {
    // Builds cacheable criteria and lists them. If listing throws ObjectNotFoundException, the
    // query cache entries for the class are removed and the query is run once more without
    // caching; a second such failure propagates. Only GenericJDBCException is caught, giving null
    // or an empty list; other exceptions reach the caller.
    if (Channel.getChannel().isFailSafeMode()) {
      return null;
    }
    try {
      Session session = HibernateUtil.getSession();
      Criteria criteria = buildQueryCriteria(session, dataClass, names, values, orderBy, firstResult, maxResults);
      List<?> result = null;
      try {
        result = criteria.list();
      } catch (ObjectNotFoundException e) {
        CacheUtil.removeQueryCacheEntity(dataClass.getName());
        criteria.setCacheable(false);
        result = criteria.list();
      }
      if (!onlyOne) {
        return result;
      }
      return Util.getFirst(result);
    } catch (GenericJDBCException jdbcException) {
      handleTimeoutException(jdbcException);
      logger.warn("An exception occured while querying JcmsDB: ", jdbcException);
      return (onlyOne ? null : new ArrayList<>());
    }
  }

  /**
   * Acts only on a pool checkout timeout, as detected by isTimeoutException, and only while the
   * channel allows data writes and channel.jcmsdb.disable-data-write-if-no-connection is true. The
   * channel's handleJcmsDBError then receives the exception. Most catch blocks in this class call
   * it before logging or rethrowing.
   */
  public static void handleTimeoutException(Throwable e) {

    if (!isTimeoutException(e)) {
      return;
    }

    Channel channel = Channel.getChannel();

    if (!channel.isDataWriteEnabled()) {
      return;
    }

    if (!channel.getBooleanProperty("channel.jcmsdb.disable-data-write-if-no-connection", false)) {
      return;
    }

    channel.handleJcmsDBError("An attempt to checkout a connection to JcmsDB has timed out", e);
  }

  /**
   * Looks exactly two levels down the cause chain. A HibernateException caused by an SQLException
   * caused by the pool's TimeoutException returns true; a timeout found at the first or third
   * level returns false.
   */
  private static boolean isTimeoutException(Throwable e) {
    if (e == null) {
      return false;
    }

    Throwable parent1 = e.getCause();
    if (parent1 == null) {
      return false;
    }

    Throwable parent2 = parent1.getCause();

    return parent2 instanceof TimeoutException;
  }

  /**
   * Returns null instead of throwing when no session can be obtained.
   */
  public static Criteria createCriteria(Class c) {
    Session session = HibernateUtil.getSession();
    if (session == null) {
      return null;
    }
    return session.createCriteria(c);
  }

  /**
   * buildQueryCriteria.
   *
   * @param session a {@link org.hibernate.Session} object
   * @param dataClass a {@link java.lang.Class} object
   * @param properties an array of {@link java.lang.String} objects
   * @param values an array of {@link java.lang.Object} objects
   * @param orderBy a {@link java.lang.String} object
   * @param firstResult a int
   * @param maxResults a int
   * @return a {@link org.hibernate.Criteria} object
   */
  public static Criteria buildQueryCriteria(Session session, Class<?> dataClass, String[] properties, Object[] values, String orderBy, int firstResult, int maxResults) {
    return buildQueryCriteria(session, dataClass, properties, values, orderBy, firstResult, maxResults, true);
  }

  /**
   * Builds, without running, a Criteria on dataClass holding an AND of the property tests, the
   * orders from orderBy, and the paging rules described at execQuery; cachable sets the query
   * cache flag. Results are ordered by descending rowId unless orderBy is given. A null class
   * throws IllegalArgumentException.
   */
  public static Criteria buildQueryCriteria(Session session, Class<?> dataClass, String[] properties, Object[] values, String orderBy, int firstResult, int maxResults, boolean cachable) {
    if (dataClass == null) {
      throw new IllegalArgumentException("clazz cannot be null.");
    }
    Criteria criteria = session.createCriteria(dataClass);
    criteria.setCacheable(cachable);
    Criterion criterion = HibernateUtil.buildCriterion(properties, values);
    if (criterion != null) {
      criteria.add(criterion);
    }
    List<Order> orderList = getOrderList(orderBy);
    for (Order order : orderList) {
      criteria.addOrder(order);
    }
    if (firstResult > 0) {
      criteria.setFirstResult(firstResult);
    }
    if (maxResults >= 0) {
      if (maxResults == 0) {
        maxResults = HibernateManager.getInstance().getDefaultMaxResults();
      }
      criteria.setMaxResults(maxResults);
    }
    return criteria;
  }

  /**
   * Finds instances whose collection property field contains value, matching a Data by its id.
   * Returns null when the value or its id is null, and an empty list in fail-safe mode.
   */
  public static <T> List<T> queryCollection(Class<? extends T> dataClass, String field, Object value) {
    if (Channel.getChannel().isFailSafeMode()) {
      return Collections.emptyList();
    }
    Query query = buildQueryCollection(dataClass, field, value, false);
    if (query == null) {
      return null;
    }
    return query.list();
  }

  /**
   * Same lookup, returning only the rowId of each match.
   */
  public static <T> List<Long> queryCollectionRowId(Class<? extends T> dataClass, String field, Object value) {
    if (Channel.getChannel().isFailSafeMode()) {
      return Collections.emptyList();
    }
    Query query = buildQueryCollection(dataClass, field, value, true);
    if (query == null) {
      return null;
    }
    return query.list();
  }

  /**
   * Scrolls the same lookup with fetch size DEFAULT_BATCH_SIZE; the caller closes the results when
   * done.
   */
  public static <T> ScrollableResults scrollCollection(Class<? extends T> dataClass, String field, Object value, boolean rowIdOnly) {
    if (Channel.getChannel().isFailSafeMode()) {
      return new DummyScrollableResult();
    }
    ScrollableResults results = buildQueryCollection(dataClass, field, value, rowIdOnly)
                               .setFetchSize(DEFAULT_BATCH_SIZE)
                               .scroll();
    return results;
  }

  /**
   * Builds HQL of the form "from <class> where :value in elements(<field>)", prefixed with "select
   * rowId" when rowIdOnly is true. The field name is concatenated into the text, so it is first
   * checked by checkSQLInjection and rejected with IllegalArgumentException when that returns it.
   * The value is bound as a parameter.
   */
  public static <T> Query buildQueryCollection(Class<? extends T> dataClass, String field, Object value, boolean rowIdOnly) {

    if (Channel.getChannel().isFailSafeMode()) {
      return null;
    }

    String badArgument = checkSQLInjection(field);
    if (Util.notEmpty(badArgument)) {
      throw new IllegalArgumentException("Bad argument (possible SQL Injection): " + badArgument);
    }

    Object id = value;
    if (value instanceof Data) {
      id = ((Data) value).getId();
    }
    if (id == null) {
      return null;
    }
    String queryString = "from " + dataClass.getName() + " where :value in elements(" + field + ")";
    if (rowIdOnly) {
      queryString = "select rowId " + queryString;
    }
    return getSession().createQuery(queryString).setParameter("value", id);
  }

  /**
   * Turns a comma-separated orderBy into Hibernate orders in the given sequence, so "title,mdate
   * desc" gives ascending title and then descending mdate. An empty orderBy gives descending
   * rowId.
   */
  private static List<Order> getOrderList(String orderBy) {
    List<Order> orderList = new ArrayList<>();
    if (Util.isEmpty(orderBy)) {
      Order defaultOrder = Order.desc("rowId");
      orderList.add(defaultOrder);
    } else {
      String[] orderTokens = Util.split(orderBy, ",");
      for (int i = 0; i < orderTokens.length; i++) {
        Order order = HibernateUtil.getOrder(orderTokens[i]);
        orderList.add(order);
      }
    }
    return orderList;
  }

  /**
   * A one-word token is ascending. Otherwise the first word is the field and the second sets the
   * direction: "desc" in any case gives descending and anything else ascending, so "title DESC" is
   * descending and "title foo" ascending. An empty token returns null.
   */
  private static Order getOrder(String fieldToken) {
    Order order = null;
    if (Util.notEmpty(fieldToken)) {
      String[] fieldTokens = Util.split(fieldToken, " ");
      if (fieldTokens.length == 1) {
        order = Order.asc(fieldToken);
      } else {
        String field = fieldTokens[0];
        String side = fieldTokens[1];
        if (side.toLowerCase().equals("desc")) {
          order = Order.desc(field);
        } else {
          order = Order.asc(field);
        }
      }
    }
    return order;
  }

  /**
   * The single-property overloads default to no flush and clear, while the array overload defaults
   * to flushing and clearing.
   */
  public static int deleteQuery(Class<?> dataClass, String property, Object value) {
    return deleteQuery(dataClass, property, value, false);
  }

  public static int deleteQuery(Class<?> dataClass, String[] properties, Object[] values) {
    return deleteQuery(dataClass, properties, values, true);
  }

  public static int deleteQuery(Class<?> dataClass, String property, Object value, boolean flushAndClear) {
    return deleteQuery(dataClass, new String[]{property}, new Object[]{value}, flushAndClear);
  }

  /**
   * Bulk delete by equality on every given property; properties {a, b} give "delete from <class>
   * where a = :value0 AND b = :value1". Returns 0 without running anything when an argument is
   * null, the lengths differ, or a property contains a space after its first character. With
   * flushAndClear the session is flushed and cleared first, as in execUpdate; without it, loaded
   * instances of deleted rows stay in the session.
   */
  public static int deleteQuery(Class<?> dataClass, String[] properties, Object[] values, boolean flushAndClear) {

    if (Channel.getChannel().isFailSafeMode()) {
      return 0;
    }

    int removed = 0;
    if ((dataClass == null) || (properties == null) || (values == null) || (properties.length != values.length)) {
      return removed;
    }

    StringBuilder hqlQuery = new StringBuilder();
    hqlQuery.append("delete from ").append(dataClass.getName()).append(" where ");

    for (int i = 0; i < properties.length; i++) {
      if (properties[i].indexOf(" ") > 0) {
        // Ignore all potential SQL injection
        return 0;
      }
      hqlQuery.append(properties[i]).append(" = :value").append(i).append(" ");
      if (i + 1 < properties.length) {
        hqlQuery.append("AND ");
      }
    }

    // The query
    String deleteQuery = hqlQuery.toString();

    Session session = HibernateUtil.getSession();
    Query query = session.createQuery(deleteQuery);

    // Set parameters
    for (int i = 0; i < properties.length; i++) {
      // Values are bound as named parameters, so only the property names end up in the query text.
      query.setParameter("value" + i, values[i]);
    }

    try {
      if (flushAndClear) {
        session.flush();
        session.clear();
      }
      removed = query.executeUpdate();
    } catch (Exception e) {
      handleTimeoutException(e);
      logger.warn("An exception occured while executing this update query [" + query + "]", e);
      return 0;
    }
    return removed;
  }

  /**
   * Every instance in ascending rowId order, since a lone "rowId" token is ascending; null in
   * fail-safe mode or for a null class.
   */
  public static <T> List<T> getDBDataList(Class<T> dataClass) {
    if (Channel.getChannel().isFailSafeMode()) {
      return null;
    }
    if (dataClass == null) {
      return null;
    }
    return HibernateUtil.query(dataClass, "rowId");
  }

  /**
   * Same ordering with the paging conventions of execQuery.
   */
  public static <T> List<T> getDBDataList(Class<T> dataClass, int firstResult, int maxResults) {
    if (Channel.getChannel().isFailSafeMode()) {
      return null;
    }
    if (dataClass == null) {
      return null;
    }
    return (List<T>) HibernateUtil.query(dataClass, (String[]) null, (Object[]) null, "rowId", firstResult, maxResults, false);
  }

  /**
   * Loads instances whose id is in the collection by OR-ing one equality per non-null rowId, so
   * {3, null, 7} gives id = 3 or id = 7. A collection with no non-null rowId returns an empty list
   * without querying. These criteria do not use the query cache.
   */
  public static <T> List<T> getDBDataList(Class<T> dataClass, Collection<Long> rowIdCollection) {
    if (Channel.getChannel().isFailSafeMode()) {
      return Collections.emptyList();
    }
    Criteria criteria = getSession().createCriteria(dataClass);
    Criterion criteria1 = null;
    for (Long rowId : rowIdCollection) {
      if (rowId == null) {
        continue;
      }
      criteria1 = HibernateUtil.buildOrCriterion(criteria1, Restrictions.eq("id", rowId));
    }
    if (criteria1 == null) {
      return Collections.emptyList();
    }
    criteria.add(criteria1);
    return criteria.list();
  }

  /**
   * Iterates every instance through execQueryIterator, but returns null rather than an empty
   * iterator for a null class.
   */
  public static <T> Iterator<T> getDBDataIterator(Class<T> dataClass) {
    if (Channel.getChannel().isFailSafeMode()) {
      return EmptyIterator.INSTANCE;
    }
    if (dataClass == null) {
      return null;
    }
    return HibernateUtil.execQueryIterator("from " + dataClass.getName());
  }

  /**
   * Splits jcmsIds into insertion-ordered sets of at most maxEltByBatch rowIds; a size of 1 or
   * less becomes DEFAULT_BATCH_SIZE. With 250 ids and size 100 the sets hold 100, 100 and 50
   * rowIds. The last set is always added, so 200 ids end with an empty set and an empty input
   * gives one empty set. An id that getRowId cannot parse contributes null, and repeated rowIds
   * collapse within a set while still counting toward its size.
   */
  @SuppressWarnings("unchecked")
  public static Set<Set<Long>> getRowIdBatchSet(Collection<String> jcmsIdCollection, int maxEltByBatch) {
    if (maxEltByBatch <= 1) {
      maxEltByBatch = DEFAULT_BATCH_SIZE;
    }
    Set<Set<Long>> result = new LinkedHashSet<>();
    if (Channel.getChannel().isFailSafeMode()) {
      return result;
    }
    Set<Long> sublist = new LinkedHashSet<>();
    int count = 0;
    for (String jcmsId : jcmsIdCollection) {
      sublist.add(getRowId(jcmsId));
      count++;
      if (count % maxEltByBatch == 0) {
        result.add(sublist);
        sublist = new LinkedHashSet<>();
      }
    }
    result.add(sublist);
    return result;
  }

  /**
   * Same batch size rule, with the splitting delegated to Util.getBatchSet; fail-safe mode gives
   * an empty set.
   */
  @SuppressWarnings("unchecked")
  public static Set<Set<Long>> getBatchSet(Collection<Long> rowIdCollection, int maxEltByBatch) {
    if (maxEltByBatch <= 1) {
      maxEltByBatch = DEFAULT_BATCH_SIZE;
    }
    Set<Set<Long>> result = new LinkedHashSet<>();
    if (Channel.getChannel().isFailSafeMode()) {
      return result;
    }
    result = Util.getBatchSet(rowIdCollection, maxEltByBatch);
    return result;
  }

  /**
   * Counts rows with native SQL COUNT(*) on the class's mapped table only, bypassing Criteria and
   * caches; an unmapped class gives 0.
   */
  public static int queryCountExact(Class<?> klass) {
    PersistentClass classMapping = HibernateManager.getInstance().getConfiguration().getClassMapping(klass.getName());
    if (classMapping == null) {
      return 0;
    }
    String tableName = classMapping.getTable().getName();
    Number n = (Number) HibernateUtil.getSession().createSQLQuery("SELECT COUNT(*) FROM " + tableName).uniqueResult();
    return (n != null ? n.intValue() : 0);
  }

  public static int queryCount(Class<?> dataClass) {
    return queryCount(dataClass, null);
  }

  public static int queryCount(Class<?> dataClass, String property, Object value) {
    return queryCount(dataClass, new String[] { property }, new Object[] { value });
  }

  /**
   * Counts rows matching the AND of the property tests, where a null value tests for null.
   */
  public static int queryCount(Class<?> dataClass, String[] properties, Object[] values) {
    if (Channel.getChannel().isFailSafeMode()) {
      return 0;
    }
    if (dataClass == null) {
      return 0;
    }
    Criterion criterion = buildCriterion(properties, values);
    return queryCount(dataClass, criterion);
  }

  /**
   * Count through a row-count projection with the query cache on. The rows are summed because the
   * projection can come back as several rows, as when criteria on a type run once per mapped
   * class. A GenericJDBCException gives 0.
   */
  public static int queryCount(Class<?> dataClass, Criterion criterion) {
    if (Channel.getChannel().isFailSafeMode()) {
      return 0;
    }
    if (dataClass == null) {
      return 0;
    }
    Criteria criteria = getSession().createCriteria(dataClass);
    if (criterion != null) {
      criteria.add(criterion);
    }
    criteria.setProjection(Projections.rowCount());
    criteria.setCacheable(true);
    try {
      List<Integer> list = criteria.list();
      return sumCount(list);
    } catch (GenericJDBCException jdbcException) {
      handleTimeoutException(jdbcException);
      logger.warn("An exception occured while querying JcmsDB: ", jdbcException);
      return 0;
    }
  }

  public static int queryCount(Criteria criteria) {
    return queryCount(criteria, false);
  }

  /**
   * Sets a projection on the caller's criteria, replacing any earlier one, and the criteria keep
   * it afterwards. With distinct, rows are counted by distinct rowId, so a row repeated by joins
   * counts once.
   */
  public static int queryCount(Criteria criteria, boolean distinct) {
    if (Channel.getChannel().isFailSafeMode()) {
      return 0;
    }
    if (criteria == null) {
      return 0;
    }
    if (distinct) {
      criteria.setProjection(Projections.countDistinct("rowId"));
    } else {
      criteria.setProjection(Projections.rowCount());
    }
    criteria.setCacheable(true);
    try {
      List<Integer> list = criteria.list();
      return sumCount(list);
    } catch (GenericJDBCException jdbcException) {
      handleTimeoutException(jdbcException);
      logger.warn("An exception occured while querying JcmsDB: ", jdbcException);
      return 0;
    }
  }

  /**
   * Adds each row's count as an int; rows of 40 and 2 give 42.
   */
  private static int sumCount(List<? extends Number> list) {
    int count = 0;
    for (Number i : list) {
      count += i.intValue();
    }
    return count;
  }

  /**
   * Entry point for publication searches. Text searches go to queryFullTextPublication. Otherwise
   * a maxResults of 0 becomes the default, a negative value selects noPageQuery and a positive one
   * pageQuery. The pubCriteria object is modified along the way.
   */
  public static PageResult<Publication> queryPublication(PublicationCriteria pubCriteria) {
    if (Channel.getChannel().isFailSafeMode()) {
      return new PageResult<>();
    }
    if (pubCriteria == null) {
      throw new IllegalArgumentException("pubCriteria cannot be null");
    }
    if (pubCriteria.getPubClass() == null) {
      return new PageResult<>();
    }

    boolean callCanBeReadBy = RightPolicyManager.getInstance().callCanBeReadBy(pubCriteria);
    if (logger.isDebugEnabled()) {
      logger.debug("queryPublication: callCanBeReadBy: " + callCanBeReadBy);
    }
    boolean callFilterDBResult = QueryManager.getInstance().callFilterDBResult(pubCriteria);
    boolean scrollRequired = pubCriteria.isScrollRequired() || callCanBeReadBy || callFilterDBResult;
    if (logger.isDebugEnabled()) {
      logger.debug("queryPublication: scroll: " + scrollRequired);
    }

    if (scrollRequired) {
      // When rights or result filters must be checked in Java, or scrolling is requested, reading
      // starts at row 0 and runs to the end of the requested page: firstResult 20 with maxResults
      // 10 becomes firstResult 0 with maxResults 30.
      int maxRows = pubCriteria.getFirstResult() + pubCriteria.getMaxResults();
      pubCriteria.setFirstResult(0);
      pubCriteria.setMaxResults(maxRows);
    }
    if (pubCriteria.isTextSearch()) {
      // Full-text query
      return HibernateUtil.queryFullTextPublication(pubCriteria, callCanBeReadBy, callFilterDBResult);
    }

    int length = pubCriteria.getMaxResults();
    if (length == 0) {
      length = HibernateManager.getInstance().getDefaultMaxResults();
    }
    boolean paginationRequested = (length > 0);
    if (!paginationRequested) {
      // No pagination
      return HibernateUtil.noPageQuery(pubCriteria, callCanBeReadBy, callFilterDBResult);
    }

    return HibernateUtil.pageQuery(pubCriteria, scrollRequired, callCanBeReadBy, callFilterDBResult);
  }

  /**
   * Lists every matching row in one query. If scrolling is requested, rights or result filters run
   * in Java, or the category restriction is only partial, each row is checked and removed when it
   * fails. The reported count is then the size after filtering and is flagged inexact. Without
   * such filtering it is flagged exact.
   */
  private static PageResult<Publication> noPageQuery(PublicationCriteria pubCriteria, boolean callCanBeReadBy, boolean callFilterDBResult) {

    if (Channel.getChannel().isFailSafeMode()) {
      return new PageResult<>();
    }

    Criteria criteria = pubCriteria.buildCriteria(false);
    if (criteria == null) {
      return new PageResult<>();
    }
    List<Publication> results = criteria.list();
    if (results == null) {
      return new PageResult<>();
    }

    // When the category restriction is partial, every row is also rechecked with
    // checkPublicationCategories.
    boolean partialCategoryRestriction = pubCriteria.isPartialCategoryRestriction();
    boolean iterateAndFilterPublication = pubCriteria.isScrollRequired() ||  callCanBeReadBy || callFilterDBResult || partialCategoryRestriction;
    boolean exactCount = !iterateAndFilterPublication;
    if (iterateAndFilterPublication) {
      Member member = pubCriteria.getMember();
      QueryManager queryManager = QueryManager.getInstance();
      Map<String, Object> queryFilterContext = pubCriteria.getQueryFilterContext();
      Iterator<Publication> iterator = results.iterator();
      while (iterator.hasNext()) {
        Publication pub = iterator.next();

        if (!iterationCanBeReadBy(pubCriteria, callCanBeReadBy, pub, member)) {
          iterator.remove();
          continue;
        }
        if (callFilterDBResult && !(queryManager.filterDBResult(pub, queryFilterContext))) {
          iterator.remove();
          continue;
        }
        if (partialCategoryRestriction && !pubCriteria.checkPublicationCategories(pub)) {
          iterator.remove();
        }
      }
    }
    evictAuthGrpMbrIdSet(pubCriteria, results);
    return new PageResult<>(results.size(), exactCount, results);
  }

  /**
   * Paged search. The total comes from pubCriteria.queryCount. With scrolling and more than
   * dbpub.search.max-pub rows (default 100000), only that count is returned, with status
   * TOO_MANY_PUBLICATIONS and no rows. Without scrolling, one page is read straight from the
   * database. With scrolling, rows are read in chunks of dbpub.search.scroll.pagesize (default
   * 1000) and filtered in Java, and the total drops by one for each rejected row. Reading stops
   * once enough rows are kept, the rows run out, or dbpub.search.scroll.timeout seconds (default
   * 20) pass; a timeout sets status TIMEOUT.
   */
  private static PageResult<Publication> pageQuery(PublicationCriteria pubCriteria, boolean scrollRequired, boolean callCanBeReadBy, boolean callFilterDBResult) {

    final Channel channel = Channel.getChannel();

    if (channel.isFailSafeMode()) {
      return new PageResult<>();
    }

    PageResult.Status status = PageResult.Status.OK;

    int totalCount = pubCriteria.queryCount();
    int maxPub = channel.getIntegerProperty("dbpub.search.max-pub", 100000);
    if (scrollRequired && totalCount > maxPub) {
      if (logger.isDebugEnabled()) {
        logger.debug("pageQuery: too many publications to search for " + pubCriteria.getPubClass().getName() + " - pubCriteria: " + pubCriteria);
      }
      return new PageResult<>(totalCount, false, PageResult.Status.TOO_MANY_PUBLICATIONS);
    }
    // Clamps the start to the last existing row and aligns it down to a page boundary. With 100
    // rows and maxResults 10, firstResult 25 becomes 20, and firstResult 150 becomes 99 and then
    // 90. With no rows, min gives -1 and max brings it back to 0.
    int firstResult = Math.max(0, Math.min(totalCount - 1, pubCriteria.getFirstResult()));
    int maxResults = pubCriteria.getMaxResults();
    if (maxResults == 0) {
      maxResults = HibernateManager.getInstance().getDefaultMaxResults();
    }
    if (maxResults > 0) {
      firstResult -= firstResult % maxResults;
    }

    final long timeout = channel.getIntegerProperty("dbpub.search.scroll.timeout", 20) * 1000L;
    final long maxDate = System.currentTimeMillis() + timeout;

    // Without scrolling, the single chunk is exactly one page.
    int chunkSize = scrollRequired ? channel.getIntegerProperty("dbpub.search.scroll.pagesize", 1000) : maxResults;

    Comparator<Data> dataComparator = null;
    if (scrollRequired) {
      dataComparator = pubCriteria.getMergeComparator();
    }

    Criteria criteria;

    // The count stays exact only when no Java-side check can drop rows; the partial category
    // restriction is folded in per chunk below.
    boolean exactCount = !callCanBeReadBy && !callFilterDBResult;
    List<Publication> results = new ArrayList<>();
    Member member = pubCriteria.getMember();
    // The loop bound is fixed at the initial total, while totalCount itself shrinks as rows are
    // rejected.
    int rowCount = totalCount;
    for (int i = firstResult; i < rowCount && Util.getSize(results) < maxResults; i += chunkSize) {
      criteria = pubCriteria.buildCriteria(false);
      // Scrolled chunks are kept out of the query cache; a single-page read may use it.
      criteria.setCacheable(!scrollRequired);
      criteria.setFirstResult(i);
      criteria.setMaxResults(chunkSize);
      if (pubCriteria.getFilterDuplicates() && pubCriteria.getQueryHandler() != null && Util.notEmpty(pubCriteria.getQueryHandler().getCids())) {
        // If cids are used, max results is multiplied by the number of categories
        criteria.setMaxResults(chunkSize * pubCriteria.getQueryHandler().getCids().length);
      }
      List<Publication> chunk = criteria.list();
      // Without scrolling, the database page is taken unfiltered, and totalCount still holds every
      // matching row.
      if (!scrollRequired) {
        results = chunk;
        break;
      }
      if (dataComparator != null) {
        // Each chunk is sorted separately with the merge comparator, so the order holds within a
        // chunk, not across chunks.
        Collections.sort(chunk, dataComparator);
      }

      boolean partialCategoryRestriction = pubCriteria.isPartialCategoryRestriction();

      exactCount = exactCount && !partialCategoryRestriction;

      QueryManager queryManager = QueryManager.getInstance();
      Map<String, Object> queryFilterContext = pubCriteria.getQueryFilterContext();

      for (Publication pub : chunk) {
        // Object must be readable and pass the filters
        boolean keep = true;
        keep = iterationCanBeReadBy(pubCriteria, callCanBeReadBy, pub, member);
        if (keep && callFilterDBResult) {
          keep = keep && queryManager.filterDBResult(pub, queryFilterContext);
        }
        if (keep && partialCategoryRestriction) {
          keep = keep && pubCriteria.checkPublicationCategories(pub);
        }
        if (keep) {
          results.add(pub);
        } else {
          // Rejected rows lower the reported total so it tracks the rows the caller could actually
          // see.
          totalCount--;
        }
        if (results.size() >= maxResults) {
          break;
        }
      }

      // The deadline is checked only after a whole chunk, so one chunk can run past it.
      if (System.currentTimeMillis() > maxDate) {
        logger.warn("Timeout reached while performing a paged DB search.");
        status = PageResult.Status.TIMEOUT;
        break;
      }
    } // for i

    // When duplicate filtering enlarged the chunks, the kept rows are cut back to maxResults;
    // subList returns a view of the list.
    if (pubCriteria.getFilterDuplicates() && results.size() >= maxResults) {
      // Keep only the requested page
      results = results.subList(0, maxResults);
    }

    evictAuthGrpMbrIdSet(pubCriteria, results);
    return new PageResult<>(totalCount, exactCount, results, status);
  }

  /**
   * Decides whether a scanned publication may be returned. With read-rights controls off,
   * everything passes. When the criteria already restrict read rights in SQL, only the cases SQL
   * leaves open are checked (see internalCanBeReadByNotSupportedBySQL), and that answer is passed
   * as the starting value to RightPolicyManager when its hook must be called. Otherwise the
   * publication's own canBeReadBy decides.
   */
  private static boolean iterationCanBeReadBy(PublicationCriteria pubCriteria, boolean callCanBeReadBy, Publication pub, Member member) {
    if (!pubCriteria.doReadRightsControls) {
      return true;
    }
    if (pubCriteria.checkReadRights()) {
      // If check is done at criteria level, we can be optimize by not calling
      // canBeReadBy()
      boolean canBeReadByNotSupportedBySQL = HibernateUtil.internalCanBeReadByNotSupportedBySQL(pub, member);
      return !callCanBeReadBy ? canBeReadByNotSupportedBySQL : RightPolicyManager.getInstance().canBeReadBy(canBeReadByNotSupportedBySQL, pub, member, true, null);
    } else {
      return pub.canBeReadBy(member);
    }
  }

  /**
   * A publication that has read rights passes here. One without read rights passes when it is in a
   * visible state; otherwise only a member who is a worker of its workspace or its author may read
   * it, and a null member may not.
   */
  private static boolean internalCanBeReadByNotSupportedBySQL(Publication pub, Member member) {
    if (pub.hasNoReadRights()) {
      if (pub.isInVisibleState()) {
        return true;
      }
      if (member != null) {
        return member.isWorker(pub.getWorkspace()) || JcmsUtil.isSameId(member, pub.getAuthor());
      }
      return false;
    }
    return true;
  }

  /*
   * When read rights are checked without full join support, evicts the authGrpIdSet and authMbrIdSet
   * collections of the results from the second level cache.
   */
  private static void evictAuthGrpMbrIdSet(PublicationCriteria pubCriteria, List<Publication> results) {

    if (Channel.getChannel().isFailSafeMode()) {
      return;
    }

    // Nothing is evicted when the database supports full joins or rights are not restricted in
    // SQL.
    if (supportFullJoin() || !pubCriteria.checkReadRights()) {
      return;
    }

    SessionFactory sessionFactory = HibernateUtil.getSessionFactory();
    // Evict collection in second-level cache
    for (Publication pub : results) {
      if (!TypeEntry.supportsReadRights(pub.getClass())) {
        continue;
      }
      // Collection cache entries are named by the entity class name plus ".authGrpIdSet" or
      // ".authMbrIdSet" and keyed by rowId; classes without read-rights support are skipped above.
      String className = pub.getClass().getName();
      Long rowId = pub.getRowId();
      if (pub.getAuthGrpIdSet() != null) {
        sessionFactory.evictCollection(className + ".authGrpIdSet", rowId);
      }
      if (pub.getAuthMbrIdSet() != null) {
        sessionFactory.evictCollection(className + ".authMbrIdSet", rowId);
      }
    }
  }

  /**
   * Full-text search. The search engine returns jcmsIds with scores in hit order, and these are
   * grouped per class. For each persistent subclass of the requested class, the criteria are
   * rebuilt with an id projection and scrolled forward. A scrolled rowId with no score for that
   * class is skipped. Otherwise it counts toward the total and is paged, loaded and filtered like
   * the other strategies, and each rejection undoes its count. The result maps publications to
   * scores in scan order. Afterwards pubCriteria keeps the class and rowIdSet of the last class
   * processed.
   */
  private static PageResult<Publication> queryFullTextPublication(PublicationCriteria pubCriteria, boolean callCanBeReadBy, boolean callFilterDBResult) {

    Channel channel = Channel.getChannel();
    if (channel.isFailSafeMode()) {
      return new PageResult<>();
    }

    QueryHandler qh = pubCriteria.getQueryHandler();
    // Criteria without a query handler get one built from their class, polymorphism flag and text.
    if (qh == null) {
      qh = new QueryHandler();
      qh.setTypes(pubCriteria.getPubClass().getName());
      qh.setExactType(!pubCriteria.isPolymorphicQuery());
      qh.setText(pubCriteria.getText());
    }

    PublicationSearchEngine engine = channel.getQueryManager().getPublicationSearchEngine();
    if (engine == null) {
      logger.warn("Cannot run fulltext search since PublicationSearchEngine is null");
      return new PageResult<>();
    }

    // Build a id -> score map
    LinkedHashMap<String, Float> jcmsIdHits = engine.search(qh);
    if (Util.isEmpty(jcmsIdHits)) {
      return new PageResult<>();
    }

    // Group scores by class, then by rowId
    Map<Class<?>, Map<Long, Float>> luceneResult;
    luceneResult = buildLuceneResultMap(jcmsIdHits, -1);

    int maxResults = pubCriteria.getMaxResults();
    if (maxResults == 0) {
      maxResults = HibernateManager.getInstance().getDefaultMaxResults();
    }

    // Get first and last index
    int from = 0;
    // Paging applies only when there are more hits than one page. With 50 hits, firstResult 20 and
    // maxResults 10, the 21st to 30th scored rows of each class's scan are kept; with 8 hits
    // everything is kept, whatever firstResult is.
    int maxIndex = jcmsIdHits.size();
    if (maxResults > 0 && jcmsIdHits.size() > maxResults) {
      // Keep only a subset of items
      from = pubCriteria.getFirstResult();
      maxIndex = Math.min(pubCriteria.getFirstResult() + maxResults, jcmsIdHits.size());
    }

    // Re-order subset by score when sort is on relevance
    boolean orderByRelevance = "relevance".equals(qh.getSort());
    // Holds only the first maxIndex hits. For a class present among them, the page window below is
    // not applied, so all its scored rows that pass the filters are returned.
    Map<Class<?>, Map<Long, Float>> orderedLuceneResult = null;
    if (orderByRelevance) {
      orderedLuceneResult = buildLuceneResultMap(jcmsIdHits, maxIndex);
    }

    LinkedHashMap<Publication, Float> pubResults = new LinkedHashMap<>();
    HibernateManager hibernateManager = HibernateManager.getInstance();
    Class<? extends Publication> pubClass = pubCriteria.getPubClass();
    Member member = pubCriteria.getMember();
    long timeout = channel.getIntegerProperty("dbpub.search.scroll.timeout", 20) * 1000L;
    long maxDate = System.currentTimeMillis() + timeout;
    PageResult.Status status = PageResult.Status.OK;
    int i = 0;
    int totalCount = 0;
    boolean exactCount = !callCanBeReadBy && !callFilterDBResult;

    // Classes with fewer hits than dbpub.search.row-id-set.max (default 1000) restrict the SQL to
    // those rowIds. Larger ones scan every matching row and rely on the score lookup to drop rows
    // without hits.
    int rowIdSetMax = channel.getIntegerProperty("dbpub.search.row-id-set.max", 1000);
    // Process each persistent class with results from the full-text query
    Criteria criteria;
    // The label lets the timeout inside the scroll leave both loops at once.
    rowIdLoop: for (Class<? extends Publication> dbClass : hibernateManager.getDBPublicationClassList()) {
      if (!pubClass.isAssignableFrom(dbClass)) {
        continue;
      }

      Map<Long, Float> classOrderedLuceneResult = null;
      Map<Long, Float> classLuceneResult = luceneResult.get(dbClass);
      if (classLuceneResult == null) {
        continue; // no full-text results for publications of this type
      }
      if (orderByRelevance) {
        classOrderedLuceneResult = orderedLuceneResult.get(dbClass);
      }

      // Optimization if rowIdSet is small
      if (classLuceneResult.size() < rowIdSetMax) {
        pubCriteria.setRowIdSet(classLuceneResult.keySet());
      } else {
        pubCriteria.setRowIdSet((Set<Long>) null);
      }

      pubCriteria.setPubClass(dbClass);
      criteria = pubCriteria.buildCriteria(orderByRelevance);
      if (criteria == null) {
        continue;
      }
      // Only ids are fetched; a publication is loaded with getObject only once it falls inside the
      // page window.
      criteria.setProjection(Projections.id());
      ScrollableResults scrollableResults = criteria.setFetchSize(100).scroll(ScrollMode.FORWARD_ONLY);

      int partialCount = 0;

      boolean partialCategoryRestriction = pubCriteria.isPartialCategoryRestriction();

      exactCount &= !partialCategoryRestriction;

      QueryManager queryManager = QueryManager.getInstance();
      Map<String, Object> queryFilterContext = pubCriteria.getQueryFilterContext();

      // Process item 1 by 1 to limit max count
      while (scrollableResults.next()) {
        // Run into timeout
        if (System.currentTimeMillis() > maxDate) {
          logger.warn("Timeout reached while performing a full-text search. " + i + " iterations processed in " + DateUtil.formatDuration(System.currentTimeMillis() - maxDate + timeout) + ", the timeout configured in dbpub.search.scroll.timeout is " + DateUtil.formatDuration(timeout) + ")");
          logger.info("\t QueryHandler QS : " + qh.getQueryString());
          logger.info("\t PublicationCriteria : " + pubCriteria);
          if (logger.isTraceEnabled()) { // more verbose mode for debugging purpose
            if (channel.getCurrentServletRequest() != null) {
              logger.trace("\t Requested URL : " + ServletUtil.getUrl(channel.getCurrentServletRequest(), false));
            }
            logger.trace("\t Stack trace : \n" + Util.getCurrentStackTrace());
          }
          // On timeout the rows collected so far are returned with status TIMEOUT, and the counts
          // cover only the rows scanned.
          status = PageResult.Status.TIMEOUT;
          scrollableResults.close();
          break rowIdLoop;
        }

        i++;

        Long rowId = (Long) scrollableResults.get(0);
        Float score = classLuceneResult.get(rowId); // Get full-text score

        // No full-text score for this rowId in this class
        if (score == null) {
          continue; // ignore
        }

        // partialCount counts scored rows of the current class only, so the page window applies
        // per class rather than across all classes.
        totalCount++;
        partialCount++;

        // Skip items outside of the requested page
        if (Util.isEmpty(classOrderedLuceneResult) && partialCount <= from || Util.isEmpty(classOrderedLuceneResult) && partialCount > maxIndex) {
          continue;
        }
        // Publications are keys of a LinkedHashMap, so an entity already kept is recognized
        // through its equals and hashCode and is not counted twice.
        Publication pub = (Publication) HibernateUtil.getObject(dbClass, rowId);

        // Skip duplicates
        if (pubResults.containsKey(pub)) {
          partialCount--;
          totalCount--;
          continue;
        }

        if (!iterationCanBeReadBy(pubCriteria, callCanBeReadBy, pub, member)) {
          partialCount--;
          totalCount--;
          continue;
        }
        if (callFilterDBResult && !(queryManager.filterDBResult(pub, queryFilterContext))) {
          partialCount--;
          totalCount--;
          continue;
        }
        if (partialCategoryRestriction && !pubCriteria.checkPublicationCategories(pub)) {
          partialCount--;
          totalCount--;
          continue;
        }
        pubResults.put(pub, score);
      } // results of the current class
      scrollableResults.close();
    } // end of persistent class loop

    // exactCount is false whenever rights, result filters or a partial category restriction ran in
    // Java.
    return new PageResult<>(totalCount, exactCount, pubResults, status);
  }

  /**
   * Groups hits by persistent class, keeping each class's hit order in a LinkedHashMap; hits "1_A"
   * 0.9, "2_B" 0.8 and "3_A" 0.5 give A: {1: 0.9, 3: 0.5} and B: {2: 0.8}. Ids that parseJcmsId
   * rejects are skipped and not counted. A positive maxItem stops after that many accepted hits,
   * and -1 keeps all of them.
   */
  private static Map<Class<?>, Map<Long, Float>> buildLuceneResultMap(LinkedHashMap<String, Float> jcmsIdHits, int maxItem) {
    Map<Class<?>, Map<Long, Float>> result = new HashMap<>();
    int count = 0;
    for (Entry<String, Float> entry : jcmsIdHits.entrySet()) {
      String jcmsId = entry.getKey();
      Float score = entry.getValue();
      Object[] tokens = parseJcmsId(jcmsId);
      if (tokens != null && tokens.length == 2) {
        Long rowId = (Long) tokens[0];
        Class<?> klass = (Class<?>) tokens[1];
        Map<Long, Float> map = result.get(klass);
        if (map == null) {
          map = new LinkedHashMap<>();
          result.put(klass, map);
        }
        map.put(rowId, score);
        if (maxItem > 0 && ++count >= maxItem) {
          break;
        }
      }
    }
    return result;
  }

  /**
   * Builds an AND of one restriction per property: equality, or is-null for a null value. Both
   * arrays null means no restriction. Only one array null, or lengths that differ, throws
   * IllegalArgumentException. In fail-safe mode it returns null before any check.
   */
  private static Criterion buildCriterion(String[] properties, Object[] values) {

    if (Channel.getChannel().isFailSafeMode()) {
      return null;
    }

    if (properties == null && values != null || properties != null && (values == null || values.length != properties.length)) {
      throw new IllegalArgumentException("properties and values parameters must have the same length.");
    }
    if (properties == null) {
      // No criteria
      return null;
    }
    Criterion criterion = null;
    for (int i = 0; i < properties.length; i++) {
      if (values[i] == null) {
        criterion = buildAndCriterion(criterion, Restrictions.isNull(properties[i]));
      } else {
        criterion = buildAndCriterion(criterion, Restrictions.eq(properties[i], values[i]));
      }
    }
    return criterion;
  }

  /**
   * buildAndCriterion.
   * 
   * @param left a {@link org.hibernate.criterion.Criterion} object
   * @param right a {@link org.hibernate.criterion.Criterion} object
   * @return a {@link org.hibernate.criterion.Criterion} object
   */
  public static Criterion buildAndCriterion(Criterion left, Criterion right) {
    // Null operands are dropped, so a loop that starts from null builds a chain with no empty
    // first term; two nulls give null.
    return (left == null ? right : (right == null ? left : Restrictions.and(left, right)));
  }

  /**
   * buildOrCriterion.
   * 
   * @param left a {@link org.hibernate.criterion.Criterion} object
   * @param right a {@link org.hibernate.criterion.Criterion} object
   * @return a {@link org.hibernate.criterion.Criterion} object
   */
  public static Criterion buildOrCriterion(Criterion left, Criterion right) {
    // Same null handling, joined with OR.
    return (left == null ? right : (right == null ? left : Restrictions.or(left, right)));
  }

  /**
   * String equality test on a collection of values; see the overload that takes a type.
   */
  public static Criterion buildCollectionCriterion(Class c, String collectionName, String value) {
    return HibernateUtil.buildCollectionCriterion(c, collectionName, value, Hibernate.STRING, true);
  }

  /**
   * Looks up the table and column names that HibernateManager recorded for the class's collection
   * and builds a SQL sub-select restriction from them. Returns null when the collection is unknown
   * or in fail-safe mode.
   */
  public static Criterion buildCollectionCriterion(Class c, String collectionName, Object value, Type type, boolean equals) {
    if (Channel.getChannel().isFailSafeMode()) {
      return null;
    }

    CollectionMappingInfo info = HibernateManager.getInstance().getCollectionMappingInfo(c, collectionName);
    if (info == null) {
      return null;
    }
    // Note: no binding variable for column name
    String idColumn = info.getIdColumn();
    // Argument order: the mapping's item id column is the join column in the collection table, and
    // its value column is the one compared.
    return buildCollectionCriterion(info.getEntitiyTable(), idColumn, info.getCollectionTable(), info.getItemIdColumn(), info.getValueColumn(), value, type, equals);
  }

  /**
   * The rows whose collection of values holds one of the given values. Criteria can join only
   * associations, not a collection of values, so each class that the query runs on (a query on a
   * type that several mapped classes implement runs once per class) gets its own sub-select.
   */
  public static Criterion buildCollectionCriterion(final String collectionName, final Collection<String> values) {
    return buildCollectionCriterion(collectionName, values, true);
  }

  /**
   * With contains true, the rows whose collection of values holds one of the given values; with
   * contains false, the rows whose collection holds a value that is none of them. An empty
   * collection matches neither.
   */
  public static Criterion buildCollectionCriterion(final String collectionName, final Collection<String> values, final boolean contains) {
    // The restriction depends on which class the criteria run against, so it is built when
    // Hibernate asks for the SQL or the bound values, from the entity name Hibernate reports for
    // the criteria. toSqlString and getTypedValues each rebuild it, so both must produce matching
    // placeholders and values.
    return new Criterion() {
      @Override
      public String toSqlString(Criteria criteria, CriteriaQuery query) {
        return getCriterion(criteria, query).toSqlString(criteria, query);
      }

      @Override
      public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery query) {
        return getCriterion(criteria, query).getTypedValues(criteria, query);
      }

      private Criterion getCriterion(Criteria criteria, CriteriaQuery query) {
        Class<?> c = Channel.getChannel().getClassOrNull(query.getEntityName(criteria));
        // With contains false, the whole collection goes into one "not in" sub-select. With
        // contains true, each value gets its own "= ?" sub-select and these are OR-ed.
        if (!contains) {
          return buildCollectionCriterion(c, collectionName, values, Hibernate.STRING, false);
        }
        Criterion criterion = null;
        for (String value : values) {
          criterion = buildOrCriterion(criterion, buildCollectionCriterion(c, collectionName, value));
        }
        return criterion;
      }
    };
  }

  /**
   * Produces SQL of the form "{alias}.<ownerId> in (select e.<ownerId> from <owningTable> e,
   * <collectionTable> v where e.<ownerId> = v.<owningItemId> and v.<itemId> <op>)", where
   * Hibernate replaces {alias} with the root table alias. Table and column names are concatenated
   * into the text, so they are first checked with checkSQLInjection; values are bound as
   * parameters of the given type.
   */
  public static Criterion buildCollectionCriterion(String owningTable, String ownerIdColumn, String collectionTable, String owningItemIdColumn, String itemIdColumn, Object value, Type type, boolean equals) {

    if (Channel.getChannel().isFailSafeMode()) {
      return null;
    }

    String badArgument = checkSQLInjection(owningTable, ownerIdColumn, collectionTable, owningItemIdColumn, itemIdColumn);
    if (Util.notEmpty(badArgument)) {
      throw new IllegalArgumentException("Bad argument (possible SQL Injection): " + badArgument);
    }
    // With "<>", the subquery matches owners having at least one element different from the value.
    // It does not match owners that lack the value. A collection of values gives "in" (one of
    // them) or "not in" (an element that is none of them).
    Object[] values = value instanceof Collection ? ((Collection<?>) value).toArray() : new Object[] { value };
    Type[] types = new Type[values.length];
    Arrays.fill(types, type);
    // For a collection of three values the operator is "in (?, ?, ?)" or "not in (?, ?, ?)"; for a
    // single value it is "= ?" or "<> ?".
    String operator = value instanceof Collection ? (equals ? "in (" : "not in (") + String.join(", ", Collections.nCopies(values.length, "?")) + ")" : (equals ? "= ?" : "<> ?");
    return Restrictions.sqlRestriction("{alias}." + ownerIdColumn + " in (" + "select e." + ownerIdColumn + " from " + owningTable + " e, " + collectionTable + " v" + " where e." + ownerIdColumn + " = v." + owningItemIdColumn + " and v." + itemIdColumn + " " + operator + ")", values, types);
  }

  /**
   * Uses the limit from db.sql.in-clause.max, read from the channel once and then cached in
   * clauseInMax.
   */
  public static <T> Criterion buildInCriterion(String field, Collection<T> values) {
    if (clauseInMax == 0) {
      clauseInMax = Channel.getChannel().getIntegerProperty(HibernateUtil.IN_CLAUSE_MAX_PROP, 800);
    }
    return buildInCriterion(field, values, clauseInMax);
  }

  /**
   * Splits large value lists into OR-ed in clauses so that no single clause goes over the limit:
   * 2000 values with limit 800 give chunks of 800, 800 and 400. Only a size strictly below the
   * limit uses a single clause, so exactly 800 values still go through the slicing. A null field
   * or empty collection returns null, which buildAndCriterion and buildOrCriterion treat as no
   * restriction.
   */
  public static <T> Criterion buildInCriterion(String field, Collection<T> values, int maxInClause) {
    if (field == null) {
      return null;
    }
    int size = Util.getSize(values);
    if (size <= 0) {
      return null;
    }
    if (size < maxInClause) {
      return Restrictions.in(field, values);
    }

    List<T> valuesList = new ArrayList<>();
    valuesList.addAll(values);
    List<List<T>> chunks = Util.sliceList(valuesList, maxInClause);
    if (chunks == null) {
      return null;
    }
    Criterion result = null;
    for (List<T> chunk : chunks) {
      result = HibernateUtil.buildOrCriterion(result, Restrictions.in(field, chunk));
    }
    return result;
  }

  /**
   * Returns the first non-null argument that contains a single quote or a double dash, or null
   * when none does; callers reject the call when the result is not empty. No other characters are
   * checked.
   */
  public static String checkSQLInjection(String... args) {
    if (args == null) {
      return null;
    }
    for (String string : args) {
      if (string == null) {
        continue;
      }
      if (string.indexOf("'") >= 0 || string.indexOf("--") >= 0) {
        return string;
      }
    }
    return null;
  }

  public static Object getObject(Class klass, Long rowId) {
    return getObject(HibernateUtil.getSession(), klass, rowId);
  }

  /**
   * Loads by primary key with session.get. If that throws MappingException, it retries with an HQL
   * query on id. Any other failure, or a null session, class or rowId, gives null.
   */
  public static Object getObject(Session session, Class klass, Long rowId) {

    if (Channel.getChannel().isFailSafeMode()) {
      return null;
    }

    if (session == null || klass == null || rowId == null) {
      return null;
    }
    Object result;
    try {
      try {
        result = session.get(klass, rowId);
      } catch (MappingException mappingException) {
        // Fall back to a (slower) HQL query if session.get fails
        result = session.createQuery("from " + klass.getName() + " where id=" + rowId).uniqueResult();
      }
    } catch (Exception e) {
      logger.warn("An exception occured while getting object (" + klass + ", " + rowId + "): ", e);
      return null;
    }
    return result;
  }

  /**
   * Resolves a jcmsId to the loaded entity through the thread session. Returns null when the id
   * cannot be parsed, names an unknown class, or loading fails. The IllegalStateException that
   * parseJcmsId throws before initialization is also caught here and only logged.
   */
  public static DBData getDBData(String jcmsId) {
    try {
      Object[] classInfo = parseJcmsId(jcmsId);
      if (classInfo == null) {
        return null;
      }
      Long rowId = (Long) classInfo[0];
      Class klass = (Class) classInfo[1];
      if (klass == null) {
        return null;
      }
      return (DBData) getObject(klass, rowId);
    } catch (Exception e) {
      logger.warn("An exception occured while getting data " + jcmsId, e);
      return null;
    }
  }

  /**
   * Splits on the underscore into exactly two parts: "42_Article" gives 42L and the persistent
   * class HibernateManager finds for "Article". "42", "a_Article" and names containing another
   * underscore give null, as does an unknown class name. An IllegalStateException from
   * HibernateManager is rethrown with a message saying Hibernate is not yet fully initialized.
   */
  public static Object[] parseJcmsId(String jcmsId) {
    String[] id = Util.split(jcmsId, "_");
    if (id == null || id.length != 2) {
      return null;
    }
    Long rowId;
    String className;
    try {
      rowId = Long.parseLong(id[0]);
      className = id[1];
    } catch (NumberFormatException nfe) {
      return null;
    }
    Class klass;
    try {
      klass = HibernateManager.getInstance().getPersistentClass(className);
    } catch (IllegalStateException ise) {
      throw new IllegalStateException("Do not call parseJcmsId() until Hibernate has been fully initialized.");
    } catch (Exception e) {
      return null;
    }
    if (klass == null) {
      logger.debug("getDBData('" + jcmsId + "'): Unknown class '" + className + "'");
      return null;
    }
    return new Object[] { rowId, klass };
  }

  /**
   * Parses only the numeric part and does not check that the class exists: "42_x" gives 42, while
   * "x_42" or an id without exactly one underscore gives null.
   */
  public static Long getRowId(String jcmsId) {
    if (Util.isEmpty(jcmsId)) {
      return null;
    }
    String[] id = Util.split(jcmsId, "_");
    if (id.length != 2) {
      return null;
    }
    Long rowId = null;
    try {
      rowId = Long.parseLong(id[0]);
    } catch (NumberFormatException nfe) {
      // Do nothing
    }
    return rowId;
  }

  /**
   * Same lookup as getDBData, narrowed to Data; any other DBData gives null.
   */
  public static Data getData(String jcmsId) {
    Data data = null;
    DBData dbData = getDBData(jcmsId);
    if (dbData instanceof Data) {
      data = (Data) dbData;
    }
    return data;
  }

  // **************************************************
  // Never call this methode neither the other directly methode below !
  // **************************************************
  public static Object getCurrentObject(Class klass, Long rowId) {

    if (Channel.getChannel().isFailSafeMode()) {
      return null;
    }

    // Uses its own short-lived session and transaction, separate from the thread session, so the
    // result is not an instance held by the thread session. Lazy collections are initialized and
    // the entity is marked read-only before the session closes, because a detached object cannot
    // load them afterwards. If the object is missing, the transaction is rolled back, the session
    // is closed and null is returned.
    Session session = HibernateUtil.getSessionFactory().openSession();
    org.hibernate.Transaction transaction = session.beginTransaction();
    Object result = getObject(session, klass, rowId);
    if (result == null) {
      transaction.rollback();
      session.close();
      return null;
    }

    if (result instanceof Data) {
      // Initialize lazy collection
      ((Data) result).initializeDBDataCollections();
    }

    /*
     * Session.setReadOnly is Supported by Hibernate3 : This entity will not be dirty check. The
     * cache state cannot be used to do optimistic locking, so the cache _may_ be null.
     */
    session.setReadOnly(result, true);
    transaction.commit();
    session.close();

    return result;
  }

  /**
   * Parses the jcmsId and loads it through getCurrentObject; anything that is not a DBData gives
   * null.
   */
  public static DBData getCurrentDBData(String jcmsId) {
    Object[] classInfo = parseJcmsId(jcmsId);
    if (classInfo == null) {
      return null;
    }
    Long rowId = (Long) classInfo[0];
    Class klass = (Class) classInfo[1];
    Object current = getCurrentObject(klass, rowId);
    return (current instanceof DBData ? (DBData) current : null);
  }

  public static Data getCurrentData(String jcmsId) {
    Data data = null;
    DBData currentDBData = getCurrentDBData(jcmsId);
    if (currentDBData instanceof Data) {
      data = (Data) currentDBData;
    }
    return data;
  }

  /**
   * Get both Date or Timestamp and converts to Date
   */
  protected static Date getDate(Date date) {
    // A Timestamp becomes a plain Date with the same millisecond time, because Timestamp.equals
    // returns false for any argument that is not a Timestamp, even at the same instant.
    if (date instanceof Timestamp) {
      return new Date(date.getTime());
    } else {
      return date;
    }
  }

  /**
   * Compares two dates by their millisecond time, so a Timestamp and a Date for the same instant
   * are equal; two nulls are equal and a single null is not.
   */
  public static boolean dateEquals(Date date1, Date date2) {
    if (date1 == null && date2 == null) {
      return true;
    }
    if (date1 == null || date2 == null) {
      return false;
    }

    date1 = getDate(date1);
    date2 = getDate(date2);

    return date1.equals(date2);
  }

  // Save Data directly
  /*
   * Only save Data object with HibernateUtil.save(Object) Set cdate and mdate with the same time
   * value (except if cdate is not null and StorableDate extend Date)
   */
  public static void save(Data data) {
    if (Channel.getChannel().isFailSafeMode()) {
      return;
    }
    if (data == null) {
      return;
    }
    // Truncated to whole seconds when the database cannot store milliseconds; see getCurrentDate.
    Date crossDate = getCurrentDate();
    // Check cdate is not null && Use mode storageDate
    // it cannot be updated in this use case (cause simple Hibernate date)
    if (data.getCdate() != null && storableDateClass != null && storableDateClass.isAssignableFrom(data.getCdate().getClass())) {
      data.setCdate(new Date(data.getCdate().getTime()));
    } else if (data.getCdate() == null) {
      data.setCdate(crossDate);
    }

    // check mdate is not null && Use mode storageDate
    // it cannot be updated in this use case (cause simple Hibernate date)
    if (data.getMdate() != null && storableDateClass != null && storableDateClass.isAssignableFrom(data.getMdate().getClass())) {
      data.setMdate(new Date(data.getMdate().getTime()));
    } else {
      // Apart from the StorableDate case, mdate is overwritten on every save while a non-null
      // plain cdate is kept, so an update moves only mdate.
      data.setMdate(crossDate);
    }

    // Standard Hibernate save
    save((Object) data);
  }

  // Hibernate save
  public static void save(Object object) {

    if (Channel.getChannel().isFailSafeMode()) {
      return;
    }

    if (object == null) {
      return;
    }

    // With writes disabled, the object is evicted instead of saved, so the commit flush does not
    // write changes already made to a loaded instance.
    if (!Channel.getChannel().isDataWriteEnabled()) {
      if (logger.isDebugEnabled()) {
        logger.warn("Data writes are disabled. Do not save " + object.getClass() + " (" + object + ")");
      }
      HibernateUtil.evict(object);
      return;
    }

    Session session = HibernateUtil.getSession();
    try {
      // saveOrUpdate inserts a transient object or reattaches a detached one. With the COMMIT
      // flush mode, nothing is written before the transaction commits or the session is flushed.
      // Errors are logged, not rethrown.
      session.saveOrUpdate(object);
    } catch (Exception e) {
      handleTimeoutException(e);
      logger.warn("An exception occured while saving/updating a data (" + object.getClass() + "): ", e);
    }
  } // end of save()

  /**
   * First guess from the channel.jcmsdb property: every database except mysql and sqlserver is
   * assumed to keep milliseconds. detectDatabaseFeatures can replace the cached answer with a
   * measured one.
   */
  public static boolean supportDateMillis() {
    if (isDateMillis == null) {
      String jcmsDb = Channel.getChannel().getProperty("channel.jcmsdb");
      isDateMillis = !"mysql".equals(jcmsDb) && !"sqlserver".equals(jcmsDb);
    }
    return isDateMillis.booleanValue();
  }

  public static void detectDatabaseFeatures() {
    queryDateMillisSupport();
  }

  /**
   * Measures millisecond support. A StrongLock whose cdate has a non-zero millisecond part is
   * created in one committed transaction; a second transaction reads it back by id, deletes it,
   * and compares the stored time with the written one. The session is closed between the two
   * steps, so the read runs in a new session. On any failure the guess from supportDateMillis
   * stays and the transaction is rolled back.
   */
  private static void queryDateMillisSupport() {
    try {
      Channel channel = Channel.getChannel();

      long dateSupportingMillis = DateUtil.getCurrentTimeWithoutMillis() + 666;

      HibernateUtil.beginTransaction();
      StrongLock lock = new StrongLock();
      // The cdate is set before creation, and save(Data) keeps a non-null plain cdate, so the test
      // value is what gets written.
      lock.setCdate(new Date(dateSupportingMillis));
      lock.performCreate(channel.getDefaultAdmin());
      String jcmsId = lock.getId();
      HibernateUtil.commitTransaction();
      HibernateUtil.closeSession();

      HibernateUtil.beginTransaction();
      lock = channel.getData(StrongLock.class, jcmsId);
      boolean isDateMS = lock != null && lock.getCdate() != null && lock.getCdate().getTime() == dateSupportingMillis;
      if (lock != null) {
        lock.performDelete(channel.getDefaultAdmin());
      }
      HibernateUtil.commitTransaction();
      HibernateUtil.closeSession();

      logger.info("Database " + (isDateMS ? "supports" : "does not support") + " storing Date with millisecond resolution");
      isDateMillis = isDateMS;

    } catch (Exception e) {
      logger.info("Could not detect if database supports date with millisecond. Use legacy computation based on current DB (" + Channel.getChannel().getProperty("channel.jcmsdb") + ") : " + supportDateMillis(), e);
      HibernateUtil.rollbackTransaction();
    }
  }

  /**
   * Read once from the capability property when present; otherwise mysql and derby are assumed not
   * to support full joins. The answer decides whether evictAuthGrpMbrIdSet does any work.
   */
  public static boolean supportFullJoin() {
    if (HibernateUtil.supportFullJoin == null) {
      Channel channel = Channel.getChannel();
      String jcmsDb = channel.getProperty("channel.jcmsdb");
      String capabilityProp = HIBERNATE_CAPABILITIES_PREFIX + jcmsDb + ".support-full-join";
      if (channel.containsProperty(capabilityProp)) {
        HibernateUtil.supportFullJoin = channel.getBooleanProperty(capabilityProp, true);
      } else {
        HibernateUtil.supportFullJoin = !"mysql".equals(jcmsDb) && !"derby".equals(jcmsDb);
      }
    }
    return HibernateUtil.supportFullJoin.booleanValue();
  }

  /**
   * Only db2 is treated as measuring varchar length in bytes; this chooses the truncation that
   * truncateVarchar uses.
   */
  public static boolean isVarcharInBytes() {
    if (HibernateUtil.isVarcharInBytes == null) {
      HibernateUtil.isVarcharInBytes = "db2".equals(Channel.getChannel().getProperty("channel.jcmsdb"));
    }
    return HibernateUtil.isVarcharInBytes.booleanValue();
  }

  /**
   * On databases without millisecond storage the date is truncated to whole seconds, so a value
   * written and read back compares equal.
   */
  public static Date getCurrentDate() {
    if (supportDateMillis()) {
      return new Date();
    }
    return DateUtil.getNewDateWithoutMillis();
  }

  /**
   * Detaches the object from the thread session, so later flushes ignore its changes.
   */
  public static void evict(Object object) {
    if (Channel.getChannel().isFailSafeMode()) {
      return;
    }
    Session session = HibernateUtil.getSession();
    session.evict(object);
  }

  /**
   * With flush, the delete reaches the database at once instead of at commit.
   */
  public static void delete(DBData data, boolean flush) {
    if (Channel.getChannel().isFailSafeMode()) {
      return;
    }
    Session session = HibernateUtil.getSession();
    session.delete(data);
    if (flush) {
      session.flush();
    }
  }

  public static void delete(DBData data) {
    HibernateUtil.delete(data, true);
  }

  /**
   * Loads the entity by jcmsId first, so an unknown or unparsable id does nothing; the delete is
   * always flushed.
   */
  public static void delete(String jcmsId) {
    if (Channel.getChannel().isFailSafeMode()) {
      return;
    }
    Session session = HibernateUtil.getSession();
    DBData data = HibernateUtil.getDBData(jcmsId);
    if (data == null) {
      return;
    }
    session.delete(data);
    session.flush();
  }

  /**
   * Flushes before clearing so that pending changes are written rather than lost; afterwards every
   * previously loaded entity is detached.
   */
  public static void clearCache() {
    if (Channel.getChannel().isFailSafeMode()) {
      return;
    }
    HibernateUtil.getSession().flush();
    HibernateUtil.getSession().clear();
  }

  /**
   * Remove all entries of the specified entity from the second level cache.
   * 
   * <p>
   * Use this method with caution, as it is not guaranteed that the specified id unequivocally identifies a DBData.
   * </p>
   * 
   * @param shortClassName
   *          The short class name (such as 'Publication')
   * @param id
   *          The entity identifier (ie: rowId)
   */
  public static void removeSecondLevelCacheEntry(String shortClassName, Long id) {
    CacheUtil.removeSecondLevelCacheEntry(shortClassName, id);
  }

  /**
   * Remove all entries of the specified entity from the second level cache.
   * 
   * @param jcmsId
   *          The DBData jcmsId
   */
  public static void removeSecondLevelCacheEntry(String jcmsId) {
    // Unlike the overload above, this passes the class's canonical name, not a short name, to
    // CacheUtil.
    Object[] classInfo = parseJcmsId(jcmsId);
    if (classInfo == null) {
      return;
    }

    Long rowId = (Long) classInfo[0];
    Class klass = (Class) classInfo[1];

    CacheUtil.removeSecondLevelCacheEntry(klass.getCanonicalName(), rowId);
  }

  public static ScrollableResults scroll(Class klass) {
    return HibernateUtil.scroll(klass, ScrollMode.FORWARD_ONLY);
  }

  /**
   * Streams every instance with fetch size DEFAULT_BATCH_SIZE instead of loading the whole list;
   * fail-safe mode returns a DummyScrollableResult.
   */
  public static ScrollableResults scroll(Class klass, ScrollMode mode) {

    if (Channel.getChannel().isFailSafeMode()) {
      return new DummyScrollableResult();
    }

    return HibernateUtil.getSession()
                    .createCriteria(klass)
                    .setFetchSize(DEFAULT_BATCH_SIZE)
                    .scroll(mode);
  }

  /**
   * Cuts text to 255 units: characters on most databases, UTF-8 bytes where isVarcharInBytes is
   * true.
   */
  public static String truncateVarchar(String value) {
    if (!isVarcharInBytes()) {
      return Util.truncate(value, 255);
    }
    return truncateVarcharInBytes(value, 255);
  }

  /**
   * Encodes to UTF-8, keeps at most size bytes, and decodes them back with malformed input
   * ignored, so a multi-byte character cut at the limit is dropped rather than half-kept. For 128
   * 'é' (two bytes each, 256 bytes), the first 255 bytes decode to 127 characters. A buffer of
   * size chars always suffices, since each decoded char takes at least one byte. Any exception
   * yields null.
   */
  private static String truncateVarcharInBytes(String value, int size) {
    try {
      CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
      byte[] bytes = value.getBytes("UTF-8");
      ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, 0, Math.min(bytes.length, size));
      CharBuffer charBuffer = CharBuffer.allocate(size);
      decoder.onMalformedInput(CodingErrorAction.IGNORE);
      decoder.decode(byteBuffer, charBuffer, true);
      decoder.flush(charBuffer);
      return new String(charBuffer.array(), 0, charBuffer.position());
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Read once from the capability property when present; otherwise oracle and derby are assumed
   * unable to update CLOB collections in place.
   */
  public static boolean supportClobCollectionUpdate() {
    if (HibernateUtil.supportClobCollectionUpdate == null) {
      Channel channel = Channel.getChannel();
      String jcmsDb = channel.getProperty("channel.jcmsdb");
      String capabilityProp = HIBERNATE_CAPABILITIES_PREFIX + jcmsDb + ".support-clob-collection-update";
      if (channel.containsProperty(capabilityProp)) {
        HibernateUtil.supportClobCollectionUpdate = channel.getBooleanProperty(capabilityProp, true);
      } else {
        HibernateUtil.supportClobCollectionUpdate = !"oracle".equals(jcmsDb) && !"derby".equals(jcmsDb);
      }
    }
    return HibernateUtil.supportClobCollectionUpdate.booleanValue();
  }

  /*
   * Updates the existing collection in place with the contents of the new one. If clob collection update
   * is not supported, a copy of the new collection is returned instead.
   */
  public static <T> List<T> updateCollection(List<T> collection, List<T> newCollection, boolean clob) {
    return (List<T>) updateCollection(collection, newCollection, clob, true);
  }

  public static <T> Set<T> updateCollection(Set<T> collection, Set<T> newCollection, boolean clob) {
    return (Set<T>) updateCollection(collection, newCollection, clob, false);
  }

  /**
   * With a non-null collection and a newCollection that is not persistent, the new contents are
   * copied first, so passing the same instance as both arguments keeps its elements when the old
   * one is cleared. When collection is null, or the new one is persistent, newCollection is
   * returned, or a new empty list or set if it is null. A null newCollection otherwise empties the
   * existing collection.
   */
  private static <T> Collection<T> updateCollection(Collection<T> collection, Collection<T> newCollection, boolean clob, boolean list) {

    // A Hibernate persistent collection is returned as is
    if (collection != null && !(newCollection instanceof AbstractPersistentCollection)) {
      AbstractCollection<T> returned;
      if (newCollection != null) {
        returned = list ? new ArrayList<>(newCollection) : new HashSet<>(newCollection);
      } else {
        returned = list ? new ArrayList<>() : new HashSet<>();
      }

      if (clob && !supportClobCollectionUpdate()) {
        return returned;
      }

      // Updatable
      if (list) {
        // Lists are replaced wholesale, and their order follows newCollection.
        collection.clear();
        collection.addAll(returned);
      } else {
        // Sets drop only the elements missing from newCollection before adding the new ones, so
        // unchanged elements are not removed and reinserted. A Timestamp element is looked up as a
        // plain Date, since Timestamp.equals would never match a Date in the new set.
        Set<T> toBeEvicted = new HashSet<>();
        for (T elt : collection) {
          Object value = elt;
          if (elt instanceof Timestamp) {
            value = getDate((Timestamp) elt);
          }
          if (newCollection != null && newCollection.contains(value)) {
            continue;
          }
          toBeEvicted.add(elt);
        }
        collection.removeAll(toBeEvicted);
        collection.addAll(returned);
      }
      return collection;
    }

    if (newCollection != null) {
      return newCollection;
    }
    return list ? new ArrayList<>() : new HashSet<>();
  }

  /**
   * Exclude form Hibernate session flush during commit (if exist).
   * To use carefully, allows to manage marginal cases.
   */
  public static void excludeFromCommit(Object entityToExclude, boolean evictFromSession) {
    if (entityToExclude == null) {
      return;
    }
    // One map per thread, created on first use; marked entities stay excluded until the next
    // commit or closeSession drains the map. Marking the same entity again replaces its evict
    // flag.
    Map<Object, Boolean> map = excludedEntityDuringCommit.get();
    if (map == null) {
      map = new WeakHashMap<>();
      excludedEntityDuringCommit.set(map);
    }
    map.put(entityToExclude, evictFromSession);
  }

  /*
   * This method is called during transaction commit, it evicts all excluded object from the previous used session. 
   */
  private static void evictExcludedEntity() {
    // Drains the thread's exclusion map. Entities flagged true are evicted from the thread
    // session; entities flagged false are only forgotten and stay attached.
    Map<Object, Boolean> map = excludedEntityDuringCommit.get();
    if (map == null) {
      return;
    }
    for (Entry<Object, Boolean> entry : map.entrySet()) {
      Object toBeEvicted = entry.getKey();
      Boolean evict = entry.getValue();
      if (toBeEvicted == null || evict == null) {
        continue;
      }
      if (evict) {
        evict(toBeEvicted);
      }
    }
    map.clear();
  }

  /**
   * getCdateFromEventState.
   * 
   * @param eventState an array of {@link java.lang.Object} objects
   * @return a {@link java.util.Date} object
   */
  public static Date getCdateFromEventState(Object[] eventState) {
    // Position 0 of the state array is read as cdate; anything other than a Date there gives null.
    Date cdate = HibernateUtil.getObjectFromEventState(eventState, Date.class, 0);
    return cdate;
  }

  /**
   * getMdateFromEventState.
   * 
   * @param eventState an array of {@link java.lang.Object} objects
   * @return a {@link java.util.Date} object
   */
  public static Date getMdateFromEventState(Object[] eventState) {
    // Position 1 of the state array is read as mdate.
    Date mdate = HibernateUtil.getObjectFromEventState(eventState, Date.class, 1);
    return mdate;
  }

  /**
   * getAuthorFromEventState.
   * 
   * @param eventState an array of {@link java.lang.Object} objects
   * @return a {@link com.daldator.jcms.Member} object
   */
  public static Member getAuthorFromEventState(Object[] eventState) {
    // Position 2 is expected to hold the author's jcmsId as a String, which is resolved through
    // the channel.
    return HibernateUtil.getDataFromEventState(eventState, Member.class, 2);
  }

  /**
   * Reads a String id at the index and resolves it through Channel.getData; a null class, a
   * missing index or a non-String value gives null without a lookup.
   */
  public static <T extends Data> T getDataFromEventState(Object[] eventState, Class<T> dbDataClass, int index) {
    if (dbDataClass == null) {
      return null;
    }
    String jcmsId = HibernateUtil.getObjectFromEventState(eventState, String.class, index);
    if (jcmsId == null) {
      return null;
    }
    return Channel.getChannel().getData(dbDataClass, jcmsId);
  }

  /**
   * Returns the element at index only when it is an instance of objectClass; a null array, an
   * index out of range or a wrong type gives null. For example, asking for Date.class at index 1
   * of {date, "x"} gives null.
   */
  public static <T> T getObjectFromEventState(Object[] eventState, Class<T> objectClass, int index) {
    if (objectClass == null || eventState == null || index < 0 || index >= eventState.length) {
      return null;
    }
    Object object = eventState[index];
    if (!objectClass.isInstance(object)) {
      return null;
    }
    return (T) object;
  }

}
