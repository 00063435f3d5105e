package com.daldator.jcms.uicomponent.image;

import java.io.File;

public class DefaultImageAdapter extends AbstractImageAdapter {
  
  @Override
  public File getAdaptedImage() {
    // With a max width set, the result is a JPEG thumbnail bounded by a square of that width.
    if (this.getMaxWidth() == -1) { // The width is not specified, we do not adapt nothing
      return sourceImage;
    }
    else {
      return getThumbnail(sourceImage, getMaxWidth());
    }
  }
}
