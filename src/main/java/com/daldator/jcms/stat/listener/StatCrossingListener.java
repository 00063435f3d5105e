/*
 * Cross-tabulates two listeners by counting every pair drawn from their current "Entry" sets. For
 * field listeners this needs "Entry" as their map key, or the sets stay empty and nothing is
 * counted. Both listeners are children, so they validate the entry and take part in workspace
 * resolution. They are skipped when children count on their own, so only the pairs are recorded
 * for them.
 */
package com.daldator.jcms.stat.listener;

import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.stat.PortletStat;
import com.daldator.jcms.stat.StatEntry;
import com.daldator.jcms.stat.beautifier.BeautifierCrossingData;
import com.daldator.util.Beautifier;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public class StatCrossingListener extends AbstractStatMultiListener {
  
  protected AbstractStatFieldListener listener1 = null;

  protected AbstractStatFieldListener listener2 = null;
  
  protected List skipListener = null;
  
  public StatCrossingListener(AbstractStatFieldListener listener1, AbstractStatFieldListener listener2) {
    super(ALL_AREA);

    this.listener1 = listener1;
    this.listener2 = listener2;
    
    skipListener = new ArrayList(2);
    skipListener.add(listener1);
    skipListener.add(listener2);
    
  }
  
  public void init(PortletStat portlet, PortalElement report) {
    // Added before super.init so they come first among the children. The date-time children that
    // super.init adds are then refined by listener2's "Entry" set.
    addListener(this.listener1);
    addListener(this.listener2);
    super.init(portlet, report);
    
    for(Iterator i = listeners.iterator(); i.hasNext();) {
      AbstractStatFieldListener listener = (AbstractStatFieldListener) i.next();
      if(listener instanceof StatDateTimeListener) {
        StatDateTimeListener dateTimeListener = (StatDateTimeListener) listener;
        dateTimeListener.setRefineListener(listener2);
        dateTimeListener.setRefineListenerKey("Entry");
      }
    }
    
  }
  
  public void processEntry(StatEntry se, Object workspace, Map workspaceMap) {
    SortedSet set1 = listener1.getCurrentObjSet("Entry");
    SortedSet set2 = listener2.getCurrentObjSet("Entry");
    
    // For example, sets {A, B} and {x} bump workspaceMap[ws]["Entry"][A][x] and [B][x]. An empty
    // set on either side returns early, so the date-time children also skip the entry.
    if(Util.isEmpty(set1)) {
      return;
    }
    if(Util.isEmpty(set2)) {
      return;
    }

    for (Iterator iter1 = set1.iterator(); iter1.hasNext();) {
      Object obj1 = iter1.next();
      for (Iterator iter2 = set2.iterator(); iter2.hasNext();) {
        Object obj2 = iter2.next();
        
        updateWorkspaceMap(workspace, "Entry", obj1, obj2, workspaceMap);
        
      }
    }
    
    super.processEntry(se, workspace, workspaceMap, skipListener);
    
  }
  
  public Beautifier getBeautifier() {
    return new BeautifierCrossingData(listener2.getBeautifier(), listener1.getBeautifier());
  }    
  
}
