package com.daldator.jcms.application;

import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;

public class ApplicationInstallCountAlarmListener implements AlarmListener {
  public ApplicationInstallCountAlarmListener() {
  }

  @Override
  public void handleAlarm(AlarmEntry currEntry) {
    // Each scheduled alarm rebuilds the cached application install counts. The recompute runs in
    // a thread of its own, or opens its own transaction under JUnit.
    ApplicationManager.getInstance().recomputeInstallCountCache();
  }
}
