/*
 * Each time the alarm fires, starts a new daemon CleaningThread with the retention period, which
 * that thread applies in seconds, so cleanup runs off the alarm's thread.
 */
package com.daldator.jcms.stat;

import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;

public class CleaningAlarmListener implements AlarmListener {
  
  public static final String REVISION = "$Revision: 26780 $";

  private int retentionPeriod = 0;
  
  public CleaningAlarmListener(int retentionPeriod) {
    this.retentionPeriod = retentionPeriod;
  }
  
  @Override
  public void handleAlarm(AlarmEntry entry) {
    (new CleaningThread(retentionPeriod)).start();
  }

}
