package com.daldator.jcms.policy;

/**
 * Implement DocumentEditorPolicyFilter interface
 * 
 */
public abstract class AbstractDocumentEditorPolicyFilter extends AbstractPolicyFilter implements DocumentEditorPolicyFilter {
  
}
