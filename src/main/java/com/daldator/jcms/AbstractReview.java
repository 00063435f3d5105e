package com.daldator.jcms;

import com.daldator.jcms.db.DBData;
import com.daldator.util.Util;

/**
 * Abstract base class to Review's data model.
 */

public abstract class AbstractReview extends UserContent implements DBData {

  /**
   * Revision keyword published as a public constant.
   */
  public static final String REVISION = "$Revision: 27753 $";

  public AbstractReview() {
    // Empty Constructor
  }

  /**
   * Review copy constructor
   */
  public AbstractReview(AbstractReview review) {
    // All state lives in UserContent; the rating, publication and comment are held by subclasses.
    super(review);
  }

  /**
   * Return the rating (between 0 and {@link ReviewManager#getMaxReviewRating()})
   */
  abstract public int getRating();

  abstract public Publication getReviewedPublication();

  abstract public String getComment();

  /**
   * @param rating (between 0 and {@link ReviewManager#getMaxReviewRating()})
   */
  abstract public void setRating(int rating);

  abstract public void setReviewedPublication(Publication reviewedPublication);

  abstract public void setComment(String comment);

  //
  // Misc
  //

  /**
   * @return a short String describing the object (cannot be null)
   */
  @Override
  public String toString() {
    // Never null: string concatenation prints "Review on 'null'" when no publication is set.
    return "Review on '" + getReviewedPublication() + "'";
  }

  public boolean hasTitle() {
    // A title of "-" counts as no title, the same as null or empty.
    return Util.notEmpty(title) && !"-".equals(title);
  }

  /**
   * @deprecated use {@link #getReviewedPublication()} instead
   */
  @Deprecated
  public Publication getReviewed() {
    return getReviewedPublication();
  }

}
