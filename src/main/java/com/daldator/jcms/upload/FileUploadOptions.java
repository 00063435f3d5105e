package com.daldator.jcms.upload;

import com.daldator.jcms.FileDocument;
import com.daldator.util.Util;

import java.util.Set;

/**
 * Helper class to pass uploading options in one single parameter
 *
 * <p>
 * Option attributes:
 * <ul>
 * <li>{@link #setFileDocument(boolean)}: flag to indicate the uploaded file will be a FileDocument</li>
 * <li>{@link #setContentType(String)}: content type of the uploaded file</li>
 * <li>{@link #setPreferredClass(Class)}: the prefered document class</li>
 * <li>{@link #setAuthorizedExtensions(Set)}: Extensions authorized</li>
 * </ul>
 *
 * Static method:
 * <ul>
 * <li>{@link #getFileDocumentUploadOptions()}: default fileuploadoptions with file document at <code>true</code></li>
 * </ul>
 * </p>
 */
public class FileUploadOptions {

  /**
   * content type of the upload file
   */
  private String contentType;

  /**
   * Indicate if the uploaded file is going to be a file document
   * Default to false
   */
  private boolean fileDocument;

  /**
   * prefered file document class
   */
  private Class<? extends FileDocument> preferredClass;

  /**
   * Extensions authorized, can be null
   */
  private Set<String> authorizedExtensions;

  /**
   * Default upload options where Filedocument is true
   * 
   * @return Default upload options
   */
  public static FileUploadOptions getFileDocumentUploadOptions() {
    // Returns a new instance on every call, so chained setters never change a shared default.
    return new FileUploadOptions().setFileDocument(true);
  }

  /**
   * @param isFileDocument boolean to set if the generated file is expected to be a file document
   * @return this
   */
  public FileUploadOptions setFileDocument(boolean isFileDocument) {
    // Setters return this for chaining, e.g. new
    // FileUploadOptions().setFileDocument(true).setContentType("application/pdf").
    this.fileDocument = isFileDocument;
    return this;
  }
  
  /**
   * @return the preference on file document indicator
   */
  public boolean isFileDocument() {
    return this.fileDocument;
  }

  /**
   * @param ct uploaded file content type
   * @return this
   */
  public FileUploadOptions setContentType(String ct) {
    this.contentType = ct;
    return this;
  }
  
  /**
   * @return the uploaded file content type
   */
  public String getContentType() {
    // Null unless set; DocUploadInfo then uses the content type declared by the uploaded item.
    return this.contentType;
  }

  /**
   * @param clazz The prefered document class
   * @return this
   */
  public FileUploadOptions setPreferredClass(Class<? extends FileDocument> clazz) {
    this.preferredClass = clazz;
    return this;
  }
  
  /**
   * Function can return null if the preferred class is not set 
   * 
   * @return the prefered document class or null.
   */
  public Class<? extends FileDocument> getPreferredClass() {
    return this.preferredClass;
  }
  
  /**
   * Set a new extension set
   * 
   * @param others extensions to be used
   * @return this
   */
  public FileUploadOptions setAuthorizedExtensions(Set<String> others) {
    // The set is kept as given, not copied, so later changes made by the caller show through.
    this.authorizedExtensions = others;
    return this;
  }
  
  /**
   * Set a new authorized extensions
   * 
   * @param others extensions to be used
   * @return this
   */
  public FileUploadOptions setAuthorizedExtensions(String... others) {
    // Builds a new set from the given values, so duplicates collapse into one entry.
    this.authorizedExtensions = Util.getHashSet(others);
    return this;
  }
  
  /**
   * Function can return null
   * 
   * @return the authorised extensions
   */
  public Set<String> getAuthorizedExtensions() {
    return this.authorizedExtensions;
  }
}
