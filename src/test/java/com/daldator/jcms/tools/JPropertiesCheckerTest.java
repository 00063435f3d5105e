/*
 * Writes jcms.prop and the English language file into a temporary web app and checks the errors
 * that JPropertiesChecker.checkAll returns. The first test expects exactly two reports: an icon
 * property naming a missing local image, and a help label under the wrong key. The second expects
 * a single error when no language file exists.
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

public class JPropertiesCheckerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void write(File webapp, String path, String text) throws Exception {
    File file = new File(webapp, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void reportsMissingIconsAndShortHelpLabels() throws Exception {
    File webapp = tmp.newFolder("webapp");
    // icon.remote is a URL and other.key is not an icon key, so neither is expected to be
    // reported, though neither image exists.
    write(webapp, "WEB-INF/daldator/jcms.prop", "icon.missing: images/missing.gif\nicon.remote: http://host/i.gif\n"
        + "jcmsplugin.a.label: A\njcmsplugin.b.label: B\nother.key: images/none.gif\n");
    // jcmsplugin.a keeps its help under ".h" instead of ".help", which is the one label error
    // expected; jcmsplugin.b uses the expected key.
    write(webapp, "WEB-INF/daldator/languages/en.prop", "jcmsplugin.a.label: A\njcmsplugin.a.label.h: Help A\n"
        + "jcmsplugin.b.label: B\njcmsplugin.b.label.help: Help B\n");

    CheckResult result = JPropertiesChecker.checkAll(webapp);

    assertEquals(Arrays.asList("Icon prop \"icon.missing\": file not found: \"images/missing.gif\"",
        "Bad property for this help label for this editable property \"jcmsplugin.a.label\". "
            + "Expected \"jcmsplugin.a.label.help\", but was \"jcmsplugin.a.label.h\""), result.getErrors());
  }

  @Test
  public void reportsThatLanguagePropertiesCannotBeLoaded() throws Exception {
    File webapp = tmp.newFolder("webapp");
    write(webapp, "WEB-INF/daldator/jcms.prop", "jcmsplugin.a.label: A\n");

    assertEquals(Arrays.asList("Could not load properties for this test"), JPropertiesChecker.checkAll(webapp).getErrors());
  }
}
