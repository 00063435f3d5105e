/*
 * Holds the property keys, JHTML tag and attribute names, alert domain and name, and write-context
 * keys that the mention controller and manager share. The class cannot be instantiated.
 */
package com.daldator.jcms.mention;

public final class MentionConstants {

  private MentionConstants() {}

  public static final String MENTION_PATTERN_PROP = "mention.regexp.pattern";

  public static final String MENTION_MAIL_PREFIX_PATTERN_PROP = "mention.mail-prefix.regexp.pattern";
  
  public static final String MENTION_JHTML_TAGNAME = "mention";

  /**
   * Attribute read from each mention element of a JHTML field to get the mentioned member's id.
   */
  public static final String MENTION_JHTML_ID = "data-daldator-id";

  public static final String ENABLED_PROP = "mention.enabled.boolean";

  public static final String TYPE_PROP_PREFIX = "mention.type.";

  /**
   * A size of zero or less turns the email-prefix cache off. The manager's default is 1000.
   */
  public static final String CACHE_SIZE_PROP = "mention.member-cache.size";

  public static final String HTML_PREFIX_PROP = "mention.html.prefix";

  public static final String HTML_ICON_PREFIX_PROP = "mention.html.icon.prefix-prop";

  public static final String HTML_WHITESPACE_PREFIX_BOOLEAN_PROP = "mention.html.whitespace.prefix";
  
  public static final String ALERT_DOMAIN = "mention";

  public static final String ALERT_NAME = "notification";
  
  /**
   * Context key under which beforeWrite stores the mentioned members for afterWrite to read.
   */
  public static final String CTXT_MENTIONED_MEMBER_SET = "jcms.ctxt.mention.mentionedMemberSet";

  public static final String CTXT_MENTION_NOTIFY = "jcms.ctxt.mention.send-mention";
  
  public static final String CTXT_MENTIONED_MEMBER_FOUND = "jcms.ctxt.mention.send-mention";

}
