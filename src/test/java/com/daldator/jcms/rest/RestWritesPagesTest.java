package com.daldator.jcms.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.test.WebApp;
import com.daldator.jcms.test.WebSession;
import com.daldator.util.JProperties;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The writes of the REST API on the running web app, which forwards them to the edit page of the
 * data (types/Article/editArticle.jsp, work/editCat.jsp, admin/editGroup.jsp,
 * admin/editMember.jsp): an administrator's session with its CSRF token, writes enabled for this
 * machine.
 */
public class RestWritesPagesTest {

  /**
   * Shared by every test: set once in the class setup and used by rest for each call.
   */
  private static WebSession admin;
  /**
   * Scraped from an edit page's form; rest puts it first in every form body.
   */
  private static String token;

  @BeforeClass
  public static void enableWritesAndLogIn() throws Exception {
    // The returned URL is not used; only the call itself matters, and it comes before the channel
    // properties are changed.
    WebApp.url();
    setWrites("true");
    admin = WebSession.loggedIn("admin", "admin");
    // Reads the hidden csrftoken input of work/editCat.jsp; the capture group excludes quotes, so
    // value="abc" gives abc.
    Matcher m = Pattern.compile("name=\"csrftoken\" value=\"([^\"]+)\"").matcher(admin.get("work/editCat.jsp"));
    // If the page holds no token, the setup fails and so does every test.
    assertTrue(m.find());
    token = m.group(1);
  }

  @AfterClass
  public static void disableWrites() {
    setWrites("false");
  }

  /**
   * Each property is written twice: once on the channel one by one, then added as a batch to the
   * channel properties and announced with firePropertiesChange.
   */
  private static void setWrites(String enabled) {
    JProperties props = new JProperties();
    props.put("rest.writeaccess.enabled", enabled);
    // Accepts writes only from requests coming from 127.0.0.1.
    props.put("rest.writeaccess.ipfilter", "127.0.0.1");
    Channel channel = Channel.getChannel();
    for (Object key : props.keySet()) {
      channel.setProperty((String) key, props.get(key));
    }
    channel.getChannelProperties().addProperties(props);
    channel.getChannelProperties().firePropertiesChange();
  }

  /** A REST call of the admin session; the body (a form, without content type) carries the token. */
  private static HttpResponse<String> rest(String method, String path, String... nameValues) throws Exception {
    // The token is appended as is, while each value is URL-encoded in UTF-8 and names are used as
    // given. Pairs are read two at a time, so an odd count of nameValues throws
    // ArrayIndexOutOfBoundsException. Example: "title", "A b" adds &title=A+b.
    StringBuilder form = new StringBuilder("csrftoken=" + token);
    for (int i = 0; i < nameValues.length; i += 2) {
      form.append('&').append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
    }
    HttpRequest.Builder request = HttpRequest.newBuilder(WebSession.uri("rest/" + path));
    // GET sends no body, so the form and its token are dropped.
    if ("GET".equals(method)) {
      request.GET();
    } else if ("DELETE".equals(method)) {
      // DELETE gets a new builder with the form as its query string, because the builder's DELETE
      // takes no body.
      request = HttpRequest.newBuilder(WebSession.uri("rest/" + path + "?" + form)).DELETE();
    } else {
      // POST and PUT carry the form as a string body without a Content-Type header.
      request.method(method, HttpRequest.BodyPublishers.ofString(form.toString()));
    }
    return admin.send(request);
  }

  /** Creates a data of the type, returns its id from the Location of the answer. */
  private static String create(String type, String... nameValues) throws Exception {
    HttpResponse<String> res = rest("POST", "data/" + type, nameValues);
    // Expects 201 Created; on failure the response body becomes the assertion message.
    assertEquals(res.body(), 201, res.statusCode());
    String location = res.headers().firstValue("Location").get();
    // The id is the last path segment of Location, so .../rest/data/c_42 gives c_42; get throws if
    // the header is absent.
    return location.substring(location.lastIndexOf('/') + 1);
  }

  @Test
  public void createsUpdatesAndDeletesAnArticle() throws Exception {
    Channel channel = Channel.getChannel();
    // The article is created in the channel's default workspace, passed as ws.
    String id = create("Article", "title", "Rest article", "content", "Its text", "ws", channel.getDefaultWorkspace().getId());
    HttpResponse<String> read = rest("GET", "data/" + id);
    assertTrue(read.body(), read.body().contains("<field name='title'>Rest article</field>"));

    // Only the title is sent; the content check that follows shows the value given at creation is
    // kept.
    assertEquals(200, rest("PUT", "data/" + id, "title", "Rest article renamed").statusCode());
    assertEquals("Rest article renamed", channel.getPublication(id).getTitle());
    assertEquals("Its text", ((generated.Article) channel.getPublication(id)).getContent());

    assertEquals(200, rest("DELETE", "data/" + id).statusCode());
    assertNull(channel.getData(id));
  }

  @Test
  public void createsUpdatesAndDeletesACategoryAndAGroup() throws Exception {
    Channel channel = Channel.getChannel();
    // pid names the parent category, here the root, which the next line confirms.
    String cat = create("Category", "name", "Rest category", "pid", channel.getRootCategory().getId());
    assertEquals(channel.getRootCategory(), channel.getCategory(cat).getParent());
    String group = create("Group", "name", "Rest group");

    assertEquals(200, rest("PUT", "data/" + cat, "name", "Rest category renamed").statusCode());
    assertEquals("Rest category renamed", channel.getCategory(cat).getName());
    assertEquals(200, rest("DELETE", "data/" + cat).statusCode());
    assertNull(channel.getData(cat));

    assertEquals(200, rest("PUT", "data/" + group, "name", "Rest group renamed").statusCode());
    assertEquals("Rest group renamed", channel.getData(Group.class, group).getName());
    assertEquals(200, rest("DELETE", "data/" + group).statusCode());
    assertNull(channel.getData(group));
  }

  @Test
  public void disablesAndEnablesAMember() throws Exception {
    admin.get("admin/editMember.jsp");
    // The member is created through the admin page rather than REST, with matching passwords in
    // both fields.
    admin.post("admin/editMember.jsp", "login", "restmember", "name", "Rest", "password1", "First-Pass-123",
        "password2", "First-Pass-123", "opCreate", "true");
    Member member = Channel.getChannel().getMemberFromLogin("restmember");
    assertFalse(member.isDisabled());

    // Member writes are addressed by login rather than id, and a POST with an action switches the
    // disabled state.
    assertEquals(200, rest("POST", "data/Member/restmember", "action", "disable").statusCode());
    assertTrue(Channel.getChannel().getMember(member.getId()).isDisabled());
    // Enabling also sends a new password along with the action.
    assertEquals(200, rest("POST", "data/Member/restmember", "action", "enable", "password", "Second-Pass-456").statusCode());
    assertFalse(Channel.getChannel().getMember(member.getId()).isDisabled());
  }
}
