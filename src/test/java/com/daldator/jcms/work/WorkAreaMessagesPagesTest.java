/*
 * Posts the forms of the work area's handler pages with a required field empty or missing, through
 * a WorkAreaSession logged in as the administrator. Each answer must hold a message div and the
 * text that the page's handler gives for that case. A second test asks the file manager to rename
 * a file of the upload folder with an empty new name. It checks that the file keeps its name and
 * that no file named null appears.
 */
package com.daldator.jcms.work;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Each handler page of the work area shows its handler's message when a required field of its
 * form is empty.
 */
public class WorkAreaMessagesPagesTest {

  /**
   * Both conditions are checked apart, so the text may sit anywhere in the page, not only inside
   * the message div; the page itself is the failure message, so a failing case prints it.
   */
  private static void assertShows(String page, String message) {
    assertTrue(page, page.contains("<div class=\"msg msg-") && page.contains(message));
  }

  @Test
  public void aRequiredFieldLeftEmptyShowsTheHandlersMessage() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    // The article gives the version and attach pages a real publication id; the other posts use
    // empty ids.
    Publication article = browser.createArticle("Message pear");
    // The form page is loaded before its post, as createArticle also does.
    browser.get("work/addArticle.jsp");
    assertShows(browser.post("work/addArticle.jsp", "title", "", "opCreate", "true"), "The field \"Title\" is empty in English.");
    // Only one version id, 0, is sent, so the compare page has fewer than the two versions it
    // needs.
    assertShows(browser.post("work/version/version.jsp", "id", article.getId(), "vids", "0"), "Check two versions to compare them.");
    assertShows(browser.post("work/attachPublication.jsp", "attachment", article.getId(), "formStep", "0", "target", "", "opNext", "true"),
        "Choose the publication to attach it to.");
    assertShows(browser.post("work/mergeDocument.jsp", "srcDoc", "", "tgtDoc", "", "opMerge", "true"), "There is no data");
    assertShows(browser.post("work/mergeCategory.jsp", "srcCat", "", "tgtCat", "", "opMerge", "true"), "There is no data");
    assertShows(browser.post("work/importConflict.jsp", "id", "", "opMarkAsMerged", "true"), "There is no data");
    assertShows(browser.post("work/editExtraData.jsp", "id", "", "opUpdate", "true"), "There is no data");
    assertShows(browser.post("work/editRemoteDocument.jsp", "formStep", "0", "remoteUri", "", "opNext", "true"),
        "The field \"URI of the remote file\" is empty.");
    assertShows(browser.post("work/archiveBrowser.jsp", "opDelete", "true"), "Select at least one archive.");
    assertShows(browser.post("work/caddy/publicationCaddyManager.jsp", "searchPattern", "pear", "opUpdate", "true"),
        "Give both the text to search and the text to replace it with.");
    assertShows(browser.post("work/caddy/memberCaddyManager.jsp", "password1", "a", "password2", "", "opUpdate", "true"), "The two passwords differ.");
    // The empty file goes under the field other, not filename, the field the quota test's upload
    // uses, so the handler receives no file.
    assertShows(browser.postFile("work/docChooser.jsp", "other", "none.txt", "text/plain", new byte[0], "opUpload", "true"), "No file was sent.");
    assertShows(browser.postFile("work/pdfUploadModal.jsp", "other", "none.txt", "text/plain", new byte[0], "id", "", "opUpload", "true"),
        "Missing file document id.");
  }

  @Test
  public void aFileOfTheUploadFolderRenamedWithoutANewNameKeepsItsName() throws Exception {
    File file = new File(Channel.getChannel().getUploadPath("/"), "unnamed-pear.txt");
    // A file named null is where a rename to a missing name would land, so its absence is checked
    // after the rename.
    File unnamed = new File(file.getParentFile(), "null");
    Files.write(file.toPath(), new byte[] { 1 });
    try {
      WorkAreaSession browser = new WorkAreaSession();
      browser.get("work/file.jsp");
      // renameItem with an empty newItem asks for the rename with no new name.
      String page = browser.post("work/file.jsp", "query", "renameItem", "selectedItem", file.getName(), "newItem", "");
      // The page writes the quotes around the file's name as the HTML entity &#34;.
      assertShows(page, "&#34;unnamed-pear.txt&#34; could not be renamed.");
      assertTrue(file.exists());
      assertFalse(unnamed.exists());
    } finally {
      // Both files are deleted even when an assertion fails, so the upload folder keeps neither.
      file.delete();
      unnamed.delete();
    }
  }
}
