/*
 * Callback contract for Hibernate post-insert, pre-update, post-update and post-delete events on
 * DBData. Only the post events carry the fromJSync flag.
 */
package com.daldator.jcms.db;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PreUpdateEvent;

public interface DBListener {

  public void onPostInsert(DBData o, PostInsertEvent event, boolean fromJSync);
  
  public void onPreUpdate(DBData o, PreUpdateEvent event);

  public void onPostUpdate(DBData o, PostUpdateEvent event, boolean fromJSync);
  
  public void onPostDelete(DBData o, PostDeleteEvent event, boolean fromJSync);

}
