/*
 * Accepts every mail: validate() returns true without any author, workspace or attachment check.
 */
package com.daldator.jcms.mail.listener.criteria;

import com.daldator.jcms.Member;
import com.daldator.jcms.mail.listener.IncomingMailFetching;
import com.daldator.jcms.mail.listener.IncomingMailListener;

public class NoCheckIncomingMailFetchCriteria extends AbstractIncomingMailFetchCriteria {
  public static final String REVISION = "$Revision: 107554 $";

  public NoCheckIncomingMailFetchCriteria(IncomingMailFetching fetching) {
    super(fetching);
  }

  @Override
  public boolean validate() {
    return true;
  }

  @Override
  public Member getAuthor() {
    // Only the author already on the criteria is returned, without the sender or default-author
    // fallback, so setFields sets no author when it is null.
    return getFetching().getCriteria().author;
  }

  @Override
  public int getId() {
    return IncomingMailListener.NO_CHECK;
  }
}
