/*
 * Replacement for the repackaged Rhino of YUI Compressor (org.mozilla_yui.javascript), written
 * for this project: the Rhino EvaluatorException of the served yuicompressor 2.4.8
 * (org.mozilla.javascript), under this name.
 */
package org.mozilla_yui.javascript;

public class EvaluatorException extends org.mozilla.javascript.EvaluatorException {

  private static final long serialVersionUID = 1L;

  public EvaluatorException(String detail) {
    super(detail);
  }
}
