/*
 * Replacement, written for this project, for the maker's io library: reads the format, size,
 * resolution and comments of an image, handing on to javax.imageio.
 */
package com.daldator.io;

import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Image properties. Usage: {@link #setInput(InputStream)}, then {@link #check()}, then the
 * getters.
 */
public class ImageInfo {

  public static final int FORMAT_JPEG = 0;
  public static final int FORMAT_GIF = 1;
  public static final int FORMAT_PNG = 2;
  public static final int FORMAT_BMP = 3;
  public static final int FORMAT_TIFF = 4;
  public static final int FORMAT_OTHER = 5;

  private InputStream input;
  private boolean determineImageNumber;

  private int format = -1;
  private int width = -1;
  private int height = -1;
  private int bitsPerPixel = -1;
  private int physicalWidthDpi = -1;
  private int physicalHeightDpi = -1;
  private int numberOfImages = 1;
  private final List<String> comments = new ArrayList<>();

  /**
   * @param input the image content; it is read but not closed
   */
  public void setInput(InputStream input) {
    this.input = input;
  }

  /**
   * @param determineImageNumber whether {@link #check()} counts the images (of an animated GIF)
   */
  public void setDetermineImageNumber(boolean determineImageNumber) {
    this.determineImageNumber = determineImageNumber;
  }

  /**
   * Reads the properties of the image.
   *
   * @return false if the content is not an image that can be read
   */
  public boolean check() {
    comments.clear();
    if (input == null) {
      return false;
    }
    try {
      ImageInputStream iis = ImageIO.createImageInputStream(input);
      if (iis == null) {
        return false;
      }
      Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
      if (!readers.hasNext()) {
        return false;
      }
      ImageReader reader = readers.next();
      try {
        reader.setInput(iis, false, false);
        format = toFormat(reader.getFormatName());
        width = reader.getWidth(0);
        height = reader.getHeight(0);
        Iterator<ImageTypeSpecifier> types = reader.getImageTypes(0);
        if (types != null && types.hasNext()) {
          ColorModel cm = types.next().getColorModel();
          bitsPerPixel = cm.getPixelSize();
        }
        readMetadata(reader.getImageMetadata(0));
        if (determineImageNumber) {
          numberOfImages = reader.getNumImages(true);
        }
        return width > 0 && height > 0;
      } finally {
        reader.dispose();
        iis.close();
      }
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  private static int toFormat(String name) {
    String n = name.toLowerCase();
    if (n.contains("jpeg") || n.contains("jpg")) {
      return FORMAT_JPEG;
    }
    if (n.contains("gif")) {
      return FORMAT_GIF;
    }
    if (n.contains("png")) {
      return FORMAT_PNG;
    }
    if (n.contains("bmp")) {
      return FORMAT_BMP;
    }
    if (n.contains("tif")) {
      return FORMAT_TIFF;
    }
    return FORMAT_OTHER;
  }

  /** Reads the resolution and the comments from the standard metadata tree. */
  private void readMetadata(IIOMetadata metadata) {
    if (metadata == null || !metadata.isStandardMetadataFormatSupported()) {
      return;
    }
    Node root = metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("Dimension".equals(n.getNodeName())) {
        for (Node d = n.getFirstChild(); d != null; d = d.getNextSibling()) {
          if ("HorizontalPixelSize".equals(d.getNodeName())) {
            physicalWidthDpi = toDpi(attr(d, "value"));
          } else if ("VerticalPixelSize".equals(d.getNodeName())) {
            physicalHeightDpi = toDpi(attr(d, "value"));
          }
        }
      } else if ("Text".equals(n.getNodeName())) {
        for (Node t = n.getFirstChild(); t != null; t = t.getNextSibling()) {
          String keyword = attr(t, "keyword");
          String value = attr(t, "value");
          if (value != null && (keyword == null || "comment".equalsIgnoreCase(keyword))) {
            comments.add(value);
          }
        }
      }
    }
  }

  private static String attr(Node node, String name) {
    NamedNodeMap attrs = node.getAttributes();
    Node a = attrs == null ? null : attrs.getNamedItem(name);
    return a == null ? null : a.getNodeValue();
  }

  /** Millimetres per pixel to dots per inch. */
  private static int toDpi(String mmPerPixel) {
    try {
      float mm = Float.parseFloat(mmPerPixel);
      return mm > 0 ? Math.round(25.4f / mm) : -1;
    } catch (NumberFormatException | NullPointerException e) {
      return -1;
    }
  }

  /**
   * @return one of the FORMAT_ constants ({@link #FORMAT_JPEG} is 0, {@link #FORMAT_GIF} is 1), -1
   *         before a successful check
   */
  public int getFormat() {
    return format;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getBitsPerPixel() {
    return bitsPerPixel;
  }

  /** @return the horizontal resolution, -1 if unknown */
  public int getPhysicalWidthDpi() {
    return physicalWidthDpi;
  }

  /** @return the vertical resolution, -1 if unknown */
  public int getPhysicalHeightDpi() {
    return physicalHeightDpi;
  }

  /** @return the printed width in inches, -1 if the resolution is unknown */
  public float getPhysicalWidthInch() {
    return physicalWidthDpi > 0 ? (float) width / physicalWidthDpi : -1f;
  }

  /** @return the printed height in inches, -1 if the resolution is unknown */
  public float getPhysicalHeightInch() {
    return physicalHeightDpi > 0 ? (float) height / physicalHeightDpi : -1f;
  }

  /** @return the number of images (counted only if asked by {@link #setDetermineImageNumber(boolean)}) */
  public int getNumberOfImages() {
    return numberOfImages;
  }

  public int getNumberOfComments() {
    return comments.size();
  }

  public String getComment(int index) {
    return comments.get(index);
  }
}
