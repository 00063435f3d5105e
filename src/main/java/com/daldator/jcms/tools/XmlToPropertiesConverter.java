/*
 * Command-line tool that moves I18N labels out of XML files whose root element is type, templates
 * or workflow and into per-language .prop files. main validates options and directories, sets the
 * four mode flags on one instance, then calls processDirectory for each root directory.
 * processDirectory finds XML files under WEB-INF and hands each to processFile. processFile parses
 * the file, lets processXml strip labels into a language-to-properties map (keys built by
 * getElementPropertyName), then writes that map with updateLangProperties before rewriting the XML
 * with updateXmlFile. The flags must be set before processDirectory runs, since every write step
 * reads them.
 */
package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;

/**
 * Extracts the I18N labels of type, templates and workflow XML files
 * into the language properties files.
 */
public class XmlToPropertiesConverter {

  private static final Logger logger = Logger.getLogger(XmlToPropertiesConverter.class);

  /**
   * Mode flags read by the write steps: dryRun suppresses every file write and only logs, while
   * the others default to true and are switched off by the command-line options in main.
   */
  boolean dryRun       = false;
  boolean backupFiles  = true;
  boolean appendComment = true;
  boolean updateXmlFiles = true;

  /**
   * Exit status 
   */
  public static final int STATUS_OK = 0;
  /**
   * Passed to usage for unparsable options, a missing directory argument, or a path that does not
   * exist or is not a directory.
   */
  public static final int STATUS_BAD_PARAMETERS = 1;
  /**
   * Used by main when at least one root directory was skipped by processDirectory.
   */
  public static final int STATUS_ERROR = 2;

  /**
   * Returns false only when rootDir is skipped, either for lacking WEB-INF or for holding several
   * plugin entries; a directory where nothing was converted still returns true.
   */
  public boolean processDirectory(File rootDir) {

    final File webInfDir = new File(rootDir, "WEB-INF");
    if (!webInfDir.exists()) {
      logger.warn("Skip directory " + rootDir + " as it does not seem to be the root of a webapp or plugin (expected a WEB-INF directory).");
      return false;
    }

    final File pluginsDir = new File(rootDir, "WEB-INF/plugins");
    // listFiles returns null when the path is not a readable directory, so a missing or unreadable
    // plugins folder is treated like a plain webapp with no plugin.
    final File[] pluginDirs = pluginsDir.exists() ? pluginsDir.listFiles() : null;
    // Every entry counts here, files as well as folders, so a stray file beside the one plugin
    // folder also causes the skip.
    if (pluginDirs != null && pluginDirs.length > 1) {
      logger.warn("Skip directory " + rootDir + " as it contains more than one plugin directory which is not supported.");
      return false;
    }

    String pluginName = null;
    // With exactly one entry its name becomes the plugin name, which later selects the plugin's
    // own languages folder instead of the webapp one.
    if (pluginDirs != null && pluginDirs.length == 1) {
      pluginName = ((File) Util.getFirst(pluginDirs)).getName();
    }
    
    if (pluginName == null) {
      logger.info("Processing JCMS directory " + rootDir);
    } else {
      logger.info("Processing " + pluginName + " directory " + rootDir);
    }

    int count = 0;
    // The search is recursive: TrueFileFilter lets it descend into every subdirectory of WEB-INF,
    // and only names ending in .xml are kept.
    final Collection<File> files = FileUtils.listFiles(webInfDir, new SuffixFileFilter(".xml"), TrueFileFilter.INSTANCE);
    for (File xmlFile : files) {
      // The count only includes files where properties were extracted or the XML was changed;
      // skipped or failing files return false.
      final boolean xmlFileModified = processFile(rootDir, xmlFile, pluginName);
      if (xmlFileModified) {
        count++;
      }
    }
    logger.info(count + " file(s) processed and converted.");
    logger.info("");

    return true;
  }


  /**
   * Returns true when language files or the XML document were changed. Any exception while parsing
   * or writing is logged and turns into false, so one bad file does not stop the directory loop.
   * Language files are written before the XML, so a failure in the properties step leaves the XML
   * with its labels intact.
   */
  private boolean processFile(File rootDir, File xmlFile, String pluginName) {

    logger.debug("-------------------------------------------------------------------------");

    // The limit is 50 * 1000 = 50000 bytes; a 50001-byte file is skipped without being parsed.
    if (xmlFile.length() > (50 * 1000)) {
      logger.info("	* Skipping XML file which exceed 50000bytes (" + xmlFile.length() + "bytes), too large to be a supported file, even TestType.xml is smaller than that :) - " + xmlFile);
      return false;
    }

    // Mapping files and the plugin descriptor are rejected by name before parsing, since both end
    // in .xml and would otherwise be read.
    if (xmlFile.getName().endsWith(".hbm.xml")) {
      logger.debug("	* Skipping HBM XML file - " + xmlFile);
      return false;
    }

    if (xmlFile.getName().equals("plugin.xml")) {
      logger.debug("	* Skipping Plugin XML file - " + xmlFile);
      return false;
    }

    boolean updateXMLFile = false, updateLangFiles = false;
    try {
      // Parse the XML file and read its root element
      final Document document = XmlUtil.getDocument(xmlFile);
      final Element rootElement = document.getRootElement();
      final String rootElementName = rootElement.getName();

      final boolean isType = "type".equals(rootElementName);
      final boolean isTemplates = "templates".equals(rootElementName);
      final boolean isWorkflow = "workflow".equals(rootElementName);

      // Only the three root names produce keys in getElementPropertyName; any other root,
      // including a namespaced one whose local name differs, is left untouched.
      if (!isType && !isTemplates && !isWorkflow) {
        logger.info("	* Skipping unsupported XML file " + xmlFile);
        return false;
      } 

      logger.info("	* Processing XML file " + xmlFile);

      // Collect the I18N properties by language
      final HashMap<String, JProperties> propertiesByLang = new HashMap<String, JProperties>();

      // Mutates the parsed document in memory and fills the map; nothing reaches disk until the
      // two steps below.
      updateXMLFile = processXml(xmlFile, document, propertiesByLang);

      // Update the lang properties files
      updateLangFiles = Util.notEmpty(propertiesByLang);
      if (updateLangFiles) {
        final File languagesDir;
        // Plugins keep their language files inside their own folder; the core webapp uses the
        // shared languages folder.
        if (pluginName != null) {
          languagesDir = new File(rootDir, "WEB-INF/plugins/" + pluginName + "/properties/languages/");
        } else {
          languagesDir = new File(rootDir, "WEB-INF/daldator/languages/");
        }
        updateLangProperties(xmlFile, languagesDir, propertiesByLang);
      } else {
        logger.debug("No I18N properties extracted.");
      }
      
      // Log & update XML file
      if (updateXMLFile) {
        // Reached even with -noXmlUpdate; updateXmlFile then returns early, but the file still
        // counts as converted.
        updateXmlFile(xmlFile, document);
      } else {
        logger.debug("XML not modified.");
      }

    } catch (Exception e) {
      logger.warn("An exception occured during processing of xml file " + xmlFile, e);
      return false;
    }

    return updateLangFiles || updateXMLFile;
  }

  /**
   * Walks every element and handles two label forms. An element carrying xml:lang is removed and
   * its text goes to that language under the element's key. An element carrying valueList gives
   * each labelList attribute a key with the .labelList suffix, and those attributes are removed.
   * Returns true if anything was removed.
   */
  private boolean processXml(File xmlFile, Document document, final HashMap<String, JProperties> propertiesByLang) throws Exception {

    final Element rootElement = document.getRootElement();
    boolean updated = false;
    
    // Traverse the XML document
    for (Iterator<Element> iter = document.getDescendants(new ElementFilter()); iter.hasNext();) {
      final Element element = iter.next();

      // Only the attribute in the reserved XML namespace (xml:lang) matches; a plain lang
      // attribute with no prefix is ignored.
      final Attribute xmlLangAttr = element.getAttribute("lang", Namespace.XML_NAMESPACE);
      if (xmlLangAttr != null) {
        final String lang = xmlLangAttr.getValue();
        JProperties jprops = propertiesByLang.get(lang);
        if (jprops == null) {
          jprops = new JProperties();
          propertiesByLang.put(lang, jprops);
        }
        // getValue joins the text of the element and all its descendants. The key is computed
        // before the removal below, because afterwards the element no longer has a parent chain to
        // walk.
        jprops.put(getElementPropertyName(xmlFile, rootElement, element), element.getValue());
        // Removing through the iterator is what keeps the JDOM descendant iteration valid while
        // the tree is being changed.
        iter.remove();  // remove the element from the XML document
        updated = true;
      }
      
      if (element.getAttribute("valueList") != null) {
        final List<Attribute> attributes = element.getAttributes();
        final List<Attribute> toRemoveList = new ArrayList<Attribute>();
        final Attribute labelListAttr = element.getAttribute("labelList");
        if (labelListAttr != null) {
          toRemoveList.add(labelListAttr);
          // The labelList attribute without language suffix holds the English label list
          JProperties enProps = propertiesByLang.get("en");
          if (enProps == null) {
            enProps = new JProperties();
            propertiesByLang.put("en", enProps);
          }
          enProps.put(getElementPropertyName(xmlFile, rootElement, element) + ".labelList", labelListAttr.getValue());
        }
        // Removal is deferred to the loop below: removing inside this loop would change the live
        // attribute list being iterated.
        for (Attribute attr : attributes) {
          final String attrName = attr.getName();
          if (!attrName.startsWith("labelList_")) {
            continue;
          }
          toRemoveList.add(attr);
          // The language is whatever follows the prefix, e.g. labelList_fr gives "fr"; a bare
          // "labelList_" would give an empty language code.
          final String lang = attrName.substring("labelList_".length());
          JProperties jprops = propertiesByLang.get(lang);
          if (jprops == null) {
            jprops = new JProperties();
            propertiesByLang.put(lang, jprops);
          }
          jprops.put(getElementPropertyName(xmlFile, rootElement, element) + ".labelList", attr.getValue());
        }

        for (Attribute attrToRemove : toRemoveList) {
          element.removeAttribute(attrToRemove);
          updated = true;
        }
      }
      
    }
    
    return updated;
  }

  /**
   * Writes one .prop file per language found in the map. In dry run nothing is created or written,
   * only the log line is produced.
   */
  private void updateLangProperties(File xmlFile, final File languagesDir, final HashMap<String, JProperties> propertiesByLang) throws IOException, UnsupportedEncodingException, FileNotFoundException {

    if (!dryRun) {
      // Create directory if necessary
      languagesDir.mkdirs();  
    }

    for (String lang : propertiesByLang.keySet()) {
      final JProperties jprops = propertiesByLang.get(lang);

      final File propFile = new File(languagesDir, lang + ".prop");
      final File backupFile = new File(languagesDir, lang + ".prop.bak");

      if (!dryRun && appendComment) {
        // Reads the whole existing file just to find the section banner, so the banner is written
        // once per file no matter how many XML files feed it.
        final String header = propFile.exists() ? FileUtils.readFileToString(propFile, "UTF-8") : "";
        final boolean alreadyHaveProperties = header.indexOf("Types, templates & workflows") != -1;

        // Opened in append mode so the existing content is kept and the comment lines land at the
        // end of the file.
        final Writer propFW = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(propFile, true), "UTF-8"));
        if (!alreadyHaveProperties) {
          propFW.append("\n\n");
          propFW.append("# ----------------------------------------------------------------------\n");
          propFW.append("# Types, templates & workflows I18N properties (for JCMS 8 and above) \n");
          propFW.append("# ----------------------------------------------------------------------\n");
        }
        propFW.append("\n# From ").append(xmlFile.getName()).append("\n"); // append to the end of the file without overwriting it
        // Closing flushes the buffered writer, so the comment is on disk before updateAndSave
        // opens the same file.
        propFW.close();
      }

      // Checked before saving so that, with backups disabled, only a .bak that appears during this
      // save is deleted; one left by an earlier run is kept.
      boolean propFileBackupExists = backupFile.exists();
      if (!dryRun) {
        jprops.updateAndSave(propFile);
      }
      logger.info("		- " + lang + " properties file updated : " + propFile);
      if (!dryRun && !backupFiles && !propFileBackupExists) {
        backupFile.delete(); // remove backup file if user don't want to do backups
      }
    }
  }

  /**
   * With backups on, the original is moved to name.xml.bak and the modified document is then
   * written under the original name. With updateXmlFiles off it returns without writing, leaving
   * the file on disk unchanged.
   */
  private void updateXmlFile(File xmlFile, Document document) throws IOException {

    if (!updateXmlFiles) {
      return;
    }

    // If ok, backup XML document
    if (backupFiles) {
      final File backupFile = new File(xmlFile.getParentFile(), xmlFile.getName() + ".bak");
      logger.debug("Backup XML file " + xmlFile + " to " + backupFile);
      if (!dryRun) {
        IOUtil.moveFile(xmlFile, backupFile);
      }
    }

    // Write updated XML document
    if (!dryRun) {
      XmlUtil.write(document, xmlFile);
    }
    logger.info("		- XML file updated : " + xmlFile);

  }

  /**
   * Create a property name from an XML file and a element
   * 
   * @param xmlFile
   * @param rootElement
   * @param element
   * @throws Exception
   */
  private String getElementPropertyName(File xmlFile, Element rootElement, Element element) throws Exception {

    final String rootElementName = rootElement.getName();
    final boolean isType = "type".equals(rootElementName);
    final boolean isTemplates = "templates".equals(rootElementName);
    final boolean isWorkflow = "workflow".equals(rootElementName);

    // Walk through the parents
    final Stack<String> stack = new Stack<String>();
    for (Element current = element; current != null; current = current.getParentElement()) {
      final String elementName = current.getName();
      
      // XML elements may contain one of this attribute that will be used to construct the property name (in priority)
      final String nameAttrValue = current.getAttributeValue("name");
      final String usageAttrValue = current.getAttributeValue("usage");
      final String idAttrValue = current.getAttributeValue("id");
      final String pstatusAttrValue = current.getAttributeValue("pstatus");
      final String roleIdAttrValue = current.getAttributeValue("roleId");

      if (isType && ("type".equals(elementName) || "field".equals(elementName)) && nameAttrValue != null) {
        // type and field elements
        stack.push(nameAttrValue);
      } else if (isType && "tab".equals(elementName) && idAttrValue != null) {
        // tab elements
        stack.push(idAttrValue);
      } else if (isTemplates && "template".equals(elementName) && usageAttrValue != null && nameAttrValue != null) {
        // template elements
        // Replace ":" and whitespace characters with "-"
        stack.push((usageAttrValue + "." + nameAttrValue).replaceAll("[:\\s]", "-"));
      } else if (isWorkflow && "state".equals(elementName) && pstatusAttrValue != null) {
        // state element
        stack.push("states." + pstatusAttrValue);
      } else if (isWorkflow && "role".equals(elementName) && roleIdAttrValue != null) {
        // role element
        stack.push("roles." + roleIdAttrValue);
      } else if (isWorkflow && "workflow".equals(elementName) && idAttrValue != null) {
        // workflow element
        stack.push(idAttrValue);
      } else {
        // fallback: key used will be the element name
        stack.push(elementName);
      }
    }

    final StringBuilder result = new StringBuilder();
    
    if (isType || isTemplates) {
      result.append("types.");
    } else if (isWorkflow) {
      result.append("workflows.");
    }
    
    // Prefix with the name of a -templates.xml file (without its suffix)
    if (isTemplates && xmlFile.getName().matches(".*-templates\\.xml")) {
      final String name = xmlFile.getName();
      result.append(name.substring(0, name.indexOf("-templates.xml"))).append(".");
    }
    
    // Pop the value from the stack and join them with the '.' character
    while (!stack.empty()) {
      final String part = stack.pop();
      result.append(part);
      // The dot is skipped after the last part, so the key never ends with a separator.
      if (!stack.empty()) {
        result.append(".");
      }
    }

    return result.toString();
  }

  /**
   * Update dryRun configuration
   * 
   * @param dryRun
   *          new dryRun mode
   */
  public void setDryRun(boolean dryRun) {
    this.dryRun = dryRun;
  }

  /**
   * Update backup configuration
   * 
   * @param backupFiles
   *          backup mode
   */
  public void setBackupFiles(boolean backupFiles) {
    this.backupFiles = backupFiles;
  }

  /**
   * Configure the converter to append a comment to the properties files
   * 
   * @param appendComment
   *          true if the converter must append a comment
   */
  public void setAppendComment(boolean appendComment) {
    this.appendComment = appendComment;
  }

  /**
   * Enable/disable XML file modification.
   * 
   * Used for plugins which must keep the labels in the XML files for backward compatibility.
   * 
   * @param updateXmlFiles
   */
  public void setUpdateXmlFiles(boolean updateXmlFiles) {
    this.updateXmlFiles = updateXmlFiles;
  }
  
  /**
   * Log current configuration
   */
  public void logConfiguration() {
    // Logs the flags as they stand; main calls it after applying the options and before any
    // directory is processed.
    logger.info("Configuration:");
    logger.info("  dry run          : " + dryRun);
    logger.info("  backup files     : " + backupFiles);
    logger.info("  append comment   : " + appendComment);
    logger.info("  update XML files : " + updateXmlFiles);
    logger.info("");
  }
  
  /**
   * Converter entry point 
   * 
   * @param args
   *          List of directories and options passed by command line
   */
  public static void main(String[] args) {

    final Options options = new Options();
    options.addOption("dryrun", false, "do not perform any operation, just log what would have been done.");
    options.addOption("noBackup", false, "disable backup of xml and properties file before modification");
    options.addOption("noComment", false, "do not append comment to properties file before writing I18N properties");
    options.addOption("noXmlUpdate", false, "do not update XML files (useful to convert plugin while keeping backward compatibility)");
    options.addOption("debug", false, "display detailed debugging informations during process");

    final CommandLineParser parser = new GnuParser();
    final CommandLine cmdline;
    try {
      cmdline = parser.parse(options, args);
    } catch (ParseException e) {
      usage(STATUS_BAD_PARAMETERS, e.getMessage(), options);
      return;
    }

    final boolean dryRun = cmdline.hasOption("dryrun");
    final boolean noBackup = cmdline.hasOption("noBackup");
    final boolean noComment = cmdline.hasOption("noComment");
    final boolean noXmlUpdate = cmdline.hasOption("noXmlUpdate");   
    final boolean debug = cmdline.hasOption("debug"); 

    // Console logging is only configured when no appender exists yet: the root logger is limited
    // to WARN, while this class logs at INFO, or at DEBUG with -debug.
    if (!Util.hasAppenderDefined(logger)) {

      Logger root = Logger.getRootLogger();
      root.setLevel(Level.WARN);
      logger.setLevel(debug ? Level.DEBUG : Level.INFO);

      // init
      BasicConfigurator.configure(new ConsoleAppender(new PatternLayout("%-5p %m%n"))); 

    }

    final String[] directories = cmdline.getArgs();
    if (directories.length == 0) {
      usage(STATUS_BAD_PARAMETERS, "Missing directory to convert", options);
      return;
    }
    
    // Every directory is checked before any conversion starts, so one bad path stops the run with
    // no file touched.
    for (String directory : directories) {
      File rootDir = new File(directory);
      if (!rootDir.exists()) {
        usage(STATUS_BAD_PARAMETERS, "Directory '" + rootDir + "' does not exists.", options);
        return;
      }
      if (!rootDir.isDirectory()) {
        usage(STATUS_BAD_PARAMETERS, "'" + rootDir + "' is not a directory.", options);
        return;
      }
    }

    final long start = System.currentTimeMillis();
    final XmlToPropertiesConverter converter = new XmlToPropertiesConverter();
    converter.setDryRun(dryRun);
    converter.setBackupFiles(!noBackup);
    converter.setAppendComment(!noComment);
    converter.setUpdateXmlFiles(!noXmlUpdate);
    converter.logConfiguration();
    boolean success = true;
    for (String directory : directories) {
      boolean processed = converter.processDirectory(new File(directory));
      // Once a directory fails, success stays false, but the remaining directories are still
      // processed.
      if (success) {
        success = processed;
      }
    }
    
    // The duration is only logged on success; on failure the JVM exits straight away with the
    // error status.
    if (!success) {
      System.exit(STATUS_ERROR);
      return;
    }
    
    final long time = System.currentTimeMillis() - start;
    logger.info("Files converted in " + DateUtil.formatDuration(time) + ".");

    System.exit(STATUS_OK);
  }

  /**
   * Prints the optional error message and the help text to the console, then ends the JVM with the
   * given status.
   */
  private static void usage(int status, String message, Options options) {

    if (Util.notEmpty(message)) {
      System.err.println("Error: " + message);
    }

    final HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("XmlToPropertiesConverter [options] rootDir [rootDir1 rootDir2 ...]",
        " rootDir: a root directory of a clean unzip plugin or clean JCMS webapp\noptions:", options,
        "exit code:\n" +
        "  0: Conversion performed successfully (unless -dryrun specified)\n" +
        "  1: Bad parameter\n" +
        "  2: Error during conversion\n");
    System.exit(status);
  }

}
