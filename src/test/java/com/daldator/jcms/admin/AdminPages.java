package com.daldator.jcms.admin;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Member;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebSession;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the tests of the administration pages share: a browser logged in as a member, a member
 * created with the program's own code, a form with a file posted as the browser does it.
 */
final class AdminPages {

  /** The members that the tests created, disabled after each test (the licence's member limit). */
  private static final List<Member> CREATED = new ArrayList<>();

  private AdminPages() {
  }

  /** A browser logged in as login (admin/admin for the administrator). */
  static WebSession login(String login, String password) throws Exception {
    return WebSession.loggedIn(login, password);
  }

  static WebSession admin() throws Exception {
    return login("admin", "admin");
  }

  /** A member created by the administrator, with the password "secret". */
  static Member createMember(String login, String email) {
    Channel channel = Channel.getChannel();
    Member member = new Member();
    member.setLogin(login);
    member.setName(login);
    member.setEmail(email);
    member.setPassword(channel.crypt("secret"));
    ControllerStatus status = member.checkAndPerformCreate(channel.getDefaultAdmin());
    if (!status.isOK()) {
      throw new IllegalStateException(status.getMessage("en"));
    }
    CREATED.add(member);
    return member;
  }

  /** Disables the members created by the tests and those of the logins given. */
  static void disableMembers(String... logins) {
    for (String login : logins) {
      CREATED.add(Channel.getChannel().getMemberFromLogin(login));
    }
    PageFixtures.disable(CREATED.toArray(new Member[0]));
    CREATED.clear();
  }

  /** The first group of regex in text, or null. */
  static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    return m.find() ? m.group(1) : null;
  }

  /**
   * Posts a multipart form (name and value pairs, then the file field, its name and content) with
   * the CSRF token of the last page read (given as token); the body of the page at the end.
   */
  static String postFile(WebSession browser, String path, String token, String fileField, String fileName, String content,
      String... nameValues) throws Exception {
    String boundary = "----admin-pages-test";
    StringBuilder body = new StringBuilder();
    String[] all = new String[nameValues.length + 2];
    all[0] = "csrftoken";
    all[1] = token;
    System.arraycopy(nameValues, 0, all, 2, nameValues.length);
    for (int i = 0; i < all.length; i += 2) {
      body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(all[i])
          .append("\"\r\n\r\n").append(all[i + 1]).append("\r\n");
    }
    body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
        .append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content)
        .append("\r\n--").append(boundary).append("--\r\n");
    return browser.send(HttpRequest.newBuilder(WebSession.uri(path))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))).body();
  }

  /** The CSRF token of a page. */
  static String token(String page) {
    return find("name=\"csrftoken\" value=\"([^\"]+)\"", page);
  }
}
