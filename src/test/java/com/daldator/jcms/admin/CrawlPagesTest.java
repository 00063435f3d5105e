package com.daldator.jcms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebApp;
import com.daldator.jcms.test.WebSession;

import generated.Shortcut;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The pages as a browser reads them: the administration pages and the main pages of the work area
 * show no language key as text (a key missing from en.prop is shown as its name) and no broken
 * image; the print view of the caddy shows every field of its publications; the preview of a
 * member import tells each refused line why, in a sentence.
 */
public class CrawlPagesTest {

  /** A language key shown as text: dotted words that start as the keys of en.prop do. */
  private static final Pattern KEY = Pattern.compile("(?<![\\w./@-])(?:ui|msg|jcms|alert|monitoring|file-document|exportRawData)(?:\\.[\\w-]+){2,}");

  /** The text that a browser shows: the page without scripts, styles and tags, and its titles, alts and placeholders. */
  private static String visible(String page) {
    String text = page.replaceAll("(?is)<script\\b.*?</script>|<style\\b.*?</style>|<!--.*?-->|<textarea\\b.*?</textarea>", " ")
        // The properties editor lists the properties by their names
        .replaceAll("(?s)<tr><td>[^<]*</td><td>.*?</tr>", " ");
    StringBuilder shown = new StringBuilder(text.replaceAll("(?s)<[^>]*>", " "));
    Matcher attr = Pattern.compile("(?i)\\b(?:title|alt|placeholder)=\"([^\"]*)\"").matcher(text);
    while (attr.find()) {
      shown.append(' ').append(attr.group(1));
    }
    return shown.toString();
  }

  private static int status(WebSession browser, String path) throws Exception {
    return browser.send(HttpRequest.newBuilder(WebSession.uri(path)).GET()).statusCode();
  }

  @Test
  public void theAdministrationAndWorkPagesShowNoKeyAndNoBrokenImage() throws Exception {
    WebSession browser = AdminPages.admin();
    List<String> pages = new ArrayList<>(List.of("admin/admin.jsp", "work/pubBrowser.jsp", "work/mediaBrowser.jsp", "work/caddy/caddyPopin.jsp"));
    Matcher link = Pattern.compile("<li><a href=\"(admin/[^\"]+)\"").matcher(browser.get("admin/admin.jsp"));
    while (link.find()) {
      if (!link.group(1).equals("admin/logsDownload.jsp")) {
        pages.add(link.group(1));
      }
    }
    Set<String> images = new TreeSet<>();
    for (String page : pages) {
      HttpResponse<String> res = browser.send(HttpRequest.newBuilder(WebSession.uri(page)).GET());
      assertEquals(page, 200, res.statusCode());
      Matcher key = KEY.matcher(visible(res.body()));
      String shown = key.find() ? key.group() : null;
      assertNull(page + " shows " + shown, shown);
      Matcher img = Pattern.compile("<img\\b[^>]*\\bsrc=\"([^\"]+)\"").matcher(res.body());
      while (img.find()) {
        images.add(img.group(1).replace("&amp;", "&").replaceFirst("^(" + Pattern.quote(WebApp.url()) + ")?/", ""));
      }
    }
    assertTrue(pages.toString(), pages.size() > 30);
    for (String image : images) {
      assertEquals(image, 200, status(browser, image));
    }
  }

  @Test
  public void theCaddyIsPrintedWithEveryFieldOfItsPublications() throws Exception {
    WebSession browser = AdminPages.admin();
    Shortcut shortcut = Channel.getChannel().getAllDataSet(Shortcut.class).iterator().next();
    FileDocument document = PageFixtures.document("Printed note");
    browser.get("work/caddy/caddyPopin.jsp?cadIds=" + shortcut.getId() + "&cadIds=" + document.getId());
    HttpResponse<String> print = browser.send(HttpRequest.newBuilder(WebSession.uri("work/caddy/printCaddy.jsp")).GET());
    assertEquals(print.body(), 200, print.statusCode());
    // A boolean field of a shortcut, the content type of a document
    assertTrue(print.body(), print.body().contains("<dd>" + shortcut.getShowInToolsPage() + "</dd>"));
    assertTrue(print.body(), print.body().contains("<dd>text/plain</dd>"));
  }

  @Test
  public void theImportPreviewTellsWhyALineIsRefused() throws Exception {
    WebSession browser = AdminPages.admin();
    String form = browser.get("admin/import/importCSVMember.jsp");
    String csv = "login;salutation;first name;name;email;job;organization;department;phone;mobile;address;postal code;locality;country;language\n"
        + "crawlone;;Ann;One;crawlone@example.com;;;;;;;;;;en\n"
        + "crawltwo;;Bob;Two;not-an-email;;;;;;;;;;en\n";
    String preview = AdminPages.postFile(browser, "admin/import/importCSVMember.jsp", AdminPages.token(form), "documents", "members.csv", csv,
        "formStep", "0", "separator", ";", "importType", "account", "opUpload", "true");
    assertTrue(preview, preview.contains("1 member to create, 0 to update, 1 line refused."));
    assertTrue(preview, preview.contains("Create: The member crawlone@example.com will be created."));
    assertTrue(preview, preview.contains("Refused: The email not-an-email is not valid."));
    assertTrue(preview, preview.contains("One line is refused; the others can be imported."));
  }
}
