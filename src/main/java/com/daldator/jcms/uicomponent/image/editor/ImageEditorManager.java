package com.daldator.jcms.uicomponent.image.editor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Manager dealing with the image editor: permissions, front-end dependencies and context data attributes.
 */
public class ImageEditorManager implements JPropertiesListener {

  private static final String COMPATIBLE_TYPE_PROP_PREFIX = "image-editor.data-image-editor.compatible-type.";

  /**
   * Built at class load, so a Channel must already exist. The instance registers itself as a
   * properties listener.
   */
  private static final ImageEditorManager SINGLETON = new ImageEditorManager();
  /**
   * Instance field initializers run before the constructor body, so init() can use this.
   */
  private final Channel CHANNEL = Channel.getChannel();

  private List<String> compatibleTypeNames;

  private ImageEditorManager() {
    init();
  }

  public static ImageEditorManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initProperties();
    CHANNEL.addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties prop) {
    // Reloads the type list, so a changed compatible-type property applies to the next permission
    // check.
    initProperties();
  }

  private void initProperties() {
    initCompatibleTypes();
  }

  private void initCompatibleTypes() {
    // A key's suffix is a simple class name. For example,
    // "image-editor.data-image-editor.compatible-type.Article" set to true enables Article, and a
    // value that is not a boolean counts as false.
    Map<String, String> typesMap = CHANNEL.getProperties(COMPATIBLE_TYPE_PROP_PREFIX);
    List<String> types = new ArrayList<>();
    for (String key : typesMap.keySet()) {
      if (Util.toBoolean(CHANNEL.getProperty(key), false)) {
        types.add(StringUtils.substringAfter(key, COMPATIBLE_TYPE_PROP_PREFIX));
      }
    }
    // The list is replaced whole rather than modified, so a list already being read is never
    // altered.
    compatibleTypeNames = types;
  }

  /**
   * Indicates if a member can or not modify data image from the given publication.
   * 
   * <p>
   * For the moment the permission is based on manageability from the data image
   * </p>
   * 
   * @param publication the publication to check
   * @param member the member to check
   * @return true if member can modify data image from the given publication, false otherwise
   */
  public boolean canModifyDataImage(Publication publication, Member member) {

    // no publication / no members
    if (publication == null || member == null) {
      return false;
    }

    // no data image defined
    if (Util.isEmpty(publication.getDataImage())) {
      return false;
    }

    // is compatible type
    if (!compatibleTypeNames.contains(publication.getClass().getSimpleName())) {
      return false;
    }

    // is managable data image
    FileDocument dataImage = FileDocument.getFileDocumentFromFilename(publication.getDataImage());
    if (Util.isEmpty(dataImage)) {
      return false;
    }

    // Only web images stored as local files can be edited.
    if(!dataImage.isWebImage()) {
      return false;
    }

    if(!dataImage.isLocalFile()) {
      return false;
    }

    // note: in this method we check manageability on dataImage
    if (!member.canWorkOn(dataImage)) {
      return false;
    }

    return true;
  }

  /**
   * Indicates if a member can or not modify given document.
   * 
   * <p>
   * For the moment the permission is based on manageability of the document
   * </p>
   * 
   * @param document the FileDocument to check
   * @param member the member to check
   * @return true if member can modify given document, false otherwise
   */
  public boolean canModifyDocument(FileDocument document, Member member) {

    // no document / no members
    if (document == null || member == null) {
      return false;
    }

    // These are the same document checks as canModifyDataImage, without the publication-specific
    // ones.
    if(!document.isWebImage()) {
      return false;
    }

    if(!document.isLocalFile()) {
      return false;
    }


    if (!member.canWorkOn(document)) {
      return false;
    }

    return true;
  }

  /**
   * <p>
   * Add javascript and css dependencies for the image editor
   * </p>
   * <p>
   * <b>Note:</b> add link tag inside the jspContext
   * </p>
   * 
   * @param jspContext the jsp context
   */
  public void addImageEditorFrontEndDependencies(JcmsJspContext jspContext) {
    // A null context is ignored, so nothing is added.
    if (jspContext == null) {
      return;
    }

    // toastr
    jspContext.addJavaScript("js/lib/toastr/toastr.js");
    jspContext.addCSSHeader("css/lib/toastr/toastr.css");
    jspContext.addCSSHeader("css/daldator/core/components/toastr/daldator-toastr.css");

    // daldator-image-editor
    jspContext.addJavaScript("js/daldator/core/components/imageEditor/daldator-image-editor.js");
    jspContext.addCSSHeader("css/daldator/core/components/imageEditor/daldator-image-editor.css");
  }

  /**
   * <p>
   * Get data attributes needed to use the image editor from a FileDocument
   * </p>
   * 
   * @param document FileDocument with associated image
   */
  public DataAttribute getImageEditorContextDataAttributes(FileDocument document) {
    ObjectMapper mapper = new ObjectMapper();
    String json = "";
    try {
      // A serialization failure leaves the attribute value empty.
      json = mapper.writeValueAsString(new ImageEditorContext(document));
    } catch (JsonProcessingException e1) {
    }
    return new DataAttribute().addData("daldator-image-editor-context", json);
  }

  /**
   * <p>
   * Get data attributes needed to use the image editor from a publication's dataImage
   * </p>
   * 
   * @param publication publication with associated image
   */
  public DataAttribute getPublicationDataImageDataAttributes(Publication publication, String currentLang) {
    ObjectMapper mapper = new ObjectMapper();
    String json = "";
    try {
      // An unknown ratio name throws from the constructor and is not caught here.
      json = mapper.writeValueAsString(new ImageEditorContext(publication, currentLang));
    } catch (JsonProcessingException e1) {
    }
    return new DataAttribute().addData("daldator-image-editor-context", json);
  }

}
