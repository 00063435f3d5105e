/*
 * Identifies the servlet container by searching the text from ServletContext.getServerInfo for a
 * fixed, ordered list of patterns. The match gives a display name and a restart file path, with an
 * "Unknown" entry when nothing matches. Restart support starts false and can be set through the
 * channel property channel.app-server.restart-supported. Each getInstance call builds a fresh list
 * and returns a new object.
 */
package com.daldator.jcms;

import com.daldator.util.Util;

import java.util.ArrayList;

import javax.servlet.ServletContext;

public class AppServerInfo {

  public static final String REVISION = "$Revision: 102260 $";

  String name;

  String pattern;

  /**
   * Webapp-relative file path recorded for the detected server; this class only stores it.
   */
  String restartFile;

  String serverInfo = "";

  boolean restartSupported = false;

  public static AppServerInfo getInstance(ServletContext ctx) {
    // The first match wins, so the specific entries come before generic ones: "WebSphere
    // Application Server/6.0" matches "WebSphere 6" before plain "WebSphere".
    ArrayList<AppServerInfo> patterns = new ArrayList<AppServerInfo>();
    patterns.add(new AppServerInfo("Resin 2.1", "Resin/2.1", "WEB-INF/web.xml"));
    patterns.add(new AppServerInfo("Resin 3.0", "Resin/3.0", "WEB-INF/web.xml"));
    patterns.add(new AppServerInfo("Tomcat", "Apache Tomcat", "WEB-INF/web.xml"));
    patterns.add(new AppServerInfo("WebSphere 5", "WebSphere 5", "WEB-INF/classes/custom/JcmsInit.class"));
    patterns.add(new AppServerInfo("WebSphere 6", "WebSphere Application Server/6.0", "WEB-INF/classes/custom/JcmsInit.class"));
    patterns.add(new AppServerInfo("WebSphere", "WebSphere", "WEB-INF/classes/custom/JcmsInit.class"));
    patterns.add(new AppServerInfo("SunOne 7", "SunOne", ".reload"));
    patterns.add(new AppServerInfo("JRun 4", "JRun 4", "WEB-INF/web.xml"));
    patterns.add(new AppServerInfo("Oracle ASC 10g (9.x)", "Oracle Application Server Containers for J2EE 10g (9.", "WEB-INF/web.xml"));
    patterns.add(new AppServerInfo("Oracle ASC 10g (10.x)", "Oracle Application Server Containers for J2EE 10g (10.", "WEB-INF/web.xml"));

    AppServerInfo ret = null;

    String serverInfo = ctx.getServerInfo();

    for (AppServerInfo as : patterns) {
      // The substring search is case-sensitive.
      if (serverInfo.indexOf(as.getPattern()) >= 0) {
        ret = as;
        break;
      }
    }

    if (ret == null) {
      // The null pattern never takes part in matching, because this entry is created only after
      // the loop.
      ret = new AppServerInfo("Unknown", null, "WEB-INF/web.xml");
    }

    ret.setServerInfo(serverInfo);
    Channel channel = Channel.getChannel();
    // The default passed is false, since no entry sets restart support. Without a channel,
    // Util.toBoolean gets null and falls back to that default.
    ret.setRestartSupported(
          Util.toBoolean(channel != null ? channel.getProperty("channel.app-server.restart-supported", "") : null,
                         ret.isRestartSupported()));

    return ret;
  }

  private AppServerInfo(String name, String pattern, String restartFile) {
    super();

    this.name = name;
    this.pattern = pattern;
    this.restartFile = restartFile;
  }

  public String getName() {
    return name;
  }

  public String getPattern() {
    return pattern;
  }

  public String getRestartFile() {
    return restartFile;
  }

  public String getServerInfo() {
    return serverInfo;
  }

  public void setServerInfo(String s) {
    serverInfo = s;
  }

  public boolean isRestartSupported() {
    return restartSupported;
  }

  public void setRestartSupported(boolean restartSupported) {
    this.restartSupported = restartSupported;
  }

  @Override
  public String toString() {
    // Pairs the display name with the raw server info, e.g. "Tomcat (Apache Tomcat/...)".
    return name + " (" + serverInfo + ")";
  }

}
