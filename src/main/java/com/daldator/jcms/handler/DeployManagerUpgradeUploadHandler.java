/*
 * Receives an admin's upgrade package and unzips it into a fresh "jcms_deploy_" + webapp id temp
 * directory. It then deletes the package's custom.prop, writes step 1 to deploy_step.txt and
 * redirects to the diff step of deployMgrUpgrade.jsp with a CSRF token. A failed unzip redirects
 * back with a session warning. A missing upload, or a status above 1, redirects to getRedirect.
 */
package com.daldator.jcms.handler;

import com.daldator.io.IOUtil;
import com.daldator.jcms.DeployManagerConstants;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.WebAppInfo;
import com.daldator.jcms.WebAppManager;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.log4j.Logger;

public class DeployManagerUpgradeUploadHandler extends JcmsFormHandler implements DeployManagerConstants {

  public static final String REVISION = "$Revision: 132862 $";

  private static final Logger logger = Logger.getLogger(DeployManagerUpgradeUploadHandler.class);

  // step upload
  protected File       deltaDir;
  protected WebAppInfo webapp;
  protected int        wfStatus = 0;

  public boolean processAction() throws IOException {
    if (!isAdmin) {
      sendForbidden();
      return true;
    }

    logger.info("------------------------------");
    DocUploadInfo info = (DocUploadInfo) Util.getFirst(getUploadedFiles("file"));
    // Status 0 or 1 is accepted, per the comment on this line.
    if ((info != null) && (info.getStatus() <= 1)) { // Only ok and warning status
      logger.info("Uploaded file: " + info.getFile());
      String redirectUrl = "admin/deploy/deployMgrUpgrade.jsp?webappId=" + webapp.getWebappId();
      logger.info("Webapp to be upgraded: " + webapp);
      try {
        // On failure, the warning is kept in the session so it survives the redirect.
        unzip(info);
      } catch (IOException ioex) {
        setWarningMsgSession(glp("msg.deploy-mgr.bad-upload"));
        sendRedirect(redirectUrl);
        return true;
      }

      // remove the custom properties from the upload file
      logger.debug("remove custom.prop");
      new File(deltaDir, "WEB-INF/data/custom.prop").delete();

      // step 1
      writeStep();

      redirectUrl = redirectUrl + "&opDiff=true&webappId=" + webapp.getWebappId();
      redirectUrl = HttpUtil.getUrlWithCSRFToken(redirectUrl, request, false);
      sendRedirect(redirectUrl);
      return true;
    }

    if (info != null) {
      logger.debug("doUpload()" + info.getStatusMessage(getUserLang()));
    }
    logger.info("no file uploaded");
    sendRedirect(getRedirect());
    return true;
  }

  protected void unzip(DocUploadInfo info) throws IOException {
    File file = info.getFile();
    // Each upload gets a newly created directory under the name that
    // DeployManagerUpgradeHandler.initDeltaDir uses.
    deltaDir = IOUtil.createTempDir("jcms_deploy_" + webapp.getWebappId(), null, null, true);
    logger.info("unzip " + file + " to " + deltaDir);
    try {
      IOUtil.unzip(file.toString(), deltaDir.toString());
    } catch (IOException ioex) {
      logger.warn("unzip: a " + ioex.getClass().getName() + " occured: ", ioex);
      // The uploaded archive is deleted whether unzipping fails or succeeds.
      file.delete();
      throw ioex;
    }
    file.delete();
  }

  /**
   * Writing 1 makes DeployManagerUpgradeHandler.checkStep send a later request without an op to
   * the diff step.
   */
  protected void writeStep() throws IOException {
    File stepFile = new File(deltaDir, "deploy_step.txt");
    PrintStream ps = new PrintStream(new FileOutputStream(stepFile), false, "UTF-8");
    ps.println(1);
    ps.close();
  }

  public void setWebappId(String webappId) { webapp = new WebAppManager(channel.getServletContext()).getWebAppInfo(webappId); }

}
