/*
 * Always takes the first side: the first attribute value, the updates list in update-delete
 * conflicts and the first creates list in create-create conflicts.
 */
package com.daldator.jcms.tools.storemerge.rule;

import com.daldator.jstore.StorableLogEntry;

import java.util.List;

/**
 * Chooses the final attribute value or the final update or delete log from the first store.
 *
 */
public class Store1Rule extends ConflictResolutionRule {

  public Store1Rule(String target) {
    super(target);
  }

  @Override
  public String getResolvedAttributeValue(String id, String className, String attName, String att1,
                                          String att2) {
    // value1 is returned as it is, even when it is null or empty.
    return att1;
  }

  @Override
  public List<StorableLogEntry> resolveUpdateDeleteConflict(List<StorableLogEntry> updates,
                                                            List<StorableLogEntry> deletes) {
    // The first argument is returned whole and none of its entries are inspected, so the result
    // depends only on which list is passed as updates.
    return updates;
  }

  @Override
  public List<StorableLogEntry> resolveCreateCreateConflict(List<StorableLogEntry> creates1,
                                                            List<StorableLogEntry> creates2) {
    return creates1;
  }

  @Override
  public String getAction() {
    return ACTION_STORE1;
  }

}
