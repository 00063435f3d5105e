/*
 * Runs the thumbnail cleaner over a webapp folder, first in list mode and then in delete mode. It
 * checks that listing removes nothing and that deleting removes only files named as thumbnails, at
 * any depth. The thumbnail names used here have the form "th-WIDTHxHEIGHT-name", with an optional
 * "square-" after the size.
 */
package com.daldator.jcms.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThumbnailCleanerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Creates an empty file, making its parent directories first.
   */
  private File file(File dir, String path) throws IOException {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    f.createNewFile();
    return f;
  }

  @Test
  public void deleteRemovesOnlyThumbnailsAndListKeepsThem() throws Exception {
    File webapp = tmp.newFolder("webapp");
    File thumb = file(webapp, "upload/docs/image/2024/th-100x80-photo.jpg");
    File square = file(webapp, "upload/th-64x64-square-logo.png");
    File photo = file(webapp, "upload/docs/image/2024/photo.jpg");
    // Starts with "th-" but has no size part, so it is expected to survive.
    File notThumb = file(webapp, "upload/th-photo.jpg");

    // Arguments are the webapp path, then the mode.
    ThumbnailCleaner.main(new String[] { webapp.getPath(), "list" });
    assertTrue(thumb.exists() && square.exists());

    ThumbnailCleaner.main(new String[] { webapp.getPath(), "delete" });
    assertFalse(thumb.exists());
    assertFalse(square.exists());
    assertTrue(photo.exists());
    assertTrue(notThumb.exists());
  }
}
