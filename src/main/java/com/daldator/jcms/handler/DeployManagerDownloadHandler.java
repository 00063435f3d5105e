/*
 * Serves administrator deployment actions on a chosen web application: packing a copy of its
 * directory as a war archive, writing a signature of its files, or restarting it. Request setters
 * raise op plus one operation flag and pick the webapp and options. processAction then checks
 * admin status, the access path and a selected webapp, stamps the run with initCommon, and runs
 * the first selected operation in the order dev copy, full copy, replica copy, sign, restart. The
 * three copies share performCommonCopy, which copies the tree to a temporary directory minus
 * excluded paths, lets a prepare method rewrite the copy, and zips it. Output goes to the response
 * as a download or, after setSave(true), to a server file, with progress shown by a
 * DeployDownloadMonitor held in the session.
 */
package com.daldator.jcms.handler;

import com.daldator.io.IOUtil;
import com.daldator.io.RegexpFileFilter;
import com.daldator.io.ReverseFileFilter;
import com.daldator.io.Signature;
import com.daldator.jcms.DeployDownloadMonitor;
import com.daldator.jcms.DeployManager;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.WebAppInfo;
import com.daldator.jcms.WebAppManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jstore.LogException;
import com.daldator.jstore.Stamp;
import com.daldator.jstore.Store;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;

public class DeployManagerDownloadHandler extends JcmsFormHandler {

  private static final Logger logger                = Logger.getLogger(DeployManagerDownloadHandler.class); 

  public static final String  REVISION              = "$Revision: 101936 $";

  /**
   * Copy kinds for performCommonCopy; any value other than FULL_COPY and JSYNC_COPY is handled as
   * a dev copy.
   */
  static final int            DEV_COPY              = 0;
  static final int            FULL_COPY             = 1;
  static final int            JSYNC_COPY            = 2;

  /**
   * Set by any setOp* call; without it processAction returns false and does nothing.
   */
  protected boolean           op;
  protected boolean           opDevCopy;
  protected boolean           opFullCopy;
  protected boolean           opJsyncCopy;
  protected boolean           opSign;
  protected boolean           opRestart;

  protected WebAppInfo        webapp;

  /**
   * Each copy* flag left false adds the matching directory to the exclusion regexp in
   * performCommonCopy.
   */
  protected boolean           copyUploadDir         = false;
  protected boolean           copyDocDir            = false;
  protected boolean           copyJavadocDir        = false;
  protected boolean           copyStatDir           = false;
  protected boolean           copyLogDir            = false;
  protected boolean           copyLuceneDir         = false;
  protected boolean           copyArchiveDir        = false;
  protected boolean           copyLuceneArchiveDir  = false;

  String                      urid                  = null;
  /**
   * Filled by initCommon, which must run before any output filename is built.
   */
  String                      dateStr;
  String                      signatureFilename     = null;

  /**
   * True streams the result to the browser as a download; setSave(true) switches to writing
   * saveFile on the server.
   */
  boolean                     isStream              = true;
  OutputStream                outputStream          = null;
  File                        saveFile              = null;

  /**
   * Replaced on each copy or sign run and published in the session as deployDownloadMonitor.
   */
  DeployDownloadMonitor       monitor               = null;

  public DeployManagerDownloadHandler() {
    super();
  }

  @Override
  public boolean processAction() throws IOException {
    // Non-admins get a forbidden response and true, so the request counts as handled. Without a
    // selected operation, false is returned.
    if (!isAdmin) {
      sendForbidden();
      return true;
    } else if (!op) {
      return false;
    }

    if (!validateCommon()) {
      return false;
    }
    initCommon();

    // Only the first selected operation runs, even when several setOp* calls were made.
    if (validateDevCopy()) {
      return performDevCopy();
    }

    if (validateFullCopy()) {
      return performFullCopy();
    }

    if (validateJsyncCopy()) {
      return performJsyncCopy();
    }

    if (validateSign()) {
      return performSign();
    }

    if (validateRestart()) {
      return performRestart();
    }

    return false;
  }

  protected boolean validateCommon() throws IOException {
    if (!checkAccess("admin/operation/deploy-mgr"))
      return false;

    if (webapp == null)
      return false;

    return true;
  }

  protected void initCommon() throws IOException {
    // The pattern has no colons or spaces, so the timestamp can sit in file names such as
    // signature_<urid>_<dateStr>.xml and the war name.
    dateStr = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
    urid = webapp.getUrid();
    signatureFilename = "signature_" + urid + "_" + dateStr + ".xml";
  }

  protected void initOutputStream(String filename) throws IOException {
    if (isStream) {
      // Streaming writes straight into the HTTP response, with a download header named after the
      // file. Otherwise the same name is created in DeployManager.getSaveDir().
      outputStream = response.getOutputStream();
      response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
      response.setHeader("Content-Type", "application/unknown");
    } else {
      saveFile = new File(DeployManager.getSaveDir(), filename);
      outputStream = new FileOutputStream(saveFile);
    }
  }

  LangProperties loadProperties(File webappDir) throws IOException {
    File propertyFile = new File(webappDir, "WEB-INF/data/custom.prop");

    LangProperties prop = new LangProperties();
    prop.load(propertyFile, true);
    return prop;
  }

  void saveProperties(File webappDir, LangProperties prop) throws IOException {
    File propertyFile = new File(webappDir, "WEB-INF/data/custom.prop");
    prop.updateAndSave(propertyFile);
    File prevPropertyFile = new File(webappDir, "WEB-INF/data/custom.prop.prev");
    // Runs on the copied tree, so the zipped copy carries the updated custom.prop and no
    // custom.prop.prev.
    prevPropertyFile.delete();
  }

  void prepareCommonCopy(File webappDir) throws MalformedPatternException {
    // Set all generated modifiable files last modified date to 10 min ago
    long time10min = System.currentTimeMillis() - (10 * 60 * 1000);
    File generatedDir = new File(webappDir, "WEB-INF/classes/generated");
    // Files accepted by the reversed _HANDLER filter get the 10-minute-old date. listFiles returns
    // null when the generated directory is missing, which the check below skips.
    File[] fileToSet = generatedDir.listFiles(new ReverseFileFilter(new RegexpFileFilter(".*_HANDLER.*")));
    if (fileToSet != null) {
      for (int i = 0; i < fileToSet.length; i++) {
        fileToSet[i].setLastModified(time10min);
      }
    }

    // Set all types last modified date to 60 min ago
    long time60min = System.currentTimeMillis() - (60 * 60 * 1000);
    logger.info("Change types time");
    File typesDir = new File(webappDir, "WEB-INF/data/types");
    File[] file2Set = typesDir.listFiles();
    for (int i = 0; i < file2Set.length; i++) {
      file2Set[i].setLastModified(time60min);
    }

  }

  void prepareDevCopy(File webappDir) throws IOException, MalformedPatternException, LogException {
    // Prepare to sync common files
    prepareCommonCopy(webappDir);

    // Update custom.prop
    logger.info("Update custom.prop (urid, devadmin)");
    LangProperties prop = loadProperties(webappDir);
    // Turns the copy into a standalone development instance: empty urid, dev admin and dev tools
    // on, replication, outgoing and incoming mail and LDAP sync off, and the database set to
    // derby.
    prop.put("channel.urid", "");
    prop.put("channel.devadmin.enabled", "true");
    prop.put("jsync.enabled", "false");
    prop.put("mail.enabled", "false");
    prop.put("channel.dev-tools.enabled", "true");
    prop.put("ldap.synchronize.enable", "false");
    prop.put("channel.jcmsdb", "derby");
    prop.put("mail.incoming.enabled", "false");
    saveProperties(webappDir, prop);

    // Append the last stamp to store.xml
    String storePath = new File(webappDir, "WEB-INF/data/store.xml").getAbsolutePath();
    // Loads the store.xml of the copy, not of the running webapp, to read its current stamp.
    Store store = new Store(storePath, false, "deploy", channel.getBooleanProperty("channel.store.nio", true));
    store.load(false, false);
    Stamp stamp = store.getStamp();
    if (logger.isInfoEnabled()) {
      logger.info("nextStamp: " + stamp);
      logger.info("Mark the store " + storePath);
    }
    // Opened in append mode, so the deploy banner and the JSTORE:SYNC marker with stamp, urid and
    // current time are added after the existing store content.
    PrintStream ps = new PrintStream(new FileOutputStream(storePath, true), false, "UTF-8");
    ps.println("");
    ps.println("<!-- ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ -->");
    ps.println("<!-- |||||||||||||||||||||||||||||| DEPLOY ||||||||||||||||||||||||||||| -->");
    ps.println("<!-- ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ -->");
    ps.println("");
    ps.println("<JSTORE:SYNC stamp='" + stamp + "' urid='" + urid + "' date='" + System.currentTimeMillis() + "'/>");
    ps.close();

    // Sign
    logger.info("Sign");
    // Signed as base after the property and store edits, and written inside the copy's
    // WEB-INF/data/signature, so the war carries a signature of its own final content.
    Signature signature = Signature
        .generate(webappDir, webapp.getName(), webapp.getUrid(), "base", JcmsUtil.getIgnoreSignRegexp());
    File signatureFile = new File(webappDir, "WEB-INF/data/signature/" + signatureFilename);
    signature.write(signatureFile);
  }

  void prepareFullCopy(File webappDir) throws IOException, MalformedPatternException {
    // Prepare to sync common files
    prepareCommonCopy(webappDir);
  }

  void prepareJsyncCopy(File webappDir) throws IOException, MalformedPatternException {
    // Prepare to sync common files
    prepareCommonCopy(webappDir);

    // Update custom.prop
    logger.info("Update custom.prop (urid, leader-url)");
    LangProperties prop = loadProperties(webappDir);
    // Makes the copy a replica of this webapp: urid cleared, leader URL set to this webapp's URL,
    // and startup-join set to 0.
    prop.put("channel.urid", "");
    prop.put("jsync.leader-url", webapp.getUrl());
    prop.put("jsync.startup-join", "0");
    saveProperties(webappDir, prop);
  }

  protected boolean performCommonCopy(int copyType) throws IOException {

    try {
      File webappDir = null;
      try {

        if (logger.isInfoEnabled()) {
          logger.info("------------------------------");
          logger.info("Start "
              + (copyType == FULL_COPY ? "full copy" : (copyType == JSYNC_COPY ? "replica copy" : "dev copy"))
              + " for webapp '" + webapp + "'");
        }

        // The four steps are output opened, tree copied, copy prepared and cleanup done.
        monitor = new DeployDownloadMonitor("ui.adm.dm.mc.in-progress", "ui.adm.dm.mc.step", 4);
        request.getSession().setAttribute("deployDownloadMonitor", monitor);

        initOutputStream(Util.buildID(webapp.getName()) + "_" + dateStr + ".war");
        monitor.setStep(1);

        // Create an empty temporary directory to prepare the copy
        webappDir = new File(System.getProperty("java.io.tmpdir"), "jcms_" + urid + "_" + System.currentTimeMillis());
        webappDir.mkdirs();
        if (logger.isInfoEnabled()) {
          logger.info("Copy the webapp to " + webappDir);
        }

        // Build exclusion regexp
        String dirSep = Util.escapeRegexp(File.separator);
        // Paths are matched in full, so the pattern starts with the escaped webapp directory and a
        // separator. One group of alternatives follows: the ignore list with '/' replaced by the
        // platform separator, plus one branch per excluded directory. Example: with uploads not
        // kept, '|(upload<sep>.*)' drops everything under upload.
        String regexp = Util.escapeRegexp(webapp.getDir().toString()) + dirSep + "(";
        regexp += JcmsUtil.getIgnoreFileRegexp().replaceAll("/", Util.escapeRegexp(dirSep));
        if (!copyUploadDir) {
          regexp += "|(upload" + dirSep + ".*)";
        }
        if (!copyDocDir) {
          regexp += "|(docs" + dirSep + "webhelp" + dirSep + ".*)";
        }
        if (!copyJavadocDir) {
          regexp += "|(docs" + dirSep + "javadoc" + dirSep + ".*)";
        }
        if (!copyStatDir) {
          regexp += "|(WEB-INF" + dirSep + "data" + dirSep + "stats" + dirSep + ".*)";
        }
        if (!copyLogDir) {
          regexp += "|(WEB-INF" + dirSep + "data" + dirSep + "logs" + dirSep + ".*)";
        }
        if (!copyLuceneDir) {
          regexp += "|(WEB-INF" + dirSep + "data" + dirSep + "lucene" + dirSep + "FilesIndex" + dirSep + ".*)";
        }
        if (!copyArchiveDir) {
          regexp += "|(archives" + dirSep + ".*)";
        }
        if (!copyLuceneArchiveDir) {
          regexp += "|(WEB-INF" + dirSep + "data" + dirSep + "lucene" + dirSep + "ArchivesIndex" + dirSep + ".*)";
        }
        regexp += ")";
        logger.info("regexp: " + regexp);

        // Recursive copy
        ReverseFileFilter fileFilter = null;
        if (Util.notEmpty(regexp)) {
          fileFilter = new ReverseFileFilter(new RegexpFileFilter(regexp));
        }
        // Wrapped in ReverseFileFilter, so paths the regexp matches are left out of the copy.
        IOUtil.deepCopy(webapp.getDir(), webappDir, false, fileFilter);
        monitor.setStep(2);

        switch (copyType) {
          case FULL_COPY : // The copy does not need special pre processing.
            prepareFullCopy(webappDir);
            break;

          case JSYNC_COPY : // The copy will be a jsync replica of this webapp
            prepareJsyncCopy(webappDir);
            break;

          default : // The copy will be used as a base customization
            prepareDevCopy(webappDir);
        }
        monitor.setStep(3);

        // Zip
        logger.info("Zip");
        ZipOutputStream zos = new ZipOutputStream(outputStream);
        // The prefix length strips the temporary directory path and its separator, so zip entries
        // are relative to the webapp root.
        IOUtil.zipWriter(webappDir, zos, webappDir.toString().length() + 1, null);
        zos.close();

      } catch (MalformedPatternException e) {
        // Pattern and store errors put a message in the session, redirect to the deploy page and
        // return false. IOExceptions propagate to performDevCopy and its siblings.
        setErrorMsgSession(glp("msg.query.bad-regexp", e.getMessage()));
        sendRedirect("admin/deploy/deployMgr.jsp");
        return false;
      } catch (LogException e) {
        setErrorMsgSession(glp("ui.adm.dm.msg.store-err", e.getMessage()));
        sendRedirect("admin/deploy/deployMgr.jsp");
        return false;
      } finally {
        // Only the save file is closed here; the step counter then reaches 4 even on failure.
        if (!isStream) {
          IOUtil.closeQuietly(outputStream);
        }
        monitor.setStep(4);
        logger.info("Clean");
        // Deletes the temporary tree whether the copy succeeded or failed.
        IOUtil.deepDelete(webappDir);
      }
      // When saving, the admin is sent back to the deploy page with the saved file path. When
      // streaming, the response already holds the war and no redirect follows.
      if (!isStream) {
        setInfoMsgSession(glp("ui.adm.dm.msg.copy-ok", webapp.getFullName(), saveFile));
        sendRedirect("admin/deploy/deployMgr.jsp");
      }
    } finally {
      // Marks the monitor completed on every exit, error returns included.
      monitor.completed();
      logger.info("------------------------------");
    }
    return true;
  }

  protected boolean validateDevCopy() throws IOException {
    if (!opDevCopy)
      return false;

    return true;
  }

  /**
   * An IOException from the copy becomes a warning message and a redirect to the deploy page, with
   * false returned; performFullCopy and performJsyncCopy do the same.
   */
  protected boolean performDevCopy() throws IOException {
    try {
      performCommonCopy(DEV_COPY);
      return true;
    } catch (IOException e) {
      setWarningMsgSession(glp("ui.adm.dm.msg.copy-nok", webapp.getFullName()));
      sendRedirect("admin/deploy/deployMgr.jsp");
      return false;
    }
  }

  protected boolean validateFullCopy() throws IOException {
    if (!opFullCopy)
      return false;

    return true;
  }

  protected boolean performFullCopy() throws IOException {
    try {
      performCommonCopy(FULL_COPY);
      return true;
    } catch (IOException e) {
      setWarningMsgSession(glp("ui.adm.dm.msg.copy-nok", webapp.getFullName()));
      sendRedirect("admin/deploy/deployMgr.jsp");
      return false;
    }
  }

  protected boolean validateJsyncCopy() throws IOException {
    if (!opJsyncCopy)
      return false;

    return true;
  }

  protected boolean performJsyncCopy() throws IOException {
    try {
      performCommonCopy(JSYNC_COPY);
      return true;
    } catch (IOException e) {
      setWarningMsgSession(glp("ui.adm.dm.msg.copy-nok", webapp.getFullName()));
      sendRedirect("admin/deploy/deployMgr.jsp");
      return false;
    }
  }

  protected boolean validateSign() throws IOException {
    if (!opSign)
      return false;

    return true;
  }

  protected boolean performSign() throws IOException {
    try {
      // The two steps are output opened, then signature generated from the live webapp directory
      // as target.
      monitor = new DeployDownloadMonitor("ui.adm.dm.ms.in-progress", "ui.adm.dm.ms.step", 2);
      request.getSession().setAttribute("deployDownloadMonitor", monitor);

      initOutputStream(signatureFilename);
      monitor.setStep(1);

      Signature signature = Signature.generate(webapp.getDir(), webapp.getName(), webapp.getUrid(), "target",
          JcmsUtil.getIgnoreSignRegexp());

      monitor.setStep(2);

      signature.write(outputStream);

      monitor.completed();
      if (!isStream) {
        setInfoMsgSession(glp("ui.adm.dm.msg.sign-ok", webapp.getFullName(), saveFile));
        sendRedirect("admin/deploy/deployMgr.jsp");
      }
    } catch (MalformedPatternException e) {
      setErrorMsgSession(glp("msg.query.bad-regexp", e.getMessage()));
      sendRedirect("admin/deploy/deployMgr.jsp");
    } finally {
      if (!isStream) {
        IOUtil.closeQuietly(outputStream);
      }
    }
    return true;
  }

  protected boolean validateRestart() throws IOException {
    if (!opRestart)
      return false;

    return true;
  }

  protected boolean performRestart() throws IOException {
    // The restart file name comes from the application server info and is resolved under the
    // webapp directory. JcmsUtil.restartWebapp acts on that file, then the browser is sent to the
    // webapp's URL.
    File restartFile = new File(webapp.getDir(), channel.getAppServerInfo().getRestartFile());

    if (logger.isInfoEnabled()) {
      logger.info("Restart webapp " + webapp + ", touch file " + restartFile);
    }

    JcmsUtil.restartWebapp(restartFile);

    if (logger.isInfoEnabled()) {
      logger.info("Redirect on " + webapp.getUrl());
    }

    JcmsContext.sendRedirect(webapp.getUrl(), false, request, response);
    return true;
  }

  /**
   * The argument is ignored: any call selects the dev copy.
   */
  public void setOpDevCopy(String b) {
    op = true;
    opDevCopy = true;
  }

  public void setOpFullCopy(String b) {
    op = true;
    opFullCopy = true;
  }

  public void setOpJsyncCopy(String b) {
    op = true;
    opJsyncCopy = true;
  }

  public void setOpSign(String b) {
    op = true;
    opSign = true;
  }

  public void setOpRestart(String b) {
    op = true;
    opRestart = true;
  }

  /**
   * Resolves the webapp from its id through WebAppManager; validateCommon refuses to run while
   * webapp is null.
   */
  public void setWebappId(String id) {
    webapp = new WebAppManager(channel.getServletContext()).getWebAppInfo(id);
  }

  /**
   * true saves to the server; false, the default, streams the download.
   */
  public void setSave(boolean b) {
    isStream = !b;
  }

  public void setCopyUploadDir(boolean b) {
    copyUploadDir = b;
  }

  public void setCopyDocDir(boolean b) {
    copyDocDir = b;
  }

  public void setCopyJavadocDir(boolean b) {
    copyJavadocDir = b;
  }

  public void setCopyStatDir(boolean b) {
    copyStatDir = b;
  }

  public void setCopyLogDir(boolean b) {
    copyLogDir = b;
  }

  public void setCopyLuceneDir(boolean b) {
    copyLuceneDir = b;
  }

  public void setCopyArchiveDir(boolean b) {
    copyArchiveDir = b;
  }

  public void setCopyLuceneArchiveDir(boolean b) {
    copyLuceneArchiveDir = b;
  }
}
