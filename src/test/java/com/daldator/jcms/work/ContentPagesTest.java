/*
 * Drives the work area's JSP pages through a WorkAreaSession as a logged-in browser would. Each
 * outcome is checked in the HTML the pages return and again in the publications that
 * Channel.getChannel() returns by id. Each test builds its own Articles, through createArticle, or
 * Shortcuts, through performCreate as the default admin. Tests that look data up by a word give it
 * a suffix from unique.
 */
package com.daldator.jcms.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.test.WebSession;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

import generated.Shortcut;

/**
 * The jobs of the work area's pages on contents, through the pages as the web app runs them: the
 * creation and versions of Articles, their duplication and attachment, the caddy's batch edition,
 * the trash, the archives, the search and the choosers.
 */
public class ContentPagesTest {

  /**
   * Appends System.nanoTime written in base 36 with every digit stripped, so only letters are
   * added. For a nanoTime of 46, base 36 gives "1a", and unique("medlar") returns "medlara". If
   * the base-36 text held only digits, the word comes back unchanged.
   */
  private static String unique(String word) {
    return word + Long.toString(System.nanoTime(), 36).replaceAll("[0-9]", "");
  }

  @Test
  public void articlesAreAddedEditedAndTheirVersionsComparedAndReverted() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    // postedTo's result, as a string, must hold the Article edit page with the default workspace's
    // id and the title form-encoded, its space turned into +.
    assertTrue(browser.postedTo("work/addArticle.jsp", "title", "Added kiwi", "opAdd", "true").toString()
        .contains("types/Article/editArticle.jsp?ws=" + Channel.getChannel().getDefaultWorkspace().getId() + "&title=Added+kiwi"));

    Publication article = browser.createArticle("Kiwi, first");
    for (String title : new String[] { "Kiwi, second", "Kiwi, third" }) {
      browser.post("work/addArticle.jsp", "id", article.getId(), "title", title, "opUpdate", "true");
    }
    String versions = browser.get("work/version/version.jsp?id=" + article.getId());
    assertTrue(versions, versions.contains("Kiwi, first") && versions.contains("Kiwi, second") && versions.contains("Kiwi, third"));
    // Asking for vids 2 and 0 compares two versions: the table must show the third and the first
    // title, so version 0 is the oldest.
    String diff = browser.get("work/version/version.jsp?id=" + article.getId() + "&vids=2&vids=0");
    assertTrue(diff, diff.contains("<td>Kiwi, first</td>") && diff.contains("<td>Kiwi, third</td>"));

    // Reverting to vid 0 must bring the stored title back to the first one, read from the channel
    // rather than from the page.
    browser.post("work/version/version.jsp", "id", article.getId(), "vid", "0", "opRevert", "true");
    assertEquals("Kiwi, first", Channel.getChannel().getPublication(article.getId()).getTitle());
  }

  @Test
  public void aShortcutShowsAVersionFromItsList() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    Shortcut shortcut = new Shortcut();
    shortcut.setTitle("Plum shortcut");
    shortcut.setWorkspace(Channel.getChannel().getDefaultWorkspace());
    shortcut.setAuthor(Channel.getChannel().getDefaultAdmin());
    shortcut.performCreate(Channel.getChannel().getDefaultAdmin());
    // The link is kept as the HTML writes it, with &amp;, and is unescaped before it is sent.
    String link = "work/version/version.jsp?id=" + shortcut.getId() + "&amp;vid=0";
    String versions = browser.get("work/version/version.jsp?id=" + shortcut.getId());
    assertTrue(versions, versions.contains(link));
    HttpResponse<String> version = browser.send(HttpRequest.newBuilder(WebSession.uri(link.replace("&amp;", "&"))));
    assertEquals(version.body(), 200, version.statusCode());
    // The expected row keeps the page's exact newline and indentation, so any whitespace change in
    // that markup breaks this assertion.
    assertTrue(version.body(), version.body().contains("<tr><td>Show in tools page</td>\n    \n    <td>false</td></tr>"));
  }

  @Test
  public void aPublicationIsDuplicatedAndAttachedToAnother() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    Publication article = browser.createArticle("Fig to copy");
    browser.get("work/duplicateModal.jsp?id=" + article.getId());
    // The copy goes into the article's own workspace and is then found by its title, which carries
    // the "Copy of " prefix.
    browser.post("work/duplicateModal.jsp", "id", article.getId(), "selectedWorkspace", article.getWorkspaceId(), "opDuplicate", "true");
    Publication copy = WorkAreaSession.publication("Copy of Fig to copy");
    assertNotNull(copy);

    // An Article has no link field: it cannot hold another; a Shortcut can
    Publication other = browser.createArticle("Fig to attach to");
    // Step 0 with opNext picks the target; for an Article the page refuses, naming the target's
    // title.
    String refused = browser.post("work/attachPublication.jsp", "attachment", copy.getId(), "formStep", "0", "target", other.getId(), "opNext", "true");
    assertTrue(refused, refused.contains("No field of \"Fig to attach to\" can link to"));
    Shortcut shortcut = new Shortcut();
    shortcut.setTitle("Fig shortcut");
    shortcut.setWorkspace(Channel.getChannel().getDefaultWorkspace());
    shortcut.setAuthor(Channel.getChannel().getDefaultAdmin());
    shortcut.performCreate(Channel.getChannel().getDefaultAdmin());
    String field = browser.post("work/attachPublication.jsp", "attachment", copy.getId(), "formStep", "0", "target", shortcut.getId(), "opNext", "true");
    assertTrue(field, field.contains("<option value=\"pub\" selected>"));
    // Step 1 names the pub field and finishes; the Shortcut reread from the channel must then
    // point at the copy.
    browser.post("work/attachPublication.jsp", "attachment", copy.getId(), "formStep", "1", "target", shortcut.getId(), "fieldName", "pub", "opFinish", "true");
    assertEquals(copy, ((Shortcut) Channel.getChannel().getPublication(shortcut.getId())).getPub());
  }

  @Test
  public void caddyPublicationsAreBatchEditedTrashedAndRestored() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    Publication article = browser.createArticle("Plum in the caddy");
    assertTrue(browser.get("work/caddy/caddyPopin.jsp?cadId=" + article.getId()).contains("Plum in the caddy"));

    browser.get("work/caddy/publicationCaddyManager.jsp");
    // The search and replace turns "Plum" into "Damson" in the title of the publication put in the
    // caddy.
    String done = browser.post("work/caddy/publicationCaddyManager.jsp", "searchPattern", "Plum", "replacePattern", "Damson", "opUpdate", "true");
    assertTrue(done, done.contains("The operation is done."));
    assertEquals("Damson in the caddy", Channel.getChannel().getPublication(article.getId()).getTitle());

    browser.post("work/caddy/publicationCaddyManager.jsp", "opTrash", "true");
    // After opTrash the stored status reads 1884; after opUntrash on the trash page it must read
    // any other value.
    assertEquals(1884, Channel.getChannel().getPublication(article.getId()).getPstatus());
    assertTrue(browser.get("front/trash/trashApp.jsp").contains("Damson in the caddy"));
    browser.post("front/trash/trashApp.jsp", "id", article.getId(), "redirect", "front/trash/trashApp.jsp", "opUntrash", "true");
    assertTrue(Channel.getChannel().getPublication(article.getId()).getPstatus() != 1884);
  }

  @Test
  public void anArchivedArticleIsFoundInTheArchiveBrowser() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    String word = unique("medlar");
    Publication article = browser.createArticle("Archived " + word);
    assertTrue(browser.get("work/validateStateChange.jsp?id=" + article.getId()).contains("name=\"pstatus\""));
    // The state-change form is posted with status 20, after its pstatus field was seen. The
    // channel then returns null for the id, while the archive browser still finds the title by its
    // word.
    browser.post("work/validateStateChange.jsp", "id", article.getId(), "ws", article.getWorkspaceId(), "pstatus", "20", "opUpdate", "true");
    assertNull(Channel.getChannel().getPublication(article.getId()));
    String archives = browser.get("work/archiveBrowser.jsp?text=" + word);
    assertTrue(archives, archives.contains("Archived " + word));
  }

  @Test
  public void aSearchForAWordOfATitleListsIt() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    String word = unique("quince");
    Publication article = browser.createArticle("Searched " + word);
    // The search index is written in the background: the page is asked until it lists it
    String found = browser.get("front/query.jsp?text=" + word);
    // The first request is sent before the loop, so at most 151 are sent, with about 15 seconds of
    // sleep, before the assertion reports the last page.
    for (int i = 0; i < 150 && !found.contains("Searched " + word); i++) {
      Thread.sleep(100);
      found = browser.get("front/query.jsp?text=" + word);
    }
    assertTrue(found, found.contains("Searched " + word));
    assertTrue(found, found.contains("display/" + article.getId() + "/"));
  }

  @Test
  public void theChoosersListTheCategoryWorkspaceAndMemberToPick() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    String name = unique("Orchard");
    browser.get("work/editCat.jsp?pid=" + Channel.getChannel().getRootCategory().getId());
    browser.post("work/editCat.jsp", "pid", Channel.getChannel().getRootCategory().getId(), "name", name, "opCreate", "true");
    // The new category's id is found among the root's children by name; get() throws
    // NoSuchElementException if no child has that name.
    String cid = Channel.getChannel().getRootCategory().getChildrenSet().stream().filter(c -> name.equals(c.getName())).findFirst().get().getId();

    // Each chooser lists a choice as a pick('id', ...) call; only the category's is also checked
    // for its name.
    assertTrue(browser.get("work/categoryChooser.jsp?targetInput=document.f.cids.value&text=" + name).contains("pick('" + cid + "', '" + name + "')"));
    String ws = Channel.getChannel().getDefaultWorkspace().getId();
    assertTrue(browser.get("work/workspace/workspaceChooser.jsp?targetInput=document.f.ws.value").contains("pick('" + ws + "', "));
    String admin = Channel.getChannel().getDefaultAdmin().getId();
    assertTrue(browser.get("admin/memberChooser.jsp?targetInput=document.f.author.value&text=admin").contains("pick('" + admin + "', "));
  }
}
