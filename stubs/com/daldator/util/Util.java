/*
 * Replacement, written for this project, for the maker's com.daldator.util library: the general
 * helpers (strings, collections, arrays, numbers, encodings, classes and trees) that the project
 * calls, with the behaviour that their callers and names show.
 */
package com.daldator.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Matcher;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Static helpers used all over the project.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class Util {

  /** A shared empty set; callers must not add to it. */
  public static final TreeSet EMPTY_TREESET = new TreeSet();

  /** Divisor between two file size units (bytes, KB, MB, GB, TB). */
  public static final long FILE_SIZE_UNIT_DIV = 1024L;

  private static final String[] FILE_SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

  private static final String DEFAULT_ID_CHARS = "0-9a-z_A-Z";

  private static final String CONCEAL_PREFIX = "{c}";
  private static final byte[] CONCEAL_MASK = "jcms-conceal".getBytes(StandardCharsets.UTF_8);

  private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

  private static final SecureRandom RANDOM = new SecureRandom();

  private static final ObjectMapper JSON = new ObjectMapper();

  private Util() {
  }

  // ----------------------------------------------------------------------
  // Emptiness and sizes
  // ----------------------------------------------------------------------

  /**
   * True for null, an empty string, an empty collection, map or array, or a file that does not exist.
   */
  public static boolean isEmpty(Object obj) {
    if (obj == null) {
      return true;
    }
    if (obj instanceof File) {
      return !((File) obj).exists();
    }
    if (obj instanceof CharSequence) {
      return ((CharSequence) obj).length() == 0;
    }
    if (obj instanceof Collection) {
      return ((Collection) obj).isEmpty();
    }
    if (obj instanceof Map) {
      return ((Map) obj).isEmpty();
    }
    if (obj.getClass().isArray()) {
      return Array.getLength(obj) == 0;
    }
    return false;
  }

  /**
   * Same as {@link #isEmpty(Object)}; when deep is true, a collection or array whose elements are
   * all empty is empty too.
   */
  public static boolean isEmpty(Object obj, boolean deep) {
    if (isEmpty(obj)) {
      return true;
    }
    if (!deep) {
      return false;
    }
    if (obj instanceof Collection) {
      for (Object o : (Collection) obj) {
        if (notEmpty(o)) {
          return false;
        }
      }
      return true;
    }
    if (obj.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(obj); i++) {
        if (notEmpty(Array.get(obj, i))) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  public static boolean notEmpty(Object obj) {
    return !isEmpty(obj);
  }

  public static boolean notEmpty(Object obj, boolean deep) {
    return !isEmpty(obj, deep);
  }

  /**
   * True when the map holds at least one non-empty value.
   */
  public static boolean isMapFilled(Map map) {
    if (map == null) {
      return false;
    }
    for (Object value : map.values()) {
      if (notEmpty(value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Length of a string, size of a collection or map, length of an array; 0 for null.
   */
  public static int getSize(Object obj) {
    if (obj == null) {
      return 0;
    }
    if (obj instanceof CharSequence) {
      return ((CharSequence) obj).length();
    }
    if (obj instanceof Collection) {
      return ((Collection) obj).size();
    }
    if (obj instanceof Map) {
      return ((Map) obj).size();
    }
    if (obj.getClass().isArray()) {
      return Array.getLength(obj);
    }
    return 1;
  }

  // ----------------------------------------------------------------------
  // Conversions
  // ----------------------------------------------------------------------

  /**
   * The string form of obj, or defaultValue when obj is null or empty.
   */
  public static String getString(Object obj, String defaultValue) {
    if (isEmpty(obj)) {
      return defaultValue;
    }
    String str = obj.toString();
    return str.length() == 0 ? defaultValue : str;
  }

  /**
   * The element at index, or defaultValue when the array is too short or the element is empty.
   */
  public static String getString(String[] array, int index, String defaultValue) {
    if (array == null || index < 0 || index >= array.length || isEmpty(array[index])) {
      return defaultValue;
    }
    return array[index];
  }

  /**
   * The string form of obj, or defaultValue when obj is null.
   */
  public static String toString(Object obj, String defaultValue) {
    return obj == null ? defaultValue : obj.toString();
  }

  private static Object scalar(Object obj) {
    if (obj instanceof Collection) {
      Collection c = (Collection) obj;
      return c.isEmpty() ? null : c.iterator().next();
    }
    if (obj instanceof org.jdom.Attribute) {
      return ((org.jdom.Attribute) obj).getValue();
    }
    return obj;
  }

  private static String numberText(Object obj) {
    obj = scalar(obj);
    if (obj == null) {
      return null;
    }
    String s = obj.toString().trim();
    return s.length() == 0 ? null : s;
  }

  /**
   * Maps Boolean values and the strings "true" and "false" (any case); anything else gives
   * defaultValue.
   */
  public static boolean toBoolean(Object obj, boolean defaultValue) {
    obj = scalar(obj);
    if (obj instanceof Boolean) {
      return (Boolean) obj;
    }
    String s = numberText(obj);
    if ("true".equalsIgnoreCase(s)) {
      return true;
    }
    if ("false".equalsIgnoreCase(s)) {
      return false;
    }
    return defaultValue;
  }

  public static int toInt(Object obj, int defaultValue) {
    obj = scalar(obj);
    if (obj instanceof Number) {
      return ((Number) obj).intValue();
    }
    String s = numberText(obj);
    if (s == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  public static Integer toInteger(Object obj, Integer defaultValue) {
    obj = scalar(obj);
    if (obj instanceof Number) {
      return ((Number) obj).intValue();
    }
    String s = numberText(obj);
    if (s == null) {
      return defaultValue;
    }
    try {
      return Integer.valueOf(s);
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  public static long toLong(Object obj, long defaultValue) {
    obj = scalar(obj);
    if (obj instanceof Number) {
      return ((Number) obj).longValue();
    }
    if (obj instanceof Date) {
      return ((Date) obj).getTime();
    }
    String s = numberText(obj);
    if (s == null) {
      return defaultValue;
    }
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  public static short toShort(Object obj, short defaultValue) {
    obj = scalar(obj);
    if (obj instanceof Number) {
      return ((Number) obj).shortValue();
    }
    String s = numberText(obj);
    if (s == null) {
      return defaultValue;
    }
    try {
      return Short.parseShort(s);
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  public static float toFloat(Object obj, float defaultValue) {
    obj = scalar(obj);
    if (obj instanceof Number) {
      return ((Number) obj).floatValue();
    }
    String s = numberText(obj);
    if (s == null) {
      return defaultValue;
    }
    try {
      return Float.parseFloat(s);
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  public static double toDouble(Object obj, double defaultValue) {
    obj = scalar(obj);
    if (obj instanceof Number) {
      return ((Number) obj).doubleValue();
    }
    String s = numberText(obj);
    if (s == null) {
      return defaultValue;
    }
    try {
      return Double.parseDouble(s);
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  /**
   * Each string parsed as an int, defaultValue for the ones that are not numbers.
   */
  public static int[] toIntArray(String[] array, int defaultValue) {
    if (array == null) {
      return null;
    }
    int[] result = new int[array.length];
    for (int i = 0; i < array.length; i++) {
      result[i] = toInt(array[i], defaultValue);
    }
    return result;
  }

  /**
   * An array from an array, a collection or a single value; defaultValue for null.
   */
  public static <T> T[] toArray(Object obj, T[] defaultValue) {
    if (obj == null) {
      return defaultValue;
    }
    if (obj.getClass().isArray() && !obj.getClass().getComponentType().isPrimitive()) {
      return (T[]) obj;
    }
    Class<?> type = defaultValue != null ? defaultValue.getClass().getComponentType() : null;
    if (obj instanceof Collection) {
      Collection c = (Collection) obj;
      if (type == null) {
        type = commonClass(c);
      }
      return (T[]) c.toArray((Object[]) Array.newInstance(type, c.size()));
    }
    if (type == null || !type.isInstance(obj)) {
      type = obj.getClass();
    }
    T[] result = (T[]) Array.newInstance(type, 1);
    result[0] = (T) obj;
    return result;
  }

  /**
   * The strings of a collection or an array (or a single value); defaultValue for null.
   */
  public static String[] toStringArray(Object obj, String[] defaultValue) {
    if (obj == null) {
      return defaultValue;
    }
    Collection<?> c = obj instanceof Collection ? (Collection<?>) obj
        : obj.getClass().isArray() ? Arrays.asList(toArray(obj, (Object[]) null)) : Collections.singletonList(obj);
    String[] result = new String[c.size()];
    int i = 0;
    for (Object o : c) {
      result[i++] = o == null ? null : o.toString();
    }
    return result;
  }

  private static Class<?> commonClass(Collection<?> c) {
    Class<?> type = null;
    for (Object o : c) {
      if (o == null) {
        continue;
      }
      if (type == null) {
        type = o.getClass();
      }
      while (!type.isInstance(o)) {
        type = type.getSuperclass();
      }
    }
    return type == null ? Object.class : type;
  }

  // ----------------------------------------------------------------------
  // Strings
  // ----------------------------------------------------------------------

  /**
   * Splits on any of the delimiter characters; empty pieces are dropped. A null string gives an
   * empty array.
   */
  public static String[] split(String str, String delimiters) {
    ArrayList<String> list = splitToList(str, delimiters);
    return list.toArray(new String[list.size()]);
  }

  /**
   * Splits on one character, keeping empty pieces, which are given as emptyValue.
   */
  public static String[] split(String str, char delimiter, String emptyValue) {
    if (str == null) {
      return new String[0];
    }
    List<String> list = new ArrayList<String>();
    int start = 0;
    while (true) {
      int end = str.indexOf(delimiter, start);
      String piece = end < 0 ? str.substring(start) : str.substring(start, end);
      list.add(piece.length() == 0 ? emptyValue : piece);
      if (end < 0) {
        break;
      }
      start = end + 1;
    }
    return list.toArray(new String[list.size()]);
  }

  /**
   * Splits on any of the delimiter characters (white space when null); empty pieces are dropped.
   */
  public static ArrayList<String> splitToList(String str, String delimiters) {
    ArrayList<String> list = new ArrayList<String>();
    if (str == null) {
      return list;
    }
    StringTokenizer st = delimiters == null ? new StringTokenizer(str) : new StringTokenizer(str, delimiters);
    while (st.hasMoreTokens()) {
      list.add(st.nextToken());
    }
    return list;
  }

  public static int[] splitToIntArray(String str, String delimiters) {
    ArrayList<String> list = splitToList(str, delimiters);
    int[] result = new int[list.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = toInt(list.get(i), 0);
    }
    return result;
  }

  /**
   * The text of every match of the regular expression: its first group when it has one, else the
   * whole match.
   */
  public static String[] splitWithPattern(String str, String regexp) {
    List<String> list = new ArrayList<String>();
    if (str != null) {
      Matcher m = Pattern.compile(regexp).matcher(str);
      while (m.find()) {
        list.add(m.groupCount() > 0 ? m.group(1) : m.group());
      }
    }
    return list.toArray(new String[list.size()]);
  }

  /**
   * The given group of the first match, or null.
   */
  public static String getMatch(String regexp, String str, int group) {
    return getMatch(Pattern.compile(regexp), str, group);
  }

  public static String getMatch(Pattern pattern, String str, int group) {
    if (str == null) {
      return null;
    }
    Matcher m = pattern.matcher(str);
    return m.find() && group <= m.groupCount() ? m.group(group) : null;
  }

  public static String join(Object[] array) {
    return join(array, ",");
  }

  public static String join(Object[] array, String separator) {
    return array == null ? "" : join(Arrays.asList(array), separator);
  }

  public static String join(int[] array, String separator) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; array != null && i < array.length; i++) {
      sb.append(i > 0 ? separator : "").append(array[i]);
    }
    return sb.toString();
  }

  public static String join(boolean[] array, String separator) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; array != null && i < array.length; i++) {
      sb.append(i > 0 ? separator : "").append(array[i]);
    }
    return sb.toString();
  }

  public static String join(Collection<?> collection, String separator) {
    return collection == null ? "" : join(collection.iterator(), separator);
  }

  public static String join(Iterator<?> it, String separator) {
    return join(it, separator, -1, null);
  }

  /**
   * Joins at most max elements; when some are left out, more is added as a last element.
   */
  public static String join(Object[] array, String separator, int max, String more) {
    return array == null ? "" : join(Arrays.asList(array).iterator(), separator, max, more);
  }

  public static String join(Collection<?> collection, String separator, int max, String more) {
    return collection == null ? "" : join(collection.iterator(), separator, max, more);
  }

  private static String join(Iterator<?> it, String separator, int max, String more) {
    StringBuilder sb = new StringBuilder();
    if (it == null) {
      return "";
    }
    String sep = separator == null ? "" : separator;
    int count = 0;
    while (it.hasNext()) {
      Object o = it.next();
      if (max >= 0 && count >= max) {
        if (more != null) {
          sb.append(count > 0 ? sep : "").append(more);
        }
        break;
      }
      sb.append(count > 0 ? sep : "").append(o);
      count++;
    }
    return sb.toString();
  }

  /**
   * "key1=>value1,key2=>value2" with the given separators.
   */
  public static String joinMap(Map<?, ?> map, String keyValueSeparator, String entrySeparator) {
    StringBuilder sb = new StringBuilder();
    if (map == null) {
      return "";
    }
    for (Map.Entry<?, ?> entry : map.entrySet()) {
      if (sb.length() > 0) {
        sb.append(entrySeparator);
      }
      sb.append(entry.getKey()).append(keyValueSeparator).append(entry.getValue());
    }
    return sb.toString();
  }

  public static String repeat(String str, int count) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; str != null && i < count; i++) {
      sb.append(str);
    }
    return sb.toString();
  }

  public static String truncate(String str, int max) {
    return truncate(str, max, "");
  }

  /**
   * Cuts the string to max characters and adds suffix when it was longer.
   */
  public static String truncate(String str, int max, String suffix) {
    if (str == null || max < 0 || str.length() <= max) {
      return str;
    }
    return str.substring(0, max) + (suffix == null ? "" : suffix);
  }

  public static String trimEnd(String str) {
    if (str == null) {
      return null;
    }
    int end = str.length();
    while (end > 0 && Character.isWhitespace(str.charAt(end - 1))) {
      end--;
    }
    return str.substring(0, end);
  }

  /**
   * Each string trimmed; null elements stay null.
   */
  public static String[] trim(String[] array) {
    if (array == null) {
      return null;
    }
    String[] result = new String[array.length];
    for (int i = 0; i < array.length; i++) {
      result[i] = array[i] == null ? null : array[i].trim();
    }
    return result;
  }

  /**
   * The array without its leading and trailing empty elements.
   */
  public static String[] trimStringArray(String[] array) {
    if (array == null) {
      return null;
    }
    List<String> list = trimList(new ArrayList<String>(Arrays.asList(array)));
    return list.toArray(new String[list.size()]);
  }

  /**
   * The list without its leading and trailing empty elements.
   */
  public static <T> List<T> trimList(List<T> list) {
    if (list == null) {
      return null;
    }
    int start = 0;
    int end = list.size();
    while (start < end && isEmpty(list.get(start))) {
      start++;
    }
    while (end > start && isEmpty(list.get(end - 1))) {
      end--;
    }
    return new ArrayList<T>(list.subList(start, end));
  }

  /**
   * The array without its null and empty strings.
   */
  public static String[] cleanStringArray(String[] array) {
    if (array == null) {
      return null;
    }
    List<String> list = new ArrayList<String>();
    for (String s : array) {
      if (notEmpty(s)) {
        list.add(s);
      }
    }
    return list.toArray(new String[list.size()]);
  }

  /** First letter in upper case. */
  public static String recapitalize(String str) {
    if (isEmpty(str)) {
      return str;
    }
    return str.substring(0, 1).toUpperCase() + str.substring(1);
  }

  /** First letter in lower case. */
  public static String uncapitalize(String str) {
    if (isEmpty(str)) {
      return str;
    }
    return str.substring(0, 1).toLowerCase() + str.substring(1);
  }

  /**
   * The string without accents and with ligatures spelled out.
   */
  public static String unaccentuate(String str) {
    if (str == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(str.length());
    for (char c : Normalizer.normalize(str, Normalizer.Form.NFD).toCharArray()) {
      if (Character.getType(c) == Character.NON_SPACING_MARK) {
        continue;
      }
      switch (c) {
        case '\u00e6': sb.append("ae"); break;
        case '\u00c6': sb.append("AE"); break;
        case '\u0153': sb.append("oe"); break;
        case '\u0152': sb.append("OE"); break;
        case '\u00df': sb.append("ss"); break;
        case '\u00f8': sb.append('o'); break;
        case '\u00d8': sb.append('O'); break;
        case '\u0142': sb.append('l'); break;
        case '\u0141': sb.append('L'); break;
        case '\u0111': sb.append('d'); break;
        case '\u0110': sb.append('D'); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * An identifier made of letters, digits and underscores: accents are dropped and the other
   * characters removed.
   */
  public static String buildID(String str) {
    return buildID(str, DEFAULT_ID_CHARS);
  }

  /**
   * Same as {@link #buildID(String)} keeping the characters of the given regular expression
   * character class content (e.g. "-0-9a-z_A-Z\\.").
   */
  public static String buildID(String str, String allowedChars) {
    if (str == null) {
      return null;
    }
    return unaccentuate(str).replaceAll("[^" + allowedChars + "]", "");
  }

  /**
   * "my first label" gives "MyFirstLabel".
   */
  public static String buildCamelID(String str) {
    if (str == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (String word : unaccentuate(str).split("[^0-9a-zA-Z]+")) {
      sb.append(recapitalize(word));
    }
    return sb.toString();
  }

  /**
   * An id built from name that is not in existingIds, numbered when needed ("name", "name1"...).
   */
  public static String buildUID(String name, Set<String> existingIds) {
    String base = getString(buildID(name), "id");
    String id = base;
    for (int i = 1; existingIds != null && existingIds.contains(id); i++) {
      id = base + i;
    }
    return id;
  }

  /** The content in an element of this name; the content alone when the name is null or empty. */
  public static String surroundWithTag(String content, String tag) {
    if (tag == null || tag.isEmpty()) {
      return content == null ? "" : content;
    }
    return "<" + tag + ">" + (content == null ? "" : content) + "</" + tag + ">";
  }

  /**
   * Replaces every match of the regular expression by the literal replacement.
   */
  public static String replace(String str, String regexp, String replacement) {
    if (str == null) {
      return null;
    }
    return Pattern.compile(regexp).matcher(str).replaceAll(Matcher.quoteReplacement(replacement == null ? "" : replacement));
  }

  /**
   * Applies a Perl substitution such as "s/a(.)/b$1/g" (any delimiter).
   */
  public static String replace(String str, String perlSubstitution) {
    if (str == null) {
      return null;
    }
    return new Perl5Util().substitute(perlSubstitution, str);
  }

  /**
   * Replaces every match of the Perl pattern by the text that substitution gives for it.
   */
  public static String replace(String str, org.apache.oro.text.regex.Pattern pattern, RegexpSubstitution substitution) {
    if (str == null) {
      return null;
    }
    Perl5Matcher matcher = new Perl5Matcher();
    PatternMatcherInput input = new PatternMatcherInput(str);
    StringBuilder sb = new StringBuilder();
    int last = 0;
    while (matcher.contains(input, pattern)) {
      MatchResult match = matcher.getMatch();
      sb.append(str, last, match.beginOffset(0)).append(substitution.substitute(match));
      last = match.endOffset(0);
    }
    return sb.append(str.substring(last)).toString();
  }

  /**
   * Replaces every match of the pattern by the text that substitution gives for it.
   */
  public static String replace(String str, Pattern pattern, Function<Matcher, String> substitution) {
    if (str == null) {
      return null;
    }
    Matcher m = pattern.matcher(str);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(substitution.apply(m))));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Replaces every occurrence of the literal target.
   */
  public static String replaceAll(String str, String target, String replacement) {
    if (str == null || isEmpty(target)) {
      return str;
    }
    return str.replace(target, replacement == null ? "" : replacement);
  }

  public static String escapeRegexp(String str) {
    return escapeRegexp(str, false);
  }

  /**
   * Escapes the regular expression metacharacters, or when all is true every character that is
   * not a letter, a digit or an underscore.
   */
  public static String escapeRegexp(String str, boolean all) {
    if (str == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (char c : str.toCharArray()) {
      boolean escape = all ? !(Character.isLetterOrDigit(c) || c == '_' || Character.isWhitespace(c)) : "\\^$.|?*+()[]{}".indexOf(c) >= 0;
      if (escape) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  public static boolean validateRegexp(String regexp) {
    if (regexp == null) {
      return false;
    }
    try {
      Pattern.compile(regexp);
      return true;
    } catch (PatternSyntaxException ex) {
      return false;
    }
  }

  public static String escapeLuceneQuery(String str) {
    return str == null ? null : org.apache.lucene.queryparser.classic.QueryParserBase.escape(str);
  }

  public static String escapeHtml(String str) {
    if (str == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(str.length());
    for (char c : str.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Makes the text safe in a double-quoted HTML attribute value.
   */
  public static String escapeInputQuote(String str) {
    return str == null ? null : str.replace("\"", "&quot;");
  }

  /**
   * Escapes quotes and backslashes for a JavaScript string literal.
   */
  public static String escapeJavaScriptQuote(String str) {
    return str == null ? null : str.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
  }

  public static String removeJavaScriptQuote(String str) {
    return str == null ? null : str.replace("'", "").replace("\"", "");
  }

  /**
   * Escapes the characters that cannot stand as such in a Java or JavaScript string literal.
   */
  public static String escapeJavaStringChar(String str) {
    if (str == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(str.length());
    for (char c : str.toCharArray()) {
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '"': sb.append("\\\""); break;
        case '\'': sb.append("\\'"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String decodeHtmlBasicEntities(String str) {
    if (str == null) {
      return null;
    }
    return str.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
        .replace("&apos;", "'").replace("&amp;", "&");
  }

  /**
   * The text of an HTML fragment, with line breaks for block elements.
   */
  public static String html2Ascii(String html) {
    return HtmlUtil.html2text(html);
  }

  /**
   * Wraps the text at width columns and cuts it at max characters, ending with more.
   */
  public static String asciiIndent(String text, int width, int max, String more) {
    if (text == null) {
      return "";
    }
    String str = truncate(text, max, more);
    StringBuilder sb = new StringBuilder();
    for (String line : str.split("\r?\n", -1)) {
      int col = 0;
      for (String word : line.split(" ")) {
        if (col > 0 && col + 1 + word.length() > width) {
          sb.append('\n');
          col = 0;
        } else if (col > 0) {
          sb.append(' ');
          col++;
        }
        sb.append(word);
        col += word.length();
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  /** Runs of blank lines become one blank line. */
  public static String reduceBlankLines(String str) {
    return str == null ? null : str.replaceAll("(\r?\n[ \t]*){3,}", "\n\n");
  }

  /** Blank lines are removed. */
  public static String removeBlankLines(String str) {
    return str == null ? null : str.replaceAll("(?m)^[ \t]*\r?\n", "");
  }

  public static byte[] getBytesUtf8(String str) {
    return str == null ? null : str.getBytes(StandardCharsets.UTF_8);
  }

  public static String encodeUrl(String str) {
    if (str == null) {
      return null;
    }
    try {
      return URLEncoder.encode(str, "UTF-8");
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public static String decodeUrl(String str) {
    if (str == null) {
      return null;
    }
    try {
      return URLDecoder.decode(str, "UTF-8");
    } catch (IOException | IllegalArgumentException ex) {
      return str;
    }
  }

  /** True for an absolute URI, and for no URI at all (null or empty): nothing to refuse. */
  public static boolean isValidUri(String uri) {
    if (isEmpty(uri)) {
      return true;
    }
    try {
      return new URI(uri).getScheme() != null;
    } catch (URISyntaxException ex) {
      return false;
    }
  }

  public static boolean isValidEmail(String email) {
    return MailUtil.checkEmail(email);
  }

  // ----------------------------------------------------------------------
  // Digests, encodings and secrets
  // ----------------------------------------------------------------------

  private static byte[] md5(String str) {
    try {
      return MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** MD5 of the UTF-8 bytes, in hexadecimal. */
  public static String cryptMD5(String str) {
    return str == null ? null : Hex.encodeHexString(md5(str));
  }

  /** MD5 of the UTF-8 bytes, in Base64. */
  public static String md5Base64(String str) {
    return str == null ? null : Base64.encodeBase64String(md5(str));
  }

  public static String encodeBASE64(String str) {
    return encodeBASE64(str, true);
  }

  /**
   * Base64 of the UTF-8 bytes; when lineBreaks is true the result is cut in lines of 76
   * characters.
   */
  public static String encodeBASE64(String str, boolean lineBreaks) {
    if (str == null) {
      return null;
    }
    byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
    return new String(lineBreaks ? Base64.encodeBase64Chunked(bytes) : Base64.encodeBase64(bytes), StandardCharsets.US_ASCII).trim();
  }

  /** The UTF-8 text of a Base64 string (line breaks are ignored); null for null. */
  public static String decodeBASE64(String str) {
    if (str == null) {
      return null;
    }
    return new String(Base64.decodeBase64(str), StandardCharsets.UTF_8);
  }

  /**
   * Serializes the object to a Base64 string.
   */
  public static String encodeObject(Object obj) {
    if (obj == null) {
      return null;
    }
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
        oos.writeObject(obj);
      }
      return Base64.encodeBase64String(bos.toByteArray());
    } catch (IOException ex) {
      throw new IllegalArgumentException("Object cannot be serialized", ex);
    }
  }

  /**
   * Reads back an object written by {@link #encodeObject(Object)}; null when it cannot be read.
   */
  public static Object decodeObject(String str) {
    if (isEmpty(str)) {
      return null;
    }
    try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decodeBase64(str)))) {
      return ois.readObject();
    } catch (IOException | ClassNotFoundException ex) {
      return null;
    }
  }

  /**
   * Hides a secret (such as a password in a property file) from casual reading. The result is
   * always the same for the same text; {@link #reveal(String)} gives the text back.
   */
  public static String conceal(String str) {
    if (str == null || str.startsWith(CONCEAL_PREFIX)) {
      return str;
    }
    byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] ^= CONCEAL_MASK[i % CONCEAL_MASK.length];
    }
    return CONCEAL_PREFIX + Base64.encodeBase64String(bytes);
  }

  /**
   * The text of a concealed value; a value that is not concealed is given as it stands.
   */
  public static String reveal(String str) {
    if (str == null || !str.startsWith(CONCEAL_PREFIX)) {
      return str;
    }
    byte[] bytes = Base64.decodeBase64(str.substring(CONCEAL_PREFIX.length()));
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] ^= CONCEAL_MASK[i % CONCEAL_MASK.length];
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * A random password of the given length made of letters and digits.
   */
  public static String generatePassword(int length) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < Math.max(length, 1); i++) {
      sb.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
    }
    return sb.toString();
  }

  // ----------------------------------------------------------------------
  // JSON
  // ----------------------------------------------------------------------

  public static String map2json(Map<String, ?> map) {
    if (map == null) {
      return null;
    }
    try {
      return JSON.writeValueAsString(map);
    } catch (IOException ex) {
      throw new IllegalArgumentException(ex);
    }
  }

  /**
   * The map of a JSON object; null when the text is empty or not a JSON object.
   */
  public static <K, V> Map<K, V> json2map(String json) {
    if (isEmpty(json)) {
      return null;
    }
    try {
      return new HashMap<K, V>((Map<K, V>) JSON.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() { }));
    } catch (IOException ex) {
      return null;
    }
  }

  // ----------------------------------------------------------------------
  // File sizes
  // ----------------------------------------------------------------------

  public static String formatFileSize(long size) {
    return formatFileSize(size, Locale.getDefault(), false);
  }

  public static String formatFileSize(long size, Locale locale) {
    return formatFileSize(size, locale, false);
  }

  /**
   * "12 KB", "1.5 MB"...; with nonBreaking the space is a non-breaking one.
   */
  public static String formatFileSize(long size, Locale locale, boolean nonBreaking) {
    double value = size;
    int unit = 0;
    while (Math.abs(value) >= FILE_SIZE_UNIT_DIV && unit < FILE_SIZE_UNITS.length - 1) {
      value /= FILE_SIZE_UNIT_DIV;
      unit++;
    }
    NumberFormat nf = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
    nf.setMaximumFractionDigits(unit == 0 ? 0 : 1);
    return nf.format(value) + (nonBreaking ? '\u00a0' : ' ') + FILE_SIZE_UNITS[unit];
  }

  /**
   * Splits a size in bytes into the number and unit ("B", "KB", "MB", "GB", "TB") that the file
   * size widget shows: the largest unit that divides the size exactly.
   */
  public static String[] getFileSizeWidgetElt(long size) {
    long value = size;
    int unit = 0;
    while (value != 0 && value % FILE_SIZE_UNIT_DIV == 0 && unit < FILE_SIZE_UNITS.length - 1) {
      value /= FILE_SIZE_UNIT_DIV;
      unit++;
    }
    return new String[] { Long.toString(value), FILE_SIZE_UNITS[unit] };
  }

  /**
   * The size in bytes of a number and a unit of the file size widget; 0 when the number is not
   * one.
   */
  public static long convertFileSizeWidgetElt(String value, String unit) {
    double number = toDouble(value, 0);
    String u = getString(unit, "B").trim().toUpperCase();
    for (int i = 0; i < FILE_SIZE_UNITS.length; i++) {
      if (FILE_SIZE_UNITS[i].equals(u) || (i > 0 && FILE_SIZE_UNITS[i].charAt(0) == u.charAt(0) && u.length() == 1)) {
        return Math.round(number * Math.pow(FILE_SIZE_UNIT_DIV, i));
      }
    }
    return Math.round(number);
  }

  // ----------------------------------------------------------------------
  // Collections
  // ----------------------------------------------------------------------

  /** A new empty sorted set. */
  public static <T> TreeSet<T> emptyTreeSet() {
    return new TreeSet<T>();
  }

  private static <T> Set<T> newSetLike(Set<?> set) {
    if (set instanceof SortedSet) {
      return new TreeSet<T>((java.util.Comparator<? super T>) ((SortedSet) set).comparator());
    }
    if (set instanceof LinkedHashSet) {
      return new LinkedHashSet<T>();
    }
    return new HashSet<T>();
  }

  /**
   * A new set of the same kind as set1 with the elements found in both; null sets count as empty.
   * The set is untyped: its elements have the type of either set.
   */
  public static Set interSet(Set<?> set1, Collection<?> set2) {
    Set<Object> result = newSetLike(set1);
    if (set1 != null && set2 != null) {
      for (Object o : set1) {
        if (set2.contains(o)) {
          result.add(o);
        }
      }
    }
    return result;
  }

  /**
   * A new set of the same kind as set1 with its elements that are not in set2.
   */
  public static <T> Set<T> subSet(Set<? extends T> set1, Collection<?> set2) {
    Set<T> result = newSetLike(set1);
    if (set1 != null) {
      result.addAll(set1);
      if (set2 != null) {
        result.removeAll(set2);
      }
    }
    return result;
  }

  /**
   * A new set of the same kind as the first non-null set, with the elements of all the sets.
   */
  public static <T> Set<T> unionSet(Set<? extends T>... sets) {
    Set<? extends T> first = null;
    for (Set<? extends T> s : sets) {
      if (s != null) {
        first = s;
        break;
      }
    }
    Set<T> result = newSetLike(first);
    for (Set<? extends T> s : sets) {
      if (s != null) {
        result.addAll(s);
      }
    }
    return result;
  }

  /**
   * Adds the non-null elements of the array to the collection, which is returned.
   */
  public static <T, C extends Collection<? super T>> C addAll(T[] array, C collection) {
    if (array != null && collection != null) {
      for (T o : array) {
        if (o != null) {
          collection.add(o);
        }
      }
    }
    return collection;
  }

  public static <T, C extends Collection<? super T>> C addAll(C collection, Enumeration<? extends T> enumeration) {
    while (collection != null && enumeration != null && enumeration.hasMoreElements()) {
      collection.add(enumeration.nextElement());
    }
    return collection;
  }

  /**
   * A new array with the elements of array1 followed by those of array2, of the component type of
   * array1.
   */
  public static <T> T[] addAll(T[] array1, T[] array2) {
    if (array1 == null) {
      return array2 == null ? null : array2.clone();
    }
    if (array2 == null) {
      return array1.clone();
    }
    T[] result = Arrays.copyOf(array1, array1.length + array2.length);
    System.arraycopy(array2, 0, result, array1.length, array2.length);
    return result;
  }

  /**
   * Puts each non-null element of the array in the map, bound to value.
   */
  public static <K, V> void putAll(K[] keys, Map<? super K, ? super V> map, V value) {
    if (keys == null || map == null) {
      return;
    }
    for (K key : keys) {
      if (key != null) {
        map.put(key, value);
      }
    }
  }

  /**
   * Removes the null elements of the collection, which is returned.
   */
  public static <C extends Collection<?>> C cleanCollection(C collection) {
    if (collection != null) {
      for (Iterator<?> it = collection.iterator(); it.hasNext();) {
        if (it.next() == null) {
          it.remove();
        }
      }
    }
    return collection;
  }

  /**
   * A copy of the map without its entries whose key or value is empty.
   */
  public static <K, V> Map<K, V> getCleanMap(Map<K, V> map) {
    if (map == null) {
      return null;
    }
    Map<K, V> result = new HashMap<K, V>();
    for (Map.Entry<K, V> entry : map.entrySet()) {
      if (notEmpty(entry.getKey()) && notEmpty(entry.getValue())) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  /**
   * A copy of the map without the given keys (as {@link #subSet} for sets).
   */
  public static <K, V> Map<K, V> subMap(Map<K, V> map, Set<?> keys) {
    if (map == null) {
      return null;
    }
    Map<K, V> result = map instanceof LinkedHashMap ? new LinkedHashMap<K, V>() : new HashMap<K, V>();
    for (Map.Entry<K, V> entry : map.entrySet()) {
      if (keys == null || !keys.contains(entry.getKey())) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  /**
   * The first entry of map1 whose key is bound to an equal value in map2, or null.
   */
  public static <K, V> Map.Entry<K, V> compareMap(Map<K, V> map1, Map<?, ?> map2) {
    if (map1 == null || map2 == null) {
      return null;
    }
    for (Map.Entry<K, V> entry : map1.entrySet()) {
      if (entry.getValue() != null && entry.getValue().equals(map2.get(entry.getKey()))) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Adds value to the values bound to key in a map whose values are single values or lists of
   * values. When unique is true a value already bound is not added again.
   */
  public static void updateListMap(Map map, Object key, Object value, boolean unique) {
    Object current = map.get(key);
    if (current == null && !map.containsKey(key)) {
      map.put(key, value);
      return;
    }
    List list;
    if (current instanceof List) {
      list = (List) current;
    } else {
      list = new ArrayList();
      list.add(current);
      map.put(key, list);
    }
    if (!unique || !list.contains(value)) {
      list.add(value);
    }
  }

  /**
   * The first value bound to key in a map filled by {@link #updateListMap}, or null.
   */
  public static Object getChildListMap(Map map, Object key) {
    Object current = map == null ? null : map.get(key);
    if (current instanceof List) {
      List list = (List) current;
      return list.isEmpty() ? null : list.get(0);
    }
    return current;
  }

  /**
   * All the values bound to key in a map filled by {@link #updateListMap}, or null when there are
   * none.
   */
  public static <T> List<T> getChildrenListMap(Map map, Object key) {
    return getChildrenListMap(map, new Object[] { key });
  }

  public static <T> List<T> getChildrenListMap(Map map, Object[] keys) {
    if (map == null || keys == null) {
      return null;
    }
    List<T> result = null;
    for (Object key : keys) {
      if (!map.containsKey(key)) {
        continue;
      }
      if (result == null) {
        result = new ArrayList<T>();
      }
      Object current = map.get(key);
      if (current instanceof List) {
        result.addAll((List<T>) current);
      } else {
        result.add((T) current);
      }
    }
    return result;
  }

  public static <T> T getFirst(Collection<T> collection) {
    if (collection == null || collection.isEmpty()) {
      return null;
    }
    return collection.iterator().next();
  }

  public static <T> T getFirst(T[] array) {
    return array == null || array.length == 0 ? null : array[0];
  }

  public static <T> T getLast(Collection<T> collection) {
    if (collection == null || collection.isEmpty()) {
      return null;
    }
    if (collection instanceof List) {
      return ((List<T>) collection).get(collection.size() - 1);
    }
    if (collection instanceof SortedSet) {
      return ((SortedSet<T>) collection).last();
    }
    T last = null;
    for (T o : collection) {
      last = o;
    }
    return last;
  }

  /**
   * The element after current in the list, or null when current is the last or not in the list.
   */
  public static <T> T getNext(List<T> list, T current) {
    if (list == null) {
      return null;
    }
    int i = list.indexOf(current);
    return i < 0 || i + 1 >= list.size() ? null : list.get(i + 1);
  }

  /**
   * The element at index, or defaultValue when the array is too short or the element is null.
   */
  public static <T> T getObject(T[] array, int index, T defaultValue) {
    if (array == null || index < 0 || index >= array.length || array[index] == null) {
      return defaultValue;
    }
    return array[index];
  }

  public static int indexOf(Object obj, Object[] array) {
    for (int i = 0; array != null && i < array.length; i++) {
      if (obj == null ? array[i] == null : obj.equals(array[i])) {
        return i;
      }
    }
    return -1;
  }

  public static boolean arrayContains(Object[] array, Object obj) {
    return indexOf(obj, array) >= 0;
  }

  public static <T> ArrayList<T> getArrayList(T... array) {
    ArrayList<T> list = new ArrayList<T>();
    if (array != null) {
      list.addAll(Arrays.asList(array));
    }
    return list;
  }

  /**
   * A list of the elements of the array, without the null ones when skipNull is true and without
   * the empty ones when skipEmpty is true.
   */
  public static <T> ArrayList<T> getArrayList(boolean skipNull, boolean skipEmpty, T... array) {
    ArrayList<T> list = new ArrayList<T>();
    for (int i = 0; array != null && i < array.length; i++) {
      T o = array[i];
      if ((skipNull && o == null) || (skipEmpty && o != null && isEmpty(o))) {
        continue;
      }
      list.add(o);
    }
    return list;
  }

  /** A set of the elements (an empty set for a null array); its type is the one of the caller. */
  public static <T> HashSet<T> getHashSet(Object... array) {
    HashSet<T> set = new HashSet<T>();
    if (array != null) {
      set.addAll((List<T>) Arrays.asList(array));
    }
    return set;
  }

  public static <T> TreeSet<T> getTreeSet(T... array) {
    TreeSet<T> set = new TreeSet<T>();
    for (int i = 0; array != null && i < array.length; i++) {
      if (array[i] != null) {
        set.add(array[i]);
      }
    }
    return set;
  }

  /** A copy of the map; an empty map for null. */
  public static <K, V> HashMap<K, V> getHashMap(Map<? extends K, ? extends V> map) {
    return map == null ? new HashMap<K, V>() : new HashMap<K, V>(map);
  }

  /** A map with one entry. */
  public static <K, V> HashMap<K, V> getHashMap(K key, V value) {
    HashMap<K, V> map = new HashMap<K, V>();
    map.put(key, value);
    return map;
  }

  /**
   * Consecutive sets of at most max elements each, in the order of the collection.
   */
  public static <T> Set<Set<T>> getBatchSet(Collection<T> collection, int max) {
    Set<Set<T>> result = new LinkedHashSet<Set<T>>();
    if (collection == null) {
      return result;
    }
    Set<T> batch = null;
    for (T o : collection) {
      if (batch == null || (max > 0 && batch.size() >= max)) {
        batch = new LinkedHashSet<T>();
        result.add(batch);
      }
      batch.add(o);
    }
    return result;
  }

  /**
   * Consecutive sub lists of at most size elements each.
   */
  public static <T> List<List<T>> sliceList(List<T> list, int size) {
    if (list == null || size <= 0) {
      return null;
    }
    List<List<T>> result = new ArrayList<List<T>>();
    for (int i = 0; i < list.size(); i += size) {
      result.add(new ArrayList<T>(list.subList(i, Math.min(list.size(), i + size))));
    }
    return result;
  }

  /**
   * Compares two values by content: null and empty values are the same, arrays are compared
   * element by element, lists in order, other collections as sets, XML elements by their text.
   */
  public static boolean isSameContent(Object o1, Object o2) {
    if (o1 == o2) {
      return true;
    }
    if (isEmpty(o1) || isEmpty(o2)) {
      return isEmpty(o1) && isEmpty(o2);
    }
    if (o1.getClass().isArray() && o2.getClass().isArray()) {
      int length = Array.getLength(o1);
      if (length != Array.getLength(o2)) {
        return false;
      }
      for (int i = 0; i < length; i++) {
        if (!isSameContent(Array.get(o1, i), Array.get(o2, i))) {
          return false;
        }
      }
      return true;
    }
    if (o1 instanceof List && o2 instanceof List) {
      return o1.equals(o2);
    }
    if (o1 instanceof Collection && o2 instanceof Collection) {
      Collection c1 = (Collection) o1;
      Collection c2 = (Collection) o2;
      return c1.size() == c2.size() && c1.containsAll(c2) && c2.containsAll(c1);
    }
    if (o1 instanceof org.jdom.Element && o2 instanceof org.jdom.Element) {
      return XmlUtil.getXmlString((org.jdom.Element) o1).equals(XmlUtil.getXmlString((org.jdom.Element) o2));
    }
    return o1.equals(o2);
  }

  // ----------------------------------------------------------------------
  // Arrays
  // ----------------------------------------------------------------------

  /**
   * The array without its null elements, with the same component type.
   */
  public static <T> T[] cleanObjectArray(T[] array) {
    if (array == null) {
      return null;
    }
    List<T> list = new ArrayList<T>();
    for (T o : array) {
      if (o != null) {
        list.add(o);
      }
    }
    return list.toArray((T[]) Array.newInstance(array.getClass().getComponentType(), list.size()));
  }

  private static int insertIndex(int index, int length) {
    return index < 0 || index > length ? length : index;
  }

  /**
   * A new array with elt inserted at index; an index out of the array appends it.
   */
  public static <T> T[] insertArray(T[] array, int index, T elt) {
    if (array == null) {
      T[] result = (T[]) Array.newInstance(elt == null ? Object.class : elt.getClass(), 1);
      result[0] = elt;
      return result;
    }
    int i = insertIndex(index, array.length);
    T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
    System.arraycopy(array, 0, result, 0, i);
    result[i] = elt;
    System.arraycopy(array, i, result, i + 1, array.length - i);
    return result;
  }

  public static int[] insertArray(int[] array, int index, int elt) {
    int[] src = array == null ? new int[0] : array;
    int i = insertIndex(index, src.length);
    int[] result = new int[src.length + 1];
    System.arraycopy(src, 0, result, 0, i);
    result[i] = elt;
    System.arraycopy(src, i, result, i + 1, src.length - i);
    return result;
  }

  public static boolean[] insertArray(boolean[] array, int index, boolean elt) {
    boolean[] src = array == null ? new boolean[0] : array;
    int i = insertIndex(index, src.length);
    boolean[] result = new boolean[src.length + 1];
    System.arraycopy(src, 0, result, 0, i);
    result[i] = elt;
    System.arraycopy(src, i, result, i + 1, src.length - i);
    return result;
  }

  /** A new array without the element at index. */
  public static <T> T[] removeArray(T[] array, int index) {
    return removeArray(array, index, index);
  }

  /** A new array without the elements equal to elt. */
  public static <T> T[] removeArray(T[] array, T elt) {
    if (array == null) {
      return null;
    }
    List<T> list = new ArrayList<T>(Arrays.asList(array));
    list.removeAll(Collections.singleton(elt));
    return list.toArray((T[]) Array.newInstance(array.getClass().getComponentType(), list.size()));
  }

  /** A new array without the elements from index from to index to, both included. */
  public static <T> T[] removeArray(T[] array, int from, int to) {
    return (T[]) removeRange(array, from, to);
  }

  public static int[] removeArray(int[] array, int from, int to) {
    return (int[]) removeRange(array, from, to);
  }

  public static boolean[] removeArray(boolean[] array, int from, int to) {
    return (boolean[]) removeRange(array, from, to);
  }

  private static Object removeRange(Object array, int from, int to) {
    if (array == null) {
      return null;
    }
    int length = Array.getLength(array);
    int start = Math.max(from, 0);
    int end = Math.min(to, length - 1);
    if (start > end) {
      return copyArray(array);
    }
    int removed = end - start + 1;
    Object result = Array.newInstance(array.getClass().getComponentType(), length - removed);
    System.arraycopy(array, 0, result, 0, start);
    System.arraycopy(array, end + 1, result, start, length - end - 1);
    return result;
  }

  private static Object copyArray(Object array) {
    int length = Array.getLength(array);
    Object result = Array.newInstance(array.getClass().getComponentType(), length);
    System.arraycopy(array, 0, result, 0, length);
    return result;
  }

  /**
   * Swaps the elements at i and j, in a copy of the array when copy is true. A j of -2 stands for
   * the element before i and -1 for the one after it (the portal's up/left and down/right moves).
   * Indexes out of the array leave it unchanged when ignoreBadIndex is true and throw an exception
   * otherwise.
   */
  public static <T> T[] swapArray(T[] array, int i, int j, boolean copy, boolean ignoreBadIndex) {
    return (T[]) swap(array, i, j, copy, ignoreBadIndex);
  }

  public static int[] swapArray(int[] array, int i, int j, boolean copy, boolean ignoreBadIndex) {
    return (int[]) swap(array, i, j, copy, ignoreBadIndex);
  }

  public static boolean[] swapArray(boolean[] array, int i, int j, boolean copy, boolean ignoreBadIndex) {
    return (boolean[]) swap(array, i, j, copy, ignoreBadIndex);
  }

  private static Object swap(Object array, int i, int j, boolean copy, boolean ignoreBadIndex) {
    if (array == null) {
      return null;
    }
    Object result = copy ? copyArray(array) : array;
    int length = Array.getLength(array);
    if (j == -2 || j == -1) {
      j = j == -2 ? i - 1 : i + 1;
    }
    if (i < 0 || j < 0 || i >= length || j >= length) {
      if (ignoreBadIndex) {
        return result;
      }
      throw new ArrayIndexOutOfBoundsException("Cannot swap " + i + " and " + j + " in an array of " + length);
    }
    Object tmp = Array.get(result, i);
    Array.set(result, i, Array.get(result, j));
    Array.set(result, j, tmp);
    return result;
  }

  // ----------------------------------------------------------------------
  // Trees
  // ----------------------------------------------------------------------

  /** Adds all the descendants of node to set. */
  public static void getAllChildren(TreeNode node, Set set) {
    if (node == null || node.getTreeChildren() == null) {
      return;
    }
    for (TreeNode child : node.getTreeChildren()) {
      if (child != null && set.add(child)) {
        getAllChildren(child, set);
      }
    }
  }

  /** All the descendants of node. */
  public static Set<TreeNode> getAllChildrenSet(TreeNode node) {
    Set<TreeNode> set = new HashSet<TreeNode>();
    getAllChildren(node, set);
    return set;
  }

  public static Set<TreeNode> getTreeDescendantSet(TreeNode node) {
    return getAllChildrenSet(node);
  }

  /** True when node is parent itself or one of its direct children. */
  public static boolean isChildNode(TreeNode parent, TreeNode node) {
    if (parent == null || node == null) {
      return false;
    }
    if (parent.equals(node)) {
      return true;
    }
    Collection<? extends TreeNode> children = parent.getTreeChildren();
    return children != null && children.contains(node);
  }

  /** True when parent is an ancestor of child. */
  public static boolean isNodeChild(TreeNode parent, TreeNode child) {
    if (parent == null || child == null) {
      return false;
    }
    Set<TreeNode> seen = new HashSet<TreeNode>();
    for (TreeNode node = child.getTreeParent(); node != null && seen.add(node); node = node.getTreeParent()) {
      if (node.equals(parent)) {
        return true;
      }
    }
    return false;
  }

  // ----------------------------------------------------------------------
  // Classes
  // ----------------------------------------------------------------------

  /**
   * The class name without its package, for a class, a class name or any other object.
   */
  public static String getClassShortName(Object obj) {
    if (obj == null) {
      return null;
    }
    String name = obj instanceof Class ? ((Class<?>) obj).getName() : obj instanceof String ? (String) obj : obj.getClass().getName();
    return name.substring(name.lastIndexOf('.') + 1);
  }

  /**
   * "com/x/Foo.class" or "WEB-INF/classes/com/x/Foo.java" give "com.x.Foo".
   */
  public static String getClassNameFromFilename(String filename) {
    if (filename == null) {
      return null;
    }
    String name = filename.replace('\\', '/');
    int idx = name.indexOf("WEB-INF/classes/");
    if (idx >= 0) {
      name = name.substring(idx + "WEB-INF/classes/".length());
    }
    if (name.startsWith("/")) {
      name = name.substring(1);
    }
    int dot = name.lastIndexOf('.');
    if (dot > name.lastIndexOf('/')) {
      name = name.substring(0, dot);
    }
    return name.replace('/', '.');
  }

  /**
   * The class and its superclasses up to stopClass, from the class upwards.
   */
  public static List<Class<?>> getSuperclassList(Class<?> clazz, Class<?> stopClass, boolean includeClass, boolean includeStopClass) {
    List<Class<?>> list = new ArrayList<Class<?>>();
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      if (c == stopClass) {
        if (includeStopClass && (c != clazz || includeClass)) {
          list.add(c);
        }
        break;
      }
      if (c != clazz || includeClass) {
        list.add(c);
      }
    }
    return list;
  }

  /**
   * The most specific class that all the given classes extend.
   */
  public static Class<?> getCommonSuperClass(Class<?>[] classes) {
    Class<?> common = null;
    for (int i = 0; classes != null && i < classes.length; i++) {
      Class<?> c = classes[i];
      if (c == null) {
        continue;
      }
      if (common == null) {
        common = c;
      }
      while (!common.isAssignableFrom(c)) {
        common = common.getSuperclass();
      }
    }
    return common;
  }

  /**
   * The paths, relative to the web app, of a class of WEB-INF/classes and its inner classes (or
   * of its source file when source is true).
   */
  public static Set<String> getClassFiles(String webappPath, String className, boolean source) {
    Set<String> set = new TreeSet<String>();
    String path = "WEB-INF/classes/" + className.replace('.', '/');
    if (source) {
      set.add(path + ".java");
      return set;
    }
    set.add(path + ".class");
    File dir = new File(webappPath, path).getParentFile();
    String simple = path.substring(path.lastIndexOf('/') + 1);
    String[] names = dir.list();
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i].startsWith(simple + "$") && names[i].endsWith(".class")) {
        set.add(path.substring(0, path.lastIndexOf('/') + 1) + names[i]);
      }
    }
    return set;
  }

  /**
   * The paths, relative to the web app, of the class files (or source files) of a package of
   * WEB-INF/classes and its sub packages, except those whose class name matches excludes (a
   * regular expression).
   */
  public static Set<String> getPackageClassFiles(String webappPath, String packageName, boolean source, String excludes) {
    Set<String> set = new TreeSet<String>();
    String path = "WEB-INF/classes/" + packageName.replace('.', '/');
    Pattern exclude = isEmpty(excludes) ? null : Pattern.compile(excludes);
    collectClassFiles(new File(webappPath, path), path, source ? ".java" : ".class", exclude, set);
    return set;
  }

  private static void collectClassFiles(File dir, String path, String ext, Pattern exclude, Set<String> set) {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      String filePath = path + '/' + files[i].getName();
      if (files[i].isDirectory()) {
        collectClassFiles(files[i], filePath, ext, exclude, set);
      } else if (files[i].getName().endsWith(ext)) {
        if (exclude == null || !exclude.matcher(getClassNameFromFilename(filePath)).matches()) {
          set.add(filePath);
        }
      }
    }
  }

  // ----------------------------------------------------------------------
  // Runtime
  // ----------------------------------------------------------------------

  /** True when the logger or one of its ancestors has an appender. */
  public static boolean hasAppenderDefined(Logger logger) {
    for (Category c = logger; c != null; c = c.getParent()) {
      if (c.getAllAppenders().hasMoreElements()) {
        return true;
      }
    }
    return false;
  }

  /** Asks the virtual machine for garbage collections during about waitMillis milliseconds. */
  public static void forceFullGarbageCollection(long waitMillis) {
    for (int i = 0; i < 4; i++) {
      System.gc();
      System.runFinalization();
      try {
        Thread.sleep(Math.max(waitMillis / 4, 1));
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  public static String getStackTrace(Throwable throwable) {
    if (throwable == null) {
      return "";
    }
    StringWriter sw = new StringWriter();
    throwable.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /** The stack of the calling thread, one frame a line. */
  public static String getCurrentStackTrace() {
    StringBuilder sb = new StringBuilder();
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    for (int i = 2; i < stack.length; i++) {
      sb.append("\tat ").append(stack[i]).append('\n');
    }
    return sb.toString();
  }
}
