package com.daldator.jcms.db;

import com.daldator.jcms.Channel;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.util.Util;

import org.apache.log4j.Logger;

/** A {@link AlarmListener} which wraps the {@link #handleAlarm(AlarmEntry)} in a
 * transactional unit of work.
 * 
 * <p> An alarm listener will be automatically committed if the
 * {@link Channel#isDataWriteEnabled()}.
 */
public abstract class TransactionalAlarmListener implements AlarmListener {

  private static final Logger logger = Logger.getLogger(TransactionalAlarmListener.class);
  
  @Override
  public final void handleAlarm(AlarmEntry entry) {
    Channel channel = Channel.getChannel();
    // No transaction is opened when the channel is missing, unavailable or in fail-safe mode, so
    // the alarm is dropped and there is no session to close.
    if(channel == null || !channel.isAvailable() || channel.isFailSafeMode()) {
      // Channel not started or unavailable : exiting 
      logger.debug("Site not started properly, skip alarm...");
      return;      
    }

    HibernateUtil.beginTransaction();

    try {
      // Execute the alarm listener
      handleTransactionalAlarm(entry);
      
      // Check data write 
      Channel tmpchan = Channel.getChannel();
      // The channel is read again after the handler runs, and changes are committed only if data
      // writes are enabled at that moment.
      if (tmpchan == null || !tmpchan.isDataWriteEnabled()) {
        logger.debug("Data writes are disabled. Rollback Hibernate transaction.");
        HibernateUtil.rollbackTransaction();
      } else {
        HibernateUtil.commitTransaction();
      }
    } catch (Throwable t) {
      // Catches Throwable rather than Exception, so errors from the handler also roll back the
      // transaction.
      logger.warn("An exception occured while handling transactionnal alarm" + Util.getClassShortName(getClass()), t);
      // Rollback the transaction
      HibernateUtil.rollbackTransaction();
    } finally{
      // Closes the session on every path once the transaction has begun.
      HibernateUtil.closeSession();
    }
  }

  /** Handle the alarm. Called by {@link #handleAlarm(AlarmEntry)} inside
   * an open Hibernate transaction.
   */
  public abstract void handleTransactionalAlarm(AlarmEntry alarmEntry);
  
  
   public  final static String REVISION = "$Revision: 34837 $";
}
