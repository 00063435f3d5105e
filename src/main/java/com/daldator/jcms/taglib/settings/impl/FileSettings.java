/*
 * Collects the options of a file upload control: upload mode, single-file flag, image resize
 * limits and quality, an ajax token, a file-type filter and labels for the selected file. Each
 * setter stores its value under one key constant and returns the same instance for chaining. The
 * string forms of resizeImage and filter parse text into the typed forms before storing it.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.BasicSettings;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates basics settings for control with {@code file} type.
 * 
 */
public class FileSettings extends BasicSettings<FileSettings> {

  public static final String MODE                   = "mode";
  public static final String SINGLE_FILE            = "singleFile";
  public static final String MAX_IMAGE_WIDTH        = "maxImageWidth";
  public static final String MAX_IMAGE_HEIGHT       = "maxImageHeight";
  public static final String IMAGE_QUALITY          = "imageQuality";
  public static final String AJAX_TOKEN             = "ajaxToken";
  public static final String FILTER                 = "filter";
  public static final String SELECTED_FILE_LABEL    = "selectedFileLabel";

  /**
   * Fallbacks used when resizeImage(String) parses its parts; quality 90 is also used when no
   * third part is given.
   */
  public static final int    DEFAULT_IMAGE_MAX_WIDTH  = -1;
  public static final int    DEFAULT_IMAGE_MAX_HEIGHT = -1;
  public static final int    DEFAULT_IMAGE_QUALITY  = 90;

  public enum Mode {
    SIMPLE_FILE, PLUPLOAD
  }

  public static enum FileFilter {

    /** Filter for {@code .jpg, .jpeg, .png, .gif, .bmp, .tif} files */
    IMAGE("images"),

    /** Filter for {@code .avi, .mov, .wmv, .mpg, .mpeg, .mp4, .swf, .flv} files */
    VIDEO("videos"),

    /** Filter for {@code .mp3, .wav} files */
    SOUND("sounds"),

    /** Filter for {@code .zip} files */
    ZIP("zip"),

    /** Filter for all media files (IMAGE + VIDEO + SOUND) */
    MEDIA("media");

    private String filterString;

    FileFilter(String filterString) {
      this.filterString = filterString;
    }

    public String getFilterString() {
      return filterString;
    }

    /**
     * Matches the exact filter string, so "images" gives IMAGE while "image" or null gives null.
     */
    public static FileFilter getFilter(String filterString) {
      if (filterString != null) {
        for (FileFilter f : FileFilter.values()) {
          if (f.getFilterString().equals(filterString)) {
            return f;
          }
        }
      }
      return null;
    }
  }

  public FileSettings() {
    // Every new instance starts in PLUPLOAD mode until mode() replaces it.
    addOption(MODE, Mode.PLUPLOAD);
  }

  @Override
  public ControlType getType() {
    return ControlType.FILE;
  }
  
  @Override
  protected FileSettings getThis() {
    return this;
  }
  
  public FileSettings mode(Mode mode) {
    addOption(MODE, mode);
    return getThis();
  }
  
  public FileSettings singleFile() {
    addOption(SINGLE_FILE, true);
    return getThis();
  }
  
  /**
   * Leaves any earlier quality in place, unlike the three-argument form.
   */
  public FileSettings resizeImage(int maxWidth, int maxHeight) {
    addOption(MAX_IMAGE_WIDTH, maxWidth);
    addOption(MAX_IMAGE_HEIGHT, maxHeight);
    return getThis();
  }

  public FileSettings resizeImage(int maxWidth, int maxHeight, int imageQuality) {
    addOption(MAX_IMAGE_WIDTH, maxWidth);
    addOption(MAX_IMAGE_HEIGHT, maxHeight);
    addOption(IMAGE_QUALITY, imageQuality);
    return getThis();
  }

  public FileSettings resizeImage(String maxWidthMaxHeightImageQuality) {
    if (maxWidthMaxHeightImageQuality != null) {
      // Parts are split on "x": "800x600x80" sets width, height and quality; "800x600" sets
      // quality 90; a string without a second part sets nothing.
      String[] arg = maxWidthMaxHeightImageQuality.split("x");
      if (arg.length > 1) {
        // Each part goes through Util.toInt with its matching default.
        int width = Util.toInt(arg[0], DEFAULT_IMAGE_MAX_WIDTH);
        int height = Util.toInt(arg[1], DEFAULT_IMAGE_MAX_HEIGHT);
        int quality = arg.length > 2 ? Util.toInt(arg[2], DEFAULT_IMAGE_QUALITY) : DEFAULT_IMAGE_QUALITY;
        resizeImage(width, height, quality);
      }
    }
    return getThis();
  }
  
  
  public FileSettings ajaxToken(String token) {
    addOption(AJAX_TOKEN, token);
    return getThis();
  }
  
  public FileSettings filter(FileFilter filter) {
    addOption(FILTER, filter);
    return getThis();
  }
  
  public FileSettings filter(String filter) {
    // A string that matches no filter stores a null filter.
    filter(FileFilter.getFilter(filter));
    return getThis();
  }
  
  public FileSettings selectedFileLabel(String label, String... labels) {
    // Puts label first, then labels in order, and stores them as one array.
    List<String> values = new ArrayList<>();
    values.add(label);
    for (String value : labels) {
      values.add(value);
    }
    
    return selectedFileLabel(values.toArray(new String[0]));
  }
  
  public FileSettings selectedFileLabel(String[] label) {
    addOption(FileSettings.SELECTED_FILE_LABEL, label);
    return getThis();
  }

}
