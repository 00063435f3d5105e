package com.daldator.jcms.upload;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * ProgressStatus handle all data related to file upload progress.
 * 
 * Some calculations on speed and remaining time are done here.
 * See {@link #getStatus()} for a list of available status.
 */
public class ProgressMonitorStatus {

  private static final Logger logger = Logger.getLogger(ProgressMonitorStatus.class);
  
  private long contentLength = 0;

  private long timeStartTotal = 0;
  private long timeEndTotal = 0;
  private long progressTotal = 0;

  /**
   * Stays true until setProgress recomputes it, so the status reports an error before any file
   * progress is recorded.
   */
  private boolean uploadError = true;
  private boolean errorSet = false;
  private String errorMsg = null;

  private List<ProgressMonitorObserver> observerList = null;
  private ProgressMonitorObserver currentObserver = null;

  
  public ProgressMonitorStatus(long contentLength) {
    this.contentLength = contentLength;
    this.observerList = new ArrayList <ProgressMonitorObserver>();
  }

  
  /**
   * 
   * Add an observer to a uploaded (or processed) file.
   *
   */
  public ProgressObserver addObserver(String fieldName, String fileName) {
    ProgressMonitorObserver pms = new ProgressMonitorObserver(fieldName, fileName);
    this.observerList.add(pms);
    return pms;
  }

  
  /**
   * 
   * Return a status {@link String} map.
   * Stats are updated everytime the upload is updated.
   * 
   * Current map data:
   *  - error
   *  - contentLength
   *  - timeStart
   *  - timeEnd
   *  - timeElapse
   *  - sizeElapse
   *  - timeStartTotal
   *  - timeEndTotal
   *  - timeElapseTotal
   *  - sizeElapseTotal
   *  - percentElapseTotal
   *  - fileRateTotal
   *  
   *  
   * Format of persentage done is stored in Map 
   *  
   * 
   */
  public Map<String, String> getStatus() {
    return getStatus(null);
  }
  
  
  public Map<String, String> getStatus(String fieldName) {
    return getStatus(fieldName, null);
  }
  
  
  /**
   * Returns an empty map when no observer matches the field. On error the map holds only "error".
   */
  public Map<String, String> getStatus(String fieldName, String fileName) {
    String lang = Channel.getChannel().getCurrentUserLang();
    Map <String, String> map = new HashMap<String, String>();
    
    // 1. Get current field
    ProgressMonitorObserver pmsField = findObserver(fieldName, fileName);
    if (pmsField == null) {
      return map;
    }
    
    // 2. Upload Error
    if (uploadError) {
      if (Util.isEmpty(this.errorMsg)) {
        map.put("error", JcmsUtil.glp(lang, "ui.work.docupload.status.multipart"));
      } else {
        map.put("error", errorMsg);
      }
      return map;
    }
    
    // 3. Warning: Concurrency control is not managed here
    // If someone else update totals, totals won't be coherent.
    
    // 3.1 Calculate totals
    final double progressTotal = this.progressTotal + this.currentObserver.progress;
    final double timeTotal = timeEndTotal - timeStartTotal;
    // Linear projection. With contentLength 1,000,000 and 250,000 bytes read in 5000 ms: finish
    // 20,000 ms, remaining 15,000 ms, rate 50,000 bytes/s, percent 25.
    final double timeFinish = contentLength / progressTotal * timeTotal;
    final double rate =  timeTotal > 0 ?  progressTotal / (timeTotal / 1000.0) : 0;
    // A zero or unknown length reports 100 percent.
    double percent = contentLength >  0 ?  progressTotal * 100 / contentLength : 100;
    // 3.2 Format time
    String timeElapse = DateUtil.formatDuration(pmsField.timeEnd - pmsField.timeStart);
    String timeRemain = DateUtil.formatDuration(Math.round(timeFinish - timeTotal));
    
    
    // 4. Build map status
    // 4.1 All times are expressed in milliseconds
    map.put("fieldName", pmsField.fieldName);
    map.put("fileName", pmsField.fileName);
    map.put("contentLength", Util.formatFileSize(contentLength));
    map.put("timeStart", String.valueOf(pmsField.timeStart));
    map.put("timeEnd", String.valueOf(pmsField.timeEnd));
    map.put("timeElapse", timeElapse);
    map.put("sizeElapse", Util.formatFileSize(pmsField.progress));
    map.put("timeStartTotal", String.valueOf(timeStartTotal));
    map.put("timeEndTotal", String.valueOf(timeEndTotal));
    map.put("timeElapseTotal", DateUtil.formatDuration(Math.round(timeTotal)));
    map.put("timeRemainTotal",  timeRemain);
    map.put("timeFinishTotal", DateUtil.formatDuration(Math.round(timeFinish)));
    map.put("sizeElapseTotal", Util.formatFileSize(Math.round(progressTotal)));
    map.put("sizeRemainTotal", Util.formatFileSize(Math.round(contentLength - progressTotal)));
    map.put("percentElapseTotal", String.valueOf(Math.round(percent)));
    map.put("fileRateTotal", Util.formatFileSize(Math.round(rate)));
    // 4.2 Format of persentage done is stored in Map 
    StringBuilder sb = new StringBuilder();
    sb.append(JcmsUtil.glp(lang, "ui.work.doc.upload.lbl.info", Util.formatFileSize(Math.round(progressTotal)), Util.formatFileSize(contentLength), Util.formatFileSize(Math.round(rate))));
    sb.append("<br/>");
    sb.append(JcmsUtil.glp(lang, "ui.work.doc.upload.lbl.left-time", timeRemain));
    sb.append(" - ");
    sb.append(JcmsUtil.glp(lang, "ui.work.doc.upload.lbl.elapsed-time", timeElapse));
    // The file name line is shown only for a single-file upload. It is HTML-escaped because
    // monitorStatus is HTML.
    if (observerList.size() == 1) {
      sb.insert(0, JcmsUtil.glp(lang, "ui.com.lbl.file-name", escapeHtml(pmsField.fileName)) + "<br/>");
    }
    map.put("monitorStatus", sb.toString());
    
    if (logger.isDebugEnabled()) {
      logger.debug("--- getStatus() ---------------");
      Set<Map.Entry<String, String>> entrySet = map.entrySet();
      for(Map.Entry<String, String> e : entrySet ) {
        logger.debug(e.getKey() + " : " + e.getValue());
      }
    }
    
    return map;
  }

  
  /**
   * 
   * Set a upload error. An error message will be saved.
   * The status map will indicate an error.
   * 
   */
  public void setError(String msg) {
    uploadError = true;
    errorSet = true;
    errorMsg = msg;
  }
  
  // ---------------------------------------------------
  // Internal definitions
  // ---------------------------------------------------

  protected ProgressMonitorObserver findObserver(String fieldName, String fileName) {
    // Empty filed name, assume using current observer
    if (Util.isEmpty(fieldName)) {
      // An empty field name selects whichever file is currently uploading.
      return currentObserver;
    }
    
    // Assume current observer is the most common
    if (matchObserver(currentObserver, fieldName, fileName)) {
      // An empty fileName matches any file of that field; otherwise both names must be equal.
      return currentObserver;
    }
    
    // Search in observer list
    for(ProgressMonitorObserver pmsField : this.observerList) {
      if (matchObserver(pmsField, fieldName, fileName)) {
        return pmsField;
      }
    }
    
    // Not found
    return null;
  }
  
  
  /**
   * Escapes the five HTML-significant characters: "a<b" becomes "a&lt;b". A null input returns
   * null.
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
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
  
  private boolean matchObserver(ProgressMonitorObserver pmsField, String fieldName, String fileName) {
    if (pmsField == null) {
      return false;
    }
    if (!pmsField.fieldName.equals(fieldName)) {
      return false;
    }
    if (Util.notEmpty(fileName)) {
      if (!pmsField.fileName.equals(fileName)) {
        return false;
      }
    }
    return true;
  }
  
  // ------------------------------------------------------------------------
  // ProgressMonitorObserver utility class (on each field that is a file)
  // ------------------------------------------------------------------------
  
  private class ProgressMonitorObserver implements ProgressObserver {
 
    public String fieldName;
    public String fileName;
    public long progress = 0;
    public long timeStart = 0;
    public long timeEnd = 0;

    public ProgressMonitorObserver(String fieldName, String fileName) {
      this.fieldName = fieldName;
      this.fileName = fileName;
    }
    
    /* (non-Javadoc)
     * @see com.daldator.jcms.upload.ProgressObserver#setProgress(long)
     */
    public void setProgress(long progress) {
      // Computed from the progress reported by this call: the error stays set until a report
      // reaches 10 bytes, and always once setError has been called.
      uploadError = errorSet || progress < 10;
      long time = System.currentTimeMillis();
      
      // Init total
      if (timeStartTotal == 0) {
        // The first report of any file starts the overall clock.
        timeStartTotal = time;
      }
      
      // Init current
      if (timeStart == 0) {
        timeStart = time;
        // On a file's first report, the previous current file's final count is added to the total.
        // Since timeStart is set only once, each finished file is counted once.
        progressTotal += (currentObserver != null ? currentObserver.progress : 0);
      }
      
      // The most recently reporting file becomes the current one used by the total and by
      // field-less lookups.
      currentObserver = this;
      this.progress = progress;
      this.timeEnd = time;
      timeEndTotal = time;
      
      logger.trace("setProgress(): " + fieldName + "=" + fileName + " : "  + this.progress);
    }
  }
  
  
  
}
