/*
 * Lists every workflow held by the workflow manager, as XML or JSON, for a logged member who is a
 * workflow administrator. The constructor checks login and work-admin rights (401, 403). It then
 * gives the pager the key set of the manager's workflow map as its collection. The map itself is
 * kept so that each id can be turned back into its workflow when the XML is written.
 */
package com.daldator.jcms.rest.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.util.Util;

import java.util.Map;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public class WorkflowsResource extends JcmsRestResource {

  private static Logger logger = Logger.getLogger(WorkflowsResource.class);
  private Map<String, Workflow> wfMap;

  public WorkflowsResource(Context context, Request req, Response rsp) {
    super(context, req, rsp);
    setXmlUTF8Encoding();
    getVariants().add(new Variant(MediaType.TEXT_XML));
    getVariants().add(new Variant(MediaType.APPLICATION_JSON));

    if (Util.isEmpty(getLoggedMember())) {
      rsp.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }

    if (!getLoggedMember().isWorkAdmin()) {
      rsp.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      return;
    }

    wfMap = WorkflowManager.getInstance().getWorkflowMap();
    // Paging walks workflow ids, not workflow objects, so getItemXmlRepresentation receives an id
    // string and looks it up in wfMap.
    pagerData.setCollection(wfMap.keySet());
    pagerData.setCollectionTagName("workflows"); // XML
    pagerData.setItemTagName(""); // JSON
  }


  @Override
  protected String getItemXmlRepresentation(Object item) {
    String wfId = (String) item;
    return wfMap.get(wfId).toXml(false);
  }

  @Override
  protected String getJSONRepresentation() {
    try {
      if (pagerData != null && pagerData.isCollection()) {
        ObjectMapperBuilder mapperBuilder = new ObjectMapperBuilder();
        if (j2eeRequest != null && j2eeRequest.getParameter("depth") != null) {
          // An optional "depth" query parameter caps how deep nested data is serialized; a value
          // Util.toInt cannot read becomes 1.
          mapperBuilder.setJcmsDataSerializerMaxDepth(Util.toInt(j2eeRequest.getParameter("depth"), 1));
        }
        DataCollectionWrapper wrapper = new DataCollectionWrapper(pagerData);

        return  mapperBuilder.getMapper().writeValueAsString(wrapper);
      }
    } catch (JsonProcessingException e) {
      logger.warn("Cannot convert ressource to JSON data ", e);
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
    }
    // Reached when the pager holds no collection, or after a serialization failure has already set
    // 500.
    return super.getJSONRepresentation();
  }

}
