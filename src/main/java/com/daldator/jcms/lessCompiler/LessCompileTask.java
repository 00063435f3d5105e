/*
 * Compiles one LESS file to CSS as a Callable task, resolving both paths through the channel's
 * real path. Missing input and compile or write failures are not thrown; each becomes a message in
 * the returned LessCompilerResult. Compilation is skipped when the CSS is newer than the LESS
 * source, unless override was requested or the output file had to be created.
 */
package com.daldator.jcms.lessCompiler;

import com.asual.lesscss_1_6_1.LessEngine;
import com.asual.lesscss_1_6_1.LessException;
import com.daldator.jcms.Channel;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;

public class LessCompileTask implements Callable<LessCompilerResult> {

  private Channel channel;

  private String input;
  private String output;
  private boolean defaultOverride;



  public LessCompileTask(final Channel channel, final String input, final String output, final boolean defaultOverride) {
    this.channel = channel;

    this.input = input;
    this.output = output;

    this.defaultOverride = defaultOverride;
  }


  @Override
  public LessCompilerResult call() throws Exception {
    final LessCompilerResult result = new LessCompilerResult();

    final File inputFile = new File(channel.getRealPath(input));
    if(!inputFile.exists()) {
      result.addMsg(new LoggingMessage(Level.WARN, "[LESS]: LESS file not found: " + inputFile));

      // Nothing to do
      return result;
    }

    // Get the default override parameter
    boolean override = this.defaultOverride;

    // Create output file if not exist
    final File outputFile = new File(channel.getRealPath(output));
    if(!outputFile.exists()) {
      try {
        outputFile.createNewFile();
        // A freshly created output is empty, so compilation is forced whatever the timestamps say.
        // If creation fails, override keeps the caller's value.
        override = true;
      } catch (IOException ioe) {
        result.addMsg(new LoggingMessage(Level.WARN, "[LESS]: Can't create LESS output file " + inputFile.getName() + ": " + ioe.getMessage(), ioe));
      }
    }

    result.addMsg(new LoggingMessage(Level.TRACE, "[LESS]: input file: " + inputFile.getName() + " output file: " + outputFile.getName()));


    // Skip when the css is newer than the less file
    if(!override && !defaultOverride && outputFile.lastModified() > inputFile.lastModified()) {
      // Timestamps are compared strictly, so equal modification times still lead to a recompile.
      result.addMsg(new LoggingMessage(Level.TRACE, "[LESS]: skipping " + inputFile.getName() + " older than .css"));

      result.setCompiled(false);

      // Nothing to do
      return result;
    }

    LessEngine less = new LessEngine();

    // Compile the given file
    String compiledCss = null;
    try {
      result.addMsg(new LoggingMessage(Level.INFO, "[LESS]: Compile " + inputFile.getName() + " to " + outputFile.getName()));
      compiledCss = less.compile(inputFile);
    } catch (LessException e) {
      result.addMsg(new LoggingMessage(Level.WARN, "[LESS]: Can't write LESS output file " + inputFile.getName() + ": " + e.getMessage(), e));
    }

    // Reached after a LessException; the output file is left as it was, so a freshly created one
    // stays empty.
    if (compiledCss == null) {
      // Nothing to do
      return result;
    }

    // Turn escaped "\n" sequences into real line breaks
    compiledCss = compiledCss.replaceAll("\\\\n", "\n");

    // Write css content to the given outputFile
    try {
      // Overwrites the whole output file, always encoded as UTF-8.
      FileUtils.writeStringToFile(outputFile, compiledCss, "UTF-8");
    } catch (IOException ioe) {
      result.addMsg(new LoggingMessage(Level.WARN, "[LESS]: Can't write LESS output file " + inputFile.getName() + ": " + ioe.getMessage(), ioe));
    }

    return result;
  }

}
