/*
 * Tests the member and group administration pages through a logged-in WebSession and checks the
 * results through the channel's objects. The covered steps are a two-step CSV import, a filtered
 * CSV export, a mailed password with and without an email address, a group and an access control
 * list shown in their lists, and a rights check. Members made by the tests are disabled after each
 * test, together with the two logins the CSV import creates.
 */
package com.daldator.jcms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.test.WebSession;

import generated.Article;

import org.junit.After;
import org.junit.Test;

/**
 * The members and groups of the administration area through their pages: the import of members
 * from a CSV file, their export, the mail of a password, the groups, the access control lists and
 * the check of a right.
 */
public class AdminMemberPagesTest {

  /**
   * The CSV import creates csvone and csvtwo outside createMember, so their logins are passed here
   * to be disabled too.
   */
  @After
  public void disableMembers() {
    AdminPages.disableMembers("csvone", "csvtwo");
  }

  /**
   * The header has 15 columns separated by ";". Each row also has 15 fields, with the empty ones
   * left blank and the language "en" last.
   */
  private static final String CSV = "login;salutation;first name;name;email;job;organization;department;phone;mobile;address;postal code;locality;country;language\n"
      + "csvone;;Ann;One;csvone@example.com;;;;;;;;;;en\n"
      + "csvtwo;;Bob;Two;csvtwo@example.com;;;;;;;;;;en\n";

  @Test
  public void membersAreImportedFromACsvFile() throws Exception {
    WebSession browser = AdminPages.admin();
    // Read first for the CSRF token that the multipart upload below must carry.
    String form = browser.get("admin/import/importCSVMember.jsp");
    // A plain post with no file part stops at step 0 with the "CSV file" error.
    String noFile = browser.post("admin/import/importCSVMember.jsp", "formStep", "0", "separator", ";", "importType", "account", "opUpload", "true");
    assertTrue(noFile, noFile.contains("The field \"CSV file\" is empty."));

    String preview = AdminPages.postFile(browser, "admin/import/importCSVMember.jsp", AdminPages.token(form), "documents", "members.csv", CSV,
        "formStep", "0", "separator", ";", "importType", "account", "opUpload", "true");
    // The preview counts the two data rows as new members, and the header line is not counted as
    // refused.
    assertTrue(preview, preview.contains("2 members to create, 0 to update, 0 lines refused."));
    // The upload is kept on the server under this name, and step 1 sends it back to finish the
    // import.
    String filename = AdminPages.find("name=\"filename\" value=\"([^\"]+)\"", preview);
    // sendEmail 0 sends the finish step without mailing the new members.
    String done = browser.post("admin/import/importCSVMember.jsp", "formStep", "1", "importType", "account", "filename", filename,
        "separator", ";", "sendEmail", "0", "usage", "0", "opFinish", "true");
    assertTrue(done, done.contains("Import done: 2 members created, 0 updated."));
    // The third column, "first name", becomes the member's first name.
    assertEquals("Ann", Channel.getChannel().getMemberFromLogin("csvone").getFirstName());
    assertNotNull(Channel.getChannel().getMemberFromLogin("csvtwo"));
  }

  @Test
  public void membersAreExportedAsCsv() throws Exception {
    WebSession browser = AdminPages.admin();
    AdminPages.createMember("exported", "exported@example.com");
    String list = browser.get("admin/memberList.jsp?text=exported");
    // The list page builds its export link from the same text filter, so the export holds only
    // matching members.
    assertTrue(list, list.contains("href=\"admin/exportCSVMember.jsp?text=exported\""));
    String csv = browser.get("admin/exportCSVMember.jsp?text=exported");
    assertTrue(csv, csv.startsWith("\"Salutation\";\"First name\";\"Name\""));
    assertTrue(csv, csv.contains("\"exported@example.com\""));
    // A search that matches no database member still renders the page heading.
    assertTrue(browser.get("admin/dbmemberList.jsp?text=nobody-matches").contains("<h1>Database members</h1>"));
  }

  @Test
  public void aPasswordIsMailedToAMember() throws Exception {
    WebSession browser = AdminPages.admin();
    Member member = AdminPages.createMember("mailed", "mailed@example.com");
    // Created with no email address, so mailing it a password must be refused.
    Member noEmail = AdminPages.createMember("noemail", null);
    assertTrue(browser.get("admin/mail/adminMailPassword.jsp?mbrId=" + member.getId()).contains("mailed@example.com"));
    String sent = browser.post("admin/mail/adminMailPassword.jsp", "mbrId", member.getId(), "opChangePassword", "true");
    assertTrue(sent, sent.contains("A password was mailed to mailed."));
    String refused = browser.post("admin/mail/adminMailPassword.jsp", "mbrId", noEmail.getId(), "opChangePassword", "true");
    assertTrue(refused, refused.contains("The member has no email address."));
  }

  @Test
  public void aGroupAndAnAclAreListedAndARightIsChecked() throws Exception {
    WebSession browser = AdminPages.admin();
    Channel channel = Channel.getChannel();
    Group group = new Group();
    group.setName("Checkers");
    group.checkAndPerformCreate(channel.getDefaultAdmin());
    AccessControlList acl = new AccessControlList();
    acl.setName("Checkers rights");
    // The ACL needs an explicit right before it can be created; the returned status must be OK.
    acl.setExplicitAccessAuthorization("admin/users/group", Boolean.TRUE);
    ControllerStatus status = acl.checkAndPerformCreate(channel.getDefaultAdmin());
    assertTrue(status.getMessage("en"), status.isOK());
    assertTrue(browser.get("admin/groupList.jsp?groupText=Checkers").contains(">Checkers</a>"));
    assertTrue(browser.get("admin/accessManager.jsp").contains(">Checkers rights</a>"));

    Member member = AdminPages.createMember("checked", "checked@example.com");
    Article article = new Article();
    article.setWorkspace(channel.getDefaultWorkspace());
    article.setAuthor(channel.getDefaultAdmin());
    article.setTitle("en", "Checked article");
    article.performCreate(channel.getDefaultAdmin());
    browser.get("admin/checkRights.jsp");
    // Without a data field the check stops and asks for a publication.
    assertTrue(browser.post("admin/checkRights.jsp", "member", member.getId(), "right", "canRead", "opCheck", "true").contains("Choose a publication."));
    // A plain member created by createMember is checked against canWorkOn on an article and gets
    // "Not authorized."
    String checked = browser.post("admin/checkRights.jsp", "member", member.getId(), "data", article.getId(), "right", "canWorkOn", "opCheck", "true");
    assertTrue(checked, checked.contains("Not authorized."));
  }
}
