/*
 * Estimates the average session duration from request start times grouped by session id.
 * validateEntry stores the entry's session id in the shared field session, which processEntry then
 * reads, so the two calls must happen in that order for each entry. Each open session keeps a
 * [first, last] start-time pair in sessionMap. A gap longer than the session timeout closes the
 * session into sessionSet and starts a new one. At the end, closed and open sessions are averaged
 * together and both collections are cleared.
 */
package com.daldator.jcms.stat.listener;

import com.daldator.jcms.stat.StatEntry;
import com.daldator.jcms.stat.StatManager;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class StatSessionListener extends AbstractStatFieldListener {
  
  /** The Constant REVISION. */
  public static final String REVISION = "$Revision: 27753 $";
  
  protected Map sessionMap = new TreeMap();
  protected Set sessionSet = new HashSet();
  protected long sessionTimeOut = StatManager.getSessionTimeOut();
  protected long requestTimeOut = StatManager.getRequestTimeOut();
  
  protected String session = null;
  public long averageSessionDuration = 0;
  
  public StatSessionListener() {}
  
  
  @Override
  public boolean validateEntry(StatEntry pStatEntry) {
    if (!super.validateEntry(pStatEntry)) {
      return false;
    }
    
    session = pStatEntry.getStatValue("sessionId");
    return true;
  }
  
  @Override
  public void handleEndOfStatEntries(Map pDataMap) {
    averageSessionDuration();
    sessionSet.clear();
    sessionMap.clear();
  }

  protected long getSessionDuration(long[] pDurationArray) {
    // Duration is last minus first start time, or 0 after a single request, plus requestTimeOut
    // for the final request: [1000, 4000] with requestTimeOut 500 gives 3500.
    long duration = pDurationArray[1] != 0 ? pDurationArray[1] - pDurationArray[0] :0;
    // assume time of the process
    duration += requestTimeOut; 
    
    return duration;
  }
  
  @Override
  public void processEntry(StatEntry pStatEntry, Object pObject, Map pDataMap) {
    if (session == null) {
      return;
    }
    
    long startDate = Util.toLong(pStatEntry.getStatValue("startDate"), 0);
    processSessionDuration(startDate);
  }
  

  protected strictfp void averageSessionDuration() {
    // compute total time
    long count = 0;
    long total = 0;
    for (Object obj : sessionSet) {
      long[] item = (long[]) obj;
      count++;
      // Closed sessions hold their finished duration in slot 0.
      total += item[0];
    }
    for (Object entryObj : sessionMap.entrySet()) {
      Map.Entry entry = (Map.Entry) entryObj;
      if (entry == null || entry.getValue() == null) {
        continue;
      }
      
      count++;
      total += getSessionDuration((long[])entry.getValue());
    }
    
    sessionMap.clear();
    // Integer division truncates, and with no sessions the average is 0.
    averageSessionDuration = count > 0 ? total / count : 0;
  }
  
  protected void processSessionDuration(long startDate) {
    long[] sessionArray = (long[]) sessionMap.get(session);
    if (sessionArray == null) {
      sessionArray = new long[2];
      sessionMap.put(session, sessionArray);
    }
    
    // add time to current session item
    if (sessionArray[0] == 0) {
      sessionArray[0] = startDate;
      
    } else 
    // create new session
    if (startDate - (sessionArray[1] != 0 ? sessionArray[1] : sessionArray[0]) > sessionTimeOut) {
      sessionSet.add(new long[]{getSessionDuration(sessionArray)});
       // reset values
      sessionArray[0] = startDate;
      sessionArray[1] = 0;

    } else {
      sessionArray[1] = startDate;
    }
  }
}
