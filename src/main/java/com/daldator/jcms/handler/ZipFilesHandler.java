/*
 * Handles an upgrade-manager admin request that either streams a zip of selected webapp files or
 * streams a semicolon-separated CSV listing them with their upgrade status. The request setters
 * fill the shared fileSet with files and directories that lie under the webapp path, and they set
 * the operation and option flags. processAction checks access first, then runs the zip path if
 * enabled, otherwise the CSV path. Both paths call prepareFileSet, which adds generated type
 * resources, plugin files and an optional signature file to the set before the output is written
 * to the response.
 */
package com.daldator.jcms.handler;

import com.daldator.io.IOUtil;
import com.daldator.io.Signature;
import com.daldator.io.SignatureDiff3Entry;
import com.daldator.io.SignatureDiffEntry;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.db.DerbyManager;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ZipFilesHandler extends JcmsFormHandler {

  /**
   * Keyword-expanded revision marker; nothing in this class reads it.
   */
  public static final String REVISION = "$Revision: 36348 $";

  private static final Logger logger = Logger.getLogger(ZipFilesHandler.class);

  /**
   * Set to true by setOpZip or setOpCSV whenever the request carries the parameter, whatever its
   * value.
   */
  protected boolean opZip   = false;
  protected boolean opCSV = false;

  protected boolean addGenerated = false;
  protected boolean addPlugins   = false;
  protected boolean addDatabase  = false;
  protected boolean sign;

  protected String saveAs;

  /**
   * Ordered set of File paths, shared by the setters, prepareFileSet and both output methods; a
   * TreeSet also drops duplicate paths.
   */
  protected TreeSet<File> fileSet = new TreeSet<>();

  @Override
  public boolean processAction() throws IOException {
    // Access is checked before any output; true is returned after the forbidden response is sent.
    if (!checkAccess("admin/dev/upgrade-mgr")) {
      sendForbidden(request, response);
      return true;
    }
    // The zip path takes precedence, so a request with both operations and a non-empty set only
    // gets the zip; the CSV path expands the set itself inside its own branches.
    if (validateZip()) {
      prepareFileSet();
      return performZip();
    } else if (validateCSV()){
      return performCSV();
    }
    return false;
  }

  // ---------------------------------------------------------------------
  // Zip implementation

  protected boolean validateZip() throws IOException {
    if (!opZip) {
      return false;
    }

    // Check file set
    if (Util.isEmpty(fileSet)) {
      return false;
    }

    return true;
  }

  protected boolean performZip() throws IOException {

    // Length of the webapp path string, handed to zipWriter for every entry, including the
    // database directory.
    int len = channel.getWebappPath().length();

    response.setHeader("Content-Type", "application/unknown");
    // The default name is the channel ID, an underscore and a yyyy-MM-dd_HH-mm-ss timestamp, with
    // a .zip suffix.
    if (Util.isEmpty(saveAs)) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
      saveAs = Util.buildID(channel.getName()) + "_" + sdf.format(new Date()) + ".zip";
    }
    response.setHeader("Content-Disposition", "attachment; filename=\"" + saveAs + "\"");

    ZipOutputStream out = new ZipOutputStream(response.getOutputStream());

    // A ZipException is only logged: a file that fails is left out, the others are still written,
    // and the archive is always closed and sent.
    try {
      // Entries are written in the TreeSet's path order; paths that no longer exist, such as
      // generated files never produced, are skipped.
      for (File f : fileSet) {
        if (f.exists()) {
          try {
            IOUtil.zipWriter(f, out, len, null);
          } catch (ZipException e) {
            logger.warn("An exception occured while writing zip file", e);
          }
        } else if (logger.isTraceEnabled()) {
          logger.trace("File doesn't exists: " + f);
        }
      }

      if (addDatabase) {
        DerbyManager jdm = DerbyManager.getInstance();
        // The database is added only while the Derby server runs; it is frozen for the copy and
        // unfrozen in the finally block even if zipWriter throws.
        if (jdm.isServerStarted()) {
          try {
            jdm.freezeDatabase();
            IOUtil.zipWriter(new File(jdm.getDerbyPath()), out, len, null);
          } finally {
            jdm.unfreezeDatabase();
          }
        }
      }
    } catch (ZipException e) {
      logger.warn("An exception occured while writing zip file", e);
    } finally {
      out.close();
    }

    // false is returned after the body has been written and the stream closed.
    return false;
  }

  public void setOpZip(String value) {
    opZip = true;
  }


  // ---------------------------------------------------------------------
  // CSV generation

  protected boolean validateCSV() throws IOException {
    if (!opCSV) {
      return false;
    }

    // Check file set
    if (Util.isEmpty(fileSet)) {
      return false;
    }

    return true;
  }

  protected boolean performCSV() throws IOException {

    // If csv.charset is unset, the writer below falls back to the platform default encoding.
    String csvCharset = channel.getProperty("csv.charset");
    response.setHeader("Content-Type", "text/csv");
    request.setAttribute("ContentType", "text/csv; charset=" + csvCharset);
    if (Util.isEmpty(saveAs)) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
      saveAs = Util.buildID(channel.getName()) + "_" + sdf.format(new Date()) + ".csv";
    } else {
      // Every occurrence of zip in the name is replaced, so export.zip becomes export.csv.
      saveAs = saveAs.replace("zip", "csv");
    }
    response.setHeader("Content-Disposition", "attachment; filename=\"" + saveAs + "\"");

    PrintWriter ps = new PrintWriter(csvCharset == null ? new OutputStreamWriter(response.getOutputStream()) : new OutputStreamWriter(response.getOutputStream(), csvCharset));

    // With no upgradeInfo in the session, an empty map is used, neither branch runs, and the body
    // is empty.
    Map upgradeInfo = (Map) request.getSession().getAttribute("upgradeInfo");
    if (upgradeInfo == null) {
      upgradeInfo = new HashMap();
    }
    // When both diffSet and diff3Set are present, only the two-way diffSet branch runs.
    boolean diffSetPresent = upgradeInfo.containsKey("diffSet");
    boolean diff3SetPresent = upgradeInfo.containsKey("diff3Set");
    // Row counter: the header is row 0, and the counter also advances for missing files, which are
    // not printed, so row numbers can have gaps.
    int iterator = 0;

    if (diffSetPresent) {
      prepareFileSet();
      ps.println(iterator + ";" + glp("ui.adm.um.sign.dir") + ";" + glp("ui.adm.um.sign.file") + ";" + glp("ui.adm.um.sign.src-ch"));

      Set  diffSet = (Set)upgradeInfo.get("diffSet");
      Map diffSetMap = new HashMap();
      File webappPath = new File(channel.getWebappPath());
      for (SignatureDiffEntry se : (Set<SignatureDiffEntry>) diffSet) {
        // Diff entries hold webapp-relative paths, so they are resolved against the webapp path to
        // equal the File objects in fileSet.
        File f = new File(webappPath,se.getFile().toString());
        // If file is in exportedFileSet
        if (fileSet.contains(f)) {
          diffSetMap.put(f, se);
        }
      }
      // Plugin diffs are merged after the core diffs, so a plugin entry for the same file replaces
      // the core entry.
      Set pluginsDiffSet = PluginManager.getPluginManager().performDiffPlugins().entrySet();
      for (Iterator itP = pluginsDiffSet.iterator(); itP.hasNext();) {
        Map.Entry mapEntry = (Map.Entry)itP.next();
        Set pluginDiffSet = (Set)mapEntry.getValue();

        for (SignatureDiffEntry pluginSignatureDiffEntry : (Set<SignatureDiffEntry>) pluginDiffSet) {
          File f = new File(webappPath,pluginSignatureDiffEntry.getFile().toString());
          // If file is in exportedFileSet
          if (fileSet.contains(f)) {
            diffSetMap.put(f, pluginSignatureDiffEntry);
          }
        }
      }
      for (Iterator itF = fileSet.iterator(); itF.hasNext();) {
        iterator++;
        File f = (File) itF.next();
        if (f.exists()) {
          SignatureDiffEntry sde = (SignatureDiffEntry)diffSetMap.get(f);
          // C is written for created, U for updated and D for anything else; the cell is empty
          // when the file has no diff entry.
          String sDiff = Util.isEmpty(sde) ? "" : (sde.isSourceCreated() ? "C" : (sde.isSourceUpdated() ? "U" : "D"));
          // Each row is number;parent directory relative to the channel;file name;status.
          ps.println(iterator + ";" + channel.getRelativePath(f.getParentFile()) + ";" + f.getName() + ";" + sDiff);
        } else if (logger.isTraceEnabled()) {
          logger.trace("File doesn't exists: " + f);
        }
      }
    } else if (diff3SetPresent) {
      // Three-way mode turns plugin expansion off before preparing the set, so plugin files are
      // listed only if they were selected directly.
      addPlugins = false;
      prepareFileSet();
      ps.println(iterator + ";" + glp("ui.adm.um.sign.dir") + ";" + glp("ui.adm.um.sign.file") + ";" + glp("ui.adm.um.sign.src-ch") + ";" + glp("ui.adm.um.sign.tgt-ch"));

      Set  file3DiffSet = (Set)upgradeInfo.get("diff3Set");
      Map file3DiffSetMap = new HashMap();
      File webappPath = new File(channel.getWebappPath());
      for (SignatureDiff3Entry se : (Set<SignatureDiff3Entry>) file3DiffSet) {
        File f = new File(webappPath,se.getFile().toString());
        // If file is in exportedFileSet
        if (fileSet.contains(f)) {
          file3DiffSetMap.put(f, se);
        }
      }
      for (Iterator iterator2 = fileSet.iterator(); iterator2.hasNext();) {
        iterator++;
        File f = (File) iterator2.next();
        if (f.exists()) {
          SignatureDiff3Entry sde = (SignatureDiff3Entry)file3DiffSetMap.get(f);
          String sDiffSrc = Util.isEmpty(sde) ? "" : (sde.isSourceCreated() ? "C" : (sde.isSourceUpdated() ? "U" : "D"));
          // Unlike the source column, the target column stays empty when none of the created,
          // updated or deleted flags is set.
          String sDiffTgt = Util.isEmpty(sde) ? "" : (sde.isTargetCreated() ? "C" : (sde.isTargetUpdated() ? "U" : (sde.isTargetDeleted() ? "D" : "")));
          ps.println(iterator + ";" + channel.getRelativePath(f.getParentFile()) + ";" + f.getName() + ";" + sDiffSrc + ";" + sDiffTgt);
        } else if (logger.isTraceEnabled()) {
          logger.trace("File doesn't exists: " + f);
        }
      }
    }
    // The writer is flushed but not closed.
    ps.flush();

    return false;
  }

  public void setOpCSV(String value) {
    opCSV = true;
  }

  // ---------------------------------------------------------------------
  // List construction

  public void setFiles(String[] fs) {

    // A null or empty array leaves fileSet unchanged.
    if (Util.isEmpty(fs)) {
      return;
    }

    File webappPath = new File(channel.getWebappPath());

    for (String f : fs) {
      File file = new File(f);
      // Paths outside the webapp are refused and logged as security issues; existence is not
      // checked here, unlike in setDirs.
      if (!IOUtil.belongsToDirectory(webappPath, file)) {
        JcmsUtil.logSecurityIssue(logger, "ZipFiles : Refuse attempt to zip file outside webapp folder : '" + file + "'");
      } else {
        fileSet.add(file);
      }
    }
  }

  public void setDirs(String[] ds) {

    if (Util.isEmpty(ds)) {
      return;
    }

    File webappPath = new File(channel.getWebappPath());

    for (String d : ds) {
      File dir = new File(d);
      // Missing paths and paths that are not directories are skipped silently, before the webapp
      // check.
      if (!dir.exists() || !dir.isDirectory()) {
        continue;
      }
      // Check if the file to zip belongs to the webapp path and deny the zipping if not
      if (!IOUtil.belongsToDirectory(webappPath, dir)) {
        JcmsUtil.logSecurityIssue(logger, "ZipFiles : Refuse attempt to zip directory outside webapp folder : '" + dir + "'");
      } else {
        fileSet.add(dir);
      }
    }
  }

  public void setAddGenerated(boolean addGenerated) {
    this.addGenerated = addGenerated;
  }

  public void setAddPlugins(boolean addPlugins) {
    this.addPlugins = addPlugins;
  }

  public void setAddDatabase(boolean addDatabase) {
    this.addDatabase = addDatabase;
  }

  public void setSaveAs(String saveAs) {
    this.saveAs = saveAs;
  }

  public void setSign(boolean sign) {
    this.sign = sign;
  }

  // ---------------------------------------------------------------------
  // Implementation

  protected void prepareFileSet() throws IOException {

    if (addGenerated) {
      File[] genFiles = (new File(channel.getDataPath("types"))).listFiles();
      // Only types whose data file in the types directory was itself selected are expanded; the
      // type name is the file name up to its first dot, so Article.xml gives Article.
      Set types = (Set) Util.interSet(new TreeSet(Arrays.asList(genFiles)), fileSet);
      for (Iterator it = types.iterator(); it.hasNext();) {
        String fName = ((File) it.next()).getName();
        String type = fName.substring(0, fName.indexOf("."));

        if (logger.isDebugEnabled()) {
          logger.debug("Add generated resources for " + type);
        }

        // Adds the Java source and class files for the type, its Edit…Handler and its _HANDLER
        // under WEB-INF/classes/generated; missing ones are later skipped when zipping.
        fileSet.add(new File(channel.getWebInfPath("classes/generated/" + type + ".java")));
        fileSet.add(new File(channel.getWebInfPath("classes/generated/" + type + ".class")));
        fileSet.add(new File(channel.getWebInfPath("classes/generated/Edit" + type + "Handler.java")));
        fileSet.add(new File(channel.getWebInfPath("classes/generated/Edit" + type + "Handler.class")));
        fileSet.add(new File(channel.getWebInfPath("classes/generated/" + type + "_HANDLER.java")));
        fileSet.add(new File(channel.getWebInfPath("classes/generated/" + type + "_HANDLER.class")));

        // Also adds everything found under the type's own types/<type> directory.
        IOUtil.deepListFiles(new File(channel.getRealPath("types/" + type)), fileSet, null);
      }
    }

    if (addPlugins) {
      Set validPlugins = PluginManager.getPluginManager().getAllPathSet(true, false, false, false, true, null, false);
      // A plugin path that is a plain file is added as is; any other path is listed recursively
      // and all results are added.
      for (String plugInPath : (Set<String>) validPlugins) {
        File f = new File(channel.getRealPath(plugInPath));
        if (f.isFile()) {
          fileSet.add(f);
        } else {
          List ls = IOUtil.deepListFiles(f, null);
          fileSet.addAll(ls);
        }
      }
    }

    int len = channel.getWebappPath().length();

    // Signing is triggered by a non-empty sign request parameter.
    String signParam = request.getParameter("sign");
    if (Util.notEmpty(signParam)) {
      Signature signature = new Signature(channel.getName(),channel.getUrid(),"source" , new Date());
      TreeMap map = signature.getMap();
      if (Util.notEmpty(fileSet)) {
        for (File f : fileSet) {
          // Each selected entry is recorded in the signature map, with one less than the webapp
          // path length as the prefix argument.
          Signature.signFiles(map,f,len-1);
        }
      }
      File file = new File(channel.getWebInfPath("deploy/signature_delta.xml"));
      if (logger.isDebugEnabled()) {
        logger.debug("signFile: " + file);
      }
      // The signature file is written to WEB-INF/deploy/signature_delta.xml and added to the set
      // only after signing, so it is exported but not listed inside itself.
      signature.write(file);
      fileSet.add(file);
    }

  }

}
