/*
 * Replacement for the repackaged Rhino of YUI Compressor (org.mozilla_yui.javascript), written
 * for this project: it hands on to the Rhino that the served yuicompressor 2.4.8 uses
 * (org.mozilla.javascript), so that a reporter written against this name can be given to
 * JavaScriptCompressor.
 */
package org.mozilla_yui.javascript;

public interface ErrorReporter extends org.mozilla.javascript.ErrorReporter {

  @Override
  EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset);
}
