/*
 * Routes incoming mail by recipient pattern. Patterns enter one synchronized map from compiled
 * pattern to criteria from two sources: addMailPattern, tracked by alias in codeMap, and channel
 * properties under mail.incoming.rule., tracked by property key in propertyMap. The property
 * patterns are rebuilt whenever the channel properties change. fetchMessage runs only on an
 * available main-leader channel with at least one pattern. It orders a snapshot of the patterns
 * with IncomingMailPatternComparator and hands the mail to an IncomingMailFetching for the first
 * pattern that matches a recipient.
 */
package com.daldator.jcms.mail.listener;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.mail.AbstractMailListener;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * Dispatch webapp email access based upon various filters.
 */
public class IncomingMailListener extends AbstractMailListener implements JPropertiesListener {

  /**
   * Create an instance of {@link IncomingMailListener}.
   */
  public IncomingMailListener() {
    super();
    channel = Channel.getChannel();
    initProperties();
    // Registered after the first load, so later property changes call propertiesChange and rebuild
    // the property patterns.
    channel.addPropertiesListener(this);
  }

  /** Revision identifier */
  public static final String REVISION = "$Revision: 119286 $";

  private static final Logger logger = Logger.getLogger(IncomingMailListener.class);

  private static Channel channel = null; 

  /**
   * Check levels stored in IncomingMailCriteria, which maps them to and from the property strings
   * "", member, single, authkey and thread.
   */
  public final static Integer NO_CHECK = 0;
  public final static Integer CHECK_IS_MEMBER = 1;
  public final static Integer CHECK_IS_MEMBER_SINGLE = 2;
  public final static Integer CHECK_IS_AUTHKEY = 3;
  public final static Integer CHECK_IS_THREAD = 4;

  // ================================================================
  // Members
  // ================================================================

  private final Map <Pattern, IncomingMailCriteria> patternMap = Collections.synchronizedMap(new HashMap <Pattern, IncomingMailCriteria>());
  private final Map <String, Pattern> codeMap = new HashMap <String, Pattern>();
  private final Map <String, Pattern> propertyMap = new HashMap <String, Pattern>();

  public void addMailPattern(String alias, IncomingMailCriteria fetchingCriteria) {
    if (!validatePattern(alias)) {
      if (logger.isDebugEnabled()) {
        logger.debug("addMailPattern: invalid pattern: " + alias + ", criteria: " + fetchingCriteria);
      }
      return;
    }
    // A repeated alias is ignored rather than replacing its criteria; Pattern keys compare by
    // identity, so without this check each compile would add a separate patternMap entry.
    if (codeMap.containsKey(alias)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Avoid redeclaration of pattern: " + alias);
      }
      return;
    }
    try {
      // Case-insensitive, so an alias of support@.* also matches SUPPORT@; on a syntax error
      // neither map is changed.
      Pattern pattern = Pattern.compile(alias, Pattern.CASE_INSENSITIVE);
      patternMap.put(pattern, fetchingCriteria);
      codeMap.put(alias, pattern);
      if (logger.isDebugEnabled()) {
        logger.debug("Added pattern: \"" + alias + "\", with criteria: " + fetchingCriteria);        
      }
    } catch (PatternSyntaxException e) {
      logger.warn(e.getMessage(), e);
    }
  }

  private boolean validatePattern(String alias) {
    boolean result = Util.notEmpty(alias);
    if(!result && logger.isTraceEnabled()) {
      logger.trace("validatePattern: pattern must not be empty.");
    }
    return result;
  }
  
  public void removeMailPattern(String alias) {
    // Only aliases from addMailPattern are found here; property patterns live in propertyMap and
    // are removed only by a properties reload.
    Pattern pattern = codeMap.remove(alias);
    if (pattern == null) {
      return;
    }
    patternMap.remove(pattern);
    if (logger.isDebugEnabled()) {
      logger.debug("Removed incoming mail pattern: \"" + alias + "\"");      
    }
  }

  public Map <String, String> listAllPatterns() {
    Map <String, String> map = new TreeMap <String, String>();
    if (Util.isEmpty(patternMap)) {
      return map;
    }
    for (Map.Entry <Pattern, IncomingMailCriteria> e : patternMap.entrySet()) {
      // Keyed by regex source in a TreeMap, so the list is sorted, and a property pattern and an
      // added pattern with the same source text collapse into one entry.
      map.put(e.getKey().pattern(), e.getValue().toString());
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Patterns: " + Util.join(map.keySet(), ", "));      
    }
    return map;
  }

  private void initProperties() {
    // Reset any previously set config
    for (Pattern previousPattern : this.propertyMap.values()) {
      this.patternMap.remove(previousPattern);
    }
    this.propertyMap.clear();
    // Supported options for default limitations
    JProperties propertyFile = channel.getProperties("mail.incoming.rule.");
    if (Util.isEmpty(propertyFile)) {
      return;
    }
    for (Map.Entry<String, String> e : propertyFile.entrySet()) {
      String key = e.getKey();
      // Keys with these suffixes are settings of another rule, not patterns: for a pattern key K,
      // the values of K.check, K.author and K.ws give its check level, author and workspace.
      if (key.endsWith(".check") || key.endsWith(".author") || key.endsWith(".ws")) {
        continue;
      }
      String pattern = e.getValue();
      if (!validatePattern(pattern)) {
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("initProperties: invalid pattern: \"{0}\", property: \"{1}\"", pattern, e));
        }
        continue; 
      }
      String check = propertyFile.getProperty(key + ".check");
      Member author = channel.getMember(propertyFile.getProperty(key + ".author"));
      Workspace ws = channel.getWorkspace(propertyFile.getProperty(key + ".ws"));
      
      IncomingMailCriteria fetchingCriteria = new IncomingMailCriteria(check, author , ws);
      try {
        Pattern compiled = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        patternMap.put(compiled, fetchingCriteria);
        // Keyed by property key so the next reload can take every one of these patterns out of
        // patternMap again.
        propertyMap.put(key, compiled);
      } catch (PatternSyntaxException pse) {
        logger.warn(pse.getMessage(), pse);
      }
    }
  }
  
  @Override
  public void propertiesChange(JProperties props) {
    initProperties(); 
  }

  // ================================================================
  // IncomingMailCriteria
  // ================================================================

  public static class IncomingMailCriteria {

    private static final Map <String, Integer> checkToInteger = new HashMap <String, Integer>() {{
      put("", NO_CHECK);
      put("member", CHECK_IS_MEMBER);
      put("single", CHECK_IS_MEMBER_SINGLE);
      put("authkey", CHECK_IS_AUTHKEY);
      put("thread", CHECK_IS_THREAD);
    }};
    
    private static final Map <Integer, String> integerToCheck = new HashMap <Integer, String>() {{
      put(NO_CHECK, "");
      put(CHECK_IS_MEMBER, "member");
      put(CHECK_IS_MEMBER_SINGLE, "single");
      put(CHECK_IS_AUTHKEY, "authkey");
      put(CHECK_IS_THREAD, "thread");
    }};
    
    public Integer check = NO_CHECK;
    public Member author = null;
    public Workspace ws = null;

    public IncomingMailCriteria(Integer check, Member author, Workspace ws) {
      this.author = author;
      this.ws = ws;
      this.check = check;
      if (check == null) {
        this.check = NO_CHECK;
      }
    }

    public IncomingMailCriteria(String check, Member author, Workspace ws) {
      this.author = author;
      this.ws = ws;
      this.check = checkToInteger.get(Util.getString(check, ""));
      // A value missing from checkToInteger leaves null here and becomes NO_CHECK; for example
      // "Member" is not found, since lookups are case-sensitive.
      if (this.check == null) {
        this.check = NO_CHECK;
      }
    }

    /**
     * Shallow copy: the author and workspace references are shared with the source criteria.
     */
    public IncomingMailCriteria(IncomingMailCriteria previous) {
      this.author = previous.author;
      this.check = previous.check;
      this.ws = previous.ws;
    }

    @Override
    public String toString() {
      // Produces the check string followed by the author id and workspace id when set, e.g.
      // member;<author id>;<workspace id>, or an empty string for NO_CHECK with neither.
      StringBuffer ret = new StringBuffer(integerToCheck.get(check));
      if (this.author != null) {
        ret.append(";").append(this.author.getId());
      }
      if(this.ws != null) {
        ret.append(";").append(this.ws.getId());        
      }
      return ret.toString();
    }
  }

  @Override
  public boolean fetchMessage(MailMessage mail, boolean processed, Map <String, Object> params) {
    // A mail already handled by an earlier listener is reported as handled without any pattern
    // matching.
    if (processed) {
      return true;
    }
    if (!validateContext()) {
      return false;
    }
    TreeSet <Pattern> toProcess = new TreeSet <Pattern>(new IncomingMailPatternComparator());
    Map <Pattern, IncomingMailCriteria> snapshot;
    // The copy is made while holding the synchronized map's lock, as iterating it requires;
    // matching then runs on the snapshot, so concurrent adds or reloads cannot disturb it.
    synchronized (patternMap) {
      snapshot = new HashMap <Pattern, IncomingMailCriteria>(patternMap);
    }
    toProcess.addAll(snapshot.keySet());
    if (logger.isDebugEnabled()) {
      logger.debug("Patterns to iterate: " + Arrays.asList(toProcess.toArray()));      
    }
    for (Pattern pattern : toProcess) {
      IncomingMailCriteria criteria = snapshot.get(pattern);
      if (criteria == null) {
        throw new IllegalStateException("No " + IncomingMailCriteria.class.getSimpleName() + " does match this Pattern: " + pattern.pattern());
      }
      IncomingMailFetching fetching = new IncomingMailFetching(pattern, mail, criteria);
      // Only the first pattern matching a recipient is used: its processCriterias result is final
      // even when false, and later patterns are not tried.
      if (fetching.isMatchingRecipient()) {
        return fetching.processCriterias();
      }
    }
    return false;
  }

  protected boolean validateContext() {
    // All three must hold; on a non-leader node or with an empty pattern map, this listener leaves
    // every mail unprocessed.
    return channel.isAvailable() && 
           channel.isMainLeader() && 
           Util.notEmpty(patternMap);
  }

}
