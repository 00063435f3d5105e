package com.daldator.jcms.alert;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.alert.Alert.Level;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.memberpreference.MemberPreferenceManager;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.DaldatorConstants;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Manage the Alert mechanism.
 */
public class AlertManager implements AlertConstants, JPropertiesListener, DBConstants, DaldatorConstants {

  /**
   * Property prefix listing the publication types whose tree parent is used instead of the publication itself.
   */
  public static final String RETRIEVE_PARENT_PROP_PREFIX = "alert.retrieve-parent.";

  /**
   * Property prefix listing the alert domain and name excluded from marking all related alerts as read.
   */
  public static final String MARK_ALL_DATA_READ_DOMAIN_EXCEPTION_PROP_PREFIX = "alert.mark-all-data-read.domain-exception.";

  /**
   * Property indicating the alerts that cannot be unfollowed.
   */
  public static final String UNFOLLOWABLE_DOMAIN_AND_NAME_PROP = "alert.unfollowable-domainAndName.";

  private static final String MBRPREF_ALERT_DEFAULT_RULES = "mbrpref.core.alert.default-rules";

  /**
   * Memberpreference key for the alert configuration of the member.
   */
  private static final String MBRPREF_ALERT_SETTINGS = "core.alertSettings";

  /**
   * Logger.
   */
  private static final Logger logger = Logger.getLogger(AlertManager.class);

  private static final AlertManager SINGLETON = new AlertManager();

  /**
   * Property indicating the time in days after which read alerts should be deleted.
   */
  private static final String PURGE_READ_RETENTION_PROP = "alert.purge.read-retention";

  /**
   * Property indicating the time in days after which non read information alerts should be deleted.
   */
  private static final String PURGE_NOT_READ_INFO_RETENTION_PROP = "alert.purge.not-read-info-retention";

  /**
   * Property indicating the time in days after which non read action & warning alerts should be deleted.
   */
  private static final String PURGE_NOT_READ_OTHER_RETENTION_PROP = "alert.purge.not-read-other-retention";

  /**
   * Property indicating the schedule to purge alerts.
   */
  private static final String PURGE_SCHEDULE_PROP = "alert.purge.schedule";

  /**
   * Property indicating the max entries in cache.
   */
  private static final String UNREAD_CACHE_MAX_ENTRIES_PROP = "alert.unread-cache.max-entries";

  /**
   * Number of max alerts created and sent during a transaction.
   */
  private static final String MAX_ALERT_PER_TRANSACTION_PROP = "alert.send.max-alert-per-transaction";

  /**
   * Alarm Id for automatic purge
   */
  private static final String PURGE_ALARM = "AlertPurge";

  /**
   * Alarm Id for alert expiration
   */
  private static final String EXPIRATION_ALARM = "AlertExpiration";

  /**
   * Refresh interval of alert view
   */
  private static final String ALERT_REFRESH_INTERVAL_PROP = "alert.refresh-interval";

  /**
   * Context attribute allowing to send an alert to a disabled account.
   */
  public static final String ALERT_SEND_TO_DISABLED_ACCOUNT = "alert.send-to-disabled-account";

  /**
   * Context attribute allowing to send an alert to a contact.
   */
  public static final String ALERT_SEND_TO_CONTACT = "alert.send-to-contact";

  // ----------------------------------------------------------------------
  // ----------------------------------------------------------------------
  // FIELDS
  // ----------------------------------------------------------------------
  // ----------------------------------------------------------------------

  private Channel channel;

  private MailAlertChannel mailAlertChannel;

  private WebAlertChannel webAlertChannel;

  private Map < String, AlertChannel > alertChannelMap;

  private List < Level > alertLevelList;

  private Set < AlertRule > defaultAlertRuleSet;

  // Purge
  private long readRetentionDuration;

  private long notReadInfoRetentionDuration;

  private long notReadOtherRetentionDuration;

  private int alertRefreshInterval;

  private Map < String, Integer > unreadCountCache;

  private Map < String, Level > maxUnreadAlertLevelCache;

  private int maxAlertPerTransaction;

  private AlarmManager alarmMgr;

  // ----------------------------------------------------------------------
  // ----------------------------------------------------------------------
  // CTOR
  // ----------------------------------------------------------------------
  // ----------------------------------------------------------------------

  private AlertManager() {
    channel = Channel.getChannel();
    init();
  }

  public static AlertManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initAlertChannels();
    initProperties();
    initCaches();
    channel.addDataController(new AlertController(), Publication.class);
    channel.addPropertiesListener(this);
  }

  private void initAlertChannels() {
    alertChannelMap = new HashMap < String, AlertChannel >();
    mailAlertChannel = new MailAlertChannel();
    webAlertChannel = new WebAlertChannel();
    addAlertChannel(mailAlertChannel);
    addAlertChannel(webAlertChannel);
  }

  private void initProperties() {
    initPurge();
    maxAlertPerTransaction = channel.getIntegerProperty(MAX_ALERT_PER_TRANSACTION_PROP, 100);
    defaultAlertRuleSet = null;
    alertRefreshInterval = channel.getIntegerProperty(ALERT_REFRESH_INTERVAL_PROP, 30000);
  }

  public Set < AlertRule > getDefaultAlertRuleSet() {
    if (defaultAlertRuleSet == null) {
      String ruleStr = MemberPreferenceManager.getInstance().getDefaultPreference(MBRPREF_ALERT_DEFAULT_RULES);

      if (Util.notEmpty(ruleStr)) {
        defaultAlertRuleSet = AlertRule.getAlertRuleSet(ruleStr);
      } else {
        defaultAlertRuleSet = Collections.emptySet();
      }

    }
    return defaultAlertRuleSet;
  }

  /**
   * Initialize caches.
   */
  private void initCaches() {
    int maxEntries = channel.getIntegerProperty(UNREAD_CACHE_MAX_ENTRIES_PROP, 10000);
    unreadCountCache = Collections.synchronizedMap(new LinkedHashMap < String, Integer >(maxEntries, 0.75f, true) {

      @Override
      public boolean removeEldestEntry(Map.Entry < String, Integer > eldest) {
        return size() > maxEntries;
      }

    });
    maxUnreadAlertLevelCache = Collections.synchronizedMap(new LinkedHashMap < String, Level >(maxEntries, 0.75f, true) {

      @Override
      public boolean removeEldestEntry(Map.Entry < String, Level > eldest) {
        return size() > maxEntries;
      }

    });
  }

  public void initExpirations() {
    if (!channel.isMainLeader()) {
      return;
    }
    alarmMgr = channel.getAlarmManager(EXPIRATION_ALARM);
    List < Alert > alertList = getExpirationAlertList();
    Set < Alert > alertsToExpire = new HashSet < Alert >();
    for (Alert alert : alertList) {
      if (alert.getExpiration().getTime() < System.currentTimeMillis()) {
        alertsToExpire.add(alert);
        continue;
      }
      registerExpiration(alert);
    }
    for (Alert alert : alertsToExpire) {
      alert.performDelete(null);
    }
  }

  public void registerExpiration(Alert alert) {
    try {
      Date expiration = alert.getExpiration();
      if (expiration == null) {
        return;
      }
      alarmMgr.addAlarm(expiration, new AlertExpirationListener(alert.getId()));
    } catch (PastDateException e) {
      alert.performDelete(null);
    }
  }

  public void unregisterExpiration(Alert alert) {
    List < AlarmEntry > alarmList = alarmMgr.getAllAlarms();
    if (alarmList == null) {
      return;
    }
    String alertId = alert.getId();
    AlarmEntry alarm;
    for (Iterator < AlarmEntry > iter = alarmList.iterator(); iter.hasNext();) {
      alarm = iter.next();
      AlertExpirationListener listener = (AlertExpirationListener) alarm.getListener();
      if (alertId.equals(listener.getAlertId())) {
        alarmMgr.removeAlarm(alarm);
      }
    }
  }

  private void initPurge() {
    readRetentionDuration = channel.getIntegerProperty(PURGE_READ_RETENTION_PROP, 2) * 24L * 60 * 60 * 1000;
    notReadInfoRetentionDuration = channel.getIntegerProperty(PURGE_NOT_READ_INFO_RETENTION_PROP, 15) * 24L * 60 * 60 * 1000;
    notReadOtherRetentionDuration = channel.getIntegerProperty(PURGE_NOT_READ_OTHER_RETENTION_PROP, 30) * 24L * 60 * 60 * 1000;

    String schedule = channel.getProperty(PURGE_SCHEDULE_PROP);
    AlarmManager alarmMgr = channel.getAlarmManager(PURGE_ALARM);
    alarmMgr.removeAllAlarms();
    AlertPurgeAlarmListener alarmListener = new AlertPurgeAlarmListener();
    try {
      alarmMgr.addAlarm(new AlarmEntry(schedule, alarmListener));
    } catch (Exception e) {
      e.printStackTrace();
    }
    logger.info("Initialize alert purge. Next purge: " + alarmMgr.getNextAlarm());
  }

  @Override
  public void propertiesChange(JProperties props) {
    initProperties();
  }

  // ----------------------------------------------------------------------
  // ----------------------------------------------------------------------
  // ALERT CHANNEL & ALERT
  // ----------------------------------------------------------------------
  // ----------------------------------------------------------------------

  /**
   * Add a new AlertChannel to this manager
   *
   * @param alertChannel
   */
  public void addAlertChannel(AlertChannel alertChannel) {
    if (alertChannel != null) {
      alertChannelMap.put(alertChannel.getName(), alertChannel);
    }
  }

  /**
   * Remove an AlertChannel from this manager
   *
   * @param alertChannel
   */
  public void removeAlertChannel(AlertChannel alertChannel) {
    if (alertChannel != null) {
      alertChannelMap.remove(alertChannel.getName());
    }
  }

  /**
   * Send an alert using registered alert channels. If no AlertChannel matches the alert, then it is not handled.
   */
  public void sendAlert(final Alert alert) {
    sendAlert(alert, null);
  }

  /**
   * Send an alert using registered alert channels. If no AlertChannel matches the alert, then it is not handled.
   */
  public void sendAlert(final Alert alert, final Map < String, ? > cntx) {
    if (alert == null) {
      return;
    }

    final Map < String, ? > context = cntx != null ? cntx : new HashMap < String, Object >();

    if (logger.isTraceEnabled()) {
      logger.trace("Prepare sending of alert " + JcmsUtil.dataToString(alert) + "...");
    }

    // Check integrity
    ControllerStatus status = alert.checkIntegrity(context);
    if (status.hasFailed()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Do NOT send alert " + JcmsUtil.dataToString(alert) + ", integrity issue:" + status.getMessage(null));
      }
      return;
    }

    // Check target is disabled ?
    if (alert.getRecipient().isDisabled()) {
      boolean sendToDisabledAccount = context != null ? Util.toBoolean(context.get(ALERT_SEND_TO_DISABLED_ACCOUNT), false) : false;
      if (!sendToDisabledAccount) {
        if (logger.isDebugEnabled()) {
          logger.debug("Do NOT send alert " + JcmsUtil.dataToString(alert) + ", recipient is disabled: "
              + JcmsUtil.dataToString(alert.getRecipient()));
        }
        return;
      } else if (logger.isTraceEnabled()) {
        logger.trace("Recipient " + JcmsUtil.dataToString(alert.getRecipient()) + " of alert " + JcmsUtil.dataToString(alert)
            + " is disabled, but sending to disabled account was enabled by context attribute, continue...");
      }
    }

    // Check if the target is a contact
    if (alert.getRecipient().isContact()) {
      boolean sendToContact = context != null ? Util.toBoolean(context.get(ALERT_SEND_TO_CONTACT), false) : false;
      if (!sendToContact) {
        if (logger.isDebugEnabled()) {
          logger.debug("Do NOT send alert " + JcmsUtil.dataToString(alert) + ", recipient is a contact: "
              + JcmsUtil.dataToString(alert.getRecipient()));
        }
        return;
      } else if (logger.isTraceEnabled()) {
        logger.trace("Recipient " + JcmsUtil.dataToString(alert.getRecipient()) + " of alert " + JcmsUtil.dataToString(alert)
            + " is a contact, but sending to contact was enabled by context attribute, continue...");
      }
    }

    // Check channel for this alert
    Set < AlertChannel > applyChannelSet = getAlertChannelSet(alert);
    Set < AlertChannel > channelSet = AlertPolicyManager.getInstance().getAlertChannelSet(alert, applyChannelSet);
    if (channelSet == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Do NOT send alert " + JcmsUtil.dataToString(alert) + ", no matching AlertChannel for this alert.");
      }
      return;
    }

    // Check if this alert should be saved : At least one AlertChannel is asking for record
    boolean doSave = false;
    for (AlertChannel currentAlertChannel : channelSet) {
      doSave |= currentAlertChannel.saveAlert();
    }

    doSave = AlertPolicyManager.getInstance().saveAlert(alert, doSave);

    if (doSave && alert.canBeSaved()) {
      if (logger.isTraceEnabled()) {
        logger.trace("Save alert " + JcmsUtil.dataToString(alert));
      }
      alert.performCreate(null, context);
    } else {
      if (logger.isTraceEnabled()) {
        logger.trace("Do NOT save alert " + JcmsUtil.dataToString(alert));
      }
      alert.setCdate(new Date());
    }

    // Send alert using AlertChannel
    for (AlertChannel currentAlertChannel : channelSet) {
      Alert newAlert = AlertPolicyManager.getInstance().beforeSendAlert(alert, currentAlertChannel);
      if (logger.isDebugEnabled()) {
        logger.debug("Send alert " + JcmsUtil.dataToString(newAlert) + " to channel '" + currentAlertChannel.getName() + "'.");
      }
      currentAlertChannel.send(newAlert);
    }
  }

  // //////////////////////////////////////////////////////////////////////
  // GET/SET
  // //////////////////////////////////////////////////////////////////////

  public List < Level > getAlertLevelList() {
    if (alertLevelList == null) {
      alertLevelList = Util.getArrayList(new Level[] { Level.INFO, Level.ACTION, Level.WARNING });
    }
    return alertLevelList;
  }

  public AlertChannel getAlertChannel(String alertChannelName) {
    return alertChannelMap.get(alertChannelName);
  }

  public AlertChannel getMailAlertChannel() {
    return mailAlertChannel;
  }

  public AlertChannel getWebAlertChannel() {
    return webAlertChannel;
  }

  public List < AlertChannel > getAlertChannelList() {
    List < AlertChannel > list = new ArrayList < AlertChannel >();
    list.add(webAlertChannel); // Webalertchannel first
    list.add(mailAlertChannel); // Mailalertchannel second
    for (AlertChannel alertChannel : alertChannelMap.values()) {
      if (alertChannel != mailAlertChannel && alertChannel != webAlertChannel) {
        list.add(alertChannel);
      }
    }
    return list;
  }

  public List < AlertChannel > getAlertChannelList(Member member) {
    List < AlertChannel > list = new ArrayList < AlertChannel >();
    list.add(webAlertChannel); // Webalertchannel first

    if (mailAlertChannel != null && mailAlertChannel.isAvailable(member)) {
      list.add(mailAlertChannel); // Mailalertchannel second
    }

    for (AlertChannel alertChannel : alertChannelMap.values()) {
      if (alertChannel != mailAlertChannel && alertChannel != webAlertChannel && alertChannel.isAvailable(member)) {
        list.add(alertChannel);
      }
    }
    return list;
  }

  /**
   * Return the alert channel set to use to send the given alert or <code>null</code> if none.
   */
  public Set < AlertChannel > getAlertChannelSet(Alert alert) {
    if (alert == null) {
      return Collections.emptySet();
    }
    Member member = alert.getRecipient();
    if (member == null) {
      return null;
    }

    // Use the channels defined by property for this alert domain and name, if any
    String alertChannelNameStr = channel.getProperty("alert.name." + alert.getDomain() + "." + alert.getName() + ".channels", "");
    List < String > alertChannelNameList = Util.splitToList(alertChannelNameStr, null);

    Set < AlertChannel > channelSet = alertChannelNameList.stream().map(this::getAlertChannel).filter(c -> c != null).collect(Collectors.toSet());
    if (Util.notEmpty(channelSet)) {
      return channelSet;
    }

    Set < AlertRule > alertRuleSet = member.getAlertRuleSet();

    if (alertRuleSet == null) {
      return Collections.emptySet();
    }

    if (Util.isEmpty(alertRuleSet)) {
      alertRuleSet = getDefaultAlertRuleSet();
    }

    // Find a matching AlertRule for this alert
    for (AlertRule alertRule : alertRuleSet) {
      if (alert.matches(alertRule)) {
        return alertRule.getAlertChannelSet();
      }
    }
    return null;
  }

  // -----------------------------------------------------------------
  // Alert listing
  // -----------------------------------------------------------------
  /**
   * Get all alerts belonging to the specified member.
   *
   * @param member
   * @return the matching alerts.
   */
  public List < Alert > getAlertList(Member member) {
    return getAlertList(member, null, null);
  }

  /**
   * Get all alerts for the specified data.
   *
   * @param data
   * @return the matching alerts.
   */
  public List < Alert > getAlertList(Data data) {
    if (data == null) {
      return null;
    }
    return HibernateUtil.query(Alert.class, "dataId", data.getId());
  }

  /**
   * Get all alerts associated to the specified data and the specified member.
   *
   * @param data
   * @param member
   * @return the matching alerts.
   */
  public List < Alert > getAlertList(Data data, Member member) {
    if (data == null) {
      return null;
    }
    if (member == null) {
      return null;
    }
    return HibernateUtil.query(Alert.class, new String[] { "dataId", "recipientId", }, new String[] { data.getId(),
        member.getId(), });
  }

  /**
   * Get all alerts belonging to the specified member, in the specifed level and read state. If level or read is not specified ({@code null})
   * then all alerts match.
   *
   * @param member
   * @param level
   * @param read
   * @return the matching alerts.
   */
  public List < Alert > getAlertList(Member member, Level level, Boolean read) {
    if (member == null) {
      return null;
    }

    List < String > criterionList = new ArrayList < String >();
    criterionList.add("recipientId");

    List < Object > criterionValueList = new ArrayList < Object >();
    criterionValueList.add(member.getId());

    if (level != null) {
      criterionList.add("levelValue");
      criterionValueList.add(level.getValue());
    }
    if (read != null) {
      criterionList.add("read");
      criterionValueList.add(read);
    }

    String[] sCriterionList = criterionList.toArray(new String[] {});
    Object[] oCriterionValueList = criterionValueList.toArray(new Object[] {});

    return HibernateUtil.query(Alert.class, sCriterionList, oCriterionValueList, "cdate desc");
  }

  public int getAlertCount(Member member) {
    if (member == null) {
      return 0;
    }
    return HibernateUtil.queryCount(Alert.class, "recipientId", member.getId());
  }

  public int getAlertCount(Data data) {
    if (data == null) {
      return 0;
    }
    return HibernateUtil.queryCount(Alert.class, "dataId", data.getId());
  }

  public int getUnreadAlertCount(Member mbr) {
    if (mbr == null) {
      return 0;
    }
    String mbrId = mbr.getId();

    Integer cachedCount = unreadCountCache.get(mbrId);
    if (cachedCount != null) {
      return cachedCount;
    }

    int count = HibernateUtil.queryCount(Alert.class, new String[] { "recipientId", "read" }, new Object[] { mbr.getId(), false });
    unreadCountCache.put(mbrId, count);
    return count;
  }

  /**
   * Returns the max {@link Level level} of all non read alerts for given member.
   */
  public Level getMaxUnreadAlertLevel(Member mbr) {
    if (mbr == null) {
      return null;
    }
    String mbrId = mbr.getId();

    if (maxUnreadAlertLevelCache.containsKey(mbrId)) {
      return maxUnreadAlertLevelCache.get(mbrId);
    }

    // select max(levelValue)
    // from alert
    // where (recipientId = ?)
    // and (read = ?)
    Criteria crit = HibernateUtil.getSession().createCriteria(Alert.class);
    crit.add(HibernateUtil.buildAndCriterion(Restrictions.eq("recipientId", mbrId), Restrictions.eq("read", false)));
    crit.setProjection(Projections.max("levelValue"));
    List < Integer > result = (List < Integer >) crit.list();

    if (result == null) {
      // Cache null
      maxUnreadAlertLevelCache.put(mbrId, null);
      return null;
    }

    Integer levelValue = (Integer) Util.getFirst(result);
    if (levelValue == null) {
      // Cache null
      maxUnreadAlertLevelCache.put(mbrId, null);
      return null;
    }

    Level max = Level.getFromValue(levelValue);
    maxUnreadAlertLevelCache.put(mbrId, max);
    return max;
  }

  public void markAsRead(Alert alert, Member member) {
    if (alert == null || !alert.isPersisted() || alert.isRead()) {
      return;
    }
    if (member == null || !JcmsUtil.isSameId(alert.getRecipient(), member)) {
      return;
    }
    if (alert.getData() != null && alert.getData() instanceof Publication && "recommendation".equals(alert.getDomain())) {
      Publication pub = (Publication) alert.getData();
      if (pub.isDBData()) {
        pub.initializeDBDataCollections();
      }
      pub.trackReader(member);
    }

    alert.setRead(true);
    alert.performUpdate(member);
  }

  public Publication getPubOrParentPub(Alert alert) {
    Publication pub = (Publication) alert.getData();
    Collection retrieveParentType = channel.getProperties(RETRIEVE_PARENT_PROP_PREFIX).values();
    if (retrieveParentType.contains(pub.getClass().getSimpleName())) {
      pub = (Publication) pub.getTreeParent();
    }
    return pub;
  }

  /**
   * Will mark this alert and all other alerts for this data and this user as read
   *
   * @param alert
   * @param member
   */
  public void markAllRelatedAlertAsRead(Alert alert, Member member) {
    if (member == null) {
      return;
    }

    if (alert.getData() == null) {
      return;
    }

    if (!(alert.getData() instanceof Publication)) {
      return;
    }
    Collection markAllDataReadDomainExceptionList = channel.getProperties(MARK_ALL_DATA_READ_DOMAIN_EXCEPTION_PROP_PREFIX).values();
    boolean isDomainExcluded = markAllDataReadDomainExceptionList.contains(alert.getDomain() + "." + alert.getName());
    if (!isDomainExcluded) {
      markAsRead(alert, member);
    }

    Publication pub = getPubOrParentPub(alert);
    if (pub.isDBData()) {
      pub.initializeDBDataCollections();
    }

    List < Alert > relatedAlertsList = getAlertList(pub, member);

    for (Alert relatedAlert : relatedAlertsList) {
      if (markAllDataReadDomainExceptionList.contains(relatedAlert.getDomain() + "." + relatedAlert.getName())) {
        continue;
      }

      markAsRead(relatedAlert, member);
    }

    // Get all Unread Alert
    HibernateUtil.commitTransaction();
    HibernateUtil.beginTransaction();
    List < Alert > unReadAlerts = getAlertList(member, null, false);
    Collection alertRetrieveParent = channel.getProperties(RETRIEVE_PARENT_PROP_PREFIX).values();
    for (Alert a : unReadAlerts) {
      if (a.getData() != null && a.getData() instanceof Publication && alertRetrieveParent.contains(a.getData().getClass().getSimpleName())
          && JcmsUtil.isSameId((Publication) ((Publication) a.getData()).getTreeParent(), pub)
          && !markAllDataReadDomainExceptionList.contains(a.getDomain() + "." + a.getName())) {
        markAsRead(a, member);
      }
    }
  }

  public void markAsUnread(Alert alert, Member member) {

    // Ignore a missing, unsaved or unread alert
    if (alert == null || !alert.isPersisted() || !alert.isRead()) {
      return;
    }

    // Ignore a missing or wrong recipient
    if (member == null || !JcmsUtil.isSameId(alert.getRecipient(), member)) {
      return;
    }

    // Mark the state
    alert.setRead(false);
    alert.performUpdate(member);
  }

  /**
   * Batch process : marks all unread alerts of the member as read, committing the transaction after each batch
   * until no unread alert remains.
   */
  public void markAllUnreadAsRead(Member member) {
    if (member == null) {
      return;
    }
    int totalCount = getUnreadAlertCount(member);

    while (totalCount > 0) {
      internalMarkAllUnreadAsRead(member);
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
      totalCount = getUnreadAlertCount(member);
    }
  }

  private void internalMarkAllUnreadAsRead(Member member) {
    AlertQueryBuilder qb = new AlertQueryBuilder();
    qb.recipient(member);
    qb.read(AlertQueryBuilder.ReadMode.NOT_READ);
    qb.pagerAll(true);
    PageResult pr = qb.getResults();
    if (pr.getTotalSize() > 0) {
      for (Alert a : (List < Alert >) pr.getResultList()) {
        markAsRead(a, member);
      }
    }
  }

  // ----------------------------------------------------------------------
  // ----------------------------------------------------------------------
  // PURGE & EXPIRATION
  // ----------------------------------------------------------------------
  // ----------------------------------------------------------------------

  /**
   * Helper to delete all alerts associated to the specified data.
   */
  public void deleteAlerts(Data data) {
    List < Alert > alertList = AlertManager.getInstance().getAlertList(data);
    if (Util.isEmpty(alertList)) {
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Deleting " + Util.getSize(alertList) + " Alerts for data :" + data);
    }
    for (Alert alert : alertList) {
      alert.performDelete(null);
    }
  }

  public void purgeAlerts() {
    if (!channel.isMainLeader()) {
      return;
    }

    // Create delete statement
    StringBuilder queryStrBuilder = new StringBuilder();

    queryStrBuilder.append("delete from ").append(Alert.class.getName()).append(" where ")
        // Not read OTHER : hard limit
        .append("(").append("cdate").append(" <= :notReadOtherLimit)")
        // OR read : read retention
        .append(" OR ").append("(").append("read").append(" = true AND ").append("cdate").append(" <= :readDateLimit)")
        // OR Not read INFO : info retention
        .append(" OR ").append("(").append("levelValue").append(" = :infoLevel AND ").append("cdate").append(" <= :notReadInfoDateLimit)");

    // Execute statement
    Query query = HibernateUtil.getSession().createQuery(queryStrBuilder.toString());
    query.setParameter("infoLevel", Alert.Level.INFO.getValue());
    query.setParameter("readDateLimit", new Date(System.currentTimeMillis() - readRetentionDuration));
    query.setParameter("notReadInfoDateLimit", new Date(System.currentTimeMillis() - notReadInfoRetentionDuration));
    query.setParameter("notReadOtherLimit", new Date(System.currentTimeMillis() - notReadOtherRetentionDuration));
    HibernateUtil.execUpdate(query);
  }

  public List < Alert > getExpirationAlertList() {
    Criterion expressionNotNull = Restrictions.isNotNull("expiration");
    List < Alert > alertList = (List < Alert >) HibernateUtil.getSession().createCriteria(Alert.class).add(expressionNotNull).list();
    return alertList;
  }

  /**
   * Invalidate cache for data regarding specified recipientId.
   */
  public void invalidateCacheEntries(String recipientId) {
    unreadCountCache.remove(recipientId);
    maxUnreadAlertLevelCache.remove(recipientId);
  }

  /**
   * @return the maximal amount of alerts created and sent during a transaction.
   */
  public int getMaxAlertPerTransaction() {
    return maxAlertPerTransaction;
  }

  /**
   * @return the refresh interval of alert view
   * @see #ALERT_REFRESH_INTERVAL_PROP
   */
  public int getAlertRefreshInterval() {
    return alertRefreshInterval;
  }

  /**
   * Save the new alert configuration of given member.
   */
  public void saveMemberAlertSettings(Member member, MemberAlertSettings alertSettings) {
    if (member == null || alertSettings == null) {
      return;
    }
    MemberPreferenceManager.getInstance().savePreference(member, MBRPREF_ALERT_SETTINGS, alertSettings.toJSON());
  }

  /**
   * Get the alert configuration of the given member.
   */
  public MemberAlertSettings getMemberAlertSettings(Member member) {
    if (member == null) {
      return null;
    }
    MemberPreferenceManager mpm = MemberPreferenceManager.getInstance();
    String json = mpm.getPreference(member, MBRPREF_ALERT_SETTINGS);
    if (Util.isEmpty(json)) {
      return new MemberAlertSettings();
    }

    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.readValue(json, MemberAlertSettings.class);
    } catch (Exception exc) {
      if (logger.isDebugEnabled()) {
        logger.debug("An exception occurred while reading '" + json + "' to JSON : " + exc, exc);
      }
    }
    // Fallback, return the default alert configuration
    return new MemberAlertSettings();
  }
}
