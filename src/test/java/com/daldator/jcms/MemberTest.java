/*
 * Drives member accounts through the data API as the admin and checks the outcome on the channel,
 * in the authentication manager and in the limit controller. Each created member is registered
 * with deleteOnTearDown. The login helper builds a fresh mock session and a POST request whose
 * query string carries the credentials, so each attempt starts with no logged member. The last
 * tests check standalone helpers: alert rule decoding, the query string of a member query, photo
 * size lookup and the concurrent cache of initials colours.
 */
package com.daldator.jcms;

import static com.daldator.jcms.test.Assert.assertStatusOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.jcms.authentication.LoginResult;
import com.daldator.jcms.handler.MemberQueryHandler;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;
import com.daldator.jcms.test.MockHttpServletRequest;
import com.daldator.jcms.test.MockHttpServletResponse;
import com.daldator.jcms.test.MockHttpSession;

import generated.Article;

import java.util.Locale;

import org.junit.Test;

/**
 * Members: creation through the data API, login through the authentication chain that InitFilter
 * runs (login, password and CSRF token parameters), disabling, and the member limit.
 */
public class MemberTest extends JcmsTestCase4 {

  /**
   * The plain password that login posts. Members store only its crypted form, which is computed
   * once when the class loads and so needs the channel to exist by then.
   */
  private static final String PASSWORD = "S3cret-pass";
  private static final String HASH = Channel.getChannel().crypt(PASSWORD);

  private static Member newMember(String login) {
    Member member = new Member();
    member.setLogin(login);
    member.setName(login);
    member.setEmail(login + "@example.com");
    member.setPassword(HASH);
    return member;
  }

  private static Member createMember(String login) {
    Member member = newMember(login);
    assertStatusOK(member.checkAndPerformCreate(admin));
    JcmsTestCaseUtil.deleteOnTearDown(member);
    return member;
  }

  /** Posts a login form as InitFilter hands it to the authentication manager. */
  private static LoginResult login(String login, String password, boolean withCsrfToken) throws Exception {
    MockHttpSession session = new MockHttpSession(JcmsTestCaseUtil.getMockServletContext());
    // The token is put in the session first so it can be copied into the request. Leaving it out
    // of the query string makes the login fail.
    HttpUtil.initializeCSRFToken(session);
    MockHttpServletRequest request = new MockHttpServletRequest(session);
    request.setMethod("POST");
    request.setQueryString("login=" + login + "&password=" + password
        + (withCsrfToken ? "&csrftoken=" + session.getAttribute(HttpUtil.CSRF_TOKEN_PARAM) : ""));
    return AuthenticationManager.getInstance().login(request, new MockHttpServletResponse(session), Locale.ENGLISH);
  }

  @Test
  public void aCreatedMemberLogsInWithItsPasswordUntilItIsDisabled() throws Exception {
    Member member = createMember("jdoe");
    assertSame(member, channel.getMemberFromLogin("jdoe"));
    assertTrue(member.isValidAccount());

    LoginResult result = login("jdoe", PASSWORD, true);
    assertSame(member, result.getLoggedMember());
    // A successful login both sets the logged member and redirects.
    assertTrue(result.hasRedirected());

    Member update = (Member) member.getUpdateInstance();
    // Disabling goes through a normal update; afterwards the same correct password logs nobody in.
    update.disable();
    assertStatusOK(update.checkAndPerformUpdate(admin));
    assertTrue(channel.getMember(member.getId()).isDisabled());
    assertNull(login("jdoe", PASSWORD, true).getLoggedMember());
  }

  @Test
  public void badCredentialsAreRefused() throws Exception {
    createMember("jsmith");
    assertNull(login("jsmith", "wrong", true).getLoggedMember());
    assertNull(login("jsmith", "", true).getLoggedMember());
    // Each refused attempt changes one thing: a wrong password, an empty password, the login's
    // case, an unknown login, or no CSRF token. The last call shows the credentials themselves are
    // good.
    assertNull(login("JSMITH", PASSWORD, true).getLoggedMember());
    assertNull(login("nobody", PASSWORD, true).getLoggedMember());
    assertNull(login("jsmith", PASSWORD, false).getLoggedMember());
    assertNotNull(login("jsmith", PASSWORD, true).getLoggedMember());
  }

  @Test
  public void loginAndEmailAreUnique() throws Exception {
    Member first = createMember("unique");
    Member other = createMember("other");

    Member sameLogin = newMember("unique");
    sameLogin.setEmail("else@example.com");
    assertEquals("msg.member-editor.login-used", sameLogin.checkAndPerformCreate(admin).getProp());
    // A refused create leaves the member without an id.
    assertNull(sameLogin.getId());

    Member sameEmail = newMember("third");
    // This email differs from first's only in case and is still refused.
    sameEmail.setEmail("UNIQUE@example.com");
    assertEquals("msg.member-editor.email-used", sameEmail.checkAndPerformCreate(admin).getProp());

    Member rename = (Member) other.getUpdateInstance();
    rename.setLogin("unique");
    // A rename onto a taken login is refused, and the stored member keeps its old login.
    assertEquals("msg.member-editor.login-used", rename.checkAndPerformUpdate(admin).getProp());
    assertEquals("other", channel.getMember(other.getId()).getLogin());
    assertSame(first, channel.getMemberFromLogin("unique"));

    // An update that keeps its own login and email passes
    Member keep = (Member) first.getUpdateInstance();
    keep.setName("Unique");
    assertStatusOK(keep.checkAndPerformUpdate(admin));
  }

  @Test
  public void theMemberLimitRefusesTheAccountBeyondIt() throws Exception {
    LimitController limits = channel.getLimitController();
    // The test depends on a member limit of 10 in the test configuration.
    assertEquals(10, limits.getMemberLimit());
    Member disabled = newMember("sleeper");
    // The disabled member is created before the fillers, so it is present while they are counted.
    disabled.disable();
    assertStatusOK(disabled.checkAndPerformCreate(admin));
    JcmsTestCaseUtil.deleteOnTearDown(disabled);

    // Fills up to the limit. With 3 active members, for example, the loop creates filler3 to
    // filler9, 7 members, bringing the count to 10.
    for (int i = limits.getActiveMemberCount(); i < limits.getMemberLimit(); i++) {
      createMember("filler" + i);
    }
    assertEquals(10, limits.getActiveMemberCount());

    Member beyond = newMember("beyond");
    // The eleventh active account is refused with the limit message, and nothing is stored under
    // its login.
    assertEquals("msg.limit.mbr", beyond.checkAndPerformCreate(admin).getProp());
    assertNull(beyond.getId());
    assertNull(channel.getMemberFromLogin("beyond"));

    Member enable = (Member) disabled.getUpdateInstance();
    // An update that gives the disabled member a password again is refused by the same limit. The
    // member stays disabled and the active count stays at 10.
    enable.setPassword(HASH);
    assertEquals("msg.limit.mbr", enable.checkAndPerformUpdate(admin).getProp());
    assertTrue(channel.getMember(disabled.getId()).isDisabled());
    assertEquals(10, limits.getActiveMemberCount());
  }

  @Test
  public void theDefaultAdminAndAnAuthorCannotBeRemoved() throws Exception {
    // Each change to the default admin fails with its own message and leaves it an enabled
    // administrator. The demotion fails because no other admin is left.
    Member disable = (Member) admin.getUpdateInstance();
    disable.disable();
    assertEquals("msg.member-editor.disable.default-admin", disable.checkAndPerformUpdate(admin).getProp());
    Member demote = (Member) admin.getUpdateInstance();
    demote.setAdmin(false);
    assertEquals("msg.member-editor.last-admin", demote.checkAndPerformUpdate(admin).getProp());
    assertEquals("msg.member-editor.delete.default-admin", admin.checkDelete(admin).getProp());
    assertTrue(channel.getDefaultAdmin().isAdmin());
    assertFalse(channel.getDefaultAdmin().isDisabled());

    Member author = createMember("author");
    Article article = JcmsTestCaseUtil.getArticle(author, defaultWorkspace);
    assertStatusOK(article.checkAndPerformCreate(admin));
    JcmsTestCaseUtil.deleteOnTearDown(article);
    // A member who still authors a publication cannot be deleted, and the stored member stays.
    assertEquals("msg.member-editor.delete.pub-not-empty", author.checkAndPerformDelete(admin).getProp());
    assertSame(author, channel.getMember(author.getId()));
  }

  @Test
  public void aStoredLegacyAlertRuleComesBeforeAWiderRule() throws Exception {
    Member member = newMember("legacyrules");
    // Two rules in a stored legacy encoding. The set is expected to yield first the rule with a
    // level key, whose full name comes out as recommendation.appstore.
    member.setEncodedAlertRules("[{\"levelKey\":\"warning\",\"domain\":\"recommendation\"},{\"domain\":\"jcms-appstore\"}]");
    assertEquals("recommendation.appstore", member.getAlertRuleSet().iterator().next().getAlertFullName());
  }

  @Test
  public void theGuestFilterOfAMemberQueryKeepsThroughItsQueryString() throws Exception {
    MemberQueryHandler query = new MemberQueryHandler();
    query.setGuest(false);
    // A guest filter set to false must survive a round trip through the query string as
    // Boolean.FALSE, not as null.
    assertEquals(Boolean.FALSE, new MemberQueryHandler(query.getQueryString()).getGuest());
  }

  @Test
  public void aPhotoSizeIsFoundByItsId() {
    // Sizes are looked up by numeric id: 0 gives TINY and 4 gives ICON.
    assertSame(PhotoSize.TINY, PhotoSize.getPhotoSize(0));
    assertSame(PhotoSize.ICON, PhotoSize.getPhotoSize(4));
  }

  @Test
  public void initialsColorsAskedFromSeveralThreadsAreAllCached() throws Exception {
    // Eight threads each ask for the colour of 10000 distinct ids, thread t taking t*10000 to
    // t*10000+9999. That makes 80000 ids in all with no overlap, and each one must end up in the
    // shared cache map.
    MemberInitialsManager manager = MemberInitialsManager.getInstance();
    Thread[] threads = new Thread[8];
    for (int t = 0; t < threads.length; t++) {
      int first = t * 10000;
      threads[t] = new Thread(() -> {
        for (int i = first; i < first + 10000; i++) {
          Member member = new Member();
          member.setId("initials_" + i);
          manager.getInitialsColor(member);
        }
      });
      threads[t].start();
    }
    for (Thread thread : threads) {
      // join makes every thread finish before the cache is read.
      thread.join();
    }
    for (int i = 0; i < threads.length * 10000; i++) {
      assertTrue("initials_" + i, manager.colorCacheMap.containsKey("initials_" + i));
      // Each id is removed after its check so the singleton's cache keeps no test entries.
      manager.colorCacheMap.remove("initials_" + i);
    }
  }
}
