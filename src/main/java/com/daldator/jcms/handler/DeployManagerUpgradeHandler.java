/*
 * Runs an upgrade of a web application from a package that has been unpacked into a per-webapp
 * temporary directory. processAction turns away non-admins, works out deltaDir and backupDir, and
 * then either resumes the step recorded in deploy_step.txt or runs the first op whose validate
 * method passes. Diff compares file signatures three ways and checks whether store keys overlap.
 * Apply merges the store, copies the chosen files and backs up what they replace. Validate and
 * rollback compare the webapp with signature_target.xml, which diff writes. Commit and abort
 * delete both working directories. All state lives in per-request fields that the setters fill.
 */
package com.daldator.jcms.handler;

import com.daldator.io.IOUtil;
import com.daldator.io.Signature;
import com.daldator.jcms.DeployManagerConstants;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.WebAppInfo;
import com.daldator.jcms.WebAppManager;
import com.daldator.jstore.LogException;
import com.daldator.jstore.Stamp;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.Store;
import com.daldator.jstore.SyncManager;
import com.daldator.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;

public class DeployManagerUpgradeHandler extends JcmsFormHandler implements DeployManagerConstants {

  public static final String REVISION = "$Revision: 72474 $";

  private static final Logger logger = Logger.getLogger(DeployManagerUpgradeHandler.class);

  /**
   * Indexed by filesStatus and storeStatus: 0 means no change, 1 means changes without conflict
   * and 2 means a conflict.
   */
  public static final String[] statusMsg = { "nochange", "noconflict", "conflict" };

  /**
   * Set by any setOp* setter; when it is false the request is the upload view or a step resume.
   */
  protected boolean  op;
  protected boolean  opDiff;
  protected boolean  opApply;
  protected boolean  opValidate;
  protected boolean  opCommit;
  protected boolean  opRollback;
  protected boolean  opAbort;
  protected int      filesStatus = 0;
  protected int      storeStatus = 0;

  // step upload
  protected WebAppInfo webapp;
  protected File       deltaDir;
  protected File       backupDir;

  // step diff
  protected Signature  base;

  // step apply
  protected String[]   files;
  /**
   * When true, upgradeStore merges nothing.
   */
  protected boolean    replaceStore = false;

  protected SyncManager srcSyncMgr;
  protected SyncManager tgtSyncMgr;
  protected Store       srcStore;       // Upgrade package
  protected Store       tgtStore;       // Target web application

  /**
   * Destination files that upgradeFiles touched, each put in exactly one set; deleted takes
   * precedence over created, and created over updated.
   */
  protected TreeSet    createdFileSet = new TreeSet();
  protected TreeSet    updatedFileSet = new TreeSet();
  protected TreeSet    deletedFileSet = new TreeSet();
  protected TreeSet    upgradeDiffSet   = new TreeSet();
  protected TreeSet    rollbackDiffSet  = new TreeSet();

  /**
   * Returns true when a response has already been sent (forbidden or redirect), and false to let
   * the page render; only the first op whose validation passes is performed.
   */
  public boolean processAction() throws IOException {
    if (!isAdmin) {
      sendForbidden();
      return true;
    }

    // Must run before checkStep and the validators, because they read deltaDir.
    initDeltaDir();

    if (!op) {
      if (checkStep()) return true;
      return false;
    }

    if (validateDiff())       return performDiff();
    if (validateApply())      return performApply();
    if (validateValidate())   return performValidate();
    if (validateCommit())     return performCommit();
    if (validateRollback())   return performRollback();
    if (validateAbort())      return performAbort();

    return false;
  }

  /**
   * Only the first line of deploy_step.txt counts: "1" redirects to the diff step and "2" to the
   * validate step. A missing file, a missing deltaDir or any other value (Util.toInt falls back to
   * 0) returns false, so the upload view is shown.
   */
  boolean checkStep() throws IOException {
    if (deltaDir == null) return false;

    File stepFile = new File(deltaDir, "deploy_step.txt");
    if (!stepFile.exists()) return false;

    String           s  = null;
    BufferedReader   br = null;

    // Open & read input file
    try {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(stepFile), "UTF-8"));
      s = br.readLine();
    } finally {
      if (br != null) br.close();
    }

    int step = Util.toInt(s, 0);
    logger.info("Upgrade in progress. Go to step " + step);
    // webapp is non-null here, because deltaDir is only set once initDeltaDir has found a webapp.
    String redirectUrl = "admin/deploy/deployMgrUpgrade.jsp?webappId=" + webapp.getWebappId();
    switch (step) {
      case 1: redirectUrl += "&opDiff=true"                 ; break;
      case 2: redirectUrl += "&opValidate=true"             ; break;
      default: return false;
    }
    redirectUrl = HttpUtil.getUrlWithCSRFToken(redirectUrl, request, false);
    sendRedirect(redirectUrl);
    return true;
  }

  void initDeltaDir() {
    if (webapp == null) return ;

    // Uses the same "jcms_deploy_" + webapp id name that the upload handler passes to
    // createTempDir.
    deltaDir  = IOUtil.getTempDir("jcms_deploy_" + webapp.getWebappId(), null, null);
    // The backup is a sibling of deltaDir (for example ..._backup) rather than a child, so clean
    // has to delete each one separately.
    backupDir = new File(deltaDir.toString() + "_backup");
  }

  protected boolean validateCommon() throws IOException {
    if (webapp   == null)     { setWarningMsg(glp("msg.deploy-mgr.no-webapp"    )); return false; }
    if (Util.isEmpty(deltaDir)) { setWarningMsg(glp("msg.deploy-mgr.bad-upload"   )); return false; }
    return true;
  }

  protected boolean validateDiff () throws IOException {
    if (!opDiff) return false;
    if (!validateCommon()) return false;
    // The package's base signature describes the files the upgrade was built against.
    base   = Signature.read(new File(deltaDir, "WEB-INF/deploy/signature_base.xml"));
    if (base == null) {
      setWarningMsg(glp("msg.deploy-mgr.no-base"));
      return false;
    }
    return true;
  }

  /**
   * Returns false so the page renders with diff3Set, filesStatus and storeStatus set by the two
   * diffs.
   */
  protected boolean performDiff() throws IOException {
    logger.info("------------------------------");
    logger.info("Check upgrade for " + webapp + " at " + new Date());

    diffFiles();
    diffStore(false);

    return false;
  }

  void diffFiles() throws IOException {
    try {
      // A copy of base with the package delta added: the expected file state once the upgrade is
      // applied.
      Signature  signature = new Signature(base);
      Signature  delta = Signature.read(new File(deltaDir, "WEB-INF/deploy/signature_delta.xml"));

      // Remove status, admin notes, monitor, custom.prop, store and workflow files
      delta.getMap().remove("/WEB-INF/data/status.prop");
      delta.getMap().remove("/WEB-INF/data/admin-notes.prop");
      delta.getMap().remove("/WEB-INF/data/monitor.xml");
      delta.getMap().remove("/WEB-INF/data/custom.prop");
      delta.getMap().remove("/WEB-INF/data/store.xml");
      delta.getMap().remove("/WEB-INF/data/workflow.xml");
      // Remove the deploy files of the upgrade package
      for (Iterator it = delta.getMap().entrySet().iterator(); it.hasNext(); ) {
        Map.Entry me = (Map.Entry) it.next();
        String    k  = (String) me.getKey();
        // Removing through the iterator is what lets entries be dropped while the map is being
        // traversed.
        if (k.startsWith("/WEB-INF/deploy/")) it.remove();
      }
      signature.add(delta);
      // Snapshot of the webapp as it is now. Validate and rollback later read it back as the
      // pre-upgrade state.
      Signature target = Signature.generate(webapp.getDir(), webapp.getFullName(), webapp.getUrid(), "target", JcmsUtil.getIgnoreSignRegexp());
      target.write(new File(deltaDir, "WEB-INF/deploy/signature_target.xml"));
      Set diffSet = Signature.diff3(base, signature, target);
      request.setAttribute("diff3Set", diffSet);
      // An empty diff gives 0; any conflicting entry gives 2; otherwise the result is 1.
      filesStatus = (diffSet.isEmpty()) ? 0
          : Signature.diff3SetIsConflict(diffSet) ? 2 : 1;
    } catch (org.apache.oro.text.regex.MalformedPatternException pattex) {
      logger.warn("An exception occured while compiling perl5 pattern for deploy manager", pattex);
      setWarningMsg(glp("msg.deploy-mgr.bad-regexp"));
    }
  }

  /**
   * With copyToDeltaDir true (the call from upgradeStore), the webapp's store.xml is first copied
   * to deltaDir/tgt_store.xml and tgtStore opens that copy, so the live store is not written.
   * storeStatus stays 0 when the package has no store or no sync mark.
   */
  void diffStore(boolean copyToDeltaDir) throws IOException {
    logger.info("\tcompute store diff");

    try {
      storeStatus = 0;

      File srcFile = new File(deltaDir, "WEB-INF/data/store.xml");
      if(!srcFile.exists()) {
        return;
      }
      srcStore = new Store(srcFile.getAbsolutePath(), false, "deploy", channel.getBooleanProperty("channel.store.nio", true));
      srcStore.load(false, true);
      srcSyncMgr = srcStore.getSyncManager();
      if (!srcSyncMgr.isAvailable()) {
        logger.warn("\tcannot diff store (no sync mark in the store)");
        return;
      }
      TreeMap       srcDataMap = srcSyncMgr.getDataMap();
      // The source's greatest common stamp becomes the target's last sync stamp before the target
      // data map is read.
      Stamp         gcs        = srcSyncMgr.getGreatestCommonStamp();

      logger.debug("\tgcs: " + gcs);
      List   divergentSuffix = null;
      File tgtFile;
      if (copyToDeltaDir) {
        tgtFile = new File(deltaDir, "tgt_store.xml");
        IOUtil.copyFile(new File(webapp.getDir(), "WEB-INF/data/store.xml"), tgtFile);
      } else {
        tgtFile = new File(webapp.getDir(), "WEB-INF/data/store.xml");
      }
      tgtStore   = new Store(tgtFile.getAbsolutePath(), false, "deploy", channel.getBooleanProperty("channel.store.nio", true));
      tgtSyncMgr = tgtStore.getSyncManager();
      tgtSyncMgr.setLastSyncStamp(gcs);
      TreeMap tgtDataMap = tgtSyncMgr.getDataMap();

      // check conflicts
      storeStatus = 1;
      // storeStatus becomes 2 as soon as any source id also appears in the target map, and
      // otherwise stays 1. For example, source {a,b} and target {c} gives 1, while source {a} and
      // target {a} gives 2.
      for (Iterator it = srcDataMap.keySet().iterator(); it.hasNext(); ) {
        String id = (String) it.next();
        if (tgtDataMap.containsKey(id)) {
          logger.info("\tconflicts detected on store");
          storeStatus = 2;
          return;
        }
      }
    } catch (LogException logex) {
      logger.warn("An exception occured while diffing stores", logex);
    }
  }

  protected boolean validateApply() throws IOException {
    if (!opApply) return false;
    if (!validateCommon()) return false;
    if (Util.isEmpty(files)) {
      setWarningMsg(glp("msg.deploy-mgr.no-files"));
      return false;
    }
    return true;
  }

  /**
   * The store is merged before the files are copied. Writing 2 to the step file makes a later
   * request without an op resume at validate.
   */
  protected boolean performApply() throws IOException {
    logger.info("------------------------------");
    logger.info("Apply upgrade " + webapp + " at " + new Date());

    upgradeStore();
    upgradeFiles();

    // step 2
    File stepFile = new File(deltaDir, "deploy_step.txt");
    PrintStream ps = new PrintStream(new FileOutputStream(stepFile), false, "UTF-8");
    ps.println(2);
    ps.close();

    setInfoMsgSession( glp("msg.deploy-mgr.deploy-success", webapp.getFullName()) );
    String redirectUrl = "admin/deploy/deployMgrUpgrade.jsp?webappId=" + webapp.getWebappId() + "&opValidate=true";
    sendRedirect(HttpUtil.getUrlWithCSRFToken(redirectUrl, request, false));
    return true;
  }

  /**
   * Builds the merged store only in the deltaDir copies. With replaceStore set it returns without
   * merging.
   */
  void upgradeStore() throws IOException {
    logger.info("upgrade the store");

    if (replaceStore) {
      logger.info("\treplace the store");
      return;
    }

    // compute new suffix
    {
      logger.info("\tcompute the new suffix");

      // Fills srcSyncMgr and tgtSyncMgr; they are null when the package has no store.
      diffStore(true);
      if (srcSyncMgr == null || tgtSyncMgr == null)
        return;
      TreeMap srcDataMap = srcSyncMgr.getDataMap();
      TreeMap tgtDataMap = tgtSyncMgr.getDataMap();
      TreeSet newSuffixSet = new TreeSet();
      // Every id's source entries are kept unless the target also has that id and the source's
      // last entry is a delete. For example, if id x is in both and the source ends with a delete,
      // only the target's entries for x are kept.
      for (Iterator it = srcDataMap.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry me = (Map.Entry) it.next();
        String   k   = (String) me.getKey();
        List     v   = (List) me.getValue();
        // Assumes each id maps to a non-empty entry list.
        StorableLogEntry le  = (StorableLogEntry) v.get(v.size() - 1);
        if (tgtDataMap.containsKey(k) && le.isDelete())
          continue;
        newSuffixSet.addAll(v);
      }
      // The mirror rule: target entries for an id that the source also has are dropped when the
      // target's last entry is a delete.
      for (Iterator it = tgtDataMap.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry me = (Map.Entry) it.next();
        String    k  = (String) me.getKey();
        List      v  = (List) me.getValue();
        StorableLogEntry  le = (StorableLogEntry) v.get(v.size() - 1);
        if (srcDataMap.containsKey(k) && le.isDelete())
          continue;
        newSuffixSet.addAll(v);
      }

      logger.info("\tcopy the newSuffix in tgtStore from " + srcSyncMgr.getGreatestCommonStamp());
      // Writes the merged entries into the target copy in deltaDir.
      tgtSyncMgr.replaceDivergentSuffix(newSuffixSet);

      // Replace the src store file with the tgt store file
      logger.info("\tmove tgtStore into srcStore");
      // Replaces the package store log with the merged target copy.
      IOUtil.moveFile(new File(tgtStore.getLogFilename()), new File(srcStore.getLogFilename()));

    }


  }

  /**
   * For each requested name, backs up or marks the destination, then copies the package file over
   * it or deletes it, and records the outcome in one of the three file sets.
   */
  void upgradeFiles() throws IOException {
    File destDir = webapp.getDir();
    // Apply files to update
    for (int i = 0; i < files.length; i++) {
      boolean createdFile  = false;
      boolean updatedFile  = false;
      boolean deletedFile = false;

      String  fileName = files[i];
      File    src      = new File(deltaDir, fileName);
      File    dst      = new File(destDir, fileName);
      File    bk       = new File(backupDir, fileName);
      // Names that resolve outside any of the three directories, such as "../x", are skipped.
      if (!isInsideDir(deltaDir, src) || !isInsideDir(destDir, dst) || !isInsideDir(backupDir, bk)) {
        logger.warn("ignore file outside of the webapp directory: " + fileName);
        continue;
      }
      // backup current file by copy
      if (dst.exists()) {
        if (logger.isDebugEnabled()) {
          logger.debug("backup " + dst + " " + bk);
        }
        // The backup copy is what rollback later copies back.
        IOUtil.copyFile(dst, bk);
        updatedFile = true;
      } else {
        // File to create -> add a marker for the deletion
        if (logger.isDebugEnabled()) {
          logger.debug("add delete marker for " + bk);
        }
        // An empty backup file marks a file that this upgrade creates, so rollback knows to delete
        // it.
        bk.getParentFile().mkdirs();
        bk.createNewFile();
        createdFile = true;
      }

      // Apply the upgrade file, delete the webapp file if it is only a marker for the deletion
      if (Util.isEmpty(src)) {
        // Delete file
        dst.delete();
        deletedFile = true;
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("copy " + src + " " + dst);
        }
        // A non-empty package file overwrites the destination.
        IOUtil.copyFile(src, dst);
      }

      // Example: a name that was absent before and whose package file is empty ends up in
      // deletedFileSet, not createdFileSet.
      if (deletedFile)
        deletedFileSet.add(dst);
      else if (createdFile)
        createdFileSet.add(dst);
      else if (updatedFile)
        updatedFileSet.add(dst);
    }

    return;
  }

  /**
   * Canonical paths resolve ".." and symbolic links. The trailing separator stops "/a/b" from
   * accepting "/a/bc/x".
   */
  private static boolean isInsideDir(File dir, File file) throws IOException {
    String dirPath = dir.getCanonicalPath();
    if (!dirPath.endsWith(File.separator)) {
      dirPath += File.separator;
    }
    return file.getCanonicalPath().startsWith(dirPath);
  }

  protected boolean validateValidate() throws IOException {
    if (!opValidate) return false;
    if (!validateCommon()) return false;
    return true;
  }

  /**
   * upgradeDiffSet lists the differences between the pre-upgrade snapshot from diff and the webapp
   * as it is now. Returns false so the page renders.
   */
  protected boolean performValidate() throws IOException {
    try {
      Signature targetSigOrig = Signature.read(new File(deltaDir, "WEB-INF/deploy/signature_target.xml"));
      Signature targetSigCur = Signature.generate(webapp.getDir(), webapp.getFullName(), webapp.getUrid(), "target", JcmsUtil.getIgnoreSignRegexp());
      upgradeDiffSet = Signature.diff(targetSigOrig, targetSigCur);
    } catch (org.apache.oro.text.regex.MalformedPatternException pattex) {
      logger.warn("An exception occured while compiling perl5 pattern for deploy manager", pattex);
      setWarningMsg(glp("msg.deploy-mgr.bad-regexp"));
    }
    return false;
  }

  protected boolean validateCommit() throws IOException {
    if (!opCommit) return false;
    if (!validateCommon()) return false;
    return true;
  }

  /**
   * Deletes the working and backup directories, so no rollback is possible afterwards.
   */
  protected boolean performCommit() throws IOException {
    logger.info("------------------------------");
    logger.info("Commit " + webapp + " at " + new Date());

    clean();

    setInfoMsgSession( glp("msg.deploy-mgr.commit-ok", webapp.getFullName()) );
    sendRedirect("admin/deploy/deployMgr.jsp", true);
    return true;
  }

  protected boolean validateRollback() throws IOException {
    if (!opRollback) return false;
    if (!validateCommon()) return false;
    return true;
  }

  /**
   * Copies every backup file over the webapp, including the empty markers, which the loop then
   * deletes. Rollback succeeds only when the resulting signature equals the pre-upgrade snapshot.
   * Otherwise it shows a warning and keeps the directories, so rollback can be run again.
   */
  protected boolean performRollback() throws IOException {

    try {
      logger.info("------------------------------");
      logger.info("Rollback " + webapp + " at " + new Date());
      IOUtil.forceDeepCopy(backupDir, webapp.getDir(), true, null);
      Signature targetSigOrig = Signature.read(new File(deltaDir, "WEB-INF/deploy/signature_target.xml"));
      // An empty file of the backup is the delete marker of a file that the upgrade created,
      // unless the target had that file before the upgrade (an empty file backed up by its copy)
      for (File bk : IOUtil.deepListFiles(backupDir, null)) {
        // Signature keys begin with "/", hence the prefix in the lookup below.
        String path = IOUtil.getRelativePath(backupDir, bk);
        if (bk.length() == 0 && !targetSigOrig.getMap().containsKey("/" + path)) {
          new File(webapp.getDir(), path).delete();
        }
      }
      Signature targetSigCur = Signature.generate(webapp.getDir(), webapp.getFullName(), webapp.getUrid(), "target", JcmsUtil.getIgnoreSignRegexp());
      rollbackDiffSet = Signature.diff(targetSigOrig, targetSigCur);
      if (Util.isEmpty(rollbackDiffSet)) {
        clean();
        setInfoMsgSession(glp("msg.deploy-mgr.rollback-ok", webapp.getFullName()));
        sendRedirect("admin/deploy/deployMgr.jsp", true);
        return true;
      }
      setWarningMsg(glp("msg.deploy-mgr.rollback-err", webapp.getFullName()));
    } catch (MalformedPatternException pattex) {
      logger.warn("An exception occured while compiling perl5 pattern for deploy manager", pattex);
      setWarningMsg(glp("msg.deploy-mgr.bad-regexp"));
    }
    return false;
  }

  protected boolean validateAbort() throws IOException {
    if (!opAbort) return false;
    if (!validateCommon()) return false;
    return true;
  }

  /**
   * Deletes the working directories without restoring anything, so any files already applied stay
   * in the webapp.
   */
  protected boolean performAbort() throws IOException {
    logger.info("------------------------------");
    logger.info("Abort upgrade for " + webapp + " at " + new Date());
    clean();
    logger.info("------------------------------");
    sendRedirect("admin/deploy/deployMgr.jsp", true);
    return true;
  }

  // CLEAN
  void clean() {
    logger.info("delete " + deltaDir);
    IOUtil.deepDelete(deltaDir);
    logger.info("delete " + backupDir);
    IOUtil.deepDelete(backupDir);
  }

  // UI
  public boolean isUploadStep   () { return !op; }
  public boolean isDiffStep     () { return opDiff; }
  public boolean isValidateStep () { return opValidate; }
  public boolean isCommitStep   () { return opCommit; }
  public boolean isRollbackStep   () { return opRollback; }

  public WebAppInfo getWebAppInfo()  { return webapp;        }
  public File       getDeltaDir()  { return deltaDir;      }
  public TreeSet    getCreatedFileSet()  { return createdFileSet;      }
  public TreeSet    getUpdatedFileSet()  { return updatedFileSet;      }
  public TreeSet    getDeletedFileSet()  { return deletedFileSet;      }
  public TreeSet    getUpgradeDiffSet()  { return upgradeDiffSet;        }
  public TreeSet    getRollbackDiffSet()  { return rollbackDiffSet;        }
  public int        getFilesStatus()   { return filesStatus;     }
  /**
   * filesStatus and storeStatus only ever hold 0 to 2, which keeps these lookups inside statusMsg.
   */
  public String     getFilesStatusMsg(){ return statusMsg[filesStatus]; }
  public int        getStoreStatus()   { return storeStatus;     }
  public String     getStoreStatusMsg(){ return statusMsg[storeStatus]; }
  public SyncManager getSrcSyncMgr() { return srcSyncMgr; }
  public SyncManager getTgtSyncMgr() { return tgtSyncMgr; }

  /**
   * The label is ignored; the parameter only has to be present. More than one op may be set, and
   * processAction then picks the first in its order.
   */
  public void setOpDiff    (String label) { op = true; opDiff     = true; }
  public void setOpApply   ( String label) { op = true; opApply    = true; }
  public void setOpValidate (String label) { op = true; opValidate = true; }
  public void setOpCommit  ( String label) { op = true; opCommit   = true; }
  public void setOpRollback( String label) { op = true; opRollback   = true; }
  public void setOpAbort   ( String label) { op = true; opAbort    = true; }

  /**
   * Resolves the webapp through a WebAppManager on the channel's servlet context.
   */
  public void setWebappId(String webappId)    { webapp         = new WebAppManager(channel.getServletContext()).getWebAppInfo(webappId); }
  public void setFiles(String[] files)        { this.files        = files;        }
  public void setReplaceStore(boolean bool)   { this.replaceStore = bool;  }

}
