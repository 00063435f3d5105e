/*
 * Builds concatenated CSS or JS packs from webapp-relative paths and keeps per-file minified
 * copies under the work directory. Subclasses supply the extension, the logger, the per-file
 * rewrite, the whole-pack processing and the per-file minification switch. getFilePack checks each
 * path, then concatenates one of two things. With the switch on, it uses the cached copies that
 * minifyFile refreshes. With it off, it uses raw content with a header comment, rewritten per
 * file, and then processes the whole pack once. getFilesInPack is separate and static: it splits
 * file URLs into pack URLs under URL-length, file-size and CSS-selector limits. It caches selector
 * counts in two static maps shared by all callers.
 */
package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Generate a .css or .js packs from a list of .css or .js files
 */
public abstract class AbstractFilePacker {

  private static final Logger            LOG                  = Logger.getLogger(AbstractFilePacker.class);
  
  protected static final Channel         channel              = Channel.getChannel();
  
  /**
   * Selector count per webapp-relative CSS path, paired with the modification time in
   * CSS_FILE_TO_LAST_MODIFIED. Both maps are only read and written together under this map's lock,
   * so a count and its timestamp stay consistent.
   */
  private static final Map<String, Integer> CSS_FILE_TO_SELECTOR_NUMBER = new HashMap<String, Integer>();
  private static final Map<String, Long> CSS_FILE_TO_LAST_MODIFIED = new HashMap<String, Long>();
  
  
  /**
   * Its own value is one exclusion regex; sub-properties under this key can hold more, as read by
   * isExcludedFromMinification.
   */
  protected static final String       CHANNEL_PACKER_MINIFY_EXCLUSION_REGEX = "channel.packer.minify-exclusion-regex";

  final File   webappDir;

  final String extension;

  /**
   * The webapp path fixed here is the containment root canBePacked checks every requested file
   * against.
   */
  protected AbstractFilePacker(String extension) throws IOException {
    this.webappDir = new File(channel.getWebappPath());
    this.extension = extension;
  }

  /**
   * Returns "" for an empty list. Paths that fail canBePacked are logged as security issues and
   * skipped, so the pack holds only the accepted files, in request order.
   */
  public String getFilePack(String[] filePaths) {
    if (Util.isEmpty(filePaths)) {
      return ""; //$NON-NLS-1$
    }

    StringBuffer packed = new StringBuffer();
    for (int i = 0; i < filePaths.length; i++) {
      String relativeFilePath = filePaths[i];

      // Security check
      // Check that resource belongs to webapp and has correct extension
      String absoluteFilePath = channel.getRealPath(relativeFilePath);
      // getRealPath can yield null; the resulting null file is rejected by canBePacked.
      File absoluteFile = absoluteFilePath != null ? new File(absoluteFilePath) : null;
      if (!canBePacked(absoluteFile)) {
        JcmsUtil.logSecurityIssue(getLogger(), "Attempt to retrieve content of \"" //$NON-NLS-3$
                                                       + absoluteFile + "\"" //$NON-NLS-2$
                                                       + " (relativeFilePath = '" + relativeFilePath + "')" //$NON-NLS-3$ //$NON-NLS-2$
                                                       + ", file must be in webapp directory and must ends with " //$NON-NLS-1$
                                                       + extension);
        continue;
      }

      // Per-file minification:
      // - here we concat minified files
      // - no further processing of the whole pack (processPackContent)
      if(perFileMinificationEnabled()) {
        // Passes false so the copy is regenerated only when outdated. getFileContent turns an
        // unreadable copy into an empty string.
        minifyFile(absoluteFile, false);
        File minifiedFile = getMinifiedFile(absoluteFile, relativeFilePath);
        packed.append(getFileContent(minifiedFile));
        packed.append(getFileSeparator(relativeFilePath, absoluteFile));
      } else {
        packed.append(getFileComment(relativeFilePath, absoluteFile));
        String fileContent = getFileContent(absoluteFile);
        fileContent = processFileContent(relativeFilePath, absoluteFile, fileContent);
        packed.append(fileContent);
        packed.append(getFileSeparator(relativeFilePath, absoluteFile));
      }
    }

    String packedString = packed.toString();
    // Per-file mode already minified each file, so the joined pack is not processed again.
    String packedString2  = perFileMinificationEnabled() ? packedString : processPackContent(packedString);

    // Debug
    if (getLogger().isDebugEnabled() && packedString != packedString2) {
      int unpackedLength = packedString.length();
      int packedLength = packedString2.length();
      // Integer percentage. For example 1000 chars packed to 700 gives 100 - 70000/1000 = 30;
      // fractions are truncated.
      int percentGained = 100 - (packedLength * 100 / unpackedLength);
      getLogger().debug("Pack information : "); //$NON-NLS-1$
      getLogger().debug(" * " + filePaths.length + " files (" //$NON-NLS-1$
                                + Util.join(filePaths, ", ") + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      getLogger().debug(" * " + percentGained + "% decrease (" //$NON-NLS-2$
                                + Util.formatFileSize(packedString.length()) + " => " //$NON-NLS-1$
                                + Util.formatFileSize(packedLength) + ")"); //$NON-NLS-1$
    }

    return packedString2;
  }

  /**
   * A file qualifies only if it is non-null, lies inside webappDir according to
   * IOUtil.belongsToDirectory, and its name ends with the extension. For a ".css" packer, "a.css"
   * passes and "a.css.bak" fails.
   */
  boolean canBePacked(File file) {
    if (file == null) {
      return false;
    }

    // Security check
    // Check that resource belongs to webapp and has correct extension
    if (!IOUtil.belongsToDirectory(webappDir, file)) {
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("File '" + file + "' does not belong to directory '" + webappDir + "'");
      }
      return false;
    }

    if (!file.getName().endsWith(extension)) {
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("File '" + file + "' does not have authorized extension '" + extension + "'");
      }
      return false;
    }

    return true;
  }

  /**
   * Read errors, including a missing file, are logged at debug and give "", so such a file adds
   * nothing to a pack or copy.
   */
  String getFileContent(File file) {
    try {
      return FileUtils.readFileToString(file, "UTF-8");
    } catch (IOException e) {
      getLogger().debug("Could not pack file " + file, e);
      return ""; //$NON-NLS-1$
    }
  }
  
  String getFileComment(String relativeFilePath, File file) {
    return "/* " + relativeFilePath + " */\n"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  String getFileSeparator(String relativeFilePath, File file) {
    // A newline after each file keeps its last line from joining the next file's first line.
    return "\n"; //$NON-NLS-1$
  }

  protected abstract String processPackContent(String pack);
  protected abstract String  processFileContent(String relativePath, File absoluteFile, String content);
  
  /**
   * Flag for minifying each file before the whole pack is generated
   */
  protected abstract boolean perFileMinificationEnabled();
  
  /**
   * Logger for current kind of file packing 
   */
  protected abstract Logger getLogger();
  
  /** Computes minified file to be delivered in favor of original one */
  public File getMinifiedFile(File file, String relativePath) {
    // The copy lives in the work path under "min.<extension>/" followed by the file's relative
    // path, so the source's directory layout is mirrored per extension.
    String ext = IOUtil.getExtension(file);
    String minFile = channel.getJcmsWorkPath("min." + ext + "/" + relativePath);
    return new File(minFile);
  }
    
  /**
   * Generate Minified version(s) and write the new file version
   */
  public boolean minifyFile(File file, boolean forcedUpdate) {
    // Returns false when the copy is up to date and true when it was regenerated. True is returned
    // even if the write below fails.
    String relativePath = channel.getRelativePath(file);
    File minFile = getMinifiedFile(file, relativePath);
    String minRelativePath = channel.getRelativePath(minFile);
    
    // The copy is outdated if missing or if the source was modified at or after it; equal
    // timestamps count as outdated.
    boolean outdated = !minFile.exists() || file.lastModified() >= minFile.lastModified(); 
    
    if (forcedUpdate || outdated) {
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("Minify " + minFile + " is outdated as compared to " + file + ". Generate new file...");
      }
    } else {
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("File " + minFile + " is already up to date as compared to " + file);
      }
      return false;
    }
    
    // STEP 1: Minify content
    String content = "";
    String minifiedContent = "";
    try {
      long startTime = System.currentTimeMillis();
      content = getFileContent(file);

      if (getLogger().isDebugEnabled()) {
        getLogger().debug(" \t read in " + DateUtil.formatDuration(System.currentTimeMillis() - startTime));
      }
      
      long startTimeProcess = System.currentTimeMillis();
      // The subclass rewrite runs before minification, so even excluded files get rewritten
      // content in their copy.
      minifiedContent = processFileContent(relativePath, file, content);
      if (getLogger().isDebugEnabled()) {
        getLogger().debug(" \t rewritten in " + DateUtil.formatDuration (System.currentTimeMillis() - startTimeProcess));
      }

      long startTimeMinify = System.currentTimeMillis();
      
      // Check whether the file is excluded from minification
      boolean excludeMinify = isExcludedFromMinification(relativePath);        
      if (excludeMinify) {
        if (getLogger().isDebugEnabled()) {
          getLogger().debug(" \t file excluded from minification or already minified, use original content.");
        }
      } else {
        if (getLogger().isDebugEnabled()) {
          getLogger().debug(" \t process minification ...");
        }        
        // processPackContent, the whole-pack step, is reused here as the minifier for a single
        // file.
        minifiedContent = processPackContent(minifiedContent);
      }
      
      if (getLogger().isDebugEnabled()) {
        getLogger().debug(" \t minified in " + DateUtil.formatDuration(System.currentTimeMillis() - startTimeMinify));
        getLogger().info(" \t total : " + DateUtil.formatDuration (System.currentTimeMillis() - startTime));
      }
    } catch (Exception e) {
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("Error occured during minification of " + relativePath + ", default to unminified version", e);
      }
      minifiedContent = content;
    }
    
    // STEP 2: Write file on filesystem
    try {
      getLogger().info(" " + relativePath + " --> " + minRelativePath);
      // commons-io write creates missing parent directories. A failure is only logged at debug
      // level.
      FileUtils.write(minFile, minifiedContent, "UTF-8");
    } catch (IOException e) {
      if (getLogger().isDebugEnabled()) {
        getLogger().debug("Minified file " + minFile + " could not be written to disk", e);
      }
    } 
    
    return true;
  }
  
  /**
   * Matches the whole relative path against regexes, first the main property value, then each
   * sub-property. The first match wins. The default ".*\.min\..*" excludes any path containing
   * ".min.", such as "js/lib.min.js".
   */
  protected boolean isExcludedFromMinification(String relativePath) {
    // Exclude files matching the exclusion regexp
    boolean excludeMinify =  relativePath.matches(channel.getProperty(CHANNEL_PACKER_MINIFY_EXCLUSION_REGEX, ".*\\.min\\..*"));
    
    if (!excludeMinify) {
      // Check multi regexp value 
      for (Object exclusionValue : channel.getSubProperties(CHANNEL_PACKER_MINIFY_EXCLUSION_REGEX).values()) {
        if (exclusionValue instanceof String) {
          String exclusionString =  (String) exclusionValue;
          excludeMinify = relativePath.matches(exclusionString);
          if (excludeMinify) {
            if (getLogger().isDebugEnabled()) {
              getLogger().debug(" \t Exclude file '" + relativePath + "' from minification due to exclusion regexp: " + exclusionValue);
            }
            break;
          }
        } else  if (exclusionValue instanceof JProperties) {
          JProperties exclusionProperties = (JProperties) exclusionValue;
          for (String exclusionRegex : (Collection<String>) (Collection) exclusionProperties.values()) {
            excludeMinify = relativePath.matches(exclusionRegex);
            if (excludeMinify) {
              if (getLogger().isDebugEnabled()) {
                getLogger().debug(" \t Exclude file '" + relativePath + "' from minification due to exclusion regexp: " + exclusionValue);
              }
              break;
            }
          }
          if (excludeMinify) {
            break;
          }
        }
      }
    }
    return excludeMinify;
  }

  
  /**
   * Splits the given files into several packs to handle URL size,
   * pack size and CSS selector limits.
   *
   */
  protected static Set<String> getFilesInPack(String urlPrefix, String packPrefix, Collection<String> files, String browser) { //$NON-NLS-1$
    Channel channel = Channel.getChannel();

    // Load configuration properties for current browser
    String browserEffective = browser != null && !browser.isEmpty() ? browser : "IE"; //$NON-NLS-1$

    // Full URL Max size e.g. 1800 character for IE
    int urlMaxSize = channel.getIntegerProperty("channel.packer.max-url-length.browser-" + browserEffective, //$NON-NLS-1$
                                                channel.getIntegerProperty("channel.packer.max-url-length", //$NON-NLS-1$
                                                                           1800));

    // Maximum Pack size (based on size on underlying file)
    long fileMaxSize = channel.getLongProperty("channel.packer.max-size.browser-" + browserEffective, //$NON-NLS-1$
                                               channel.getLongProperty("channel.packer.max-size", //$NON-NLS-1$
                                                                       -1L));

    // Maximum selectors per CSS pack. Parse CSS files on disk.
    int selectorMaxSize = channel.getIntegerProperty("channel.packer.max-selector.browser-" + browserEffective, //$NON-NLS-1$
                                                     channel.getIntegerProperty("channel.packer.max-selector", //$NON-NLS-1$
                                                                                -1));

    // Handle URL size limitation and split if necessary
    Set<String> packs = new LinkedHashSet<String>();
    // Running totals for the pack being built; all are reset together whenever a pack is stored.
    String currentPackBaseUrl = urlPrefix;
    int baseUrlLength = currentPackBaseUrl.length();
    int currentPackUrlLength = baseUrlLength;
    long currentPackFileLength = 0;
    int currentPackCssSelectors = 0;
    Set<String> currentPackFiles = new LinkedHashSet<String>();
    for (String file : files) {
      // Each file's URL cost is "&amp;" plus the parameter; for example prefix "js" and file
      // "js/a.js" cost 5 + 2 + 1 + 7 = 15.
      int urlLength = "&amp;".length() + packPrefix.length() + "=".length() + file.length();
      long fileLength = 0;
      int cssSelectors = 0;
      
      // Handle absolute URL
      if (file.matches("([a-zA-Z]{3,5}:)?//.*")) {
        if (Util.notEmpty(currentPackFiles)) {
          packs.add(currentPackBaseUrl + packPrefix + "=" + Util.join(currentPackFiles, "&" + packPrefix + "="));
          currentPackUrlLength = baseUrlLength;
          currentPackFileLength = 0;
          currentPackCssSelectors = 0;
          currentPackFiles.clear();
        }
        packs.add(file);
        continue;
      } 
      
      // Add file size in currentPackFileLength : 
      if(fileMaxSize>0) {
        String realPath = channel.getRealPath(file);
        fileLength += realPath != null ? new File(realPath).length() : 0;
      }
      
      // Count CSS selectors (cached per file and last modification date)
      String cssPath = selectorMaxSize>0 && file.endsWith(".css") ? channel.getRealPath(file) : null; //$NON-NLS-1$
      if(cssPath != null) {
        File cssFile = new File(cssPath);
        long lastModified = cssFile.lastModified();
        Integer countSelector;
        Long cachedLastModified;
        synchronized (CSS_FILE_TO_SELECTOR_NUMBER) {
          countSelector = CSS_FILE_TO_SELECTOR_NUMBER.get(file);
          cachedLastModified = CSS_FILE_TO_LAST_MODIFIED.get(file);
        }
        
        // A cached count is reused when the file has not changed since it was cached.
        if(countSelector != null && cachedLastModified != null && lastModified <= cachedLastModified) {
          cssSelectors += countSelector;
        } else if (cssFile.exists()) {
          Pattern p1 = Pattern.compile(".*;.*");
          Pattern p2 = Pattern.compile("[^:,{]*[{,$]");
          try {
            List<String> lines = FileUtils.readLines(cssFile, "UTF-8");
            Matcher m1, m2;
            // The line opening a comment block is not counted; the line closing it clears the flag
            // first and so is still scanned.
            boolean isInCommentSection = false; 
            for(String line: lines) {
              // Detect comments sections
              if(line.contains("/*") && line.contains("*/")) {
                continue;
              } else if(line.contains("/*")) {
                isInCommentSection = true;
              } else if(line.contains("*/")) {
                isInCommentSection = false;
              }
              
              if(!isInCommentSection) {
                // skip line containing at least one ';'
                // does not support multiples selectors on the same line :  body, table {}
                // so ';' is not a separator for selectors
                m1 = p1.matcher(line);
                if(m1.matches()) {
                  continue; 
                }
              m2 = p2.matcher(line);
                while(m2.find()) {
                  cssSelectors++;
                }
              }
            }
            synchronized (CSS_FILE_TO_SELECTOR_NUMBER) {
              // cssSelectors started at 0 for this file, so only its own count is cached.
              CSS_FILE_TO_SELECTOR_NUMBER.put(file, cssSelectors);
              CSS_FILE_TO_LAST_MODIFIED.put(file, lastModified);
            }
          } catch (IOException e) {
            // A read failure counts 0 selectors and caches nothing, so the file is read again on
            // the next call.
            LOG.warn("Could not read CSS file '" + file+ "' to compute selector number for proper IE packing.", e);
          }
        }
      }

      // Check if URL Limit is reached
      boolean isUrlLimitReached  = urlMaxSize > 0     && currentPackUrlLength  + urlLength  >= urlMaxSize;
      
      // Check if File size limit is reached
      boolean isFileSizeReached  = fileMaxSize > 0    && currentPackFileLength + fileLength >= fileMaxSize;
      
      // Check if CSS selector limit is reached
      boolean isCssSelectorReached  = selectorMaxSize > 0  && currentPackCssSelectors + cssSelectors >= selectorMaxSize;

      if(LOG.isTraceEnabled()) {

        if(urlMaxSize>0) {
          LOG.trace("[Current pack Length = "+currentPackUrlLength+"] to be added = "+urlLength+" - "+file);
          if(isUrlLimitReached) {
            LOG.trace("URL Length Limit Reached ("+urlMaxSize+") : "+ currentPackUrlLength + " + " + urlLength + " = " + (currentPackUrlLength+urlLength));
          }
        }
        if(fileMaxSize>0) {
          LOG.trace("[Current pack Size = "+currentPackFileLength+"] to be added = "+fileLength+" - "+file);
          if(isFileSizeReached) {
            LOG.trace("Pack Size Limit Reached ("+fileMaxSize+") : "+ currentPackFileLength + " + "                + fileLength + " = " + (currentPackFileLength + fileLength));
          }
        }
        if(selectorMaxSize>0) {
          LOG.trace("[Current pack Selector# = "+currentPackCssSelectors+"] to be added = "+cssSelectors+"  "+file);
          if(isCssSelectorReached) {
            LOG.trace("Selector# Limit Reached ("+selectorMaxSize+") : "+ currentPackCssSelectors + " + "             + cssSelectors + " = " + (currentPackCssSelectors + cssSelectors));
          }
        }
      }
      
      // Storing requires a non-empty pack, so a file that alone exceeds a limit still gets a pack
      // of its own.
      if ((isUrlLimitReached || isFileSizeReached || isCssSelectorReached) && Util.notEmpty(currentPackFiles)) {
        // store the current pack
        packs.add(currentPackBaseUrl + packPrefix + "=" + Util.join(currentPackFiles, "&" + packPrefix + "="));
        // reset currentPack
        currentPackUrlLength = baseUrlLength;
        currentPackFileLength = 0;
        currentPackCssSelectors = 0;
        currentPackFiles.clear();
      }     

      // Append file in current pack
      currentPackUrlLength += urlLength;
      currentPackFileLength += fileLength;
      currentPackCssSelectors +=cssSelectors;
      // The file is URL-encoded only when stored; the length counted above uses the unencoded
      // path.
      currentPackFiles.add(ServletUtil.encodeURL(file));
    }
    // Stores the last, partly filled pack.
    if (Util.notEmpty(currentPackFiles)) {
      packs.add(currentPackBaseUrl + packPrefix + "=" + Util.join(currentPackFiles, "&" + packPrefix + "="));
    }

    return packs;
  }
}
