/*
 * Builds thumbnail images from a local file, a file document or a remote URL, each path ending in
 * a ThumbnailTag helper that writes the target file. Image sources must first pass a size gate: an
 * estimate of three bytes per pixel must stay below the channel property
 * tag.thumbnail.max-image-memsize. URL sources are saved to a temporary file, which is deleted
 * afterwards. The content comes either straight from the URL, when it answers with an image
 * content type, or from a configured screenshot service. Every createThumbnail overload returns
 * true at once, creating nothing, when upscaleSmall is set.
 */
package com.daldator.jcms.policy;

import com.daldator.io.IOUtil;
import com.daldator.io.ImageFormat;
import com.daldator.io.ImageUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.MetaDataExtractor;
import com.daldator.jcms.taglib.ThumbnailTag;
import com.daldator.util.HttpClientUtils;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;

public class DefaultThumbnailPolicyFilter extends BasicThumbnailPolicyFilter {

  public static final String REVISION = "$Revision: 129866 $";


  private static final Logger LOGGER = Logger.getLogger(DefaultThumbnailPolicyFilter.class);


  @Override
  public boolean createThumbnail(final File source, final File target, final ImageFormat format, final int needWidth,
      final int needHeight, final String mode, final boolean sharpen, final boolean upscaleSmall) {

    if (upscaleSmall) {
      return true;
    }

    if (!ImageUtil.isImage(source)) {
      return false;
    }

    // If the base image is too large or is invalid, do not try to generate the thumbnail
    try {
      final String extension = IOUtil.getExtension(source);
      // Builds a MIME type from the extension to look up a metadata extractor: "JPG" gives
      // "image/jpeg" and "png" gives "image/png". Only jpg is rewritten, so other extensions keep
      // their case.
      final String formatName = "image/" + ("jpg".equalsIgnoreCase(extension) ? "jpeg" : extension);
      final MetaDataExtractor extractor = Channel.getChannel().getMetaDataExtractor(formatName);
      
      // With no extractor registered for that type, the dimensions cannot be checked, so no
      // thumbnail is made.
      if (extractor == null) {
        return false;
      }
      
      extractor.setFile(source);
      final Map map = extractor.getMap();
      
      // Both width and height must be non-empty strings in the extracted map.
      if (Util.isEmpty(map) || Util.isEmpty((String) map.get("width")) || Util.isEmpty((String) map.get("height"))) {
        return false;
      }
      
      // The 0l defaults reach isValidImageSize, where a zero dimension gives a zero estimate and
      // is rejected.
      if (!isValidImageSize(source, Util.toLong(map.get("width"), 0l), Util.toLong(map.get("height"), 0l))) {
        return false;
      }
    } catch (final Exception e) {
      // Any failure during extraction or the size check is logged at debug level and treated as no
      // thumbnail.
      LOGGER.debug("An unexpected exception occured during image metadata extraction for " + source, e);
      return false;
    }

    return ThumbnailTag.createImageThumbnail(source, target, format, needWidth, needHeight, mode, sharpen);
  }

  
  /**
   * Check if the image size is valid
   * 
   * @param file Source file
   * @param width Width of the image
   * @param height Height of the image
   * @return <code>true</code> if the image size is valid
   */
  public boolean isValidImageSize(File file, long width, long height) {
    if (!file.exists()) {
      return false;
    }
    
    // 3 bytes * (numbers of pixels)
    long memsize = 3l * width * height;
    // When the property is absent, maxSize is -1, so any positive estimate is at or above it and
    // the image is rejected.
    long maxSize = Channel.getChannel().getIntegerProperty("tag.thumbnail.max-image-memsize", -1);

    // Example: 1000 x 800 gives 3 * 1000 * 800 = 2,400,000, which is accepted only if the limit is
    // larger. An estimate equal to the limit is rejected.
    if (memsize <= 0 || memsize >= maxSize) {
        LOGGER.info("Dimensions of image \"" + file + "\" (" + width + ", " + height + ") is invalid or estimated memory size (" + memsize + ") exceeds maximum memory limits (" + maxSize + ")");
        return false;
    }
    
    return true;
  }
  
  
  public boolean supportsThumbnail(final FileDocument d) {
    return false;
  }


  @Override
  public boolean createThumbnail(final FileDocument d, final File target, final ImageFormat format,
      final int needWidth, final int needHeight, final String mode, final boolean sharpen,
      final boolean upscaleSmall) {

    if (upscaleSmall) {
      return true;
    }

    // The image test runs first. An image that fails the size check goes to return false, not to
    // the office branches.
    if (d.isImage() || ImageUtil.isImage(d.getFile())) {
      // Uses the width and height stored on the document rather than extracting metadata as the
      // File overload does.
      if (isValidImageSize(d.getFile(), d.getWidth(), d.getHeight())) {
        return ThumbnailTag.createImageThumbnail(d.getFile(), target, format, needWidth, needHeight, mode, sharpen);
      }
    } else if (d.getContentType() != null && d.getContentType().startsWith("application/vnd.oasis.opendocument.")) {
      return ThumbnailTag.createOpenOfficeThumbnail(d.getFile(), target, format, needWidth, needHeight, mode, sharpen);
    } else if (d.getContentType() != null
        && d.getContentType().startsWith("application/vnd.openxmlformats-officedocument.presentationml.")) {
      // Only presentationml OOXML types are converted. Other OOXML types reach return false.
      return ThumbnailTag.createOpenXmlThumbnail(d.getFile(), target, format, needWidth, needHeight, mode, sharpen);
    }

    return false;
  }


  @Override
  public boolean createThumbnail(final URL url, final File target, final ImageFormat format, final int needWidth,
      final int needHeight, final String mode, final boolean sharpen, final boolean upscaleSmall) {

    if (upscaleSmall) {
      return true;
    }

    final Channel channel = Channel.getChannel();
    String thumbshotURL = null;

    if (channel.getBooleanProperty("tag.thumbnail.thumbshot.download-image", true)) {
      // Test whether original URL returns an image content-type. If it does, use it as image source
      CloseableHttpClient httpClient = HttpClientUtils.newHttpClient();
      try {
        // toURI throws for URLs that are not valid URIs. The catch below then leaves thumbshotURL
        // null, so the screenshot service is used.
        String urlStr = url.toURI().toString();
        HttpGet request = new HttpGet(urlStr);
        request.setHeader("User-Agent", HttpClientUtils.HTTP_USER_AGENT);
        HttpResponse response = httpClient.execute(request);
        boolean isImage = false;
        Header[] headers = response.getAllHeaders();
        if (headers != null) {
          for (final Header header : headers) {
            // The header name is matched ignoring case, but the value must start with lower-case
            // "image/".
            if (header != null
                && "Content-Type".equalsIgnoreCase(header.getName())
                && header.getValue() != null
                && header.getValue().startsWith("image/")) {
              isImage = true;
              break;
            }
          }
        }
        // The body is not read here; the same URL is requested again below to fill the temporary
        // file.
        if (isImage) {
          thumbshotURL = urlStr;
        }
      } catch (final Exception ex) {
        LOGGER.debug("Could not check remote data Content-Type at URL " + url, ex);
      } finally {
        IOUtil.closeQuietly(httpClient);
      }
    }

    if (thumbshotURL == null) {
      // Test whether the Thumbshot site URL provided in configuration can handle a screenshot
      String defaultURL = channel.getProperty("tag.thumbnail.thumbshot.url", "");
      if (Util.isEmpty(defaultURL)) {
        return false;
      }

      // Target screenshot site thumbshot URL
      thumbshotURL = defaultURL + ServletUtil.encodeURL(url.getProtocol() + "://" + url.getHost());
    }
    
    // Create target image
    InputStream is = null;
    OutputStream os = null;
    File tmp = null;
    try {
      URL remoteURL = new URL(thumbshotURL);
      final URLConnection conn = remoteURL.openConnection();
      conn.addRequestProperty("User-Agent", HttpClientUtils.HTTP_USER_AGENT);
      conn.setDoOutput(false);
      conn.setDoInput(true);
      conn.setUseCaches(false);
      conn.connect();
      is = conn.getInputStream();
      // The temporary file is created only once a stream is open, so a connection failure leaves
      // tmp null with nothing to delete.
      tmp = File.createTempFile("jcms.thumbshot.", ".jpg.tmp");
      os = new FileOutputStream(tmp);
      IOUtil.copy(is, os);
    } catch (final Exception e) {
      LOGGER.warn("Error while retrieving thumbnail of url " + url, e);
      // The stream is closed before deletion, because an open handle can block deleting the file
      // on some systems.
      if (tmp != null) {
        IOUtil.closeQuietly(os);
        tmp.delete();
      }
      return false;
    } finally {
      // Try to close streams
      if (is != null) {
        try {
          is.close();
        } catch (final IOException ignore) {
          // Ignore
        }
      }
      if (os != null) {
        try {
          os.close();
        } catch (final IOException ignore) {
          // Ignore
        }
      }
    }

    // Use temporary image as base image for thumbnail creation
    boolean success = false;
    // A download of 500 bytes or fewer is not passed on and counts as failure.
    if (tmp.length() > 500) {
      success = ThumbnailTag.createImageThumbnail(tmp, target, format, needWidth, needHeight, mode, sharpen);
    }
    // The temporary file is removed whether or not a thumbnail was produced.
    tmp.delete();
    
    return success;
  }
}
