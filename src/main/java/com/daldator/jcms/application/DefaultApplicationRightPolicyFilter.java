/*
 * Adds read rules for the default admin and workspace shortcuts on top of the basic right policy.
 * Other publications, and checks made without rights, go straight to the parent. The shortcut ids
 * come from the channel properties written when those shortcuts were created.
 */
package com.daldator.jcms.application;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.policy.BasicRightPolicyFilter;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.util.Util;

public class DefaultApplicationRightPolicyFilter extends BasicRightPolicyFilter {

  @Override
  public boolean canBeReadBy(boolean withRight, Publication pub, Member mbr, boolean strict) {

    if (!withRight) {
      return super.canBeReadBy(withRight, pub, mbr, strict);
    }

    if (!(pub instanceof AbstractShortcut)) {
      return super.canBeReadBy(withRight, pub, mbr, strict);
    }

    // The admin shortcut needs access to the admin area.
    if (pub.getId().equals(Channel.getChannel().getProperty(DefaultApplicationChannelListener.APPLICATION_ADMIN_VID, ""))) {
      if (!AccessControlManager.getInstance().checkAccess(mbr, "admin/", null)) {
        return false;
      }
    }

    if (pub.getId().equals(Channel.getChannel().getProperty(DefaultApplicationChannelListener.APPLICATION_WORKSPACE_VID, ""))) {
      // Only worker or admin can see the Workspace Shortcut
      boolean isWorkerOrAdmin = ((mbr != null) && mbr.isWorker() && Util.notEmpty(mbr.getWorkspaceSet()) || (mbr != null) && mbr.isAdmin());
      // A null member is denied. An admin passes, and a worker passes only with at least one
      // workspace.
      if (!isWorkerOrAdmin) {
        return false;
      }
    }

    // Passing the extra checks still requires the parent to allow reading, so these rules can only
    // narrow access.
    return super.canBeReadBy(withRight, pub, mbr, strict);
  }
}
