package com.daldator.jcms.work;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.test.WebSession;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A browser session of the administrator on the work area's pages: the login, the forms sent as
 * multipart (file uploads), and the publication of a title in the Channel that the pages run on.
 */
class WorkAreaSession extends WebSession {

  private static final Pattern CSRF = Pattern.compile("name=\"csrftoken\" value=\"([^\"]+)\"");

  WorkAreaSession() throws Exception {
    get("index.jsp");
    String logged = post("index.jsp", "login", "admin", "password", "admin", "opLogin", "true");
    assertFalse(logged, logged.contains("name=\"password\""));
  }

  /**
   * Posts the form of the page at path as multipart: its fields (name and value pairs), then the
   * file fileField (name, content type and bytes); the body of the page at the end of the redirects.
   */
  String postFile(String path, String fileField, String fileName, String type, byte[] bytes, String... nameValues) throws Exception {
    Matcher token = CSRF.matcher(get(path));
    assertTrue(token.find());
    String boundary = "----work-area-" + System.nanoTime();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    StringBuilder fields = new StringBuilder();
    fields.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"csrftoken\"\r\n\r\n").append(token.group(1)).append("\r\n");
    for (int i = 0; i < nameValues.length; i += 2) {
      fields.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(nameValues[i])
          .append("\"\r\n\r\n").append(nameValues[i + 1]).append("\r\n");
    }
    fields.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
        .append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: ").append(type).append("\r\n\r\n");
    body.write(fields.toString().getBytes(StandardCharsets.UTF_8));
    body.write(bytes);
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();
  }

  /** Creates an Article of that title through work/addArticle.jsp; the Article. */
  Publication createArticle(String title) throws Exception {
    get("work/addArticle.jsp");
    post("work/addArticle.jsp", "title", title, "opCreate", "true");
    return publication(title);
  }

  /** The publication of that title in the Channel, or null. */
  static Publication publication(String title) {
    for (Publication pub : Channel.getChannel().getDataSet(Publication.class)) {
      if (title.equals(pub.getTitle())) {
        return pub;
      }
    }
    return null;
  }
}
