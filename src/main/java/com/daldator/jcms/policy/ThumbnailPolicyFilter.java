package com.daldator.jcms.policy;

import com.daldator.io.ImageFormat;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.GenericProvider;

import java.io.File;
import java.net.URL;

/**
 * Thumbnail policies.
 */
public interface ThumbnailPolicyFilter extends PolicyFilter, GenericProvider {

  /**
   * Every image operation reports success as a boolean. In isValidImageSize a negative minimum
   * turns that bound's check off, while 0 still checks it. The FileDocument and URL overloads of
   * createThumbnail share one order for their last three arguments (fit, keepRatio, crop), which
   * differs from the File overload (scale, clearFlag, flushCache). Positional calls must match the
   * overload they target.
   */
  String REVISION = "$Revision: 129865 $";

  /**
   * Create a thumbnail for any image.
   * @param inputFile the image file to handle
   * @param outputFile the thumbnail file to create
   */
  boolean createThumbnail(File inputFile, File outputFile, ImageFormat imageFormat, int width,
      int height, String scale, boolean clearFlag, boolean flushCache);

  /**
   * Check if a file is a valid image and has valid size.
   * @param image the image file to check
   * @param minWidth or negative if no min width check is wanted
   * @param minHeight or negative if no min height check is wanted
   * @param allowAnimation value to set if image contains an Animation
   */
  boolean isValidImageSize(File image, long minWidth, long minHeight, boolean allowAnimation);

  /**
   * Return true if file can be a valid Thumbnail, false otherwise.
   */
  boolean supportsThumbnail(FileDocument data, boolean forceLocalAccess);

  /**
   * Create a thumbnail for a {@link FileDocument}.
   * @param data any {@link FileDocument} to create a thumbnail for
   * @param destFile the thumbnail file to create
   * @param imageFormat image file format to write a thumbnail
   * @param width desired width
   * @param height desired height
   * @param fit fit mode
   * @param keepRatio preserve aspect ratio
   * @param crop crops the original image if required, otherwise resizes
   */
  boolean createThumbnail(FileDocument data, File destFile, ImageFormat imageFormat, int width,
      int height, String fit, boolean keepRatio, boolean crop);

  /**
   * Create a thumbnail for an URL.
   * @param imageUrl the URL of the image file to create a thumbnail for
   * @param destFile the thumbnail file to create
   * @param imageFormat image file format to write a thumbnail
   * @param width desired width
   * @param height desired height
   * @param fit fit mode
   * @param keepRatio preserve aspect ratio
   * @param crop crops the original image if required, otherwise resizes
   */
  boolean createThumbnail(URL imageUrl, File destFile, ImageFormat imageFormat, int width,
      int height, String fit, boolean keepRatio, boolean crop);

}
