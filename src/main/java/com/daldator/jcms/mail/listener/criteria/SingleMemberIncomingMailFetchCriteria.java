/*
 * Adds one condition before the base author, workspace and attachment checks: the mail must have
 * exactly one recipient in total. It identifies itself through getId as the single-member check.
 */
package com.daldator.jcms.mail.listener.criteria;

import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.mail.listener.IncomingMailFetching;
import com.daldator.jcms.mail.listener.IncomingMailListener;

import org.apache.log4j.Logger;

public class SingleMemberIncomingMailFetchCriteria extends AbstractIncomingMailFetchCriteria {
  public static final String REVISION = "$Revision: 107554 $";

  private static final Logger logger  = Logger.getLogger(SingleMemberIncomingMailFetchCriteria.class);

  public SingleMemberIncomingMailFetchCriteria(IncomingMailFetching fetching) {
    super(fetching);
  }

  @Override
  public boolean validate() {
    if (!validateSingleRecipient()) {
      return false;
    }

    return super.validate();
  }

  protected boolean validateSingleRecipient() {
    MailMessage mail = getFetching().getMail();

    // Both recipient collections are counted together. For example, one member and no other
    // recipient gives 1 and passes, while one of each gives 2 and fails.
    boolean isSingleRecipient = mail.getRecipientMember().size() + mail.getRecipient().size() == 1;

    if (!isSingleRecipient && logger.isDebugEnabled()) {
      logger.debug("Do not fetch message: not a single recipient.");
    }

    return isSingleRecipient;
  }

  @Override
  public int getId() {
    return IncomingMailListener.CHECK_IS_MEMBER_SINGLE;
  }
}
