/*
 * Renders a paged collection of items for a REST resource. XML output wraps the items in a
 * "dataset" tag, and each Data item is exported with the requested related fields. JSON output
 * serializes the whole pager through a DataCollectionWrapper. The Jackson mapper is limited by an
 * optional "depth" parameter and told which related properties to include on every core type,
 * every custom type and five fixed classes. When the pager is not a collection, or serialization
 * fails, the parent class's rendering is used.
 */
package com.daldator.jcms.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

public abstract class DataCollectionRestResource extends DataRestResource {

  private static Logger logger = Logger.getLogger(DataCollectionRestResource.class);

  public DataCollectionRestResource(Context context, Request request, Response response) {
    super(context, request, response);
    pagerData.setCollectionTagName("dataset");
  }

  @Override
  // Update pager item rendering 
  protected String getItemXmlRepresentation(Object o) {
    // Items that are not Data, including null, are rendered by the parent class.
    if (o != null && o instanceof Data) {
      return ((Data) o).exportXml(relateds);
    }
    else {
      return super.getItemXmlRepresentation(o);
    }
  }
  
  @Override
  protected String getJSONRepresentation() {
    try {
      if (pagerData != null && pagerData.isCollection()) {
        ObjectMapperBuilder builder = new ObjectMapperBuilder();
        // The depth value is parsed with 1 passed as the fallback.
        if (j2eeRequest != null && j2eeRequest.getParameter("depth") != null) {
          builder.setJcmsDataSerializerMaxDepth(Util.toInt(j2eeRequest.getParameter("depth"), 1));
        }
        // Relateds are registered per class. A type that is missing from these lists would be
        // serialized without its related properties.
        if (Util.notEmpty(relateds)) {
          for (Class c : channel.getCoreTypeList()) builder.addIncludedProperties(c, relateds);
          for (Class c : (List<Class>) channel.getCustomTypeList()) builder.addIncludedProperties(c, relateds);
          builder.addIncludedProperties(Publication.class, relateds);
          builder.addIncludedProperties(Member.class, relateds);
          builder.addIncludedProperties(Group.class, relateds);
          builder.addIncludedProperties(Category.class, relateds);
          builder.addIncludedProperties(Workspace.class, relateds);
        }
        // Subclasses can adjust the mapper here, after the defaults above are set.
        updateObjectMapperBuilder(builder);
        JcmsRestResource.DataCollectionWrapper wrapper = new JcmsRestResource.DataCollectionWrapper(pagerData);
        return  builder.getMapper().writeValueAsString(wrapper);
      }
    }
    catch (JsonProcessingException e) {
      logger.warn("Cannot convert ressource to JSON data ", e);
      // The status is set to 500, and the code still falls through to the parent rendering below.
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
    }
    return super.getJSONRepresentation();
  }

}
