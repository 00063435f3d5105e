/*
 * Offers the image editor for web images the member can upload. Instead of a URL, the link carries
 * the js-image-editor class, the data attributes from ImageEditorManager for the document, and
 * button role and tabindex attributes.
 */
package com.daldator.jcms.document.editor;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.uicomponent.image.editor.ImageEditorManager;

/**
 * 
 * Image editor for web image documents.
 *
 */
public class ImageDocumentEditor extends AbstractDocumentEditor {

  @Override
  public boolean accept(FileDocument doc, Member mbr) {
    return doc.isWebImage() && doc.canBeUploadedBy(mbr);
  }

  @Override
  public String getUrl(FileDocument doc, Member mbr, String lang) {
    // No URL is returned, so the editor is opened through the link's class and data attributes
    // rather than a link target.
    return null;
  }

  @Override
  public String getName(String lang) {
    return JcmsUtil.glp(lang, "ui.filedocument.image-editor");
  }

  @Override
  public String getIcon(FileDocument doc, Member mbr) {
    return "image";
  }

  @Override
  public String getButtonLabel(String lang, FileDocument doc, Member mbr) {
    return JcmsUtil.glp(lang, "ui.filedocument.image-editor.link");
  }

  @Override
  public String getLinkCss() {
    return "js-image-editor";
  }

  @Override
  public String getLinkAttributes(String lang, FileDocument doc, Member mbr) {
    // The context data attributes come first, followed by role="button" and tabindex="0", which
    // make the link act as a button that can be reached with the keyboard.
    return ImageEditorManager.getInstance().getImageEditorContextDataAttributes(doc).toString() + " role=\"button\" tabindex=\"0\"";
  }

}
