/*
 * Replacement, written for this project, for the maker's alarm library: a scheduler that runs the
 * listeners of its entries when they fall due, in a thread of its own.
 */
package com.daldator.jdring;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds alarm entries and calls each entry's listener when it falls due. The listeners of one
 * manager run one after the other in the manager's thread; a repetitive entry is then moved to its
 * next time, unless it was removed meanwhile. The thread is started when an entry is added and
 * ends when the manager holds no entry.
 */
public class AlarmManager {

  private static final Logger logger = Logger.getLogger(AlarmManager.class);

  private static final Comparator<AlarmEntry> BY_TIME = Comparator.comparingLong(e -> e.alarmTime);

  private final String name;
  private final boolean isDaemon;

  /** Entries waiting for their time. */
  private final List<AlarmEntry> queue = new ArrayList<>();

  /** Serializes the runs of the listeners. */
  private final Object fireLock = new Object();

  /** The entry whose listener runs, and whether it was removed while it ran. */
  private AlarmEntry firing;
  private boolean firingRemoved;

  private Thread waiter;

  /**
   * @param isDaemon whether the manager's thread is a daemon thread
   * @param name the name of the manager's thread
   */
  public AlarmManager(boolean isDaemon, String name) {
    this.isDaemon = isDaemon;
    this.name = name;
  }

  /**
   * Adds an entry, and logs it. Nothing happens if the manager already holds it. A repetitive
   * entry whose time has passed is moved to its next time.
   *
   * @throws PastDateException if a one-time entry fell due more than a second ago
   */
  public synchronized void addAlarm(AlarmEntry entry) throws PastDateException {
    if (entry == null || queue.contains(entry)) {
      return;
    }
    long now = System.currentTimeMillis();
    if (entry.alarmTime < now - 1000) {
      if (entry.isRepetitive) {
        entry.updateAlarmTime();
      }
      if (!entry.isRepetitive) {
        throw new PastDateException("The alarm date " + new Date(entry.alarmTime) + " is in the past");
      }
    }
    enqueue(entry);
    logger.info(name + ": scheduled " + entry);
  }

  private synchronized void enqueue(AlarmEntry entry) {
    queue.add(entry);
    if (waiter == null) {
      waiter = new Thread(this::waitAndFire, name);
      waiter.setDaemon(isDaemon);
      waiter.start();
    }
    notifyAll();
  }

  /**
   * Adds an entry that falls once on the given date.
   *
   * @return the added entry
   * @throws PastDateException if the date is in the past
   */
  public AlarmEntry addAlarm(Date date, AlarmListener listener) throws PastDateException {
    AlarmEntry entry = new AlarmEntry(date, listener);
    addAlarm(entry);
    return entry;
  }

  /**
   * Adds an entry that falls in <code>delayMinutes</code> minutes, and then every
   * <code>delayMinutes</code> minutes if <code>isRepetitive</code>.
   *
   * @return the added entry
   * @throws PastDateException if the delay is not valid
   */
  public AlarmEntry addAlarm(int delayMinutes, boolean isRepetitive, AlarmListener listener) throws PastDateException {
    AlarmEntry entry = new AlarmEntry(delayMinutes, isRepetitive, listener);
    addAlarm(entry);
    return entry;
  }

  /**
   * Adds a repetitive entry that falls at every time matching the given fields, -1 standing for
   * any value (see {@link Schedule}).
   *
   * @return the added entry
   * @throws PastDateException if the fields have no occurrence in the future
   */
  public AlarmEntry addAlarm(int minute, int hour, int dayOfMonth, int month, int dayOfWeek, int year,
      AlarmListener listener) throws PastDateException {
    AlarmEntry entry = new AlarmEntry(minute, hour, dayOfMonth, month, dayOfWeek, year, listener);
    addAlarm(entry);
    return entry;
  }

  /**
   * Removes an entry; an entry whose listener is running is not scheduled again.
   *
   * @return true if the manager held the entry
   */
  public synchronized boolean removeAlarm(AlarmEntry entry) {
    if (entry == null) {
      return false;
    }
    if (entry == firing) {
      firingRemoved = true;
      return true;
    }
    boolean removed = queue.remove(entry);
    notifyAll();
    return removed;
  }

  /**
   * Removes every entry.
   */
  public synchronized void removeAllAlarms() {
    queue.clear();
    if (firing != null) {
      firingRemoved = true;
    }
    notifyAll();
  }

  /**
   * @return whether the manager holds the entry (an entry whose listener runs counts until it is
   *         removed)
   */
  public synchronized boolean containsAlarm(AlarmEntry entry) {
    return entry != null && (queue.contains(entry) || (entry == firing && !firingRemoved));
  }

  /**
   * @return a copy of the waiting entries, the next one first
   */
  public synchronized List<AlarmEntry> getAllAlarms() {
    List<AlarmEntry> list = new ArrayList<>(queue);
    list.sort(BY_TIME);
    return list;
  }

  /**
   * @return the entry that falls next, or null if there is none
   */
  public synchronized AlarmEntry getNextAlarm() {
    AlarmEntry next = null;
    for (AlarmEntry e : queue) {
      if (next == null || e.alarmTime < next.alarmTime) {
        next = e;
      }
    }
    return next;
  }

  /**
   * Runs the listener of the entry that falls next, now, in the calling thread.
   */
  public void executeNextAlarmNow() {
    AlarmEntry next = getNextAlarm();
    if (next != null) {
      fire(next, false);
    }
  }

  /**
   * Runs the listeners of all the entries now, in the calling thread, the next one first.
   */
  public void triggerAllAlarms() {
    for (AlarmEntry e : getAllAlarms()) {
      fire(e, false);
    }
  }

  /** Body of the manager's thread. */
  private void waitAndFire() {
    while (true) {
      AlarmEntry due;
      synchronized (this) {
        due = getNextAlarm();
        if (due == null) {
          waiter = null;
          return;
        }
        long delay = due.alarmTime - System.currentTimeMillis();
        if (delay > 0) {
          try {
            wait(delay);
          } catch (InterruptedException e) {
            waiter = null;
            Thread.currentThread().interrupt();
            return;
          }
          continue;
        }
      }
      fire(due, true);
    }
  }

  /**
   * Runs the listener of an entry that the manager holds (if <code>onlyIfDue</code>, only when it
   * has fallen due), then schedules it again if needed.
   */
  private void fire(AlarmEntry entry, boolean onlyIfDue) {
    synchronized (fireLock) {
      synchronized (this) {
        if ((onlyIfDue && entry.alarmTime > System.currentTimeMillis()) || !queue.remove(entry)) {
          return;
        }
        firing = entry;
        firingRemoved = false;
      }
      try {
        if (entry.listener != null) {
          entry.listener.handleAlarm(entry);
        }
      } catch (Throwable t) {
        logger.warn("Alarm listener of " + name + " failed: " + entry.listener, t);
      } finally {
        synchronized (this) {
          firing = null;
          if (entry.isRepetitive && !firingRemoved) {
            entry.updateAlarmTime();
            if (entry.isRepetitive && !queue.contains(entry)) {
              enqueue(entry);
            }
          }
        }
      }
    }
  }

  @Override
  public String toString() {
    return "AlarmManager[" + name + "]";
  }
}
