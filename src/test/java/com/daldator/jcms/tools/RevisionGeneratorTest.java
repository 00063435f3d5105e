/*
 * Checks that the revision generator, given a webapp root, reads the class entries of
 * WEB-INF/lib/jcms.jar and writes one "dotted.class.Name: revision" line per top-level class to
 * WEB-INF/daldator/revisions.prop. The jar entries are empty, so only their names are given to the
 * generator.
 */
package com.daldator.jcms.tools;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RevisionGeneratorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesTheRevisionOfEachClassOfTheJcmsJar() throws Exception {
    File webapp = tmp.newFolder("webapp");
    // Both directories must exist: lib holds the jar that is read, and daldator receives the
    // output file.
    new File(webapp, "WEB-INF/lib").mkdirs();
    new File(webapp, "WEB-INF/daldator").mkdirs();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(webapp, "WEB-INF/lib/jcms.jar")))) {
      // The anonymous inner class entry ending in "$1" is included to check that it yields no
      // line.
      for (String entry : new String[] { "com/daldator/jcms/tools/ThumbnailCleaner.class", "com/daldator/jcms/tools/CheckResult.class",
          "com/daldator/jcms/tools/ThumbnailCleaner$1.class" }) {
        zip.putNextEntry(new ZipEntry(entry));
        zip.closeEntry();
      }
    }

    RevisionGenerator.main(new String[] { webapp.getPath() });

    String prop = new String(Files.readAllBytes(new File(webapp, "WEB-INF/daldator/revisions.prop").toPath()), StandardCharsets.UTF_8);
    assertTrue(prop, prop.startsWith("# Automatically generated"));
    // Entry paths are turned into dotted names without the .class suffix, for example
    // com/daldator/jcms/tools/ThumbnailCleaner.class becomes
    // com.daldator.jcms.tools.ThumbnailCleaner.
    assertTrue(prop, prop.contains("com.daldator.jcms.tools.ThumbnailCleaner: 75708\n"));
    assertTrue(prop, prop.contains("com.daldator.jcms.tools.CheckResult: 129893\n"));
    assertTrue(prop, !prop.contains("$1"));
  }
}
