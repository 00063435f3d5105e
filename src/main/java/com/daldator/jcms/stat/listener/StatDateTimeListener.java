/*
 * Counts entries by their start time, formatted with a SimpleDateFormat pattern in English, under
 * key. Without refinement, each formatted value gets a flat count. With a refine field, or with a
 * refine listener and key, the count is nested per object of that field or set, then per formatted
 * value.
 */
package com.daldator.jcms.stat.listener;

import com.daldator.jcms.stat.StatEntry;
import com.daldator.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;

public class StatDateTimeListener extends AbstractStatFieldListener {
  
  public static final String REVISION = "$Revision: 27753 $";

  protected SimpleDateFormat sdf = null;

  protected String pattern = null;

  protected String key = null;

  protected Date startDate = null;
  
  protected String refine = null;
  
  protected AbstractStatFieldListener refineListener = null;
  protected String refineListenerKey = null;

  /**
   * Using the Pattern parameter the listener will calculate stats entries for a field
   * into the following pattern :
   * 
   * <table>
   * <tr><th>Pattern</th><th>Description</th></tr>
   * <tr><td>D</td><td>Day in year</td></tr>
   * <tr><td>H</td><td>Hour in day (0-23)</td></tr>
   * <tr><td>M</td><td>Month in year</td></tr>
   * <tr><td>s</td><td>Second in minute</td></tr>
   * <tr><td>w</td><td>Week in year</td></tr>
   * <tr><td>W</td><td>Week in month</td></tr>
   * </table>
   * 
   */
  public StatDateTimeListener(String pattern, String key, String refine) {
    super();
    this.pattern = pattern;
    // Locale.ENGLISH keeps text output fixed, e.g. "EE" yields "Mon" whatever the default locale
    // is; the time zone is the JVM default.
    sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
    this.key = key;
    
    this.refine = refine;
  }

  public boolean validateEntry(StatEntry se) {
    return super.validateEntry(se);
  }

  public void handleEndOfStatEntries(Map workspaceMap) {
  }

  public void processEntry(StatEntry se, Object workspace, Map workspaceMap) {
    // For example, with pattern "HH'H'", key "Hour" and a start at 14:05, the flat branch bumps
    // workspaceMap[ws]["Hour"]["14H"].
    processDate(se);

    if (refine != null) {
      updateWorkspaceMap(workspace, key, se.getStatObjects(refine), sdf.format(startDate), workspaceMap);      
    } else if (refineListener != null && Util.notEmpty(refineListenerKey)) {
      // The refine listener's set must already hold this entry's values, which is the case once it
      // has validated the entry; an empty set counts nothing.
      SortedSet set = refineListener.getCurrentObjSet(refineListenerKey);
      updateWorkspaceMap(workspace, key, set, sdf.format(startDate), workspaceMap);
    } else {
      updateWorkspaceMap(workspace, key, sdf.format(startDate), workspaceMap);
    }

  }

  /**
   * Reads the start date of the entry
   */
  protected Date processDate(StatEntry se) {
    // A missing "startDate" falls back to the default 0L, so such entries are counted at the epoch
    // instant.
    long time = Util.toLong(se.getStatValue("startDate"), 0L);
    startDate = new Date(time);
    return startDate;
  }
  
  public String toString() {
    return super.toString() + " on " + pattern + " at " + key;
  }

  public String getRefine() {
    return refine;
  }

  public void setRefine(String refine) {
    this.refine = refine;
  }

  public AbstractStatFieldListener getRefineListener() {
    return refineListener;
  }

  public void setRefineListener(AbstractStatFieldListener refineListener) {
    this.refineListener = refineListener;
  }

  public String getRefineListenerKey() {
    return refineListenerKey;
  }

  public void setRefineListenerKey(String refineListenerKey) {
    this.refineListenerKey = refineListenerKey;
  }

}
