package com.daldator.jcms;

/**
 * Interface for constants dedicated to the functional tests.
 */
public interface UnittestsConstants {

  /**
   * This image sits under media/, not under RESOURCES_PATH.
   */
  String RESOURCE_IMAGE_LANDSCAPE_SMALL = "com/daldator/jcms/media/landscape.jpg";
  
  // Constants for the resources that can be used by unittests 
  String RESOURCES_PATH = "com/daldator/jcms/resources/";
  
  /**
   * The file names give the pixel size as width x height.
   */
  String RESOURCE_IMAGE_LANDSCAPE_4000_3000 = RESOURCES_PATH + "dummy_landscape_4000x3000.jpg";
  String RESOURCE_IMAGE_LANDSCAPE_1200_960  = RESOURCES_PATH + "dummy_landscape_1200x960.jpg";
  String RESOURCE_IMAGE_LANDSCAPE_1024_768  = RESOURCES_PATH + "dummy_landscape_1024x768.jpg";
  String RESOURCE_IMAGE_LANDSCAPE_1000_700  = RESOURCES_PATH + "dummy_landscape_1000x700.jpg";
  
  String RESOURCE_IMAGE_SQUARE_LARGE  = RESOURCES_PATH + "dummy_square_4000x4000.jpg";
  String RESOURCE_IMAGE_PORTRAIT_LARGE = RESOURCES_PATH + "dummy_portrait_3000x4000.jpg";
}
