/*
 * Serves the alert top bar, paging through alerts by a cursor date and building the JSON that asks
 * the client for the next page. A request with the alertTopbarMoreDate parameter is a follow-up
 * page, and its value is parsed into moreDate. A request without that parameter counts as the
 * first load. getMoreAlertParams takes the creation date of the last alert in the current page and
 * encodes it in milliseconds, so the next request continues from there.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.HttpUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class AlertTopbarHandler extends AlertHandler {

  public static final String REVISION = "$Revision: 99091 $";

  private static final Logger LOGGER = Logger.getLogger(AlertTopbarHandler.class);

  public static final String PARAM_MORE_DATE        = "alertTopbarMoreDate";

  public static final String PARAM_ALERTS           = "alerts";

  public static final String OP_READ                = "opRead";
  public static final String OP_UNREAD              = "opUnread";
  public static final String OP_READ_ALL            = "opReadAll";

  private static final int DEFAULT_PAGE_SIZE = 10;

  @Override
  public boolean processAction() throws IOException {
    super.processAction();

    // When data writes are disabled, the handler reports that no action was taken and skips the
    // member check entirely.
    if (!channel.isDataWriteEnabled()) {
      return false;
    }

    if (!validateMember()) {
      // Returning true after the forbidden response tells the caller that the request is fully
      // handled.
      sendForbidden();
      return true;
    }

    return false;
  }

  public void setAlertTopbarMoreDate(String t) {
    // A non-numeric value throws NumberFormatException. Zero or negative times leave any earlier
    // moreDate as it was.
    long time = Long.parseLong(t);
    if (time > 0) {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(time);
      this.moreDate = c.getTime();
    }
  }

  @Override
  public String getMoreAlertParams() {
    Map<String, String> params = new HashMap();
    // The cursor is the creation date of the last alert in the page. For example, a page ending at
    // an alert created at 5000 ms yields alertTopbarMoreDate=5000. An empty page adds no
    // parameter.
    Date moreDate = Util.notEmpty(this.getAlertsPageResult().getResultList()) ? ((Alert) Util.getLast(this.getAlertsPageResult().getResultList())).getCdate() : null;
    if (moreDate != null) {
      params.put(AlertTopbarHandler.PARAM_MORE_DATE, String.valueOf(moreDate.getTime()));
    }

    Map<String, Object> jsonData = new HashMap();
    jsonData.put("params", params);
    jsonData.put("topbarAlertMore", true);

    String res = "";
    try {
      res = new ObjectMapper().writeValueAsString(jsonData);
    } catch (IOException e) {
      // A serialization failure returns null, not the empty string.
      return null;
    }
    return res;
  }

  public boolean isFirstLoad() {
    return !HttpUtil.hasParameter(request, PARAM_MORE_DATE);
  }

  public boolean isMoreRequest() {
    return HttpUtil.hasParameter(request, PARAM_MORE_DATE);
  }

  // Number of alerts per page.
  protected int pageSize = DEFAULT_PAGE_SIZE;

  /**
   * For example, "abc" keeps the current size, while "0" or "-3" resets it to 10.
   */
  public void setAlertTopbarPager_pageSize(String pageSizeStr) {
    try {
      pageSize = Integer.parseInt(pageSizeStr);
    } catch (NumberFormatException e) {
      // Keep the current page size
    }

    // if pageSize <= 0 fall back to the default page size
    if (pageSize <= 0) {
      pageSize = DEFAULT_PAGE_SIZE;
    }
  }

  @Override
  public int getPageSize() {
    return pageSize;
  }
}
