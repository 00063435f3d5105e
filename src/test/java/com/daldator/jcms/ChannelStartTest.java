package com.daldator.jcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;
import com.daldator.jcms.tools.CssPacker;
import com.daldator.jcms.workspace.Workspace;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Starts the Channel from the web app files (a copy of src/main/webapp made by the build) through
 * the program's test base, and checks the default data of WEB-INF/data/store.xml that it loaded at
 * the ids that WEB-INF/daldator/jcms.prop names.
 */
public class ChannelStartTest extends JcmsTestCase4 {

  @Test
  public void startLoadsTheDefaultData() {
    assertNotNull("the Channel did not start", channel);
    assertTrue(channel.isAvailable());
    assertFalse(channel.isFailSafeMode());
    assertEquals("JCMS", channel.getName());

    Member defaultAdmin = channel.getMember("c_2");
    assertNotNull(defaultAdmin);
    assertSame(defaultAdmin, admin);
    assertEquals("admin", defaultAdmin.getLogin());
    assertTrue(defaultAdmin.isAdmin());
    assertTrue(channel.checkCrypt("admin", defaultAdmin.getPassword()));

    Group group = channel.getGroup("c_1");
    assertNotNull(group);
    assertSame(group, defaultGroup);
    assertTrue(defaultAdmin.belongsToGroup(group));

    Workspace workspace = channel.getWorkspace("c_4");
    assertNotNull(workspace);
    assertSame(workspace, defaultWorkspace);
    assertTrue(workspace.isAdmin(defaultAdmin));

    assertSame(channel.getCategory("c_3"), channel.getRootCategory());
    assertNotNull(channel.getRootCategory());
    assertSame(channel.getData("c_5"), PortalManager.getDefaultPortal());
  }

  /** The start compiles the stylesheet of the pages from its LESS file and minifies it. */
  @Test
  public void startCompilesAndMinifiesTheStylesheet() throws Exception {
    File css = new File(channel.getRealPath("css/daldator/daldator.css"));
    assertTrue(css.lastModified() >= ManagementFactory.getRuntimeMXBean().getStartTime());
    String compiled = new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8);
    assertTrue(compiled, compiled.contains("color: #2a6ebb;") && !compiled.contains("@accent"));
    File min = new CssPacker("/css/").getMinifiedFile(css, "css/daldator/daldator.css");
    assertTrue(min.lastModified() >= css.lastModified());
  }

  /** An absolute URL among the stylesheets keeps its place between the packs of the files around it. */
  @Test
  public void packsKeepTheOrderOfAnAbsoluteUrl() {
    List<String> packs = new ArrayList<>(CssPacker.getCSSFilesInPack(Arrays.asList("css/a.css", "//cdn.example.com/b.css", "css/c.css"), "IE"));
    assertEquals(packs.toString(), 3, packs.size());
    assertTrue(packs.toString(), packs.get(0).endsWith("css=css%2Fa.css") && packs.get(2).endsWith("css=css%2Fc.css"));
    assertEquals("//cdn.example.com/b.css", packs.get(1));
  }

  /** Data write disabled at a store error stays disabled when the site properties change. */
  @Test
  public void aDisabledDataWriteStaysDisabledWhenThePropertiesChange() {
    channel.disableDataWrite("Store Fatal Error");
    try {
      JcmsTestCaseUtil.setProperty("channel.description", "Changed");
      assertFalse(channel.isDataWriteEnabled());
    } finally {
      channel.enableDataWrite();
    }
  }

  /** The start's migration copies the old associated files of a document of the database, also with none in the store. */
  @Test
  public void theMigrationCopiesTheOldAssociatedFilesOfADBDocument() throws Exception {
    JcmsTestCaseUtil.setProperty("file-document.associated-files.text", "{filename}\\.txt");
    DBFileDocument doc = JcmsTestCaseUtil.getDBFileDocument(admin, defaultWorkspace, "migrated", "upload/docs/text/plain/jcms_junit_migrated.txt");
    beginTransaction();
    doc.performCreate(admin);
    commitTransaction();
    JcmsTestCaseUtil.deleteOnTearDown(doc);
    File old = new File(doc.getFile().getPath() + ".txt");
    Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
    File copy = new File(doc.getFile().getPath() + ".associated", old.getName());
    try {
      Method migration = ChannelInitServlet.class.getDeclaredMethod("doMigration");
      migration.setAccessible(true);
      assertTrue((Boolean) migration.invoke(new ChannelInitServlet()));
      assertTrue(copy.exists());
    } finally {
      copy.delete();
      copy.getParentFile().delete();
      old.delete();
    }
  }
}
