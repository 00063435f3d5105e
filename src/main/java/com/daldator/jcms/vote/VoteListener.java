/*
 * Refreshes the vote manager's data for a publication whenever one of its votes is inserted,
 * updated or deleted in the database. Insert and update read the publication id from the Vote
 * itself, while delete reads it from the event's deleted state.
 */
package com.daldator.jcms.vote;

import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

public class VoteListener extends BasicDBListener {

  // //////////////////////////////////////////////
  //
  // Hibernate Events
  //
  // //////////////////////////////////////////////

  public void onPostInsert(DBData data, PostInsertEvent poste, boolean fromJSync) {
    Vote vote = (Vote) data;
    String publicationId = vote.getPublicationId();
    VoteManager.getInstance().updateVoteMap(publicationId);
  }

  public void onPostUpdate(DBData data, PostUpdateEvent poste, boolean fromJSync) {
    Vote vote = (Vote) data;
    String publicationId = vote.getPublicationId();
    VoteManager.getInstance().updateVoteMap(publicationId);
  }

  public void onPostDelete(DBData data, PostDeleteEvent poste, boolean fromJSync) {
    // The deleted state array is indexed by mapped property, so
    // Vote.HIBERNATE_MAPPING_PUBLICATIONID selects the publication id value.
    String publicationId = HibernateUtil.getObjectFromEventState(poste.getDeletedState(), String.class, Vote.HIBERNATE_MAPPING_PUBLICATIONID);
    VoteManager.getInstance().updateVoteMap(publicationId);
  }

}
