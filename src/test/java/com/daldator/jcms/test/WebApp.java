package com.daldator.jcms.test;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.Wrapper;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The web app as a servlet container runs it, started once for all the page tests of the JVM
 * (the surefire execution "pages"): a Tomcat with its JSP engine on a free port, serving the copy
 * of the web app named by the system property webapp.root. The web app's classes are those of the
 * test class path, so that a test reads the same Channel as the pages.
 */
public final class WebApp {

  private static String url;

  private WebApp() {
  }

  /** @return the URL of the running web app, started on the first call, without a trailing slash */
  public static synchronized String url() throws Exception {
    if (url == null) {
      File root = new File(System.getProperty("webapp.root", "target/pages-webapp"));
      Tomcat tomcat = new Tomcat();
      tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
      tomcat.setPort(0);
      Context context = tomcat.addWebapp("", root.getAbsolutePath());
      WebappLoader loader = new WebappLoader();
      loader.setDelegate(true);
      context.setLoader(loader);
      context.setParentClassLoader(WebApp.class.getClassLoader());
      // As the run: no library is scanned, the web app declares all in web.xml
      ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
      ((StandardJarScanner) context.getJarScanner()).setScanManifest(false);
      // A page that a test writes again is compiled again at its next request (no cache of the files, no delay)
      context.addLifecycleListener(event -> {
        if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
          ((Wrapper) context.findChild("jsp")).addInitParameter("modificationTestInterval", "0");
        }
      });
      tomcat.getConnector();
      tomcat.start();
      context.getResources().setCachingAllowed(false);
      url = "http://localhost:" + tomcat.getConnector().getLocalPort();
    }
    return url;
  }
}
