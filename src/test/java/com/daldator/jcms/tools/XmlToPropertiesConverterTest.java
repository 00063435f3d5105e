/*
 * Checks the converter that moves label elements and localized label attributes from type,
 * template and workflow XML files into per-language property files under
 * WEB-INF/daldator/languages. processDirectory takes a webapp root and returns whether it
 * processed it. The first test runs a full conversion, and the second runs a dry run and then
 * tries two folders that it expects to be refused.
 */
package com.daldator.jcms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.util.JProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlToPropertiesConverterTest {

  /**
   * labelList_fr holds the French list, while the plain labelList ends up in en.prop.
   */
  private static final String NEWS = "<type name=\"News\"><label xml:lang=\"en\">News</label><label xml:lang=\"fr\">Actualit\u00e9</label>"
      + "<fields><field name=\"kind\" valueList=\"a|b\" labelList=\"A|B\" labelList_fr=\"Un|Deux\"/></fields></type>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File write(File dir, String path, String text) throws Exception {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void movesTheLabelsOfTypesTemplatesAndWorkflowsIntoLanguageFiles() throws Exception {
    File webapp = tmp.newFolder("webapp");
    File news = write(webapp, "WEB-INF/data/types/News/News.xml", NEWS);
    // The template key is built from usage and then name, giving query.box.
    write(webapp, "WEB-INF/data/types/News/News-templates.xml",
        "<templates><template name=\"box\" usage=\"query\"><label xml:lang=\"en\">Box</label></template></templates>");
    // State keys use the pstatus value and role keys use the roleId.
    write(webapp, "WEB-INF/data/workflows/basic.xml", "<workflow id=\"basic\"><state pstatus=\"0\"><label xml:lang=\"en\">Draft</label></state>"
        + "<role roleId=\"writer\"><label xml:lang=\"en\">Writer</label></role></workflow>");
    // web.xml contains a label element but lies outside the data folders, so it is expected
    // unchanged.
    File other = write(webapp, "WEB-INF/web.xml", "<web-app><label xml:lang=\"en\">x</label></web-app>");
    String otherText = read(other);
    // Keys already in en.prop must survive the conversion.
    File en = write(webapp, "WEB-INF/daldator/languages/en.prop", "msg.hello: Hello\n");

    assertTrue(new XmlToPropertiesConverter().processDirectory(webapp));

    JProperties enProps = new JProperties();
    enProps.load(en);
    assertEquals("Hello", enProps.getProperty("msg.hello"));
    assertEquals("News", enProps.getProperty("types.News.label"));
    // Field list keys take the form types.<type>.fields.<field>.labelList.
    assertEquals("A|B", enProps.getProperty("types.News.fields.kind.labelList"));
    assertEquals("Box", enProps.getProperty("types.News.templates.query.box.label"));
    assertEquals("Draft", enProps.getProperty("workflows.basic.states.0.label"));
    assertEquals("Writer", enProps.getProperty("workflows.basic.roles.writer.label"));
    JProperties frProps = new JProperties();
    // fr.prop did not exist beforehand and is expected to be created.
    frProps.load(new File(webapp, "WEB-INF/daldator/languages/fr.prop"));
    assertEquals("Actualit\u00e9", frProps.getProperty("types.News.label"));
    assertEquals("Un|Deux", frProps.getProperty("types.News.fields.kind.labelList"));
    String enText = read(en);
    // Added keys are grouped under a section heading and a heading for each source file.
    assertTrue(enText, enText.contains("# Types, templates & workflows") && enText.contains("# From News.xml"));

    String newsText = read(news);
    // Every label element and labelList attribute is removed from the XML, while valueList stays.
    assertFalse(newsText, newsText.contains("label"));
    assertTrue(newsText, newsText.contains("valueList=\"a|b\""));
    // The XML as it was before conversion is kept in a .bak copy.
    assertEquals(NEWS, read(new File(news.getPath() + ".bak")));
    assertEquals(otherText, read(other));
  }

  @Test
  public void dryRunWritesNothingAndNonWebappsAreSkipped() throws Exception {
    File webapp = tmp.newFolder("webapp");
    File news = write(webapp, "WEB-INF/data/types/News/News.xml", NEWS);
    XmlToPropertiesConverter converter = new XmlToPropertiesConverter();
    converter.setDryRun(true);
    // A dry run still returns true for a webapp, but it writes no files and creates no language
    // folder.
    assertTrue(converter.processDirectory(webapp));
    assertEquals(NEWS, read(news));
    assertFalse(new File(webapp, "WEB-INF/daldator/languages").exists());

    // An empty folder is not processed.
    assertFalse(new XmlToPropertiesConverter().processDirectory(tmp.newFolder("empty")));
    File plugins = tmp.newFolder("plugins");
    new File(plugins, "WEB-INF/plugins/APlugin").mkdirs();
    new File(plugins, "WEB-INF/plugins/BPlugin").mkdirs();
    // A folder whose WEB-INF holds only plugin directories is not processed either.
    assertFalse(new XmlToPropertiesConverter().processDirectory(plugins));
  }
}
