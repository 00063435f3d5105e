/*
 * Base class for media documents that caches width, height and duration in fields defined by
 * subclasses, where a negative value means the value is not yet known. Each getter returns the
 * cached value when it is zero or more. Otherwise it computes the value through the parent class
 * and stores it. Before a write with operation 1 on a local document, the three caches are reset
 * to -1 and the metadata map is cleared, so the next getter call computes them again.
 */
package com.daldator.jcms.media;

import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;

import java.util.Map;

/**
 * Base class for all media (audio, video, image, flash)
 */
public abstract class AbstractMedia extends DBFileDocument {

  public AbstractMedia() {
    super();
  }

  public AbstractMedia(AbstractMedia doc) {
    super(doc);
  }

  public AbstractMedia(FileDocument fd) {
    super(fd);
  }

  public AbstractMedia(DBFileDocument dbfd) {
    super(dbfd);
  }

  @Override
  public long getWidth() {
    long width = getMediaWidth();
    if (width > -1) {
      return width;
    } else {
      width = super.getWidth();
      // If the parent also returns a negative value, that value is stored, and the next call
      // computes it again.
      setMediaWidth(width);
      return width;
    }
  }

  @Override
  public long getHeight() {
    long height = getMediaHeight();
    if (height > -1) {
      return height;
    } else {
      height = super.getHeight();
      setMediaHeight(height);
      return height;
    }
  }

  @Override
  public long getDuration() {
    long duration = getMediaDuration();
    if (duration > -1) {
      return duration;
    } else {
      duration = super.getDuration();
      setMediaDuration(duration);
      return duration;
    }
  }

  /**
   * Subclasses hold the cached values. The setters take Long, so the long results are autoboxed
   * when passed in.
   */
  public abstract long getMediaWidth();

  public abstract void setMediaWidth(Long l);

  public abstract long getMediaHeight();

  public abstract void setMediaHeight(Long l);

  public abstract long getMediaDuration();

  public abstract void setMediaDuration(Long l);

  @Override
  protected void performBeforeWrite(int operation, Member logged, Map env) {
    switch (operation) {
    // Only operation 1 resets the caches; every other operation leaves the cached values and
    // metadata untouched.
    case 1:
      if (isRemote()) {
        return; // remote publication
      }

      // Reset cached media info
      setMediaWidth(-1L);
      setMediaHeight(-1L);
      setMediaDuration(-1L);

      // Reset meta data
      Map metadata = getMetaDataMap();
      if (metadata != null) {
        metadata.clear();
      }

      break;
    }
  }
}
