/*
 * Static helpers that test encoded attribute values through StoreUtil and decode encoded array,
 * collection, map and list values into Java types. Each pairwise test is true when either value
 * matches.
 */
package com.daldator.jcms.tools.storemerge;

import com.daldator.jstore.StoreConstants;
import com.daldator.jstore.StoreUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class StoreMergeUtil implements StoreConstants {
  
  public static boolean isArrayOrCollectionAttribute(String value1, String value2) {
    return StoreUtil.isArrayOrCollection(value1) || StoreUtil.isArrayOrCollection(value2);
  }
  
  public static boolean isMapAttribute(String value1, String value2) {
    return StoreUtil.isMap(value1) || StoreUtil.isMap(value2);
  }
  
  public static boolean isCollectionAttribute(String value1, String value2) {
    return StoreUtil.isCollection(value1) || StoreUtil.isCollection(value2);
  }
  
  public static boolean isArrayAttribute(String value1, String value2) {
    return StoreUtil.isArray(value1) || StoreUtil.isArray(value2);
  }
  
  public static String[] decodeArray (String s) {
    return  (String[]) StoreUtil.decodeObject(String[].class, s, null, null);
  }
  
  /**
   * Returns null for an empty value or one not starting with '*' or '%'; otherwise the rest is
   * split on '|' into a sorted set, so duplicates merge and empty tokens are skipped. Example:
   * "*b|a|b" gives {a, b}.
   */
  public static Set<String> decodeCollectionOrMapItemSet(String value) {
    if (Util.isEmpty(value) || value.charAt(0) != '*' && value.charAt(0) != '%') {
      return null;
    }
    String s = value.substring(1);
    StringTokenizer st = new StringTokenizer(s, "|");
    Set<String> set = new TreeSet<String>();
    while (st.hasMoreTokens()) {
      set.add(st.nextToken());
    }
    return set;
  }
  
  /**
   * Accepts only the '*' prefix and keeps token order and duplicates. Example: "*b|a|b" gives [b,
   * a, b].
   */
  public static List<String> decodeList(String value) {
    if (Util.isEmpty(value) || value.charAt(0) != '*') {
      return null;
    }
    String s = value.substring(1);
    StringTokenizer st = new StringTokenizer(s, "|");
    List<String> list = new ArrayList<String>();
    while (st.hasMoreTokens()) {
      list.add(st.nextToken());
    }
    return list;
  }
}
