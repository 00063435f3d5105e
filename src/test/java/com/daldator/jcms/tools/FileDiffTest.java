/*
 * Runs the FileDiff command-line tool on two temporary trees and checks what it prints. write
 * builds files with chosen contents and modification times, and run captures standard output while
 * main runs. The tests assert which target files are reported as missing from, or older in, the
 * source, which are left out, and that nothing is printed when the named sub directory is absent
 * or none is given.
 */
package com.daldator.jcms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDiffTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Parent folders are made first so nested paths such as "a/sub/new.txt" can be written; the time
   * is set after the write, which would otherwise change it.
   */
  private static void write(File file, String text, long time) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    file.setLastModified(time);
  }

  /**
   * System.out is swapped for a UTF-8 buffer so the printed report comes back as a string; the
   * finally block restores the real stream even when main throws, so later tests still print
   * normally.
   */
  private static String run(String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, "UTF-8"));
    try {
      FileDiff.main(args);
    } finally {
      System.setOut(out);
    }
    return buffer.toString("UTF-8");
  }

  @Test
  public void reportsTargetFilesMissingOrNewerInSource() throws Exception {
    File src = tmp.newFolder("src");
    File tgt = tmp.newFolder("tgt");
    // A fixed time in milliseconds; the target copy of old.txt gets t + 60000, one minute later,
    // so it is the only pair that differs in time.
    long t = 1500000000000L;
    write(new File(src, "a/same.txt"), "x", t);
    write(new File(tgt, "a/same.txt"), "x", t);
    write(new File(src, "a/old.txt"), "x", t);
    write(new File(tgt, "a/old.txt"), "y", t + 60000);
    write(new File(tgt, "a/sub/new.txt"), "z", t);
    write(new File(tgt, "a/style.css"), "z", t);
    write(new File(tgt, "a/Foo.class"), "z", t);
    write(new File(tgt, "b/other.txt"), "z", t);

    // The third argument limits the comparison to sub directory "a", so b/other.txt must not be
    // reported.
    String out = run(src.getPath(), tgt.getPath(), "a");

    assertTrue(out, out.contains("Src file is missing : a/sub/new.txt"));
    assertTrue(out, out.contains("Src file is older   : a/old.txt"));
    // same.txt has equal content and time on both sides, while style.css and Foo.class exist only
    // in the target and are still expected to go unreported.
    assertFalse(out, out.contains("same.txt"));
    assertFalse(out, out.contains("style.css"));
    assertFalse(out, out.contains("Foo.class"));
    assertFalse(out, out.contains("other.txt"));
  }

  @Test
  public void stopsWhenNoSubDirectoryExists() throws Exception {
    File src = tmp.newFolder("src");
    File tgt = tmp.newFolder("tgt");
    write(new File(tgt, "a/new.txt"), "z", 1500000000000L);

    String out = run(src.getPath(), tgt.getPath(), "missing");

    assertFalse(out, out.contains("Start diff"));
    // With only the two roots as arguments the tool is expected to print nothing at all.
    assertEquals("", run(src.getPath(), tgt.getPath()));
  }
}
