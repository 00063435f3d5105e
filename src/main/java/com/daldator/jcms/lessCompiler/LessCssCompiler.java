/*
 * Compiles one .less file to CSS with less4j and reports each step as a LoggingMessage in the
 * returned result instead of throwing. Custom functions and an embedded script generator are
 * created from properties once per instance and added to every compilation. Output is skipped when
 * the CSS file is newer than its source, unless force is set or the output file had to be created.
 * The CSS file, and the source map when requested, are written only when compilation produced no
 * warnings.
 */
package com.daldator.jcms.lessCompiler;

import com.github.sommeri.less4j.EmbeddedScriptGenerator;
import com.github.sommeri.less4j.Less4jException;
import com.github.sommeri.less4j.LessCompiler;
import com.github.sommeri.less4j.LessFunction;
import com.github.sommeri.less4j.core.ThreadUnsafeLessCompiler;
import com.daldator.jcms.JcmsUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;

public class LessCssCompiler {
  
  private static final String LESS_CUSTOM_FUNCTIONS_PREFIX_PROP  = "channel.less-compile.custom-functions.";
  private static final String LESS_CUSTOM_INTERPOLATION_PREFIX_PROP = "channel.less-compile.custom-interpolation.";
  
  private boolean force;
  private boolean sourceMap;
  /**
   * May be null; compile adds these functions only when the list is present.
   */
  private List<LessFunction> customFunctions = JcmsUtil.createInstancesFromPropertyPrefix(LESS_CUSTOM_FUNCTIONS_PREFIX_PROP);
  private EmbeddedScriptGenerator embeddedScripting;
  
  public LessCssCompiler() {
    List<EmbeddedScriptGenerator> instances = JcmsUtil.createInstances(LESS_CUSTOM_INTERPOLATION_PREFIX_PROP);
    // Only the first generator is used; a null or empty list leaves less4j's default
    // embedded-script handling in place.
    this.embeddedScripting = instances == null || instances.isEmpty() ? null : instances.get(0);
  }

  public boolean isForce() {
    return force;
  }

  public void setForce(boolean force) {
    this.force = force;
  }
  
  public boolean isSourceMap() {
      return sourceMap;
    }

  public void setSourceMap(boolean sourceMap) {
      this.sourceMap = sourceMap;
    }

  public LessCompilerResult compile(File lessFile, File cssFile) {
    LessCompilerResult lessCompilerResult = new LessCompilerResult();
    if (!lessFile.exists()) {
    	lessCompilerResult.addMsg(new LoggingMessage(Level.WARN, "[LESS]: LESS file not found: " + lessFile.getAbsolutePath()));
      return lessCompilerResult;
    }
    // A local copy lets a newly created output file force this one call without changing the
    // instance setting.
    boolean force = this.force;
    if (!cssFile.exists()) {
    	try {
    		File parentDir = cssFile.getParentFile();
    		if (!parentDir.exists()) {
    			parentDir.mkdirs();
    		}
			cssFile.createNewFile();
			// A freshly created empty CSS file would be newer than the source and cause a skip, so
			// this compile is forced.
			force = true;
		} catch (IOException e) {
			// Even when the file can't be created, compilation is still attempted below.
			lessCompilerResult.addMsg(new LoggingMessage(Level.WARN, "[LESS]: Can't create LESS output file " + cssFile.getAbsolutePath() + ": " + e.getMessage(), e));
		}
    }
    lessCompilerResult.addMsg(new LoggingMessage(Level.TRACE, "[LESS]: input file: " + lessFile.getAbsolutePath() + ", output file: " + cssFile.getAbsolutePath()));
    // Skips only when the CSS is strictly newer; for example, with the source modified at 1000 and
    // the CSS at 2000 the result is compiled=false, while equal times still compile.
    if (!force && !this.force && cssFile.lastModified() > lessFile.lastModified()) {
    	lessCompilerResult.addMsg(new LoggingMessage(Level.TRACE, "[LESS]: skipping " + lessFile.getAbsolutePath() + " older than " + cssFile.getAbsolutePath()));
    	lessCompilerResult.setCompiled(false);
      return lessCompilerResult;
    }
    try {
      lessCompilerResult.addMsg(new LoggingMessage(Level.INFO, "[LESS]: Compile " + lessFile.getAbsolutePath() + " to " + cssFile.getAbsolutePath()));
      com.github.sommeri.less4j.LessCompiler.Configuration conf = new com.github.sommeri.less4j.LessCompiler.Configuration();
      if (this.customFunctions != null) {
        conf.addCustomFunctions(this.customFunctions);
      }
      if (this.embeddedScripting != null) {
        conf.setEmbeddedScriptGenerator(this.embeddedScripting);
      }
      // A new compiler is created for each call, so no compiler state is shared between calls or
      // threads.
      com.github.sommeri.less4j.LessCompiler.CompilationResult result = new ThreadUnsafeLessCompiler().compile(lessFile, conf);
      List<LessCompiler.Problem> warnings = result.getWarnings();
      // Any warning blocks both writes, leaving the existing CSS and source map unchanged; the
      // warnings are reported at WARN level while isCompiled stays true.
      if (warnings != null && !warnings.isEmpty()) {
    	  for (LessCompiler.Problem problem : warnings) {
        	  lessCompilerResult.addMsg(new LoggingMessage(Level.WARN, format(problem)));
    	  }
      } else {
    	  FileUtils.writeStringToFile(cssFile, result.getCss(), "UTF-8");
          if (this.sourceMap) {
            // The map file sits next to the CSS and uses its full name plus ".map", so style.css
            // gives style.css.map.
            File sourceMapFile = new File(cssFile.getParentFile(), cssFile.getName() + ".map");
            lessCompilerResult.addMsg(new LoggingMessage(Level.INFO, "[LESS]: Generate Source Map file " + sourceMapFile.getAbsolutePath()));
            FileUtils.writeStringToFile(sourceMapFile, result.getSourceMap(), "UTF-8");
          }
      }
    } catch (Less4jException e) {
      // Compilation errors and write errors are both reported as WARN messages with the exception
      // attached; isCompiled stays true.
      lessCompilerResult.addMsg(new LoggingMessage(Level.WARN, "[LESS]: Can't write LESS output file " + cssFile.getAbsolutePath() + ": " + e.getMessage(), e));
    } catch (IOException e) {
      lessCompilerResult.addMsg(new LoggingMessage(Level.WARN, "[LESS]: Can't write LESS output file " + cssFile.getAbsolutePath() + ": " + e.getMessage(), e));
    }
    return lessCompilerResult;
  }

    private static String format(LessCompiler.Problem problem) {
        // Produces text such as "WARNING 12:5 message", where the numbers are the line and then
        // the character position.
        return "WARNING " + problem.getLine() + ":" + problem.getCharacter() + " " + problem.getMessage();
    }

}
