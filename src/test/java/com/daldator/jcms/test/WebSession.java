package com.daldator.jcms.test;

import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser session on the web app of {@link WebApp}: its cookies, redirects followed, and the
 * CSRF token of the last page, sent back with the forms that it posts.
 */
public class WebSession {

  private static final Pattern CSRF = Pattern.compile("name=\"csrftoken\" value=\"([^\"]+)\"");

  private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NORMAL).build();

  private String token;

  /** A new session logged in with the login form of the top bar. */
  public static WebSession loggedIn(String login, String password) throws Exception {
    WebSession browser = new WebSession();
    browser.get("index.jsp");
    browser.post("index.jsp", "login", login, "password", password, "opLogin", "true");
    return browser;
  }

  /** The page at path (from the web app root, such as "index.jsp"); its body. */
  public String get(String path) throws Exception {
    return send(HttpRequest.newBuilder(uri(path)).GET()).body();
  }

  /**
   * Posts a form to path, with the CSRF token of the last page read: name and value pairs, values
   * URL-encoded; the body of the page at the end of the redirects.
   */
  public String post(String path, String... nameValues) throws Exception {
    StringBuilder form = new StringBuilder();
    if (token != null) {
      form.append("csrftoken=").append(token);
    }
    for (int i = 0; i < nameValues.length; i += 2) {
      form.append(form.length() > 0 ? "&" : "").append(nameValues[i]).append('=')
          .append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
    }
    return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form.toString()))).body();
  }

  /** Posts the form of the page at path (name and value pairs); the URI of the page at the end of the redirects. */
  public URI postedTo(String path, String... nameValues) throws Exception {
    Matcher token = CSRF.matcher(get(path));
    assertTrue(token.find());
    StringBuilder form = new StringBuilder("csrftoken=" + token.group(1));
    for (int i = 0; i < nameValues.length; i += 2) {
      form.append('&').append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
    }
    return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form.toString()))).uri();
  }

  private static final Pattern FIELD = Pattern.compile("<(input|textarea)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);

  /**
   * Submits the form of the page at path whose action is action, as a browser does: the values of
   * its fields (text, hidden and checked boxes; text areas), with the name and value pairs given
   * replacing or adding fields (its buttons are sent only when given); the body of the page at the
   * end of the redirects.
   */
  public String submit(String path, String action, String... nameValues) throws Exception {
    String page = get(path);
    int start = page.indexOf("action=\"" + action + "\"");
    String form = page.substring(start, page.indexOf("</form>", start));
    Map<String, List<String>> fields = new LinkedHashMap<>();
    Matcher m = FIELD.matcher(form);
    while (m.find()) {
      String attrs = m.group(2);
      String name = attr(attrs, "name");
      String type = String.valueOf(attr(attrs, "type")).toLowerCase();
      if (name == null || "csrftoken".equals(name) || type.matches("submit|button|file")
          || (type.matches("checkbox|radio") && !attrs.contains(" checked"))) {
        continue;
      }
      String value = "textarea".equalsIgnoreCase(m.group(1)) ? form.substring(m.end(), form.indexOf("</textarea>", m.end())) : attr(attrs, "value");
      fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value == null ? (type.equals("checkbox") ? "on" : "") : value);
    }
    for (int i = 0; i < nameValues.length; i += 2) {
      fields.put(nameValues[i], new ArrayList<>(List.of(nameValues[i + 1])));
    }
    List<String> pairs = new ArrayList<>();
    fields.forEach((name, values) -> values.forEach(value -> {
      pairs.add(name);
      pairs.add(value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&"));
    }));
    return post(action, pairs.toArray(new String[0]));
  }

  private static String attr(String attrs, String name) {
    Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attrs);
    return m.find() ? m.group(1) : null;
  }

  /** Sends the request, keeps the CSRF token of the page that it answers. */
  public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    HttpResponse<String> res = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    Matcher m = CSRF.matcher(res.body());
    if (m.find()) {
      token = m.group(1);
    }
    return res;
  }

  public static URI uri(String path) throws Exception {
    return URI.create(WebApp.url() + "/" + path);
  }
}
