package com.daldator.jcms.policy;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.plugin.Plugin;

/**
 * A basic remote-document policy filter. URL, title and content type methods
 * return a null value, no preview uses an IFrame, and media preview follows
 * the document's media state.
 * 
 */
public class BasicRemoteDocumentPolicyFilter extends AbstractPolicyFilter implements RemoteDocumentPolicyFilter {
  
  @Override
  public boolean init(Plugin plugin) {
    return true;
  }

  @Override
  public String getDownloadUrl(FileDocument remote) {
    return null;
  }

  @Override
  public String getRemotePreviewUrl(FileDocument remote) {
    return null;
  }

  @Override
  public String getRemoteThumbnailUrl(FileDocument remote) {
    return null;
  }

  @Override
  public boolean previewWithIFrame(FileDocument remote) {
    return false;
  }

  @Override
  public boolean previewWithMedia(FileDocument remote) {
    return remote.isMedia();
  }

  @Override
  public String getTitle(String url) {
    return null;
  }

  @Override
  public String getContentType(String url) {
    return null;
  }

  

}
