/*
 * Builds the Restlet router that maps the REST API's URI templates to resource classes. createRoot
 * makes a fresh Router and attaches routes in three steps: the doc redirector, then the fixed
 * table from getStandardResourcesMap in insertion order, then every route map held by
 * RestManager's extended resources. attachResources and detachResources change that same router
 * field, so they can only be called after createRoot has run. A later createRoot call replaces the
 * router, so routes added through attachResources are kept only if RestManager's map also holds
 * them.
 */
package com.daldator.jcms.rest;

import com.daldator.jcms.alert.openapi.AlertListResource;
import com.daldator.jcms.alert.openapi.AlertResource;
import com.daldator.jcms.push.openapi.NotificationResource;
import com.daldator.jcms.rest.resources.AdminResource;
import com.daldator.jcms.rest.resources.CategorySearchResource;
import com.daldator.jcms.rest.resources.ChannelNameResource;
import com.daldator.jcms.rest.resources.CheckResource;
import com.daldator.jcms.rest.resources.DataChildrenResource;
import com.daldator.jcms.rest.resources.DataResource;
import com.daldator.jcms.rest.resources.DataTypeCollectionResource;
import com.daldator.jcms.rest.resources.DataTypeItemResource;
import com.daldator.jcms.rest.resources.DocRedirector;
import com.daldator.jcms.rest.resources.GroupSearchResource;
import com.daldator.jcms.rest.resources.IndexSnapshotResource;
import com.daldator.jcms.rest.resources.JSyncResource;
import com.daldator.jcms.rest.resources.LockResource;
import com.daldator.jcms.rest.resources.MemberResource;
import com.daldator.jcms.rest.resources.MemberSearchResource;
import com.daldator.jcms.rest.resources.MessageEncryptionOptionsResource;
import com.daldator.jcms.rest.resources.PluginsResource;
import com.daldator.jcms.rest.resources.PropertiesResource;
import com.daldator.jcms.rest.resources.PropertyResource;
import com.daldator.jcms.rest.resources.SearchResource;
import com.daldator.jcms.rest.resources.UnlockResource;
import com.daldator.jcms.rest.resources.UpdateMemberPhotoResource;
import com.daldator.jcms.rest.resources.WhoAmIResource;
import com.daldator.jcms.rest.resources.WorkflowItemResource;
import com.daldator.jcms.rest.resources.WorkflowsResource;
import com.daldator.jcms.rest.resources.WorkspaceAdminResource;
import com.daldator.jcms.rest.resources.WorkspaceSearchResource;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.Route;
import org.restlet.Router;
import org.restlet.resource.Resource;
import org.restlet.util.RouteList;

/**
 * JCMS WebApplication Description
 */
public class RestletApplication extends Application implements RestConstants {

  /**
   * Set by createRoot and null until then; attachResources and detachResources both work on this
   * shared instance.
   */
  Router router;
  
  /**
   * Installs JcmsRestStatusService, built with true, as this application's status service in place
   * of the default one.
   */
  public RestletApplication(Context context) {
    super(context);
    this.setStatusService(new JcmsRestStatusService(true));
  }

  /**
   * Synchronized on the application, so two calls cannot interleave their writes to the router
   * field.
   */
  @Override
  public synchronized Restlet createRoot() {
    this.router = new Router(this.getContext());
    
    // * Redirector to doc
    this.router.attach("/doc", new DocRedirector(this.getContext()));
    
    // * Standard routes
    Map<String, Class<? extends Resource>> routesMap = getStandardResourcesMap();
    // The map is a LinkedHashMap, so routes are attached in the order they were put.
    for (Map.Entry<String, Class<? extends Resource>> entry : routesMap.entrySet()) {
      this.router.attach(entry.getKey(), entry.getValue());
    }

    // * RestResource routes
    Map<?, Map<String, Class<? extends JcmsRestResource>>> extendedRoutesMap = RestManager.getInstance().getExtendedResourcesMap();
    // The outer map's keys are not used; only the inner route maps are read, and their routes come
    // after the standard ones.
    for (Map<String, Class<? extends JcmsRestResource>> map : extendedRoutesMap.values()) {
      for (Map.Entry<String, Class<? extends JcmsRestResource>> entry : map.entrySet()) {
        this.router.attach(entry.getKey(), entry.getValue());
      }
    }

    return this.router;
  }
  
  
  /**
   * Adds each template-to-class pair to the live router; router is null before createRoot, which
   * makes this call throw.
   */
  public void attachResources(Map<String, Class<? extends JcmsRestResource>> routesMap) {
    for (Map.Entry<String, Class<? extends JcmsRestResource>> entry : routesMap.entrySet()) {
      this.router.attach(entry.getKey(), entry.getValue());
    }
  }

  /**
   * For each template in the map, scans every current route and detaches the target of the route
   * whose pattern is the same text. The match is on the template string alone, so "/x/{id}" does
   * not match a route made as "/x/{key}".
   */
  public void detachResources(Map<String, Class<? extends JcmsRestResource>> routesMap) {
    RouteList routes = this.router.getRoutes();
    for (String template : routesMap.keySet()) {
      for (Iterator<Route> iterator = routes.iterator(); iterator.hasNext();) {
        Route route = iterator.next();
        // Compares the raw pattern text, not the URIs it would match.
        if (template.equals(route.getTemplate().getPattern())) {
          this.router.detach(route.getNext());
        }
      }
    }
  }

  
  /**
   * Static so the table can be read without an application instance. Each call builds a new map,
   * so a caller may change it without touching other callers' copies.
   */
  public static Map<String, Class<? extends Resource>> getStandardResourcesMap() {
    
    // Keeps put order, which is the order createRoot attaches these routes; a repeated key would
    // replace the earlier class but keep its position.
    Map<String, Class<? extends Resource>> routesMap = new LinkedHashMap<String, Class<? extends Resource>>();
    
    // * Status check
    routesMap.put("/admin/status", AdminResource.class);
    
    // * Data part
    // ** Member
    routesMap.put("/data/Member/{login}", MemberResource.class);
    routesMap.put("/data/Member/updatephoto/{login}", UpdateMemberPhotoResource.class);

    routesMap.put("/WhoAmI", WhoAmIResource.class);
    routesMap.put("/MessageEncryptionOptions", MessageEncryptionOptionsResource.class);
    
    // ** DATA
    routesMap.put("/data/{param}", DataResource.class);
    routesMap.put("/data/children/{id}", DataChildrenResource.class);

    // ** Type
    routesMap.put("/types", DataTypeCollectionResource.class);
    routesMap.put("/types/{typeshortclassname}", DataTypeItemResource.class);

    // * Workflow
    routesMap.put("/workflows", WorkflowsResource.class);
    routesMap.put("/workflows/{wfid}", WorkflowItemResource.class);
      
    // * Workspace admin
    routesMap.put("/workspace/{wsId}/admin/{action}", WorkspaceAdminResource.class);
    // Same resource as the line above, with one more path segment; each length of path needs its
    // own template.
    routesMap.put("/workspace/{wsId}/admin/{action}/{param1}", WorkspaceAdminResource.class);
            
    // * Search
    routesMap.put("/search", SearchResource.class);
    routesMap.put("/search/group", GroupSearchResource.class);
    routesMap.put("/search/workspace", WorkspaceSearchResource.class);
    routesMap.put("/search/member", MemberSearchResource.class);
    routesMap.put("/search/category", CategorySearchResource.class);
      
    // * Lock data
    routesMap.put("/lock/{id}", LockResource.class);
    routesMap.put("/unlock/{id}", UnlockResource.class);
      
    // * J-Sync
    routesMap.put("/jsync/{action}", JSyncResource.class);
    
    // * Web push
    routesMap.put("/push/notification", NotificationResource.class);
    
    // * Alert
    routesMap.put("/alert", AlertResource.class);
    // /alert with or without a workspace id both reach AlertResource.
    routesMap.put("/alert/{wsId}", AlertResource.class);
    routesMap.put("/myAlerts", AlertListResource.class);
    // Two paths reach the same list resource.
    routesMap.put("/getAlerts", AlertListResource.class);
    
    // * Channel name
    routesMap.put("/channelName", ChannelNameResource.class);
    
    // * Check method
    routesMap.put("/admin/check/{method}/", CheckResource.class);
    // Three templates cover zero, one or two parameters after the method; the zero-parameter form
    // ends with a slash.
    routesMap.put("/admin/check/{method}/{param1}/{param2}", CheckResource.class);
    routesMap.put("/admin/check/{method}/{param1}", CheckResource.class);

    // * Properties
    routesMap.put("/admin/properties", PropertiesResource.class);
    routesMap.put("/admin/properties/{prefix}", PropertiesResource.class);
    routesMap.put("/admin/property/{param1}", PropertyResource.class);
    
    // * Plugins management
    routesMap.put("/admin/plugins", PluginsResource.class);
    
    // * Index snapshot
    routesMap.put("/admin/index/snapshot", IndexSnapshotResource.class); 
    
    // Returns the populated map; createRoot attaches it in this order.
    return routesMap;
  }

  
}
