package com.daldator.jcms.handler;

import com.daldator.jcms.Publication;
import com.daldator.jcms.WFNote;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.DBDataRevision;
import com.daldator.jcms.db.DBDataRevisionManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jstore.LogException;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Backs the version history page of one publication: shows a single version or a two-version diff,
 * and reverts or deletes a version. A publication that no longer exists can still be restored.
 */
public class VersionHandler extends JcmsFormHandler {
  
  private String           id;
  private Publication      pub;
  private Publication      selectedVersion;
  private Publication      lastPub;
  private boolean          isDeletedPub;
  
  /**
   * -1 means no version is selected, so showVersion stays false.
   */
  private int              vid   = -1;          // The selected version
  private int[]            vids;                // The selected versions for diff
  private List<Publication> versionList;
  private List<Publication> rVersionList;           // Reverse Version List
  
  private boolean          opRevert;
  private boolean          opDelete;

  private boolean          showVersion;
  private boolean          showDiff;

  public VersionHandler() {
  }

  protected void init() {
    super.init();
    
    try {
      // get version list
      versionList = (List<Publication>) channel.getVersionList(id);
      
      lastPub = Util.isEmpty(versionList) ? null 
                                          : versionList.get(versionList.size() - 1);
     
      /*
       * create reverse list of version
       */
      rVersionList = Util.isEmpty(versionList) ? new ArrayList<Publication>() 
                                               : new ArrayList<Publication>(versionList);
      
      // Remove the last version (which corresponds to the deletion)
      if (isDeletedPub && Util.notEmpty(rVersionList)) {
        // The entry that records the deletion is dropped only from the display list. versionList
        // and lastPub still include it.
        rVersionList.remove(rVersionList.size() - 1);
      }
      // Reverse list
      Collections.reverse(rVersionList);
      
      // show particular version
      if (vid >= 0 && versionList != null && vid < versionList.size()) {
        // vid indexes versionList in chronological order, not the reversed display list.
        selectedVersion = versionList.get(vid);
        showVersion = selectedVersion != null;
      }
      // show diff
      showDiff = vids != null && vids.length == 2;
    } catch (LogException e) {
      e.printStackTrace();
    }
    
  }
  
  @Override
  public boolean processAction() throws IOException {
    
    // The order matters. The member check uses lastPub, which init fills from id. A wrong vids
    // count only warns and returns false, without sending forbidden.
    if(Util.isEmpty(id)) {
      sendForbidden();
      return true;
    } else if (!validateVidsParams()) {
      setWarningMsg(glp("ui.work.ver.versions-max"));
      return false;
    } else if(!validateMember()) {
      sendForbidden();
      return true;
    } else if (validateRevert()) {
      return performRevert();
    } else if (validateDelete()) {
      return performDelete();
    }
    
    return super.processAction();
  }
  
  private boolean validateVidsParams() {
    int vidsSize = Util.getSize(vids);
    return vidsSize == 0 || vidsSize == 2;
  }
  
  private boolean validateMember() {
    // For a deleted publication, lastPub is the deletion entry, so rights are checked against it.
    return loggedMember != null && loggedMember.canWorkOn(lastPub);
  }
  
  private boolean validateRevert() {
    // operation not correct
    if(!opRevert) {
      return false;
    }
    
    // version not found
    if(selectedVersion == null) {
      return false;
    }
    
    return true;
  }
  
  private boolean performRevert() throws IOException {
    
    // Revert selected version by creating new pub
    // That requires reset id and WF
    if (isDeletedPub) {
      revertDeletedPub();
      // Redirect in question Pub List
      sendRedirect("work/pubBrowser.jsp?mode=all");
      return true;
    } 
    // Revert selected version by updating an existing pub
    revertLivingPub();
    sendRedirect("work/version/version.jsp?id=" + id);
    return true;
  }
  
  private void revertDeletedPub() {
    // Reset identifier so it is generated again
    selectedVersion.setId(null);
    selectedVersion.setMajorVersion(1);
    // Reset status to the initial state of the workflow
    selectedVersion.setPstatus(selectedVersion.getWorkflow().getInitState().getPstatus());
    selectedVersion.performCreate(loggedMember);
  }
  
  private void revertLivingPub() {
    if(selectedVersion instanceof DBData) {
      // Evict immediately so that Hibernate does not try to update the former (unchanged) version
      HibernateUtil.evict(pub);
    }
    // Reverting to another major version creates a new major version.
    // Within the same major version, a DBData keeps the minor version of the pub.
    if(pub.getMajorVersion() != selectedVersion.getMajorVersion()) {
      selectedVersion.setMajorVersion(pub.getMajorVersion() + 1);
      selectedVersion.setMinorVersion(0);
    } else if (pub.isDBData()) {
      // Keep minorVersion of pub for DBData
      selectedVersion.setMinorVersion(pub.getMinorVersion());
    }
    // Disable the DBData modification check for this update
    HashMap params = Util.getHashMap("DBData.noModificationCheck", Boolean.TRUE);
    selectedVersion.performUpdate(loggedMember, params);
  }
  
  private boolean validateDelete() {
    // operation not correct
    if(!opDelete) {
      return false;
    }
    // version not found
    if(selectedVersion == null) {
      return false;
    }
    // no revision on non-dbData
    if(!selectedVersion.isDBData()) {
      return false;
    }
    return true;
  }
  
  private boolean performDelete() throws IOException {
    // Retrieve pub and rebuild its corresponding list indexed 
    // as visual list so that delete matches the item where
    // "delete" button has been clicked
    List revisionList = DBDataRevisionManager.getInstance().getRevisionList(selectedVersion.getClass(), id);
    // Already deleted
    if (vid >= revisionList.size()) {
      return false;
    }
    // Is last version
    if (vid == revisionList.size() -1) {
      return false;
    }
    // Delete
    ((DBDataRevision) revisionList.get(vid)).delete();
    // Reload
    sendRedirect("work/version/version.jsp?id=" + id);
    return true;
  }
  
  /*
   * *********************************************************** 
   * UTILITIES
   * ***********************************************************
   */
  
  public WFNote getWFNote(Publication vpub) {
    // Compare date time
    Publication currentPub = channel.getPublication(vpub.getId());
    List wfNoteList = WorkflowManager.getInstance().getWFNoteList(currentPub);
    if (Util.isEmpty(wfNoteList)) {
      return null;
    }
    long now = vpub.getMdate().getTime();
    for (Iterator iter = wfNoteList.iterator(); iter.hasNext();) {
      WFNote note = (WFNote) iter.next();
      // Finding mdate = vdate
      // Time is store in ms and may differs a little
      if (Math.abs(note.getCdate().getTime() - now) < 1000) {
        // Remark is not mandatory (example AlertNote)
        return Util.notEmpty(note.getNote()) ? note : null;
      }
    }
    return null;
  }
  
  
  public boolean showVersion() {
    return showVersion;
  }
  
  public boolean showDiff() {
    return showDiff;
  }
  
  public Publication getLastPub() {
    return lastPub;
  }

  public List<Publication> getVersionList() {
    return versionList;
  }
  
  public List<Publication> getReverseVersionList() {
    return rVersionList;
  }
  
  public Publication getSelectedVersion() {
    return selectedVersion;
  }
  
  public int getSelectedVersionIndex() {
    return vid;
  }
  
  public boolean isSelectedVersion(int version) {
    if(null == vids) return false;
    for(int k = 0 ; k < vids.length ; k++) {
      if(vids[k] == version) return true;
    }
    return false;
  }
  
  public Publication getOldVersion() {
    if(showDiff) {
      // vids[1] is the older version and vids[0] the newer, so the order of the submitted values
      // matters.
      return versionList.get(vids[1]);
    }
    return null;
  }
  
  public Publication getNewVersion() {
    if(showDiff) {
      return versionList.get(vids[0]);
    }
    return null;
  }
  
  public boolean isDeletedPub() {
    return isDeletedPub;
  }
  
  public int getOpenTab() {
    if(showVersion() || showDiff()) {
      return 1; // Toggle Versions if showing a version
    }
    return 0; // Toggle Info by Default
  }

  /*
   * *********************************************************** 
   * SETTERS
   * ***********************************************************
   */
  
  public void setId(String id) {
    this.id = id;
    this.pub = channel.getPublication(id);
    // A non-empty id with no matching publication marks it as deleted.
    this.isDeletedPub = Util.notEmpty(id) && pub == null;
  }
  
  public void setOpRevert(String value) {
    // op marks the request as an operation for the base form handling.
    op = true;
    opRevert = true;
  }
  
  public void setOpDelete(String value) {
    op = true;
    opDelete = true;
  }
  
  public void setVid(String value) {
    // A non-numeric value selects index 0, the first version.
    vid = Util.toInt(value, 0);
  }
  
  public void setVids(String[] values) {
    vids = Arrays.stream(values).mapToInt(i -> Integer.parseInt(i)).toArray();
  }
  
}
