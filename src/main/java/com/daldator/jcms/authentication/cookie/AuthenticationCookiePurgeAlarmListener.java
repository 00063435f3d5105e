package com.daldator.jcms.authentication.cookie;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import org.apache.log4j.Logger;

/**
 * This TransactionalAlarmListener remove expired AuthenticationCookie.
 * 
 * see {@link AlarmManager}.
 * 
 * @jcms.system
 */
public class AuthenticationCookiePurgeAlarmListener extends TransactionalAlarmListener implements
    JcmsConstants, JPropertiesListener {

  private static final Logger logger = Logger.getLogger(AuthenticationCookiePurgeAlarmListener.class);

  private static final Channel channel = Channel.getChannel();

  /**
   * Built eagerly, and its constructor registers the properties listener and schedules the first
   * purge as soon as the class is loaded.
   */
  private static final AuthenticationCookiePurgeAlarmListener SINGLETON = new AuthenticationCookiePurgeAlarmListener();

  /**
   * Property controlling the schedule of the task responsible for remove the expired
   * AuthenticationCookie.<br>
   * Value is a {@link AlarmEntry#parseTimeSchedule(String) time schedule} or a
   * {@link AlarmEntry#parseDateSchedule(String) date schedule}.
   * 
   * @jcms.system
   */
  static final String SCHEDULE_PROP = "cookie.purge.schedule";

  /**
   * Property controlling the alarm manager which will trigger the task responsible for remove the
   * expired AuthenticationCookie.<br>
   * Value is the name of the alarm manager, or empty to use the default one.
   * 
   * @jcms.system
   */
  static final String ALARMMGR_PROP = "cookie.purge.alarm-mgr";

  static final String DEFAULT_ALARMMGR = "JCMS AlarmManager Common";

  /**
   * The AlarmEntry input by this class
   */
  private AlarmEntry alarmEntry;

  /**
   * The AlarmManager to which alarmEntry was added
   */
  private AlarmManager alarmEntryMgr;

  private AuthenticationCookiePurgeAlarmListener() {
    init();
  }

  public static AuthenticationCookiePurgeAlarmListener getInstance() {
    return SINGLETON;
  }

  /**
   * Init and subscribe to any property changes
   */
  private void init() {
    // Registered before the first initPurge so that later property changes can reschedule the
    // purge.
    channel.addPropertiesListener(this);
    initPurge();
  }

  private void initPurge() {

    // Remove previous alarm
    if (alarmEntry != null) {
      // The previous alarm is removed before a new one is added, so a property change does not
      // leave two purge alarms running.
      alarmEntryMgr.removeAlarm(alarmEntry);
      alarmEntry = null;
      alarmEntryMgr = null;
    }

    final String schedule = channel.getProperty(SCHEDULE_PROP, "");
    // An empty schedule disables the purge, and nothing is registered in that case.
    if (Util.isEmpty(schedule)) {
      logger.debug("AuthenticationCookie purge disabled, schedule not configured");
      return;
    }

    // An empty or missing manager property falls back to DEFAULT_ALARMMGR.
    final String alarmMgrName = Util.getString(channel.getProperty(ALARMMGR_PROP, ""),
        DEFAULT_ALARMMGR);

    AlarmManager alarmMgr = channel.getAlarmManager(alarmMgrName);
    alarmEntryMgr = alarmMgr;

    try {
      alarmEntry = new AlarmEntry(schedule, this);
      alarmMgr.addAlarm(alarmEntry);

    } catch (PastDateException pastDateEx) {

      // Wait one second and retry, so the computed date is in the future
      try {
        // Only one retry is made. If it fails too, the original PastDateException is logged and
        // the purge is not scheduled.
        Thread.sleep(1000);

        alarmEntry = new AlarmEntry(schedule, this);
        alarmMgr.addAlarm(alarmEntry);
      } catch (Exception otherEx) {
        logger.warn("AuthenticationCookie purge alarm could not be registered", pastDateEx);
        return;
      }
    } catch (Exception e) {
      logger.warn("AuthenticationCookie purge alarm could not be registered", e);
      return;
    }

    logger.debug("AuthenticationCookie purge initialized. Next purge: " + alarmMgr.getNextAlarm());
  }

  @Override
  public void propertiesChange(JProperties props) {
    // Runs on every property change, including unrelated ones, so the alarm is rebuilt each time.
    initPurge();
  }

  /**
   * Remove expired AuthenticationCookie
   * 
   * @param alarmentry
   */
  @Override
  public void handleTransactionalAlarm(AlarmEntry alarmentry) {
    // Deletes every cookie whose expiration date is at or before the time the alarm fires.
    AuthenticationCookieManager.deleteExpiredAuthenticationCookie();
  }

}
