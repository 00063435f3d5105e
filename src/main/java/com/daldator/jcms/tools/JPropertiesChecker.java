/*
 * Checks webapp properties for two problems and records them in one CheckResult: icon properties
 * whose file does not exist, and editable plugin labels whose help label uses the ".h" suffix
 * instead of ".help". main sets up console logging when none exists, checks that the directory
 * argument exists, and runs checkAll. Properties come from loadProperties and
 * loadLanguageProperties; CHANNEL, when non-null, supplies a switch for the icon check and
 * resolves icon paths.
 */
package com.daldator.jcms.tools;

import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public class JPropertiesChecker extends AbstractChecker {
  public static final String JPROPERTIES_CHECKER_CHECK_ICONS_ENABLED = "jpropertiesChecker.check-icons.enabled";

  public static final String REVISION = "$Revision: 107554 $";

  private static final Logger LOGGER = Logger.getLogger(JPropertiesChecker.class);

  // ==================================================
  // Main method
  // ==================================================

  public static void main(String[] args) throws IOException {
    if (!Util.hasAppenderDefined(LOGGER)) {
      Logger root = Logger.getRootLogger();
      // The repository threshold drops events below INFO for every logger, not only this one.
      root.getLoggerRepository().setThreshold(Level.INFO);
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }

    // Only args[0] is used; any extra arguments are ignored.
    if (args.length < 1) {
      LOGGER.error("Usage: JPropertiesChecker <webappDir>");
      return;
    }
    File webappDir = new File(args[0]);
    if (!webappDir.exists()) {
      LOGGER.error("webappDir not found: " + webappDir);
      return;
    }

    checkAll(webappDir).validate();
  }
  
  // ==================================================
  // Check API
  // ==================================================

  public static CheckResult checkAll(File webappDir) {
    LOGGER.info("Starting checks for .prop issues...");
    CheckResult result = new CheckResult();
    
    // Both checks always run in turn; an IOException in the icon check is only logged and adds no
    // error to the result.
    checkIcons(webappDir, result);
    checkEditableProperties(webappDir, result);
    
    LOGGER.info(result.getErrorCount() + " issue(s) were found");
    
    return result;
  }


  private static void checkIcons(File webappDir, CheckResult result) {
    // Skipped only when CHANNEL is set and the property is false; the default true keeps the check
    // on when the property is absent.
    if (CHANNEL != null && !CHANNEL.getBooleanProperty(JPropertiesChecker.JPROPERTIES_CHECKER_CHECK_ICONS_ENABLED, true)) {
      return;
    }
    try {
      long time = System.currentTimeMillis();

      Set set = loadProperties(webappDir).entrySet();

      Iterator iter = set.iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();

        String key = ((String) entry.getKey());

        // Keys such as "icon.edit" or "foo.icon" are checked, while keys starting with
        // "jcmsplugin.smartphone" are skipped even when they match.
        if ((key.startsWith("icon.") || key.endsWith(".icon")) && !key.startsWith("jcmsplugin.smartphone")) {
          // A colon at index 0 does not count as a scheme, so such a value is still checked as a
          // path.
          String relativePath = ((String) entry.getValue());
          // Values with a scheme (e.g. URLs) are not local files
          if(relativePath.indexOf(':') > 0) {
            continue;
          }
          // Run from the command line there is no channel: the path is then resolved in webappDir.
          if (!new File(CHANNEL != null ? CHANNEL.getRealPath(relativePath) : new File(webappDir, relativePath).getPath()).exists()) {
            // The loop continues after a miss, so every missing icon file is reported, each as its
            // own error.
            saveError(result, MessageFormat.format("Icon prop \"{0}\": file not found: \"{1}\" ", key, relativePath), LOGGER);
          }
        }
      }

      long time2 = System.currentTimeMillis();
      long duration = time2 - time;
      // The count covers every loaded property, not only the icon ones.
      LOGGER.info(set.size() + " properties parsed in " + duration + " ms");
    } catch (IOException ex) {
      LOGGER.error(ex, ex);
    }
  }
  
  /**
   * <p>Reports every 'jcmsplugin.xxx' property having an 'en' label whose help label
   * is defined in the en language file as 'jcmsplugin.xxx.h' instead of 'jcmsplugin.xxx.help'</p>
   * 
   * <p>The code can only work with the 'en' version of editable labels</p> 
   * 
   * @param webappDir the webapp directory
   * @param result the result receiving the errors
   * @return the given result
   */
  private static CheckResult checkEditableProperties(File webappDir, CheckResult result) {

    // Load properties
    LangProperties langProps = null;
    // Null marks a failed load: if loadLanguageProperties throws, editableProps is never assigned
    // and the first error message below is the one recorded.
    LangProperties editableProps = null;
    try {
      langProps = loadLanguageProperties(webappDir);
      editableProps = loadProperties(webappDir);
    } catch (IOException e) {
      LOGGER.error(e, e);
    }
    
    if (editableProps == null) {
      saveError(result, "Could not load properties for this test", LOGGER);
    } else if (langProps == null) {
      saveError(result, "Could not load Lang properties for this test", LOGGER);
    } else {
      
      for (Map.Entry entry : (Set<Map.Entry>) (Set) editableProps.entrySet()) {
        
        String key = Util.getString(entry.getKey(),"");
        // For key "jcmsplugin.foo.title" with a non-empty "en.jcmsplugin.foo.title", the check
        // looks for "en.jcmsplugin.foo.title.h"; when present, it reports that
        // "jcmsplugin.foo.title.help" was expected.
        if (key.startsWith("jcmsplugin.") && Util.notEmpty(langProps.get("en." + key))) {
          
          // Compute error
          String helpPropKey = key + ".h";
          // Keys without a short ".h" variant are correct and skipped, whether or not a ".help"
          // label exists.
          if (!langProps.containsKey("en." + helpPropKey)) {
            continue;
          }
          String expected = key + ".help";
          saveError(result, MessageFormat.format("Bad property for this help label for this editable property \"{0}\". Expected \"{1}\", but was \"{2}\"", 
                                                 key, expected, helpPropKey), LOGGER);
        }
        
      }
    }
    
    // The same result object that was passed in, now holding any added errors.
    return result;
  }
}
