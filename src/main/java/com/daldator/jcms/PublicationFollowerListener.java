/*
 * When a publication-follower record is deleted, removes the same member as a follower from the
 * entries linked to the followed Faq or Glossary. onPostDelete casts the deleted data, reads its
 * publication and author, and passes the publication's linked FaqEntry or GlossaryEntry set to
 * unfollowChildEntries.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.publicationfollower.PublicationFollower;

import generated.Faq;
import generated.FaqEntry;
import generated.Glossary;
import generated.GlossaryEntry;

import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.event.PostDeleteEvent;

/**
 * Automatic unfollow of children's entries for Faq and Glossary
 * 
 */
public class PublicationFollowerListener extends BasicDBListener {

  public static final String REVISION = "$Revision: 135309 $";

  private static final Logger LOGGER = Logger.getLogger(PublicationFollowerListener.class);

  @Override
  public void onPostDelete(DBData currentData, PostDeleteEvent event, boolean fromJSync) {
    // Only deletions flagged fromJSync with non-null data are handled.
    if (!fromJSync || currentData == null) {
      return;
    }

    // The cast requires the deleted data to be a PublicationFollower; any other type throws
    // ClassCastException.
    PublicationFollower publicationFollower = (PublicationFollower) currentData;
    Publication pub = publicationFollower.getPublication();

    if (pub instanceof Faq) {
      unfollowChildEntries((Faq) pub, publicationFollower.getAuthor(), pub.getLinkIndexedDataSet(FaqEntry.class));
    }
    if (pub instanceof Glossary) {
      unfollowChildEntries((Glossary) pub, publicationFollower.getAuthor(), pub.getLinkIndexedDataSet(GlossaryEntry.class));
    }
  }

  /**
   * Automatic unfollow of children's entries for parent pub
   */
  private static void unfollowChildEntries(Publication parentPub, Member author, Set<? extends Publication> linkedEntries) {
    // Without both a parent and an author there is no follower to remove.
    if (parentPub == null || author == null) {
      return;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Automatic unfollow of children's entries for parent pub " + JcmsUtil.dataToString(parentPub) + " and " + JcmsUtil.dataToString(author));
    }

    if (linkedEntries != null) {
      // Unfollow child entries
      linkedEntries.stream().forEach(linkedPub -> {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.debug("unfollow from " + JcmsUtil.dataToString(linkedPub) + " for " + JcmsUtil.dataToString(author));
        }

        // Each linked entry drops the same author who stopped following the parent.
        linkedPub.removeFollower(author);
      });
    }
  }

}
