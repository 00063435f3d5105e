package com.daldator.jcms.jportal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.test.WebSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The page builder through its pages: the home portal and its portlets; a page created with the
 * wizard, given two portlets, one moved and restyled, published, shown and restored from its
 * history.
 */
public class JPortalPagesTest {

  private static final String EDITOR = "jcore/jportal/edition/jportalEdition.jsp";

  @Test
  public void homeShowsItsPortlets() throws Exception {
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
    String modal = admin.post("jcore/jportal/edition/doJPortalAddPortletModalPortlets.jsp", "jPortal", id, "blockId", "_left", "opSelectPortlet", "c_10");
    assertTrue(modal, modal.contains("name=\"portletId\" value=\"c_10\""));
    add(admin, id, "c_10", "_p1", "_left");
    editor = add(admin, id, "c_11", "_p2", "_right");
    assertTrue(editor, editor.contains("_left (6) <ul><li>_p1 (12) Latest publications</li></ul>"));

    // The first one moved below the selection block, then restyled
    editor = admin.post(EDITOR, "jPortal", id, "blockToMoveId", "_p1", "targetBlockId", "_selection", "movePosition", "bottom",
        "blocksAndSize", "{}", "opMoveBlockAndUpdateSizes", "true");
    assertTrue(editor, editor.contains("<li>_selection (12) (shows the displayed publication)</li><li>_p1 (12) Latest publications</li>"));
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
    while (structures.find()) {
      oldest = structures.group(1);
    }
    admin.get(EDITOR + "?jPortal=" + id + "&structureId=" + oldest);
    shown = admin.post("jcore/jportal/doJPortalPublishModal.jsp", "id", id, "title", "PublishedBuilder", "opPublishJPortal", "true");
    assertTrue(shown, shown.contains("Outter PortletQueryForeach ID_c_10"));
    assertFalse(shown, shown.contains("Outter PortletSearch ID_c_11"));
  }

  private static String add(WebSession admin, String id, String portlet, String block, String target) throws Exception {
    return admin.post(EDITOR, "jPortal", id, "portletId", portlet, "blockToMoveId", block, "targetBlockId", target,
        "movePosition", "center", "blocksAndSize", "{}", "opMoveBlockAndUpdateSizes", "true");
  }
}
