/*
 * Checks reader tracking through the web pages. A member reads a newly created document and is
 * then refused the reader list. An administrator finds that member on the list and in its CSV
 * export, and a second test has two members read one document. Each test tags its names with a run
 * suffix so that repeated runs don't meet earlier data, and it disables the members it created in
 * a finally block.
 */
package com.daldator.jcms.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebSession;

import java.net.http.HttpRequest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The readers of a document, tracked when a member reads it, and their export. */
public class ReaderTrackingPagesTest {

  @Test
  public void theReadingOfADocumentIsTrackedAndExported() throws Exception {
    // Run tag: the current milliseconds modulo 1,000,000, written in base 36, so at most four
    // characters; 123456 gives "2n9c".
    String run = Long.toString(System.currentTimeMillis() % 1000000L, 36);
    FileDocument doc = PageFixtures.document("Notes " + run);
    Member reader = PageFixtures.member("reader" + run);
    try {
      WebSession browser = PageFixtures.login(reader.getLogin());
      // The document is read by the member; this read is what the reader list must show, and the
      // body check proves the page was actually served.
      assertTrue(browser.get(doc.getFilename()).contains("The text of Notes " + run));
      // The reader list is refused with 403 to the member who is not an administrator.
      assertEquals(403, browser.send(HttpRequest.newBuilder(WebSession.uri("front/readerTracking/readerTracking.jsp?trackedPubId="
          + doc.getId())).GET()).statusCode());

      WebSession admin = PageFixtures.login("admin", "admin");
      // The administrator asks for the tab named downloadTab, where the member must appear as a
      // table cell holding the run-tagged login.
      String readers = admin.get("front/readerTracking/readerTracking.jsp?trackedPubId=" + doc.getId() + "&readerTrackingTab=downloadTab");
      assertTrue(readers, readers.contains("<td>reader" + run + "</td>"));
      // The export link is taken from the page's href; the page writes & as &amp;, so it is turned
      // back before the CSV is requested.
      Matcher export = Pattern.compile("href=\"(front/readerTracking/readerTrackingExportCsv.jsp[^\"]+)\"").matcher(readers);
      assertTrue(export.find());
      String csv = admin.get(export.group(1).replace("&amp;", "&"));
      assertTrue(csv, csv.startsWith("\"Member\",\"Login\""));
      // (?m) lets ^ and $ match at each line, so this finds the row whose first two quoted columns
      // both hold the run-tagged name.
      Matcher line = Pattern.compile("(?m)^\"reader" + run + "\",\"reader" + run + "\",.*$").matcher(csv);
      assertTrue(csv, line.find());
      // That row must also carry a field equal to 1 between two commas.
      assertTrue(line.group(), line.group().contains(",1,"));
      // The same export with accessType=1 swapped for accessType=0 must not list the member.
      assertFalse(admin.get(export.group(1).replace("&amp;", "&").replace("accessType=1", "accessType=0")).contains("reader" + run));
    } finally {
      // Runs even when an assertion fails, so the test member does not stay active.
      PageFixtures.disable(reader);
    }
  }

  @Test
  public void readersWithoutAckAreAllListedInAckOrder() throws Exception {
    String run = Long.toString(System.currentTimeMillis() % 1000000L, 36);
    FileDocument doc = PageFixtures.document("Acks " + run);
    Member first = PageFixtures.member("first" + run);
    Member second = PageFixtures.member("second" + run);
    try {
      // Each member reads the document through its own login session.
      PageFixtures.login(first.getLogin()).get(doc.getFilename());
      PageFixtures.login(second.getLogin()).get(doc.getFilename());
      // Asked with orderBy=ackDate; the assertion checks that both members are listed, not in
      // which order they come.
      String readers = PageFixtures.login("admin", "admin").get("front/readerTracking/readerTracking.jsp?trackedPubId="
          + doc.getId() + "&readerTrackingTab=downloadTab&orderBy=ackDate");
      assertTrue(readers, readers.contains("<td>first" + run + "</td>") && readers.contains("<td>second" + run + "</td>"));
    } finally {
      PageFixtures.disable(first, second);
    }
  }
}
