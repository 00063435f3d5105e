package com.daldator.jcms;

import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.util.Util;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * specific controller for {@link FileDocument}
 * 
 */
public class QuotaDataController extends BasicDataController {
    /**
     * Only file documents are subject to quota; other data always passes. For actions 2 and 3 the
     * used quota is refreshed but never enforced.
     */
    @Override
    public ControllerStatus checkWrite(Data data, int action, Member loggedMember, boolean checkIntegrity, Map params) {
        // check quota only for files
        if (!(data instanceof FileDocument)) {
            return ControllerStatus.OK;
        }
        FileDocument doc = (FileDocument) data;

        // these operations only refresh the used quota
        if (action == OP_DELETE || action == OP_DEEP_DELETE) {
            // update corresponding quota with new size value
            QuotaManager.getInstance().updateAfterFileDocumentChange(doc);
            return ControllerStatus.OK;
        } else {
            // Only check modified used quota during a file transfer
            if (params != null && Util.toBoolean(params.get("docUpload"), false) == false) {
                return ControllerStatus.OK;
            }
            
            // Don't check modified used quota for these operations when no new file was uploaded
            if (params != null && (action == OP_UPDATE || action == OP_DEEP_COPY || action == OP_MERGE) && Util.toBoolean(params.get("docUploadNewFile"), false) == false) {
                return ControllerStatus.OK;
            }

            // computes document size in bytes
            File file = doc.getFile();
            // A null or absent file is accepted.
            if (file != null && file.exists()) {
                long fileSize = file.length();

                // compare resulting quota of file upload with max allowed size
                if (!QuotaManager.getInstance().isUploadAccepted(fileSize, doc.getWorkspace())) {
                    ControllerStatus status = ControllerStatus.FORBIDDEN;

                    // Extract error message from context msg
                    HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
                    String errMsg = "";

                    if (request != null) {
                        // The message joins every context message, one per line. It stays empty
                        // when no request is bound to the current thread.
                        List msgList = JcmsContext.getMsgList(request);
                        if (Util.notEmpty(msgList)) {
                            for (JcmsMessage msg : (List<JcmsMessage>) msgList) {
                                errMsg += msg.getMessage() + "\n";
                            }
                        }
                    }
                    status.setMessage(errMsg);
                    return status;
                } else {
                    return ControllerStatus.OK;
                }
            } else {
                return ControllerStatus.OK;
            }
        }
    }

}
