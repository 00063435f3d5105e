package com.daldator.jcms.accesscontrol;

import com.daldator.jcms.Channel;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Utility class for JCMS access control management (access control util)
 */
public class AccessControlUtil implements AccessControlConstants {
  
  public static final String REVISION = "$Revision: 107554 $";

  
  private static final Channel channel = Channel.getChannel();
  
  /**
   * Is this a data resource ? .
   * @param resource resource to check
   * @return <code>true</code> if the resource is a declared data resource, <code>false</code> otherwise
   */
  public static boolean isDataResource (String resource) {
    if (resource == null) return false;
    // A resource is a data resource only when its "acl.resource.<resource>" property has a
    // non-empty value. A declared key with an empty value does not qualify.
    return Util.notEmpty(channel.getProperty("acl.resource."+resource, ""));
  }
  
  /**
   * Is this an admin resource ?
   * @param resource resource to check
   * @return <code>true</code> if the resource is starting by "admin", <code>false</code> otherwise
   */
  public static boolean isAdminResource (String resource) {
    if (resource == null) return false;
     // This matches "admin" and "admin/..." but not "admin-ws", which only shares the prefix.
     return (resource.equals("admin") || resource.startsWith("admin/"));
  }
  
  /**
   * Is this an workspace admin resource ?
   * @param resource resource to check
   * @return <code>true</code> if the resource is starting by "admin-ws", <code>false</code> otherwise
   */
  public static boolean isWorkspaceAdminResource (String resource) {
    if (resource == null) return false;
    return(resource.equals("admin-ws") || resource.startsWith("admin-ws/"));
  }
  
  /**
   * Get an ordered map <Resource, Integer> of the declared resources and their hierarchy level.
   * The returned map is ordered following the resources hierarchy.
   */
  public static LinkedHashMap<String, Integer> getOrderedResourcesAndLevelMap() {
    LinkedHashMap<String, Integer> orderedResourceMap = new LinkedHashMap<String, Integer>();
    getOrderedResourcesAndLevelMap(orderedResourceMap, getDeclaredResourcesHierarchical(), 0, null);
    return orderedResourceMap;
  }

  /**
   * Recursive algorithm to sort resources on their natural hierarchy
   * The algorithm accepts resources with variable hierarchy lengths
   * <code>
   * parentResourceListAtCurrentHierarchy = null if this is the beginning of an iteration
   * for example if hierarchy is the following for some resources when sorting at level 0
   * A/;B/;C/;
   * and when sorting at level 1:
   * A/A1/;A/A2/;A/A3/;A/A3/A31/;B/B1/;B/B2/
   * with
   *  parentResourceListAtCurrentHierarchy = A and B for Level = 1
   * </code>
   * @param orderedResourceMap
   * @param declaredResourcesHierarchical
   * @param currentHierarchyLevel
   * @param parentResourceListAtCurrentHierarchy
   */
  private static void getOrderedResourcesAndLevelMap(LinkedHashMap<String, Integer> orderedResourceMap, List<Set<String>> declaredResourcesHierarchical, int currentHierarchyLevel, String parentResourceListAtCurrentHierarchy) {
    // The recursion stops once it goes past the deepest non-empty level.
    if (currentHierarchyLevel >= declaredResourcesHierarchical.size()) {
      return;
    }
    
    Set<String> resourceSetAtCurrentHierarchyLevel = declaredResourcesHierarchical.get(currentHierarchyLevel);
    for (String currentResource : resourceSetAtCurrentHierarchyLevel) {
      // Children are matched by their parent plus "/". With A, A/A1 and A/A1/x, the map receives
      // A=0, A/A1=1 and A/A1/x=2 in depth-first order. A resource with no parent among the
      // previous list entry never enters the map.
      if (parentResourceListAtCurrentHierarchy == null || currentResource.startsWith(parentResourceListAtCurrentHierarchy + "/")) {
        orderedResourceMap.put(currentResource, currentHierarchyLevel);
        getOrderedResourcesAndLevelMap(orderedResourceMap, declaredResourcesHierarchical, currentHierarchyLevel+1, currentResource);
      }
    }
  }
  
  /**
   * Get declared resources in terms of hierarchy. Each level of hierarchy contains a set of resources.
   * The returned List is ordered by level (will be used by the recursive algorithm getOrderedResourcesAndLevelMap)
   */
  private static List<Set<String>> getDeclaredResourcesHierarchical(){
    Set<String> declaredResources = AccessControlManager.getInstance().getDeclaredResources();
    
    TreeMap<Integer, Set<String>> declaredResourcesByLevel = new TreeMap<>();
    for (String resource : declaredResources) {
      // The level is the number of slashes: "admin" is 0 and "admin/users" is 1.
      Integer level = countMatches(resource, "/");
      Set<String> declaredResourcesAtCurrentLevel = declaredResourcesByLevel.get(level);
      if (declaredResourcesAtCurrentLevel == null) {
        declaredResourcesAtCurrentLevel = new TreeSet<String>();
        declaredResourcesByLevel.put(level, declaredResourcesAtCurrentLevel);
      }
      declaredResourcesAtCurrentLevel.add(resource);
    }
    // TreeMap values come out by ascending level, so list index i holds the i-th non-empty level,
    // which is not necessarily level i.
    return new LinkedList<>(declaredResourcesByLevel.values());
  }
  
  /**
   * Counts occurrence of substring {@code PATTERN} in the given {@code STRING}
   * @param string
   * @param pattern
   * @return a number of matches
   */
  public static int countMatches(final String string, final String pattern) {
      if (string == null || string.length() == 0 || pattern == null || pattern.length() == 0) {
          return 0;
      };
      int count = 0;
      String str = string;
      int idx = 0;
      // Matches are counted without overlap, so "aaaa" with "aa" gives 2.
      while ((idx = str.indexOf(pattern)) != -1) {
          count++;
          str = str.substring(idx + pattern.length());
      }
      return count;
  }

  /**
   * Util method that helps creating the context map for checking the authorization for data access.
   * Make easier when using key/value pairs than a full map (make simpler and more readable checks)
   * @param ws workspace to add in the context if not <code>null</code>
   * @param keyValuePairs key-value pairs to add in the context. Must have one value for each key.
   * @return the context map containing workspace and other values if needed (can be just empty)
   * @throws IllegalArgumentException if {@code keyValuePairs} elements count is odd (not one value for each key)
   */
  public static Map<String, Object> getContext(Workspace ws, Object... keyValuePairs) {
    Map<String, Object> ctx = new HashMap<String, Object>();
    if (ws != null) {
      ctx.put("workspace", ws);
    }
    if (keyValuePairs != null) {
      // An odd count such as ("data", d, "x") throws rather than silently dropping the last key.
      if (keyValuePairs.length%2 != 0) {
        throw new IllegalArgumentException("keyValuePairs must be even (one value for each key)");
      }
      for (int i = 0; i < keyValuePairs.length; i+=2) {
        // Keys must be Strings. A later pair overwrites an earlier one with the same key, and a
        // "workspace" pair replaces ws.
        ctx.put((String) keyValuePairs[i],  keyValuePairs[i+1]);
      }
    }
    return ctx;
  }

  /**
   * Isolate parent level of a resource
   * @param resource
   * @return the parent resource, or <code>null</code> if there is none
   */
  public static String getParentResource(String resource) {
    if (resource == null) {
      return null;
    }
    // A trailing slash is ignored, so "admin/users/" and "admin/users" both give "admin", while
    // "/" alone gives null.
    if (resource.endsWith("/")){
      if (resource.length() == 1) {
        return null;
      }
      resource = resource.substring(0,resource.length() -1);
    }
    
    int i = resource.lastIndexOf('/');
    // A top-level name has no parent, which ends the upward walk in checkAccess.
    if (i == -1) {
      return null;
    }
    
    return resource.substring(0, i);
  }
}
