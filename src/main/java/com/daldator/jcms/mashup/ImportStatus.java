/*
 * Collects the outcome of one import run (success flag, counters, file lists, imported data,
 * timing and the greatest import modification date) and writes it as one log line of bracketed
 * "key: value" items through getLogEntry. The String constructor parses such a line back by the
 * item's position, so the order written by getLogEntry and the LOG_* indexes must stay in step.
 * During an import, counters grow through the inc and add methods, and addImportedData also
 * advances greatestMdate. ImportSource reads that date from a successful status to persist its
 * last import date.
 */
package com.daldator.jcms.mashup;

import com.daldator.jcms.Data;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to handle the import resut.
 * Ensure Parsing of the logs.
 */
public class ImportStatus implements ImportConstants {
  public static final String REVISION = "$Revision: 37622 $";

  /**
   * Positions of the bracketed items in a log line; LOG_ERROR_MSG and LOG_BATCH share index 5
   * because error lines hold the message there and ok lines hold the batch.
   */
  private static final int LOG_DATE           = 0;
  private static final int LOG_OK             = 1;
  private static final int LOG_TIME           = 2;
  private static final int LOG_SOURCE         = 3;
  private static final int LOG_FILE_OR_URL    = 4;
  private static final int LOG_ERROR_MSG      = 5;
  private static final int LOG_BATCH          = 5;
  private static final int LOG_DATA_COUNT     = 6;
  private static final int LOG_CREATE_COUNT   = 7;
  private static final int LOG_UPDATE_COUNT   = 8;
  private static final int LOG_CONFLICT_COUNT = 9;
  private static final int LOG_FILE_COUNT     = 10;
  private static final int LOG_FILE_ERROR_COUNT = 11;

  private Date    importDate;
  private boolean success;
  private ImportSource source;
  private String  batch;
  private int     dataCount;
  private int     createCount;
  private int     updateCount;
  private int     conflictCount;
  private File    file;
  private String  url;
  /**
   * Stays -1 until setTime is called, or until setEndTime is called with a positive start time.
   */
  private long    time = -1;
  private String  errorMsg;
  private String  host;

  private int     fileCount;
  private int     fileErrorCount;
  private List    fileSuccessList = new ArrayList();

  private List    fileErrorList = new ArrayList();

  private boolean milestoneAdded;

  /**
   * Data that is equal by the set's rules is stored once, but each add still updates
   * greatestMdate.
   */
  private Set<Data>  importedDataSet  = new HashSet();

  private long startTime;


  private Date greatestMdate;

  public ImportStatus() {
  }

  public ImportStatus(String line) throws IllegalArgumentException {
    if(Util.isEmpty(line)) {
      throw new IllegalArgumentException("Bad entry format");
    }

    ImportManager manager = ImportManager.getInstance();

    // Each element is used as the inner text of one bracketed item, for example "ok" or "time:
    // 120".
    String[] datas = Util.splitWithPattern(line, "\\[([^\\]]+)\\]");
    // Six items are the minimum needed to reach the error message at index 5; ok lines are checked
    // for more below.
    if(datas.length < 6) {
      throw new IllegalArgumentException("Bad entry format");
    }

    setImportDate(DateUtil.parseW3cDate(datas[LOG_DATE]));
    setTime(Util.toLong(getItemValue(datas[LOG_TIME]), 0));
    setSource(manager.getImportSource(getItemValue(datas[LOG_SOURCE])));

    String resource[] = getItem(datas[LOG_FILE_OR_URL]);
    if("url".equals(resource[0])) {
      setUrl(resource[1]);
    }
    else {
      setFile(new File(resource[1]));
    }

    if("ok".equals(datas[LOG_OK])) {
      // Ok lines need at least twelve items so that index 11, the file error count, exists.
      if(datas.length <= LOG_FILE_ERROR_COUNT) {
        throw new IllegalArgumentException("Bad entry format");
      }
      setSuccess(true);
      setBatch(getItemValue(datas[LOG_BATCH]));
      setDataCount(Util.toInt(getItemValue(datas[LOG_DATA_COUNT]), 0));
      setCreateCount(Util.toInt(getItemValue(datas[LOG_CREATE_COUNT]), 0));
      setUpdateCount(Util.toInt(getItemValue(datas[LOG_UPDATE_COUNT]), 0));
      setConflictCount(Util.toInt(getItemValue(datas[LOG_CONFLICT_COUNT]), 0));
      setFileCount(Util.toInt(getItemValue(datas[LOG_FILE_COUNT]), 0));
      setFileErrorCount(Util.toInt(getItemValue(datas[LOG_FILE_ERROR_COUNT]), 0));
    }
    else if("error".equals(datas[LOG_OK])) {
      setSuccess(false);
      setErrorMsg(getItemValue(datas[LOG_ERROR_MSG]));
    }
    else {
      // A status word other than "ok" or "error" rejects the whole line.
      throw new IllegalArgumentException("Bad entry format");
    }

  }

  private String getItemValue(String item) {
    return getItem(item)[1];
  }

  private String[] getItem(String item) {
    // Splits at the first colon only. An item without a colon gives index -1, and substring then
    // throws StringIndexOutOfBoundsException.
    int index = item.indexOf(':');
    String[] array = new String[2];
    array[0] = item.substring(0, index).trim();
    array[1] = item.substring(index + 1, item.length()).trim();
    return array;
  }

  //
  // Misc
  //

  @Override
  public String toString() {
    return getLogEntry();
  }

  String getLogEntry() {
    StringBuffer buf = new StringBuffer(1024);
    buf.append('[' + DateUtil.formatW3cDate(importDate) + "] ");

    if (success) {
      buf.append("[ok] ");
    } else {
      buf.append("[error] ");
    }

    buf.append("[time: ").append(getTime()).append("] ");
    // A status without a source is written as the literal "file".
    if (source != null) {
      buf.append("[source: ").append(getSource().getId()).append("] ");
    } else {
      buf.append("[source: file] ");
    }

    // A non-empty URL takes precedence over the file, which is written as "null" if unset.
    if (Util.notEmpty(url)) {
      buf.append("[url: ").append(url).append("] ");
    } else {
      buf.append("[file: ").append(file).append("] ");
    }

    if (success) {
      // Counter items are written in the exact order the constructor reads them by index; the last
      // three carry no trailing space, which the bracket split tolerates.
      buf.append("[batch: ").append(batch).append("] ")
         .append("[data: ").append(dataCount).append("] ")
         .append("[creates: ").append(createCount).append("] ")
         .append("[updates: ").append(updateCount).append("] ")
         .append("[conflicts: ").append(conflictCount).append("]")
         .append("[files: ").append(fileCount).append("]")
         .append("[file-errors: ").append(fileErrorCount).append("]");
    } else {
      // getErrorMsg replaces line breaks so the entry stays on one line.
      buf.append("[error-msg: ").append(getErrorMsg()).append("]");
    }

    return buf.toString();
  }

  public String getHost() {
    if (host != null) {
      return host;
    }
    if (Util.isEmpty(url)) {
      host = "";
      return host;
    }

    try {
      host = new URL(url).getHost();
    }
    catch(MalformedURLException e) {
      host = "";
      return host;
    }

    return host;
  }

  public String getResource() {
    if (isUrl()) {
      return url;
    }
    if (isFile()) {
      return file.toString();
    }
    // Returned when the status has neither a URL nor a file.
    return "???";
  }

  public boolean isText() {
    return Util.isEmpty(url) && Util.isEmpty(file);
  }

  public boolean isFile() {
    return file != null;
  }

  public boolean isUrl() {
    return Util.notEmpty(url);
  }

  //
  // Java Bean
  //

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public File getFile() {
    return file;
  }

  public void setFile(File file) {
    this.file = file;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
    host = null;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public void addImportedData(Data data) {
    importedDataSet.add(data);

    updateGreatestMdate(data.getImportMdate());
  }

  public Set<Data> getImportedDataSet() {
    return importedDataSet;
  }

  public void incDataCount() {
    dataCount++;
  }

  public void incCreateCount() {
    createCount++;
  }

  public void incUpdateCount() {
    updateCount++;
  }

  public void incConflictCount() {
    conflictCount++;
  }

  public void addFileSuccess(String path) {
    fileSuccessList.add(path);
    // fileCount counts every file handled: three successes and one error give fileCount 4 and
    // fileErrorCount 1.
    fileCount++;
  }

  public List getFileSuccessList() {
    return fileSuccessList;
  }

  public void addFileError(String path) {
    fileErrorList.add(path);
    fileCount++;
    fileErrorCount++;
  }

  public List getFileErrorList() {
    return fileErrorList;
  }

  public void updateGreatestMdate(Date date) {
    if (date == null) {
      return;
    }

    if (greatestMdate == null) {
      greatestMdate = date;
      return;
    }

    // Only a strictly earlier date is ignored; an equal or later one replaces the current maximum.
    if (date.before(greatestMdate)) {
      return;
    }

    greatestMdate = date;
  }

  public Date getGreatestMdate() {
    return greatestMdate;
  }

  public boolean hasFailed() {
    return !success;
  }

  public int getWriteCount() {
    // Adds creates, updates, conflicts and files, but not dataCount: 2 + 3 + 1 + 4 gives 10.
    return getCreateCount() + getUpdateCount() + getConflictCount() + getFileCount();
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public ImportSource getSource() {
    return source;
  }

  public void setSource(ImportSource source) {
    this.source = source;
  }

  public String getBatch() {
    return batch;
  }

  public void setBatch(String batch) {
    this.batch = batch;
  }

  public int getDataCount() {
    return dataCount;
  }

  public void setDataCount(int dataCount) {
    this.dataCount = dataCount;
  }

  public int getCreateCount() {
    return createCount;
  }

  public void setCreateCount(int createCount) {
    this.createCount = createCount;
  }

  public int getUpdateCount() {
    return updateCount;
  }

  public void setUpdateCount(int updateCount) {
    this.updateCount = updateCount;
  }

  public int getConflictCount() {
    return conflictCount;
  }

  public void setConflictCount(int conflictCount) {
    this.conflictCount = conflictCount;
  }

  public int getFileCount() {
    return fileCount;
  }

  public void setFileCount(int fileCount) {
    this.fileCount = fileCount;
  }

  public int getFileErrorCount() {
    return fileErrorCount;
  }

  public void setFileErrorCount(int fileErrorCount) {
    this.fileErrorCount = fileErrorCount;
  }

  public void setEndTime(long endTime) {
    // Without a positive start time, time keeps its previous value; a start of 1000 and an end of
    // 1250 give 250.
    if (startTime > 0) {
      time = endTime - startTime;
    }
  }

  public String getErrorMsg() {
    if (errorMsg != null) {
      // Rewrites the stored message in place, turning each CR or LF into a space, so "a\r\nb"
      // becomes "a  b".
      errorMsg = errorMsg.replaceAll("[\\n\\r]", " ");
    }
    return errorMsg;
  }

  public void setErrorMsg(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  public Date getImportDate() {
    return importDate;
  }

  public void setImportDate(Date importDate) {
    this.importDate = importDate;
  }

  public boolean isMilestoneAdded() {
    return milestoneAdded;
  }

  public void setMilestoneAdded(boolean milestoneAdded) {
    this.milestoneAdded = milestoneAdded;
  }

}
