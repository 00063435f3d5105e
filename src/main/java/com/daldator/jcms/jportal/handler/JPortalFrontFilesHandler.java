package com.daldator.jcms.jportal.handler;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsToastr;
import com.daldator.jcms.context.MessageLevel;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.JcmsUploadFormHandler;
import com.daldator.jcms.jportal.AbstractJPortal;
import com.daldator.jcms.jportal.JPortalManager;
import com.daldator.jcms.jportal.json.JPortalMapping;
import com.daldator.jcms.jportal.json.JPortalUIMapping;
import com.daldator.jcms.upload.FileUploadOptions;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * Handles the upload and deletion of JPortal Javascript and CSS Files
 */
public class JPortalFrontFilesHandler extends JcmsUploadFormHandler {

    /**
     * Front file types
     */
    public enum FileType {
        CSS,
        JS
    };

    /**
     * The log4j object.
     */
    private static final Logger LOGGER = Logger.getLogger(JPortalFrontFilesHandler.class);

    /**
     * To know if we have to update JPortal front files.
     */
    private boolean opUpdateFrontFiles;

    /**
     * The reference JPortal.
     */
    private AbstractJPortal jPortal;

    /**
     * The file extension of the file to upload.
     */
    private String fileExtension;

    /**
     * The file IDs to display on screen.
     */
    private String[] frontFileIds;

    @Override
    public boolean processAction() throws IOException {
        // Front file handling runs only when the flag is set and the member has the right.
        // Otherwise the request falls back to the standard upload handling.
        if (validateFrontFilesUpdate()) {
            return performFrontFilesUpdate();
        }
        return super.processAction();
    }

    /**
     * Performs the update of JPortal's Javascript and CSS files.
     *
     * @return true if the update is successfull.
     */
    private boolean performFrontFilesUpdate() {
        JPortalMapping jPortalMapping = JPortalManager.getInstance().getJPortalMapping(jPortal, true);

        // Order matters. The submitted IDs first replace the current set, then newly uploaded
        // files are added to that set, and only then are download paths rebuilt from the final
        // set. Running the replacement after the uploads would drop them, and rebuilding paths
        // earlier would leave them stale.
        updateCurrentFileIds(jPortalMapping);

        // Any exception is logged as an error and marks the upload as failed, so the structure is
        // not saved.
        try {
            updateUploadedFiles(jPortalMapping);
        } catch (Exception e) {
            LOGGER.error("Front files upload failed", e);
            return false;
        }

        updateFilesPaths(jPortalMapping);

        LOGGER.debug("Save jportal structure");
        JPortalManager.getInstance().saveJPortalStructure(jPortal, jPortalMapping, loggedMember);
        // The structure save is committed at once, and a new transaction is opened so the rest of
        // the request still runs inside one.
        HibernateUtil.commitTransaction();
        HibernateUtil.beginTransaction();

        return true;
    }

    /**
     * Updates the list of Javascript and CSS files paths depending on the extension of the file to update.
     * 
     * @param jPortalMapping
     */
    private void updateFilesPaths(JPortalMapping jPortalMapping) {

        ArrayList<String> filePaths = new ArrayList<>();

        // The extension must be exactly "CSS" or "JS" in upper case; any other value leaves both
        // path lists untouched.
        if (fileExtension.equals(FileType.CSS.name())) {
            for (String fileID : jPortalMapping.getUi().getCssFiles()) {
                addFileDocumentPath(filePaths, fileID);
            }
            jPortalMapping.getUi().setCssFilesPaths(filePaths);
        } else if (fileExtension.equals(FileType.JS.name())) {
            for (String fileID : jPortalMapping.getUi().getJsFiles()) {
                addFileDocumentPath(filePaths, fileID);
            }
            jPortalMapping.getUi().setJsFilesPaths(filePaths);
        }

    }

    /**
     * Adds a FileDocument download URL to the given list.
     * 
     * @param filePaths The list to add the File URL to.
     * @param fileID The ID of the File.
     */
    private void addFileDocumentPath(List<String> filePaths, String fileID) {
        // The ID is expected to resolve to a FileDocument, because the lookup result is
        // dereferenced directly.
        filePaths.add(channel.getData(FileDocument.class, fileID).getDownloadUrl());
    }

    /**
     * Updates the list of file Ids of the current JPortal depending on the extension of the file Ids.
     * 
     * @param jPortalMapping
     * 
     * @return true if everything went well.
     */
    private boolean updateCurrentFileIds(JPortalMapping jPortalMapping) {
        // A UI mapping is created when absent so the following steps can dereference getUi()
        // without checks.
        if (jPortalMapping.getUi() == null) {
            jPortalMapping.setUi(new JPortalUIMapping());
        }

        if (fileExtension.equals(FileType.CSS.name())) {
            if (Util.isEmpty(jPortalMapping.getUi().getCssFiles())) {
                jPortalMapping.getUi().setCssFiles(new HashSet<>());
            }
            // frontFileIds must already be set through setCurrentFiles, since the replacement
            // reads it.
            updateCurrentCssFileIds(jPortalMapping);
        } else if (fileExtension.equals(FileType.JS.name())) {
            if (Util.isEmpty(jPortalMapping.getUi().getJsFiles())) {
                jPortalMapping.getUi().setJsFiles(new HashSet<>());
            }
            updateCurrentJsFileIds(jPortalMapping);
        }

        return true;
    }

    /**
     * Updates the list of Javascript files of the current JPortal
     * 
     * @param jPortalMapping
     */
    private void updateCurrentJsFileIds(JPortalMapping jPortalMapping) {
        // The submitted IDs replace the whole set, so IDs left out of the form are dropped and
        // duplicates collapse.
        jPortalMapping.getUi().setJsFiles(new HashSet<>(Arrays.asList(frontFileIds)));
    }

    /**
     * Updates the list of CSS files of the current JPortal
     * 
     * @param jPortalMapping
     */
    private void updateCurrentCssFileIds(JPortalMapping jPortalMapping) {
        jPortalMapping.getUi().setCssFiles(new HashSet<>(Arrays.asList(frontFileIds)));
    }

    /**
     * Handles the upload of CSS and Javascript files.
     *
     * @param jPortalMapping
     *
     * @return true if some uploaded files have been saved on the JPortal
     */
    private boolean updateUploadedFiles(JPortalMapping jPortalMapping) {
        // The uploaded documents are validated, then created, and only then attached. Exceptions
        // are left to the caller.
        List<? extends FileDocument> uploadedFileDocuments = getFileDocuments("frontFiles", getAvailableMainLanguage());
        if (!validateUploadedFileDocument(uploadedFileDocuments, getLoggedMember())) {
            return false;
        }
        createUploadedFileDocument(uploadedFileDocuments, getLoggedMember());
        // When nothing was uploaded, false is returned and the mapping is left as it is.
        if (!Util.notEmpty(uploadedFileDocuments)) {
            return false;
        }
        return saveFilesOnJPortal(uploadedFileDocuments, jPortalMapping);
    }

    /**
     * Saves the valid files on the current JPortal
     * 
     * @param uploadedFileDocuments
     * @param jPortalMapping
     * 
     * @return true if some files have been saved.
     */
    private boolean saveFilesOnJPortal(List<? extends FileDocument> uploadedFileDocuments, JPortalMapping jPortalMapping) {
        boolean filesSaved = false;
        for (FileDocument uploadedFileDocument : uploadedFileDocuments) {
            try {
                // The filename extension is compared in upper case, so "theme.css" gives "CSS". A
                // file of the other type is not attached and an info toastr is shown instead.
                String extension = FilenameUtils.getExtension(uploadedFileDocument.getFilename()).toUpperCase();
                LOGGER.debug("File extension : " + extension);
                if (fileExtension.equals(extension)) {
                    // True as soon as one file matches, even if later files fail.
                    filesSaved = true;
                    if (extension.equals(FileType.CSS.name())) {
                        saveCSSFile(uploadedFileDocument, jPortalMapping.getUi());
                    } else if (extension.equals(FileType.JS.name())) {
                        saveJSFile(uploadedFileDocument, jPortalMapping.getUi());
                    }
                } else {
                    // Display an error message
                    addToastr(new JcmsToastr(MessageLevel.INFO, "jportal.edition.sidebar.files.wrong-extension", null));
                }
            } catch (Exception e) {
                LOGGER.debug(e.getMessage());
            }

        }
        return filesSaved;
    }

    /**
     * Saves a Javascript file on the current JPortal
     * 
     * @param file The file to save.
     * @param uiMapping
     */
    private void saveJSFile(FileDocument file, JPortalUIMapping uiMapping) {
        uiMapping.getJsFiles().add(file.getId());
    }

    /**
     * Saves a CSS file on the current JPortal
     * 
     * @param file The file to save.
     * @param uiMapping
     */
    private void saveCSSFile(FileDocument file, JPortalUIMapping uiMapping) {
        uiMapping.getCssFiles().add(file.getId());

    }

    /**
     * Verifies if an update of JPortal's Javascript and CSS files is requested and allowed for the current member.
     *
     * @return true if the update can be performed.
     */
    private boolean validateFrontFilesUpdate() {
        return opUpdateFrontFiles && canUploadJPortalFrontFiles();
    }

    /**
     * Verifies if the current loggeMember has the right to modify JPortal's Javascript and CSS files.
     * 
     * @return true If the current member has the rights.
     */
    public boolean canUploadJPortalFrontFiles() {
        return JPortalManager.getInstance().canUpdateJPortalJavascriptAndCss(loggedMember);
    }

    /**
     * Gets the section label of to display in the front-office
     * 
     * @return the section label
     */
    public String getSectionLabel() {
        // Any value other than "CSS", including one read from the request, yields the Javascript
        // label.
        if (getFileExtension().equals(FileType.CSS.name())) {
            return "jportal.edition.sidebar.css-files";
        } else {
            return "jportal.edition.sidebar.js-files";
        }
    }

    /**
     * Gets the current list of file Ids.
     * 
     * @return the current list of file Ids
     */
    public Set<String> getCurrentFileIds() {
        JPortalMapping jPortalMapping = JPortalManager.getInstance().getJPortalMapping(jPortal, true);

        if (getFileExtension().equals(FileType.CSS.name())) {
            if (jPortalMapping.getUi() != null && Util.notEmpty(jPortalMapping.getUi().getCssFiles())) {
                return jPortalMapping.getUi().getCssFiles();
            }
        } else {
            if (jPortalMapping.getUi() != null && Util.notEmpty(jPortalMapping.getUi().getJsFiles())) {
                return jPortalMapping.getUi().getJsFiles();
            }
        }

        // Returned when there is no UI mapping or the set for this type is empty. The returned set
        // is immutable.
        return Collections.emptySet();

    }

    public void setFrontFiles(String[] value) {
        // Uploads through this property are limited to js and css extensions.
        setFileDocuments("frontFiles", value, FileUploadOptions.getFileDocumentUploadOptions().setAuthorizedExtensions("js", "css"));
    }

    public boolean isOpUpdateFrontFiles() {
        return opUpdateFrontFiles;
    }

    public void setOpUpdateFrontFiles(boolean value) {
        opUpdateFrontFiles = value;
    }

    public void setjPortal(String jPortalId) {
        jPortal = channel.getData(AbstractJPortal.class, jPortalId);
    }

    public AbstractJPortal getAvailableJPortal() {
        if (jPortal == null) {
            // Falls back to the request attribute when setjPortal was not called.
            jPortal = (AbstractJPortal) request.getAttribute("jPortal");
        }
        return jPortal;
    }

    public String getFileExtension() {
        if (fileExtension == null) {
            // A null attribute is not cached, so the request is read again on the next call.
            fileExtension = (String) request.getAttribute("fileExtension");
            return fileExtension;
        } else {
            return fileExtension;
        }
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public void setCurrentFiles(String[] currentFileIds) {
        List<String> currentFileIdsList = new ArrayList<>(Arrays.asList(currentFileIds));
        // Removes every empty string and null entry, not just the first one.
        currentFileIdsList.removeAll(Arrays.asList("", null));
        frontFileIds = currentFileIdsList.toArray(new String[0]);

        // fileExtension must be set before this method runs. Otherwise no extension equals it, and
        // every ID is rejected with a toastr. An ID that resolves to no document throws inside the
        // filter and is rejected the same way.
        frontFileIds = Arrays.stream(frontFileIds)
                .filter(frontFileId -> {
                    try {
                        String extension = FilenameUtils.getExtension(channel.getData(FileDocument.class, frontFileId).getFilename()).toUpperCase();
                        if (extension.toUpperCase().equals(fileExtension)) {
                            return true;
                        }
                    } catch (Exception e) {
                        LOGGER.debug(e.getMessage());
                    }
                    // One toastr is added for each rejected ID.
                    addToastr(new JcmsToastr(MessageLevel.INFO, JcmsUtil.glp(loggedMember.getLanguage(), "jportal.edition.sidebar.files.wrong-extension"), null));
                    return false;
                }).toArray(String[]::new);
    }

}
