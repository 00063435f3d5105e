/*
 * Holds, unchanged after construction, an editor's configuration key, its instance and its menu
 * order, which the comparator uses for sorting.
 */
package com.daldator.jcms.document.editor;

class DocumentEditorMenuItem {

  private String key;
  private DocumentEditor editor;
  private int order;

  public DocumentEditorMenuItem(String key, DocumentEditor editor, int order) {
    this.key = key;
    this.editor = editor;
    this.order = order;
  }

  public String getKey() {
    return key;
  }

  public DocumentEditor getEditor() {
    return editor;
  }

  public int getOrder() {
    return order;
  }

}
