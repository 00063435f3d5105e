/*
 * Test helpers that import a file as a persisted FileDocument created by admin, then poll until
 * that document reports a file indexing date.
 */
package com.daldator.jcms.fileprocessor.test;

import com.daldator.io.IOUtil;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;

import java.io.File;
import java.io.IOException;

/**
 * Abstract implementation of {@link JcmsTestCase4}.
 */
public abstract class FileParserTestCase extends JcmsTestCase4 {

  /**
   * Wait the Lucene indexation of the specified FileDocument.
   * 
   * @param fd
   *          the FileDocument to check
   */
  protected void waitForLuceneIndexation(FileDocument fd) {

    // Null or unpersisted documents are skipped at once, since there is nothing to wait for.
    if (fd == null || !fd.isPersisted()) {
      return;
    }

    // Wait Lucene indexation
    int nbRetry = 0;
    // Polls at most 10 times, 500 ms apart, so the wait lasts about 5 seconds.
    while (fd.getFileIndexingDate() == null && nbRetry < 10) {
      JcmsTestCaseUtil.sleep(500);
      nbRetry++;
    }

    // A missing date after the last retry fails the test.
    if (fd.getFileIndexingDate() == null) {
      throw new RuntimeException("waitForLuceneIndexation: the FileDocument '" + fd + "' is not indexed !");
    }
  }

  protected FileDocument importFile(File f) throws IOException {
    String newDocumentFilename = FileDocument.getNewDocumentFilename(f.getName());
    // The copy must exist at the new document filename before getInstance refers to it.
    IOUtil.copyFile(f, new File(channel.getRealPath(newDocumentFilename)));
    FileDocument fd = FileDocument.getInstance(newDocumentFilename, IOUtil.getQualifiedName(f), null, null);
    fd.performCreate(admin);
    return fd;

  }

}
