/*
 * Records one insert, update or delete of a Data entity as a log entry, built from Hibernate
 * post-event objects and holding a source and target string, an operation code, a creation date,
 * the data id, and encoded snapshots of the entity state. Event states are first copied into plain
 * Java collections, then encoded into strings with Util.encodeObject; an encoding that is too long
 * is dropped. When an entry is loaded, setDataId resolves the data through the Channel, and
 * getState and getOldState decode the stored snapshots again on demand.
 */
package com.daldator.jcms.db;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.hibernate.collection.PersistentList;
import org.hibernate.collection.PersistentMap;
import org.hibernate.collection.PersistentSet;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * Hibernate implementation for <code>DBData</code> object.
 * This class describe an entry of the Data Event Log Service.
 * 
 *
 */
public class DBEventLog implements JcmsConstants, DBData {

  private static final Logger logger = Logger.getLogger(DBEventLog.class);
  
  public static final String REVISION = "$Revision: 134182 $";

  /**
   * Property name used to look up entries by target.
   */
  public static final String TARGET_FIELD = "target";
  
  /**
   * Limit on the encoded string's length in characters: 1024*512 = 524288, and any encoding at or
   * above it is not stored.
   */
  public static final int MAX_ENCODING = 1024*512; // 512 Ko
  
  private static final Channel channel = Channel.getChannel();
  
  // Persistence Fields
  private Long   rowId;
  
  private String source;
  private String target;
  private int    op;
  private Date   cdate;
  /**
   * Stored separately from data so that the entry keeps the id even when the data cannot be
   * resolved.
   */
  private String dataId;
  private String encState;
  private String encOldState;
  
  // Cache 
  private Data   data;

  public DBEventLog() {
    super();
  }
  
  /**
   * Sets the creation date to now and leaves both encoded states null; the event constructors fill
   * them in.
   */
  public DBEventLog(String source, String target, int op, Data d) {
    this.source = source;
    this.target = target;
    this.op = op;
    this.data = d;
    this.cdate = new Date();
  }
  
  /**
   * Insert events use operation code 0 and store only the new state.
   */
  public DBEventLog(String source, String target, PostInsertEvent event) {
    this(source, target, 0, (Data)event.getEntity());
    this.encState = encodeObject(event.getState());
  }
  
  /**
   * Update events use operation code 1 and store both the new and the previous state.
   */
  public DBEventLog(String source, String target, PostUpdateEvent event) {
    this(source, target, 1, (Data)event.getEntity());
    this.encState = encodeObject(event.getState());
    this.encOldState = encodeObject(event.getOldState());
  }
  
  /**
   * Delete events use operation code 2; the deleted state goes into encState, and encOldState
   * stays null.
   */
  public DBEventLog(String source, String target, PostDeleteEvent event) {
    this(source, target, 2, (Data)event.getEntity());
    this.encState = encodeObject(event.getDeletedState());
  }
  
  /**
   * Returns null when there is nothing to encode or when the encoding is too long; for example, a
   * 600000-character encoding exceeds 524288, so a warning naming the data id is logged and null
   * is stored.
   */
  private String encodeObject(Object[] state) {
    String encodeObject = Util.encodeObject(cleanState(state));
    
    if (encodeObject == null) return null;
    
    if (encodeObject.length() >= MAX_ENCODING) {
      logger.warn("encodeObject: cannot encode state for data "+ JcmsUtil.getId(data)
                + ", encoding is too large ("+ encodeObject.length() +" / "+ MAX_ENCODING+")");
      return null;
    }
    
    return encodeObject;
  }
  
  /**
   * Copies the array and turns Hibernate's persistent list, set and map wrappers into plain
   * ArrayList, HashSet and HashMap objects before encoding; all other values are copied by
   * reference, and the event's own array is left unchanged.
   */
  private Object[] cleanState(Object[] state) {
    if (state == null) {
      return null;
    }

    Object[] cleanState = new Object[state.length];

    for (int i = 0; i < state.length; i++) {
      Object val = state[i];
      if (val instanceof PersistentList) {
        val = new ArrayList((PersistentList) val);
      } else if (val instanceof PersistentSet) {
        val = new HashSet((PersistentSet) val);
      } else if (val instanceof PersistentMap) {
        val = new HashMap((PersistentMap) val);
      }
      cleanState[i] = val;
    }
    
    return cleanState;
  }

  /**
   * Returns null when no state is stored; otherwise it decodes the string on each call, so every
   * call returns a new array.
   */
  public Object[] getState() {
    if (Util.isEmpty(this.encState)) {
      return null;
    }
    
    return (Object[]) Util.decodeObject(getEncState());
  }
  
  public Object[] getOldState() {
    if (Util.isEmpty(this.encOldState)) {
      return null;
    }
    
    return (Object[]) Util.decodeObject(this.encOldState);
  }
  
  //
  // Interface methods 
  //
  
  public void setRowId(Long id) {
    this.rowId = id;
  }

  public Long getRowId() {
    return this.rowId;
  }

  //
  // Persistence fields Getters and Setters
  //
  
  public Data getData() {
    return this.data;
  }
  
  /**
   * Keeps dataId in step with data; passing null clears both.
   */
  public void setData(Data data) {
    this.data = data;
    this.dataId = data == null ? null : data.getId(); 
  }
  
  /**
   * Prefers the id of the resolved data and falls back to the stored id when no data is held.
   */
  public String getDataId() {
    if (data == null) return dataId;
    return data.getId();
  }

  /**
   * Clears the second-level cache entry for the id, logging and ignoring any failure, before
   * resolving the data through the channel.
   */
  public void setDataId(String dataId) {
    this.dataId = dataId;
    try {
      CacheUtil.removeSecondLevelCacheEntry(dataId);
    } catch (Exception e) {
      logger.warn("An exception occured while clearing 2nd level cache for " + dataId, e);
      // Continue as usual
    }
    this.data = channel.getData(dataId);
  }
  
  public int getOp() {
    return this.op;
  }

  public void setOp(int op) {
    this.op = op;
  }
  
  public Date getCdate() {
    return cdate;
  }

  public void setCdate(Date cdate) {
    this.cdate = cdate;
  }

  public String getEncState() {
    return this.encState;
  }

  public void setEncState(String encState) {
    this.encState = encState;
  }

  public String getEncOldState() {
    return this.encOldState;
  }

  public void setEncOldState(String encOldState) {
    this.encOldState = encOldState;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getTarget() {
    return target;
  }

  public void setTarget(String target) {
    this.target = target;
  }
  
  // ToString ...
  //
  
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("[source: ").append(source).append("]");
    sb.append("[target: ").append(this.target).append("]");
    sb.append("[data: ").append(this.data).append("]");
    return sb.toString();
  }
}
