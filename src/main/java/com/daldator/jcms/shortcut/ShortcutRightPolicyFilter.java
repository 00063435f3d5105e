/*
 * Makes a shortcut's read rights follow those of the publication it points to, once earlier
 * filters have allowed it. Two thread-local flags mark that a delegation is already running on the
 * current thread. While a flag is off, a nested check of a shortcut on that thread returns true
 * instead of delegating again, which stops a loop between shortcut and target.
 */
package com.daldator.jcms.shortcut;

import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.policy.BasicRightPolicyFilter;
import com.daldator.util.Util;

import generated.Shortcut;

public class ShortcutRightPolicyFilter extends BasicRightPolicyFilter {

  /**
   * Read through Util.toBoolean with a default of true, so a thread that never set the flag
   * delegates normally.
   */
  private static ThreadLocal<Boolean> invokePubCanBeReadByMemberTL = new ThreadLocal<Boolean>();
  private static ThreadLocal<Boolean> invokePubCanBeReadByGroupTL  = new ThreadLocal<Boolean>();
  
  @Override
  public boolean canBeReadBy(boolean readBy, Publication pub, Member member, boolean strict) {
    // A denial from earlier filters is never overturned here.
    if (!readBy) return false;
    if (!(pub instanceof Shortcut)) return readBy;
    Shortcut sc = (Shortcut) pub;
    final Publication realPub = sc.getPub();

    if (realPub != null && Util.toBoolean(invokePubCanBeReadByMemberTL.get(), true)) {
      try {
        // Switched off before delegating so reentrant calls on this thread skip delegation;
        // finally resets it to TRUE, not to its earlier value.
        invokePubCanBeReadByMemberTL.set(Boolean.FALSE);
        return realPub.canBeReadBy(member, strict);
      } finally {
        invokePubCanBeReadByMemberTL.set(Boolean.TRUE);
      }
    }
    // No target, or already inside a delegation on this thread: the shortcut itself is readable.
    return true;
  }

  @Override
  public boolean canBeReadBy(boolean readBy, Publication pub, Group group) {
    if (!readBy) return false;
    if (!(pub instanceof Shortcut)) return readBy;
    Shortcut sc = (Shortcut) pub;
    final Publication realPub = sc.getPub();

    if (realPub != null && Util.toBoolean(invokePubCanBeReadByGroupTL.get(), true)) {
      try {
        invokePubCanBeReadByGroupTL.set(Boolean.FALSE);
        return realPub.canBeReadBy(group);
      } finally {
        invokePubCanBeReadByGroupTL.set(Boolean.TRUE);
      }
    }
    return true;
  }

}
