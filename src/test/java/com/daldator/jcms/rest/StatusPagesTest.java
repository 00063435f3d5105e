/*
 * Checks the site status endpoint over HTTP. Without credentials it answers 401; with the admin's
 * basic credentials it answers 200 and an XML body. The body is parsed with the JDK DOM parser,
 * and its channel, database and measure elements are compared with the in-process Channel.
 */
package com.daldator.jcms.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.test.WebSession;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The status of the site in XML: GET /rest/admin/status, authenticated with HTTP basic, forwarded
 * by AdminResource to admin/statusXml.jsp.
 */
public class StatusPagesTest {

  @Test
  public void answersTheStatusXmlToAnAdminOnly() throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(WebSession.uri("rest/admin/status"));
    // The same builder is sent first with no Authorization header.
    assertEquals(401, new WebSession().send(request).statusCode());

    // Basic credentials are the Base64 of login:password, taken as UTF-8 bytes.
    String credentials = Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    // header adds to the same builder, so this request differs from the first only by its
    // Authorization header.
    HttpResponse<String> res = new WebSession().send(request.header("Authorization", "Basic " + credentials));
    assertEquals(200, res.statusCode());
    assertTrue(res.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
    Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(res.body().getBytes(StandardCharsets.UTF_8)));
    Element channel = (Element) xml.getElementsByTagName("channel").item(0);
    // The first channel element must report itself available and carry the channel's name.
    assertEquals("true", channel.getAttribute("available"));
    assertEquals(Channel.getChannel().getName(), channel.getAttribute("name"));
    assertEquals("true", ((Element) xml.getElementsByTagName("database").item(0)).getAttribute("available"));
    // Exactly one measure element is expected, and the raw body is the failure message.
    assertTrue(res.body(), xml.getElementsByTagName("measure").getLength() == 1);
  }
}
