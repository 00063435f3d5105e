/*
 * Replacement, written for this project, for the maker's object store library: writes and
 * compiles the StorableHandler class X_HANDLER of a stored class X. The handler reads and sets the
 * same attributes as com.daldator.jstore.FieldHandler (the fields of the class and its
 * superclasses that are neither static nor transient and have a public getter and setter).
 *
 * Arguments: [-s] [-nowarn] [-c compiler] [-cflagARG]... [-encoding enc] [-d dir] class...
 *   -s          keep the source file (otherwise it is deleted once compiled)
 *   -nowarn     passed to the compiler
 *   -c          the compiler command, or "internal" for the compiler of the running JDK
 *   -cflagARG   ARG is passed to the compiler (e.g. -cflag-classpath -cflag/path)
 *   -encoding   encoding of the source file
 *   -d          folder of the source file; the class file is written beside it
 */
package com.daldator.jstore.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import com.daldator.jstore.FieldHandler;

public class jsc {

  private ClassLoader classLoader;

  public void setClassLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public void start(String[] args) throws Exception {
    boolean keepSource = false;
    boolean nowarn = false;
    String compiler = "javac";
    String encoding = "UTF-8";
    File dir = new File(".");
    List<String> flags = new ArrayList<String>();
    List<String> classNames = new ArrayList<String>();
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (arg.equals("-s")) {
        keepSource = true;
      } else if (arg.equals("-nowarn")) {
        nowarn = true;
      } else if (arg.equals("-c") && i + 1 < args.length) {
        compiler = args[++i];
      } else if (arg.equals("-encoding") && i + 1 < args.length) {
        encoding = args[++i];
      } else if (arg.equals("-d") && i + 1 < args.length) {
        dir = new File(args[++i]);
      } else if (arg.startsWith("-cflag")) {
        flags.add(arg.substring("-cflag".length()));
      } else if (arg.startsWith("-")) {
        throw new IllegalArgumentException("Unknown option " + arg);
      } else {
        classNames.add(arg);
      }
    }
    ClassLoader loader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
    for (String className : classNames) {
      Class<?> clazz = Class.forName(className, false, loader);
      File source = new File(dir, clazz.getSimpleName() + "_HANDLER.java");
      Files.write(source.toPath(), generate(clazz).getBytes(Charset.forName(encoding)));
      List<String> cmd = new ArrayList<String>();
      if (nowarn) {
        cmd.add("-nowarn");
      }
      cmd.addAll(flags);
      cmd.add("-encoding");
      cmd.add(encoding);
      cmd.add(source.getPath());
      compile(compiler, cmd);
      if (!keepSource) {
        source.delete();
      }
    }
  }

  private static void compile(String compiler, List<String> args) throws Exception {
    if ("internal".equals(compiler)) {
      JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
      if (javac == null) {
        throw new IllegalStateException("No Java compiler in this runtime");
      }
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      if (javac.run(null, err, err, args.toArray(new String[0])) != 0) {
        throw new IllegalStateException("Compilation failed: " + err);
      }
      return;
    }
    List<String> cmd = new ArrayList<String>();
    cmd.add(compiler);
    cmd.addAll(args);
    Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    InputStream in = process.getInputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0;) {
      output.write(buffer, 0, n);
    }
    if (process.waitFor() != 0) {
      throw new IllegalStateException("Compilation failed: " + output);
    }
  }

  /** The source of the handler of the class. */
  static String generate(Class<?> clazz) {
    String type = clazz.getCanonicalName();
    StringBuilder set = new StringBuilder();
    StringBuilder get = new StringBuilder();
    for (FieldHandler.Attribute a : FieldHandler.getAttributeList(clazz)) {
      String var = a.name + "_attr";
      String setter = "object." + a.setter.getName();
      set.append("\n    // Set attribute '").append(a.name).append("'\n");
      set.append("    String ").append(var).append(" = (String) attributes.get(\"").append(a.name).append("\");\n");
      set.append("    if (").append(var).append(" != null) {\n");
      if (a.type == boolean.class) {
        set.append("      ").append(setter).append("(Boolean.valueOf(").append(var).append(").booleanValue());\n");
      } else if (a.type == char.class) {
        set.append("      if (").append(var).append(".length() > 0) {\n");
        set.append("        ").append(setter).append("(").append(var).append(".charAt(0));\n      }\n");
      } else if (a.type.isPrimitive()) {
        String wrapper = a.type == int.class ? "Integer" : Character.toUpperCase(a.type.getName().charAt(0)) + a.type.getName().substring(1);
        set.append("      try {\n        ").append(setter).append("(").append(wrapper).append(".valueOf(").append(var).append("));\n");
        set.append("      } catch (NumberFormatException e) {\n        // The field keeps its value\n      }\n");
      } else {
        String paramType = a.setter.getParameterTypes()[0].getCanonicalName();
        set.append("      ").append(setter).append("((").append(paramType).append(") StoreUtil.decodeObject(")
            .append(a.type.getCanonicalName()).append(".class, ").append(var).append(", store, new DecodeContext(entry, \"")
            .append(a.name).append("\")));\n");
      }
      set.append("    }\n");
      get.append("    attributes.put(\"").append(a.name).append("\", ");
      if (a.type.isPrimitive()) {
        get.append("String.valueOf(object.").append(a.getter.getName()).append("()));\n");
      } else {
        get.append("StoreUtil.encodeObject(object.").append(a.getter.getName()).append("(), store));\n");
      }
    }
    StringBuilder sb = new StringBuilder();
    if (clazz.getPackage() != null && clazz.getPackage().getName().length() > 0) {
      sb.append("package ").append(clazz.getPackage().getName()).append(";\n\n");
    }
    sb.append("import com.daldator.jstore.DecodeContext;\n");
    sb.append("import com.daldator.jstore.Storable;\n");
    sb.append("import com.daldator.jstore.StorableLogEntry;\n");
    sb.append("import com.daldator.jstore.Store;\n");
    sb.append("import com.daldator.jstore.StoreUtil;\n\n");
    sb.append("import java.util.HashMap;\nimport java.util.Map;\n\n");
    sb.append("// StorableHandler for ").append(clazz.getSimpleName()).append(", written by com.daldator.jstore.tools.jsc\n");
    sb.append("@SuppressWarnings({ \"unchecked\", \"rawtypes\" })\n");
    sb.append("public class ").append(clazz.getSimpleName()).append("_HANDLER implements com.daldator.jstore.StorableHandler {\n\n");
    sb.append("  public void setAttributes(Storable obj, StorableLogEntry entry, Store store) {\n");
    sb.append("    ").append(type).append(" object = (").append(type).append(") obj;\n");
    sb.append("    Map attributes = entry.getAttributes();\n");
    sb.append(set);
    sb.append("  }\n\n");
    sb.append("  public Map<String, String> getAttributes(Storable obj, Store store) {\n");
    sb.append("    ").append(type).append(" object = (").append(type).append(") obj;\n");
    sb.append("    Map<String, String> attributes = new HashMap<String, String>();\n");
    sb.append(get);
    sb.append("    return attributes;\n  }\n}\n");
    return sb.toString();
  }
}
