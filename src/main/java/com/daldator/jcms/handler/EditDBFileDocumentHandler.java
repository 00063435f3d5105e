/*
 * Edits file documents whose publication class is DBFileDocument, reusing the file-document
 * handler's behavior.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.DBFileDocument;

public class EditDBFileDocumentHandler extends EditFileDocumentHandler {

  public static final String REVISION = "$Revision: 25883 $";

  @Override
  public Class getPublicationClass() {
    return DBFileDocument.class;
  }
}
