/*
 * Requests pages over HTTP as an anonymous visitor through WebSession and checks fragments of the
 * returned HTML. The data is created first through the API, with the default admin as author in
 * the default workspace. The rating test writes its own JSP into the web root, records one vote,
 * and then requests that page with the publication id as a parameter.
 */
package com.daldator.jcms.portlet;

import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.test.WebApp;
import com.daldator.jcms.test.WebSession;
import com.daldator.jcms.vote.VoteManager;

import generated.Article;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The display of a data by its URL (display.jsp through DisplayServlet): the home portal, and a
 * publication inside it, each with its full display template and its fields (a document's wiki
 * description rendered); the rating of a publication (daldator:vote and its default template).
 */
public class DisplayPagesTest {

  @Test
  public void displaysThePortalAnArticleAndADocument() throws Exception {
    WebSession visitor = new WebSession();
    // A visitor's request for this id is expected to render the home portal wrapper and its
    // heading.
    String home = visitor.get("display/c_5");
    assertTrue(home, home.contains("<div class=\"jportal-wrapper ID_c_5\">") && home.contains("<h1>Home</h1>"));

    Channel channel = Channel.getChannel();
    Article article = new Article();
    article.setTitle("Displayed article");
    article.setSummary("The summary of the displayed article");
    article.setAuthor(channel.getDefaultAdmin());
    article.setWorkspace(channel.getDefaultWorkspace());
    article.performCreate(channel.getDefaultAdmin());
    String page = visitor.get("display/" + article.getId());
    assertTrue(page, page.contains("<h1>Home</h1>") && page.contains("<h1>Displayed article</h1>"));
    assertTrue(page, page.contains("<dt>Summary</dt><dd>The summary of the displayed article</dd>"));

    // The two returned parts, joined, give the stored path; the file is written there before the
    // document is created, so the document's link points to an existing file.
    String[] dirAndName = FileDocument.getNewDocumentDirectoryAndName("displayed.txt", "text/plain");
    File file = new File(channel.getRealPath(dirAndName[0] + dirAndName[1]));
    // The directory chosen for new documents may not exist yet.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), "displayed".getBytes(StandardCharsets.UTF_8));
    FileDocument doc = new FileDocument();
    doc.setTitle("Displayed document");
    // The description is a wiki field, shown rendered
    doc.setDescription("Visit [[http://example.org/a][label A]] and *bold*");
    doc.setFilename(dirAndName[0] + dirAndName[1]);
    doc.setOriginalFilename("displayed.txt");
    doc.setContentType("text/plain");
    doc.setAuthor(channel.getDefaultAdmin());
    doc.setWorkspace(channel.getDefaultWorkspace());
    doc.performCreate(channel.getDefaultAdmin());
    page = visitor.get("display/" + doc.getId());
    assertTrue(page, page.contains("<h1>Displayed document</h1>")
        && page.contains("Visit <a href=\"http://example.org/a\">label A</a> and <strong>bold</strong>"));
    assertTrue(page, page.contains("<dd>text/plain</dd>") && page.contains(">displayed.txt</a>"));
  }

  @Test
  public void showsTheRatingOfAPublication() throws Exception {
    WebApp.url();
    Channel channel = Channel.getChannel();
    Article article = new Article();
    article.setTitle("Rated article");
    article.setAuthor(channel.getDefaultAdmin());
    article.setWorkspace(channel.getDefaultWorkspace());
    article.performCreate(channel.getDefaultAdmin());
    // One vote by the default admin, so the tag is expected to print a count of 1.
    VoteManager.getInstance().performVote(article, channel.getDefaultAdmin(), true);
    // A page of this test that shows the rating of the publication of its parameter id
    File page = new File(System.getProperty("webapp.root", "target/pages-webapp"), "pagesTestVote.jsp");
    Files.write(page.toPath(), ("<%@ include file=\"/jcore/doInitPage.jsp\" %>"
        + "<daldator:vote pub='<%= channel.getPublication(request.getParameter(\"id\")) %>'/>").getBytes(StandardCharsets.UTF_8));
    String rating = new WebSession().get("pagesTestVote.jsp?id=" + article.getId());
    // The tag's wrapper class and its count span must both be present.
    assertTrue(rating, rating.contains("vote-tag") && rating.contains("<span class=\"vote-count\">1 votes</span>"));
  }
}
