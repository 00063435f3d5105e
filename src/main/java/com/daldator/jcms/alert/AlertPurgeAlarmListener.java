/*
 * Purges alerts through AlertManager.purgeAlerts whenever handleTransactionalAlarm is called for
 * an alarm entry.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jdring.AlarmEntry;

public class AlertPurgeAlarmListener extends TransactionalAlarmListener {

  @Override
  public void handleTransactionalAlarm(AlarmEntry alarmEntry) {
    AlertManager.getInstance().purgeAlerts();
  }

}
