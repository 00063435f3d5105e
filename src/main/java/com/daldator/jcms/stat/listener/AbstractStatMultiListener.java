/*
 * Composite listener that forwards validation, workspace resolution, counting and end-of-entries
 * handling to a list of child listeners, all writing into the map the parent passes them. init can
 * add day, week and month listeners (displayAverage), an hour listener (displayTimeChart) and a
 * weekday listener (displayWeekChart), then registers with the stat policy. The base init skips
 * that registration for multi listeners, so the policy sees the full child list. validateEntry
 * must run on an entry before processEntry, because children collect the entry's values while
 * validating and count them while processing.
 */
package com.daldator.jcms.stat.listener;

import com.daldator.jcms.policy.StatPolicyManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.stat.PortletStat;
import com.daldator.jcms.stat.StatEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

abstract public class AbstractStatMultiListener extends AbstractStatFieldListener {
  
  public static final String REVISION = "$Revision: 72474 $";

  protected List listeners = new ArrayList();
  
  protected StatDateTimeListener dayListener = null;
  protected StatDateTimeListener weekListener = null;
  protected StatDateTimeListener monthListener = null;
  protected StatDateTimeListener dayWeekListener = null;
  protected StatDateTimeListener hourListener = null;
  
  private static final Logger logger = Logger.getLogger(AbstractStatMultiListener.class);

  public AbstractStatMultiListener(String zone) {
    super();
    // setZone ignores blank zones, and init later overwrites filteredZone with the portlet's
    // filtered area or ALL_AREA, so this value holds only until init.
    setZone(zone);
  }

  public void init(PortletStat portlet, PortalElement report) {
    super.init(portlet, report);
    
    if (this.displayAverage) {
      dayListener = new StatDateTimeListener("y D", "Day", null);
      weekListener = new StatDateTimeListener("y w", "Week", null);
      monthListener = new StatDateTimeListener("y M", "Month", null);
      addListener(dayListener);
      addListener(weekListener);
      addListener(monthListener);
    }
    
    if (this.displayTimeChart) {
      hourListener = new StatDateTimeListener("HH'H'", "Hour", null);
      addListener(hourListener);
    }
    
    if (this.displayWeekChart) {
      dayWeekListener = new StatDateTimeListener("EE", "WeekDay", null);
      addListener(dayWeekListener);
    }
    
    StatPolicyManager.getInstance().initListener(this);
    
    if (logger.isTraceEnabled()) {
      logger.trace(this);
      for (Iterator iter = listeners.iterator(); iter.hasNext();) {
        AbstractStatFieldListener l = (AbstractStatFieldListener) iter.next();
        logger.trace(" -> " + l);
      }
    }
    
  }

  public void handleEndOfStatEntries(Map workspaceMap) {
    if(listeners != null) {
      for(Iterator i = listeners.iterator(); i.hasNext();) {
        AbstractStatFieldListener listener = (AbstractStatFieldListener) i.next();
        if(listener == null) {
          continue;
        }
        listener.handleEndOfStatEntries(workspaceMap);
      }
    }
  }
  
  /**
   * Picks one workspace from the children, with G the global result. Children giving A and A yield
   * A; A then B (B not G) logs a warning and yields G; A then G keeps A; no children yield G.
   */
  public Object processWorkspace(StatEntry se) {
    Object globalWP = super.processWorkspace(se);
    Object wp = null;

    if(listeners != null) {
      for(Iterator i = listeners.iterator(); i.hasNext();) {
        AbstractStatFieldListener listener = (AbstractStatFieldListener) i.next();
        if(listener == null) {
          continue;
        }
        Object newWP = listener.processWorkspace(se);

        if (wp == null) {
          wp = newWP;
        } else if (newWP != wp && newWP != globalWP) {
          logger.warn("Warning ! StatListener " + getClass().getName() + " try to work for multiple workspace");
          wp = globalWP;
        }
      }
    }
    
    return wp != null ? wp : globalWP;
  }
  
  /**
   * The entry passes only if its zone matches and every child accepts it. The first refusal ends
   * the loop, so later children never see the entry.
   */
  public boolean validateEntry(StatEntry se) {
    if (!super.validateEntry(se)) {
      return false;
    }

    if(listeners != null) {
      for(Iterator i = listeners.iterator(); i.hasNext();) {
        AbstractStatFieldListener listener = (AbstractStatFieldListener) i.next();
        if(listener == null) {
          continue;
        }
        if(!listener.validateEntry(se)) {
          return false;
        }
      }
    }
    
    return true;
  }

  public void processEntry(StatEntry se, Object workspace, Map workspaceMap) {
    processEntry(se, workspace, workspaceMap, null);
  }

  // TODO : utiliser la recherche de listener de StatPolicy ?
  protected void processEntry(StatEntry se, Object workspace, Map workspaceMap, Collection skipListener) {

    // Children in skipListener, found with contains and so by equals, are left out. The others
    // count into the map passed here, not into their own workspaceMap.
    if(listeners != null) {
      for(Iterator i = listeners.iterator(); i.hasNext();) {
        AbstractStatFieldListener listener = (AbstractStatFieldListener) i.next();
        if(listener == null) {
          continue;
        }
        if(skipListener != null && skipListener.contains(listener)) {
          continue;
        }
        listener.processEntry(se, workspace, workspaceMap);
      }
    }
    
  }

  public void addListener(AbstractStatFieldListener fh) {
    // Duplicates by equals are ignored, so one child cannot count an entry twice through this
    // list.
    if (!listeners.contains(fh)) {
      listeners.add(fh);
    }
  }
  
  public void removeListener(AbstractStatFieldListener fh) {
    if(listeners.contains(fh)) {
      listeners.remove(fh);
    }
  }
  
  public SortedSet getCurrentObjSet(String key) {
    
    // Builds a fresh TreeSet with natural ordering holding the union of the children's sets and
    // the base set, so the elements must be mutually comparable. Changing the result leaves the
    // children's sets untouched.
    SortedSet objSet = new TreeSet();
    
    if(listeners != null) {
      objSet = new TreeSet();
      for(Iterator i = listeners.iterator(); i.hasNext();) {
        AbstractStatFieldListener listener = (AbstractStatFieldListener) i.next();
        if(listener == null) {
          continue;
        }
        
        SortedSet tmpSet = listener.getCurrentObjSet(key);
        objSet.addAll(tmpSet);
      }
    }

    objSet.addAll(super.getCurrentObjSet(key));
    
    return objSet;
  }
  
}
