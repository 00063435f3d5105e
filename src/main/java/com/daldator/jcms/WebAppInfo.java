/*
 * Describes another webapp found on disk by reading its WEB-INF/data/custom.prop: its name, URL,
 * urid, write status and jsync flag. It derives an id from the urid, the URL and the directory
 * path, and it sorts by urid.
 */
package com.daldator.jcms;

import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;

public class WebAppInfo implements JcmsConstants, Comparable {

  public static final String REVISION = "$Revision: 102870 $";
  
  //
  // Data
  /////////////////////////////////////////////////////////////

  final public int STATUS_RUNNING   = 0;
  final public int STATUS_NO_WRITE  = 1;

  /**
   * Indexed by status, so STATUS_RUNNING (0) and STATUS_NO_WRITE (1) must match these label
   * positions; getStatusLabel resolves the chosen key for a language.
   */
  final public String[] statusLabel = new String[] {
    "ui.adm.dm.st.run",
    "ui.adm.dm.st.nowrite",
  };

  String   context;
  File     dir;
  String   name;
  int      status;
  String   url;
  String   urid;
  boolean  isJsyncEnabled;
  private String webappId;

  //
  // Construct
  /////////////////////////////////////////////////////////////

  public WebAppInfo(String context, File dir) throws IOException {
    this.context = context;
    this.dir     = dir;

    // Get webapp infos from prop
    LangProperties prop = new LangProperties();
    prop.load(new File(dir, "WEB-INF/data/custom.prop"));
    // Missing keys fall back to the defaults given here: empty strings, writes enabled and jsync
    // disabled.
    name    = prop.getProperty("channel.name", "");
    url     = prop.getProperty("channel.url", "");
    urid    = prop.getProperty("channel.urid", "");
    boolean isActive = prop.getBooleanProperty("channel.data-write.enabled", true);
    status  = isActive ? STATUS_RUNNING : STATUS_NO_WRITE;
    isJsyncEnabled = prop.getBooleanProperty("jsync.enabled", false); 
    // Hashes the urid, the URL and the absolute directory path together, so two webapps with the
    // same urid in different directories get different ids; WebAppManager keys its map by this id.
    webappId = Util.buildID(Util.md5Base64(urid + url + dir.getAbsolutePath()));
  }

  public String getWebappId() {
    return webappId;
  }

  @Override
  public String toString() {
    return getFullName();
  }

  public String getFullName() {
    return name + " (" + urid + ")";
  }

  //
  // Accessor
  /////////////////////////////////////////////////////////////

  public String   getContext() { return context; }
  public File     getDir()     { return dir; }
  public String   getName()    { return name; }
  public int      getStatus()  { return status; }
  public String   getStatusLabel(String lang) { return JcmsUtil.glp(lang, statusLabel[status]); }
  public String   getUrl()     { return url; }
  public String   getUrid()    { return urid; }
  public boolean  isJsyncEnabled() { return isJsyncEnabled; }

  /**
   * Orders by urid and casts the argument, so comparing with anything other than a WebAppInfo
   * throws ClassCastException.
   */
  public int compareTo(Object o) {
    if (urid == null) {
      return -1;
    }
    WebAppInfo info = (WebAppInfo) o;
    return urid.compareTo(info.urid);
  }

}
