package com.daldator.jcms;

import java.io.File;

/**
 * Describes a change to a file associated with another file; no field is checked for null.
 */
public class AssociatedFileEvent {

  public enum Type { ADD, DELETE, UPDATE }

  private File      file           = null;
                                   
  private File      associatedFile = null;
                                   
  private Type      type           = null;
                                   
  /**
   * Default Constructor
   * 
   * @param f The event attached File
   * @param a The event attached Associated File
   * @param t The event Type
   */
  public AssociatedFileEvent(File f, File a, Type t) {
    file = f;
    associatedFile = a;
    type = t;
  }

  /**
   * Returns the file the associated file belongs to.
   */
  public File getFileDoc() {
    return file;
  }

  public void setFileDoc(File file) {
    this.file = file;
  }

  public File getAssociatedFile() {
    return associatedFile;
  }

  public void setAssociatedFile(File associatedFile) {
    this.associatedFile = associatedFile;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

}
