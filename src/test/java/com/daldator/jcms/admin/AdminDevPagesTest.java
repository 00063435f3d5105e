/*
 * Drives the administration pages with an admin WebSession from AdminPages, posting forms as a
 * browser would. Each test checks the returned HTML, the files the pages save under the data
 * folder, or the managers' state. Each test fetches a page with GET before posting to it, and each
 * post carries an op flag that names the action. The analytics report and the raw data export
 * finish after their response, so those tests poll up to fifty times, 100 ms apart.
 */
package com.daldator.jcms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.WFState;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.test.WebSession;
import com.daldator.jcms.workspace.Workspace;

import java.io.File;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The types, workflows and data of the administration area through their pages: a type created
 * and given a field, its save and the restart that applies it; a workflow created and edited; a
 * data inspected and exported as XML; the analytics and the raw statistics.
 */
public class AdminDevPagesTest {

  @Test
  public void aFieldIsAddedToATypeAndTheTypeEditorRestarts() throws Exception {
    WebSession browser = AdminPages.admin();
    browser.get("admin/typeListEditor.jsp");
    // An empty label is refused with a message. The same form with the label Notice then creates
    // the type.
    assertTrue(browser.post("admin/typeListEditor.jsp", "typeLabels", "", "opAdd", "true").contains("The field \"Name\" is empty."));
    String editor = browser.post("admin/typeListEditor.jsp", "typeLabels", "Notice", "opAdd", "true");
    // The type's name is taken from the hidden type input of the editor; for the label Notice it
    // comes out as Notice.
    String type = AdminPages.find("name=\"type\" value=\"([^\"]+)\"", editor);
    assertEquals("Notice", type);

    browser.get("admin/typeFieldEditor.jsp?type=Notice");
    // The field form first fails on an empty label. It then adds a text field, and the label
    // Reference gives the field name reference shown in the table.
    String empty = browser.post("admin/typeFieldEditor.jsp", "type", type, "newFieldLabels", "", "editor", "textfield", "opAdd", "true");
    assertTrue(empty, empty.contains("The field \"Label\" is empty."));
    String added = browser.post("admin/typeFieldEditor.jsp", "type", type, "newFieldLabels", "Reference", "editor", "textfield", "opAdd", "true");
    assertTrue(added, added.contains("<td>reference</td>"));

    // Saving writes the type's XML under the data folder, which must then name the new field. The
    // restart operation only asks for a server restart and links back to the type list.
    assertTrue(browser.post("admin/typeEditor.jsp", "type", type, "opSave", "true").contains("The types were saved."));
    String xml = new String(Files.readAllBytes(new File(Channel.getChannel().getDataPath("types/Notice/Notice.xml")).toPath()), StandardCharsets.UTF_8);
    assertTrue(xml, xml.contains("name=\"reference\""));
    String restart = browser.post("admin/typeEditor.jsp", "type", type, "opRestart", "true");
    assertTrue(restart, restart.contains("Restart the application server to apply the changes"));
    assertTrue(restart, restart.contains("href=\"admin/typeListEditor.jsp\""));
  }

  @Test
  public void aWorkflowIsCreatedAndEdited() throws Exception {
    WebSession browser = AdminPages.admin();
    browser.get("admin/wfList.jsp");
    // An empty label is refused. The label Review then gives a workflow whose id, Review, appears
    // in the editor link.
    assertTrue(browser.post("admin/wfList.jsp", "label", "", "type", "publish", "opAddWorkflow", "true").contains("The label of the workflow is empty."));
    String list = browser.post("admin/wfList.jsp", "label", "Review", "type", "publish", "opAddWorkflow", "true");
    assertTrue(list, list.contains("href=\"admin/wfEditor.jsp?id=Review\""));

    browser.get("admin/wfEditor.jsp?id=Review");
    // newId repeats the current id, so only the label changes.
    String edited = browser.post("admin/wfEditor.jsp", "id", "Review", "label", "Careful review", "newId", "Review", "type", "publish", "opUpdateWorkflow", "true");
    assertTrue(edited, edited.contains("<h1>Careful review</h1>"));
    // After opSave, the manager returns the new label.
    browser.post("admin/wfEditor.jsp", "id", "Review", "opSave", "true");
    assertEquals("Careful review", WorkflowManager.getInstance().getWorkflow("Review").getLabel("en"));
  }

  @Test
  public void theWorkersAlertKeepsItsRepeatTimeWhenTheWorkflowIsSavedAgain() throws Exception {
    WebSession browser = AdminPages.admin();
    browser.get("admin/wfList.jsp");
    browser.post("admin/wfList.jsp", "label", "Repeat", "type", "publish", "opAddWorkflow", "true");
    browser.get("admin/wfEditor.jsp?id=Repeat");
    // Adds state -50, labelled Waiting, with a workers' alert whose repeatTime is 45. It is then
    // saved, relabelled and saved again.
    browser.post("admin/wfEditor.jsp", "id", "Repeat", "pstatus", "-50", "stateLabel", "Waiting", "inWorkers", "true", "repeatTime", "45", "opAddState", "true");
    browser.post("admin/wfEditor.jsp", "id", "Repeat", "opSave", "true");
    browser.post("admin/wfEditor.jsp", "id", "Repeat", "label", "Repeated", "newId", "Repeat", "type", "publish", "opUpdateWorkflow", "true");
    browser.post("admin/wfEditor.jsp", "id", "Repeat", "opSave", "true");
    String xml = new String(Files.readAllBytes(new File(Channel.getChannel().getDataPath("workflows/Repeat.xml")).toPath()), StandardCharsets.UTF_8);
    // The second save must keep the repeat value. The XML is matched on the exact attribute text,
    // with a tab between type and repeat.
    assertTrue(xml, xml.contains("Repeated") && xml.contains("type='alertWorkers'\trepeat='45'"));
  }

  @Test
  public void aStateRelabelledWithItsNumberLeftEmptyKeepsItsNumber() throws Exception {
    WebSession browser = AdminPages.admin();
    browser.get("admin/wfList.jsp");
    browser.post("admin/wfList.jsp", "label", "Relabel", "type", "publish", "opAddWorkflow", "true");
    browser.get("admin/wfEditor.jsp?id=Relabel");
    browser.post("admin/wfEditor.jsp", "id", "Relabel", "pstatus", "-50", "stateLabel", "Waiting", "opAddState", "true");
    // The update posts an empty newPstatus. The state must stay at -50 with its new label, read
    // from the copy of the workflow.
    browser.post("admin/wfEditor.jsp", "id", "Relabel", "pstatus", "-50", "newPstatus", "", "stateLabel", "Still waiting", "opUpdateState", "true");
    WFState state = WorkflowManager.getInstance().getCopyWorkflow("Relabel").getState(-50);
    assertNotNull("no state -50", state);
    assertEquals("Still waiting", state.getLabel("en"));
  }

  @Test
  public void aDataIsInspectedAndExportedAsXml() throws Exception {
    WebSession browser = AdminPages.admin();
    String workspace = Channel.getChannel().getDefaultWorkspace().getId();
    browser.get("admin/editDataId.jsp");
    // An unknown id gives a not-found message. The workspace's id shows its class name, and opXml
    // returns a dataset element holding that id.
    assertTrue(browser.post("admin/editDataId.jsp", "dataId", "nothing-here", "opInspect", "true").contains("No data was found for \"nothing-here\"."));
    String inspected = browser.post("admin/editDataId.jsp", "dataId", workspace, "opInspect", "true");
    assertTrue(inspected, inspected.contains("<td>com.daldator.jcms.workspace.Workspace</td>"));
    String xml = browser.post("admin/editDataId.jsp", "dataId", workspace, "opXml", "true");
    assertTrue(xml, xml.startsWith("<dataset") && xml.contains("id='" + workspace + "'"));
  }

  @Test
  public void anAnalyticsAnalysisRunsAndItsReportShows() throws Exception {
    WebSession browser = AdminPages.admin();
    browser.get("admin/analyticsAdmin.jsp");
    assertTrue(browser.post("admin/analyticsAdmin.jsp", "beginDate", "", "endDate", "", "opSubmit", "true")
        .contains("The field \"Begin date\" is empty or not a date"));
    // Dates are posted month first; the report is expected to name the begin date as
    // year-month-day.
    String analyses = browser.post("admin/analyticsAdmin.jsp", "beginDate", "01/02/2026", "endDate", "01/03/2026", "opSubmit", "true");
    assertNotNull(analyses, AdminPages.find("(<tr class=\"analyze\">)", analyses));
    String report = null;
    // Polls until the report names the begin date. If it never does, the last report becomes the
    // failure message; report is null only before the first pass, which always runs.
    for (int i = 0; i < 50 && (report == null || !report.contains("startDate=2026-01-02")); i++) {
      Thread.sleep(100);
      report = browser.post("admin/analyticsReport.jsp", "beginDate", "01/02/2026", "endDate", "01/03/2026", "opSubmit", "true");
    }
    assertTrue(report, report.contains("<h2 class=\"report\">Access</h2>") && report.contains("startDate=2026-01-02"));
  }

  @Test
  public void theRawStatisticsOfAWorkspaceWithASlashInItsTitleAreExportedToAFileNamedByItsDays() throws Exception {
    WebSession browser = AdminPages.admin();
    Workspace workspace = Channel.getChannel().getDefaultWorkspace();
    String title = workspace.getTitle();
    // The title holds a slash, which the export's file name must replace with an underscore. The
    // old title is restored in finally.
    retitle(workspace, "Sales/Marketing");
    try {
      browser.get("admin/stat/exportRawData.jsp");
      String started = browser.post("admin/stat/exportRawData.jsp", "beginDate", "01/02/2026", "endDate", "01/03/2026", "statWS", workspace.getId(),
          "exportHandlerKey", "exportRawData.handlers.csv", "csvConfigurationFieldSeparator", ";", "csvConfigurationEscapeMode", "2",
          "csvConfigurationTextQualifier", "\"", "opExport", "true");
      // The export runs after the response, which links to a token; the file is fetched with that
      // token.
      String token = AdminPages.find("exportRawData.jsp\\?token=([^\"]+)\"", started);
      assertNotNull(started, token);
      String file = "";
      // Polls the token URL until a Content-Disposition header appears; the empty string means
      // none yet.
      for (int i = 0; i < 50 && file.isEmpty(); i++) {
        Thread.sleep(100);
        file = browser.send(HttpRequest.newBuilder(WebSession.uri("admin/stat/exportRawData.jsp?token=" + token)).GET())
            .headers().firstValue("Content-Disposition").orElse("");
      }
      // The file name joins the slash-free title, the begin day at 0000 and the end day at 2359.
      assertTrue(file, file.contains("accessRawData_Sales_Marketing_20260102-0000_20260103-2359"));
    } finally {
      retitle(workspace, title);
    }
  }

  /**
   * Renames the workspace through an update instance, performed as the default admin.
   */
  private static void retitle(Workspace workspace, String title) {
    Workspace update = (Workspace) workspace.getUpdateInstance();
    update.setTitle(title);
    update.performUpdate(Channel.getChannel().getDefaultAdmin());
  }

  @Test
  public void theRawStatisticsExportChecksItsPeriod() throws Exception {
    WebSession browser = AdminPages.admin();
    browser.get("admin/stat/exportRawData.jsp");
    // With an empty begin date, the export is refused with an empty-field message.
    String refused = browser.post("admin/stat/exportRawData.jsp", "beginDate", "", "endDate", "", "exportHandlerKey", "exportRawData.handlers.csv",
        "csvConfigurationFieldSeparator", ";", "csvConfigurationEscapeMode", "2", "csvConfigurationTextQualifier", "\"", "opExport", "true");
    assertTrue(refused, refused.contains("The field \"Begin date\" is empty."));
  }
}
