/*
 * Drives the program's pages in a scripted HtmlUnit browser to check the pop-up and prompt scripts
 * that the markup calls. Most tests write a one-off JSP with PageFixtures.page, deleting it in
 * finally so later tests do not find it, then load it or a work-area page and click a link whose
 * href or onclick calls a script. They then look up the window the script opened by its name, or
 * check the page or URL the click led to, or the data the server stored in the Channel. The upload
 * tests wait for background JavaScript before checking that the pop-up closed, because the closing
 * and the reload run from the script of the upload's answer.
 */
package com.daldator.jcms.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.ajax.PublicationCtxMenu;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebApp;

import generated.JPortal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.htmlunit.WebClient;
import org.htmlunit.WebWindow;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlFileInput;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

/**
 * The pop-up windows and the menu prompts of the page script js/daldator/core/daldator-popup.js
 * that the program's markup calls, in a browser that runs the pages' scripts (a script error,
 * such as a function that no script defines, throws).
 */
public class PopupScriptsPagesTest {

  @Test
  public void theWebHelpLinkOpensTheHelpInAWindow() throws Exception {
    // The page holds only the web_help tag, so the only help link on it is the one clicked below.
    File page = PageFixtures.page("popupScriptsPagesTest", "<daldator:web_help/>");
    try (WebClient browser = PageFixtures.scriptedBrowser()) {
      HtmlPage shown = browser.getPage(WebApp.url() + "/popupScriptsPagesTest.jsp");
      // Clicking the anchor whose href calls popupWindow runs that script, which opens the window
      // looked up by the name WebHelp in the next step.
      shown.<HtmlAnchor>getFirstByXPath("//a[starts-with(@href, 'javascript:popupWindow')]").click();
      assertTrue(browser.getWebWindowByName("WebHelp").getEnclosedPage().getUrl().getPath().endsWith("/daldator/webhelp/en/jcms.htm"));
    } finally {
      Files.delete(page.toPath());
    }
  }

  @Test
  public void aNewFileOfADocumentIsUploadedInAPopupThatReloadsTheWorkArea() throws Exception {
    // The document made here is the one whose chooser link is found by its id on the work area's
    // list.
    FileDocument doc = PageFixtures.document("Quince");
    File file = File.createTempFile("quince", ".txt");
    // The temp file's text is compared with the stored file at the end, so the check proves the
    // new bytes replaced the document's file.
    Files.write(file.toPath(), "a new quince".getBytes(StandardCharsets.UTF_8));
    try (WebClient browser = PageFixtures.scriptedBrowser("admin", "admin")) {
      HtmlPage work = browser.getPage(WebApp.url() + "/work/pubBrowser.jsp?mode=mine&classname=com.daldator.jcms.FileDocument");
      // The trailing & after the id keeps the XPath from matching the link of another document
      // whose id starts with the same characters.
      work.<HtmlAnchor>getFirstByXPath("//a[contains(@href, 'docChooser.jsp?nbElt=1&id=" + doc.getId() + "&')]").click();
      // The pop-up's window name ends with the document's id, so each document's chooser opens its
      // own window.
      WebWindow popup = browser.getWebWindowByName("DocChooser_" + doc.getId());
      HtmlPage upload = (HtmlPage) popup.getEnclosedPage();
      upload.<HtmlFileInput>getFirstByXPath("//input[@type='file']").setFiles(file);
      upload.getElementByName("opUpload").click();
      // Waits up to 2000 ms for the scripts that the upload's answer starts; without it the checks
      // below could run before the pop-up closes.
      browser.waitForBackgroundJavaScript(2000);
      // The upload's end (jQuery.daldator.Browser.redirect, with the menu's redirect) reloads the work area and closes the pop-up
      assertTrue(popup.isClosed());
      // A new page object in the work window shows that the area was reloaded rather than left as
      // it was.
      assertNotSame(work, work.getEnclosingWindow().getEnclosedPage());
      // The held document predates the upload, so it is read again from the Channel to see the new
      // file.
      doc = (FileDocument) Channel.getChannel().getPublication(doc.getId());
      assertEquals("a new quince", new String(Files.readAllBytes(doc.getFile().toPath()), StandardCharsets.UTF_8));
    } finally {
      Files.delete(file.toPath());
    }
  }

  @Test
  public void theDataChoosersDocumentIconUploadsADocumentThatFillsTheChooser() throws Exception {
    // The chooser's superClass is FileDocument, and the input named before stands ahead of the
    // chooser's own fields in form f.
    File page = PageFixtures.page("dataChooserDocPagesTest", "<form name=\"f\"><input name=\"before\">"
        + "<daldator:data_chooser formName=\"f\" widgetName=\"doc\" superClass=\"<%= FileDocument.class %>\"/></form>");
    File file = File.createTempFile("medlar", ".txt");
    Files.write(file.toPath(), "a medlar".getBytes(StandardCharsets.UTF_8));
    try (WebClient browser = PageFixtures.scriptedBrowser("admin", "admin")) {
      HtmlPage form = browser.getPage(WebApp.url() + "/dataChooserDocPagesTest.jsp");
      form.<HtmlAnchor>getFirstByXPath("//a[contains(@href, 'docChooser.jsp')]").click();
      // No document exists yet, so the pop-up's name is plain DocChooser, with no id after it.
      WebWindow popup = browser.getWebWindowByName("DocChooser");
      HtmlPage upload = (HtmlPage) popup.getEnclosedPage();
      upload.<HtmlFileInput>getFirstByXPath("//input[@type='file']").setFiles(file);
      upload.<HtmlInput>getFirstByXPath("//input[@name='title']").setValue("Medlar");
      upload.getElementByName("opUpload").click();
      browser.waitForBackgroundJavaScript(2000);
      // The upload's end fills the chooser's title and id, and closes the pop-up
      assertTrue(popup.isClosed());
      assertEquals("Medlar", form.<HtmlInput>getElementByName("doc_title").getValue());
      // The hidden field named doc holds the id of the newly created document; looking it up in
      // the Channel proves it was stored with the title typed in the pop-up.
      assertEquals("Medlar", Channel.getChannel().getPublication(form.<HtmlInput>getElementByName("doc").getValue()).getTitle());
    } finally {
      Files.delete(page.toPath());
      Files.delete(file.toPath());
    }
  }

  @Test
  public void theDataChoosersAddItemPostsTheFormBackWithMoreFields() throws Exception {
    // A multivalue list chooser with an empty dataList, so every field it prints starts empty.
    File page = PageFixtures.page("dataChooserAddPagesTest", "<form name=\"f\" action=\"dataChooserAddPagesTest.jsp\">"
        + "<daldator:data_chooser formName=\"f\" widgetName=\"chosen\" multivalue=\"true\" listvalue=\"true\" dataList=\"<%= new ArrayList() %>\"/></form>");
    try (WebClient browser = PageFixtures.scriptedBrowser("admin", "admin")) {
      HtmlPage form = browser.getPage(WebApp.url() + "/dataChooserAddPagesTest.jsp");
      // The empty list still gives three fields named chosen.
      assertEquals(3, form.getElementsByName("chosen").size());
      form.<HtmlAnchor>getFirstByXPath("//a[contains(@href, 'AddCount')]").click();
      // The click posts the form back in the same window, so the new page is read from the current
      // window.
      HtmlPage posted = (HtmlPage) browser.getCurrentWindow().getEnclosedPage();
      // The query asks for chosenAddCount=6, three fields more than the three shown, and the
      // posted page then holds six.
      assertTrue(posted.getUrl().toString(), posted.getUrl().getQuery().endsWith("chosenAddCount=6&opAddItem=true"));
      assertEquals(6, posted.getElementsByName("chosen").size());
    } finally {
      Files.delete(page.toPath());
    }
  }

  @Test
  public void theDataChoosersFieldsStayWhenTheFormIsSentBack() throws Exception {
    File page = PageFixtures.page("dataChooserSendPagesTest", "<form name=\"f\" action=\"dataChooserSendPagesTest.jsp\">"
        + "<daldator:data_chooser formName=\"f\" widgetName=\"chosen\" multivalue=\"true\" listvalue=\"true\" dataList=\"<%= new ArrayList() %>\"/>"
        + "<input type=\"submit\" name=\"send\"/></form>");
    try (WebClient browser = PageFixtures.scriptedBrowser("admin", "admin")) {
      HtmlPage form = browser.getPage(WebApp.url() + "/dataChooserSendPagesTest.jsp");
      HtmlPage sent = form.<HtmlInput>getFirstByXPath("//input[@name='send']").click();
      // A plain send, with no AddCount in the query, keeps the three fields instead of dropping
      // the empty ones.
      assertEquals(3, sent.getElementsByName("chosen").size());
    } finally {
      Files.delete(page.toPath());
    }
  }

  @Test
  public void aMenuPromptWorksOnAnotherPage() throws Exception {
    // Any portal works here; the first one found gives the id and workspace that the menu's URL
    // must carry.
    JPortal portal = Channel.getChannel().getAllDataSet(JPortal.class).first();
    // The page prints the context menu of that portal with the deep-duplicate flag inside a ul, on
    // a page other than the one the menu usually appears on.
    File page = PageFixtures.page("popupScriptsMenuPagesTest", "<ul><%= new com.daldator.jcms.ajax.PublicationCtxMenu(jcmsContext).getCtxMenu(\""
        + portal.getId() + "\", \"" + PublicationCtxMenu.FLAG_DEEPDUPLICATE + "\") %></ul>");
    try (WebClient browser = PageFixtures.scriptedBrowser("admin", "admin")) {
      // The handler answers with the prompt's default plus Prompted; since the URL ends with
      // Copy%20of%20Prompted, the default offered was "Copy of " with its trailing space.
      browser.setPromptHandler((shown, question, value) -> value + "Prompted");
      HtmlPage shown = browser.getPage(WebApp.url() + "/popupScriptsMenuPagesTest.jsp");
      // The first anchor whose onclick starts with promptAction is the deep-copy item; its click
      // shows the prompt and then follows the URL built from the answer.
      HtmlPage confirm = shown.<HtmlAnchor>getFirstByXPath("//a[starts-with(@onclick, 'promptAction')]").click();
      assertTrue(confirm.getUrl().toString(), confirm.getUrl().toString().contains("opDeepCopy=true&ws=" + portal.getWorkspace().getId() + "&id=" + portal.getId() + "&"));
      assertTrue(confirm.getUrl().toString(), confirm.getUrl().toString().endsWith("&prefixCopy=Copy%20of%20Prompted"));
    } finally {
      Files.delete(page.toPath());
    }
  }
}
