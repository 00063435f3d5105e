package com.daldator.jcms.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.DescriptiveURLs;
import com.daldator.jcms.datainfos.DataInfosHelper;
import com.daldator.jcms.datainfos.MediaInfos;
import com.daldator.jcms.json.ObjectMapperBuilder;

import org.apache.log4j.Logger;

/**
 * Handler to call from a JSP which exposes, as JSON, the media infos of a given source.
 */
public class MediaInfosHandler extends JcmsFormHandler {

  private static final Logger LOG = Logger.getLogger(MediaInfosHandler.class);

  private String source;

  /**
   * Only an absolute URL under the base URL with no query string is reduced to an id, taken from
   * the part after the base URL. Any other value, including null, is kept as given.
   */
  public void setSource(String source) {
    // estimate the ID in case we receive a descriptive URL
    if (source != null && source.startsWith(getBaseUrl()) && !source.contains("?")) {
      source = DescriptiveURLs.getId(source.substring(getBaseUrl().length()));
    }
    this.source = source;
  }

  /**
   * Returns the media infos as JSON, or null when serialization fails; the failure is logged at
   * warn level.
   */
  public String getMediaInfos() {
    MediaInfos mediaInfos = DataInfosHelper.getMediaInfos(source, getLoggedMember(), getUserLocale());

    String json = null;
    try {
      json = new ObjectMapperBuilder().getMapper().writeValueAsString(mediaInfos);
      LOG.debug("DataInfos: "+json);
    } catch (JsonProcessingException e) {
      LOG.warn("Could not serialize DataInfos to JSON: "+e.getMessage(), e);
    }

    return json;
  }

}
