/*
 * Batches store changes into replica updates. Each create, commit or delete restarts an alarm.
 * When the alarm fires, or once too many changes have pushed it back, an update is run on a daemon
 * thread. A counter limits how many update threads may exist at once, and a lock makes their
 * update calls run one after another.
 */
package com.daldator.jcms;

import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;
import com.daldator.jstore.Storable;
import com.daldator.jstore.jsync.JSyncConstants;
import com.daldator.jstore.jsync.JSyncReplica;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Automatic update from the replica using a timer <br>
 * When a storable operation occurs (commit, ...), then an alarm is set.<br>
 * When this alarm is called, then an update operation is performed.
 */
public class JSyncDataListener
  extends BasicStoreListener
  implements AlarmListener, JSyncConstants, JcmsConstants {

  public static final String REVISION = "$Revision: 72474 $";

  private static final Logger logger  = Logger.getLogger(JSyncDataListener.class);
  
  private Channel channel = Channel.getChannel();
  private JSyncReplica replica = null;
  private AlarmManager alarmMgr = null;
  private int delayCounter = 0;
  /**
   * The number of postponements allowed before an update is forced. With the default of 10,
   * changes 1 to 9 only reschedule the alarm, and the 10th sends the update at once.
   */
  private int maxDelay = 10;
  
  public JSyncDataListener(int maxDelay) {
    this.maxDelay = maxDelay;
    this.replica = channel.getJSyncReplica();
    this.alarmMgr = channel.getAlarmManager("JCMS AlarmManager JSync Sync");
  }

  /**
   * Does nothing unless sync is enabled and in auto-update mode, and the replica is either leader
   * or joined. The counter is incremented under its lock, so concurrent store events each get a
   * distinct count.
   */
  void handleNewOp() {
    if (!channel.isJSyncEnabled()) {
      return;
    }
    if (!channel.isJSyncAutoUpdate()) {
      logger.debug("not in auto update mode");
      return;
    }
    if (!replica.isLeader() && !replica.isJoined()) {
      logger.debug("isolated replica");
      return;
    }
    int count;
    synchronized (delayCounterLock) {
      count = ++delayCounter;
    }
    if (count < maxDelay) {
      scheduleUpdate();
    } else {
      logger.info("update has been delayed " + count + " times, send the update now");
      sendUpdate();
    }
  }
  
  /**
   * Counts update threads that have started and not yet finished. This is at most two: one calling
   * update and one waiting for its turn.
   */
  private int runningThreadCount = 0;
  private Object runningThreadCountLock = new Object();
  private Object updateRunningLock = new Object();
  private Object delayCounterLock = new Object();
  
  /**
   * If two threads already exist, a further request is dropped, since the waiting one will perform
   * the update anyway. Otherwise the delay counter is reset and a new thread runs the update.
   */
  void sendUpdate() {
    synchronized(runningThreadCountLock) {
      if (runningThreadCount >= 2) {
        logger.info("JSYNC: second update thread already waiting, skip this update demand.");
        return;
      }
      runningThreadCount++;
      logger.info("JSYNC: Starting update thread " + runningThreadCount);
    }
    synchronized(delayCounterLock) {
      delayCounter = 0;
    }
    Thread t = new Thread() {
      @Override
      public void run() {
        // Holding updateRunningLock serialises replica.update calls, so a second thread waits
        // until the first one finishes.
        synchronized(updateRunningLock) {
          logger.info("JSYNC: Running update thread ");
          int status = replica.update();
          // 1200 is the status of a successful update
          if (status != 1200) {
            logger.debug("An error occured when updating. status: "+status);
          }
        }
        synchronized(runningThreadCountLock) {
          // Decremented after the update completes, which lets the next request start a thread.
          runningThreadCount--;
        }
        logger.info("JSYNC: Running update done");
      }
    };
    // As a daemon thread, a pending update does not keep the JVM alive.
    t.setDaemon(true);
    t.setName("JCMS JSync update");
    t.start();
  }

  void scheduleUpdate() {
    // Removing every alarm first leaves only the latest one, so the update fires one stab delay
    // after the last change.
    alarmMgr.removeAllAlarms();
    Date d = new Date(System.currentTimeMillis() + channel.getJSyncStabDelay());
    try {
      alarmMgr.addAlarm(d, this);
      if (logger.isDebugEnabled()) {
       logger.debug("next update at " + d + " (delayCounter: "+ delayCounter + ")");
      }
    } catch (PastDateException e) {
      // If the alarm date is rejected, only a warning is logged and no update is scheduled for
      // this change.
      logger.warn("an exception occured while starting jsync chrono at " + d, e);
    }
  }

  @Override
  public void handleAlarm(AlarmEntry alarm) {
    synchronized(this) {
      sendUpdate();
    }
  }
  
  /**
   * Every store event triggers the same handling, whatever the loading flag says.
   */
  @Override
  public void handleCreate(Storable s, boolean loading) {
    handleNewOp();
  }

  @Override
  public void handleCommitUpdate(Storable s1, Storable s2, boolean loading) {
    handleNewOp();
  }

  @Override
  public void handleDelete(Storable s, boolean loading) {
    handleNewOp();
  }

  public int getMaxDelay() {
    return maxDelay;
  }

  /**
   * A value of 1 or less makes every change send an update at once, because the first count of 1
   * is never below it.
   */
  public void setMaxDelay(int maxDelay) {
    this.maxDelay = maxDelay;
  }
}
