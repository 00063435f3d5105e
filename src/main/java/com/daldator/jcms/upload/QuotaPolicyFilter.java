/*
 * Applies quota limits to uploads by handing both the before-upload and after-upload checks to the
 * QuotaManager singleton.
 */
package com.daldator.jcms.upload;

import com.daldator.jcms.policy.BasicRightPolicyFilter;
import com.daldator.jcms.quota.QuotaManager;

/**
 * This {@link RightPolicyFilter} handles quota on media and documents.
 */
public class QuotaPolicyFilter extends BasicRightPolicyFilter {

  public QuotaPolicyFilter() {
    super();
  }
  
  /** {@inheritDoc} */
  @Override
  public boolean checkBeforeUpload(String fileName, String contentType, String uploadFolder) {
      // The file name, content type and folder are not consulted here.
      return QuotaManager.getInstance().isUploadEnabled().isOK();
  }

  /** {@inheritDoc} */
  @Override
  public boolean checkAfterUpload(DocUploadInfo dui) {
      // Decided once the file exists, from its upload info.
      return QuotaManager.getInstance().isUploadAccepted(dui);
  }

}
