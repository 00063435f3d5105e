/*
 * Tests workspaces on the started Channel, using the admin, channel and defaultWorkspace that
 * JcmsTestCase4 supplies. The handler tests set up the workspace form handlers with a mock request
 * and response and read the outcome from that request. The other tests make members of a writers
 * group, change the default workspace's administrators through an update instance, and check what
 * each member may see and change. Each test that adds an administrator sets the list back to admin
 * alone in a finally block, so later tests start from the same administrators.
 */
package com.daldator.jcms.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.DataRight;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.quota.FileAnalyzerThread;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;

import generated.Article;
import generated.Media;
import generated.SmallNews;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * Workspaces on the started Channel: creation through the workspace form handler, members and
 * administrators of the default workspace, and what each of them may change.
 */
public class WorkspaceTest extends JcmsTestCase4 {

  /**
   * A group of the default workspace whose members may publish articles there, and update the
   * articles of others if so asked.
   */
  public static Group createWriters(String name, boolean updateOther) {
    // The right is created before the group so the group's right map can refer to a stored right.
    DataRight right = new DataRight(true, updateOther, false, admin, null);
    JcmsTestCaseUtil.checkAndCreate(right, null, admin);
    Group writers = new Group();
    writers.setName(name);
    writers.setWorkspace(defaultWorkspace);
    HashMap<String, DataRight> rights = new HashMap<>();
    // The map is keyed by the Article class name alone, so the group grants nothing on other types
    // such as SmallNews.
    rights.put(Article.class.getName(), right);
    writers.setRightFromClassMap(rights);
    JcmsTestCaseUtil.checkAndCreate(writers, null, admin);
    return writers;
  }

  /**
   * Replaces the whole administrator list with the given members, so a call with admin alone
   * removes any others; the ControllerStatus tells whether the update passed.
   */
  private static ControllerStatus setAdministrators(Member author, Member... administrators) {
    Workspace update = (Workspace) defaultWorkspace.getUpdateInstance();
    update.setAdministrators(new ArrayList<>(Arrays.asList(administrators)));
    return update.checkAndPerformUpdate(author, new HashMap<>());
  }

  @Test
  public void creatingASecondWorkspaceIsRefusedByTheDefaultLimit() throws Exception {
    EditWorkspaceHandler handler = new EditWorkspaceHandler();
    EditWorkspaceCommonHandler common = new EditWorkspaceCommonHandler();
    EditWorkspaceTypeHandler types = new EditWorkspaceTypeHandler();
    HttpServletRequest request = JcmsTestCaseUtil.getMockHttpServletRequest();
    request.setAttribute("loggedMember", admin);
    // All three handlers share one request, so the messages any of them adds land in the one list
    // read below.
    for (JcmsFormHandler form : new JcmsFormHandler[] { handler, common, types }) {
      form.setRequest(request);
      form.setResponse(JcmsTestCaseUtil.getMockHttpServletResponse());
    }
    common.setTitle(new String[] { "Team" });
    common.setAdministrators(new String[] { admin.getId() });
    common.setCatSet(new String[] { channel.getRootCategory().getId() });
    handler.setCommonFormHandler(common);
    handler.setTypeFormHandler(types);
    handler.setOpCreate("true");

    // validate refuses at the limit and adds its message first in the list.
    assertFalse(handler.validate());
    // The expected text is the msg.limit.ws property in the admin's language, filled with the
    // Channel's version.
    String limitMsg = JcmsUtil.glp(admin.getLanguage(), "msg.limit.ws", channel.getJcmsInfo().getVersion());
    assertEquals(limitMsg, JcmsContext.getMsgList(request).get(0).getMessage());
    assertEquals(1, Workspace.getAllWorkspaceSet().size());
  }

  @Test
  public void cancelOnTheGeneralTabGoesBackAndSavesNothing() throws Exception {
    EditWorkspaceCommonHandler common = new EditWorkspaceCommonHandler();
    HttpServletRequest request = JcmsTestCaseUtil.getMockHttpServletRequest();
    request.setAttribute("loggedMember", admin);
    common.setRequest(request);
    common.setResponse(JcmsTestCaseUtil.getMockHttpServletResponse());
    // The title is changed as well, to show that cancel drops it rather than saving it.
    common.setId(defaultWorkspace.getId());
    common.setTitle(new String[] { "Renamed" });
    common.setOpCancel("true");

    // Its result is not used; the redirect attribute and the stored title carry what is checked.
    common.validate();
    assertTrue(String.valueOf(request.getAttribute("redirect")).endsWith("work/workspace/adminWorkspace.jsp"));
    assertFalse("Renamed".equals(channel.getWorkspace(defaultWorkspace.getId()).getTitle()));
  }

  @Test
  public void groupsOfTheWorkspaceMakeWorkersAndTheAdministratorListMakesAdministrators() {
    Member worker = JcmsTestCaseUtil.createMember("worker", createWriters("Writers", false));
    Member outsider = JcmsTestCaseUtil.createMember("outsider");
    // A category under the root, which the worker can use only after becoming an administrator.
    Category category = JcmsTestCaseUtil.createCategory("Topics", channel.getRootCategory());

    assertTrue(defaultWorkspace.isMember(worker));
    assertTrue(worker.isWorker(defaultWorkspace));
    assertTrue(worker.canPublish(Article.class, defaultWorkspace));
    assertFalse(worker.canPublish(SmallNews.class, defaultWorkspace));
    assertFalse(defaultWorkspace.isAdmin(worker));
    assertFalse(worker.canUseCategory(category));
    assertFalse(defaultWorkspace.isMember(outsider));
    assertFalse(outsider.isWorker(defaultWorkspace));
    assertFalse(outsider.canPublish(Article.class, defaultWorkspace));

    // The author is admin and the list is admin and worker, so admin stays an administrator.
    assertTrue(setAdministrators(admin, admin, worker).isOK());
    try {
      assertTrue(defaultWorkspace.isAdmin(worker));
      assertTrue(worker.canPublish(SmallNews.class, defaultWorkspace));
      // the categories of the workspace (the root one) are there for its administrators
      assertTrue(worker.canUseCategory(category));
    } finally {
      // In finally, so the worker is no longer an administrator even when a check above fails.
      assertTrue(setAdministrators(admin, admin).isOK());
    }
    assertFalse(defaultWorkspace.isAdmin(worker));
  }

  @Test
  public void whatWorkersAndWorkspaceAdministratorsMayChange() {
    Group writers = createWriters("Writers", false);
    Member worker = JcmsTestCaseUtil.createMember("worker", writers);
    Member wsAdmin = JcmsTestCaseUtil.createMember("wsadmin", writers);

    // An update instance holds changes apart from the stored workspace until checked and
    // performed.
    Workspace update = (Workspace) defaultWorkspace.getUpdateInstance();
    update.setTitle("Renamed");
    // A worker who is not an administrator may not change the title.
    assertSame(ControllerStatus.FORBIDDEN, update.checkUpdate(worker, new HashMap<>()));
    assertTrue(setAdministrators(admin, admin, wsAdmin).isOK());
    try {
      // A fresh update instance, taken after the administrator list changed.
      update = (Workspace) defaultWorkspace.getUpdateInstance();
      update.setTitle("Renamed");
      assertTrue(update.checkUpdate(wsAdmin, new HashMap<>()).isOK());
      // Adding its own category to the workspace makes the same update forbidden even for a
      // workspace administrator, while the title change alone passed.
      update.setCatSet(new HashSet<>(Arrays.asList(JcmsTestCaseUtil.createCategory("Own", channel.getRootCategory()))));
      assertSame(ControllerStatus.FORBIDDEN, update.checkUpdate(wsAdmin, new HashMap<>()));
      assertSame(ControllerStatus.FORBIDDEN, defaultWorkspace.checkDelete(wsAdmin, new HashMap<>()));
    } finally {
      assertTrue(setAdministrators(admin, admin).isOK());
    }
    // not even the administrator deletes the default workspace
    assertEquals("msg.workspace-editor.def-workspace", defaultWorkspace.checkDelete(admin, new HashMap<>()).getProp());
  }

  /** A media is a DB document of a subclass of DBFileDocument: the quota analysis counts its file once. */
  @Test
  public void theQuotaAnalysisOfTheWorkspaceCountsTheFileOfAMediaOnce() {
    // Runs the analysis first so before holds the text/plain total without the new media, or 0 if
    // there is none.
    new FileAnalyzerThread(defaultWorkspace).execute();
    long before = defaultWorkspace.getFileAnalyzer(false).getFileSizeMap().getLong("text/plain", 0L);
    beginTransaction();
    // The media is created inside its own transaction, committed before the analysis runs again.
    Media media = JcmsTestCaseUtil.createMedia(admin, defaultWorkspace, "Quota media", "upload/docs/text/plain/jcms_junit_quota_media.txt");
    commitTransaction();
    new FileAnalyzerThread(defaultWorkspace).execute();
    // The size of the media's file on disk, which the total must grow by once, not twice.
    long size = new File(channel.getRealPath(media.getFilename())).length();
    assertEquals(before + size, defaultWorkspace.getFileAnalyzer(false).getFileSizeMap().getLong("text/plain", 0L));
  }
}
