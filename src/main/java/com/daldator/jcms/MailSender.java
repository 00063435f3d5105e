/*
 * Deprecated adapter over the shared mail sender that accepts a sorted set of either address
 * strings or Member objects and builds the recipient address set from it. It also supplies
 * localized acknowledgement subject and body text built from the channel's language, the sending
 * results and the SMTP settings.
 */
package com.daldator.jcms;

import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

@Deprecated
public class MailSender
              extends com.daldator.util.MailSender 
              implements JcmsConstants {

  public static final String REVISION = "$Revision: 70800 $";

  private static final Logger logger  = Logger.getLogger(MailSender.class);
  private static final Channel channel = Channel.getChannel();

  // MEMBER SET BUILDER
  public MailSender(SortedSet         inMemberSet, 
                    String            inSubject, 
                    String            inFrom, 
                    String            inReplyTo, 
                    String[]          inContent, 
                    boolean           inHtmlMail, 
                    Map               attachedFiles,
                    boolean           onlyAvailable) {
    // Recipients are passed as null here because recipientSet is rebuilt right after.
    super(null                                ,
          inSubject                           ,
          inFrom                              ,
          inReplyTo                           ,
          inContent                           , 
          inHtmlMail                          ,
          attachedFiles);
    // Starting from an empty set means a null or empty member set leaves no recipients.
    recipientSet = new TreeSet<String>(); // Recipients are stored as mail addresses
    if (Util.isEmpty(inMemberSet)) {
      return;
    }
    // Already String set
    if (inMemberSet.iterator().next() instanceof String) {
      recipientSet = inMemberSet;
      return;
    }

    int i = 0;
    for (Member member : (SortedSet<Member>)inMemberSet) {
      // Members with no email, and disabled members when onlyAvailable is set, are logged with
      // their position i and the total and then skipped. The TreeSet drops duplicate addresses.
      if (Util.isEmpty(member.getEmail()) || (onlyAvailable && member.isDisabled())) {
        if (logger.isInfoEnabled()) {
          logger.info("[" + i + "/" + inMemberSet.size() + "]" + " Skiping member " + member);
        }
      } else {
        recipientSet.add(member.getFullEmail());
      }
      i++;
    }
  }

  // OVERRIDE ACKNOWLEDGMENT METHODS
  @Override
  protected String getAckSubject() {
    // The message takes the channel name and the mail subject as arguments.
    String acknowledgementSubject = JcmsUtil.glp(channel.getLanguage(),
                                                  "msg.edit-mail.ack.subject",
                                                  channel.getName(), 
                                                  subject);
    return acknowledgementSubject;
  }
  
  @Override 
  protected String getAckContent() {
    // Arguments in order: good count, good addresses, bad count, bad addresses, formatted
    // duration, host (falling back to mail.smtp.host), port (when not above 0, mail.smtp.port with
    // default 25), subject, and only the first content entry.
    String acknowledgementContent = JcmsUtil.glp(channel.getLanguage(), 
                                                 "msg.edit-mail.ack.content",
                                                 "" + goodEmailSet.size(),
                                                 Util.join(goodEmailSet.iterator(), ", "),
                                                 "" + badEmailSet.size(),
                                                 Util.join(badEmailSet.iterator(), ", "),
                                                 DateUtil.formatDuration(duration, Channel.getChannel().getLocale()),
                                                 Util.getString(host, channel.getProperty("mail.smtp.host", "")), 
                                                 port > 0 ? "" + port : channel.getProperty("mail.smtp.port", "25"),
                                                 subject,
                                                 content[0] 
                                                 );
    return acknowledgementContent;
  }
}
