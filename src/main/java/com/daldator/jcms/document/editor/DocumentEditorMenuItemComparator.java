/*
 * Orders editor menu items by ascending order value, then by menu label, compared after
 * Util.unaccentuate and ignoring case, then by configuration key. Null items, labels and keys sort
 * first at each step. For example, an item with order 0 sorts before one with order 10, whatever
 * their labels.
 */
package com.daldator.jcms.document.editor;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.util.Comparator;

class DocumentEditorMenuItemComparator implements Comparator<DocumentEditorMenuItem> {

  private String lang;
  private FileDocument doc;
  private Member mbr;

  public DocumentEditorMenuItemComparator(String lang, FileDocument doc, Member mbr) {
    this.lang = lang;
    this.doc = doc;
    this.mbr = mbr;
  }

  @Override
  public int compare(DocumentEditorMenuItem o1, DocumentEditorMenuItem o2) {
    if (o1 == null) {
      return o2 == null ? 0 : -1;
    } else if (o2 == null) {
      return 1;
    }

    // First starting with the order
    if (o1.getOrder() < o2.getOrder()) {
      return -1;
    } else if (o1.getOrder() > o2.getOrder()) {
      return 1;
    }

    // Then with the label
    String label1 = o1.getEditor().getMenuLabel(lang, doc, mbr);
    String label2 = o2.getEditor().getMenuLabel(lang, doc, mbr);

    if (label1 == null) {
      return label2 == null ? 0 : -1;
    } else if (label2 == null) {
      return 1;
    }

    int diff = Util.unaccentuate(label1).compareToIgnoreCase(Util.unaccentuate(label2));
    if (diff != 0) {
      return diff;
    }
    
    // Fallback to configuration key
    String key1 = o1.getKey();
    String key2 = o2.getKey();
    
    if (key1 == null) {
      return key2 == null ? 0 : -1;
    } else if (key2 == null) {
      return 1;
    }

    return key1.compareTo(key2);
  }
}
