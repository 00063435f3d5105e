/*
 * Tests applying a patch folder to a webapp. The webapp helper records file signatures under the
 * version name "JCMS 1" and then edits one file locally. The patch helper builds a folder whose
 * jumbo-patch.prop names the source version and date it applies to. applyPatch returns whether it
 * applied. The tests check overwritten, conflicting, created and deleted files, the removal of
 * compiled classes and work files, the deploy log, and that a version mismatch or a dry run
 * changes nothing.
 */
package com.daldator.jcms.tools.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.io.Signature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JumboPatchDeployTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static File write(File dir, String path, String text) throws Exception {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private static String read(File dir, String path) throws Exception {
    return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
  }

  /** A webapp of version "JCMS 1" whose signature records the original files, then edited locally. */
  private File webapp() throws Exception {
    File webapp = tmp.newFolder("webapp");
    File untouched = write(webapp, "jcore/untouched.jsp", "v1");
    File custom = write(webapp, "jcore/custom.jsp", "v1");
    File old = write(webapp, "jcore/old.jsp", "old");
    write(webapp, "WEB-INF/daldator/signature.xml", "<signature name=\"JCMS 1\" date=\"1000\">"
        + "<sign file=\"/jcore/untouched.jsp\" signature=\"" + Signature.signFile(untouched) + "\"/>"
        + "<sign file=\"/jcore/custom.jsp\" signature=\"" + Signature.signFile(custom) + "\"/>"
        + "<sign file=\"/jcore/old.jsp\" signature=\"" + Signature.signFile(old) + "\"/></signature>");
    // The signatures were computed from "v1", so custom.jsp no longer matches its recorded
    // signature while untouched.jsp and old.jsp still do.
    write(webapp, "jcore/custom.jsp", "local edit");
    // Compiled classes and the work folder, which a real apply is expected to remove.
    write(webapp, "WEB-INF/classes/com/daldator/jcms/Patched.class", "x");
    write(webapp, "WEB-INF/classes/generated/News.class", "x");
    write(webapp, "WEB-INF/jcmswork/page.class", "x");
    return webapp;
  }

  /**
   * The webapp's signature name must equal sourceName for the patch to apply.
   */
  private File patch(String sourceName) throws Exception {
    File patch = tmp.newFolder();
    write(patch, "WEB-INF/daldator/jumbo-patch.prop", "patch.date: 3000\nsource.name: " + sourceName
        + "\nsource.date: 1000\ntarget.name: JCMS 2\ntarget.date: 2000\n");
    write(patch, "jcore/untouched.jsp", "v2");
    write(patch, "jcore/custom.jsp", "v2");
    // An empty file in the patch marks old.jsp for deletion.
    write(patch, "jcore/old.jsp", "");
    // Present only in the patch, so it is reported as created.
    write(patch, "jcore/new.jsp", "new");
    return patch;
  }

  @Test
  public void appliesThePatchKeepingLocalEditsAsCustomFiles() throws Exception {
    File webapp = webapp();

    assertTrue(new JumboPatchDeploy().applyPatch(patch("JCMS 1"), webapp));

    assertEquals("v2", read(webapp, "jcore/untouched.jsp"));
    // A file that still matches its signature is overwritten without a .custom copy.
    assertFalse(new File(webapp, "jcore/untouched.jsp.custom").exists());
    assertEquals("v2", read(webapp, "jcore/custom.jsp"));
    // The local edit is saved beside the new version with a .custom suffix, and the file is listed
    // as a conflict.
    assertEquals("local edit", read(webapp, "jcore/custom.jsp.custom"));
    assertFalse(new File(webapp, "jcore/old.jsp").exists());
    assertEquals("new", read(webapp, "jcore/new.jsp"));
    // The patch's own descriptor is not left in the webapp.
    assertFalse(new File(webapp, "WEB-INF/daldator/jumbo-patch.prop").exists());
    assertFalse(new File(webapp, "WEB-INF/classes/com/daldator").exists());
    assertFalse(new File(webapp, "WEB-INF/classes/generated").exists());
    assertFalse(new File(webapp, "WEB-INF/jcmswork").exists());
    String log = read(webapp, JumboPatchDeploy.DEPLOY_LOG_PATH);
    // Each log section gives a count, a header line and then the relative paths, one per line.
    assertTrue(log, log.contains("1 conflicting file(s). YOU MUST resolve those conflicts manually.\njcore/custom.jsp\n"));
    assertTrue(log, log.contains("1 file(s) created.\njcore/new.jsp\n"));
    assertTrue(log, log.contains("1 file(s) deleted.\njcore/old.jsp\n"));
    assertTrue(log, log.contains("1 file(s) overwritten.\njcore/untouched.jsp\n"));
  }

  @Test
  public void aPatchForAnotherVersionOrADryRunChangesNothing() throws Exception {
    File webapp = webapp();
    // source.name "JCMS 0" does not match the webapp's signature name, so applyPatch returns false
    // and the files stay unchanged.
    assertFalse(new JumboPatchDeploy().applyPatch(patch("JCMS 0"), webapp));
    assertEquals("v1", read(webapp, "jcore/untouched.jsp"));

    JumboPatchDeploy deploy = new JumboPatchDeploy();
    deploy.setDryRun(true);
    // A dry run returns true but changes no file and writes no log.
    assertTrue(deploy.applyPatch(patch("JCMS 1"), webapp));
    assertEquals("v1", read(webapp, "jcore/untouched.jsp"));
    assertEquals("local edit", read(webapp, "jcore/custom.jsp"));
    assertTrue(new File(webapp, "jcore/old.jsp").exists());
    assertFalse(new File(webapp, "jcore/new.jsp").exists());
    assertTrue(new File(webapp, "WEB-INF/jcmswork/page.class").exists());
    assertFalse(new File(webapp, JumboPatchDeploy.DEPLOY_LOG_PATH).exists());
  }
}
