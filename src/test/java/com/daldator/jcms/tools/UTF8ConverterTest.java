/*
 * Runs the UTF-8 converter over folders of files written in windows-1252 or ISO-8859-1, then reads
 * them back to check which files were re-encoded and what else changed. The first test uses the
 * defaults on a webapp layout. The second passes the options -j, -h and -e jsp,html on a flat
 * folder.
 */
package com.daldator.jcms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UTF8ConverterTest {

  private static final Charset CP1252 = Charset.forName("windows-1252");

  /**
   * Accented letters make the windows-1252 and UTF-8 bytes differ, so a re-encoding is visible.
   */
  private static final String JSP = "<p>Le caf\u00e9 cr\u00e8me est pr\u00e9f\u00e9r\u00e9 par l'\u00e9quipe de r\u00e9daction.</p>\n";

  private static final String PROP = "msg.welcome: Bienvenue dans l'\u00e9quipe de r\u00e9daction, ch\u00e8re coll\u00e8gue.\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File write(File dir, String path, String text, Charset cs) throws Exception {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(cs));
    return f;
  }

  private static String read(File f, Charset cs) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), cs);
  }

  @Test
  public void convertsLegacyFilesToUtf8() throws Exception {
    File dir = tmp.newFolder("webapp");
    File jsp = write(dir, "jcore/page.jsp", JSP, CP1252);
    // ASCII-only content has the same bytes in both encodings.
    File asciiJsp = write(dir, "jcore/plain.jsp", "<p>Hello</p>\n", CP1252);
    File prop = write(dir, "WEB-INF/lang.prop", PROP, CP1252);
    // Its encoding declaration is expected to change along with the bytes.
    File xml = write(dir, "WEB-INF/data/conf.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<conf><t>\u00e9t\u00e9</t></conf>\n",
        StandardCharsets.ISO_8859_1);
    // A file under upload is expected to be left in its original encoding.
    File upload = write(dir, "upload/docs/file.prop", PROP, CP1252);

    UTF8Converter.main(new String[] { dir.getPath() });

    // The re-encoded JSP gets JSP_DIRECTIVE and a newline put before its content, while the
    // ASCII-only JSP is expected without it.
    assertEquals(UTF8Converter.JSP_DIRECTIVE + "\n" + JSP, read(jsp, StandardCharsets.UTF_8));
    assertEquals("<p>Hello</p>\n", read(asciiJsp, StandardCharsets.UTF_8));
    // Property files are re-encoded with nothing added.
    assertEquals(PROP, read(prop, StandardCharsets.UTF_8));
    String xmlText = read(xml, StandardCharsets.UTF_8);
    assertTrue(xmlText, xmlText.contains("encoding=\"UTF-8\"") && xmlText.contains("<t>\u00e9t\u00e9</t>"));
    assertEquals(PROP, read(upload, CP1252));
  }

  @Test
  public void optionsSkipTheDirectivePickExtensionsAndFixHtmlCharset() throws Exception {
    File dir = tmp.newFolder("site");
    File jsp = write(dir, "page.jsp", JSP, CP1252);
    File html = write(dir, "index.html", "<meta charset=ISO-8859-1>" + JSP, CP1252);
    File prop = write(dir, "lang.prop", PROP, CP1252);

    // From the assertions: -j leaves out the JSP directive, -h rewrites the HTML meta charset to
    // UTF-8, and -e limits conversion to the listed extensions, so the .prop file stays in
    // windows-1252.
    UTF8Converter.main(new String[] { "-j", "-h", "-e", "jsp,html", dir.getPath() });

    assertEquals(JSP, read(jsp, StandardCharsets.UTF_8));
    assertEquals("<meta charset=UTF-8>" + JSP, read(html, StandardCharsets.UTF_8));
    assertEquals(PROP, read(prop, CP1252));
  }
}
