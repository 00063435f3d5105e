package com.daldator.jcms;

import com.daldator.jspengine.FakedHttpSession;
import com.daldator.util.Browser;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * The <code>JcmsSessionTracker</code> keeps track of the members currently logged and of their related active sessions.<br/>
 * <ul>
 *   <li> access to logged members set: {@link #getLoggedMemberSet()}</li>
 *   <li> access to members' sessions count: {@link #getMemberSessionCount(Member)}</li>
 *   <li> implements a trace system storing last access performed (not turned on by default): {@link #addTrace(HttpSession, HashMap)} and {@link #getTraceList(HttpSession)} </li>
 * </ul>
 *
 * @daldator-internal
 */
public class JcmsSessionTracker {

  public static final String REVISION = "$Revision: 107554 $";

  private static final Logger logger = Logger.getLogger(JcmsSessionTracker.class);

  /**
   * Maps session id to member id, for logged sessions only. update() keeps a session id in at most
   * one of this map and unauthenticatedMap.
   */
  private static transient Map<String, String>                               memberIdFromSessionIdMap = Collections.synchronizedMap(new HashMap<String, String>());
  /**
   * Maps member id to a one-element array holding that member's number of logged sessions. The
   * array lets the count change in place without another put. Keys are kept sorted.
   */
  private static transient Map<String, int[]>                                loggedMemberIdMap = Collections.synchronizedMap(new TreeMap<String, int[]>());
  /**
   * Maps session id to whether the session's browser was flagged as a robot.
   */
  private static transient Map<String, Boolean>                              unauthenticatedMap = Collections.synchronizedMap(new HashMap<String, Boolean>());
  /**
   * Total of all per-member counts in loggedMemberIdMap. Together with unauthenticatedMap's size,
   * it gives the number of tracked sessions.
   */
  private static transient int                                               loggedSessionCount = 0;

  /**
   * 0 disables traces, a negative value keeps all of them, and a positive value caps the number of
   * traces per session.
   */
  private static transient int                                               maxTraceNbr = 0;
  private static transient Map<String, LinkedList<HashMap<String, Object>>>  traceListFromSessionIdMap = Collections.synchronizedMap(new HashMap<String, LinkedList<HashMap<String, Object>>>());


  private JcmsSessionTracker() {
    // Static utility class, no instance
  }

  /**
   * Print some debugging info if DEBUG level is active.
   */
  public static void logDebugInformation() {
    if (!logger.isDebugEnabled()) {
      return;
    }

    logger.debug("--------- JcmsSessionTracker Infos ---------");
    logger.debug("1. Authenticated sessions (SessionID ==> Member id)");
    logger.debug(memberIdFromSessionIdMap);
    logger.debug("2. Logged Member id");
    logger.debug(loggedMemberIdMap);
    logger.debug("3. Unauthenticated sessions (sessionID ==> isRobot)");
    logger.debug(unauthenticatedMap);
    logger.debug("4. Logged session count: " + loggedSessionCount);
    logger.debug("---------");
    logger.debug("5. Maximum trace numbers: " + maxTraceNbr);
    logger.debug("6. Traces (sessionID ==> ArrayList of traces)");
    logger.debug(traceListFromSessionIdMap);
    logger.debug("----------------------------");
  }

  /**
   * Stamp a session with the member id.
   *
   * @param session a new HttpSession
   * @param member the member associated to the session
   */
  public static void trackSession(HttpSession session, final Member member) {
    if (session == null) {
      return;
    }

    // Update the member id attribute only when it changed,
    // so that the listener is only notified of useful updates.
    final String storedLoggedId = (String) session.getAttribute(JcmsSessionTrackerListener.TRACKING_ATTRIBUTE_NAME);
    // A stored null never equals this id, so the first call on a session always sets the
    // attribute. That fires attributeAdded on the listener.
    final String currLoggedId = member != null ? member.getId() : "";

    // Writing an unchanged value would still fire attributeReplaced and run update() again.
    if (!currLoggedId.equals(storedLoggedId)) {
      session.setAttribute(JcmsSessionTrackerListener.TRACKING_ATTRIBUTE_NAME, currLoggedId);
    }
  }

  /**
   * When a session is no longer active, we must remove this session from maps.
   * Use by {@link JcmsSessionTrackerListener}.
   *
   * @param session the HttpSession instance to remove
   * @see {@link JcmsSessionTrackerListener#sessionDestroyed(HttpSessionEvent)}
   */
  public static void removeSession(HttpSession session) {
    // Check for null session and null session id
    if (session == null || session.getId() == null) {
      return;
    }

    // The add and remove helpers do no locking of their own. This block keeps the lookup and the
    // removal of this session together.
    synchronized (memberIdFromSessionIdMap) {

      String memberId = memberIdFromSessionIdMap.get(session.getId());
      // If there is no Channel, or the member cannot be resolved, the session goes to the
      // unauthenticated branch. There, removing an id that is absent has no effect.
      Member member = Channel.getChannel() == null ? null : Channel.getChannel().getMember(memberId);

      if (member != null) {
        removeLoggedSession(session, member);
      }
      else {
        removeUnauthenticatedSession(session);
      }

      if (logger.isDebugEnabled()) {
        logger.debug("[removeSession] unauthenticated: " + unauthenticatedMap.size()
            + " memberFromSessionIdMap: " + memberIdFromSessionIdMap.size() + " loggedMemberMap: "
            + loggedMemberIdMap.size() + " loggedSessionCount: " + loggedSessionCount);
      }

    } // sync(memberIdFromSessionIdMap)

    // Traces are dropped under their own lock, after the first lock is released.
    synchronized (traceListFromSessionIdMap) {
      traceListFromSessionIdMap.remove(session.getId());
    }

  }

  /**
   * Update the session tracker with the member associated to the session:
   * records new sessions, upgrades to logged mode, handles disconnections ... <br/>
   * Use by {@link JcmsSessionTrackerListener}.
   *
   * @param session the HttpSession instance to update
   * @param member a Member instance to upgrade to Logged mode (may be <code>null</code>)
   * @see {@link JcmsSessionTrackerListener#attributeAdded(HttpSessionBindingEvent)}
   * @see {@link JcmsSessionTrackerListener#attributeReplaced(HttpSessionBindingEvent)}
   */
  public static void update(HttpSession session, Member member) {
    // Check for null session and null session id
    if (session == null || session.getId() == null) {
      return;
    }

    String id = session.getId();

    // Requests flagged with IGNORE_SESSION and faked sessions are not tracked
    HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
    if (request != null && Util.toBoolean(request.getAttribute(IGNORE_SESSION), false)) {
      return;
    }
    if (session instanceof FakedHttpSession) {
      return;
    }

    // The two states are exclusive. The logged check only matters when the session is not already
    // unauthenticated.
    synchronized (memberIdFromSessionIdMap) {
    boolean unlogged = unauthenticatedMap.containsKey(id);
    boolean logged = !unlogged && memberIdFromSessionIdMap.containsKey(id);

    // This is the first case when we are entering in a session
    // - first try
    if (!unlogged && !logged) {
      if (member == null) { // No member => unauthenticated session
        addUnauthenticatedSession(session);
      }
      // Member is not null => logged session
      else {
        addLoggedSession(session, member);
      }
    }

    // Session is marked as unlogged (ie we already have made a session look
    // here maybe he not switches at logged mode)
    else if (unlogged) {
      // a) New logged  => we must to remove from unauthenticated & to add to logged mode
      if (member != null) {
        removeUnauthenticatedSession(session);
        addLoggedSession(session, member);
      }
    }

    // Session seems to be logged (ie already logged here at least once)
    else if (logged) {
      String memberId = memberIdFromSessionIdMap.get(id);
      Member m = Channel.getChannel().getMember(memberId);
      // It is just a member which goes in case a), b) or c)
      if (member != null) {
        // a) Logged => logged & m != member => we must update members
        if (!JcmsUtil.isSameId(m, member)) {
          removeLoggedSession(session, m);
          addLoggedSession(session, member);
        }
      }

      // b) Logged & member == null => request from an un-authenticated user => DISCONNECTION
      else {
        removeLoggedSession(session, m);
        addUnauthenticatedSession(session);
      }
    }

    // c) Unlogged => unlogged & member == null, do nothing

    if (logger.isDebugEnabled()) {
      logger.debug("[update] unauthenticated: " + unauthenticatedMap.size() + " memberFromSessionIdMap: "
          + memberIdFromSessionIdMap.size() + " loggedMemberMap: " + loggedMemberIdMap.size()
          + " loggedSessionCount: " + loggedSessionCount);
    }
    } // sync(memberIdFromSessionIdMap)

  }


  /**
   * @return the maxTraceNbr
   */
  public static int getMaxTraceNbr() {
    return maxTraceNbr;
  }

  /**
   * @param maxTraceNbr the maxTraceNbr to set
   */
  public static void setMaxTraceNbr(int maxTraceNbr) {
    JcmsSessionTracker.maxTraceNbr = maxTraceNbr;

    if (maxTraceNbr != 0) {
      // A negative value means traces are never trimmed.
      logger.info("Members' traces enabled (" + (maxTraceNbr < 0 ? "infinite number of traces" : (maxTraceNbr + " traces" ) ) + " per session)");
    }
    else {
      logger.info("Members' traces disabled");
    }
  }

  public static final String IGNORE_SESSION = "JcmsSessionTracker.IGNORE_SESSION";


  /**
   * Add a trace to the trace list of the session.
   *
   * @param session an HttpSession instance
   * @param traceMap traces in the form Key-Value (e.g. URL-Date)
   */
  public static void addTrace(HttpSession session, HashMap<String, Object> traceMap) {
    // Checked first, so nothing is stored while traces are disabled.
    if (maxTraceNbr == 0) {
      return;
    }

    if (session == null || session.getId() == null) {
      return;
    }

    String id = session.getId();
    synchronized (traceListFromSessionIdMap) {
      // Retrieve the list of trace of that session
      LinkedList<HashMap<String, Object>> traceList = traceListFromSessionIdMap.get(id);
      // none => Create it
      if (traceList == null) {
        traceList = new LinkedList<HashMap<String,Object>>();
        traceListFromSessionIdMap.put(id, traceList);
      }

      // Add a trace
      traceList.addFirst(traceMap);

      // Check for too much traces
      // Except for infinite number cases (ie negative numbers)
      if (maxTraceNbr > 0) {
        // The loop also shrinks lists kept under a larger earlier cap. With the cap lowered from
        // 10 to 3, the next add trims 11 entries to 3.
        while (traceList.size() > maxTraceNbr) {
          traceList.removeLast();
        }
      }
    }
  }


  /**
   * Returns the list of trace of the session.
   *
   * @param session an HttpSession instance
   * @return list of traces of the session
   */
  public static LinkedList<HashMap<String, Object>> getTraceList(HttpSession session) {
    // Check for null session and null session id
    if (session == null || session.getId() == null) {
      return new LinkedList<HashMap<String,Object>>();
    }

    return getTraceList(session.getId());
  }


  /**
   * Returns the list of trace of a specific member's session.
   *
   * @param sessionId the session ID of the member session
   * @return list of traces of the session
   */
  public static LinkedList<HashMap<String, Object>> getTraceList(String sessionId) {
    if (sessionId == null) {
      return new LinkedList<HashMap<String,Object>>();
    }

    synchronized (traceListFromSessionIdMap) {
      LinkedList<HashMap<String, Object>> traceList = traceListFromSessionIdMap.get(sessionId);
      if (traceList == null) {
        return new LinkedList<HashMap<String, Object>>();
      }
      else {
        // to ensure the trace list cannot be modified
        return new LinkedList<HashMap<String, Object>>(traceList);
      }
    }
  }


  /**
   * Returns <sessionId, traceListOfSession> map of a given member
   * The HashMap returned is only a copy of the sessionIdTraceListMap from SessionTracker.
   * It will never be automatically synchronized.
   *
   * @param member
   * @return MAP of SID/TRACE-LIST
   */
  public static HashMap<String, LinkedList<HashMap<String, Object>>> getMemberSessionIdTraceMap(Member member) {
    HashMap<String, LinkedList<HashMap<String,Object>>> memberSessionIdTraceListMap = new HashMap<String, LinkedList<HashMap<String,Object>>>();
    // getTraceList locks traceListFromSessionIdMap inside this block. Any code taking both locks
    // must take them in this order.
    synchronized (memberIdFromSessionIdMap) {
      for (Map.Entry<String, String> entry : memberIdFromSessionIdMap.entrySet()) {
        String sessionId = entry.getKey();
        String memberId = entry.getValue();
        if (JcmsUtil.isSameId(Channel.getChannel().getMember(memberId), member)) {
          memberSessionIdTraceListMap.put(sessionId, getTraceList(sessionId));
        }
      }
    }

    return memberSessionIdTraceListMap;
  }

  /**
   * Remove a member session from the session tracker.
   *
   * @param member a member
   * @return is member has been removed properly
   */
  public static boolean removeMemberFromSessionTracker(Member member) {
    if (member == null) {
      return false;
    }

    boolean bUpdated = false;

    synchronized (loggedMemberIdMap) {
      // Drops all of the member's sessions at once. With 3 of its sessions among 10 logged ones,
      // loggedSessionCount falls to 7.
      int[] count = loggedMemberIdMap.remove(member.getId());
      if (count != null) {
        bUpdated = true;
        loggedSessionCount -= count[0];
      }
    }

    synchronized (memberIdFromSessionIdMap) {
      // The lock is held for the whole iteration, because a synchronized map does not guard its
      // iterators. Entries are removed through the iterator so the loop can continue.
      Iterator<Map.Entry<String, String>> it = memberIdFromSessionIdMap.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String,String> entry = it.next();

        String sessionId = entry.getKey();
        String memberId = entry.getValue();

        Member currMember = Channel.getChannel().getMember(memberId);
        if (JcmsUtil.isSameId(currMember, member)) {
          it.remove();
          bUpdated = true;

          // Nested in the same order as in getMemberSessionIdTraceMap.
          synchronized (traceListFromSessionIdMap) {
            traceListFromSessionIdMap.remove(sessionId);
          }
        }
      }
    }

    return bUpdated;
  }


  /**
   * Decrement the logged member map static counter.
   */
  private static void decrementLoggedMemberMap(Member m) {
    int[] count = null;
    // The entry is removed when the last session goes, so isLogged turns false at that point. The
    // total is decremented even when no entry was found.
    if ((count = loggedMemberIdMap.get(m.getId())) != null && count[0] > 1) {
      count[0]--;
    }
    else {
      loggedMemberIdMap.remove(m.getId());
    }
    loggedSessionCount--;
  }

  /**
   * Increment the logged member map static counter.
   */
  private static void incrementLoggedMemberMap(Member m) {
    int[] count = null;
    if ((count = loggedMemberIdMap.get(m.getId())) == null) {
      // Stored before incrementing, so a new member starts at a count of 1.
      count = new int[]{0};
      loggedMemberIdMap.put(m.getId(), count);
    }
    count[0]++;
    loggedSessionCount++;
  }

  /**
   * Record the session as a logged session, increment the counter, ...<br/>
   * Assumed: no synchronization is done in this section since it has to be done
   * before the calls to <b><tt>addLoggedSession</tt></b>.
   */
  private static void addLoggedSession(HttpSession session, Member m) {
    memberIdFromSessionIdMap.put(session.getId(), m.getId());
    incrementLoggedMemberMap(m);
    if (logger.isDebugEnabled()) {
      logger.debug("Add a new logged session (" + session.getId() + ", " + m +")");
    }
  }

  /**
   * Remove the session as a logged session, decrement the counter, ...<br/>
   * Assumed: no synchronization is done inside this section.
   */
  private static void removeLoggedSession(HttpSession session, Member m) {
    decrementLoggedMemberMap(m);
    memberIdFromSessionIdMap.remove(session.getId());
    if (logger.isDebugEnabled()) {
      logger.debug("Removed a logged session (" + session.getId() + ", " + m +")");
    }
  }

  /**
   * Record the session as an unauthenticated session, flagged as robot or not.<br/>
   * Assumed: no synchronization is done in this section since it has to be done
   * before the calls to <b><tt>addLoggedSession</tt></b>.
   */
  private static void addUnauthenticatedSession(HttpSession session) {
    // Get browser info
    Browser b = (Browser)session.getAttribute("clientBrowser");

    // Without a browser attribute, the session counts as a non-robot.
    Boolean isRobot = b != null ? new Boolean(b.isRobot()) : Boolean.FALSE;

    // Re-adding an existing id overwrites its robot flag. Only a new id is logged.
    if ((unauthenticatedMap.put(session.getId(), isRobot)) == null && logger.isDebugEnabled()) {
      logger.debug("Add a new unauthenticated " + (isRobot.booleanValue() ? "robot " : "") + "session (" + session.getId() +")");
    }
  }

  /**
   * Remove the session as an unknown session.<br/>
   * Assumed: no synchronization is done inside this section.
   */
  private static void removeUnauthenticatedSession(HttpSession session) {
    Boolean isRobot = unauthenticatedMap.remove(session.getId());

    if (isRobot != null  && logger.isDebugEnabled()) {
      logger.debug("Remove an unauthenticated " + (isRobot.booleanValue() ? "robot " : "") +  "session (" + session.getId() +")");
    }
  }

  /**
   * @return the set of Member currently logged
   */
  public static Set<Member> getLoggedMemberSet() {
    // The result is sorted by Member's natural ordering and is a copy, detached from the tracker.
    Set<Member> set = new TreeSet<Member>();

    // The lock is held while the key set is iterated.
    synchronized (loggedMemberIdMap) {
      set.addAll(JcmsUtil.idCollectionToDataSet(loggedMemberIdMap.keySet(), Member.class));
    }

    return set;
  }

  /**
   * @return the number of unauthenticated / unlogged sessions
   */
  public static int getUnauthenticatedCount() {
    return unauthenticatedMap.size();
  }

  /**
   * @return the number of unauthenticated / unlogged sessions which are not
   *         robot sessions (search engine robots)
   */
  public static int getUnauthenticatedNonRobotCount() {
    // With 12 unauthenticated sessions of which 5 are robots, this returns 7.
    return getUnauthenticatedCount() - getUnauthenticatedRobotCount();
  }

  /**
   * @return the number of unauthenticated / unlogged robot sessions (search
   *         engine robots)
   */
  public static int getUnauthenticatedRobotCount() {
    int count = 0;
    synchronized (unauthenticatedMap) {
      Iterator<Map.Entry<String, Boolean>> it = unauthenticatedMap.entrySet().iterator();
      Map.Entry<String, Boolean> entry;
      while (it.hasNext()) {
        entry = it.next();

        // A missing flag counts as not a robot.
        if (Util.toBoolean(entry.getValue(), false)) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * @return the number of all active sessions (= logged sessions +
   *         unauthenticated sessions)
   */
  public static int getAllSessionCount() {
    // With 8 unauthenticated and 4 logged sessions, this returns 12.
    return unauthenticatedMap.size() + loggedSessionCount;
  }

  /**
   * @return the number of logged sessions
   */
  public static int getLoggedSessionCount() {
    return loggedSessionCount;
  }

  /**
   * Is member logged ?
   *
   * @return <code>true</code> if member is logged
   */
  public static boolean isLogged(Member member) {
    // Members that are not persisted are never reported as logged.
    if (member == null || !member.isPersisted()) {
      return false;
    }

    return loggedMemberIdMap.containsKey(member.getId());
  }

  /**
   * Returns the number of logged sessions of the Member member.
   *
   * @param member a member
   * @return the number of logged sessions of the member
   */
  public static int getMemberSessionCount(Member member) {
    if (member == null) {
      return 0;
    }

    int[] count = loggedMemberIdMap.get(member.getId());

    // Members without logged sessions have no entry, so 0 is returned.
    return count == null ? 0 : count[0];
  }
}
