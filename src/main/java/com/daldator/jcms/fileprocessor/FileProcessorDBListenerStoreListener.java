/*
 * Turns create, update and delete events for file documents, from both store callbacks and
 * Hibernate post-events, into processing requests queued on the FileProcessorManager for the
 * "JCMSUpload" repository. Every handler funnels into addFileToProcess, which drops the request
 * when the document or its file is null or processing is disabled. Updates whose filename changed
 * queue a delete for the old file before the update for the new one.
 */
package com.daldator.jcms.fileprocessor;

import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.db.BasicDBListenerStoreListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessorManager;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingData;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.jcms.fileprocessor.repository.RepositoryManager;
import com.daldator.jstore.Storable;

import java.io.File;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * Intercept and queue FileProcessing when FileDocument or DBFileDocument are modified.
 * 
 */
public class FileProcessorDBListenerStoreListener extends BasicDBListenerStoreListener {
  
  public static final String REVISION = "$Revision: 87478 $";

  /**
   * Checks run before the repository lookup, so a disabled manager queues nothing and resolves no
   * repository.
   */
  private static void addFileToProcess(FileDocument doc, FileActionComponent.Operation operation) {
    if(doc == null) {
      return;
    }
    File file = doc.getFile();
    if(file == null) {
      return;
    }
    
    if (!FileProcessorManager.isEnabled()) {
      return;
    }
    
    Repository repo = RepositoryManager.getInstance().getRepository("JCMSUpload");
    
    ProcessingData processingData = new ProcessingData(repo, file, operation);
    FileProcessorManager.getInstance().add(processingData);
  }

  @Override
  public void handleCreate(Storable entry, boolean loading) {
    addFileToProcess((FileDocument) entry, FileActionComponent.Operation.FILE_CREATE);
  }
  
  @Override
  public void handleCommitUpdate(Storable newEntry, Storable oldEntry, boolean loading) {
    FileDocument newFile =  (FileDocument) newEntry;
    FileDocument oldFile = (FileDocument) oldEntry;
    
    // With either state null or a null new filename, no delete is queued, but the update below is
    // still attempted. For a rename from a.pdf to b.pdf, the old file gets FILE_DELETE first, then
    // the new one gets FILE_UPDATE.
    if (newFile != null && oldFile != null) {
      if (newFile.getFilename() != null) {
        if (!newFile.getFilename().equals(oldFile.getFilename())) {
          //File has moved
          addFileToProcess(oldFile, FileActionComponent.Operation.FILE_DELETE);
        }
      }
    }
    
    addFileToProcess(newFile, FileActionComponent.Operation.FILE_UPDATE);
  }
  
  @Override
  public void handleDelete(Storable entry, boolean loading) {
    addFileToProcess((FileDocument) entry, FileActionComponent.Operation.FILE_DELETE);
  }
  
  @Override
  public void onPostInsert(DBData entry, PostInsertEvent event, boolean fromJSync) {
    addFileToProcess((DBFileDocument) entry, FileActionComponent.Operation.FILE_CREATE);
  }
  
  @Override
  public void onPostUpdate(DBData entry, PostUpdateEvent event, boolean fromJSync) {
    DBFileDocument newFile = (DBFileDocument) entry;
    // The previous state comes from the extra info key "Data.previous"; when it is absent, only
    // the update is queued.
    DBFileDocument oldFile = (DBFileDocument) newFile.getExtraInfo("Data.previous");
    
    if (newFile != null && oldFile != null) {
      if (newFile.getFilename() != null) {
        if (!newFile.getFilename().equals(oldFile.getFilename())) {
          //File has moved
          addFileToProcess(oldFile, FileActionComponent.Operation.FILE_DELETE);
        }
      }
    }
    
    addFileToProcess(newFile, FileActionComponent.Operation.FILE_UPDATE);
  }
  
  @Override
  public void onPostDelete(DBData entry, PostDeleteEvent event, boolean fromJSync) {
    addFileToProcess((DBFileDocument) entry, FileActionComponent.Operation.FILE_DELETE);
  }

}
