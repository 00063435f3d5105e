package com.daldator.jcms.authentication.cookie;

import com.daldator.jcms.Member;
import com.daldator.jcms.db.BasicDBListenerStoreListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jstore.Storable;
import com.daldator.util.Util;

import org.hibernate.event.PostDeleteEvent;

/**
 * This listener delete AuthenticationCookie if a Member was deleted.
 */
public class AuthenticationCookieMemberListener extends BasicDBListenerStoreListener {

  /**
   * Called when a Member is deleted. Delete all cookie information related to the deleted Member.
   */
  @Override
  public void handleDelete(Storable obj, boolean loading) {
    // Covers deletion from the store, while onPostDelete covers deletion from the database.
    // Objects that are not Members are ignored, and so are the deletions that the store replays
    // from its log at start: their cookies went with them, and the database is not open yet.
    if (loading || !(obj instanceof Member)) {
      return;
    }
    deleteAuthenticationCookie((Member) obj);
  }

  /**
   * Delete AuthenticationCookie if needed.
   */
  @Override
  public void onPostDelete(DBData data, PostDeleteEvent event, boolean fromJSync) {
    if (!(data instanceof Member)) {
      return;
    }
    deleteAuthenticationCookie((Member) data);
  }

  /**
   * A null member or an empty id is skipped, so the delete never runs with an empty author filter.
   * Otherwise all of the member's cookies go in one query.
   */
  private static void deleteAuthenticationCookie(Member author) {
    if (author != null && !Util.isEmpty(author.getId())) {
      HibernateUtil.deleteQuery(AuthenticationCookie.class,
          AuthenticationCookie.Fields.AUTHORID_COLUMN, author.getId());
    }
  }

}
