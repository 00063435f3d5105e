/*
 * Links a mail to an existing item named in its subject between double square brackets, storing
 * the text inside as the mail's thread, taking the workspace of a publication the channel resolves
 * it to or adding the category it resolves to, and passing the processed flag through unchanged.
 */
package com.daldator.jcms.mail.listener;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Publication;
import com.daldator.jcms.mail.AbstractMailListener;
import com.daldator.jcms.mail.MailMessage;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Find trail publications (thread, etc) for current message.
 * 
 */
public class ThreadMailListener extends AbstractMailListener {

  /**
   * Create an instance of {@link ThreadMailListener}.
   */
  public ThreadMailListener() {
    super();
  }

  /** Revision identifier */
  public static final String REVISION = "$Revision: 107554 $";
  
  /**
   * Group 1 captures the text up to the next ]], so a subject of Re: [[c_42]] Budget gives c_42.
   */
  protected Pattern pattern = Pattern.compile("[^\\[]*\\[\\[([^\\]]*)\\]\\].*");
  
  // ================================================================
  // Method
  // ================================================================
  
  @Override
  public boolean fetchMessage(MailMessage mail, boolean processed, Map <String, Object> params) {
    String subject = mail.getSubject();
    Matcher matcher =  pattern.matcher(subject);
    if(!matcher.find()) {
      return processed;
    }
    String id = matcher.group(1);
    mail.setThread(id);
    Data data = Channel.getChannel().getData(id);
    if (data instanceof Publication) {
      mail.setWorkspace(((Publication)data).getWorkspace());
    }
    if (data instanceof Category) {
      mail.addCategory((Category)data);
    }
    return processed;
  }

}
