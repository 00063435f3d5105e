/*
 * Log4j appender that keeps only the most recent events, in five bounded lists: every event, plus
 * one list each for INFO, WARN, ERROR and FATAL thresholds holding that level and above. Each
 * constructor call overwrites the static instance, so getLastInstanceCreated returns the most
 * recently built appender. Readers receive copies taken under each list's lock, so later appends
 * do not show up in a returned list.
 */
package com.daldator.jcms.tools;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The purpose of this appender is to remember a certain quantity of log entries. A special care about
 * different log level was taken.
 * <p>
 */
public class JCMSAppender extends AppenderSkeleton {

  public static final String REVISION = "$Revision: 107554 $";

  private static JCMSAppender instance = null;

  public static JCMSAppender getLastInstanceCreated() {
    return instance;
  }

  private List    eventList      = Collections.synchronizedList(new LinkedList());
  private List    infoEventList  = Collections.synchronizedList(new LinkedList());
  private List    warnEventList  = Collections.synchronizedList(new LinkedList());
  private List    errorEventList = Collections.synchronizedList(new LinkedList());
  private List    fatalEventList = Collections.synchronizedList(new LinkedList());
  /**
   * Default cap of 10 events per list, applied separately to each of the five lists.
   */
  private int     maximumEventNbr  = 10;

  public JCMSAppender() {
    instance = this;
  }

  public List getLoggedEventList() {
    return getLoggedEventList(null);
  }

  /**
   * A null level or any other level, such as DEBUG, falls back to the list of all events.
   */
  public List getLoggedEventList(Level level) {
    if (level != null) {
      if (level.equals(Level.INFO)) {
        return getListCopy(infoEventList);
      } else if (level.equals(Level.WARN)) {
        return getListCopy(warnEventList);
      } else if (level.equals(Level.FATAL)) {
        return getListCopy(fatalEventList);
      } else if (level.equals(Level.ERROR)) {
        return getListCopy(errorEventList);
      }
    }
    return getListCopy(eventList);
  }

  private static List getListCopy(List l) {
    synchronized (l) {
      return new LinkedList(l);
    }
  }

  public void setMaximumEventNbr(int maximumEventNbr) {
    // Clamps to the range 5 to 500: a request of 3 gives 5, 1000 gives 500. Lists already over a
    // lowered cap are trimmed only on their next append.
    this.maximumEventNbr = Math.min(Math.max(5, maximumEventNbr),500);
  }
  
  public int getMaximumEventNbr() {
    return maximumEventNbr;
  }

  protected void append(LoggingEvent event) {
    addEvent(event, eventList, maximumEventNbr);

    // Thresholds are cumulative: an ERROR event lands in the all, INFO, WARN and ERROR lists.
    if (event.getLevel().isGreaterOrEqual(Level.INFO)) {
      addEvent(event, infoEventList, maximumEventNbr);
    }

    if (event.getLevel().isGreaterOrEqual(Level.WARN)) {
      addEvent(event, warnEventList, maximumEventNbr);
    }

    if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
      addEvent(event, errorEventList, maximumEventNbr);
    }

    if (event.getLevel().isGreaterOrEqual(Level.FATAL)) {
      addEvent(event, fatalEventList, maximumEventNbr);
    }
  }

  private static void addEvent(LoggingEvent event, List l, int maxSize) {
    synchronized (l) {
      // Lists are kept newest first; while the list is over maxSize, the oldest entry at the tail
      // is dropped.
      l.add(0, event);

      // A loop rather than a single removal, so a list left over a lowered cap shrinks to it in
      // one append.
      while (l.size() > maxSize) {
        l.remove(l.size() - 1);
      }
    }
  }

  public boolean requiresLayout() {
    return false;
  }

  public void close() {
  }

}
