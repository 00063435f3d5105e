package com.daldator.jcms.alert;

import com.daldator.jcms.Channel;
import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBData;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * Listener of the {@link Alert} database data class. It keeps the {@link AlertManager} in step
 * with the stored alerts:
 * <ul>
 * <li>the unread count and max unread level cached for the recipient are invalidated on every
 * change, on every replica;</li>
 * <li>the expiration alarms, which only run on the main leader, are registered for a new alert,
 * registered again for an updated one and removed for a deleted one.</li>
 * </ul>
 */
public class AlertListener extends BasicDBListener {

  @Override
  public void onPostInsert(DBData object, PostInsertEvent postInsert, boolean fromJSync) {
    if (!(object instanceof Alert)) {
      return;
    }
    Alert alert = (Alert) object;
    AlertManager.getInstance().invalidateCacheEntries(alert.getRecipientId());
    if (isExpirationManager()) {
      AlertManager.getInstance().registerExpiration(alert);
    }
  }

  @Override
  public void onPostUpdate(DBData object, PostUpdateEvent postUpdate, boolean fromJSync) {
    if (!(object instanceof Alert)) {
      return;
    }
    Alert alert = (Alert) object;
    AlertManager.getInstance().invalidateCacheEntries(alert.getRecipientId());
    if (isExpirationManager()) {
      // The expiration may have changed: the former alarm is replaced.
      AlertManager.getInstance().unregisterExpiration(alert);
      AlertManager.getInstance().registerExpiration(alert);
    }
  }

  @Override
  public void onPostDelete(DBData object, PostDeleteEvent postDelete, boolean fromJSync) {
    if (!(object instanceof Alert)) {
      return;
    }
    Alert alert = (Alert) object;
    AlertManager.getInstance().invalidateCacheEntries(alert.getRecipientId());
    if (isExpirationManager()) {
      AlertManager.getInstance().unregisterExpiration(alert);
    }
  }

  /**
   * The expiration alarms are only managed on the main leader, where AlertManager.initExpirations
   * sets them up.
   */
  private static boolean isExpirationManager() {
    Channel channel = Channel.getChannel();
    return channel != null && channel.isMainLeader();
  }

}
