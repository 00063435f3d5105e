/*
 * Declares the multilingual picture, location and features accessors that deprecated event
 * resources must supply on top of Content, leaving storage to subclasses. Calendar events hold
 * these resources through getResources and setResources.
 */
package com.daldator.jcms.calendar;

import com.daldator.jcms.Content;

import java.util.HashMap;

@Deprecated
public abstract class AbstractEventResource extends Content {

  /** Constructor AbstractEventResource
   *  Constructor
   */
  public AbstractEventResource() {
    super();
  }
  
  /** Constructor AbstractEventResource
   *  Copy Constructor
   */ 
  public AbstractEventResource(AbstractEventResource obj) {
    super(obj);
  }  

  public abstract String getPicture();
  public abstract void setPicture(String val);
  public abstract String getPicture(String lang);
  public abstract String getPicture(String lang, boolean checkProperty);

  public abstract String getLocation();
  public abstract void setLocation(String val);
  public abstract String getLocation(String lang);
  public abstract String getLocation(String lang, boolean checkProperty);

  public abstract String getFeatures();
  public abstract void setFeatures(String val);
  public abstract String getFeatures(String lang);
  /**
   * getFeaturesML and setFeaturesML expose the features as a single String-to-String map,
   * alongside the per-language getters and setters.
   */
  public abstract HashMap<String, String> getFeaturesML();
  public abstract void setFeaturesML(HashMap<String, String> mls);
  public abstract void setFeatures(String lang, String item);

}
