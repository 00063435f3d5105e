/*
 * Lets an administrator of one workspace list, activate or deactivate content types in it. The
 * constructor resolves the workspace from the "wsId" attribute and checks login (401), existence
 * (404) and workspace admin rights (403). It keeps the "action" and "param1" URL attributes in
 * fields. GET answers listActivatedTypes with an XML list, while POST handles activateType and
 * desactivateType with param1 as the class name. Changes go onto an update instance of the
 * workspace and are saved only if its controller check passes.
 */
package com.daldator.jcms.rest.resources;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.jcms.workspace.WSTypeEntry;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Parameter;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public class WorkspaceAdminResource extends JcmsRestResource {

  /**
   * Values accepted for the "action" URL attribute; the constructor rejects any other value with
   * 400.
   */
  private static String ACTIVATE_TYPE_ACTION = "activateType";
  private static String DESACTIVATE_TYPE_ACTION = "desactivateType";
  private static String LIST_ACTIVATED_TYPE_ACTION = "listActivatedTypes";
  
  Workspace workspace;
  String requestedAction;
  
  /**
   * Class name of the type to activate or deactivate, read from the "param1" URL attribute.
   */
  String param1;
  
  public WorkspaceAdminResource(Context context, Request req, Response rsp) {
    super(context, req, rsp);
    setXmlUTF8Encoding();

    getVariants().add(new Variant(MediaType.TEXT_XML));

    if (Util.isEmpty(getLoggedMember())) {
      rsp.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }
    
    String wsId = (String) req.getAttributes().get("wsId");
    this.workspace = channel.getWorkspace(wsId);

    if (workspace == null)  {
      rsp.setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Workspace not found");
      return;
    }
    if (!getLoggedMember().isAdmin(workspace)) {
      rsp.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      return;
    }
    
    requestedAction =  (String) req.getAttributes().get("action");
    if (! (requestedAction.equals(ACTIVATE_TYPE_ACTION) || requestedAction.equals(DESACTIVATE_TYPE_ACTION) || requestedAction.equals(LIST_ACTIVATED_TYPE_ACTION) )) {
      rsp.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Unsupported action : " + requestedAction );
      return;
    }

    param1 =  (String) req.getAttributes().get("param1");
  }
  
  @Override
  protected String getItemXmlRepresentation(Object item) {
    if (LIST_ACTIVATED_TYPE_ACTION.equals(requestedAction)) {
      return formatActivatedTypeList(workspace);
    }
    else {
      // A GET naming activateType or desactivateType gets 400 and an empty body.
      getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "unknown action");
    }
    return "";
  }

  /**
   * GET must be allowed using default implementation of Restlet.
   */
  @Override
  public boolean allowGet() {
    return true;
  }

  /**
   * POST must be allowed using default implementation of Restlet.
   */
  @Override
  public boolean allowPost() {
    return true;
  }


  @Override
  public void doPost(String id, final Form form) {
    if (ACTIVATE_TYPE_ACTION.equals(requestedAction) || DESACTIVATE_TYPE_ACTION.equals(requestedAction)) {
      String className = this.param1;
      Class type = JcmsUtil.getClass(className, null);
      // When the class name resolves to no class, the request ends with 404 and the workspace is
      // left unchanged.
      if (type == null) {
        getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Invalid type : " + className );
      }
      else {
        String workflowId = null;
        Workspace updateWorkspace = (Workspace) workspace.getUpdateInstance();

        // The maps are copied into new HashMaps before being edited, so the workspace's own maps
        // are not touched until the update instance is checked and saved.
        HashMap newTypeMap = new HashMap<>();
        newTypeMap.putAll(workspace.getTypeMap());
        if (ACTIVATE_TYPE_ACTION.equals(requestedAction)) {
          workflowId = form.getFirstValue("workflow");
          
          Parameter isWf = form.getFirst("isWFByInstance");
          // The per-instance workflow settings are replaced only when the form carries
          // "isWFByInstance"; otherwise the existing per-instance maps are kept.
          if (isWf != null) {
            boolean isWfByInstance = Util.toBoolean(isWf.getValue(), false);
            HashMap newWfByInstanceMap = new HashMap<>();
            newWfByInstanceMap.putAll(workspace.getWfByInstanceMap());
            newWfByInstanceMap.put(type, isWfByInstance);
            updateWorkspace.setWfByInstanceMap(newWfByInstanceMap);
            
            // All "instanceWorkflow" values are joined with commas and split again, so values "a"
            // and "b" give the set {a, b}. Duplicates collapse in the set, and no values give an
            // empty set, which replaces any earlier set for this type.
            String workflowIdsStr = form.getValues("instanceWorkflow", ",", false);
            String[] workflowIds = workflowIdsStr == null ? new String[0] : workflowIdsStr.split(",");
            HashMap newInstanceWfIdMap = new HashMap<>();
            newInstanceWfIdMap.putAll(workspace.getInstanceWorkflowIdMap());
            Set set = new HashSet();
            set.addAll(Arrays.asList(workflowIds));
            newInstanceWfIdMap.put(type, set);
            updateWorkspace.setInstanceWorkflowIdMap(newInstanceWfIdMap);

            String instanceGroupStr = form.getValues("instanceGroup", ",", false);
            String[] groupIds = instanceGroupStr == null ? new String[0] : instanceGroupStr.split(",");
            HashMap newInstanceWfGroupMap = new HashMap<>();
            newInstanceWfGroupMap.putAll(workspace.getInstanceWorkflowGroupMap());
            Set set2 = new HashSet();
            set2.addAll(Arrays.asList(groupIds));
            newInstanceWfGroupMap.put(type, set2);
            updateWorkspace.setInstanceWorkflowGroupMap(newInstanceWfGroupMap);
          }
        }

        // For desactivateType the workflow id is never read, so the type stays in the type map
        // with an empty workflow id; activation without a "workflow" value ends the same way.
        if (workflowId == null) {
          workflowId = "";
        }
        newTypeMap.put(type, workflowId);
        updateWorkspace.setTypeMap(newTypeMap);

        // checkAndPerformUpdate both validates and saves; a failed check yields 406 with the
        // controller message in the member's language.
        ControllerStatus cs = updateWorkspace.checkAndPerformUpdate(getLoggedMember());
        if (cs.hasFailed()) {
          getResponse().setStatus(Status.CLIENT_ERROR_NOT_ACCEPTABLE, cs.getMessage(getLoggedMember().getLanguage()));
        }
        else {
          // The cached "topbar.addmenu" entry is dropped only after a successful save, and the
          // reply is 204 with no body.
          channel.getCacheManager().removeEntry("topbar.addmenu");
          getResponse().setStatus(Status.SUCCESS_NO_CONTENT);
        }
      }
    }
    else  {
      getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "unknown action");
      return;
    }


  }
  
  /**
   * Builds the XML answer for listActivatedTypes, with one type element for each type map entry
   * whose workflow can be resolved.
   */
  private String formatActivatedTypeList(Workspace ws) {
    StringBuilder result = new StringBuilder();
    result.append("<types>\n");
    HashMap typeMap = workspace.getTypeMap();
    HashMap wfByInstanceMap = workspace.getWfByInstanceMap();
    HashMap instanceWfIdMap = workspace.getInstanceWorkflowIdMap();
    HashMap instanceWfGroupIdMap = workspace.getInstanceWorkflowGroupMap();
    if (Util.notEmpty(typeMap)) {
      Iterator iter = typeMap.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        Object wf = entry.getValue();
        Class idClass = (Class) entry.getKey();
        Workflow typeWf = null;
        // A type map value is either a workflow id string or a WSTypeEntry. Any other value, or an
        // id the manager cannot resolve, leaves typeWf null, and that type is left out of the
        // list.
        if (wf instanceof String) {
          typeWf = WorkflowManager.getInstance().getWorkflow((String) wf);
        }
        else if (wf instanceof WSTypeEntry) {
          WSTypeEntry wfTypeEntry = (WSTypeEntry) wf;
          typeWf =  wfTypeEntry.getWorkflow(true);
        }
        if (typeWf != null ) {
          boolean isWfByInstance = Util.toBoolean(wfByInstanceMap.get(idClass), false);
          result.append("<type class='" + XmlUtil.normalize(((Class) entry.getKey()).getName()) + "' workflow='" + XmlUtil.normalize(typeWf.getId()) + "' isWFByInstance='" + isWfByInstance +"' >\n" );
          // Instance workflow and group children are written only for types flagged per-instance,
          // e.g. a type element with isWFByInstance='true' followed by instanceWorkflow and
          // instanceGroup elements.
          if (isWfByInstance) {
            Set instanceWfIds = (Set) instanceWfIdMap.get(idClass);
            if (Util.notEmpty(instanceWfIds)) {
              Iterator iter2 = instanceWfIds.iterator();
              while (iter2.hasNext()) {
                result.append("<instanceWorkflow id='" + XmlUtil.normalize((String) iter2.next()) + "'/>");
              }
            }
            Set instanceWfGroupIds = (Set) instanceWfGroupIdMap.get(idClass);
            if (Util.notEmpty(instanceWfGroupIds)) {
              Iterator iter2 = instanceWfGroupIds.iterator();
              while (iter2.hasNext()) {
                result.append("<instanceGroup id='" + XmlUtil.normalize((String) iter2.next()) + "'/>");
              }
            }
        }
          result.append("</type>\n");
        }
      }
    }
    result.append("</types>");
    
    return result.toString();
  }


}
