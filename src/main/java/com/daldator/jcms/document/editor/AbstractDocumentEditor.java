package com.daldator.jcms.document.editor;

/**
 * Base of the {@link DocumentEditor}s which keep the key under which they are declared
 * ("file-document.editor.{key}"), set by the DocumentEditorManager when it creates them.
 */
public abstract class AbstractDocumentEditor implements DocumentEditor {

  private String key;

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public void setKey(String key) {
    this.key = key;
  }

}
