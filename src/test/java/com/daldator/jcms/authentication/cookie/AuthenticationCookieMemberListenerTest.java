package com.daldator.jcms.authentication.cookie;

import com.daldator.jcms.Member;

import org.junit.Test;

/**
 * The deletion of a member that the store replays from its log at start is not a new deletion:
 * the listener leaves the database (not open yet then, and with no Channel here) alone.
 */
public class AuthenticationCookieMemberListenerTest {

  @Test
  public void aDeletionReplayedAtLoadDoesNotReachTheDatabase() {
    Member member = new Member();
    member.setId("j_37");
    new AuthenticationCookieMemberListener().handleDelete(member, true);
  }
}
