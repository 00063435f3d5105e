/*
 * Merges one file document into another on a form request and, on success, sends the user to the
 * target document. The setters resolve source and target ids to FileDocument data and setOpMerge
 * turns the operation on. processAction only requires a logged member; validateMerge checks both
 * documents resolved, and performMerge calls the source's mergeWith with that member and passes
 * the status to processStatus.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.FileDocument;

import java.io.IOException;

public class MergeFileDocumentHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 75708 $";

  boolean opMerge;

  String srcDocId;

  String tgtDocId;

  FileDocument srcDoc;

  FileDocument tgtDoc;

  @Override
  public boolean processAction() throws IOException {

    if (loggedMember == null) {
      sendForbidden();
      return true;
    }

    // ------------------------------------------------------------ //
    // Validations process
    // ------------------------------------------------------------ //
    if (validateMerge()) {
      return performMerge();
    }

    return false;
  }

  // ------------------------------------------------------------ //
  // Merge operation methods
  // ------------------------------------------------------------ //

  boolean validateMerge() throws IOException {
    if (!opMerge) {
      return false;
    }
    if (srcDoc == null) {
      setWarningMsg(glp("msg.edit.bad-id", srcDocId));
      return false;
    }
    if (tgtDoc == null) {
      // A target that did not resolve fails without a warning, unlike the source above.
      return false;
    }
    return true;
  }

  boolean performMerge() throws IOException {
    ControllerStatus status = srcDoc.mergeWith(tgtDoc, loggedMember);
    if (status.isOK()) {
      // The redirect is set only on success, before processStatus handles the status, so a failed
      // merge keeps the handler's default redirect.
      setRedirect(tgtDoc.getDisplayUrl(userLocale));
    }
    return super.processStatus(status);
  }

  // ------------------------------------------------------------ //
  // Setter Getter
  // ------------------------------------------------------------ //

  public void setOpMerge(boolean b) {
    // Any call turns the merge on, whatever b holds.
    opMerge = true;
  }

  public void setSrcDoc(String id) {
    srcDocId = id;
    srcDoc = channel.getData(FileDocument.class, id);
  }

  public FileDocument getAvailableSrcDoc() {
    return srcDoc;
  }

  public void setTgtDoc(String id) {
    tgtDocId = id;
    tgtDoc = channel.getData(FileDocument.class, id);
  }
}
