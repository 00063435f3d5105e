package com.daldator.jcms;

import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton class managing reviews for the current webapp.
 */
public class ReviewManager implements DBConstants {

  //
  // Types constants
  //
  public static String REVIEWED_PUBLICATION_ID_FIELD = "reviewedPublicationId";
  //
  // Properties constants
  //
  private static String MAX_REVIEW_RATING_PROP = "tag.rating.count";
  private static String DEFAULT_RATING_PROP = "review.default-rating";

  //
  // Class variables
  //
  private static ReviewManager singleton;

  private ObjectIntTreeMap ratingMap = new ObjectIntTreeMap();
  private ObjectIntTreeMap countMap = new ObjectIntTreeMap();
  private int maxReviewRating = -1;
  private int defaultRating;

  private ReviewManager() {
    // Empty constructor
  }

  /**
   * @return Singleton instance of class ReviewManager
   */
  public static synchronized ReviewManager getInstance() {
    if (singleton == null) {
      singleton = new ReviewManager();
      singleton.init();
    }

    return singleton;
  }

  private void init() {
    // The property holds the number of rating values, so the maximum is one less: the default of 6
    // gives ratings 0 to 5.
    maxReviewRating = Channel.getChannel().getIntegerProperty(MAX_REVIEW_RATING_PROP, 6) - 1;
    // Returned for publications that have no reviews.
    defaultRating = Channel.getChannel().getIntegerProperty(DEFAULT_RATING_PROP, 1);
  }

  public List<AbstractReview> getReviewList(Publication reviewed) {
    if (reviewed == null) {
      // Null publication yields an empty list, not a query.
      return Collections.emptyList();
    }

    return HibernateUtil.query(AbstractReview.class, REVIEWED_PUBLICATION_ID_FIELD, reviewed.getId());
  }

  /**
   * Return review list, pre-filtered for a member depending on his access rights.
   * 
   */
  public List<AbstractReview> getReviewList(Publication reviewed, Member member) {
    List<AbstractReview> res = new ArrayList<AbstractReview>();
    for (AbstractReview review : getReviewList(reviewed)) {
      if (review.canBeReadBy(member)) {
        res.add(review);
      }
    }
    return res;
  }

  public AbstractReview getReview(Publication reviewed, Member member) {
    if (reviewed == null || member == null) {
      return null;
    }
    // Looks up by both publication id and author id.
    return HibernateUtil.queryUnique(AbstractReview.class,
        new String[] { REVIEWED_PUBLICATION_ID_FIELD, "authorId" },
        new String[] { reviewed.getId(), member.getId() });
  }

  public void removeAllReviews(Publication reviewed) {
    HibernateUtil.deleteQuery(AbstractReview.class, REVIEWED_PUBLICATION_ID_FIELD, reviewed.getId());
  }

  /**
   * Return the review rating associated to this publication
   */
  public int getReviewRating(Publication publication) {
    if (publication == null) {
      // -1 for a null publication; in the cache, -1 means "not computed".
      return -1;
    }
    int rating = ratingMap.getInt(publication, -1);
    if (rating == -1) {
      updatePublicationReviewInfo(publication);
      // A publication with no reviews gets defaultRating stored by the update.
      rating = ratingMap.getInt(publication, defaultRating);
    }
    return rating;
  }

  /**
   * Return the number of reviews associated to this publication
   */
  public int getReviewCount(Publication publication) {
    if (publication == null) {
      return -1;
    }
    int count = countMap.getInt(publication, -1);
    if (count == -1) {
      updatePublicationReviewInfo(publication);
      // The count is always stored by the update, including 0.
      count = countMap.getInt(publication, 0);
    }
    return count;
  }

  public void invalidatePublicationReviewInfo(Publication publication) {
    // -1 is the "not computed" marker read by the getters.
    countMap.put(publication, -1);
    ratingMap.put(publication, -1);
  }

  public void updatePublicationReviewInfo(Publication publication) {
    if (publication == null) {
      return;
    }

    List<AbstractReview> reviewList = getReviewList(publication);
    int count = Util.getSize(reviewList);
    countMap.put(publication, count);

    if (count == 0) {
      // No reviews: store the default rating.
      ratingMap.put(publication, defaultRating);
      return;
    }

    double sumRatings = 0;

    for (AbstractReview review : reviewList) {
      sumRatings += review.getRating();
    }

    // Rounded average: ratings 3, 4, 4 give 11/3 = 3.67 and store 4; 2 and 3 give 2.5 and store 3.
    int newRating = (int) Math.round(sumRatings / reviewList.size());
    ratingMap.put(publication, newRating);
  }

  /**
   * Return the value of the maximal review rating (between 0 and maxRating - 1).
   */
  public int getMaxReviewRating() {
    return maxReviewRating;
  }

  /**
   * Return the default review rating.
   */
  public int getDefaultRating() {
    return defaultRating;
  }

}
