/*
 * Holds one email as a Content: sender and recipients (as raw strings and as Members), text and
 * HTML bodies, attachments, threading ids and extra headers. A received javax.mail Message is
 * copied in by setMessage, which also decodes its parts into Part objects. On create or update,
 * performBeforeWrite strips the sender's auth key suffix from the addresses and turns part files
 * into FileDocuments. For sending, send runs the policy hooks and MailManager adjustments, builds
 * one message (or one per To address) through buildMessage and fillMessageContent, and can mail a
 * delivery summary back to the sender. Replies and threads are found through MailManager using
 * messageId, inReplyTo and thread.
 */
package com.daldator.jcms.mail;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.upload.FileUploadOptions;
import com.daldator.jstore.BasicStorable;
import com.daldator.util.DateUtil;
import com.daldator.util.Enumerator;
import com.daldator.util.MailUtil;
import com.daldator.util.ReverseComparator;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 *
 * The MailMessage is a Content that encapsualte a mail and associated data.
 *
 * It also provides plenty of accessors to fields belonging to the original message such as
 * To, Cc, Bcc, From, ReplyTo, Subject...
 * 
 * To addresses are stored as Set of String and Set of Member.
 * To simplify the use of these  collection, the class provide add methods such as addTo(Member) and addTo(String)
 * 
 * When the message is created by JCMS (constructor MailMessage()) some default value are set up like 
 * channel.senderFullEmail for the from field
 * 
 *
 * @see Content
 */
public class MailMessage extends Content {

  /**
   * Shared by every instance and by the sending thread; skipped parts, skipped uploads and send
   * failures are logged here as warnings.
   */
  private static final Logger logger = Logger.getLogger(MailMessage.class);
  public static final String  REVISION = "$Revision: 135994 $";
  /**
   * Separator used by MailMessage to write the TO or CC field in String mode
   */
  public static final String SEP = ",";
  
  /** Dynamic data message id. */
  public static final String DB_MESSAGE_ID         = "messageId";
  /** Dynamic data message from. */
  public static final String DB_MESSAGE_FROM        = "from";
  /** Dynamic data message to. */
  public static final String DB_MESSAGE_TO         = "to";
  /** Dynamic data message cc. */
  public static final String DB_MESSAGE_CC         = "cc";
  /** Dynamic data message bcc. */
  public static final String DB_MESSAGE_BCC         = "bcc";
  /** Dynamic data message replyTo. */
  public static final String DB_MESSAGE_REPLYTO       = "replyTo";
  /** Dynamic data message in reply to. */
  public static final String DB_MESSAGE_INREPLYTO     = "inReplyTo";
  /** Dynamic data message references. */
  public static final String DB_MESSAGE_REFERENCES     = "references";
  /** Dynamic data message subject. */
  public static final String DB_MESSAGE_SUBJECT      = "subject";
  /** Dynamic data message account. */
  public static final String DB_MESSAGE_ACCOUNT       = "account";
  /** Dynamic data message thread. */
  public static final String DB_MESSAGE_THREAD       = "thread";
  
  /**
   * Field initializers run even for this empty constructor, so the sender defaults to the
   * channel's sender address, the recipient sets start empty and the priority starts at 3.
   */
  public MailMessage () { }
  
  /**
   * Fields declared below are transient and are not copied by super; each one gets its initializer
   * default after super returns.
   */
  public MailMessage (Publication pub) {
    super(pub);
  }
  
  public MailMessage (MailMessage message) {
    super(message);
  }
  
  /**
   * Field initializers run before this body, so setMessage overwrites the default sender, the
   * recipients and the priority with values read from the received message. Failures while reading
   * headers or decoding parts propagate to the caller.
   */
  public MailMessage (Message message) throws IOException, MessagingException {
    setMessage(message);
  }
  
  /**
   * The account name is stored in thread, not in account; getOrigin reads it back from thread.
   */
  public MailMessage (String account) { 
    setOrigin(account);
  }
  
  /**
   * Read from the channel at construction time. setMessage or setFrom(String) replace it, and a
   * non-empty fromMember full email takes precedence over it when the message is built.
   */
  private transient String                from        = channel.getSenderFullEmail();
  /**
   * Address strings are kept apart from the Member sets below. The LinkedHashSet keeps insertion
   * order and drops exact duplicates. getIAQuietly merges each string set with its Member set,
   * putting members first.
   */
  private transient Set<String>           to          = new LinkedHashSet<String>();
  private transient Set<String>           cc          = new LinkedHashSet<String>();
  private transient Set<String>           bcc         = new LinkedHashSet<String>();
  /**
   * An empty string counts as unset: getReplyToIA returns null when this and replyToMember are
   * both empty.
   */
  private transient String                replyTo     = ""; 
  private transient Member                fromMember  = null;
  private transient Set<Member>           toMember    = new LinkedHashSet<Member>();
  private transient Set<Member>           ccMember    = new LinkedHashSet<Member>();
  private transient Set<Member>           bccMember    = new LinkedHashSet<Member>();
  private transient Member                replyToMember = null;
  /**
   * Each document becomes an attachment part when the message is built. performBeforeWrite also
   * adds documents created from the files of a received message.
   */
  private transient Set<FileDocument>     attachements = new LinkedHashSet<FileDocument>();
  private transient String                contentText;
  private transient String                contentHtml;
  private transient String                account;
  /**
   * 3 is the neutral value: buildMessage writes an X-Priority header only for 1, 2, 4 or 5.
   */
  private transient int                   priority  = 3;
  private transient Date                  sentDate;
  private transient Date                  receivedDate;
  private transient Date                  expires;
  private transient String                messageId;
  private transient String                inReplyTo;
  /**
   * Filled from the received references header, split on ", " by setMessage.
   */
  private transient Set<String>           references  = new LinkedHashSet<String>();
  /**
   * Also used as the origin: setOrigin and the account constructor write the account name here,
   * and the sending thread is named after it.
   */
  private transient String                thread;
  
  /**
   * When true, send builds one message per To address, and each of them repeats the full Cc and
   * Bcc lists.
   */
  private transient boolean               sendOneMailPerRecipient = false;
  /**
   * When true, send mails a summary of the delivered and failed To addresses to the sender address
   * after sending.
   */
  private transient boolean               sendAcknowledge = false;
  /**
   * Added to the multipart/alternative next to the text and HTML parts; null entries are skipped
   * there.
   */
  private transient BodyPart[]            customBodyParts = null;
  
  // Additionnal headers
  private transient Map<String, String>   headersMap     = new HashMap<String, String>();

  /**
   * The subject is stored as the Content title, so setSubject and setTitle write the same value.
   */
  public String getSubject(){ return getTitle(); }
  public String getOrigin(){ return getThread(); }
  public String getFrom(){ return from; }
  public Set<String> getTo(){ return to; }
  public Set<String> getCc(){ return cc; }
  public Set<String> getBcc(){ return bcc; }
  public String getReplyTo(){ return replyTo; }
  public Member getFromMember(){ return fromMember; }
  /**
   * Returns the live set itself, so the addTo(Member) methods change it in place.
   */
  public Set<Member> getToMember(){ return toMember; }
  /**
   * @param create  Should be <code>true</code>.
   */
  public Set<Member> getToMember(boolean create){ return toMember; }
  public Set<Member> getCcMember(){ return ccMember; }
  /**
   * @param create  Should be <code>true</code>.
   */
  public Set<Member> getCcMember(boolean create){ return ccMember; }
  public Set<Member> getBccMember(){ return bccMember; }
  /**
   * @param create  Should be <code>true</code>.
   */
  public Set<Member> getBccMember(boolean create){ return bccMember; }
  public Member getReplyToMember(){ return replyToMember; }
  /**
   * Get the member associated to the field ReplyTo, or the field From otherwise
   */
  public Member getSenderMember(){
    // A null replyToMember falls back to fromMember, which may itself be null.
    return getReplyToMember() != null ? getReplyToMember() : getFromMember();
  }
  /** Set of {@link FileDocument} */
  public Set<FileDocument> getAttachements(){ return attachements; }
  /**
   * @param create  Should be <code>true</code>.
   */
  public Set<FileDocument> getAttachements(boolean create){ return attachements; }
  public String getContentText(){ return contentText; }
  public String getContentHtml(){ return contentHtml; }
  public String getAccount(){ return account; }
  public int getPriority(){ return priority; }
  public Date getSentDate(){ return sentDate; }
  public Date getReceivedDate(){ return receivedDate; }
  public Date getExpires(){ return expires; }
  public String getMessageId(){ return messageId; }
  public String getInReplyTo(){ return inReplyTo; }
  public Set<String> getReferences(){ return references; }
  public String getThread(){ return thread; }
  public BodyPart[] getCustomBodyParts(){ return customBodyParts; }
  
  public void setSubject(String subject){ setTitle(subject); }
  public void setOrigin(String account){ setThread(account); }
  public void setFrom(String from){ this.from = from; }
  public void setTo(Set<String> to){ this.to = to; }
  public void setCc(Set<String> cc){ this.cc = cc; }
  public void setBcc(Set<String> bcc){ this.bcc = bcc; }
  public void setReplyTo(String replyTo){ this.replyTo = replyTo; }
  public void setFromMember(Member fromMember){ this.fromMember = fromMember; }
  public void setToMember(Set<Member> toMember){ this.toMember = toMember; }
  public void setCcMember(Set<Member> ccMember){ this.ccMember = ccMember; }
  public void setBccMember(Set<Member> bccMember){ this.bccMember = bccMember; }
  public void setReplyToMember(Member replyToMember){ this.replyToMember = replyToMember; }
  public void setAttachements(Set<FileDocument> s){ this.attachements = s; }
  public void setContentText(String contentText){ this.contentText = contentText; }
  public void setContentHtml(String contentHtml){ this.contentHtml = contentHtml; }
  public void setAccount(String account){ this.account = account; }
  /**
   * Sets the priority; null resets it to 3, values outside 1..5 are ignored.
   */
  public void setPriority(Integer priority){
    if (priority == null) {
      this.priority = 3;
    } else if (priority >= 1 && priority <= 5 ) {
      this.priority = priority;
    }
  }
  public void setSentDate(Date sentDate){ this.sentDate = sentDate; }
  public void setReceivedDate(Date receivedDate){ this.receivedDate = receivedDate; }
  public void setExpires(Date expires){ this.expires = expires; }
  public void setMessageId(String messageId){ this.messageId = messageId; }
  public void setInReplyTo(String inReplyTo){ this.inReplyTo = inReplyTo; }
  public void setReferences(Set<String> s){ this.references = s; }
  public void setThread(String thread){ this.thread = thread; }
  public void setCustomBodyParts(BodyPart[] bodyPart){ this.customBodyParts = bodyPart; }
  public void setSendOneMailPerRecipient(boolean send){ this.sendOneMailPerRecipient = send; }
  public void setSendAcknowledge(boolean send){ this.sendAcknowledge = send; }
  
  //
  // Methods to return InternetAddress []
  //
  
  public InternetAddress[] getFromIA() { 
    // Always a one-element array. getFirstFromIA picks fromMember's full email first, then the
    // from string, then the channel's sender address.
    return new InternetAddress[]{getFirstFromIA()}; 
  }
  
  public InternetAddress[] getToIA() { 
    // Returns null rather than an empty array when no To address is set.
    return getIAQuietly(getTo(), getToMember()); 
  }
  
  public InternetAddress[] getCcIA() { 
    return getIAQuietly(getCc(), getCcMember()); 
  }
  
  public InternetAddress[] getBccIA() { 
    return getIAQuietly(getBcc(), getBccMember()); 
  }
  
  public InternetAddress[] getReplyToIA() { 
    // Returning null here makes buildMessage skip setReplyTo, so the outgoing message carries no
    // Reply-To header.
    if(Util.isEmpty(getReplyTo()) && Util.isEmpty(getReplyToMember())) {
      return null;
    }
    // If replyToMember is set but its full email is empty and replyTo is empty, getFirstIA falls
    // back to the channel's sender address.
    return new InternetAddress[]{getFirstIA(getReplyTo(), getReplyToMember())}; 
  }
  
  //
  // Accessors for TO, CC, BCC, FROM
  //
  
  public MailMessage setTo(String addr) { 
    // Replaces the whole To set instead of appending: "a@host,b@host" is split on SEP into two
    // entries, and any earlier To strings are dropped.
    setTo(Util.getHashSet(Util.split(addr, SEP))); 
    return this; 
  }
  
  public MailMessage setCc(String addr) { 
    setCc(Util.getHashSet(Util.split(addr, SEP))); 
    return this; 
  }
  
  public MailMessage setBcc(String addr) { 
    setBcc(Util.getHashSet(Util.split(addr, SEP))); 
    return this; 
  }
  
  public MailMessage setFrom(Member member) { 
    setFromMember(member); 
    return this;
  }
   
  public MailMessage setTo(Member member) { 
    // Replaces the To members with a one-element set holding member; the address strings are
    // untouched.
    setToMember(Util.getHashSet(new Member[]{member}));
    return this;
  }
  
  public MailMessage setCc(Member member) { 
    setCcMember(Util.getHashSet(new Member[]{member}));
    return this;
  }
  
  public MailMessage setBcc(Member member) { 
    setBccMember(Util.getHashSet(new Member[]{member}));
    return this;
  }
  
  public MailMessage setReplyTo(Member member) {
    setReplyToMember(member);
    return this;
  }
  
  /**
   * Adds to the current set in place and returns this for chaining, as in
   * msg.addTo("a@host").addCc("b@host").
   */
  public MailMessage addTo(String address) {
    Set<String> set = getTo();
    set.add(address);
    setTo(set);
    return this;
  }
  
  public MailMessage addCc(String address) {
    Set<String> set = getCc();
    set.add(address);
    setCc(set);
    return this;
  }
  
  public MailMessage addBcc(String address) {
    Set<String> set = getBcc();
    set.add(address);
    setBcc(set);
    return this;
  }
  
  public MailMessage addTo(Member member) {
    // The flag is not read; the call returns the live member set, so adding a Member that is
    // already present leaves the set unchanged.
    Set<Member> members = getToMember(true);
    members.add(member);
    setToMember(members);
    return this;
  }
  
  public MailMessage addCc(Member member) {
    Set<Member> members = getCcMember(true);
    members.add(member);
    setCcMember(members);
    return this;
  }
  
  public MailMessage addBcc(Member member) {
    Set<Member> members = getBccMember(true);
    members.add(member);
    setBccMember(members);
    return this;
  }
  
  public MailMessage addTo(Set<Member> set) {
    Set<Member> members = getToMember(true);
    // Merges every member of set into the existing To members instead of replacing them.
    members.addAll(set);
    setToMember(members);
    return this;
  }
  
  public MailMessage addCc(Set<Member> set) {
    Set<Member> members = getCcMember(true);
    members.addAll(set);
    setCcMember(members);
    return this;
  }
  
  public MailMessage addBcc(Set<Member> set) {
    Set<Member> members = getBccMember(true);
    members.addAll(set);
    setBccMember(members);
    return this;
  }
  
  /**
   * Appends to the live attachment set; the same FileDocument added twice is kept once.
   */
  public MailMessage addAttachements(FileDocument fd) {
    Set<FileDocument> fds = getAttachements(true);
    fds.add(fd);
    setAttachements(fds);
    return this;
  }
  
  public MailMessage addAttachements(Set<FileDocument> fds) {
    Set<FileDocument> fileDocuments = getAttachements(true);
    fileDocuments.addAll(fds);
    setAttachements(fileDocuments);
    return this;
  }
  
  /** Retrieve all mail recipient (To, Cc, Bcc). */
  public Set<String> getRecipient(){
    // Covers only the address strings; Member recipients are returned by getRecipientMember.
    return Util.unionSet(getTo(), getCc(), getBcc());
  }

  /** Retrieve all mail recipient member (To, Cc, Bcc). */
  public Set<Member> getRecipientMember(){
    return Util.unionSet(getToMember(), getCcMember(), getBccMember());
  }
  
  /** Get field sendOneMailPerRecipient. */
  public boolean getSendOneMailPerRecipient() { return sendOneMailPerRecipient; }
  
  /** Get field sendAcknowledge. */
  public boolean getSendAcknowledge() { return sendAcknowledge; } 

  /** No abstract for MailMessage. */
  @Override
  public String getAbstract(String md, boolean allowWords){ return ""; }

  /**
   * Returns the first recipient that matches the specified filter.  Recipient are searched first in To, Cc and Bcc lists, then in To, Cc
   * and Bcc Member lists.
   * 
   * Filter is case insensitive.
   */
  public String getMatchingRecipient(String filter){
    // A null filter throws here. Both sides are lowercased and the match is by substring, so
    // "ALICE" matches "Alice@host". A matching string recipient is returned before any Member is
    // checked.
    filter = filter.toLowerCase();

    Set recipient;
    if(((recipient = getRecipient()) != null)){
      for(Iterator iter = recipient.iterator(); iter.hasNext();){
        String curRecipient = (String) iter.next();
        
        if(curRecipient.toLowerCase().indexOf(filter) >= 0){
          return curRecipient;
        }
      }
    }
    
    Set recipientMember;
    if(((recipientMember = getRecipientMember()) != null)){
      for(Iterator iter = recipientMember.iterator(); iter.hasNext();){
        Member curRecipientMember = (Member) iter.next();
        // Members are matched on their full email, which is also the value returned.
        String curRecipient = curRecipientMember.getFullEmail();
        
        if(curRecipient.toLowerCase().indexOf(filter) >= 0){
          return curRecipient;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first recipient that matches the specified pattern.  Recipient are searched first in To, Cc and Bcc lists, then in To, Cc
   * and Bcc Member lists.
   * 
   * Pattern and field case takes the case of the actual request.
   */
  public String getMatchingRecipient(Pattern pattern){
    // Uses find, so the pattern needs to match only part of an address. Case sensitivity comes
    // from the pattern's own flags, not from this method.
    Set recipient;
    if(((recipient = getRecipient()) != null)){
      for(Iterator iter = recipient.iterator(); iter.hasNext();){
        String curRecipient = (String) iter.next();
        
        if(pattern.matcher(curRecipient).find()){
          return curRecipient;
        }
      }
    }
    
    Set recipientMember;
    if(((recipientMember = getRecipientMember()) != null)){
      for(Iterator iter = recipientMember.iterator(); iter.hasNext();){
        Member curRecipientMember = (Member) iter.next();
        String curRecipient = curRecipientMember.getFullEmail();
        
        if(pattern.matcher(curRecipient).find()){
          return curRecipient;
        }
      }
    }
    return null;
  }
  
  /**
   * Return the sender as an InternetAddress (Member, or Mail).
   */
  public InternetAddress getFirstFromIA(){
    return getFirstIA(getFrom(), getFromMember());
  }

  /**
   * Factorisation method for factory of InternetAddress from String (plain or formatted) or Member.
   */
  protected InternetAddress getFirstIA(String mail, Member member){
    // Order of choice: a non-empty member with a non-empty full email, then mail, then the
    // channel's sender. For example, a member with an empty full email plus mail "x@host" yields
    // "x@host".
    String value;
    if(Util.notEmpty(member) && Util.notEmpty(value = member.getFullEmail())){
      return MailUtil.getIAQuietly(value);
    }
    if(Util.notEmpty(mail)){
      return MailUtil.getIAQuietly(mail);
    }
    return MailUtil.getIAQuietly(channel.getSenderFullEmail());
  }
  
  /**
   * Return the Member to send the mail to, if only to one Member has indeed been provided.  Otherwise return null.
   */
  public Member getSingleRecipient(){
    // Any Cc or Bcc, whether string or member, rules out a single recipient.
    if(Util.notEmpty(getCcMember()) || Util.notEmpty(getCc())){
      return null;
    }
    if(Util.notEmpty(getBccMember()) || Util.notEmpty(getBcc())){
      return null;
    }
    
    Set toMember = getToMember();
    // Also null when any To string exists, even if there is exactly one To member.
    if(Util.isEmpty(toMember) || toMember.size() > 1 || 
        Util.notEmpty(getTo())){
      return null;
    }
    
    // Reached only when the To members hold exactly one Member and every other recipient set is
    // empty.
    return (Member) toMember.iterator().next();
  }
  
  
  protected InternetAddress [] getIAQuietly(Set<String> to, Set<Member> toMember) {
    try  {
      // Members are added before strings. Addresses equal under InternetAddress.equals collapse
      // into one, so the same address given as a member and as a string appears once.
      Set<InternetAddress> iaSet = new LinkedHashSet<InternetAddress>();
      iaSet.addAll(MailManager.getIAFromMemberSet(toMember));
      iaSet.addAll(MailUtil.getIAFromMailSet(to));
      // An empty result gives null, which buildMessage passes to setRecipients and
      // buildOneMessageForEach checks for before looping.
      if(!Util.notEmpty(iaSet)) {
        return null;
      }
      return iaSet.toArray(new InternetAddress[iaSet.size()]);
    } catch(MessagingException me) {
      logger.warn(me.getMessage(), me);
    }
    return null;
  }
  
  /**
   * Never returns null: a null or empty array gives an empty set. Null entries are skipped, and
   * each remaining entry is cast to InternetAddress.
   */
  protected Set<String> getAddressSet(Address [] addresses) {
    Set<String> res =new LinkedHashSet<String>();
    if(Util.isEmpty(addresses)) {
      return res;
    }
    for(int i =0; i < addresses.length; i++) {
      if(addresses[i] != null) {
        // toUnicodeString keeps the display name and decodes any encoded words, so an entry reads
        // like "Name <a@host>".
        res.add(((InternetAddress)addresses[i]).toUnicodeString());
      }
    }
    return res;
  }
  
  /**
   * Null when the array has no usable entry; otherwise the first address in array order.
   */
  protected String getFirstAddress(Address [] addresses) {
    Set<String> addrSet = getAddressSet(addresses);
    if(Util.notEmpty(addrSet)) {
      return addrSet.iterator().next();
    }
    return null;
  }
  
  public MailMessage setContentHtmlFromJsp(String jspDisplay, 
                                       Member sender, 
                                       String lang,
                                       HashMap<Object, Object> tags, 
                                       HashMap<Object, Object> commonParam) {
    // The page is rendered by MailManager into the HTML body, replacing any previous HTML content;
    // returns this for chaining.
    setContentHtml(MailManager.buildContentFromJsp(jspDisplay, sender, lang, tags, commonParam));
    return this;
  }
  
  
  public MailMessage setContentTextFromJsp(String jspDisplay, 
                                       Member sender, 
                                       String lang,
                                       HashMap<Object, Object> tags, 
                                       HashMap<Object, Object> commonParam) {
    setContentText(MailManager.buildContentFromJsp(jspDisplay, sender, lang, tags, commonParam));
    return this;
  }
  
  //
  // Headers
  //
  public void addHeader(String key, String value) {
    // Keys are exact header names; putting the same key again replaces its value. addHeaders
    // copies every entry into each message that buildMessage produces.
    headersMap.put(key, value);
  }
  
  public String getHeader(String key) {
    return headersMap.get(key);
  }
  
  public void removeHeader(String key) {
    headersMap.remove(key);
  }
  
  //
  // Save the received mail (decoded or not) as Message
  //
  protected transient Message             message     = null;
  /**
   * Header name to value, filled by setMessage. A header that occurs more than once keeps only the
   * last value read, because put overwrites earlier ones.
   */
  protected transient Map<String, Object> receivedHeaders = null;
  /**
   * Decoded parts of the received message; findContent reads the bodies from them and
   * buildDocUploadInfo reads the attachment files.
   */
  protected transient Collection<Part>    multiparts   = null;
  
  /**
   * These stay null for a MailMessage that was not built from a received Message.
   */
  public Message  getTemporaryMessage(){ return message; }
  public Collection<Part> getTemporaryMultiparts(){ return multiparts; }
  public Map<String, Object> getTemporaryHeaders(){ return receivedHeaders; }
  
  /**
   * Construct the MailMessage with the specified Message.
   */
  protected void setMessage(Message tuMessage) throws MessagingException, IOException {
    // The received Message is kept for getTemporaryMessage and for the part decoding below.
    message = tuMessage;
    setSubject(message.getSubject());
    // Replaces the channel default with the first From address, or with null when the message has
    // none.
    setFrom(getFirstAddress(message.getFrom()));
    setTo(getAddressSet(message.getRecipients(Message.RecipientType.TO)));
    setCc(getAddressSet(message.getRecipients(Message.RecipientType.CC)));
    setBcc(getAddressSet(message.getRecipients(Message.RecipientType.BCC)));
    setReplyTo(getFirstAddress(message.getReplyTo()));
    // The message id is what getMailMessageReplies searches for in other messages' In-Reply-To.
    setMessageId(MailFetcher.getMessageIdQuietly(message));
    // In-Reply-To is the link getTreeParent follows to find the parent message.
    setInReplyTo(Util.getString(message.getHeader("in-reply-to"), 0, null));
    setReferences(Util.getHashSet(Util.split(Util.getString(message.getHeader("references"), 0, null)
        , ", ")));
    setSentDate(message.getSentDate());
    setReceivedDate(message.getReceivedDate());
    // The value passes through setPriority, so a missing or out-of-range priority keeps the
    // current value, 3 after construction.
    setPriority(MailUtil.getPriority(message));
    
    // A new map on every call, so headers from an earlier setMessage do not carry over.
    receivedHeaders = new HashMap<String, Object>();        
    for (Enumerator e = new Enumerator(message.getAllHeaders() );e.hasNext();){
      Header h = (Header) e.next();
      receivedHeaders.put(h.getName(), h.getValue()) ;
    }
    
    // Decoding must run before the two findContent calls, which only read multiparts.
    multiparts = MailManager.getInstance().getMailFetcher().decodeMultipart(message);
    // A missing body is stored as "" rather than null. A part typed "TEXT/PLAIN; charset=UTF-8"
    // matches here because findContent lowercases the part type.
    setContentText(Util.getString(findContent("text/plain"), ""));
    setContentHtml(Util.getString(findContent("text/html"), ""));
  }


  /**
   * Returns the content of the first part whose content and type are both non-null and whose
   * lowercased type contains contentType. Only the part type is lowercased, so the argument must
   * be lowercase already.
   */
  private String findContent(String contentType) {
    if(Util.isEmpty(multiparts)) {
      return null;
    }
    for(Part part : multiparts) {
      if(part.content == null || part.contentType == null) {
        continue;
      }
      if(part.contentType.toLowerCase().indexOf(contentType) >= 0) {
        return part.content;
      }        
    }
    return null;
  }

  /**
   * Code configuring JStore dynamic fields from the specified MailMessage fields
   */
  @Override
  protected void performBeforeWrite(int  actionType, Member  user, Map context) {
    // Action types 0 and 1 (create and update) get the address cleaning and attachment handling
    // below; every other action goes straight to the parent implementation.
    switch (actionType) {
      case 0: // create
      case 1: // update
        break;
      default:
        super.performBeforeWrite(actionType, user, context);
        return;
    }

    // remove AuthKey from mail addresses
    String authKey = MailManager.getLocalPartSuffixAuthKey(getSenderMember());
    // The sets are cleaned in place, so the stored To, Cc and Bcc change before the parent write
    // runs.
    cleanLocalPartSuffixAuthKey(getTo(), authKey);
    cleanLocalPartSuffixAuthKey(getCc(), authKey);
    cleanLocalPartSuffixAuthKey(getBcc(), authKey);

    // Add uploaded docs
    Collection<DocUploadInfo> dui = buildDocUploadInfo();
    if(Util.isEmpty(dui)) {
      super.performBeforeWrite(actionType, user, context);
      return;
    }
    Set<FileDocument> docs = new LinkedHashSet<FileDocument>();

    Set<FileDocument> curDocs = getAttachements();

    for(DocUploadInfo doc : dui){
      // A status above 1 counts as a failed upload; the file is logged and skipped, and the other
      // files continue.
      if (doc.getStatus() > 1) {
        logger.warn("Skipping File: " + doc.getOriginalFileName() + " Status: " + doc.getStatusMessage(Channel.getChannel().getLanguage()));
        continue;
      }
      // The document class is the first one the user may create in this workspace for the file's
      // content type; when no document results, the file is skipped.
      FileDocument fd = doc.getFileDocument(FileDocument.getFirstDocumentClassAuthorized(user, getWorkspace(), doc.getContentType()));
      if(fd == null) {
        logger.warn("Skipping File: " + doc.getOriginalFileName() + " FileDocument is null");
        continue;
      }

      boolean update = false;

      // On update, a new file whose original name exactly matches an existing attachment replaces
      // that attachment's file. Its thumbnails are cleared and its update instance is used instead
      // of a new document. Only the first match is used.
      if(actionType == OP_UPDATE) {
        for (Iterator<FileDocument> iter = curDocs.iterator(); iter.hasNext();) {
          FileDocument curDoc = iter.next();
          if (curDoc.getOriginalFilename().equals(doc.getOriginalFileName())) {
            FileDocument updateInstance = (FileDocument) curDoc.getUpdateInstance();
            updateInstance.deleteThumbnails(); // Reset thumbnails
            IOUtil.moveFile(doc.getFile(), updateInstance.getFile());
            fd = updateInstance;
            update = true;
            break;
          }
        }
      }    
      
      // Content type, author and workspace are copied onto both new and updated documents.
      fd.setContentType(doc.getContentType());
      fd.setAuthor(getAuthor());
      fd.setWorkspace(getWorkspace());

      // Only new documents get a fresh upload date; updated ones keep theirs.
      if (!update) {
        fd.setUploadDate(fd.generateUploadDate());
      }
      
      // Updated documents go through the update check, new ones through the create check. A failed
      // check skips only this file.
      ControllerStatus status = update ? fd.checkUpdate(user, context) : fd.checkCreate(user, context);
      if(status.hasFailed() ) {
        logger.warn("Skipping File: " + doc.getOriginalFileName() + " ControllerStatus: " + status.getMessage(Channel.getChannel().getLanguage()));
        continue;
      }
      
      if (!update) {
        fd.performCreate(user, context);
      } else {
        fd.performUpdate(user, context);
      }

      docs.add(fd);
    }

    // Added before the parent write so the mail is stored together with its attachments; documents
    // already present are not added twice.
    addAttachements(docs);
    
    super.performBeforeWrite(actionType, user, context);
  }

  /**
   * Removes the first occurrence of authKey from each address. With authKey "-abc", "Bob-ABC@host"
   * is lowercased, "-abc" is found at index 3, and the result is "Bob@host". Only the address is
   * lowercased, so a key containing uppercase letters never matches.
   */
  private void cleanLocalPartSuffixAuthKey(Set<String> addresses, String authKey) {
    if(addresses == null) {
      return;
    }
    
    // The results are collected first and then copied back, so callers holding this set see the
    // change. Two addresses that become equal after cleaning merge into one.
    Set<String> res = new LinkedHashSet<String>();
    int pos = 0;
    for(String addr : addresses) {
      pos = addr.toLowerCase().indexOf(authKey);
      if(pos >= 0) {
        addr = addr.substring(0, pos) + addr.substring(pos + authKey.length());
      }
      res.add(addr);
    }
    addresses.clear();
    addresses.addAll(res);
  }

  /**
   * Returns null when there are no parts, otherwise a list that may be empty. Parts without a
   * content type or a file are skipped.
   */
  private Collection<DocUploadInfo> buildDocUploadInfo() {
    if (Util.isEmpty(multiparts)) {
      return null;
    }

    Collection<DocUploadInfo>  docs = new ArrayList<DocUploadInfo>();
    
    for (Part part : multiparts) {
      if (part.contentType == null) {
        continue;
      }

      if (part.file == null) {
        continue;
      }

      try {

        // A content type that cannot be parsed throws here and the part is skipped by the catch
        // below. The base type drops parameters, so "image/png; name=a.png" uploads as
        // "image/png".
        ContentType ctType = new ContentType(part.contentType);
        DocUploadInfo dui = new DocUploadInfo();
        // Store doc in file field
        dui.doUpload (part.file
            , FileUploadOptions.getFileDocumentUploadOptions()
            .setContentType(ctType.getBaseType()));
        // keep a reference for later fd creation
        docs.add(dui);
      } catch (Exception e) {
        // Any exception from the upload is logged with this same message, so the logged text is
        // not only about the content type.
        logger.warn("Skipping File, Wrong ContentType: " + part.contentType);
      }
    }

    return docs;
  }

  /**
   * A decoded part of a received mail.
   */
  public static class Part {
    /**
     * Public fields, filled by the fetcher's decodeMultipart; content holds decoded text and file
     * holds saved binary data.
     */
    public String disposition;
    public String contentType;
    public String contentID;
    public String content;
    public String filename;
    public File   file;

    /**
     * A null content type counts as "", so this and isTextHtml return false for it.
     */
    public boolean isTextPlain() {
      return Util.getString(contentType, "").toLowerCase().indexOf("text/plain") >= 0;
    }

    public boolean isTextHtml() {
      return Util.getString(contentType, "").toLowerCase().indexOf("text/html") >= 0;
    }

    /**
     * The disposition is compared ignoring case, and a null disposition is neither attachment nor
     * inline.
     */
    public boolean isAttachement(){ return disposition != null && disposition.equalsIgnoreCase("attachment"); }
    public boolean isInline(){ return disposition != null && disposition.equalsIgnoreCase("inline"); }
  }
  
  //
  // Method to add file during mail editing
  //
  
  protected transient Map<File,String> fileMap = null;
  /**
   * Measured by send from just before the policy hook to just after the acknowledgement, in
   * milliseconds.
   */
  protected transient long duration;
  protected static final int ASCII_WIDTH = 70;
  
  /**
   * Null until the first addFile call.
   */
  public Map<File, String> getFileMap(){ return fileMap; }

  public MailMessage addFile(File file) {
    addFile(file, null);
    return this;
  }
  
  /**
   * A null cid makes fillMessageContent build the Content-ID from the file name. Adding the same
   * File again replaces its cid. The map is a HashMap, so the order of these parts in the message
   * is not fixed.
   */
  public MailMessage addFile(File file, String cid) {
    fileMap = fileMap != null ? fileMap : new HashMap<File, String>();
    fileMap.put(file, cid);
    return this;
  }
  
  protected Message buildOneMessageForAll() throws MessagingException {
    // One message carries every To address, together with the same Cc and Bcc.
    return buildMessage(getToIA());
  }
  
  /**
   * Returns an empty array when there is no To address. Otherwise each To address gets its own
   * message, and every message repeats the Cc and Bcc lists.
   */
  protected Message [] buildOneMessageForEach() throws MessagingException {
    List<Message> list = new ArrayList<Message>();
    InternetAddress [] tos = getToIA();
    if(Util.notEmpty(tos)) {
      for (InternetAddress ia : tos) {
        list.add(buildMessage(new InternetAddress[]{ia}));
      }
    }
    return list.toArray(new Message[list.size()]); 
  }
  
  private Message buildMessage(InternetAddress [] tos) throws MessagingException {
    MimeMessage message = new MimeMessage(MailUtil.getSession());
    
    int priority = getPriority();
    // The range check repeats the one in setPriority; the default 3 adds no header.
    if(priority >= 1 && priority <= 5 && priority != 3) {
      message.addHeader("X-Priority", priority + "");
    }

    if (expires != null) {
      // Written as an RFC 822 date only when an expiry has been set.
      message.addHeader("Expires", DateUtil.formatRfc822Date(expires));      
    }
    
    message.setFrom(getFirstFromIA());
    // A null subject is sent as "". The UTF-8 charset lets JavaMail encode non-ASCII subjects.
    message.setSubject(Util.getString(getSubject(), ""), "UTF-8");
    // The Date header is the build time; the sentDate field is not used here.
    message.setSentDate(new Date());

    // JavaMail removes a recipient header when given null, so a field with no addresses is left
    // out of the message.
    message.setRecipients(Message.RecipientType.TO, tos);
    message.setRecipients(Message.RecipientType.CC, getCcIA());
    message.setRecipients(Message.RecipientType.BCC, getBccIA());
    
    // Custom headers are appended after the standard ones; since addHeader appends, a custom
    // header with a standard name appears twice.
    addHeaders(message);
    
    fillMessageContent(message);
    
    // Reply-To is set last and only when a reply address or member exists.
    if (getReplyToIA() != null) {
      message.setReplyTo(getReplyToIA());
    }
    return message;
  }
  
  protected void addHeaders(Message message) throws MessagingException {
    // Entries are written in HashMap order, which is not fixed.
    if( Util.notEmpty(headersMap)) {
      for(Map.Entry<String,String> e: headersMap.entrySet()) {
        message.addHeader(e.getKey(), e.getValue());
      }
    }
  }
  
  /**
   * Layout rules: text alone, with no HTML, attachments, mapped files or custom parts, becomes a single
   * text/plain body. Otherwise text, HTML and custom parts go into a multipart/alternative. When
   * attachments or mapped files exist, that alternative is wrapped as the first part of a
   * multipart/mixed and the files follow it. With no text, HTML, files or custom parts at all, the
   * message gets no content.
   */
  protected void fillMessageContent(Message message) throws MessagingException  {
    
    // Get mail contents
    String text    = getContentText();
    // HTML may already have been rewritten by send before the message is built.
    String html    = getContentHtml();
    BodyPart [] bp = getCustomBodyParts();

    // Each flag is computed once; the branches below choose the layout from them.
    boolean hasAttachements  = Util.notEmpty(getAttachements());
    boolean hasFileMap       = Util.notEmpty(fileMap);    
    boolean hasTxtOrHtml     = Util.notEmpty(text) || Util.notEmpty(html);
    boolean hasCustomBodyPar = Util.notEmpty(bp);
    boolean useMixedOnly     = hasFileMap || hasAttachements;

    // Text only
    if(Util.notEmpty(text)
        && Util.isEmpty(html)
        && !useMixedOnly
        && !hasCustomBodyPar) {
      // format=flowed marks the text as flowed plain text, the same parameter used for the text
      // part inside multipart bodies.
      message.setContent(text, "text/plain; charset=UTF-8; format=flowed");
      return;
    }
    
    
    // Build extended multipart with file
    MimeMultipart multiMixed = new MimeMultipart("mixed");
    MimeMultipart multiAlt   = new MimeMultipart("alternative");
    
    // With HTML only and no files, the alternative holds just the HTML part. With custom parts
    // only and no files, the alternative holds just those parts.
    if (hasTxtOrHtml || hasCustomBodyPar) {
      
      // Add mail content
      if(Util.notEmpty(text)) {
        MimeBodyPart txt = new MimeBodyPart();
        txt.setContent(text, "text/plain; charset=UTF-8; format=flowed");
        multiAlt.addBodyPart(txt);
      }
      if(Util.notEmpty(html)) {
        MimeBodyPart h = new MimeBodyPart();
        h.setContent(html, "text/html; charset=UTF-8");
        multiAlt.addBodyPart(h);
      }
      // Add custom body part
      if (hasCustomBodyPar) {
        for(BodyPart part: getCustomBodyParts()) {
          if(part != null) {
            multiAlt.addBodyPart(part);
          }          
        }
      }
      // The alternative is wrapped in one body part so that it becomes the first part of the mixed
      // container, ahead of the files added below.
      if (useMixedOnly) {
        MimeBodyPart t = new MimeBodyPart();
        t.setContent(multiAlt);
        multiMixed.addBodyPart(t);
      }
    } else if (hasCustomBodyPar) {
      for(BodyPart part: getCustomBodyParts()) {
        multiMixed.addBodyPart(part);
      }
    }
    
    // Add filedocument as attachements
    if (hasAttachements) {
      // Null documents and documents whose file is missing on disk are skipped. The Content-ID
      // comes from the original file name through Util.buildID, but the attachment name is the
      // stored file's name, which can differ.
      for (FileDocument fd: getAttachements()) {
        if(fd == null) {
          continue;
        }
        File file = fd.getFile();
        if(!file.exists()) {
          continue;
        }
        new MimeBodyPart();
        MimeBodyPart bodyPart = new MimeBodyPart();
        bodyPart.setDataHandler(getDataHandler(file));
        // The id is wrapped in angle brackets, the form Content-ID values take.
        bodyPart.setHeader("Content-ID", "<" + Util.buildID(fd.getOriginalFilename()) + ">");
        bodyPart.setFileName(file.getName());
        bodyPart.setDisposition("attachment");
        multiMixed.addBodyPart(bodyPart);
      }
    }
    
    // Add file with ContentID mapping
    if (hasFileMap) {
      // Entries with a null file or a file missing on disk are skipped. A given cid becomes the
      // Content-ID, so HTML can refer to the file as cid:value. The part is still marked as an
      // attachment.
      for (Map.Entry<File, String> entry : fileMap.entrySet()) {
        if(entry == null || entry.getKey() == null) {
          continue;
        }
        File file = entry.getKey();
        if(!file.exists()) {
          continue;
        }
        
        new MimeBodyPart();
        MimeBodyPart bodyPart =new MimeBodyPart();
        bodyPart.setDataHandler(getDataHandler(file));
        
        if (Util.notEmpty(entry.getValue())) {
          bodyPart.setHeader("Content-ID", "<" + entry.getValue() + ">");
        } else {
          bodyPart.setHeader("Content-ID", "<" + Util.buildID(file.getName()) + ">");          
        }
        bodyPart.setFileName(file.getName());
        bodyPart.setDisposition("attachment");
        multiMixed.addBodyPart(bodyPart);
      }
    }
    
    // When there is no text, HTML, file or custom part at all, no content is set on the message.
    if ( hasTxtOrHtml || hasFileMap || hasAttachements || hasCustomBodyPar) {
      message.setContent(useMixedOnly ? multiMixed : multiAlt);
    } 
  }
  
  /**
   * A null file gives a null handler, which adds an empty data handler to the part.
   */
  protected DataHandler getDataHandler(File file) throws MessagingException {
    if (file == null) return null;
    try {
      // ics files are read as UTF-8 text and sent as text/calendar
      if ("ics".equalsIgnoreCase(IOUtil.getExtension(file))) {
        // An .ics file is read as UTF-8 text and sent with type text/calendar; any other file is
        // typed by FileDataSource from its name.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"))) {
          String contents = IOUtils.toString(reader);
          return new DataHandler(new ByteArrayDataSource(contents, "text/calendar"));
        }
      } else {
        return new DataHandler(new FileDataSource(file));        
      }
    } catch (FileNotFoundException e) {
      logger.error(e.getMessage(), e);
      // Read failures are logged and rethrown as MessagingException, so building and sending the
      // message fails instead of dropping the file.
      throw new MessagingException(e.getMessage(), e);
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      throw new MessagingException(e.getMessage(), e);
    }
  }
  
  /** Return send duration in ms. */
  public long getDuration() { return duration; }

  public void send() throws MessagingException {
    send(null);
  }
  
  public void send(java.util.HashMap<String,Object> ctxt) throws MessagingException {
    // The duration covers the policy hook, content rewriting, building, sending and the
    // acknowledgement.
    long t = System.currentTimeMillis();
    
    //
    // BeforeSend Mail
    //
    ctxt = ctxt != null ? ctxt : new HashMap<String,Object>();
    // Default headers are added before the policy check, so policy filters see them.
    MailManager.addDefaultHeaders(this, ctxt);
    // A false result cancels the send: nothing is built or sent, duration is not updated and
    // afterSendMail is not called.
    if(!MailPolicyManager.getInstance().beforeSendMail(this, ctxt)) {
      if(logger.isDebugEnabled()) logger.debug("Mail " + this + " was cancelled by PolicyFilter");
      return;
    }
    
    // These calls change this object's fields, including the HTML body, before buildMessage reads
    // them.
    MailManager.improveMailMessageConformity(this, ctxt);
    setContentHtml(MailManager.replaceRelativeUrlsWithAbsoluteUrls(getContentHtml()));
    MailManager.addAuthKeyToImagesSrc(this, ctxt);
        
    Set<Message> sent     = new HashSet<Message>();    
    Collection<Message> failed = null;
    
    // In single-message mode, a message with no recipient is not sent but stays in sent, and
    // failed stays null.
    if(!sendOneMailPerRecipient) {
      Message message = buildOneMessageForAll();
      sent.add(message);
      if(MailUtil.hasRecipient(message)) {
        failed = MailUtil.sendMessage(message, false);
        if(failed != null) {
          sent.removeAll(failed);
        }        
      }
    } else {
      // Every per-address message starts in sent; those returned as failed are removed from it.
      Message [] messages = buildOneMessageForEach();
      Util.addAll(messages, sent);
      failed = MailUtil.sendMessages(messages, true);
      if(failed != null) {
        sent.removeAll(failed);
      }
    }
    
    // Runs before duration is recorded, so the duration in the summary is the value from any
    // earlier send, 0 on the first one.
    if(sendAcknowledge){
      sendAcknowledge(sent, failed);
    }
    
    duration = System.currentTimeMillis() - t;

    //
    // AfterSend Mail
    //
    MailPolicyManager.getInstance().afterSendMail(this, ctxt);
    
  }
  
  /** Send MailMessage in Thread. */
  public void sendInThread() {
    sendInThread(null);
  }
  
  /** Send MailMessage in Thread. */
  public void sendInThread(HashMap<String,Object> ctxt) {
    // The thread is a daemon, so it does not keep the JVM alive. With origin "support" its name is
    // "MailMessageThread 'support'".
    MailMessageThread mmt = new MailMessageThread(this, ctxt);
    Thread thread = new Thread(mmt, "MailMessageThread" + 
        (Util.isEmpty(getOrigin()) ? "" : (" '" + getOrigin() + "'")));
    thread.setDaemon(true);
    thread.start();
}
  
  /**
   * Runs send on the worker thread; a MessagingException is logged and not passed back to the
   * caller of sendInThread.
   */
  private static class MailMessageThread implements Runnable {
    MailMessage message;
    HashMap<String,Object> ctxt;
    
    MailMessageThread(MailMessage message, HashMap<String,Object> ctxt) {
      this.message = message;
      this.ctxt    = ctxt;
    }

    @Override
    public void run(){
      try {
        message.send(ctxt);
      } catch (MessagingException e) {
        logger.warn("An exception occured while sending mail", e);
      }
    }
  }
  
  /**
   * The summary lists To addresses only. Delivered ones come from the sent messages, failed ones
   * join the addresses MailManager finds invalid with the To addresses of failed messages.
   */
  protected void sendAcknowledge(Collection<Message> sent, Collection<Message> failed) {
    TreeSet<String> sentSet   = MailUtil.getRecipientSet(sent, Message.RecipientType.TO);
    TreeSet<String> failedSet = (TreeSet<String>) Util.unionSet(
        MailManager.getInvalidEmailSet(getTo(), getToMember()), 
        MailUtil.getRecipientSet(failed, Message.RecipientType.TO));
    
    // Subject and body come from the channel's localized properties, with the channel name,
    // counts, address lists, duration and SMTP host and port as arguments.
    String subject = JcmsUtil.glp(channel.getLanguage(), "msg.edit-mail.ack.subject",  channel.getName(), getSubject());
    String content = JcmsUtil.glp(channel.getLanguage(), "msg.edit-mail.ack.content"
        , "" + sentSet.size(), 
          ( sentSet.isEmpty() ? "" : ("   * " + Util.join(sentSet.iterator() 
              , "\n   * ")))
        , "" + failedSet.size(), 
          (failedSet.isEmpty() ? "" : ("   * " + Util.join(failedSet.iterator()
              , "\n   * ")))
        , DateUtil.formatDuration(duration, Channel.getChannel().getLocale())
        , Util.getString(channel.getProperty("mail.smtp.host", ""), "")
        , Util.getString(channel.getProperty("mail.smtp.port", "25"), "")
        , getSubject()
        , getContentText());
    // getAddress drops any display name. The summary is sent from and to that bare sender address.
    String email = getFirstFromIA().getAddress();
    try {
      MailUtil.sendMail(email, email, subject, content);
      if(logger.isDebugEnabled()) logger.debug("*** Mail Acknowledge send to " + email);
    } catch(Exception e) {
      // A failure to send the summary is only logged and does not affect the main send.
      logger.warn("An exception occured while sending acknowledge mail", e);
    }
  }
  
  // TreeNode Implementation

  /**
   * @see com.daldator.util.TreeNode#getTreeParent()
   */
  @Override
  public TreeNode getTreeParent() {
    // The parent is the stored message whose message id equals this message's In-Reply-To.
    return MailManager.getInstance().getDBMailMessage(getInReplyTo());
  }
  
  /**
   * @see com.daldator.util.TreeNode#getTreeChildren()
   */
  @Override
  public Collection<? extends TreeNode> getTreeChildren() {
    return getMailMessageReplies();
  }

  /**
   * Return replies to this MailMessage. MailMessage are replies if their 'InReplyTo' header matches this MailMessage message id.
   * 
   */
  public Collection<? extends MailMessage> getMailMessageReplies() {
    // Children are the stored messages whose In-Reply-To equals this message id.
    return MailManager.getInstance().getDBMailMessageReplies(getMessageId());
  }
  
  /**
   * Return all MailMessage of the current thread, sorted by reverse sent date. If no thread is set, the children of the root of the
   * tree formed by MailMessage are returned.
   * 
   */
  public Collection<MailMessage> getMailMessageThread() {
    // Sorted newest first by sent date, then by creation date. Because this is a TreeSet, two
    // messages that compare equal collapse into one.
    ReverseComparator cdate         = new ReverseComparator(new SentDateComparator<MailMessage>());
    Set<MailMessage> allReplies     = new TreeSet<MailMessage>(cdate);
    
    String thread = getThread();
    // With a thread name, the thread is loaded from MailManager; otherwise the tree is walked from
    // its root and every child found is collected.
    if (Util.notEmpty(thread)) {
      allReplies.addAll(MailManager.getInstance().getDBMailMessageThread(thread));
    } else {
      MailMessage root = (MailMessage) getTreeRoot();
      Util.getAllChildren(root, allReplies);
    }
    
  
    return allReplies;
    
  }
  
  /**
   * Compares MailMessage by sent date, then by creation date.
   */
  public static class SentDateComparator<T extends MailMessage> extends BasicStorable.CdateComparator<T> {
    
    public SentDateComparator(){
      super();
    }

    @Override
    public int compare(T o1, T o2) {
      // Nulls sort before any message and two nulls are equal; getMailMessageThread reverses this
      // order.
      if (o1 == null) {
        return o2 == null ? 0 : -1;
      }
      
      if (o2 == null) {
        return +1;
      }
      
      // Messages with equal sent dates fall back to the creation date comparison of the parent
      // comparator.
      int compareDate = BasicStorable.CdateComparator.compareDate(o1.getSentDate(), o2.getSentDate());
      if (compareDate != 0) {
        return compareDate;
      }

      return super.compare(o1, o2);
    }

  }
  
  /**
   * Return true if the first recipient address of the current mail contains the sender dynamic part of the AuthKey used in the sender
   * field.
   */
  public boolean checkAuthKey(){
    // Uses fromMember, whereas performBeforeWrite uses the sender member (reply-to first).
    String senderAuthKeyPart = MailManager.getLocalPartSuffixAuthKey(getFromMember());
    // Only the first To string is checked; To members are ignored, and no To string gives false.
    String firstToAddr = (String) Util.getFirst(getTo());
    
    if (firstToAddr == null) {
      return false;
    }
    
    // Only the address is lowercased, so the key part must already be lowercase to be found.
    firstToAddr = firstToAddr.toLowerCase();
    
    return firstToAddr.indexOf(senderAuthKeyPart) >= 0;
  }
  
}
