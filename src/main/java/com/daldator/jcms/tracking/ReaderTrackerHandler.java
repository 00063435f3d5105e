/*
 * Turns reader-tracking page parameters into query settings and a link for exporting the results
 * as CSV. The tab parameter picks the access type: the download tab selects download records, and
 * any other or unknown tab selects read records. Sort and reverse parameters are passed on to the
 * inherited order settings. The export URL is built once from the inherited query string and is
 * then reused.
 */
package com.daldator.jcms.tracking;

import com.daldator.util.Util;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class ReaderTrackerHandler extends ReaderTrackerQueryHandler {

  private static final Logger LOGGER = Logger.getLogger(ReaderTrackerHandler.class);

  //
  // Class constants
  //

  public static final String EXPORT_CSP_URL = "front/readerTracking/readerTrackingExportCsv.jsp";
  public static final String TAB_PARAM = "readerTrackingTab";

  //
  // Tab enum definition
  //

  public static enum Tab {
    READER("readerTab"), RECOMMEND("recommendTab"), DOWNLOAD("downloadTab");

    private String param;

    private Tab(String param) {
      this.param = param;
    }

    public boolean equalsIgnoreCase(String param) {
      return this.param.equalsIgnoreCase(param);
    }

    /**
     * The match ignores case; an unknown or null key returns null, and the caller treats that as
     * the reader tab.
     */
    public static Tab getFromKey(String key) {
      for (Tab tab : values()) {
        if (tab.param.equalsIgnoreCase(key)) {
          return tab;
        }
      }
      return null;
    }

    public String toString() {
      return param;
    }
  }

  public static final String TAB_READER = Tab.READER.toString();
  public static final String TAB_DOWNLOAD = Tab.DOWNLOAD.toString();
  public static final String TAB_RECOMMEND = Tab.RECOMMEND.toString();

  //
  // Class variables
  //

  private String exportCsvUrl;

  // Accepted Tabs
  private String readerTrackingTab;

  //
  // Accessors
  //

  public String getExportCsvUrl() {
    // The URL is only built when a tracked publication exists, and it is cached after that. A
    // filter changed after the first call therefore does not reach the URL.
    if (Util.isEmpty(exportCsvUrl) && getTrackedPub() != null) {
      // Build url
      this.exportCsvUrl = EXPORT_CSP_URL;
      this.exportCsvUrl += "?";
      this.exportCsvUrl += getQueryString();
    }

    return Util.getString(exportCsvUrl, "");
  }

  /**
   * The raw parameter is returned even when it names no known tab; the reader tab's parameter is
   * used only as the fallback.
   */
  public String getAvailableTab() {
    return Util.getString(readerTrackingTab, Tab.READER.param);
  }

  public void setReaderTrackingTab(String readerTrackingTab) {
    this.readerTrackingTab = readerTrackingTab;
    // set the right access type
    Tab tab = Tab.getFromKey(readerTrackingTab);
    if (tab != null && Tab.DOWNLOAD == tab) {
      // set a download access type
      setAccessType(ReaderTracker.ACCESS_TYPE_DOWNLOAD);
    } else {
      // default access type
      setAccessType(ReaderTracker.ACCESS_TYPE_READER);
    }
  }
  
  public void setReaderTracking_sort(String orderBy) {
    super.setOrderBy(orderBy);
  }
  
  public void setReaderTracking_reverse(String reverse) {
    super.setReverse(Util.toBoolean(reverse, false));
  }
  
  @Override
  public String toString() {
    // Only fields from this class up to ReaderTrackerQueryHandler are printed, not those of higher
    // superclasses.
    ReflectionToStringBuilder builder = new ReflectionToStringBuilder(this);
    builder.setUpToClass(ReaderTrackerQueryHandler.class);
    return builder.toString();
  }
}
