/*
 * Exercises the application store pages through logged-in sessions, building some of the data
 * directly through the Channel and the preference manager. The deploy test creates a group, a
 * member of it and a Shortcut, and checks that the member's launcher lacks the shortcut. It then
 * deploys the shortcut to the group, waits on ApplicationManager, and checks that the shortcut
 * appears. The reset test writes a default launcher preference in its own transaction before the
 * page resets it. The shortcut test posts the three-step edit form, resending every field at each
 * step.
 */
package com.daldator.jcms.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.memberpreference.MemberPreferenceManager;
import com.daldator.jcms.test.WebSession;

import generated.Shortcut;

import org.junit.Test;

/**
 * Applications through their pages: the store set up, an application deployed to a group and
 * shown in a member's launcher; the default launcher reset; a shortcut created in three steps.
 */
public class ApplicationPagesTest {

  private static final String STORE = "jcore/appstore/app/appStoreApp.jsp";

  private static WebSession login(String login, String password) throws Exception {
    return WebSession.loggedIn(login, password);
  }

  @Test
  public void setsUpDeploysAndLaunches() throws Exception {
    Channel channel = Channel.getChannel();
    WebSession admin = login("admin", "admin");
    admin.get(STORE + "?adminPage=SETUP");
    // The saved root category must come back as the value of the form's input.
    String setup = admin.post(STORE, "adminPage", "SETUP", "applicationRootCategory", "c_3", "opSetup", "true");
    assertTrue(setup, setup.contains("name=\"applicationRootCategory\" value=\"c_3\""));

    Group group = new Group();
    group.setName("Launcher group");
    group.performCreate(channel.getDefaultAdmin());
    // A nanoTime suffix keeps the login unique across runs; the password is the login itself,
    // crypted for storage and given in clear at login.
    String login = "launcher" + System.nanoTime();
    Member member = new Member();
    member.setLogin(login);
    member.setName("Launcher");
    member.setUsage(0);
    member.setPassword(channel.crypt(login));
    member.setDeclaredGroups(new Group[] { group });
    member.performCreate(channel.getDefaultAdmin());
    Shortcut app = new Shortcut();
    app.setTitle("Deployed app");
    app.setLink("http://localhost/deployed");
    app.setShowInToolsPage(true);
    app.setPstatus(0);
    app.setAuthor(channel.getDefaultAdmin());
    app.setWorkspace(channel.getDefaultWorkspace());
    app.performCreate(channel.getDefaultAdmin());
    WebSession user = login(login, login);
    String launcher = user.get("jcore/appstore/app/applicationLauncherActions.jsp");
    // Before deployment, the launcher must not offer the shortcut.
    assertFalse(launcher, launcher.contains("name=\"shortcutId\" value=\"" + app.getId() + "\""));

    // Resetting no launcher is refused with the handler's message
    admin.get("jcore/appstore/app/resetApplicationLauncherModal.jsp");
    String reset = admin.post("jcore/appstore/app/resetApplicationLauncherModal.jsp", "opResetLauncher", "true");
    assertTrue(reset, reset.contains("Please choose members or groups."));

    String page = admin.get(STORE + "?displayedApplication=" + app.getId());
    assertTrue(page, page.contains("applicationDeploy.jsp?application=" + app.getId()));
    admin.get("jcore/appstore/app/applicationDeploy.jsp?application=" + app.getId());
    admin.post("jcore/appstore/app/applicationDeploy.jsp", "application", app.getId(), "groups", group.getId(), "opDeploy", "true");
    // Waits for ApplicationManager to add all applications before the launcher is reloaded.
    ApplicationManager.waitForAddingAllApplications();
    launcher = user.get("jcore/appstore/app/applicationLauncherActions.jsp");
    assertTrue(launcher, launcher.contains("name=\"shortcutId\" value=\"" + app.getId() + "\""));
  }

  @Test
  public void resetsTheDefaultLauncher() throws Exception {
    HibernateUtil.beginTransaction();
    // Changes the default launcher directly through the preference manager, in a committed
    // transaction, so that the page has a changed state to reset.
    MemberPreferenceManager.getInstance().saveDefaultPreference(ApplicationManager.MBR_PREF, "{\"tabs\":[{\"name\":\"Changed tab\",\"applications\":[]}]}");
    HibernateUtil.commitTransaction();
    WebSession admin = login("admin", "admin");
    assertTrue(admin.get(STORE + "?adminPage=LAUNCHER").contains("<h3>Changed tab</h3>"));
    String reset = admin.post(STORE, "adminPage", "LAUNCHER", "opResetDefaultLauncher", "true");
    // After the reset, the page shows the message and a tab headed Applications in place of the
    // changed one.
    assertTrue(reset, reset.contains("The default launcher is reset.") && reset.contains("<h3>Applications</h3>"));
  }

  @Test
  public void createsAShortcutInThreeSteps() throws Exception {
    WebSession admin = login("admin", "admin");
    String path = "jcore/application/editShortcutStep.jsp";
    admin.get(path + "?ws=c_4");
    // Step 0 with an empty title stays on that step and shows the empty-field message.
    String noTitle = admin.post(path, "formStep", "0", "ws", "c_4", "title", "", "linkType", "custom", "link", "", "opNext", "true");
    assertTrue(noTitle, noTitle.contains("The field \"Title\" is empty."));
    String rights = admin.post(path, "formStep", "0", "ws", "c_4", "title", "Wikitool", "text", "A wiki", "linkType", "custom",
        "link", "http://localhost/wiki", "showInToolsPage", "true", "opNext", "true");
    // A valid step 0 leads to the rights step, recognised by its authorizedGroupIds field; step 1
    // then leads to the advanced step, recognised by openMode.
    assertTrue(rights, rights.contains("name=\"authorizedGroupIds\""));
    String advanced = admin.post(path, "formStep", "1", "ws", "c_4", "title", "Wikitool", "text", "A wiki", "icon", "", "linkType", "custom",
        "link", "http://localhost/wiki", "showInToolsPage", "true", "authorizedGroupIds", "c_1", "opNext", "true");
    assertTrue(advanced, advanced.contains("name=\"openMode\""));
    // The finish post resends the fields of all three steps; the check on the store page expects
    // the redirect's $ID$ to become the new shortcut's id, since that page shows the shortcut's
    // title and link.
    String created = admin.post(path, "formStep", "2", "ws", "c_4", "title", "Wikitool", "text", "A wiki", "icon", "", "linkType", "custom",
        "link", "http://localhost/wiki", "authorizedGroupIds", "c_1", "keywords", "wiki", "parameters", "", "openMode", "default",
        "showInToolsPage", "true", "redirect", STORE + "?displayedApplication=$ID$", "opFinish", "true");
    assertTrue(created, created.contains("<h2>Wikitool</h2>"));
    assertTrue(created, created.contains("href=\"http://localhost/wiki\""));
  }
}
