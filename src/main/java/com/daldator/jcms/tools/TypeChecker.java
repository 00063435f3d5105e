/*
 * Checks that content type definitions under the webapp's WEB-INF/data/types folder give a label
 * and description for each expected language, either in the XML itself or in the loaded language
 * properties. main builds the language list and a LangProperties from the webapp's .prop files,
 * then check parses each XML file and hands it to checkLanguage. checkLanguage chooses the
 * elements to inspect from the file name and calls checkElementLanguage for each label and
 * description. checkElementLanguage records each missing mandatory value as an error in the
 * CheckResult shared by the whole run. A parse or check failure in one file is recorded too and
 * does not stop the scan.
 */
package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.jcms.TypeUtil;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Type and tab locales checker.
 */
public class TypeChecker extends AbstractChecker {

  public static final String REVISION = "$Revision: 83052 $";

  private static final Logger LOGGER = Logger.getLogger(TypeChecker.class);

  private static final String XPATH_TYPE = "/type";
  private static final String XPATH_TITLE = "/type/title";

  private static final String XPATH_FIELD = "/type/fields/field";
  private static final String XPATH_TAB = "/type/tabs/tab";
  /**
   * Absolute XPath expressions evaluated against a parsed document; the template path only matches
   * documents whose root is templates, so it is used only for -templates.xml files.
   */
  private static final String XPATH_TEMPLATE = "/templates/template";

  // --------------------------------------------------------------------------

  /**
   * Check locales in types.
   * 
   * @param webappDir Runtime directory
   * @param langProperties Locales properties
   * @param expectedLanguages Expected languages (e.g. <code>fr</code>, <code>en</code>)
   * @return Result of locales check
   * @throws IOException
   */
  public static CheckResult check(File webappDir, LangProperties langProperties, List<String> expectedLanguages) throws IOException {
    LOGGER.info("Start checking types...");
    long startTime = System.currentTimeMillis();
    CheckResult res = new CheckResult();
    // With no languages there is nothing to compare, so an empty list is reported as a single
    // error and no files are read.
    if (Util.isEmpty(expectedLanguages)) {
      saveError(res, "Expected languages must not be empty!", LOGGER);
      return res;
    }
    // Type definitions are looked up relative to the webapp root, and only files ending in .xml
    // are listed.
    File rootTypes = new File(webappDir, "WEB-INF/data/types");
    SuffixFileFilter filter = new SuffixFileFilter(".xml");
    List<File> listTypes = IOUtil.deepListFiles(rootTypes, filter, false);
    for (File typeFile : listTypes) {
      LOGGER.debug("check " + IOUtil.getRelativePath(rootTypes, typeFile));
      // Each file has its own try block, so a parse or XPath failure is recorded in the result and
      // the remaining types are still checked.
      try {
        Document typeDoc = XmlUtil.getDocument(typeFile);
        boolean hasLanguages = checkLanguage(res, langProperties, expectedLanguages, typeDoc, typeFile);
        if (!hasLanguages) {
        }
      } catch (Exception e) {
        String errorMessage = MessageFormat.format("An exception occured while parsing {0} - {1}", typeFile, e.getMessage());
        saveError(res, errorMessage, LOGGER);
        LOGGER.error(errorMessage, e);
      }
    }
    long endTime = System.currentTimeMillis();
    long time = endTime - startTime;
    // The count is the size of the full listing, so it includes test and extension files that
    // checkLanguage skipped.
    LOGGER.info(listTypes.size() + " types in " + time + " ms");
    return res;
  }

  // --------------------------------------------------------------------------

  private static boolean checkLanguage(CheckResult res, LangProperties langProperties,
                                       List<String> expectedLanguages, Document typeDoc, File typeFile) throws JDOMException {
    // Returns false once a group of checks finds a missing mandatory value; each failure is
    // already added to res by checkElementLanguage, so the boolean is only a summary.
    String name = typeFile.getName();
    boolean typeHasLanguages = true;
    
    // Any name containing Test anywhere, e.g. MyTestType.xml, passes without being inspected;
    // names ending in Extension.xml are skipped the same way below.
    if (name.indexOf("Test") >= 0) {
      LOGGER.debug("Skip type " + name);
      return true;
    }
    
    if (name.endsWith("Extension.xml")) {
      LOGGER.debug("Skip extension " + name);
      return true;
    }
    
    // Check all cases
    if (name.endsWith("-templates.xml")) {
      // The type name is the file name before the suffix, e.g. Article-templates.xml gives
      // Article; each template key joins the usage and name attributes, e.g. usage box and name
      // default give box.default.
      String shortName = name.substring(0, name.indexOf("-templates.xml"));
      for (Element templateElement : (List<Element>) (List) XmlUtil.getNodeList(typeDoc, XPATH_TEMPLATE)) {
        String templateName = templateElement.getAttributeValue("name");
        String templateUsage = templateElement.getAttributeValue("usage");
        String templateKey = templateUsage + "." + templateName;

        // Check templates
        String propLabel = TypeUtil.getTypeTemplateLabelProperty(shortName, templateKey);
        // Labels are mandatory and descriptions optional; every template is checked before
        // returning, so missing labels are reported for all templates, not just the first.
        if (!checkElementLanguage(res, templateElement, "label",
                                  langProperties, expectedLanguages, propLabel, true,
                                  "template " + templateKey + " label", name)) {
          typeHasLanguages = false;
        }

        // Specific: check templates description
        String propDescription = TypeUtil.getTypeTemplateDescriptionProperty(shortName, templateKey);
        if (!checkElementLanguage(res, templateElement, "description",
            langProperties, expectedLanguages, propDescription, false,
            "template " + templateKey + " description", name)) {
          typeHasLanguages = false;
        }
      }
      if (!typeHasLanguages) {
        return false;
      }
    } else {
      // For plain type files the type name comes from the root element's name attribute, not from
      // the file name.
      String shortName = typeDoc.getRootElement().getAttributeValue("name");

      // Check type
      Element typeElement = (Element) XmlUtil.getSingleNode(typeDoc, XPATH_TYPE);
      String propLabel = TypeUtil.getTypeLabelProperty(shortName);
      // Type label, type description, title label and title description are checked in that order,
      // and the first failure ends the check, so later elements of the file are not reported.
      if (!checkElementLanguage(res, typeElement, "label", langProperties,
                                expectedLanguages, propLabel, true, "type label", name)) {
        return false;
      }

      // Check type's description
      String propDesc = TypeUtil.getTypeDescriptionProperty(shortName);
      if (!checkElementLanguage(res, typeElement, "description", langProperties,
                                expectedLanguages, propDesc, false, "type description", name)) {
        return false;
      }

      // Check title
      Element titleElement = (Element) XmlUtil.getSingleNode(typeDoc, XPATH_TITLE);
      String propTitleLabel = TypeUtil.getTypeTitleLabelProperty(shortName);
      if (!checkElementLanguage(res, titleElement, "label", langProperties,
                                expectedLanguages, propTitleLabel, true, "title label", name)) {
        return false;
      }

      String propTitleDescription = TypeUtil.getTypeTitleDescriptionProperty(shortName);
      if (!checkElementLanguage(res, titleElement, "description",
                                langProperties, expectedLanguages,
                                propTitleDescription, false, "title description", name)) {
        return false;
      }

      // Check fields
      boolean hasLangError = false;
      // Every field is checked before returning, so all missing field labels are reported
      // together; fields without a name attribute are ignored.
      for (Element fieldElement : (List<Element>) (List) XmlUtil.getNodeList(typeDoc, XPATH_FIELD)) {
        String fieldName = fieldElement.getAttributeValue("name");
        if (fieldName == null) {
          continue;
        }
        String propFieldLabel = TypeUtil.getTypeFieldLabelProperty(shortName, fieldName);
        if (!checkElementLanguage(res, fieldElement, "label", langProperties,
                                  expectedLanguages, propFieldLabel, true, fieldName + " label", name)) {
          hasLangError = true;
        }
        String propFieldDesc = TypeUtil.getTypeFieldDescriptionProperty(shortName, fieldName);
        if (!checkElementLanguage(res, fieldElement, "description",
                                  langProperties, expectedLanguages,
                                  propFieldDesc, false, fieldName + " description", name)) {
          hasLangError = true;
        }
      }
      if (hasLangError) {
        return false;
      }

      // Check tabs
      hasLangError = false;
      // Tabs are keyed by their id attribute and only their label is checked; tabs without an id
      // are skipped.
      for (Element tabElement : (List<Element>) (List) XmlUtil.getNodeList(typeDoc, XPATH_TAB)) {
        String tabId = tabElement.getAttributeValue("id");
        if (tabId == null) {
          continue;
        }
        String propLabelTab = TypeUtil.getTypeTabLabelProperty(shortName, tabId);
        if (!checkElementLanguage(res, tabElement, "label", langProperties,
                                  expectedLanguages, propLabelTab, true, "tab " + tabId + " label", name)) {
          hasLangError = true;
        }
      }
      if (hasLangError) {
        return false;
      }
    }

    return true;
  }

  /**
   * For each expected language, a value counts as present if XmlUtil.getLangChildText yields text
   * or the properties hold the key lang.propKey, e.g. fr. followed by propKey. A missing mandatory
   * value records one error and returns false without checking the remaining languages.
   */
  private static boolean checkElementLanguage(CheckResult res, Element element, String childName,
                                              LangProperties langProperties, List<String> expectedLanguages,
                                              String propKey, boolean isMandatory, String logCtx,
                                              String file) throws JDOMException {
    for (String lang : expectedLanguages) {
      String valueSrcXml = XmlUtil.getLangChildText(element, childName, lang);
      String valueSrcProp = langProperties.getProperty(lang + "." + propKey, null);

      if (valueSrcXml == null && valueSrcProp == null) {
        if (isMandatory) {
          // Arguments map as {0} context, {1} language, {2} file name and {3} property key;
          // doubled single quotes are MessageFormat's escape for a literal quote, so language and
          // key appear in single quotes.
          String errMsg = MessageFormat.format("{2} Missing {0} in ''{1}'' (checked in both XML and property ''{3}'')", logCtx, lang, file, propKey);
          saveError(res, errMsg, LOGGER);
          return false;
        } else {
          return true;
        }
      }
    }
    return true;
  }

  // --------------------------------------------------------------------------

  static void usage() {
    LOGGER.info("Usage: " + TypeChecker.class.getSimpleName() + " webapp_dir");
  }

  public static void main(String[] args) throws Exception {
    // Configure logger
    if (!Util.hasAppenderDefined(LOGGER)) {
      // Console logging is set up only when this logger has no appender, with the root at WARN and
      // this class at INFO so the progress and timing lines still print.
      Logger.getRootLogger().setLevel(Level.WARN);
      LOGGER.setLevel(Level.INFO);
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }
    
    // Check arguments
    if (args.length != 1) {
      usage();
      return;
    }

    File fWebapp = new File(args[0]);
    if (!fWebapp.exists()) {
      LOGGER.error("Bad webapp directory " + fWebapp);
      return;
    }

    // Load locales
    File[] listFiles = new File(fWebapp, "WEB-INF/daldator/languages/").listFiles(new FilenameFilter() {

      @Override
      public boolean accept(File dir, String name) {
        // Accepts names such as fr.prop or pt-BR.prop: two to twenty letters or hyphens followed
        // by .prop, so the name holds exactly one dot.
        return name.matches("[a-zA-Z-]{2,20}\\.prop");
      }
    });
    // File.listFiles returns null when the languages path is not a readable directory.
    if (listFiles == null) {
      LOGGER.error("Cannot read languages directory in " + fWebapp);
      return;
    }
    List<String> listLang = new ArrayList<String>();
    LangProperties langProperties = new LangProperties();
    for (File file : listFiles) {
      String name = file.getName();
      // The part before the dot, lowercased, is both the language code and the key prefix, e.g.
      // pt-BR.prop loads its keys under pt-br. and adds pt-br, matching the lang plus dot plus
      // propKey lookup in checkElementLanguage.
      String appendKey = name.substring(0,
                                        name.indexOf('.')).toLowerCase();
      langProperties.load(file, appendKey + ".");
      listLang.add(appendKey);
    }

    // Check
    check(fWebapp, langProperties, listLang).validate();
  }
}
