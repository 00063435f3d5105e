package com.daldator.jcms.uicomponent.image;

import java.io.File;

/**
 * An ImageAdapter is a tool that manages image and its adaptations 
 * through the {@link #setImage(File)} method. It expects to receive a file (the original image), and returns the adapted image
 * thanks to {@link #getAdaptedImage()} method 
 * 
 * How image is adapted depends on the implementation the abstraction used
 * 
 * 
 */
public interface ImageAdapter {

  /**
   * Returns the image adapted from the image given through the {@link ImageAdapter#setImage(File)} method
   * @return the image adapted from the image given through the {@link ImageAdapter#setImage(File)} method
   */
  public File getImage();
  
  /**
   * Sets the image that will be processed by the adapter
   * @param image the image that will be processed by the adapter
   */
  public void setImage(File image);
  
  /**
   * Returns the image adapted from the image given through the {@link ImageAdapter#setImage(File)} method. It triggers an effective
   * adaptation of the image contrary to the {@link #getImage()} method 
   * @return the image adapted from the image given through the {@link ImageAdapter#setImage(File)} method
   */
  public File getAdaptedImage();
}
