package com.daldator.jcms.mail.listener;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.mail.AbstractMailListener;
import com.daldator.jcms.mail.MailManager;
import com.daldator.jcms.mail.MailMessage;

import java.util.Map;
import java.util.Set;

/**
 * Resolve {@link Member}s based on email addresses.
 * 
 * @see MailManager
 */
public class MemberMailListener extends AbstractMailListener {
  
  /**
   * Create an instance of {@link MemberMailListener}.
   */
  public MemberMailListener() {
    super();
    channel = Channel.getChannel();
  }
  
  /** Revision identifier */
  public static final String REVISION = "$Revision: 107554 $";

  // ================================================================
  // Methods
  // ================================================================

  public Channel channel = null; 

  /**
   * Resolves the message's addresses into members. The processed flag is passed through unchanged.
   */
  @Override
  public boolean fetchMessage(MailMessage mail, boolean processed, Map <String, Object> params) {
    MailManager.resolveAddresses(mail);    
    return processed;
  }
  
  /**
   * Resolve the given email address into a member if it is possible. 
   * 
   * @param email an email
   * 
   * @return the member or null if no member has been found.
   */
  protected Member resolveAddress(String email) {
    return MailManager.resolveAddress(email);
  }
  
  /**
   * Resolve the given email addresses into a set of members.
   * 
   * @param email a set of emails
   * 
   * @return a set of members.
   */
  protected Set <Member> resolveAddress(Set <String> email) {
    return MailManager.resolveAddress(email);
  }


}
