/*
 * Replacement, written for this project, for the maker's io library: the image formats that
 * images and thumbnails are written in.
 */
package com.daldator.io;

/**
 * An image format that can be written.
 */
public enum ImageFormat {

  JPEG("jpg", "image/jpeg", "jpeg"),
  PNG("png", "image/png"),
  GIF("gif", "image/gif");

  private final String extension;
  private final String mimeType;
  private final String[] aliases;

  ImageFormat(String extension, String mimeType, String... aliases) {
    this.extension = extension;
    this.mimeType = mimeType;
    this.aliases = aliases;
  }

  /**
   * @return the usual file extension, without dot ("jpg")
   */
  public String getExtension() {
    return extension;
  }

  /**
   * @param name a format name, an extension (with or without dot) or a content type, in any case
   * @return the format, or null if none matches
   */
  public static ImageFormat getImageFormat(String name) {
    if (name == null) {
      return null;
    }
    String s = name.trim().toLowerCase();
    if (s.startsWith(".")) {
      s = s.substring(1);
    }
    for (ImageFormat format : values()) {
      if (s.equals(format.extension) || s.equals(format.mimeType) || s.equals(format.name().toLowerCase())) {
        return format;
      }
      for (String alias : format.aliases) {
        if (s.equals(alias)) {
          return format;
        }
      }
    }
    return null;
  }
}
