/*
 * Serves the list of publication types known to the channel, as XML or JSON, and only to a
 * logged-in administrator. The constructor declares both media variants, rejects an anonymous
 * caller with 401 and a non-admin with 403, and otherwise loads the type list into the inherited
 * pagerData. Each item's XML is the "type" element of the type processor's document whose name
 * matches the class's simple name. The JSON form serializes an inner wrapper that exposes
 * pagerData's items and pager settings through getters, with an optional "depth" request parameter
 * passed on as the data serializer's maximum depth.
 */
package com.daldator.jcms.rest.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.TypeProcessor;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.jcms.rest.PagerData;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

/**
 * RESTlet resource for Collection of available data class in a JCMS instance.
 *
 */
public class DataTypeCollectionResource extends JcmsRestResource {

  public static Logger logger = Logger.getLogger(DataTypeCollectionResource.class);

  public DataTypeCollectionResource(Context context, Request request, Response response) {
    super(context, request, response);

    setXmlUTF8Encoding();

    getVariants().add(new Variant(MediaType.TEXT_XML));
    getVariants().add(new Variant(MediaType.APPLICATION_JSON));

    // Both rejections return before pagerData is filled, so a refused request carries no type
    // collection.
    if (Util.isEmpty(getLoggedMember())) {
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }

    if (!getLoggedMember().isAdmin()) {
      response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      return;
    }

    pagerData.setCollection(channel.getPublicationTypeList());
    pagerData.setCollectionTagName("types");
    pagerData.setItemTagName("");
  }

  @Override
  protected String getItemXmlRepresentation(Object itemData) {
    // Items must be Class objects, as the publication type list supplies; any other item fails
    // this cast with a ClassCastException.
    Class<?> c = (Class<?>) itemData;
    return XmlUtil.getXmlString(XmlUtil.searchElement(TypeProcessor.getInstance().getTypeDocument(), "type", "name", c.getSimpleName()));
  }

  /**
   * Override GET method JSON representation.
   * Returns the collection serialized through a wrapper of the pager data.
   */
  @Override
  protected String getJSONRepresentation() {
    try {
      if (pagerData != null && pagerData.isCollection()) {
        ObjectMapperBuilder objectMapperBuilder = new ObjectMapperBuilder();

        // A value that does not parse as a number, such as "deep", falls back to a depth of 1.
        if (j2eeRequest != null && j2eeRequest.getParameter("depth") != null) {
          objectMapperBuilder.setJcmsDataSerializerMaxDepth(Util.toInt(j2eeRequest.getParameter("depth"), 1));
        }

        DataCollectionWrapper wrapper = new DataCollectionWrapper(pagerData);
        return objectMapperBuilder.getMapper().writeValueAsString(wrapper);
      }
    } catch (JsonProcessingException e) {
      logger.warn("Cannot convert ressource to JSON data ", e);
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
    }
    // Reached when pagerData is null or not a collection, and also after a serialization failure,
    // in which case the status has already been set to 500.
    return super.getJSONRepresentation();
  }

  private class DataCollectionWrapper {
    private PagerData pagerData;
    public Map<String, String> collectionAttributes = null;

    public DataCollectionWrapper(PagerData pagerData) {
      this.pagerData = pagerData;
      this.collectionAttributes = this.pagerData.getCollectionTagAttributeMap();
    }

    /**
     * Copies whatever pagerData iterates over into a new list, so the serialized output holds the
     * items as one array next to the pager values.
     */
    public List<Object> getDataSet() {
      List<Object> list = new ArrayList<Object>();
      for (Object data : this.pagerData) {
        list.add(data);
      }
      return list;
    }

    public int getStart() {
      return pagerData.getStart();
    }

    public String getSort() {
      return pagerData.getSort();
    }

    public boolean isReverse() {
      return pagerData.isReverse();
    }

    public int getPageSize() {
      return pagerData.getPageSize();
    }

    public boolean isPagerAll() {
      return pagerData.isPagerAll();
    }

    public int getTotal() {
      return pagerData.getTotal();
    }

  }
}
