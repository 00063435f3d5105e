package com.daldator.jcms.test;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.tracking.ReaderTrackerManager;

import java.io.File;
import java.net.URLDecoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlButton;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;

/**
 * Data of the page tests made with the program's own code, in the Channel of the web app of
 * {@link WebApp}: members of the default group (later disabled, so that the tests stay within the
 * licence's member limit) and documents of the default workspace; the login of a session; a page
 * of the site that uses the tags given, the files that a page links, and a browser that runs the
 * pages' scripts.
 */
public final class PageFixtures {

  public static final String PASSWORD = "secret29";

  private static final Pattern LINKED = Pattern.compile("<(?:script|link rel=\"stylesheet\")[^>]* (?:src|href)=\"([^\"]+)\"");

  private PageFixtures() {
  }

  /** A new member of the default group, login and password {@link #PASSWORD}, created by admin. */
  public static Member member(String login) throws Exception {
    WebApp.url();
    Channel channel = Channel.getChannel();
    Member member = new Member();
    member.setLogin(login);
    member.setPassword(channel.crypt(PASSWORD));
    member.setName(login);
    member.setEmail(login + "@localhost.localdomain");
    member.setDeclaredGroups(new Group[] { channel.getDefaultGroup() });
    HibernateUtil.beginTransaction();
    member.performCreate(channel.getDefaultAdmin());
    HibernateUtil.commitTransaction();
    return member;
  }

  /** Disables the members (which no longer count in the member limit). */
  public static void disable(Member... members) {
    Channel channel = Channel.getChannel();
    HibernateUtil.beginTransaction();
    for (Member member : members) {
      Member stored = member == null ? null : channel.getMember(member.getId());
      if (stored != null) {
        Member update = (Member) stored.getUpdateInstance();
        update.disable();
        update.performUpdate(channel.getDefaultAdmin());
      }
    }
    HibernateUtil.commitTransaction();
  }

  /** A text document of the default workspace, by admin, tracked as the upload of its type is. */
  public static FileDocument document(String title) throws Exception {
    WebApp.url();
    Channel channel = Channel.getChannel();
    String path = "upload/docs/text/plain/" + title.replaceAll("\\W", "") + System.nanoTime() + ".txt";
    File file = new File(channel.getRealPath(path));
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ("The text of " + title + "\n").getBytes(StandardCharsets.UTF_8));
    FileDocument doc = new FileDocument();
    doc.setTitle(title);
    doc.setAuthor(channel.getDefaultAdmin());
    doc.setWorkspace(channel.getDefaultWorkspace());
    doc.setFilename(path);
    doc.setContentType("text/plain");
    doc.setUploadDate(doc.generateUploadDate());
    doc.setTracked(ReaderTrackerManager.getInstance().isTypeReaderTracked(FileDocument.class));
    HibernateUtil.beginTransaction();
    doc.performCreate(channel.getDefaultAdmin());
    HibernateUtil.commitTransaction();
    return doc;
  }

  /** A session logged in as login (password {@link #PASSWORD} unless given). */
  public static WebSession login(String login, String... password) throws Exception {
    return WebSession.loggedIn(login, password.length > 0 ? password[0] : PASSWORD);
  }

  /** The page that the tags make, written at the web app's root as a page of the site using them. */
  public static String render(WebSession browser, String name, String tags) throws Exception {
    File page = page(name, tags);
    try {
      return browser.get(name + ".jsp");
    } finally {
      Files.delete(page.toPath());
    }
  }

  /** A page of the site that uses the tags given, written at the web app's root as name.jsp. */
  public static File page(String name, String tags) throws Exception {
    WebApp.url();
    File page = new File(Channel.getChannel().getWebappPath(), name + ".jsp");
    Files.write(page.toPath(), ("<%@ include file=\"/jcore/doInitPage.jsp\" %><%@ include file=\"/jcore/doHeader.jsp\" %>" + tags
        + "<%@ include file=\"/jcore/doFooter.jsp\" %>").getBytes(StandardCharsets.UTF_8));
    return page;
  }

  /**
   * A browser that runs the pages' scripts (a script error throws), logged in with the login form
   * of the top bar, or a visitor when no login is given.
   */
  public static WebClient scriptedBrowser(String... loginPassword) throws Exception {
    WebClient client = new WebClient(BrowserVersion.FIREFOX);
    client.getOptions().setCssEnabled(false);
    client.getOptions().setThrowExceptionOnScriptError(true);
    HtmlPage home = client.getPage(WebApp.url() + "/index.jsp");
    if (loginPassword.length > 0) {
      HtmlForm login = home.getFirstByXPath("//form[@class='login']");
      login.getInputByName("login").setValue(loginPassword[0]);
      login.getInputByName("password").setValue(loginPassword.length > 1 ? loginPassword[1] : PASSWORD);
      login.<HtmlButton>getFirstByXPath(".//button[@type='submit']").click();
    }
    return client;
  }

  /**
   * Each script and stylesheet that the page links (those of a pack of the packers one by one), by
   * path, with its content; each must answer 200.
   */
  public static Map<String, String> linkedFiles(WebSession browser, String page) throws Exception {
    Map<String, String> files = new LinkedHashMap<>();
    Matcher linked = LINKED.matcher(page);
    while (linked.find()) {
      String url = linked.group(1).replace("&amp;", "&");
      for (String file : url.contains("packer.jsp?") ? url.substring(url.indexOf('?') + 1).split("&") : new String[] { "=" + url }) {
        String path = URLDecoder.decode(file.substring(file.indexOf('=') + 1), StandardCharsets.UTF_8);
        HttpResponse<String> answer = browser.send(HttpRequest.newBuilder(WebSession.uri(path)).GET());
        if (answer.statusCode() != 200) {
          throw new AssertionError(path + " answered " + answer.statusCode());
        }
        files.put(path, answer.body());
      }
    }
    return files;
  }
}
