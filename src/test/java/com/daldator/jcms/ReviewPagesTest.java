/*
 * Turns the Review type on for the default workspace and drives the review edit page through a
 * logged-in web session. It then reads the stored review back through ReviewManager inside a
 * Hibernate transaction. The finally block turns the type off again and disables the member, so
 * later tests see the workspace as before.
 */
package com.daldator.jcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebSession;
import com.daldator.jcms.workspace.Workspace;

import generated.Review;

import org.junit.Test;

/**
 * A member reviews a publication through the edit page of the Review type
 * (types/Review/editReview.jsp), once the workspace allows the type; ReviewManager reads the review
 * back from the database.
 */
public class ReviewPagesTest {

  /**
   * Adds Review to, or removes it from, the workspace's type map through an update instance saved
   * by the default admin.
   */
  private static void allowReviews(boolean allow) {
    Channel channel = Channel.getChannel();
    Workspace update = (Workspace) channel.getDefaultWorkspace().getUpdateInstance();
    if (allow) {
      update.getTypeMap().put(Review.class, "");
    } else {
      update.getTypeMap().remove(Review.class);
    }
    update.performUpdate(channel.getDefaultAdmin());
  }

  @Test
  public void aMemberReviewsAPublicationOnceTheWorkspaceAllowsReviews() throws Exception {
    FileDocument doc = PageFixtures.document("Reviewed document");
    Member member = PageFixtures.member("reviewer29");
    String ws = doc.getWorkspace().getId();
    try {
      WebSession browser = PageFixtures.login("reviewer29");
      String page = "types/Review/editReview.jsp?ws=" + ws + "&reviewedPublication=" + doc.getId();
      // Before the type is allowed, the page answers with a refusal message instead of a form.
      assertTrue(browser.get(page).contains("You may not publish a Review in the workspace"));

      allowReviews(true);
      String form = browser.get(page);
      assertTrue(form, form.contains("name=\"reviewedPublication\" value=\"" + doc.getId() + "\""));
      browser.post("types/Review/editReview.jsp", "ws", ws, "title", "Useful", "rating", "4", "comment", "Clear",
          "reviewedPublication", doc.getId(), "opCreate", "true");
      HibernateUtil.beginTransaction();
      try {
        // A single review rated 4 gives a count of 1 and a rating of 4.
        assertEquals(1, ReviewManager.getInstance().getReviewCount(doc));
        assertEquals(4, ReviewManager.getInstance().getReviewRating(doc));
        assertEquals("Clear", ReviewManager.getInstance().getReview(doc, member).getComment());
      } finally {
        HibernateUtil.commitTransaction();
      }
    } finally {
      allowReviews(false);
      PageFixtures.disable(member);
    }
  }
}
