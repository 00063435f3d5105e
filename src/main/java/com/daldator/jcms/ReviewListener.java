/*
 * Keeps the per-publication review statistics cached by ReviewManager in step with the database.
 * After a review is inserted, updated or deleted, the reviewed publication's cached count and
 * rating are reset to -1, so the next getReviewCount or getReviewRating call recomputes them from
 * the stored reviews. The three handlers do the same work whatever the event or the fromJSync
 * flag.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBData;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * An {@link BasicDBListener} for {@link AbstractReview}
 * 
 */
public class ReviewListener extends BasicDBListener {

  public static final String REVISION = "$Revision: 27982 $";

  /*
   * @see
   * com.daldator.jcms.db.BasicDBListener#onPostInsert(com.daldator.jcms.db.DBData, org.hibernate.event.PostInsertEvent,
   * boolean)
   */
  @Override
  public void onPostInsert(DBData dbd, PostInsertEvent event, boolean fromJSync) {
    // The cast throws ClassCastException if the listener receives any DBData that is not an
    // AbstractReview.
    AbstractReview review = (AbstractReview) dbd;
    Publication pub = review.getReviewedPublication();
    // A review with no reviewed publication has no cached statistics to reset.
    if (pub != null) {
      ReviewManager.getInstance().invalidatePublicationReviewInfo(pub);
    }
  }

  /*
   * @see
   * com.daldator.jcms.db.BasicDBListener#onPostUpdate(com.daldator.jcms.db.DBData, org.hibernate.event.PostUpdateEvent,
   * boolean)
   */
  @Override
  public void onPostUpdate(DBData dbd, PostUpdateEvent event, boolean fromJSync) {
    AbstractReview review = (AbstractReview) dbd;
    Publication pub = review.getReviewedPublication();
    if (pub != null) {
      ReviewManager.getInstance().invalidatePublicationReviewInfo(pub);
    }
  }

  /*
   * @see
   * com.daldator.jcms.db.BasicDBListener#onPostDelete(com.daldator.jcms.db.DBData, org.hibernate.event.PostDeleteEvent,
   * boolean)
   */
  @Override
  public void onPostDelete(DBData dbd, PostDeleteEvent event, boolean fromJSync) {
    AbstractReview review = (AbstractReview) dbd;
    Publication pub = review.getReviewedPublication();
    if (pub != null) {
      ReviewManager.getInstance().invalidatePublicationReviewInfo(pub);
    }
  }

}
