package com.daldator.jcms.stat;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Matcher;
import org.xml.sax.Attributes;

/**
 * One entry of the stat files: the attributes of a "stat" element written by StatManager for each
 * request (ip, dates, urid, uri, ids of the data, member, workspace, categories...).
 * <p>
 * StatHandler reuses one entry and calls {@link #init(Attributes)} for every element. Values are
 * read as strings with {@link #getStatValue(String)}; the fields of {@link #processSet}, which
 * hold ids separated by "|", are also read as the data they designate with
 * {@link #getStatObjects(String)}. The browser and the operating system are deduced from the user
 * agent when the entry does not give them.
 */
public class StatEntry {

  /**
   * Fields of an entry, in the order of the raw data exports.
   */
  public static final String[] STAT_FIELDS = {
      "startDate", "endDate", "ip", "X-Forwarded-For", "port", "urid", "method", "scheme", "serverName", "uri", "qs",
      "referer", "sessionId", "locale", "userAgent", "browser", "os", "id", "type", "pub", "mid", "workspace", "gids",
      "ccat", "pcat", "ctxtcat", "audiencement", "portal", "zone", "memo", "name" };

  /**
   * Type of each field of {@link #STAT_FIELDS}: Date for a date in milliseconds, Member or Data
   * for ids, String otherwise.
   */
  public static final Class<?>[] STAT_FIELDS_CLASS = {
      Date.class, Date.class, String.class, String.class, String.class, String.class, String.class, String.class,
      String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class,
      String.class, Data.class, String.class, Data.class, Member.class, Data.class, Data.class, Data.class, Data.class,
      Data.class, Data.class, Data.class, String.class, String.class, String.class };

  /**
   * Fields holding data ids (separated by "|"), read as data by {@link #getStatObjects(String)}.
   */
  public static final Set<String> processSet;
  static {
    Set<String> set = new HashSet<>();
    for (int i = 0; i < STAT_FIELDS.length; i++) {
      if (STAT_FIELDS_CLASS[i] == Data.class || STAT_FIELDS_CLASS[i] == Member.class) {
        set.add(STAT_FIELDS[i]);
      }
    }
    processSet = Collections.unmodifiableSet(set);
  }

  /** Separator of the ids of a multi-valued field. */
  private static final char ID_SEPARATOR = '|';

  /**
   * Result of StatManager.matchPattern for this entry: 0 not computed yet, 1 matched, 2 no match.
   * Reset by {@link #init(Attributes)}.
   */
  int matchPattern = 0;

  private final Map<String, String> values = new HashMap<>();

  /** Data already resolved for the fields of processSet. */
  private final Map<String, Set<Object>> objects = new HashMap<>();

  /**
   * Reads the attributes of a new "stat" element, replacing the values of the previous one.
   *
   * @param attributes the attributes of the element
   */
  public void init(Attributes attributes) {
    values.clear();
    objects.clear();
    matchPattern = 0;
    if (attributes == null) {
      return;
    }
    for (int i = 0; i < attributes.getLength(); i++) {
      values.put(attributes.getQName(i), attributes.getValue(i));
    }
    String userAgent = values.get("userAgent");
    if (Util.notEmpty(userAgent)) {
      if (Util.isEmpty(values.get("browser"))) {
        SortedSet<String> browsers = AnalyticsManager.getBrowsers(userAgent);
        if (Util.notEmpty(browsers)) {
          values.put("browser", Util.join(browsers, ","));
        }
      }
      if (Util.isEmpty(values.get("os"))) {
        PatternMatcher matcher = new Perl5Matcher();
        if (AnalyticsManager.PATTERN_OS != null && matcher.matches(userAgent, AnalyticsManager.PATTERN_OS)) {
          values.put("os", matcher.getMatch().group(1).toLowerCase());
        }
      }
    }
  }

  /**
   * @param field the name of a field
   * @return the value of the field as written in the stat file, or null
   */
  public String getStatValue(String field) {
    return values.get(field);
  }

  /**
   * Returns the values of a field: the data designated by the ids of a field of
   * {@link #processSet} (an id which designates no data is kept as a String), the value itself for
   * the other fields.
   *
   * @param field the name of a field
   * @return the values, an empty set when the field is not given
   */
  public Set<Object> getStatObjects(String field) {
    Set<Object> set = objects.get(field);
    if (set != null) {
      return set;
    }
    String value = values.get(field);
    if (Util.isEmpty(value)) {
      return Collections.emptySet();
    }
    if (!processSet.contains(field)) {
      return Collections.<Object>singleton(value);
    }
    set = new LinkedHashSet<>();
    Channel channel = Channel.getChannel();
    for (String id : StringUtils.split(value, ID_SEPARATOR)) {
      if (Util.isEmpty(id)) {
        continue;
      }
      Object data = channel == null ? null : ("mid".equals(field) ? channel.getMember(id) : channel.getData(id));
      set.add(data != null ? data : id);
    }
    objects.put(field, set);
    return set;
  }

  /**
   * @param field the name of a field
   * @return the first value of the field (see {@link #getStatObjects(String)}), or null
   */
  public Object getStatObject(String field) {
    Set<Object> set = getStatObjects(field);
    return set.isEmpty() ? null : set.iterator().next();
  }

  @Override
  public String toString() {
    return "StatEntry" + values;
  }

}
