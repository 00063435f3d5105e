/*
 * Checks a set of per-language `.prop` files against each other. `main` gathers the files, either
 * from a directory tree or from the arguments, and loads them all into one `LangProperties`,
 * prefixing every key with its language. The constructor then indexes each key by property name
 * and language in `checkedPropertyMap`. `checkProperties` walks that index to report missing,
 * duplicated or inconsistent entries. It also tries formatting every English key in every
 * language, and collects each problem in a `CheckResult` that `main` validates.
 */
package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Helper class used to verify lang.prop files.
 * <p>
 * Several requirements are checked (see the implementation for the list).
 * Errors are logged and collected in the returned {@link CheckResult}.
 * </p>
 */
public class LangPropertiesChecker extends AbstractChecker {

  /**
   * @jcmsRevision $Revision: 122078 $
   */
  public static final String REVISION = "$Revision: 122078 $";

  // ---------------------------------------------------------------------------
  // STATIC METHODS
  // ---------------------------------------------------------------------------
  private static final Logger LOGGER = Logger.getLogger(LangPropertiesChecker.class);
  
  /**
   * Same usage output as the two-argument form, with no error line.
   */
  public static void usage(String[] args) {
    usage(args, null);
  }

  /**
   * Logs the optional error, then the two accepted call shapes, then every received argument
   * numbered from 1.
   */
  public static void usage(String[] args, String _error) {
    if (_error != null) {
      LOGGER.info("Error: " + _error);
    }
    LOGGER.info("Usage:");
    LOGGER.info("\t With exactly 1 argument:");
    LOGGER.info("\t\t " + LangPropertiesChecker.class.getSimpleName() + " langPropDirectory");
    LOGGER.info("\t With 2 or more arguments:");
    LOGGER.info("\t\t " + LangPropertiesChecker.class.getSimpleName() + " langPropFilePath1 ... langPropFilePathN");
    LOGGER.info("\t Got " + args.length + " arguments:");
    int i = 1;
    for (String arg : args) {
      LOGGER.info("\t\t " + (i++) + ". " + arg);
    }
  }

  /**
   * Main executable method.
   * <p>
   * If there is only one argument, the checker assumes it is a directory and checks every lang property file found in
   * it (ignoring {@code custom.prop}, {@code plugin.prop}, {@code junit.prop} and {@code build.prop}). With two or more
   * arguments, each argument is a lang property file. Otherwise the usage is logged.
   * </p>
   * 
   * @param args
   *          contains either the directory or the list of the property files to be checked
   * @throws IOException
   */
  public static void main(String[] args) throws IOException {
    // Console logging at INFO level is set up only when no appender already serves `LOGGER`, so an
    // existing log4j configuration is left in place.
    if (!Util.hasAppenderDefined(LOGGER)) {
      Logger.getRootLogger().getLoggerRepository().setThreshold(Level.INFO);
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }
    List<File> fileList = new ArrayList<File>();
    if (args.length == 1) {
      // Get all property files in the given directory
      File webappDir = new File(args[0]);
      if (!webappDir.isDirectory()) {
        usage(args, "'" + webappDir + "' is not a valid directory");
        return;
      }
      // Recursive listing. Directories are descended into unless their name matches one of the
      // listed build or VCS names. Files are kept only when named like a language file: `fr.prop`
      // and `en-GB.prop` pass, `fr_FR.prop` fails on the underscore, and `custom.prop`,
      // `plugin.prop`, `junit.prop` and `build.prop` are dropped.
      fileList = IOUtil.deepListFiles(webappDir, new FileFilter() {

        public boolean accept(File file) {
          if (file.isDirectory()) {
            if (file.getName().matches("(.svn|.git|bin|target|build|dist)")) {
              return false;
            }
            return true;
          }
          if (!file.getName().matches("[a-zA-Z-]{2,20}\\.prop")) { // Lang file names have 2 to 20 letters or dashes
            return false;
          }
          if (file.getName().matches("(custom|plugin|junit|build)\\.prop")) {
            return false;
          }
          return true;
        }

      });
    } else {
      // Each argument is a property file
      if (args.length < 2) {
        // Reached only with zero arguments, since exactly one argument takes the directory branch.
        usage(args, "Invalid arguments size");
        return;
      }
      for (int i = 0; i < args.length; i++) {
        fileList.add(new File(args[i]));
      }
    }
    // A `TreeSet` removes duplicate languages and sorts them, so the languages are listed in
    // alphabetical order in every error message.
    Set<String> langList = new TreeSet<String>();
    LangProperties langProp = new LangProperties();
    for (File propFile : fileList) {
      String propFileName = propFile.getName();
      // Explicit file arguments are not filtered when collected, so a name that doesn't look like
      // a language file is silently skipped here.
      if (!propFileName.matches("[a-zA-Z-]{2,20}\\.prop")) { // Lang file names have 2 to 20 letters or dashes
        continue;
      }
      // The language is the name before the first dot, e.g. `fr.prop` gives `fr`.
      String lang = propFileName.substring(0, propFileName.indexOf('.'));
      langList.add(lang);
      // Passing `fr.` as the prefix lets one `LangProperties` hold every language side by side,
      // which is the `lang.name` key shape that `keyPattern` splits in the constructor.
      langProp.load(propFile, lang + ".");
    }
    // The language list handed over is the sorted one, so the checker's loops visit languages in
    // that order.
    new LangPropertiesChecker(langProp, new ArrayList<String>(langList)).checkProperties().validate();
  }

  // ---------------------------------------------------------------------------
  // -- ATTRIBUTES
  // ---------------------------------------------------------------------------
  
  /** The default patternCompiler */
  protected final PatternCompiler compiler = new Perl5Compiler();
  /** The default patternMatcher */
  protected final PatternMatcher  matcher  = new Perl5Matcher();

  /**
   * Shared store of every loaded key; all checks read values from it with a `lang + "." + name`
   * key.
   */
  protected LangProperties        properties;
  /**
   * Languages each property is expected in; it drives the missing-language test and the order of
   * per-language output.
   */
  protected List<String>          langList;

  /**
   * `keyPattern` splits a key into language (group 1) and property name (group 2). `paramPattern`
   * captures the name that follows an opening brace in a value.
   */
  protected org.apache.oro.text.regex.Pattern keyPattern;
  protected org.apache.oro.text.regex.Pattern paramPattern;

  /**
   * For each property name (first key), counts how many times it is declared in each lang (second key). If the
   * property is declared only once in a lang, the count is {@code 1}.
   */
  protected LinkedHashMap<String, HashMap<String, Integer>> checkedPropertyMap = new LinkedHashMap<String, HashMap<String, Integer>>();

  // ---------------------------------------------------------------------------
  // -- CONSTRUCTOR
  // ---------------------------------------------------------------------------

  /**
   * Creates a checker for the given properties and languages.
   */
  public LangPropertiesChecker(LangProperties _properties, List<String> _langList) {
    properties = _properties;
    langList = _langList;
    try {
      // For languages `en` and `fr`, key `fr.menu.title` yields `fr` and `menu.title`. The name
      // stops at the first colon, space or tab.
      String keyRegExp = "^(" + Util.join(_langList, "|") + ")\\.([^: \\t]*)"; // e.g. ^(fr|en|de)\.([^: \t]*)
      keyPattern = compiler.compile(keyRegExp);
      paramPattern = compiler.compile("\\{([-0-9a-zA-Z_\\.]+)");
    } catch (MalformedPatternException e) {
      e.printStackTrace();
    }
    // Every loaded key is indexed up front, so `checkProperties` only reads `checkedPropertyMap`.
    for (Enumeration en = properties.keys(); en.hasMoreElements();) {
      addPropertyKey((String) en.nextElement());
    }
  }

  /**
   * Keys whose prefix is not one of the checked languages don't match `keyPattern` and are
   * ignored. Otherwise the count for that language is incremented: two `en.a` keys give `a ->
   * {en=2}`.
   */
  protected void addPropertyKey(String key) {
    if (key == null) {
      return;
    }
    if (matcher.contains(key, keyPattern)) {
      MatchResult res = matcher.getMatch();
      String lang = res.group(1);
      String propName = res.group(2);
      HashMap<String, Integer> propMap = checkedPropertyMap.get(propName);
      if (propMap == null) {
        propMap = new HashMap<String, Integer>();
      }
      Integer count = propMap.get(lang);
      propMap.put(lang, new Integer((count != null ? count.intValue() : 0) + 1));
      // Storing the map back is needed when it was just created; for an existing entry it replaces
      // the value with the same map.
      checkedPropertyMap.put(propName, propMap);
    }
  }

  /**
   * When true, `checkProperties` skips the per-property checks after the missing-language test.
   * The formatting test on English keys that follows the main loop still runs.
   */
  boolean checkOnlyMissingProperties = false;

  public void setCheckOnlyMissingProperties(boolean checkOnlyMissingProperties) {
    this.checkOnlyMissingProperties = checkOnlyMissingProperties;
  }
  
  // ---------------------------------------------------------------------------
  // -- CHECK METHODS
  // ---------------------------------------------------------------------------

  public CheckResult checkProperties() {
    // Runs every check and returns the collected errors; it does not stop at the first failure.
    LOGGER.info("Checking properties in following languages: " + Util.join(langList, " "));
    LOGGER.info(checkedPropertyMap.size() + " properties declared");
    CheckResult checkResult = new CheckResult();
    
    for (Map.Entry<String, HashMap<String, Integer>> entry : checkedPropertyMap.entrySet()) {
      String propertyName = entry.getKey();
      HashMap<String, Integer> propertyMap = entry.getValue();
      // Check for missing properties in propertyMap
      LinkedHashSet<String> missingLangList = new LinkedHashSet<String>();
      // A language counts as missing when the index has no entry for it under this property name.
      for (String lang : langList) {
        if (!propertyMap.containsKey(lang)) {
          missingLangList.add(lang);
        }
      }
      if (!missingLangList.isEmpty()) {
        saveError(checkResult, MessageFormat.format("Property ''{0}'' is missing in the following languages : {1}", propertyName, Util.join(missingLangList, ", ")), LOGGER);
      }
      // Missing properties are already handled
      if (checkOnlyMissingProperties) {
        // Later per-property checks only read languages not in `missingLangList`, so skipping here
        // loses nothing for missing languages.
        continue;
      }
      // Check for duplicated declaration of the property for the same language
      for (Map.Entry<String, Integer> propEntry : propertyMap.entrySet()) {
        String lang = propEntry.getKey();
        int count = propEntry.getValue();
        // Any count other than 1 means the same key was seen more than once for this language.
        if (count != 1) {
          saveError(checkResult, MessageFormat.format("Property ''{0}'' is defined {1} times ''{2}''", propertyName, count, lang), LOGGER);
        }
      }
      
      // Check parameters
      List<String> valueList = new ArrayList<String>();
      boolean hasParam = false;
      for (String lang : langList) {
        if (missingLangList.contains(lang)) {
          continue;
        }
        String value = properties.getProperty(lang + "." + propertyName);
        valueList.add(value);
        // Parses as `(!hasParam && no brace) ? false : true`, so the flag becomes true at the
        // first present value containing `{` and stays true. For values `Hi` and `{0}`: false,
        // then true.
        hasParam = !hasParam && value.indexOf("{") < 0 ? false : true;
      }
      if (hasParam) {
        // Parameter sets are compared only when at least one language uses a brace.
        boolean sameParams = checkParamValues(valueList);
        if (!sameParams) {
          // `errorSb` builds the short per-language summary for the error. `sb` collects each
          // language's parameters with its full value for the warning log.
          StringBuilder errorSb = new StringBuilder();
          StringBuilder sb = new StringBuilder();
          for (String lang : langList) {
            if (missingLangList.contains(lang)) {
              continue;
            }
            String value = properties.getProperty(lang + "." + propertyName);
            Set<String> paramSet = getParamSet(value);
            errorSb.append(", " + lang + ": (" + Util.join(paramSet, ",") + ")");
            sb.append("\t" + lang + ":" + " (" + Util.join(paramSet, ",") + ")  " + value + "\n");
          }
          String error = MessageFormat.format("Property ''{0}'' does not use the same parameter set in each language" + errorSb.toString() + ". See logs for more details.", propertyName);
          saveError(checkResult, error, LOGGER);
          LOGGER.warn(sb.toString());
        }
      }

      // Test alert.msg syntax
      if (propertyName.startsWith("alert.msg.")) {
        // For `alert.msg.mail.sent.text` the domain is `mail` and the name `sent`. The English
        // keys `alert.name.mail` and `alert.name.mail.sent` must then both exist.
        String[] result = extractAlertDomainAndName(propertyName);
        if (result == null) {
          saveError(checkResult, MessageFormat.format("Property ''{0}'' has not a valid structure. Cannot extract the alert domain and the alert name.", propertyName), LOGGER);
          // An unparseable alert key also skips the date and `$NAME$` checks for this property.
          continue;
        }
        String alertDomain = result[0];
        String alertName = result[1];
        String keyDomain = "alert.name." + alertDomain;
        String keyFull = "alert.name." + alertDomain + '.' + alertName;
        // Only the English declaration of the alert domain and name is required.
        if (!properties.containsKey("en." + keyDomain)) {
          saveError(checkResult, MessageFormat.format("Property ''{0}'' has no alert domain (should be ''{1}'')", propertyName, keyDomain), LOGGER);
        }
        if (!properties.containsKey("en." + keyFull)) {
          saveError(checkResult, MessageFormat.format("Property ''{0}'' has no alert domain.name (should be ''{1}'')", propertyName, keyFull), LOGGER);
        }
      }
      
      // Check if date format is correct, using two sample dates
      Date date = new Date(946684800000L);
      // Each date format found is applied to both sample dates; an empty result for either one is
      // reported.
      Date date2 = new Date(1356998300000L);

      for (String lang : langList) {
        if (missingLangList.contains(lang)) {
          continue;
        }
        String value = properties.getProperty(lang + "." + propertyName);
        
        // This local `matcher` shadows the ORO `matcher` field within this loop. For
        // `{0,date,dd/MM/yyyy}`, `group()` is the whole parameter and `group(1)` is `dd/MM/yyyy`.
        Matcher matcher = DATE_PARAMETER_PATTERN.matcher(value);
        while(matcher.find()) {
          String parameter = matcher.group();
          String dateFormat = matcher.group(1);
          try {
            // `SimpleDateFormat` throws `IllegalArgumentException` for a pattern letter it doesn't
            // know, e.g. `q` in `dd/qq`; the catch below turns that into an error.
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            String dateFormated = format.format(date);
            String dateFormated2 = format.format(date2);
            // An empty format such as `{0,date,}` matches the pattern, since the format part may
            // be empty, and produces an empty string, which is flagged here.
            if (Util.isEmpty(dateFormated) || Util.isEmpty(dateFormated2)) {
              saveError(checkResult, MessageFormat.format("Property ''{0}'' has invalid date format in ''{1}'' for parameter ''{2}'' : ''{3}'' "
                  + "Expecting non empty date formating, {4} was formatted as ''{5}'', {6} was formatted as ''{7}''", 
                  propertyName, lang, parameter, dateFormat, date, dateFormated, date2, dateFormated2), LOGGER);
            }
          } catch (Exception e) {
            String error = MessageFormat.format("Property ''{0}'' has invalid date format in ''{1}'' for parameter ''{2}'' : ''{3}'' - {4}", propertyName, lang, parameter, dateFormat, e.getMessage());
            saveError(checkResult, error, LOGGER);
            LOGGER.error(error, e);
          }
        }

      }

      // Check for $NAME$
      if (Util.getString(properties.getProperty("en." + propertyName), "").contains("$NAME$")) {
        LinkedHashSet<String> missingNameList = new LinkedHashSet<String>();
        StringBuilder sb = new StringBuilder();
        for (String lang2 : langList) {
          if (missingLangList.contains(lang2)) {
            continue;
          }
          String value2 = properties.getProperty(lang2 + "." + propertyName);
          // Only languages present for this property are tested; each one lacking `$NAME$` is
          // listed in the error and logged with its value.
          if (!value2.contains("$NAME$")) {
            missingNameList.add(lang2);
            sb.append("\t" + lang2 + ": " + value2 + "\n");
          }
        }
        if (sb.length() != 0) {
          saveError(checkResult, MessageFormat.format("Property ''{0}'' does not contain expected '$NAME$' in the following languages : {1}. See logs for more details.", propertyName, Util.join(missingNameList, ", ")), LOGGER);
          LOGGER.warn(sb.toString());
        }
        
      }
    }
    // Builds three ten-slot argument arrays, filled with 0, 1 and 42 respectively. Arrays use
    // identity equality, so the set keeps all three.
    Set<Object[]> fakeParamsSet = new LinkedHashSet<Object[]>();
    for (Object dummyValue : new Object[] {0, 1, 42}) {
      Object[] params = new Object[10];
      for (int i = 0 ; i < params.length; i++) {
        params[i] = dummyValue;
      }
      fakeParamsSet.add(params);
    }
    // Keys come back with their `en.` prefix, which `substring(3)` strips so the bare name can be
    // looked up per language.
    for (Map.Entry<String, String> entry : properties.getProperties("en.").entrySet()) {
      String key = entry.getKey().substring(3);
      String value = entry.getValue();
      Set<String> paramSet = getParamSet(value);
      // Only a value that is exactly one brace group of letters, such as `{name}`, is formatted
      // with named arguments, e.g. `name -> "fake 'name' param value"`. Every other value is
      // formatted with the positional fake arrays.
      if (value.matches("\\{[a-zA-Z]*\\}")) {
        Map<String, String> args = new HashMap<String, String>();
        for(String param : paramSet) {
          args.put(param, "fake '" + param + "' param value");
        }
        for (String lang : langList) {
          try {
            // Any exception handed back by `popLastFormatException` is rethrown, so recorded and
            // thrown format failures end up in the same catch and error.
            properties.getExplicitLangProperty(key, lang, args);
            Exception exception = properties.popLastFormatException();
            if (exception != null) {
              throw exception;
            }
          } catch (Throwable e) {
            String error = MessageFormat.format("Property ''{0}'' could not be formatted properly in ''{1}'' - {2}", key, lang, e.getMessage());
            saveError(checkResult, error, LOGGER);
            LOGGER.error(error, e);
          }
        }
      } else {
        for (Object[] params : fakeParamsSet) {
          for (String lang : langList) {
            try {
              properties.getExplicitLangProperty(key, lang, params);
              Exception exception = properties.popLastFormatException();
              if (exception != null) {
                throw exception;
              }
            } catch (Throwable e) {
              // `params[0]` tells which of the three fake arrays (0, 1 or 42) failed.
              String error = MessageFormat.format("Property ''{0}'' could not be formatted properly with fake param ''{1}'' in ''{2}'' - {3}", key, params[0], lang, e.getMessage());
              saveError(checkResult, error, LOGGER);
              LOGGER.error(error, e);
            }
          }
        }
      }
    }

    // Holds every error saved during this call; none are raised as exceptions here.
    return checkResult;
  }
  
  /**
   * Matches date parameters of a message, such as <code>{0,date,dd/MM/yyyy}</code>.
   */
  public static final Pattern DATE_PARAMETER_PATTERN = Pattern.compile("\\{\\d,date,([^\\{]*)\\}");

  /**
   * Extract the alert domain and alert name from a property key.
   * 
   * @param key
   *          an alert message property key starting with "alert.msg."
   * @return an array of size 2; the first cell contains the alert domain, the
   *         second the alert name.<br/>
   *         If it does not contain at least two dots after the "alert.msg."
   *         (ex: "alert.msg.domain.name.msg"), it returns <code>null</code>
   */
  private String[] extractAlertDomainAndName(String key) {
    // Strips the prefix: `alert.msg.mail.sent.text` leaves `mail.sent.text`.
    String subStr = key.substring("alert.msg.".length());
    int firstDot = subStr.indexOf(".");
    if (firstDot < 0) {
      return null;
    }
    // A second dot is required, so `alert.msg.mail.sent` with nothing after the name returns
    // `null`.
    int secondDot = subStr.indexOf(".", firstDot + 1);
    if (secondDot < 0) {
      return null;
    }
    // Text before the first dot is the domain and text between the first two dots is the name;
    // anything after the second dot is ignored.
    String alertDomain = subStr.substring(0, firstDot);
    String alertName = subStr.substring(firstDot + 1, secondDot);
    return new String[] { alertDomain, alertName };
  }
  
  /**
   * Compares each value's parameter set with the previous value's and returns false at the first
   * difference. An empty or single-value list returns true.
   */
  private boolean checkParamValues(List<String> _allValueList) {
    Set<String> lastParamSet = null;
    for (String value : _allValueList) {

      Set<String> currentParamSet = getParamSet(value);
      // Compare with last parameter set
      if (lastParamSet != null && !Util.isSameContent(currentParamSet, lastParamSet)) {
        return false;
      }
      lastParamSet = currentParamSet;
    }
    return true;
  }
  
  /**
   * Collects the names after each `{`, made of letters, digits, `-`, `_` and `.`. For example,
   * `{0} of {1,number}` gives `0` and `1`, `{user.name}` gives `user.name`, and repeats collapse
   * in the set.
   */
  private Set<String> getParamSet(String _value) {
    PatternMatcherInput pInput = new PatternMatcherInput(_value);
    Set<String> paramSet = new HashSet<String>();
    while (matcher.contains(pInput, paramPattern)) {

      MatchResult result = matcher.getMatch();
      String param = result.group(1);
      paramSet.add(param);

      // Continue after the current match
      pInput.setBeginOffset(pInput.getMatchEndOffset());
    }
    return paramSet;
  }

}
