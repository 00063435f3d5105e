/*
 * Backs the import manager admin form: it runs imports from a stored source, a URL, an uploaded
 * file or pasted XML text, creates, updates or deletes import sources, and converts a publication
 * to local. Setters record which operation was requested and the submitted fields. processAction
 * checks access and that the manager is enabled, then tries validate/perform pairs in a fixed
 * order; the first validation that passes runs its perform. Import performs turn the returned
 * ImportStatus into a session message and redirect back to the admin page with the current tabs.
 * The getAvailable* getters prefill the edit form from the chosen source.
 */
package com.daldator.jcms.mashup;

import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jdring.AlarmEntry;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jdom.Document;

/**
 * Import manager form handler.
 */
public class ImportManagerHandler extends JcmsFormHandler {
  
  public static final String    REVISION            = "$Revision: 136016 $";
  private static final Logger   logger              = Logger.getLogger(ImportManagerHandler.class);
  
  private boolean               op;
  private boolean               opImportSource;
  private boolean               opFullImportSource;
  private boolean               opImportFile;
  private boolean               opImportText;
  private boolean               opImportUrl;
  private boolean               opSaveSource;
  private boolean               opDeleteSource;
  private boolean               opConvertToLocal;
  
  private File                  importFile;
  private String                url;
  private String                id;
  private String                text;
  private String                sourceName          = "";
  private String                sourceUrl           = "";
  private boolean               sourceScheduleEnabled;
  private String                sourceScheduleCron  = "";
  private int                   sourceScheduleFreq  = 0;
  private boolean               optionFiles         = false;
  private boolean               optionCategories    = false;
  private boolean               optionLocal         = false;
  private boolean               optionMilestone     = false;
  
  private int                   mainTab             = 0;
  private int                   sourceTab           = 0;
  
  private ImportSource          source;
  private Publication           pub;
  private Document              textDoc;
  
  /**
   * Taken from the manager singleton when the handler is built, before any setter such as
   * setSourceId uses it.
   */
  private ImportManager         importMgr           = ImportManager.getInstance();

  @Override
  public boolean processAction() throws IOException {
  
    // Access is checked before anything else; after sending forbidden the method returns true, as
    // every perform does after it responds.
    if (!checkAccess("admin/operation/import-mgr")) {
      sendForbidden();
      return true;
    }
    
    if (!importMgr.isEnabled()) {
      setInfoMsg(glp("ui.adm.import-mgr.msg.disabled"));
      return false;
    }
    
    // op stays false unless some setOp* method was called, so a plain page load does nothing.
    if (!op) return false;
    
    // Order matters: a failing validation only sets a warning and returns false, so later checks
    // still run, and the first operation that validates is the only one performed.
    if (validateImportSource())           return performImportSource();
    if (validateFullImportSource())       return performFullImportSource();
    if (validateImportUrl())              return performImportUrl();
    if (validateImportFile())             return performImportFile();
    if (validateImportText())             return performImportText();
    // Create and update share opSaveSource; which one runs depends only on whether setSourceId
    // resolved an existing source.
    if (validateCreateSource())           return performCreateSource();
    if (validateUpdateSource())           return performUpdateSource();
    if (validateDeleteSource())           return performDeleteSource();
    if (validateConvertToLocal())         return performConvertToLocal();
    
    return false;
  } 
  
  private boolean validateImportSource() {
    if (!opImportSource) return false; 
    if (source == null) {
      setWarningMsg(glp("ui.adm.import-mgr.msg.source-empty"));
      return false;
    }  
    return true;
  }
  
  private boolean performImportSource() throws IOException {
    setMessage(source.importData());
    sendRedirect();
    return true;
  }
  
  private boolean validateFullImportSource() {
    if (!opFullImportSource) return false; 
    if (source == null) {
      setWarningMsg(glp("ui.adm.import-mgr.msg.source-empty"));
      return false;
    } 
    return true;
  }
  
  private boolean performFullImportSource() throws IOException {
    // Differs from a plain source import only by clearing the source's last import date before
    // importing.
    source.resetLastImportDate();
    setMessage(source.importData());
    sendRedirect();
    return true;
  }
  
  private boolean validateImportUrl() {
    if (!opImportUrl) return false; 
    if (Util.isEmpty(url)) {
      setWarningMsg(glp("ui.adm.import-mgr.msg.select-url"));
      return false;
    } 
    return true;
  }
  
  private boolean performImportUrl() throws IOException {
    setMessage(importMgr.importFromUrl(url, getImportOptions()));
    sendRedirect();
    return true;
  }
  
  private boolean validateImportText() {
    if (!opImportText) return false; 
    try {
      // Parsing happens during validation so performImportText can reuse textDoc; any exception
      // while parsing becomes the bad-text warning.
      textDoc = XmlUtil.getDocument(text);
    } catch (Exception ex) {
      setWarningMsg(glp("ui.adm.import-mgr.msg.bad-text"));
      return false;
    }
    return true;
  }
  
  private boolean performImportText() throws IOException {
    setMessage(importMgr.importFromDocument(textDoc, getImportOptions()));
    sendRedirect();
    return true;
  }
  
  private boolean validateImportFile() {
    if (!opImportFile) return false; 
    // Only the first file uploaded under the "file" field is considered.
    DocUploadInfo info = (DocUploadInfo) Util.getFirst(getUploadedFiles("file"));
    // Upload statuses above 1 and a missing upload both end in the select-file warning, with the
    // status message logged at debug level when there is an upload.
    if (info != null && info.getStatus() <= 1) {
      importFile = info.getFile();
      // A content type such as "application/zip" fails the "text/" prefix test; the rejected
      // upload's file is deleted before returning.
      if (importFile == null || !info.getContentType().startsWith("text/")) {        
        setWarningMsg(glp("ui.adm.import-mgr.msg.bad-format"));
        logger.warn("Bad file format (" + info.getContentType() + ")");
        if (importFile != null) {
          importFile.delete();
        }
        return false;
      }
    } 
    else {
      if (info != null && logger.isDebugEnabled()) {
        logger.debug("validateImportFile(): " + info.getStatusMessage(getUserLang())); 
      }      
      setWarningMsg(glp("ui.adm.import-mgr.msg.select-file"));
      return false;
    }
    return true;
  }
  
  private boolean performImportFile() throws IOException {
    setMessage(importMgr.importFromFile(importFile, getImportOptions()));
    // The uploaded file is deleted once importFromFile returns, whatever the import status.
    importFile.delete();
    sendRedirect();
    return true;
  }
  
  private boolean validateCreateUpdateSource(boolean forUpdate) {
    if (Util.isEmpty(sourceName)) {
      setWarningMsg(glp("ui.com.txt.required"));
      return false;
    }
    
    if (Util.isEmpty(sourceUrl)) {
      setWarningMsg(glp("ui.com.txt.required"));
      return false;
    }
    
    // Names and URLs must be unique across sources; on update the edited source is skipped by
    // identity so it may keep its own values. Example: renaming source A to the name of source B
    // fails with name-exists, and a URL clash names the source already using it.
    for (ImportSource src : importMgr.getImportSourceMap().values()) {
      if (forUpdate && src == source) continue;
      if (src.getName().equals(sourceName)) {
        setWarningMsg(glp("ui.adm.import-mgr.msg.source.name-exists", sourceName));
        return false;
      }
      if (src.getUrl().equals(sourceUrl)) {
        setWarningMsg(glp("ui.adm.import-mgr.msg.source.url-exists", src.getName()));
        return false;
      }
    }
           
    // An enabled schedule needs a cron expression or a frequency of at least 1; enabled with an
    // empty cron and frequency 0 is rejected.
    if (sourceScheduleEnabled
    && Util.isEmpty(sourceScheduleCron) 
    && sourceScheduleFreq < 1) {
      setWarningMsg(glp("ui.adm.import-mgr.msg.source.bad-sched"));
      return false;
    }
    
    // The cron is validated by building an AlarmEntry from it, and any Throwable counts as
    // invalid; this runs even when scheduling is disabled.
    if (Util.notEmpty(sourceScheduleCron)) {
      try {
        new AlarmEntry(sourceScheduleCron, null);
      } catch (Throwable ex) {
        setWarningMsg(glp("ui.adm.import-mgr.msg.source.bad-cron"));
        return false;
      }
    }
       
    return true;
  }
 
  private boolean validateCreateSource() {
    // Create applies only when no existing source was resolved from the submitted id.
    if (!opSaveSource || source != null) return false;
    if (!validateCreateUpdateSource(false)) return false;
    return true;
  }
  
  private boolean performCreateSource() throws IOException {
    ImportSource newSource = new ImportSource();
    // The id is built by Util.buildUID from the source name and the set of existing source ids.
    newSource.setId(Util.buildUID(sourceName, importMgr.getImportSourceMap().keySet()));
    newSource.setName(sourceName);
    newSource.setUrl(sourceUrl);
    newSource.setScheduleEnabled(sourceScheduleEnabled);
    newSource.setScheduleCron(sourceScheduleCron);
    newSource.setScheduleFrequency(sourceScheduleFreq);
    // Options come from the submitted checkboxes; author and workspace stay unset in the built
    // ImportOptions.
    newSource.setImportOptions(getImportOptions());
    importMgr.addImportSource(newSource);
    importMgr.saveImportSources();
    sendRedirect();
    return true;
  }
  
  private boolean validateUpdateSource() {
    if (!opSaveSource || source == null) return false;
    if (!validateCreateUpdateSource(true)) return false;  
    return true;
  }
  
  private boolean performUpdateSource() throws IOException {
    source.setName(sourceName);
    source.setUrl(sourceUrl);
    source.setScheduleEnabled(sourceScheduleEnabled);
    source.setScheduleCron(sourceScheduleCron);
    source.setScheduleFrequency(sourceScheduleFreq);
    source.setImportOptions(getImportOptions());
    // After its fields change, the source is removed from the manager and added back, then the
    // whole source list is saved.
    importMgr.removeImportSource(source);
    importMgr.addImportSource(source);
    importMgr.saveImportSources();
    sendRedirect();
    return true;
  }
  
  private boolean validateDeleteSource() {
    if (!opDeleteSource) return false; 
    if (source == null) {
      setWarningMsg(glp("ui.adm.import-mgr.msg.source-empty"));
      return false;
    } 
    return true;
  }
  
  private boolean performDeleteSource() throws IOException {
    importMgr.removeImportSource(source);
    importMgr.saveImportSources();
    sendRedirect();
    return true;
  }
  
  private boolean validateConvertToLocal() {
    if (!opConvertToLocal) return false; 
    
    if (pub == null) {
      setWarningMsg(glp("msg.edit.bad-id", id)); 
      return false;
    }
    
    return true;
  }
  
  private boolean performConvertToLocal() throws IOException {
    pub.importConvertToLocal(loggedMember);
    sendRedirect("work/pubBrowser.jsp", true); // complete refresh
    return true;
  }
  
  private void sendRedirect() throws IOException {
    StringBuffer sb = new StringBuffer();
    // Only non-zero tabs go into the query, e.g. mainTab 2 and sourceTab 0 give
    // "admin/importManager.jsp?mainTab=2"; when both are non-zero they are joined by the appended
    // separator.
    if (mainTab != 0) sb.append("mainTab=" + mainTab);
    if (sourceTab != 0) {
      if (sb.length() > 0) sb.append("&amp;");
      sb.append("sourceTab=" + sourceTab);
    }
    sendRedirect("admin/importManager.jsp" + (sb.length() > 0 ? "?" + sb.toString() : ""), true);
  }
  
  
  private void setMessage(ImportStatus status) {
    // Messages are chosen by priority: failure, then no data, then data but nothing written, else
    // the full counts. Example: 5 data with 0 writes gives import-ok2 with 5. The session setters
    // are used because every caller redirects right after.
    if (status.hasFailed()) {
      setWarningMsgSession(glp("ui.adm.import-mgr.msg.import-ko", status.getErrorMsg())); 
    } 
    else if (status.getDataCount() == 0) {
      setInfoMsgSession(glp("ui.adm.import-mgr.msg.import-ok1"));
    } 
    else if (status.getWriteCount() == 0) {
      setInfoMsgSession(glp("ui.adm.import-mgr.msg.import-ok2", status.getDataCount()));
    } 
    else {
      setInfoMsgSession(glp("ui.adm.import-mgr.msg.import-ok3", 
        status.getDataCount(), status.getCreateCount(), status.getUpdateCount(), 
        status.getConflictCount(), status.getFileCount(), status.getFileErrorCount())
      );
    }
  }
      
  /**
   * @return true if 'create/update source' form should be displayed.
   */
  public boolean showEditSourceForm() {
    // The edit form shows either while saving, so errors redisplay it, or when a source was chosen
    // for editing.
    return opSaveSource || source != null;
  }
    
  private ImportOptions getImportOptions() {
    // A fresh ImportOptions is built on each call, overriding its four flag defaults with the form
    // values.
    return new ImportOptions()
      .setImportCategories(optionCategories)
      .setImportFiles(optionFiles)
      .setImportAsLocal(optionLocal)
      .setAppendMilestone(optionMilestone);
  }
  
  // Getters for missing fields
  
  public String getAvailableSourceName() { 
    // When a source is being edited and isFieldMissing reports this field absent, the stored value
    // is shown; otherwise the submitted value or the field's default.
    if (source != null && isFieldMissing("sourceName")) return source.getName();
    return sourceName;
  }
  
  public String getAvailableSourceUrl() { 
    if (source != null && isFieldMissing("sourceUrl")) return source.getUrl();
    return sourceUrl;
  }
  
  public boolean getAvailableSourceScheduleEnabled() { 
    if (source != null && isFieldMissing("sourceScheduleEnabled")) return source.isScheduleEnabled();
    return sourceScheduleEnabled;
  }
  
  public String getAvailableSourceScheduleCron() { 
    if (source != null && isFieldMissing("sourceScheduleCron")) return source.getScheduleCron();
    return sourceScheduleCron;
  }
  
  public int getAvailableSourceScheduleFreq() { 
    if (source != null && isFieldMissing("sourceScheduleFreq")) return source.getScheduleFrequency();
    return sourceScheduleFreq;
  }
  
  public boolean getAvailableOptionFiles() { 
    if (source != null && isFieldMissing("optionFiles")) return source.getImportOptions().isImportFiles();
    return optionFiles;
  }
  
  public boolean getAvailableOptionCategories() { 
    if (source != null && isFieldMissing("optionCategories")) return source.getImportOptions().isImportCategories();
    return optionCategories;
  }
  
  public boolean getAvailableOptionLocal() { 
    if (source != null && isFieldMissing("optionLocal")) return source.getImportOptions().isImportAsLocal();
    return optionLocal;
  }
  
  public boolean getAvailableOptionMilestone() { 
    if (source != null && isFieldMissing("optionMilestone")) return source.getImportOptions().isAppendMilestone();
    return optionMilestone;
  }
  
  // Getters and setters
  
  public ImportSource getSource() {
    return source;
  }
  
  public int getMainTab() {
    return mainTab;
  }

  public int getSourceTab() {
    return sourceTab;
  }
  
  public void setOpImportSource(String val) {
    // The argument is ignored: the call itself sets both the general op flag and this operation's
    // flag.
    this.op = opImportSource = true;
  }
  
  public void setOpFullImportSource(String val) {
    this.op = opFullImportSource = true;
  }
  
  public void setOpImportUrl(String val) {
    this.op = opImportUrl = true;
  }
  
  public void setOpImportFile(String val) {
    this.op = opImportFile = true;
  }
  
  public void setOpImportText(String val) {
    this.op = opImportText = true;
  }
  
  public void setOpSaveSource(String val) {
    this.op = opSaveSource = true;
  }
  
  public void setOpDeleteSource(String val) {
    this.op = opDeleteSource = true;
  }
  
  public void setOpConvertToLocal(String val) {
    this.op = opConvertToLocal = true;
  }
  
  public void setSourceId(String sourceId) {
    // An unknown id leaves source null, which makes a save create a new source and makes the
    // source-based operations warn that no source was selected.
    this.source = importMgr.getImportSource(sourceId);
  }
  
  public void setUrl(String url) {
    this.url = url;
  }
  
  public void setText(String text) {
    this.text = text;
  }
  
  public void setId(String id) {
    this.id = id;
    // The publication is looked up immediately; a null result is reported as a bad id only when
    // conversion to local is validated.
    this.pub = channel.getPublication(id);
  }
  
  public void setSourceName(String sourceName) {
    this.sourceName = sourceName;
  }
  
  public void setSourceUrl(String sourceUrl) {
    this.sourceUrl = sourceUrl;
  }
  
  public void setSourceScheduleEnabled(String val) {
    // Checkbox values are parsed by Util.toBoolean with false as fallback.
    this.sourceScheduleEnabled = Util.toBoolean(val, false);
  }
  
  public void setSourceScheduleCron(String sourceScheduleCron) {
    this.sourceScheduleCron = sourceScheduleCron;
  }
  
  public void setSourceScheduleFreq(String val) {
    // Parsed by Util.toInt with 0 as fallback; a frequency of 0 with an empty cron then fails the
    // schedule check when scheduling is enabled.
    this.sourceScheduleFreq = Util.toInt(val, 0);
  }
  
  public void setOptionFiles(String val) {
    this.optionFiles = Util.toBoolean(val, false);
  }
  
  public void setOptionCategories(String val) {
    this.optionCategories = Util.toBoolean(val, false);
  }
  
  public void setOptionLocal(String val) {
    this.optionLocal = Util.toBoolean(val, false);
  }
  
  public void setOptionMilestone(String val) {
    this.optionMilestone = Util.toBoolean(val, false);
  }
  
  /**
   * Tab numbers are only carried through to the redirect query built by sendRedirect.
   */
  public void setMainTab(int mainTab) {
    this.mainTab = mainTab;
  }
  
  public void setSourceTab(int sourceTab) {
    this.sourceTab = sourceTab;
  }
  
}
