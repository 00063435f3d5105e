package com.daldator.jcms;

import com.daldator.jcms.quota.QuotaManager;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StoreListener;

import java.util.Map;

/**
 * <p>FileDocumentVersionListener</p> keeps the quota manager's version cache of FileDocuments up to date
 * implements {@link StoreListener}
 */
public class FileDocumentVersionListener implements StoreListener {

  /**
   * Quota manager instance
   */
  QuotaManager mgr = QuotaManager.getInstance();
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void handleCreate(Storable obj, boolean loading) {
    // Any Storable other than a FileDocument throws ClassCastException here.
    mgr.addDocumentToVersionCache((FileDocument) obj);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void handlePrepareUpdate(Storable obj, Map<String, String> attributes, boolean loading) {

  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void handleCommitUpdate(Storable obj, Storable oldObj, boolean loading) {
    
    // Only record a new version when the filename has changed
    FileDocument oldFileDocument = ((FileDocument) oldObj);
    FileDocument newFileDocument = ((FileDocument) obj);
    final String newFilename = newFileDocument.getFilename();
    final String oldFilename = oldFileDocument.getFilename();
    // Null-safe comparison: two null filenames count as equal. Any other difference, including a
    // change to or from null, records a version.
    if( newFilename == null 
     ? oldFilename == null 
     : newFilename.equals( oldFilename )) {
      return;  
    }                       
    
    // The old document is passed along with the new one, so the cache receives both filenames of
    // the change.
    mgr.addDocumentVersionToVersionCache(oldFileDocument, newFileDocument);
  }
  
  @Override
  public void handleDelete(Storable obj, boolean loading) {
    // Same cast rule as handleCreate.
    mgr.deleteDocumentFromVersionCache((FileDocument) obj);
  }
}
