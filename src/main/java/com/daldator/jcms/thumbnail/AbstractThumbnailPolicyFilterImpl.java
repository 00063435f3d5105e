/*
 * Shared base for thumbnail policy filters, building thumbnails from a local image file or from a
 * URL and leaving the FileDocument case to subclasses. Each createThumbnail it implements receives
 * the done flag from earlier filters in the chain and returns true at once when it is set, so
 * after one filter succeeds later ones do no work. The file path checks metadata and an estimated
 * memory size before delegating to ThumbnailTag. The URL path downloads the image itself or a
 * thumbshot rendering of its host into a temporary file and thumbnails that.
 */
package com.daldator.jcms.thumbnail;

import com.daldator.io.IOUtil;
import com.daldator.io.ImageFormat;
import com.daldator.io.ImageUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.MetaDataExtractor;
import com.daldator.jcms.policy.BasicThumbnailPolicyFilter;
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

/**
 * Abstract implementation for all relevant thumbnail policy filters
 * 
 */
public abstract class AbstractThumbnailPolicyFilterImpl
	extends BasicThumbnailPolicyFilter {

  public static final String              REVISION = "$Revision: 125705 $";
  private static final Logger logger   = Logger.getLogger(AbstractThumbnailPolicyFilterImpl.class);

  /**
   * Returns true only when a thumbnail was made here or by an earlier filter; a non-image, unknown
   * MIME type, missing dimensions or oversized image yields false so the next filter may try.
   */
  @Override
  public boolean createThumbnail(final File image,
                                 final File outputFile,
                                 final ImageFormat format,
                                 final int width,
                                 final int height,
                                 final String focus,
                                 final boolean cleanTemporaryFile,
                                 final boolean done) {
    
    if (done) {
      return true;
    }

    if (!ImageUtil.isImage(image)) {
      return false;
    }

    try {
      // Get Image Metadata
      // 1. Get MetadataExtractor
      // 2. Use this metadata
      String extension = IOUtil.getExtension(image);
      // Builds the MIME type from the file extension, mapping "jpg" in any case to "image/jpeg"
      // and passing other extensions through unchanged, so an extension of "JPG" gives
      // "image/jpeg" and "png" gives "image/png".
      String mimeType = "image/" + ("jpg".equalsIgnoreCase(extension) ? "jpeg" : extension);
      MetaDataExtractor mde = Channel.getChannel().getMetaDataExtractor(mimeType);
      // Without an extractor for this MIME type the dimensions cannot be checked, so the filter
      // declines rather than risk an unchecked image.
      if (mde == null) {
        return false;
      }
      mde.setFile(image);
      Map map = mde.getMap();
      // Width and height are read as strings; an empty map or a missing or empty value for either
      // rejects the image. A non-String value fails the cast and lands in the catch below, which
      // also returns false.
      if (Util.isEmpty(map) || Util.isEmpty((String)map.get("width")) || Util.isEmpty((String)map.get("height"))) {
        return false;
      }

      // Util.toLong falls back to 0 here, and isValidImageSize rejects a 0 dimension because the
      // estimated size is then not positive.
      if (!isValidImageSize(image, Util.toLong(map.get("width"), 0L), Util.toLong(map.get("height"), 0L))) {
        return false;
      }
    } catch (Exception e) {
      // Extraction errors are logged only at debug level and count as not handled, leaving the
      // request to later filters.
      logger.debug("An unexpected exception occured during image metadata extraction for " + image, e);
      return false;
    }
    // Reached only after every check passed; the outcome of ThumbnailTag is returned unchanged as
    // this filter's result.
    return ThumbnailTag.createImageThumbnail(image, outputFile, format, width, height, focus, cleanTemporaryFile);
  }

  /**
   * Estimates decoded size at 3 bytes per pixel and accepts it only when positive and strictly
   * below the configured limit: a 2000 x 1500 image gives 9,000,000 bytes, passing a limit of
   * 10,000,000 but failing one of exactly 9,000,000. With the property unset the default of -1
   * lets no image pass, and a missing file is rejected first.
   */
  public boolean isValidImageSize(File file, long width, long height) {
    if (!file.exists()) {
      return false;
    }
    // Estimated memory size, assuming 3 bytes per pixel
    long memsize = 3L * width * height;
    long maxMemsize = Channel.getChannel().getIntegerProperty("tag.thumbnail.max-image-memsize", -1);
    // The positive test also rejects zero or negative dimensions, such as the 0 produced when
    // width or height could not be parsed.
    if (memsize > 0 && memsize < maxMemsize) {
      return true;
    }
    logger.info("Dimensions of image \"" + file + "\" (" + width + ", " + height + ") is invalid or estimated memory size (" + memsize
        + ") exceeds maximum memory limits (" + maxMemsize + ")");
    return false;
  }
  
  /**
   * Reports no thumbnail support for any document unless a subclass overrides it.
   */
  public boolean supportsThumbnail(FileDocument fileDocument) {
    return false;
  }
  
  /**
   * Each subclass decides from the document itself whether it can handle it, and returns true
   * straight away when done is already set.
   */
  @Override
  public abstract boolean createThumbnail(FileDocument fileDocument,
                                          File outputFile,
                                          ImageFormat format,
                                          int width,
                                          int height,
                                          String focus,
                                          boolean cleanTemporaryFile, boolean done);
  
  /**
   * Prefers the URL's own content when it serves an image and otherwise falls back to a thumbshot
   * service for the URL's host; either way the bytes go to a temporary file that is deleted before
   * the method returns its result.
   */
  @Override
  public boolean createThumbnail(URL url,
                                 File outputFile,
                                 ImageFormat format,
                                 int width,
                                 int height,
                                 String focus,
                                 boolean cleanTemporaryFile, boolean done) {
    if (done) {
      return true;
    }

    // 1. Download URL if it references an image (optional)
    // 2. Download thumbshot
    // 3. Create a thumbnail from this (temp ?) file

    // Download URL if it references an image (optional)
    Channel channel = Channel.getChannel();
    String replacementUrl = null;

    // The content probe runs unless tag.thumbnail.thumbshot.download-image is set to false. It
    // issues a GET, inspects only the response headers, and the client is closed in finally
    // whether or not the request succeeds.
    if (channel.getBooleanProperty("tag.thumbnail.thumbshot.download-image", true)) {
      CloseableHttpClient httpClient = HttpClientUtils.newHttpClient();

      try {
        String urlStr = url.toURI().toString();
        HttpGet mockGetMethod = new HttpGet(urlStr);
        mockGetMethod.setHeader("User-Agent", HttpClientUtils.HTTP_USER_AGENT);
        HttpResponse httpResponse = httpClient.execute(mockGetMethod);

        boolean isImage = false;
        Header[] headers = httpResponse.getAllHeaders();
        if (headers != null) {
          for (Header header : headers) {
            // A Content-Type beginning with "image/" marks the URL itself as the image to
            // download. The header name is matched ignoring case, but the value prefix is
            // case-sensitive, so "Image/png" does not match.
            if (header != null && "Content-Type".equalsIgnoreCase(header.getName()) && header.getValue() != null
                && header.getValue().startsWith("image/")) {
              isImage = true;
              break;
            }
          }
        }

        if (isImage) {
          replacementUrl = urlStr;
        }
      } catch (Exception e) {
        // Probe errors are not fatal: replacementUrl stays null and the thumbshot service is tried
        // instead.
        logger.debug("Could not check remote data Content-Type at URL " + url, e);
      } finally {
        IOUtil.closeQuietly(httpClient);
      }
    }

    // Use Thumb Shot API
    if (replacementUrl == null) {
      String thumbshotUrlPrefix = channel.getProperty("tag.thumbnail.thumbshot.url", "");
      // Without a configured thumbshot prefix there is no source left to download, so the filter
      // declines.
      if (Util.isEmpty(thumbshotUrlPrefix)) {
        return false;
      }
      // Only scheme and host are URL-encoded and appended to the prefix, so the port, path and
      // query of the original URL never reach the service.
      replacementUrl = thumbshotUrlPrefix + ServletUtil.encodeURL(url.getProtocol() + "://" + url.getHost());
    }

    {
      InputStream input = null;
      OutputStream output = null;
      File inputFile = null;
      try {
        // Downloads the chosen source with caching disabled into a fresh temp file; the ".jpg.tmp"
        // suffix is used whatever format the server actually returns.
        URL downloadUrl = new URL(replacementUrl);
        URLConnection urlConnection = downloadUrl.openConnection();
        urlConnection.addRequestProperty("User-Agent", HttpClientUtils.HTTP_USER_AGENT);
        urlConnection.setDoOutput(false);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.connect();

        input = urlConnection.getInputStream();
        inputFile = File.createTempFile("jcms.thumbshot.", ".jpg.tmp");
        output = new FileOutputStream(inputFile);
        IOUtil.copy(input, output);
      } catch (Exception e) {
        // On failure the partly written temp file is closed and deleted before returning false; if
        // the failure came before the file was created there is nothing to delete.
        logger.warn("Error while retrieving thumbnail of url " + url, e);
        if (inputFile != null) {
          IOUtil.closeQuietly(output);
          inputFile.delete();
        }
        return false;
      } finally {
        // Both streams are closed here on every path, success or failure; close errors are ignored
        // because the download outcome is already decided.
        if (input != null) {
          try {
            input.close();
          } catch (IOException e1) {
            // ignore
          }
          ;
        }
        if (output != null) {
          try {
            output.close();
          } catch (IOException e1) {
            // ignore
          }
          ;
        }
      }

      boolean createThumbnail = false;
      // Files of 500 bytes or fewer are not treated as a usable image and get no thumbnail, but
      // the temp file is still deleted below.
      if (inputFile.length() > 500) {
        createThumbnail = ThumbnailTag.createImageThumbnail(inputFile, outputFile, format, width, height, focus, cleanTemporaryFile);
      }
      inputFile.delete();
      return createThumbnail;
    }
  }
  
}
