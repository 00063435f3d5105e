/*
 * Single entry point for public-link services: rights checks, access ID and code generation,
 * lookup, download URL building, cleanup when a document is deleted, and a scheduled purge. The
 * singleton builds itself eagerly: it reads the channel URL and properties, registers a purge
 * alarm from the schedule property, and listens for property changes to refresh the enabled flag.
 * Both rights checks return false whenever the feature is disabled, and this is what the app
 * handler relies on to refuse access.
 */
package com.daldator.jcms.publiclink;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jcms.property.PropertyManager;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class PublicLinkManager implements JPropertiesListener {

  private static final Logger      logger                         = Logger.getLogger(PublicLinkManager.class);

  /**
   * Created when the class loads, so the constructor's channel lookups and alarm registration run
   * at that point.
   */
  private static final PublicLinkManager SINGLETON                  = new PublicLinkManager();

  private static final int         ACCESS_CODE_LENGTH_DEFAULT     = 6;

  private static final String      ACCESS_CODE_LENGTH_PROP        = "public-link.access-code.length";

  private static final String      DOWNLOAD_JSP                   = "front/publicLink/publicDownload.jsp?id=";

  private static final String      PURGE_ALARM_NAME               = "public-link.purge";

  private static final String      ENABLED_PROP                   = "channel.public-link.enabled";

  private static final String      PURGE_DAYS_PROP                = "channel.public-link.purge.days";

  private static final String      PURGE_SCHEDULE_PROP            = "channel.public-link.purge.schedule";

  private Channel                  channel;

  private String                   downloadUrlPrefix;

  private AccessControlManager     aclMgr;

  private boolean                  enabled;

  private AlarmManager             alarmMgr;

  private PublicLinkManager() {
    channel = Channel.getChannel();
    aclMgr = AccessControlManager.getInstance();
    init();
  }

  public static PublicLinkManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    // Cached once, so building an access URL is just appending the ID to this prefix.
    downloadUrlPrefix = channel.getUrl() + DOWNLOAD_JSP;
    initProperties();
    initPurgeAlarm();
    channel.addPropertiesListener(this);
  }

  private void initPurgeAlarm() {
    alarmMgr = channel.getAlarmManager(PURGE_ALARM_NAME);

    TransactionalAlarmListener transactionnalAlarmListener = new TransactionalAlarmListener() {

      @Override
      public void handleTransactionalAlarm(AlarmEntry alarmEntry) {
        // The alarm goes through getInstance, which returns this same singleton.
        PublicLinkManager.getInstance().purgeOldPublicLinks();
      }
    };

    try {
      // If the schedule property cannot be parsed, or it points to a past date, the error is
      // logged and no purge alarm is registered.
      AlarmEntry purgeAlarm = new AlarmEntry(channel.getProperty(PURGE_SCHEDULE_PROP), transactionnalAlarmListener);
      alarmMgr.addAlarm(purgeAlarm);
    }
    catch (PastDateException | ParseException e) {
      logger.error("An exception occured when scheduling public link purge (" + channel.getProperty(PURGE_SCHEDULE_PROP)
                   + ")", e);
    }
  }

  private void initProperties() {
    enabled = channel.getBooleanProperty(ENABLED_PROP, true);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public PublicLink getPublicLink(String accessId) {
    // Links are stored by the concealed form of their ID, so the incoming ID is concealed the same
    // way before the unique lookup.
    return HibernateUtil.queryUnique(PublicLink.class, "concealedAccessId", Util.conceal(accessId));
  }

  public String generateAccessId() {
    // Two random UUIDs with hyphens make a 72-character ID.
    return UUID.randomUUID().toString() + UUID.randomUUID().toString();
  }

  public String generateAccessCode() {
    return generateAccessCode(getAccessCodeLength());
  }

  public int getAccessCodeLength() {
    return PropertyManager.getInstance().getIntegerProperty(ACCESS_CODE_LENGTH_PROP, ACCESS_CODE_LENGTH_DEFAULT);
  }

  public String generateAccessCode(int length) {
    StringBuilder accessCode = new StringBuilder();

    SecureRandom random = new SecureRandom();
    for (int i = 0; i < length; i++) {
      // Each position is one decimal digit from SecureRandom, so the default length of 6 gives
      // codes from 000000 to 999999, and leading zeros are kept.
      accessCode.append(String.valueOf(random.nextInt(10)));
    }

    return accessCode.toString();
  }

  public String buildAccessUrl(String accessId) {
    return downloadUrlPrefix + accessId;
  }

  public boolean canManagePublicLink(Member member) {
    return enabled && aclMgr.checkAccess(member, "feature/public-link/manage", null);
  }

  public boolean canCreatePublicLink(Member member) {
    // Creating also needs the channel to accept data writes.
    return enabled && channel.isDataWriteEnabled()
        && aclMgr.checkAccessIfAclExists(member, "feature/public-link/create", null);
  }

  @Override
  public void propertiesChange(JProperties properties) {
    // Only the enabled flag is re-read here.
    initProperties();
  }

  void purgeOldPublicLinks() {
    List<PublicLink> publicLinksToPurge = getPublicLinksToPurge();

    if (Util.isEmpty(publicLinksToPurge)) {
      return;
    }

    // Deletions run as the channel's default admin.
    Member defaultAdmin = channel.getDefaultAdmin();

    for (PublicLink link : publicLinksToPurge) {
      link.checkAndPerformDelete(defaultAdmin);
    }
  }

  private List<PublicLink> getPublicLinksToPurge() {
    int expiryDelay = channel.getIntegerProperty(PURGE_DAYS_PROP, 365);

    // The per-day factor is a long, so the product is a long: 365 days gives 365 × 86,400,000 =
    // 31,536,000,000 ms before now.
    long purgeLimitDate = System.currentTimeMillis() - expiryDelay * (3600000 * 24l);
    Date purgeLimitDateAsDate = new Date(purgeLimitDate);

    return new PublicLinkQueryBuilder().expiredSince(purgeLimitDateAsDate).list();
  }

  public void processDocumentDeletion(FileDocument doc) {
    for (PublicLink link : new PublicLinkQueryBuilder().document(doc).list()) {
      List<FileDocument> docList = link.getDocList();

      // A link whose only document is being deleted would be left with none, so the whole link is
      // removed.
      if (docList.size() == 1) {
        link.performDelete(null);
        continue;
      }

      // Other links keep their remaining documents, with nulls and the deleted document filtered
      // out.
      link.setDocList(docList.stream().filter(d -> d != null && d != doc).collect(Collectors.toList()));

      link.performUpdate(null);
    }
  }
}
