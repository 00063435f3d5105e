package com.daldator.jcms.uicomponent.image.editor;

/**
 * Options given to the image-editor component FrontEnd.
 */
public class ImageEditorOptions {

  private CropPreset[] cropPresets;

  /**
   * Returns this so calls can be chained. The array is stored as given.
   */
  public ImageEditorOptions cropPresets(CropPreset[] cropPresets) {
    this.cropPresets = cropPresets;
    return this;
  }

  public CropPreset[] getCropPresets() {
    return cropPresets;
  }

}
