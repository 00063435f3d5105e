/*
 * Settles update-delete conflicts by reading the last entry of the updates list: if its operation
 * is "delete" the updates list is kept, and otherwise the deletes list is kept.
 */
package com.daldator.jcms.tools.storemerge.rule;

import com.daldator.jstore.StorableLogEntry;

import java.util.List;

public class DeleteRule extends ConflictResolutionRule {

  public DeleteRule(String target) {
    super(target);
  }

  @Override
  public List<StorableLogEntry> resolveUpdateDeleteConflict(List<StorableLogEntry> updates,
                                                            List<StorableLogEntry> deletes) {
    // Only this entry is read and the deletes list is never inspected; an empty updates list
    // throws IndexOutOfBoundsException.
    StorableLogEntry lastLog = updates.get(updates.size() - 1);
    String operation = lastLog.getOperation();
    // Keep the list whose last log is a delete
    return "delete".equals(operation) ? updates : deletes;
  }

  @Override
  public String getAction() {
    return ACTION_DELETE;
  }

}
