package com.daldator.jcms.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Documents through the work area's pages: their upload (work/docChooser.jsp, DocUploadHandler),
 * the unzip of an archive, the upload of a new file of a document, and the merge of a document
 * into another one (work/mergeDocument.jsp).
 */
public class DocumentPagesTest {

  /** The document listed on the page with a title that starts with the name. */
  private static FileDocument document(String page, String name) {
    Matcher listed = Pattern.compile(">" + name + "[^<]*</a> \\((c_[0-9]+)\\)").matcher(page);
    assertTrue(page, listed.find());
    return (FileDocument) Channel.getChannel().getPublication(listed.group(1));
  }

  @Test
  public void filesAreUploadedUnzippedReplacedAndMerged() throws Exception {
    WorkAreaSession browser = new WorkAreaSession();
    String ws = Channel.getChannel().getDefaultWorkspace().getId();
    String page = browser.postFile("work/docChooser.jsp", "filename", "apricot.txt", "text/plain", "apricot".getBytes(StandardCharsets.UTF_8),
        "ws", ws, "opUpload", "true");
    assertTrue(page, page.contains(">apricot</a>"));

    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      for (String name : new String[] { "lemon.txt", "lime.txt" }) {
        out.putNextEntry(new ZipEntry(name));
        out.write(name.getBytes(StandardCharsets.UTF_8));
      }
    }
    page = browser.postFile("work/docChooser.jsp", "filename", "citrus.zip", "application/zip", zip.toByteArray(),
        "ws", ws, "unzipUploadedFiles", "true", "opUpload", "true");
    // The documents of the archive, one a file: their titles come from their file names
    assertTrue(page, page.contains(">lemon") && page.contains(">lime"));
    FileDocument lemon = document(page, "lemon");
    FileDocument lime = document(page, "lime");
    assertNull(WorkAreaSession.publication("citrus"));

    browser.postFile("work/docChooser.jsp", "filename", "lemon2.txt", "text/plain", "a new lemon".getBytes(StandardCharsets.UTF_8),
        "id", lemon.getId(), "opUpload", "true");
    lemon = (FileDocument) Channel.getChannel().getPublication(lemon.getId());
    assertEquals("a new lemon", new String(Files.readAllBytes(lemon.getFile().toPath()), StandardCharsets.UTF_8));

    browser.get("work/mergeDocument.jsp?srcDoc=" + lime.getId());
    browser.post("work/mergeDocument.jsp", "srcDoc", lime.getId(), "tgtDoc", lemon.getId(), "opMerge", "true");
    assertNull(Channel.getChannel().getPublication(lime.getId()));
    assertNotNull(Channel.getChannel().getPublication(lemon.getId()));
  }
}
