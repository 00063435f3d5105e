/*
 * Converts text files under one or more directories to UTF-8 in place. main parses options that
 * must come before the directory list, then processDirectory lists candidates through
 * FileToBeConvertedFilter, which keeps files of the chosen extensions, or log files, whose
 * detected charset is not empty, ASCII or UTF-8. XML files accepted by isXmlFile are re-parsed and
 * rewritten with JDOM, while the other files have their bytes converted from windows-1252 to
 * UTF-8. JSP and HTML files are collected during that pass and patched afterwards, when their
 * options are on: JSPs get a UTF-8 contentType directive and HTML files get their charset
 * declaration rewritten.
 */
package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.util.CharsetDetector;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.xerces.parsers.SAXParser;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class UTF8Converter {

  private static final Logger logger = Logger.getLogger(UTF8Converter.class);

  /**
   * Exact text that the JSP step searches for and prepends; checkJspDirective matches only this
   * literal string, so a directive written with other quoting or spacing counts as absent.
   */
  static String JSP_DIRECTIVE = "<%@ page contentType='text/html; charset=UTF-8' %>";

  /**
   * Default comma-separated extension list, used when -e is not given.
   */
  static String EXTENSIONS = "xml,jsp,prop,js,css,java";

  // Display usage
  static void usage(String message) {
    if (Util.notEmpty(message)) {
      logger.warn(message);
    }
    logger.info("Usage: UTF8Converter [-j] [-h] [-e fileext] dir ...");
    logger.info("  ");
    logger.info("  j : Do not add 'contentType' directive to converted JSP.");
    logger.info("      Default behavior is to add the directive.");
    logger.info("  h : Change the 'charset' metatag inside HTML files to UTF-8.");
    logger.info("      Default behavior is to leave html content untouched.");
    logger.info("  ");
    logger.info("  e fileext : Coma separated list of file's extension that");
    logger.info("              should be converted.");
    logger.info("              Default value is \"" + EXTENSIONS + "\".");
  }

  public static void main(String[] args) {
    // Logging is configured only when none exists, with an INFO threshold so the usage and
    // progress lines are printed.
    if (!Util.hasAppenderDefined(logger)) {
      Logger.getRootLogger().getLoggerRepository().setThreshold(Level.INFO);
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }
    String extFileList = EXTENSIONS;
    boolean addJspDirective = true;
    boolean changeHtmlCharset = false;
    List<File> listFiles = new ArrayList<File>();
    // Stays true until the first argument without a leading dash; after that every argument, even
    // -j, is taken as a directory, e.g. -e xml dirA -j fails because -j is not a directory.
    boolean argIsOption = true;

    if (args.length < 1) {
      usage(null);
      return;
    }

    for (int i = 0; i < args.length; i++) {
      if (!args[i].startsWith("-")) {
        argIsOption = false;
      }
      if (argIsOption) {
        if (args[i].equals("-j")) {
          // The flags toggle, so giving -j twice restores the default.
          addJspDirective = !addJspDirective;
        } else if (args[i].equals("-h")) {
          changeHtmlCharset = !changeHtmlCharset;
        } else if (args[i].equals("-e")) {
          // -e takes the next argument as the extension list even if it has no leading dash, and
          // advances i so the loop resumes after it.
          if (++i >= args.length) {
            usage("Option \"-e\" is missing extensions list.");
            return;
          }
          extFileList = args[i];
        } else {
          usage("Invalid option \"" + args[i] + "\".");
          return;
        }
      }
      if (!argIsOption) {
        // Start remaining is dir list
        File dir = new File(args[i]);
        // A single missing or non-directory path stops the whole run before anything is converted.
        if (!dir.exists() || !dir.isDirectory()) {
          usage("Directory " + dir + " does not exist or is not a directory.");
          return;
        }
        listFiles.add(dir);
      }
    }
    // Reached when every argument was an option, e.g. just -j.
    if (Util.isEmpty(listFiles)) {
      usage("No directory specified");
      return;
    }

    // Convert all listed directories
    logger.info("Options :");
    logger.info("\tFile extensions     : \""
        + Util.join(Util.split(extFileList, ","), ",") + "\"");
    logger.info("\tAdd JSP directive   : "
        + (addJspDirective ? "ON" : "OFF"));
    logger.info("\tChange HTML charset : "
        + (changeHtmlCharset ? "ON" : "OFF"));
    for (File dir : listFiles) {
      processDirectory(dir, extFileList, addJspDirective, changeHtmlCharset);
    }
  }

  // Step 1: scan directory
  // Step 2: identify files to convert
  // Step 3: convert resources
  // Step 4: change contentType of JSPs
  static void processDirectory(File rootDirectory,
                               String extFileList,
                               boolean addJspDirective,
                               boolean changeHtmlCharset) {
    logger.info("-------------------------------------------------------");
    logger.info("Scannig directory \"" + rootDirectory + "\"...");
    long startTime = System.currentTimeMillis();

    // The filter detects charsets while the tree is listed, so listFiles holds only files that
    // need conversion.
    List<File> listFiles = IOUtil.deepListFiles(rootDirectory,
                                                new FileToBeConvertedFilter(rootDirectory, extFileList));

    if (Util.isEmpty(listFiles)) {
      logger.info("No files to convert in this directory.");
      return;
    }
    
    logger.info(listFiles.size() + " file(s) to be converted in this directory");

    // count numbers files in list order and advances even when a file throws, so the logged
    // numbers match list positions.
    int count = 1;
    CharsetDetector detector = new CharsetDetector();
    HashSet<File> jspFiles = new HashSet<File>();
    HashSet<File> htmlFiles = new HashSet<File>();
    for (File file : listFiles) {
      try {
        // XML files go through a parser rather than byte conversion; store and daldatorStats XML
        // files fail isXmlFile and get the byte conversion below.
        if (UTF8Converter.isXmlFile(file)) {
          // Deal with XML
          if (convertXml(file)) {
            logger.info(" " + count + ". rewrite XML document "+file);
          }
        } else {
          // Convert charset
          logger.info(" " + count + ". convert " + file);

          // Every non-XML file is decoded as windows-1252; the re-detection after the write only
          // logs a warning and does not undo the change.
          IOUtil.convertCharset(file, "windows-1252", "UTF-8");

          // Check that the file is now in UTF-8
          String charset = detector.detect(file);
          if (!"UTF-8".equals(charset)) {
            logger.warn("Not converted (still in " + charset + "): " + file);
          }

          // JSP file may need to add "contentType"
          if (file.getName().endsWith(".jsp")) {
            // JSP and HTML files are only collected here and patched after the loop, once
            // converted, because both later steps read them as UTF-8.
            jspFiles.add(file);
          }

          // HTML file may need to change "charset"
          if (file.getName().endsWith(".html")
              || file.getName().endsWith(".htm")) {
            htmlFiles.add(file);
          }
        }
      } catch (Exception e) {
        logger.warn("An exception occured while converting " + file, e);
      }

      count++;
    }

    // Add jsp directive
    if (addJspDirective && Util.notEmpty(jspFiles)) {
      logger.info("Add the JSP directive " + JSP_DIRECTIVE + " : ");
      Iterator<File> ite = jspFiles.iterator();
      while (ite.hasNext()) {
        File file = ite.next();
        // A JSP that already contains the exact directive is left unchanged.
        if (UTF8Converter.checkJspDirective(file)) {
          logger.info("\t- skip " + file);
        } else {
          logger.info("\t- " + file);
          UTF8Converter.addJspDirective(file);
        }
      }
    }

    // Change HTML charset
    if (changeHtmlCharset && Util.notEmpty(htmlFiles)) {
      logger.info("Changing html charset : ");
      Iterator<File> ite = htmlFiles.iterator();
      while (ite.hasNext()) {
        File file = ite.next();
        // changeHtmlCharset returns false when nothing changed or on an I/O error, so only
        // rewritten files are logged.
        if (UTF8Converter.changeHtmlCharset(file)) {
          logger.info("\t- " + file);
        }
      }
    }
    long endTime = System.currentTimeMillis();
    long time = endTime - startTime;
    logger.info("Conversion ended in "+DateUtil.formatDuration(time));
  }

  // *** JSP
  // **************************************************************************
  // **************************************************************************

  static boolean checkJspDirective(File jspFile) {
    // Scans the file line by line as UTF-8 for the literal directive anywhere in a line; a read
    // error is logged and treated as not found.
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(jspFile), "UTF-8"));
      String line = reader.readLine();
      while (line != null) {
        if (line.indexOf(JSP_DIRECTIVE) >= 0) {
          // Found
          return true;
        }
        line = reader.readLine();
      }
    } catch (java.io.IOException e) {
      logger.warn(e);
    } finally {
      IOUtil.closeQuietly(reader);
    }
    return false;
  }

  /**
   * Opening the FileOutputStream truncates the JSP, so its content is first copied to a temporary
   * file and read back from there; the directive becomes the first line, followed by the original
   * content unchanged.
   */
  static void addJspDirective(File jspFile) {

    BufferedReader reader = null;
    PrintWriter writer = null;
    try {
      // we use a fresh copy to re-write the whole file
      File tmp = File.createTempFile(jspFile.getName(), ".encoded");
      // The temporary copy is removed only when the JVM exits.
      tmp.deleteOnExit();
      IOUtil.copyFile(jspFile, tmp);
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(tmp), "UTF-8"));
      writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(jspFile), "UTF-8"), true);

      // Write first line
      writer.println(JSP_DIRECTIVE);
      IOUtil.copy(reader, writer);
      writer.flush();
    } catch (java.io.IOException e) {
      logger.warn(e);
    } finally {
      IOUtil.closeQuietly(reader);
      IOUtil.closeQuietly(writer);
    }
  }

  // *** XML
  // **************************************************************************
  // **************************************************************************

  static boolean isXmlFile(File file) {
    // standard rules
    String name = file.getName();
    if (!name.endsWith(".xml")) {
      return false;
    }
    // no change to several configuration files
    if (name.startsWith("store")) {
      return false;
    }
    if (name.startsWith("daldatorStats")) {
      return false;
    }
    return true;
  }

  /**
   * The original is moved aside, e.g. page.xml becomes page.xml.bak.xml, parsed from there and
   * written back to the original path; a failure moves the backup back and returns false, and
   * success deletes it.
   */
  static boolean convertXml(File file) {
    File backup = new File(file.getParentFile(), file.getName() + ".bak.xml");
    try {
      IOUtil.moveFile(file, backup);
      Document doc = UTF8Converter.readXml(backup);
      UTF8Converter.rewriteXml(doc, file);
    } catch (Exception e) {
      logger.warn(file.getName(),e);
      IOUtil.moveFile(backup, file);
      return false;
    }
    backup.delete();
    return true;
  }

  // ---------------------------------------------------------------------
  public static Document readXml(File file) throws Exception {
    // Non-validating Xerces SAX parse with entities expanded, so entity references are written out
    // as their replacement text in the rewritten file.
    SAXBuilder builder = new SAXBuilder(SAXParser.class.getName(), false);
    builder.setExpandEntities(true);
    return builder.build(file);
  }

  // ---------------------------------------------------------------------
  public static void rewriteXml(Document doc, File xmlFile) throws Exception {
    // JDOM's pretty format re-indents with two spaces and, by its default encoding, writes the
    // declaration and content as UTF-8.
    Format format = Format.getPrettyFormat();
    format.setIndent("  ");
    XMLOutputter out = new XMLOutputter(format);
    FileOutputStream outStream = null;
    try {
      outStream = new FileOutputStream(xmlFile);
      out.output(doc, outStream);
    } finally {
      // The stream is closed even when output throws, and the exception still reaches convertXml,
      // which restores the backup.
      if (outStream != null) {
        outStream.close();
      }
    }
  }

  // *** HTML
  // **************************************************************************
  // **************************************************************************

  static boolean changeHtmlCharset(File htmlFile) {
    FileInputStream fin = null;
    PrintWriter writer = null;
    try {
      fin = new FileInputStream(htmlFile);
      // The whole file is read as UTF-8, which relies on processDirectory having converted it
      // earlier.
      String htmlContent = IOUtils.toString(fin, "UTF-8");
      // Only the first case-insensitive charset= followed by letters, digits or hyphens is
      // replaced, e.g. charset=ISO-8859-1 becomes charset=UTF-8; charset=utf-8 still differs and
      // is rewritten, while charset=UTF-8 leaves the text equal and nothing is written.
      String newContent = htmlContent.replaceFirst("(?i)charset=[\\-a-z0-9]*", "charset=UTF-8");
      if (htmlContent.equals(newContent)) {
        // no change
        return false;
      }
      writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(htmlFile), "UTF-8"), true);
      writer.print(newContent);
      writer.flush();
    } catch (IOException e) {
      logger.warn(e);
      return false;
    } finally {
      IOUtil.closeQuietly(fin);
      IOUtil.closeQuietly(writer);
    }
    return true;
  }

  // *** Filter
  // **************************************************************************
  // **************************************************************************

  static class FileToBeConvertedFilter implements FileFilter {

    /**
     * Root used to compute each file's relative path for the upload and logs rules.
     */
    File    dir;

    /**
     * Extensions split from the comma-separated list, compared with IOUtil.getExtension of each
     * file.
     */
    HashSet extSet;

    /**
     * The filter has its own detector, separate from the one processDirectory uses for its check
     * after conversion.
     */
    CharsetDetector detector = new CharsetDetector();
    
    // Constructor
    public FileToBeConvertedFilter(File rootDirectory, String extFileList) {
      super();
      extSet = new HashSet();
      this.dir = rootDirectory;
      extSet.addAll(Util.splitToList(extFileList, ","));
    }

    // Check way
    public boolean accept(File file) {
      // Directories are always accepted.
      if (file.isDirectory()) {
        return true;
      }
      
      String rel = IOUtil.getRelativePath(this.dir, file);
      // do not convert anything in upload so that we don't break existing
      // content files, we don't need to convert user content
      if (rel.startsWith("upload/") 
          && !rel.startsWith("upload/stats/")) {
        return false;
      }
      // Anything under WEB-INF/data/logs/ is checked whatever its extension; other files need a
      // listed extension.
      if (rel.startsWith("WEB-INF/data/logs/") || extSet.contains(IOUtil.getExtension(file))) {
        // Get charset for file
        String charset = detector.detect(file);
        if (Util.isEmpty(charset)) {
          // empty file
          return false;
        }
        if ("ASCII".equals(charset)) {
          // Nothing to convert. Other charset matches ASCII, ex: ISO-8859-1
          return false;
        }
        if ("UTF-8".equals(charset)) {
          // Nothing to convert. Already UTF-8
          return false;
        }
        // Any other non-empty charset name marks the file for conversion.
        return true;
      }
      return false;
    }
  }
}
