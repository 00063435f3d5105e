/*
 * Writes script files into a temporary web app and checks the errors that JsChecker.checkAll
 * returns, each holding the rule, path, line number and line text. The first test expects
 * console.log and debugger to be reported. The second covers what is skipped: authorized,
 * commented, other-object and configured-ignored code, and files under lib folders.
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

public class JsCheckerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void write(File webapp, String path, String text) throws Exception {
    File file = new File(webapp, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void reportsConsoleAndDebuggerCalls() throws Exception {
    File webapp = tmp.newFolder("webapp");
    write(webapp, "js/app.js", "var a = 1;\nconsole.log(a);\nalert('x');\ndebugger;\n");
    write(webapp, "js/clean.js", "var b = 2;\n");

    CheckResult result = JsChecker.checkAll(webapp);

    assertEquals(Arrays.asList("[console.log] js/app.js:2 : console.log found in: console.log(a);",
        "[debugger] js/app.js:4 : debugger found in: debugger;"), result.getErrors());
  }

  @Test
  public void skipsAuthorizedCommentedExemptAndIgnoredCode() throws Exception {
    File webapp = tmp.newFolder("webapp");
    // The key is built from the checker's own prefix constant, so js/ignored.js is excluded
    // through configuration.
    write(webapp, "WEB-INF/daldator/jcms.prop", JsChecker.IGNORE_CHECK_CONSOLE + ".mine: js/ignored.js\n");
    write(webapp, "js/app.js", "console.warn('a'); // JsChecker.authorize(\"console.log\")\n"
        + "// console.log('b');\n$.console.log('c');\nconsole . info('d');\n");
    write(webapp, "js/ignored.js", "console.log('f');\n");
    // Files under a lib folder, in js or in a plugin, are expected to be skipped.
    write(webapp, "js/lib/vendor.js", "console.log('g');\n");
    write(webapp, "plugins/P/lib/vendor.js", "debugger;\n");

    CheckResult result = JsChecker.checkAll(webapp);

    assertEquals(Arrays.asList("[console.log] js/app.js:4 : console . info found in: console . info('d');"), result.getErrors());
  }
}
