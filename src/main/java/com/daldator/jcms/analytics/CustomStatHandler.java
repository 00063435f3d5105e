package com.daldator.jcms.analytics;

import com.daldator.jcms.stat.StatEntry;
import com.daldator.jcms.stat.StatListener;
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
 * Work like the {@link StatHandler}, but use only the {@link StatEntry} class
 * for data storage.
 * 
 */
public class CustomStatHandler extends DefaultHandler implements Serializable {

  public static final String REVISION = "$Revision: 27753 $";
  
  private static final Logger logger = Logger.getLogger(CustomStatHandler.class);
  
  protected transient Map listeners = null;
  protected transient long analyseTime = 0;
  protected transient long fullLength = 0;
  protected transient long callcount = 0;
  
  // the date when we have generated the report
  protected transient Date computeDate = null;
  
  // place holder for the current stat entry
  protected transient StatEntry entry = null;
  /**
   * The report range comes from the caller. The analyse dates come from the parsed entries.
   */
  protected transient long startReportDate = 0;
  protected transient long endReportDate = 0;
  protected transient long startAnalyseDate = 0;
  protected transient long endAnalyseDate = 0;
  
  // Filter Workspace
  protected transient Object filterWorkspace = null;

  public CustomStatHandler() {
    this.listeners = new HashMap();
    // One StatEntry is re-initialised for every stat element. Listeners receive the same instance
    // each time.
    this.entry = new StatEntry();
  }
  
  /**
   * Construct an instance of <code>CustomStatHandler</code> parametrized by the start and stop date.
   * @param startDate the begin date
   * @param endDate the end date of the stats
   */
  public CustomStatHandler(long startDate, long endDate) {
    this();
    this.startReportDate = startDate;
    this.endReportDate = endDate;
  }

  /**
   * Override SAX callback
   * @see org.xml.sax.ContentHandler#startDocument()
   */
  public void startDocument() throws SAXException {
    Iterator it = listeners.values().iterator();
    while (it.hasNext()) {
      StatListener listener = (StatListener) it.next();
      try {
        listener.handleStartDocument();
      } catch (Exception e) {
        logger.warn("An exception occured while handling line of stat" , e);
      }
    }
  }

  /**
   * 
   * @see org.xml.sax.ContentHandler#startElement(java.lang.String,java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  public void startElement(String uri, String localName, String qName, Attributes attributes  ) 
    throws SAXException {

    super.startElement(uri, localName, qName, attributes);

    long startTime = System.currentTimeMillis();
    // Set on the first element of any kind, not at construction.
    if (null == computeDate) {
      computeDate = new Date();
    }
    
    // Non-"stat" elements, such as the wrapping root, return before timing, so callcount and
    // fullLength count stat elements only.
    if (!"stat".equals(qName)) {
      /* only process "stat" tags */
      return ;
    }
    
    // A failed init is logged, and the entry is still passed to the listeners.
    try {
      this.entry.init(attributes);
    } catch (Exception e) {
      logger.warn("An exception occured while initializing StatEntry with new attributes" , e);
    }

    // Taken from the first stat element. A missing or unparsable value gives 0, which lets the
    // next element set it again.
    if (startAnalyseDate == 0) {
      this.startAnalyseDate = Util.toLong(this.entry.getStatValue("startDate"), 0);
    }
    // endAnalyseDate is overwritten by each element. It ends as the startDate of the last element,
    // so it is the real end only when elements come in chronological order.
    this.endAnalyseDate = Util.toLong(this.entry.getStatValue("startDate"), 0);
    
    // Pass the stat line to all listeners
    Iterator it = this.listeners.values().iterator();
    while (it.hasNext()) {
      StatListener listener = (StatListener) it.next();
      // Each listener is isolated, so one failing does not stop the others.
      try {
        listener.handleStatEntry(entry);
      } catch (Exception e) {
        logger.warn("An exception occured while handling line of stat" , e);
      }
    }
    
    long endTime = System.currentTimeMillis();
    // Elapsed time in milliseconds, summed over stat elements.
    fullLength += (endTime - startTime);
    callcount++;
  }

  
  /**
   * Add a StatListener to the listeners list
   * 
   */
  public void addStatListener(StatListener listener) {
    if (null != listener) {
      // Null listeners are ignored. Listeners are keyed by getName(), so a second listener with
      // the same name replaces the first.
      listeners.put(listener.getName(), listener);
    }
  }
  /**
   * Remove a StatListener to the listeners list
   * 
   */
  public void removeStatListener(StatListener listener) {
    listeners.remove(listener.getName());
  }
  /**
   * Search the StatListener registered under the given name
   * 
   * @return the named listener  will be returned
   */
  public StatListener getStatListener(String listenerName) {
    return (StatListener) listeners.get(listenerName);
  }
  
  /**
   * Get the count of register Stat Listener
   * 
   * @return Return the count
   */
  public int getStatListenerCount() {
    return listeners.size();
  }
  
  /**
   * Get the Date of generation of this report.
   * @return the date of Report
   */
  public Date getAnalyseDate() {
    return this.computeDate;
  }
  
  
  /**
   * @see org.xml.sax.ContentHandler#endDocument()
   */
  public void endDocument() throws SAXException {
    super.endDocument();
    Iterator it = listeners.values().iterator();
    while (it.hasNext()) {
      StatListener listener = (StatListener) it.next();
      try {
        listener.handleEndOfStatEntries();
      } catch (Exception e) {
        logger.warn("An exception occured while handling end of stat entries" , e);
      }
    }
  }
  
  
  /**
   * Get the analyse time.
   * @return the analyse time set with {@link #setAnalyseTime(long)}.
   */
  public long getAnalyseTime() {
    // Only ever set through setAnalyseTime().
    return analyseTime;

  }

  /**
   * Get the time spent processing the stat elements and passing them to the listeners.
   */
  public long getProcessTime() {
    return fullLength;
  }
  
  /**
   * @param filterWorkspace The filterWorkspace to set.
   */
  public void setFilterWorkspace(Object filterWorkspace) {
    this.filterWorkspace = filterWorkspace;
  }

  /**
   * @param analyseTime The analyseTime to set.
   */
  public void setAnalyseTime(long analyseTime) {
    this.analyseTime = analyseTime;
  }
  
  /**
   * @return Returns the start.
   */
  public long getStartReportDate() {
    return startReportDate;
  }
  /**
   * @return Returns the end.
   */
  public long getEndReportDate() {
    return endReportDate;
  }
  /**
   * @return Returns the startDate of analysing.
   */
  public long getStartAnalyseDate() {
    return startAnalyseDate;
  }
  /**
   * @return Returns the endDate of analysing.
   */
  public long getEndAnalyseDate() {
    return endAnalyseDate;
  }
  
}
