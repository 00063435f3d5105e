/*
 * Runs UpgradeManager.main on a small web app in a temporary folder and reads the signature file
 * it writes there. The jcms.prop written into that web app holds two patterns, which keep the
 * upload file and the WEB-INF/data file out of the signature. Only the prop file and the JSP get
 * entries, each holding Signature.signFile of that file.
 */
package com.daldator.jcms;

import static org.junit.Assert.assertEquals;

import com.daldator.io.Signature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpgradeManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static File write(File dir, String path, String text) throws Exception {
    File f = new File(dir, path);
    // Creates missing parent folders, so nested paths can be written.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  @Test
  public void signsTheWebappExceptTheIgnoredFiles() throws Exception {
    File webapp = tmp.newFolder("webapp");
    File prop = write(webapp, "WEB-INF/daldator/jcms.prop", "deploy-mgr.ignore-file: upload/.*\ndeploy-mgr.ignore-sign: WEB-INF/data/.*\n");
    File jsp = write(webapp, "jcore/page.jsp", "<p>page</p>");
    write(webapp, "upload/docs/file.pdf", "pdf");
    write(webapp, "WEB-INF/data/store.xml", "<store/>");

    UpgradeManager.main(new String[] { webapp.getPath(), "JCMS 10" });

    Signature signature = Signature.read(new File(webapp, "WEB-INF/daldator/signature.xml"));
    assertEquals("base", signature.getType());
    // The second argument to main appears at the start of the signature's text form.
    assertEquals("Signature[JCMS 10", signature.toString().substring(0, 17));
    // Keys are web-app paths with a leading slash; the upload and data files have none.
    assertEquals("[/WEB-INF/daldator/jcms.prop, /jcore/page.jsp]", signature.getMap().keySet().toString());
    assertEquals(Signature.signFile(jsp), signature.getMap().get("/jcore/page.jsp"));
    assertEquals(Signature.signFile(prop), signature.getMap().get("/WEB-INF/daldator/jcms.prop"));
  }
}
