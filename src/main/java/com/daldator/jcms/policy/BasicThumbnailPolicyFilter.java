/*
 * Offers a thumbnail policy that creates no thumbnails. The eight-argument createThumbnail
 * variants for File, FileDocument and URL input return their dropSize argument. The six- and
 * seven-argument convenience overloads supply a null extension where it is missing and false for
 * useOutputExtensionForThumbnail before delegating to them. Image-size validation and thumbnail
 * support both answer false. init(String, JProperties) runs the interface's default initialization
 * first and then lets an "order" property set the filter's order.
 */
package com.daldator.jcms.policy;

import com.daldator.io.ImageFormat;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.util.JProperties;

import java.io.File;
import java.net.URL;

/**
 * Basic implementation of the ThumbnailPolicyFilter
 */
public class BasicThumbnailPolicyFilter extends AbstractPolicyFilter implements ThumbnailPolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 132283 $";

  /**
   * Property key read from the filter's JProperties to set its order.
   */
  private static final String ORDER = "order";

  /**
    * @return {@true value}
    *
    * @see com.daldator.jcms.plugin.PluginComponent#init(com.daldator.jcms.plugin.Plugin)
    */
  @Override
  public boolean init(Plugin cplg) {
    return true;
  }

  @Override
  public void init(String name, JProperties props) {
    // The default initialization runs before the order lookup, so a configured "order" value is
    // applied last and takes effect.
    ThumbnailPolicyFilter.super.init(name, props);
    // Without the key, order keeps the value it already had; when the key is present, 2 is passed
    // to getIntegerProperty as its default argument.
    if (props.containsKey(ORDER)) {
      order = props.getIntegerProperty(ORDER, 2);
    }
  }

  public boolean createThumbnail(File inputFile, File outputFile, ImageFormat size, int width, int height, boolean dropSize) {
    // Example: createThumbnail(in, out, size, 120, 80, true) becomes the eight-argument call with
    // ext null and useOutputExtensionForThumbnail false, which returns true.
    return createThumbnail(inputFile, outputFile, size, width, height, null, false, dropSize);
  }

  public boolean createThumbnail(FileDocument fdoc, File outputFile, ImageFormat size, int width, int height, boolean dropSize) {
    return createThumbnail(fdoc, outputFile, size, width, height, null, false, dropSize);
  }

  

  public boolean createThumbnail(URL inputURL, File outputFile, ImageFormat size, int width, int height, boolean dropSize) {
    return createThumbnail(inputURL, outputFile, size, width, height, null, false, dropSize);
  }

  /**
   * The seven-argument forms keep the caller's ext and only default useOutputExtensionForThumbnail
   * to false.
   */
  public boolean createThumbnail(File inputFile, File outputFile, ImageFormat size, int width, int height, String ext, boolean dropSize) {
    return createThumbnail(inputFile, outputFile, size, width, height, ext, false, dropSize);
  }

  public boolean createThumbnail(FileDocument fdoc, File outputFile, ImageFormat size, int width, int height, String ext, boolean dropSize) {
    return createThumbnail(fdoc, outputFile, size, width, height, ext, false, dropSize);
  }

  public boolean createThumbnail(URL inputURL, File outputFile, ImageFormat size, int width, int height, String ext, boolean dropSize) {
    return createThumbnail(inputURL, outputFile, size, width, height, ext, false, dropSize);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean createThumbnail(File inputFile, File outputFile, ImageFormat size, int width, int height, String ext, boolean useOutputExtensionForThumbnail, boolean dropSize) {
    // The result mirrors dropSize; neither file is touched, so outputFile is left as it was.
    return dropSize;
  }

  @Override
  public boolean isValidImageSize(File file, long maxWidth, long maxHeight, boolean nullIfInvalid) {
     // Answers false for any file and bounds; nullIfInvalid is not consulted.
     return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean supportsThumbnail(FileDocument fdoc, boolean defaultValue) {
    // Ignores defaultValue and reports no thumbnail support for any document.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean createThumbnail(FileDocument fdoc, File outputFile, ImageFormat size, int width, int height, String ext, boolean useOutputExtensionForThumbnail, boolean dropSize) {
    return dropSize;
  }

  @Override
  public boolean createThumbnail(URL inputURL, File outputFile, ImageFormat size, int width, int height, String ext, boolean useOutputExtensionForThumbnail, boolean dropSize) {
    return dropSize;
  }
}
