/*
 * Keeps the registry of DocumentEditor instances declared under the file-document.editor.
 * properties and returns, for a given document and member, the editors that accept them. Editors
 * are sorted by the comparator and then passed through DocumentEditorPolicyManager. The single
 * instance loads the registry at construction and rebuilds it on each properties change.
 */
package com.daldator.jcms.document.editor;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class DocumentEditorManager implements JPropertiesListener {
  
  private static final String DOCUMENT_EDITOR_PREFIX = "file-document.editor.";

  private static final Logger logger = Logger.getLogger(DocumentEditorManager.class);

  private static final DocumentEditorManager SINGLETON = new DocumentEditorManager();
  
  public static DocumentEditorManager getInstance() {
    return SINGLETON;
  }
 
  private Channel channel;
  
  /**
   * Each load builds a new map and then replaces this reference, so concurrent readers see either
   * the complete old map or the complete new one, never a partial one.
   */
  private volatile Map<String, DocumentEditorMenuItem> editorMap;
  
  private DocumentEditorManager() {
    this.channel = Channel.getChannel();
    // channel must be assigned first, because init reads properties from it and registers this
    // instance as a listener on it.
    init();
  }

  private void init() {
    initProperties();
    channel.addPropertiesListener(this);
  }

  private void initProperties() {
    Map<String, DocumentEditorMenuItem> newMap = new HashMap<>();
    // Each entry's key is the editor key, and its properties supply class and an optional order,
    // which defaults to 0.
    Map<String, JProperties> propMap = (Map) channel.getSubProperties(DOCUMENT_EDITOR_PREFIX);
    for (Map.Entry<String, JProperties> entry : propMap.entrySet()) {
      try {
        String key = entry.getKey();
        JProperties prop = entry.getValue();
        Class<?> clazz = channel.getClass(prop.get("class"));
        if (logger.isTraceEnabled()) {
          logger.trace("Check DocumentEditor " + clazz);
        }
        // A class that cannot be found, loaded or instantiated is skipped without logging, so the
        // editor simply does not appear.
        DocumentEditor de = (DocumentEditor) clazz.newInstance();
        if (de instanceof AbstractDocumentEditor) {
          ((AbstractDocumentEditor) de).setKey(key);
        }
        int order = Util.toInt(prop.get("order"), 0);
        newMap.put(key, new DocumentEditorMenuItem(entry.getKey(), de, order));
      } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
      }
    }
    // Each reload creates new editor instances, so any editor kept from an earlier map is no
    // longer found by getKeyFromDocumentEditor.
    editorMap = newMap;
  }
  
  @Override
  public void propertiesChange(JProperties properties) {
    initProperties();
  }
  
  /**
   * 
   * Returns the list of {@link DocumentEditor} filtered on accept(document, member)
   * 
   * @param fileDoc
   * @param member
   * @param lang
   */
  public List<DocumentEditor> getDocumentEditorList(FileDocument fileDoc, Member member, String lang) {
    // The comparator computes menu labels from lang, fileDoc and member, so a new one is built for
    // each call. Items that compare as equal would collapse in the TreeSet, and the final key
    // tie-break exists to avoid that.
    SortedSet<DocumentEditorMenuItem> editorMenuItems = new TreeSet<>(new DocumentEditorMenuItemComparator(lang, fileDoc, member));
    for (Map.Entry<String, DocumentEditorMenuItem> entry : editorMap.entrySet()) {
      DocumentEditorMenuItem item = entry.getValue();
      if (item.getEditor().accept(fileDoc, member)) {
        editorMenuItems.add(item);
      }
    }

    if (editorMenuItems.isEmpty()) {
      if (logger.isTraceEnabled()) {
        logger.trace("No DocumentEditor available for doc '" + fileDoc + "' for mbr '" + member + "'");
      }
      return Collections.emptyList();
    }

    List<DocumentEditor> editorList = editorMenuItems.stream().map(DocumentEditorMenuItem::getEditor).collect(Collectors.toList());
    
    // Policy filters run after sorting, so they receive the editors in menu order.
    List<DocumentEditor> filteredEditorList = DocumentEditorPolicyManager.getInstance().filterEditorList(editorList, fileDoc, member);
    if (logger.isTraceEnabled()) {
          logger.trace("DocumentEditor list for doc '" + fileDoc + "' for mbr '" + member + "' : "
                  + filteredEditorList.stream().map(de -> de.getName(lang)).collect(Collectors.toList()));
        }
    return filteredEditorList;
  }
  
  /**
   * 
   * @param editor
   * @return the JProperties key for the editor, "" not found (should not happen)
   */
  String getKeyFromDocumentEditor(DocumentEditor editor) {
    // Matches by object identity with a linear scan and returns "" when the editor is not in the
    // current map.
    for (Map.Entry<String, DocumentEditorMenuItem> entry : editorMap.entrySet()) {
      if (editor == entry.getValue().getEditor()) {
        return entry.getKey();
      }
    }
    return "";
  }

}
