package com.daldator.jcms.test;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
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
