package com.daldator.jcms.memberpreference;

import com.daldator.jcms.Member;
import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * Listener of the {@link MemberPreference} database data class
 * 
 */
public class MemberPreferenceListener extends BasicDBListener {

  /**
   * Remove the cache entry.
   * 
   * @see com.daldator.jcms.db.BasicDBListener#onPostInsert(com.daldator.jcms.db.DBData,
   *      org.hibernate.event.PostInsertEvent, boolean)
   */
  @Override
  public void onPostInsert(DBData val, PostInsertEvent event, boolean fromJSync) {
    // Events flagged fromJSync leave the cache untouched.
    if (fromJSync) {
      return;
    }
    // The entry is dropped rather than refreshed; the next lookup reloads it from the database.
    MemberPreferenceManager.getInstance().removeCacheEntry((MemberPreference) val);
  }

  /**
   * Remove the cache entry.
   * 
   * @see com.daldator.jcms.db.BasicDBListener#onPostUpdate(com.daldator.jcms.db.DBData,
   *      org.hibernate.event.PostUpdateEvent, boolean)
   */
  @Override
  public void onPostUpdate(DBData val, PostUpdateEvent event, boolean fromJSync) {
    if (fromJSync) {
      return;
    }
    MemberPreferenceManager.getInstance().removeCacheEntry((MemberPreference) val);
  }

  /**
   * Remove the cache entry
   * 
   * @see com.daldator.jcms.db.BasicDBListener#onPostDelete(com.daldator.jcms.db.DBData,
   *      org.hibernate.event.PostDeleteEvent, boolean)
   */
  @Override
  public void onPostDelete(DBData val, PostDeleteEvent event, boolean fromJSync) {
    if (fromJSync) {
      return;
    }
    // On delete, author and key are read from the deleted state array, where the key sits at index
    // 3.
    Object[] state = event.getDeletedState();
    Member m = HibernateUtil.getAuthorFromEventState(state);
    String key = HibernateUtil.getObjectFromEventState(state, String.class, 3 /* key index */);
    MemberPreferenceManager.getInstance().removeCacheEntry(m, key);
  }

}
