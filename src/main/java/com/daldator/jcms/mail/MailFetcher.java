/*
 * Runs scheduled mail fetching for the mail accounts defined in the channel properties, and turns
 * each fetched message into a MailMessage for dispatch. initProperties builds one alarm per
 * enabled account, and handleAlarm calls fetch for that account. fetch wraps transactionalFetch in
 * a Hibernate transaction. transactionalFetch converts the folder's messages while the folder is
 * open, closes it, then passes each message through the listener chain and the policy manager,
 * which decides whether it is saved. decodeMultipart flattens a message's MIME tree into parts:
 * text bodies are read into strings and named attachments are written to temporary files.
 */
package com.daldator.jcms.mail;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.mail.listener.AttachementsMailListener;
import com.daldator.jcms.mail.listener.IncomingMailListener;
import com.daldator.jcms.mail.listener.MemberMailListener;
import com.daldator.jcms.mail.listener.ThreadMailListener;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.MailUtil;
import com.daldator.util.Util;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Registers itself both as a properties listener, so account changes rebuild the alarms, and as
 * the alarm callback for those alarms.
 */
public class MailFetcher implements JPropertiesListener, AlarmListener {

  private static final Logger logger = Logger.getLogger(MailFetcher.class);

  public static final String REVISION = "$Revision: 122682 $";

  public static final String ALARM_MAIL_FETCHER      = "Alarm MailFetcher";
  public static final String CONTEXT_MAILFETCHER = "CONTEXT_MAILFETCHER";

  /**
   * LinkedHashSet calls listeners in the order they were added and ignores a listener already
   * present.
   */
  private Set<MailListener> listenerSet;

  protected MailFetcher() {
    // Must be created before any addMailListener call below; initProperties runs first, so the
    // first alarms exist before later property changes can arrive.
    listenerSet = new LinkedHashSet<>();
    
    // register as properties listener    
    initProperties();
    Channel.getChannel().addPropertiesListener(this);
    
    
    // append standard mail listener    
    addMailListener(new ThreadMailListener());
    addMailListener(new MemberMailListener());
    addMailListener(new AttachementsMailListener());
    // Goes through the lazy getter so this is the same instance that addIncomingMailPattern and
    // removeIncomingMailPattern modify.
    addMailListener(getIncomingMailListener());
    
    
  }

  // AlarmListener
  public void handleAlarm(AlarmEntry entry) {
    // The cast holds because initProperties only ever schedules MailFetcherAlarmEntry alarms with
    // this object as listener.
    MailFetcherAlarmEntry mfentry = (MailFetcherAlarmEntry) entry;
    fetch(mfentry.getAccount());
  }
  
  private Map<String, MailAccount> accountMap = null;

  private void initProperties() {
    AlarmManager alarmMgr = Channel.getChannel().getAlarmManager(ALARM_MAIL_FETCHER);
    // Clears the old alarms before anything else, so a reload does not duplicate alarms, and a
    // disabled channel or non-leader node ends up with none.
    alarmMgr.removeAllAlarms();
    Channel channel = Channel.getChannel();
    if (!channel.isIncomingMailEnabled() || !channel.isMainLeader()) {
      logger.info("MailFetcher is disabled");
      return;
    }

    // Dropping the cache forces getMailAccountMap to reread the account properties after a change.
    accountMap = null;
    accountMap = getMailAccountMap();
    for (MailAccount account : accountMap.values()) {
      if (account != null && account.isEnabled()) {
        try {
          
          
          // A schedule with a space after its first character goes to the schedule-parsing
          // constructor; anything else, such as "10", is read as an integer interval, falling back
          // to 5 when it is not a number.
          if (account.getSchedule().indexOf(' ') > 0) {
              // schedule
              alarmMgr.addAlarm(new MailFetcherAlarmEntry(this, account));
          } else {
              // interval
              alarmMgr.addAlarm(new MailFetcherAlarmEntry(this, account, true));
          }
          
          logger.info("Loading account : " + account.getLabel());
        } catch (PastDateException e) {
          logger.warn("Exception while initialise properties. Account: " + e.getMessage(), e);
        } catch (ParseException e1) {
          logger.warn("Exception while initialise properties. Account: " + e1.getMessage(), e1);
        }
      }
    }

  }

  // JPropertiesListener
  public void propertiesChange(JProperties properties) {
    initProperties();
  }

  /**
   * Picks the account with the largest fetchDate; accounts with fetchDate 0 are never chosen, ties
   * keep the first in name order, and null is returned when no account qualifies.
   */
  public MailAccount getLastFetchAccount() {
    long            lastFetchDate = 0;
    MailAccount     lastFetchAccount = null;
    Map<String,MailAccount> mailAccountMap = getMailAccountMap();
    if(Util.isEmpty(mailAccountMap)) {
      return lastFetchAccount;
    }
    Collection<MailAccount> collAccount    = mailAccountMap.values();
    for (MailAccount account : collAccount) {
      if (lastFetchDate < account.fetchDate) {
        lastFetchDate = account.fetchDate;
        lastFetchAccount = account;
      }
    }
    return lastFetchAccount;
  }

  public Map<String, MailAccount> getMailAccountMap() {
    // The map is cached after the first build, including an empty map when no label properties
    // exist.
    if(accountMap != null) {
      return accountMap;
    }
    Channel channel = Channel.getChannel();
    accountMap = new TreeMap<>();
    
    LangProperties props = channel.getProperties("mail.account.label.");
    if(Util.isEmpty(props)) {
      return accountMap;
    }
    
    Set<?> entrySet = props.entrySet();
    for (Object name : entrySet) {
      Map.Entry<?, ?> entry = (Map.Entry<?, ?>) name;
      String label = Util.getString(entry.getValue(), "");
      String key = Util.getString(entry.getKey(), "");
      int endIndex = key.lastIndexOf(".");
      // The account name is the text after the last dot of the label key, so a key ending in
      // ".support" reads its settings under "mail.account.support.".
      String accountName = key.substring(endIndex + 1);
      MailAccount account = MailAccount.getMailAccount(label, accountName, channel.getProperties("mail.account." + accountName + "."));
      if (account != null) {
        // Keyed by the account's own name in a TreeMap, so iteration is sorted and a repeated name
        // replaces the earlier account.
        accountMap.put(account.getName(), account);
      }
    }
    return accountMap;
  }

  /**
   * Adds the specified mail listener.
   * @param listener
   */
  public void addMailListener(MailListener listener) {
    listenerSet.add(listener);
  }
  

  /**
   * Removes the specified mail listener.
   * @param listener
   */
  public void removeMailListener(MailListener listener) {
    listenerSet.remove(listener);
  }

  /**
   * Fire new message to all listeners
   * 
   * @param message the message to dispatch
   */
  protected void fireFetchMessage(MailAccount account, MailMessage message) {
    if (logger.isTraceEnabled()) {
      logger.trace("Fire MailMessage: " + message);
    }    
    
    // The consumed flag is threaded through the chain: each listener sees the previous result and
    // returns the new one, so a later listener can clear it.
    boolean consumed = false;
    
    Map<String, Object> map = new HashMap<>();
    // The same context map is handed to every listener, the policy manager and the save, marking
    // them as called from the fetcher.
    map.put(CONTEXT_MAILFETCHER, true);
    
    if (logger.isTraceEnabled()) {
      logger.trace("Fire MailMessage: call internal JCMS listeners");
    }   
    
    for (MailListener listener : listenerSet) {
      try {
        consumed = listener.fetchMessage(message, consumed, map);
      } catch (Exception e) {
        // A failing listener keeps the previous consumed value and does not stop the following
        // listeners.
        logger.warn("Exception during Mail Listener dispatch: "
            + Util.getClassShortName(listener), e);
      }
    }
    
    if (logger.isTraceEnabled()) {
      logger.trace("Fire MailMessage: call MailPolicyFilter");
    }    
    
    // The policy manager gets the final consumed flag and alone decides whether the message is
    // persisted.
    boolean persist = MailPolicyManager.getInstance().fetchMessage(message, consumed, map);
    if (persist) {
      
      if (logger.isTraceEnabled()) {
        logger.trace("Fire MailMessage: save it as DBMailMessage");
      }

      MailManager.getInstance().saveDBMailMessage(message, map);
    }
  }
  
  private IncomingMailListener incomingMailListener = null;
  
  public IncomingMailListener getIncomingMailListener() {
    if (incomingMailListener == null) {
      incomingMailListener = new IncomingMailListener();
    }
    return incomingMailListener;
  }
  
  public void addIncomingMailPattern(String pattern, IncomingMailListener.IncomingMailCriteria criteria) {
    getIncomingMailListener().addMailPattern(pattern, criteria);
  }
  
  public void removeIncomingMailPattern(String pattern) {
    getIncomingMailListener().removeMailPattern(pattern);
  }
  
  public static String getMessageIdQuietly(Message message) {
    if (message == null) {
      return null;
    }
    String messageId = null;
    try {
      // Uses the first Message-ID header value; if it is absent or unreadable, the folder's UID is
      // tried instead.
      messageId = Util.getString(message.getHeader("message-id"), 0, null);
    } catch (MessagingException e) {
      logger.warn("Cannot retrieve message id", e);
    }
    if (messageId == null) {
      Folder folder = message.getFolder();
      if (folder == null) {
        return null;
      }
      if (folder instanceof POP3Folder) {
        try {
          messageId = ((POP3Folder) folder).getUID(message);
        } catch (MessagingException e) {
          logger.warn("Cannot retrieve message id from folder", e);
        }
        
      } else if(folder instanceof IMAPFolder) {
          try {
              // IMAP UIDs are numeric, so they are turned into a decimal string; any other folder
              // type leaves the id null.
              messageId = Long.toString(((IMAPFolder) folder).getUID(message));
          } catch (MessagingException e) {
              logger.warn("Cannot retrieve message id from folder", e);
          }
      }
    }
    return messageId;
  }
  

  public void fetch(MailAccount account) {
    Channel channel = Channel.getChannel();

    // Returns before any transaction is opened, so there is nothing to roll back or close.
    if (account == null || !account.isEnabled() || channel.isFailSafeMode()) {
      return;
    }

    HibernateUtil.beginTransaction();
    
    try {
      transactionalFetch(account);
      
      // commit only if data writes are enabled
      if (channel != null && channel.isDataWriteEnabled()) {
        HibernateUtil.commitTransaction();
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("Data writes are disabled. Rollback Hibernate transaction.");
        }
        HibernateUtil.rollbackTransaction();
      }
      
    } catch(Throwable t) {      
      // Any Throwable is logged and rolled back but not rethrown, so the alarm thread keeps
      // running.
      logger.warn("An exception occured while fetching mail account " + account.toString() + " : " + t.getMessage() + (t.getCause() != null ? " -- " + t.getCause().getMessage() : ""), t);
      HibernateUtil.rollbackTransaction();
    } finally {
      HibernateUtil.closeSession();
    }

  }
  
  private void transactionalFetch(MailAccount account) throws Exception {
    
    List<MailMessage> dbMailMessageList = new ArrayList<>();
    
    // Handle all Incoming mail to Mail table
    
    Folder fld = null;
    try {
      // Conversion happens while the folder is open; the finally below closes it, using the
      // account's expunge setting, before any message is dispatched.
      fld = account.connect(Folder.READ_WRITE);
      
      if(logger.isDebugEnabled()) {
        logger.debug("Fetching " + fld.getMessageCount() + " messages from " + account);
      }
      
      List<Message> messages = account.fetch(fld);

      if (Util.isEmpty(messages)) {
        if(logger.isDebugEnabled()) {
          logger.debug("Message list is empty");
        }
        // An empty folder returns here, after the folder is closed, without dispatching or marking
        // anything.
        return;
      }
     
      for (Message msg : messages) {

        MailMessage dbMailMessage = MailManager.getInstance().createDBMailMessage(msg, account);
        
        if(dbMailMessage == null) {
          // Messages that MailManager cannot convert are skipped and never marked for expunge.
          continue;
        }
        
        if(logger.isTraceEnabled()) {
          logger.trace("Add MailMessage: " + dbMailMessage);
        }  
                
        dbMailMessageList.add(dbMailMessage);
      }
      
    } finally {
      account.closeQuietly(fld, account.isExpunged());
    }
    
      
    Set<String> messageIds = new HashSet<>();
    try {
   
      // Fire currentList MailMessage events
      for (MailMessage mailMessage : dbMailMessageList) {
        fireFetchMessage(account, mailMessage);
        // An id is added only after its dispatch returns, so if a dispatch throws, only the
        // messages dispatched before it are marked in the finally.
        messageIds.add(mailMessage.getMessageId());
      }

    } finally {
      // mark the dispatched messages for expunge
      account.markAsExpunge(messageIds);
    }
    
    
  }

  // Handle multi-part
  public Collection<MailMessage.Part> decodeMultipart(Message msg) throws MessagingException, IOException {
    if(msg == null) {
      return null;
    }
    
    Collection<MailMessage.Part> parts = new ArrayList<>();
    
    String messageId = getMessageIdQuietly(msg);
    // Pushes the message id onto the log4j nested diagnostic context so logging during parsing
    // carries it; the finally always pops it.
    NDC.push(messageId);
    try {
      handlePart(msg, messageId, parts);
    } finally {
      NDC.pop();
    }
    
    return parts;
  }
  
  private void handlePart(Part p, String messageId, Collection<MailMessage.Part> parts) throws MessagingException, IOException {
    
    MailMessage.Part part = new MailMessage.Part();
    part.disposition = p.getDisposition();
    part.contentType = p.getContentType();
    // Every visited node, containers included, adds an entry in depth-first order, so parts holds
    // more entries than there are attachments.
    parts.add(part);
    
    Object o = p;
    if(p instanceof Multipart) {
      Multipart mp = (Multipart)p;
      for (int i = 0, n = mp.getCount(); i < n; i++) {
        handlePart(mp.getBodyPart(i), messageId, parts);
      }
      return;
      
    } else {
      // Content that is itself a Multipart, such as a nested message body, is walked recursively
      // instead of being read as text.
      o = p.getContent();
      if(o instanceof Multipart) { //check possible nested attachment

        Multipart mp = (Multipart)o;
        for (int i = 0, n = mp.getCount(); i < n; i++) {
          handlePart(mp.getBodyPart(i), messageId, parts);
        }
        return;
      }
    }
    
    // A part with no disposition is treated as body text and decoded with the charset taken from
    // its content type.
    if(part.disposition == null) {
      try (InputStream in = p.getInputStream()) {
        part.content = IOUtils.toString(in, MailUtil.getCharset(part.contentType));
      }
      return;
    }

    try { 
      // Decodes MIME-encoded file names; if decoding fails the raw name is kept.
      part.filename = MimeUtility.decodeText(p.getFileName());
    } catch (Exception e) { 
      part.filename = p.getFileName();
    } 
    
    // A part with a disposition but no file name stays in the list with neither content nor file.
    if(Util.isEmpty(part.filename)) {
      return;
    }
    
    File tempDir = IOUtil.createTempDir(Util.buildID(messageId), null, null, false);
    // FilenameUtils.getName drops any directory part of the name, so the file is created directly
    // in the per-message temporary directory.
    File partFile = new File(tempDir, FilenameUtils.getName(part.filename));
   
    FileOutputStream fos;
    try {
      fos = new FileOutputStream(partFile);
    } catch (FileNotFoundException e) {
      logger.warn("Could not retrieved MailMessage.Part.file: " + part.filename, e); 
      // If the file cannot be opened the part keeps its name but gets no file.
      return;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("download temp file to: " + partFile.getAbsolutePath());
    }
  
    // The output stream is closed in the finally even when copying throws.
    try (InputStream in = p.getInputStream()) {
      if (in != null) {
        IOUtil.copy(in, fos);
      }
    } finally {
      IOUtil.closeQuietly(fos);
    }
    
    if(p instanceof MimePart) {
      part.contentID = ((MimePart)p).getContentID();
    }
    
    // The file is attached only after a successful copy; a copy error propagates out of
    // decodeMultipart.
    part.file = partFile;
    
  }
  
}
