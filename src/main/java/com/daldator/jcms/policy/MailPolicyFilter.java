/*
 * Declares a policy filter that is also a mail listener, with hooks taking a mail message and a
 * map of values around sending.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.mail.MailListener;
import com.daldator.jcms.mail.MailMessage;

import java.util.HashMap;

public interface MailPolicyFilter extends PolicyFilter, MailListener {
  public static final String REVISION = "$Revision: 72474 $";

  boolean beforeSendMail(MailMessage message, HashMap<String, Object> infos);
  
  void afterSendMail(MailMessage message, HashMap<String, Object> infos);

}
