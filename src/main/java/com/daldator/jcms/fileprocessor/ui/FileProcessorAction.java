package com.daldator.jcms.fileprocessor.ui;

import com.daldator.jcms.fileprocessor.FileActionComponent;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessorManager;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingData;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingStatus;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingType;
import com.daldator.jcms.fileprocessor.repository.Repository;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Each constant implements process. The flag chooses between rewriting or deleting logs and only
 * refreshing processing info from the existing logs.
 */
public enum FileProcessorAction {
  
  /**
   * Blacklist some files by adding ProcessingLogs with a blacklist status: partial if a component is given, global otherwise. <br/>
   * <b>WARNING</b>: A previous ProcessingLog for the same component for the same file is deleted before the new ones are added.
   */
  BLACKLIST {
    public void process(boolean deleteProcessingLog, Repository repo, String[] filenames, Class<? extends FileActionComponent> blacklistComponent) {
      // Blacklist new files
      for(int i = 0; i < filenames.length; i++) {
        String filename = filenames[i];
        List pls;
        if (deleteProcessingLog) {
          // The old log for this component is removed first, so the two new entries do not stack
          // on it.
          repo.deleteFileProcessingLog(filename, blacklistComponent);
          
          pls = new ArrayList<>();
          // Two logs are written, one for PARSING and one for PROCESSING, with duration 0. A null
          // component means a global blacklist.
          pls.add(repo.addFileProcessingLog(filename, blacklistComponent, ProcessingType.PARSING, 
              blacklistComponent != null ? ProcessingStatus.PARTIALLY_BLACKLISTED : ProcessingStatus.GLOBALLY_BLACKLISTED, 0L, null, 0));
          pls.add(repo.addFileProcessingLog(filename, blacklistComponent, ProcessingType.PROCESSING, 
              blacklistComponent != null ? ProcessingStatus.PARTIALLY_BLACKLISTED : ProcessingStatus.GLOBALLY_BLACKLISTED, 0L, null, 0));
        } else {
          // Without deletion, nothing new is written and the info is rebuilt from the logs already
          // stored.
          pls = repo.getFileProcessingLogs(filename);
        }
        repo.updateFileProcessingInfo(filename, pls);
      }
    }
  },
  
  /**
   * Delete the ProcessingLogs of some files for the given component, or refresh their processing info from the existing ProcessingLogs.
   */
  UNBLACKLIST {
    public void process(boolean deleteProcessingLog, Repository repo, String[] filenames, Class<? extends FileActionComponent> unblacklistComp) {
      for(int i = 0; i < filenames.length; i++) {
        String filename = filenames[i];
        if (deleteProcessingLog) {
          // With a null component, the call applies to the logs stored under null, as written by a
          // global blacklist.
          repo.deleteFileProcessingLog(filename, unblacklistComp);
        } else {
          repo.updateFileProcessingInfo(filename, repo.getFileProcessingLogs(filename));
        }
      }
    }
  },
  
  /**
   * Delete ProcessingLogs for a list of files and add them as a ProcessingData to the ProcessorManager.
   */
  SUBMIT_AGAIN {
    @Override
    public void process(boolean deleteProcessingLog, Repository repo, String[] filenames, Class<? extends FileActionComponent> activatedComponent) {
      // Keeps submission order and drops duplicate filenames resolving to the same file.
      Set<File> files = new LinkedHashSet<File>();
      for(int i = 0; i < filenames.length; i++) {
        String filename = filenames[i];
        File f = repo.getFile(filename);
        
        if(deleteProcessingLog) {
          // Logs are deleted even for files that no longer exist.
          repo.deleteFileProcessingLog(filename, activatedComponent);
        }
        if (f != null && f.exists()) {
          files.add(f);
        }
      }
      // Submitted as a FILE_UPDATE even when no file survived the existence check.
      ProcessingData pd = new ProcessingData(repo, files, FileActionComponent.Operation.FILE_UPDATE);
      FileProcessorManager.getInstance().add(pd);
    }
  };
  
  /**
   * Processes a list of file depending on the mode.
   * @param deleteProcessingLog whether the ProcessingLogs of the files should be deleted
   * @param repo current repository
   * @param filenames list of filenames
   * @param activatedComponent if this action is triggered by or targeted to a component
   */
  public abstract void process(boolean deleteProcessingLog, Repository repo, String[] filenames, Class<? extends FileActionComponent> activatedComponent);
}
