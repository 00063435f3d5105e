/*
 * Named crop aspect ratios, each holding width divided by height (SIZE_16_9: 16/9 ≈ 1.7777,
 * ORIGINAL: 0.0), written to JSON as the constant name.
 */
package com.daldator.jcms.uicomponent.image;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ImageAspectRatio {
  
  ORIGINAL(0.0),
  SQUARE(1),
  BANNER(7.8),
  SIZE_5_4(1.25),
  SIZE_4_3(1.3333),
  SIZE_6_4(1.5),
  SIZE_16_9(1.7777);
  

  private double ratio;
  ImageAspectRatio(double value) {
    this.ratio = value;
    
  }
  
  @JsonValue
  public String getName(){
    return this.name();
  }
  
  public double getValue(){
    return this.ratio;
  }
}
