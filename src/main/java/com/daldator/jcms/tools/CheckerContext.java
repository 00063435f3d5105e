/*
 * Holds the webapp directory and two property sets for checkers, and decides whether a checker
 * should skip a given file. A file is skipped first if its relative path equals or starts with one
 * of the caller's predefined excludes. Otherwise it is skipped if a comma-separated rule stored
 * under the checker key's sub-properties contains that path, or if the rule ends in "/" and
 * prefixes it. The first match logs and returns true.
 */
package com.daldator.jcms.tools;

import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CheckerContext {
  
  private static final Logger LOGGER = Logger.getLogger(CheckerContext.class);
  
  private LangProperties langProperties;
  private LangProperties properties;
  private File           webappDir;
  
  public CheckerContext(File webappDir, LangProperties properties, LangProperties langProperties) {
    this.webappDir = webappDir;
    this.properties = properties;
    this.langProperties = langProperties;
  }
  
  public LangProperties getLangProperties() {
    return langProperties;
  }
  
  public LangProperties getProperties() {
    return properties;
  }
  
  public File getWebappDir() {
    return webappDir;
  }
  
  /**
   * Passes no predefined excludes, so only the property rules are consulted.
   */
  public boolean isIgnored(String checkerKey, CheckedFile cFile) throws IOException {
    return isIgnored(checkerKey, cFile, null);
  }
  
  public boolean isIgnored(String checkerKey, CheckedFile cFile, Collection<String> predefinedExcludes) {
    
    // Check predefined excludes
    if (Util.notEmpty(predefinedExcludes)) {
      // An exact path match returns at once; otherwise each exclude is tried as a plain string
      // prefix, so "js/lib" matches both "js/lib/a.js" and "js/library.js".
      if (predefinedExcludes.contains(cFile.getRelativeFilePath())) {
        return true;
      } else {
        for (String exclude : predefinedExcludes) {
          if (cFile.getRelativeFilePath().startsWith(exclude)) {
            return true; // Excluded
          }
        }
      }
    }
    
    // Check excludes properties
    if (Util.isEmpty(checkerKey)) {
      // With no checker key there are no property rules to read, so only the predefined excludes
      // above could have matched.
      return false;
    }
    
    // Every value of every inner map is read below, so the sub-key that holds a rule makes no
    // difference.
    Map<String, Map<String, String>> subProps = this.properties.getSubProperties(checkerKey);
    if (Util.isEmpty(subProps)) {
      return false;
    }
    
    for (Map.Entry<String, Map<String, String>> subPropKv : subProps.entrySet()) {
      Map<String, String> props = subPropKv.getValue();
      
      for (String subPropValue : props.values()) {
        List<String> excludeRules = Util.splitToList(subPropValue, ",");
        
        for (String excludeRule : excludeRules) {
          // With rules "css/,img/a.png", the path "css/main.css" matches "css/" through the folder
          // branch, and "img/a.png" matches the second rule through contains.
          boolean ignored =
              // Ignored if the exclusion rule contains the path of the file to check
              excludeRule.contains(cFile.getRelativeFilePath())
                  // Ignored if the exclusion folder contains one of the files to check (excluded)
                  || excludeRule.endsWith("/") && cFile.getRelativeFilePath().startsWith(excludeRule);
          ;
          
          if (ignored) {
            LOGGER.info(MessageFormat.format("Ignore: \"{0}\" due to exclusion rule: \"{1}\"",
                                             cFile.getRelativeFilePath(),
                                             excludeRule));
            return true;
          }
        }
      }
    }
    
    // No rule matched in any sub-property.
    return false;
  }
}
