/*
 * Builds XML exports of data for the mashup feature and keeps an export log. init reads the
 * channel properties once and must run first: while the manager is disabled, every export returns
 * an empty string and every IP check returns false. The public exportXml overloads turn their
 * input into a set and pass it to one private method. That method sorts the set, writes each data
 * with its linked file documents into a dataset element, lets ExportPolicyManager filters edit
 * each data's XML and append after the set, and then logs the timing.
 */
package com.daldator.jcms.mashup;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.util.DateUtil;
import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ExportManager implements ExportConstants {

  private static final Logger       logger              = Logger.getLogger(ExportManager.class);

  public static final String        REVISION            = "$Revision: 129527 $";

  private static final int          DATA_BUFFER_SIZE    = 1024;
  

  private static ExportManager singleton;

  /**
   * Set to true only in init, when the enabled property is on and this node is the main leader.
   */
  private boolean                   isEnabled                     = false;

  private Channel                   channel                       = Channel.getChannel();

  /**
   * Regular expressions read from the IP filter property; when empty, checkIP accepts every
   * non-null IP.
   */
  private String[]                  authIPs;
  
  private String                    sourceUrl;

  private int                       maxData;
  
  private ExportManager() { }

  public static ExportManager getInstance() {
    if (singleton != null)  {
      return singleton;
    }
    singleton = new ExportManager();
    return singleton; 
  }
  
  public boolean isEnabled() {
    return isEnabled;
  }
  
  public void init() {
    if (logger.isDebugEnabled())
      logger.debug("Init");

    isEnabled = channel.getBooleanProperty("export-mgr.enabled", false);
    isEnabled = isEnabled && channel.isMainLeader();
    
    // A disabled manager skips property loading, so authIPs, sourceUrl and maxData keep their Java
    // defaults of null, null and 0.
    if (!isEnabled) {
      return;
    }

    initProperties();
    
    // initials export dir for export log file
    new File(channel.getDataPath(EXPORT_DIR)).mkdirs();
  }

  private void initProperties() {
    
    // The separator string holds a space, a tab and a comma.
    authIPs = Util.split(channel.getProperty(EXPORT_IPFILTER_PROP, null), " \t,");
    logger.info("Authorized IPs: " + Util.join(authIPs, " "));
    
    sourceUrl = channel.getProperty(EXPORT_SOURCE_URL_PROP, channel.getUrl());
    logger.info("Source URL: " + sourceUrl);
    
    maxData = channel.getIntegerProperty(EXPORT_MAX_DATA_PROP, Integer.MAX_VALUE);
    logger.info("max data: " + maxData);
  }
  
  
  public boolean checkIP(String ip) {

    if (!isEnabled) {
      return false;
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("checkIP: ip: '"+ip+"' (auth. IPs: "+Util.join(authIPs, " ")+")");
    }
    
    if (ip == null) {
      return false;
    }
    
    if (Util.isEmpty(authIPs)) {
      // any ip authorized
      return true;
    }
    
    // String.matches needs the whole IP to match an entry, so a pattern that covers only a prefix
    // is rejected.
    for (int i = 0; i < authIPs.length; i++) {
      if (ip.matches(authIPs[i])) {
        if (logger.isTraceEnabled()) {
          logger.trace("checkIP: authorized");
        }
        return true;
      }
    }

    if (logger.isTraceEnabled()) {
      logger.trace("checkIP: rejected");
    }

    return false;
  }

  /**
   *  Always fails: use method exportXml(Data, Member).
   */
  public String exportXml(Data data) {
    throw new IllegalStateException("Use method exportXml(Data, Member)");
  }
  
  public String exportXml(Data data, Member member) {
    // A forbidden data is logged and replaced by null, so the set passed on holds a single null
    // element in its place.
    if (data != null && !data.canBeReadBy(member)) {
      JcmsUtil.logSecurityIssue(logger, Level.WARN, "Forbidden access to '"+data.getId()+"'");
      data = null;
    }    
    return exportXml(Util.getHashSet(new Data[] { data }), true, member);
  }

  /**
   *  Always fails: use method exportXml(String, Member).
   */
  public String exportXml(String query) {
    throw new IllegalStateException("Use method exportXml(String, Member)");
  }

  /**
   *  @param query The data selection criteria
   */
  public String exportXml(String query, Member member) {
    // The query runs as the given member and carries EXPORT_QH_ATTR set to true.
    QueryHandler qh = new QueryHandler(query);
    qh.setLoggedMember(member);
    qh.setAttribute(EXPORT_QH_ATTR, Boolean.TRUE);
    return exportXml(qh.getResultSet(), true, member);
  }

  /**
   * No reader checks are made here, so linked documents are exported whatever their read rights.
   */
  public String exportXml(Set<? extends Data> set) {
    return exportXml(set, false, null);
  }

  /**
   * When checkReader is true, linked documents the reader cannot read are left out.
   */
  private String exportXml(Set<? extends Data> set, boolean checkReader, Member reader) {

    if (!isEnabled) {
      logger.warn("exportXml: reject export since the ExportManager is disabled.");
      return "";
    }

    // start time for the log entry
    long maxTime = System.currentTimeMillis();
    
    
    StringBuffer buffer = new StringBuffer(DATA_BUFFER_SIZE);

    // The channel name is encoded for use in an attribute, while the source URL and the language
    // are appended unchanged.
    buffer.append("<").append("dataset")
      .append(" sourceName=\"").append(HttpUtil.encodeForXMLAttribute(this.channel.getName()))
      .append("\" sourceUrl='").append(this.getSourceUrl())
      .append("' lang='").append(this.channel.getLanguage())
      .append("'>\n");
    
    // sort (by mdate reverse) using UI comparator
    Set exportSet = JcmsUtil.select(set, new ReverseDataSelector(Data.getImportSelector()), new ReverseComparator(Data.getMdateComparator()));
    
    // initialize policy filter params
    Map params = new HashMap();
    // The same map reaches every per-data filter call and the final set call, so filters see the
    // whole sorted set and can share values across those calls.
    params.put(EXPORT_POLICY_EXPORTSET, exportSet);
    
    Set exportedDocuments = new HashSet();
    if (Util.notEmpty(exportSet)) {
      buffer.ensureCapacity(set.size() * DATA_BUFFER_SIZE);
      int cpt = 0; 
      for (Iterator iterator = exportSet.iterator(); iterator.hasNext(); ) {
        
        Data data = (Data) iterator.next();

        StringBuffer dataBuffer = new StringBuffer(DATA_BUFFER_SIZE);
        
        // first export the data
        data.exportXml(dataBuffer, null, 1);
        
        // Filters may change dataBuffer before it is appended.
        ExportPolicyManager.getInstance().processDataExport(data, dataBuffer, params);

        // then export the attached files or images 
        // for images, they have been already added through extraAttrs of their parent
        buffer.append(addFileDocuments(data, exportedDocuments, checkReader, reader));
        
        // Linked file documents are written ahead of the data that links them.
        buffer.append(dataBuffer);
        
        cpt++;
        
        // The check follows the append, so with maxData 3 the loop writes the third data and then
        // stops, and a maxData below 1 still lets one data through.
        if (cpt >= maxData) {
          logger.info("exportXml: max data reached. maxData: "+maxData+" / exportSet size: "+exportSet.size());
          break;
        }
      }
    }
    buffer.append("</").append("dataset").append(">\n");

    // data set related additional XML export granted by policy filter
    ExportPolicyManager.getInstance().processDataSetExport(set, buffer, params);
    
    // append log entry
    appendLogEntry(maxTime, (set == null) ? 0: set.size());
    
    return buffer.toString();
  }


  /**
   * Returns the XML of a publication's linked file documents that are not yet in
   * exportedDocuments, a set that lives for one export, so a document linked by two publications
   * is written once. All linked documents are added to that set afterwards, including ones skipped
   * for read rights, so a later publication linking the same document does not write it either.
   */
  private StringBuffer addFileDocuments(Data data, Set exportedDocuments, boolean checkReader, Member reader) {
    StringBuffer buffer = new StringBuffer();
    if (!(data instanceof Publication)) {
      return buffer;
    }
    
    Set docs = ((Publication)data).getDocumentLinkSet();
    
    if (docs == null) {
      return buffer;
    }
    
    buffer.ensureCapacity(docs.size() * DATA_BUFFER_SIZE);
    
    for (Iterator iterator = docs.iterator(); iterator.hasNext();) {
      FileDocument document = (FileDocument) iterator.next();
      if (exportedDocuments.contains(document)) {
        continue;
      }
      if (checkReader && !document.canBeReadBy(reader)) {
        continue;
      }
      document.exportXml(buffer, null, 1);
    }
    exportedDocuments.addAll(docs);
    return buffer;
  }

  /**
   * maxTime arrives as the start timestamp and is reused as the elapsed milliseconds; size counts
   * the input set rather than the data written, and an empty or null set writes no entry.
   */
  private void appendLogEntry(long maxTime, int size) {

    if (size < 1) {
      return;
    }

    maxTime = System.currentTimeMillis() - maxTime;
      
    StringBuffer logEntry = new StringBuffer(DATA_BUFFER_SIZE);
    logEntry.append("[" + DateUtil.formatW3cDate(new Date()) + "] ")
            .append("[ok] ")
            .append("[time: "+maxTime+"] ")
            .append("[data count: "+size+"] ");
    MashupUtil.appendLogEntry(channel.getDataPath(EXPORT_LOG_FILE), logEntry.toString());
  }

  private String getSourceUrl() {
    return sourceUrl;
  }
}
