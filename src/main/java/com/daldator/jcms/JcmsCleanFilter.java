package com.daldator.jcms;

import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.CleanFilter;
import com.daldator.jstore.InnerLogEntry;
import com.daldator.jstore.LogEntry;
import com.daldator.jstore.Stamp;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.StoreConstants;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides which store log entries may be cleaned (removed or merged).
 */

public class JcmsCleanFilter implements CleanFilter, StoreConstants {

  /** The Constant REVISION. */
  public static final String REVISION = "$Revision: 103764 $";

  /** 
   * Channel
   */
  protected Channel channel;
  
  /** 
   * begin of time period (compared to the entry mdate)
   */
  protected long beginTime;

  /** 
   * end of time period (compared to the entry mdate)
   */
  protected long endTime;

  /** 
   * begin purge at this stamp
   */
  protected Stamp beginStamp;

  /** 
   * end purge at this stamp
   */
  protected Stamp endStamp;

  /** 
   * remove delete transactions
   */
  protected boolean removeDeleted;

  /** 
   * merge minor update transactions
   */
  protected boolean mergeMinorUpdate;

  /** 
   * merge metadata update transactions
   */
  protected boolean mergeMetadataUpdate;

  /** 
   * merge major update transactions
   */
  protected boolean mergeMajorUpdate;

  /** 
   * merge those UR transactions
   */
  protected Set uridSet;

  /** 
   * remove milestone transactions
   */
  protected boolean removeMilestone;

  /** 
   * limit purge to these workspaces
   */
  protected Set<Workspace> wsSet = new HashSet<Workspace>();

  // Id/workspace of registered publications
  protected Map<String, Workspace> wsMap = new HashMap<String, Workspace>();
  // Set of created object ids that have been found in this range of time
  // It is used to remove only deleted objects whose creation has been seen
  protected Set<String> createSet = new HashSet<String>();

  /**
   * Attribute names counted as metadata. A Publication update that touches any of them is a
   * metadata update, and it is kept unless mergeMetadataUpdate is set.
   */
  public static final HashSet metadataAttributeSet = new HashSet();
  static {
      metadataAttributeSet.add("mainLanguage");
      metadataAttributeSet.add("pdate");
      metadataAttributeSet.add("edate");
      metadataAttributeSet.add("sdate");
      metadataAttributeSet.add("adate");
      metadataAttributeSet.add("pstatus");
      metadataAttributeSet.add("categories");
      metadataAttributeSet.add("displayTemplate");
      metadataAttributeSet.add("queryTemplate");
      metadataAttributeSet.add("authorizedMemberSet");
      metadataAttributeSet.add("authorizedGroupSet");
      metadataAttributeSet.add("updateMemberSet");
      metadataAttributeSet.add("updateGroupSet");
      metadataAttributeSet.add("mainInstance");
      metadataAttributeSet.add("isTracked");
      metadataAttributeSet.add("friendlyURLSet");
      metadataAttributeSet.add("workspace");
      metadataAttributeSet.add("attachWorkspaceSet");
      metadataAttributeSet.add("roleMap");
      metadataAttributeSet.add("author");
      metadataAttributeSet.add("opAuthor");
      metadataAttributeSet.add("extension");
  }

  public JcmsCleanFilter() {
    // The channel is captured once here. The InnerLogEntry variant of isCleanable looks it up
    // again on each call.
    channel = Channel.getChannel();
  }

  /**
   * Return true if the specified entry is cleanable
   */
  public boolean isCleanable(StorableLogEntry e, Class cl) {
    // Register workspace for further use
    registerWorkspace(e, cl);

    // First check stamp/time limits
    if (!checkScope(e)) {
      return false;
    }

    // Keep OP_CREATE transaction
    if (e.isCreate()) {
      // A creation is never cleaned, but its id is recorded. The delete branch relies on this, so
      // entries must reach this filter in log order. Creations outside the stamp or mdate scope
      // are not recorded.
      createSet.add(e.getID());
      return false;
    }

    // Check workspace
    Workspace ws = getWorkspace(e.getID());
    // With no registered workspace the check is skipped. With the default empty wsSet, every
    // object whose workspace was registered is kept.
    if (ws != null && !wsSet.contains(ws)) {
      return false;
    }

    // Check URID
    Stamp stamp = e.getStamp();
    // A null or empty uridSet means no URID restriction. Entries without a stamp also pass.
    if (Util.notEmpty(uridSet) && stamp != null && !uridSet.contains(stamp.getUrid())) {
      return false;
    }

    Map attributes = e.getAttributes();

    // Merge update
    if (e.isUpdate()) {
      // Minor-update merging is the master switch. The major and metadata flags only narrow it
      // further.
      if (!mergeMinorUpdate) {
        return false;
      }
      if (!mergeMajorUpdate && attributes.containsKey("majorVersion")) {
        return false;
      }
      // checkMetadataUpdate returns false when a Publication update touches a metadata attribute.
      if (!mergeMetadataUpdate && !checkMetadataUpdate(e, cl)) {
        return false;
      }
    }

    // Do not remove category parent update
    if (e.isUpdate() && Category.class.equals(cl) && attributes.containsKey("parent")) {
      // Category parent updates are always kept, whatever the merge flags.
      return false;
    }

    // Do not remove group parent update
    if (e.isUpdate() && Group.class.equals(cl) && attributes.containsKey("parentSet")) {
      return false;
    }

    // Handle delete
    if (e.isDelete()) {
      // Deletes return here, so custom clean filters are never consulted for them.
      if (!removeDeleted) {
        return false;
      } else {
        // Remove only deleted objects whose creation has been seen
        return createSet.contains(e.getID());
      }
    } else {
      // Let the other filters decide: all of them must agree
      List<CustomCleanFilter> filterList = channel.getCleanFilterList();
      // Every custom filter must agree. An empty filter list leaves the entry cleanable.
      for (CustomCleanFilter filter : filterList) {
        if (!filter.isCleanable(e, cl)) {
          return false;
        }
      }
      return true;
    }
  }

  private boolean checkScope(StorableLogEntry e) {
    if (!checkStamp(e)) {
      return false;
    } else if (!checkMdate(e)) {
      return false;
    } else {
      return true;
    }
  }

  private boolean checkScope(InnerLogEntry e) {
    if (!checkStamp(e)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * A null stamp or a null bound imposes no limit. Both bounds are inclusive, since only stamps
   * strictly before or after them fail.
   */
  private boolean checkStamp(LogEntry e) {
    Stamp stamp = e.getStamp();
    if (stamp == null) {
      // No stamp: nothing to check
      return true;
    } else if (beginStamp != null && stamp.compareTo(beginStamp) < 0) {
      return false;
    } else if (endStamp != null && stamp.compareTo(endStamp) > 0) {
      return false;
    } else {
      return true;
    }
  }

  private boolean checkMdate(StorableLogEntry e) {
    // A missing mdate reads as 0, so such an entry fails whenever beginTime is set. A time of 0 or
    // less disables that bound.
    long mdate = Util.toLong(e.getAttributes().get("mdate"), 0L);
    if (beginTime > 0 && mdate < beginTime) {
      return false;
    } else if (endTime > 0 && mdate > endTime) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Clean the map that contain the merged transactions
   */
  public void cleanMergeMap(Map map) {
    List<CustomCleanFilter> filterList = channel.getCleanFilterList();
    for (CustomCleanFilter filter : filterList) {
      filter.cleanMergeMap(map);
    }
  }

  /**
   * Called before the scope check, so entries outside the purge range still register their
   * workspace for later entries with the same id.
   */
  private void registerWorkspace(StorableLogEntry e, Class cl) {
    if (cl == null) {
      return;
    } else if (!Publication.class.isAssignableFrom(cl)) {
      return;
    } else {
      // The workspace attribute is cast to String. Only Publication classes reach this point.
      String ws = e.getAttributes().get("workspace");
      if (Util.isEmpty(ws)) {
        return;
      }

      Workspace wkspace = channel.getWorkspace(ws);
      if (wkspace == null) {
        return;
      }

      // A later entry for the same id overwrites the mapping, so a move applies to the entries
      // that follow it.
      wsMap.put(e.getID(), wkspace);
    }
  }

  private Workspace getWorkspace(String id) {
    return wsMap.get(id);
  }

  /**
   * Return true if the specified Transaction is cleanable
   */
  public boolean isCleanable(InnerLogEntry e) {
    if (!checkScope(e)) {
      return false;
    }
    // Milestones are removed only if requested
    if ("JSTORE:MILESTONE".equals(e.getName())) {
      return removeMilestone;
    }
    // Let the other filters decide: all of them must agree
    List<CustomCleanFilter> filterList = Channel.getChannel().getCleanFilterList();
    for (CustomCleanFilter filter : filterList) {
      if (!filter.isCleanable(e)) {
        return false;
      }
    }
    return true;
  }

  private boolean checkMetadataUpdate(StorableLogEntry each, Class cl) {
    if (cl != null && Publication.class.isAssignableFrom(cl)) {
      // True only when no attribute key is in metadataAttributeSet.
      return Util.interSet(each.getAttributes().keySet(), metadataAttributeSet).isEmpty();
    }

    // Non-publication classes and a null class never count as metadata updates.
    return true;
  }

  @Override
  public String toString() {
    return "[beginTime: " + beginTime + "] " + "[endTime: " + endTime + "] " + "[beginStamp: " + beginStamp
        + "] " + "[endStamp: " + endStamp + "] " + "[uridSet: " + Util.join(uridSet, ",") + "] "
        + "[removeDeleted: " + removeDeleted + "] " + "[mergeMinorUpdate: " + mergeMinorUpdate + "] "
        + "[mergeMetadataUpdate: " + mergeMetadataUpdate + "] " + "[mergeMajorUpdate: " + mergeMajorUpdate
        + "] " + "[removeMilestone: " + removeMilestone + "] " + "[wsSet: " + Util.join(wsSet, ",") + "] ";
  }

  public void setBeginStamp(Stamp beginStamp) {
    this.beginStamp = beginStamp;
  }

  public void setBeginTime(long beginTime) {
    this.beginTime = beginTime;
  }

  public void setEndStamp(Stamp endStamp) {
    this.endStamp = endStamp;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public void setRemoveDeleted(boolean removeDeleted) {
    this.removeDeleted = removeDeleted;
  }

  public void setMergeMinorUpdate(boolean mergeMinorUpdate) {
    this.mergeMinorUpdate = mergeMinorUpdate;
  }

  public void setMergeMetadataUpdate(boolean mergeMetadataUpdate) {
    this.mergeMetadataUpdate = mergeMetadataUpdate;
  }

  public void setMergeMajorUpdate(boolean mergeMajorUpdate) {
    this.mergeMajorUpdate = mergeMajorUpdate;
  }

  public void setUridSet(Set uridSet) {
    this.uridSet = uridSet;
  }

  public void setRemoveMilestone(boolean removeMilestone) {
    this.removeMilestone = removeMilestone;
  }

  /**
   * The given set replaces the default one. It is used as is for the contains checks in
   * isCleanable.
   */
  public void setWorkspaceSet(Set wsSet) {
    this.wsSet = wsSet;
  }

}
