/*
 * Checks that reviews created through the data layer show up in ReviewManager's count, rating and
 * per-member lookup. It also checks that deleting the only review makes the rating fall back to
 * the manager's default. Each test first sets the workspace's workflow for Review, then creates an
 * article, and only then adds reviews through the review helper, which commits each one in its own
 * transaction.
 */
package com.daldator.jcms;

import static org.junit.Assert.assertEquals;

import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;

import generated.Article;
import generated.Review;

import org.junit.Test;

/**
 * Members rate and review a publication; the reviews are stored in the database and ReviewManager
 * reads back their count and rating.
 */
public class ReviewTest extends JcmsTestCase4 {

  /**
   * Builds and commits one review by the given member. The comment text carries the rating, so a
   * test can tell whose review it reads back. The title is a fixed placeholder, since only the
   * rating and the comment are asserted.
   */
  private static void review(Member author, Publication pub, int rating) {
    Review review = new Review();
    review.setAuthor(author);
    review.setWorkspace(pub.getWorkspace());
    review.setTitle("-");
    review.setRating(rating);
    review.setComment("rated " + rating);
    review.setReviewedPublication(pub);
    beginTransaction();
    JcmsTestCaseUtil.checkAndCreate(review, null);
    commitTransaction();
  }

  @Test
  public void twoMembersReviewAPublicationAndItsCountAndRatingReadBack() {
    // the administrator lets the members of the workspace review its publications
    JcmsTestCaseUtil.updateWorkspaceTypeWorkflow(defaultWorkspace, Review.class, "");
    Article article = JcmsTestCaseUtil.createArticle(admin, defaultWorkspace, true);
    ReviewManager mgr = ReviewManager.getInstance();
    assertEquals(0, mgr.getReviewCount(article));
    Member first = JcmsTestCaseUtil.createMember("reviewer1");
    review(first, article, 3);
    review(JcmsTestCaseUtil.createMember("reviewer2"), article, 4);

    // Ratings 3 and 4 read back as 4, so whatever rule the manager applies turns their mean of 3.5
    // into 4 rather than 3.
    assertEquals(2, mgr.getReviewCount(article));
    assertEquals(4, mgr.getReviewRating(article));
    assertEquals("rated 3", mgr.getReview(article, first).getComment());
  }

  @Test
  public void theRatingOfAPublicationWhoseLastReviewIsDeletedIsTheDefaultRating() {
    JcmsTestCaseUtil.updateWorkspaceTypeWorkflow(defaultWorkspace, Review.class, "");
    Article article = JcmsTestCaseUtil.createArticle(admin, defaultWorkspace, true);
    ReviewManager mgr = ReviewManager.getInstance();
    Member reviewer = JcmsTestCaseUtil.createMember("reviewer3");
    review(reviewer, article, 3);
    assertEquals(3, mgr.getReviewRating(article));

    beginTransaction();
    // The delete runs in its own transaction, like the create, so the rating read next sees the
    // article with no review left.
    mgr.getReview(article, reviewer).performDelete(admin);
    commitTransaction();
    assertEquals(mgr.getDefaultRating(), mgr.getReviewRating(article));
  }
}
