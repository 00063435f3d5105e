package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;
import com.yahoo.platform.yui.compressor.CssCompressor;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class CssPacker extends AbstractFilePacker {

  /**
   * Finds CSS URLs like: url('../foo/images/bar.png')
   */
  final Pattern         urlPattern;

  /**
   * Finds CSS @imports like: @import url('css/reset.css');
   */
  final Pattern         importPattern;

  final Perl5Matcher    perl5Matcher;

  private static final Logger logger = Logger.getLogger(CssPacker.class);

  final File packerDir;

  final String relativePathPrefix;
  
  final boolean compress;
  
  final boolean compressPerFile;

  // Line break position for compressor
  int linebreakpos = -1;
  
  public CssPacker(String packerDirectoryPath) throws Exception {
    super(".css");
    
    if (packerDirectoryPath == null) {
      throw new IllegalArgumentException("packerDirectory must be a valid path relative to the webapp root directory");
    }
    this.packerDir = new File(channel.getRealPath(packerDirectoryPath));

    Perl5Compiler compiler = new Perl5Compiler();
    try {
      // Group 1 is the reference without its optional quotes, so url( "img/a.png" ) yields
      // img/a.png.
      this.urlPattern = compiler.compile("url\\s*\\(\\s*[\"']?([^)\"']*)[\"']?\\s*\\)");
      // Only the single-quoted form at the start of a line is inlined; MULTILINE lets ^ match
      // after each newline. Other @import forms stay in place, with their url() already rewritten.
      this.importPattern = compiler.compile("^\\s*@import\\s*url\\s*\\('([^']*)'\\)\\s*;",
                                            Perl5Compiler.MULTILINE_MASK);
    } catch (MalformedPatternException malEx) {
      throw new Exception("Could not initialize CssPacker pattern matching", malEx);
    }
    // One matcher serves every search in this instance and holds the last match as state, so one
    // instance must not process files concurrently.
    perl5Matcher = new Perl5Matcher();
    
    StringBuffer tmpBuffer = new StringBuffer(10);
    File file = packerDir;
    // Adds one "../" per level from packerDir up to webappDir, so webapp/css/packer gives
    // "../../". File.equals compares paths as text, so packerDir must lie under webappDir in the
    // same path form. Otherwise getParentFile reaches null and the loop throws
    // NullPointerException.
    while (!file.equals(webappDir)) {
      tmpBuffer.append("../");
      file = file.getParentFile();
    }
    relativePathPrefix = tmpBuffer.toString();
    
    compress = channel.getBooleanProperty("channel.css-packer.compressor.enabled", false);
    // Per-file minification defaults to on, but only when pack compression is enabled.
    compressPerFile = compress && channel.getBooleanProperty("channel.css-packer.compressor-per-file.enabled", true);
    
    // A value of -1 asks the compressor for no forced line breaks.
    linebreakpos = channel.getIntegerProperty("channel.css-packer.compressor.line-break", -1);
  }

  @Override
  protected String processFileContent(String relativeFilePath, File file, String fileContent) {
    // URLs are rewritten before imports are inlined. Inlined content is already processed against
    // its own file, so the reverse order would rewrite those URLs a second time, relative to the
    // importing file.
    String newFileContent = rewriteURLs(relativeFilePath, file, fileContent);
    newFileContent = resolveImports(relativeFilePath, file, newFileContent);
    
    return newFileContent;
  }
  
  @Override
  protected String processPackContent(String content) {    
    if (!this.compress) {
      return content;
    }
    
    // Kept so that a failed compression falls back to the uncompressed pack.
    final String ret = content;
    
    // Minify CSS using CSSCompressor
    StringReader in = null;
    StringWriter out = null;
    try {
      in = new StringReader(content);
      out = new StringWriter(content.length());
      
      CssCompressor compressor = new CssCompressor(in);
      
      compressor.compress(out, this.linebreakpos);
      
      return out.toString();
    } catch (IOException e) {
      logger.warn("Exception occured while trying to minify CSS using CssCompressor", e);
      // Keep original content if exception occured
      return ret;
    } finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
    }
  }

  private String resolveImports(String relativeFilePath, File file, String content) {

    int lastPos = 0;
    StringBuffer out = new StringBuffer();
    PatternMatcherInput input = new PatternMatcherInput(content);

    // Resolve imports by importing the content of CSS file
    // /!\ Imported paths are resolved relative to the packer directory
    while (perl5Matcher.contains(input, this.importPattern)) {
      // Append content before import
      out.append(input.preMatch());

      // Get Path
      String importPath = perl5Matcher.getMatch().group(1);

      // Resolve the imported file within the packer directory
      File importedFile = new File(packerDir, importPath);

      // Add 'import' as a comment
      out.append("/* @import url('").append(importPath).append("'); */\n");

      // Read the content of the imported file, and process it to rewrite it's URLs & imports as well
      String importedFileContent = processFileContent(importPath, importedFile, getFileContent(importedFile));
      out.append(importedFileContent);

      lastPos = input.getMatchEndOffset();
      // Moving the begin offset past the match makes the next search start after it, and makes
      // preMatch return only the text since the previous match.
      input.setBeginOffset(input.getMatchEndOffset());
    }

    // Append rest of file
    out.append(content.substring(lastPos));

    return out.toString();
  }

  private String rewriteURLs(String relativeFilePath, File file, String content) {
    int lastPos = 0;
    StringBuffer out = new StringBuffer();
    PatternMatcherInput input = new PatternMatcherInput(content);

    // Rewrite urls to decide how to import resource (reference to their actual position)
    while (perl5Matcher.contains(input, this.urlPattern)) {
      out.append(input.preMatch());
      // The output always uses single quotes, whatever quoting the source used.
      out.append("url('" + rewriteURL(relativeFilePath, file, perl5Matcher.getMatch().group(1)) + "')");
      lastPos = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }

    // Append rest of file
    out.append(content.substring(lastPos));

    return out.toString();
  }

  private String rewriteURL(String relativeFilePath, File file, String urlRef) {

    // URL is external ==> not processed
    if (urlRef.startsWith("http://") || urlRef.startsWith("https://")) {
      // Keep absolute URL
      return urlRef;
    }

    // Data URLs are kept as is
    if (urlRef.startsWith("data:")) {
      return urlRef;
    }

    // Check if query parameters are appended to URL ==> gather file without query parameters
    String urlFileRef = urlRef;
    String queryParameters = null;
    // '?' takes precedence, and '#' is searched only when there is no '?'. For example,
    // "img/a.png?v=2#x" splits into file "img/a.png" and suffix "?v=2#x". A reference that starts
    // with either character is not split.
    int inPos = urlFileRef.indexOf('?');
    if (inPos == -1) {
      inPos = urlFileRef.indexOf('#');
    }

    if (inPos > 0) {
      urlFileRef = urlRef.substring(0, inPos);
      queryParameters = urlRef.substring(inPos, urlRef.length());
    }

    // UrlRef not external ==> compute absolute path of the files
    final File newFile = new File(file.getParentFile(), urlFileRef);

    // URL file reference does not exist ==> log warning and do not convert
    if (!newFile.exists()) {
      logger.warn("URL '" + urlRef + "' in file '" + relativeFilePath + "' was resolved to '"
          + newFile + "'. It does not point an existing file. URL was not converted.");
      return urlRef;
    }

    // Resolve relative path URL so they reference the one from the webapp dir
    String newUrlRef;
    
    // Strip the packer's directory prefix if the computed path relative to the webapp directory belongs to 
    // the packer directory ==> No need to add the ../../../ prefix in this case
    // I.e: /css/packer/css/nottooel/images/calculatrice.PNG
    //  --> images/calculatrice.PNG
    if (IOUtil.belongsToDirectory(this.packerDir, newFile)) {
      newUrlRef = IOUtil.getRelativePath(this.packerDir, newFile);
    } else {
      // Resolve the path from the webapp directory, prefixed to climb up from the packer directory
      newUrlRef = this.relativePathPrefix + IOUtil.getRelativePath(webappDir, newFile);
    }
    
    if (queryParameters != null) {
      newUrlRef = newUrlRef + queryParameters;
    }
    
    if (logger.isTraceEnabled()) {
      logger.trace("URL '" + urlRef + "' in file '" + relativeFilePath + "' converted to '"
          + newUrlRef + "'");
    }
    
    return newUrlRef;
  }

  @Override
  protected boolean perFileMinificationEnabled() {
    return this.compressPerFile;
  }

  @Override
  protected Logger getLogger() {
    return logger;
  }

  /**
   * Builds a packer on "/css/" only for its settings and minifyFile. Nothing happens unless
   * per-file minification is enabled.
   */
  public static void minifyCSS(boolean reCompressAll) {
    Channel ch = Channel.getChannel();

    CssPacker packer;
    try {
      packer = new CssPacker("/css/");
    } catch (Exception e) {
      logger.info("CSS packer could not be created", e);
      return;
    }

    if (!packer.perFileMinificationEnabled()) {
      return;
    }

    int countTotal = 0;
    long tsBeginCompress = System.currentTimeMillis();
    logger.info("Minify CSS files...");

    // Create filter
    List<IOFileFilter> filters = new LinkedList<IOFileFilter>();
    // Match CSS files
    filters.add(new SuffixFileFilter(".css"));
    // Do not match already minified CSS files
    filters.add(new NotFileFilter(new SuffixFileFilter(".min.css")));
    // Filter custom filters
    filters.add(new IOFileFilter() {
      
      @Override
      public boolean accept(File file, String name) {
        return filter(file);
      }
      
      @Override
      public boolean accept(File file) {
        return filter(file);
      }
      
      private boolean filter(File file) {
        // The test runs on the whole absolute path, so a matching name in any parent folder also
        // excludes the file.
        String absolutePath = file.getAbsolutePath();
        
        // Do not process external css tinymce and javadoc files
        if (absolutePath.contains("tiny_mce") || absolutePath.contains("javadoc")) {
          return false;
        }
        
        return true;
      }
    });
    
    // Accept subdirectories, or files matching all the filters above
    OrFileFilter fileFilterCompressMinifiedCss = new OrFileFilter(DirectoryFileFilter.INSTANCE, new AndFileFilter(filters));
    
    // Retrieve file to minify in /css/ /js/ /custom/ /plugins/ /types/
    List<File> files = new LinkedList<File>();
    files.addAll(IOUtil.deepListFiles(
          new File(ch.getRealPath("/css")), fileFilterCompressMinifiedCss));
    files.addAll(IOUtil.deepListFiles(
          new File(ch.getRealPath("/js")), fileFilterCompressMinifiedCss));
    files.addAll(IOUtil.deepListFiles(
          new File(ch.getRealPath("/custom")), fileFilterCompressMinifiedCss));
    files.addAll(IOUtil.deepListFiles(
          new File(ch.getRealPath("/plugins")), fileFilterCompressMinifiedCss));
    files.addAll(IOUtil.deepListFiles(
          new File(ch.getRealPath("/types")), fileFilterCompressMinifiedCss));
    
    for (File file : files) {
      if (packer.minifyFile(file, reCompressAll)) {
        countTotal++;
      }
    }

    long tsEndCompress = System.currentTimeMillis();
    long minifyDuration = tsEndCompress - tsBeginCompress;
    logger.info(countTotal + " CSS files minified in " + DateUtil.formatDuration(minifyDuration));
  }

  /**
   * Retrieve the CSS files of the CSS pack.
   */
  public static Set<String> getCSSFilesInPack(Collection<String> permissions, String prefix) {
    String packVersion = PackerUtils.getPackVersion();
    // A version "12" gives "css/csspacker.jsp?v=12&"; with no version the prefix is
    // "css/csspacker.jsp?".
    return getFilesInPack("css/csspacker.jsp?" + (Util.notEmpty(packVersion) ? "v=" + packVersion + "&" : ""),
                          "css",
                          permissions,
                          prefix);
  }
}
