/*
 * Tests form handlers without HTTP, inside the JcmsTestCase4 setup. request builds a mock request
 * whose query string carries the fields and the CSRF token of a new session. submit wires the
 * handler to that request and calls validate. Each outcome is read three ways: the boolean from
 * validate, the texts gathered by warnings, and the jcms.forbidden request attribute. In these
 * cases a forbidden shortcut or category request still makes validate return true, so the tests
 * check forbidden beside it. Stored results are checked directly on the data, or by counting
 * shortcuts before and after.
 */
package com.daldator.jcms.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;
import com.daldator.jcms.test.MockHttpServletRequest;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.upload.FileUploadOptions;

import generated.EditShortcutHandler;
import generated.Shortcut;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives form handlers as an edit page does: request, response and logged member through the
 * handler's setters, the submitted parameters through the page's {@code <jsp:setProperty
 * property="*"/>} (Jasper's introspection), then {@code validate()}.
 */
public class FormHandlerTest extends JcmsTestCase4 {

  /**
   * Runs once before the tests: sets the workflow of Shortcut in the default workspace to the
   * empty string, ahead of the tests that create shortcuts there.
   */
  @BeforeClass
  public static void enableShortcutsInTheDefaultWorkspace() {
    JcmsTestCaseUtil.updateWorkspaceTypeWorkflow(defaultWorkspace, Shortcut.class, "");
  }

  /** A request of a member whose session holds a CSRF token; the token is sent unless given. */
  private static MockHttpServletRequest request(Member member, String... params) {
    // Each request gets a session of its own, and its CSRF token is initialised before the request
    // is made from it.
    HttpSession session = JcmsTestCaseUtil.getMockHttpSession();
    HttpUtil.initializeCSRFToken(session);
    MockHttpServletRequest req = (MockHttpServletRequest) JcmsTestCaseUtil.getMockHttpServletRequest(session);
    StringBuilder query = new StringBuilder();
    // params are name and value pairs, so an odd count fails on params[i + 1]. ("title", "A b")
    // appends "title=", the URL-encoded value and a trailing "&", and the token pair then follows
    // that "&".
    for (int i = 0; i < params.length; i += 2) {
      query.append(params[i]).append('=').append(HttpUtil.encodeForURL(params[i + 1])).append('&');
    }
    // Every element is searched, names and values alike, and List.of rejects a null element.
    // Passing the token name with "forged" is how a test sends a wrong token; with no params at
    // all, the query holds the token pair alone.
    if (!List.of(params).contains(HttpUtil.CSRF_TOKEN_PARAM)) {
      query.append(HttpUtil.CSRF_TOKEN_PARAM).append('=').append(session.getAttribute(HttpUtil.CSRF_TOKEN_PARAM));
    }
    req.setQueryString(query.toString());
    // submit reads loggedMember back from here; userLang is fixed to "en".
    req.setAttribute("loggedMember", member);
    req.setAttribute("userLang", "en");
    return req;
  }

  /**
   * Request, response and logged member are set first, so they are in place when introspect copies
   * each request parameter into the handler property of the same name, as <jsp:setProperty
   * property="*"/> does. validate then runs on those values, and its result is returned as is.
   */
  private static boolean submit(JcmsFormHandler handler, MockHttpServletRequest req) throws Exception {
    handler.setRequest(req);
    handler.setResponse(JcmsTestCaseUtil.getMockHttpServletResponse(req.getSession()));
    handler.setLoggedMember((Member) req.getAttribute("loggedMember"));
    JspRuntimeLibrary.introspect(handler, req);
    return handler.validate();
  }

  private static List<String> warnings(MockHttpServletRequest req) {
    List<String> list = new ArrayList<>();
    // The request list and the session list are both read, then the single request and session
    // messages; null sources are skipped, so the result is empty when nothing warned.
    for (List<JcmsMessage> msgs : new List[] { JcmsContext.getWarningMsgList(req), JcmsContext.getWarningMsgSessionList(req) }) {
      if (msgs != null) {
        msgs.forEach(m -> list.add(m.getMessage()));
      }
    }
    for (String msg : new String[] { JcmsContext.getWarningMsg(req), JcmsContext.getWarningMsgSession(req) }) {
      if (msg != null) {
        list.add(msg);
      }
    }
    return list;
  }

  private static boolean forbidden(MockHttpServletRequest req) {
    // An absent attribute counts as not forbidden.
    return Boolean.TRUE.equals(req.getAttribute("jcms.forbidden"));
  }

  /**
   * Compared before and after a refused submit, to show that nothing was stored.
   */
  private static int shortcutCount() {
    return channel.getDataSet(Shortcut.class).size();
  }

  /**
   * Creates a shortcut with "$DISPLAY_URL$" as redirect. validate must succeed with no warnings
   * and without being forbidden, and the stored shortcut must be the handler's publication, with
   * the admin as author. It is registered for deletion as soon as it is found.
   */
  @Test
  public void shortcutFormCreatesThenUpdatesAShortcut() throws Exception {
    MockHttpServletRequest req = request(admin, "ws", defaultWorkspace.getId(), "opCreate", "true",
        "title", "Handler shortcut", "link", "http://www.example.com/", "openMode", "default", "redirect", "$DISPLAY_URL$");
    EditShortcutHandler handler = new EditShortcutHandler();
    assertTrue(warnings(req).toString(), submit(handler, req));
    assertTrue(warnings(req).isEmpty());
    assertFalse(forbidden(req));

    Shortcut created = findShortcut("Handler shortcut");
    assertNotNull("the shortcut was not stored", created);
    assertSame(created, handler.getPublication());
    JcmsTestCaseUtil.deleteOnTearDown(created);
    assertEquals("http://www.example.com/", created.getLink());
    assertSame(admin, created.getAuthor());
    assertSame(defaultWorkspace, created.getWorkspace());
    // The page goes on to the new shortcut: its URL replaces the token of the redirection
    HttpServletResponse resp = handler.getResponse();
    assertEquals(302, resp.getStatus());
    assertTrue(resp.getHeader("Location"), resp.getHeader("Location").endsWith(JcmsUtil.getDisplayUrl(created, null)));

    // Update: only the title is sent; the link that is not submitted keeps its stored value. A
    // redirection out of the site is not followed.
    req = request(admin, "id", created.getId(), "opUpdate", "true", "title", "Renamed shortcut", "redirect", "http://evil.example.org/");
    handler = new EditShortcutHandler();
    assertTrue(warnings(req).toString(), submit(handler, req));
    assertEquals("Renamed shortcut", created.getTitle());
    assertEquals("http://www.example.com/", created.getLink());
    // The Location header must be present, since getHeader is called on it, and it may not point
    // to the other host.
    assertFalse(handler.getResponse().getHeader("Location").contains("evil"));
  }

  /**
   * Scans every shortcut and returns the first with that title, or null; it relies on the titles
   * of this test being unique.
   */
  private static Shortcut findShortcut(String title) {
    for (Shortcut s : channel.getDataSet(Shortcut.class)) {
      if (title.equals(s.getTitle())) {
        return s;
      }
    }
    return null;
  }

  @Test
  public void shortcutFormRefusesAMissingTitleAMemberWhoCannotPublishAndABadToken() throws Exception {
    // count is taken once and must stay the same across all the refusals below.
    int count = shortcutCount();

    // Missing required title: the form is shown again with a message, nothing is stored
    MockHttpServletRequest req = request(admin, "ws", defaultWorkspace.getId(), "opCreate", "true", "link", "http://www.example.com/");
    assertFalse(submit(new EditShortcutHandler(), req));
    assertFalse(warnings(req).isEmpty());
    assertEquals(count, shortcutCount());

    // A member outside the workspace may not publish there: forbidden
    Member outsider = JcmsTestCaseUtil.createMember("formOutsider");
    req = request(outsider, "ws", defaultWorkspace.getId(), "opCreate", "true", "title", "Outsider shortcut");
    assertTrue(submit(new EditShortcutHandler(), req));
    assertTrue(forbidden(req));
    assertEquals(count, shortcutCount());

    // ... nor update what the admin published
    Publication adminShortcut = JcmsTestCaseUtil.createShortcut("http://www.example.com/", admin, defaultWorkspace, true);
    String title = adminShortcut.getTitle();
    req = request(outsider, "id", adminShortcut.getId(), "opUpdate", "true", "title", "Taken over");
    assertTrue(submit(new EditShortcutHandler(), req));
    assertTrue(forbidden(req));
    assertEquals(title, adminShortcut.getTitle());
    // createShortcut added one shortcut, so the count is taken again before the token cases.
    count = shortcutCount();

    // A token that is not the session's: the operation is dropped with a message, nothing stored
    req = request(admin, "ws", defaultWorkspace.getId(), "opCreate", "true", "title", "Forged shortcut", HttpUtil.CSRF_TOKEN_PARAM, "forged");
    assertFalse(submit(new EditShortcutHandler(), req));
    assertEquals(Boolean.TRUE, req.getAttribute("jcms.validate-csrf-failed"));
    assertEquals(1, warnings(req).size());
    assertFalse(forbidden(req));
    assertEquals(count, shortcutCount());

    // The same forged request from a member who could not have sent the form is forbidden
    req = request(outsider, "ws", defaultWorkspace.getId(), "opCreate", "true", "title", "Forged shortcut", HttpUtil.CSRF_TOKEN_PARAM, "forged");
    assertTrue(submit(new EditShortcutHandler(), req));
    assertTrue(forbidden(req));
    assertEquals(count, shortcutCount());
  }

  /**
   * The admin creates a child of the root category. A second child of the same name is refused
   * with a warning and the child count is unchanged, and a plain member is forbidden, with nothing
   * stored.
   */
  @Test
  public void categoryFormCreatesACategoryAndRefusesDuplicatesAndNonEditors() throws Exception {
    Category root = channel.getRootCategory();
    MockHttpServletRequest req = request(admin, "opCreate", "true", "pid", root.getId(), "name", "Handler category", "description", "Made by the form");
    assertTrue(warnings(req).toString(), submit(new EditCatHandler(), req));
    Category created = findChild(root, "Handler category");
    assertNotNull("the category was not stored", created);
    JcmsTestCaseUtil.deleteOnTearDown(created);
    assertEquals("Made by the form", created.getDescription());
    assertSame(root, created.getParent());

    // A sibling with the same name is refused with a message
    int children = root.getChildrenSet().size();
    req = request(admin, "opCreate", "true", "pid", root.getId(), "name", "Handler category");
    assertFalse(submit(new EditCatHandler(), req));
    assertFalse(warnings(req).isEmpty());
    assertEquals(children, root.getChildrenSet().size());

    // A member who may not edit categories is refused
    Member member = JcmsTestCaseUtil.createMember("formCatMember");
    req = request(member, "opCreate", "true", "pid", root.getId(), "name", "Member category");
    assertTrue(submit(new EditCatHandler(), req));
    assertTrue(forbidden(req));
    assertNull(findChild(root, "Member category"));
  }

  /**
   * Looks only among the direct children of parent and returns the first with that name, or null.
   */
  private static Category findChild(Category parent, String name) {
    for (Category c : parent.getChildrenSet()) {
      if (name.equals(c.getName())) {
        return c;
      }
    }
    return null;
  }

  /**
   * The member edits its own profile, and the login stays as it was. A password change with a
   * wrong password0 is refused and the stored password does not change.
   */
  @Test
  public void memberFormUpdatesTheOwnProfileAndChecksTheOldPassword() throws Exception {
    Member member = JcmsTestCaseUtil.createMember("formProfile");
    String password = member.getPassword();
    MockHttpServletRequest req = request(member, "id", member.getId(), "opUpdateProfile", "true",
        "name", "Newname", "firstName", "Ada", "email", "ada@example.com");
    assertTrue(warnings(req).toString(), submit(new EditMemberHandler(), req));
    assertEquals("Newname", member.getName());
    assertEquals("Ada", member.getFirstName());
    assertEquals("ada@example.com", member.getEmail());
    assertEquals("formProfile", member.getLogin());

    // Changing the password needs the current one
    req = request(member, "id", member.getId(), "opUpdateProfile", "true",
        "password0", "not-the-password", "password1", "N3w-passw0rd", "password2", "N3w-passw0rd");
    assertFalse(submit(new EditMemberHandler(), req));
    assertFalse(warnings(req).isEmpty());
    assertEquals(password, member.getPassword());

    // Another member's profile is not open to a plain member
    Member other = JcmsTestCaseUtil.createMember("formOther");
    req = request(member, "id", other.getId(), "opUpdateProfile", "true", "name", "Hijacked");
    // Unlike the forbidden shortcut and category cases, here validate returns false as well as
    // setting forbidden.
    assertFalse(submit(new EditMemberHandler(), req));
    assertTrue(forbidden(req));
    assertNotEquals("Hijacked", other.getName());
  }

  /**
   * Overrides getFilename alone, the value the placeholder replacement reads.
   */
  private static DocUploadInfo upload(String filename) {
    return new DocUploadInfo() {
      @Override
      public String getFilename() {
        return filename;
      }
    };
  }

  /**
   * The uploads are stored under the attribute named like the field. Each "MultipartUpload" in the
   * array is replaced in place by the next upload, and other values are kept. [MU, kept, MU, MU]
   * with a and b gives [a, kept, b, MU], since the last placeholder has no upload left.
   */
  @Test
  public void uploadedFilesReplaceTheirFormPlaceholdersInOrder() throws Exception {
    MockHttpServletRequest req = request(admin);
    req.setAttribute("files", new ArrayList<>(List.of(upload("upload/a.txt"), upload("upload/b.txt"))));
    EditCatHandler handler = new EditCatHandler();
    handler.setRequest(req);
    String[] values = { "MultipartUpload", "upload/kept.txt", "MultipartUpload", "MultipartUpload" };
    handler.updateUploadedFields("files", values, new FileUploadOptions());
    assertArrayEquals(new String[] { "upload/a.txt", "upload/kept.txt", "upload/b.txt", "MultipartUpload" }, values);

    req.setAttribute("file", new ArrayList<>(List.of(upload("upload/c.txt"))));
    values = new String[] { "MultipartUpload" };
    handler.updateUploadedFields("file", values, new FileUploadOptions());
    assertArrayEquals(new String[] { "upload/c.txt" }, values);
  }

  @Test
  public void extraDataFormUpdatesADataThatIsNotAPublication() throws Exception {
    Category category = JcmsTestCaseUtil.createCategory("Extra data category", channel.getRootCategory());
    // The property is declared before the update and set to null in finally, so it does not
    // outlive the test even when an assertion fails.
    channel.setProperty("extra.Category.note", "");
    try {
      // extraKeys and extraValues are posted as one pair, naming the property and its new value.
      MockHttpServletRequest req = request(admin, "id", category.getId(), "opUpdate", "true", "extraKeys", "extra.Category.note", "extraValues", "Noted");
      assertTrue(warnings(req).toString(), submit(new EditExtraDataHandler(), req));
      assertEquals("Noted", category.getExtraData("extra.Category.note"));
    } finally {
      channel.setProperty("extra.Category.note", null);
    }
  }

  /**
   * The update posts only a description; the group must keep the very same AccessControlList
   * object.
   */
  @Test
  public void groupFormKeepsTheAccessControlListThatItDoesNotPost() throws Exception {
    Group group = JcmsTestCaseUtil.createACLGroup("admin/operation/deploy-mgr");
    AccessControlList acl = group.getAccessControlList();
    MockHttpServletRequest req = request(admin, "id", group.getId(), "opUpdate", "true", "description", "Renamed");
    assertTrue(warnings(req).toString(), submit(new EditGroupHandler(), req));
    assertEquals("Renamed", group.getDescription());
    assertSame(acl, group.getAccessControlList());
  }

  /**
   * The parent orders its children alphabetically, and its two children are stored with orders 7
   * and 3. An update that does not post the children order must leave 7 and 3 unchanged.
   */
  @Test
  public void categoryFormThatDoesNotPostTheChildrenOrderKeepsTheOrderOfTheChildren() throws Exception {
    Category node = new Category();
    node.setName("Alphabetical node");
    node.setParent(channel.getRootCategory());
    node.setChildrenOrder(Category.ALPHABETICAL_ORDER);
    node.performCreate(admin);
    JcmsTestCaseUtil.deleteOnTearDown(node);
    int[] orders = { 7, 3 };
    Category[] children = new Category[2];
    for (int i = 0; i < 2; i++) {
      children[i] = new Category();
      children[i].setName("Child " + i);
      children[i].setParent(node);
      children[i].setOrder(orders[i]);
      children[i].performCreate(admin);
      JcmsTestCaseUtil.deleteOnTearDown(children[i]);
    }
    MockHttpServletRequest req = request(admin, "id", node.getId(), "opUpdate", "true", "description", "Changed");
    assertTrue(warnings(req).toString(), submit(new EditCatHandler(), req));
    assertEquals("Changed", node.getDescription());
    assertEquals(7, children[0].getOrder());
    assertEquals(3, children[1].getOrder());
  }
}
