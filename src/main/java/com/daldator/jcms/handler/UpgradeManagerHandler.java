/*
 * Drives an admin form that compares signature files, generates a signature of the webapp, or
 * deletes a signature file. Each op setter raises its own flag plus the shared op flag;
 * processAction checks access, then tries diff, sign and delete in that order and runs only the
 * first whose validation passes. Successful operations redirect to the upgrade manager page, while
 * a failed validation sets a warning and keeps the page.
 */
package com.daldator.jcms.handler;

import com.daldator.io.IOUtil;
import com.daldator.io.Signature;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.UpgradeManager;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.oro.text.regex.MalformedPatternException;

public class UpgradeManagerHandler  extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 72474 $";

  protected boolean						op;
  protected boolean						opDiff;
  protected boolean						opSign;
  protected boolean						opDelete;
  protected File							baseFile;
  protected File							sourceFile;
  protected File							targetFile;
  protected File							signFile;

  @Override
  public boolean processAction() throws IOException {
    // Access is checked before anything else, and returning true after the forbidden response
    // stops further page handling.
    if (!checkAccess("admin/dev/upgrade-mgr")) {
      sendForbidden();
      return true;
    }
    if (!op) {
      return false; // error
    }
    // If several op flags arrive together, diff wins over sign and sign wins over delete.
    if (validateDiff()) {
      return performDiff();
    }
    if (validateSign()) {
      return performSign();
    }
    if (validateDelete()) {
      return performDelete();
    }
    return false; // stay on page
  }

  //  -- DIFF ------------------------------------------------------------------

  protected boolean validateDiff() throws IOException {
    if (!opDiff) {
      return false;
    }
    if (Util.isEmpty(baseFile)) {
      setWarningMsg(glp("ui.adm.um.msg.no-base"));
      return false;
    }
    if (Util.isEmpty(sourceFile)) {
      setWarningMsg(glp("ui.adm.um.msg.no-source"));
      return false;
    }
    return true;
  }

  protected boolean performDiff() throws IOException {
    Map<String, Object> info = new TreeMap<String, Object>();
    info.put("base", baseFile);
    info.put("source", sourceFile);
    info.put("target", targetFile);
    // A filled target selects a three-way diff stored under diff3Set; otherwise a two-way diff of
    // base and source is stored under diffSet.
    if (targetFile != null) {
      info.put("diff3Set", UpgradeManager.cleanSignatureDiffSet(Signature.diff3(baseFile, sourceFile, targetFile)));
    } else {
      info.put("diffSet", UpgradeManager.cleanSignatureDiffSet(Signature.diff(baseFile, sourceFile)));
    }
    // The base signature is copied to deploy/signature_base.xml under WEB-INF before the results
    // are handed to the page.
    IOUtil.copyFile(baseFile.toString(), channel.getWebInfPath("deploy/signature_base.xml"));
    // The result map goes into the session because request attributes do not survive the redirect
    // that follows.
    request.getSession().setAttribute("upgradeInfo", info);
    sendRedirect("admin/deploy/upgradeMgr.jsp", true);
    return true;
  }

  // -- SIGN ------------------------------------------------------------------

  protected boolean validateSign() throws IOException {
    if (!opSign) {
      return false;
    }

    return true;
  }

  protected boolean performSign() throws IOException {
    try {
      // The file name joins the channel urid and the current time to the second, so two signatures
      // made in the same second get the same name.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
      File f = new File(channel.getDataPath("signature/signature_" + channel.getUrid() + "_" + sdf.format(new Date()) + ".xml"));
      Signature.generate(new File(channel.getWebappPath()), channel.getName(), channel.getUrid(), "source", JcmsUtil.getIgnoreSignRegexp()).write(f);
    }
    catch(MalformedPatternException ex) {
      setWarningMsg(glp("ui.adm.um.msg.bad-regexp", JcmsUtil.getIgnoreSignRegexp()));
      return false;
    }
    sendRedirect("admin/deploy/upgradeMgr.jsp", true);
    return true;
  }

  // -- DELETE ----------------------------------------------------------------

  protected boolean validateDelete() throws IOException {
    if (!opDelete) {
      return false;
    }
    // A missing sign file fails validation with no warning, so processAction falls through to stay
    // on the page.
    if (signFile == null) {
      return false;
    }
    // File.canWrite also returns false when the file does not exist, so a stale path gets the
    // delete error.
    if (!signFile.canWrite()) {
      setWarningMsg(glp("ui.adm.um.diff.del-err", "" + signFile));
      return false;
    }
    return true;
  }

  protected boolean performDelete() throws IOException {
    signFile.delete();
    sendRedirect("admin/deploy/upgradeMgr.jsp", true);
    return true;
  }

  // -- PUBLIC FACADE AND SETTERS ----------------------------------------------

  /**
   * @return TRUE if the target field is filled in
   */
  public boolean isDiff3() {
    return targetFile != null;
  }

  /**
   * Requests the diff operation
   */
  public void setOpDiff(String value) {
    // The submitted value is ignored; the parameter's presence alone requests the operation.
    op = true;
    opDiff = true;
  }

  /**
   * Requests the sign operation
   */
  public void setOpSign(String value) {
    op = true;
    opSign = true;
  }

  /**
   * Requests the delete operation
   */
  public void setOpDelete(String value) {
    op = true;
    opDelete = true;
  }

  /**
   * Absolute path of the base (old version) signature file
   */
  public void setBase(String value) {
    baseFile = new File(value);
  }

  /**
   * Absolute path of the source (new version) signature file
   */
  public void setSource(String value) {
    sourceFile = new File(value);
  }
  /**
   * Absolute path of the target (merged version) signature file
   */
  public void setTarget(String value) {
    targetFile = new File(value);
  }

  public void setSignFile(String value) {
    signFile = new File(value);
  }


}
