/*
 * Drives the WebDAV servlet with mock requests, authenticated only through an HTTP Basic header.
 * WebDAV is switched on before each test. A shared servlet serves listing, reading, writing,
 * copying, moving with dead properties, locking and missing paths, and rights are checked through
 * the status codes and the challenge header. One test switches a servlet to the file-system
 * context to show it also asks for a login. Data created through PUT or COPY is registered for
 * deletion at teardown.
 */
package com.daldator.jcms.webdav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;
import com.daldator.jcms.test.MockHttpServletResponse;
import com.daldator.jcms.test.WebAppCall;
import com.daldator.jcms.webdav.cat.CatWebdavUtil;
import com.daldator.jcms.webdav.file.FileWebdavContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.http.HttpServlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WebDAV access of web.xml (WebdavServlet with the CatWebdavContext) under /webdav/*, each
 * request going through the InitFilter which authenticates it (HTTP Basic).
 */
public class WebdavTest extends JcmsTestCase4 {

  /**
   * Obtained once for the class and shared by every test.
   */
  private static HttpServlet servlet;

  @BeforeClass
  public static void initServlet() throws Exception {
    servlet = WebAppCall.servlet("WebdavServlet");
  }

  /** WebDAV on (it is off by default). */
  @Before
  public void enableWebdav() {
    // Runs before each test because WebDAV answers only when this property is on.
    JcmsTestCaseUtil.setProperty("channel.webdav.enabled", "true");
  }

  /** A request to /webdav{path}, authenticated with this login and password when not null. */
  private static WebAppCall dav(String method, String path, String credentials) {
    // getUserPrincipal answers null, so the Authorization header is the only way a request can be
    // authenticated.
    WebAppCall call = new WebAppCall(method, "/webdav", path) {
      @Override
      public Principal getUserPrincipal() {
        return null; // no container login
      }
    };
    if (credentials != null) {
      // "login:password" in UTF-8, Base64-encoded; "a:b" becomes "YTpi".
      call.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    return call;
  }

  @Test
  public void listsReadsAndCreatesDocuments() throws Exception {
    FileDocument doc = JcmsTestCaseUtil.createFileDocument(admin, defaultWorkspace, "davdoc", null);
    String workspace = "/" + defaultWorkspace.getTitle();

    // PROPFIND with Depth 1 on the root answers 207 Multi-Status and lists the workspace as a
    // collection, with its space written %20.
    MockHttpServletResponse res = dav("PROPFIND", "/", "admin:admin").header("Depth", "1").run(servlet);
    assertEquals(207, res.getStatus());
    String xml = WebAppCall.content(res);
    assertTrue(xml, xml.contains("<D:href>http://localhost/webdav/Default%20workspace/</D:href>"));

    res = dav("PROPFIND", workspace, "admin:admin").header("Depth", "1").run(servlet);
    assertEquals(207, res.getStatus());
    xml = WebAppCall.content(res);
    // Within the workspace the document is listed under its title plus the .txt extension.
    assertTrue(xml, xml.contains("/webdav/Default%20workspace/davdoc.txt</D:href>"));

    // The document's path comes from CatWebdavUtil; the body must equal the stored file read as
    // UTF-8.
    res = dav("GET", "/" + CatWebdavUtil.getPath(doc), "admin:admin").run(servlet);
    assertEquals(200, res.getStatus());
    assertEquals(new String(Files.readAllBytes(doc.getFile().toPath()), StandardCharsets.UTF_8), WebAppCall.content(res));

    byte[] bytes = "Written through WebDAV".getBytes(StandardCharsets.UTF_8);
    // A PUT to a new name answers 201 Created.
    res = dav("PUT", workspace + "/davnew.txt", "admin:admin").body("text/plain", bytes).run(servlet);
    assertEquals(201, res.getStatus());
    FileDocument created = null;
    // The new document is found by its title, the file name without .txt; the last match is kept.
    for (FileDocument fd : channel.getDataSet(FileDocument.class)) {
      if ("davnew".equals(fd.getTitle())) {
        created = fd;
      }
    }
    assertNotNull(created);
    // Registered before the byte check, so it is removed even if that check fails.
    JcmsTestCaseUtil.deleteOnTearDown(created);
    assertArrayEquals(bytes, Files.readAllBytes(created.getFile().toPath()));
  }

  @Test
  public void copiesToADestinationPath() throws Exception {
    // The category becomes a folder under the workspace path.
    JcmsTestCaseUtil.createCategory("davcat", channel.getRootCategory());
    String folder = "/" + defaultWorkspace.getTitle() + "/davcat";
    assertEquals(201, dav("PUT", folder + "/davsource.txt", "admin:admin").body("text/plain", new byte[] { 'a' }).run(servlet).getStatus());
    // A Destination given as a path: 201 for a new resource, 204 when one is overwritten
    for (int status : new int[] { 201, 204 }) {
      WebAppCall call = dav("COPY", folder + "/davsource.txt", "admin:admin");
      assertEquals(status, call.header("Destination", "/webdav/Default%20workspace/davcat/davcopy.txt").run(servlet).getStatus());
    }
    // Both documents are found by title and removed at teardown.
    for (FileDocument fd : channel.getDataSet(FileDocument.class)) {
      if ("davsource".equals(fd.getTitle()) || "davcopy".equals(fd.getTitle())) {
        JcmsTestCaseUtil.deleteOnTearDown(fd);
      }
    }
  }

  @Test
  public void movesAFolderWithItsProperties() throws Exception {
    JcmsTestCaseUtil.createCategory("davfrom", channel.getRootCategory());
    JcmsTestCaseUtil.createCategory("davto", channel.getRootCategory());
    String workspace = "/" + defaultWorkspace.getTitle();
    // PROPPATCH sets a dead property color in the urn:x namespace on the folder; the answer is
    // 207.
    byte[] set = "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:x\"><D:set><D:prop><Z:color>blue</Z:color></D:prop></D:set></D:propertyupdate>".getBytes(StandardCharsets.UTF_8);
    assertEquals(207, dav("PROPPATCH", workspace + "/davfrom/", "admin:admin").body("text/xml", set).run(servlet).getStatus());
    // Moves the folder into davto under the same name, answering 201.
    WebAppCall move = dav("MOVE", workspace + "/davfrom/", "admin:admin").header("Destination", "/webdav/Default%20workspace/davto/davfrom/");
    assertEquals(201, move.run(servlet).getStatus());
    byte[] find = "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\" xmlns:Z=\"urn:x\"><D:prop><Z:color/></D:prop></D:propfind>".getBytes(StandardCharsets.UTF_8);
    // PROPFIND with Depth 0 asks for that property on the new path; finding blue shows the
    // property moved with the folder.
    String xml = WebAppCall.content(dav("PROPFIND", workspace + "/davto/davfrom/", "admin:admin").header("Depth", "0").body("text/xml", find).run(servlet));
    assertTrue(xml, xml.contains(">blue</Z:color>"));
  }

  @Test
  public void refusesWithoutRights() throws Exception {
    // Without credentials and with a wrong password the answer is 401 with the Basic challenge of
    // the JCMS_Webdav realm.
    for (String credentials : new String[] { null, "admin:wrong" }) {
      MockHttpServletResponse res = dav("PROPFIND", "/", credentials).run(servlet);
      assertEquals(401, res.getStatus());
      assertEquals("Basic realm=\"JCMS_Webdav\"", res.getHeader("WWW-Authenticate"));
    }

    // A member without WebDAV access
    Member member = JcmsTestCaseUtil.createMember("davuser");
    // The password is stored in its crypted form, so the member authenticates but is refused with
    // 403 and gets no challenge.
    member.setPassword(channel.crypt("davpass"));
    MockHttpServletResponse res = dav("PROPFIND", "/", "davuser:davpass").run(servlet);
    assertEquals(403, res.getStatus());
    assertNull(res.getHeader("WWW-Authenticate"));

    // An address outside the WebDAV filter (the loopback address is always accepted)
    JcmsTestCaseUtil.setProperty("channel.webdav.ip-filter", "192\\.168\\..*");
    WebAppCall call = dav("PROPFIND", "/", "admin:admin");
    call.setRemoteAddr("10.0.0.1");
    assertEquals(403, call.run(servlet).getStatus());
    assertEquals(207, dav("PROPFIND", "/", "admin:admin").header("Depth", "0").run(servlet).getStatus());
  }

  @Test
  public void fileContextAsksForALogin() throws Exception {
    WebdavServlet fileServlet = (WebdavServlet) WebAppCall.servlet("WebdavServlet");
    // The context is named by class name; with FileWebdavContext a request without credentials
    // also gets the 401 challenge, and admin is answered.
    fileServlet.webdavContext = FileWebdavContext.class.getName();
    MockHttpServletResponse res = dav("PROPFIND", "/", null).header("Depth", "0").run(fileServlet);
    assertEquals(401, res.getStatus());
    assertEquals("Basic realm=\"JCMS_Webdav\"", res.getHeader("WWW-Authenticate"));
    assertEquals(207, dav("PROPFIND", "/", "admin:admin").header("Depth", "0").run(fileServlet).getStatus());
  }

  @Test
  public void answersMissingResources() throws Exception {
    // A missing file and an unknown workspace both answer 404.
    assertEquals(404, dav("GET", "/" + defaultWorkspace.getTitle() + "/missing.txt", "admin:admin").run(servlet).getStatus());
    assertEquals(404, dav("PROPFIND", "/Unknown workspace", "admin:admin").run(servlet).getStatus());
  }

  @Test
  public void unlockAsksForTheLockToken() throws Exception {
    FileDocument doc = JcmsTestCaseUtil.createFileDocument(admin, defaultWorkspace, "davlocked", null);
    String path = "/" + CatWebdavUtil.getPath(doc);
    // An exclusive write lock request.
    byte[] lockinfo = ("<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
        + "<D:locktype><D:write/></D:locktype></D:lockinfo>").getBytes(StandardCharsets.UTF_8);
    MockHttpServletResponse res = dav("LOCK", path, "admin:admin").body("text/xml", lockinfo).run(servlet);
    assertEquals(200, res.getStatus());
    // The token to unlock with comes back in the Lock-Token header.
    String token = res.getHeader("Lock-Token");
    assertNotNull(token);

    // UNLOCK without the token is answered 400; with it, 204.
    assertEquals(400, dav("UNLOCK", path, "admin:admin").run(servlet).getStatus());
    assertEquals(204, dav("UNLOCK", path, "admin:admin").header("Lock-Token", token).run(servlet).getStatus());
  }
}
