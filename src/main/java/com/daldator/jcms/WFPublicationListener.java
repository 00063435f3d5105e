/*
 * Schedules alarms that change a publication's pstatus when one of its three dates is reached:
 * getPdate targets pstatus 0, getEdate 10 and getAdate 20. Alarms live in a dedicated
 * AlarmManager, and each entry is also stored on the publication under its pstatus so it can be
 * found and cancelled later. Creation adds all three, updates replace only the alarms whose date
 * changed, and deletion removes all three. Both jstore and Hibernate events feed the same process
 * methods, and only the main leader schedules or removes alarms.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.BasicDBListenerStoreListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;
import com.daldator.jstore.Storable;

import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * Cache the pstatus alarm for any pub 
 * 
 */
public class WFPublicationListener extends BasicDBListenerStoreListener {

  public static final String REVISION = "$Revision: 119861 $";

  private static final Logger logger = Logger.getLogger(WFPublicationListener.class);

  static final String WFPUBLICATION_ALARM = "JCMS AlarmManager WFPublicationListener";

  Channel channel = Channel.getChannel();
  /**
   * The manager is looked up once per listener under its fixed name.
   */
  AlarmManager alarmMgr = channel.getAlarmManager(WFPUBLICATION_ALARM);
  
  void addAlarm(Publication pub, Date date, int srcStatus, int targetStatus, int pstatus) {    
    if (!channel.isMainLeader()) {
      logger.debug("Since I'm not the main leader, do not register alarm for pub '" + pub +"'");
      return;
    }
    
    // Null dates and dates less than one second ahead are skipped without triggering, e.g. a date
    // 500 ms ahead schedules nothing.
    if (date == null || date.getTime() <= System.currentTimeMillis() + 1000) {
      return;
    }
    
    // Publication already has this pstatus: nothing to schedule
    if(pub.getPstatus() == pstatus) {
      return;
    }
    
    PstatusAlarmListener listener = new PstatusAlarmListener(pub, srcStatus, targetStatus, pstatus);
    AlarmEntry entry;
    try {
      entry = alarmMgr.addAlarm(date, listener);
      // The entry is kept on the publication under its pstatus so removeAlarm can cancel it later.
      pub.putPstatusAlarmEntry(pstatus, entry);
      if (logger.isDebugEnabled()) {
        logger.debug("Add pstatus (" + pstatus +") alarm for " + pub.getId() + " (" + date + ")");
      }
    } catch (PastDateException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Publication " + pub.getId() + " has a past pstatus (" + pstatus + ") date : " + date + " -> Immediate Trigger");
      }
      // If the date passes between the check above and scheduling, the listener is run at once
      // with no alarm entry.
      listener.handleAlarm(null);
      return;
    }
    
  }

  void removeAlarm(Publication pub, int pstatus) {
    if (!channel.isMainLeader()) {
      // Not wise to listen if not leader
      return;
    }
        
    // Removing the entry from the publication first keeps the stored entries in step with the
    // manager.
    AlarmEntry entry = pub.removePstatusAlarmEntry(pstatus);
    // Nothing was scheduled for this pstatus.
    if (entry == null) {
      return;
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Remove alarm: remove " + entry.listener);
    }
    alarmMgr.removeAlarm(entry);
  }
  
  //
  // Jstore events
  //
  @Override
  public void handleCreate(Storable data, boolean loading) {
    Publication pub = (Publication)data;
    processCreate(pub);
  }

  @Override
  public void handleCommitUpdate(Storable newTemporaryData, Storable oldStoredData, boolean loading) {
    Publication newpub = (Publication)newTemporaryData;
    Publication oldpub = (Publication)oldStoredData;

    // Old dates and status come from the stored copy before the commit.
    Date oldPdate = oldpub.getPdate();
    Date oldEdate = oldpub.getEdate();
    Date oldAdate = oldpub.getAdate();
    int oldPstatus = oldpub.getPstatus();
    
    processUpdate(newpub, oldPdate, oldEdate, oldAdate, oldPstatus);
  }

  @Override
  public void handleDelete(Storable data, boolean loading) {
    Publication pub = (Publication)data;
    processDelete(pub);
  }

  //
  // Hibernate events
  //
  
  @Override
  public void onPostInsert(DBData data, PostInsertEvent e, boolean fromJSync) {
    if (!(data instanceof Publication)) {
      return;
    }  
    Publication pub = (Publication) data;
    processCreate(pub);
  }

  @Override
  public void onPostUpdate(DBData data, PostUpdateEvent e, boolean fromJSync) {
    if (!(data instanceof Publication)) {
      return;
    }
    // Old values are read from Hibernate's pre-update state array.
    Object []oldObject = e.getOldState();
    
    int oldPstatus = getPstatusFromState(oldObject);
    Date oldPdate = getPdateFromState(oldObject);
    Date oldEdate = getEdateFromState(oldObject);
    Date oldAdate = getAdateFromState(oldObject);
    
    Publication pub = (Publication) data;
    processUpdate(pub, oldPdate, oldEdate, oldAdate, oldPstatus);
  }

  @Override
  public void onPostDelete(DBData data, PostDeleteEvent e, boolean fromJSync) {
    if (!(data instanceof Publication)) {
      return;
    }

    Publication pub = (Publication) data;
    processDelete(pub);
  }

  // One alarm per target pstatus: pdate -> 0, edate -> 10, adate -> 20
  private void processCreate(Publication pub) {
    addAlarm(pub, pub.getPdate(), 0, -10, 0);
    addAlarm(pub, pub.getEdate(), -1, Integer.MAX_VALUE, 10);
    addAlarm(pub, pub.getAdate(), -1, Integer.MAX_VALUE, 20);
  }
  
  private void processUpdate(Publication newpub, Date oldPdate, Date oldEdate, Date oldAdate, int oldPstatus) {
    // Compares Date references, so a different Date object with the same time still replaces the
    // alarm.
    if (oldPdate != newpub.getPdate()) {
      removeAlarm(newpub, 0);
      addAlarm(newpub, newpub.getPdate(), 0, -10, 0);
    }
    
    if (oldEdate != newpub.getEdate()) {
      removeAlarm(newpub, 10);
      addAlarm(newpub, newpub.getEdate(), -1, Integer.MAX_VALUE, 10);
    }
    
    if (oldAdate != newpub.getAdate()) {
      removeAlarm(newpub, 20);
      addAlarm(newpub, newpub.getAdate(), -1, Integer.MAX_VALUE, 20);
    }
  }
  
  private void processDelete(Publication pub) {
    // Removes all three possible entries; missing ones are skipped by removeAlarm.
    removeAlarm(pub, 0);
    removeAlarm(pub, 10);
    removeAlarm(pub, 20);
  }
    
}
