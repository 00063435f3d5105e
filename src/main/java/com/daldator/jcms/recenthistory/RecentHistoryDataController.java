package com.daldator.jcms.recenthistory;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.util.Util;

import java.util.Map;

/**
 * This data controller is responsible for update the recent history.
 *
 */
public class RecentHistoryDataController extends BasicDataController {

  /**
   * Only non-batch writes of publications reach the history. params must be non-null, since the
   * batch flag is read from it.
   */
  @Override
  public void afterWrite(Data data, int action, Member loggedMember, Map params) {
    // Operation 2 does not update the history
    if (action == OP_DELETE) {
      return;
    }

    // Ignore batch operation
    boolean isBatchOperation = Util.toBoolean(params.get("isBatchOperation"), false);
    if (isBatchOperation) {
      return;
    }

    // Add the current edited publication in the history
    if(! (data instanceof Publication)) {
      return;
    }
    // A null member or a disabled feature makes updateHistory return without change.
    RecentHistoryManager.getInstance().updateHistory((Publication) data, loggedMember);
  }

}
