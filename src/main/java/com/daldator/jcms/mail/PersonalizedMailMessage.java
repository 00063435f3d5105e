package com.daldator.jcms.mail;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;

import java.util.Collection;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Abstract class to send Mail to members
 */
public abstract class PersonalizedMailMessage {

  private static Logger logger = Logger.getLogger(PersonalizedMailMessage.class);

  //---------------------------------------------------------------------
  // Methods to override
  //---------------------------------------------------------------------

  /**
   * Returns the source of the mail.
   *
   * @return a String describing the origin of the mail
   */
  public abstract String getOrigin();
  
  /**
   * Returns the subject of the mail.
   *
   * @return a String describing the subject of the mail
   */
  public abstract String getSubject(Member m);
  
  /**
   * Returns the text message of the mail.
   *
   * @return a String
   */
  public String getContentText(Member m) {
    // Subclasses override this and/or getContentHtml() to give the mail a body.
    return null;
  }
  
  /**
   * Returns the html message of the mail.
   *
   * @return a String
   */
  public String getContentHtml(Member m) {
    return null;
  }

  //---------------------------------------------------------------------
  // Getters / Setters
  //---------------------------------------------------------------------

  /**
   * @param m the recipient
   * @return the 'from' of the mail. Defaults to the channel sender email.
   */
  public String getFrom(Member m) {
    return Channel.getChannel().getSenderFullEmail();
  }

  /**
   * 
   * @param m the recipient
   * @return whether the recipient can be sent the mail
   */
  public boolean isRecipient(Member m) {
    // By default every valid account is a recipient. Override to filter recipients.
    return true;
  }

  //---------------------------------------------------------------------
  // Methods
  //---------------------------------------------------------------------
  /**
   * Returns the threading ID
   * @return the threading ID, null by default
   */
  public String getThread() {
    return null;
  }
  
  //---------------------------------------------------------------------
  // Methods
  //---------------------------------------------------------------------
  public void send(Collection<Member> memberColl) {
    // A null collection is ignored. Each member gets a separate mail.
    if (memberColl == null) {
      return;
    }
    for (Member m : memberColl) {
      send(m);
    }
  }
  
  public void sendInThread(final Collection<Member> memberColl) {
    if (memberColl == null) {
      return;
    }
    // Runs in a daemon thread, so the call returns at once and unsent mails are dropped if the JVM
    // exits. The collection is read later from that thread, so the caller should not modify it
    // afterwards.
    Runnable task = new Runnable(){
      @Override
      public void run() {
        for (Member m : memberColl) {
          send(m);
        }
      }
    };
    Thread t = new Thread(task);
    t.setDaemon(true);
    t.setName("MemberMail");
    t.start();
  }
  
  public void send(Member m) {
    
    // Null members, invalid accounts and members refused by isRecipient() are skipped without
    // notice.
    if (m == null || !m.isValidAccount() || !isRecipient(m)) {
      return;
    }
    
    // One mail per member, so the subject and content can be built for that member.
    MailMessage mail = new MailMessage(getOrigin());
    mail.setTo(m);
    mail.setFrom(getFrom(m));
    mail.setThread(getThread());
    mail.setSubject(getSubject(m));
    mail.setContentText(getContentText(m));
    mail.setContentHtml(getContentHtml(m));
    try {
      mail.send();
    } catch (MessagingException e) {
      // Send failures are only logged, so one failing recipient does not stop the others.
      logger.warn("Could not send mail for " + getOrigin() + " to " + m.getFullEmail(), e);
    }
  }
  
}
