/*
 * Builds a webapp with type XML files, template XML files and language property files, then runs
 * the type checker's main on it. Its output is captured by attaching an appender to the log4j
 * logger of CheckResult. The expected message about the body field shows that both the XML label
 * element and the language property key are checked for each language. The test expects a count of
 * three issues plus the text of each.
 */
package com.daldator.jcms.tools;

import static org.junit.Assert.assertEquals;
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

public class TypeCheckerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes UTF-8 text, creating parent directories first.
   */
  private void write(File dir, String path, String text) throws Exception {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void reportsTheLabelsMissingInBothXmlAndLanguageFiles() throws Exception {
    File webapp = tmp.newFolder("webapp");
    write(webapp, "WEB-INF/daldator/languages/en.prop", "types.News.title.label: Title\n");
    write(webapp, "WEB-INF/daldator/languages/fr.prop", "types.News.label: Actualit\u00e9\ntypes.News.title.label: Titre\n");
    // This is not a .prop file, and no expected issue refers to it.
    write(webapp, "WEB-INF/daldator/languages/readme.txt", "not a language\n");
    // Complete except the fr label of field body and the labels of tab main.
    write(webapp, "WEB-INF/data/types/News/News.xml", "<type name=\"News\"><label xml:lang=\"en\">News</label>"
        + "<fields><field name=\"intro\"><label xml:lang=\"en\">Intro</label><label xml:lang=\"fr\">Chapo</label></field>"
        + "<field name=\"body\"><label xml:lang=\"en\">Body</label></field></fields>"
        + "<tabs><tab id=\"main\"/></tabs></type>");
    // The query template box has only an en label, while the full template has both languages.
    write(webapp, "WEB-INF/data/types/News/News-templates.xml", "<templates>"
        + "<template name=\"box\" usage=\"query\"><label xml:lang=\"en\">Box</label></template>"
        + "<template name=\"full\" usage=\"full\"><label xml:lang=\"en\">Full</label><label xml:lang=\"fr\">Pleine</label></template>"
        + "</templates>");
    // Faq has type labels in both languages and an en label on its tab, but no title label for en
    // in either the XML or en.prop, which gives "Missing title label in 'en'".
    write(webapp, "WEB-INF/data/types/Faq/Faq.xml", "<type name=\"Faq\"><label xml:lang=\"en\">Faq</label><label xml:lang=\"fr\">Faq</label>"
        + "<tabs><tab id=\"main\"><label xml:lang=\"en\">Main</label></tab></tabs></type>");
    // None of the three expected issues names TestType or FaqExtension, though both declare no
    // labels.
    write(webapp, "WEB-INF/data/types/TestType/TestType.xml", "<type name=\"TestType\"/>");
    write(webapp, "WEB-INF/data/types/Faq/FaqExtension.xml", "<type name=\"FaqExtension\"/>");

    StringWriter log = new StringWriter();
    WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
    // The appender is removed in finally, so later tests do not keep writing into this
    // StringWriter even if main throws.
    Logger.getLogger(CheckResult.class).addAppender(appender);
    try {
      TypeChecker.main(new String[] { webapp.getPath() });
    } finally {
      Logger.getLogger(CheckResult.class).removeAppender(appender);
    }

    String out = log.toString();
    assertTrue(out, out.contains("3 issues were found"));
    // The message names the property key that was checked, shaped as
    // types.<type>.fields.<field>.label.
    assertTrue(out, out.contains("News.xml Missing body label in 'fr' (checked in both XML and property 'types.News.fields.body.label')"));
    assertTrue(out, out.contains("News-templates.xml Missing template query.box label in 'fr'"));
    assertTrue(out, out.contains("Faq.xml Missing title label in 'en'"));
    // The News tab main has no labels, yet no issue about tab labels is expected.
    assertEquals(out, -1, out.indexOf("tabs.main"));
  }
}
