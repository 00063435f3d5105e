/*
 * Runs the content and category pages over HTTP, mostly as the admin through WorkAreaSession. One
 * member is shared by the class for reading, voting, alerts and caddy choices. Most tests create
 * their data through the pages and then read the stored state back from the channel. Tests that
 * change shared settings restore them in finally blocks: the Glossary workflow, a vote data
 * controller, the vote value property and the workspace administrators. Names carry a run tag set
 * once per class, so repeated runs don't match earlier data.
 */
package com.daldator.jcms.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebSession;
import com.daldator.jcms.vote.Vote;
import com.daldator.jcms.vote.VoteManager;
import com.daldator.jcms.workspace.Workspace;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import generated.Glossary;

/**
 * The content and category pages, through the pages as the web app runs them: the edit page of a
 * publication type with what its handler reads besides the fields, the category editor and its
 * tree, the caddy managers, the deletion from the trash, the upload of the publication chooser and
 * the media browser, the vote on a publication's display, the alert list and the mail of a
 * publication.
 */
public class ContentCategoryPagesTest {

  /**
   * Run tag shared by all tests of the class: current milliseconds modulo 1,000,000 in base 36,
   * e.g. 123456 gives "2n9c".
   */
  private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000L, 36);

  /**
   * Created before the first test and disabled after the last one.
   */
  private static Member member;

  @BeforeClass
  public static void createMember() throws Exception {
    // PageFixtures creates the member under the run-tagged login.
    member = PageFixtures.member("content" + RUN);
  }

  @AfterClass
  public static void disableMember() {
    // Disables the shared member after the last test.
    PageFixtures.disable(member);
  }

  /**
   * Creates a category under the root through the category editor, then finds it among the root's
   * children by name; get() throws NoSuchElementException if the post did not create it.
   */
  private static Category category(WorkAreaSession browser, String name) throws Exception {
    Channel channel = Channel.getChannel();
    browser.get("work/editCat.jsp?pid=" + channel.getRootCategory().getId());
    browser.post("work/editCat.jsp", "pid", channel.getRootCategory().getId(), "name", name, "opCreate", "true");
    return channel.getRootCategory().getChildrenSet().stream().filter(c -> name.equals(c.getName())).findFirst().get();
  }

  @Test
  public void anArticleIsCreatedWithCategoriesAndDatesThenItsExpiryMovedOnceExpired() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    Category first = category(browser, "Pears " + RUN);
    Category second = category(browser, "Plums " + RUN);
    String form = browser.get("types/Article/editArticle.jsp");
    // The edit page must offer the expiry date, the status and a category checkbox posted as cids.
    assertTrue(form, form.contains("name=\"edate\"") && form.contains("name=\"pstatus\"") && form.contains("value=\"" + first.getId() + "\" name=\"cids\""));

    // Dates are written and compared with the channel's English date-time format, so the check
    // below compares strings at that format's precision.
    DateFormat format = Channel.getChannel().getDateTimeFormat("en");
    // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
    long day = 24 * 3600 * 1000L;
    String title = "Orchard news " + RUN;
    // Publication date one day back and expiry ten days ahead, so the article is current; cids is
    // sent twice, once per category.
    browser.post("types/Article/editArticle.jsp", "title", title, "cids", first.getId(), "cids", second.getId(), "ws", Channel.getChannel().getDefaultWorkspace().getId(),
        "pdate", format.format(new Date(System.currentTimeMillis() - day)), "edate", format.format(new Date(System.currentTimeMillis() + 10 * day)), "opCreate", "true");
    Publication article = WorkAreaSession.publication(title);
    // Compared as sorted sets, so the order of the categories does not matter.
    assertEquals(new TreeSet<>(Arrays.asList(first, second)), new TreeSet<>(article.getCategorySet()));
    assertTrue(article.getPdate().before(new Date()) && article.getEdate().after(new Date()));

    // The caddy sets it Expired; the edit page, sent as the browser sends it, moves its expiry
    browser.get("work/caddy/caddyPopin.jsp?cadId=" + article.getId());
    browser.get("work/caddy/publicationCaddyManager.jsp");
    // Status 10 posted from the publication caddy manager is stored as is.
    browser.post("work/caddy/publicationCaddyManager.jsp", "pstatus", "10", "opUpdate", "true");
    assertEquals(10, Channel.getChannel().getPublication(article.getId()).getPstatus());
    // The new expiry is 40 days ahead.
    String later = format.format(new Date(System.currentTimeMillis() + 40 * day));
    browser.submit("types/Article/editArticle.jsp?id=" + article.getId(), "types/Article/editArticle.jsp", "edate", later, "opUpdate", "true");
    Publication saved = Channel.getChannel().getPublication(article.getId());
    assertEquals(later, format.format(saved.getEdate()));
    // The two categories survive an update that changes only the expiry.
    assertEquals(2, saved.getCategorySet().size());
  }

  @Test
  public void categoriesAreEditedWithSynonymsAndIconAndRenamedByTheTreeEditor() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    Category category = category(browser, "Nuts " + RUN);
    // The synonyms are posted as one comma-separated field and stored split and trimmed: "walnut,
    // hazel" gives walnut and hazel.
    browser.submit("work/editCat.jsp?id=" + category.getId(), "work/editCat.jsp", "synonymList", "walnut, hazel", "icon", "nut-icon", "opUpdate", "true");
    Category edited = Channel.getChannel().getCategory(category.getId());
    assertEquals(Arrays.asList("walnut", "hazel"), Arrays.asList(edited.getSynonyms()));
    assertEquals("nut-icon", edited.getIcon());

    // The tree of the page registers the tree editor on the session's JSON-RPC bridge: the category menu renames through it
    String page = browser.get("work/editCat.jsp?id=" + category.getId());
    assertTrue(page, page.contains("class='TreeCat") && page.contains("Ajax.Tree.rename('ajaxTC','" + category.getId() + "',value)"));
    // The method is AjaxTree plus the tree id ajaxTC, then rename, with the category id and the
    // new name.
    String rpc = "{\"id\":1,\"method\":\"AjaxTreeajaxTC.rename\",\"params\":[\"" + category.getId() + "\",\"Kernels " + RUN + "\"]}";
    String answer = browser.send(HttpRequest.newBuilder(WebSession.uri("JSON-RPC")).header("Content-Type", "text/plain; charset=UTF-8")
        .POST(HttpRequest.BodyPublishers.ofString(rpc))).body();
    // A null result is the success answer; the stored name is checked next.
    assertTrue(answer, answer.contains("\"result\":null"));
    assertEquals("Kernels " + RUN, Channel.getChannel().getCategory(category.getId()).getName());
  }

  @Test
  public void theCaddyManagersSendTheCommonRightsAndTheMemberOneNoSearch() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    Category category = category(browser, "Figs " + RUN);
    Group group = Channel.getChannel().getDefaultGroup();
    // The category is limited to the default group through its update instance, saved by the
    // default administrator.
    Category update = (Category) category.getUpdateInstance();
    update.setAuthorizedGroupSet(new TreeSet<>(Arrays.asList(group)));
    update.performUpdate(Channel.getChannel().getDefaultAdmin());

    browser.get("work/caddy/caddyPopin.jsp?cadId=" + category.getId());
    // An update sent from the category caddy manager with noIcon must keep the authorized groups
    // set beforehand.
    browser.submit("work/caddy/categoryCaddyManager.jsp", "work/caddy/categoryCaddyManager.jsp", "noIcon", "true", "opUpdate", "true");
    assertEquals(new TreeSet<>(Arrays.asList(group)), Channel.getChannel().getCategory(category.getId()).getAuthorizedGroupSet());

    browser.get("work/caddy/caddyPopin.jsp?cadId=" + member.getId());
    String members = browser.get("work/caddy/memberCaddyManager.jsp");
    // The member manager must offer disabling and read categories but no search field.
    assertTrue(members, members.contains("name=\"opDisable\"") && members.contains("name=\"readcids\"") && !members.contains("name=\"searchPattern\""));
  }

  @Test
  public void aMembersWorkListAndCaddyLinkNoPageThatRefusesIt() throws Exception {
    // A draft of the validation workflow, by admin: the member may not read it
    Workspace ws = Channel.getChannel().getDefaultWorkspace();
    // The workflow in place before, or null when the workspace's type map has no Glossary, is
    // restored in finally.
    Workflow before = ws.getTypeMap().containsKey(Glossary.class) ? ws.getWorkflow(Glossary.class) : null;
    setGlossaryWorkflow(WorkflowManager.getInstance().getWorkflow("validation"));
    try {
      WorkAreaSession admin = new WorkAreaSession();
      admin.get("types/Glossary/editGlossary.jsp");
      // The glossary is created by the admin under the validation workflow.
      admin.post("types/Glossary/editGlossary.jsp", "title", "Draft glossary " + RUN, "ws", ws.getId(), "opCreate", "true");
      Publication draft = WorkAreaSession.publication("Draft glossary " + RUN);
      // Precondition: the member may not read the draft.
      assertFalse(draft.canBeReadBy(member));

      WebSession browser = PageFixtures.login(member.getLogin());
      // Yet the draft is listed on the member's work list.
      assertTrue(browser.get("work/workList.jsp").contains("Draft glossary " + RUN));
      for (String path : new String[] { "work/workList.jsp", "work/workList.jsp?stateView=true", "work/caddy/caddyPopin.jsp" }) {
        // Every href without a quote or # on each page is followed; &amp; is turned back into &,
        // and logout links are skipped so the session stays open.
        Matcher link = Pattern.compile("href=\"([^\"#]+)\"").matcher(browser.get(path));
        while (link.find()) {
          String href = link.group(1).replace("&amp;", "&");
          if (!href.contains("logout")) {
            // Absolute links are used as they are, relative ones resolved against the web app.
            URI uri = href.startsWith("http") ? URI.create(href) : WebSession.uri(href);
            // No link may answer 403; the message names the page and the link.
            assertNotEquals(path + " links " + href, 403, browser.send(HttpRequest.newBuilder(uri).GET()).statusCode());
          }
        }
      }
      // The draft is removed by the default administrator.
      draft.performDelete(Channel.getChannel().getDefaultAdmin());
    } finally {
      setGlossaryWorkflow(before);
    }
  }

  /**
   * Changes the Glossary workflow of the default workspace through an update instance saved by the
   * default administrator; null is passed back when there was none.
   */
  private static void setGlossaryWorkflow(Workflow workflow) {
    Workspace update = (Workspace) Channel.getChannel().getDefaultWorkspace().getUpdateInstance();
    update.setTypeWorkflow(Glossary.class, workflow);
    update.performUpdate(Channel.getChannel().getDefaultAdmin());
  }

  @Test
  public void aTrashedArticleIsDeletedForGood() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    Publication article = browser.createArticle("Rotten apple " + RUN);
    browser.get("types/Article/editArticle.jsp?id=" + article.getId());
    // The article is moved to the trash from its edit page.
    browser.post("types/Article/editArticle.jsp", "id", article.getId(), "opTrash", "true");
    String trash = browser.get("front/trash/trashApp.jsp");
    // The trash page offers a form that posts to the Article edit page.
    assertTrue(trash, trash.contains("<form method=\"post\" action=\"types/Article/editArticle.jsp\">"));
    // Deleting with a redirect to the trash removes the publication for good, and the trash page
    // answered no longer lists it.
    String after = browser.post("types/Article/editArticle.jsp", "id", article.getId(), "redirect", "front/trash/trashApp.jsp", "opDelete", "true");
    assertNull(Channel.getChannel().getPublication(article.getId()));
    assertFalse(after, after.contains("Rotten apple " + RUN));
  }

  @Test
  public void twoImagesUploadedFromTheChooserAreInTheMediaBrowser() throws Exception {
    // A text document whose title contains plum, which the chooser must find and the media browser
    // must leave out.
    PageFixtures.document("plum " + RUN);
    WorkAreaSession browser = new WorkAreaSession();
    String page = browser.get("work/pubChooser.jsp");
    // The upload form is cut from its action attribute up to the next </form>.
    int start = page.indexOf("action=\"jcore/pubchooser/pubChooserUpload.jsp\"");
    String form = page.substring(start, page.indexOf("</form>", start));
    String boundary = "----chooser-" + RUN;
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The fields of the form as its script sends them (new FormData(this): no button), then the files
    Matcher field = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(form);
    while (field.find()) {
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.group(1) + "\"\r\n\r\n" + field.group(2) + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
    for (String name : new String[] { "peach " + RUN, "apricot " + RUN }) {
      // Each image is a part of the documents field, holding a 3 by 2 RGB PNG drawn in memory.
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"documents\"; filename=\"" + name + ".png\"\r\nContent-Type: image/png\r\n\r\n")
          .getBytes(StandardCharsets.UTF_8));
      ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", body);
      body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
    // The closing boundary ends with two dashes.
    body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    String answer = browser.send(HttpRequest.newBuilder(WebSession.uri("jcore/pubchooser/pubChooserUpload.jsp"))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();
    assertTrue(answer, answer.contains("\"actionStatus\":\"OK\""));

    // The search index is written in the background: the chooser is asked until it lists them
    String chooser = browser.get("work/pubChooser.jsp?super=com.daldator.jcms.FileDocument&text=" + RUN);
    // Polls at most 150 times, 100 ms apart, until apricot and plum are listed; the assertion then
    // also needs peach.
    for (int i = 0; i < 150 && !(chooser.contains("'apricot " + RUN + "'") && chooser.contains("'plum " + RUN + "'")); i++) {
      Thread.sleep(100);
      chooser = browser.get("work/pubChooser.jsp?super=com.daldator.jcms.FileDocument&text=" + RUN);
    }
    assertTrue(chooser, chooser.contains("'peach " + RUN + "'") && chooser.contains("'apricot " + RUN + "'") && chooser.contains("'plum " + RUN + "'"));
    String media = browser.get("work/mediaBrowser.jsp?media=image&text=" + RUN);
    // Both images are listed, with an image whose source lies under upload/docs/image/png/.
    assertTrue(media, media.contains(">peach " + RUN + "</a>") && media.contains(">apricot " + RUN + "</a>") && media.contains("<img src=\"upload/docs/image/png/"));
    // The text document is no media: under no kind
    assertFalse(media, media.contains("plum"));
    String sounds = browser.get("work/mediaBrowser.jsp?media=audio&text=" + RUN);
    // No audio media carries the run tag.
    assertTrue(sounds, sounds.contains("<p>0 results</p>"));
  }

  @Test
  public void aMemberVotesOnTwoArticlesAndCancelsOne() throws Exception {
    WorkAreaSession admin = new WorkAreaSession();
    Publication liked = admin.createArticle("Liked pie " + RUN);
    Publication disliked = admin.createArticle("Disliked pie " + RUN);
    WebSession browser = PageFixtures.login(member.getLogin());
    for (Publication pub : new Publication[] { liked, disliked }) {
      String display = browser.get("display/" + pub.getId());
      // The display of each article carries a vote form for it.
      assertTrue(display, display.contains("name=\"votePubId\" value=\"" + pub.getId() + "\""));
    }
    // An up vote shows score 1 and offers a cancel button.
    String voted = browser.post("display/" + liked.getId(), "votePubId", liked.getId(), "voteOp", "up");
    assertTrue(voted, voted.contains("<span class=\"vote-score\">1</span>") && voted.contains("name=\"voteOp\" value=\"cancel\""));
    // A down vote shows -1; cancelling it brings the score back to 0.
    assertTrue(browser.post("display/" + disliked.getId(), "votePubId", disliked.getId(), "voteOp", "down").contains("<span class=\"vote-score\">-1</span>"));
    String cancelled = browser.post("display/" + disliked.getId(), "votePubId", disliked.getId(), "voteOp", "cancel");
    assertTrue(cancelled, cancelled.contains("<span class=\"vote-score\">0</span>"));
    // The vote manager agrees: score 1 on one article, no vote left on the other.
    assertEquals(1, VoteManager.getInstance().getVoteScore(liked));
    assertEquals(0, VoteManager.getInstance().getVoteCount(disliked));
  }

  @Test
  public void aMemberWhoVotesForAnArticleTwiceLeavesItsScoreAtOneVote() throws Exception {
    Publication pub = new WorkAreaSession().createArticle("Twice pie " + RUN);
    WebSession browser = PageFixtures.login(member.getLogin());
    browser.get("display/" + pub.getId());
    browser.post("display/" + pub.getId(), "votePubId", pub.getId(), "voteOp", "up");
    // A second up vote by the same member leaves the score at 1.
    String again = browser.post("display/" + pub.getId(), "votePubId", pub.getId(), "voteOp", "up");
    assertTrue(again, again.contains("<span class=\"vote-score\">1</span>"));
  }

  @Test
  public void aVoteThatAControllerRefusesIsNotPerformed() throws Exception {
    Publication pub = new WorkAreaSession().createArticle("Refused pie " + RUN);
    // A controller that refuses every write with the status "refused".
    BasicDataController refuse = new BasicDataController() {
      @Override
      public ControllerStatus checkWrite(Data data, int op, Member m, boolean checkIntegrity, Map context) {
        return new ControllerStatus("refused");
      }
    };
    Channel.getChannel().addDataController(refuse, Vote.class);
    try {
      // The refused vote makes performVote answer null; the controller is removed in finally so
      // later votes are not refused.
      assertNull(VoteManager.getInstance().performVote(pub, member, true));
    } finally {
      Channel.getChannel().removeDataController(refuse, Vote.class);
    }
  }

  @Test
  public void theScoreOfAnArticleWhoseVoteIsWorthTwoReadsBackAsTwo() throws Exception {
    // With each Article vote worth 2, one up vote shows score 2; the property is reset to null in
    // finally.
    Channel.getChannel().setProperty("vote.value.Article", "2");
    try {
      Publication pub = new WorkAreaSession().createArticle("Doubled pie " + RUN);
      WebSession browser = PageFixtures.login(member.getLogin());
      browser.get("display/" + pub.getId());
      browser.post("display/" + pub.getId(), "votePubId", pub.getId(), "voteOp", "up");
      String display = browser.get("display/" + pub.getId());
      assertTrue(display, display.contains("<span class=\"vote-score\">2</span>"));
    } finally {
      Channel.getChannel().setProperty("vote.value.Article", null);
    }
  }

  @Test
  public void aMemberDeletesOneAlertThenAll() throws Exception {
    WebSession admin = PageFixtures.login("admin", "admin");
    admin.get("jcore/alert/sendAlert.jsp");
    for (String subject : new String[] { "Frost " + RUN, "Hail " + RUN }) {
      // Each alert goes to the shared member, and sending is awaited before the next one.
      admin.post("jcore/alert/sendAlert.jsp", "members", member.getId(), "subject", subject, "message", "Cover the trees", "alertLevelKey", "info", "opSend", "true");
      AlertBuilder.waitForSending();
    }
    WebSession browser = PageFixtures.login(member.getLogin());
    String list = browser.get("jcore/alert/alertList.jsp");
    assertTrue(list, list.contains("Frost " + RUN) && list.contains("Hail " + RUN));
    // The value of the first alert's checkbox names the alert to delete.
    Matcher alert = Pattern.compile("name=\"alert\" value=\"([^\"]+)\"").matcher(list);
    assertTrue(alert.find());
    // Deleting one of the two leaves 1; deleting all leaves 0.
    String one = browser.post("jcore/alert/alertList.jsp?alertReadMode=not-read", "alert", alert.group(1), "opDelete", "true");
    assertTrue(one, one.contains("<p>1 alert(s)</p>"));
    String none = browser.post("jcore/alert/alertList.jsp?alertReadMode=not-read", "opDeleteAll", "true");
    assertTrue(none, none.contains("<p>0 alert(s)</p>"));
  }

  @Test
  public void aPublicationIsMailedFromItsWorkDisplay() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    Publication article = browser.createArticle("Mailed plum " + RUN);
    // The work display links to the mail page of the publication.
    assertTrue(browser.get("work/displayWork.jsp?id=" + article.getId()).contains("href=\"front/mailPublication.jsp?id=" + article.getId() + "\""));
    browser.get("front/mailPublication.jsp?id=" + article.getId());
    // Without fromEmail the mail is refused: the page offers the fromEmail field and shows a
    // message whose class starts with msg.
    String refused = browser.post("front/mailPublication.jsp", "id", article.getId(), "toEmail", "friend@localhost.localdomain", "message", "Taste it", "opSendAll", "true");
    assertTrue(refused, refused.contains("name=\"fromEmail\"") && refused.contains("class=\"msg"));
    // With fromEmail the send goes on to the redirect, the work display marked by work-state.
    String sent = browser.post("front/mailPublication.jsp", "id", article.getId(), "redirect", "work/displayWork.jsp?id=" + article.getId(),
        "fromEmail", "admin@localhost.localdomain", "toEmail", "friend@localhost.localdomain", "message", "Taste it", "opSendAll", "true");
    assertTrue(sent, sent.contains("class=\"work-state\""));
  }

  @Test
  public void theCategoryCaddyManagerKeepsTheGroupChosenAfterAnEmptyGroupField() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    Category category = category(browser, "Dates " + RUN);
    Group group = Channel.getChannel().getDefaultGroup();
    browser.get("work/caddy/caddyPopin.jsp?cadId=" + category.getId());
    browser.get("work/caddy/categoryCaddyManager.jsp");
    // authorizedGroups is posted twice, empty and then the group's id; the stored set holds the
    // group alone.
    browser.post("work/caddy/categoryCaddyManager.jsp", "authorizedGroups", "", "authorizedGroups", group.getId(), "opUpdate", "true");
    assertEquals(new TreeSet<>(Arrays.asList(group)), Channel.getChannel().getCategory(category.getId()).getAuthorizedGroupSet());
  }

  @Test
  public void theWorkspaceCaddyGivesAnAdministratorToAWorkspaceThatHasNone() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    Workspace workspace = Channel.getChannel().getDefaultWorkspace();
    // The administrators are saved, cleared and restored in finally.
    ArrayList<Member> administrators = workspace.getAdministrators();
    Workspace none = (Workspace) workspace.getUpdateInstance();
    none.setAdministrators(null);
    none.performUpdate(Channel.getChannel().getDefaultAdmin());
    try {
      browser.get("work/caddy/caddyPopin.jsp?cadId=" + workspace.getId());
      // The member picked in the workspace caddy manager becomes the only administrator.
      browser.submit("work/caddy/workspaceCaddyManager.jsp", "work/caddy/workspaceCaddyManager.jsp", "administratorsIds", member.getId(), "opUpdate", "true");
      assertEquals(Arrays.asList(member), Channel.getChannel().getDefaultWorkspace().getAdministrators());
    } finally {
      Workspace back = (Workspace) Channel.getChannel().getDefaultWorkspace().getUpdateInstance();
      back.setAdministrators(administrators);
      back.performUpdate(Channel.getChannel().getDefaultAdmin());
    }
  }

  @Test
  public void theTreeOfTheCategoryEditorShowsAPortalTitleAsTyped() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    Category category = category(browser, "Stalls " + RUN);
    browser.get("types/JPortal/editJPortal.jsp");
    // The title holds a double quote and a less-than sign.
    browser.post("types/JPortal/editJPortal.jsp", "title", "Fruit \"stall\" <3", "cids", category.getId(), "opCreate", "true");
    String page = browser.get("work/editCat.jsp?id=" + category.getId());
    // The tree shows the title escaped in the title attribute, " as &quot; and < as &lt;.
    assertTrue(page, page.contains("alt='[P]' title=\"Fruit &quot;stall&quot; &lt;3\"/>"));
  }
}
