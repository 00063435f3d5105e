package com.daldator.jcms.uicomponent.image.editor;

/**
 * A crop preset proposed by the image editor: its label and its aspect ratio.
 *
 * @see ImageEditorOptions
 */
public class CropPreset {

  /** The label of the preset, in the user language. */
  private String name;

  /** The aspect ratio (width / height), e.g. 1.5 for 3:2. */
  private Double value;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Double getValue() {
    return value;
  }

  public void setValue(Double value) {
    this.value = value;
  }

}
