/*
 * Exercises the release tool's language switch through its main method, whose arguments are an
 * option, a language, a store path and a properties path. The first test builds a three-line store
 * and a properties file and runs "-i18n fr". It then reads both files back to check three things:
 * French values move into the plain attributes, the previous English values move into the
 * multilingual attributes, and the properties name French as the default. The other tests check
 * that a different language, an unknown option or no arguments leave the store byte for byte, and
 * that a store that cannot be read leaves the properties untouched.
 */
package com.daldator.jcms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.daldator.util.JProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReleaseToolsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void i18nFrSwapsMultilingualFieldsAndMakesFrenchTheDefault() throws Exception {
    File store = tmp.newFile("store.xml");
    // Multilingual attributes hold entries shaped as %|type/lang=type/value, with a slash inside a
    // value written as %2f. The member line carries a language attribute and an info value that
    // the tool is expected to translate.
    Files.write(store.toPath(), Arrays.asList(
        "<member stamp=\"j_2\" id=\"j_2\" op=\"create\" language=\"en\" info=\"Administrator\" login=\"admin\"/>",
        "<generated.Article stamp=\"j_10\" op=\"create\" id=\"j_10\" title=\"Hello a/b\" titleML=\"%|java.lang.String/fr=java.lang.String/Bonjour%2fSalut\"/>",
        "<category stamp=\"j_11\" op=\"create\" id=\"j_11\" nameML=\"%|java.lang.String/fr=java.lang.String/\"/>"), StandardCharsets.UTF_8);
    File prop = tmp.newFile("custom.prop");
    Files.write(prop.toPath(), Arrays.asList("channel.name: Site", "channel.default-lang: en"), StandardCharsets.UTF_8);

    ReleaseTools.main(new String[] { "-i18n", "fr", store.getPath(), prop.getPath() });

    List<String> lines = Files.readAllLines(store.toPath(), StandardCharsets.UTF_8);
    assertEquals("<member stamp=\"j_2\" id=\"j_2\" op=\"create\" language=\"fr\" info=\"Administrateur\" login=\"admin\"/>", lines.get(0));
    // The swap re-encodes slashes in both directions: the fr value "Bonjour%2fSalut" becomes the
    // plain title "Bonjour/Salut", and the old plain title "Hello a/b" is stored under en as
    // "Hello a%2fb".
    assertEquals("<generated.Article stamp=\"j_10\" op=\"create\" id=\"j_10\" title=\"Bonjour/Salut\" titleML=\"%|java.lang.String/en=java.lang.String/Hello a%2fb\"/>", lines.get(1));
    // An empty fr entry is relabelled en.
    assertEquals("<category stamp=\"j_11\" op=\"create\" id=\"j_11\" nameML=\"%|java.lang.String/en=java.lang.String/\"/>", lines.get(2));

    JProperties p = new JProperties();
    p.load(prop);
    assertEquals("fr", p.getProperty("channel.default-lang"));
    // The expected language list puts the new default first, followed by the previous default.
    assertEquals("fr, en", p.getProperty("channel.languages"));
    assertEquals("Site", p.getProperty("channel.name"));
    // No backup copy of the properties file is expected to be left beside it.
    assertFalse(new File(prop.getPath() + ".bak").exists());
  }

  @Test
  public void otherLanguageOrOptionChangesNothing() throws Exception {
    File store = tmp.newFile("store.xml");
    String content = "<member stamp=\"j_2\" id=\"j_2\" op=\"create\" language=\"en\" info=\"Administrator\"/>\n";
    Files.write(store.toPath(), content.getBytes(StandardCharsets.UTF_8));

    // "custom.prop" is a relative path the test never creates; since the store must come out
    // unchanged, these calls are expected to do nothing to it.
    ReleaseTools.main(new String[] { "-i18n", "de", store.getPath(), "custom.prop" });
    ReleaseTools.main(new String[] { "-other", "fr", store.getPath(), "custom.prop" });
    // An empty argument array must not throw.
    ReleaseTools.main(new String[0]);

    assertEquals(content, new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void aStoreThatCannotBeTranslatedLeavesThePropertiesUnchanged() throws Exception {
    File prop = tmp.newFile("custom.prop");
    String content = "channel.default-lang: en\n";
    Files.write(prop.toPath(), content.getBytes(StandardCharsets.UTF_8));

    // This store path names a file that was never created in the temporary folder.
    ReleaseTools.main(new String[] { "-i18n", "fr", new File(tmp.getRoot(), "missing.xml").getPath(), prop.getPath() });

    assertEquals(content, new String(Files.readAllBytes(prop.toPath()), StandardCharsets.UTF_8));
  }
}
