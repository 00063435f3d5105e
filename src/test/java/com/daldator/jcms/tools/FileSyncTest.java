/*
 * Drives FileSync.main over two temporary trees and checks the files left on both sides. The
 * static copyFlag and deleteFlag are set before each test, and the source list kept under the
 * source folder's name is deleted after it, so runs of different tests do not affect each other.
 * The first test asserts copying in both directions by modification time and the "_deleted"
 * renaming on a second run. The second asserts that -nocopy and -nodelete leave both sides
 * untouched.
 */
package com.daldator.jcms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.io.IOUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSyncTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File src;
  private File tgt;

  @Before
  public void setUp() throws Exception {
    // main sets the option flags and never resets them
    FileSync.copyFlag = true;
    FileSync.deleteFlag = true;
    src = tmp.newFolder();
    tgt = tmp.newFolder();
  }

  @After
  public void tearDown() {
    // the list of source files of the previous run is kept in the system's temporary folder
    IOUtil.deepDelete(IOUtil.getTempDir(src.getName(), null, null));
  }

  /**
   * Parent folders are made first; the time is set after the write so the write does not overwrite
   * it.
   */
  private static void write(File file, String text, long time) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    file.setLastModified(time);
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void copiesNewerFilesBothWaysThenMarksTargetsOfVanishedSources() throws Exception {
    long t = 1500000000000L;
    write(new File(src, "a/onlySrc.txt"), "s", t);
    write(new File(src, "a/both.txt"), "old", t);
    // The target copy is one minute newer, so the run is expected to copy it back over the source,
    // modification time included.
    write(new File(tgt, "a/both.txt"), "new", t + 60000);
    write(new File(src, "b/notSynced.txt"), "n", t);

    FileSync.main(new String[] { src.getPath(), tgt.getPath(), "a" });

    assertEquals("s", read(new File(tgt, "a/onlySrc.txt")));
    assertEquals("new", read(new File(src, "a/both.txt")));
    assertEquals(t + 60000, new File(src, "a/both.txt").lastModified());
    // "b" lies outside the synced sub directory "a", so its file must not reach the target.
    assertFalse(new File(tgt, "b/notSynced.txt").exists());

    // Deleting a source that the first run recorded makes the second run rename its target copy
    // with a "_deleted" suffix instead of removing it, so the content "s" survives.
    new File(src, "a/onlySrc.txt").delete();
    FileSync.main(new String[] { src.getPath(), tgt.getPath(), "a" });

    assertFalse(new File(tgt, "a/onlySrc.txt").exists());
    assertEquals("s", read(new File(tgt, "a/onlySrc.txt_deleted")));
    assertTrue(new File(tgt, "a/both.txt").exists());
  }

  @Test
  public void noCopyAndNoDeleteOptionsLeaveBothSidesAlone() throws Exception {
    long t = 1500000000000L;
    write(new File(src, "a/onlySrc.txt"), "s", t);
    write(new File(src, "a/gone.txt"), "g", t);
    write(new File(tgt, "a/gone.txt"), "g", t);
    // This first run records gone.txt as a source, so deleting it before the second run leaves a
    // vanished source that -nodelete must not mark.
    FileSync.main(new String[] { "-nocopy", "-nodelete", src.getPath(), tgt.getPath(), "a" });
    new File(src, "a/gone.txt").delete();

    FileSync.main(new String[] { "-nocopy", "-nodelete", src.getPath(), tgt.getPath(), "a" });

    assertFalse(new File(tgt, "a/onlySrc.txt").exists());
    assertTrue(new File(tgt, "a/gone.txt").exists());
    assertFalse(new File(tgt, "a/gone.txt_deleted").exists());

    // -nocopy alone only shows the target of a vanished source as deleted
    write(new File(tgt, "a/onlySrc.txt"), "s", t);
    new File(src, "a/onlySrc.txt").delete();
    // The earlier main calls left deleteFlag false, so it is set back by hand to test -nocopy on
    // its own.
    FileSync.deleteFlag = true;
    FileSync.main(new String[] { "-nocopy", src.getPath(), tgt.getPath(), "a" });
    assertTrue(new File(tgt, "a/onlySrc.txt").exists());
    assertFalse(new File(tgt, "a/onlySrc.txt_deleted").exists());
  }
}
