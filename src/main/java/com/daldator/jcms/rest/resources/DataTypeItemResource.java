/*
 * Serves an admin-only REST description of one data type, named by the "typeshortclassname" path
 * attribute. The constructor checks the login and admin rights, then resolves the class through
 * the Channel. Each failure sets 401, 403 or 404 and stops before later fields are set. XML output
 * is the matching "type" element of the TypeProcessor type document. JSON output serializes the
 * channel's TypeEntry for the resolved class, with an optional "depth" limit.
 */
package com.daldator.jcms.rest.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.Channel;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.TypeProcessor;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public class DataTypeItemResource extends JcmsRestResource {

  /**
   * Set only when the constructor gets through every check; after a 401, 403 or 404 it stays null.
   */
  Class                  clazz;
  String                 typeShortClassName;

  private static Logger logger = Logger.getLogger(DataTypeItemResource.class);

  public DataTypeItemResource(Context context, Request request, Response response) {
    super(context, request, response);

    setXmlUTF8Encoding();
    this.getVariants().add(new Variant(MediaType.TEXT_XML));
    this.getVariants().add(new Variant(MediaType.APPLICATION_JSON));

    // The checks run in order (logged in, then admin, then known type), so an anonymous caller
    // gets 401 and never reaches the 403 or 404 checks.
    if (Util.isEmpty(getLoggedMember())) {
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }

    if (!getLoggedMember().isAdmin()) {
      response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      return;
    }

    // Taken from the route's path attribute; later used both to resolve the class and to find the
    // XML type element.
    typeShortClassName = (String) request.getAttributes().get("typeshortclassname");

    try {
      // An unknown short name raises ClassNotFoundException, which is turned into a 404 with a
      // fixed message.
      clazz = Channel.getChannel().getClass(typeShortClassName);
    } catch (ClassNotFoundException ex) {
      response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Data type not found");
      return;
    }

  }

  @Override
  protected String getItemXmlRepresentation(Object item) {
    // For the moment, we do not need to deal with specific items
    return XmlUtil.getXmlString(XmlUtil.searchElement(TypeProcessor.getInstance().getTypeDocument(), "type", "name",
        typeShortClassName));
  }

  @Override
  protected String getJSONRepresentation() {
    // With no TypeEntry for the class, the method skips straight to the superclass representation.
    TypeEntry entry = channel.getTypeEntry(clazz);
    if (entry != null) {
      try {
        ObjectMapperBuilder mapperBuilder = new ObjectMapperBuilder();
        if (j2eeRequest != null && j2eeRequest.getParameter("depth") != null) {
          // For example, "?depth=3" sets the serializer's maximum depth to 3; 1 is passed to
          // Util.toInt as its fallback value.
          mapperBuilder.setJcmsDataSerializerMaxDepth(Util.toInt(j2eeRequest.getParameter("depth"), 1));
        }
        return mapperBuilder.getMapper().writeValueAsString(entry);
      } catch (JsonProcessingException e) {
        logger.warn("Cannot convert ressource to JSON type entry ", e);
        // After a serialization failure the status is 500, but the superclass representation is
        // still returned below.
        getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
      }
    }
    return super.getJSONRepresentation();
  }

}
