/*
 * Always takes the second side: the second attribute value, the deletes list in update-delete
 * conflicts and the second creates list in create-create conflicts.
 */
package com.daldator.jcms.tools.storemerge.rule;

import com.daldator.jstore.StorableLogEntry;

import java.util.List;

/**
 * Chooses the final attribute value or the final delete or update log from the second store.
 *
 */
public class Store2Rule extends ConflictResolutionRule {

  public Store2Rule(String target) {
    super(target);
  }

  @Override
  public String getResolvedAttributeValue(String id, String className, String attName, String att1,
                                          String att2) {
    // value2 is returned as it is, even when it is null or empty.
    return att2;
  }

  @Override
  public List<StorableLogEntry> resolveUpdateDeleteConflict(List<StorableLogEntry> updates,
                                                            List<StorableLogEntry> deletes) {
    // The second argument is returned whole and none of its entries are inspected, so the result
    // depends only on which list is passed as deletes.
    return deletes;
  }

  @Override
  public List<StorableLogEntry> resolveCreateCreateConflict(List<StorableLogEntry> creates1,
                                                            List<StorableLogEntry> creates2) {
    return creates2;
  }

  @Override
  public String getAction() {
    return ACTION_STORE2;
  }

}
