/*
 * Models one incoming mail account and drives its connect and fetch cycle. getMailAccount builds
 * an account from mail.account.<name>.* properties, and the constructor loads per-account state
 * from a .prop file under the channel data path: last fetch date, fetch count and the IDs queued
 * for deletion. connect opens the store and the configured folder with Session properties derived
 * from host, port, protocol and SSL. fetch then reads the folder, flags queued messages as
 * deleted, leaves them out of the result and saves the state. markAsExpunge queues IDs for a later
 * fetch, and closeQuietly closes the folder and its store.
 */
package com.daldator.jcms.mail;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.JProperties;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;

import org.apache.log4j.Logger;

public class MailAccount {

  public static final String REVISION = "$Revision: 107554 $";

  /**
   * Logger
   */
  private static final Logger logger = Logger.getLogger(MailAccount.class);

  /**
   * Also names the per-account .prop file and is the key for getDBMailMessageCount.
   */
  protected String   name;                             // mail.properties prefix

  protected String   label;

  // Account fields

  protected String   host;
  protected int      port;
  /**
   * The full constructor appends s when ssl is set, so imap becomes imaps; the value names the
   * JavaMail store and prefixes the Session property keys.
   */
  protected String   protocol;
  protected String   login;
  protected String   password;
  protected String   mbox;
  protected String   schedule;
  /**
   * getMailAccount overwrites this from the .enabled key after construction, because the
   * constructor takes no enabled argument.
   */
  protected boolean  enabled        = true;
  /**
   * When false, expunged() never flags a message and keeps every message that has an ID.
   */
  protected boolean  expunge        = true;
  protected boolean  ssl            = true;
  protected Member   author;
  protected Workspace ws;

  // Properties
  protected JProperties properties = new JProperties();
  /**
   * Milliseconds at the start of the last fetch; 0 until a fetch runs or the .prop file supplies a
   * value.
   */
  protected long     fetchDate      = 0;
  protected int      fetchCount     = 0;
  /**
   * Message IDs queued for deletion on a fetch; loaded from and saved to the .prop file.
   */
  protected Set<String>  expungeSet;

  public MailAccount() {
  }

  /**
   * loadProperties runs last because the .prop file path is built from name.
   */
  public MailAccount(String name, String label, Member author, Workspace ws, String host, int port, String protocol, String login,
      String password, String mbox, String schedule, boolean expunge, boolean ssl) {
    this.name = name;
    this.label = label;
    this.host = host;
    this.port = port;
    this.protocol = protocol + (ssl ? "s" : "");
    this.login = login;
    this.password = password;
    this.mbox = mbox;
    this.schedule = schedule;
    this.author = author;
    this.ws = ws;
    this.expunge = expunge;
    this.ssl = ssl;
    loadProperties();
  }

  /**
   * Instantiate a new MailAccount from property file
   * 
   * @param label
   * @param name
   * @param p
   * @return
   *         created account or null if corresponding name parameters cannot be found
   */
  public static MailAccount getMailAccount(String label, String name, LangProperties p) {
    // Returns null, before touching the channel, when any argument is empty.
    if (Util.isEmpty(label) || Util.isEmpty(name) || Util.isEmpty(p)) {
      return null;
    }

    Channel channel = Channel.getChannel();
    String host =     p.getProperty(          "mail.account." + name + ".host",     "");
    int port =        p.getIntegerProperty(   "mail.account." + name + ".port",     0);
    String protocol = p.getProperty(          "mail.account." + name + ".protocol", "");
    String login =    p.getProperty(          "mail.account." + name + ".login",    "");
    String pwd =      p.getProperty(          "mail.account." + name + ".password", "");
    // The stored password value goes through Util.reveal before it reaches the account.
    pwd = Util.reveal(pwd);
    String mbox =     p.getProperty(          "mail.account." + name + ".mbox",     "");
    String schedule = p.getProperty(          "mail.account." + name + ".schedule", "");
    boolean expunge = p.getBooleanProperty(   "mail.account." + name + ".expunge",  true);
    boolean iSSL =    p.getBooleanProperty(   "mail.account." + name + ".imapssl",  false);
    // imapssl serves only as the default for ssl, so an explicit ssl key wins; imapssl=true with
    // no ssl key gives ssl true.
    boolean ssl =     p.getBooleanProperty(   "mail.account." + name + ".ssl",      iSSL);

    // The author id defaults to the default admin's id, and an id that resolves to no member also
    // falls back to the default admin.
    Member a = channel.getMember(p.getProperty("mail.account." + name + ".author", channel.getDefaultAdmin().getId()));
    if (a == null) {
      a = channel.getDefaultAdmin();
    }

    // The workspace uses the same fallback: an unset or unknown id gives the default workspace.
    Workspace ws = channel.getWorkspace(p.getProperty("mail.account." + name + ".ws", channel.getDefaultWorkspace().getId()));
    if (ws == null) {
      ws = channel.getDefaultWorkspace();
    }

    MailAccount account = new MailAccount(name, label, a, ws, host, port, protocol, login, pwd, mbox, schedule, expunge, ssl);
    account.enabled = p.getBooleanProperty("mail.account." + name + ".enabled", true);
    
    return account;
  }

  /**
   * Resolves mail/<name>.prop under the channel data path and creates it, with parent directories,
   * when absent so that loading finds a file. A creation failure is only logged, and the File is
   * still returned.
   */
  protected File getPropertyFile() {
    String propPath = Channel.getChannel().getDataPath("mail/" + name + ".prop");
    File f = new File(propPath);
    if (!f.exists()) {
      try {
        f.getParentFile().mkdirs();
        f.createNewFile();
      } catch (IOException e) {
        logger.warn("Exception while creating property file: " + propPath, e);
      }
    }
    return f;
  }

  /**
   * Missing keys give a fetch date and count of 0. An IOException from load is logged, and none of
   * the three fields is assigned.
   */
  protected void loadProperties() {
    try {
      properties.load(getPropertyFile());
      fetchDate = properties.getLongProperty("mail.account.fetch-date", 0);
      fetchCount = properties.getIntegerProperty("mail.account.fetch-count", 0);
      // The stored ID list becomes the expunge set through Util.getTreeSet.
      expungeSet = Util.getTreeSet(properties.getStringArrayProperty("mail.account.expunge-ids", null));
    } catch (IOException e) {
      logger.warn("Exception while loading properties of account " + name, e);
    }
  }

  protected void saveProperties() {
    try {
      properties.setProperty("mail.account.fetch-date", "" + fetchDate);
      properties.setProperty("mail.account.fetch-count", "" + fetchCount);
      // IDs are written as "@|" followed by the set joined with "|"; for example, IDs a and b in
      // that iteration order give "@|a|b".
      properties.setProperty("mail.account.expunge-ids", "@|" + Util.join(expungeSet, "|"));
      properties.updateAndSave(getPropertyFile());
    } catch (IOException e) {
      logger.warn("Exception while saving properties of account " + name, e);
    }
  }

  /**
   * Fetch the messages of the given Fodler
   * 
   * @param folder
   *                 the folder to fetch
   * @return
   *         the list of messages fetch
   * @throws MessagingException
   */
  public List<Message> fetch(Folder folder) throws MessagingException {
    // The date is stamped before doFetch, so it marks the start of the fetch. If doFetch throws,
    // saveProperties is skipped and the new values stay only in memory.
    fetchDate = System.currentTimeMillis();
    fetchCount = 0;
    List<Message> messages = doFetch(folder);
    fetchCount = messages != null ? messages.size() : 0;
    saveProperties();
    return messages;
  }

  /**
   * Fetch the messages of the given Fodler
   * 
   * @param folder
   *                 the folder to fetch
   * @return
   *         the list of messages fetch
   * @throws MessagingException
   */
  protected List<Message> doFetch(Folder folder) throws MessagingException {
    // Returns the folder's messages except those that expunged() excludes: queued ones, which it
    // flags as deleted, and any message without an ID.
    Message[] messages = folder.getMessages();
    FetchProfile fp = new FetchProfile();
    fp.add(FetchProfile.Item.ENVELOPE);
    fp.add(FetchProfile.Item.CONTENT_INFO);
    fp.add(UIDFolder.FetchProfileItem.UID);
    // Envelope, content info and UID are prefetched in one batch before the per-message ID reads
    // below.
    folder.fetch(messages, fp);

    Set<String> toBeExpungedSet = new HashSet<String>();
    List<Message> ret = new ArrayList<Message>();

    for (int i = 0; i < messages.length; i++) {
      String msgID = MailFetcher.getMessageIdQuietly(messages[i]);
      if (msgID != null) {
        toBeExpungedSet.add(msgID);
      }
      if (!expunged(messages[i], msgID)) {
        ret.add(messages[i]);
      }
    }
    // Runs after the loop, by which point expunged() has already removed the IDs it flagged from
    // expungeSet.
    expungeSet = Util.interSet(expungeSet, toBeExpungedSet);
    
    return ret;
  }

  @Deprecated
  public Properties getPorperties() {
    return getProperties();
  }
  
  public Properties getProperties() {
    // System properties serve as defaults, so mail settings set there still apply unless they are
    // overridden below.
    Properties p = new Properties(System.getProperties());
    // Keys follow the stored protocol, for example mail.imaps.host for imaps.
    p.setProperty("mail." + protocol + ".host", host);
    p.setProperty("mail." + protocol + ".port", "" + port);

    // used by the javax API to define a timeout for connect() ; the default value is unlimited.
    p.setProperty("mail." + protocol + ".connectiontimeout", "5000");   // 5s

    // used by the javax API to define a timeout for (each) read(); the default value is unlimited.
    p.setProperty("mail." + protocol + ".timeout", "5000");             // 5s

    if (ssl) {
      // With ssl, the socket is built by SSLSocketFactory, and fallback false stops a retry on a
      // plain socket when the SSL connection fails.
      p.setProperty("mail." + protocol + ".socketFactory.class",    "javax.net.ssl.SSLSocketFactory");
      p.setProperty("mail." + protocol + ".socketFactory.fallback", "false");
    }
    // Do not fetch parts of the email lazily.
    p.setProperty("mail." + protocol + ".partialfetch", "false");

    return p;
  }

  public Session getSession() {
    // A null authenticator is passed; the credentials are supplied in connect() instead.
    return Session.getInstance(getProperties(), null);
  }

  public Store connect() throws NoSuchProviderException, MessagingException {
    Store store = getSession().getStore(protocol);
    store.connect(host, login, password);
    return store;
  }

  /**
   * Opens the store, then the mbox folder in the given Folder mode. A missing folder becomes a
   * MessagingException, so it shares the cleanup path: that path closes the store, logs any close
   * failure and rethrows the original error.
   */
  public Folder connect(int mode) throws NoSuchProviderException, MessagingException {
    Store store = connect();
    Folder folder;
    try {
      folder = store.getFolder(mbox);
      if (folder == null || !folder.exists()) {
        throw new MessagingException("Cannot connect to folder: " + mbox);
      }
      folder.open(mode);
    } catch (MessagingException e) {
      try {
        store.close();
      } catch (MessagingException e2) {
        logger.warn(e2.getMessage(), e2);
      }
      throw e;
    }
    return folder;
  }

  /**
   * Closes the folder, passing expunge so that true removes messages flagged as deleted, then
   * closes its store even if the folder close failed. Errors are only logged, and a null folder is
   * ignored.
   */
  public void closeQuietly(Folder folder, boolean expunge) {
    if (folder == null)
      return;
    try {
      folder.close(expunge);
    } catch (MessagingException e) {
      logger.warn(e.getMessage(), e);
    }
    try {
      folder.getStore().close();
    } catch (MessagingException e) {
      logger.warn(e.getMessage(), e);
    }
  }

  /**
   * True means the message is left out of the fetch result. A null message or ID gives true;
   * expunge off, or an ID that is not queued, gives false. A queued ID is flagged as deleted,
   * dropped from the set and gives true. If setFlag fails, the error is logged, the ID stays
   * queued and the message is still left out.
   */
  protected boolean expunged(Message msg, String msgID) {
    if (msg == null || msgID == null)
      return true;

    if (!expunge)
      return false;

    try {
      if (!expungeSet.contains(msgID)) {
        return false;
      }
      msg.setFlag(Flags.Flag.DELETED, true);
      expungeSet.remove(msgID);
    } catch (MessagingException e) {
      logger.warn(e.getMessage(), e);
    }

    return true;
  }

  /**
   * Queued IDs are flagged as deleted by the next fetch that finds them in the folder, and they
   * reach the .prop file when that fetch saves.
   */
  public void markAsExpunge(Set<String> ids) {
    expungeSet.addAll(ids);
  }

  public String toString() {
    return "[name:" + name + ", label: '" + label + "', host:" + host + ", port:" + port + ", protocol:" + protocol + ", login:'"
        + login + "', mbox:" + mbox + "]";
  }

  public boolean isEnabled() {
    return enabled;
  }
  
  /**
   * The count comes from MailManager, keyed by this account's name.
   */
  public int getDBMailMessageCount() {
    return MailManager.getInstance().getDBMailMessageCount(name);
  }

  public Date getLastFetchDate() {
    // Before any fetch, a fetchDate of 0 yields the epoch.
    return new Date(fetchDate);
  }

  public int getLastFetchCount() {
    return fetchCount;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public Member getAuthor() {
    return author;
  }

  public void setAuthor(Member author) {
    this.author = author;
  }

  public Workspace getWorkspace() {
    return ws;
  }

  public void setWorkspace(Workspace ws) {
    this.ws = ws;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    // Stored as given; unlike the constructor, this setter appends no s for ssl.
    this.protocol = protocol;
  }

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public void setPassword(String pwd) {
    this.password = pwd;
  }

  public String getMbox() {
    return mbox;
  }

  public void setMbox(String mbox) {
    this.mbox = mbox;
  }

  public String getSchedule() {
    return schedule;
  }

  public void setSchedule(String schedule) {
    this.schedule = schedule;
  }

  public boolean isExpunged() {
    return expunge;
  }

  public void setExpunge(boolean expunge) {
    this.expunge = expunge;
  }

  public boolean isSSL() {
    return ssl;
  }

  public void setSSL(boolean ssl) {
    // Changes only the socket factory settings in getProperties; protocol keeps its current value.
    this.ssl = ssl;
  }

  /**
   * @deprecated Use {@link #isSSL()} instead.
   */
  @Deprecated
  public boolean isImapSSL() {
    return ssl;
  }
  
  /**
   * @deprecated Use {@link #setSSL(boolean)} instead.
   */
  @Deprecated
  public void setImapSSL(boolean iSSL) {
    this.ssl = iSSL;
  }

}
