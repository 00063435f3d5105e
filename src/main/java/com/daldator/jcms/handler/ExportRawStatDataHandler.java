/*
 * Collects the settings for a raw statistics data export from a form and starts the export.
 * Setters parse the submitted dates, workspace, mail notification flag, export type and
 * compression choice into one shared ExportParameters object. processAction checks access rights,
 * lets the chosen export handler read its own parameters, then validates everything. processExport
 * registers those parameters under a generated token in the logged member's extra info, opens the
 * output file under the stat export work directory, and starts a StatExporter on it. Date parse
 * failures are kept as flags that validation reads later.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.stat.ExportParameters;
import com.daldator.jcms.stat.RawDataExportHandler;
import com.daldator.jcms.stat.RawDataExportManager;
import com.daldator.jcms.stat.StatExporter;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExportRawStatDataHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 72474 $";

  private static final Logger logger = Logger.getLogger(ExportRawStatDataHandler.class);

  private ExportParameters params = new ExportParameters();
  /**
   * Cleared by setBeginDate when parsing fails. validateParameters starts from this flag, so an
   * unparseable date fails validation even if params still holds a date.
   */
  private boolean isBeginDateValidated = true;
  private boolean isEndDateValidated = true;
  private String exportHandlerKey;
  /**
   * Holds a compression choice made before any export handler was selected. setExportHandlerKey
   * applies it to the new clone and then nulls it. It starts as false, so a handler chosen without
   * this setter ever being called gets compression turned off.
   */
  private Boolean temporaryUseCompressedStream = false;

  public ExportParameters getParams() {
    return params;
  }

  public void setParams(ExportParameters params) {
    this.params = params;
  }

  public Date getAvailableBeginDate() {
    return params.getBeginDate();
  }

  public Date getAvailableEndDate() {
    return params.getEndDate();
  }

  public Workspace getAvailableStatWS() {
    return params.getWorkspace();
  }

  public boolean isAvailableMailNotification() {
    return params.isMailNotification();
  }

  /**
   * Returns the same value as isAvailableMailNotification, under a get-prefixed name.
   */
  public boolean getAvailableMailNotification() {
    return params.isMailNotification();
  }

  public String getAvailableExportHandlerKey() {
    return exportHandlerKey;
  }

  public RawDataExportHandler getAvailableExportHandler() {
    return params.getExportHandler();
  }

  public String getToken() {
    return params.getToken();
  }

  public boolean getAvailableExportHandlerUseCompressedStream() {
    // Reports false while no export handler is selected.
    return params.getExportHandler() == null ? false : params.getExportHandler().isUseCompressStream();
  }

  public void setExportHandlerKey(String key) {
    // Looks up the handler registered under key and stores a clone, so the output stream,
    // compression flag and parameters set later go onto the clone rather than the registry's
    // instance.
    Map<String, RawDataExportHandler> handlerList = RawDataExportManager.getInstance().getHandlers();
    if (handlerList != null) {
      // The handler is replaced only when the key differs from the current handler's key, so
      // resubmitting the same key keeps the settings already on the existing clone. An unknown key
      // stores a null handler.
      if (params.getExportHandler() == null || params.getExportHandler().getKey() == null
          || !params.getExportHandler().getKey().equals(key)) {
        try {
          RawDataExportHandler handler = handlerList.get(key);
          params.setExportHandler(handler == null ? null : (RawDataExportHandler) handler.clone());
          // handler is non-null here, so the clone exists; the pending choice is applied once and
          // then cleared.
          if (handler != null && temporaryUseCompressedStream != null) {
            params.getExportHandler().setUseCompressStream(temporaryUseCompressedStream);
            temporaryUseCompressedStream = null;
          }
        } catch (CloneNotSupportedException ex) {
          String errorMsg = glp("ui.statreport.exportRawData.CannotCloneHandler");
          logger.error(errorMsg);
          addMsg(request, new JcmsMessage("exportHandlerKey", JcmsMessage.Level.ERROR, errorMsg));
        }
      }
    } else {
      String errorMsg = glp("ui.statreport.exportRawData.HandlersNotConfigured");
      logger.warn(errorMsg);
      addMsg(request, new JcmsMessage("exportHandlerKey", JcmsMessage.Level.WARN, errorMsg));
    }
    // The key is recorded even when the lookup failed or no handlers are configured, so
    // getAvailableExportHandlerKey echoes the submitted value.
    exportHandlerKey = key;
  }

  public void setExportHandlerUseCompressedStream(String useCompressedStream) {
    // This follows checkbox semantics: only "on" means true, and a null argument throws
    // NullPointerException.
    boolean useStream = useCompressedStream.equals("on");
    if (params.getExportHandler() != null) {
      params.getExportHandler().setUseCompressStream(useStream);
      temporaryUseCompressedStream = null;
    } else {
      // No handler yet, so the choice waits until setExportHandlerKey creates one.
      temporaryUseCompressedStream = new Boolean(useStream);
    }
  }

  public void setMailNotification(String mailNotification) {
    boolean useStream = mailNotification.equals("on");
    params.setMailNotification(useStream);
  }

  public void setStatWS(String workspaceName) {
    // processExport names the file for all workspaces when the stored workspace is null.
    Workspace ws = channel.getWorkspace(workspaceName);
    params.setWorkspace(ws);
  }

  public void setBeginDate(final String beginDate) {
    try {
      // Parsed with the channel's date format for the user's language, after trimming surrounding
      // whitespace.
      Date d = channel.getDateFormat(userLang).parse(beginDate.trim());
      Calendar beginCal = Calendar.getInstance(userLocale);
      beginCal.setTime(d);
      // Truncates to the start of the day in the user's locale calendar; for example, a parsed
      // 14:30:12 becomes 00:00:00 on the same day. The MILLISECOND field is left as parsed.
      beginCal.set(Calendar.HOUR_OF_DAY, 0);
      beginCal.getTime();
      beginCal.set(Calendar.MINUTE, 0);
      beginCal.getTime();
      beginCal.set(Calendar.SECOND, 0);
      d = beginCal.getTime();
      params.setBeginDate(d);
    } catch (ParseException e) {
      // The message attaches to the beginDate field and appends the parser's own error text.
      isBeginDateValidated = false;
      StringBuilder rq = new StringBuilder();
      rq.append(glp("ui.statreport.exportRawData.invalidParameter", glp("ui.statreport.exportRawData.beginDate")));
      rq.append(":");
      rq.append(e.getLocalizedMessage());
      addMsg(request, new JcmsMessage("beginDate", JcmsMessage.Level.WARN, rq.toString()));
    }
  }

  public void setEndDate(String endDate) {
    try {
      Date d = channel.getDateFormat(userLang).parse(endDate.trim());
      Calendar endCal = Calendar.getInstance(userLocale);
      endCal.setTime(d);
      // Set the end of the day
      endCal.set(Calendar.HOUR_OF_DAY, 23);
      endCal.set(Calendar.MINUTE, 59);
      endCal.set(Calendar.SECOND, 59);
      d = endCal.getTime();
      params.setEndDate(d);
    } catch (ParseException e) {
      // Read by validateParameters, so a bad end date fails validation even if an earlier value is
      // still in params.
      isEndDateValidated = false;
      StringBuilder rq = new StringBuilder();
      rq.append(glp("ui.statreport.exportRawData.invalidParameter", glp("ui.statreport.exportRawData.endDate")));
      rq.append(":");
      rq.append(e.getLocalizedMessage());
      addMsg(request, new JcmsMessage("endDate", JcmsMessage.Level.WARN, rq.toString()));
    }
  }

  /**
   * Labels are localized from each handler's own key, in map iteration order. Null values are
   * skipped here while getExportTypeValues skips null keys, so the two arrays line up only when
   * neither skips an entry.
   */
  public String[] getExportTypeLabels() {
    Map<String, RawDataExportHandler> exportHandlers = RawDataExportManager.getInstance().getHandlers();
    LinkedList<String> result = new LinkedList<>();
    for (Map.Entry<String, RawDataExportHandler> entry : exportHandlers.entrySet()) {
      if (entry != null && entry.getValue() != null) {
        result.add(glp(entry.getValue().getKey()));
      }
    }
    return result.toArray(new String[result.size()]);
  }

  public String[] getExportTypeValues() {
    Map<String, RawDataExportHandler> exportHandlers = RawDataExportManager.getInstance().getHandlers();
    LinkedList<String> result = new LinkedList<>();
    for (Map.Entry<String, RawDataExportHandler> entry : exportHandlers.entrySet()) {
      if (entry != null && entry.getKey() != null) {
        result.add(entry.getKey());
      }
    }
    return result.toArray(new String[result.size()]);
  }

  /**
   * Returns a new map with null keys dropped, so putting into or removing from the result leaves
   * the manager's map unchanged.
   */
  public Map<String, RawDataExportHandler> getExportType() {
    Map<String, RawDataExportHandler> exportHandlers = RawDataExportManager.getInstance().getHandlers();
    Map<String, RawDataExportHandler> result = new HashMap<>();
    for (Map.Entry<String, RawDataExportHandler> entry : exportHandlers.entrySet()) {
      if (entry != null && entry.getKey() != null) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  @Override
  public boolean processAction() throws IOException {
    // Access is granted to a global admin, an admin of the current workspace, or a holder of
    // either stat-report right. Otherwise a forbidden response is sent and true is returned
    // without validating.
    boolean isManagerWS = loggedMember != null && loggedMember.isAdmin(workspace);
    if (!isAdmin && !isManagerWS && !checkAccess("admin/reporting/stat-report")
        && !checkAccess("admin-ws/reporting/stat-report")) {
      sendForbidden();
      return true;
    }

    // The handler reads its extra fields from this form before validation, so its
    // validateParameters sees them.
    setHandlerParams();
    return validateParameters();
  }

  private void setHandlerParams() {
    if (params.getExportHandler() != null) {
      params.getExportHandler().setParameters(this);
    }
  }

  private boolean validateParameters() {
    // Every check runs and adds its own session message, so all problems are reported together
    // instead of stopping at the first.
    boolean valid = isBeginDateValidated && isEndDateValidated;
    if (Util.isEmpty(params.getBeginDate())) {
      addMsgSession(request,
          new JcmsMessage("beginDate", JcmsMessage.Level.WARN,
              glp("msg.edit.empty-field", glp("ui.statreport.exportRawData.beginDate"))));
      valid = false;
    }
    if (Util.isEmpty(params.getEndDate())) {
      addMsgSession(request,
          new JcmsMessage("endDate", JcmsMessage.Level.WARN,
              glp("msg.edit.empty-field", glp("ui.statreport.exportRawData.endDate"))));
      valid = false;
    }
    // Begin must be strictly before end, so equal instants fail. The same day in both fields gives
    // 00:00:00 and 23:59:59, which passes.
    if (params.getBeginDate() != null && params.getEndDate() != null
        && params.getBeginDate().getTime() >= params.getEndDate().getTime()) {
      addMsgSession(request, new JcmsMessage(null, JcmsMessage.Level.WARN,
          glp("ui.statreport.exportRawData.startMustBeBeforeEndDate")));
      valid = false;
    }

    if (Util.isEmpty(params.getExportHandler())) {
      addMsgSession(request, new JcmsMessage("exportHandlerKey", JcmsMessage.Level.WARN, glp(
          "ui.statreport.exportRawData.invalidParameter", glp("ui.statreport.exportRawData.exportType"))));
      valid = false;
    }
    boolean validHandler = true;
    // The handler's own validation runs even when the generic checks above have already failed.
    if (params.getExportHandler() != null) {
      validHandler = params.getExportHandler().validateParameters(this);
    }

    return valid && validHandler;
  }

  /**
   * Stores the parameters in the member's map, keyed by a token, creates the export file
   * and starts the stat exporter.
   * @throws IOException
   */
  public void processExport() throws IOException {

    // The member's pending exports live in a map in extra info, keyed by token, and the map is
    // created on the first export.
    @SuppressWarnings("unchecked")
    HashMap<String, Object> rawExportParamsMap = (HashMap<String, Object>) loggedMember
        .getExtraInfo("rawExportParamsMap");
    if (rawExportParamsMap == null) {
      rawExportParamsMap = new HashMap<>();
      loggedMember.setExtraInfo("rawExportParamsMap", rawExportParamsMap);
    }

    // Generate token
    String token = buildToken();
    synchronized (rawExportParamsMap) {
      // params is stored by reference before the token, file and exporter are set on it below, so
      // entries read later from the map carry those fields.
      rawExportParamsMap.put(token, params);
    }

    // Set filename base
    StringBuilder filenameBase = new StringBuilder("accessRawData_");
    if (params.getWorkspace() == null) {
      filenameBase.append("All_Workspaces_");
    } else {
      // Slashes and backslashes in the title become underscores, so the title cannot add directory
      // levels to the file name.
      filenameBase.append(params.getWorkspace().getTitle(userLang).replace('/', '_').replace('\\', '_')).append("_");
    }
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm");
    filenameBase.append(sdf.format(params.getBeginDate())).append("_");
    filenameBase.append(sdf.format(params.getEndDate()));
    // The handler gets this base, for example accessRawData_All_Workspaces_<begin>_<end>. The file
    // on disk also appends the token and extension directly, with no separator.
    String fileNameBase = filenameBase.toString();

    // A compressed stream forces .zip in place of the handler's own extension.
    String ext = params.getExportHandler().isUseCompressStream() ? ".zip" : params.getExportHandler().getFileExtension();
    filenameBase.append(token).append(ext);
    File rawDataFile = new File(channel.getJcmsWorkPath(StatExporter.RAW_EXPORT_DIR), filenameBase.toString());

    // Set file to params
    params.getExportHandler().setOut(new FileOutputStream(rawDataFile));
    params.getExportHandler().setUserLang(userLang);
    params.getExportHandler().setFilenameBase(fileNameBase);

    // Set token to params
    params.setToken(token);
    // Add token as request attribute too
    request.setAttribute("token", token);

    // Set exported file to params
    params.setExportedFile(rawDataFile);

    // Instantiate linked exporter to params
    StatExporter linkedExporter = new StatExporter(params.getBeginDate().getTime(), params.getEndDate().getTime(),
        params.getWorkspace(), params.getExportHandler(), params.isMailNotification(), loggedMember, params.getToken());
    // The exporter is kept in params, so it can be reached through the token entry in the member's
    // map.
    params.setLinkedExporter(linkedExporter);

    // Start exporter
    linkedExporter.start();

    // Give the exporter a short head start
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      // An interruption is only printed; the method still returns normally after the exporter has
      // started.
      e.printStackTrace();
    }

  }

  private String buildToken() {
    // The token combines the member id, the current time in milliseconds and a random double below
    // 1000, then passes through Util.buildID.
    StringBuffer token = new StringBuffer(loggedMember.getId());
    token.append("_");
    token.append(Long.toString(new Date().getTime())).append("_").append(Double.toString((Math.random() * 1000)));
    return Util.buildID(token.toString());
  }

}
