/*
 * Builds a scratch JSP with four widgets, then drives it in a scripted browser logged in as admin.
 * Each widget's button opens a chooser window, pick clicks an entry there, and values reads the
 * inputs that the pick filled. The fixtures, an ACL and a PNG document, are stored in process
 * before the browser starts. The picks run twice, with a form reset before each round; the form is
 * then submitted, and the reloaded page must show the same values.
 */
package com.daldator.jcms.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebApp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

/**
 * The choosers of the ACL, query, image and media widgets, on a page of the widget tags: each
 * button opens its page (admin/accessManager.jsp, front/query.jsp, work/mediaBrowser.jsp), whose
 * pick fills the widget, a second time too; the form sends the values, which the widgets show again.
 */
public class ChooserPagesTest {

  /**
   * Matches the inputs that the widgets fill, in document order: positions 0 and 1 for the ACL, 2
   * and 3 for the query, 4 for the image and 5 for the media.
   */
  private static final String VALUES = "//input[contains(@class, 'formChooser') or @name='image' or @name='media']";

  @Test
  public void theAclQueryImageAndMediaPicksFillTheirWidgets() throws Exception {
    WebApp.url();
    Channel channel = Channel.getChannel();
    AccessControlList acl = new AccessControlList();
    acl.setName("Chosen rights");
    acl.setExplicitAccessAuthorization("admin/users/group", Boolean.TRUE);
    acl.checkAndPerformCreate(channel.getDefaultAdmin());
    // The document is edited through its update instance and stored, with the Hibernate
    // transaction begun and committed around performUpdate.
    FileDocument image = (FileDocument) PageFixtures.document("Chosen image").getUpdateInstance();
    image.setContentType("image/png");
    HibernateUtil.beginTransaction();
    image.performUpdate(channel.getDefaultAdmin());
    HibernateUtil.commitTransaction();
    String widgets = "";
    // Each entry is an editor number and a widget name, and each widget's value is the request
    // parameter of that name. For example, "4 image" becomes editor="4" widgetName="image" with
    // the value of request.getParameter("image"), so after the submit the page shows what was
    // sent.
    for (String widget : new String[] { "40 acl", "21 query", "4 image", "35 media" }) {
      String[] editorName = widget.split(" ");
      widgets += "<daldator:widget editor=\"" + editorName[0] + "\" widgetName=\"" + editorName[1] + "\" value='<%= request.getParameter(\"" + editorName[1] + "\") %>'/>";
    }
    File page = PageFixtures.page("chooserPagesTest", "<form name=\"f\" action=\"chooserPagesTest.jsp\">" + widgets + "<button id=\"save\">OK</button></form>");
    try (WebClient browser = PageFixtures.scriptedBrowser("admin", "admin")) {
      // The media browser finds the image once the search index has it, written in the background
      for (int i = 0; i < 150 && !browser.getPage(WebApp.url() + "/work/mediaBrowser.jsp").getWebResponse().getContentAsString().contains(image.getFilename()); i++) {
        Thread.sleep(100);
      }
      HtmlPage form = browser.getPage(WebApp.url() + "/chooserPagesTest.jsp");
      List<String> picked = null;
      for (int time = 0; time < 2; time++) {
        // The reset lets the second round check that a chooser fills its widget again.
        form.executeJavaScript("document.f.reset();");
        pick(browser, form, "openAclChooser", "accessManager.jsp", "Chosen rights");
        // On the query chooser, the pick link is labelled Select rather than with a data's name.
        pick(browser, form, "openQueryChooser", "query.jsp", "Select");
        pick(browser, form, "openImageChooser", "mediaBrowser.jsp", "Chosen image");
        pick(browser, form, "openMediaChooser", "mediaBrowser.jsp", "Chosen image");
        picked = values(form);
        assertEquals(List.of("Chosen rights", acl.getId()), picked.subList(0, 2));
        // The two query values are only checked to contain the searched word, the second as a
        // text=chosen parameter.
        assertTrue(picked.toString(), picked.get(2).contains("chosen") && picked.get(3).contains("text=chosen"));
        assertEquals(List.of(image.getFilename(), image.getFilename()), picked.subList(4, 6));
      }
      // Clicking save submits the form to the same JSP, whose widgets must show the values picked
      // in the second round.
      assertEquals(picked, values(form.getHtmlElementById("save").click()));
    } finally {
      Files.delete(page.toPath());
    }
  }

  /** Opens the chooser of the button (on the query chooser, searches "chosen") and clicks the pick of that text. */
  private static void pick(WebClient browser, HtmlPage form, String open, String chooserPage, String text) throws Exception {
    // Finds the opener by a substring of its onclick handler, such as openAclChooser.
    form.<HtmlElement>getFirstByXPath("//*[contains(@onclick, '" + open + "')]").click();
    // The chooser opens in another top-level window, found by the end of its path; get throws if
    // none opened.
    HtmlPage chooser = (HtmlPage) browser.getTopLevelWindows().stream().map(w -> w.getEnclosedPage())
        .filter(p -> p.getUrl().getPath().endsWith(chooserPage)).findFirst().get();
    if (chooserPage.equals("query.jsp")) {
      // The query chooser needs a search first: its text is set to chosen and the form submitted,
      // and the result page replaces chooser.
      chooser.<HtmlInput>getFirstByXPath("//form[@action='front/query.jsp']//input[@name='text']").setValue("chosen");
      chooser = chooser.<HtmlElement>getFirstByXPath("//form[@action='front/query.jsp']//button").click();
    }
    // The text must equal the link's whole text, not just part of it.
    chooser.<HtmlElement>getFirstByXPath("//a[contains(@onclick, 'pick(') and text()='" + text + "']").click();
  }

  private static List<String> values(HtmlPage page) {
    // Returns the current values, which scripts may have changed, not the attributes sent by the
    // server.
    return page.<HtmlInput>getByXPath(VALUES).stream().map(HtmlInput::getValue).collect(Collectors.toList());
  }
}
