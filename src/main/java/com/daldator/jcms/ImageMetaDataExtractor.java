/*
 * Reads an image file and returns its geometry, comments and, for JPEG, its metadata tags as a map
 * of strings. setFile must be called before getMap, which opens the file, checks it with ImageInfo
 * and collects values. If the file is unset, unreadable or not a recognised image, getMap returns
 * null and not an empty map.
 */
package com.daldator.jcms;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Tag;
import com.daldator.io.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class does an exhaustive parsing of an image metadata and returns the result as
 * a map of Strings that works with the indexer.
 */
public class ImageMetaDataExtractor implements MetaDataExtractor {

  public static final String REVISION = "$Revision: 79710 $";

  private static final Logger logger = Logger.getLogger(ImageMetaDataExtractor.class);

  /**
   * Set by setFile and read by getMap. It is shared state, so one instance cannot safely serve
   * different files at the same time.
   */
  File file;

  @Override
  public void setFile(File f) {
    file = f;
  }

  @Override
  public Map<String, String> getMap() {
    if (file == null) {
      return null;
    }

    FileInputStream fs = null;
    try {
      fs = new FileInputStream(file);
      // Reading the image geometry and check
      ImageInfo ii = new ImageInfo();
      ii.setInput(fs);
      // Asks ImageInfo to count all images in the file, which feeds the number-of-images entry
      // below.
      ii.setDetermineImageNumber(true);
      if (! ii.check()) {
        return null;
      }
      // Fill the map with the information
      Map<String, String> map = new HashMap<String, String>();
      map.put("width", String.valueOf(ii.getWidth()));
      map.put("height", String.valueOf(ii.getHeight()));
      map.put("image.bits-per-pixel", String.valueOf(ii.getBitsPerPixel()));

      // Physical sizes are added only when positive, so a zero or negative value leaves the key
      // out.
      if (ii.getPhysicalWidthDpi() > 0) {
        map.put("image.physical-width-dpi", String.valueOf(ii.getPhysicalWidthDpi()));
      }
      if (ii.getPhysicalHeightDpi() > 0) {
        map.put("image.physical-height-dpi", String.valueOf(ii.getPhysicalHeightDpi()));
      }
      if (ii.getPhysicalWidthInch() > 0) {
        map.put("image.physical-width-inch", String.valueOf(ii.getPhysicalWidthInch()));
      }
      if (ii.getPhysicalHeightInch() > 0) {
        map.put("image.physical-height-inch", String.valueOf(ii.getPhysicalHeightInch()));
      }

      // Format code 1 may hold several images
      if (ii.getFormat() == 1) {
        map.put("image.number-of-images", String.valueOf(ii.getNumberOfImages()));
      }

      for (int i=0; i<ii.getNumberOfComments(); i++) {
        // Comment keys are one-based, so the first comment is stored as "comment1".
        map.put("comment" + (i+1), ii.getComment(i));
      }

      // Format code 0 is JPEG
      if (ii.getFormat() == 0) {
        // The JPEG tags are read again from the file itself, not from the already opened stream.
        @SuppressWarnings("unchecked")
        Iterable<Directory> dirs = JpegMetadataReader.readMetadata(file).getDirectories();
        for (Iterator<Directory> it = dirs.iterator(); it.hasNext(); ) {
          @SuppressWarnings("unchecked")
          Iterator<Tag> itTag = it.next().getTags().iterator();
          while (itTag.hasNext()) {
            Tag tag = itTag.next();
            // Tags whose name starts with "Unknown tag" are skipped.
            if (tag != null && !tag.getTagName().startsWith("Unknown tag")) {
              // Colons, equals signs and whitespace are stripped from the tag name, because these
              // characters would clash in a key. A tag named "Image Width" in directory "Jpeg"
              // gives the key "image.Jpeg.ImageWidth".
              String name = "image."+tag.getDirectoryName()+"."+tag.getTagName().replaceAll("[:=\\s]", "");
              String description = null;
              // A tag whose description throws is logged at debug level and left out, and the loop
              // goes on to the next tag.
              try {
                description = tag.getDescription();
              } catch (Exception e) {
                logger.debug("Could not read description of tag '"+name+"' for image "+file, e);
              }
              if (description != null) {
                map.put(name, description);
              }
            }
          }
        }
      }
      return map;
    } catch (Exception e) {
      logger.warn("An exception occured while extracting metadata from image "+ file, e);
      return null;
    } finally {
      // Closes the stream on every path, including the early returns. A failure to close is
      // ignored.
      if (fs != null) {
        try { fs.close(); } catch (IOException nope) {}
      }
    }
  }
}
