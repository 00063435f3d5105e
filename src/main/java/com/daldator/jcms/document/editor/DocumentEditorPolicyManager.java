package com.daldator.jcms.document.editor;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.DocumentEditorPolicyFilter;

import java.util.List;

/**
 * Singleton handling all {@link DocumentEditorPolicyFilter} filtering.
 */
public final class DocumentEditorPolicyManager extends AbstractPolicyManager<DocumentEditorPolicyFilter> {

  /**
   * Built eagerly when the class loads.
   */
  private static final DocumentEditorPolicyManager SINGLETON = new DocumentEditorPolicyManager();

  public static final DocumentEditorPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    return "documenteditor-policy-filter";
  }

  
  /**
   * Call the {@link DocumentEditorPolicyFilter#filterEditorList(List, FileDocument, Member)} method
   * for every filters set in this global manager.
   * 
   * 
   * @return the final filtered {@link DocumentEditor} list
   */
  public List<DocumentEditor> filterEditorList(List<DocumentEditor> editorList, FileDocument doc, Member mbr) {
    // Each filter receives the previous filter's output. A filter that throws is reported through
    // handleException, and the list from before it is kept. With no filters, the input list is
    // returned unchanged.
    List<DocumentEditor> filteredEditorList = editorList;
    for (DocumentEditorPolicyFilter policyFilter : getPolicyFilters()) {
      try {
        filteredEditorList = policyFilter.filterEditorList(filteredEditorList, doc, mbr);
      } catch (Exception e) {
        handleException(e, policyFilter);
      }
    }
    return filteredEditorList;
  }
}
