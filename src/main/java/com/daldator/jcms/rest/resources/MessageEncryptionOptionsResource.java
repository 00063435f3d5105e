/*
 * Returns the channel's message encryption settings (key, cipher transformation and algorithm
 * name) as XML or JSON to logged members. The constructor registers both variants. It sets 401
 * when no member is logged in, or 403 when the enabling property is false. Both representations
 * build the same map through getCipherInfo, which reads the channel properties again on every
 * call.
 */
package com.daldator.jcms.rest.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.rest.DataRestResource;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public class MessageEncryptionOptionsResource extends DataRestResource {

  /** The Constant CIPHER_DEFAULT_TRANSFORMATION. */
  public static final String CIPHER_DEFAULT_TRANSFORMATION	= "AES/ECB/PKCS5Padding";
  
  /** The Constant CIPHER_TRANSFORMATION_SEPARATOR. */
  public static final String CIPHER_TRANSFORMATION_SEPARATOR = "/";
    
  /** Log4j logger */
  private static Logger logger = Logger.getLogger(MessageEncryptionOptionsResource.class);

  public MessageEncryptionOptionsResource(Context context, Request request, Response response) {
    super(context, request, response);

    setXmlUTF8Encoding();
    getVariants().add(new Variant(MediaType.TEXT_XML));
    getVariants().add(new Variant(MediaType.APPLICATION_JSON));
    
    if (Util.isEmpty(getLoggedMember())) {
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }

    // The feature counts as enabled when the property is not set.
    if (!channel.getBooleanProperty("channel.security.message-encryption-options.enabled", true)) {
      response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      return;
    }

  }

  /**
   * The algorithm is the text before the first "/": the default "AES/ECB/PKCS5Padding" gives
   * "AES", and a value without "/" is kept whole. A missing key property yields an empty string.
   */
  private Map<String, String> getCipherInfo() {
    
    Map<String, String> map = new HashMap<>();
    
    String key = channel.getProperty("channel.security.message-encryption-options.key", "");
    
    String transformation = Util.toString(channel.getProperty("channel.security.message-encryption-options.transformation", CIPHER_DEFAULT_TRANSFORMATION), "");
    String algorithm = StringUtils.substringBefore(transformation, CIPHER_TRANSFORMATION_SEPARATOR);
    algorithm = Util.toString(algorithm, "");
    
    map.put("key", key);
    map.put("transformation", transformation);
    map.put("algo", algorithm);
       
    return map;
  }
  
  @Override
  protected String getJSONRepresentation() {
 
    try {
      
      Map<String, String> cipherInfo = getCipherInfo();
      
      ObjectMapperBuilder builder = new ObjectMapperBuilder();
      // An unparsable "depth" parameter falls back to 1.
      if (j2eeRequest != null && j2eeRequest.getParameter("depth") != null) {
        builder.setJcmsDataSerializerMaxDepth(Util.toInt(j2eeRequest.getParameter("depth"), 1));
      }
      
      return builder.getMapper().writeValueAsString(cipherInfo);
      
    } catch (JsonProcessingException e) {
      logger.warn("Cannot convert ressource to JSON data ", e);
      this.getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
    }

    return super.getJSONRepresentation();

  }

  @Override
  protected String getItemXmlRepresentation(Object object) {
    
    // The object argument is ignored; each map entry becomes an attribute of the root element, and
    // since the map is a HashMap the order of the attributes is not fixed.
    Map<String, String> cipherInfo = getCipherInfo();
    
    Element root = DocumentHelper.createDocument().addElement("MessageEncryptionOptions");
    cipherInfo.forEach((key, value) -> root.addAttribute(key, value));
      
    return root.asXML();
    
  }


}
