/*
 * Posts the administration properties page and checks both the page and the state that the channel
 * derives from the saved properties. The LDAP test starts an UnboundID in-memory directory on a
 * loopback port chosen by the system and fills it with two inetOrgPerson entries and a
 * groupOfNames holding both. It then points the channel at the directory, imports it, creates a
 * group tied to the LDAP group's DN and synchronizes that group. Import and synchronization finish
 * in the background, so waitFor polls for their result. Each test restores the properties and
 * deletes what it created in a finally block, through setProperties and a Hibernate transaction.
 */
package com.daldator.jcms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.AudienceRights;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebSession;
import com.daldator.util.JProperties;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The properties page's LDAP settings (then the import of the directory and the synchronization of
 * an LDAP group from the sync page, against an in-memory directory) and audience settings.
 */
public class LdapAudiencePropertiesPagesTest {

  /**
   * Base of the member entries, also posted as ldap_server_suffix.
   */
  private static final String PEOPLE = "ou=people,dc=example,dc=com";

  /**
   * Takes keys and values in turn: ("a", "1", "b", "2") sets a=1 and b=2. An odd count of
   * arguments throws ArrayIndexOutOfBoundsException on the last key.
   */
  private static void setProperties(String... keyValues) {
    JProperties props = new JProperties();
    for (int i = 0; i < keyValues.length; i += 2) {
      props.setProperty(keyValues[i], keyValues[i + 1]);
    }
    // Only the keys given here are passed to updateAndSaveProperties.
    Channel.getChannel().updateAndSaveProperties(props);
  }

  /** Waits up to 10 s for the work of a background thread. */
  private static void waitFor(BooleanSupplier done) throws Exception {
    // At most 100 polls, 100 ms apart, so about 10 s; the loop ends as soon as the condition
    // holds.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    // The condition is checked once more after the loop, so the test fails if the condition is
    // still false after the last sleep.
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void theLdapSettingsOfThePropertiesPageImportTheDirectoryAndSyncAnLdapGroup() throws Exception {
    WebSession admin = PageFixtures.login("admin", "admin");
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // These credentials match ldap_server_login and ldap_server_password posted below.
    config.addAdditionalBindCredentials("cn=Directory Manager", "manager-pass");
    // Port 0 lets the system choose a free port, which getListenPort reads back for
    // ldap_server_port.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
    directory.startListening();
    // Parent entries are added before their children: the domain first, then people, then the
    // members.
    directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    directory.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
    for (String uid : new String[] { "ldapann", "ldapjohn" }) {
      // sn is "uid-name", and ldap_mapping_name maps sn to the member's name, so ldapjohn's name
      // becomes "ldapjohn-name", as asserted below.
      directory.add("dn: uid=" + uid + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid, "sn: " + uid + "-name",
          "userPassword: " + uid + "-pass");
    }
    // The group names its members by full DN.
    directory.add("dn: cn=editors,dc=example,dc=com", "objectClass: groupOfNames", "cn: editors", "member: uid=ldapann," + PEOPLE,
        "member: uid=ldapjohn," + PEOPLE);
    Channel channel = Channel.getChannel();
    // Declared outside the try so the finally block can clean up whatever was made before a
    // failure.
    List<Member> created = new ArrayList<>();
    Group group = null;
    try {
      // A member filter without {0} is refused with a message. The filter posted next puts {0}
      // where the login goes, e.g. (uid=ldapann).
      String refused = admin.submit("admin/adminProperties.jsp", "admin/adminProperties.jsp", "ldap_server_userfilter", "(uid=*)", "opUpdate", "true");
      assertTrue(refused, refused.contains("The filter of a member must hold {0}"));
      String saved = admin.submit("admin/adminProperties.jsp", "admin/adminProperties.jsp", "ldap_enabled", "true", "ldap_server_hostname", "localhost",
          "ldap_server_port", String.valueOf(directory.getListenPort()), "ldap_server_login", "cn=Directory Manager", "ldap_server_password",
          "manager-pass", "ldap_server_suffix", PEOPLE, "ldap_server_groupsuffix", "dc=example,dc=com", "ldap_server_userfilter",
          "(&(objectClass=inetOrgPerson)(uid={0}))", "ldap_mapping_login", "uid", "ldap_mapping_name", "sn", "opUpdate", "true");
      // The saved form shows the stored values again.
      assertTrue(saved, saved.contains("name=\"ldap_server_hostname\" value=\"localhost\""));
      assertTrue(channel.isLdapEnabled());

      admin.get("admin/syncLdap.jsp");
      // The import finishes on a background thread, hence the wait for both logins.
      admin.post("admin/syncLdap.jsp", "opImportAll", "true");
      waitFor(() -> channel.getMemberFromLogin("ldapann") != null && channel.getMemberFromLogin("ldapjohn") != null);
      created.add(channel.getMemberFromLogin("ldapann"));
      created.add(channel.getMemberFromLogin("ldapjohn"));
      assertEquals("ldapjohn-name", created.get(1).getName());

      // ldapDN ties the new group to the directory's editors entry.
      admin.submit("admin/editGroup.jsp", "admin/editGroup.jsp", "name", "LDAP editors", "ldapDN", "cn=editors,dc=example,dc=com", "opCreate", "true");
      // Keeps the last group with that name; group stays null if there is none.
      for (Group each : channel.getDataSet(Group.class)) {
        group = "LDAP editors".equals(each.getName()) ? each : group;
      }
      assertNotNull(group);
      // An effectively final copy that the lambda below can capture.
      Group ldapGroup = group;
      // The sync page offers an ldapGid choice once a group with an LDAP DN exists.
      assertTrue(admin.get("admin/syncLdap.jsp").contains("name=\"ldapGid\""));
      admin.post("admin/syncLdap.jsp", "ldapGid", group.getId(), "opSyncLdapGroup", "true");
      // Each member is read again from the channel by its id rather than taken from the objects
      // held in created.
      waitFor(() -> created.stream().allMatch(member -> channel.getMember(member.getId()).getDeclaredGroupSet().contains(ldapGroup)));
    } finally {
      setProperties("ldap.enabled", "false");
      PageFixtures.disable(created.toArray(new Member[0]));
      if (group != null) {
        // The group is deleted inside a transaction, as the default administrator.
        HibernateUtil.beginTransaction();
        channel.getGroup(group.getId()).performDelete(channel.getDefaultAdmin());
        HibernateUtil.commitTransaction();
      }
      // shutDown(true) also closes the connections still open to the directory.
      directory.shutDown(true);
    }
  }

  @Test
  public void theAudienceSwitchAndItsAxesAreSaved() throws Exception {
    WebSession admin = PageFixtures.login("admin", "admin");
    Channel channel = Channel.getChannel();
    Category root = channel.getRootCategory();
    // Creates a child category of the root through the category editor.
    admin.submit("work/editCat.jsp?pid=" + root.getId(), "work/editCat.jsp", "name", "Audience axis", "opCreate", "true");
    Category axis = null;
    for (Category each : root.getChildrenSet()) {
      axis = "Audience axis".equals(each.getName()) ? each : axis;
    }
    assertNotNull(axis);
    try {
      String saved = admin.submit("admin/adminProperties.jsp", "admin/adminProperties.jsp", "audience_rights_enabled", "true", "audience_rights_axes",
          root.getId() + " " + axis.getId(), "opUpdate", "true");
      assertTrue(saved, saved.contains("name=\"audience_rights_axes\" value=\"" + root.getId() + " " + axis.getId() + "\""));
      assertTrue(AudienceRights.getInstance().isEnabled());
      assertEquals(List.of(root, axis), AudienceRights.getInstance().getCategoriesAxesList());
    } finally {
      // The switch and the axes are cleared before the axis category is deleted.
      setProperties("audience-rigths.enabled", "false", "audience-rigths.axes", "");
      HibernateUtil.beginTransaction();
      channel.getCategory(axis.getId()).performDelete(channel.getDefaultAdmin());
      HibernateUtil.commitTransaction();
    }
  }
}
