package generated;

import com.daldator.jcms.media.AbstractMedia;
import com.daldator.jcms.mashup.ExportUtil;

/**
 * Media: a database file document (audio, video, image) that keeps its width, height and duration
 * once computed. A value of -1 means not computed yet.
 * Written in the shape the TypeProcessor gives generated types: one field per type field, with its
 * accessors, the generic field access, the copy constructor and the XML export.
 */
public class Media extends AbstractMedia {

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
    mediaWidth = other.mediaWidth;
    mediaHeight = other.mediaHeight;
    mediaDuration = other.mediaDuration;
  }

  @Override
  public long getMediaWidth() {
    return mediaWidth == null ? -1 : mediaWidth;
  }

  @Override
  public void setMediaWidth(Long v) {
    mediaWidth = v;
  }

  @Override
  public long getMediaHeight() {
    return mediaHeight == null ? -1 : mediaHeight;
  }

  @Override
  public void setMediaHeight(Long v) {
    mediaHeight = v;
  }

  @Override
  public long getMediaDuration() {
    return mediaDuration == null ? -1 : mediaDuration;
  }

  @Override
  public void setMediaDuration(Long v) {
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
    sb.append(ExportUtil.exportField(indent, "mediaWidth", getMediaWidth()));
    sb.append(ExportUtil.exportField(indent, "mediaHeight", getMediaHeight()));
    sb.append(ExportUtil.exportField(indent, "mediaDuration", getMediaDuration()));
  }
}
