/*
 * Receives SAX events from parsed statistics XML and fans them out to registered StatListener
 * objects, which are keyed by their names. startDocument and endDocument are forwarded to every
 * listener. Each "stat" element is loaded into one reused StatEntry, optionally dropped by a
 * workspace filter, then passed to each listener. A listener exception is only logged, so it stops
 * neither the other listeners nor the parse. Along the way the handler records when analysis
 * began, the startDate span of dispatched entries and the milliseconds spent dispatching.
 */
package com.daldator.jcms.stat;

import com.daldator.util.Util;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * StatHandler to propagate each entry to each StatListener
 * </p>
 * 
 */
public class StatHandler extends DefaultHandler implements Serializable { 
  
  public static final String REVISION = "$Revision: 27753 $";

  private static final Logger logger = Logger.getLogger(StatHandler.class);
  
  /**
   * Listeners keyed by getName(). Because this is a HashMap, listeners are called in no fixed
   * order. All state here is transient and so is left out of serialization.
   */
  protected transient Map listeners = null;
  
  protected transient long analyseTime = 0;
  
  protected transient long fullLength = 0;
  
  /**
   * Counts stat elements that passed the filter and reached the listeners.
   */
  protected transient long callcount = 0;
  
  protected transient Date computeDate = null;

  /**
   * One StatEntry serves every stat element and is reinitialised before each dispatch, so
   * listeners see the same object change between calls.
   */
  protected transient StatEntry entry = null;
  /**
   * Min date concerned by the report
   */
  protected transient long startReportDate = 0;

  /**
   * Max date concerned by the report
   */
  protected transient long endReportDate = 0;

  /**
   * Min date in entry analyzed
   */
  protected transient long startAnalyseDate = 0;

  /**
   * Max date in entry analyzed
   */
  protected transient long endAnalyseDate = 0;
  
  /**
   * Internal filter that allow to fetch only stats for a Channel workspace.
   * 
   * @see #setFilterWorkspace(Object)
   */
  protected transient Object filterWorkspace = null;
  
  public StatHandler() {
    listeners = new HashMap();
    entry = new StatEntry();
  }
  
  public StatHandler(long startReportDate, long endReportDate) {
    this();
    this.startReportDate = startReportDate;
    this.endReportDate = endReportDate;
  }
  
  @Override
  public void startDocument() throws SAXException {
    Iterator it = listeners.values().iterator();
    while (it.hasNext()) {
      StatListener handler = (StatListener)it.next();
      try {
        handler.handleStartDocument();
      } catch (Exception ex) {
        logger.warn("An exception occured while handling line of stat", ex);
      }
    }
  }
  
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    super.startElement(uri, localName, qName, attributes);

    long start = System.currentTimeMillis();
    
    // Set on the first element of any name and never reset, so it marks when parsing of the first
    // document began.
    if (null == computeDate) {
      computeDate = new Date();
    }
    
    // Only handles "stat" tag.
    if (!"stat".equals(qName)) {
      return;
    }
    
    try {
      // A failing init is only logged; the entry is still filtered and dispatched afterwards.
      entry.init(attributes);
    } catch (Exception ex) {
      logger.warn("An exception occured while initializing StatEntry with new attributes", ex);
    }
    
    // Check if stats for a specific workspace is requested;
    Object stat_ws = entry.getStatObject("workspace");
    if (filterWorkspace != null) {
      // Workspaces are compared by reference, not equals. While a filter is set, entries without a
      // workspace are dropped.
      if (stat_ws == null || stat_ws != filterWorkspace) {
        return;
      }
    }
    
    // Keeps the first dispatched startDate. A value read as 0 leaves it at 0, so the next entry is
    // tried again. The end value below is overwritten by every entry, so it holds the last entry's
    // startDate, which is the largest only when entries arrive in date order.
    if (startAnalyseDate == 0) {
      startAnalyseDate = Util.toLong(entry.getStatValue("startDate"), 0);
    }
    endAnalyseDate = Util.toLong(entry.getStatValue("startDate"), 0);
    
    Iterator it = listeners.values().iterator();
    while (it.hasNext()) {
      StatListener handler = (StatListener) it.next();
      try {
        handler.handleStatEntry(entry);
      } catch (Exception ex) {
        logger.warn("An exception occured while handling line of stat", ex);
      }
    }

    long end = System.currentTimeMillis();

    // Only time for dispatched entries is added; non-stat and filtered-out elements return
    // earlier.
    fullLength = fullLength + (end - start);
    
    callcount++;
  }
  
  /**
   * A null handler is ignored. A handler whose name is already registered replaces the earlier
   * one.
   */
  public void addStatListener(StatListener handler) {
    if (null != handler) {
      listeners.put(handler.getName(), handler);
    }
  }
  
  /**
   * Removal goes by name, so whatever listener is registered under that name is removed, not only
   * this instance.
   */
  public void removeStatListener(StatListener handler) {
    listeners.remove(handler.getName());
  }
  
  public StatListener getStatListener(String name) {
    return (StatListener) listeners.get(name);
  }
  
  public int getStatListenerCount() {
    return listeners.size();
  }
  
  public Date getAnalyseDate() {
    return computeDate;
  }
  
  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
    
    Iterator it = listeners.values().iterator();
    while (it.hasNext()) {
      StatListener handler = (StatListener) it.next();
      try {
        handler.handleEndOfStatEntries();
      } catch (Exception ex) {
        logger.warn("An exception occured while handling end of stat entries", ex);
      }
    }
  }

  /**
   * Holds only what setAnalyseTime stored; parsing never changes it.
   */
  public long getAnalyseTime() {
    return analyseTime;
  }

  public long getProcessTime() {
    return fullLength;
  }
  
  /**
   * Define a workspace for which only entries related to this workspace should
   * be parsed
   * 
   * @param filterWorkspace Workspace from which only stats must be analyzed
   */
  public void setFilterWorkspace(Object filterWorkspace) {
    this.filterWorkspace = filterWorkspace;
  }

  public void setAnalyseTime(long analyseTime) {
    this.analyseTime = analyseTime;
  }

  public long getStartReportDate() {
    return startReportDate;
  }
  
  public long getEndReportDate() {
    return endReportDate;
  }

  public long getStartAnalyseDate() {
    return startAnalyseDate;
  }
  
  public long getEndAnalyseDate() {
    return endAnalyseDate;
  }
}
