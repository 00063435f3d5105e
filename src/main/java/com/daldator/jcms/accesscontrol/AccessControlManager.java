package com.daldator.jcms.accesscontrol;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StoreListener;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * This is the single instance that answers ACL access checks and holds the resources declared by
 * "acl.resource.*" properties. It only receives events after init() registers it as a channel,
 * properties and store listener.
 */
public class AccessControlManager extends ChannelListener implements JPropertiesListener,AccessControlConstants, StoreListener {
  public static final String REVISION = "$Revision: 133129 $";
  
  private static final Logger logger = Logger.getLogger(AccessControlManager.class);
  private static final Channel channel = Channel.getChannel();
  
  private static AccessControlManager instance = new AccessControlManager();
  
  public static synchronized AccessControlManager getInstance() {
    return instance;
  }
  
  private AccessControlManager() { }
  
  // List of resources/rights
  //
  // Should never be modified outside reloadProperties()
  Set<String> declaredResources = new TreeSet<>(); // Resources as configured in properties
  /**
   * For example, property "acl.resource.admin/users" gives the declared "admin/users" and the
   * valid "admin/users" and "admin/users/".
   */
  Set<String> validResources    = new TreeSet<>(); // List of valid resources ( with & without ending / )

  /**
   * Cache to convert resource to a boolean representing if at least one ACL has explicit access authorization on this resource.
   */
  ConcurrentHashMap<String, Boolean> configuredResourcesMap = new ConcurrentHashMap<>();
  
  public void init() {
    logger.info("Initialize AccessControlManager");
    channel.addChannelListener(this);
    channel.addPropertiesListener(this);
    // AccessControlList create, update and delete events then reach the handlers below, which
    // empty configuredResourcesMap.
    channel.addStoreListener(this, AccessControlList.class, true);
    channel.addStoreListener(new AccessControlListListener(), AccessControlList.class, true);
    
    // Resources are loaded once at startup. Later property changes reload them through
    // propertiesChange.
    reloadProperties();
  }
  

  /**
   * Rebuilds the declared and valid resources from the "acl.resource" properties.
   */
  public void reloadProperties() {
    logger.trace("reloadProperties");
    
    final Set<String> $declaredResources = new TreeSet<String>(); // List of resources
    final Set<String> $validResources = new TreeSet<String>(); // List of valid resources ( with & without / suffix )
    
    for (String key: (Set<String>) (Set) ((JProperties) channel.getProperties("acl.resource")).keySet()) {
      // Keys keep their "acl.resource." prefix, so it is stripped here to get the resource name.
      final String resourceName = key.substring("acl.resource.".length());
      $declaredResources.add(resourceName);

      $validResources.add(resourceName);
      $validResources.add(resourceName+"/");
    }  

    // The new sets are built aside and swapped in by reference, rather than the live sets being
    // cleared and refilled while checkAccess reads them.
    declaredResources = $declaredResources;
    validResources    = $validResources;
  }

  @Override
  public void propertiesChange(JProperties props) {
    logger.trace("propertiesChange");
    
    reloadProperties();
  }
  
  @Override
  public void initBeforeStoreLoad() throws Exception {
    logger.trace("initBeforeStoreLoad");
  }

  @Override
  public void initAfterStoreLoad() throws Exception {
    logger.trace("initAfterStoreLoad");
  }

  @Override
  public void handleFinalize() {
    logger.trace("handleFinalize");
  }

  @Override
  public void handleCreate(Storable data, boolean loading) {
    logger.trace("handleCreate");
    // Any ACL change may add or remove an explicit authorization, so the whole per-resource cache
    // is dropped rather than patched.
    configuredResourcesMap.clear();
  }

  @Override
  public void handlePrepareUpdate(Storable data, Map<String, String> oldValues,
      boolean loading) {
    logger.trace("handlePrepareUpdate");
  }

  @Override
  public void handleCommitUpdate(Storable data, Storable old,
      boolean loading) {
    logger.trace("handleCommitUpdate");
    configuredResourcesMap.clear();
  }

  @Override
  public void handleDelete(Storable data, boolean loading) {
    logger.trace("handleDelete");
    configuredResourcesMap.clear();
  }
  
  public Set<String> getDeclaredResources() {
    return declaredResources;
  }
  
  public Set<String> getValidResources() {
    return validResources;
  }
  
  public boolean checkAccess(Member mb, String resource, Map<String, Object> context) {
    
    // An empty map keeps the policy manager and the context lookups below from receiving null.
    // Returning here instead would skip the policy manager.
    if (context == null) { context = new HashMap<String, Object>(); } // No context Do NOT return here !!!
    
    // Ask RightPolicyManager, give him the maximum of info
    Boolean ret = RightPolicyManager.getInstance().checkAccess(mb, resource, context);
    // A non-null answer from the policy manager overrides every check below, including the
    // null-member, unknown-resource and admin rules.
    if (ret != null) {
      return ret.booleanValue();
    }
    
    if (mb == null) {
      return false;
    }
     
    if (!validResources.contains(resource)) {
      // Requested a non valid resource
      return false;
    }
    
    // Prevent from being locked by permission configuration
    if (mb.isAdmin()) {
      return true;
    }
    
    // get info on resource / context
    boolean isDataResourceFlag       = AccessControlUtil.isDataResource(resource);
    boolean isAdminResourceFlag      = AccessControlUtil.isAdminResource(resource);
    boolean isWorkspaceAdminResource = AccessControlUtil.isWorkspaceAdminResource(resource);

    Workspace workspace = (Workspace) context.get("workspace");
    Data      data      = (Data)      context.get("data");
    
    // Handle special workspace rights (admin without acl)
    if (!isDataResourceFlag && isWorkspaceAdminResource) {
      if (workspace != null && mb.isAdmin(workspace)) {
          return true;
      }
    }

    // Special case: group creation in a workspace only requires the workspace admin right
    if ("admin-ws/users/group".equals(resource)) {
      // This only applies when no data is given. Editing an existing group still goes through the
      // ACL loop below.
      if(workspace != null && data == null && mb.isAdmin(workspace)) {
        return true;
      }
    }
    

    // Search for ACL
    for (Group gr: mb.getGroups()) {
      AccessControlList accessControlList = gr.getAccessControlList();
      if (accessControlList == null) {
        continue; // No ACL for this group
      }
      
      if (Util.isEmpty(accessControlList.getExplicitResourceToAuthorizationMap())) {
        continue;
      }
      
      // The loop walks up the hierarchy: "admin/users/group", then "admin/users", then "admin". A
      // granted level whose context does not match only moves the walk on to the parent.
      for (String currentResource = resource; currentResource != null ; currentResource = AccessControlUtil.getParentResource(currentResource)) {
        // handle inheritance when resource does not match a declared resource
        Boolean grantAccess = accessControlList.getAccessAuthorization(currentResource);
        // Null means this ACL says nothing about this level. An explicit false is not a denial
        // either, so the parent is still tried.
        if (grantAccess == null || !grantAccess) {
          continue;
        }
        
        if (isDataResourceFlag) {
  
          // If admin resource
          if (isAdminResourceFlag) {
            return true; // No context imposed, and resource is "admin" one
          }
  
          // If workspace admin resource
          if (isWorkspaceAdminResource) {
            
            // When checking workspace's data, context provided by checkDataAccess contains
            // the workspace of the current request or of the edited data.
            // If no data is provided, context contains only the workspace of the requested data
            boolean matchContext;
            if (data == null) {
              matchContext = JcmsUtil.isSameId(workspace, gr.getWorkspace());
            } else {
              matchContext = internalCheckWorkspaceDataAccess(resource, gr, workspace, data, mb);
            }
            
            if (matchContext) {
              return true; // Right case
            }
            continue;
          }
        }
  
        // If global resource
        if (!isWorkspaceAdminResource) {
          return true; // No Context impose
        }
  
        // Check context on other resources
        if (JcmsUtil.isSameId(workspace, gr.getWorkspace())) {
          return true; // Right case
        }
      }
    }
    
    return false;
  }

  /**
   * Check if the member <code>data</code> or <code>group</code> if the same workspace as the <code>workspace</code>. 
   * @param group
   * @param workspace
   * @param data
   * @return <code>true</code> if the <code>data</code> belongs to the <code>workspace</code> through his permission<br/>
   * <code>false</code> otherwise (if he belongs to an other workspace or does not belongs to any)
   */
  protected static boolean internalCheckWorkspaceDataAccess(String resource, Group group, Workspace workspace, Data data, Member mb) {
    // A member target qualifies when it belongs to the group's workspace. If the context also
    // names a workspace, it must be that same one.
    if(data instanceof Member) {
      final Member dataM = (Member) data;
      final Workspace workspaceGroup = group.getWorkspace();

      if (workspaceGroup != null && dataM.belongsToWorkspace(workspaceGroup)) { 
        return workspace != null ? JcmsUtil.isSameId(workspace, workspaceGroup) : true;
      }
    }
    
    if(data instanceof Group) {
      final Group dataG = (Group) data;
      final Workspace workspaceGroup = group.getWorkspace();
      
      // Workspaces are compared by reference here, not with isSameId as elsewhere.
      if (workspaceGroup != null && dataG.getWorkspace() == workspaceGroup) { 
        return true;
      }
    }
    return false;
  }
  
  /**
   * Check that the <code>mb</code> has access to <code>resource</code> if the resource is explicitly defined by an ACL.
   * If the <code>resource</code> does not have any explicit ACL, the access is compliant
   */
  public boolean checkAccessIfAclExists(Member mb, String resource, Map<String, Object> ctx) {
    if (mb == null) { 
      return false; 
    }
    // A resource that no ACL explicitly grants stays open to any non-null member.
    if (isResourceExplicitelyConfiguredInAtLeastOneAcl(resource)) {
      return checkAccess(mb, resource, ctx);
    } else {
      return true;
    }
  }
  
  /**
   * Check if the <code>resource</code> is declared in an ACL with explicit access.
   */
  public boolean isResourceExplicitelyConfiguredInAtLeastOneAcl(String resource) {
    if (Util.isEmpty(resource)) {
      return false;
    }
    
    // The result is cached per resource until the next ACL create, update or delete clears the
    // map. Only an explicit true counts, so an ACL that merely denies the resource does not mark
    // it as configured.
    boolean configuredResource = configuredResourcesMap.computeIfAbsent(resource, (currentResource) -> {
        Set<AccessControlList> dataSet = channel.getDataSet(AccessControlList.class);
        if (dataSet == null) {
          return false;
        }
        for (AccessControlList acl : dataSet) {
          if (acl == null) {
            continue;
          }
          boolean explicitAuthorization = Util.toBoolean(acl.getExplicitAccessAuthorization(currentResource),false);
          if (explicitAuthorization) {
            return true;
          }
        }
        return false;
    });
    return configuredResource;
  }
}
