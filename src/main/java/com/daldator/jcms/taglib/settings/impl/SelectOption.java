/*
 * Holds one choice for a select-type control: a label and value, plus an optional image, image CSS
 * class, data attributes and extra parameters. Each fluent setter returns the same instance, so
 * calls can be chained after a constructor.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.uicomponent.DataAttribute;

import java.util.Map;

public class SelectOption {
  
  protected String             label;
  protected String             value;
  protected String             image;
  protected String             imageCss;
  protected DataAttribute      dataAttribute;
  protected Map<String, Object> additionalParams;
    
  public SelectOption(String label, String value, String image) {
    this.label = label;
    this.value = value;
    this.image = image;
  }
  
  /**
   * Without the image argument the image stays null until image() is called.
   */
  public SelectOption(String label, String value) {
    this.label = label;
    this.value = value;
  }
  
  /* Getters and fluent setters */
  
  public String getLabel() {
    return label;
  }
  
  public SelectOption label(String label) {
    this.label = label;
    return this;
  }
  
  public String getValue() {
    return value;
  }
  
  public SelectOption value(String value) {
    this.value = value;
    return this;
  }
  
  public String getImage() {
    return image;
  }
  
  public SelectOption image(String image) {
    this.image = image;
    return this;
  }
  
  public String getImageCss() {
    return imageCss;
  }
  
  public SelectOption imageCss(String imageCss) {
    this.imageCss = imageCss;
    return this;
  }
  
  public DataAttribute getDataAttribute() {
    return dataAttribute;
  }
  
  /**
   * The given DataAttribute is kept as the same reference.
   */
  public SelectOption dataAttribute(DataAttribute dataAttribute) {
    this.dataAttribute = dataAttribute;
    return this;
  }
  
  public Map<String, Object> getAdditionalParams() {
    return additionalParams;
  }
  
  /**
   * The map is stored as given, so later changes by the caller show through getAdditionalParams.
   */
  public SelectOption additionalParams(Map<String, Object> additionalParams) {
    this.additionalParams = additionalParams;
    return this;
  }

}
