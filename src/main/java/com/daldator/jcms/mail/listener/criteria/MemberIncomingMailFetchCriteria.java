/*
 * Uses the base author, workspace and attachment checks unchanged and identifies itself through
 * getId as the member check that isMatchingCheck compares with.
 */
package com.daldator.jcms.mail.listener.criteria;

import com.daldator.jcms.mail.listener.IncomingMailFetching;
import com.daldator.jcms.mail.listener.IncomingMailListener;

public class MemberIncomingMailFetchCriteria extends AbstractIncomingMailFetchCriteria {
  public static final String REVISION = "$Revision: 107554 $";

  public MemberIncomingMailFetchCriteria(IncomingMailFetching fetching) {
    super(fetching);
  }

  @Override
  public int getId() {
    return IncomingMailListener.CHECK_IS_MEMBER;
  }

}
