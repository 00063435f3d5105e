/*
 * Static helper that turns a level parameter into an Alert.Level for both parameter parsers. The
 * private constructor prevents instances.
 */
package com.daldator.jcms.alert.openapi;

import com.daldator.jcms.alert.Alert;
import com.daldator.util.Util;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * helper class for alert REST resource
 */
public class AlertResourceUtil {
   static final Logger logger = Logger.getLogger(AlertResourceUtil.class);

   private AlertResourceUtil() {
   }
   
   /**
    * The text is matched against each level's key ignoring case, and the first match wins. Empty
    * input throws at once.
    */
   protected static Alert.Level getLevel(String levelTmp) throws Exception {
      if(Util.isEmpty(levelTmp)) {
         throw new Exception("level parameter must not be empty");
      }
      Alert.Level level = null;
      // compute level
      for (Alert.Level l : Alert.Level.values()) {
         if (l.getKey().equalsIgnoreCase(levelTmp)) {
            level = l;
            break;
         }
      }

      if (level == null) {
         // When nothing matches, all level keys joined by ", " go into the exception message.
         String levelNames = Arrays.asList(Alert.Level.values()).stream().map(item->item.getKey()).collect(Collectors.joining(", "));
         throw new Exception("level parameter must not be one of " + levelNames);
      }
      return level;

   }
}
