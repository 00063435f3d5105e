/*
 * Serves one workflow, named by the "wfid" URL attribute, as XML or JSON to a logged member who is
 * a workflow administrator. The constructor runs its checks in order (logged in, work admin,
 * workflow exists) and stops at the first failure with 401, 403 or 404. When it stops early the
 * workflow field stays null, and both representation methods read that field.
 */
package com.daldator.jcms.rest.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.util.Util;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public class WorkflowItemResource extends JcmsRestResource {

  private static Logger logger = Logger.getLogger(WorkflowItemResource.class);
  Workflow workflow;

  public WorkflowItemResource(Context context, Request req, Response rsp) {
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
    
    String wfId = (String) req.getAttributes().get("wfid");
    workflow = WorkflowManager.getInstance().getWorkflow(wfId);
    if (Util.isEmpty(workflow)) {
      rsp.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
      return;
    }
  }

  @Override
  protected String getItemXmlRepresentation(Object item) {
    // The item argument is ignored, so the one loaded workflow is rendered whatever item the pager
    // passes.
    return workflow.toXml(false);
  }

  @Override
  protected String getJSONRepresentation() {
    // When the constructor stopped early the field is null and the parent's representation is
    // returned instead.
    if (workflow != null) {
      try {
        return new ObjectMapperBuilder().getMapper().writeValueAsString(workflow);
      } catch (JsonProcessingException e) {
        logger.warn("Cannot convert ressource to JSON data ", e);
        // A serialization failure marks the response 500 but still falls through to the parent's
        // output.
        getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
      }
    }
    return super.getJSONRepresentation();
  }


}
