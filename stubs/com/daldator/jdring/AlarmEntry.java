/*
 * Replacement, written for this project, for the maker's alarm library: one alarm of an
 * AlarmManager, falling on a date, after a delay (once or repeatedly) or on a cron-like schedule.
 */
package com.daldator.jdring;

import java.text.ParseException;
import java.util.Date;

/**
 * An alarm: when it falls due, its {@link AlarmManager} calls its listener. A repetitive entry is
 * then moved to its next time.
 */
public class AlarmEntry {

  /** Time of the next alarm, in milliseconds. While the listener runs, the time that fell due. */
  public long alarmTime;

  /** Whether the entry is scheduled again after it fell due. */
  public boolean isRepetitive;

  /** The callback. */
  public AlarmListener listener;

  /** Delay in minutes between two alarms of a delay entry, -1 otherwise. */
  private final int delayMinutes;

  /** The schedule of a cron-like entry, null otherwise. */
  private final Schedule schedule;

  /**
   * An entry that falls once, on the given date.
   *
   * @throws PastDateException if the date is in the past
   */
  public AlarmEntry(Date date, AlarmListener listener) throws PastDateException {
    if (date == null || date.getTime() < System.currentTimeMillis()) {
      throw new PastDateException("The alarm date " + date + " is in the past");
    }
    this.alarmTime = date.getTime();
    this.isRepetitive = false;
    this.listener = listener;
    this.delayMinutes = -1;
    this.schedule = null;
  }

  /**
   * An entry that falls <code>delayMinutes</code> minutes from now and, if
   * <code>isRepetitive</code>, every <code>delayMinutes</code> minutes after that.
   *
   * @throws PastDateException if the delay is negative, or zero for a repetitive entry
   */
  public AlarmEntry(int delayMinutes, boolean isRepetitive, AlarmListener listener) throws PastDateException {
    if (delayMinutes < 0 || (isRepetitive && delayMinutes == 0)) {
      throw new PastDateException("Invalid alarm delay: " + delayMinutes + " minute(s)");
    }
    this.delayMinutes = delayMinutes;
    this.isRepetitive = isRepetitive;
    this.listener = listener;
    this.schedule = null;
    this.alarmTime = System.currentTimeMillis() + delayMinutes * 60000L;
  }

  /**
   * An entry that falls at every time of a cron-like schedule (see {@link Schedule}).
   *
   * @throws ParseException if the schedule is malformed
   * @throws PastDateException if the schedule has no occurrence in the future
   */
  public AlarmEntry(String schedule, AlarmListener listener) throws PastDateException, ParseException {
    this(Schedule.parse(schedule), listener);
  }

  /**
   * An entry that falls at every time matching the given fields, -1 standing for any value
   * (see {@link Schedule} for the ranges).
   *
   * @throws PastDateException if the fields are invalid or have no occurrence in the future
   */
  public AlarmEntry(int minute, int hour, int dayOfMonth, int month, int dayOfWeek, int year, AlarmListener listener)
      throws PastDateException {
    this(toSchedule(minute, hour, dayOfMonth, month, dayOfWeek, year), listener);
  }

  private AlarmEntry(Schedule schedule, AlarmListener listener) throws PastDateException {
    this.schedule = schedule;
    this.delayMinutes = -1;
    this.listener = listener;
    this.isRepetitive = true;
    this.alarmTime = schedule.next(System.currentTimeMillis());
    if (alarmTime < 0) {
      throw new PastDateException("The schedule '" + schedule + "' has no occurrence in the future");
    }
  }

  private static Schedule toSchedule(int minute, int hour, int dayOfMonth, int month, int dayOfWeek, int year)
      throws PastDateException {
    try {
      return Schedule.of(minute, hour, dayOfMonth, month, dayOfWeek, year);
    } catch (ParseException e) {
      throw new PastDateException(e.getMessage());
    }
  }

  /**
   * Moves a repetitive entry to its next time after now. A schedule with no later occurrence
   * makes the entry non repetitive. A one-time entry is left as it is.
   */
  public void updateAlarmTime() {
    if (!isRepetitive) {
      return;
    }
    long now = System.currentTimeMillis();
    if (schedule != null) {
      long next = schedule.next(now);
      if (next < 0) {
        isRepetitive = false;
      } else {
        alarmTime = next;
      }
    } else if (delayMinutes > 0) {
      alarmTime = now + delayMinutes * 60000L;
    }
  }

  /**
   * @return the date of the next alarm of this entry
   */
  public Date getNextAlarmDate() {
    return new Date(alarmTime);
  }

  /**
   * @return the callback of this entry
   */
  public AlarmListener getListener() {
    return listener;
  }

  @Override
  public String toString() {
    String when = schedule != null ? "schedule '" + schedule + "'"
        : (isRepetitive ? "every " + delayMinutes + " min" : "once");
    return "AlarmEntry[" + when + ", next: " + new Date(alarmTime) + ", listener: " + listener + "]";
  }
}
