/*
 * Accepts a mail in either of two ways. If the author's authkey appears in the matched recipient,
 * the mail is accepted at once and the base checks are skipped. Otherwise it must be a reply in a
 * thread whose earlier messages are all persisted and which has a recipient member, and then it
 * must pass the base checks. Passing the thread test sets a flag that makes getAuthor replace an
 * author who fails validation with the channel's default author.
 */
package com.daldator.jcms.mail.listener.criteria;

import com.daldator.jcms.Member;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.mail.listener.IncomingMailFetching;
import com.daldator.jcms.mail.listener.IncomingMailListener;
import com.daldator.util.Util;

import java.util.Collection;

import org.apache.log4j.Logger;

public class ThreadIncomingMailFetchCriteria extends AbstractIncomingMailFetchCriteria {
  public static final String REVISION = "$Revision: 107554 $";

  private static final Logger logger  = Logger.getLogger(ThreadIncomingMailFetchCriteria.class);

  /**
   * Set to true only by a successful validateThreadMail and never reset afterwards, so the author
   * fallback in getAuthor stays active for the rest of this instance's life.
   */
  private boolean             validateThreadMail;

  public ThreadIncomingMailFetchCriteria(IncomingMailFetching fetching) {
    super(fetching);
    validateThreadMail = false;
  }

  @Override
  public boolean validate() {
    Member author = getAuthor();
    // Called before validateThreadMail, so the flag is still false here and the author has not yet
    // been replaced by the fallback.
    if (validateAuthkey(author, getFetching().getMatchingRecipient())) {
      if (logger.isDebugEnabled()) {
        logger.debug("Do fetch message: authkey is valid.");
      }

      return true;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Do not fetch message: no or invalid authkey.");
    }

    // The order matters: validateThreadMail sets the flag first, so when super.validate calls
    // validateAuthor, it goes through this class's getAuthor and gets the default-author fallback.
    if (validateThreadMail() && super.validate()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Do fetch message: the mail validates Thread criteria.");
      }

      return true;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Do not fetch message: the mail does not validate Thread criteria.");
    }

    return false;
  }

  @Override
  public Member getAuthor() {
    Member author = super.getAuthor();

    // Applies only after a thread mail has passed validateThreadMail. An author who is null,
    // disabled or unable to publish is then replaced by the member named in the
    // channel.default-author property.
    if (validateThreadMail && !validateAuthor(author, getFetching().getMail())) {
      author = channel.getMember(channel.getProperty("channel.default-author"));
      if (logger.isDebugEnabled()) {
        logger.debug("Changing author to \"channel.default-author\": " + author);
      }
    }

    return author;
  }

  protected boolean validateThreadMail() {
    MailMessage mail = getFetching().getMail();

    Collection<MailMessage> previousPubs = mail.getMailMessageThread();
    if (Util.isEmpty(previousPubs)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Do not fetch message: not a thread mail.");
      }

      return false;
    }

    for (MailMessage pub : previousPubs) {
      if (!pub.isPersisted()) {
        if (logger.isDebugEnabled()) {
          logger.debug("Do not fetch message: an ancestor mail is not persisted: " + pub);
        }

        return false;
      }
    }

    // We have to find someone to handle the incoming mail
    if (Util.isEmpty(mail.getRecipientMember())) {
      if (logger.isDebugEnabled()) {
        logger.debug("Do not fetch message: no existing Member in recipientSet.");
      }

      return false;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Do fetch message: this message validates Thread fetching conditions");
    }

    // Stored before returning, so that later getAuthor calls apply the default-author fallback.
    validateThreadMail = true;
    return validateThreadMail;
  }

  @Override
  public int getId() {
    return IncomingMailListener.CHECK_IS_THREAD;
  }
}
