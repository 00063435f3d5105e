/*
 * Deletes the alert with the stored id when the alarm fires; if no alert with that id exists
 * anymore, it does nothing.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.Channel;
import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jdring.AlarmEntry;

class AlertExpirationListener extends TransactionalAlarmListener {

  private String alertId;

  public AlertExpirationListener(String alertId) {
    this.alertId = alertId;
  }
  
  public String getAlertId() {
    return alertId;
  }
  
  @Override
  public void handleTransactionalAlarm(final AlarmEntry entry) {
    Alert alert = Channel.getChannel().getData(Alert.class, this.alertId);
    if (alert == null) {
      return;
    }
    alert.performDelete(null);
  }

}
