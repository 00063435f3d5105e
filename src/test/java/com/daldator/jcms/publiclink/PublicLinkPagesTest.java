/*
 * Drives the public link pages over HTTP sessions. A logged-in administrator creates a link on the
 * editor page, and the test scrapes the download URL and the access code out of the returned HTML.
 * A fresh session with no login then uses them on the public download page. The first test checks
 * the refusal of an empty name, a wrong code, a ZIP of both documents, and the refusal once the
 * maximum of one download is used; the second checks that nine wrong codes block the right one
 * afterwards.
 */
package com.daldator.jcms.publiclink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** A public link to documents, made by a member and used by an anonymous visitor. */
public class PublicLinkPagesTest {

  @Test
  public void anAnonymousVisitorDownloadsWithTheAccessCodeUntilTheMaximum() throws Exception {
    FileDocument first = PageFixtures.document("Price list");
    FileDocument second = PageFixtures.document("Order form");
    WebSession admin = PageFixtures.login("admin", "admin");
    // The editor is opened with both selected document ids in the query, and its page must already
    // list the second document's title.
    String editor = admin.get("front/publicLink/editPublicLink.jsp?docIds=" + first.getId() + "&docIds=" + second.getId());
    assertTrue(editor, editor.contains("Order form"));
    // The same form with an empty name must be refused with a validation message, so no link
    // exists until the next post.
    String refused = admin.post("front/publicLink/editPublicLink.jsp", "docIds", first.getId(), "docIds", second.getId(),
        "name", "", "expiryDate", "01/01/2100", "maxDownload", "1", "hasAccessCode", "true", "opCreate", "true");
    assertTrue(refused, refused.contains("The field \"Name\" is empty."));
    String made = admin.post("front/publicLink/editPublicLink.jsp", "docIds", first.getId(), "docIds", second.getId(),
        "name", "For customers", "expiryDate", "01/01/2100", "maxDownload", "1", "hasAccessCode", "true", "opCreate", "true");
    // Group 1 keeps only the relative download path with its id, whatever prefix the href carries.
    Matcher url = Pattern.compile("href=\"[^\"]*(front/publicLink/publicDownload.jsp\\?id=[^\"]+)\"").matcher(made);
    // The access code is shown inside an element of class access-code and is captured as digits
    // only.
    Matcher code = Pattern.compile("class=\"access-code\">([0-9]+)<").matcher(made);
    assertTrue(made, url.find() && code.find());

    // A new session carries no login, so the download page sees an anonymous visitor.
    WebSession visitor = new WebSession();
    assertTrue(visitor.get(url.group(1)).contains("name=\"accessCode\""));
    // The id is everything after the first '=', e.g. "front/publicLink/publicDownload.jsp?id=abc"
    // gives "abc".
    String id = url.group(1).substring(url.group(1).indexOf('=') + 1);
    String wrong = visitor.post("front/publicLink/publicDownload.jsp", "id", id, "accessCode", "x", "opDownload", "true");
    assertTrue(wrong, wrong.contains("Wrong access code."));
    String zip = visitor.post("front/publicLink/publicDownload.jsp", "id", id, "accessCode", code.group(1), "opDownload", "true");
    // A ZIP archive starts with the bytes "PK", so the answer is the archive and not an HTML page;
    // each document is stored under its title with ".txt".
    assertTrue(zip.startsWith("PK"));
    assertTrue(zip.contains("Price list.txt") && zip.contains("Order form.txt"));
    // With maxDownload 1 and the wrong-code attempt not counted, this second correct download must
    // be refused.
    String past = visitor.post("front/publicLink/publicDownload.jsp", "id", id, "accessCode", code.group(1), "opDownload", "true");
    assertTrue(past, past.contains("the maximum count of downloads is reached"));
  }

  @Test
  public void tooManyWrongAccessCodesRefuseTheRightOneAfter() throws Exception {
    FileDocument doc = PageFixtures.document("Tariff");
    WebSession admin = PageFixtures.login("admin", "admin");
    admin.get("front/publicLink/editPublicLink.jsp?docIds=" + doc.getId());
    String made = admin.post("front/publicLink/editPublicLink.jsp", "docIds", doc.getId(),
        "name", "Tariff", "expiryDate", "01/01/2100", "maxDownload", "5", "hasAccessCode", "true", "opCreate", "true");
    Matcher url = Pattern.compile("href=\"[^\"]*(front/publicLink/publicDownload.jsp\\?id=[^\"]+)\"").matcher(made);
    Matcher code = Pattern.compile("class=\"access-code\">([0-9]+)<").matcher(made);
    assertTrue(made, url.find() && code.find());

    WebSession visitor = new WebSession();
    visitor.get(url.group(1));
    String id = url.group(1).substring(url.group(1).indexOf('=') + 1);
    // Nine wrong codes are posted in a row before the right one.
    for (int i = 0; i < 9; i++) {
      visitor.post("front/publicLink/publicDownload.jsp", "id", id, "accessCode", "x", "opDownload", "true");
    }
    String refused = visitor.post("front/publicLink/publicDownload.jsp", "id", id, "accessCode", code.group(1), "opDownload", "true");
    // Only the absence of the document's text is checked, not any particular refusal message.
    assertFalse(refused, refused.contains("The text of Tariff"));
  }
}
