package com.daldator.jcms;

/**
 * A width and a height, in pixels. -1 stands for a dimension that is not given.
 */
public class Size {

  private int width;
  private int height;

  /**
   * @param width the width, or -1 when not given
   * @param height the height, or -1 when not given
   */
  public Size(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  @Override
  public String toString() {
    return width + "x" + height;
  }

}
