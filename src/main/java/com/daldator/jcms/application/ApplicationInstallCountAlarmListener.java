package com.daldator.jcms.application;

import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jdring.AlarmEntry;

public class ApplicationInstallCountAlarmListener extends TransactionalAlarmListener {
  public ApplicationInstallCountAlarmListener() {
  }

  @Override
  public void handleTransactionalAlarm(AlarmEntry currEntry) {
    // Each scheduled alarm rebuilds the cached application install counts.
    ApplicationManager.getInstance().recomputeInstallCountCache();
  }
}
