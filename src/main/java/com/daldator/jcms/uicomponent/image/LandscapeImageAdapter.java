package com.daldator.jcms.uicomponent.image;

import com.daldator.io.ImageInfo;

import java.io.File;

public class LandscapeImageAdapter extends AbstractImageAdapter {

  /**
   * Stays 0 until getAdaptedImage runs with a max width and a readable thumbnail.
   */
  private int height;

  public int getHeight() {
    return height;
  }

  @Override
  public File getAdaptedImage() {
    if (this.getMaxWidth() == -1) { // The width is not specified, we do not adapt nothing
      return sourceImage;
    }
    else {
      File thumbnail = getThumbnail(sourceImage, getMaxWidth());

      // Get thumbnail info
      ImageInfo ii = getImageInfo(thumbnail);
      if (ii != null && ii.check()) {
        height = ii.getHeight();
        // A maxHeight of -1 means no limit, so the height is kept as is.
        if (getMaxHeight() != -1 && ii.getHeight() > getMaxHeight()) {
          height = getMaxHeight();
        }
      }

      return thumbnail;
    }
  }
}
