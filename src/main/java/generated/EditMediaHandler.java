package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.media.EditAbstractMediaHandler;
import com.daldator.util.Util;
/**
 * Form handler of the type Media (Media), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditMediaHandler extends EditAbstractMediaHandler {
  /**
   * The edited Media, or null on creation.
   */
  protected Media theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return Media.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of Media data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof Media) {
      super.setId(id);
      theContent = (Media) publication;
    } else {
      super.setId(null);
      theContent = null;
    }
  }
  protected long mediaWidth = -1L;
  public void setMediaWidth(long v) {
    mediaWidth = v;
  }
  public long getAvailableMediaWidth() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("mediaWidth")) {
      return theContent.getMediaWidth();
    }
    return mediaWidth;
  }
  protected long mediaHeight = -1L;
  public void setMediaHeight(long v) {
    mediaHeight = v;
  }
  public long getAvailableMediaHeight() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("mediaHeight")) {
      return theContent.getMediaHeight();
    }
    return mediaHeight;
  }
  protected long mediaDuration = -1L;
  public void setMediaDuration(long v) {
    mediaDuration = v;
  }
  public long getAvailableMediaDuration() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("mediaDuration")) {
      return theContent.getMediaDuration();
    }
    return mediaDuration;
  }
  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);
    Media obj = (Media) pub;
    obj.setMediaWidth(getAvailableMediaWidth());
    obj.setMediaHeight(getAvailableMediaHeight());
    obj.setMediaDuration(getAvailableMediaDuration());
  }
  @Override
  public Object getAvailableField(String name) {
    if ("mediaWidth".equals(name)) {
      return getAvailableMediaWidth();
    }
    if ("mediaHeight".equals(name)) {
      return getAvailableMediaHeight();
    }
    if ("mediaDuration".equals(name)) {
      return getAvailableMediaDuration();
    }
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// Mbzmh4iicqJBCL675bGc7A==
