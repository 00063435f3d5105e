package com.daldator.jcms.quota;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Refuses writes of file documents whose file would go over the workspace quota.
 */
public class QuotaDataController extends BasicDataController {

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public ControllerStatus checkWrite(Data data, int action, Member user, boolean checkIntegrity, Map params) {
    if (!(data instanceof FileDocument)) {
      return ControllerStatus.OK;
    }
    FileDocument fileDocument = ((FileDocument) data);

    if (action == OP_DELETE || action == OP_DEEP_DELETE) {
      QuotaManager.getInstance().updateAfterFileDocumentChange(fileDocument);
      return ControllerStatus.OK;
    }

    if (params != null && !Util.toBoolean(params.get("docUpload"), false)) {
      return ControllerStatus.OK;
    }

    if (action == OP_UPDATE || action == OP_DEEP_COPY || action == OP_MERGE) {

      if (params != null && !Util.toBoolean(params.get("docUploadNewFile"), false)) {
        // doc upload did not update file
        return ControllerStatus.OK;
      }
    }

    File file = fileDocument.getFile();
    // A missing file passes. On refusal, the messages queued on the current request are moved, one
    // per line, into the status message, which is empty without a request.
    if (file != null && file.exists()) {
      if (!QuotaManager.getInstance().isUploadAccepted(file.length(), fileDocument.getWorkspace())) {
        HttpServletRequest servletRequest = Channel.getChannel().getCurrentServletRequest();
        String errorStr = "";
        if (servletRequest != null) {
          List<JcmsMessage> jcmsMessageList = JcmsContext.getMsgList(servletRequest);
          if (Util.notEmpty(jcmsMessageList)) {
            for (JcmsMessage jcmsMessage : jcmsMessageList) {
              errorStr += jcmsMessage.getMessage() + "\n";
            }
            // The status carries them: shown again from the request, they would appear twice
            JcmsContext.removeMessage(servletRequest, new ArrayList<JcmsMessage>(jcmsMessageList));
          }
        }
        return new ControllerStatus(errorStr);
      }
    }

    return ControllerStatus.OK;
  }

}
