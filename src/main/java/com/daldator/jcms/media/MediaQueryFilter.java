/*
 * Filters database query results so that media publications with no category are left out, unless
 * the "query.skip-uncategorized-media" property is false or the query context sets
 * "show-all-media". callFilterDBResult decides per query whether filterDBResult runs;
 * filterDBResult then judges each publication, exempting video content types. The property is
 * cached and re-read on every channel properties change through the listener registered in the
 * constructor.
 */
package com.daldator.jcms.media;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryFilter;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.Map;

public class MediaQueryFilter extends QueryFilter implements JPropertiesListener {

  public static String        SKIP_UNCATEGORIZED_MEDIA_PROP = "query.skip-uncategorized-media";
  public static String        CTXT_SHOW_ALL_MEDIA           = "show-all-media";

  private Channel             channel                       = Channel.getChannel();

  private boolean             skipUncategorizedMedia;

  public MediaQueryFilter() {
    channel.addPropertiesListener(this);
    initProperties();
  }

  private void initProperties() {
    skipUncategorizedMedia = channel.getBooleanProperty(SKIP_UNCATEGORIZED_MEDIA_PROP, true);
  }

  @Override
  public void propertiesChange(JProperties properties) {
    initProperties();
  }

  @Override
  public boolean callFilterDBResult(Class c, Map<String, Object> ctxt) {
    if (!skipUncategorizedMedia) {
      return false;
    }
    // Holds only when the queried class is AbstractMedia itself or one of its supertypes, so a
    // query on a narrower media subclass is not filtered.
    if (!c.isAssignableFrom(AbstractMedia.class)) {
      return false;
    }
    if (Util.toBoolean(ctxt.get(CTXT_SHOW_ALL_MEDIA), false)) {
      return false;
    }
    return true;
  }

  @Override
  public boolean filterDBResult(Publication p, Map<String, Object> ctxt) {
    if (!(p instanceof AbstractMedia)) {
      return true;
    }

    AbstractMedia media = (AbstractMedia) p;

    // Video are not concerned by categories
    String contentType = media.getContentType();
    if (Util.notEmpty(contentType) && contentType.startsWith("video")) {
      return true;
    }

    return !media.getCategorySet().isEmpty();
  }
}
