/*
 * Keeps a publication's express and reminder alarms in line with its current workflow state,
 * reacting to both jstore and Hibernate create, update and delete events. On creation or update,
 * both alarms are first removed, then re-added according to the state's express flag and reminder
 * value. On deletion, both alarms are removed by publication id through WorkflowManager. Only the
 * main leader node registers or removes alarms; other nodes log and return.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.BasicDBListenerStoreListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jstore.Storable;

import org.apache.log4j.Logger;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * Cache the jdring wf alarm for express pub
 * 
 */
class WFExpressPublicationListener extends BasicDBListenerStoreListener {

  public static final String REVISION = "$Revision: 135317 $";

  private static final Logger logger = Logger.getLogger(WFExpressPublicationListener.class);

  private void processCreateUpdate(Publication pub) {
    if (!Channel.getChannel().isMainLeader()) {
      logger.debug("Since I'm not the main leader, do not register alarm for pub '" + pub +"'");
      return;
    }

    // Get the workflow
    Workflow wf = pub.getWorkflow();
    // Publications without a workflow, or whose pstatus has no state in it, keep whatever alarms
    // they already have.
    if (wf == null) {
      return;
    }
    // Get the actual state of this kind of publication
    WFState curState = wf.getState(pub.getPstatus());
    
    if (curState == null) {
      return;
    }
    
    // First : remove existent Alarm
    pub.removeWFExpressAlarm();
    pub.removeWFReminderAlarm();

    // Then recreates them if needed
    if(curState.isExpress()) {
      pub.addWFExpressAlarm();
    }
    // A reminder value of zero or less means no reminder alarm is scheduled.
    if (curState.getReminder() > 0) {
      pub.addWFReminderAlarm();
    }
  }
  
  private void processDelete(Publication pub) {
    if (pub == null) {
      return;
    }
    processDelete(pub.getId());
  }
  
  /**
   * Works from the id alone, so it can also handle deletions where no publication object is
   * available.
   */
  private void processDelete(String pubId) {
    if (!Channel.getChannel().isMainLeader()) {
      logger.debug("Since I'm not the main leader, do not remove alarm for pub '" + pubId +"'");
      return;
    }

    WorkflowManager wfMgr = WorkflowManager.getInstance();
    
    wfMgr.removeWFExpressAlarm(pubId);
    wfMgr.removeWFReminderAlarm(pubId);
  }
  
  //
  // Jstore events
  //

  @Override
  public void handleCreate(Storable data, boolean loading) {
    Publication pub = (Publication)data;
    processCreateUpdate(pub);
  }

  @Override
  public void handleCommitUpdate(Storable newdata, Storable olddata, boolean loading) {
    Publication newpub = (Publication)newdata;
    processCreateUpdate(newpub);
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
    processCreateUpdate(pub);
  }

  @Override
  public void onPostUpdate(DBData data, PostUpdateEvent e, boolean fromJSync) {
    if (!(data instanceof Publication)) {
      return;
    }
    Publication pub = (Publication) data;
    processCreateUpdate(pub);
  }

  @Override
  public void onPostDelete(DBData data, PostDeleteEvent e, boolean fromJSync) {
    // Deletes not coming from JSync take the id from the event, so they need no loaded data
    // object.
    if (!fromJSync) {
      // If data is null, we're in a "remote" context "forgetObject" -> use the id property
      // Be carefull id property is a Serializable
      String id = (String)e.getId();
      processDelete(id);
    } else {
      // JSync deletes are handled only when the data object is a Publication.
      if (data instanceof Publication) {
        Publication pub = (Publication) data;
        processDelete(pub);
      }      
    }
  }

}
