/*
 * Field listener that, for object fields with validation on, also requires the first of the
 * entry's objects in StatComparator order to be a String or an instance of clazz.
 * getStatEntryClass resolves the entry's "type" class name and remembers names that failed to
 * load.
 */
package com.daldator.jcms.stat.listener;

import com.daldator.jcms.stat.StatEntry;
import com.daldator.util.Util;

import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class StatDataListener extends StatFieldListener {
  
  public static final String REVISION = "$Revision: 27753 $";
  
  private static final Logger logger = Logger.getLogger(StatDataListener.class);
  
  protected Class clazz = null;

  public StatDataListener(String zone, String field, String key, boolean vField, Class clazz, boolean vObj) {
    super(zone, field, key, vField, vObj, null);
    this.clazz = clazz;
  }

  public boolean validateEntry(StatEntry se) {
    if (!super.validateEntry(se)) {
      return false;
    }
    
    if (!validate) {
      return true;
    }
    
    if (!vObj) {
      return true;
    }
    
    Set obj = se.getStatObjects(field);
    
    // tmpObjs is rebuilt from the field's objects, replacing what the parent's validation stored,
    // and only its first element is type-checked.
    tmpObjs.clear();
    
    if(Util.isEmpty(obj)) {
      return false;
    }
    tmpObjs.addAll(obj);
    if(tmpObjs.iterator().hasNext()) {
      // TODO : Remove dependency with se.processSet to use se.get.*type
      Object o = tmpObjs.iterator().next();
      if ((o instanceof String) || (clazz.isInstance(o))) {
        return true;
      }
      return false;      
    } else {
      return false;
    } 
    
  }

  protected Set blackListClass = new TreeSet();
  protected Class getStatEntryClass(StatEntry se) {
    
    Class clazz = null;
    String className = se.getStatValue("type"); 
    if (Util.isEmpty(className)) {
      return null;
    }
    
    try {
      // A name that failed once is put on blackListClass, so later calls return null without
      // another lookup or warning.
      if (!blackListClass.contains(className)) {
        clazz = Class.forName(className);
      } 
    } catch (ClassNotFoundException e) {
      logger.warn("BlackList " + className);
      blackListClass.add(className);
    }
    
    return clazz;
  }
  
}
