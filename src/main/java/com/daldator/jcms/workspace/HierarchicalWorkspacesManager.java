package com.daldator.jcms.workspace;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of the workspaces last used by each member.
 */
public class HierarchicalWorkspacesManager implements JPropertiesListener {

  // -- Constants -- //

  private static final String LIST_LIMIT = "hierarchical-ws.list-limit";
  private static final String LAST_USED_EXTRAINFO = "hierarchical-ws.extrainfo.last-used";
  private static final String LAST_USED_MAX_EXTRAINFO = "hierarchical-ws.extrainfo.last-used-max";

  public static final String REVISION = "$Revision: 68226 $";

  // -- Singleton -- //

  private static HierarchicalWorkspacesManager SINGLETON = new HierarchicalWorkspacesManager();

  // -- Attributes -- //

  private int workspaceSetMaxEntries = 20;


  // -- Constructor -- //
  private HierarchicalWorkspacesManager() {
    init();
  }

  /**
   * Get the singleton instance.
   */
  public static HierarchicalWorkspacesManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    // Registered so a property change updates the limit. Maps already stored on members are
    // resized on their next access.
    Channel.getChannel().addPropertiesListener(this);
    reinitProperties();
  }

  // ============
  // = Listener =
  // ============

  @Override
  public void propertiesChange(JProperties props) {
    reinitProperties();
  }

  private void reinitProperties() {
    workspaceSetMaxEntries = Channel.getChannel().getIntegerProperty(LIST_LIMIT, 20);
  }

  /**
   * Save a given workspace in the last used workspaces
   */
  public void saveWSForMember(Workspace wspace, Member member) {
    if (Util.isEmpty(wspace) || Util.isEmpty(member)) {
      return;
    }
    Map<String, Object> map = getLastUsedWorkspacesInnerMap(member);
    // In an access-ordered map, put also moves an existing id to the most recent position. The
    // value is only a marker.
    map.put(wspace.getId(), Boolean.TRUE);
  }

  /**
   * Return the set of last used workspaces.
   */
  public Set<Workspace> getLastUsedWorkspaces(Member member) {
    Map<String, Object> map = getLastUsedWorkspacesInnerMap(member);
    synchronized (map) {
      return JcmsUtil.idCollectionToDataSet(map.keySet(), Workspace.class);
    }
  }

  /**
   * This method gets the map of last used workspace stored in member extra info
   * the map is a synchronized LRU map of size workspaceSetMaxEntries. If the extra
   * info does not exists it is created
   */
  @SuppressWarnings("serial")
  private Map<String, Object> getLastUsedWorkspacesInnerMap(Member member) {
    // Copied into a final local so the eviction rule and the stored size use one value, even if a
    // reload changes the field meanwhile.
    final int maxEntries = workspaceSetMaxEntries;
    Map<String, Object> map = null;
    
    // Locking the member keeps two threads from each creating and storing their own map.
    synchronized (member) {
      // Get the map associated to the extra info
      map = (Map<String, Object>) member.getExtraInfo(LAST_USED_EXTRAINFO);

      // If the map do not exists create it
      if (map == null) {
        // The third argument makes the map access-ordered. removeEldestEntry then drops the least
        // recently used id once size exceeds maxEntries; with 20, the 21st distinct put evicts the
        // oldest.
        map = Collections.synchronizedMap(new LinkedHashMap<String, Object>(maxEntries, 0.75f, true) {

          @Override
          public boolean removeEldestEntry(java.util.Map.Entry<String, Object> eldest) {
            return size() > maxEntries;
          }
        });

        // Save this map in the extra info
        member.setExtraInfo(LAST_USED_EXTRAINFO, map);
        member.setExtraInfo(LAST_USED_MAX_EXTRAINFO, maxEntries);
      }

      // Map exists
      else {
        // A missing or unreadable stored size gives -1, and the existing map is then kept
        // unchanged.
        int cacheStoredSize = Util.toInt(member.getExtraInfo(LAST_USED_MAX_EXTRAINFO), -1);

        // If size changed (only in case of value > 0) create a new map
        if (cacheStoredSize > 0 && cacheStoredSize != maxEntries) {
          Map<String, Object> mapTmp = Collections.synchronizedMap(new LinkedHashMap<String, Object>(maxEntries,
                                                                                                     0.75f,
                                                                                                     true) {

            @Override
            public boolean removeEldestEntry(java.util.Map.Entry<String, Object> eldest) {
              return size() > maxEntries;
            }
          });

          // Copying in the old map's order, least recent first, keeps recency. If the limit
          // shrank, e.g. from 20 to 5, the puts evict as they go and the 5 most recent remain.
          Set<Map.Entry<String, Object>> mapSet = map.entrySet();
          synchronized (map) {
            for (Map.Entry<String, Object> e : mapSet) {
              mapTmp.put(e.getKey(), e.getValue());
            }
          }
          map = mapTmp;

          // Save this map in the extra info
          member.setExtraInfo(LAST_USED_EXTRAINFO, map);
          member.setExtraInfo(LAST_USED_MAX_EXTRAINFO, maxEntries);
        }
      }
    }

    return map;
  }

  /**
   * Return {@code true} if the given set is not empty and does not exceed the
   * configured list limit.
   */
  public boolean isShowAllWorkingWorkspace(Set<Workspace> wspaces) {
    // True only for 1 up to the configured limit of entries.
    return Util.notEmpty(wspaces) && wspaces.size() <= workspaceSetMaxEntries;
  }

}
