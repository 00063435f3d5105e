/*
 * Holds what the image-editor front end receives: a data id, a file path and, for publications
 * only, crop presets. The publication constructor resolves the publication's data image to a
 * document. It then builds presets from a space-separated channel property keyed by the
 * publication's class simple name, with each ratio name localized for the given language. The
 * other two constructors leave options null.
 */
package com.daldator.jcms.uicomponent.image.editor;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.uicomponent.image.ImageAspectRatio;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Context returned to the image-editor component FrontEnd.
 */
public class ImageEditorContext {

  private String dataId;
  private String filePath;
  private ImageEditorOptions options;


  /**
   * options stays null here, so no crop presets are sent.
   */
  public ImageEditorContext(String fileId, String filePath) {
    super();
    this.dataId = fileId;
    this.filePath = filePath;
  }

  public ImageEditorContext(Publication currentData, String currentLang) {
    super();

    // The id and path come from the document found by the data image file name, not from the
    // publication itself.
    FileDocument imageDocument = FileDocument.getFileDocumentFromFilename(currentData.getDataImage());
    this.dataId = imageDocument.getId();
    this.filePath = imageDocument.getFilename();

    // For example, a value of "SQUARE SIZE_16_9" gives two presets with values 1 and 1.7777.
    String[] options =
        Util.split(Channel.getChannel()
            .getProperty("image-editor.aspect-ratio.type." + currentData.getClass().getSimpleName(), ""), " ");

    ImageEditorOptions imageEditorOptions = new ImageEditorOptions();
    List<CropPreset> cropPresets = new ArrayList<>();
    for (String ratioString : options) {
      // valueOf throws IllegalArgumentException for any token that is not an exact, case-sensitive
      // constant name.
      ImageAspectRatio ratio = ImageAspectRatio.valueOf(ratioString);

      CropPreset cropPreset = new CropPreset();
      cropPreset.setName(JcmsUtil.glp(currentLang, "image-editor.aspect-ratio." + ratio.getName()));
      cropPreset.setValue(ratio.getValue());
      cropPresets.add(cropPreset);
    }

    // The list is copied into an array sized to match, since ImageEditorOptions holds its presets
    // as an array.
    imageEditorOptions.cropPresets(cropPresets.toArray(new CropPreset[cropPresets.size()]));
    this.options = imageEditorOptions;
  }

  public ImageEditorContext(FileDocument fileDocument) {
    super();

    this.dataId = fileDocument.getId();
    this.filePath = fileDocument.getFilename();
  }


  public String getDataId() {
    return dataId;
  }


  public String getFilePath() {
    return filePath;
  }


  public ImageEditorOptions getOptions() {
    return options;
  }

}
