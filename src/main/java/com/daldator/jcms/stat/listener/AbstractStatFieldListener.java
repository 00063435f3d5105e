/*
 * Counts statistic entries into workspaceMap, which maps each workspace (plus the fixed key
 * "ALL_WORKSPACE") to an ObjectIntTreeMap keyed by a statistic key. Each statistic key holds
 * either a counter map of values or a map of sub-keys to counter maps. handleStatEntry takes each
 * entry through the inherited filter, a policy check before validateEntry and one after it,
 * workspace resolution, and two processEntry calls. Subclasses supply processEntry and
 * handleEndOfStatEntries and write through the static updateWorkspaceMap helpers, which create
 * missing levels on first use.
 */
package com.daldator.jcms.stat.listener;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.policy.StatPolicyManager;
import com.daldator.jcms.stat.StatEntry;
import com.daldator.util.Beautifier;
import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

/**
 * Implementation of <code>StatListener</code> relying on the workspaceMap.
 */
public abstract class AbstractStatFieldListener extends AbstractStatListener {
  
  public static final String REVISION = "$Revision: 27753 $";

  private Map workspaceMap = new HashMap();
  public long handleTime = 0;
  public long handleCount = 0;
  
  protected Beautifier beautifier = null;

  @Override
  public boolean handleStatEntry(StatEntry se) {
    timeStart();
    if (!super.handleStatEntry(se)) {
      timeStop();
      return false;
    }
    
    // The policy can veto the entry before validation. The validateEntry result is only handed to
    // the second check, so whether a non-matching entry is still counted depends on
    // checkAfterValidateEntry.
    if (!StatPolicyManager.getInstance().checkBeforeValidateEntry(this, se, true)) {
      timeStop();
      return false;
    }
    
    boolean match = validateEntry(se);
    
    if (!StatPolicyManager.getInstance().checkAfterValidateEntry(this, se, match)) {
      timeStop();
      return false;
    }
    
    // Each entry is counted twice: under its own workspace and under "ALL_WORKSPACE". Totals
    // across workspaces therefore need no later summing.
    Object workspace = processWorkspace(se);
    processEntry(se, workspace, workspaceMap);
    processEntry(se, "ALL_WORKSPACE", workspaceMap);
    
    StatPolicyManager.getInstance().checkProcessEntry(workspaceMap, this, se, workspace);
    
    timeStop();
    
    return true;
  }
  
  protected long t0 = 0;
  
  protected void timeStart() {
    t0 = System.currentTimeMillis(); 
    handleCount++;
  }
  
  protected void timeStop() {
    long time = System.currentTimeMillis() - t0;
    handleTime += time; 
  }
  
  public String getNanoDuration() {
    return "";
  }
  
  @Override
  public void handleEndOfStatEntries() {
    
    handleEndOfStatEntries(workspaceMap);
    StatPolicyManager.getInstance().checkEndOfStatEntries(this, workspaceMap);
    
  }
  
  public boolean validateEntry(StatEntry se) {
    // With a zone filter set, the entry's "zone" value must equal it exactly, and an entry without
    // a zone is rejected; a null filter (ALL_AREA) accepts every entry.
    if (filteredZone != null) {
      String zone = se.getStatValue("zone");
      if (!filteredZone.equals(zone)) {
        return false;
      }
    }
    return true;
  }
  
  public abstract void handleEndOfStatEntries(Map workspaceMap);

  public abstract void processEntry(StatEntry se, Object workspace, Map workspaceMap);
  
  public SortedSet getCurrentObjSet(String key) {
    return Util.EMPTY_TREESET;
  }
  
  public Object processWorkspace(StatEntry se) {
    Object workspace = se.getStatObject("workspace");
    if (workspace == null) {
      workspace = Channel.getChannel().getDefaultWorkspace();
    }
    return workspace;    
  }
  
  /**
   * Flat count: calls inc for value on workspaceMap[workspace][key]. A null key or value does
   * nothing. For example, two entries with "Firefox" under "Browser" bump that counter twice.
   */
  protected static void updateWorkspaceMap(Object workspace, String key, Object value, Map workspaceMap) {

    if (key == null) {
      return;
    }

    // Handles unkown value
    if (value == null) {
      return;
    }

    ObjectIntTreeMap map = (ObjectIntTreeMap) getWorkspaceFieldMap(workspace, key, new ObjectIntTreeMap(new ObjectIntTreeMap.ObjectComparator()), workspaceMap);
    map.inc(value);
  }

  /**
   * Nested count in workspaceMap[workspace][key][mapKey][value]. A null value falls back to the
   * flat form, counting mapKey itself under key. A null key or mapKey does nothing.
   */
  protected static void updateWorkspaceMap(Object workspace, String key, Object mapKey, Object value, Map workspaceMap) {

    // Handles unkown value
    if (value == null) {
      updateWorkspaceMap(workspace, key, mapKey, workspaceMap);
      return;
    }

    if (key == null || mapKey == null) {
      return;
    }

    ObjectIntTreeMap map = (ObjectIntTreeMap) getWorkspaceFieldMap(workspace, key, mapKey, new ObjectIntTreeMap(new ObjectIntTreeMap.ObjectComparator()), new ObjectIntTreeMap(new ObjectIntTreeMap.ObjectComparator()), workspaceMap);
    map.inc(value);
  }

  /**
   * Applies the nested form once per element, using a Data element's id instead of the element.
   * With a null value, each element is counted flat under nature. An empty collection does
   * nothing.
   */
  protected static void updateWorkspaceMap(Object workspace, String nature, Collection entryList, Object value, Map workspaceMap) {

    if (Util.isEmpty(entryList)) {
      return;
    }

    for (Iterator iter = entryList.iterator(); iter.hasNext();) {
      Object o = iter.next();
      if (o instanceof Data) {
        Data data = (Data) o;
        updateWorkspaceMap(workspace, nature, data.getId(), value, workspaceMap);
      } else {
        updateWorkspaceMap(workspace, nature, o, value, workspaceMap);
      }
    }

  }

  // TODO : rename in getWorkspaceObjectMap
  public static Object getWorkspaceFieldMap(Object workspace, String key, Object defaultValue, Map workspaceMap) {
    // Creates the workspace's map and stores defaultValue under key when they are missing, so the
    // caller always gets the stored object and increments on it persist.
    ObjectIntTreeMap map = (ObjectIntTreeMap) workspaceMap.get(workspace);
    if (map == null) {
      map = new ObjectIntTreeMap(new ObjectIntTreeMap.ObjectComparator());
      workspaceMap.put(workspace, map);
    }
    Object fvalue = map.get(key);
    if (fvalue == null) {
      fvalue = defaultValue;
      map.put(key, defaultValue);
    }
    return fvalue;
  }

  /**
   * Two-level lookup: resolves key's map (stored from defaultMap if absent), then the object under
   * mapKey in it, storing defaultValue there when absent.
   */
  public static Object getWorkspaceFieldMap(Object workspace, String key, Object mapKey, ObjectIntTreeMap defaultMap, Object defaultValue, Map workspaceMap) {
    ObjectIntTreeMap map = (ObjectIntTreeMap) getWorkspaceFieldMap(workspace, key, defaultMap, workspaceMap);
    Object fvalue = map.get(mapKey);
    if (fvalue == null) {
      fvalue = defaultValue;
      map.put(mapKey, defaultValue);
    }
    return fvalue;
  }

  public Map getWorkspaceMap() {
    return workspaceMap;
  }

  public Beautifier getBeautifier() {
    return beautifier;
  }

}
