/*
 * Runs LangPropertiesChecker.main on language files and compares the error list it logs. run adds
 * a log4j appender for the duration of the call and returns only the text from the "Error list:"
 * heading on. One test passes a directory and expects a single missing-key error. The other passes
 * two files and expects one error per rule: parameter sets, date formats, $NAME$, alert domains,
 * unformattable text and keys missing on either side.
 */
package com.daldator.jcms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LangPropertiesCheckerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void write(File dir, String name, String text) throws Exception {
    Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** Runs the tool and returns the error list it logs. */
  private static String run(String... args) throws Exception {
    // The text from "Error list:" on is returned trimmed, or an empty string when the log has no
    // such heading; the appender is removed in finally so later tests do not write to this buffer.
    StringWriter log = new StringWriter();
    WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
    Logger.getRootLogger().addAppender(appender);
    try {
      LangPropertiesChecker.main(args);
    } finally {
      Logger.getRootLogger().removeAppender(appender);
    }
    String text = log.toString();
    return text.contains("Error list:") ? text.substring(text.indexOf("Error list:")).trim() : "";
  }

  @Test
  public void checksTheLanguageFilesOfADirectory() throws Exception {
    File dir = tmp.newFolder("languages");
    write(dir, "en.prop", "ui.hello: Hello {0}\nui.only-en: Only\n");
    write(dir, "fr.prop", "ui.hello: Bonjour {0}\n");
    // custom.prop is not a language file, so its key must not appear; the only expected error is
    // the en key missing in fr.
    write(dir, "custom.prop", "ui.custom: not a language\n");

    String errors = run(dir.getPath());

    assertEquals("Error list:\n1: Property 'ui.only-en' is missing in the following languages : fr", errors);
  }

  @Test
  public void reportsParametersDatesNamesAlertsAndFormats() throws Exception {
    File dir = tmp.newFolder("languages");
    // Each en key pairs with the fr key of the same name to trigger one rule: parameter sets (0,1)
    // against (0,2), the date pattern "qq" valid only in en, $NAME$ missing in fr, alert messages
    // with and without a matching alert name, and a brace left unclosed in en only.
    write(dir, "en.prop", "ui.params: {0} of {1}\nui.date: {0,date,dd/MM}\nui.name: Dear $NAME$\n"
        + "alert.msg.jcms.foo.text: Foo\nalert.name.jcms: Jcms\nalert.msg.bar.baz.text: Baz\nui.brace: x {0\nui.only-en: {0,date,dd}\n");
    write(dir, "fr.prop", "ui.params: {0} sur {2}\nui.date: {0,date,qq}\nui.name: Cher nom\n"
        + "alert.msg.jcms.foo.text: Foo\nalert.name.jcms: Jcms\nalert.msg.bar.baz.text: Baz\nui.brace: x {0}\nui.only-fr: $NAME$\n");

    // Here the two language files are named one by one instead of through their directory.
    String errors = run(new File(dir, "en.prop").getPath(), new File(dir, "fr.prop").getPath());

    assertTrue(errors, errors.contains("Property 'ui.params' does not use the same parameter set in each language, en: (0,1), fr: (0,2)."));
    assertTrue(errors, errors.contains("Property 'ui.date' has invalid date format in 'fr' for parameter '{0,date,qq}' : 'qq'"));
    assertTrue(errors, errors.contains("Property 'ui.name' does not contain expected $NAME$ in the following languages : fr."));
    // alert.name.jcms exists but alert.name.jcms.foo does not, so only the domain name is reported
    // missing; for bar no alert.name key exists at all, so the domain is reported.
    assertTrue(errors, errors.contains("Property 'alert.msg.jcms.foo.text' has no alert domain.name (should be 'alert.name.jcms.foo')"));
    assertTrue(errors, errors.contains("Property 'alert.msg.bar.baz.text' has no alert domain (should be 'alert.name.bar')"));
    assertTrue(errors, errors.contains("Property 'ui.brace' could not be formatted properly with fake param '0' in 'en'"));
    // fr closes the brace, so only en is expected to fail formatting.
    assertFalse(errors, errors.contains("'ui.brace' could not be formatted properly with fake param '0' in 'fr'"));
    assertTrue(errors, errors.contains("Property 'ui.only-en' is missing in the following languages : fr"));
    assertTrue(errors, errors.contains("Property 'ui.only-fr' is missing in the following languages : en"));
  }
}
