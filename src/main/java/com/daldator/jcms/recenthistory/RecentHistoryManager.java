package com.daldator.jcms.recenthistory;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.portlet.Portal;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceManager;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <p>
 * <strong>How does it work?</strong>
 * <ul>
 * <li>It stores the recent publications by member and workspace.</li>
 * <li>For a member stored in the database, the history is kept in the session.</li>
 * <li>For other members, the memory (member extra info) is used instead, which has the disadvantage to lose the
 * previous data when the JVM is restarted.</li>
 * </ul>
 * </p>
 * <p>
 * <strong>What is stored?</strong>
 * <ul>
 * <li>A list composed with 2 values: the publication ID and the date when the content was visited by the user.</li>
 * <li>And they are sorted by the more recent date.</li>
 * <li>We keep only contents of type: Content, UserContent and Portal</li>
 * </ul>
 * </p>
 *
 * <p>
 * <strong>What is displayed?</strong>
 * <ul>
 * <li>Only the 20 best by default to avoid filling the DOM with a large number of html tag when it is displayed.</li>
 * </ul>
 * </p>
 *
 * Example of data:
 *
 * <pre>
 *   {
 *     "ws1"=[
 *       ("1108", Date)
 *       ("5572", Date)
 *     ]
 *   }
 * </pre>
 *
 */
public class RecentHistoryManager implements JPropertiesListener {

  /** Unique key in the member session */
  public static final String RECENT_HISTORY_ATTRIBUTE = "RECENT_HISTORY";

  /** Property used to enabled or disabled the feature */
  public static final String RECENT_HISTORY_ENABLED_PROP = "recenthistory.enabled";

  /** Default max number of publications returned from the history */
  private static final int HISTORY_DEFAULT_MAX_ITEM_SIZE = 20;

  /**
   * Read once, when the eager singleton is built at class load.
   */
  private final Channel channel = Channel.getChannel();

  /**
   * initProperties never rereads this, so it stays at 20.
   */
  private int maxItemSize = HISTORY_DEFAULT_MAX_ITEM_SIZE;

  private boolean isRecentHistoryEnabled = true;

  /** The singleton instance */
  private static final RecentHistoryManager SINGLETON = new RecentHistoryManager();

  /**
   * Private constructor
   */
  private RecentHistoryManager() {
    init();
  }

  /**
   * Gets method for the singleton.
   *
   * @return the singleton instance of recent history
   */
  public static RecentHistoryManager getInstance() {
    return SINGLETON;
  }

  /**
   * Initialize the recent history manager
   */
  private void init() {
    initProperties();
    // Listening lets a change of recenthistory.enabled take effect without a restart.
    channel.addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties props) {
    initProperties();
  }

  private void initProperties() {
    // Disabling stops update, remove and clear only; getPubRecentHistory still returns what is
    // stored.
    isRecentHistoryEnabled = channel.getBooleanProperty(RECENT_HISTORY_ENABLED_PROP, true);
  }

  public boolean isRecentHistoryEnabled() {
    return isRecentHistoryEnabled;
  }

  /**
   * Gets the member session values and then add the content id in the
   * history, if the member is not null.
   *
   * @param publication a publication which must be stored
   * @param loggedMember the logged member, can be null
   */
  public void updateHistory(Publication publication, Member loggedMember) {
    // Check if the feature is disabled
    if (!isRecentHistoryEnabled()) {
      return;
    }

    // Check obvious conditions, else returns immediately
    if (publication == null || loggedMember == null) {
      return;
    }

    // Only store Content, UserContent and Portal instances
    if (!(publication instanceof Content || publication instanceof UserContent || publication instanceof PortalInterface)) {
      return;
    }

    // Do not store app portal
    if (JcmsUtil.isSameId((Data) PortalManager.getAppPortal(), publication)) {
      return;
    }

    // For a known workspace this is the live set from the map, so the changes below alter the
    // stored history directly.
    Set<RecentHistoryEntry> history = getMemberRecentHistory(loggedMember, publication.getWorkspaceId());
    RecentHistoryEntry entry = new RecentHistoryEntry(publication.getId());
    // The old entry must go first. The set orders by time only, so without this removal the same
    // publication would appear twice.
    synchronized (history) {
      RecentHistoryEntry currentEntry = getEntry(entry.getId(), history);
      if (currentEntry != null) {
        history.remove(currentEntry);
      }
      // The new entry carries the current time, so it sorts to the front. Stored sets are not
      // trimmed here; the limit applies only when reading.
      history.add(entry); // uses compareTo internal
    }
    // Retrieve the full entries history
    Map<String, Set<RecentHistoryEntry>> recentHistoryMap = getRecentHistoryMap(loggedMember);
    // Needed when the set was freshly created and is not yet in the map.
    recentHistoryMap.put(publication.getWorkspaceId(), history);
    // Update the member history
    updateMemberHistory(loggedMember, recentHistoryMap);
  }

  /**
   * Removes a single entry of the history. If the workspace id is not null
   * then only the correct list is updated.
   *
   * @param loggedMember   the logged member
   * @param workspaceId    the workspace id
   * @param publicationId  the publication ID
   */
  public void removeHistory(Member loggedMember, String workspaceId, String publicationId) {
    // Check if the feature is disabled
    if (!isRecentHistoryEnabled()) {
      return;
    }

    // Check obvious conditions, else returns immediately
    if (loggedMember == null || Util.isEmpty(publicationId)) {
      return;
    }

    // Retrieve the full recent history
    Map<String, Set<RecentHistoryEntry>> recentHistoryMap = getRecentHistoryMap(loggedMember);

    // If the workspace are not null, removes it in the known list
    if (Util.notEmpty(workspaceId)) {
      // Readers of the map also lock on it, which keeps them from seeing a half-updated state.
      synchronized (recentHistoryMap) {
        Set<RecentHistoryEntry> history = recentHistoryMap.get(workspaceId);
        if (history == null) {
          return;
        }
        removeEntry(publicationId, history);
        // Update the workspace history
        recentHistoryMap.put(workspaceId, history);
      }
    } else { // else look for the entry in all workspace
      // Without a workspace id, every workspace set is scanned; removeEntry drops at most one
      // entry per set.
      synchronized (recentHistoryMap) {
        for (Map.Entry<String, Set<RecentHistoryEntry>> entry : recentHistoryMap.entrySet()) {
          removeEntry(publicationId, entry.getValue());
        }
      }
    }

    // Update the member history
    updateMemberHistory(loggedMember, recentHistoryMap);
  }

  /**
   * Empty history.
   * If workspaceId is defined only history from this workspace is cleaned
   *
   * @param loggedMember   the logged member
   * @param workspaceId    the workspaceId which must be cleaned
   */
  public void clearHistory(Member loggedMember, String workspaceId) {
    // Check if the feature is disabled
    if (!isRecentHistoryEnabled()) {
      return;
    }

    // Check obvious conditions, else returns immediately
    if (loggedMember == null) {
      return;
    }

    // Remove everything
    if (Util.isEmpty(workspaceId)) {
      // A fresh map drops every workspace at once.
      updateMemberHistory(loggedMember, Collections.synchronizedMap(new HashMap<>()));
    } else { // Only remove a part
      // Retrieve the full entries history
      Map<String, Set<RecentHistoryEntry>> recentHistoryMap = getRecentHistoryMap(loggedMember);
      recentHistoryMap.remove(workspaceId);
      // Update the member history
      updateMemberHistory(loggedMember, recentHistoryMap);
    }
  }

  /**
   * Retrieve the default maximum publications in the recent history
   * based on the max session stored publications. It ignores the one which
   * has not been found etc.
   * From the history Set returns only {@link RecentHistoryManager#maxItemSize}
   * publications.
   *
   * @param loggedMember the logged member
   * @param workspaceId the workspace id
   * @return the publications limited to max element in the recent history
   */
  public Set<Publication> getPubRecentHistory(Member loggedMember, String workspaceId) {
    return getPubRecentHistory(loggedMember, workspaceId, this.maxItemSize);
  }

  /**
   * Retrieve the maximum publications in the recent history
   * based on the max session stored publications. It ignores the one which
   * has not been found etc.
   * If limit is equals or smaller to 0 the limit value will be
   * {@link #maxItemSize}, otherwise it will get the correct number of item.
   *
   * @param loggedMember the logged member
   * @param workspaceId the workspace id
   * @param limit the maximum number of publications
   * @return the publications limited to max element in the recent history
   */
  public Set<Publication> getPubRecentHistory(Member loggedMember, String workspaceId, int limit) {
    // A limit of zero or less falls back to maxItemSize.
    if (limit <= 0) {
      limit = maxItemSize;
    }

    // An empty workspace id yields a merged copy across all workspaces.
    Set<RecentHistoryEntry> entries = getMemberRecentHistory(loggedMember, workspaceId);

    // A synchronized set must be locked by hand while it is iterated.
    synchronized (entries) {
      // No entry, returns directly an empty set
      if (entries.isEmpty()) {
        return Util.emptyTreeSet();
      }

      // Cook up a list of publication (without entries)
      Set<Publication> result = new LinkedHashSet<>();
      // Counts one ahead, so the loop stops just after the limit-th publication. With limit 20,
      // the 20th add makes itemSize 21 and breaks. Ids the channel no longer resolves are skipped
      // and not counted.
      int itemSize = 1; // yeah, start at 1
      for (RecentHistoryEntry entry : entries) {
        Publication recentPub = channel.getPublication(entry.getId());
        if (recentPub == null) {
          continue;
        }

        // LinkedHashSet keeps the newest-first order of the entries.
        result.add(recentPub);
        itemSize++;
        if (itemSize > limit) { // break because we already have the maximum number of items.
          break;
        }
      }
      return result;
    }
  }

  /**
   * Update the member history depending on where it must be stored.
   * (session or memory)
   *
   * @param loggedMember the logged member
   * @param history the recent history map
   */
  private void updateMemberHistory(Member loggedMember, Map<String, Set<RecentHistoryEntry>> history) {

    // Stored in memory for not DB logged member
    if (!loggedMember.isDBData()) {
      // Members not stored in the database keep the map in memory, which a JVM restart loses.
      // Other members use the HTTP session.
      loggedMember.setExtraInfo(RECENT_HISTORY_ATTRIBUTE, history);
    } else { // Stored it in the session
      HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
      if (request == null) {
        // Without a current request, the change is dropped silently.
        return;
      }

      // getSession() creates a session when none exists.
      HttpSession session = request.getSession();
      if (session == null) {
        return;
      }
      // Storing again also persists a map that getRecentHistoryMap had just created but not yet
      // stored.
      session.setAttribute(RECENT_HISTORY_ATTRIBUTE, history);
    }
  }

  /**
   * Gets the recent history of the member for the given workspace,
   * or for all workspaces if the workspace id is empty.
   *
   * @param loggedMember the logged member
   * @param workspaceId the workspace id
   *
   * @return the history entries, an empty set if none
   */
  private Set<RecentHistoryEntry> getMemberRecentHistory(Member loggedMember, String workspaceId) {
    if (loggedMember == null) {
      // A null member gets a throwaway set, so nothing written to it is kept.
      return (Set<RecentHistoryEntry>) Collections.synchronizedSortedSet(new TreeSet());
    }

    // This set serves both as the empty result and as the merge target. As a new copy, changes to
    // it never reach the stored history.
    Set<RecentHistoryEntry> emptySet = (Set<RecentHistoryEntry>) Collections.synchronizedSortedSet(new TreeSet());
    Map<String, Set<RecentHistoryEntry>> historyMap = getRecentHistoryMap(loggedMember);
    synchronized (historyMap) {
      if (historyMap == null || historyMap.isEmpty()) {
        return emptySet;
      }

      // Get all the history if the workspace id is null or empty
      // and returns it as TreeSet
      if (Util.isEmpty(workspaceId)) {
        for (Set<RecentHistoryEntry> history : historyMap.values()) {
          if (history == null) {
            continue;
          }

          synchronized (history) {
            for (RecentHistoryEntry entry : history) {
              if (entry == null) {
                continue;
              }
              (emptySet).add(entry);
            }
          }
        }
        return emptySet;
      }

      // Returns only the workspace history
      if (historyMap.containsKey(workspaceId)) {
        // This is the live stored set, not a copy; updateHistory relies on that.
        return historyMap.get(workspaceId);
      }
    }

    return emptySet;
  }

  /**
   * Gets the recent history map of the member, from the member extra info
   * or from the session of the current servlet request.
   * If it cannot be found returns a new empty Map.
   *
   * @param loggedMember the logged member
   * @return the history if found, otherwise a new empty map
   */
  public Map<String, Set<RecentHistoryEntry>> getRecentHistoryMap(Member loggedMember) {
    // Get from member extra info
    if (loggedMember == null) {
      return new HashMap<>();
    } else if (!loggedMember.isDBData()) {
      Object entries = loggedMember.getExtraInfo(RECENT_HISTORY_ATTRIBUTE);
      if (entries == null) {
        // Create an empty Map
        entries = Collections.synchronizedMap(new HashMap<>());
      }
      // A map created here is not stored until updateMemberHistory runs.
      return (Map<String, Set<RecentHistoryEntry>>) entries;
    }

    // Get from session
    HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
    if (request == null) {
      // A synchronized map is returned as callers synchronize on it
      return Collections.synchronizedMap(new HashMap<>());
    }
    HttpSession session = request.getSession();
    if (session == null) {
      return Collections.synchronizedMap(new HashMap<>());
    }

    Map<String, Set<RecentHistoryEntry>> entries = (Map<String, Set<RecentHistoryEntry>>) session.getAttribute(RECENT_HISTORY_ATTRIBUTE);
    if (entries == null) {
      // Create an empty Map
      entries = Collections.synchronizedMap(new HashMap<>());
    }

    // The same rule applies here: a new map reaches the session only through updateMemberHistory.
    return entries;
  }

  /**
   * Get a specific history entry identified by the given contentid parameter.
   *
   * @param contentId  the content id of the entry
   * @param history    the history entries
   *
   * @return the found entry, otherwise null
   */
  private RecentHistoryEntry getEntry(String contentId, Set<RecentHistoryEntry> history) {
    if (Util.isEmpty(contentId) || Util.isEmpty(history)) {
      return null;
    }

    for (RecentHistoryEntry entry : history) {
      // A linear scan is needed, since the set's ordering ignores ids.
      if (entry.getId() == null || !entry.getId().equals(contentId)) {
        continue;
      }
      return entry;
    }
    return null;
  }

  /**
   * Get the access to the list of visited workspaces, ordered by the most recent access.
   *
   * @param loggedMember the logged member
   * @param userId id of the user
   * @param filterOnBelonging if filterOnWorker is false, return only workspaces the member belongs to
   * @param filterOnWorker if set to true, return only workspaces where the member is worker
   * @param filterOnWsHomePortal if set to true, return only workspaces where the user can read the HomePortal of the WS
   * 
   * @return the list of workspaces the user visited
   */
  public Set<Workspace> getRecentWorkspaceSet(Member loggedMember, String userId, boolean filterOnBelonging, boolean filterOnWorker, boolean filterOnWsHomePortal) {
    Set<Workspace> workspacesSet = null;

    RecentHistoryManager wrHistory = RecentHistoryManager.getInstance();
    Map<String, Set<RecentHistoryEntry>> recentHistoryMap = wrHistory.getRecentHistoryMap(loggedMember);
    Map<Date, Workspace>                 wsAccessMap      = null;

    synchronized (recentHistoryMap) {
      if (Util.isEmpty(recentHistoryMap)) {
        // Returns null, not an empty set, when there is no history.
        return null;
      }

      // Build the map of visited workspaces reverse ordered by access time
      wsAccessMap = new TreeMap<>(Collections.reverseOrder());
      // Keys are access Dates sorted newest first. Two workspaces whose latest access has the same
      // Date share a key, and the later one replaces the earlier.
      Set<String> entriesSet = recentHistoryMap.keySet();

      for (String wsId : entriesSet) {

        Workspace ws = channel.getWorkspace(wsId);
        if (ws == null) {
          continue;
        }
        // Check if receiver has access to the WS
        if(filterOnWsHomePortal){
          PortalInterface hPortal = ws.getHomePortal();
          
          // && binds tighter than ||. A missing home portal is skipped, and only a Portal is
          // checked for read access.
          if (hPortal == null || hPortal instanceof Portal && !((Portal) hPortal).canBeReadBy(loggedMember)) {
            continue;
          }
        }
        
        Set<RecentHistoryEntry> wsSet = recentHistoryMap.get(ws.getId());

        // Taken as the newest access, given the entries' descending order.
        RecentHistoryEntry entry = (RecentHistoryEntry) Util.getFirst(wsSet);
        if (entry == null) {
          continue;
        }

        Date                    accessDate     = entry.getAccessTime();

        // In the filter CASE we only return workspaces which are wished
        if (filterOnWorker && loggedMember.isWorker(ws)) {
          // With filterOnWorker set, only worker workspaces pass and filterOnBelonging is ignored.
          // Otherwise the member must be able to read the workspace, and must also belong to it
          // when filterOnBelonging is set.
          wsAccessMap.put(accessDate, ws);

        }
        // Filter on belonging workspaces
        else if (filterOnWorker == false && filterOnBelonging) {
          if (loggedMember.belongsToWorkspace(ws) && WorkspaceManager.canReadWorkspace(ws, loggedMember)) {
            wsAccessMap.put(accessDate, ws);
          }
        } else if (filterOnWorker == false && WorkspaceManager.canReadWorkspace(ws, loggedMember)) {
          wsAccessMap.put(accessDate, ws);
        }
      }

      // Values come out in key order, so the result runs from the most recently visited workspace.
      workspacesSet = wsAccessMap.entrySet().stream().map(x -> x.getValue()).collect(Collectors.toCollection(LinkedHashSet::new));
    }
    return workspacesSet;
  }
  
  /**
   * Remove an entry from a Set identified by a contentId.
   * 
   * @param contentId the content id of the entry
   * @param history the history entries
   * @return true if the entry was removed
   */
  public boolean removeEntry(String contentId, Set<RecentHistoryEntry> history) {
    if (Util.isEmpty(contentId)) {
      return false;
    }

    for (RecentHistoryEntry entry : history) {
      if (entry.getId().equals(contentId)) {
        // Removing inside the for-each works only because the method returns at once; continuing
        // the iteration could throw ConcurrentModificationException.
        history.remove(entry);
        return true;
      }
    }
    return false;
  }

}
