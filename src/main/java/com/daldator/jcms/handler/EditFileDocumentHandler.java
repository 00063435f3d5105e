/*
 * Handles creating and editing file documents. Request values are held in the handler, and the
 * getAvailable getters fall back to the edited document's stored values when the request leaves a
 * field out. setFields copies these values onto the publication, either from the request or, in
 * fake-file mode, from a placeholder file written under the channel's real path. processAction
 * deletes that placeholder in its finally block. Create and update both add a version-format check
 * to the parent's validation.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * This class is a handler on file document editing.
 */
public class EditFileDocumentHandler extends EditPublicationHandler {

    public static final String REVISION = "$Revision: 129004 $";

    private static final Logger logger = Logger.getLogger(EditFileDocumentHandler.class);

    protected FileDocument theContent;



    /**
     * Returns the fileDocument being edited.
     */
    public FileDocument getFileDocument() {
        return theContent;
    }

    public Class getPublicationClass() {
        return FileDocument.class;
    }

    protected boolean containsHiddenFields() {
        return true;
    }

    /**
     * With no document yet, the remote URI is shown except in an upload context. For an existing
     * document, it is shown when all tabs are requested or when the document is remote.
     */
    public boolean showRemoteUri() {
        if (theContent == null){
            return !isUploadContext();
        }
        
        if (getShowAllTabs()) {
          return true;
        }
        
        return theContent.isRemote();
    }

    public boolean processAction() throws IOException {
      try {
        // init and validateMember run before the parent's action. A failed member check returns
        // true without running the parent's action.
        init();
        if (!validateMember()) {
          return true;
        }
        return super.processAction();
      } finally {
        // Runs whatever the outcome, including exceptions, so the placeholder written by
        // setFakeFileFields does not outlive the request.
        cleanFakeFile();
      }
    }

    public boolean validateCommonCreateUpdate() {

        // Check version format
        if (!isVersionValidated) {
            setWarningMsg(glp("msg.edit.bad-number-format", "Version"));
            return false;
        }

        return true;
    }

    public boolean validateCreate() throws IOException {

        if (!super.validateCreate()) {
            return false;
        }

        if (!validateCommonCreateUpdate()) {
            return false;
        }

        return true;
    }
    File fakeFile = null;
    boolean useFakeFile = false;
    /**
     * Enabling fake-file mode also calls setDoNotStore("true"). The current flag is passed as the
     * default for the conversion.
     */
    public void setUseFakeFile(String value){
      useFakeFile = Util.toBoolean(value, useFakeFile);
      setDoNotStore("true");
    }
    String fakeExtension = "bin";
    public void setFakeExtension(String fakeExtension){
      this.fakeExtension = fakeExtension;
    }
    
    private void setFakeFileFields(FileDocument theFile) {
      if(!useFakeFile){
        return;
      }
      // Each value falls back to a default. The content type comes from the extension, and the
      // name is the title or "fakefile" plus the extension, so title "Report" with "bin" gives
      // "Report.bin". The original filename falls back to that name.
      String fileContentType = Util.getString(getAvailableContentType(), FileDocument.getRealContentType(null, fakeExtension));
      String fileName = Util.getString(getAvailableTitle(), "fakefile") + "." + fakeExtension;
      String originalFileName = Util.getString(getAvailableOriginalFilename(), fileName);
      // The two-element result gives a directory and a name. Their concatenation is the stored
      // filename, and the channel resolves it to the path where the placeholder is written.
      String [] newDocumentDirectoryAndName = FileDocument.getNewDocumentDirectoryAndName(originalFileName, fileContentType);
      String directory = newDocumentDirectoryAndName[0];
      String name = newDocumentDirectoryAndName[1];
      fakeFile = new File(EditFileDocumentHandler.channel.getRealPath(directory + name));
      try {
        // A failed write is only logged, so the document still receives the placeholder's filename
        // and content type.
        FileUtils.write(fakeFile, "Temporay file for fake FileDocument creation.", "UTF-8");
      } catch (IOException e) {
        logger.warn("Could not create temporary file", e);
      }
      theFile.setFilename(directory + name);
      theFile.setOriginalFilename(originalFileName);
      theFile.setContentType(fileContentType);
    }
    
    public void cleanFakeFile(){
      if (fakeFile != null && fakeFile.exists()){
        fakeFile.delete();
      }
    }

    public boolean validateUpdate() throws IOException {

        if (!super.validateUpdate()) {
            return false;
        }

        if (!validateCommonCreateUpdate()) {
            return false;
        }

        return true;
    }

    public void setFields(Publication pub) {
        super.setFields(pub);
        FileDocument theFile = (FileDocument)pub;
        theFile.setDescription(getAvailableDescription());
        theFile.setDescriptionML(getAvailableDescriptionML());
        // In fake-file mode the remote URI is not set, and filename, original filename and content
        // type come from the placeholder instead of the request.
        if(useFakeFile){
          setFakeFileFields(theFile);
        } else {
          theFile.setFilename(getAvailableFilename());
          theFile.setOriginalFilename(getAvailableOriginalFilename());
          theFile.setRemoteUri(getAvailableRemoteUri());
          theFile.setContentType(getAvailableContentType());
        }
    }

    /**
     * Maps a field name to the handler's current value. For description it returns the whole
     * language map, with the main language included.
     */
    public Object getAvailableField(String name) {
        if ("description".equals(name)) {
            return getAllAvailableDescriptionML();
        } else if ("filename".equals(name)) {
            return getAvailableFilename();
        } else if ("originalFilename".equals(name)) {
            return getAvailableOriginalFilename();
        } else if ("remoteUri".equals(name)) {
            return getAvailableRemoteUri();
        } else if ("contentType".equals(name)) {
            return getAvailableContentType();
        } else {
            return super.getAvailableField(name);
        }
    }

    public void setId(String id) {
        // An id that does not resolve to a FileDocument is treated as no id, so theContent is
        // either the document loaded by the parent or null.
        if (channel.getData(id) instanceof FileDocument) {
            super.setId(id);
            theContent = (FileDocument)publication;
        } else {
            super.setId(null);
            theContent = null;
        }
    }

    /**
     * Description defaults are read from the FileDocument type's field definition when the handler
     * is created. The main text defaults to "" when the definition has none.
     */
    protected TypeFieldEntry descriptionTFE = channel.getTypeFieldEntry(FileDocument.class, "description", true);
    protected String description = Util.getString(descriptionTFE.getDefaultTextString(), "");
    protected HashMap<String, String> descriptionML = descriptionTFE.getDefaultTextMap();

    public void setDescription(String[] value) {
        this.description = getMultilingualMainValue(descriptionTFE, value);
        this.descriptionML = getMultilingualMLMap(descriptionTFE, value);
    }

    public String getAvailableDescription() {
        // When the request omits a field, isFieldMissing lets an edit keep the document's stored
        // value; the other getAvailable getters follow the same rule.
        if (theContent != null && isFieldMissing("description")) {
            return theContent.getDescription();
        }
        return description;
        
    }
    public HashMap<String, String> getAvailableDescriptionML() {
        if (theContent != null && isFieldMissing("description")) {
            return theContent.getDescriptionML();
        }

        return descriptionML;
    }

    /**
     * For an existing document, a non-empty submitted value for the language wins; otherwise the
     * document's stored text for that language is used, or "". Without a document, the submitted
     * value is returned, with "" for a missing translation. Unlike getAvailableDescription(), this
     * does not consult isFieldMissing.
     */
    public String getAvailableDescription(String lang) {
        if (theContent != null) {
          if(lang.equals(channel.getLanguage())) {
            if(!description.equals("")) {
              return description;
            }
          } else {
            if(Util.notEmpty(descriptionML.get(lang))) {
              return descriptionML.get(lang);
            }
          }
          return Util.getString(theContent.getDescription(lang, false), "");
        } else {
          if(lang.equals(channel.getLanguage())) {
              return description;
          } else {
              return Util.getString(descriptionML.get(lang), "");
          }
        }
    }

    public HashMap getAllAvailableDescriptionML() {
        HashMap m = Util.getHashMap(getAvailableDescriptionML());
        // The main language's text is kept in description rather than in the language map, so it
        // is added here under the channel's language.
        m.put(channel.getLanguage(), getAvailableDescription(channel.getLanguage()));
        return m;
    }

    String filename = "";
    public void setFilename(String s) {
        this.filename = s.trim();
    }
    public String getAvailableFilename() {
        if (theContent != null && isFieldMissing("filename")) {
            return theContent.getFilename();
        }
        return filename;
    }

    String originalFilename = "";
    /**
     * The original filename and content type are trimmed and HTML-escaped, the filename is only
     * trimmed, and the remote URI is kept as given.
     */
    public void setOriginalFilename(String s) {
        this.originalFilename = JcmsUtil.escapeHtml(s.trim());
    }
    public String getAvailableOriginalFilename() {
        if (theContent != null && isFieldMissing("originalFilename")) {
            return theContent.getOriginalFilename();
        }
        return originalFilename;
    }

    String remoteUri = "";
    public void setRemoteUri(String s) {
        this.remoteUri = s;
    }
    public String getAvailableRemoteUri() {
        if (theContent != null && isFieldMissing("remoteUri")) {
            return theContent.getRemoteUri();
        }
        return remoteUri;
    }

    String contentType = "";
    public void setContentType(String s) {
        this.contentType = JcmsUtil.escapeHtml(s.trim());
    }
    public String getAvailableContentType() {
        if (theContent != null && isFieldMissing("contentType")) {
            return theContent.getContentType();
        }
        return contentType;
    }

    boolean isVersionValidated = true;
    int     version = 0;
    /**
     * A value that does not parse leaves version unchanged and only marks the handler invalid.
     */
    public void setVersion(String s) {
        try {
            this.version = Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            this.isVersionValidated = false;
        }
    }


    protected boolean opUpload = false;
    /**
     * set opUpload.
     *
     * @param value a <code>String</code> value
     */
    public void setOpUpload(String value) {
        // Sets both the generic op flag and the upload flag; the value argument is ignored.
        op = true;
        opUpload = true;
    }
    protected boolean isUploadContext = false;

    /**
     * Sets whether the handler is used in an upload context; default is false.
     */
    public void setUploadContext(boolean isUploadContext) {
        this.isUploadContext = isUploadContext;
    }
    public boolean isUploadContext(){
        return isUploadContext;
    }
}
