package com.daldator.jcms.mail.listener;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.mail.AbstractMailListener;
import com.daldator.jcms.mail.MailManager;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * This mail listener will archive mail according to pattern configured in the mail.archive.* properties.
 */
public class ArchiveMailListener extends AbstractMailListener implements JPropertiesListener {

  public static final String REVISION = "$Revision: 24263 $";

  private static final Logger logger = Logger.getLogger(ArchiveMailListener.class);

  /**
   * Patterns are loaded before registering, so the listener is usable as soon as it is built.
   */
  public ArchiveMailListener() {
    initProperties();
    Channel channel = Channel.getChannel();
    channel.addPropertiesListener(this);
  }

  /**
   * The internal map used to get properties according to mail pattern (key is the pattern, and value is a
   * ArchiveMailCriteria). This map is synchronized, to ensure it is thread safe.
   */
  Map<Pattern, ArchiveMailCriteria> patternMap = Collections.synchronizedMap(new HashMap<Pattern, ArchiveMailCriteria>());
  
  /**
   * Code map re-used when {@link #addMailPattern(String, ArchiveMailCriteria)} or
   * {@link #removeMailPattern(String)} is used.
   */
  Map<String, Pattern> codeMap = new HashMap<String, Pattern>();

  /**
   * Patterns loaded from the mail.archive.* properties, keyed by their property key.
   */
  Map<String, Pattern> propertyMap = new HashMap<String, Pattern>();
  
  /**
   * Add a pattern to put in the internal map.
   * @param pattern  The pattern to add
   * @param criteria The criteria associated with the pattern
   */
  public void addMailPattern(String pattern, ArchiveMailCriteria criteria) {
    Pattern compiledPattern;
    try {
      // Matching is case-insensitive. An invalid expression is logged and nothing is added.
      compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
      patternMap.put(compiledPattern, criteria);
      patternMap.remove(codeMap.put(pattern, compiledPattern));
    } catch (PatternSyntaxException e) {
      logger.warn(e.getMessage(), e);
    }
  }

  /**
   * Remove a pattern to the internal map.
   * @param pattern The pattern to remove
   */
  public void removeMailPattern(String pattern) {
    // Removing a pattern that was never added through addMailPattern does nothing.
    Pattern compiledPattern = codeMap.remove(pattern);
    if (compiledPattern == null) {
      return;
    }
    patternMap.remove(compiledPattern);
  }

  /**
   * @return The Map of all the patterns, key=the pattern, value=toString of its ArchiveMailCriteria
   */
  public Map<String, String> listAllPatterns() {
    Map<String, String> map = new HashMap<String, String>();
    if (Util.isEmpty(patternMap)) {
      return map;
    }
    for (Map.Entry<Pattern, ArchiveMailCriteria> entry : patternMap.entrySet()) {
      map.put(entry.getKey().pattern(), entry.getValue().toString());
    }
    return map;
  }

  /**
   * Initialize properties. It loads patterns that are defined in the properties mail.archive.*
   */
  private void initProperties() {
    // first : remove all properties pattern
    for (Pattern pattern : propertyMap.values()) {
      // Drops the patterns from the previous load first, so a reload does not accumulate stale
      // entries. Patterns added through addMailPattern stay.
      patternMap.remove(pattern);
    }
    propertyMap.clear();
    
    // 2nd : add the actual properties pattern
    Channel ch = Channel.getChannel();
    JProperties props = ch.getProperties("mail.archive.");
    if (Util.isEmpty(props)) {
      return;
    }
    String pattern;
    ArchiveMailCriteria criteria;
    Pattern compiledPattern;
    String checkName;
    Member author;
    Workspace ws;
    for (Map.Entry entry : (Set<Map.Entry>) (Set) props.entrySet()) {
      String mailKey = (String) entry.getKey();
      // A base key K holds the expression. Optional K.check, K.author and K.ws keys configure it;
      // for example, K.check=member requires an enabled sender.
      if (mailKey.endsWith(".check") || mailKey.endsWith(".author") || mailKey.endsWith(".ws")) {
        // suffixed keys are read along with their base key
        continue;
      }
      pattern = (String) entry.getValue();
      checkName = props.getProperty(mailKey + ".check");
      author = ch.getMember(props.getProperty(mailKey + ".author"));
      ws = ch.getWorkspace(props.getProperty(mailKey + ".ws"));
      // An unknown or missing check name falls back to NO_CHECK.
      criteria = new ArchiveMailCriteria(checkName, author, ws);
      try {
        compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        patternMap.put(compiledPattern, criteria);
        propertyMap.put(mailKey, compiledPattern);
      } catch (PatternSyntaxException e) {
        logger.warn(e.getMessage(), e);
      }
    }
  }

  @Override
  public void propertiesChange(JProperties jp) {
    initProperties();
  }

  /**
   * {@inheritDoc}.<br/>
   * The mail is fetched when at least one of these conditions is true :<br/>
   * <ul>
   * <li>The mail is always fetched in case of forced run ({@code forced}) is true.
   * <li>The mail is fetched when one of the pattern configured in this listener matches a recipient
   * address and :
   * <ul>
   * <li>the criteria used to fetch the mail is the NO_CHECK : the mail is always fetched.
   * <li>the sender of the message is an enabled member in the CMS.
   * </ul>
   * </ul>
   */
  @Override
  public boolean fetchMessage(MailMessage mailMessage, boolean forced, Map<String, Object> context) {
    // A forced run accepts every message without applying any criteria.
    if (forced) {
      return true;
    }
    if (Util.isEmpty(patternMap)) {
      return false;
    }
    // The first pattern that matches and passes its check decides the outcome. The order is
    // whatever the hash map yields.
    Map<Pattern, ArchiveMailCriteria> snapshot;
    synchronized (patternMap) {
      snapshot = new HashMap<Pattern, ArchiveMailCriteria>(patternMap);
    }
    for (Map.Entry<Pattern, ArchiveMailCriteria> entry : snapshot.entrySet()) {
      Pattern pattern = entry.getKey();
      ArchiveMailCriteria criteria = entry.getValue();
      String matchingRecipient = mailMessage.getMatchingRecipient(pattern);
      if (matchingRecipient == null) {
        continue;
      }
      if (criteria.check == ArchiveMailCriteria.NO_CHECK) {
        setCriteria(mailMessage, criteria);
        return true;
      }

      // non forced, we need to check Sender
      if (mailMessage.getSenderMember() == null || mailMessage.getSenderMember().isDisabled()) {
        continue;
      }

      // Counts member and non-member recipients together. For example, one member plus one
      // external address gives 2, which fails the "single" check.
      boolean hasSingleRecipient = mailMessage.getRecipientMember().size() + mailMessage.getRecipient().size() == 1;
      if (criteria.check == ArchiveMailCriteria.CHECK_IS_MEMBER_SINGLE && !hasSingleRecipient) {
        continue;
      }

      if (criteria.check == ArchiveMailCriteria.CHECK_IS_AUTHKEY) {
        String authKeySuffix = MailManager.getLocalPartSuffixAuthKey(mailMessage.getSenderMember());
        // The lowercased matched recipient must contain the sender's auth-key suffix.
        if (matchingRecipient.toLowerCase().indexOf(authKeySuffix) < 0) {
          // the recipient address does not carry the sender's authentication key
          continue;
        }
      }

      // The sender becomes the author first; setCriteria may then replace it with the configured
      // author.
      mailMessage.setAuthor(mailMessage.getSenderMember());

      if (criteria.check == ArchiveMailCriteria.CHECK_IS_MEMBER || criteria.check == ArchiveMailCriteria.CHECK_IS_MEMBER_SINGLE) {
        setCriteria(mailMessage, criteria);
        return true;
      }

      if (criteria.check == ArchiveMailCriteria.CHECK_IS_AUTHKEY) {
        setCriteria(mailMessage, criteria);
        return true;
      }
      // otherwise, the mail is fetched without applying the criteria
      return true;

    }
    return false;
  }

  protected void setCriteria(MailMessage message, ArchiveMailCriteria criteria) {
    // Configured values override only when set; null leaves the message as it is.
    if (criteria.author != null) {
      message.setAuthor(criteria.author);
    }
    if (criteria.ws != null) {
      message.setWorkspace(criteria.ws);
    }
  }

  /**
   * Small bean used as value in the pattern map.
   */
  public static class ArchiveMailCriteria {
    /**
     * check is compared with ==, so it must hold one of these constant instances, not an equal
     * Integer.
     */
    public static final Integer NO_CHECK = new Integer(0);
    public static final Integer CHECK_IS_MEMBER = new Integer(1);
    public static final Integer CHECK_IS_MEMBER_SINGLE = new Integer(2);  // message must have a single recipient
    public static final Integer CHECK_IS_AUTHKEY = new Integer(3);
    private static final Map<String, Integer> checkToInteger = new HashMap<String, Integer>() {
      {
        put("", NO_CHECK);
        put("member", CHECK_IS_MEMBER);
        put("single", CHECK_IS_MEMBER_SINGLE);
        put("authkey", CHECK_IS_AUTHKEY);
      }
    };
    private static final Map<Integer, String> integerToCheck = new HashMap<Integer, String>() {
      {
        put(NO_CHECK, "");
        put(CHECK_IS_MEMBER, "member");
        put(CHECK_IS_MEMBER_SINGLE, "single");
        put(CHECK_IS_AUTHKEY, "authkey");
      }
    };
    public Integer check = NO_CHECK;

    public Member author = null;

    public Workspace ws = null;

    public ArchiveMailCriteria(Integer check, Member author, Workspace ws) {
      this.author = author;
      this.ws = ws;
      this.check = check;
      if (check == null) {
        this.check = NO_CHECK;
      }
    }

    public ArchiveMailCriteria(String check, Member author, Workspace ws) {
      this.author = author;
      this.ws = ws;
      // A null check name is treated as "" and maps to NO_CHECK.
      this.check = checkToInteger.get(Util.getString(check, ""));
      if (this.check == null) {
        this.check = NO_CHECK;
      }
    }

    @Override
    public String toString() {
      // Produces the check name, then ";authorId" and ";wsId" for each one that is set, for
      // example "member;<author id>;<ws id>".
      StringBuffer sb = new StringBuffer(integerToCheck.get(check));
      if (author != null) {
        sb.append(";").append(author.getId());
      }
      if (ws != null) {
        sb.append(";").append(ws.getId());
      }
      return sb.toString();
    }
  }

}
