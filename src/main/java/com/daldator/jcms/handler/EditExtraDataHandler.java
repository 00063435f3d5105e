/*
 * Edits an existing Data object found by id in the channel. After the parent's checks, it requires
 * a logged member with update rights, and work rights too when the data is a Publication. It then
 * copies the data, applies the request fields to the copy, validates it, and commits it and
 * redirects if valid.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Data;
import com.daldator.jcms.Publication;

import java.io.IOException;

public class EditExtraDataHandler extends EditDataHandler {


  protected Data data;
  protected Data workingData;

  @Override
  public Class getDataClass() {
    // Resolves the class from the stored data for the current id, or null when the id matches
    // nothing.
    Data data = channel.getData(getId());
    return data != null ? data.getClass() : null;
  }

  @Override
  public boolean processAction() throws IOException {

    if(!super.processAction()) {
      return false;
    }

    if (loggedMember == null) {
      sendForbidden();
      return true;
    }

    // Récupère la donnée à modifier
    data = channel.getData(getId());
    if(data == null) {
      setWarningMsg(glp("msg.edit.bad-id", id));
      return false;
    }
    
    // Pas les droits
    if(!loggedMember.canUpdateOther(data)) {
      sendForbidden();
      return true;
    }
    
    if (data instanceof Publication && !loggedMember.canWorkOn((Publication) data)) {
      sendForbidden();
      return true;
    }

    if(validateUpdate()) {
      return performUpdate();
    }

    return false;
  }

  // Validation de la modification
  public boolean validateUpdate() throws IOException {
    if(!opUpdate) {
      return false;
    }
    // Fields go onto a clone so that the stored data is left untouched when checkUpdate rejects
    // the change. performUpdate later commits this same clone, so validateUpdate must run first.
    workingData = (Data) data.clone();
    setFields(workingData);

    // Traitement de l'état
    if(!processStatus(workingData.checkUpdate(loggedMember, getControllerContext()))) {
      return false;
    }

    return true;
  }

  // Modification de la publication
  public boolean performUpdate() throws IOException {
    workingData.performUpdate(loggedMember, getControllerContext());
    resultOpUpdate = true;

    sendRedirect();

    return true;
  }

  @Override
  protected boolean restValidation(boolean valid) throws IOException {
    return valid;
  }

}
