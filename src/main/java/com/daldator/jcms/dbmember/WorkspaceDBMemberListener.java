/*
 * Invalidates the cached DBMember state of every workspace in the channel after a non-contact
 * DBMember is inserted, updated or deleted. Insert and update ask the entity itself whether it is
 * a contact. Delete reads usage from the event's deleted state instead.
 */
package com.daldator.jcms.dbmember;

import com.daldator.jcms.Channel;
import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;

import java.util.Iterator;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * DBEvent Listener invalidating the workspaces' DBMember state when a non-contact DBMember changes.
 */
public class WorkspaceDBMemberListener extends BasicDBListener {

  private Channel channel;
  
  public WorkspaceDBMemberListener() {
    super();
    this.channel = Channel.getChannel();
  }

  @Override
  public void onPostInsert(DBData data, PostInsertEvent event, boolean fromJSync) {
    // The cast assumes this listener only receives DBMember data; any other DBData would throw
    // ClassCastException.
    if (((DBMember) data).isContact()) {
      return;
    }
    
    invalidateWorkspaceHasDBMember();
  }
  
  @Override
  public void onPostUpdate(DBData data, PostUpdateEvent event, boolean fromJSync) {
    if (((DBMember) data).isContact()) {
      return;
    }
    
    invalidateWorkspaceHasDBMember();
  }

  @Override
  public void onPostDelete(DBData data, PostDeleteEvent event, boolean fromJSync) {
    // usage is read from the deleted state (position 3), contacts have usage 1
    Integer usage = HibernateUtil.getObjectFromEventState(event.getDeletedState(), Integer.class, 3);    
    // A null usage does not count as a contact, so the workspaces are still invalidated.
    if (usage != null && usage == 1) {
      return;
    }

    invalidateWorkspaceHasDBMember();
  }

  private void invalidateWorkspaceHasDBMember() {
    // Every workspace is invalidated, whatever groups the changed member belongs to.
    for (Iterator<Workspace> wsIt = channel.getDataSet(Workspace.class).iterator(); wsIt.hasNext();) {
      Workspace ws = wsIt.next();
      ws.invalidateHasDBMember();
    }
  }

}
