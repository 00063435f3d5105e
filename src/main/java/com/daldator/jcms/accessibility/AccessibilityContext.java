package com.daldator.jcms.accessibility;

import com.daldator.jcms.JcmsUtil;
import com.daldator.util.Util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class represents a specific Accessibility context of the user experience
 * defined by properties from the {@link com.daldator.jcms.Channel}
 * <p>
 * A context defines some behavior and styles to be removed/ignored or added on
 * top of the existing look&amp;feel in order to ensure specific
 * accessibility-centric UX.
 * 
 * <pre>
 * Channel properties:
 * ui.accessibility.context.{yourId}.jslist=js1.js js2.js js3.js
 * ui.accessibility.context.{yourId}.csslist.yourclasses=standard
 * ui.accessibility.context.{yourId}.csslist.daltonism_blue=blue
 * </pre>
 */
public class AccessibilityContext {

  // Translations properties prefix
  private static final String CONTEXT_I18N_LABEL_KEY_PREFIX = "ui.accessibility.contextlabel.";
  private static final String CONTEXT_I18N_DESCRIPTION_KEY_PREFIX = "ui.accessibility.contextdescription.";

  // Context id from the channel properties
  private String id;
  private String labelKey;
  private String descriptionKey;

  // Map associating each CSS class to the name of the css property declaring it
  private LinkedHashMap<String, String> cssMap;

  // List of JavaScript file to load in the context
  private String[] jsArray;

  /**
   * Define a new context
   * 
   * @param id unique id of the context
   * @param jsArray list of javascript to load in/for this context
   * @param css properties of the accessibility context
   */
  public AccessibilityContext(String id, String[] jsArray, Map css) {
    this.id = id;
    
    // Convert CSS properties to a map of css class/property name
    if (Util.notEmpty(css)) {
      cssMap = new LinkedHashMap<>();
      
     // Key css class
      Iterator it = css.keySet().iterator();
      while (it.hasNext()) {
        String key = (String) it.next();
        Object val = css.get(key);
        
        // Values are classes
        if (val instanceof String) {
          String cssValues = (String) val;
          if (Util.notEmpty(cssValues)) {
            String[] cssValuesArray = cssValues.split("\\s");
            if (Util.notEmpty(cssValuesArray)) {
              for (int i = 0; i < cssValuesArray.length; i++) {
                String currentClass = cssValuesArray[i];
                if (Util.notEmpty(currentClass)) {
                  cssMap.put(currentClass, key);
                }
              }
            }
          }
        }
      }
    }

    this.jsArray = jsArray;

    // Set translations keys.
    this.labelKey = CONTEXT_I18N_LABEL_KEY_PREFIX + id;
    this.descriptionKey = CONTEXT_I18N_DESCRIPTION_KEY_PREFIX + id;

  }

  /**
   * Human-readable accessibility context name
   */
  public String getLabel(String locale) {
    return JcmsUtil.glp(locale, labelKey);
  }

  /**
   * Human-readable accessibility context description
   */
  public String getDescription(String locale) {
    return JcmsUtil.glp(locale, descriptionKey);
  }

  /**
   * Get all CSS class linked to the context
   */
  public Map<String, String> getCssMap() {
    return cssMap;
  }

  /**
   * Get all JavaScript file linked to the context
   */
  public String[] getJsArray() {
    return jsArray;
  }

  /**
   * Get the id of the context
   */
  public String getId() {
    return id;
  }

}
