package com.daldator.jcms;

import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class WebAppManager {

  //
  // Data
  /////////////////////////////////////////////////////////////

  public static final String REVISION = "$Revision: 72474 $";

  private static final Logger logger = Logger.getLogger(WebAppManager.class);

  ServletContext  context;     // Servlet context
  File            webappsDir;  // Webapps base directory
  String          myPath;      // My webapp path
  String          myName;      // My webapp name
  File            myDir;       // My webapp directory

  /**
   * Keyed by webapp id, so iteration follows id order, not name.
   */
  TreeMap         webappInfoMap = new TreeMap(); // WebAppInfo map

  //
  // Constructor
  /////////////////////////////////////////////////////////////

  public WebAppManager(final ServletContext context) {
    this.context = context;
    // The webapps base directory is taken as the parent of this webapp's real path.
    myPath    = context.getRealPath("");
    myDir     = new File(myPath);
    myName    = myDir.getName();
    webappsDir = myDir.getParentFile();
    initWebAppInfoMap();
  }

  //
  // WebAppInfo Map
  /////////////////////////////////////////////////////////////

  private void initWebAppInfoMap() {
    TreeSet  webAppSet = getWebappSet();
    Iterator iter      = webAppSet.iterator();
    while (iter.hasNext()) {
      File   webAppDir = (File) iter.next();
      String name      = webAppDir.getName();
      // A webapp whose properties fail to load is logged and left out of the map.
      try {
        WebAppInfo webAppInfo = new WebAppInfo(name, webAppDir);
        webappInfoMap.put(webAppInfo.getWebappId(), webAppInfo);
      } catch (IOException ex) {
        logger.warn("An exception occured while initializing info for webapp '" + name + "'", ex);
      }
    }
  }

  /**
   * Compute the whole set of webapp directory path, that can be managed by jcms.</br>
   * Rules defined to include a directory.
   * <ol>
   *  <li>Must not be the current webapp directory</li>
   *  <li>Must contains a daldator directory</li>
   * </ol>
   *
   * @return a set of absolute {@link File}
   */
  private TreeSet getWebappSet() {
    // The HashSet removes duplicate directories, and the TreeSet returns them sorted by path.
    TreeSet result = new TreeSet();
    Channel channel = Channel.getChannel();
    Set<File> webappDirSet  = new HashSet<File>();

    // First: Extract the list of webapps directories
    // By default are considered all webapps in the current directory
    if (channel.getBooleanProperty("deploy-mgr.sibling-webapps", true)) {
      // This also lists plain files; the WEB-INF/daldator check below filters them out.
      webappDirSet.addAll(Arrays.asList(webappsDir.listFiles()));
    }

    // Extract specific webapps (external to the directory of current webapp)
    String[] propWebapps = Util.split(channel.getProperty("deploy-mgr.webapps", ""), " \n\r\t");
    for (int i = 0; i < propWebapps.length; i++) {
      String dirname = propWebapps[i];
      File webappDir = new File(dirname);
      if (webappDir.exists()) {
        webappDirSet.add(webappDir);
      } else {
        logger.warn("There is no webapp for path '" + dirname + "'");
       }
    }

    // Second: Process by filtering
    File channelDir = new File(channel.getWebappPath());
    Iterator iter = webappDirSet.iterator();
    while (iter.hasNext()) {
      // Made absolute before the comparison, so relative configured paths can match the channel
      // directory.
      File   webAppDir  = ((File) iter.next()).getAbsoluteFile();
      String webAppName = webAppDir.getName();
      if (webAppDir.equals(channelDir)) {
        continue;
      }
      // Only directories containing WEB-INF/daldator are kept.
      if (new File(webAppDir, "WEB-INF/daldator").exists()) {
        result.add(webAppDir);
        logger.info("Add webapps '" + webAppDir.getName() + "' ("+webAppDir+")");
      } else {
        logger.debug("Skip webapp '" + webAppName + "' (it is not a JCMS webapp)");
      }
    }
    return result;
  }

  public TreeMap getWebAppInfoMap() {
    return webappInfoMap;
  }

  public WebAppInfo getWebAppInfo(String key) {
    return (WebAppInfo) webappInfoMap.get(key);
  }

}
