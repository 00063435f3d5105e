/*
 * Tests the administration area through its pages, as the administrator or as a plain member. Each
 * test posts an operation and checks the page that comes back, and sometimes the server state too:
 * a channel property, the reindex date, a signature file or the redirect target. Tests that leave
 * something running or written remove it themselves, such as the profiler and the witness file.
 * Members created by createMember are disabled after each test.
 */
package com.daldator.jcms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.search.LuceneDataSearchEngine;
import com.daldator.jcms.test.WebSession;

import java.io.File;
import java.nio.file.Files;
import java.net.URI;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

/**
 * The administration area through its pages: the home, the properties, the forbidden page for a
 * member who is not an administrator, and the jobs of the server (cache, profiler, search engines,
 * plugins, replication, file processor, deployment).
 */
public class AdminPagesTest {

  /**
   * Called with no logins, so it disables only the members that createMember recorded.
   */
  @After
  public void disableMembers() {
    AdminPages.disableMembers();
  }

  @Test
  public void aMemberWhoIsNotAnAdministratorIsForbidden() throws Exception {
    AdminPages.admin();
    AdminPages.createMember("notadmin", "notadmin@example.com");
    WebSession browser = AdminPages.login("notadmin", "secret");
    // The logout link proves that the member is logged in, so the refusals below come from missing
    // rights rather than from a lost session.
    assertTrue(browser.get("index.jsp").contains("href=\"front/logout.jsp\""));
    // Each of the four pages must show the refusal to this member.
    for (String page : new String[] { "admin/admin.jsp", "admin/adminProperties.jsp", "admin/cacheManager.jsp", "admin/memberList.jsp" }) {
      String forbidden = browser.get(page);
      assertTrue(page, forbidden.contains("You are not allowed to see this page."));
    }
  }

  @Test
  public void aPropertyIsChangedAndReadBack() throws Exception {
    WebSession browser = AdminPages.admin();
    assertTrue(browser.get("admin/admin.jsp").contains("href=\"admin/adminProperties.jsp\""));
    browser.get("admin/adminProperties.jsp");
    // An empty languages field is refused with a message naming the field.
    String empty = browser.post("admin/adminProperties.jsp", "channel_languages", "", "opUpdate", "true");
    assertTrue(empty, empty.contains("The field \"Languages\" is empty."));

    // The timestamp makes the description differ on each run, so the checks cannot pass on a value
    // left by an earlier run.
    String description = "Site of the tests " + System.currentTimeMillis();
    String saved = browser.submit("admin/adminProperties.jsp", "admin/adminProperties.jsp", "channel_description", description, "opUpdate", "true");
    assertTrue(saved, saved.contains("The properties were saved."));
    assertTrue(saved, saved.contains("value=\"" + description + "\""));
    assertEquals(description, Channel.getChannel().getProperty("channel.description"));
    // The form sent the searched types as they were: none is turned off
    assertEquals("", Channel.getChannel().getProperty("query.default.types-off", "").trim());

    // propKeys and propValues add a property by name, and the text filter below lists it as a
    // table row.
    browser.post("admin/adminProperties.jsp", "propKeys", "admin-pages-test.key", "propValues", "edited", "opSave", "true");
    String read = browser.get("admin/adminProperties.jsp?text=admin-pages-test");
    assertTrue(read, read.contains("<td>admin-pages-test.key</td><td>edited</td>"));
  }

  @Test
  public void theCacheManagerClearsTheCache() throws Exception {
    WebSession browser = AdminPages.admin();
    browser.get("admin/cacheManager.jsp");
    String cleared = browser.post("admin/cacheManager.jsp", "opClearAll", "true");
    // After clearing everything the page reports zero entries.
    assertTrue(cleared, cleared.contains("0 entries in the cache."));
  }

  @Test
  public void theProfilerIsCreatedAndStarted() throws Exception {
    WebSession browser = AdminPages.admin();
    browser.get("admin/portalProfiler.jsp");
    // An empty name is refused; a named profiler then appears in the table, and starting it shows
    // its state as Profiling.
    assertTrue(browser.post("admin/portalProfiler.jsp", "name", "", "opCreate", "true").contains("The name of the profiler is empty."));
    assertTrue(browser.post("admin/portalProfiler.jsp", "name", "pages", "opCreate", "true").contains("<td>pages</td>"));
    String started = browser.post("admin/portalProfiler.jsp", "name", "pages", "opStartProfiling", "true");
    assertTrue(started, started.contains("<td>Profiling</td>"));
    // A running profiler measures every display of the later tests
    browser.post("admin/portalProfiler.jsp", "name", "pages", "opDelete", "true");
  }

  @Test
  public void theSearchEngineReindexes() throws Exception {
    WebSession browser = AdminPages.admin();
    browser.get("admin/adminSearchEngines.jsp");
    // The cast assumes that the publication search engine is the Lucene one; otherwise it throws
    // ClassCastException.
    LuceneDataSearchEngine engine = (LuceneDataSearchEngine) Channel.getChannel().getQueryManager().getPublicationSearchEngine();
    // Taken before the post, so only a reindex started by this post can satisfy the wait below.
    Date before = new Date();
    browser.post("admin/adminSearchEngines.jsp", "action", "reindexLucenePubSE");
    // The reindex finishes after the post returns, so the test polls up to 50 times at 100 ms,
    // about 5 seconds, until the last reindex date is no longer before the start.
    for (int i = 0; i < 50 && (engine.getLastReindexDateSinceRestart() == null || engine.getLastReindexDateSinceRestart().before(before)); i++) {
      Thread.sleep(100);
    }
    // A date still missing after the wait throws here, and a date still before the start fails the
    // assertion.
    assertFalse(engine.getLastReindexDateSinceRestart().before(before));
  }

  @Test
  public void thePluginManagerListsThePluginsAndChecksANewOne() throws Exception {
    WebSession browser = AdminPages.admin();
    assertTrue(browser.get("admin/pluginManager.jsp").contains("<h1>Plugins</h1>"));
    String refused = browser.post("admin/pluginManager.jsp", "name", "", "label", "", "opSave", "true");
    // Both errors are reported together for the same empty post.
    assertTrue(refused, refused.contains("The label is empty.") && refused.contains("The license is empty."));
  }

  @Test
  public void theReplicationShowsItsStatusAndLog() throws Exception {
    WebSession browser = AdminPages.admin();
    String status = browser.get("admin/jsync/jsync.jsp");
    assertTrue(status, status.contains("class=\"replica-status\">alone<"));
    // Refreshing the log over a duration of 24 renders the log count element.
    assertTrue(browser.post("admin/jsync/jsync.jsp", "duration", "24", "opRefreshLog", "true").contains("class=\"log-count\""));
  }

  @Test
  public void theFileProcessorScansAndProcessesTheFilesAgain() throws Exception {
    WebSession browser = AdminPages.admin();
    String page = browser.get("admin/fileprocessor/adminFileProcessor.jsp");
    assertTrue(page, page.contains("JCMSUploadIndexer"));
    // Running the next alarm right away returns to the file processor page.
    assertTrue(browser.post("admin/fileprocessor/adminFileProcessor.jsp", "repositoryId", "JCMSUpload", "opExecuteNextAlarmNow", "true")
        .contains("<h1>File processor</h1>"));
    String again = browser.post("admin/fileprocessor/adminFileProcessor.jsp", "repositoryId", "JCMSUpload", "opReProcessNonBlackListedFiles", "true");
    assertTrue(again, again.contains("All the files not blacklisted are processed again."));
  }

  @Test
  public void theFileProcessorAsksForAFileWhenTheNameIsEmpty() throws Exception {
    WebSession browser = AdminPages.admin();
    browser.get("admin/fileprocessor/adminFileProcessor.jsp");
    // Each of the three operations needs a file name, and an empty one gives the same request for
    // a file.
    for (String op : new String[] { "opGlobalBlacklist", "opUnBlacklist", "opSubmitAgain" }) {
      String page = browser.post("admin/fileprocessor/adminFileProcessor.jsp", "repositoryId", "JCMSUpload", "fileShortName", "", op, "true");
      assertTrue(op + page, page.contains("Choose a file."));
    }
  }

  @Test
  public void theUpgradeManagerSignsTheSite() throws Exception {
    WebSession browser = AdminPages.admin();
    assertTrue(browser.get("admin/deploy/deployMgr.jsp").contains("<h1>Deployment manager</h1>"));
    browser.get("admin/deploy/upgradeMgr.jsp");
    // A diff needs a base signature, and without one it is refused.
    assertTrue(browser.post("admin/deploy/upgradeMgr.jsp", "opDiff", "true").contains("Choose the base signature."));
    String signed = browser.post("admin/deploy/upgradeMgr.jsp", "opSign", "true");
    // The signature's file name is taken from the page, then looked up in the data directory's
    // signature folder.
    String name = AdminPages.find("class=\"signature\">(signature_[^<\\s]+\\.xml)", signed);
    assertNotNull(signed, name);
    assertTrue(new File(Channel.getChannel().getDataPath("signature"), name).exists());
  }

  @Test
  public void aWitnessFileWithAMalformedLineIsNotImported() throws Exception {
    WebSession browser = AdminPages.admin();
    File witness = new File(Channel.getChannel().getRealPath("/WEB-INF/data/witness-test.txt"));
    // The second line has "never" where the first has a number, which makes the witness file
    // unreadable and the whole import fails.
    Files.write(witness.toPath(), "a.pdf|p|1000|1|x.Comp|25\nb.pdf|p|never|1|x.Comp|25\n".getBytes("UTF-8"));
    browser.get("admin/fileprocessor/importLegacy.jsp");
    String page = browser.post("admin/fileprocessor/importLegacy.jsp", "repositoryId", "JCMSUpload", "witnessFilePath", "/WEB-INF/data/witness-test.txt",
                               "renameFileAfterImport", "true", "opImport", "true");
    assertTrue(page, page.contains("Exception while reading witness file"));
    // The assertion also proves that the witness file was still there after the failed import, and
    // removes it for later runs.
    assertTrue(witness.delete());
  }

  @Test
  public void theReprocessingOfTheUploadRepositoryGoesBackToItsTab() throws Exception {
    WebSession browser = AdminPages.admin();
    // postedTo gives the URI that the post was redirected to; its query must reopen tab 1 with the
    // same repository.
    URI back = browser.postedTo("admin/fileprocessor/adminFileProcessor.jsp", "repositoryId", "JCMSUpload", "opReProcessNonBlackListedFiles", "true");
    assertTrue(back.toString(), back.getQuery().contains("mainTab=1") && back.getQuery().contains("repositoryId=JCMSUpload"));
  }
}
