/*
 * Replacement, written for this project, for the maker's alarm library: a cron-like schedule.
 */
package com.daldator.jdring;

import java.text.ParseException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * A cron-like schedule of the form
 * <code>"&lt;minute&gt; &lt;hour&gt; &lt;dayOfMonth&gt; &lt;month&gt; &lt;dayOfWeek&gt; [&lt;year&gt;]"</code>.
 * <ul>
 * <li>minute 0-59, hour 0-23, dayOfMonth 1-31, month 0-11 (as {@link Calendar#MONTH}), dayOfWeek
 * 1-7 (as {@link Calendar#DAY_OF_WEEK}: 1 is Sunday), year as a full year;</li>
 * <li><code>*</code> or <code>-1</code> stands for any value;</li>
 * <li>a field may list values and ranges separated by commas, with an optional step:
 * <code>0,30</code>, <code>8-18</code>, <code>&#42;/15</code>, <code>0-30/10</code>.</li>
 * </ul>
 * For example "30 2 * * 2 *" falls every Monday at 2:30.
 */
public class Schedule {

  private static final String[] FIELD_NAMES = { "minute", "hour", "day of month", "month", "day of week", "year" };
  private static final int[] MIN = { 0, 0, 1, 0, 1, 1970 };
  private static final int[] MAX = { 59, 23, 31, 11, 7, 9999 };

  /** Accepted values of each field, null for any value. */
  private final BitSet[] fields = new BitSet[6];
  private final String text;

  private Schedule(String text) {
    this.text = text;
  }

  /**
   * Parses a schedule string.
   *
   * @param schedule the schedule, 5 or 6 fields separated by spaces
   * @return the parsed schedule
   * @throws ParseException if the string is not a valid schedule
   */
  public static Schedule parse(String schedule) throws ParseException {
    if (schedule == null) {
      throw new ParseException("Missing schedule", 0);
    }
    StringTokenizer st = new StringTokenizer(schedule);
    int count = st.countTokens();
    if (count < 5 || count > 6) {
      throw new ParseException("A schedule has 5 or 6 fields (minute hour day-of-month month day-of-week [year]): '" + schedule + "'", 0);
    }
    Schedule s = new Schedule(schedule.trim());
    for (int i = 0; i < count; i++) {
      s.fields[i] = parseField(st.nextToken(), i, schedule);
    }
    return s;
  }

  /**
   * Builds a schedule from single values, -1 standing for any value.
   */
  static Schedule of(int minute, int hour, int dayOfMonth, int month, int dayOfWeek, int year) throws ParseException {
    return parse(minute + " " + hour + " " + dayOfMonth + " " + month + " " + dayOfWeek + " " + year);
  }

  private static BitSet parseField(String token, int index, String schedule) throws ParseException {
    if ("*".equals(token) || "-1".equals(token)) {
      return null;
    }
    BitSet set = new BitSet();
    for (String item : token.split(",")) {
      int step = 1;
      int slash = item.indexOf('/');
      if (slash >= 0) {
        step = toInt(item.substring(slash + 1), index, schedule);
        item = item.substring(0, slash);
        if (step < 1) {
          throw new ParseException("Bad step in " + FIELD_NAMES[index] + " field of '" + schedule + "'", 0);
        }
      }
      int from;
      int to;
      if ("*".equals(item)) {
        from = MIN[index];
        to = MAX[index];
      } else {
        int dash = item.indexOf('-', 1);
        from = toInt(dash < 0 ? item : item.substring(0, dash), index, schedule);
        to = dash < 0 ? (slash >= 0 ? MAX[index] : from) : toInt(item.substring(dash + 1), index, schedule);
      }
      if (from < MIN[index] || to > MAX[index] || from > to) {
        throw new ParseException("Value out of range in " + FIELD_NAMES[index] + " field of '" + schedule + "'", 0);
      }
      for (int v = from; v <= to; v += step) {
        set.set(v);
      }
    }
    return set;
  }

  private static int toInt(String s, int index, String schedule) throws ParseException {
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      throw new ParseException("Bad number '" + s + "' in " + FIELD_NAMES[index] + " field of '" + schedule + "'", 0);
    }
  }

  private boolean accepts(int index, int value) {
    return fields[index] == null || fields[index].get(value);
  }

  /**
   * Computes the first time of this schedule strictly after the given time, at the start of a
   * minute.
   *
   * @param after a time in milliseconds
   * @return the next time in milliseconds, or -1 if the schedule has no later occurrence
   */
  public long next(long after) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(after);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    cal.add(Calendar.MINUTE, 1);
    int lastYear = fields[5] == null ? cal.get(Calendar.YEAR) + 8 : fields[5].length() - 1;
    while (cal.get(Calendar.YEAR) <= lastYear) {
      if (!accepts(5, cal.get(Calendar.YEAR))) {
        cal.add(Calendar.YEAR, 1);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
      } else if (!accepts(3, cal.get(Calendar.MONTH))) {
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
      } else if (!accepts(2, cal.get(Calendar.DAY_OF_MONTH)) || !accepts(4, cal.get(Calendar.DAY_OF_WEEK))) {
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
      } else if (!accepts(1, cal.get(Calendar.HOUR_OF_DAY))) {
        cal.add(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.MINUTE, 0);
      } else if (!accepts(0, cal.get(Calendar.MINUTE))) {
        cal.add(Calendar.MINUTE, 1);
      } else {
        return cal.getTimeInMillis();
      }
    }
    return -1;
  }

  @Override
  public String toString() {
    return text;
  }
}
