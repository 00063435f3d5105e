package com.daldator.jcms.media;

import com.daldator.jcms.handler.EditDBFileDocumentHandler;

/**
 * Handler for editing a media entry
 */
public class EditAbstractMediaHandler extends EditDBFileDocumentHandler {

}
