/*
 * Serves as the base DB listener: its insert, update and delete hooks do nothing, and subclasses
 * override only the ones they need. The helpers read single properties out of Hibernate entity
 * state arrays at the fixed indexes in DBConstants, so they depend on the mapping order.
 * hasNoChange compares an update event's new and old state arrays. getPrePstatus reads the pstatus
 * from the old state, and uses a separate sentinel when no event is given.
 */
package com.daldator.jcms.db;

import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.util.Util;

import java.util.Date;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PreUpdateEvent;

/**
 * This class allows to get information on events occurring to the DB.
 */
public class BasicDBListener implements DBListener, DBConstants, PluginComponent {
  
  public static final String REVISION = "$Revision: 122811 $";
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean init(Plugin plugin) {
    // Always reports successful initialisation to the plugin.
    return true;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void onPostInsert(final DBData object, final PostInsertEvent postInsert, final boolean fromJSync) {
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void onPreUpdate(final DBData object, final PreUpdateEvent preUpdate) {
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void onPostUpdate(final DBData object, final PostUpdateEvent postUpdate, final boolean fromJSync) {
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void onPostDelete(final DBData object, final PostDeleteEvent postDelete, final boolean fromJSync) {
  }

  public boolean hasNoChange(PreUpdateEvent preUpdate) {
    // A missing event leaves nothing to compare, so it counts as unchanged.
    if(preUpdate == null) {
      return true;
    }
    
    Object[] newState = preUpdate.getState();
    Object[] oldState = preUpdate.getOldState();

    // Compares the event's whole new and previous state arrays through Util.isSameContent.
    return Util.isSameContent(newState, oldState);
  }

  public boolean hasNoChange(PostUpdateEvent postUpdate) {
    if(postUpdate == null) {
      return true;
    }
    
    Object[] newState = postUpdate.getState();
    Object[] oldState = postUpdate.getOldState();

    return Util.isSameContent(newState, oldState);
  }
  
  public Date getCdateFromState(Object[] newState) {
    return getDateFromState(newState, DBConstants.HIBERNATE_MAPPING_CDATE);
  }

  public Date getMdateFromState(Object[] newState) {
    // Reads index 1 directly, the same lookup getDateFromState performs.
    return (Date)Util.getObject(newState, DBConstants.HIBERNATE_MAPPING_MDATE, null);
  }

  public String getAuthorIdFromState(Object[] newState) {
    // The value at index 2 must be a String or null, or the cast throws ClassCastException.
    return (String)Util.getObject(newState, DBConstants.HIBERNATE_MAPPING_AUTHOR, null);
  }

  public int getPstatusFromState(Object[] newState) {
    // -1 is passed to Util.toInt as the fallback, so a state whose pstatus slot yields no number
    // gives -1.
    return Util.toInt(Util.getObject(newState, DBConstants.HIBERNATE_MAPPING_PSTATUS, null), -1);
  }

  public Date getPdateFromState(Object[] newState) {
    return getDateFromState(newState, DBConstants.HIBERNATE_MAPPING_PDATE);
  }

  public Date getEdateFromState(Object[] newState) {
    return getDateFromState(newState, DBConstants.HIBERNATE_MAPPING_EDATE);
  }

  public Date getAdateFromState(Object[] newState) {
    return getDateFromState(newState, DBConstants.HIBERNATE_MAPPING_ADATE);
  }
  
  /**
   * Return previous pstatus in pre update event
   */
  public int getPrePstatus(PreUpdateEvent preUpdate) {
    if(preUpdate == null) {
      // Integer.MAX_VALUE marks a missing event and is kept apart from the -1 fallback that
      // getPstatusFromState can return.
      return Integer.MAX_VALUE;
    }
    return getPstatusFromState(preUpdate.getOldState());
  }

  /**
   * Return previous pstatus in post update event
   */
  public int getPrePstatus(PostUpdateEvent postUpdate) {
    if(postUpdate == null) {
      return Integer.MAX_VALUE;
    }
    // Reads the old state, not the new one, so this gives the status before the update.
    return getPstatusFromState(postUpdate.getOldState());
  }

  public Date getDateFromState(Object[] state, int idx) {
    // null is the default passed to Util.getObject; a non-Date value at idx makes the cast throw
    // ClassCastException.
    return (Date)Util.getObject(state, idx, null);
  }

}
