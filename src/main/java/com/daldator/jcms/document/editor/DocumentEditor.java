package com.daldator.jcms.document.editor;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;

/**
 * 
 * 
 * <pre>
 * {@code
 * 
 *     file-document.editor.key{
 *         class: com.daldator.jcms.document.editor.%className%
 *         order: 10 (0 if not set)
 *     }
 * }
 * 
 * </pre>
 */
public interface DocumentEditor {
  
  /**
   * 
   * Indicates if the {@link DocumentEditor} handles the given document for the given member
   * 
   * @param doc
   * @param mbr
   */
  boolean accept(FileDocument doc, Member mbr);
  
  /**
   * 
   * return the url to use for the editor menu item
   * 
   * @param doc
   * @param mbr
   * @param lang
   */
  String getUrl(FileDocument doc, Member mbr, String lang);

  /**
   * 
   * Label of the editor
   * 
   * @param lang
   */
  String getName(String lang);
  
  /**
   * 
   * Icon css class of the editor
   * 
   * @param doc
   * @param mbr
   */
  String getIcon(FileDocument doc, Member mbr);
  
  /**
   * 
   * Label of the editor menu items
   * 
   * @param lang
   * @param doc
   * @param mbr
   * @return {@link #getName(String)} by default
   */
  default String getMenuLabel(String lang, FileDocument doc, Member mbr) {
    // The menu label also sets the alphabetical order among editors that share the same order
    // value.
    return getName(lang);
  }
  
  /**
   * 
   * Label of the editor button in editor homepage
   * 
   * @param lang
   * @param doc
   * @param mbr
   * @return an "edit with" label built from {@link #getName(String)} by default
   */
  default String getButtonLabel(String lang, FileDocument doc, Member mbr) {
    // The "ui.com.btn.edit-with" property receives the editor name as its parameter.
    return JcmsUtil.glp(lang, "ui.com.btn.edit-with", getName(lang));
  }

  /**
   * 
   * Css class to use in order to add custom behaviour, style
   * @return empty by default
   */
  default String getLinkCss() {
    // Empty rather than null, so that by default no extra class is added.
    return "";
  }

  /**
   * 
   * Extra attributes to set on the link related to the {@link DocumentEditor}
   * @return empty by default
   */
  default String getLinkAttributes() {
    return "";
  }

  /**
   * 
   * Extra attriubtes to set on the link related to the {@link DocumentEditor}
   * 
   * @param lang
   * @param doc
   * @param mbr
   * @return empty by default
   */
  default String getLinkAttributes(String lang, FileDocument doc, Member mbr) {
    return "";
  }

  
  /**
   * 
   * Return the key used to identify this {@link DocumentEditor}
   */
  default String getKey() {
    // The key is found by identity in the manager's map. An instance the manager did not create
    // gives "".
    return DocumentEditorManager.getInstance().getKeyFromDocumentEditor(this);
  }
  
  /**
   * 
   * Set the key used to identify this {@link DocumentEditor}
   * @param key
   */
  default void setKey(String key) {
  }
  
}
