/*
 * Drives the page builder over HTTP, mostly as the admin, with the fixed ids c_4, c_10 and c_11 of
 * the shared data. newPage makes a page through the last step of the wizard and reads its new id
 * from the hidden jPortal field of the editor page that comes back. add places a portlet by
 * posting a move of a block into a target block, at the center. The tests then check the editor's
 * text outline, the published page, or the stored data. Two tests work on objects directly:
 * checkUpdate with no member, and JSON parsed by JPortalUtils.
 */
package com.daldator.jcms.jportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Member;
import com.daldator.jcms.jportal.json.JBlockMapping;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebSession;

import generated.JPortal;
import generated.PortletQueryForeach;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The page builder through its pages: the home portal and its portlets; a page created with the
 * wizard, given two portlets, one moved and restyled, published, shown and restored from its
 * history; an operation answered with its message (no JSON); portlets made on the add-portlet page;
 * a page duplicated with its content from the work area; the write rights of a page without custom
 * code.
 */
public class JPortalPagesTest {

  /**
   * The wizard and editor page; every structure operation is posted here.
   */
  private static final String EDITOR = "jcore/jportal/edition/jportalEdition.jsp";
  /**
   * The add-portlet page, used both for the selection modal and for the creation form of a
   * portlet.
   */
  private static final String ADD = "jcore/jportal/edition/doJPortalAddPortletModalPortlets.jsp";

  @Test
  public void homeShowsItsPortlets() throws Exception {
    // An anonymous session, so the home page as any visitor sees it.
    String home = new WebSession().get("index.jsp");
    assertTrue(home, home.contains("class=\"jportal-wrapper ID_c_5\""));
    assertTrue(home, home.contains("<h2 class=\"portlet-header\">Latest publications</h2>"));
    assertTrue(home, home.contains("name=\"portlet\" value=\"c_11\""));
  }

  @Test
  public void buildsPublishesAndRestoresAPage() throws Exception {
    WebSession admin = WebSession.loggedIn("admin", "admin");

    // The wizard: a title is required, then a template
    admin.get(EDITOR);
    // Step 0 with an empty title is refused. With a title, it offers the two-columns template,
    // which step 1 then posts with opFinish.
    String noTitle = admin.post(EDITOR, "formStep", "0", "ws", "c_4", "title", "", "opNext", "true");
    assertTrue(noTitle, noTitle.contains("Please give the page a title."));
    String layout = admin.post(EDITOR, "formStep", "0", "ws", "c_4", "title", "BuilderTest", "opNext", "true");
    assertTrue(layout, layout.contains("value=\"two-columns\""));
    String editor = admin.post(EDITOR, "formStep", "1", "ws", "c_4", "title", "BuilderTest", "template", "two-columns",
        "redirect", EDITOR + "?jPortal=$ID$", "opFinish", "true");
    Matcher m = Pattern.compile("name=\"jPortal\" value=\"([^\"]+)\"").matcher(editor);
    assertTrue(editor, m.find());
    String id = m.group(1);

    // Two portlets: one selected in the modal and added to the left block, one to the right block
    String modal = admin.post(ADD, "jPortal", id, "blockId", "_left", "opSelectPortlet", "c_10");
    assertTrue(modal, modal.contains("name=\"portletId\" value=\"c_10\""));
    add(admin, id, "c_10", "_p1", "_left");
    editor = add(admin, id, "c_11", "_p2", "_right");
    // In the editor's text outline, _p1 stands inside _left.
    assertTrue(editor, editor.contains("_left (6) <ul><li>_p1 (12) Latest publications</li></ul>"));

    // The first one moved below the selection block, then restyled
    editor = admin.post(EDITOR, "jPortal", id, "blockToMoveId", "_p1", "targetBlockId", "_selection", "movePosition", "bottom",
        "blocksAndSize", "{}", "opMoveBlockAndUpdateSizes", "true");
    assertTrue(editor, editor.contains("<li>_selection (12) (shows the displayed publication)</li><li>_p1 (12) Latest publications</li>"));
    // The dispatcher is opened before the style form is posted, as the page would open it.
    admin.get("jcore/jportal/simpleEdition/editPortletModalDispatcher.jsp?id=c_10&editedPortlet=c_10&jportal=" + id);
    admin.post("jcore/jportal/simpleEdition/editPortletModal.jsp", "jportal", id, "editedPortlet", "c_10",
        "skinHeaderPrimaryColor", "#123456", "skinHeaderSecondaryColor", "#654321", "opUpdateUI", "true");

    // Published, then shown at its display URL
    String noTitleToPublish = admin.post("jcore/jportal/doJPortalPublishModal.jsp", "id", id, "title", "", "opPublishJPortal", "true");
    assertTrue(noTitleToPublish, noTitleToPublish.contains("is empty in English"));
    String shown = admin.post("jcore/jportal/doJPortalPublishModal.jsp", "id", id, "title", "PublishedBuilder", "opPublishJPortal", "true");
    assertTrue(shown, shown.contains("<h1>PublishedBuilder</h1>"));
    assertTrue(shown, shown.contains("--portlet-primary-color:#123456;"));
    assertTrue(shown, shown.contains("Outter PortletQueryForeach ID_c_10") && shown.contains("Outter PortletSearch ID_c_11"));

    // The oldest structure of the history (one portlet) restored and published again
    String history = admin.get("jcore/jportal/jportalHistory.jsp?jPortal=" + id);
    Matcher structures = Pattern.compile("name=\"jportalStructureId\" value=\"([^\"]+)\"").matcher(history);
    String oldest = null;
    // The loop keeps the last match, which the test takes as the oldest structure. If nothing
    // matches, oldest stays null and the URL gets "structureId=null".
    while (structures.find()) {
      oldest = structures.group(1);
    }
    // Opening the editor with that structure and publishing again leaves only the c_10 portlet
    // shown.
    admin.get(EDITOR + "?jPortal=" + id + "&structureId=" + oldest);
    shown = admin.post("jcore/jportal/doJPortalPublishModal.jsp", "id", id, "title", "PublishedBuilder", "opPublishJPortal", "true");
    assertTrue(shown, shown.contains("Outter PortletQueryForeach ID_c_10"));
    assertFalse(shown, shown.contains("Outter PortletSearch ID_c_11"));
  }

  @Test
  public void answersAnOperationWithItsMessageAndNoJson() throws Exception {
    WebSession admin = WebSession.loggedIn("admin", "admin");
    String id = newPage(admin, "Answers");
    String added = add(admin, id, "c_10", "_p1", "_left");
    // Each answer must be the HTML page with its result paragraph and no actionStatus. The
    // structure "{" is not valid JSON and must give the parse message.
    assertTrue(added, added.contains("<li>_p1 (12) Latest publications</li>") && !added.contains("actionStatus"));
    String removed = admin.post(EDITOR, "jPortal", id, "blockId", "_p1", "blocksAndSize", "{}", "opRemoveBlockAndUpdateSizes", "true");
    assertTrue(removed, removed.contains("<p class=\"jportal-result\">The block is removed.</p>") && !removed.contains("actionStatus"));
    String failed = admin.post(EDITOR, "jPortal", id, "jPortalStructure", "{", "opSaveStructure", "true");
    assertTrue(failed, failed.contains("<p class=\"jportal-result\">Could not parse given json</p>"));
  }

  @Test
  public void removesABlockFromAListOfMoreThanTwelve() throws Exception {
    WebSession admin = WebSession.loggedIn("admin", "admin");
    String id = newPage(admin, "ManyBlocks");
    StringBuilder blocks = new StringBuilder();
    // Builds _b1 to _b14, with a comma before every block but the first, all inside _left.
    for (int i = 1; i <= 14; i++) {
      blocks.append(i > 1 ? "," : "").append("{\"id\":\"_b").append(i).append("\",\"ui\":{\"gridSizeMd\":1},\"jportlet\":{\"id\":\"c_10\"}}");
    }
    admin.post(EDITOR, "jPortal", id, "jPortalStructure", "{\"jBlocks\":[{\"id\":\"_left\",\"ui\":{\"gridSizeMd\":12},\"jblocks\":[" + blocks + "]}]}", "opSaveStructure", "true");
    // The structure is published, and the editor is opened again before the last block, _b14, is
    // removed.
    admin.post("jcore/jportal/doJPortalPublishModal.jsp", "id", id, "title", "ManyBlocks", "opPublishJPortal", "true");
    admin.get(EDITOR + "?jPortal=" + id);
    String removed = admin.post(EDITOR, "jPortal", id, "blockId", "_b14", "blocksAndSize", "{}", "opRemoveBlockAndUpdateSizes", "true");
    assertTrue(removed, removed.contains("<p class=\"jportal-result\">The block is removed.</p>") && !removed.contains("_b14"));
  }

  @Test
  public void makesPortletsOnTheAddPortletPage() throws Exception {
    WebSession admin = WebSession.loggedIn("admin", "admin");
    String id = newPage(admin, "NewPortlets");
    // Each row holds a portlet type, the field that type needs, and a value for it.
    String[][] portlets = { { "PortletJsp", "jsp", "jcore/doMessageBox.jsp" }, { "PortletQueryForeach", "queries", "types=Article" } };
    List<String> boxes = new ArrayList<>();
    for (String[] p : portlets) {
      admin.get(ADD + "?jPortal=" + id + "&blockId=_left&selectedPortletType=" + p[0]);
      // The form pairs select the type and load its creation form. The posts below extend them
      // with concat, so they still carry the load operation too.
      String[] form = { "jPortal", id, "blockId", "_left", "applicationClass", "generated." + p[0], "selectedPortletType", p[0], "opLoadPortletCreation", "true" };
      String creation = admin.post(ADD, form);
      assertTrue(creation, creation.contains("<input type=\"text\" name=\"title\""));
      // Without a title the creation is refused. With one, the new portlet's id is read from
      // portletId, the portlet is added to _left as block "_" plus its type, and the box text the
      // published page must show is kept.
      String noTitle = admin.post(ADD, concat(form, p[1], p[2], "opAddService", "true"));
      assertTrue(noTitle, noTitle.contains("The field \"Title\" is empty in English."));
      String made = admin.post(ADD, concat(form, "title", "New " + p[0], p[1], p[2], "opAddService", "true"));
      Matcher m = Pattern.compile("name=\"portletId\" value=\"([^\"]+)\"").matcher(made);
      assertTrue(made, m.find());
      add(admin, id, m.group(1), "_" + p[0], "_left");
      boxes.add("Outter " + p[0] + " ID_" + m.group(1) + " ");
    }
    String shown = admin.post("jcore/jportal/doJPortalPublishModal.jsp", "id", id, "title", "NewPortlets", "opPublishJPortal", "true");
    assertTrue(shown, shown.contains(boxes.get(0)) && shown.contains(boxes.get(1)));
  }

  @Test
  public void duplicatesAPageWithItsPortletsFromTheWorkArea() throws Exception {
    WebSession admin = WebSession.loggedIn("admin", "admin");
    String id = newPage(admin, "DeepOriginal");
    add(admin, id, "c_10", "_p1", "_left");
    String work = admin.get("work/pubBrowser.jsp?mode=all&super=com.daldator.jcms.portlet.PortalElement");
    // Finds the deep-copy link of the new page in the work area, whose onclick asks for a prefix
    // that defaults to "Copy of ".
    Matcher link = Pattern.compile("href=\"(edit.jsp\\?opDeepCopy=true&amp;ws=c_4&amp;id=" + id + "&amp;[^\"]*)\" onclick=\"promptAction\\([^)]*'prefixCopy','Copy of '\\)").matcher(work);
    assertTrue(work, link.find());
    // The HTML "&amp;" is turned back into "&" and a prefix is added for the GET. The POST then
    // confirms the copy.
    admin.get(link.group(1).replace("&amp;", "&") + "&prefixCopy=Deep%20");
    admin.post("edit.jsp", "opDeepCopy", "true", "ws", "c_4", "id", id, "prefixCopy", "Deep ");
    Channel channel = Channel.getChannel();
    // The copied portlet and page carry the prefix; findFirst().get() throws if either is missing.
    // The copy's structure must name the copied portlet's id.
    PortletQueryForeach portlet = channel.getAllDataSet(PortletQueryForeach.class).stream().filter(d -> "Deep Latest publications".equals(d.getTitle())).findFirst().get();
    JPortal copy = channel.getAllDataSet(JPortal.class).stream().filter(d -> "Deep DeepOriginal".equals(d.getTitle())).findFirst().get();
    assertTrue(copy.getStructure(), copy.getStructure().contains("\"" + portlet.getId() + "\""));
  }

  @Test
  public void aDeepCopyBelongsToTheMemberWhoMadeIt() throws Exception {
    WebSession admin = WebSession.loggedIn("admin", "admin");
    String id = newPage(admin, "WrittenPage");
    Channel channel = Channel.getChannel();
    Member writer = PageFixtures.member("deepcopywriter");
    try {
      // The author is changed through an update instance performed by the default admin. The copy
      // is then made through the admin session, and its author must be the default admin rather
      // than writer.
      JPortal written = (JPortal) channel.getData(JPortal.class, id).getUpdateInstance();
      written.setAuthor(writer);
      written.performUpdate(channel.getDefaultAdmin());
      admin.get("edit.jsp?opDeepCopy=true&ws=c_4&id=" + id + "&prefixCopy=Copied%20");
      admin.post("edit.jsp", "opDeepCopy", "true", "ws", "c_4", "id", id, "prefixCopy", "Copied ");
      JPortal copy = channel.getAllDataSet(JPortal.class).stream().filter(d -> "Copied WrittenPage".equals(d.getTitle())).findFirst().get();
      assertEquals(channel.getDefaultAdmin(), copy.getAuthor());
    } finally {
      PageFixtures.disable(writer);
    }
  }

  @Test
  public void checksTheWriteRightsOfAPageWithoutCustomCode() throws Exception {
    WebSession admin = WebSession.loggedIn("admin", "admin");
    String id = newPage(admin, "NoCustomCode");
    JPortal page = Channel.getChannel().getData(JPortal.class, id);
    // checkUpdate is called with no member and must not give an OK status.
    ControllerStatus status = ((JPortal) page.getUpdateInstance()).checkUpdate(null);
    assertFalse(status.toString(), status.isOK());
  }

  @Test
  public void tellsAnEmptyBlockFromOneHoldingAPortlet() throws Exception {
    List<JBlockMapping> blocks = JPortalUtils.jsonToJPortalMapping(
        "{\"jBlocks\":[{\"id\":\"_left\",\"jblocks\":[{\"id\":\"_p1\",\"jportlet\":{\"id\":\"c_10\"}}]},{\"id\":\"_right\"}]}").getjBlocks();
    // _left holds a block with a portlet and is not empty; _right has no jblocks and counts as
    // empty.
    assertFalse(JPortalUtils.isEmpty(blocks.get(0)));
    assertTrue(JPortalUtils.isEmpty(blocks.get(1)));
  }

  /**
   * Skips step 0 and posts step 1 directly, after loading the editor.
   */
  private static String newPage(WebSession admin, String title) throws Exception {
    admin.get(EDITOR);
    String editor = admin.post(EDITOR, "formStep", "1", "ws", "c_4", "title", title, "template", "two-columns",
        "redirect", EDITOR + "?jPortal=$ID$", "opFinish", "true");
    Matcher m = Pattern.compile("name=\"jPortal\" value=\"([^\"]+)\"").matcher(editor);
    assertTrue(editor, m.find());
    return m.group(1);
  }

  private static String[] concat(String[] form, String... more) {
    // Copies form at a larger length and appends more; 10 form values with 4 more make 14, in
    // order.
    String[] all = Arrays.copyOf(form, form.length + more.length);
    System.arraycopy(more, 0, all, form.length, more.length);
    return all;
  }

  /**
   * Moves the block id block into target at the center, naming portlet in portletId. It returns
   * the editor page that answers.
   */
  private static String add(WebSession admin, String id, String portlet, String block, String target) throws Exception {
    return admin.post(EDITOR, "jPortal", id, "portletId", portlet, "blockToMoveId", block, "targetBlockId", target,
        "movePosition", "center", "blocksAndSize", "{}", "opMoveBlockAndUpdateSizes", "true");
  }
}
