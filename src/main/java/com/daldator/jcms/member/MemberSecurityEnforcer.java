package com.daldator.jcms.member;

import com.daldator.jcms.Channel;
import com.daldator.jcms.DataController;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;

/**
 * External members have the <code>*</code> password value, meaning that these users do not have
 * a password and hence cannot log in.
 * <p>
 * This class provides tools to generate a new random UUID password for theses members.
 * <p>
 * This class also has an alarm listener that will update these passwords if needed at startup
 * (executed on the main leader only)
 * </p>
 * 
 */
public class MemberSecurityEnforcer  {

  private static final Logger logger = Logger.getLogger(MemberSecurityEnforcer.class);

  private static final Channel CHANNEL = Channel.getChannel();

  /**
   * Stays false until initAfterStartup reads the property, so canGenerateExternalPassword()
   * reports false before startup completes.
   */
  static boolean canGenerateExternalPassword = false;

  /**
   * Named after this class; removeAllAlarms below clears every alarm on this manager, which ends
   * the recheck loop.
   */
  private static final AlarmManager ALARM_MGR = CHANNEL.getAlarmManager(MemberSecurityEnforcer.class.getSimpleName());

  public static void initAfterStartup() {
    canGenerateExternalPassword = CHANNEL.getBooleanProperty("channel.security.generate-external-password", true);
    if (!canGenerateExternalPassword) {
      logger.info("Automatic generation of UUID password for external members is disabled");
    }

    // The flag read above does not gate this call; the automatic update is governed by its own
    // property.
    checkAndUpdateExternalMember();
  }

  private static void checkAndUpdateExternalMember() {
    // Cannot work in fail-safe or if we are not on the main leader
    if (CHANNEL.isFailSafeMode()) {
      return;
    }

    if (!CHANNEL.isMainLeader()) {
      return;
    }

    // Allow disabling the update of external members
    if (!CHANNEL.getBooleanProperty("channel.security.MemberSecurityEnforcer.update-external-password", true)) {
      logger.debug("Update of external members is disabled");
      return;
    }
    
    // Runs one check at once with a null alarm; any later runs come from alarms scheduled by
    // reCheckInOneMinute.
    updateExternalMembersAlarmListener.handleAlarm(null);
  }

  static final AlarmListener updateExternalMembersAlarmListener = new TransactionalAlarmListener() {
    @Override
    public void handleTransactionalAlarm(AlarmEntry alarm) {
      // No check is made while data writes are disabled; the retry keeps the loop alive until
      // writes are allowed.
      if (!CHANNEL.isDataWriteEnabled()) {
        reCheckInOneMinute();
        return;
      }
      
      logger.debug("Check if external members can be improved");
      try {
        if (hasImprovableExternalMembers()) {
          updateImprovableMembers();
          // Every update is followed by a new check; the loop stops only once a check finds no
          // member with the "*" password.
          reCheckInOneMinute();
        } else {
          logger.debug("No improvable members were found. No more checks will be performed");
          ALARM_MGR.removeAllAlarms();
        }
      } catch (Throwable t) {
        logger.debug("Unexpected exception occured while checking/updating external member", t);
      }
    }

    /** Schedule a new check in one minute */
    private void reCheckInOneMinute() {
      try {
        logger.debug("Schedule new verification of improvable members in one minute.");
        ALARM_MGR.addAlarm(1, false, this);
      } catch (PastDateException pde) {
        logger.debug("Could not schedule next updating external member", pde);
      }
    }
  };

  static boolean hasImprovableExternalMembers() {
    // Short-circuits, so the database count is skipped when a store member already matches.
    boolean has = hasImprovableExternalJStoreMembers() || hasImprovableExternalDBMembers();
    
    logger.debug("Found some improvable external members");
    return has;
  }

  static boolean hasImprovableExternalJStoreMembers() {
    // "*" is the password value of external members, who therefore cannot log in.
    return CHANNEL.getDataSet(Member.class).stream().anyMatch(m -> "*".equals(m.getPassword()));
  }

  static boolean hasImprovableExternalDBMembers() {
    SimpleExpression memberIsExternal = Restrictions.eq("password", "*");
    return HibernateUtil.queryCount(DBMember.class, memberIsExternal) > 0;
  }

  /**
   * Synchronized on the class so two runs cannot update the same members concurrently.
   */
  static synchronized void updateImprovableMembers() {
    logger.debug("Update passwords of improvable external members...");

    logger.trace(" - JStore Members");
    CHANNEL.getDataSet(Member.class)
           .stream()
           .filter(m -> "*".equals(m.getPassword()))
           .forEach(m -> updateImprovableMember(m));

    logger.trace(" - JcmsDB DBMembers");
    SimpleExpression memberIsExternal = Restrictions.eq("password", "*");
    Criteria criteria = HibernateUtil.getSession().createCriteria(DBMember.class);
    criteria.add(memberIsExternal);
    // Forward-only scroll with a fetch size of 100 streams DB members instead of loading them all
    // into memory.
    ScrollableResults results = criteria.setFetchSize(100).scroll(ScrollMode.FORWARD_ONLY);
    try {
      while (results.next()) {
        updateImprovableMember((DBMember) results.get(0));
      }
    } finally {
      results.close();
    }

    logger.debug("Update done...");
  }

  private static void updateImprovableMember(Member member) {
    // Flags for the write: batch mode, no integrity check, silent write, and not recorded in
    // analytics.
    Map<String, Object> workmap = new HashMap<>();
    workmap.put("isBatchOperation", Boolean.TRUE);
    workmap.put("noIntegrityCheck", Boolean.TRUE);
    workmap.put("isSilentWrite", Boolean.TRUE);
    workmap.put((String) DataController.CTXT_SAVE_ACTION_TO_ANALYTICS, Boolean.FALSE);

    // The new password is set on an update instance, and the stored member is passed as the
    // reference for performUpdate.
    Member update = (Member) member.getUpdateInstance();
    update.setPassword(newRandomExternalPassword());
    update.performUpdate(member, workmap);
  }

  /**
   * Tell if a new password (random UUID) may be generated for external members
   * <p>
   * This can be configured using configuration parameter <code>channel.security.generate-external-password</code>
   * @return true if the generation is enabled
   */
  public static boolean canGenerateExternalPassword() {
    return canGenerateExternalPassword;
  }

  /**
   * Method that generates the new password
   * @return a newly generated password for an external member
   */
  public static String newRandomExternalPassword() {
    // A random UUID is 36 characters and never equals "*", so an updated member no longer matches
    // the queries above.
    return UUID.randomUUID().toString();
  }

}
