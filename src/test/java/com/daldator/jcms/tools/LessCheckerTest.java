/*
 * Writes stylesheets and a script into a temporary web app and checks that LessChecker.checkAll
 * reports each non-breaking space in .css and .less files. Each error gives the path, line number
 * and full line.
 */
package com.daldator.jcms.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LessCheckerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void write(File webapp, String path, String text) throws Exception {
    File file = new File(webapp, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void reportsEachNonBreakingSpaceOfCssAndLessFiles() throws Exception {
    File webapp = tmp.newFolder("webapp");
    write(webapp, "css/a.css", "a {\n  color: red;\u00A0\n}\n");
    // Two non-breaking spaces on one line give two identical errors, one for each character.
    write(webapp, "css/b.less", ".b {\u00A0\u00A0}\n");
    write(webapp, "css/clean.less", ".c { margin: 0; }\n");
    // A .js file with the same character is expected to be ignored, as is clean.less, which has
    // none.
    write(webapp, "js/a.js", "var s = '\u00A0';\n");

    CheckResult result = LessChecker.checkAll(webapp);

    String what = "[non-breaking spaces (combination of 'ALT-GR + space' produces a non-breaking space on UNIX system)] ";
    assertEquals(Arrays.asList(what + "css/a.css:2 : \u00A0 found in:   color: red;\u00A0",
        what + "css/b.less:1 : \u00A0 found in: .b {\u00A0\u00A0}", what + "css/b.less:1 : \u00A0 found in: .b {\u00A0\u00A0}"),
        result.getErrors());
  }
}
