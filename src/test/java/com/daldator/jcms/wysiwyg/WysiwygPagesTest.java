/*
 * Checks the server side of the rich text features through HTTP requests of a logged-in
 * administrator and through two direct calls: the control page and the files it links, the spell
 * checker on the JSON-RPC bridge, the in-place save of a single field, the cleaning of markup, the
 * table of contents tag, and the image editor. Forms are posted by hand. Each post carries the
 * CSRF token that TOKEN reads from the page holding the form. The upload helper builds the file
 * uploads as multipart bodies.
 */
package com.daldator.jcms.wysiwyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebSession;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

import generated.Article;

/**
 * The rich text control (jcore/control/wysiwyg.jsp) with the editor's files that it links and the
 * spell checker that it registers on the JSON-RPC bridge; a rich text field edited in place
 * (jcore/wysiwyg/wysiwygInline.jsp); the markup that a rich text keeps; the image editor
 * (work/media/editImage.jsp) opened from the work area's menu of an uploaded image.
 */
public class WysiwygPagesTest {

  /**
   * Finds the hidden csrftoken field of a page; group 1 is its value.
   */
  private static final Pattern TOKEN = Pattern.compile("name=\"csrftoken\" value=\"([^\"]+)\"");

  @Test
  public void theRichTextControlLinksItsEditorAndTheSpellCheckerAnswers() throws Exception {
    WebSession admin = WebSession.loggedIn("admin", "admin");
    // A page of the work area with a rich text control, as the edit page of a type with such a field writes it
    String form = PageFixtures.render(admin, "wysiwygPagesTest",
        "<daldator:control settings='<%= new com.daldator.jcms.taglib.settings.impl.WysiwygSettings().name(\"method\").value(\"<p>Bake</p>\") %>'/>");
    // The control writes its editor configuration, its editor path and its field name as
    // attributes of the textarea.
    assertTrue(form, form.contains("data-wysiwyg-configuration=\"default\" data-wysiwyg-path=\"js/lib/tinymce\" name=\"method\""));
    // The value is escaped inside the textarea, so its markup reaches the page as text.
    assertTrue(form, form.contains("&lt;p&gt;Bake&lt;/p&gt;</textarea>"));
    assertLinkedFilesAnswer(admin, form, "js/lib/tinymce/tinymce.full.min.js", "js/daldator/core/wysiwyg/daldator-wysiwyg-init.js");
    // A JSON-RPC call of the spell checker with a language and a list of words; the answer's map
    // holds each misspelled word with its suggestions, here tomatos with tomatoes, and leaves out
    // a word spelled right such as Bake.
    String answer = admin.send(HttpRequest.newBuilder(WebSession.uri("JSON-RPC")).header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString("{\"id\":1,\"method\":\"TinyMceSpellChecker.spellcheck\",\"params\":[\"en\",[\"Bake\",\"tomatos\"]]}"))).body();
    assertTrue(answer, answer.contains("\"map\":{\"tomatos\":[") && answer.contains("\"tomatoes\""));
    assertFalse(answer, answer.contains("Bake"));
  }

  @Test
  public void aFieldEditedInPlaceIsSaved() throws Exception {
    WebSession admin = WebSession.loggedIn("admin", "admin");
    admin.get("types/Article/editArticle.jsp");
    admin.post("types/Article/editArticle.jsp", "title", "Inline pear", "summary", "Ripe", "content", "<p>Old</p>", "opCreate", "true");
    Publication article = Channel.getChannel().getDataSet(Article.class).stream().filter(a -> "Inline pear".equals(a.getTitle())).findFirst().get();
    // No type of the site has a rich text field: Article's content is one here, as editor="wysiwyg" in its type makes it
    Field wysiwyg = TypeFieldEntry.class.getDeclaredField("isWysiwyg");
    wysiwyg.setAccessible(true);
    TypeFieldEntry content = Channel.getChannel().getTypeFieldEntry(Article.class, "content");
    wysiwyg.set(content, true);
    try {
      String inline = "jcore/wysiwyg/wysiwygInline.jsp";
      // The form is requested as ajax, as the in-place edit button requests it, and its token is
      // then sent back with the update.
      String form = admin.send(HttpRequest.newBuilder(WebSession.uri(inline + "?id=" + article.getId() + "&field=content"))
          .header("X-Requested-With", "XMLHttpRequest").GET()).body();
      Matcher token = TOKEN.matcher(form);
      assertTrue(form, token.find());
      // The body is URL-encoded by hand: %3Cp%3ENew%3C%2Fp%3E decodes to <p>New</p>.
      String saved = admin.send(HttpRequest.newBuilder(WebSession.uri(inline)).header("X-Requested-With", "XMLHttpRequest")
          .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("csrftoken=" + token.group(1)
              + "&id=" + article.getId() + "&field=content&content=%3Cp%3ENew%3C%2Fp%3E&opUpdate=true"))).body();
      assertTrue(saved, saved.contains("<div class=\"wysiwyg-inline\"><p>New</p></div>"));
    } finally {
      // Restored in every outcome, because other tests read the same Channel.
      wysiwyg.set(content, false);
    }
    Article stored = (Article) Channel.getChannel().getPublication(article.getId());
    assertEquals("<p>New</p>", stored.getContent());
    // The update posted only content, so the summary set at creation must survive it.
    assertEquals("Ripe", stored.getSummary());
  }

  @Test
  public void aRichTextKeepsItsMarkupButNoScript() throws Exception {
    // The login starts the web app before the static call that follows.
    WebSession.loggedIn("admin", "admin");
    // The script element is dropped whole, while the b element inside the paragraph is kept.
    assertEquals("<p>Bake <b>40 min</b></p>", WysiwygManager.cleanHtml("<p>Bake <b>40 min</b></p><script>alert(1)</script>", null));
  }

  @Test
  public void everyTableOfContentsTagOfARichTextShowsTheTable() throws Exception {
    WebSession.loggedIn("admin", "admin");
    String html = WysiwygRenderer.processWysiwyg("<daldator:toc></daldator:toc><h2>Intro</h2><p>Hi</p><daldator:toc></daldator:toc>", Locale.ENGLISH);
    // Splitting on the nav tag gives one more part than it has occurrences: two tables give three
    // parts, hence the minus one.
    assertEquals(html, 2, html.split("<nav class=\"toc\">").length - 1);
  }

  @Test
  public void theImageEditorOfAnUploadedImageTurnsIt() throws Exception {
    WebSession admin = WebSession.loggedIn("admin", "admin");
    String uploaded = upload(admin, "work/docChooser.jsp", "ws", Channel.getChannel().getDefaultWorkspace().getId());
    // The upload answers with a list item that ends in the new document's id in parentheses, which
    // group 1 captures.
    Matcher created = Pattern.compile("\\((\\w+)\\)</li>").matcher(uploaded);
    assertTrue(uploaded, created.find());
    String id = created.group(1);

    String browser = admin.get("work/pubBrowser.jsp?mode=mine&classname=com.daldator.jcms.FileDocument");
    // The work area's list of the member's own file documents marks the image for the image editor
    // with a context that holds its id.
    assertTrue(browser, browser.contains("class='js-image-editor' data-daldator-image-editor-context='{\"dataId\":\"" + id + "\""));
    assertLinkedFilesAnswer(admin, browser, "js/lib/toastr/toastr.js", "js/daldator/core/components/imageEditor/daldator-image-editor.js");

    String editor = admin.get("work/media/editImage.jsp?fd=" + id);
    // The editor shows the uploaded image at its size of 200 x 100.
    assertTrue(editor, editor.contains("alt=\"\" width=\"200\" height=\"100\">"));
    Matcher token = TOKEN.matcher(editor);
    assertTrue(token.find());
    // rotate=90 with opCropNew saves the turned image as a new document; the client follows
    // redirects, so the response URI is that of the last page.
    HttpResponse<String> turned = admin.send(HttpRequest.newBuilder(WebSession.uri("work/media/editImage.jsp"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("csrftoken=" + token.group(1) + "&fd=" + id + "&title=Turned&rotate=90&opCropNew=true")));
    // The new image's display, then its editor: turned, 100 x 200
    String turnedId = turned.uri().getPath().split("/")[2];
    // The id above is the third part of a path such as /display/ID, after the empty part before
    // the first slash and "display".
    String turnedEditor = admin.get("work/media/editImage.jsp?fd=" + turnedId);
    assertTrue(turnedEditor, turnedEditor.contains("Turned</h1>") && turnedEditor.contains("alt=\"\" width=\"100\" height=\"200\">"));

    // Posts an image for the original document to the editor's save action, which answers with
    // JSON that holds its message.
    String saved = upload(admin, "work/media/imageEditorAction.jsp", "document", id, "id", id);
    assertTrue(saved, saved.contains("{\"message\":\"The image is saved.\""));
  }

  /** Each file that the page links (also those of the packs of the JS and CSS packers) answers, the expected ones among them. */
  private static void assertLinkedFilesAnswer(WebSession browser, String page, String... expected) throws Exception {
    // The whole set is the assertion message, so a missing file shows every file that was found.
    Set<String> files = PageFixtures.linkedFiles(browser, page).keySet();
    for (String file : expected) {
      assertTrue(files.toString(), files.contains(file));
    }
  }

  /** A PNG of 200 x 100 pixels posted as the field "filename" with opUpload and the fields given; the page answered. */
  private static String upload(WebSession browser, String path, String... fields) throws Exception {
    // The token is always read from docChooser.jsp, whatever path the post goes to.
    Matcher token = TOKEN.matcher(browser.get("work/docChooser.jsp"));
    assertTrue(token.find());
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A blank image of 200 x 100 pixels, the size that the image editor test expects to find.
    ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
    String boundary = "----wysiwyg-pages-test";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // csrftoken and opUpload fill the first four slots as two name and value pairs, and the
    // caller's fields follow, which must be pairs as well.
    String[] all = new String[fields.length + 4];
    System.arraycopy(new String[] { "csrftoken", token.group(1), "opUpload", "true" }, 0, all, 0, 4);
    System.arraycopy(fields, 0, all, 4, fields.length);
    for (int i = 0; i < all.length; i += 2) {
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + all[i] + "\"\r\n\r\n" + all[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
    // The file part comes last: its headers and a blank line, then the raw PNG bytes and the
    // closing boundary.
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"wysiwygPagesTest.png\"\r\n"
        + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(png.toByteArray());
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return browser.send(HttpRequest.newBuilder(WebSession.uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();
  }
}
