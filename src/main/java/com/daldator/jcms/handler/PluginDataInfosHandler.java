/*
 * Returns, as JSON, the infos a plugin gives for one data item. setPluginId and setDataId must be
 * called before getPluginDataInfos, which looks the infos up for the logged member and user locale
 * and serializes them with the shared mapper builder.
 */
package com.daldator.jcms.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.datainfos.DataInfosHelper;
import com.daldator.jcms.datainfos.PluginDataInfos;
import com.daldator.jcms.json.ObjectMapperBuilder;

import org.apache.log4j.Logger;

/**
 * Handler to retrieve the data infos corresponding to a plugin
 */
public class PluginDataInfosHandler extends JcmsFormHandler {

  private static final Logger LOG = Logger.getLogger(PluginDataInfosHandler.class);

  private String pluginId;

  private String dataId;

  public void setPluginId(String pluginId) {
    this.pluginId = pluginId;
  }

  public void setDataId(String dataId) {
    this.dataId = dataId;
  }

  public String getPluginDataInfos() {
    // The lookup takes the logged member and locale, so the result can differ from one viewer to
    // another.
    PluginDataInfos pluginDataInfos = DataInfosHelper.getPluginDataInfos(pluginId, dataId, getLoggedMember(), getUserLocale());

    String json = null;
    try {
      json = new ObjectMapperBuilder().getMapper().writeValueAsString(pluginDataInfos);
      LOG.debug("PluginDataInfos: "+json);
    } catch (JsonProcessingException e) {
      LOG.warn("Could not serialize PluginDataInfos to JSON: "+e.getMessage(), e);
    }

    // Null when serialization failed; the cause is logged at WARN.
    return json;
  }

}
