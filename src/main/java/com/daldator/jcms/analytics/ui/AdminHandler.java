/*
 * Handles the analytics administration form, which either starts an analysis over a date period or
 * deletes finished reports. The setters parse the begin and end dates with the channel's date
 * format for the user's language and pick an optional workspace. processAction reads the fields
 * those setters fill, so the setters must run first. After the access check, the analyze path is
 * tried when opSubmit is present, then the delete path when opReportDelete is present.
 */
package com.daldator.jcms.analytics.ui;

import static com.daldator.jcms.context.JcmsMessage.Level.WARN;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.AnalyzeListener;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdminHandler extends JcmsFormHandler {

  public static final String ALL_WORKSPACE = "ALL_WORKSPACE";

  private Date beginDate = null;
  private Date endDate = null;

  /**
   * Becomes false only when the matching setter fails to parse its input, so the validator can
   * skip its own generic warning.
   */
  private boolean isBeginDateValidated = true;
  private boolean isEndDateValidated = true;
  
  private Workspace workspace = null;
  
  public Date getAvailableBeginDate() {
    return beginDate;
  }
  
  public Date getAvailableEndDate() {
    return endDate;
  }
  
  public void setAnalyticsWS(String wsId) {
    workspace = channel.getData(Workspace.class, wsId);
  }

  public String getAnalyticsWS() {
    return workspace == null ? null : workspace.getId();
  }
  
  public void setBeginDate(String dateStr) {
    try {
      SimpleDateFormat formater = channel.getDateFormat(userLang);
      beginDate = formater.parse(dateStr.trim());
    } catch (ParseException e) {
      isBeginDateValidated = false;
      beginDate = null;
      StringBuilder errMsg = new StringBuilder();
      errMsg.append(glp("ui.analytics.adminHandler.invalidParameter", glp("ui.analytics.adminHandler.beginDate")));
      errMsg.append(":").append(e.getLocalizedMessage());
      addMsg(request, new JcmsMessage("beginDate", WARN, errMsg.toString()));
    }
  }

  public void setEndDate(String dateStr) {
    try {
      SimpleDateFormat formater = channel.getDateFormat(userLang);
      endDate = formater.parse(dateStr.trim());
    } catch (ParseException e) {
      isEndDateValidated = false;
      endDate = null;
      StringBuilder errMsg = new StringBuilder();
      errMsg.append(glp("ui.analytics.adminHandler.invalidDateParameter", glp("ui.analytics.adminHandler.endDate")));
      errMsg.append(":").append(e.getLocalizedMessage());
      addMsg(request, new JcmsMessage("endDate", WARN, errMsg.toString()));
    }
  }

  @Override
  public boolean processAction() throws IOException {
    // Either the global or the workspace-level analytics operation right is enough; with neither,
    // true is returned after the forbidden response so nothing else runs.
    if (!checkAccess("admin/operation/analytics") && !checkAccess("admin-ws/operation/analytics")) {
      sendForbidden(request, response);
      return true;
    }
    else if (validateAnalyticsAnalyze()) {
      return processAnalyticsAnalyze(); 
    }
    else if (validateAnalyticsDelete()) {
      return processAnalyticsDelete();
    }
    // False when the request carries neither a valid analyze submission nor a report id to delete.
    return false;
  }
  
  /**
   * Delete a report, either:
   * - a specific report (by id)
   * - all reports that are not running (param value set to "all")
   * @return true if the requested report has been deleted or if all reports were requested.
   */
  private boolean processAnalyticsDelete() {
    String opReportDelete = HttpUtil.getUntrustedStringParameter(request, "opReportDelete", null);
    AnalyticsManager manager = AnalyticsManager.getInstance();
    // The loop walks a copy, so removals made by deleteAnalyze do not change the list being
    // iterated.
    List<AnalyzeListener> analyzeList = new ArrayList<>(manager.getCurrentAnalyzeListener());
    if (Util.notEmpty(analyzeList)) {
      for (AnalyzeListener analyze : analyzeList) {
        if (analyze.isRunning()) {
          continue; // cannot delete an ongoing analyze
        }
        // With "all", every finished analysis is deleted and the loop continues; with an id, the
        // first finished match is deleted and the method returns at once. An id matching only a
        // running analysis, or nothing, ends with false.
        if ("all".equals(opReportDelete)) {
          manager.deleteAnalyze(analyze);
        }
        else if (opReportDelete.equals(analyze.getId())) {
          manager.deleteAnalyze(analyze);
          return true;
        }
      }
    }
    return "all".equals(opReportDelete);
  }
  
  private boolean validateAnalyticsDelete() {
    String opReportDelete = HttpUtil.getUntrustedStringParameter(request, "opReportDelete", null);
    if (Util.isEmpty(opReportDelete)) {
      return false;
    }
    return true;
  }

  private boolean validateAnalyticsAnalyze() { 
    
    String opSubmit = HttpUtil.getUntrustedStringParameter(request, "opSubmit", null);
    
    if (Util.isEmpty(opSubmit)) {
      return false;
    }
    
    boolean error = false;
    
    // A null date means either the parameter never reached the setter or parsing failed; a warning
    // is added only in the first case, since the setter already reported the second.
    if (beginDate == null) {
      if (isBeginDateValidated) {
        addMsg(request, new JcmsMessage("beginDate", WARN, glp("ui.analytics.adminHandler.invalidParameter", glp("ui.analytics.adminHandler.beginDate"))));
      }
      error = true;
    }
    
    if (endDate == null) {
      if (isEndDateValidated) {
        addMsg(request, new JcmsMessage("endDate", WARN, glp("ui.analytics.adminHandler.invalidParameter", glp("ui.analytics.adminHandler.endDate"))));
      }
      error = true;
    }
    
    // Both dates are checked before returning, so one request can report both missing fields.
    if (error) {
      return false;
    }
    
    // Equal dates pass, so a single-day period is accepted.
    if (beginDate.getTime() > endDate.getTime()) {
      StringBuilder errMsg = new StringBuilder();
      errMsg.append(glp("ui.analytics.adminHandler.beginDateAfterEndDateError"));
      addMsg(request, new JcmsMessage("endDate", WARN, errMsg.toString()));
      return false;
    }

    return true;
  }

  private boolean processAnalyticsAnalyze() {
    
    AnalyticsManager manager = AnalyticsManager.getInstance();
    // The sixth argument is true exactly when no workspace was chosen.
    manager.runDayAgent(beginDate, endDate, workspace, channel.getUrid(), false, (workspace == null), manager.getIgnoreBeforeDate());
    
    return true;
  }
}
