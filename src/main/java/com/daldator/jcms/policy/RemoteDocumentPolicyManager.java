/*
 * Answers questions about remote file documents by asking each registered
 * RemoteDocumentPolicyFilter in getPolicyFilters order. The first non-empty string, or the first
 * true, is used. An exception from a filter goes to handleException, and the loop then moves on to
 * the next filter. When no filter answers, each method falls back to its own built-in default,
 * often derived from the document's remote URI. The manager is a single eagerly created instance
 * reached through getInstance().
 */
package com.daldator.jcms.policy;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.util.Util;

public class RemoteDocumentPolicyManager extends AbstractPolicyManager<RemoteDocumentPolicyFilter> {

  private static final RemoteDocumentPolicyManager SINGLETON = new RemoteDocumentPolicyManager();
  
  private RemoteDocumentPolicyManager() {}
  
  public static RemoteDocumentPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    return "remote-document-policy-filter";
  }

  public String getDownloadUrl(final FileDocument fd) {
    // This is the catchall method, we need to push through everything
    for (RemoteDocumentPolicyFilter filter : getPolicyFilters()) {
      try {
        final String url = filter.getDownloadUrl(fd);
        if (Util.notEmpty(url)) {
          return url;
        }
      } catch(Exception ex) {
    	handleException(ex, filter);
      }
    }
    // Use the default behavior
    final String uri = fd.getRemoteUri();
    if (uri != null && (uri.startsWith("http:") || uri.startsWith("https:") || uri.startsWith("file"))) {
      return uri;
    }
    return null;
  }

  public String getRemotePreviewUrl(final FileDocument fd) {
    // This is the catchall method, we need to push through everything
    for (RemoteDocumentPolicyFilter filter : getPolicyFilters()) {
      try {
        final String url = filter.getRemotePreviewUrl(fd);
        if (Util.notEmpty(url)) {
          return url;
        }
      } catch(Exception ex) {
        handleException(ex, filter);
      }
    }
    // Use the default behavior, but only for medias that can be displayed in browser
    return isPreviewableMedia(fd) ? fd.getRemoteUri() : null;
  }
  
  public String getRemoteThumbnailUrl(final FileDocument fd) {
    // This is the catchall method, we need to push through everything
    for (RemoteDocumentPolicyFilter filter : getPolicyFilters()) {
      try {
        final String url = filter.getRemoteThumbnailUrl(fd);
        if (Util.notEmpty(url)) {
          return url;
        }
      } catch(Exception ex) {
        handleException(ex, filter);
      }
    }
    // Default behavior is the same url as remote uri
    return fd.getRemoteUri();
  }

  /**
   * Returns true as soon as any filter says true. A filter that throws counts as not saying true.
   * With no filters, or only false answers, the result is false.
   */
  public boolean previewWithIFrame(final FileDocument fd) {
    for (RemoteDocumentPolicyFilter filter : getPolicyFilters()) {
      try {
        if(filter.previewWithIFrame(fd)) {
          return true;
        }
      } catch(Exception ex) {
    	handleException(ex, filter);
      }
    }
    return false;
  }
  
  public boolean previewWithMedia(FileDocument fd) {
    for (RemoteDocumentPolicyFilter filter : getPolicyFilters()) {
      try {
        if(filter.previewWithMedia(fd)) {
          return true;
        }
      } catch(Exception ex) {
        handleException(ex, filter);
      }
    }
    // Unlike previewWithIFrame, this method falls back to the media check instead of plain false.
    return isPreviewableMedia(fd);
  }

  public String getTitle(final String remoteUri) {
    if (Util.isEmpty(remoteUri)) {
      return null;
    }
    for (RemoteDocumentPolicyFilter filter : getPolicyFilters()) {
      try {
        final String title = filter.getTitle(remoteUri);
        if(Util.notEmpty(title)) {
          return title;
        }
      } catch(Exception ex) {
        handleException(ex, filter);
      }
    }
    // Use the default behavior
    return "";
  }

  public String getContentType(final String remoteUri) {
    if (Util.isEmpty(remoteUri)) {
      return null;
    }
    for (RemoteDocumentPolicyFilter filter : getPolicyFilters()) {
      try {
        final String contentType = filter.getContentType(remoteUri);
        if (Util.notEmpty(contentType)) {
          return contentType;
        }
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    // Use the default behavior
    return extractContentType(remoteUri);
  }
  
  /**
   * Maps the URI's extension to a content type through the channel property "file-document.ext."
   * plus that extension. If IOUtil.getExtension yields pdf, the lookup key is
   * file-document.ext.pdf. A missing extension or a missing or empty property gives "unknown".
   */
  private String extractContentType(final String remoteUri) {
    String contentType = null;
    String ext = IOUtil.getExtension(remoteUri);
    if (Util.notEmpty(ext)) {
      contentType = Channel.getChannel().getProperty("file-document.ext." + ext);
    }
    return Util.notEmpty(contentType) ? contentType : "unknown";
  }

  private boolean isPreviewableMedia(final FileDocument fd) {
    final String remoteUri = fd.getRemoteUri();
    if (remoteUri == null) {
      return false;
    }
    // The "http" prefix also matches https URIs. Both conditions must hold, so a non-media
    // document is never previewable here.
    return fd.isMedia() && remoteUri.startsWith("http");
  }
}
