/*
 * Keeps alerts about a publication in step after that publication is written; other data is
 * ignored. On update, each alert whose workspace differs from the publication's is given the
 * publication's workspace id, and the alerts are deleted if the publication is trashed. On delete,
 * the alerts are deleted. Deletion can be turned off through the write context.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.util.Util;

import java.util.List;
import java.util.Map;

public class AlertController extends BasicDataController implements AlertConstants {

  public static final String REVISION = "$Revision: 134123 $";

  @Override
  public void afterWrite(Data data, int action, Member loggedMember, Map context) {
    if (!(data instanceof Publication)) {
      return;
    }
    Publication pub = (Publication) data;
    // Action 1 syncs workspaces and deletes alerts only for trashed publications. Action 2 always
    // deletes. Any other action does nothing.
    if (action == OP_UPDATE) {
      syncWorkspace(pub);
      if (pub.isTrashed()) {
        deleteAlerts(pub, context);
      }
    } else if (action == OP_DELETE) {
      deleteAlerts(pub, context);
    }
  }

  private void syncWorkspace(Publication pub) {
    AlertManager alertMgr = AlertManager.getInstance();
    List<Alert> alerts = alertMgr.getAlertList(pub);
    if (Util.notEmpty(alerts)) {
      for (Alert alert : alerts) {
        // Update alert's workspace if data workspace has changed.
        if (!JcmsUtil.isSameId(alert.getWorkspace(), pub.getWorkspace())) {
          // The change is applied to the update instance and saved with performUpdate(null).
          Alert tmp = (Alert) alert.getUpdateInstance();
          tmp.setWorkspaceId(pub.getWorkspaceId());
          tmp.performUpdate(null);
        }
      }
    }
  }

  private void deleteAlerts(Data data, Map context) {
    // CTXT_DELETE_ALERT defaults to true when absent, and only an explicit false skips deletion.
    // The context itself must not be null.
    if (!Util.toBoolean(context.get(CTXT_DELETE_ALERT), true)) {
      return;
    }
    AlertManager alertMgr = AlertManager.getInstance();
    alertMgr.deleteAlerts(data);
  }
}
