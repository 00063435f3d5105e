/*
 * Builds the data attributes that let the media viewer open a FileDocument image: an id attribute
 * plus one JSON attribute of lightbox options. The public method blocks nested calls on the same
 * thread with a thread-local flag, then hands the caller's DataAttribute to a private builder that
 * fills it in place.
 */
package com.daldator.jcms.uicomponent;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.taglib.ThumbnailTag;
import com.daldator.jcms.uicomponent.image.editor.ImageEditorContext;
import com.daldator.jcms.uicomponent.image.editor.ImageEditorManager;
import com.daldator.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class LightboxUtils {

  private LightboxUtils() {
    // Not instantiable utility class
  }
  
  /**
   * Per-thread flag that is set only while a build runs, so that a nested call on the same thread
   * gets an empty DataAttribute instead of building again.
   */
  private static ThreadLocal<Boolean> isInGetImageDataAttributeTL = new ThreadLocal<>();
  
  /**
   * Return data attributes for a specific FileDocument image, to open it in the mediaviewer
   * 
   * @param image the file document
   * @param lang
   * @param forThumb should return the thumbnail url. Else will return the image url.
   * @return the image data attributes
   */
  public static DataAttribute getImageDataAttribute(FileDocument image, String lang, Locale locale, Member loggedMember, boolean forThumb) {
    DataAttribute dataAttributes = new DataAttribute();
    if (image == null) {
      return dataAttributes;
    }
    // A null value means no build is running on this thread.
    Boolean inMethod = isInGetImageDataAttributeTL.get();
    if (inMethod != null && inMethod) {
      return dataAttributes;
    }
    try {
      isInGetImageDataAttributeTL.set(Boolean.TRUE);
      internalGetImageDataAttribute(dataAttributes, image, lang, locale, loggedMember, forThumb);
    } finally {
      // Clearing the flag in finally means an exception in the builder does not leave later calls
      // on this thread returning empty results.
      isInGetImageDataAttributeTL.remove();
    }
    return dataAttributes;
  }
  
  private static void internalGetImageDataAttribute(DataAttribute dataAttributes, FileDocument image, String lang, Locale locale, Member loggedMember, boolean forThumb) {

    DataAttribute imgDataAttributes = dataAttributes;
    
    // daldator-data-id to identify containers in mediaviewer
    imgDataAttributes.addData("daldator-data-id", image.getId());
    
    // Add lightbox options
    Map<String, Object> optValues = new HashMap<>();
    optValues.put("title", HttpUtil.encodeForHTMLAttribute(image.getTitle(lang)));
    
    if (forThumb) {
      // Asks for a thumbnail file; the path stored under "thumb" is made relative to the channel.
      File thumbnailImage = ThumbnailTag.createThumbnail(image,
                                                         null,
                                                         null,
                                                         null,
                                                         2000,
                                                         1000,
                                                         null);
      
      if (Util.notEmpty(thumbnailImage) && thumbnailImage.exists()) {
        String path = Channel.getChannel().getRelativePath(thumbnailImage);
        optValues.put("thumb", path);
      } else {
        optValues.put("thumb", image.getFilename());
      }
    } else {
      optValues.put("thumb", image.getFilename());
    }
    
    optValues.put("downloadUrl", image.getDownloadUrl());
    optValues.put("url", image.getDisplayUrl(locale));
    
    optValues.put("abstract", image.getAbstractAsText(locale));

    // Add imageeditor options
    ImageEditorManager imageEditorManager = ImageEditorManager.getInstance();
    boolean isImageEditEnabled = imageEditorManager.canModifyDocument(image, loggedMember);
    // The "imageEditorOption" entry is present only when the manager allows the logged member to
    // modify this image.
    if(isImageEditEnabled) {
      ImageEditorContext ieContext = new ImageEditorContext(image);
      optValues.put("imageEditorOption", ieContext);
    }
    
    // The whole options map becomes one JSON string; if serialization fails, the attribute value
    // is an empty string.
    imgDataAttributes.addData("daldator-lightbox-options", UIComponentsUtils.getJsonString(optValues));

  }
  
}
