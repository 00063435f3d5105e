/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Sends one mail to each address of a set, then an acknowledgement to the sender listing the
 * addresses reached and the ones that failed.
 */
public class MailSender {

  private static final Logger logger = Logger.getLogger(MailSender.class);

  protected Set<String> recipientSet;
  protected String subject;
  protected String from;
  protected String replyTo;
  /** The content: its first element is the text of the mail. */
  protected String[] content;
  protected boolean htmlMail;
  /** Files to attach, by the name shown in the mail. */
  protected Map attachedFiles;

  protected Set<String> goodEmailSet = new TreeSet<String>();
  protected Set<String> badEmailSet = new TreeSet<String>();
  /** Time taken by the last {@link #send()}, in milliseconds. */
  protected long duration;
  protected String host;
  protected int port;

  public MailSender(Set<String> recipientSet, String subject, String from, String replyTo, String[] content, boolean htmlMail, Map attachedFiles) {
    this.recipientSet = recipientSet;
    this.subject = subject;
    this.from = from;
    this.replyTo = replyTo;
    this.content = content;
    this.htmlMail = htmlMail;
    this.attachedFiles = attachedFiles;
    this.host = MailUtil.getSession().getProperty("mail.smtp.host");
    this.port = Util.toInt(MailUtil.getSession().getProperty("mail.smtp.port"), -1);
  }

  /**
   * Sends the mails, then the acknowledgement to the sender.
   */
  public void send() {
    long start = System.currentTimeMillis();
    goodEmailSet.clear();
    badEmailSet.clear();
    if (recipientSet != null) {
      for (String recipient : recipientSet) {
        try {
          Message message = buildMessage(recipient);
          if (MailUtil.sendMessage(message, false).isEmpty()) {
            goodEmailSet.add(recipient);
          } else {
            badEmailSet.add(recipient);
          }
        } catch (MessagingException ex) {
          logger.warn("Cannot send mail to " + recipient, ex);
          badEmailSet.add(recipient);
        }
      }
    }
    duration = System.currentTimeMillis() - start;
    try {
      MailUtil.sendMail(from, from, getAckSubject(), getAckContent());
    } catch (MessagingException ex) {
      logger.warn("Cannot send the acknowledgement mail to " + from, ex);
    }
  }

  private Message buildMessage(String recipient) throws MessagingException {
    MimeMessage message = new MimeMessage(MailUtil.getSession());
    message.setFrom(MailUtil.getInternetAddress(from));
    if (Util.notEmpty(replyTo)) {
      message.setReplyTo(new InternetAddress[] { MailUtil.getInternetAddress(replyTo) });
    }
    message.setRecipient(Message.RecipientType.TO, MailUtil.getInternetAddress(recipient));
    message.setSubject(subject, "UTF-8");
    String text = content != null && content.length > 0 ? Util.getString(content[0], "") : "";
    String type = (htmlMail ? "text/html" : "text/plain") + "; charset=UTF-8";
    if (Util.isEmpty(attachedFiles)) {
      message.setContent(text, type);
      return message;
    }
    Multipart multipart = new MimeMultipart();
    MimeBodyPart body = new MimeBodyPart();
    body.setContent(text, type);
    multipart.addBodyPart(body);
    for (Object o : attachedFiles.entrySet()) {
      Map.Entry entry = (Map.Entry) o;
      File file = entry.getValue() instanceof File ? (File) entry.getValue() : new File(String.valueOf(entry.getValue()));
      MimeBodyPart part = new MimeBodyPart();
      part.setDataHandler(new DataHandler(new FileDataSource(file)));
      part.setFileName(String.valueOf(entry.getKey()));
      multipart.addBodyPart(part);
    }
    message.setContent(multipart);
    return message;
  }

  protected String getAckSubject() {
    return "Acknowledgement: " + subject;
  }

  protected String getAckContent() {
    return goodEmailSet.size() + " mail(s) sent: " + Util.join(goodEmailSet, ", ") + "\n" + badEmailSet.size() + " mail(s) not sent: "
        + Util.join(badEmailSet, ", ") + "\n" + DateUtil.formatDuration(duration);
  }
}
