/*
 * Stores three optional numbers for a media item (width, height and duration) on top of
 * AbstractMedia, and exposes them through typed accessors, by-name long access and XML export and
 * import. Each value is a nullable Long in which null means unset, and every getter reports null
 * as -1. The by-name methods check these three names first and otherwise defer to the parent.
 * Export and import handle the parent's fields before these three.
 */
package generated;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import com.daldator.jcms.media.AbstractMedia;
import org.jdom.Element;
/**
 * Media: the type Media of WEB-INF/data/types/Media/Media.xml, written by the
 * TypeProcessor from its definition.
 */
public class Media extends AbstractMedia {
  /**
   * Null means never set. getMediaWidth reports that as -1, so a stored -1 and an unset width look
   * the same to callers.
   */
  protected Long mediaWidth;
  protected Long mediaHeight;
  protected Long mediaDuration;
  public Media() {
    super();
  }
  /**
   * Copy constructor.
   */
  public Media(Media other) {
    super(other);
    // The Long values are immutable, so sharing the references gives the same result as copying
    // the numbers.
    mediaWidth = other.mediaWidth;
    mediaHeight = other.mediaHeight;
    mediaDuration = other.mediaDuration;
  }
  public long getMediaWidth() {
    // A null field gives -1L; a stored 640 unboxes to 640.
    return mediaWidth == null ? -1L : mediaWidth;
  }
  public void setMediaWidth(Long v) {
    mediaWidth = v;
  }
  /**
   * This overload autoboxes, so after it the field is never null. Only the Long overload, called
   * with null, returns the field to unset.
   */
  public void setMediaWidth(long v) {
    mediaWidth = v;
  }
  public long getMediaHeight() {
    return mediaHeight == null ? -1L : mediaHeight;
  }
  public void setMediaHeight(Long v) {
    mediaHeight = v;
  }
  public void setMediaHeight(long v) {
    mediaHeight = v;
  }
  public long getMediaDuration() {
    return mediaDuration == null ? -1L : mediaDuration;
  }
  public void setMediaDuration(Long v) {
    mediaDuration = v;
  }
  public void setMediaDuration(long v) {
    mediaDuration = v;
  }
  @Override
  public long getLongFieldValue(String field) throws NoSuchFieldException {
    if ("mediaWidth".equals(field)) {
      return getMediaWidth();
    }
    if ("mediaHeight".equals(field)) {
      return getMediaHeight();
    }
    if ("mediaDuration".equals(field)) {
      return getMediaDuration();
    }
    // Names other than the three media fields go to the parent implementation.
    return super.getLongFieldValue(field);
  }
  @Override
  public void setLongFieldValue(String field, long value) throws NoSuchFieldException {
    if ("mediaWidth".equals(field)) {
      setMediaWidth(value);
      return;
    }
    if ("mediaHeight".equals(field)) {
      setMediaHeight(value);
      return;
    }
    if ("mediaDuration".equals(field)) {
      setMediaDuration(value);
      return;
    }
    super.setLongFieldValue(field, value);
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    // The values are read through the getters, so an unset field is written as -1 instead of being
    // left out.
    sb.append(ExportUtil.exportField(indent, "mediaWidth", getMediaWidth()));
    sb.append(ExportUtil.exportField(indent, "mediaHeight", getMediaHeight()));
    sb.append(ExportUtil.exportField(indent, "mediaDuration", getMediaDuration()));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    // The parent's fields are read before the three media fields.
    super.importXml(elt, options);
    setMediaWidth(ImportUtil.parseFieldLong(elt, "mediaWidth"));
    setMediaHeight(ImportUtil.parseFieldLong(elt, "mediaHeight"));
    setMediaDuration(ImportUtil.parseFieldLong(elt, "mediaDuration"));
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// 56LMCfC5kudDVnT1gXM0fQ==
