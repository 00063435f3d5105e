/*
 * Replacement, written for this project, for the maker's com.daldator.util library: date
 * formats (W3C, ISO 8601, RFC 822), day bounds, comparisons and durations.
 */
package com.daldator.util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.icu.text.MeasureFormat;
import com.ibm.icu.util.Measure;
import com.ibm.icu.util.MeasureUnit;
import com.ibm.icu.util.ULocale;

public final class DateUtil {

  private static final long SECOND = 1000L;
  private static final long MINUTE = 60 * SECOND;
  private static final long HOUR = 60 * MINUTE;
  private static final long DAY = 24 * HOUR;

  /** yyyy[-MM[-dd[THH:mm[:ss[.SSS]][Z|+hh:mm|+hhmm]]]] */
  private static final Pattern W3C = Pattern.compile(
      "(\\d{4})(?:-(\\d{2})(?:-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?)?)?)?");

  private DateUtil() {
  }

  // ----------------------------------------------------------------------
  // Formats
  // ----------------------------------------------------------------------

  /** "2024-05-03T14:30:00+02:00" */
  public static String formatW3cDate(Date date) {
    return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH).format(date);
  }

  /** "2024-05-03T14:30:00.000+02:00" */
  public static String formatIso8601Date(Date date) {
    return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH).format(date);
  }

  /** "Fri, 03 May 2024 14:30:00 +0200" */
  public static String formatRfc822Date(Date date) {
    return date == null ? null : new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(date);
  }

  /** "20240503-143000", for file names. */
  public static String formatNoSpaceDate(Date date) {
    return date == null ? null : new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ENGLISH).format(date);
  }

  /**
   * Reads a W3C date ("2024", "2024-05", "2024-05-03", "2024-05-03T14:30", with seconds, fraction
   * and time zone); a date without time zone is local. Null when the text is not such a date.
   */
  public static Date parseW3cDate(String str) {
    if (str == null) {
      return null;
    }
    Matcher m = W3C.matcher(str.trim());
    if (!m.matches()) {
      return null;
    }
    String zone = m.group(8);
    Calendar cal = Calendar.getInstance(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone.equals("Z") ? "UTC" : "GMT" + normalizeOffset(zone)));
    cal.clear();
    cal.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
    cal.set(Calendar.MONTH, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)) - 1);
    cal.set(Calendar.DAY_OF_MONTH, m.group(3) == null ? 1 : Integer.parseInt(m.group(3)));
    if (m.group(4) != null) {
      cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
      cal.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
    }
    if (m.group(6) != null) {
      cal.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
    }
    if (m.group(7) != null) {
      cal.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
    }
    return cal.getTime();
  }

  private static String normalizeOffset(String zone) {
    String digits = zone.substring(1).replace(":", "");
    if (digits.length() == 2) {
      digits += "00";
    }
    return zone.charAt(0) + digits.substring(0, 2) + ":" + digits.substring(2);
  }

  /**
   * Reads an ISO 8601 date such as "2024-05-03T14:30:00.000+02:00" (the W3C forms); null when
   * the text is not such a date.
   */
  public static Date parseIso8601Date(String str) {
    return parseW3cDate(str);
  }

  // ----------------------------------------------------------------------
  // Durations
  // ----------------------------------------------------------------------

  public static String formatDuration(long millis) {
    return formatDuration(millis, Locale.ENGLISH);
  }

  public static String formatDuration(Date start, Date end) {
    if (start == null || end == null) {
      return "";
    }
    return formatDuration(end.getTime() - start.getTime());
  }

  /**
   * A duration in milliseconds in words of the locale, e.g. "2 days, 3 hours, 5 seconds".
   */
  public static String formatDuration(long millis, Locale locale) {
    long rest = Math.abs(millis);
    List<Measure> measures = new ArrayList<Measure>();
    long[] sizes = { DAY, HOUR, MINUTE, SECOND };
    MeasureUnit[] units = { MeasureUnit.DAY, MeasureUnit.HOUR, MeasureUnit.MINUTE, MeasureUnit.SECOND };
    for (int i = 0; i < sizes.length; i++) {
      long count = rest / sizes[i];
      rest %= sizes[i];
      if (count > 0) {
        measures.add(new Measure(count, units[i]));
      }
    }
    if (measures.isEmpty()) {
      measures.add(new Measure(0, MeasureUnit.SECOND));
    }
    MeasureFormat format = MeasureFormat.getInstance(ULocale.forLocale(locale == null ? Locale.ENGLISH : locale), MeasureFormat.FormatWidth.WIDE);
    return (millis < 0 ? "-" : "") + format.formatMeasures(measures.toArray(new Measure[measures.size()]));
  }

  /** The duration rounded to the nearest minute. */
  public static long roundDuration(long millis) {
    return Math.round((double) millis / MINUTE) * MINUTE;
  }

  // ----------------------------------------------------------------------
  // Days and periods
  // ----------------------------------------------------------------------

  /** Adds amount to the field of the calendar (a negative amount goes back). */
  public static void rollAndAdd(Calendar calendar, int field, int amount) {
    calendar.add(field, amount);
  }

  /** The first millisecond of the day of date. */
  public static Date getDayStartDate(Date date, Locale locale) {
    if (date == null) {
      return null;
    }
    Calendar cal = locale == null ? Calendar.getInstance() : Calendar.getInstance(locale);
    cal.setTime(date);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  /** The last millisecond of the day of date. */
  public static Date getDayEndDate(Date date, Locale locale) {
    if (date == null) {
      return null;
    }
    Calendar cal = locale == null ? Calendar.getInstance() : Calendar.getInstance(locale);
    cal.setTime(date);
    cal.set(Calendar.HOUR_OF_DAY, 23);
    cal.set(Calendar.MINUTE, 59);
    cal.set(Calendar.SECOND, 59);
    cal.set(Calendar.MILLISECOND, 999);
    return cal.getTime();
  }

  public static boolean isSameDay(Date d1, Date d2) {
    if (d1 == null || d2 == null) {
      return false;
    }
    return toLocalDate(d1).equals(toLocalDate(d2));
  }

  private static LocalDate toLocalDate(Date date) {
    return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
  }

  private static boolean isDay(Date date, int offset) {
    return date != null && toLocalDate(date).equals(LocalDate.now().plusDays(offset));
  }

  private static boolean isDay(ZonedDateTime date, int offset) {
    return date != null && date.toLocalDate().equals(LocalDate.now(date.getZone()).plusDays(offset));
  }

  public static boolean isToday(Date date) {
    return isDay(date, 0);
  }

  public static boolean isToday(ZonedDateTime date) {
    return isDay(date, 0);
  }

  public static boolean isTomorrow(Date date) {
    return isDay(date, 1);
  }

  public static boolean isTomorrow(ZonedDateTime date) {
    return isDay(date, 1);
  }

  public static boolean isYesterday(Date date) {
    return isDay(date, -1);
  }

  public static boolean isYesterday(ZonedDateTime date) {
    return isDay(date, -1);
  }

  /**
   * True when the periods [start1, end1] and [start2, end2] have an instant in common; a null
   * bound is open. When strict is true, periods that only touch at a bound do not overlap.
   */
  public static boolean overlapWith(Date start1, Date end1, Date start2, Date end2, boolean strict) {
    long s1 = start1 == null ? Long.MIN_VALUE : start1.getTime();
    long e1 = end1 == null ? Long.MAX_VALUE : end1.getTime();
    long s2 = start2 == null ? Long.MIN_VALUE : start2.getTime();
    long e2 = end2 == null ? Long.MAX_VALUE : end2.getTime();
    return strict ? s1 < e2 && s2 < e1 : s1 <= e2 && s2 <= e1;
  }

  public static ZonedDateTime getZonedDateTime(Date date, ZoneId zoneId) {
    if (date == null) {
      return null;
    }
    return Instant.ofEpochMilli(date.getTime()).atZone(zoneId == null ? ZoneId.systemDefault() : zoneId);
  }

  public static Date asDate(Instant instant) {
    return instant == null ? null : Date.from(instant);
  }

  /** The current time, its milliseconds set to zero. */
  public static long getCurrentTimeWithoutMillis() {
    long now = System.currentTimeMillis();
    return now - now % SECOND;
  }

  public static Date getNewDateWithoutMillis() {
    return new Date(getCurrentTimeWithoutMillis());
  }
}
