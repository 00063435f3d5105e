/*
 * Replacement, written for this project, for the maker's com.daldator.util library: the outgoing
 * SMTP configuration, mail sending over JavaMail and address helpers.
 */
package com.daldator.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.log4j.Logger;

import com.daldator.util.mail.EmailValidator;

public final class MailUtil {

  private static final Logger logger = Logger.getLogger(MailUtil.class);

  private static volatile Session session;
  private static volatile boolean enabled;
  private static volatile EmailValidator emailValidator = new EmailValidator();

  private MailUtil() {
  }

  // ----------------------------------------------------------------------
  // Configuration
  // ----------------------------------------------------------------------

  /**
   * Sets the SMTP server used to send mails; props are added to the JavaMail properties (e.g.
   * "mail.smtp.starttls.enable"). An empty login means no authentication.
   */
  public static void configure(String host, String port, String login, String password, Properties props) {
    Properties p = new Properties();
    if (props != null) {
      p.putAll(props);
    }
    p.put("mail.transport.protocol", "smtp");
    if (Util.notEmpty(host)) {
      p.put("mail.smtp.host", host);
    }
    if (Util.notEmpty(port)) {
      p.put("mail.smtp.port", port);
    }
    Authenticator auth = null;
    if (Util.notEmpty(login)) {
      p.put("mail.smtp.auth", "true");
      p.put("mail.smtp.user", login);
      final PasswordAuthentication credentials = new PasswordAuthentication(login, Util.getString(password, ""));
      auth = new Authenticator() {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
          return credentials;
        }
      };
    }
    session = Session.getInstance(p, auth);
  }

  public static void enable() {
    enabled = true;
  }

  public static void disable() {
    enabled = false;
  }

  /** The JavaMail session of the configured SMTP server. */
  public static Session getSession() {
    Session s = session;
    if (s == null) {
      s = Session.getInstance(new Properties());
      session = s;
    }
    return s;
  }

  public static void setEmailValidator(EmailValidator validator) {
    emailValidator = validator == null ? new EmailValidator() : validator;
  }

  // ----------------------------------------------------------------------
  // Addresses
  // ----------------------------------------------------------------------

  /** True for a valid e-mail address, as the installed validator says. */
  public static boolean checkEmail(String email) {
    return email != null && emailValidator.isValid(email);
  }

  /** True for a valid local part (the part before '@') of an address. */
  public static boolean checkEmailLocalPart(String localPart) {
    return localPart != null && localPart.length() <= 64 && EmailValidator.LOCAL_PART.matcher(localPart).matches();
  }

  /** The address of "a@b.c" or "Name <a@b.c>". */
  public static InternetAddress getInternetAddress(String email) throws AddressException {
    if (email == null) {
      throw new AddressException("No address");
    }
    InternetAddress address = new InternetAddress(email.trim(), true);
    address.validate();
    return address;
  }

  /** Same as {@link #getInternetAddress(String)}, null for an invalid address. */
  public static InternetAddress getIAQuietly(String email) {
    try {
      return getInternetAddress(email);
    } catch (AddressException ex) {
      return null;
    }
  }

  /** The addresses of the valid e-mails of the set. */
  public static Set<InternetAddress> getIAFromMailSet(Set<String> mailSet) {
    Set<InternetAddress> set = new LinkedHashSet<InternetAddress>();
    if (mailSet != null) {
      for (String mail : mailSet) {
        InternetAddress ia = getIAQuietly(mail);
        if (ia != null) {
          set.add(ia);
        }
      }
    }
    return set;
  }

  /** The recipients of the given type of the messages, as text. */
  public static TreeSet<String> getRecipientSet(Collection<Message> messages, Message.RecipientType type) {
    TreeSet<String> set = new TreeSet<String>();
    if (messages == null) {
      return set;
    }
    for (Message message : messages) {
      try {
        Address[] addresses = message.getRecipients(type);
        for (int i = 0; addresses != null && i < addresses.length; i++) {
          set.add(addresses[i] instanceof InternetAddress ? ((InternetAddress) addresses[i]).toUnicodeString() : addresses[i].toString());
        }
      } catch (MessagingException ex) {
        logger.debug("Cannot read the recipients of a message", ex);
      }
    }
    return set;
  }

  public static boolean hasRecipient(Message message) throws MessagingException {
    Address[] addresses = message.getAllRecipients();
    return addresses != null && addresses.length > 0;
  }

  /** The priority of the message, 1 (highest) to 5, from its X-Priority header; 3 by default. */
  public static int getPriority(Message message) throws MessagingException {
    String[] headers = message.getHeader("X-Priority");
    if (headers == null || headers.length == 0) {
      return 3;
    }
    String value = headers[0].trim();
    int end = 0;
    while (end < value.length() && Character.isDigit(value.charAt(end))) {
      end++;
    }
    int priority = Util.toInt(value.substring(0, end), 3);
    return priority < 1 || priority > 5 ? 3 : priority;
  }

  /** The Java charset of a Content-Type value, UTF-8 when it names none. */
  public static String getCharset(String contentType) {
    if (contentType != null) {
      try {
        String charset = new ContentType(contentType).getParameter("charset");
        if (Util.notEmpty(charset)) {
          return MimeUtility.javaCharset(charset);
        }
      } catch (ParseException ex) {
        logger.debug("Bad content type: " + contentType);
      }
    }
    return "UTF-8";
  }

  // ----------------------------------------------------------------------
  // Sending
  // ----------------------------------------------------------------------

  /**
   * Sends a plain text mail in UTF-8. Nothing is sent while mails are disabled.
   */
  public static void sendMail(String from, String to, String subject, String content) throws MessagingException {
    if (!enabled) {
      logger.info("Mails are disabled, mail '" + subject + "' to " + to + " not sent");
      return;
    }
    MimeMessage message = new MimeMessage(getSession());
    message.setFrom(getInternetAddress(from));
    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
    message.setSubject(subject, "UTF-8");
    message.setText(Util.getString(content, ""), "UTF-8");
    message.setSentDate(new Date());
    Transport.send(message);
  }

  /**
   * Sends the message.
   *
   * @return the messages that could not be sent (the message, or none)
   */
  public static Collection<Message> sendMessage(Message message, boolean reuseConnection) throws MessagingException {
    return sendMessages(new Message[] { message }, reuseConnection);
  }

  /**
   * Sends the messages, over one SMTP connection when reuseConnection is true. A message that
   * fails is logged and the others are still sent; while mails are disabled none is sent.
   *
   * @return the messages that could not be sent
   */
  public static Collection<Message> sendMessages(Message[] messages, boolean reuseConnection) throws MessagingException {
    List<Message> failed = new ArrayList<Message>();
    if (messages == null) {
      return failed;
    }
    if (!enabled) {
      logger.info("Mails are disabled, " + messages.length + " message(s) not sent");
      for (Message message : messages) {
        failed.add(message);
      }
      return failed;
    }
    Transport transport = null;
    try {
      if (reuseConnection) {
        transport = getSession().getTransport("smtp");
        transport.connect();
      }
      for (Message message : messages) {
        if (message == null) {
          continue;
        }
        try {
          if (message.getSentDate() == null) {
            message.setSentDate(new Date());
          }
          message.saveChanges();
          if (transport != null) {
            transport.sendMessage(message, message.getAllRecipients());
          } else {
            Transport.send(message);
          }
        } catch (MessagingException ex) {
          logger.warn("A mail could not be sent", ex);
          failed.add(message);
        }
      }
    } finally {
      if (transport != null) {
        transport.close();
      }
    }
    return failed;
  }
}
