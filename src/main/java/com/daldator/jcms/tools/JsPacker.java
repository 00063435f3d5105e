/*
 * Concatenates and optionally minifies JavaScript files for the inherited file packer, which is
 * set up for the .js suffix. File contents pass through unchanged, are joined with ";\n", and the
 * combined pack is run through the YUI JavaScriptCompressor only when the channel enables
 * compression. Compressor settings are read from channel properties as instance fields, once per
 * packer. The static minifyJS walks the js, custom, plugins and types trees and minifies each
 * matching file through minifyFile, and getJSFilesInPack maps file names to jspacker.jsp pack
 * URLs.
 */
package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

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
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

public class JsPacker extends AbstractFilePacker {
  
  private static final Logger logger = Logger.getLogger(JsPacker.class);
  
  final boolean compress                = channel.getBooleanProperty( "channel.js-packer.compressor.enabled", false);
  /**
   * Per-file minification is on only when compression is on, and defaults to true once it is.
   */
  final boolean compressPerFile         = compress && channel.getBooleanProperty( "channel.js-packer.compressor-per-file.enabled", true); 
  final int linebreakpos                = channel.getIntegerProperty( "channel.js-packer.compressor.line-break", -1); 
  final boolean munge                   = channel.getBooleanProperty( "channel.js-packer.compressor.munge", true); 
  final boolean preserveAllSemiColons   = channel.getBooleanProperty( "channel.js-packer.compressor.preserve-semi", false); 
  final boolean disableOptimizations    = channel.getBooleanProperty( "channel.js-packer.compressor.disable-optimizations", false); 
  /**
   * Trace logging forces verbose compressor output regardless of the property.
   */
  final boolean verbose                 = logger.isTraceEnabled() || channel.getBooleanProperty( "channel.js-packer.compressor.verbose", false); 


  public JsPacker() throws IOException {
    super(".js");
  }

  @Override
  String getFileSeparator(String code, File file) {
    // A semicolon plus newline between files stops a file ending without a semicolon from merging
    // with the first statement of the next file.
    return ";\n";
  }
  
  @Override
  protected String processFileContent(String code, File file, String rawFileContent) {
    return rawFileContent;
  }
  
  @Override
  protected String processPackContent(String code) {
    // With compression disabled the concatenated code is returned as is.
    if(!compress){
      return code;
    }
    
    String oldCode = code;

    StringReader reader = null;
    StringWriter writer = null;
    
    try {
      reader = new StringReader(code);
      writer = new StringWriter(code.length());
      
      // Empty code skips the compressor and the empty writer is returned.
      if(Util.notEmpty(code)){
          JavaScriptCompressor compressor = new JavaScriptCompressor(reader, errorReporter);
          compressor.compress(writer, linebreakpos, munge, verbose, preserveAllSemiColons, disableOptimizations);
      }
      
    } catch(IOException ex) {
      logger.warn("Exception occured while trying to minify JS using JavaScriptCompressor", ex);
      return oldCode;
    } finally {
      IOUtils.closeQuietly(reader);
      IOUtils.closeQuietly(writer);
    }
    return writer.toString();
  }
  
  @Override
  protected boolean perFileMinificationEnabled() {
    return compressPerFile;
  }

  @Override
  protected Logger getLogger() {
    return logger;
  }

  private static final ErrorReporter errorReporter = new ErrorReporter() {
    
    @Override
    public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
      // A negative line number means the compressor reported no position, so only the message is
      // logged.
      if (line < 0) {
        logger.warn(message);
      } else {
        logger.warn("line " + line + ": offset " + lineOffset + ": " + message);
      }
    }
    
    @Override
    public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
      if (line < 0) {
        logger.warn(message);
      } else {
        logger.warn("line " + line + ": offset " + lineOffset + ": " + message);
      }
    }
    
    @Override
    public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
      // Logs the error and returns the exception for the compressor to throw.
      error(message, sourceName, line, lineSource, lineOffset);
      return new EvaluatorException(message);
    }
  };
  
  /**
   * This method is used to minify all JS files once
   */
  public static void minifyJS(boolean clean) {
    
    JsPacker jsPacker = null;
    try {
      jsPacker = new JsPacker();
    } catch (Exception e) {
      logger.error("JS packer could not be created", e);
      return;
    }
    
    // Nothing to do
    if(!jsPacker.perFileMinificationEnabled()){
      return;
    }
    
    int minifiedCount = 0;
    long currentTime = System.currentTimeMillis();
    logger.info("Minify JS files...");
    
    List<IOFileFilter> filters = new LinkedList<>();
    filters.add(new SuffixFileFilter(".js"));
    filters.add(new NotFileFilter(new SuffixFileFilter(".min.js")));
    // Exclude javadoc files and tests
    IOFileFilter exclusionFilter = new IOFileFilter() {
      @Override
      public boolean accept(File file, String name) {
        return filter(file);
      }
      @Override
      public boolean accept(File file) {
        return filter(file);
      }
      
      private boolean filter(File file) {
        String filePath = file.getAbsolutePath();
        if (filePath.contains("javadoc")
            || filePath.contains("js" + File.separator + "tests" + File.separator)) {
          return false;
        }
        return true;
      }
    };
    filters.add(exclusionFilter);
    
    // Accepts every directory, plus files that pass all three filters: .js suffix, not .min.js,
    // and not excluded above.
    OrFileFilter filter = new OrFileFilter(DirectoryFileFilter.INSTANCE, new AndFileFilter(filters));
    
    List<File> js = new LinkedList<>();
    js.addAll(IOUtil.deepListFiles(new File(channel.getRealPath("/js")), filter));
    js.addAll(IOUtil.deepListFiles(new File(channel.getRealPath("/custom")), filter));
    js.addAll(IOUtil.deepListFiles(new File(channel.getRealPath("/plugins")), filter));
    js.addAll(IOUtil.deepListFiles(new File(channel.getRealPath("/types")), filter));
    for (File f : js) {
      // Only files for which minifyFile returns true are counted in the log line below.
      if (jsPacker.minifyFile(f, clean)) {
        minifiedCount++;
      }
    }
    
    logger.info(minifiedCount + " JS files minified in " + DateUtil.formatDuration(System.currentTimeMillis() - currentTime));
  }
  
  public static Set<String> getJSFilesInPack(Collection<String> files, String prefixURI) {
    String version = PackerUtils.getPackVersion();
    // With pack version 12 the prefix is js/jspacker.jsp?v=12&; with an empty version it is
    // js/jspacker.jsp?.
    return getFilesInPack("js/jspacker.jsp?"+ (Util.notEmpty(version) ?  "v=" + version + "&" : ""), "js", files, prefixURI);
  }
}
