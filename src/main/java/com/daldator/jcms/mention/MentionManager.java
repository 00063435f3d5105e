package com.daldator.jcms.mention;

import static com.daldator.jcms.mention.MentionConstants.ALERT_DOMAIN;
import static com.daldator.jcms.mention.MentionConstants.ALERT_NAME;
import static com.daldator.jcms.mention.MentionConstants.CACHE_SIZE_PROP;
import static com.daldator.jcms.mention.MentionConstants.HTML_ICON_PREFIX_PROP;
import static com.daldator.jcms.mention.MentionConstants.HTML_PREFIX_PROP;
import static com.daldator.jcms.mention.MentionConstants.HTML_WHITESPACE_PREFIX_BOOLEAN_PROP;
import static com.daldator.jcms.mention.MentionConstants.MENTION_JHTML_ID;
import static com.daldator.jcms.mention.MentionConstants.MENTION_JHTML_TAGNAME;
import static com.daldator.jcms.mention.MentionConstants.MENTION_MAIL_PREFIX_PATTERN_PROP;
import static com.daldator.jcms.mention.MentionConstants.MENTION_PATTERN_PROP;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The MentionManager is the entry point of the mention feature
 * <p>
 * It contains: <br>
 * - the regex used to parse the mentions <br>
 * - mention-ready Fields by type
 * </p>
 */
public final class MentionManager implements JPropertiesListener {

  // SINGLETON
  private static final MentionManager SINGLETON = new MentionManager();

  private static final Logger LOGGER = Logger.getLogger(MentionManager.class);

  private final Channel CHANNEL = Channel.getChannel();
  
  private Pattern mentionPattern;
  
  private Pattern mentionMailPrefixPattern;
  
  private String  mentionMailPrefixRegex;
  
  public Map<TypeEntry,List<TypeFieldEntry>> mentionableTFEByTypeMap;
  
  // Properties
  private boolean isMentionEnabled;
  
  private String htmlPrefix;
  
  private String iconPrefixProp;
  
  private boolean whiteSpacePrefix;
  
  private String mentionHtmlPrefix;
  
  /**
   * Cache that maps an email prefix (the part before @) to a member id.
   */
  private Map<String, String> memberMailPrefixCache;



  private MentionManager() {
    init();
  }

  public static MentionManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initProperties();
    initMentionableFieldsByTypeMap();
    // Default capacity is 1000 entries.
    final int cacheSize = CHANNEL.getIntegerProperty(CACHE_SIZE_PROP, 1_000);
    if (cacheSize > 0) {
      // Access-ordered map with eviction gives LRU behaviour: with size 1000, adding a 1001st
      // prefix drops the least recently used one. It is synchronized because the singleton is
      // shared between threads.
      memberMailPrefixCache = Collections.synchronizedMap(new LinkedHashMap<String, String>(cacheSize, .75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, String> eldest) {
          return size() > cacheSize;
        }
      });
    }
    else {
      memberMailPrefixCache = null;
    }
    // On a property change, initProperties runs again and the mentionable field map is built if it
    // was not yet; the cache size keeps its startup value.
    CHANNEL.addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties props) {
    initProperties();
    if (mentionableTFEByTypeMap == null) {
      initMentionableFieldsByTypeMap();
    }
  }

  private void initProperties() {
    this.mentionPattern             = Pattern.compile(CHANNEL.getProperty(MENTION_PATTERN_PROP));
    this.mentionMailPrefixPattern   = Pattern.compile(CHANNEL.getProperty(MENTION_MAIL_PREFIX_PATTERN_PROP));
    this.mentionMailPrefixRegex     = CHANNEL.getProperty(MENTION_MAIL_PREFIX_PATTERN_PROP);
    this.isMentionEnabled           = CHANNEL.getBooleanProperty(MentionConstants.ENABLED_PROP, true);
    this.htmlPrefix                 = CHANNEL.getProperty(HTML_PREFIX_PROP                           , "");
    this.iconPrefixProp             = CHANNEL.getProperty(HTML_ICON_PREFIX_PROP                      , "");
    this.whiteSpacePrefix           = CHANNEL.getBooleanProperty(HTML_WHITESPACE_PREFIX_BOOLEAN_PROP , false);
    // Must run last, because initMentionHtmlPrefix reads the icon, HTML and whitespace values set
    // just above.
    this.mentionHtmlPrefix          = initMentionHtmlPrefix();
  }
  
  public String getMentionMailPrefixRegex() {
    return mentionMailPrefixRegex;
  }
  /**
   * @return the mentionPattern
   */
  public Pattern getMentionPattern() {
    return mentionPattern;
  }

  /**
   * @return the pattern used to extract the email prefix of a mention
   */
  public Pattern getMentionMailPrefixPattern() {
    return mentionMailPrefixPattern;
  }

  /**
   * @return if the mention feature is enabled
   */
  public boolean isMentionEnabled() {
    return isMentionEnabled;
  }
  
  public String getHtmlPrefix() {
    return htmlPrefix;
  }
  
  public String getIconPrefixProp() {
    return iconPrefixProp;
  }

  public boolean hasWhiteSpacePrefix() {
    return whiteSpacePrefix;
  }

  /**
   * The icon takes precedence over the HTML prefix. The space is added only when one of them is
   * set; for example, no icon, prefix "@" and whitespace enabled give "@ ".
   */
  private String initMentionHtmlPrefix() {
    String html = "";
    boolean isIconSet = false;
    if (Util.notEmpty(getIconPrefixProp())) {
      html = IconManager.getInstance().getHtmlIcon(getIconPrefixProp());
      isIconSet = true;
    } else if (Util.notEmpty(getHtmlPrefix())) {
      html = getHtmlPrefix();
      isIconSet = true;
    }
    if (isIconSet && hasWhiteSpacePrefix()) {
      html += " ";
    }
    return html;
  }
  
  public String getMentionHtmlPrefix() {
    return mentionHtmlPrefix;
  }

  /**
   * Get the set of unique mentioned members for all the mentionable textual fields of a publication
   * <p>
   * eg: in a news, we will get mentions on text found in new.headline, new.title, and new.body
   * </p>
   * @param publication
   *          Publication
   * @return Set<Member> mentionedMemberSet
   */
  public Set<Member> getMentionedMemberSet(Publication publication) {
    // Publications that are not in a visible state have no mentions, so they never produce
    // notifications.
    if (publication == null || !publication.isInVisibleState()) {
      return Collections.emptySet();
    }
    Set<Member> mentionedMemberSet = new HashSet<Member>();
    Set<Member> checkMentionedMbrSet;
    String fieldName;
    String fieldVal = null;
    Class<? extends Publication> pubClass = publication.getClass();
    List<TypeFieldEntry> typeFieldEntrys = getTypeEntryMentionableFields(CHANNEL.getTypeEntry(pubClass));
    // Types with no wiki or wysiwyg field have no entry in the map, so the lookup returns null
    // here.
    if (Util.isEmpty(typeFieldEntrys)) {
      return Collections.emptySet();
    }

    // Each field is either scalar or multivalued, and either multilingual or not. Multilingual
    // fields are scanned in every channel language and the results are merged.
    for (TypeFieldEntry typeFieldEntry : typeFieldEntrys) {
      fieldName = typeFieldEntry.getName();
      boolean isFieldML = typeFieldEntry.isFieldML();
      boolean isScalar = typeFieldEntry.isTypeScalar();
      boolean isMV = typeFieldEntry.isTypeMV();
      try {
        if (isScalar && !isFieldML) {
          // Mentionable scalar fields are read as Strings.
          fieldVal = (String) publication.getFieldValue(fieldName);
          checkMentionedMbrSet = getMentionedMemberSet(typeFieldEntry, fieldVal);
          mentionedMemberSet.addAll(checkMentionedMbrSet);
        } else if (isScalar && isFieldML) {
          for (String lg : CHANNEL.getLanguageList()) {
            fieldVal = (String) publication.getFieldValue(fieldName, lg);
            checkMentionedMbrSet = getMentionedMemberSet(typeFieldEntry, fieldVal);
            mentionedMemberSet.addAll(checkMentionedMbrSet);
          }
        } else if (isMV && !isFieldML) {
          Object mvFieldVal = publication.getFieldValue(fieldName);
          populateMVFieldMentionedMbrSet(mentionedMemberSet, mvFieldVal, typeFieldEntry);
        } else if (isMV && isFieldML) {
          for (String lang : CHANNEL.getLanguageList()) {
            Object mlMVFieldVal = publication.getFieldValue(fieldName, lang);
            populateMVFieldMentionedMbrSet(mentionedMemberSet, mlMVFieldVal, typeFieldEntry);
          }
        }
      } catch (NoSuchFieldException e) {
        // A missing field is logged and the remaining fields are still scanned.
        LOGGER.warn("Cannot find field \"" + fieldName + "\" on pub \"" + publication + "\"");
      }
    }
    // filter readable member
    Set<Member> readableMemberSet = new HashSet<Member>();
    for (Member m : mentionedMemberSet) {
      if (m.canRead(publication, true)) {
        readableMemberSet.add(m);
      }      
    }
    
    return readableMemberSet;
  }
  
  private void populateMVFieldMentionedMbrSet(Set<Member> mentionedMbrSet, Object fieldVal, TypeFieldEntry typeFieldEntry) {
    if (Util.isEmpty(fieldVal)) {
      return;
    }
    // Elements of sets and lists are read as Strings; other multivalued kinds add nothing.
    if (typeFieldEntry.isTypeSet() || typeFieldEntry.isTypeList()) {
      Collection collectionVal = (Collection) fieldVal;
      if (Util.isEmpty(collectionVal)) {
        return;
      }
      for (String v : (Collection<String>) collectionVal) {
        Set<Member> members = getMentionedMemberSet(typeFieldEntry, v);
        mentionedMbrSet.addAll(members);
      }
    } else if (typeFieldEntry.isTypeStringArray()) {
      String[] stringArrayVal = (String[]) fieldVal;
      if (Util.isEmpty(stringArrayVal)) {
        return;
      }
      for (String aVal : stringArrayVal) {
        Set<Member> members = getMentionedMemberSet(typeFieldEntry, aVal);
        mentionedMbrSet.addAll(members);
      }
    }
  }
  
  /**
   * Get a Set of mentioned members in a String
   * @param fieldValue
   *          String to search for mentioned members
   * @return Set<Member> mentionedMembers
   * @see MentionManager#getMentionedMemberSet(TypeFieldEntry, String)
   */
  public Set<Member> getMentionedMemberSet(String fieldValue) {
    return getMentionedMemberSet(null , fieldValue);
  }

  /**
   * Get a Set of mentioned members in a String
   * <p>
   * This method look for mentioned members in different manners depending on whether the String is JHTML or WIKI. <br>
   * The use of TypeFieldEntry is to identify what is the format used.
   * </p>
   * @param tfe
   *          TypeFieldEntry, if tfe is null we considere that the given fieldValue is in wiki format
   * @param fieldValue
   *          String to search for mentioned members
   * @return Set<Member> mentionedMembers
   */
  public Set<Member> getMentionedMemberSet(TypeFieldEntry tfe, String fieldValue) {
    if (mentionPattern == null) {
      return Collections.emptySet();
    }
    if (Util.isEmpty(fieldValue)) {
      return Collections.emptySet();
    }
    
    // Select the proper behavior if the string is JHTML or WIKI
    Set<Member> mbrSet;
    if (JHTMLUtils.isJHTML(tfe, fieldValue)) {
        mbrSet = getMentionedMemberSetFromJHTML(fieldValue);
    } else {
      mbrSet = getMentionedMemberSetFromWiki(fieldValue);
    }
    
    return mbrSet;
  }
  
  private Set<Member> getMentionedMemberSetFromJHTML(String fieldValue) {
    final Set<Member> mbrset = new HashSet<Member>();
    // Get a Jsoup document to parse string easily
    Document doc = Jsoup.parseBodyFragment(fieldValue, CHANNEL.getUrl());
    Elements jhtmlElmts = JHTMLUtils.selectJHTML(doc, MENTION_JHTML_TAGNAME);
    for (Element jhtmlElmt : jhtmlElmts) {
      String mbrId = jhtmlElmt.attr(MENTION_JHTML_ID);
      Member mbr = CHANNEL.getMember(mbrId);
      // Ids that do not resolve to a member are ignored.
      if (mbr != null) {
        mbrset.add(mbr);
      }
    }
    return mbrset;
  }
  
  private Set<Member> getMentionedMemberSetFromWiki(String fieldValue) {
    final Set<Member> mbrset = new HashSet<Member>();
    final Matcher m = getMentionPattern().matcher(fieldValue);
    // Loop to find all mentionnable member in text and collect them
    while (m.find()) {
      // A mention whose group 2 has no mail prefix is skipped.
      Matcher prefixMatcher = getMentionMailPrefixPattern().matcher(m.group(2));
      if (!prefixMatcher.find()) {
        continue;
      }
      String emailPrefix = prefixMatcher.group(1);
      Member mbr = getMemberFromEmailPrefix(emailPrefix);
      if (mbr != null) {
        mbrset.add(mbr);
      }
    }
    return mbrset;
  }
 
  public Member getMemberFromEmailPrefix(String emailPrefix) {
    if (Util.isEmpty(emailPrefix)) {
      return null;
    }
    // A cached member is reused only while its account is valid; otherwise the full lookup runs
    // again.
    Member mbr = getMemberFromEmailPrefixCache(emailPrefix);
    if (mbr != null && mbr.isValidAccount()) {
      return mbr;
    }
    for (Member m : CHANNEL.getDataSet(Member.class)) {
      if (new EmailSelector(emailPrefix).isSelected(m)) {
        addEmailPrefixToCache(emailPrefix, m);
        return m;
      }
    }
    // Database members are searched only when no channel member matches.
    DBMember dbMember = getDBMemberFromEmailPrefix(emailPrefix);
    
    if (dbMember == null) {
      return null;
    }
    
    addEmailPrefixToCache(emailPrefix, dbMember);
    return dbMember;
  }
  
  private void addEmailPrefixToCache(String emailPrefix, Member mbr) {
    if (memberMailPrefixCache == null) {
      return;
    }
    // Stores the id rather than the Member, so each cache hit resolves the member again through
    // the channel.
    memberMailPrefixCache.put(emailPrefix, mbr.getId());
  }

  /**
   * Get the part after the first @ of a String (the email prefix of a mention)
   * @param emailPrefixStr
   *          String to get the mail prefix from
   * @return the mail prefix of emailPrefixStr
   */
  public String getMentionEmailPrefixFromString(String emailPrefixStr) {
    if (Util.isEmpty(emailPrefixStr)) {
      return "";
    }

    // Text without "@" is returned whole: "@jdoe" and "jdoe" both give "jdoe".
    return emailPrefixStr.substring(emailPrefixStr.indexOf("@") + 1);
  }
  
  public Member getMemberFromEmailPrefixCache(String emailPrefix) {
    if (Util.isEmpty(emailPrefix)) {
      return null;
    }
    // the cache is disabled when its size is not positive
    if (memberMailPrefixCache == null) {
      return null;
    }
    String id = memberMailPrefixCache.get(emailPrefix);
    if (id == null) {
      return null;
    }
    return CHANNEL.getMember(id);
  }
  
  public DBMember getDBMemberFromEmailPrefix(String emailPrefix) {
      Criteria c = HibernateUtil.getSession().createCriteria(DBMember.class);
      // The query result is cacheable, so repeated lookups for the same prefix can be served from
      // the query cache.
      c.setCacheable(true);
      c.add(Restrictions.like("email", emailPrefix + "@%"));
      c.add(Restrictions.eq("usage", 0));
      // Several rows may match the pattern; the first valid account whose local part equals the
      // prefix is used.
      EmailSelector selector = new EmailSelector(emailPrefix);
      for (Object o : c.list()) {
        if (selector.isSelected((DBMember) o)) {
          return (DBMember) o;
        }
      }
      return null;
  }
  
  private void initMentionableFieldsByTypeMap() {
    // When mentions are disabled at startup, the map stays null until they are enabled by a
    // property change.
    if (!isMentionEnabled()) {
      return;
    }
    List<Class<? extends Publication>> pubClassList = CHANNEL.getPublicationTypeList();
    mentionableTFEByTypeMap = new HashMap<TypeEntry,List<TypeFieldEntry>>(); 
    for (Class<? extends Publication> pubClass : pubClassList) {
      TypeFieldEntry[] typeFieldEntrys = CHANNEL.getAllTypeFieldEntries(pubClass);
      TypeEntry pubTypeEntry = CHANNEL.getTypeEntry(pubClass);
      for (TypeFieldEntry tfe : typeFieldEntrys) {
        // Only wiki and wysiwyg fields can hold mentions.
        if (tfe.isFieldWiki() || tfe.isWysiwyg()) {
            if (mentionableTFEByTypeMap.containsKey(pubTypeEntry)) {
                List<TypeFieldEntry> aList = mentionableTFEByTypeMap.get(pubTypeEntry);
                aList.add(tfe);
                mentionableTFEByTypeMap.put(pubTypeEntry, aList);
            } else {
              List<TypeFieldEntry> aList = new ArrayList<TypeFieldEntry>();
              aList.add(tfe);
              mentionableTFEByTypeMap.put(pubTypeEntry, aList);
            }
        }
      }
    }
  }
  
  public List<TypeFieldEntry> getTypeEntryMentionableFields(TypeEntry te) {
   return mentionableTFEByTypeMap.get(te);
  }

  public static class EmailSelector extends Member.ValidEmailSelector {
    
    protected String emailPrefix = null;
    
    /**
     * @param emailP
     *          String with email prefix that we want to be selected in letter
     */
    public EmailSelector(String emailP) {
      super();
      emailPrefix = emailP;
    }
    
    @Override
    public boolean isSelected(Data data) {
      // The parent selector's valid-email filtering is applied first.
      if (!super.isSelected(data)) {
        return false;
      }
      Member m = (Member) data;
      // Valid account
      if (!m.isValidAccount()) {
        return false;
      }
      // Valid email
      String email = StringUtils.substringBefore(m.getEmail(), "@");
      if (!emailPrefix.equals(email)) {
        return false;
      }
      return true;
    }
    
  }
  
  /** 
   * Send mention notifications
   * @param pub
   *          Mentioned publication
   * @param mbrSet
   *          Set<Member> containing list of members to be notified. If in this list, the publication author will not be removed (it is the responsibility of the user to filter to avoid self alerting).
   * @deprecated
   *            use {@link #notifyMention(Publication, Member, Set)}
   **/
  @Deprecated
  public void notifyMention(Publication pub, Set<Member> mbrSet) {
    // The publication's op author is used as the author of the notification.
    notifyMention(pub, pub.getOpAuthor(), mbrSet);
  }
  
  /** 
   * Send mention notifications
   * @param pub
   *          Mentioned publication
   * @param author
   *          Author of the notification, this is the member that triggers the notification and not necessarily the publication author
   * @param mbrSet
   *          Set<Member> containing list of members to be notified. If in this list, the publication author will not be removed (it is the responsibility of the user to filter to avoid self alerting).
   **/  
  public void notifyMention(final Publication pub, final Member author, Set<Member> mbrSet) {
    if (Util.isEmpty(mbrSet)) {
      return;
    }
    if (pub == null) {
      return;
    }
    if (author == null) {
      return;
    }
    if (!pub.isInVisibleState()) {
      return;
    }

    // Only members in mbrSet are alerted, and the author is excluded by id even when listed.
    new AlertBuilder(Alert.Level.INFO, ALERT_DOMAIN, ALERT_NAME, pub, author) {
      @Override
      public boolean isRecipient(Member member) {
        if (JcmsUtil.isSameId(author, member)) {
          return false;
        }
        return true;
      }
      
      @Override
      public String getMessage(Member recipient) {
        // The message is the publication abstract in the recipient's own language.
        return pub.getAbstract(recipient.getLanguage());
      }
      
      @Override
      public String getMessageMarkup() {
        // The markup follows the format of the abstract field, falling back to the builder's
        // default for other formats.
        TypeFieldEntry tfe = CHANNEL.getTypeAbstractFieldEntry(pub.getClass());
        if (tfe != null) {
          if (tfe.isFieldWiki()) {
            return "wiki";
          } else if (tfe.isWysiwyg()) {
            return "html";
          }
        }
        return super.getMessageMarkup();
      }
    }.sendAlert(mbrSet);
  }
 
}
