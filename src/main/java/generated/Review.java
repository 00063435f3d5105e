package generated;

import com.daldator.jcms.AbstractReview;
import com.daldator.jcms.Publication;
import com.daldator.jcms.mashup.ExportUtil;

/**
 * Review of a publication, stored in the database (generated/Review.hbm.xml): a rating and a
 * comment. The reviewed publication is stored by its id, the "reviewedPublicationId" property of
 * the mapping, which ReviewManager queries.
 * Written in the shape the TypeProcessor gives generated types.
 */
public class Review extends AbstractReview {

  protected int rating;
  protected String comment;
  protected Publication reviewedPublication;

  /**
   * The id set last, kept when it does not resolve to a publication, so that the database keeps it.
   */
  protected transient String reviewedPublicationId;

  public Review() {
    super();
  }

  /**
   * Copy constructor.
   */
  public Review(Review other) {
    super(other);
    rating = other.rating;
    comment = other.comment;
    reviewedPublication = other.reviewedPublication;
    reviewedPublicationId = other.reviewedPublicationId;
  }

  @Override
  public int getRating() {
    return rating;
  }

  @Override
  public void setRating(int v) {
    rating = v;
  }

  @Override
  public String getComment() {
    return comment;
  }

  @Override
  public void setComment(String v) {
    comment = v;
  }

  @Override
  public Publication getReviewedPublication() {
    return reviewedPublication;
  }

  @Override
  public void setReviewedPublication(Publication v) {
    reviewedPublicationId = null;
    reviewedPublication = v;
  }

  public String getReviewedPublicationId() {
    return reviewedPublication == null ? reviewedPublicationId : reviewedPublication.getId();
  }

  public void setReviewedPublicationId(String v) {
    reviewedPublicationId = v;
    reviewedPublication = channel.getPublication(v);
  }

  @Override
  public int getIntFieldValue(String field) throws NoSuchFieldException {
    if ("rating".equals(field)) {
      return getRating();
    }
    return super.getIntFieldValue(field);
  }

  @Override
  public void setIntFieldValue(String field, int value) throws NoSuchFieldException {
    if ("rating".equals(field)) {
      setRating(value);
      return;
    }
    super.setIntFieldValue(field, value);
  }

  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    if ("comment".equals(field)) {
      return getComment();
    }
    if ("reviewedPublication".equals(field)) {
      return getReviewedPublication();
    }
    return super.getFieldValue(field, lang, useDefault);
  }

  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("comment".equals(field)) {
      setComment((String) value);
      return;
    }
    if ("reviewedPublication".equals(field)) {
      setReviewedPublication((Publication) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }

  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    sb.append(ExportUtil.exportField(indent, "rating", rating));
    sb.append(ExportUtil.exportField(indent, "comment", comment));
    sb.append(ExportUtil.exportField(indent, "reviewedPublication", reviewedPublication));
  }
}
