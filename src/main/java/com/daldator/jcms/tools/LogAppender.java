package com.daldator.jcms.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender keeping the most recent log events of the loggers whose name starts with a prefix.
 */
public abstract class LogAppender extends AppenderSkeleton {
  
  /**
   * @jcmsRevision $Revision: 107554 $
   */
  public static final String REVISION = "$Revision: 107554 $";
  
  /**
   * <b>Stores the log events. The last events are inserted at the beginning of the list (index = 0)</b>
   */
  protected List<LoggingEvent> eventList = Collections.synchronizedList(new ArrayList<LoggingEvent>());
  
  /**
   * <b>Maximum log events that can be stored before log event elimination</b>
   *
   */
  protected int                maximumEventNbr = 10;
  
  /**
   * Only events whose logger name starts with this value are kept.
   */
  protected String prefix;
  
  /**
   * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
   * @param logEvent
   */
  @Override
  protected void append(LoggingEvent logEvent) {
    if (logEvent.getLoggerName().startsWith(prefix)) {
      addEvent(logEvent, eventList, maximumEventNbr);
    }
  }
  
  /**
   * Always returns false
   * @see org.apache.log4j.AppenderSkeleton#requiresLayout()
   */
  @Override
  public boolean requiresLayout() {
    // Events are stored as they are, so no layout is needed.
    return false;
  }

  /*
   * (non-Javadoc)
   * @see org.apache.log4j.Appender#close()
   */
  
  @Override
  public void close() {
    // Do nothing
  }
  
  public void setMaximumEventNbr(int _maximumEventNbr) {
    // Clamped to 5..500, e.g. 2 becomes 5 and 1000 becomes 500. The default of 10 is set directly
    // on the field.
    maximumEventNbr = Math.min(Math.max(5, _maximumEventNbr), 500);
  }
  
  public int getMaximumEventNbr() {
    return maximumEventNbr;
  }
  
  public void setPrefix(String _prefix) {
    prefix = _prefix;
  }
  
  public String getPrefix() {
    return prefix;
  }

  /**
   * Returns a safe copy of logged events list.
   * @return a copy of the log event list
   */
  public List<LoggingEvent> getLoggedEventList() {
    if (eventList == null) {
      return null;
    }
    // The copy lets callers iterate without holding the list lock.
    return new ArrayList<LoggingEvent>(eventList);
  }
  
  /**
   * Inserts the event at the beginning of the list and drops the oldest ones while the list is too long.
   * @param _event the event to add
   * @param _eventList the list of events
   * @param _maximumEvent the maximum number of events kept
   */
  private static final void addEvent(LoggingEvent _event, List<LoggingEvent> _eventList, int _maximumEvent) {
    // A synchronized list uses itself as its lock. This makes the insert and the trim one step for
    // other users of the list.
    synchronized (_eventList) {
      // The newest event goes first, so removing the last element drops the oldest.
      _eventList.add(0, _event);
      while (_eventList.size() > _maximumEvent) {
        _eventList.remove(_eventList.size() - 1);
      }
    }
  }
}
