/*
 * Collects one field of each entry into tmpObjs during validation and counts each collected value
 * under mapKey during processing. Fields in StatEntry.processSet, or any field when vObj is passed
 * true, are read as object sets; other fields are read as one string value. With vField set, an
 * entry lacking the field is rejected. Otherwise a non-null defaultValue is collected in the
 * field's place.
 */
package com.daldator.jcms.stat.listener;

import com.daldator.jcms.stat.StatEntry;
import com.daldator.util.Util;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class StatFieldListener extends AbstractStatMultiListener {

  public static final String REVISION = "$Revision: 27753 $";

  protected String field = null;

  protected String mapKey = null;

  /**
   * Holds the values of the entry last validated. It is cleared only after the zone and child
   * checks pass, and getCurrentObjSet returns it live rather than as a copy.
   */
  protected SortedSet tmpObjs = new TreeSet(new StatComparator());

  protected boolean validate = false;

  protected boolean vObj = false;

  protected Object defaultValue = null;

  public StatFieldListener(String field, String mapKey, boolean vField) {
    this(null, field, mapKey, vField, null);
  }
  public StatFieldListener(String field, String mapKey, boolean vField, Object defaultValue) {
    this(null, field, mapKey, vField, defaultValue);
  }
  
  public StatFieldListener(String zone, String field, String mapKey, boolean vField) {
    this(zone, field, mapKey, vField, false, null);
  }
  public StatFieldListener(String zone, String field, String mapKey, boolean vField, Object defaultValue) {
    this(zone, field, mapKey, vField, false, defaultValue);
  }

  public StatFieldListener(String zone, String field, String mapKey, boolean vField, boolean vObj, Object defaultValue) {
    super(zone);
    this.field = field;
    this.mapKey = mapKey;
    this.validate = vField;
    this.vObj = StatEntry.processSet.contains(field);
    this.vObj = this.vObj ? true : vObj;
    this.defaultValue = defaultValue;
    
  }

  public boolean validateEntry(StatEntry se) {
    if (!super.validateEntry(se)) {
      return false;
    }
    tmpObjs.clear();
    if (vObj) {
      return validateEntryObject(se);
    } else {
      return validateEntryField(se);
    }
  }

  protected boolean validateEntryObject(StatEntry se) {
    Set object = se.getStatObjects(field);
    
    if(validate && Util.isEmpty(object)) {
      return false;
    }
    if (Util.notEmpty(object)) {
      tmpObjs.addAll(object);
    } else if (defaultValue != null) {
      tmpObjs.add(defaultValue);
    }
    return true;
  }

  protected boolean validateEntryField(StatEntry se) {
    String serialization = se.getStatValue(field);
    if(validate && Util.isEmpty(serialization)) {
      return false;
    }
    if (Util.notEmpty(serialization)) {
      tmpObjs.add(serialization);
    } else if (defaultValue != null) {
      tmpObjs.add(defaultValue);
    }
    return true;
  }

  public void handleEndOfStatEntries(Map workspaceMap) {
  }

  public void processEntry(StatEntry se, Object workspace, Map workspaceMap) {

    // Children count first. Then each collected value, Data by id, is counted flat under mapKey.
    // For example, field "browser", mapKey "Browser" and value "Firefox" bump
    // workspaceMap[ws]["Browser"]["Firefox"].
    super.processEntry(se, workspace, workspaceMap);
    
    if (Util.isEmpty(tmpObjs)) {
      return;
    }
    
    if (Util.isEmpty(mapKey)) {
      return;
    }
    
    updateWorkspaceMap(workspace, mapKey, tmpObjs, null, workspaceMap);  
  }

  public SortedSet getCurrentObjSet() {
    return getCurrentObjSet(null);
  }
  
  public SortedSet getCurrentObjSet(String key) {
    // Overrides the multi-listener union, so children's sets are not included. A null key or
    // mapKey returns the live tmpObjs; any other key returns the shared empty set.
    if (key == null) {
      return tmpObjs;
    } else if (key.equals(mapKey)) {
      return tmpObjs;
    }
    return Util.EMPTY_TREESET;
  }
  
  public String toString() {
    return super.toString() + " on " + field + " at " + mapKey;
  }

}
