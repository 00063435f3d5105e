package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.Set;

/**
 * Used as mixin for {@link com.daldator.jcms.FileDocument}.
 * <ul>
 *   <li>Ignores {@link #getFile()}, {@link #getAssociatedPDF()}, {@link #getAssociatedFileSet()}</li>
 * </ul>
 */
public interface FileDocumentMixIn extends PublicationMixIn {

  /**
   * File objects, including the associated PDF and file set, are kept out of the JSON.
   */
  @JsonIgnore
  public File getFile();
  @JsonIgnore
  public File getAssociatedPDF();
  @JsonIgnore
  public Set<File> getAssociatedFileSet();
}
