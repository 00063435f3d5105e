package com.daldator.jcms.uicomponent.image;

import com.daldator.io.ImageFormat;
import com.daldator.io.ImageInfo;
import com.daldator.jcms.AssociatedFilesManager;
import com.daldator.jcms.taglib.ThumbnailTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.log4j.Logger;

/**
 * A simple abstract ImageAdapter. It sets the {@link ImageAdapter#setImage(File)} permanently
 * and do not take {@link #getAdaptedImage()} result if its not processed
 * 
 * Sizes properties can also be defined through non static setters.
 * 
 *
 */
public abstract class AbstractImageAdapter implements ImageAdapter {

  private static Logger LOGGER = org.apache.log4j.Logger.getLogger(AbstractImageAdapter.class);

  
  /**
   * This method sets sourceImage and adaptedImage immediately for future uses 
   */
  @Override
  public void setImage(File image) {
    // Resetting the processed flag makes the next getImage call adapt this new file.
    this.sourceImage = image;
    this.adaptedImage = image;
    this.processed = false;
  }

  protected File sourceImage;

  @Override
  public File getImage() {
    // Adaptation runs at most once per image set, since only setImage resets processed. Later calls
    // return the stored file even if the max sizes have changed.
    if (!processed) {
      this.adaptedImage = getAdaptedImage();
      this.processed = true;
    }
    return adaptedImage;
  }
  
  private boolean processed = false;
  private File adaptedImage;
  
  // Other common functions
  
  /**
   * The image maximum height the adapted image should comply with
   */
  private int maxHeight = -1;

  /**
   * Sets the maxHeight variable
   * @param maxHeight the new value
   */
  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
  }
  
  public int getMaxHeight() {
    return this.maxHeight;
  }
  
  /**
   * The image maximum width the adapted image should comply with
   */
  private int maxWidth = -1;
  
  /**
   * Sets the maxWidth variable
   * @param maxWidth the new value
   */
  public void setMaxWidth(int maxWidth) {
    // -1, the default, makes the subclasses shown return the source image unchanged.
    this.maxWidth = maxWidth;
  }
  
  public int getMaxWidth() {
    return this.maxWidth;
  }

  protected ImageInfo getImageInfo(File image) {
    // Returns null when the file cannot be opened, after logging the error. Callers must check for
    // null.
    ImageInfo ii = null;
    
    try {
      FileInputStream input = new FileInputStream(image);
      ii = new ImageInfo();
      ii.setInput(input);
    } catch (FileNotFoundException e) {
      LOGGER.error(e);
    }

    return ii;
  }

  protected File getThumbnail(File image, int width) {
    // Get thumbnail info
    AssociatedFilesManager af = AssociatedFilesManager.getInstance();
    // The height is set to the width, so the thumbnail is bounded by a square box. For example,
    // width 200 on "photo.png" names it "photo.png-200.jpg".
    int thumbnailHeight = width;
    String thumbnailName = image.getName() + "-" + thumbnailHeight + ".jpg";
    File thumbnail =  af.getAssociatedFile(image, thumbnailName);
    
    
    // Create the thumbnail if it does not exist yet
    if (thumbnail != null && !thumbnail.exists()) {
      ThumbnailTag.createThumbnailNow(null, image, null, ImageFormat.JPEG, width, thumbnailHeight, thumbnail);
    }
    
    return thumbnail;
  }
}
