package com.daldator.jcms.trash;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.policy.BasicRightPolicyFilter;

/**
 * Registered once by TrashManager. Its order is Integer.MAX_VALUE, and it receives the right
 * already computed as previousHasRight.
 */
public class TrashRightPolicyFilter extends BasicRightPolicyFilter {

  public TrashRightPolicyFilter() {
    this.order = Integer.MAX_VALUE;
  }

  // ------------------------------------------------------------------------
  // Publication Right Policy
  // ------------------------------------------------------------------------

  @Override
  public boolean canBeReadBy(boolean previousHasRight, Publication pub, Member mem, boolean strict) {
    // Automatic deletion of trash content must be able to see trashed publication in order to delete them.
    if (TrashManager.isAutomaticTrashDelete()) {
      // During the automatic-delete query every publication is readable, whatever earlier filters
      // decided.
      return true;
    }

    // This filter only ever removes read rights for trashed publications and never grants them
    // outside automatic delete.
    if (!previousHasRight) {
      // Publications won't be allowed anyway, in this case we don't need to check anything else
      return previousHasRight;
    }

    // 1884: pstatus of trashed publications
    if (pub != null && pub.getPstatus() == 1884) {
      // It must only be seen by its author or the workspace admin
      // Note : "false" is returned if mem is null, so avoid NPE below
      return mem != null && (JcmsUtil.isSameId(mem, pub.getOpAuthor()) || mem.isAdmin(pub.getWorkspace()));
    }

    return previousHasRight;
  }

  @Override
  public boolean callCanBeReadBy(final PublicationCriteria pub) {
    // Automatic deletion of trash content must be able to see trashed publication in order to delete them.
    if (TrashManager.isAutomaticTrashDelete()) {
      // While the automatic-delete flag is set, this returns false, whereas canBeReadBy returns
      // true in that case.
      return false;
    }

    return super.callCanBeReadBy(pub);
  }

}
