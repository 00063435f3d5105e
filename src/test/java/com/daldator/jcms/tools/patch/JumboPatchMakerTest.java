/*
 * Tests building a patch zip from an old and a new webapp folder. createPatch is expected to write
 * a zip containing three kinds of entry: new and changed files, an empty entry for each removed
 * file, and the new store as store.xml.default. The zip also holds signature.xml and a
 * jumbo-patch.prop that names the source and target from each folder's signature.xml. Unchanged
 * files, a thumbnail that exists only in the new folder and a generated JSP that differs are all
 * expected to be absent. A folder without signature.xml makes no patch.
 */
package com.daldator.jcms.tools.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JumboPatchMakerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void write(File dir, String path, String text) throws Exception {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** A JSP as the type processor generates it: its content, then the signature of that content. */
  private static String generatedJsp(String content) {
    // Appends a marker comment, then a comment holding the value Util.md5Base64 returns for the
    // content.
    return content + "<%-- **********4A616C696F73204A434D53 --%>\n<%-- " + Util.md5Base64(content) + " --%>\n";
  }

  /**
   * Creates a folder holding only signature.xml; its name and date are the values expected in
   * jumbo-patch.prop.
   */
  private File war(String name, String version, long date) throws Exception {
    File war = tmp.newFolder(name);
    write(war, "WEB-INF/daldator/signature.xml", "<signature name=\"" + version + "\" date=\"" + date + "\"/>");
    return war;
  }

  @Test
  public void zipsTheNewAndChangedFilesAndMarksTheDeletedOnes() throws Exception {
    File war1 = war("war1", "JCMS 1", 1000L);
    File war2 = war("war2", "JCMS 2", 2000L);
    for (File war : new File[] { war1, war2 }) {
      write(war, "jcore/same.jsp", "same");
    }
    write(war1, "jcore/changed.jsp", "v1");
    write(war2, "jcore/changed.jsp", "v2");
    write(war1, "jcore/removed.jsp", "gone");
    write(war2, "jcore/added.jsp", "new");
    write(war1, "WEB-INF/data/store.xml", "<store1/>");
    write(war2, "WEB-INF/data/store.xml", "<store2/>");
    // Exists only in war2, but its thumbnail-style name keeps it out of the zip.
    write(war2, "upload/th-10x10-photo.jpg", "thumb");
    // The two generated JSPs differ in content, yet neither is expected in the zip.
    write(war1, "types/News/doNewsFullDisplay.jsp", generatedJsp("full 1"));
    write(war2, "types/News/doNewsFullDisplay.jsp", generatedJsp("full 2"));
    File zip = new File(tmp.getRoot(), "patch.zip");

    assertTrue(new JumboPatchMaker().createPatch(war1, war2, zip));

    // TreeMap sorts the entry names, so the keySet string has a fixed order. Directory entries are
    // skipped.
    Map<String, String> entries = new TreeMap<String, String>();
    try (ZipFile zf = new ZipFile(zip)) {
      for (ZipEntry e : Collections.list(zf.entries())) {
        if (!e.isDirectory()) {
          try (InputStream in = zf.getInputStream(e)) {
            entries.put(e.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
          }
        }
      }
    }
    // same.jsp is absent because it is unchanged, and store.xml is shipped as store.xml.default.
    assertEquals("[WEB-INF/daldator/jumbo-patch.prop, WEB-INF/daldator/signature.xml, WEB-INF/data/store.xml.default, "
        + "jcore/added.jsp, jcore/changed.jsp, jcore/removed.jsp]", entries.keySet().toString());
    assertEquals("v2", entries.get("jcore/changed.jsp"));
    assertEquals("new", entries.get("jcore/added.jsp"));
    // A removed file becomes an empty entry, which the deploy tests treat as a deletion.
    assertEquals("", entries.get("jcore/removed.jsp"));
    assertEquals("<store2/>", entries.get("WEB-INF/data/store.xml.default"));
    File prop = tmp.newFile("jumbo-patch.prop");
    // The entry text is written to a file because JProperties is loaded from a File here.
    Files.write(prop.toPath(), entries.get("WEB-INF/daldator/jumbo-patch.prop").getBytes(StandardCharsets.UTF_8));
    JProperties p = new JProperties();
    p.load(prop);
    assertEquals("JCMS 1", p.getProperty("source.name"));
    assertEquals("1000", p.getProperty("source.date"));
    assertEquals("JCMS 2", p.getProperty("target.name"));
    assertEquals("2000", p.getProperty("target.date"));
  }

  @Test
  public void aDirectoryThatIsNotAWebappMakesNoPatch() throws Exception {
    File zip = new File(tmp.getRoot(), "patch.zip");
    // The second folder has no signature.xml, so createPatch returns false and no zip file is
    // created.
    assertFalse(new JumboPatchMaker().createPatch(war("war1", "JCMS 1", 1000L), tmp.newFolder("other"), zip));
    assertFalse(zip.exists());
  }
}
