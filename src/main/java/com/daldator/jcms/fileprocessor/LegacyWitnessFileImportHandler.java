package com.daldator.jcms.fileprocessor;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessingLog;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingStatus;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingType;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.jcms.fileprocessor.repository.RepositoryManager;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Imports in the database witness file created by older FileProcessor versions.
 * <p>
 * 
 */
public class LegacyWitnessFileImportHandler extends JcmsFormHandler {
  
  /**
   * Logger
   */
  private static final Logger logger = Logger.getLogger(LegacyWitnessFileImportHandler.class);
  /**
   * Channel
   */
  private static final Channel channel = Channel.getChannel();
  /**
   * To prevent from starting multiple parallel imports (which would be dangerous)
   */
  private static boolean importBeingPerformed = false;

  /**
   * Repository of interest
   */
  private Repository repository;
  /**
   * Witness file to read
   */
  private File witnessFile;
  /**
   * Should we rename file if import is successful ?
   */
  private boolean renameFileAfterImport = true;
  /**
   * Operation specified by client
   */
  private boolean opImport = false;
  /**
   * Map containing all logs and info read from the file (Filename to Log(s) binding)
   */
  private Map<String, List<FileProcessingLog>> filenameToLogs = new HashMap<>();
  /**
   * Duration of the import in millisec.
   */
  private long importDuration = 0;
  
  // Legacy statuses 
  // ---------------------------------------------- 
  public static final int LEGACYSTATUS_DELETED                              = -2;
  public static final int LEGACYSTATUS_MANUALLY_GLOBALLY_BLACKLISTED        = -3;
  public static final int LEGACYSTATUS_MANUALLY_PARTIALLY_BLACKLISTED       = -4;
  /**
   * Legacy values come from the fourth field of each witness line. -1, 0 and any value not listed
   * here all map to IGNORED.
   */
  public static final int LEGACYSTATUS_LAST_STATUS                          = -1;
  public static final int LEGACYSTATUS_NOT_YET_PROCESSED                    =  0;
  public static final int LEGACYSTATUS_PROCESSED_SUCCESFULLY                =  1;
  public static final int LEGACYSTATUS_UNKNOWN_EXCEPTION                    =  2;
  public static final int LEGACYSTATUS_PARTIALLY_BLACKLISTING_EXCEPTION     =  3;
  public static final int LEGACYSTATUS_GLOBALLY_BLACKLISTING_EXCEPTION      =  4;
  public static final int LEGACYSTATUS_PARTIALLY_BLACKLISTING_UNKNOWN_EXCEPTION = 5;
  // ----------------------------------------------
  

  
  @Override
  public boolean processAction() throws IOException {
    //Must be an admin to use this handler
    //No need to check operation right here, since admins can do absolutely everything
    if(!isAdmin()) {
      // Non-admins get a forbidden response, and nothing else is done.
      sendForbidden();
      return true;
    }
    
    //Client wants to perform the import
    if(opImport) {
      // The flag is static, so it spans all handler instances. A second request during an import
      // only gets a warning.
      if (importBeingPerformed) {
        setWarningMsg("An import is already being performed, please wait for completion.");
        return false;
      }
      
      if(witnessFile == null || !witnessFile.exists() || !witnessFile.canRead()) {
        setWarningMsg("File specified doest not exists or cannot be read.");
        return false;
      }
      
      if(repository == null) {
        setErrorMsg("Specified repository id is invalid. Repository does not exist or is not configured properly.");
        return false;
      }
      
      //Perform the import now
      synchronized (LegacyWitnessFileImportHandler.class) {
        if (importBeingPerformed) {
          setWarningMsg("An import is already being performed, please wait for completion.");
          return false;
        }
        importBeingPerformed = true;
      }
      try {
        performImport();
      } catch (IllegalStateException e) {
        HibernateUtil.rollbackTransaction();
        setErrorMsg(e.getMessage());
        return false;
      }
      
      //Send confirmation of import
      setInfoMsgSession("Import done. "+filenameToLogs.size()+" files processed in "+DateUtil.formatDuration(importDuration));
      // The confirmation is stored in the session so it survives the redirect.
      sendRedirect("admin/fileprocessor/importLegacy.jsp");
      return true;
    }
    
    return false;
  }

  
  public void setRepositoryId(String repoId) {
    repository = RepositoryManager.getInstance().getRepository(repoId);
  }
  
  public void setWitnessFilePath(String fullFilePath) {
    // The path is resolved with channel.getRealPath before the File is built.
    fullFilePath = channel.getRealPath(fullFilePath);
    witnessFile = new File(fullFilePath);
  }
  
  public void setRenameFileAfterImport(String renameFile) {
    renameFileAfterImport = Util.toBoolean(renameFile, true);
  }
  
  public void setOpImport(String op) {
    // Any value given for this parameter turns the import on.
    opImport = true;
  }
  
  /**
   * Import file in database
   */
  private void performImport() {
    
    // The flag is reset in the finally block, so a failing import does not block later ones.
    long startImport = System.currentTimeMillis();
    try {
      logger.info("Importing legacy witness file \"" + witnessFile + "\" in database for FileProcessor's repository " + repository.getId() + "...");
      
      //Start by "committing" any ongoing transaction, since everything from this point is total import
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
      
      
      //Read and parse witness file
      long startParse = System.currentTimeMillis();
      parseFile();
      logger.info("File parsed in " + DateUtil.formatDuration(System.currentTimeMillis() - startParse));

      
      //Save Logs and FileParsingInfo
      long startSave = System.currentTimeMillis();
      saveLogsAndInfos();
      HibernateUtil.commitTransaction();
      logger.info("FileProcessing Logs and Infos saved in " + DateUtil.formatDuration(System.currentTimeMillis() - startSave));
      
      //Rename file
      if (renameFileAfterImport) {
        // The file is renamed in place, e.g. "witness.txt" becomes "witness.txt.imported". This
        // runs only when saving and committing threw nothing.
        File fileRenamed = new File(witnessFile.getParentFile(), witnessFile.getName() + ".imported");
        IOUtil.moveFile(witnessFile, fileRenamed);
      }
      
    } finally {
      importDuration = (System.currentTimeMillis() - startImport);
      // Runs even on failure, so the duration and file count are logged either way.
      logger.info("Legacy witness file imported : " + filenameToLogs.size() + " files processed in " + DateUtil.formatDuration(importDuration));
      
      synchronized (LegacyWitnessFileImportHandler.class) {
        importBeingPerformed = false;
      }
    }
  }
  
  /**
   * Parse witness file by calling parseLine method on each line
   */
  private void parseFile() {
    
    logger.debug("Reading legacy witness file");

    BufferedReader rd = null;
    try {  
      // The witness file is read as UTF-8.
      rd = new BufferedReader(new InputStreamReader(new FileInputStream(witnessFile), "UTF-8"));
     
      int lineNumber = 0;
      String line;
      do {
        line = rd.readLine();
        lineNumber++;
        parseLine(lineNumber, line);
      } while(line != null);
      
    } catch (Exception e) {
      // Any exception, including a malformed number in a line, stops reading and aborts the import,
      // so nothing is saved and the file is not renamed.
      logger.warn("Exception while reading witness file", e);
      throw new IllegalStateException("Exception while reading witness file", e);
    } finally {
      IOUtil.closeQuietly(rd);
    }
    
  }
  
    /**
     * Parse a witness file line
     * 
     * @param lineNumber
     * @param line
     */
  void parseLine(int lineNumber, String line) {
    
    if(Util.isEmpty(line)) {
      logger.trace("[" + lineNumber + "] Empty line");
      return;
    }
    
    if(line.startsWith("#")) {
      logger.trace("[" + lineNumber + "] Comment : " + line);
      return;
    }
    
    // Format: filename|type|udate millis|legacy status|component class|duration[|message]. E.g.
    // "a.pdf|p|1000|1|x.Comp|25" gives PROCESSING, udate 1000 ms, SUCCESSFUL, duration 25 and no
    // message. Trailing empty fields are dropped by split, and a message containing "|" keeps only
    // its first part.
    String[] infos = line.split("\\|");
    if(Util.isEmpty(infos) || infos.length < 6) { // Need at least 6 infos
      logger.warn("[" + lineNumber + "] Invalid line format : " + line);
      return;
    }
    
    String filename = infos[0];
    // Any type other than "p" is treated as PARSING.
    ProcessingType pt = "p".equals(infos[1])? ProcessingType.PROCESSING : ProcessingType.PARSING;
    Date udate = new Date(Long.parseLong(infos[2]));
    ProcessingStatus status = oldToNewStatus(Integer.parseInt(infos[3]));
    String componentClassname = infos[4];
    long duration = Long.parseLong(infos[5]);
    String message = infos.length > 6 ? infos[6] : null;
    
    // Lines without a component class name are skipped, logged at debug level only.
    if (Util.isEmpty(componentClassname)) {
      logger.debug("[" + lineNumber + "] Missing component classname : " + line);
      return;
    }

    //Valid line for current FileProcessorRepository
    updateLog(repository, filename, componentClassname, pt, udate, status, duration, message);
  }
  
  /**
   * Create or update Log and FileProcessingInfo on memory (those are not saved yet) given the parameters.
   * 
   * @param repo
   * @param filename
   * @param componentClassname
   * @param pt
   * @param udate
   * @param status
   * @param duration
   * @param message
   */
  private void updateLog(Repository repo, String filename, String componentClassname, ProcessingType pt, Date udate, ProcessingStatus status, long duration, String message) {

    // Class names under com.daldator.jcmsplugin.fileprocessor. are stored with that package
    // replaced by com.daldator.jcmsplugin.documentindexer.
    String componentName = componentClassname.replace("com.daldator.jcmsplugin.fileprocessor.", "com.daldator.jcmsplugin.documentindexer.");
    FileProcessingLog log = getLog(repo, filename, componentName, pt);
    
    boolean updateValues = false;
    if (log == null) {
      //No log for this Filename/ProcessingType/Class, create one
      //Init log
      log = new FileProcessingLog();
      log.setRepository(repo.getId());
      log.setUrid(channel.getUrid());
      log.setFilename(filename);
      log.setComponent(componentName);
      log.setProcessingType(pt);
      //Bind new log to filename
      List<FileProcessingLog> fileLogs = filenameToLogs.get(filename);
      // The list may be null when the database lookup in getLog returned null for this filename.
      if (fileLogs == null) {
        fileLogs = new LinkedList<FileProcessingLog>();
        filenameToLogs.put(filename, fileLogs);
      }
      fileLogs.add(log);
      updateValues = true;
    } else if (log.getUdate() == null || log.getUdate().getTime() <= udate.getTime()) {
      //Update Log with newer values
      updateValues = true;
    }
    
    //Sometimes lines may be out of order, only use the most recent info line to update the values
    if (updateValues) {
      // An existing log is overwritten only when its udate is null or not newer than this line's.
      // E.g. stored 2000 and line 1500 keeps the stored values; equal dates overwrite.
      log.setUdate(udate);
      log.setStatus(status);
      log.setDuration(duration);
      log.setMessage(message);
    }
  }
  
  /**
   * @param repo
   * @param filename
   * @param componentClassname
   * @param pt
   * @return the matching log or null if none
   */
  private FileProcessingLog getLog(Repository repo, String filename, String componentClassname, ProcessingType pt) {
    List<FileProcessingLog> logs = filenameToLogs.get(filename);
    
    // containsKey, not a null check, so a null list from the database is cached and not loaded
    // again.
    if (!filenameToLogs.containsKey(filename)) { //Not loaded in memory yet
      //Load logs from database
      logs = repo.getFileProcessingLogs(repo.getFile(filename));
      filenameToLogs.put(filename, logs);
    }
    
    if (logs != null) {
      //Look for specified log amongst the logs
      for (FileProcessingLog log : logs) {
        if (log.getProcessingTypeEnum() == pt && log.getComponent() != null && log.getComponent().equals(componentClassname)) {
          return log;
        }
      }
    }
    return null;
  }
  
  /**
   * Save all User Logs and FileParsingInfo in db (on current transaction)
   */
  private void saveLogsAndInfos() {
    
    // All records are written as the channel's default admin.
    Member importer = channel.getDefaultAdmin(); //User for the import
    for (Map.Entry<String, List<FileProcessingLog>> entry : filenameToLogs.entrySet()) {
      String filename = entry.getKey();
      List<FileProcessingLog> logs = entry.getValue();
      
      if(logs == null) {
        continue;
      }
      
      //Save logs
      for (FileProcessingLog log : logs) {
        // Logs already in the database are updated; logs built from the file are created.
        if (log.isInDatabase()) {
          log.performUpdate(importer);
        } else {
          log.performCreate(importer);
        }
      }
      
      //Update FileParsingInfo
      repository.updateFileProcessingInfo(filename, logs);
      
    }
    
  }
  
  /**
   * Update status to match new FileProcessing system 
   * @param oldStatus
   * @return the matching new status
   */
  ProcessingStatus oldToNewStatus(int oldStatus) {
    switch (oldStatus) {
      case LEGACYSTATUS_LAST_STATUS: 
      case LEGACYSTATUS_NOT_YET_PROCESSED:
        return ProcessingStatus.IGNORED;
        
      case LEGACYSTATUS_PROCESSED_SUCCESFULLY:
        return ProcessingStatus.SUCCESSFUL;
        
      case LEGACYSTATUS_UNKNOWN_EXCEPTION:
        return ProcessingStatus.ERROR;
        
      case LEGACYSTATUS_MANUALLY_PARTIALLY_BLACKLISTED:
      case LEGACYSTATUS_PARTIALLY_BLACKLISTING_EXCEPTION:
      case LEGACYSTATUS_PARTIALLY_BLACKLISTING_UNKNOWN_EXCEPTION:
        return ProcessingStatus.PARTIALLY_BLACKLISTED;
        
      case LEGACYSTATUS_MANUALLY_GLOBALLY_BLACKLISTED:
      case LEGACYSTATUS_GLOBALLY_BLACKLISTING_EXCEPTION:
        return ProcessingStatus.GLOBALLY_BLACKLISTED;
        
      case LEGACYSTATUS_DELETED:
        return ProcessingStatus.DELETED;
      
      default: 
        return ProcessingStatus.IGNORED;
    }
  }
  
}
