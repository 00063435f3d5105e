/*
 * Serves one Data object as XML or JSON over REST, honouring a comma-separated "related" query
 * parameter that names related fields to export. The constructor declares both output variants,
 * rejects anonymous callers unless the channel property allows them, and reads relateds from the
 * query string. Both renderers use data whenever a subclass has set it, and otherwise defer to
 * JcmsRestResource. updateObjectMapperBuilder is an empty hook that subclasses override to tune
 * the mapper just before serialization.
 */
package com.daldator.jcms.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.Data;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.util.Util;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public abstract class DataRestResource extends JcmsRestResource {

  private static Logger logger = Logger.getLogger(DataRestResource.class);

  /**
   * Set by subclasses. While it is null, both renderers delegate to the parent.
   */
  protected Data        data;
  /**
   * From "related=author,categories" this becomes {"author", "categories"}. It stays null when the
   * parameter is absent or the request is rejected.
   */
  protected String[]    relateds;

  /**
   * Helper class that may be used to create a managed REST resource.
   * 
   */
  public DataRestResource(Context context, Request request, Response response) {
    super(context, request, response);
    // this resource have to use UTF-8 encoding
    setXmlUTF8Encoding();

    // Supported variants for output
    getVariants().add(new Variant(MediaType.TEXT_XML));
    getVariants().add(new Variant(MediaType.APPLICATION_JSON));

    // The check is on unless the property is set to false. On rejection the constructor returns
    // early, so relateds and the item tag name are left unchanged.
    if (channel.getBooleanProperty("rest.data.require-logged-member", true) && Util.isEmpty(getLoggedMember())) {
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }

    // Get related form query string
    if (formQueryString != null) {
      String relatedsStr = formQueryString.getValues("related");
      relateds = (relatedsStr == null ? null : relatedsStr.split(","));
    }
    // Remove default item tag name
    pagerData.setItemTagName("");
  }

  @Override
  // Update pager item rendering 
  protected String getItemXmlRepresentation(Object o) {
    // When data is set, the passed object is ignored and data is exported instead.
    if (data != null) {
      return data.exportXml(relateds);
    }
    else {
      return super.getItemXmlRepresentation(o);
    }
  }

  @Override
  protected String getJSONRepresentation() {
    if (data != null) {
      try {
        // Only the concrete class of data gets the related properties added.
        ObjectMapperBuilder builder = new ObjectMapperBuilder()
        .addIncludedProperties(data.getClass(), relateds);
        if (j2eeRequest != null && j2eeRequest.getParameter("depth") != null) {
          builder.setJcmsDataSerializerMaxDepth(Util.toInt(j2eeRequest.getParameter("depth"), 1));
        }
        // Propagate builder that can be current user related
        updateObjectMapperBuilder(builder);
        return  builder.getMapper().writeValueAsString(data);
      }
      catch (JsonProcessingException e) {
        logger.warn("Cannot convert ressource to JSON data ", e);
        // The status is set to 500, and the parent rendering still runs afterwards.
        getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
      }
    }
    return super.getJSONRepresentation();
  }
  
  protected void updateObjectMapperBuilder(ObjectMapperBuilder builder) {
    // Do nothing here
  }

  public Data getData() {
    return data;
  }

}
