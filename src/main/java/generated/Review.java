/*
 * Adds a rating, a comment text and a link to a reviewed publication to the base review type. The
 * link is kept both as a Publication object and, for the database column, as an id: setting the
 * object clears the stored id, setting the id looks the object up through channel, and
 * getReviewedPublicationId prefers the object's own id. importXml reads rating and comment, while
 * the publication link is read only in importXmlFieldsWithReferences.
 */
package generated;
import com.daldator.jcms.AbstractReview;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import java.util.TreeSet;
import org.jdom.Element;
/**
 * Review: the type Review of WEB-INF/data/types/Review/Review.xml, written by the
 * TypeProcessor from its definition.
 */
public class Review extends AbstractReview {
  /**
   * Null means no rating has been set; getRating reports it as 0, so an unset rating and a rating
   * of 0 look the same to callers of the int getter.
   */
  protected Integer rating;
  protected String comment;
  protected Publication reviewedPublication;
  /**
   * The id stored in the database for the reviewedPublication field, kept when it names no data.
   */
  protected String reviewedPublicationId;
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
  public int getRating() {
    return rating == null ? 0 : rating;
  }
  public void setRating(Integer v) {
    rating = v;
  }
  public void setRating(int v) {
    rating = v;
  }
  public String getComment() {
    return comment;
  }
  public void setComment(String v) {
    comment = v;
  }
  public Publication getReviewedPublication() {
    return reviewedPublication;
  }
  public void setReviewedPublication(Publication v) {
    // Clearing the id first stops getReviewedPublicationId from returning an id left over from an
    // earlier setReviewedPublicationId call when v is null.
    reviewedPublicationId = null;
    reviewedPublication = v;
  }
  /**
   * The id of the reviewedPublication field, the column of the database.
   */
  public String getReviewedPublicationId() {
    // Example: after setReviewedPublicationId("a1") with a lookup that yields null, this returns
    // "a1"; once a Publication is set, its own getId() is returned instead.
    return reviewedPublication == null ? reviewedPublicationId : reviewedPublication.getId();
  }
  public void setReviewedPublicationId(String v) {
    reviewedPublicationId = v;
    // The object is resolved at once from the id, so channel must be usable when this is called.
    reviewedPublication = channel.getData(Publication.class, v);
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
  public int getIntFieldValue(String field) throws NoSuchFieldException {
    // rating is served only through the int accessors; getFieldValue does not handle it and passes
    // the name to the base class.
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
  public TreeSet getLinkDataSet(Class clazz) {
    // The result is a new TreeSet built from the base class result, which is left unchanged;
    // whether reviewedPublication is added depends on JcmsUtil.addData and clazz.
    TreeSet set = new TreeSet(super.getLinkDataSet(clazz));
    JcmsUtil.addData(set, clazz, reviewedPublication);
    return set;
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    // getRating() is exported rather than the field, so a null rating is written as 0 and reads
    // back as 0.
    sb.append(ExportUtil.exportField(indent, "rating", getRating()));
    sb.append(ExportUtil.exportField(indent, "comment", comment));
    sb.append(ExportUtil.exportField(indent, "reviewedPublication", reviewedPublication));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    setRating(ImportUtil.parseFieldInt(elt, "rating"));
    setComment(ImportUtil.parseFieldText(elt, "comment"));
  }
  @Override
  protected void importXmlFieldsWithReferences(Element elt, ImportOptions options) {
    super.importXmlFieldsWithReferences(elt, options);
    // A self import resolves the reference as a Publication directly; otherwise a found Data is
    // kept only if it is a Publication, and anything else, or null, clears the link.
    if (options.isSelfImport()) {
      setReviewedPublication(ImportUtil.parseSelfFieldData(elt, "reviewedPublication", Publication.class));
    } else {
      Data reviewedPublicationData = ImportUtil.parseFieldData(elt, "reviewedPublication");
      setReviewedPublication(reviewedPublicationData instanceof Publication ? (Publication) reviewedPublicationData : null);
    }
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// EpWrx7mYrdMFPZYFF3bgSg==
