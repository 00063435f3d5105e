/*
 * Records one snapshot of server state as a monitoring event and writes it as a single XML
 * element. A Measure is built in one of three ways. It can sample the JVM, the channel, Hibernate
 * counts, the session tracker and the thread list. It can read back the attributes that
 * getXmlString wrote. Or it can derive random values from a previous Measure, kept within fixed
 * ranges by between. Static fields shared by all instances throttle the count queries, so only
 * every tenth live sample runs them and the rest copy the last results.
 */
package com.daldator.jcms.monitoring;

import com.daldator.jcms.Content;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsSessionTracker;
import com.daldator.jcms.Member;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.Util;

import java.util.Map;
import java.util.Random;

import org.xml.sax.Attributes;

public class Measure extends Event {

  public static final String REVISION = "$Revision: 134550 $";

  /**
   * Element name returned by getName, and therefore the tag name in getXmlString.
   */
  public final static String NAME = "measure";

  /**
   * Each MEASURE_* string below serves as both the attribute name written by getXmlString and the
   * one read by the Attributes constructor. Changing one means XML written with the old name no
   * longer matches.
   */
  protected final static String MEASURE_MEM_FREE = "memFree";

  protected final static String MEASURE_MEM_TOTAL = "memTotal";

  protected final static String MEASURE_MEM_MAX = "memMax";

  protected final static String MEASURE_DATA_NBR = "data";

  protected final static String MEASURE_DBDATA_NBR = "dbdata";

  protected final static String MEASURE_UGC_NBR = "ugc";

  protected final static String MEASURE_CONTENT_NBR = "content";

  protected final static String MEASURE_DOC_NBR = "doc";

  protected final static String MEASURE_MBR_NBR = "mbr";

  protected final static String MEASURE_REQUEST_NBR = "request";

  protected final static String MEASURE_LOGGED_SESSION_NBR = "logged";

  protected final static String MEASURE_GUEST_SESSION_NBR = "guest";
    
  protected final static String MEASURE_ROBOT_SESSION_NBR = "robot";

  protected final static String MEASURE_THREADS_NBR = "threads";
	
  protected final static String MEASURE_ACTIVE_THREADS_NBR = "activeThreads";
  
  protected final static String MEASURE_DAEMON_THREADS_NBR = "daemonThreads";
  
  protected final static String MEASURE_INTERRUPTED_THREADS_NBR = "interruptedThreads";

  /**
   * Counts live-sample constructions across all instances. The live constructor tests it against
   * MEASURE_DATA_FREQ to decide whether to run the count queries.
   */
  private static long MEASURE_COUNTER = 0;

  private static int MEASURE_DATA_FREQ = 10;

  /**
   * These LATEST_* values hold the most recent queried counts, copied into live samples that skip
   * the queries. They stay 0 until the first query runs.
   */
  private static long LATEST_DATA_NBR = 0;

  private static long LATEST_CONTENT_NBR = 0;

  private static long LATEST_MBR_NBR = 0;

  private static long LATEST_DOC_NBR = 0;

  private static long LATEST_DBDATA_NBR = 0;

  private static long LATEST_UGC_NBR = 0;

  final long memFree;

  final long memTotal;

  final long memMax;

  final long dataNbr;

  final long contentNbr;

  final long docNbr;

  final long mbrNbr;

  final long dbDataNbr;

  final long ugcNbr;

  final long requestNbr;

  /**
   * The session counts are ints, unlike the other counts. That is why the constructors use
   * Util.toInt and the int overload of between for them.
   */
  final int loggedSessionNbr;

  final int guestSessionNbr;
    
  final int robotSessionNbr;

  final long threadsNbr;
  
  final long activeThreadsNbr;
  
  final long daemonThreadsNbr;
  
  final long interruptedThreadsNbr;

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Live sample. Memory comes from Runtime, thread counts from getCurrentThreadsNumber, and the
   * data counts either from fresh queries or from the static cache.
   */
  public Measure(MonitoringManager mm) {
    super(mm);
    this.memFree = Runtime.getRuntime().freeMemory();
    this.memTotal = Runtime.getRuntime().totalMemory();
    this.memMax = Runtime.getRuntime().maxMemory();
    // To avoid cost of query, perform at a frequency of MEASURE_DATA_FREQ
    if (MEASURE_COUNTER % MEASURE_DATA_FREQ == 0) {
      this.dataNbr = channel.getDataCount(Data.class);
      LATEST_DATA_NBR = dataNbr;
      this.contentNbr = channel.getDataCount(Content.class);
      LATEST_CONTENT_NBR = contentNbr;
      this.mbrNbr = channel.getDataCount(Member.class);
      LATEST_MBR_NBR = mbrNbr;
      // Document count adds the channel's FileDocument count to the Hibernate count of
      // DBFileDocument.
      this.docNbr = channel.getDataCount(FileDocument.class) + HibernateUtil.queryCount(DBFileDocument.class);
      LATEST_DOC_NBR = docNbr;
      this.dbDataNbr = HibernateUtil.queryCount(DBData.class);
      LATEST_DBDATA_NBR = dbDataNbr;
      this.ugcNbr = HibernateUtil.queryCount(UserContent.class);
      LATEST_UGC_NBR = ugcNbr;
    } else {
      this.dataNbr = LATEST_DATA_NBR;
      this.contentNbr = LATEST_CONTENT_NBR;
      this.mbrNbr = LATEST_MBR_NBR;
      this.docNbr = LATEST_DOC_NBR;
      this.dbDataNbr = LATEST_DBDATA_NBR;
      this.ugcNbr = LATEST_UGC_NBR;
    }
    this.requestNbr = mm.getRequestNbr();
    this.loggedSessionNbr = JcmsSessionTracker.getLoggedSessionCount();
    this.guestSessionNbr = JcmsSessionTracker.getUnauthenticatedNonRobotCount();
    this.robotSessionNbr = JcmsSessionTracker.getUnauthenticatedRobotCount();
    // Index layout fixed by getCurrentThreadsNumber: 0 total, 1 alive, 2 daemon, 3 interrupted.
    long[] currentThreadsNumber = getCurrentThreadsNumber();
    this.threadsNbr = currentThreadsNumber[0]; // total threads number
    this.activeThreadsNbr = currentThreadsNumber[1];
    this.daemonThreadsNbr = currentThreadsNumber[2];
    this.interruptedThreadsNbr = currentThreadsNumber[3];
    // Incremented only after all the work above. If a query throws, the counter stays put and the
    // next live Measure queries again.
    MEASURE_COUNTER++;
  }

  /**
   * Takes one Thread.getAllStackTraces snapshot and counts its threads. The total is the map size;
   * the other three counts are taken by checking each thread in that same map.
   */
  private long[] getCurrentThreadsNumber() {
    final long[] res = new long[4]; // total threads, active threads, daemon threads, interrupted threads
    final Map<Thread, StackTraceElement[]> threadStackTraces = Thread.getAllStackTraces();
    res[0] = threadStackTraces.size();
    long activeCount = 0;
    long daemonCount = 0;
    long interruptedCount = 0;
    
    // The three checks are independent, so one thread can add to several counts. The map holds
    // live threads, so the alive count usually matches the total unless a thread ends during the
    // loop.
    for (final Thread currentThread : threadStackTraces.keySet()) {
      if (currentThread.isAlive()) {
        activeCount++;
      }
      if (currentThread.isDaemon()) {
        daemonCount++;
      }
      if (currentThread.isInterrupted()) {
    	interruptedCount++;
      }
    }
    
    // active threads number
    res[1] = activeCount;
    // daemon threads number
    res[2] = daemonCount;
    // interrupted threads number
    res[3] = interruptedCount;
    
    return res;
  }

  /**
   * Rebuilds a Measure from an element written by getXmlString. Each value is read by its
   * attribute name with 0 as the fallback passed to Util.toLong or Util.toInt.
   */
  public Measure(MonitoringManager mm, Attributes attributes) {
    super(mm, attributes);
    this.memFree = Util.toLong(attributes.getValue(MEASURE_MEM_FREE), 0);
    this.memTotal = Util.toLong(attributes.getValue(MEASURE_MEM_TOTAL), 0);
    this.memMax = Util.toLong(attributes.getValue(MEASURE_MEM_MAX), 0);
    this.dataNbr = Util.toLong(attributes.getValue(MEASURE_DATA_NBR), 0);
    this.dbDataNbr = Util.toLong(attributes.getValue(MEASURE_DBDATA_NBR), 0);
    this.ugcNbr = Util.toLong(attributes.getValue(MEASURE_UGC_NBR), 0);    
    this.contentNbr = Util.toLong(attributes.getValue(MEASURE_CONTENT_NBR), 0);
    this.docNbr = Util.toLong(attributes.getValue(MEASURE_DOC_NBR), 0);
    this.mbrNbr = Util.toLong(attributes.getValue(MEASURE_MBR_NBR), 0);
    this.requestNbr = Util.toLong(attributes.getValue(MEASURE_REQUEST_NBR), 0);
    this.loggedSessionNbr = Util.toInt(attributes.getValue(MEASURE_LOGGED_SESSION_NBR), 0);
    this.guestSessionNbr = Util.toInt(attributes.getValue(MEASURE_GUEST_SESSION_NBR), 0);
    this.robotSessionNbr = Util.toInt(attributes.getValue(MEASURE_ROBOT_SESSION_NBR), 0);
    // measures related to threading
    this.threadsNbr = Util.toLong(attributes.getValue(MEASURE_THREADS_NBR), 0);
    this.activeThreadsNbr = Util.toLong(attributes.getValue(MEASURE_ACTIVE_THREADS_NBR), 0);
    this.daemonThreadsNbr = Util.toLong(attributes.getValue(MEASURE_DAEMON_THREADS_NBR), 0);
    this.interruptedThreadsNbr = Util.toLong(attributes.getValue(MEASURE_INTERRUPTED_THREADS_NBR), 0);
  }

  /**
   * Clamps value into the range min to max. For example, between(30000, 29990, 50000) gives 30000
   * and between(30000, 50007, 50000) gives 50000. The lower bound is tested first.
   */
  private long between(long min, long value, long max) {
    if (value < min) {
      return min;
    }

    if (value > max) {
      return max;
    }
    return value;
  }

  /**
   * Int version for the session counts, so those results stay int without a cast.
   */
  private int between(int min, int value, int max) {
    if (value < min) {
      return min;
    }

    if (value > max) {
      return max;
    }
    return value;
  }

  /**
   * Generates a synthetic Measure at the given time. With a previous Measure, each value takes a
   * random step from the old one and is clamped. Without one, values are drawn fresh within the
   * same ranges. Nothing is queried and the static counter is untouched.
   */
  public Measure(MonitoringManager mm, long time, Random rnd, Measure prevMeasure) {
    super(mm, time);

    if (prevMeasure != null) {

      this.memTotal = prevMeasure.memTotal;
      // The sign from nextBoolean and the size from nextInt give a step in both directions. Here
      // the step lies strictly between -32 MiB and +32 MiB.
      int memSign = (rnd.nextBoolean() ? -1 : 1);
      long memInc = memSign * rnd.nextInt(32 * 1024 * 1024);
      // Free memory is kept between 32 MiB and memTotal, which is carried over unchanged from the
      // previous Measure.
      this.memFree = between(32 * 1024 * 1024, prevMeasure.memFree + memInc, this.memTotal);
      // memMax only moves when free memory passes the old value. It then rises by 32 MiB, but
      // never below memFree and never above memTotal. For example, with an old memMax of 100 MiB,
      // a memFree of 150 MiB and a memTotal of 512 MiB, the raised value of 132 MiB is lifted to
      // 150 MiB.
      if (this.memFree > prevMeasure.memMax) {
        this.memMax = between(this.memFree, prevMeasure.memMax + (32 * 1024 * 1024), this.memTotal);
      } else {
        this.memMax = prevMeasure.memMax;
      }

      int dataSign = (rnd.nextBoolean() ? -1 : 1);
      long dataInc = dataSign * rnd.nextInt(20);
      // nextInt(20) gives 0 to 19, so the step is -19 to +19. For example, a previous value of
      // 49995 plus 12 is 50007, clamped to 50000.
      this.dataNbr = between(30000, prevMeasure.dataNbr + dataInc, 50000);

      int dbDataSign = (rnd.nextBoolean() ? -1 : 1);
      long dbDataInc = dbDataSign * rnd.nextInt(20);
      this.dbDataNbr = between(30000, prevMeasure.dbDataNbr + dbDataInc, 50000);

      int ugcSign = (rnd.nextBoolean() ? -1 : 1);
      long ugcInc = ugcSign * rnd.nextInt(15);
      this.ugcNbr = between(15000, prevMeasure.ugcNbr + ugcInc, 25000);

      int conSign = (rnd.nextBoolean() ? -1 : 1);
      long conInc = conSign * rnd.nextInt(15);
      this.contentNbr = between(15000, prevMeasure.contentNbr + conInc, 25000);

      int dcnSign = (rnd.nextBoolean() ? -1 : 1);
      long dcnInc = dcnSign * rnd.nextInt(10);
      this.docNbr = between(5000, prevMeasure.docNbr + dcnInc, 10000);

      int mbrSign = (rnd.nextBoolean() ? -1 : 1);
      long mbrInc = mbrSign * rnd.nextInt(4);
      this.mbrNbr = between(1500, prevMeasure.mbrNbr + mbrInc, 3200);

      int rqnSign = (rnd.nextBoolean() ? -1 : 1);
      int rqnInc = rqnSign * rnd.nextInt(25);
      // requestNbr is a long, so the int step widens and the long overload of between applies.
      this.requestNbr = between(0, prevMeasure.requestNbr + rqnInc, 150);

      int sesSign = (rnd.nextBoolean() ? -1 : 1);
      int sesInc = sesSign * rnd.nextInt(4);
      this.loggedSessionNbr = between(0, prevMeasure.loggedSessionNbr + sesInc, 1500);
      
      // Same for guest sessions
      int gstSesSign = (rnd.nextBoolean() ? -1 : 1);
      int gstSesInc = gstSesSign * rnd.nextInt(4);
      this.guestSessionNbr = between(0, prevMeasure.guestSessionNbr + gstSesInc, 1500);

      // Same for robot sessions
      int rbtSesSign = (rnd.nextBoolean() ? -1 : 1);
      int rbtSesInc = rbtSesSign * rnd.nextInt(4);
      this.robotSessionNbr = between(0, prevMeasure.robotSessionNbr + rbtSesInc, 150);
      
      // code for random threads number
      int threadsSign = (rnd.nextBoolean() ? -1 : 1);
      int threadsInc = threadsSign * rnd.nextInt(20);
      this.threadsNbr = between(10, prevMeasure.threadsNbr + threadsInc, 150);

      // builds randomly the active/daemon/interrupted Threads number based on the threadsNbr
      this.activeThreadsNbr = threadsNbr - rnd.nextInt(10);
      this.daemonThreadsNbr = threadsNbr - rnd.nextInt(10);
      this.interruptedThreadsNbr = threadsNbr - rnd.nextInt(10);
    } else {
      // 512 MiB; 512 * 1024 * 1024 is 536870912, which fits in int arithmetic.
      this.memTotal = 512 * 1024 * 1024;
      // The remainder is below 503316481, so memMax falls between 32 MiB and 512 MiB inclusive.
      this.memMax = 32 * 1024 * 1024 + (Math.abs(rnd.nextLong()) % ((512 * 1024 * 1024 + 1) - (32 * 1024 * 1024)));
      // The range depends on the memMax just drawn, so free memory ends between 32 MiB and memMax.
      // That order of assignment must stay.
      this.memFree = 32 * 1024 * 1024 + (Math.abs(rnd.nextLong()) % (this.memMax - (32 * 1024 * 1024) + 1));
      // The fresh values use the same lower bounds as the clamped branch, and each upper end falls
      // one below the clamp maximum. For example, dataNbr is 30000 plus 0 to 19999.
      this.dataNbr = 30000 + Math.abs(rnd.nextInt(20000));
      this.dbDataNbr = 30000 + Math.abs(rnd.nextInt(20000));
      this.ugcNbr = 15000 + Math.abs(rnd.nextInt(10000));
      this.contentNbr = 15000 + Math.abs(rnd.nextInt(10000));
      this.docNbr = 5000 + Math.abs(rnd.nextInt(5000));
      this.mbrNbr = 1500 + Math.abs(rnd.nextInt(1700));
      this.requestNbr = 0 + Math.abs(rnd.nextInt(150));
      this.loggedSessionNbr = 0 + Math.abs(rnd.nextInt(1500));
      this.guestSessionNbr = 0 + Math.abs(rnd.nextInt(1500));
      this.robotSessionNbr = 0 + Math.abs(rnd.nextInt(150));
      // 10 plus 0 to 139 gives 10 to 149, within the 10 to 150 clamp used above.
      this.threadsNbr = 10 + Math.abs(rnd.nextInt(140));
      // Randomly builds the active/daemon/interrupted Threads number based on the threadsNbr
      this.activeThreadsNbr = threadsNbr - Math.abs(rnd.nextInt(10));
      this.daemonThreadsNbr = threadsNbr - Math.abs(rnd.nextInt(10));
      this.interruptedThreadsNbr = threadsNbr - Math.abs(rnd.nextInt(10));
    }
  }

  /**
   * Writes every value as an attribute of one self-closing element, followed by a newline. The
   * names match the ones the Attributes constructor reads, so the output can be parsed back into
   * an equal Measure.
   */
  @Override
  public String getXmlString() {
    StringBuffer buf = new StringBuffer();

    buf.append("<").append(getName());
    buf.append(" ").append(EVENT_TIME).append("=\"").append(this.time).append("\"");
    buf.append(" ").append(MEASURE_MEM_FREE).append("=\"").append(this.memFree).append("\"");
    buf.append(" ").append(MEASURE_MEM_TOTAL).append("=\"").append(this.memTotal).append("\"");
    buf.append(" ").append(MEASURE_MEM_MAX).append("=\"").append(this.memMax).append("\"");
    buf.append(" ").append(MEASURE_DATA_NBR).append("=\"").append(this.dataNbr).append("\"");
    buf.append(" ").append(MEASURE_DBDATA_NBR).append("=\"").append(this.dbDataNbr).append("\"");
    buf.append(" ").append(MEASURE_UGC_NBR).append("=\"").append(this.ugcNbr).append("\"");
    buf.append(" ").append(MEASURE_CONTENT_NBR).append("=\"").append(this.contentNbr).append("\"");
    buf.append(" ").append(MEASURE_DOC_NBR).append("=\"").append(this.docNbr).append("\"");
    buf.append(" ").append(MEASURE_MBR_NBR).append("=\"").append(this.mbrNbr).append("\"");
    buf.append(" ").append(MEASURE_REQUEST_NBR).append("=\"").append(this.requestNbr).append("\"");
    buf.append(" ").append(MEASURE_LOGGED_SESSION_NBR).append("=\"").append(this.loggedSessionNbr).append("\"");
    buf.append(" ").append(MEASURE_GUEST_SESSION_NBR).append("=\"").append(this.guestSessionNbr).append("\"");
    buf.append(" ").append(MEASURE_ROBOT_SESSION_NBR).append("=\"").append(this.robotSessionNbr).append("\"");
    buf.append(" ").append(MEASURE_THREADS_NBR).append("=\"").append(this.threadsNbr).append("\"");
    buf.append(" ").append(MEASURE_ACTIVE_THREADS_NBR).append("=\"").append(this.activeThreadsNbr).append("\"");
    buf.append(" ").append(MEASURE_DAEMON_THREADS_NBR).append("=\"").append(this.daemonThreadsNbr).append("\"");
    buf.append(" ").append(MEASURE_INTERRUPTED_THREADS_NBR).append("=\"").append(this.interruptedThreadsNbr).append("\"");
    buf.append("/>").append("\n");

    return buf.toString();
  }

}
