package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.util.Util;
/**
 * Form handler of the type Review (Review), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditReviewHandler extends EditPublicationHandler {
  /**
   * The edited Review, or null on creation.
   */
  protected Review theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return Review.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of Review data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof Review) {
      super.setId(id);
      theContent = (Review) publication;
    } else {
      super.setId(null);
      theContent = null;
    }
  }
  protected int rating = 0;
  public void setRating(int v) {
    rating = v;
  }
  public int getAvailableRating() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("rating")) {
      return theContent.getRating();
    }
    return rating;
  }
  protected TypeFieldEntry commentTFE = channel.getTypeFieldEntry(Review.class, "comment", true);
  protected String comment = "";
  public void setComment(String[] v) {
    comment = getMonolingualValue(commentTFE, v);
  }
  public String getAvailableComment() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("comment")) {
      return theContent.getComment();
    }
    return comment;
  }
  protected Publication reviewedPublication = null;
  public void setReviewedPublication(String v) {
    reviewedPublication = channel.getData(Publication.class, v);
  }
  public Publication getAvailableReviewedPublication() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("reviewedPublication")) {
      return theContent.getReviewedPublication();
    }
    return reviewedPublication;
  }
  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);
    Review obj = (Review) pub;
    obj.setRating(getAvailableRating());
    obj.setComment(getAvailableComment());
    obj.setReviewedPublication(getAvailableReviewedPublication());
  }
  @Override
  public Object getAvailableField(String name) {
    if ("rating".equals(name)) {
      return getAvailableRating();
    }
    if ("comment".equals(name)) {
      return getAvailableComment();
    }
    if ("reviewedPublication".equals(name)) {
      return getAvailableReviewedPublication();
    }
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// 1hMDe3WxbmwgpAWHaP57AQ==
