/*
 * Returns the channel's name as XML or JSON, reading channel.getName() again on each request. No
 * login is required.
 */
package com.daldator.jcms.rest.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

/**
 * Information resource : returns channel name.
 */
public class ChannelNameResource extends JcmsRestResource {

  private static final Logger logger = Logger.getLogger(ChannelNameResource.class);
  
  public ChannelNameResource(Context context, Request request, Response response) {
    super(context, request, response);
    this.setXmlUTF8Encoding();
    getVariants().add(new Variant(MediaType.TEXT_XML));
    getVariants().add(new Variant(MediaType.APPLICATION_JSON));
  }

  @Override
  protected String getItemXmlRepresentation(Object iemdb) {
    String channelName = channel.getName();
    // A null or empty name gives "<channelName></channelName>"; any other name is passed through
    // XmlUtil.normalize first.
    return "<channelName>"+(Util.isEmpty(channelName) ? "" : XmlUtil.normalize(channelName))+"</channelName>";
  }
  
  @Override
  protected String getJSONRepresentation() {
    String channelName = channel.getName();
    Map<String, Object> jsonData = new HashMap<String, Object>();
    // A name of "Intranet" is written as {"channelName":"Intranet"}.
    jsonData.put("channelName", channelName);
    
    try {
      return new ObjectMapperBuilder().getMapper().writeValueAsString(jsonData);
    } catch (JsonProcessingException e) {
      // If serialization fails, a warning is logged, the status is set to 500 and the body is
      // empty.
      String errorMessage = "Cannot convert ressource to JSON data ";
      logger.warn(errorMessage, e);
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, errorMessage);
      return "";
    }
    
  }

}
