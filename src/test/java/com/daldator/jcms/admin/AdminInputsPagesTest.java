/*
 * Tests administration pages by driving them through a logged-in WebSession and then checking the
 * result both in the rendered HTML and in the program's own objects. The pages covered are a
 * member, a group, a workflow, skip links, a deployment-manager upgrade, an import source and two
 * tags. The upgrade tests share three helpers. site builds a throwaway web app next to the running
 * one, upgradePackage zips changed files with base and delta signatures, and postZip uploads that
 * zip as a multipart form. Each test that changes shared state undoes it afterwards: a reverted
 * workflow, a deleted site directory, or members disabled after each test.
 */
package com.daldator.jcms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.io.IOUtil;
import com.daldator.io.Signature;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.WFState;
import com.daldator.jcms.WFTransition;
import com.daldator.jcms.WebAppInfo;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.a11y.avoidancelinks.AvoidanceLinkManager;
import com.daldator.jcms.mashup.ImportSource;
import com.daldator.jcms.mashup.ImportStatus;
import com.daldator.jcms.test.WebApp;
import com.daldator.jcms.test.WebSession;
import com.daldator.util.JProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

/**
 * The administration pages that offer what their handlers read: a member, a group and
 * a workflow edited from their pages, the skip links saved through the properties, the upgrade of
 * a web app from a package of the deployment manager; and the import source and the tags that
 * the pages use.
 */
public class AdminInputsPagesTest {

  /**
   * Password used for both the refused "admin" login and the created "reader37" member; it is sent
   * twice because the page compares password1 with password2.
   */
  private static final String PASSWORD = "Reader-37pw!";

  /**
   * Runs after every test so that the member created with the login "reader37" is disabled whether
   * the test passed or not.
   */
  @After
  public void disableMembers() {
    AdminPages.disableMembers("reader37");
  }

  @Test
  public void theMemberPageRefusesOnceAndSavesTheReadCategories() throws Exception {
    WebSession browser = AdminPages.admin();
    Channel channel = Channel.getChannel();
    // The login "admin" is already taken, so this create must be refused with no side effect.
    String refused = browser.submit("admin/editMember.jsp", "admin/editMember.jsp", "mbrLogin", "admin", "name", "Twice", "password1",
        PASSWORD, "password2", PASSWORD, "alertLevels", "any", "alertDomainNames", "", "opCreate", "true");
    // The refusal message must appear exactly once: splitting with limit -1 on a page holding it
    // once gives 2 pieces, hence a count of 1. A message rendered twice would give 3 pieces and a
    // count of 2.
    assertEquals(refused, 1, refused.split("The login \"admin\" is already used.", -1).length - 1);
    // Checks that the refusal comes from the duplicate login and not from a lost session.
    assertFalse(refused, refused.contains("Wrong login or password."));

    // The root category id is posted as readcids, then checked both in the member's read category
    // set and as a checked box when the form is read back.
    String root = channel.getRootCategory().getId();
    browser.submit("admin/editMember.jsp", "admin/editMember.jsp", "mbrLogin", "reader37", "password1", PASSWORD, "password2", PASSWORD,
        "name", "Reader", "jobTitle", "Reader", "readcids", root, "alertLevels", "any", "alertDomainNames", "", "opCreate", "true");
    Member member = channel.getMemberFromLogin("reader37");
    assertEquals("Reader", member.getJobTitle());
    assertTrue(member.getReadCategorySet().contains(channel.getRootCategory()));
    String form = browser.get("admin/editMember.jsp?id=" + member.getId());
    assertTrue(form, form.contains("name=\"readcids\" value=\"" + root + "\" checked"));
  }

  @Test
  public void aGroupEditedAndDeletedReturnsToTheGroupList() throws Exception {
    WebSession browser = AdminPages.admin();
    Channel channel = Channel.getChannel();
    Group group = new Group();
    group.setName("Edited37");
    group.checkAndPerformCreate(channel.getDefaultAdmin());
    String page = "admin/editGroup.jsp?id=" + group.getId();
    // An update that succeeds returns to the group list rather than to the edit form, which the
    // heading check below detects.
    String list = browser.submit(page, "admin/editGroup.jsp", "ldapDN", "cn=edited37,dc=example,dc=com", "opUpdate", "true");
    assertTrue(list, list.contains("<h1>Groups</h1>"));
    assertEquals("cn=edited37,dc=example,dc=com", channel.getGroup(group.getId()).getLdapDN());
    list = browser.submit(page, "admin/editGroup.jsp", "opDelete", "true");
    assertTrue(list, list.contains("<h1>Groups</h1>"));
    // After opDelete the channel no longer finds the group by its id.
    assertNull(channel.getGroup(group.getId()));
  }

  @Test
  public void aWorkflowGetsAStateWithAReminderAndATransition() throws Exception {
    WebSession browser = AdminPages.admin();
    // The editor page is read before the posts so that they act on the "validation" workflow shown
    // in the editor.
    browser.get("admin/wfEditor.jsp?id=validation");
    try {
      // Adds state -55, labelled "Checked", with a reminder of 30; the number is read back through
      // getReminder below.
      browser.post("admin/wfEditor.jsp", "id", "validation", "pstatus", "-55", "stateLabel", "Checked", "inWorkers", "true",
          "reminder", "30", "opAddState", "true");
      // The field name names the role and the source state -100, and its value -55 is the target
      // state. Posting it with opUpdateMatrix creates that transition, and the page must show it
      // checked.
      String page = browser.post("admin/wfEditor.jsp", "id", "validation", "trans.validation-validator.-100", "-55", "opUpdateMatrix", "true");
      assertTrue(page, page.contains("name=\"trans.validation-validator.-100\" value=\"-55\" checked"));
      Workflow workflow = WorkflowManager.getInstance().getCopyWorkflow("validation");
      WFState checked = workflow.getState(-55);
      assertEquals(30, checked.getReminder());
      // The first transition of state -100 must be the one just added: it points to the very
      // WFState object of state -55, compared by identity, and it includes the validator role.
      WFTransition transition = workflow.getState(-100).getTransitionSet().iterator().next();
      assertTrue(transition.getTarget() == checked && transition.contains(workflow.getRoleByRoleId("validator")));
    } finally {
      // Reverts the workflow even when an assertion fails, so later tests see the "validation"
      // workflow without the added state.
      browser.post("admin/wfEditor.jsp", "id", "validation", "opRevert", "true");
    }
  }

  @Test
  public void theSkipLinksAreSavedAndTheSearchStaysOn() throws Exception {
    WebSession browser = AdminPages.admin();
    Channel channel = Channel.getChannel();
    // Recorded before the save to prove that saving skip links leaves the search types untouched.
    String typesOff = channel.getProperty("query.default.types-off", "").trim();
    String json = "{\"targets\":[{\"target\":\"#content\",\"labelML\":[{\"lang\":\"en\",\"label\":\"To the content\"}]},"
        + "{\"target\":\"#menu\",\"labelML\":[{\"lang\":\"en\",\"label\":\"To the menu\"}]}]}";
    // The form is read from the skip-link page and posted to the properties page, whose handler
    // saves the JSON.
    browser.submit("admin/avoidanceLinkAdminEdit.jsp", "admin/adminProperties.jsp", "avoidance_links", json, "opUpdate", "true");
    // The JSON holds two targets, each with one English label, so two links come back for "en".
    assertEquals(2, AvoidanceLinkManager.getInstance().getAvoidanceLinks("en").size());
    // Saving skip links also switches on the property that enables them, and the form shows that
    // as a checked box.
    assertEquals("true", channel.getProperty("a11y.avoidance-links.enabled"));
    assertEquals(typesOff, channel.getProperty("query.default.types-off", "").trim());
    String page = browser.get("admin/avoidanceLinkAdminEdit.jsp");
    assertTrue(page, page.contains("name=\"avoidance_links_enabled\" value=\"true\" checked"));
  }

  @Test
  public void aPackageOfTheDeploymentManagerUpgradesAWebApp() throws Exception {
    // One file page.txt with content "old"; the package below changes it to "new" and adds
    // added.txt.
    File site = site("page.txt", "old");
    try {
      String webappId = new WebAppInfo(site.getName(), site).getWebappId();
      WebSession browser = AdminPages.admin();
      // The CSRF token of the deployment manager page is needed by every postZip multipart upload.
      String token = AdminPages.token(browser.get("admin/deploy/deployMgr.jsp"));
      byte[] zip = upgradePackage(browser, webappId, "page.txt", "new", "added.txt", "added");

      // Applied, rolled back, then applied again and committed
      for (String end : new String[] { "Rollback", "Commit" }) {
        String diff = postZip(browser, token, webappId, zip);
        // The diff page lists both changed files as checked boxes.
        assertTrue(diff, diff.contains("value=\"/page.txt\" checked") && diff.contains("value=\"/added.txt\" checked"));
        String validated = browser.post("admin/deploy/deployMgrUpgrade.jsp", "webappId", webappId, "files", "/page.txt", "files", "/added.txt",
            "opApply", "true");
        assertTrue(validated, validated.contains("Upgraded (u37) was upgraded.") && validated.contains("<li>/added.txt (source created)</li>"));
        // Applying writes the new content right away, before any commit or rollback.
        assertEquals("new", new String(Files.readAllBytes(new File(site, "page.txt").toPath()), StandardCharsets.UTF_8));
        // Builds opRollback in the first round and opCommit in the second.
        String ended = browser.post("admin/deploy/deployMgrUpgrade.jsp", "webappId", webappId, "op" + end, "true");
        if (end.equals("Rollback")) {
          assertTrue(ended, ended.contains("The upgrade of Upgraded (u37) was rolled back."));
          // A file the upgrade created is removed by rollback, while a file it changed gets its
          // old content back.
          assertFalse(new File(site, "added.txt").exists());
          assertEquals("old", new String(Files.readAllBytes(new File(site, "page.txt").toPath()), StandardCharsets.UTF_8));
        } else {
          assertTrue(ended, ended.contains("The upgrade of Upgraded (u37) was committed."));
        }
      }
    } finally {
      // Removes the site directory even when an assertion fails, so the next call to site starts
      // empty.
      IOUtil.deepDelete(site);
    }
  }

  @Test
  public void theRollbackOfAPackageThatFillsAnEmptyFileLeavesItEmpty() throws Exception {
    // blank.css exists with zero bytes, so the package fills an empty file rather than creating
    // one.
    File site = site("blank.css", "", "page.txt", "old");
    try {
      String webappId = new WebAppInfo(site.getName(), site).getWebappId();
      WebSession browser = AdminPages.admin();
      String token = AdminPages.token(browser.get("admin/deploy/deployMgr.jsp"));
      postZip(browser, token, webappId, upgradePackage(browser, webappId, "blank.css", "p { margin: 0 }", "page.txt", "new", "added.txt", "added"));
      browser.post("admin/deploy/deployMgrUpgrade.jsp", "webappId", webappId, "files", "/blank.css", "files", "/page.txt", "files", "/added.txt",
          "opApply", "true");
      String ended = browser.post("admin/deploy/deployMgrUpgrade.jsp", "webappId", webappId, "opRollback", "true");
      assertTrue(ended, ended.contains("The upgrade of Upgraded (u37) was rolled back."));
      // After rollback blank.css must still exist with length 0, which is not the same as being
      // removed like added.txt.
      assertTrue(new File(site, "blank.css").isFile() && new File(site, "blank.css").length() == 0);
      assertEquals("old", new String(Files.readAllBytes(new File(site, "page.txt").toPath()), StandardCharsets.UTF_8));
      assertFalse(new File(site, "added.txt").exists());
    } finally {
      IOUtil.deepDelete(site);
    }
  }

  /** The web app upgrade37-site (the Channel "Upgraded", urid u37) with the files given (path, content). */
  private static File site(String... files) throws Exception {
    // Called only for its effect, with its value dropped, before the channel's paths are read.
    WebApp.url();
    // A sibling of the running web app's directory, so the site sits beside it and not inside it.
    File site = new File(new File(Channel.getChannel().getWebappPath()).getParentFile(), "upgrade37-site");
    // Clears any leftover from an earlier run before the directories are rebuilt.
    IOUtil.deepDelete(site);
    new File(site, "WEB-INF/daldator").mkdirs();
    new File(site, "WEB-INF/data").mkdirs();
    // The channel name "Upgraded" and urid "u37" set here are what the upgrade pages print, as in
    // "Upgraded (u37) was upgraded."
    Files.write(new File(site, "WEB-INF/data/custom.prop").toPath(), "channel.name: Upgraded\nchannel.urid: u37\n".getBytes(StandardCharsets.UTF_8));
    // The arguments come in pairs: files[i] is a path relative to the site and files[i + 1] its
    // content. An odd count fails with ArrayIndexOutOfBoundsException.
    for (int i = 0; i < files.length; i += 2) {
      Files.write(new File(site, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
    }
    return site;
  }

  /** The package of the files given (path, content) on the signature of the web app that the deployment manager makes. */
  private static byte[] upgradePackage(WebSession browser, String webappId, String... files) throws Exception {
    // The body of the page returned by opSign is used as the base signature of the site as it is
    // now.
    String base = browser.post("admin/deploy/deployMgr.jsp", "webappId", webappId, "opSign", "true");
    // The files changed in a copy for development, and their signature
    File dev = new File(new File(Channel.getChannel().getWebappPath()).getParentFile(), "upgrade37-dev");
    // The development copy holds only the changed files. It is rebuilt empty each time and deleted
    // in the finally block.
    IOUtil.deepDelete(dev);
    dev.mkdirs();
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      for (int i = 0; i < files.length; i += 2) {
        // Each file goes both to the development copy, which is signed below, and into the zip,
        // which is uploaded.
        Files.write(new File(dev, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        out.putNextEntry(new ZipEntry(files[i]));
        out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
      }
      ByteArrayOutputStream delta = new ByteArrayOutputStream();
      // The delta signature is computed over the development copy with the same channel name and
      // urid as the site.
      Signature.generate(dev, "Upgraded", "u37", "source", null).write(delta);
      // The two signatures go into the zip under WEB-INF/deploy, next to the changed files.
      String[][] entries = { { "WEB-INF/deploy/signature_base.xml", base }, { "WEB-INF/deploy/signature_delta.xml", delta.toString("UTF-8") } };
      for (String[] entry : entries) {
        out.putNextEntry(new ZipEntry(entry[0]));
        out.write(entry[1].getBytes(StandardCharsets.UTF_8));
      }
    } finally {
      IOUtil.deepDelete(dev);
    }
    // Read only after the try-with-resources has closed the ZipOutputStream, which writes the end
    // of the archive; earlier bytes would not form a complete zip.
    return zip.toByteArray();
  }

  /** Uploads the package as the upgrade page's form does; the page at the end of the redirects. */
  private static String postZip(WebSession browser, String token, String webappId, byte[] zip) throws Exception {
    // The boundary separates the parts of the body and must not occur inside any of them.
    String boundary = "----admin-inputs-test";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Sent as name and value pairs, with the CSRF token first, before the file part.
    String[] fields = { "csrftoken", token, "webappId", webappId, "opUpload", "true" };
    for (int i = 0; i < fields.length; i += 2) {
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
          .getBytes(StandardCharsets.UTF_8));
    }
    // The file part carries the zip bytes as they are, declared as application/zip.
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upgrade.zip\"\r\n"
        + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(zip);
    // The leading CRLF ends the file part, and the boundary followed by "--" closes the body.
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return browser.send(HttpRequest.newBuilder(WebSession.uri("admin/deploy/deployMgrUpgrade.jsp"))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();
  }

  @Test
  public void aSourceWithoutQueryStringIsImportedAgainFromItsLastDate() throws Exception {
    WebApp.url();
    Channel channel = Channel.getChannel();
    // The feed is written into the web app root so that the source URL below resolves instead of
    // returning 404.
    Files.write(new File(channel.getWebappPath(), "pagesTestFeed37.xml").toPath(),
        "<dataset sourceName='Remote37' sourceUrl='http://remote37.example/' lang='en'></dataset>".getBytes(StandardCharsets.UTF_8));
    // A source imported before: its last import date is kept in its file
    File dateFile = new File(channel.getDataPath("mashup/import/sources/feed37.txt"));
    dateFile.getParentFile().mkdirs();
    Files.write(dateFile.toPath(), "2026-01-01T00:00:00Z".getBytes(StandardCharsets.UTF_8));
    JProperties props = new JProperties();
    props.setProperty("name", "Feed 37");
    props.setProperty("url", WebApp.url() + "/pagesTestFeed37.xml");
    // Runs the import directly through ImportSource instead of through a page.
    ImportStatus status = new ImportSource("feed37", props).importData();
    // The query string is added to a URL that had none, starting with "?". The begin date is the
    // stored date plus one second, with its colons encoded as %3A.
    assertTrue(status.getUrl(), status.getUrl().endsWith("/pagesTestFeed37.xml?dateType=mdate&beginDateW3c=2026-01-01T00%3A00%3A01Z"));
    // String.valueOf turns a null error message into text, so contains can be called on it.
    assertFalse(status.getErrorMsg(), String.valueOf(status.getErrorMsg()).contains("HTTP 404"));
  }

  @Test
  public void aQueryWithoutDataSourceAndACarouselWithItsVariableRender() throws Exception {
    WebApp.url();
    // The JSP is written into the web app root, so an anonymous session can request it by its
    // name.
    File page = new File(Channel.getChannel().getWebappPath(), "pagesTestTags37.jsp");
    // sqlquery has no data source, so its result holds an exception printed between brackets. The
    // carousel exposes each element as item, and the page prints whether item is the root category
    // itself.
    Files.write(page.toPath(), ("<%@ include file=\"/jcore/doInitPage.jsp\" %>"
        + "<daldator:sqlquery name=\"result\" query=\"SELECT 1\"/>[<%= ((SQLQueryResult) pageContext.getAttribute(\"result\")).getException() %>]"
        + "<daldator:carousel_data collection='<%= Arrays.asList(channel.getRootCategory()) %>' var=\"item\">(<%= item == channel.getRootCategory() %>)</daldator:carousel_data>")
        .getBytes(StandardCharsets.UTF_8));
    String rendered = new WebSession().get("pagesTestTags37.jsp");
    assertTrue(rendered, rendered.contains("[java.sql.SQLException: Unknown data source null]"));
    assertTrue(rendered, rendered.contains("(true)"));
  }

  /**
   * Bytes that are not a zip are posted through the same upload form as a real package and must be
   * refused.
   */
  @Test
  public void anUpgradePackageThatIsNotAnArchiveIsRefused() throws Exception {
    File site = site("page.txt", "old");
    try {
      String webappId = new WebAppInfo(site.getName(), site).getWebappId();
      WebSession browser = AdminPages.admin();
      String token = AdminPages.token(browser.get("admin/deploy/deployMgr.jsp"));
      String page = postZip(browser, token, webappId, "not an archive".getBytes(StandardCharsets.UTF_8));
      assertTrue(page, page.contains("The uploaded file is not valid."));
    } finally {
      IOUtil.deepDelete(site);
    }
  }
}
