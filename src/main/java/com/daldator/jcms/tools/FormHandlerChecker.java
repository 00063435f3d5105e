/*
 * Scans compiled classes under WEB-INF/classes, keeps those assignable to JcmsFormHandler, and
 * checks each handler's public one-argument setters against the matching getters. For setFoo(T) it
 * looks for public no-argument getFoo and isFoo methods. Each one found whose return type is not
 * exactly T is recorded as an error in the shared CheckResult through saveError. Classes that fail
 * to load are logged and skipped, so one bad class does not stop the scan.
 */
package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.io.RegexpFileFilter;
import com.daldator.jcms.Channel;
import com.daldator.jcms.handler.JcmsFormHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;

public class FormHandlerChecker extends AbstractChecker {

  private static final Logger LOGGER = Logger.getLogger(FormHandlerChecker.class);

  /**
   * Check all form handlers.
   * <ul>
   *  <li>Check getters return the type of their matching setter</li>
   * </ul>
   */
  public static CheckResult checkAllHandlers() {
    // The full list of handler classes is built before any check runs.
    List<Class<?>> clazzList = getClassFileList();

    CheckResult result = new CheckResult();
    for (Class<?> clazz : clazzList) {
      LOGGER.info("Test handler: " + clazz);
      checkHandler(result, clazz);
    }

    return result;
  }

  private static List<Class<?>> getClassFileList() {
    List<Class<?>> clazzList = new ArrayList<Class<?>>(1024);

    List<File> files = new ArrayList<File>();
    Channel channel = Channel.getChannel();
    File dirClasses = new File(channel.getWebInfPath("classes"));

    try {
      // On a malformed pattern the stack trace is printed and files stays empty, giving an empty
      // result.
      files = IOUtil.deepListFiles(dirClasses, new RegexpFileFilter(".*\\.class$"), false);
    } catch (MalformedPatternException e) {
      e.printStackTrace();
    }

    Class<?> handlerClass = JcmsFormHandler.class;
    for (File file : files) {
      try {
        // "com/x/MyHandler.class" becomes "com.x.MyHandler"; a nested "Outer$Inner.class" keeps
        // its dollar sign.
        String relativePath = IOUtil.getRelativePath(dirClasses, file);
        // Construct classpath
        String classPath = relativePath.substring(0,
                                                  relativePath.length() - ".class".length())
                                       .replace('/', '.');

        // Check singleton holder is not handled
        if (classPath.endsWith("$SingletonHolder")) {
          // Nested SingletonHolder classes are skipped before loading.
          continue;
        }

        Class<?> clazz = channel.getClass(classPath);

        // JcmsFormHandler itself and all of its subclasses pass this test.
        if (!handlerClass.isAssignableFrom(clazz)) {
          // Non JcmsFormHandler class ==> skip
          continue;
        }
        clazzList.add(clazz);
      } catch (Throwable e) {
        LOGGER.warn("Exception occured when trying to check FormHandler '" + file + "'. Skipping...",
                    e);
      }
    }

    return clazzList;
  }

  private static void checkHandler(CheckResult result, Class<?> clazz) {
    // Retrieve public method definitions
    Method[] methods = clazz.getMethods();

    // getMethods includes inherited public methods, so setters declared in superclasses are
    // checked as well.
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];

      String methodName = method.getName();

      if (!methodName.startsWith("set")) {
        // Filter methods name ==> Setter must begin with "set" followed by property name
        continue;
      }
      // Filter methods name ==> Setter must have only 1 arguments
      Class<?>[] params = method.getParameterTypes();
      if (params == null || params.length != 1) {
        continue;
      }

      // "setTitle" gives "getTitle" and "isTitle"; both names are looked up.
      String suffix = methodName.substring("set".length());
      String getMethodName = "get" + suffix;
      String isMethodName = "is" + suffix;

      // Get property type
      Class<?> propertyType = params[0];

      // Check getter for both naming conventions
      checkGetter(result, methods, getMethodName, clazz, propertyType);
      // A setter with no getter under either name produces no error.
      checkGetter(result, methods, isMethodName, clazz, propertyType);
    }
  }

  private static void checkGetter(CheckResult result,
                                  Method[] methods,
                                  String getterName,
                                  Class<?> clazz,
                                  Class<?> propertyType) {
    // Check corresponding getter return type
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];

      if (!method.getName().equals(getterName)) {
        continue;
      }
      // Getters that take arguments are not compared.
      if (method.getParameterTypes().length > 0) {
        continue;
      }

      Class<?> returnType = method.getReturnType();

      // Classes are compared by identity, so only the exact type passes; setActive(boolean) with
      // Boolean isActive() is reported, and so is a getter returning a subtype.
      boolean wrongType = propertyType != returnType;
      if (wrongType) {
        // Bad return type
        saveError(result,
                  MessageFormat.format("Bad parameter Type for Getter: \"{0}.{1}\". Expected {2} but was {3}",
                                       clazz.getSimpleName(),
                                       getterName,
                                       propertyType.getSimpleName(),
                                       returnType.getSimpleName()),
                  LOGGER);
      }
    }
  }

}
