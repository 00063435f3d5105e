package com.daldator.jcms.accesscontrol;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jcms.MemberIndexManager;
import com.daldator.jstore.Storable;

/**
 * {@link AccessControlList} listener to monitor Data changes
 * <p>
 * Any change is about AccessControlList, we have to clear corresponding
 * caches.
 */
public class AccessControlListListener extends BasicStoreListener {

  @Override
  public void handleCreate(Storable data, boolean loading) { 
    clearMemberIsWorkerCache();
  }
  
  @Override
  public void handleCommitUpdate(Storable data, Storable oldData, boolean loading) {
    clearMemberIsWorkerCache();
  }
  
  @Override
  public void handleDelete(Storable data, boolean loading) {
    clearMemberIsWorkerCache();
  }

  /**
   * Every create, update and delete of an ACL lands here, so the member is-worker cache is cleared
   * whichever field changed.
   */
  protected void clearMemberIsWorkerCache() {
    MemberIndexManager.getInstance().clearIsWorker(null);
  }
}
