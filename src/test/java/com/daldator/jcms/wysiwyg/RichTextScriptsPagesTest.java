/*
 * Drives pages in a scripted browser to check what the rich text scripts do once they run: a wiki
 * toolbar button, the in-place edit of a field with its save, and who is shown the edit button.
 * Each test writes the page or type display that it needs. The Channel is the one the running
 * pages use, so a test that turns Article's content into a rich text field through reflection
 * turns it back in its finally block, and it deletes or restores each file it wrote. Articles are
 * created as the administrator through the edit page, then found by title in the Channel.
 */
package com.daldator.jcms.wysiwyg;

import static org.junit.Assert.assertEquals;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.TypeProcessor;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebApp;
import com.daldator.jcms.test.WebSession;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlButton;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextArea;
import org.jdom.Element;
import org.junit.Test;

import generated.Article;

/**
 * The scripts of a page's rich text (js/daldator/widget/wikitoolbar.js, js/daldator/core/daldator-richtext.js) in a browser: a button
 * of the wiki toolbar writes its markup in the text area; the in-place edit button of a rich text
 * field loads its form, whose save shows the new value; the display of a type's rich text field
 * shows that button to an editor, not to a reader.
 */
public class RichTextScriptsPagesTest {

  @Test
  public void aWikiToolbarButtonWritesItsMarkup() throws Exception {
    File page = PageFixtures.page("richTextScriptsWiki", "<form><daldator:widget editor=\"11\" widgetName=\"text\" value=\"Hello world\"/></form>");
    try (WebClient browser = PageFixtures.scriptedBrowser()) {
      // The wiki toolbar comes with its field in an ajax answer
      browser.addRequestHeader("X-Requested-With", "XMLHttpRequest");
      // The page file written above is requested by its name plus .jsp from the root of the
      // running web app.
      HtmlPage form = browser.getPage(WebApp.url() + "/richTextScriptsWiki.jsp");
      HtmlTextArea text = form.getFirstByXPath("//textarea[@name='text']");
      text.focus();
      // Selects characters 6 to 11 of "Hello world", which is the word "world", so Bold wraps only
      // that word in asterisks and gives "Hello *world*".
      text.setSelectionStart(6);
      text.setSelectionEnd(11);
      form.<HtmlButton>getFirstByXPath("//div[@id='wikitoolbar']/button[@title='Bold']").click();
      assertEquals("Hello *world*", text.getText());
    } finally {
      // Runs even when an assertion fails, so the page does not stay behind for later tests.
      Files.delete(page.toPath());
    }
  }

  @Test
  public void theInPlaceEditButtonLoadsTheFormThatSavesTheField() throws Exception {
    WebSession admin = WebSession.loggedIn("admin", "admin");
    admin.get("types/Article/editArticle.jsp");
    admin.post("types/Article/editArticle.jsp", "title", "Scripted pear", "content", "<p>Old</p>", "opCreate", "true");
    // The article is found by title because the post answers with a page, not with the new id;
    // get() fails the test if the create did not happen.
    Publication article = Channel.getChannel().getDataSet(Article.class).stream().filter(a -> "Scripted pear".equals(a.getTitle())).findFirst().get();
    // Article's content as a rich text field (see WysiwygPagesTest)
    Field wysiwyg = TypeFieldEntry.class.getDeclaredField("isWysiwyg");
    wysiwyg.setAccessible(true);
    TypeFieldEntry content = Channel.getChannel().getTypeFieldEntry(Article.class, "content");
    wysiwyg.set(content, true);
    // The tag takes the publication from the request's id parameter, so the display URL below
    // picks the article.
    File page = PageFixtures.page("richTextScriptsInline",
        "<daldator:wysiwyg data='<%= channel.getPublication(request.getParameter(\"id\")) %>' field=\"content\"><p>Old</p></daldator:wysiwyg>");
    try (WebClient browser = PageFixtures.scriptedBrowser("admin", "admin")) {
      HtmlPage display = browser.getPage(WebApp.url() + "/richTextScriptsInline.jsp?id=" + article.getId());
      // The click loads the edit form into the page through ajax, and waitForBackgroundJavaScript
      // lets that request finish, for at most 10000 ms, before the textarea is looked up.
      display.<HtmlButton>getFirstByXPath("//button[@name='wysiwygInlineEdit']").click();
      browser.waitForBackgroundJavaScript(10000);
      display.<HtmlTextArea>getFirstByXPath("//div[@class='ajax-refresh-div']//textarea[@name='content']").setText("<p>New</p>");
      display.<HtmlButton>getFirstByXPath("//div[@class='ajax-refresh-div']//button[@name='opUpdate']").click();
      browser.waitForBackgroundJavaScript(10000);
      // The div shows the answer of the save: the new value, with the form
      assertEquals("New", display.<HtmlElement>getFirstByXPath("//div[@class='ajax-refresh-div']/div[@class='wysiwyg-inline']").asNormalizedText());
    } finally {
      // Restored to false in every outcome, because the flag lives in the Channel that other tests
      // read.
      wysiwyg.set(content, false);
      Files.delete(page.toPath());
    }
    // Checked after the browser is closed: the save reached the stored Article, not only the div
    // that showed it.
    assertEquals("<p>New</p>", ((Article) Channel.getChannel().getPublication(article.getId())).getContent());
  }

  @Test
  public void theDisplayOfARichTextFieldHasTheInPlaceEditForAnEditorOnly() throws Exception {
    // Starts the web app before the test reads the Channel or the type processor.
    WebApp.url();
    // Article's content as a rich text field: the TypeProcessor writes the full display of the type from its definition
    Element type = (Element) XmlUtil.searchChild(TypeProcessor.getInstance().getTypeDocument().getRootElement(), "type", "name", "Article").clone();
    // The type definition was cloned first, so the editor attribute changes only the generated
    // display and not the type processor's own document.
    XmlUtil.searchChild(type.getChild("fields"), "field", "name", "content").setAttribute("editor", "wysiwyg");
    File display = new File(Channel.getChannel().getWebappPath(), "types/Article/doArticleFullDisplay.jsp");
    // The display as committed, written back in finally so the generated one does not outlive the
    // test.
    byte[] committed = Files.readAllBytes(display.toPath());
    Method generate = TypeProcessor.class.getDeclaredMethod("generateJSP", String.class, String.class, Element.class, String.class, String.class);
    generate.setAccessible(true);
    // Regenerates doArticleFullDisplay.jsp from the template do_Type_FullDisplay.jsp with the
    // changed definition; the arguments follow the signature of the private method looked up
    // above.
    generate.invoke(TypeProcessor.getInstance(), "Article", "typeElt", type, display.getName(), "do_Type_FullDisplay.jsp");
    Field wysiwyg = TypeFieldEntry.class.getDeclaredField("isWysiwyg");
    wysiwyg.setAccessible(true);
    TypeFieldEntry content = Channel.getChannel().getTypeFieldEntry(Article.class, "content");
    wysiwyg.set(content, true);
    // A second member, disabled in finally, whose browser reads the same display that the
    // administrator's browser then edits.
    Member reader = PageFixtures.member("displayreader");
    try (WebClient readerBrowser = PageFixtures.scriptedBrowser("displayreader"); WebClient browser = PageFixtures.scriptedBrowser("admin", "admin")) {
      WebSession admin = WebSession.loggedIn("admin", "admin");
      admin.get("types/Article/editArticle.jsp");
      admin.post("types/Article/editArticle.jsp", "title", "Displayed pear", "content", "<p>Old</p>", "opCreate", "true");
      String id = Channel.getChannel().getDataSet(Article.class).stream().filter(a -> "Displayed pear".equals(a.getTitle())).findFirst().get().getId();
      HtmlPage read = readerBrowser.getPage(WebApp.url() + "/display/" + id);
      assertEquals("Old", read.<HtmlElement>getFirstByXPath("//div[@class='wysiwyg']").asNormalizedText());
      // The reader gets the rich text div but no in-place edit button, so the XPath finds zero
      // matches.
      assertEquals(0, read.getByXPath("//button[@name='wysiwygInlineEdit']").size());
      HtmlPage page = browser.getPage(WebApp.url() + "/display/" + id);
      page.<HtmlButton>getFirstByXPath("//button[@name='wysiwygInlineEdit']").click();
      browser.waitForBackgroundJavaScript(10000);
      page.<HtmlTextArea>getFirstByXPath("//div[@class='ajax-refresh-div']//textarea[@name='content']").setText("<p>New</p>");
      page.<HtmlButton>getFirstByXPath("//div[@class='ajax-refresh-div']//button[@name='opUpdate']").click();
      browser.waitForBackgroundJavaScript(10000);
      assertEquals("New", page.<HtmlElement>getFirstByXPath("//div[@class='ajax-refresh-div']/div[@class='wysiwyg-inline']").asNormalizedText());
    } finally {
      wysiwyg.set(content, false);
      Files.write(display.toPath(), committed);
      PageFixtures.disable(reader);
    }
  }
}
