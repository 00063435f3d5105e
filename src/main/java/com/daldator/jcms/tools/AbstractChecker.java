/*
 * Static helpers for checkers that scan a webapp directory. They gather configuration and language
 * property files into LangProperties objects, read one file into a CheckedFile with its lines and
 * MD5 signature, and list files by extension while dropping ignored patterns and directories.
 * saveError links checkers to CheckResult: it records the message and also logs it.
 */
package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.log4j.Logger;

public abstract class AbstractChecker {

  public static final String            REVISION    = "$Revision: 134562 $";

  private static final Logger           LOGGER      = Logger.getLogger(AbstractChecker.class);

  protected static final Channel        CHANNEL     = Channel.getChannel();

  protected static final SuffixFileFilter  PROP_SUFFIX_FILE_FILTER = new SuffixFileFilter(".prop");

  protected static final Charset        UTF8Charset = Charset.forName("UTF-8");


  /**
   * Records the message on the result first, where empty messages are dropped and others trimmed.
   * It then warns through the caller's logger, so the warning is attributed to that checker, or
   * through this class's logger when none is given.
   */
  protected static void saveError(CheckResult result, String message, Logger contextualLogger) {
    result.addError(message);
    if (contextualLogger != null) {
      contextualLogger.warn(message);
    } else {
      LOGGER.warn(message);
    }
  }
  
  /**
   * Loads JCMS Property files.
   *
   * @throws IOException
   *           If an error occurs while reading the property file(s)
   */
  public static LangProperties loadProperties(File webappDir) throws IOException {
     // Passes no extra filter, so only the .prop suffix and the built-in path list decide which
     // files load.
     return loadProperties(webappDir, null);
  }
  public static LangProperties loadProperties(File webappDir, IOFileFilter  filter) throws IOException {
    
    // Accepts a file only when its absolute path matches one of a fixed set of locations. Both
    // accept overloads test the path itself, ignoring the name argument.
    IOFileFilter  propMinimalValidatorFilter = new IOFileFilter() {
      @Override
      public boolean accept(java.io.File dir, String name) {
        return validate(dir);
      }
      
      @Override
      public boolean accept(File pathname) {
        return validate(pathname);
      }
      
      /** Checks that this is a property file to be loaded */
      private boolean validate(File file) {
        // Normalises Windows separators so the forward-slash contains checks work; "\\\\" is the
        // regex for one backslash.
        String filePath = file.getAbsolutePath().replaceAll("\\\\", "/");
        // jcms.prop
        if (filePath.contains("/WEB-INF/daldator/jcms.prop")) { 
          return true;
        }
        // custom.prop
        if (filePath.contains("/WEB-INF/data/custom.prop")) { 
          return true;
        }
        // junit.prop
        if (filePath.contains("/WEB-INF/data/junit.prop")) { 
          return true;
        }
        // checker.prop from plugin directory
        if (filePath.contains("/WEB-INF/plugins/") && filePath.endsWith("/properties/checker.prop")) { 
          return true;
        }
        // /WEB-INF/plugins/*/properties/plugin.prop
        if (filePath.contains("properties/plugin.prop")) { 
          return true;
        }
        return false;
      }
    };
    
    // Directories are traversed, files must be .prop files accepted by all filters
    LinkedList<IOFileFilter> innerFilters = new LinkedList<IOFileFilter>();
    innerFilters.add(PROP_SUFFIX_FILE_FILTER);
    if (filter != null) {
      innerFilters.add(filter);
    }
    innerFilters.add(propMinimalValidatorFilter);
    // Directories pass the Or filter so the deep listing can descend into them. A file must pass
    // every inner filter: .prop suffix, the optional caller filter and the path list.
    IOFileFilter propFileFilter = new OrFileFilter(DirectoryFileFilter.INSTANCE, new AndFileFilter(innerFilters));
    // TreeSet orders files by path and drops duplicates, so the load order is the same on every
    // run.
    Set<File> filesList   = new TreeSet<File>();
    filesList.addAll(IOUtil.deepListFiles(webappDir, propFileFilter));

    LangProperties props = new LangProperties();
    LOGGER.info(Util.getSize(filesList) + " property files listed");
    for (File file : filesList) {
      if (file.exists()) {
        LOGGER.info("Load properties for: " + file);
        props.load(file, true);
      }
    }
    return props;
  }
  
  /*
   * Loads language properties of JCMS and its plugins
   * */
  public static LangProperties loadLanguageProperties(File webappDir) throws IOException{
    LangProperties languageProperties = new LangProperties();

    // Accepts names of 2 to 20 letters or hyphens plus ".prop", such as "en.prop" or "pt-BR.prop".
    // "pt_BR.prop" is rejected because of the underscore.
    FilenameFilter languageFileFilter = new FilenameFilter() {
      @Override
      public boolean accept(File name, String file) {
        return file.matches("[a-zA-Z-]{2,20}\\.prop");
      }
    };

    // Read jcms languages properties
    File daldator = new File(webappDir, "WEB-INF/daldator/languages/");
    File[] languagePropertyFiles = daldator.listFiles(languageFileFilter);
    // The core languages directory must yield at least one file, otherwise loading stops with
    // FileNotFoundException; plugin language directories are optional.
    if (Util.isEmpty(languagePropertyFiles)) {
      throw new FileNotFoundException("languages directory does not contain any valid properties file");
    }
    
    LOGGER.info("Read languages properties for JCMS");
    for (int i = 0; i < languagePropertyFiles.length; i++) {
      String lang = languagePropertyFiles[i].getName();
      // The allowed name has only one dot, so the part before it is the language code. For example
      // "en.prop" gives "en", and keys load under the "en." prefix.
      lang = lang.substring(0, lang.indexOf('.'));
      languageProperties.load(languagePropertyFiles[i], lang + ".");
    }

    // Read plugins languages properties
    File plugins = new File(webappDir, "WEB-INF/plugins/");
    if (plugins.exists()) {
      // Each entry under plugins is treated as a plugin folder; entries without
      // properties/languages/ are skipped by the exists check.
      for (File plugin : plugins.listFiles()) {
        File pluginLangProps = new File(plugin, "properties/languages/");
        if (pluginLangProps.exists()) {
          File[] pluginLangPropertyFiles = pluginLangProps.listFiles(languageFileFilter);
          LOGGER.info("Read languages properties for " + plugin.getName());
          for (int i = 0; i < pluginLangPropertyFiles.length; i++) {
            String lang = pluginLangPropertyFiles[i].getName();
            lang = lang.substring(0, lang.indexOf('.'));
            languageProperties.load(pluginLangPropertyFiles[i], lang + ".");
          }
        }
      }
    }
    return languageProperties;
  }
  
  /**
   * Reads the file once as UTF-8. The lines and the signature are derived from that same string,
   * so all three describe identical content.
   */
  protected static CheckedFile getCheckedFile(File webappBaseDir, File file) throws IOException {

    String fileContent = FileUtils.readFileToString(file, "UTF-8");

    // Re-encodes the string so IOUtils.readLines can split it on \n, \r\n or \r; line terminators
    // are not kept.
    List<String> lines = IOUtils.readLines(IOUtils.toInputStream(fileContent, UTF8Charset), UTF8Charset);

    String fileSignature = Util.md5Base64(fileContent);

    return new CheckedFile(webappBaseDir, file, fileContent, lines, fileSignature);
  }
  
  protected static List<File> getFileList(File directory, String extension) {
    return getFileList(directory, extension, null, null);
  }
  
  /**
   * Keeps files with the extension unless their path relative to directory fully matches an
   * ignored pattern or starts with an ignored directory string; null or empty lists exclude
   * nothing.
   */
  protected static  List<File> getFileList(File directory, String extension, List<Pattern> ignoredFiles, List<String> ignoredDirs) {
    // get all files with the given extension
    
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("Compute list of webapp files with extension ''{0}''", extension));
    }
    
    List<File> fileList = IOUtil.deepListFiles(directory, new SuffixFileFilter(extension), false);
    List<File> fileListResult = new ArrayList<>();
    
    // Exclude configured mask(s)
    fileLoop:
    for (File file : fileList) {
      String relativePath = IOUtil.getRelativePath(directory, file);
    
      // 1/ Exclude specific files from exclusionList
      if (Util.notEmpty(ignoredFiles)) {
        for (Pattern ignoredFile : ignoredFiles) {
          // Null patterns in the list are skipped rather than failing the scan.
          if (ignoredFile == null) {
            continue;
          }
          Matcher matcher = ignoredFile.matcher(relativePath);
          // matches() needs the whole relative path to match. A pattern for "foo.jsp" therefore
          // does not exclude "dir/foo.jsp".
          boolean match = matcher.matches();
          if (match) {
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("Ignored file: " + relativePath);
            }
            // Jumps to the next file, skipping the directory test and the add.
            continue fileLoop;
          }
        }
      }

      // 2/ Exclude specific folder from exclusionList
      if (Util.notEmpty(ignoredDirs)) {
        // Prefix test on plain strings, so "admin" also excludes "administration/x.jsp". The loop
        // keeps going after a hit, only for logging.
        boolean continueLoop = false;
        
        for (String uncheckedDir : ignoredDirs) {
          if (relativePath.startsWith(uncheckedDir)) {
            continueLoop = true;
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("Ignored file: " + relativePath + " since in ignored directory: " + uncheckedDir);
            }
          } else {
            LOGGER.trace("UNIGNORED file: " + relativePath + " since in ignored directory: " + uncheckedDir);
          }
        }

        if (continueLoop) {
          continue;
        }
      }

      // 3/ Ok not ignored !
      fileListResult.add(file);
    }
    
    return fileListResult;
  }
  
}
