/*
 * Writes a one-line JSP into a temporary web application root, runs JSPtoFile.main on it and
 * checks that the page was rendered with the request parameters given on the command line.
 */
package com.daldator.jcms;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSPtoFileTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesTheOutputOfAJspWithItsParameters() throws Exception {
    File root = tmp.newFolder("webapp");
    new File(root, "jsp").mkdirs();
    Files.write(new File(root, "jsp/hello.jsp").toPath(),
        "<%@ page contentType=\"text/plain; charset=UTF-8\" %>Hello <%= request.getParameter(\"who\") %>, <%= 6 * 7 %>"
            .getBytes(StandardCharsets.UTF_8));

    // The arguments are the JSP path under the root, the output file, the root ending in a slash,
    // then name and value pairs. The output file is read back from under the root.
    JSPtoFile.main(new String[] { "jsp/hello.jsp", "out.txt", root.getPath() + "/", "who", "World" });

    assertEquals("Hello World, 42", new String(Files.readAllBytes(new File(root, "out.txt").toPath()), StandardCharsets.UTF_8));
  }
}
