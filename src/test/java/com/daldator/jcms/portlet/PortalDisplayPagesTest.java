/*
 * Drives the running web application over HTTP through WebSession sessions, either as a visitor or
 * as a user logged in through PageFixtures. Data is created straight through the API by the
 * default admin, and the tests assert on fragments of the returned HTML or on data read back from
 * Channel. Several tests write their own small JSP pages into the web root, from the webapp.root
 * property or target/pages-webapp, to run a single tag or the display alone. The static helpers
 * create categories under the root category and articles in one category. Other helpers reread a
 * collection's children or bindings as stored, extract a link target or a page section, and build
 * a multipart upload by hand.
 */
package com.daldator.jcms.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.AnalyzeListener;
import com.daldator.jcms.application.ApplicationManager;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebApp;
import com.daldator.jcms.test.WebSession;

import generated.Article;
import generated.JPortal;
import generated.PortletJsp;
import generated.PortletPortalRedirect;
import generated.PortletQueryForeach;
import generated.PortletSearch;
import generated.PortletSelection;
import generated.PortletWorkflow;
import generated.Shortcut;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The portal display and its jobs (and the category display): portlets moved,
 * cut and pasted; redirect portals; a category's children and publications; the pager of a query
 * portlet; the front files of a page-builder page; the profiler; page views in the analytics and
 * the statistics, and the analytics report; an application deployed into a named tab; the
 * workspace selector, on the display and in a refreshed portlet; no archive link for a visitor;
 * the portlet cache; the workflow portlet.
 */
public class PortalDisplayPagesTest {

  /**
   * Publications get the default admin as author and the default workspace; every data is then
   * created by the default admin and returned, so calls can be chained.
   */
  private static <T extends Data> T create(T data) {
    Channel channel = Channel.getChannel();
    if (data instanceof Publication) {
      ((Publication) data).setAuthor(channel.getDefaultAdmin());
      ((Publication) data).setWorkspace(channel.getDefaultWorkspace());
    }
    data.performCreate(channel.getDefaultAdmin());
    return data;
  }

  private static Category category(String name) {
    Category category = new Category();
    category.setName(name);
    // Placed directly under the root category.
    category.setParent(Channel.getChannel().getRootCategory());
    return create(category);
  }

  private static Article article(String title, Category category) {
    Article article = new Article();
    article.setTitle(title);
    article.setCategories(new Category[] { category });
    return create(article);
  }

  /**
   * Rereads the collection from the channel rather than using the local object, so the order
   * stored by the server after an AJAX action shows; the result is the child ids separated by
   * single spaces, for example "a b c".
   */
  private static String children(PortletSelection selection) {
    StringBuilder ids = new StringBuilder();
    for (PortalElement child : Channel.getChannel().getData(PortletSelection.class, selection.getId()).getChildren()) {
      ids.append(child.getId()).append(' ');
    }
    return ids.toString().trim();
  }

  /**
   * Gives each child's binding in child order, for example "left right right".
   */
  private static String bindings(PortletSelection selection) {
    PortletSelection stored = Channel.getChannel().getData(PortletSelection.class, selection.getId());
    StringBuilder bindings = new StringBuilder();
    for (PortalElement child : stored.getChildren()) {
      bindings.append(stored.getBinding(child)).append(' ');
    }
    return bindings.toString().trim();
  }

  /**
   * Takes the first link whose text starts with the quoted title right after the tag closes, and
   * undoes &amp;; for example, href="x?a=1&amp;b=2">Paste gives x?a=1&b=2. No match fails the test
   * and prints the page.
   */
  private static String href(String page, String title) {
    Matcher m = Pattern.compile("href=['\"]([^'\"]*)['\"][^>]*>" + Pattern.quote(title)).matcher(page);
    assertTrue(page, m.find());
    return m.group(1).replace("&amp;", "&");
  }

  @Test
  public void movesCutsAndPastesPortlets() throws Exception {
    WebApp.url();
    // Four search portlets: the first three go into the first collection and the last into the
    // second.
    PortletSearch[] portlets = new PortletSearch[4];
    for (int i = 0; i < portlets.length; i++) {
      portlets[i] = new PortletSearch();
      portlets[i].setTitle("Moved " + i);
      create(portlets[i]);
    }
    PortletSelection first = new PortletSelection();
    first.setTitle("First collection");
    first.setChildren(new PortalElement[] { portlets[0], portlets[1], portlets[2] });
    create(first);
    PortletSelection second = new PortletSelection();
    second.setTitle("Second collection");
    second.setChildren(new PortalElement[] { portlets[3] });
    create(second);
    String p0 = portlets[0].getId(), p1 = portlets[1].getId(), p2 = portlets[2].getId(), p3 = portlets[3].getId();

    WebSession admin = PageFixtures.login("admin", "admin");
    String ajax = "jcore/portal/ajaxPortal.jsp";
    admin.get(ajax + "?portletId=" + first.getId());
    // The second up (relative), then the first down
    String done = admin.post(ajax, "cid", first.getId(), "pos", "1", "relative", "true", "portalAction", "move");
    assertTrue(done, done.contains("Done."));
    assertEquals(p1 + " " + p0 + " " + p2, children(first));
    admin.post(ajax, "cid", first.getId(), "pos", "0", "portalAction", "move");
    assertEquals(p0 + " " + p1 + " " + p2, children(first));

    // Cutting position 2 removes the third portlet, leaving p0 p1.
    admin.post(ajax, "cid", first.getId(), "pos", "2", "portalAction", "cut");
    assertEquals(p0 + " " + p1, children(first));
    // Asking for the second collection at position 0 offers a paste link, whose text names the cut
    // portlet.
    String paste = admin.get(ajax + "?portletId=" + second.getId() + "&cid=" + second.getId() + "&pos=0");
    String pasted = admin.get(href(paste, "Paste Moved 2 here"));
    assertTrue(pasted, pasted.contains("Moved 2"));
    // The pasted portlet lands at position 0, before p3.
    assertEquals(p2 + " " + p3, children(second));
  }

  @Test
  public void theChildrenLeftByACutOrADeleteKeepTheirBindings() throws Exception {
    WebApp.url();
    PortletSearch[] portlets = new PortletSearch[4];
    for (int i = 0; i < portlets.length; i++) {
      portlets[i] = new PortletSearch();
      portlets[i].setTitle("Bound " + i);
      create(portlets[i]);
    }
    PortletSelection bound = new PortletSelection();
    bound.setTitle("Bound collection");
    // A copy of the array, so the collection does not share the local array; the four bindings
    // match the children one for one, in order.
    bound.setChildren(portlets.clone());
    bound.setChildrenBindings(new String[] { "left", "left", "right", "right" });
    create(bound);

    WebSession admin = PageFixtures.login("admin", "admin");
    String ajax = "jcore/portal/ajaxPortal.jsp";
    admin.get(ajax + "?portletId=" + bound.getId());
    // Cutting the first child drops its own binding and the others keep theirs: left left right
    // right becomes left right right.
    admin.post(ajax, "cid", bound.getId(), "pos", "0", "portalAction", "cut");
    assertEquals("left right right", bindings(bound));
    // A permanent cut of the new first child removes it the same way, leaving right right.
    admin.post(ajax, "cid", bound.getId(), "pos", "0", "permanently", "true", "portalAction", "cut");
    assertEquals("right right", bindings(bound));
  }

  @Test
  public void redirectPortalsSendTheBrowserToTheirUrl() throws Exception {
    WebApp.url();
    Category toUrl = category("Redirected to a page");
    PortletPortalRedirect redirect = new PortletPortalRedirect();
    redirect.setTitle("To a page");
    redirect.setStatus(PortalRedirect.REDIRECT_URL);
    redirect.setUrl("index.jsp?redirected=true");
    redirect.setExactCategory(true);
    redirect.setCategories(new Category[] { toUrl });
    create(redirect);
    Category toHome = category("Redirected home");
    PortletPortalRedirect home = new PortletPortalRedirect();
    home.setTitle("To the home");
    home.setStatus(PortalRedirect.REDIRECT_HOME);
    home.setCategories(new Category[] { toHome });
    create(home);

    WebSession visitor = new WebSession();
    // The response URI is the one reached after redirects, so it ends with the target of the
    // redirect.
    String page = visitor.send(HttpRequest.newBuilder(WebSession.uri("display/" + toUrl.getId()))).uri().toString();
    assertTrue(page, page.endsWith("/index.jsp?redirected=true"));
    page = visitor.send(HttpRequest.newBuilder(WebSession.uri("display/" + toHome.getId()))).uri().toString();
    assertTrue(page, page.endsWith("/index.jsp"));
  }

  @Test
  public void aRedirectPortalWithoutItsTargetSaysWhatItNeeds() throws Exception {
    WebApp.url();
    PortletPortalRedirect redirect = new PortletPortalRedirect();
    redirect.setTitle("To be emptied");
    redirect.setStatus(PortalRedirect.REDIRECT_HOME);
    create(redirect);
    WebSession admin = WebSession.loggedIn("admin", "admin");
    String edit = "types/PortletPortalRedirect/editPortletPortalRedirect.jsp";
    // Each of these statuses is saved with no target set, and each must answer with the readable
    // prompt and not the text msg.editredirect.
    for (String status : new String[] { "url", "content", "portlet", "category", "form" }) {
      String page = admin.submit(edit + "?id=" + redirect.getId(), edit, "status", status, "opUpdate", "true");
      assertTrue(page, page.contains("Choose where the redirection leads: a ") && !page.contains("msg.editredirect"));
    }
  }

  @Test
  public void theRedirectEditPageOffersTheStatusesAsAChoice() throws Exception {
    WebApp.url();
    PortletPortalRedirect redirect = new PortletPortalRedirect();
    redirect.setTitle("To the first subcategory");
    redirect.setStatus(PortalRedirect.REDIRECT_FIRST_CATEGORY);
    create(redirect);
    String page = WebSession.loggedIn("admin", "admin").get("types/PortletPortalRedirect/editPortletPortalRedirect.jsp?id=" + redirect.getId());
    // The statuses are offered in a fixed order inside one select element.
    assertTrue(page, page.contains("<select name=\"status\"><option value=\"home\">Home page</option><option value=\"url\">Web address</option>"));
    // The current status is the option marked selected.
    assertTrue(page, page.contains("<option value=\"firstcat\" selected>First subcategory of the current category</option><option value=\"team-portal\">Team portal of the member</option></select>"));
  }

  @Test
  public void aCategoryShowsItsChildrenAndPublications() throws Exception {
    WebApp.url();
    Category category = category("Displayed category");
    Category child = new Category();
    child.setName("Child of the displayed category");
    child.setParent(category);
    create(child);
    article("First of the category", category);
    article("Second of the category", category);
    // A visitor who is not logged in must see both the child category and the two articles as
    // links.
    String page = new WebSession().get("display/" + category.getId());
    assertTrue(page, page.contains(">Child of the displayed category</a>"));
    assertTrue(page, page.contains(">First of the category</a>") && page.contains(">Second of the category</a>"));
  }

  @Test
  public void theQueryPortletReachesItsSecondPage() throws Exception {
    WebApp.url();
    Category category = category("Paged category");
    article("Paged one", category);
    article("Paged two", category);
    PortletQueryForeach query = new PortletQueryForeach();
    query.setTitle("Paged query");
    query.setQueries(new String[] { "cids=" + category.getId() });
    // With one result per page and two articles, there are two pages, so a link to page 2 exists.
    query.setMaxResults(1);
    query.setShowPager("Yes");
    create(query);
    WebSession visitor = new WebSession();
    String first = visitor.get("jcore/portal/ajaxPortal.jsp?portletId=" + query.getId());
    assertTrue(first, first.contains("currentPage'>[1]"));
    // The link whose text is exactly 2 leads to the second page.
    String second = visitor.get(href(first, "2</a>"));
    assertTrue(second, second.contains("currentPage'>[2]"));
    // The list on page 2 must not appear on page 1, so each page shows a different article.
    assertFalse(second, first.contains(between(second, "<ul class=\"portlet-query-foreach\">", "</ul>")));
  }

  /**
   * Returns the text from the start marker up to, but not including, the first end marker after
   * it; a missing start marker gives -1, and the substring call then throws.
   */
  private static String between(String page, String start, String end) {
    int i = page.indexOf(start);
    return page.substring(i, page.indexOf(end, i));
  }

  /**
   * Posts the front files form of page as a browser does: its hidden fields (no ticked file), the
   * file front.css when upload is true, and its button.
   */
  private static String postFrontFiles(WebSession session, String page, boolean upload) throws Exception {
    // nanoTime makes the boundary differ on every call; it must not appear inside any part.
    String boundary = "pagesTest" + System.nanoTime();
    StringBuilder body = new StringBuilder();
    // Every hidden input becomes one text part; the pattern only matches inputs whose attributes
    // appear in this order with double quotes.
    Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page);
    while (hidden.find()) {
      body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(hidden.group(1))
          .append("\"\r\n\r\n").append(hidden.group(2)).append("\r\n");
    }
    if (upload) {
      // The file part carries its file name, a text/css content type and a one-rule stylesheet.
      body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"frontFiles\"; filename=\"front.css\"\r\n")
          .append("Content-Type: text/css\r\n\r\nh1 { color: red; }\r\n");
    }
    // The button part comes last, then the closing delimiter, which is the boundary followed by
    // two dashes.
    body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"opUpdateFrontFiles\"\r\n\r\ntrue\r\n--")
        .append(boundary).append("--\r\n");
    // All parts are text, so the body can be sent as a plain string.
    return session.send(HttpRequest.newBuilder(WebSession.uri("jcore/jportal/jportalFrontFiles.jsp"))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))).body();
  }

  @Test
  public void theFrontFilesOfAPageReachItsDisplay() throws Exception {
    WebApp.url();
    Category category = category("Front files category");
    JPortal jPortal = new JPortal();
    jPortal.setTitle("Front files page");
    jPortal.setCategories(new Category[] { category });
    create(jPortal);

    WebSession admin = PageFixtures.login("admin", "admin");
    String form = admin.get("jcore/jportal/jportalFrontFiles.jsp?jPortal=" + jPortal.getId() + "&fileExtension=CSS");
    String listed = postFrontFiles(admin, form, true);
    // The uploaded file must be listed as ticked, and its id, captured as word characters, is used
    // below to find its document.
    Matcher file = Pattern.compile("name=\"currentFiles\" value=\"(\\w+)\" checked> front").matcher(listed);
    assertTrue(listed, file.find());
    // The page is published through its modal before its display is checked.
    admin.get("jcore/jportal/doJPortalPublishModal.jsp?id=" + jPortal.getId());
    admin.post("jcore/jportal/doJPortalPublishModal.jsp", "id", jPortal.getId(), "title", "Front files page", "opPublishJPortal", "true");
    // A page of this test that shows the display, then the CSS files of its headers
    File page = new File(System.getProperty("webapp.root", "target/pages-webapp"), "pagesTestHeaders.jsp");
    // The page renders the display and then prints the CSS header keys it collected, so the file's
    // download URL must be among them.
    Files.write(page.toPath(), ("<%@ include file=\"/jcore/doInitPage.jsp\" %><jsp:include page=\"/display.jsp\"/>"
        + "<%= jcmsContext.getCSSHeaders().keySet() %>").getBytes(StandardCharsets.UTF_8));
    String display = admin.get("pagesTestHeaders.jsp?id=" + category.getId());
    String path = Channel.getChannel().getData(FileDocument.class, file.group(1)).getDownloadUrl();
    assertTrue(display, display.contains(path));

    // The last file unticked
    String none = postFrontFiles(admin, listed, false);
    assertFalse(none, none.contains("name=\"currentFiles\" value=\"" + file.group(1) + "\""));
  }

  @Test
  public void aStartedProfilerCountsThePagesShown() throws Exception {
    WebSession admin = PageFixtures.login("admin", "admin");
    String profiler = "admin/portalProfiler.jsp";
    String name = "Pages test profiler";
    admin.get(profiler);
    // The profiler is created, then started; one visitor page is shown, and the profiler is ended
    // in the finally block so it stops even if the request fails.
    admin.post(profiler, "name", name, "opCreate", "true");
    admin.post(profiler, "name", name, "opStartProfiling", "true");
    try {
      new WebSession().get("display/c_5");
    } finally {
      admin.post(profiler, "name", name, "opEndProfiling", "true");
    }
    String page = admin.get(profiler);
    admin.post(profiler, "name", name, "opDelete", "true");
    // The row must show the name, the Stopped status and a count of 1 for the single page shown.
    assertTrue(page, page.contains("<td>" + name + "</td>\n  <td>Stopped</td>\n  <td>1</td>"));
  }

  @Test
  public void pageViewsReachTheAnalyticsAndTheStatistics() throws Exception {
    WebApp.url();
    Channel channel = Channel.getChannel();
    Category category = category("Counted category");
    Article article = article("Counted article", category);
    WebSession visitor = new WebSession();
    visitor.get("display/" + category.getId());
    visitor.get("display/" + article.getId());
    // The statistics and analytics files are named after today's date in year_month_day form.
    String day = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
    String stats = new String(Files.readAllBytes(new File(channel.getDataPath("stats/daldatorStats_" + day + ".xml")).toPath()), StandardCharsets.UTF_8);
    assertTrue(stats, stats.contains("uri=\"/display/" + category.getId() + "\"") && stats.contains("uri=\"/display/" + article.getId() + "\""));
    String events = new String(Files.readAllBytes(new File(channel.getDataPath("analytics/analytics_" + day + ".json")).toPath()), StandardCharsets.UTF_8);
    // Finds one access event for the article and captures its duration; [^\n] keeps the match
    // within a single line, and the duration must be under 60 000 ms.
    Matcher access = Pattern.compile("\"type\":\"access\"[^\\n]*?\"duration\":(\\d+)[^\\n]*\"uri\":\"/display/" + article.getId() + "\"").matcher(events);
    assertTrue(events, access.find());
    assertTrue(access.group(), Long.parseLong(access.group(1)) < 60_000);

    WebSession admin = PageFixtures.login("admin", "admin");
    String today = channel.getDateFormat("en").format(new Date());
    // Adding 86 400 000 ms, which is 24 hours, gives tomorrow as the end of the report range.
    String tomorrow = channel.getDateFormat("en").format(new Date(System.currentTimeMillis() + 86_400_000L));
    admin.get("admin/analyticsAdmin.jsp");
    admin.post("admin/analyticsAdmin.jsp", "beginDate", today, "endDate", today, "opSubmit", "true");
    // Waits up to 100 times 100 ms, so 10 seconds, while any analysis listener is still running.
    for (int i = 0; i < 100 && AnalyticsManager.getInstance().getCurrentAnalyzeListener().stream().anyMatch(AnalyzeListener::isRunning); i++) {
      Thread.sleep(100);
    }
    String report = admin.post("admin/analyticsReport.jsp", "beginDate", today, "endDate", tomorrow, "opSubmit", "true");
    String writing = between(report, ">Writing</h2>", "</table>");
    // The first digit must be 1 to 9, so each count is at least 1.
    assertTrue(writing, Pattern.compile("pubCreateCount=[1-9]").matcher(writing).find());
    assertTrue(report, Pattern.compile("visitCount=[1-9]").matcher(between(report, ">Access</h2>", "</table>")).find());
  }

  @Test
  public void anApplicationDeployedIntoATabReachesTwoLaunchers() throws Exception {
    // nanoTime keeps the two logins distinct from each other and from earlier runs.
    Member first = PageFixtures.member("deployed" + System.nanoTime());
    Member second = PageFixtures.member("deployed" + System.nanoTime());
    try {
      Shortcut app = new Shortcut();
      app.setTitle("Tab app");
      app.setLink("http://localhost/tab-app");
      create(app);
      WebSession admin = PageFixtures.login("admin", "admin");
      String deploy = "jcore/appstore/app/applicationDeploy.jsp";
      admin.get(deploy + "?application=" + app.getId());
      long start = System.currentTimeMillis();
      // The members parameter is repeated once per member.
      admin.post(deploy, "application", app.getId(), "members", first.getId(), "members", second.getId(), "tabName", "Deployed tab", "opDeploy", "true");
      ApplicationManager.waitForAddingAllApplications();
      // The whole deployment, waiting included, must take under 20 seconds.
      assertTrue("deployed in " + (System.currentTimeMillis() - start) + " ms", System.currentTimeMillis() - start < 20_000);
      for (Member member : new Member[] { first, second }) {
        // Each member logs in and must find the named tab holding the application.
        String launcher = PageFixtures.login(member.getLogin()).get("jcore/appstore/app/applicationLauncherActions.jsp");
        assertTrue(launcher, launcher.contains("<h2>Deployed tab</h2>") && launcher.contains(">Tab app</a>"));
      }
    } finally {
      // Both members are disabled in the finally block, whatever the outcome.
      PageFixtures.disable(first, second);
    }
  }

  @Test
  public void theWorkspaceSelectorWorksOnTheDisplay() throws Exception {
    WebApp.url();
    File page = new File(System.getProperty("webapp.root", "target/pages-webapp"), "pagesTestWorkspace.jsp");
    Files.write(page.toPath(), ("<%@ include file=\"/jcore/doInitPage.jsp\" %><jsp:include page=\"/display.jsp\"/>"
        + "<daldator:workspace/>").getBytes(StandardCharsets.UTF_8));
    WebSession admin = PageFixtures.login("admin", "admin");
    String display = admin.get("pagesTestWorkspace.jsp");
    // The selector's link to the publication browser must be present in the full display and
    // again, below, in a portlet refreshed alone.
    assertTrue(display, display.contains("work/pubBrowser.jsp?&amp;ws=c_4"));
    // A page portlet that holds the selector, refreshed alone
    Files.write(new File(page.getParentFile(), "pagesTestWorkspacePortlet.jsp").toPath(),
        "<%@ include file=\"/jcore/doInitPage.jsp\" %><daldator:workspace/>".getBytes(StandardCharsets.UTF_8));
    PortletJsp portlet = new PortletJsp();
    portlet.setTitle("Workspace portlet");
    portlet.setJsp("pagesTestWorkspacePortlet.jsp");
    create(portlet);
    // The status is checked first, with the body as the message, so a server error shows its page.
    HttpResponse<String> refresh = admin.send(HttpRequest.newBuilder(WebSession.uri("jcore/portal/ajaxPortal.jsp?portletId=" + portlet.getId())));
    assertEquals(refresh.body(), 200, refresh.statusCode());
    assertTrue(refresh.body(), refresh.body().contains("work/pubBrowser.jsp?&amp;ws=c_4"));
  }

  @Test
  public void aVisitorGetsNoArchiveLink() throws Exception {
    WebApp.url();
    Article article = article("Archived by nobody", category("Archive category"));
    File page = new File(System.getProperty("webapp.root", "target/pages-webapp"), "pagesTestArchive.jsp");
    // Brackets around the tag make empty output show as [].
    Files.write(page.toPath(), "<%@ include file=\"/jcore/doInitPage.jsp\" %>[<daldator:archive id='<%= request.getParameter(\"id\") %>'/>]"
        .getBytes(StandardCharsets.UTF_8));
    HttpResponse<String> visited = new WebSession().send(HttpRequest.newBuilder(WebSession.uri("pagesTestArchive.jsp?id=" + article.getId())));
    assertEquals(visited.body(), 200, visited.statusCode());
    assertTrue(visited.body(), visited.body().contains("[]"));
  }

  @Test
  public void theArchiveAndDeleteLinksOfAListAreForEachItsOwnPublication() throws Exception {
    WebApp.url();
    Category category = category("Archive list category");
    Article first = article("Archived first", category);
    Article second = article("Archived second", category);
    // The admin icon flag is set before the tags, and each pair of tags is wrapped in brackets for
    // one publication at a time.
    String page = PageFixtures.render(PageFixtures.login("admin", "admin"), "pagesTestArchiveList",
        "<% request.setAttribute(\"adminIcon\", Boolean.TRUE); for (String id : new String[] { \"" + first.getId() + "\", \""
        + second.getId() + "\" }) { %>[<daldator:archive id='<%= id %>'/><daldator:delete id='<%= id %>'/>]<% } %>");
    // The second publication's links must carry its own id, not the first one's.
    assertTrue(page, page.contains("/edit.jsp?id=" + second.getId() + "&amp;opUpdate=true&amp;pstatus=20"));
    assertTrue(page, page.contains("/edit.jsp?id=" + second.getId() + "&amp;opDelete=true"));
  }

  @Test
  public void aPortletIsCachedAsItsSettingsSay() throws Exception {
    WebApp.url();
    PortletSearch portlet = new PortletSearch();
    portlet.setTitle("Cached search");
    // With server caching, one visitor display is expected to leave an entry keyed by the id, box
    // and the language, which the cache manager lists.
    portlet.setCacheType("Server");
    create(portlet);
    new WebSession().get("jcore/portal/ajaxPortal.jsp?portletId=" + portlet.getId());
    String cache = PageFixtures.login("admin", "admin").get("admin/cacheManager.jsp");
    assertTrue(cache, cache.contains("<td>" + portlet.getId() + "_box_en</td>"));
  }

  @Test
  public void theWorkflowPortletShowsItsFields() throws Exception {
    WebApp.url();
    for (String title : new String[] { "Waiting article one", "Waiting article two" }) {
      Article article = new Article();
      article.setTitle(title);
      // The status is set before creation, and the workflow portlet is expected to list both
      // articles.
      article.setPstatus(-100);
      create(article);
    }
    PortletWorkflow portlet = new PortletWorkflow();
    portlet.setTitle("Waiting publications");
    portlet.setQueries(new String[] { "types=generated.Article" });
    // Both articles are in the default workspace, so only one item is shown; titles are cut to 3
    // characters and end with an ellipsis.
    portlet.setMaximumItemsPerWorkspace(1);
    portlet.setTruncateItemsLength(3);
    create(portlet);
    String page = PageFixtures.login("admin", "admin").get("jcore/portal/ajaxPortal.jsp?portletId=" + portlet.getId());
    String list = between(page, "<ul class=\"portlet-workflow\">", "</ul>");
    // Splitting on <li> gives one more piece than there are items; for example, one item gives 2
    // pieces, so the count is 1.
    assertEquals(list, 1, list.split("<li>").length - 1);
    assertTrue(list, list.contains("...</a>"));
  }
}
