/*
 * Exercises JcmsRestletServlet through WebAppCall. rest builds a request under /rest and, for a
 * non-null member, adds an authKey header computed for that full URL; the servlet is looked up
 * once for the class. The tests cover the default XML and JSON negotiation, the 401, 403, 404 and
 * 405 answers, refused writes, date formatting by ObjectMapperBuilder, locking, alerts, and form
 * and multipart bodies. Writes stay refused until enableWrites sets the write-access properties.
 * runMapped puts MultipartFilter and AjaxFilter in front of the servlet, so bodies pass through
 * them before the resource reads them.
 */
package com.daldator.jcms.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.ajax.AjaxFilter;
import com.daldator.jcms.application.DefaultApplicationChannelListener;
import com.daldator.jcms.authentication.handlers.AuthKeyAuthenticationHandler;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;
import com.daldator.jcms.test.MockHttpServletResponse;
import com.daldator.jcms.test.WebAppCall;
import com.daldator.jcms.upload.MultipartFilter;
import com.daldator.util.JProperties;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Open API served by the JcmsRestletServlet of web.xml under /rest/*, each request going
 * through the InitFilter which authenticates it (here with the member's authKey header).
 */
public class RestApiTest extends JcmsTestCase4 {

  /**
   * Shared by every test and set once in initServlet before any test runs.
   */
  private static HttpServlet servlet;

  @BeforeClass
  public static void initServlet() throws Exception {
    servlet = WebAppCall.servlet("JcmsRestletServlet");
  }

  /** A request to /rest{path}, authenticated for the member when not null. */
  private static WebAppCall rest(String method, String path, Member member) {
    WebAppCall call = new WebAppCall(method, "/rest", path);
    if (member != null) {
      call.header(AuthKeyAuthenticationHandler.AUTHKEY_HTTP_HEADER_NAME,
                  AuthKeyAuthenticationHandler.getAuthKeyValue("http://localhost/rest" + path, member));
    }
    return call;
  }

  /** Enables the REST writes from this machine, until the end of the test. */
  private static void enableWrites() {
    JProperties props = new JProperties();
    props.put("rest.writeaccess.enabled", "true");
    props.put("rest.writeaccess.ipfilter", "127.0.0.1");
    JcmsTestCaseUtil.setProperties(props);
  }

  @Test
  public void servesChannelNameDataAndPropertyUpdate() throws Exception {
    // With no Accept header the answer is XML, and channelName needs no member at all.
    MockHttpServletResponse res = rest("GET", "/channelName", null).run(servlet);
    assertEquals(200, res.getStatus());
    assertTrue(res.getHeader("Content-Type").startsWith("text/xml"));
    assertEquals("<?xml version='1.0' encoding='UTF-8' ?>\n<channelName>JCMS</channelName>", WebAppCall.content(res));

    // The administrator reads c_1, which comes back as a Group.
    res = rest("GET", "/data/c_1", admin).run(servlet);
    assertEquals(200, res.getStatus());
    String xml = WebAppCall.content(res);
    assertTrue(xml, xml.contains("<data class='com.daldator.jcms.Group' id='c_1'"));

    enableWrites();
    // The plain-text body of a PUT becomes the property's value, read back from the channel.
    res = rest("PUT", "/admin/property/test.rest.value", admin)
        .body("text/plain", "written".getBytes(StandardCharsets.UTF_8)).run(servlet);
    assertEquals(200, res.getStatus());
    assertEquals("written", channel.getProperty("test.rest.value"));
    // A sensitive property (hidden from the reads) takes the posted value
    res = rest("POST", "/admin/properties", admin)
        .body("application/x-www-form-urlencoded", "test.rest.secret.pwd=posted".getBytes(StandardCharsets.UTF_8)).run(servlet);
    assertEquals(200, res.getStatus());
    assertEquals("posted", channel.getProperty("test.rest.secret.pwd"));
  }

  @Test
  public void refusesCallsWithoutRights() throws Exception {
    // A call with no authKey header gets 401.
    assertEquals(401, rest("GET", "/admin/property/channel.name", null).run(servlet).getStatus());
    // A key made for another URL does not authenticate
    WebAppCall call = rest("GET", "/admin/property/channel.name", null);
    call.header(AuthKeyAuthenticationHandler.AUTHKEY_HTTP_HEADER_NAME,
                AuthKeyAuthenticationHandler.getAuthKeyValue("http://localhost/rest/admin/property/channel.url", admin));
    assertEquals(401, call.run(servlet).getStatus());

    // Neither admin nor author: the data and the admin resources are refused
    Member reader = JcmsTestCaseUtil.createMember("restreader");
    assertEquals(403, rest("GET", "/data/c_1", reader).run(servlet).getStatus());
    assertEquals(403, rest("GET", "/admin/property/channel.name", reader).run(servlet).getStatus());
    // The children of a data that may not be read: a login is asked only from an anonymous caller
    assertEquals(401, rest("GET", "/data/children/c_1", null).run(servlet).getStatus());
    // The same children request answers 401 with no caller and 403 with the logged-in reader.
    assertEquals(403, rest("GET", "/data/children/c_1", reader).run(servlet).getStatus());

    call = rest("GET", "/channelName", null);
    // The same public resource answers 403 when the call comes from 10.0.0.1.
    call.setRemoteAddr("10.0.0.1");
    assertEquals(403, call.run(servlet).getStatus());
  }

  @Test
  public void refusesSearchesWithoutLogin() throws Exception {
    for (String search : new String[] { "/search/category", "/search/member", "/search/group", "/search/workspace" }) {
      // The search path is the assertion message, so a failure names the search.
      assertEquals(search, 401, rest("GET", search, null).run(servlet).getStatus());
    }
  }

  @Test
  public void answersErrorStatuses() throws Exception {
    // The unknown id c_999 gives 404 with an XML status body; the unknown path /nothing gives 404
    // as well, with no body check.
    MockHttpServletResponse res = rest("GET", "/data/c_999", admin).run(servlet);
    assertEquals(404, res.getStatus());
    assertEquals("<?xml version='1.0' encoding='UTF-8' ?>\n<status>Unknown param</status>", WebAppCall.content(res));
    assertEquals(404, rest("GET", "/nothing", admin).run(servlet).getStatus());

    // Writes are refused until they are enabled
    res = rest("DELETE", "/channelName", admin).run(servlet);
    // Before enableWrites, the DELETE answers 500 with the disabled-writes message.
    assertEquals(500, res.getStatus());
    assertTrue(WebAppCall.content(res), WebAppCall.content(res).contains("JCMS Open API write access are disabled"));

    enableWrites();
    res = rest("DELETE", "/channelName", admin).run(servlet);
    // Once writes are enabled, the DELETE reaches the resource, which only reads and answers 405
    // with Allow "GET, HEAD".
    assertEquals(405, res.getStatus());
    assertEquals("GET, HEAD", res.getHeader("Allow"));
  }

  @Test
  public void negotiatesJson() throws Exception {
    // An Accept of application/json switches both the content type and the body to JSON.
    MockHttpServletResponse res = rest("GET", "/channelName", null).header("Accept", "application/json").run(servlet);
    assertEquals(200, res.getStatus());
    assertTrue(res.getHeader("Content-Type").startsWith("application/json"));
    assertEquals("{\"channelName\":\"JCMS\"}", WebAppCall.content(res));

    res = rest("GET", "/data/c_999", admin).header("Accept", "application/json").run(servlet);
    assertEquals(404, res.getStatus());
    // The error body is compared as an exact string, spacing included.
    assertEquals("{ \"status\":\"Unknown param\"}", WebAppCall.content(res));

    // A data item: each key once (a repeated key fails the strict parse)
    res = rest("GET", "/data/c_1", admin).header("Accept", "application/json").run(servlet);
    assertEquals(200, res.getStatus());
    // With strict duplicate detection, readTree throws if any key appears twice in the object.
    JsonNode group = new ObjectMapper().enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION).readTree(WebAppCall.content(res));
    assertEquals("c_1", group.get("id").asText());
    assertEquals("com.daldator.jcms.Group", group.get("class").asText());
  }

  @Test
  public void writesDatesInTheFirstFormatGivenToTheMapper() throws Exception {
    // Dates are written with the first pattern, so 2024-03-05 10:20 comes out as that same text,
    // and reading it back gives an equal Date.
    ObjectMapper mapper = new ObjectMapperBuilder().setDateFormat("yyyy-MM-dd HH:mm", "yyyy-MM-dd").getMapper();
    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 10:20");
    assertEquals("\"2024-03-05 10:20\"", mapper.writeValueAsString(date));
    assertEquals(date, mapper.readValue(mapper.writeValueAsString(date), Date.class));
  }

  @Test
  public void servesTheAdministrationShortcutAndAlertsToTheAdministrator() throws Exception {
    // The shortcut to the administration that the Channel creates at its first start
    String shortcut = channel.getProperty(DefaultApplicationChannelListener.APPLICATION_ADMIN_VID);
    // The administrator reads, locks and unlocks the shortcut; after the lock the publication is
    // strongly locked, and the state after the unlock is not checked.
    assertEquals(200, rest("GET", "/data/" + shortcut, admin).run(servlet).getStatus());
    assertEquals(200, rest("GET", "/lock/" + shortcut, admin).run(servlet).getStatus());
    assertTrue(channel.getPublication(shortcut).isStrongLocked());
    assertEquals(200, rest("GET", "/unlock/" + shortcut, admin).run(servlet).getStatus());

    enableWrites();
    // isAuthorRecipient=true names the author as recipient, and no members list is given.
    String form = "level=info&domain=test&name=rest&message=Hello&isAuthorRecipient=true";
    MockHttpServletResponse res = rest("POST", "/alert", admin)
        .body("application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8)).run(servlet);
    // 204 means success with no body; the content is passed only as the failure message.
    assertEquals(WebAppCall.content(res), 204, res.getStatus());
  }

  /** Runs the call through the filters that web.xml maps on every path and that read bodies. */
  private static MockHttpServletResponse runMapped(WebAppCall call) throws Exception {
    // The filters are given ahead of the servlet in the chain.
    return call.run(servlet, new MultipartFilter(), new AjaxFilter());
  }

  @Test
  public void formBodyReachesTheResourceThroughTheFilters() throws Exception {
    enableWrites();
    Member m1 = JcmsTestCaseUtil.createMember("restalert1");
    Member m2 = JcmsTestCaseUtil.createMember("restalert2");
    // members takes ids separated by commas, and each listed member must receive the alert.
    String form = "level=info&domain=test&name=form&message=By+form&members=" + m1.getId() + "," + m2.getId();
    MockHttpServletResponse res = runMapped(rest("POST", "/alert", admin)
        .body("application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8)));
    assertEquals(WebAppCall.content(res), 204, res.getStatus());
    for (Member m : new Member[] { m1, m2 }) {
      // Each member reads myAlerts with a key of their own.
      String alerts = WebAppCall.content(rest("GET", "/myAlerts", m).run(servlet));
      assertTrue(alerts, alerts.contains("<field name='message'>By form</field>"));
    }
  }

  @Test
  public void theAlertListKeepsTheAlertsOfTheGivenAuthor() throws Exception {
    enableWrites();
    Member m = JcmsTestCaseUtil.createMember("restauthor");
    String form = "level=info&domain=test&name=author&message=From+admin&members=" + m.getId();
    MockHttpServletResponse res = runMapped(rest("POST", "/alert", admin)
        .body("application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8)));
    assertEquals(WebAppCall.content(res), 204, res.getStatus());
    // The alert was written by admin, so filtering by admin finds it and filtering by m does not,
    // though m is the recipient.
    for (Member author : new Member[] { admin, m }) {
      byte[] filter = ("author=" + author.getId()).getBytes(StandardCharsets.UTF_8);
      String alerts = WebAppCall.content(runMapped(rest("POST", "/myAlerts", m).body("application/x-www-form-urlencoded", filter)));
      assertEquals(alerts, author == admin, alerts.contains("From admin"));
    }
  }

  @Test
  public void multipartBodyReachesTheResourceThroughTheFilters() throws Exception {
    enableWrites();
    String boundary = "b0undary";
    // A title field and a file part named note.txt; each boundary line starts with "--", and the
    // last one also ends with "--".
    String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nBy multipart\r\n"
        + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\nThe file\r\n--" + boundary + "--\r\n";
    MockHttpServletResponse res = runMapped(rest("POST", "/data/FileDocument", admin)
        .body("multipart/form-data; boundary=" + boundary, body.getBytes(StandardCharsets.UTF_8)));
    // 201 Created, and the Location header ends with the new data id after its last slash.
    assertEquals(WebAppCall.content(res), 201, res.getStatus());
    String location = res.getHeader("Location");
    FileDocument doc = (FileDocument) channel.getData(location.substring(location.lastIndexOf('/') + 1));
    JcmsTestCaseUtil.deleteOnTearDown(doc);
    assertEquals("By multipart", doc.getTitle());
    // The stored file holds exactly the bytes of the file part.
    assertEquals("The file", new String(Files.readAllBytes(doc.getFile().toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void aMemberPhotoTakesTheExtensionOfItsImageType() throws Exception {
    enableWrites();
    Member member = JcmsTestCaseUtil.createMember("restphoto");
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 4 by 3 PNG image is built in memory.
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
    String boundary = "b0undary";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The file name "photo" has no extension, so the ".png" checked below can only come from the
    // image type.
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo\"\r\n"
        + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(png.toByteArray());
    // The binary part ends with CRLF before the closing boundary.
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    // This PUT goes straight to the servlet, without the mapped filters.
    MockHttpServletResponse res = rest("PUT", "/data/Member/updatephoto/restphoto", admin)
        .body("multipart/form-data; boundary=" + boundary, body.toByteArray()).run(servlet);
    assertEquals(WebAppCall.content(res), 200, res.getStatus());
    String photo = channel.getMember(member.getId()).getPhoto();
    assertTrue(photo, photo.endsWith(".png"));
  }
}
