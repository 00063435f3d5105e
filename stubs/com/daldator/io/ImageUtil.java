/*
 * Replacement, written for this project, for the maker's io library: image reading, writing,
 * rotation, cropping, resizing and thumbnails, handing on to javax.imageio and image4j (icons).
 */
package com.daldator.io;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.log4j.Logger;

import net.sf.image4j.codec.ico.ICODecoder;

/**
 * Image helpers. Methods return null where they fail.
 */
public final class ImageUtil {

  private static final Logger logger = Logger.getLogger(ImageUtil.class);

  private static final float JPEG_QUALITY = 0.9f;

  private ImageUtil() {
  }

  /**
   * @return whether the file content is an image that can be read
   */
  public static boolean isImage(File file) {
    if (file == null || !file.isFile()) {
      return false;
    }
    try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
      if (iis != null && ImageIO.getImageReaders(iis).hasNext()) {
        return true;
      }
    } catch (IOException e) {
      return false;
    }
    return "ico".equalsIgnoreCase(IOUtil.getExtension(file)) && readIcon(file) != null;
  }

  /**
   * @return the image of a file (the largest one of an icon), or null if it cannot be read
   */
  public static BufferedImage readImage(File file) {
    if (file == null || !file.isFile()) {
      return null;
    }
    try {
      BufferedImage image = ImageIO.read(file);
      if (image != null) {
        return image;
      }
    } catch (IOException | RuntimeException e) {
      logger.debug("Could not read image " + file, e);
    }
    return readIcon(file);
  }

  private static BufferedImage readIcon(File file) {
    try {
      List<BufferedImage> images = ICODecoder.read(file);
      BufferedImage best = null;
      for (BufferedImage image : images) {
        if (best == null || image.getWidth() * image.getHeight() > best.getWidth() * best.getHeight()) {
          best = image;
        }
      }
      return best;
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  /**
   * @return the format named by the extension of the file, or <code>defaultFormat</code>
   */
  public static ImageFormat getImageFormat(File file, ImageFormat defaultFormat) {
    ImageFormat format = file == null ? null : ImageFormat.getImageFormat(IOUtil.getExtension(file));
    return format != null ? format : defaultFormat;
  }

  private static Graphics2D graphics(BufferedImage image, RenderingHints hints) {
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    if (hints != null) {
      g.addRenderingHints(hints);
    }
    return g;
  }

  private static int typeOf(BufferedImage image) {
    return image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
  }

  /**
   * Rotates an image clockwise. The image grows to hold the rotated one; the corners that a
   * rotation by other than a right angle uncovers are left transparent (or black without alpha).
   *
   * @param angle the angle in degrees
   * @param hints rendering hints added to the default (quality) ones, may be null
   */
  public static BufferedImage rotateImage(BufferedImage image, int angle, RenderingHints hints) {
    if (image == null) {
      return null;
    }
    double rad = Math.toRadians(angle);
    double sin = Math.abs(Math.sin(rad));
    double cos = Math.abs(Math.cos(rad));
    int w = image.getWidth();
    int h = image.getHeight();
    int nw = (int) Math.round(w * cos + h * sin);
    int nh = (int) Math.round(w * sin + h * cos);
    BufferedImage result = new BufferedImage(nw, nh, typeOf(image));
    Graphics2D g = graphics(result, hints);
    AffineTransform at = new AffineTransform();
    at.translate(nw / 2.0, nh / 2.0);
    at.rotate(rad);
    at.translate(-w / 2.0, -h / 2.0);
    g.drawImage(image, at, null);
    g.dispose();
    return result;
  }

  /**
   * Cuts the rectangle from (x1, y1) to (x2, y2) out of an image, within its bounds.
   *
   * @param hints rendering hints added to the default (quality) ones, may be null
   * @return the cut image, or null if the rectangle is empty
   */
  public static BufferedImage cropImage(BufferedImage image, int x1, int y1, int x2, int y2, RenderingHints hints) {
    if (image == null) {
      return null;
    }
    int left = Math.max(0, Math.min(x1, x2));
    int top = Math.max(0, Math.min(y1, y2));
    int right = Math.min(image.getWidth(), Math.max(x1, x2));
    int bottom = Math.min(image.getHeight(), Math.max(y1, y2));
    if (right <= left || bottom <= top) {
      return null;
    }
    BufferedImage result = new BufferedImage(right - left, bottom - top, typeOf(image));
    Graphics2D g = graphics(result, hints);
    g.drawImage(image, 0, 0, right - left, bottom - top, left, top, right, bottom, null);
    g.dispose();
    return result;
  }

  /**
   * Resizes an image.
   *
   * @param keepRatio true: the image fits in width x height and keeps its proportions; false: it
   *          is stretched to width x height
   * @param hints rendering hints added to the default (quality) ones, may be null
   */
  public static BufferedImage resizeImage(BufferedImage image, int width, int height, boolean keepRatio,
      RenderingHints hints) {
    if (image == null || width <= 0 || height <= 0) {
      return null;
    }
    int w = width;
    int h = height;
    if (keepRatio) {
      double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
      w = Math.max(1, (int) Math.round(image.getWidth() * scale));
      h = Math.max(1, (int) Math.round(image.getHeight() * scale));
    }
    BufferedImage result = new BufferedImage(w, h, typeOf(image));
    Graphics2D g = graphics(result, hints);
    g.drawImage(image, 0, 0, w, h, null);
    g.dispose();
    return result;
  }

  /**
   * Writes an image as JPEG (transparency is flattened on white).
   *
   * @return the file, or null if the image could not be written
   */
  public static File writeJPEG(BufferedImage image, File file) {
    if (image == null) {
      return null;
    }
    BufferedImage rgb = image;
    if (image.getType() != BufferedImage.TYPE_INT_RGB) {
      rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = rgb.createGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, image.getWidth(), image.getHeight());
      g.drawImage(image, 0, 0, null);
      g.dispose();
    }
    Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
    if (!writers.hasNext()) {
      return null;
    }
    ImageWriter writer = writers.next();
    file.delete();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(JPEG_QUALITY);
      writer.setOutput(out);
      writer.write(null, new IIOImage(rgb, null, null), param);
      return file;
    } catch (IOException | RuntimeException e) {
      logger.warn("Could not write JPEG image " + file, e);
      return null;
    } finally {
      writer.dispose();
    }
  }

  /**
   * Writes an image as PNG.
   *
   * @return the file, or null if the image could not be written
   */
  public static File writePNG(BufferedImage image, File file) {
    return write(image, "png", file);
  }

  /**
   * Writes an image as GIF.
   *
   * @return the file, or null if the image could not be written
   */
  public static File writeGIF(BufferedImage image, File file) {
    return write(image, "gif", file);
  }

  private static File write(BufferedImage image, String formatName, File file) {
    if (image == null) {
      return null;
    }
    try {
      file.delete();
      return ImageIO.write(image, formatName, file) ? file : null;
    } catch (IOException | RuntimeException e) {
      logger.warn("Could not write " + formatName + " image " + file, e);
      return null;
    }
  }

  /**
   * Writes an image in the given format.
   *
   * @return the file, or null if the image could not be written
   */
  static File write(BufferedImage image, ImageFormat format, File file) {
    switch (format) {
      case PNG:
        return writePNG(image, file);
      case GIF:
        return writeGIF(image, file);
      default:
        return writeJPEG(image, file);
    }
  }

  /**
   * Rotates an image file clockwise.
   *
   * @param format the format of the rotated image
   * @param angle the angle in degrees
   * @param dest the file written, or null for a new temporary file (".tmp")
   * @return the rotated image file, or null if the rotation failed
   */
  public static File rotate(File src, ImageFormat format, int angle, File dest) {
    BufferedImage image = readImage(src);
    if (image == null) {
      return null;
    }
    try {
      File target = dest != null ? dest : File.createTempFile("rotate", ".tmp");
      return write(rotateImage(image, angle, null), format != null ? format : ImageFormat.JPEG, target);
    } catch (IOException e) {
      logger.warn("Could not rotate " + src, e);
      return null;
    }
  }

  /**
   * Makes a thumbnail of an image into a new temporary file. The image is reduced to fit in
   * maxWidth x maxHeight (it is never enlarged).
   *
   * @param format the format of the thumbnail (JPEG if null)
   * @param background the color ("#RRGGBB", "#RGB" or a name such as "white") filling the space
   *          around the image, which is then centered in a thumbnail of exactly maxWidth x
   *          maxHeight; null, empty or "transparent" for a thumbnail of the image's own size
   * @param square whether the image is first cut to the square at its center, and the thumbnail
   *          made square
   * @return the thumbnail file, or null if it could not be made
   */
  public static File createThumbnail(File src, ImageFormat format, int maxWidth, int maxHeight, String background,
      boolean square) {
    BufferedImage image = readImage(src);
    if (image == null || maxWidth <= 0 || maxHeight <= 0) {
      return null;
    }
    if (square) {
      int side = Math.min(image.getWidth(), image.getHeight());
      int x = (image.getWidth() - side) / 2;
      int y = (image.getHeight() - side) / 2;
      image = cropImage(image, x, y, x + side, y + side, null);
      maxWidth = maxHeight = Math.min(maxWidth, maxHeight);
    }
    double scale = Math.min(1.0, Math.min((double) maxWidth / image.getWidth(), (double) maxHeight / image.getHeight()));
    BufferedImage thumb = scale < 1.0
        ? resizeImage(image, (int) Math.round(image.getWidth() * scale), (int) Math.round(image.getHeight() * scale), false, null)
        : image;
    Color color = toColor(background);
    if (color != null) {
      BufferedImage canvas = new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = graphics(canvas, null);
      g.setColor(color);
      g.fillRect(0, 0, maxWidth, maxHeight);
      g.drawImage(thumb, (maxWidth - thumb.getWidth()) / 2, (maxHeight - thumb.getHeight()) / 2, null);
      g.dispose();
      thumb = canvas;
    }
    ImageFormat fmt = format != null ? format : ImageFormat.JPEG;
    try {
      File tmp = File.createTempFile("thumb", "." + fmt.getExtension());
      File written = write(thumb, fmt, tmp);
      if (written == null) {
        tmp.delete();
      }
      return written;
    } catch (IOException e) {
      logger.warn("Could not create a thumbnail of " + src, e);
      return null;
    }
  }

  private static Color toColor(String s) {
    if (s == null || s.trim().isEmpty() || "transparent".equalsIgnoreCase(s.trim())) {
      return null;
    }
    String c = s.trim();
    try {
      if (c.startsWith("#") && c.length() == 4) {
        c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
      }
      return Color.decode(c.startsWith("#") ? c : "#" + c);
    } catch (NumberFormatException e) {
      try {
        return (Color) Color.class.getField(c.toUpperCase()).get(null);
      } catch (ReflectiveOperationException | ClassCastException e2) {
        logger.debug("Unknown thumbnail background color '" + s + "'");
        return null;
      }
    }
  }
}
