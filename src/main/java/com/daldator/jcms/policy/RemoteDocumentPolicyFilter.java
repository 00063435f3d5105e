package com.daldator.jcms.policy;

import com.daldator.jcms.FileDocument;

/**
 * RemoteDocumentPolicyManager asks filters in turn; returning null, an empty string or false lets
 * the next filter or the built-in default answer.
 */
public interface RemoteDocumentPolicyFilter extends PolicyFilter {

  public String getDownloadUrl(final FileDocument fd);

  public String getRemotePreviewUrl(final FileDocument fd);
  
  public String getRemoteThumbnailUrl(final FileDocument fd);

  public boolean previewWithIFrame(final FileDocument fd);
  
  public boolean previewWithMedia(final FileDocument fd);

  public String getTitle(final String remoteUri);

  /**
   * Internal method used to compute document content type.
   * The {@code remoteUri} could be an external URL or at least the last part of the URL.
   * 
   * @return the resolved content type. May be {@code null}.
   */
  public String getContentType(final String remoteUri);
	
}
