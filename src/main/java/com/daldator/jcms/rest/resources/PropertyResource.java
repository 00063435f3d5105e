/*
 * Reads, writes and clears one channel property, whose name comes from the "param1" route
 * attribute. GET looks the value up with channel.getProperty and renders it through PropertyPOJO
 * as XML or JSON. POST and PUT both store the raw request body as the new value. DELETE overwrites
 * the value with an empty string. Every call is made through the superclass with the
 * "admin/operation/properties" right.
 */
package com.daldator.jcms.rest.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.io.IOUtil;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

/**
 * <h2>REST/Services Resource Class</h2>
 * 
 * Administration RESTFUL services on JCMS property services
 *
 * All operations require the properties admin operation right
 * 
 */
public class PropertyResource extends AbstractAdminRestResource {

    private static Logger logger = Logger.getLogger(PropertyResource.class);
    
    private String propertyName = null;
    
    public PropertyResource(Context context, Request request, Response response) {
        super(context, request, response, Arrays.asList(new String[]{"admin/operation/properties"}));
        this.propertyName = (String) request.getAttributes().get("param1");
        // A missing name only marks the response 400 here; the handlers below still read
        // propertyName.
        if (Util.isEmpty(propertyName)) {
        	response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        	return;
        }
    }

    public boolean allowPost() {
        return true;
    }

    public boolean allowDelete() {
        return true;
    }

    public boolean allowGet() {
        return true;
    }

    public boolean allowPut() {
        return true;
    }
    
    /**
     * @param o
     * @return a String representing PropertyPOJO
     */
    @Override
    protected String getItemXmlRepresentation(Object o) {
    	String value = channel.getProperty(propertyName, null);
    	// An empty value counts as missing here, giving 404 and an empty body. A value that is not
    	// displayable is rendered without its content.
    	if (Util.notEmpty(value)) {
    		return new PropertyPOJO(propertyName, value).getXmlRepresentation();
    	}
		getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		return "";
    }

    /**
     * @return a String representing PropertyPOJO
     */
    @Override
    protected String getJSONRepresentation() {
    	// Unlike the XML form, only null means not found; an empty string is returned as a value.
    	// On null, status 404 is set but a JSON object with the name is still written.
    	String value = channel.getProperty(propertyName, null);
    	if (value == null) {
    		getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
    	}
        PropertyPOJO prop = new PropertyPOJO(propertyName, value);	
        try {
            return new ObjectMapperBuilder().getMapper().writeValueAsString(prop);
        } catch (JsonProcessingException ex) {
        	String msg = "Cannot convert ressource to JSON data ";
            logger.warn(msg, ex);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, msg);
            return "";
        }
    }

    /**
     * Updates the given config map in the application<br/>
     * <br/>
     * Properties are sent by with a StringRepresentation :
     * <code><pre>
     * The value
     * </pre></code>
     */
    @Override
    protected void doPost(Representation representation) {
    	// POST and PUT are identical: both replace the whole value.
    	doSaveProperty(representation);
    }
    
    @Override
    protected void doPut(Representation representation) {
    	doSaveProperty(representation);
    }

  /**
   * This service delete the properties. 
   */
  @Override
  protected void doDelete(){
  	//Property does not exist, do nothing
		if (channel.getProperty(propertyName, null) == null) {
		    getResponse().setStatus(Status.SUCCESS_OK);
		    return;
		} 

		// Otherwise set an empty value
		JProperties jprop = new JProperties();
		// The key is kept with an empty value rather than being removed.
		jprop.put(propertyName, "");
		channel.updateAndSaveProperties(jprop);
		getResponse().setStatus(Status.SUCCESS_OK);
  }

  
  private void doSaveProperty(Representation representation) {
    	try {
    		StringWriter writer = new StringWriter();
   			// The whole body is decoded as UTF-8 and stored as is, with no trimming, so a body
   			// "abc\n" saves the trailing newline.
   			Reader reader = new InputStreamReader(representation.getStream(), Charset.forName("UTF-8"));
   			IOUtil.copy(reader, writer);
   			JProperties jprop = new JProperties();
   			jprop.put(propertyName, writer.toString());
   			// No status is set on success; only an IOException while reading changes it, to 500.
   			channel.updateAndSaveProperties(jprop);
    	} catch (IOException e) {
    		logger.warn("Cannot save property content", e);
    		getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
    	}
    }
}
