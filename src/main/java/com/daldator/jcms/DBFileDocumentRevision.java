/*
 * Revision record of a `DBFileDocument` whose properties all read and write a wrapped document
 * held in `revisionData`. The no-argument constructor gives it an empty document to fill, and the
 * other wraps a live document directly. `delete` removes the revision and, when it was the only
 * revision of that data naming the file, also removes the file and its associated files.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.DBDataRevision;
import com.daldator.jcms.db.HibernateUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Revision of a <code>DBFileDocument</code>.
 *
 */
public class DBFileDocumentRevision extends DBDataRevision {

  public static final String REVISION = "$Revision: 134003 $";

  public DBFileDocumentRevision() {
    super();
    // A fresh document gives the delegating setters a target before any value is set; every cast
    // below requires `revisionData` to hold a `DBFileDocument`.
    this.revisionData = new DBFileDocument();
  }
  
  public DBFileDocumentRevision(DBFileDocument data, int base) {
    super(data, base);
    // The same instance is kept, so setters on this revision change that document.
    revisionData = data;
  }
  
  public String getDescription() {
    return ((DBFileDocument)revisionData).getDescription();
  }

  public void setDescription(String v) { 
    ((DBFileDocument)revisionData).setDescription(v);
  }
  
  public String getDescriptionMLE() {
    return ((DBFileDocument)revisionData).getDescriptionMLE();
  }

  public void setDescriptionMLE(String v) { 
    ((DBFileDocument)revisionData).setDescriptionMLE(v);
  }
  
  public String getFilename() {
    return ((DBFileDocument)revisionData).getFilename();
  }

  public void setFilename(String v) { 
    ((DBFileDocument)revisionData).setFilename(v);
  }
  
  public String getOriginalFilename() {
    return ((DBFileDocument)revisionData).getOriginalFilename();
  }

  public void setOriginalFilename(String v) { 
    ((DBFileDocument)revisionData).setOriginalFilename(v);
  }
  
  public String getContentType() {
    return ((DBFileDocument)revisionData).getContentType();
  }

  public void setContentType(String v) { 
    ((DBFileDocument)revisionData).setContentType(v);
  }
  
  public String getRemoteUri() {
    return ((DBFileDocument)revisionData).getRemoteUri();
  }

  public void setRemoteUri(String v) { 
    ((DBFileDocument)revisionData).setRemoteUri(v);
  }
  
  public Date getUploadDate() {
    return ((DBFileDocument)revisionData).getUploadDate();
  }

  public void setUploadDate(Date v) { 
    ((DBFileDocument)revisionData).setUploadDate(v);
  }
  
  /**
   * The count is taken before `super.delete()`. A count of 1 means only this revision references
   * the filename. Example: two revisions of one document sharing "a.pdf" give 2, and the file
   * stays.
   */
  @Override
  public void delete() {
    String filename = this.getFilename();
    // Remove the file if this revision is the only one referencing it
    boolean shouldDelete = HibernateUtil.queryCount(this.getClass(), new String[]{"revDataId", "filename"}, new String[] {getRevDataId(), filename}) == 1;
    
    // Finally delete the revision
    super.delete();
    
    if (shouldDelete) {
      // The path is the webapp path concatenated directly with the stored filename.
      File oldFile = new File(channel.getWebappPath() + filename);
      try {
        // An `IOException` from the associated files is swallowed, and the file deletion below
        // still runs.
        AssociatedFilesManager.getInstance().deleteAllAssociatedFile(oldFile);
      } catch (IOException e) {
        // Ignore
      }
      oldFile.delete();
    }
  }
}
