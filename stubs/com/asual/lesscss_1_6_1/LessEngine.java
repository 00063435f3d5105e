/*
 * Replacement for the repackaged LESS engine com.asual.lesscss_1_6_1, written for this project:
 * it hands on to the served lesscss-engine 1.5.1 (com.asual.lesscss.LessEngine).
 *
 * That engine runs less.js on Rhino 1.7R4, while yuicompressor 2.4.8 carries its own older Rhino
 * under the same package (org.mozilla.javascript), which comes first on the class path and lacks
 * what less.js needs (Function.prototype.bind). The maker's builds avoided the clash by renaming
 * packages; here the engine and its Rhino are loaded by a class loader of their own instead.
 */
package com.asual.lesscss_1_6_1;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class LessEngine {

  /** A class that only a Rhino with Function.prototype.bind (1.7R3 and later) holds. */
  private static final String RECENT_RHINO_CLASS = "org/mozilla/javascript/BoundFunction.class";

  private static ClassLoader engineLoader;

  private final Object engine;

  public LessEngine() {
    try {
      engine = getEngineLoader().loadClass("com.asual.lesscss.LessEngine").getConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Unable to create the LESS engine", e);
    }
  }

  /**
   * Compiles a LESS file (and the files it imports) to CSS.
   *
   * @throws LessException when the file does not compile
   * @throws IOException when the file cannot be read
   */
  public String compile(File input) throws LessException, IOException {
    try {
      return (String) engine.getClass().getMethod("compile", File.class).invoke(engine, input);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof IOException) {
        throw (IOException) cause;
      }
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      throw new LessException(cause.getMessage(), cause);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Unable to call the LESS engine", e);
    }
  }

  /**
   * The loader of the engine: one that takes the engine and Rhino classes from the engine's jar
   * and from a recent Rhino jar, or the loader of this class when no such Rhino jar is found.
   */
  private static synchronized ClassLoader getEngineLoader() {
    if (engineLoader == null) {
      ClassLoader parent = LessEngine.class.getClassLoader();
      engineLoader = parent;
      try {
        URL engineJar = parent.loadClass("com.asual.lesscss.LessEngine").getProtectionDomain().getCodeSource().getLocation();
        List<URL> urls = new ArrayList<URL>();
        urls.add(engineJar);
        for (Enumeration<URL> e = parent.getResources(RECENT_RHINO_CLASS); e.hasMoreElements();) {
          URL url = e.nextElement();
          if ("jar".equals(url.getProtocol())) {
            urls.add(((JarURLConnection) url.openConnection()).getJarFileURL());
            break;
          }
        }
        if (urls.size() == 2) {
          engineLoader = new EngineClassLoader(urls.toArray(new URL[0]), parent);
        }
      } catch (ReflectiveOperationException | IOException | RuntimeException e) {
        engineLoader = parent;
      }
    }
    return engineLoader;
  }

  /**
   * Loads the engine and Rhino classes from its own jars first; every other class (such as
   * commons-logging) comes from the parent.
   */
  private static final class EngineClassLoader extends URLClassLoader {

    EngineClassLoader(URL[] urls, ClassLoader parent) {
      super(urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      if (!name.startsWith("org.mozilla.") && !name.startsWith("com.asual.lesscss.")) {
        return super.loadClass(name, resolve);
      }
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        if (c == null) {
          c = findClass(name);
        }
        if (resolve) {
          resolveClass(c);
        }
        return c;
      }
    }
  }
}
