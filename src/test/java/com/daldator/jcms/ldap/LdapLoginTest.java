/*
 * Tests LDAP sign-in and account synchronization against a fresh UnboundID in-memory directory
 * that each test starts on a loopback port and shuts down afterwards. Sign-in goes through the
 * authentication manager as a posted form. The first test checks that a wrong bind is refused and
 * that a good one creates a member from the mapped attributes, then updates it, keeps it and
 * finally disables it as the directory changes. The second test checks that a full import creates,
 * updates and disables accounts in one pass. The third test counts Hibernate sessions around two
 * group synchronizations run by a handler.
 */
package com.daldator.jcms.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;
import com.daldator.jcms.test.MockHttpServletRequest;
import com.daldator.jcms.test.MockHttpServletResponse;
import com.daldator.jcms.test.MockHttpSession;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.hibernate.stat.Statistics;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * LDAP sign-in and account synchronization against an in-memory directory on a free local port,
 * which the ldap.* properties point at.
 */
public class LdapLoginTest extends JcmsTestCase4 {

  /**
   * Parent of every entry added here and also the search suffix, which one test swaps away and
   * then restores.
   */
  private static final String PEOPLE = "ou=people,dc=example,dc=com";

  private InMemoryDirectoryServer directory;

  @Before
  public void startDirectory() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.addAdditionalBindCredentials("cn=Directory Manager", "manager-pass");
    // Port 0 lets the system pick a free port on the loopback address only, and the null StartTLS
    // socket factory means plain LDAP.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    directory = new InMemoryDirectoryServer(config);
    directory.startListening();
    // The base entry is added before the people unit because the in-memory server refuses an entry
    // whose parent does not exist yet.
    directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    directory.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");

    Map<String, String> props = new HashMap<String, String>();
    props.put("ldap.enabled", "true");
    props.put("ldap.server.hostname", "localhost");
    // The real port is known only once the server listens, so this must come after startListening.
    props.put("ldap.server.port", String.valueOf(directory.getListenPort()));
    props.put("ldap.server.login", "cn=Directory Manager");
    props.put("ldap.server.password", "manager-pass");
    props.put("ldap.server.suffix", PEOPLE);
    // Only inetOrgPerson entries can match, and {0} is filled with the login being checked.
    props.put("ldap.server.userfilter", "(&(objectClass=inetOrgPerson)(uid={0}))");
    props.put("ldap.mapping.login", "uid");
    props.put("ldap.mapping.name", "sn");
    props.put("ldap.mapping.f-name", "givenName");
    props.put("ldap.mapping.mail", "mail");
    JcmsTestCaseUtil.setProperties(props);
    // Fails fast if the properties did not switch LDAP on, before any test relies on it.
    assertTrue(channel.isLdapEnabled());
  }

  @After
  public void stopDirectory() {
    // Closing the open connections too leaves nothing bound to this server, since the next test
    // starts another one on a new port.
    directory.shutDown(true);
  }

  private void addPerson(String uid, String firstName, String name) throws Exception {
    directory.add("dn: uid=" + uid + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + firstName + " " + name,
        "givenName: " + firstName, "sn: " + name, "mail: " + uid + "@example.com", "userPassword: " + uid + "-pass");
  }

  private void setMail(String uid, String mail) throws Exception {
    // REPLACE drops every existing mail value and keeps only the one given.
    directory.modify("uid=" + uid + "," + PEOPLE, new Modification(ModificationType.REPLACE, "mail", mail));
  }

  /** Posts a login form, with its CSRF token, as InitFilter hands it to the authentication manager. */
  private static Member login(String login, String password) throws Exception {
    MockHttpSession session = new MockHttpSession(JcmsTestCaseUtil.getMockServletContext());
    // The token must be in the session before it is copied into the request, because the login
    // compares the two.
    HttpUtil.initializeCSRFToken(session);
    MockHttpServletRequest request = new MockHttpServletRequest(session);
    request.setMethod("POST");
    // The parameters go raw into the query string of a POST, so login and password must not
    // contain & or = characters.
    request.setQueryString("login=" + login + "&password=" + password + "&csrftoken=" + session.getAttribute(HttpUtil.CSRF_TOKEN_PARAM));
    // A refused login yields no logged member, which is why the tests assert null for wrong
    // passwords.
    return AuthenticationManager.getInstance().login(request, new MockHttpServletResponse(session), Locale.ENGLISH).getLoggedMember();
  }

  @Test
  public void aDirectoryUserLogsInWithItsLdapPasswordAndItsAccountFollowsTheDirectory() throws Exception {
    addPerson("ldapjane", "Jane", "Doe");
    // The wrong password is tried before any account exists, so the lookup below proves a failed
    // bind stores nothing.
    assertNull(login("ldapjane", "wrong"));
    assertNull("a refused bind creates no account", channel.getMemberFromLogin("ldapjane"));

    Member jane = login("ldapjane", "ldapjane-pass");
    assertNotNull(jane);
    // Login stored the member persistently, so it is registered to be deleted when the test ends.
    JcmsTestCaseUtil.deleteOnTearDown(jane);
    assertEquals(jane, channel.getMemberFromLogin("ldapjane"));
    assertEquals("Doe", jane.getName());
    assertEquals("Jane", jane.getFirstName());
    assertEquals("ldapjane@example.com", jane.getEmail());
    assertTrue(jane.isLdapAccount() && jane.getLdapSync());
    // Once the account exists, a wrong password must still be refused.
    assertNull(login("ldapjane", "wrong"));

    // A change in the directory is taken at the next login
    setMail("ldapjane", "jane.doe@example.com");
    assertEquals("jane.doe@example.com", login("ldapjane", "ldapjane-pass").getEmail());
    // The stored member is reloaded here, so the new mail must have been saved and not only set on
    // the returned object.
    assertEquals("jane.doe@example.com", channel.getMember(jane.getId()).getEmail());

    // A failing search (here a wrong suffix) disables nobody: the password kept at login serves
    JcmsTestCaseUtil.setProperty("ldap.server.suffix", "ou=nobody,dc=example,dc=com");
    assertEquals(jane.getId(), login("ldapjane", "ldapjane-pass").getId());
    assertFalse(channel.getMember(jane.getId()).isDisabled());

    // A user removed from the directory can no longer log in, its password kept or not
    JcmsTestCaseUtil.setProperty("ldap.server.suffix", PEOPLE);
    // The suffix is restored first, so this search succeeds and finds nothing, unlike the failing
    // search above.
    directory.delete("uid=ldapjane," + PEOPLE);
    assertNull(login("ldapjane", "ldapjane-pass"));
    assertTrue(channel.getMember(jane.getId()).isDisabled());
  }

  @Test
  public void theFullSynchronizationCreatesUpdatesAndDisablesAccounts() throws Exception {
    addPerson("ldapann", "Ann", "Poe");
    addPerson("ldapjohn", "John", "Roe");
    // Imports every entry the user filter matches under the suffix, without any login.
    LdapManager.getInstance().importAll();
    Member ann = channel.getMemberFromLogin("ldapann");
    Member john = channel.getMemberFromLogin("ldapjohn");
    assertNotNull(ann);
    JcmsTestCaseUtil.deleteOnTearDown(ann);
    assertNotNull(john);
    JcmsTestCaseUtil.deleteOnTearDown(john);
    assertEquals("Roe", john.getName());
    assertTrue(john.isValidAccount() && john.isLdapAccount());

    setMail("ldapann", "ann.poe@example.com");
    directory.delete("uid=ldapjohn," + PEOPLE);
    // The second import sees one modified entry and one removed entry.
    LdapManager.getInstance().importAll();
    assertEquals("ann.poe@example.com", channel.getMember(ann.getId()).getEmail());
    assertTrue(channel.getMember(john.getId()).isDisabled());
    assertFalse(channel.getMember(ann.getId()).isDisabled());
    assertNull(login("ldapjohn", "ldapjohn-pass"));
    // Ann was kept enabled, so her LDAP password still logs in to the same account.
    assertEquals(ann.getId(), login("ldapann", "ldapann-pass").getId());
  }

  /** Runs a group synchronization of the handler and waits for its worker. */
  private static void synchronizeGroup(SyncLdapHandler handler, Group group) throws Exception {
    handler.synchronizeGroup(group);
    // The worker is found by its thread name among all live threads and joined for at most 10
    // seconds; a worker that already ended is not listed, so nothing is waited on.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if ("SyncLdapHandler LDAP Group synchro".equals(thread.getName())) {
        thread.join(10000);
      }
    }
  }

  /** A second group synchronization in a session fails in its worker, which still closes its database session. */
  @Test
  public void aFailedGroupSynchronizationClosesItsDatabaseSession() throws Exception {
    Group group = new Group();
    group.setName("LdapStaff");
    group.setLdapDN("cn=staff,ou=groups,dc=example,dc=com");
    beginTransaction();
    // The group is created and committed in its own transaction, so the worker sees it in the
    // database.
    group.performCreate(admin);
    commitTransaction();
    JcmsTestCaseUtil.deleteOnTearDown(group);
    SyncLdapHandler handler = new SyncLdapHandler();
    // Both synchronizations use this same request and session.
    handler.setRequest(new MockHttpServletRequest(new MockHttpSession(JcmsTestCaseUtil.getMockServletContext())));
    handler.setLoggedMember(admin);
    Statistics statistics = HibernateUtil.getSessionFactory().getStatistics();
    // Statistics are switched on only for this test and off again in the finally block, so the
    // counts do not build up elsewhere.
    statistics.setStatisticsEnabled(true);
    try {
      synchronizeGroup(handler, group);
      // The sessions still open after the first run form the baseline; for example, 12 opened and
      // 10 closed gives 2, and the failing second run must leave it at 2.
      long open = statistics.getSessionOpenCount() - statistics.getSessionCloseCount();
      synchronizeGroup(handler, group);
      assertEquals(open, statistics.getSessionOpenCount() - statistics.getSessionCloseCount());
    } finally {
      statistics.setStatisticsEnabled(false);
    }
  }
}
