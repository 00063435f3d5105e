/*
 * Writes a source with a hundred errors and compiles it through TypeProcessor's private compile
 * method, reached by reflection. The test expects a non-zero exit code within sixty seconds, so a
 * hung compile turns into a failure. The source file is removed in finally, whether the compile
 * passes or not.
 */
package com.daldator.jcms;

import static org.junit.Assert.assertNotEquals;

import com.daldator.jcms.test.JcmsTestCase4;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TypeProcessorTest extends JcmsTestCase4 {

  /** The compiler (javac, the default) writes more errors than its output pipe holds: the compile still ends. */
  @Test(timeout = 60000)
  public void aCompileWithManyErrorsEndsWithTheCompilerExitCode() throws Exception {
    StringBuilder source = new StringBuilder("class Noisy {\n");
    for (int i = 0; i < 100; i++) {
      // Each field assigns a 1000-character string to an int, so every line is an error whose
      // report repeats that long source text.
      source.append("  int field").append(i).append(" = \"").append("x".repeat(1000)).append("\";\n");
    }
    File file = new File(channel.getWebInfPath("classes/generated"), "Noisy.java");
    Files.write(file.toPath(), source.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
    // compile is private and takes a list of file names; setAccessible lets the test call it on
    // the singleton.
    Method compile = TypeProcessor.class.getDeclaredMethod("compile", List.class);
    compile.setAccessible(true);
    try {
      assertNotEquals(0, compile.invoke(TypeProcessor.getInstance(), Collections.singletonList("Noisy.java")));
    } finally {
      Files.delete(file.toPath());
    }
  }
}
