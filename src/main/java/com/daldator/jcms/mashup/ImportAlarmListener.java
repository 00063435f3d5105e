/*
 * On each alarm, starts a daemon thread that logs a debug line prefixed with the source id and
 * then runs importData on the source given to the constructor; the alarm handler returns without
 * waiting for the import.
 */
package com.daldator.jcms.mashup;

import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jdring.AlarmEntry;

import org.apache.log4j.Logger;

class ImportAlarmListener extends TransactionalAlarmListener {

private static final Logger logger = Logger.getLogger(ImportAlarmListener.class);

public static final String REVISION = "$Revision: 26779 $";

ImportSource site;

public ImportAlarmListener(ImportSource source) {
  super();
  this.site = source;
}

private String getLogPrefix() {
  return "[" + site.getId() + "] ";
}

@Override
public void handleTransactionalAlarm(AlarmEntry entry) {
  Thread thread = new Thread(new ImportProcess());
  // As a daemon, this import thread does not keep the JVM running at shutdown.
  thread.setDaemon(true);
  thread.start();
}

class ImportProcess implements Runnable {

  @Override
  public void run() {
    if (logger.isDebugEnabled()) {
      logger.debug(getLogPrefix() + "Start importing");
    }
    site.importData();
  }
}
}
