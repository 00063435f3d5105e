/*
 * Keeps friendly URLs in step with database-backed publications after Hibernate inserts, updates
 * and deletes, casting each entity to Publication and delegating to the FriendlyURLManager
 * singleton.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBData;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

public class DBContentListener extends BasicDBListener {

  @Override
  public void onPostInsert(DBData dbData, PostInsertEvent event, boolean fromJSync) {
    // Friendly URLs of the created publication
    FriendlyURLManager.getInstance().updateFriendlyURLs((Publication) dbData);
  }

  @Override
  public void onPostUpdate(DBData dbData, PostUpdateEvent event, boolean fromJSync) {
    // Update of the publication
    FriendlyURLManager.getInstance().updateFriendlyURLs((Publication) dbData);
  }

  @Override
  public void onPostDelete(DBData dbData, PostDeleteEvent event, boolean fromJSync) {
    // Id of the deleted publication
    if (!fromJSync) {
      // Without JSync, removal is keyed on the event's Hibernate identifier cast to String; the
      // JSync branch passes the entity object instead.
      FriendlyURLManager.getInstance().removeDataFriendlyURL((String) event.getId());
    }
    // Deleted publication itself
    else {
      FriendlyURLManager.getInstance().removeDataFriendlyURL((Publication) dbData);
    }
  }
}
