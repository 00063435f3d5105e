/*
 * Requires the resolved author's authkey to appear in the recipient address the mail matched. Only
 * then are the base author, workspace and attachment checks run. It identifies itself through
 * getId as the authkey check.
 */
package com.daldator.jcms.mail.listener.criteria;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.mail.listener.IncomingMailFetching;
import com.daldator.jcms.mail.listener.IncomingMailListener;

import org.apache.log4j.Logger;

public class AuthkeyIncomingMailFetchCriteria extends AbstractIncomingMailFetchCriteria {
  public static final String REVISION = "$Revision: 107554 $";

  private static final Logger logger  = Logger.getLogger(AuthkeyIncomingMailFetchCriteria.class);

  public AuthkeyIncomingMailFetchCriteria(IncomingMailFetching fetching) {
    super(fetching);
  }

  @Override
  public boolean validate() {
    // The base lookup is used, so this is the stored author, else the sender, else the default
    // author.
    Member author = getAuthor();

    String correspondingRecipient = getFetching().getMatchingRecipient();

    // The recipient address does not contains sender's authkey
    // the processing is stopped.
    if (!validateAuthkey(author, correspondingRecipient)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Do not fetch message: Member's [" + author + " (" + JcmsUtil.getId(author) + ")] authkey is missing or invalid in recipient address: " + correspondingRecipient);
      }

      // Invalid authkey
      return false;
    }

    // Reached only after the authkey test passes; the base checks then resolve and store the
    // author and workspace.
    return super.validate();
  }

  @Override
  public int getId() {
    return IncomingMailListener.CHECK_IS_AUTHKEY;
  }
}
