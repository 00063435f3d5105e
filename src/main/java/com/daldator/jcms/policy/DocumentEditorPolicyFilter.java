/*
 * Declares a policy hook that receives a file document's editor list and the logged member, and
 * returns a list of editors.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.document.editor.DocumentEditor;

import java.util.List;

public interface DocumentEditorPolicyFilter extends PolicyFilter {

  List<DocumentEditor> filterEditorList(List<DocumentEditor> editorList, FileDocument document, Member loggedMember);

}
