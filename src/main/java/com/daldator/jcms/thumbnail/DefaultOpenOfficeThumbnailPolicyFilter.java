package com.daldator.jcms.thumbnail;

import com.daldator.io.ImageFormat;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.taglib.ThumbnailTag;

import java.io.File;

/**
 * Default thumnail policy filter for OpenOffice Documents.
 * 
 * <ul>
 * <li>Handles it if the fileDocument has an open document content type (starting with application/vnd.oasis.opendocument.).
 * </ul>
 * 
 */
public class DefaultOpenOfficeThumbnailPolicyFilter extends AbstractThumbnailPolicyFilterImpl {

  public boolean createThumbnail(final FileDocument fileDocument, final File outputFile, final ImageFormat format, final int width, final int height, final String focus, final boolean cleanTemporaryFile, boolean done) {
    if (done) {
      return true;
    }
    if (fileDocument.getContentType() != null && fileDocument.getContentType().startsWith("application/vnd.oasis.opendocument.")) {
      return ThumbnailTag.createOpenOfficeThumbnail(fileDocument.getFile(), outputFile, format, width, height, focus, cleanTemporaryFile);
    }
    return false;
  }

}
