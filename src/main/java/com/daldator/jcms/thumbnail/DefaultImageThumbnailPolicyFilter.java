/*
 * Thumbnail policy filter for documents that are images, judged either by the document's own flag
 * or by inspecting its file. It checks the stored width and height with the inherited memory-size
 * test and only then asks ThumbnailTag to render the thumbnail.
 */
package com.daldator.jcms.thumbnail;

import com.daldator.io.ImageFormat;
import com.daldator.io.ImageUtil;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.taglib.ThumbnailTag;

import java.io.File;

/**
 * Default thumnail policy filter for Images.
 * 
 * <ul>
 * <li>Handles it if the fileDocument has an image Content-type.
 * </ul>
 * 
 */
public class DefaultImageThumbnailPolicyFilter extends AbstractThumbnailPolicyFilterImpl {

  @Override
  public boolean createThumbnail(final FileDocument fileDocument,
                                 final File outputFile, 
                                 final ImageFormat format, 
                                 final int width, 
                                 final int height, 
                                 final String focus, 
                                 final boolean cleanTemporaryFile, boolean done) {
    if (done) {
      return true;
    }
    // Either test is enough; any other document is left to later filters by returning false.
    if (fileDocument.isImage() || ImageUtil.isImage(fileDocument.getFile())) {
      return isValidImageSize(fileDocument.getFile(), fileDocument.getWidth(), fileDocument.getHeight()) && ThumbnailTag.createImageThumbnail(fileDocument.getFile(), outputFile, format, width, height, focus, cleanTemporaryFile);
    }
    return false;
  }

}
