/*
 * Resolves an import conflict on one publication, either by marking the re-import as merged or by
 * overriding it and updating. Setters record the requested operation flags and look up the
 * publication from the submitted id. processAction relies on those setters having run first. It
 * stops early when the publication has no conflict, then tries each validate/perform pair in turn.
 * A passing pair acts on the publication and redirects to the publication browser.
 */
package com.daldator.jcms.mashup;

import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.JcmsFormHandler;

import java.io.IOException;

/**
 * Form handler for solving import conflicts between an imported publication and its re-import.
 */
public class ImportConflictHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 33267 $";

  private boolean  op;
  private boolean  opMarkAsMerged;
  private boolean  opOverrideAndUpdate;
      
  private String   id;
  private Publication  pub;
  
  @Override
  public boolean processAction() throws IOException {

    // A resolved publication without a conflict ends the request with an info message, even if an
    // operation was requested; a null publication falls through so the validate methods can report
    // the bad id.
    if (pub != null && !pub.hasImportConflict()) {
      setInfoMsg(glp("ui.work.import-conflict.msg.no-conflict", pub.getTitle(userLang)));
      return false;
    }
    
    if (!op) return false;
    
    // Mark-as-merged is tried first, so if both operation flags are set only the merge runs.
    if (validateMarkAsMerged())           return performMarkAsMerged();
    if (validateOverrideAndUpdate())      return performOverrideAndUpdate();
    
    return false;
  } 

  private boolean validateMarkAsMerged() {
    if (!opMarkAsMerged) return false; 
    
    if (pub == null) {
      setWarningMsg(glp("msg.edit.bad-id", id)); 
      return false;
    }
    
    return true;
  }
  
  private boolean performMarkAsMerged() throws IOException {
    pub.importMarkAsMerged(loggedMember);
    sendRedirect("work/pubBrowser.jsp", true); // complete refresh
    return true;
  }
  
  private boolean validateOverrideAndUpdate() {
    if (!opOverrideAndUpdate) return false; 
    
    if (pub == null) {
      setWarningMsg(glp("msg.edit.bad-id", id)); 
      return false;
    }
    
    return true;
  }
  
  private boolean performOverrideAndUpdate() throws IOException {
    pub.importOverrideAndUpdate(loggedMember);
    sendRedirect("work/pubBrowser.jsp", true); // complete refresh
    return true;
  }
  
  @Override
  public Publication getPublication() {
    return pub;
  }
  
  public void setOpMarkAsMerged(String val) {
    // The argument is ignored: the call itself turns on both the general op flag and this
    // operation's flag.
    this.op = opMarkAsMerged = true;
  }

  public void setOpOverrideAndUpdate(String val) {
    this.op = opOverrideAndUpdate = true;
  }
  
  public void setId(String id) {
    this.id = id;
    // The publication is looked up as soon as the id arrives; a null result is reported as a bad
    // id only when an operation validates it.
    this.pub = channel.getPublication(id);
  }
  
}
