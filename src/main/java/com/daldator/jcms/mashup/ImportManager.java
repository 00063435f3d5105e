package com.daldator.jcms.mashup;

import com.daldator.io.IOUtil;
import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.OrDataSelector;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DateUtil;
import com.daldator.util.HttpClientUtils;
import com.daldator.util.JProperties;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Import subsystem that fetches and/or imports Daldator JCMS XML export files.
 * 
 * This manager can be configured to periodically fetch an XML file from an URL, or to import on
 * demand an XML file from a File or an URL.
 * 
 * Imported XML files can contain any type of data (ie: a subclass of Data) as long as the class is
 * available in this web application.
 * 
 */
public class ImportManager implements ImportConstants, JcmsConstants {
  
  /** Class logger */
  private static final Logger logger = Logger.getLogger(ImportManager.class);
  
  public static final String REVISION = "$Revision: 112717 $";
  
  /** Singleton instance */
  private static ImportManager singleton;
  
  /** Returns the singleton instance, creating it if needed */
  public static ImportManager getInstance() {
    // The instance is created lazily on first call.
    if (singleton != null) {
      return singleton;
    }
    
    singleton = new ImportManager();
    return singleton;
  }
  
  // /////////////////////////////////////////////////////////////
  //
  // Manager initialization & Policy enforcement
  //
  // /////////////////////////////////////////////////////////////
  
  /** The channel */
  Channel                          channel        = Channel.getChannel();
  
  /** Index of imported data - Maps import-source - ImportId - Data */
  Map<String, Map<String, Data>>   importIndex    = new HashMap();
  
  /**
   * Import sources, by id
   */
  Map<String, ImportSource>        sourceMap      = new TreeMap();
  
  /**
   * Specify whether this manager is enabled or not Configure using the custom property
   * import-mgr.enabled
   */
  private boolean                  isEnabled;
  
  /**
   * Check if this manager is enabled
   */
  public boolean isEnabled() {
    return isEnabled;
  }
  
  /**
   * Initialize this Manager
   * 
   */
  public void init() {
    if (logger.isDebugEnabled()) {
      logger.debug("Init");
    }
    
    // Initialize directories
    File dataDir = new File(channel.getDataPath("mashup/import/"));
    // The directories are created before anything else reads or writes under mashup/import.
    dataDir.mkdirs();
        
    // Add import listener
    channel.addStoreListener(new ImportDataListener(), Content.class, true);
    
    // Check if this component is enabled
    isEnabled = channel.getBooleanProperty("import-mgr.enabled", false);
    
    // Check that this is the main leader
    isEnabled = isEnabled && channel.isMainLeader();
    
    // If not enabled, returns here
    if (!isEnabled) {
      return;
    }
    
    // Configure conection timeout
    connectionTimeout = 1000 * Util.toInt(channel.getProperty("import-mgr.connection.timeout"), 5);
    
    // Initialize import sources
    initImportSources();
    
    // Initialize import log
    initImportLog();
  }
  
  /**
   * Initialize import sources using properties located in the source file
   */
  private void initImportSources() {
    logger.info("Init import sources");
    
    File file = new File(channel.getDataPath("mashup/import/sources/sources.prop"));
    
    // File does not exist
    if (!file.exists()) {
      logger.info("No import source file");
      return;
    }
    
    // File cannot be read or is invalid
    try {
      JProperties prop = new JProperties();
      prop.load(file);
      // The raw Set cast retypes the sub-properties map so that entries read as String to
      // JProperties.
      Set<Map.Entry<String, JProperties>> set = (Set<Map.Entry<String, JProperties>>) (Set) prop.getSubProperties("import.source.").entrySet();
      for (Map.Entry<String, JProperties> entry : set) {
        String id = entry.getKey();
        JProperties impprop = entry.getValue();
        // Each "import.source.<id>." group of properties becomes one source, keyed by that id.
        addImportSource(new ImportSource(id, impprop));
      }
    } catch (IOException e) {
      logger.warn("Cannot load import source file");
    }
  }

  /**
   * Initialize the import log
   */
  private void initImportLog() {
    File logFile = new File(channel.getDataPath("mashup/import/import.log"));
    if (!logFile.exists()) {
    	return; 
    }
    
    if (logger.isDebugEnabled()) {
    	logger.debug("initImportLog: read file " + logFile);
    }
    
    try {
    	// Only the last 20 lines are read, matching the list cap. Lines come oldest first and
    	// addFirst puts each at the head, so the newest ends first, as with live imports.
    	String[] lines = IOUtil.tail(logFile, 20, true, "UTF-8");
    	for (int i = 0; i < lines.length ; i++) {
    		try {
    			// A malformed line is skipped without stopping the others.
    			addImportStatus(new ImportStatus(lines[i]));
    		} catch (Throwable t) {
    			logger.warn("Exception while parsing log entry: " + lines[i], t);
    		}
      }
    } catch (Exception ex) {
    	logger.warn("Exception while reading import log file", ex);
    }
  }

  // /////////////////////////////////////////////////////////////
  // Import status list
  // /////////////////////////////////////////////////////////////
  
  /** A list of ImportStatus */
  LinkedList statusFifo = new LinkedList();
  
  /** Add a new status in the import manager. */
  private void addImportStatus(ImportStatus status) {
    statusFifo.addFirst(status);
    // The list keeps the 20 most recent statuses, and the oldest is dropped first.
    if (statusFifo.size() > 20) {
      statusFifo.removeLast();
    }
    if(logger.isDebugEnabled()) {
      logger.debug("Add status " + status);
    }
  }
  
  /** Returns the list of ImportStatus of the last imports. */
  public List getLastImportStatusList() {
    return statusFifo;
  }
  
  // /////////////////////////////////////////////////////////////
  //
  // Import sources
  //
  // /////////////////////////////////////////////////////////////
  
  /**
   * Log an import status.
   */
  private void logStatus(ImportStatus impStatus) {
    // Add a fake endTime
    impStatus.setEndTime(System.currentTimeMillis());
    
    // Don't log useless entries
    if (impStatus.isSuccess() && impStatus.getDataCount() == 0) {
      return;
    }
    
    // Log into the import log
    String logPath = Channel.getChannel().getDataPath("mashup/import/import.log");
    MashupUtil.appendLogEntry(logPath, impStatus.getLogEntry());
    
    // Add import status
    addImportStatus(impStatus);
  }
  
  /**
   * Add an import source. Register an alarm manager.
   */
  public void addImportSource(ImportSource source) {
    if (source == null) {
      return;
    }
    sourceMap.put(source.getId(), source);
    // Sources register with the alarm manager by this name. removeImportSource must use the same
    // name.
    source.initAlarm(channel.getAlarmManager("JCMS Import Manager"));
  }
  
  /**
   * Remove an import source. Unregister the alarm Note: does not remove the config properties or
   * the sources file. See saveImportSources for this.
   */
  public void removeImportSource(ImportSource source) {
    if (source == null) {
      return;
    }
    source.removeAlarm(channel.getAlarmManager("JCMS Import Manager"));
    sourceMap.remove(source.getId());
  }
  
  /**
   * Write the import sources into the sources file.
   */
  public void saveImportSources() {
    PrintWriter out = null;
    try {
      File tmpFile = File.createTempFile("daldator_import_source", ".txt");
      // The file is written to a temporary location first, so the existing sources file is
      // replaced only after a complete write.
      out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8"));
      for (ImportSource source : sourceMap.values()) {
        source.writeProperties(out);
        out.println();
      }
      
      // The writer is closed before the move so all content is flushed. The close in finally then
      // has no effect.
      out.close();
      IOUtil.moveFile(tmpFile, new File(channel.getDataPath("mashup/import/sources/sources.prop")));
    } catch (IOException e) {
      logger.warn("An exception occured while writing the import sources", e);
    } finally {
      IOUtil.closeQuietly(out);
    }
  }
  
  /**
   * Return the import source for the given id.
   */
  public ImportSource getImportSource(String id) {
    return sourceMap.get(id);
  }
  
  /**
   * Return the map of import sources.
   */
  public Map<String, ImportSource> getImportSourceMap() {
    return sourceMap;
  }
  
  // ///////////////////////////////////////////
  //
  // Import from sources
  //
  // ///////////////////////////////////////////
  
  /**
   * Import data from the given import source. 
   */
  public ImportStatus importFromSource(ImportSource source) {  
    // Build URL
    String url = source.getUrl();
    // Compute full url
    String fullUrl = url;
    
    // Add beginning date filter
    Date lastImportDate = source.getLastImportDate();
    
    // Add one second to the last import date
    if (lastImportDate != null) {
      // The date filter starts one second after the last import. A last import at 12:00:00
      // requests data modified from 12:00:01.
      lastImportDate = new Date(lastImportDate.getTime() + 1000);
    }
    
    if (lastImportDate != null) {
      // The filter starts the query string of a source URL that has none.
      fullUrl = url + (url.indexOf('?') < 0 ? "?" : "&") + "dateType=mdate&beginDateW3c=" + ServletUtil.encodeURL(DateUtil.formatW3cDate(lastImportDate));
    }
    
    // Import from URL
    if (logger.isDebugEnabled()) {
      logger.debug("importDataFromSource: Full URL: " + fullUrl);
    }
    // Logging is disabled here because the status is logged below, once its source is set.
    ImportStatus status = importFromUrl(fullUrl, source.getImportOptions(), false);
    status.setSource(source);
    
    // Log final status
    logStatus(status);
    
    // Set import status of this source
    source.setLastImportStatus(status);
    
    return status;
  }
  
  // ///////////////////////////////////////////
  //
  // Import from URL
  //
  // ///////////////////////////////////////////
  
  /** Connection timeout - property import-mgr.connection.timeout */
  private int connectionTimeout;
  
  /**
   * Fetch an XML file from the given URL, and import its content.
   */
  public ImportStatus importFromUrl(String url) {
    return importFromUrl(url, new ImportOptions(), true);
  }
  
  /**
   * Fetch an XML file from the given URL, and import its content.
   */
  public ImportStatus importFromUrl(String url, ImportOptions options) {
    return importFromUrl(url, options, true);
  }
  
  /**
   * Fetch an XML file from the given URL, and import its content.
   */
  private ImportStatus importFromUrl(String url, ImportOptions options, boolean log) {
    ImportStatus status = null;
    File file = null;
    Date now = new Date();
    
    // Create a temp file
    try {
      file = File.createTempFile("daldator-jcms-import", ".xml");
      HttpClientUtils.get(url, file, connectionTimeout);
      // importFromFile does not log, so the status is logged only once, after the URL is set on
      // it.
      status = importFromFile(file, options, false);
      // Delete the file after it's been successfully imported
      if (status.isSuccess()) {
        // The downloaded file is kept when the import fails. deleteOnExit covers the case where
        // delete does not succeed.
        file.delete();
        file.deleteOnExit();
      }
    } catch (Exception e) {
      logger.error("An exception occured while importing data from " + url, e);
      status = new ImportStatus();
      status.setErrorMsg(e.getClass() + ": " + e.getMessage());
    }
    
    // Set the status informations
    status.setImportDate(now);
    status.setStartTime(now.getTime());
    status.setUrl(url);
    // The status reports the URL rather than the temporary file, even when that file is kept after
    // a failure.
    status.setFile(null);
    
    // Log it
    if (log) {
      logStatus(status);
    }
    
    return status;
  }
  
  // ///////////////////////////////////////////
  //
  // Import from filename
  //
  // ///////////////////////////////////////////
  
  /**
   * Import data from the given filename. If filename is null, return an empty status.
   */
  public ImportStatus importFromFilename(String filename) {
    return importFromFilename(filename, new ImportOptions(), true);
  }
  
  /**
   * Import data from the given filename and options. If filename is null, return an empty status.
   */
  public ImportStatus importFromFilename(String filename, ImportOptions options) {
    return importFromFilename(filename, options, true);
  }
  
  /**
   * Import data from the given filename and options. If filename is null, return an empty status.
   */
  private ImportStatus importFromFilename(String filename, ImportOptions options, boolean log) {
    if (filename == null) {
      return new ImportStatus();
    }
    return importFromFile(new File(filename), options != null ? options : new ImportOptions(), log);
  }
  
  // ///////////////////////////////////////////
  //
  // Import from file
  //
  // ///////////////////////////////////////////
  
  /**
   * Import data from the given file. If file is null, return an empty status.
   */
  public ImportStatus importFromFile(File file) {
    return importFromFile(file, new ImportOptions(), true);
  }
  
  /**
   * Import data from the given file and options. If file is null, return an empty status.
   */
  public ImportStatus importFromFile(File file, ImportOptions options) {
    return importFromFile(file, options, true);
  }
  
  /**
   * Import data from the given file and options. If file is null, return an empty status.
   */
  private ImportStatus importFromFile(File file, ImportOptions options, boolean log) {
    ImportStatus status = new ImportStatus();
    status.setImportDate(new Date());
    
    // File is null
    if (file == null) {
      status.setSuccess(false);
      return status;
    }
    
    // Set status information computed before download
    status.setFile(file);
    status.setStartTime(System.currentTimeMillis());
    // The batch id is the decimal string of the current time in milliseconds.
    status.setBatch(String.valueOf(System.currentTimeMillis()));
    
    // Import
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Start importing file : " + file + " (batch: " + status.getBatch() +")");
      }
      final Document doc = XmlUtil.getDocument(file);
      importData(doc, options, status, log);
    } catch (Exception e) {
      processImportException("An exception occured while importing the XML file " + file, status, e, log);
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("End of import");
    }
    return status;
  }
  
  // ///////////////////////////////////////////
  //
  // Import from Document
  //
  // ///////////////////////////////////////////  
  
  /**
   * Import the given document.
   */
  public ImportStatus importFromDocument(Document doc) {
    return importFromDocument(doc, new ImportOptions());
  }
  
  /**
   * Import the given document with the given options.
   */
  public ImportStatus importFromDocument(Document doc, ImportOptions options) {
    // Unlike importFromFile, no file and no batch are set on this status.
    ImportStatus status = new ImportStatus();
    status.setStartTime(System.currentTimeMillis());
    status.setImportDate(new Date());
    importData(doc, options, status, true);
    return status;
  }
  
  // ///////////////////////////////////////////
  //
  // Perform data import
  //
  // ///////////////////////////////////////////
  
  /**
   * Main import method (private).
   */
  private synchronized void importData(Document doc, ImportOptions options, ImportStatus status, boolean log) {
    // Check for any arguments null-ity
    if (doc == null) {
      return;
    }
    
    // Verify that this Manager is enabled
    if (!isEnabled) {
      logger.warn("importData: reject import since the ImportManager is disabled.");
      return;
    }
    
    // Set import author and target workspace
    options.setImportAuthor(getImportAuthor());
    options.setImportWorkspace(getImportWorkspace());
    
    // Options context
    HashMap context = new HashMap();
    
    // Check import policy
    if (!ImportPolicyManager.getInstance().beforeImportData(doc, options, status, context)) {
      logger.info("ImportData: rejected by ImportPolicy");
      return;
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("ImportOptions: " + options);
    }
    
    // Start importing document
    importDocument(doc, options, status, log);
    
    // Process after import data
    ImportPolicyManager.getInstance().afterImportData(doc, options, status, context);
  }

  /**
   * Import the given Document.
   */
  private void importDocument(Document doc, ImportOptions options, ImportStatus status, boolean log) {
    // Backup store
    File backupFile = null;
    
    try {
      // The store is backed up before any change. If the backup fails, null is returned and the
      // import still proceeds.
      backupFile = backupStore(status);
      
      // Load source information
      Element impElt = doc.getRootElement();
      String sourceName = impElt.getAttributeValue("sourceName");
      String sourceUrl = impElt.getAttributeValue("sourceUrl");
      
      // Parse copies
      List<Element> dataList = impElt.getChildren("data"); 
      
      if (logger.isDebugEnabled()) {
      	logger.debug("dataList size: " + dataList.size());      	
      }
      
      // Parse copies and import each one
      for (Element elt : dataList) {
        // Pass one creates or updates every data element. References are resolved in a second
        // pass, so targets that come later in the same document already exist.
        importElement(elt, sourceName, sourceUrl, options, status);
      }
      
      // Update reference-fields
      updateReferences(impElt, status, options);
      
      // Clean resources
      cleanResources();
      
      // Append milestone
      appendEndingMilestone(status, options, sourceName);
      
      // Success is set only once every step above has completed. After an exception, data saved so
      // far stays in the store.
      status.setSuccess(true);
      if (log) {
        logStatus(status);
      }

      // Unless error, delete the file
      if (backupFile != null) {
        backupFile.delete();
        backupFile.deleteOnExit();
      }
    } catch (Exception e) {
      String msg = "An exception occured while parsing file " + status.getFile() + " (batch: " + status.getBatch() 
      	+ "). Some data may have been imported. A backup of the store is available here " + backupFile;
      processImportException(msg, status, e, log);
    }
  }

  /**
   * Import a single data element.
   */
  private void importElement(Element elt, String sourceName, String sourceUrl, ImportOptions options, ImportStatus status) {
    if (logger.isTraceEnabled())
      logger.trace("Parse elt : " + XmlUtil.getXmlString(elt));
    
    // Acquire data's ID
    String id = elt.getAttributeValue("id");
    if (Util.isEmpty(id)) {
      logger.warn("Skip data without id");
      return;
    }
    
    // Search for an imported copy
    Publication importedCopy = (Publication) getImportedData(sourceName, id);
    Publication copy = null;
    
    if (importedCopy == null) {
    	if (logger.isDebugEnabled()) {
    		logger.debug("Start creating a new imported data for {sourceName=" + sourceName + " , id=" + id + "}");
    	}
      // Retrieve class
      String className = elt.getAttributeValue("class");
      Class clazz = null;
      try {
        clazz = channel.getClass(className);
      } catch (ClassNotFoundException e1) {
        // Unknown class is handled below
      }
      
      if (clazz == null) {
        logger.warn("Skip data with unknown class '" + className + "' (id: " + id + ")");
        return;
      }
      
      // Instanciate
      try {
        copy = (Publication) clazz.getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        logger.warn("An exception occured while instanciating a new '" + clazz + "' for imported data " + id, e);
        return;
      }
    } else {
      logger.debug("Start updating imported data '" + importedCopy +"'");
      // The maps are rebuilt as new HashMaps, so the copy holds its own map instances, separate
      // from those of importedCopy, which stays indexed.
      copy = (Publication) importedCopy.clone();
      
      // Clone also import map
      final HashMap importMap = importedCopy.getImportMap();
      if (importMap != null) {
        copy.setImportMap(new HashMap(importMap));
      }
      
      final HashMap extraDataMap = importedCopy.getExtraDataMap();
      if (extraDataMap != null) {
        copy.setExtraDataMap(new HashMap(extraDataMap));
      }
      
      final Map extraDBDataMap = importedCopy.getExtraDBDataMap();
      if (extraDBDataMap != null) {
        copy.setExtraDBDataMap(new HashMap(extraDBDataMap));
      }
    }
    
    // Check if is local not imported
    if (copy instanceof DBData && !options.isImportAsLocal()) {
      // DBData is only imported as local
      logger.warn("Skip DBData");
      return;
    }
    
    // Create import import map for DataContext
    HashMap mapContext = new HashMap();
    mapContext.put("daldator.import", Boolean.TRUE);
    mapContext.put("daldator.import.step", 1);
    mapContext.put("daldator.import.jdom-elt", elt);
    mapContext.put("daldator.import.options", options);
    // The same options object carries this context. DC_CONTEXT is replaced for every element.
    options.addOption("DC_CONTEXT", mapContext);
        
    // Some of the following methods need the import batch field
    // Initialize it prematurely
    if (copy != null) {
      copy.setImportBatch(status.getBatch());
      
      if (Util.notEmpty(sourceName)) {
        copy.setImportSource(sourceName);
      }
      
      if (Util.notEmpty(sourceUrl)) {
        copy.setImportSourceUrl(sourceUrl);
      }
    }
    
    // Append milestone
    appendStartingMilestone(status, options, sourceName);
    
    // Import copy
    if (copy != null) {
      copy.importXml(elt, options);
      
      // Get file if any
      if (copy instanceof FileDocument) {
        downloadFileDocument(elt, options, (FileDocument) copy, status, sourceName, sourceUrl, mapContext);
      }
      
      // Set import signature
      copy.setImportSignature(copy.computeSignature(false, true));
    }
    
    // Save imported data
    boolean isSaved = saveImportedData(copy, options, importedCopy, status, elt, mapContext);
    
    // Register the data
    status.incDataCount();
    if (isSaved && copy != null) {
      // The status keeps the instance stored in the channel, looked up by id, not the working
      // copy.
      status.addImportedData(channel.getData(copy.getId()));
    }
  }
  
  /**
   * Process an Exception during the import, writing the status in the log file only if requested.
   */
  private void processImportException(String msg, ImportStatus status, Exception e, boolean log) {
    // Log the exception stack trace
    logger.error(msg, e);
    
    // Set the status error message
    status.setErrorMsg(msg);
    
    // Write in the log file
    if (log) {
      logStatus(status);
    }
  }
  
  /**
   * Backup the current store. Return the backup file
   * location.
   */
  private File backupStore(ImportStatus status) throws IOException {
    logger.debug("Start store backup...");
    
    File backupFile = File.createTempFile("store-backup-before-import-" + status.getBatch(), ".xml");
    if (channel.getStore().backupStore(backupFile) && backupFile.exists()) {        
      logger.debug("Store backup done (" + backupFile + ").");
      return backupFile;
    }
    
    logger.warn("Store backup failed");
    return null;
  }

  /**
   * Save an imported data.
   *
   * @param imported the imported data to save
   * @param local the local imported data
   * @return true is save if successful, false else
   */
  private boolean saveImportedData(Publication imported, ImportOptions options, Publication local, ImportStatus status, Element importElt, HashMap mapContext) {
    // Save imported copy
    Member user = getImportAuthor();
    
    // Mark new imported
    imported.markNewImport();
    
    // The first time, the data is store as imported
    if (local == null) {
      // Create the data
      if(logger.isTraceEnabled()) {
        logger.trace("Create data " + imported);
      }
      
      // Set default init status
      imported.setPstatus(imported.getWorkflow().getInitState().getPstatus());

      // Remove import markers that could arrive from the distant
      // instance if options say so
      if (options.isImportAsLocal()) {
        imported.removeImportMetadata();        
      }

      // Check access
      ControllerStatus ctlStatus = imported.checkWrite(OP_CREATE, user, false, mapContext);
      if(ctlStatus.hasFailed()) {
        logger.warn("Cannot create imported publication '" + imported + "'. Check write failed: " + ctlStatus.getMessage(channel.getLanguage()));
        return false;
      }
            
      // Create it
      imported.performCreate(user, mapContext);
      status.incCreateCount();
      return true;
    }
    
    // Check the Mdate *before* we update *ALL* fields
    if (!checkMdate(imported, local)) {
      logger.warn("Skip update for data '" + imported + "' (" + imported.getId() + " / " + imported.getImportId() + "). The local version is newer than the imported version.");
      return false;
    }
    
    // Check write
    ControllerStatus ctlStatus = imported.checkWrite(OP_UPDATE, user, false, mapContext);
    if(ctlStatus.hasFailed()) {
      logger.warn("Cannot update imported publication '" + imported + "'. Check write failed: " + ctlStatus.getMessage(channel.getLanguage()));
      return false;
    }
    
    // The update count grows for plain updates, soft merges and hard conflicts alike. A hard
    // conflict is counted in both the update and the conflict counts.
    status.incUpdateCount();
    
    // Check if the local imported-copy's import-date is outdated
    if (!local.isImportUpdated()) {
      if(logger.isTraceEnabled()) {
        logger.trace("Update data " + imported);
      }

      // The local copy doesn't have any modification
      local.markNewImport();
      
      // Remove import markers that could arrive from the distant
      // instance
      if (options.isImportAsLocal()) {
        imported.removeImportMetadata();        
      }
      
      // Update the data
      imported.performUpdate(user, mapContext);
      return true;
    }
    
    // Local copy's has been modified => process conflict
    processConflict(imported, local, user, mapContext, status);
    
    return true;
  }
  
  /**
   * Append the starting milestone message.
   */
  private void appendStartingMilestone(ImportStatus status, ImportOptions options, String sourceName) {
    // Append milestone (if any and not yet appended, since we can import
    // one file batch from different sources)
    if (options.isAppendMilestone() && !status.isMilestoneAdded()) {
      channel.appendMilestone("Start of import (" + sourceName + " - batch: " + status.getBatch() + ")");
      status.setMilestoneAdded(true);
    }
  }

  /**
   * Append the ending milestone message.
   */
  private void appendEndingMilestone(ImportStatus status, ImportOptions options, String sourceName) {
    // Append milestone (if any, and at the end of the import)
    if (options.isAppendMilestone() && status.isMilestoneAdded()) {
      channel.appendMilestone("End of import (" + sourceName + " - batch: " + status.getBatch() +")");
    }
  }

  /**
   * Check the import mdate of the imported data is after the one of the local data
   */
  public boolean checkMdate(Data importedData, Data localData) {
    if (importedData == null || localData == null) {
      return false;
    }
    
    // Get mdate
    Date impMdate = importedData.getImportMdate();
    Date locMdate = localData.getImportMdate();
    
    // The imported date must be strictly after the local one. Equal dates, such as a re-import of
    // the same export, return false, and so does a missing date on either side.
    if (impMdate!= null && locMdate != null) {
      // The local version is newer than the imported version (but do not compare the import date field)
      return impMdate.after(locMdate);
    }
    
    // One of those dates is not set, so return false.
    return false;
  }
  
  // ///////////////////////////////////////////
  //
  // Update reference-fields
  //
  // ///////////////////////////////////////////
  
  /**
   * Parse the list of imported data and update their reference-field, if any
   */
  private void updateReferences(Element impElt, ImportStatus status, ImportOptions options) {
    Member user = getImportAuthor();

    // For each data
    for (Data data : status.getImportedDataSet()) {
      // We need to reload the initial Element
      Element importElt = XmlUtil.searchChild(impElt, "data", "id", data.getImportId());
      if (importElt == null) {
        continue;
      }
      
      // References are imported into a clone, which is then saved through performUpdate. The
      // stored instance is marked only for the duration of that update.
      Data clone = (Data) data.clone();
       
      // Import references
      clone.importXmlReferences(importElt, options);
      
      // Update data 
      HashMap mapContext = new HashMap();
      mapContext.put("daldator.import", Boolean.TRUE);
      // Step numbers let listeners tell the phases apart: 1 for element import, 2 for references,
      // 3 for cleanup.
      mapContext.put("daldator.import.step", 2);
      mapContext.put("daldator.import.jdom-elt", importElt);
      mapContext.put("daldator.import.options", options);
      data.markNewImport();
      clone.performUpdate(user, mapContext);
      
      // Unmark the import result object
      data.unmarkNewImport();
    }
  }

  // ///////////////////////////////////////////
  //
  // Clean resources
  //
  // ///////////////////////////////////////////  
  
  /**
   * Clean resources, after a data import.
   *
   */
  private void cleanResources() {
    // Create an import map context
    HashMap mapContext = new HashMap();
    mapContext.put("daldator.import", Boolean.TRUE);
    mapContext.put("daldator.import.step", 3);
    
    // Delete unused categories
    deleteUnusedCategories(mapContext);
    
    // Delete unused files
    deleteUnusedFileDocuments(mapContext);
  }
  
  // ///////////////////////////////////////////
  //
  // Conflict processing * Soft Merge * Work Copy
  //
  // ///////////////////////////////////////////  
  
  /**
   * Process a conflict between an imported data and its locally modified copy.
   * 
   * Soft conflict: <br>
   * The local signature still matches its import signature: the imported fields are merged into
   * the local data.
   * 
   * Hard conflict: <br>
   * Otherwise, the imported data is created as a work copy of the local data, and any previous
   * conflict copy is deleted.
   * 
   * @param imported
   * @param local
   */
  private void processConflict(Publication imported, Publication local, Member user, HashMap context, ImportStatus status) {
    // The import signature was taken right after the last import. If the local data still computes
    // the same signature, local edits did not touch the signed fields, and merging is enough. Any
    // difference means a hard conflict.
    if (local.computeSignature(false, true).equals(local.getImportSignature())) {
      // Generate a soft-conflict
      processSoftConflict(imported, local, user, context, status);
    } else {
      // Hard Conflict. Generate a work copy
      processHardConflict(imported, local, user, context, status);
    }
  }

  /**
   * Process a soft conflict. See processConflict(., ., .)
   * 
   * @param imported
   * @param local
   * @param user
   * @param context
   * @param status
   */
  private void processSoftConflict(Publication imported, Publication local, Member user, HashMap context, ImportStatus status) {
    
    if (logger.isDebugEnabled()) {
      logger.debug("Soft conflict detected for pub '" 
          + local.getDataName(null) 
          +"' (" + local.getImportId()+ "). Merge.");
    }
    
    // Categories of the imported copy
    Set befaffectSet = new HashSet(imported.getCategorySet());

    // Compute final affectation set:
    // - local-copy's affectation outside the import tree
    // + imported-copy's affectation
    HashSet aftSet = new HashSet(local.getCategorySet());
    // Local categories under the import root are replaced by the imported ones, and local
    // categories elsewhere are kept. For example, local {A under Import, L outside} plus imported
    // {B} gives {L, B}. This call may create the import root category.
    aftSet.removeAll(getImportRootCategory().getDescendantSet());
    aftSet.addAll(befaffectSet);
    
    // Set merge affectation on the work copy
    imported.assignCommonPublicationFields(local);
    // The merged set is assigned after assignCommonPublicationFields, so it is the category set
    // that gets saved.
    imported.setCategorySet(aftSet);
    
    // Update the local copy with the work copy's value
    local.markNewImport();
    imported.performUpdate(user, context);
  }
  
  /**
   * Process a hard conflict. See processConflict(., ., .)
   * 
   * @param imported
   * @param local
   * @param user
   * @param context
   * @param status
   */
  private void processHardConflict(Publication imported, Publication local, Member user, HashMap context, ImportStatus status) {
    // Search if there is a previous conflict copy
    Publication conflict = local.getImportConflictCopy();
    
    // Generates a work copy and set it importConflictCopy to true
    imported.setMainInstance(local);
    imported.initCopy(imported.getAuthor());
    
    // Only a pstatus of 0 is changed here. Any other imported value is kept.
    if (imported.getPstatus() == 0) {
      // If the imported copy is published in the distant external site,
      // change its local pstatus
      imported.setPstatus(10);
    }

    // The work copy goes to the local data's workspace, not to the import workspace.
    imported.setWorkspace(local.getWorkspace());
    imported.setImportConflictCopy(true);
    imported.markNewImport();
    imported.performCreate(user, context);
    
    if (logger.isDebugEnabled()) {
      logger.info("Hard Conflict detected on pub '" 
                              + local.getDataName(null)
                              + "' (" + local.getId() + "). A work copy has been generated: '" + imported.getDataName(null)
                              + "' (" + imported.getId() + ")");
    }
   
    // The old conflict copy is deleted only after the new one is created, so at most one conflict
    // copy remains per local data.
    if (conflict != null) {
      if (logger.isDebugEnabled()) {
        logger.info("Remove previous previous conflict copy '" + conflict.getDataName(null) + "' (" + conflict.getId() + ").");
      }
      // Remove the old conflict copy
      conflict.performDelete(user, context);
    }
    
    status.incConflictCount();
  }
  
  // ///////////////////////////////////////////
  //
  // File document
  //
  // ///////////////////////////////////////////  
  
  /**
   * Fetch the file corresponding to the FileDocument and put it in place.
   */
  private void downloadFileDocument(Element fdElt, ImportOptions options, FileDocument fd, ImportStatus status, String sourceName, String sourceUrl, HashMap context) {
    if (!options.isImportFiles()) {
      return;
    }
    
    // Retrieve filename
    String filename = fd.getFilename();
    File file = new File(channel.getRealPath(filename));
    // The filename comes from the imported document. It is resolved to a canonical path, which
    // folds "..", so that a value like "../../x" pointing outside the webapp is refused before
    // anything is written.
    if (!isInWebappDirectory(file)) {
      logger.warn("Skip file outside of the webapp directory: " + filename);
      status.addFileError(filename);
      return;
    }
    // A missing size or mtime attribute reads as 0.
    long size = XmlUtil.getLong(fdElt, SIZE_XPATH, 0L);
    long mtime = XmlUtil.getLong(fdElt, MTIME_XPATH, 0L);
    
    // File has not changed => ignore it
    if (IOUtil.checkFileSizeAndMtime(file, size, mtime)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Skip unchanged file " + file);
      }
      return;
    }
    
    // Process the file 
    if (sourceUrl == null) {
      logger.warn("Skip file without source URL: " + filename);
      status.addFileError(filename);
      return;
    }
    if (sourceUrl.startsWith("junit://")) {     
      // Process the file for JUnit tests
      downloadFileForJUnit(filename, file, mtime, status, sourceUrl);
    } else {      
      // Download the file
      downloadFile(fdElt, filename, file, mtime, sourceUrl, status);
    }
  }

  /**
   * Check that the given file is located inside the webapp directory.
   */
  private boolean isInWebappDirectory(File file) {
    try {
      String base = new File(channel.getWebappPath()).getCanonicalPath();
      // The trailing separator keeps a sibling directory from passing the prefix test. Without it,
      // a webapp at "/srv/app" would also accept "/srv/app2/x", because "/srv/app2/x" starts with
      // "/srv/app".
      if (!base.endsWith(File.separator)) {
        base = base + File.separator;
      }
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      // If a canonical path cannot be computed, the file counts as outside the webapp and is
      // skipped.
      return false;
    }
  }

  /**
   * Download the remote file corresponding to the FileDocument and put it in place.
   */
  private void downloadFile(Element fdElt, String filename, File file, long mtime, String sourceUrl, ImportStatus status) {
    // Build URL
    String url = sourceUrl + filename;
    
    try {
      // Get file ticket
      String fileTicket = XmlUtil.getString(fdElt, TICKET_XPATH);
      // Retrieve file from URL
      if (logger.isDebugEnabled()) {
        logger.debug("Start downloading file " + url + " with ticket '" + fileTicket + "'");
      }
      if (IOUtil.downloadFile(new URL(url), file, mtime, fileTicket)!=IOUtil.DOWNLOAD_OK) {
        logger.warn("An error occured while downloading file " + file);
        status.addFileError(filename);
      } else {
        logger.info("File downloaded at " + url);
        status.addFileSuccess(filename);
      }
    } catch (MalformedURLException e) {
      logger.warn("Malformed URL: " + url, e);
    }
  }
  
  /**
   * Copy the file corresponding to the FileDocument from the unit tests directory and put it in place.
   */
  private void downloadFileForJUnit(String filename, File file, long mtime, ImportStatus status, String sourceUrl) {
    // Resolve the source file
    File webappDir = new File(Channel.getChannel().getWebappPath());
    // The unittests directory sits two levels above the webapp directory. For example, a webapp at
    // R/a/webapp resolves to R/unittests.
    File srcRoot = webappDir.getParentFile().getParentFile();
    File unittestsDir = new File(srcRoot, "unittests");

    // Source path is: {sourceUrl} + {filename}
    String srcPath = sourceUrl.substring("junit://".length()) + filename;
    
    File srcFile = new File(unittestsDir, srcPath);
    if (!srcFile.exists()) {
      logger.warn("File missing: " + srcFile);
      status.addFileError(filename);
      return;
    }
    
    // Copy the srcFile to file
    try {
      logger.info("processFileForJUnit: Copy " + srcFile + " to " + file);
      // Copied test files are removed when the JVM exits.
      file.deleteOnExit();
      IOUtil.copyFile(srcFile, file);
      // The imported mtime is applied, so the next import's size and mtime check skips this file.
      file.setLastModified(mtime);
      status.addFileSuccess(filename);
    } catch (IOException ioe) {     
      logger.warn("An error occured while copying file " + srcFile + " to " + file);
      status.addFileError(filename);
    }
  }

  // ///////////////////////////////////////////
  //
  // Delete unused categories/files
  //
  // ///////////////////////////////////////////
  
  /** XPath of the file size attribute */
  private static final String SIZE_XPATH = "./field[@name='filename']/@size";
  
  /** XPath of the file modification time attribute */
  private static final String MTIME_XPATH = "./field[@name='filename']/@mtime";
  
  /** XPath of the file ticket attribute */
  private static final String TICKET_XPATH = "./field[@name='filename']/@ticket";
  
  /**
   * Delete import categories that are deletable
   * 
   */
  private void deleteUnusedCategories(Map context) {
    Category importCat = getImportRootCategory();
    Set importCatSet = importCat.getDescendantSet();
    // The importAuthor field is read directly. importData has already set it through
    // getImportAuthor before cleanup runs.
    importCatSet = JcmsUtil.select(importCatSet, Data.getDeletableSelector(importAuthor), null);
    for (Iterator iter = importCatSet.iterator(); iter.hasNext();) {
      Category cat = (Category) iter.next();
      
      logger.info("Delete unused imported category '" + cat + "'");
      cat.performDelete(importAuthor, context);
    }
  }
  
  /**
   * Delete imported file-documents that are deletable and either hidden or missing on disk
   * 
   */
  private void deleteUnusedFileDocuments(Map context) {
    Set fdSet = channel.getDataSet(FileDocument.class);
    if (fdSet == null) {
      return;
    }
    
    // Selector to include files that are absent from the disk
    DataSelector sel = new DataSelector() {
      @Override
      public boolean isSelected(Data data) {
        return !((FileDocument)data).getFile().exists();
      }
    };
    
    // Select deletable documents
    fdSet = JcmsUtil.select(fdSet, new AndDataSelector(Data.getImportSelector(), Data.getDeletableSelector(importAuthor), 
        new OrDataSelector(FileDocument.getHiddenSelector(), sel)), null);
    
    for (Iterator iter = fdSet.iterator(); iter.hasNext();) {
      FileDocument afd = (FileDocument) iter.next();
      logger.info("Delete unused imported document '" + afd.getFilename() + "'");      
      afd.performDelete(importAuthor, context);
    }
  }
  
  // ///////////////////////////////////////////
  //
  // Index imported data by import-id
  //
  // ///////////////////////////////////////////
  
  /** Default value for data without a source */
  private static final String NO_SOURCE_INDEX = "NO_SOURCE_INDEX";
  
  /**
   * Search for the imported data (within the local instance) which import-info is the given one.
   * See also indexImportedData()
   * 
   * @param source
   * @param importId
   * @return Null if no corresponding data can be found locally.
   */
  public Data getImportedData(String source, String importId) {
    if (importId == null) {
      return null;
    }
    // A null source maps to NO_SOURCE_INDEX, both here and when indexing, so data without a source
    // share one bucket.
    Map srcMap = importIndex.get(Util.getString(source, NO_SOURCE_INDEX));
    if (srcMap == null)
      return null;
    return (Data) srcMap.get(importId);
  }
  
  /**
   * Index the given data in the import map. The data must be imported
   *
   */
  public void indexImportedData(Data data) {
    if(data == null || !data.isImported()) {
      return;
    }
    
    // Work copy must be ignored for import purpose
    if (data instanceof Publication && ((Publication) data).isWorkCopy()) {
      return;
    }
    
    if (logger.isDebugEnabled()) {
    	logger.debug("indexImportedData: index data '" + data + "'.");
    }
      
    String source = Util.getString(data.getImportSource(), NO_SOURCE_INDEX);
    Map srcMap = importIndex.get(source);
    if (srcMap == null) {
      srcMap = new HashMap();
      importIndex.put(source, srcMap);
    }
      
    // A second data with the same source and import id replaces the first in the index.
    srcMap.put(data.getImportId(), data);
  }
  
  /**
   * Unindex the given data in the import map. The data must be imported
   *
   */
  public void unindexImportedData(Data data) {
    if(data == null || !data.isImported()) {
      return;
    }
    
    // Work copy must be ignored for import purpose
    if (data instanceof Publication && ((Publication) data).isWorkCopy()) {
      return;
    }
    
    if (logger.isDebugEnabled()) {
    	logger.debug("unindexImportedData: unindex data '" + data + "'.");
    }
    
    String source = Util.getString(data.getImportSource(), NO_SOURCE_INDEX);
    Map srcMap = importIndex.get(source);
    if (srcMap == null) {
      return;
    }
    
    srcMap.remove(data.getImportId());
  }
  
  // /////////////////////////////////////////////////////////////
  // Import author/root-category/import-ws configuration
  // /////////////////////////////////////////////////////////////
  
  /** Importation member - Import property import-mgr.import-author */
  private Member    importAuthor;
  
  /** Importation workspace - Import property import-mgr.import-ws */
  private Workspace importWorkspace;
  
  /** Importation root category category - Import property import-mgr.import-root */
  private Category  importCategory;
  
  /**
   * Returns the importation member
   */
  public Member getImportAuthor() {
    // The first result is cached for the manager's life. The configured member is used if found,
    // otherwise the default admin.
    if (importAuthor != null) {
      return importAuthor;
    }
    
    importAuthor = channel.getMember("$id.import-mgr.import-author");
    if (importAuthor != null) {
      return importAuthor;
    }
    
    importAuthor = channel.getDefaultAdmin();
    return importAuthor;
  }
  
  /**
   * Returns the importation workspace
   */
  public Workspace getImportWorkspace() {
    // The first result is cached for the manager's life. The configured workspace is used if
    // found, otherwise the default workspace.
    if (importWorkspace != null) {
      return importWorkspace;
    }
    
    importWorkspace = channel.getWorkspace("$id.import-mgr.import-ws");
    if (importWorkspace != null) {
      return importWorkspace;
    }
    
    importWorkspace = channel.getDefaultWorkspace();
    return importWorkspace;
  }
  
  /**
   * Returns the importation root category
   */
  public Category getImportRootCategory() {
    // The first result is cached. Without a configured category, an "Import" child of the root
    // category is reused, or created by the import author.
    if (importCategory != null) {
      return importCategory;
    }
    
    importCategory = channel.getCategory("$id.import-mgr.import-root");
    if (importCategory != null) {
      return importCategory;
    }
    
    // Create a default category child of the root category
    Category rootCat = channel.getRootCategory();
    importCategory = rootCat.getChild("Import");
    if (importCategory == null) {
      importCategory = new Category();
      importCategory.setName("Import");
      importCategory.setParent(rootCat);
      
      importCategory.performCreate(getImportAuthor());
    }
    return importCategory;
  }
  
}
